/*
 * Callback interface with one method, onTaskComplete, which is handed a result of type T.
 */
package com.ixvonix.slices.utils;

public interface AsyncTaskCompleteListener<T> {
    public void onTaskComplete(T result);
}
