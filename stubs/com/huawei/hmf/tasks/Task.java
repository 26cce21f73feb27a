/*
 * Stand-in for Huawei Mobile Services (not served by any registry):  a task that completes once, with a result or an exception.
 */
package com.huawei.hmf.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

public class Task<T> {
    final CountDownLatch done = new CountDownLatch(1);
    volatile T result;
    volatile Exception exception;

    void complete(T value, Exception error) {
        result = value;
        exception = error;
        done.countDown();
    }

    /** The listener runs on the main thread once the task succeeds. */
    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<T> listener) {
        new Thread(() -> {
            try {
                done.await();
            } catch (InterruptedException e) {
                return;
            }
            if (exception == null) new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        }).start();
        return this;
    }
}
