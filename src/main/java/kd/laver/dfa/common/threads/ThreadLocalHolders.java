package kd.laver.dfa.common.threads;

/**
 * Thread-local values shared across modules.
 */
public final class ThreadLocalHolders {

    /** Trace id of the metric query running on this thread, for its log lines. */
    public static final ThreadLocal<String> ERP_DATA_QUERY_METRIC_TRACE = new ThreadLocal<>();

    private ThreadLocalHolders() {
    }
}
