package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;

import com.alsanix.android.eo.object.MYTTour;

/**
 * Shows the tours of a tour folder. So far only its start; its task adds the rest.
 */
public class MYTTourListActivity extends MYTAbstractActivity {

    static final String TOUR_EXTRA = "tour_extra";

    public static Intent startActivity(Activity activity, MYTTour group) {
        Intent intent = new Intent(activity, MYTTourListActivity.class);
        intent.putExtra(TOUR_EXTRA, group);
        activity.startActivity(intent);
        return intent;
    }
}
