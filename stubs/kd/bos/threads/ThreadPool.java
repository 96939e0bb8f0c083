// Stand-in of the host platform's thread pool (kd.bos.threads): each task runs on a pool thread
// under the request context handed in with it.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public interface ThreadPool {

    void execute(Runnable task, RequestContext ctx);

    <T> Future<T> submit(Callable<T> task, RequestContext ctx);
}
