package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.alsanix.android.data.MYTGeoFence;

/**
 * Shows one location notification. So far only its start; its task adds the rest.
 */
public class MYTGeoFenceActivity extends MYTAbstractActivity {

    static final String GEOFENCE_EXTRA = "geofence_extra";

    public static Intent startActivity(Activity activity, MYTGeoFence geoFence) {
        Intent intent = new Intent(activity, MYTGeoFenceActivity.class);
        intent.putExtra(GEOFENCE_EXTRA, (Parcelable) geoFence);
        activity.startActivity(intent);
        return intent;
    }
}
