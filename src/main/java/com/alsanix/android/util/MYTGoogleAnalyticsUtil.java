package com.alsanix.android.util;

import android.util.Log;

/**
 * Stand-in for the Google Analytics service, which is not available here: it logs the hits it
 * would send.
 */
public class MYTGoogleAnalyticsUtil {

    private static final String TAG = "MYTAnalytics";

    /**
     * Percentages of a track's length at which playback progress is reported.
     */
    public static final int[] AUDIO_VIDEO_PERCENTAGE_CHECKPOINTS = {25, 50, 75, 100};

    public static void sendEvent(String category, String action, String label, long value) {
        Log.i(TAG, "Event " + category + " / " + action + " / " + label + " / " + value);
    }

    public static void sendScreen(String screenName) {
        Log.i(TAG, "Screen " + screenName);
    }
}
