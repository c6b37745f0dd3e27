// Stand-in for com.google.android.gms.tasks.OnFailureListener (Play services is not served by any
// registry): told the exception of a Task that failed.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
