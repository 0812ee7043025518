package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;

/**
 * Shows the triggered location notifications. So far only its start; its task adds the rest.
 */
public class MYTGeoFencesActivity extends MYTAbstractActivity {

    public static Intent startActivity(Activity activity) {
        Intent intent = new Intent(activity, MYTGeoFencesActivity.class);
        activity.startActivity(intent);
        return intent;
    }
}
