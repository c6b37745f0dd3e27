// Stand-in for com.google.android.gms.tasks.OnSuccessListener (Play services is not served by any
// registry): told the result of a Task that succeeded.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
