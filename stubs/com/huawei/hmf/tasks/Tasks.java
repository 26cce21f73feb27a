/*
 * Stand-in for Huawei Mobile Services (not served by any registry):  runs work in the background and waits for tasks.
 */
package com.huawei.hmf.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public class Tasks {
    public static <T> T await(Task<T> task) throws ExecutionException, InterruptedException {
        task.done.await();
        if (task.exception != null) throw new ExecutionException(task.exception);
        return task.result;
    }

    /** Stand-in helper: a task completed by callable on a new thread. */
    public static <T> Task<T> callInBackground(Callable<T> callable) {
        Task<T> task = new Task<>();
        new Thread(() -> {
            try {
                task.complete(callable.call(), null);
            } catch (Exception e) {
                task.complete(null, e);
            }
        }).start();
        return task;
    }
}
