// Stand-in of the host platform's logging API (kd.bos.logging): writes to standard error.
package kd.bos.logging;

public interface Log {

    void info(String format, Object... args);

    void warn(String format, Object... args);

    void error(String format, Object... args);

    void error(Throwable t);
}
