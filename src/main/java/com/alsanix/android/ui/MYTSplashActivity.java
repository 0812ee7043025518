package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;

/**
 * The launcher: loads the app data while the splash screen shows, then opens the home screen. So
 * far only its start; its task adds the rest.
 */
public class MYTSplashActivity extends MYTAbstractActivity {

    static final String FOR_UPDATES_EXTRA = "for_updates_extra";

    /**
     * Loads the app data again, as the settings screen's check for updates asks.
     */
    public static Intent startActivityForUpdates(Activity activity) {
        Intent intent = new Intent(activity, MYTSplashActivity.class);
        intent.putExtra(FOR_UPDATES_EXTRA, true);
        activity.startActivity(intent);
        return intent;
    }
}
