// Stand-in of the host platform's request context (kd.bos.context): bound to the current thread,
// it carries the request id and the current user id; pool threads re-bind the context handed in.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final String requestId;
    private final long currUserId;

    public RequestContext(String requestId, long currUserId) {
        this.requestId = requestId;
        this.currUserId = currUserId;
    }

    /** The context of the current thread; a new one (user 1) when none is bound yet. */
    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext(UUID.randomUUID().toString(), 1L);
            CURRENT.set(ctx);
        }
        return ctx;
    }

    public static void set(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    public String getRequestId() {
        return requestId;
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
