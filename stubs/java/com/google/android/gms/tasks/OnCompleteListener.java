// Stand-in for com.google.android.gms.tasks.OnCompleteListener (Play services is not served by any
// registry): told when a Task is complete.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
