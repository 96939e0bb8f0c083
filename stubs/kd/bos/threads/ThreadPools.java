// Stand-in of the host platform's thread-pool factory (kd.bos.threads): named pools of daemon
// threads on java.util.concurrent executors; a task sees the caller's RequestContext.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public final class ThreadPools {

    private ThreadPools() {
    }

    public static ThreadPool newCachedThreadPool(String poolName, int coreSize, int maxSize) {
        AtomicInteger seq = new AtomicInteger();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(coreSize, maxSize, 60, TimeUnit.SECONDS,
                new SynchronousQueue<>(), r -> {
                    Thread t = new Thread(r, poolName + "-" + seq.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                });
        executor.allowCoreThreadTimeOut(true);
        return new ContextPool(executor);
    }

    public static ThreadPool newCachedThreadPool(String poolName, int coreSize, int maxSize, String tag) {
        return newCachedThreadPool(poolName, coreSize, maxSize);
    }

    private static final class ContextPool implements ThreadPool {
        private final ExecutorService executor;

        ContextPool(ExecutorService executor) {
            this.executor = executor;
        }

        @Override
        public void execute(Runnable task, RequestContext ctx) {
            executor.execute(() -> {
                RequestContext.set(ctx);
                try {
                    task.run();
                } finally {
                    RequestContext.set(null);
                }
            });
        }

        @Override
        public <T> Future<T> submit(Callable<T> task, RequestContext ctx) {
            return executor.submit(() -> {
                RequestContext.set(ctx);
                try {
                    return task.call();
                } finally {
                    RequestContext.set(null);
                }
            });
        }
    }
}
