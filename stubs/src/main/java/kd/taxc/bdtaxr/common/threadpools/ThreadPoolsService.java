// Tax-base module replacement: the thread pools service. Here a task runs at once on the calling
// thread, so what it saves is there when the next step reads it; its result (or failure) is held
// in the returned future.
package kd.taxc.bdtaxr.common.threadpools;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class ThreadPoolsService {

    private static final ThreadPoolsService INSTANCE = new ThreadPoolsService();

    public static ThreadPoolsService getInstance() {
        return INSTANCE;
    }

    public Future<Object> submit(Task task) {
        FutureTask<Object> future = new FutureTask<>(task);
        future.run();
        return future;
    }

    public List<Future<Object>> submitReturnFuture(Task task) {
        return Collections.singletonList(submit(task));
    }
}
