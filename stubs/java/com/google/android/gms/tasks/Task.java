// Stand-in for com.google.android.gms.tasks.Task (Play services is not served by any registry).
// The Firebase stand-ins finish their work at once, so a Task here is always complete: it holds
// the result, has succeeded, and a listener added to it is called straight away.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public TResult getResult() {
        return result;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
