// Stand-in for Google Play services, which Robolectric lacks: makes completed tasks.
package com.google.android.gms.tasks;

public final class Tasks {

    public static <TResult> Task<TResult> forResult(final TResult result) {
        return new Task<>(result, null);
    }

    public static <TResult> Task<TResult> forException(final Exception e) {
        return new Task<>(null, e);
    }
}
