package com.alsanix.android.util;

import android.util.Log;

import java.util.List;

/**
 * Stand-in for the Raygun crash reporting service, which is not available here: it logs the
 * report it would send.
 */
public class MYTRaygunUtil {

    private static final String TAG = "MYTRaygun";

    public static void sendException(Throwable throwable) {
        Log.w(TAG, "Crash report", throwable);
    }

    public static void sendException(Throwable throwable, List<String> tags) {
        Log.w(TAG, "Crash report " + tags, throwable);
    }
}
