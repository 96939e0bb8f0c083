package kd.laver.dfa.common.user;

import kd.bos.context.RequestContext;

/**
 * The current user of the request bound to this thread.
 */
public class UserCtx {

    private final long userId;

    private UserCtx(long userId) {
        this.userId = userId;
    }

    /**
     * The user of the current request context; never null.
     */
    public static UserCtx get() {
        return new UserCtx(RequestContext.get().getCurrUserId());
    }

    public long getUserId() {
        return userId;
    }
}
