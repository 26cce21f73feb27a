/*
 * Stand-in for Huawei Mobile Services (not served by any registry):  the success listener of a task.
 */
package com.huawei.hmf.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
