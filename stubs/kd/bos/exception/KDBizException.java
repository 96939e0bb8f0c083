// Stand-in of the host platform's business exception (kd.bos.exception): unchecked, carries a
// user-visible message.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
