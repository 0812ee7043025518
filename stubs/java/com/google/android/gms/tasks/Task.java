// Stand-in for Google Play services, which Robolectric lacks: a task that is already complete.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final TResult mResult;
    private final Exception mException;

    Task(final TResult result, final Exception exception) {
        mResult = result;
        mException = exception;
    }

    /** As in Play services, listeners run on the main thread, never within this call. */
    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        if (mException == null) new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(mResult));
        return this;
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        if (mException != null) new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(mException));
        return this;
    }
}
