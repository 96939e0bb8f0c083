package kd.laver.dfa.common.threads;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * Shared platform thread pools of this app. Tasks run under the request context passed with them.
 */
public final class ThreadPoolHolder {

    /** Background jobs of the report factory and the follow-up chats. */
    public static final ThreadPool FRF_ASYNC_POOL =
            ThreadPools.newCachedThreadPool("laver-dfa-frf-async-threadpool", 4, 200);

    /** Model calls of the report factory agents; tasks submit further tasks, so the pool is wide. */
    public static final ThreadPool FRF_LLM_POOL =
            ThreadPools.newCachedThreadPool("laver-dfa-frf-llm-threadpool", 8, 500);

    /** Heartbeat loops of running chats (one per chat, up to ten minutes each). */
    public static final ThreadPool FI_REPORT_HEARTBEAT_POOL =
            ThreadPools.newCachedThreadPool("laver-dfa-heartbeat-threadpool", 2, 500);

    /** Model calls of the one-company report abilities. */
    public static final ThreadPool FI_REPORT_FIN_RPT_LLM_POOL =
            ThreadPools.newCachedThreadPool("laver-dfa-fin-rpt-llm-threadpool", 8, 300);

    /** Model calls of the two-company comparison abilities. */
    public static final ThreadPool FI_REPORT_PK_LLM_POOL =
            ThreadPools.newCachedThreadPool("laver-dfa-pk-llm-threadpool", 8, 300);

    private ThreadPoolHolder() {
    }
}
