package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;

/**
 * Shows the settings. So far only its start; its task adds the rest.
 */
public class MYTSettingsActivity extends MYTAbstractActivity {

    public static Intent startActivity(Activity activity) {
        Intent intent = new Intent(activity, MYTSettingsActivity.class);
        activity.startActivity(intent);
        return intent;
    }

    /**
     * Used after a language change so the screen is rebuilt with resources in the new language.
     */
    public static Intent restartActivity(Activity activity) {
        Intent intent = new Intent(activity, MYTSettingsActivity.class);
        activity.overridePendingTransition(0, 0);
        activity.startActivity(intent);
        activity.finish();
        return intent;
    }
}
