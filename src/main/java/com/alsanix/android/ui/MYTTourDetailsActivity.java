package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;

import com.alsanix.android.eo.object.MYTTour;

/**
 * Shows a tour: its details, download, intro audio and start. So far only its start; its task adds
 * the rest.
 */
public class MYTTourDetailsActivity extends MYTAbstractActivity {

    static final String TOUR_EXTRA = "tour_extra";

    public static Intent startActivity(Activity activity, MYTTour tour) {
        Intent intent = new Intent(activity, MYTTourDetailsActivity.class);
        intent.putExtra(TOUR_EXTRA, tour);
        activity.startActivity(intent);
        return intent;
    }
}
