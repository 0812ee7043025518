/*
 * Hosts MYTGeoFenceListFragment under a toolbar. When the fragment reports a chosen geofence
 * through viewGeoFence, a MYTGeoFenceActivity is started for it, stacked above this screen.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import butterknife.ButterKnife;

import com.alsanix.android.R;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.ui.geofences.MYTGeoFenceListFragment;

/**
 * Lists the location notifications that have been triggered; one opens in MYTGeoFenceActivity.
 */
public class MYTGeoFencesActivity extends MYTAbstractActivity implements MYTGeoFenceListFragment.FragmentListener {

    public static Intent startActivity(Activity activity) {
        Intent intent = new Intent(activity, MYTGeoFencesActivity.class);
        activity.startActivity(intent);
        return intent;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.toolbar_activity);
        ButterKnife.bind(this, this);
        setTitle(R.string.notifications);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only a fresh start adds the list fragment; after recreation the restored one is kept.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, MYTGeoFenceListFragment.newInstance()).commit();
        }
    }

    /**
     * Up just finishes, returning to whichever screen started this one.
     */
    @Override public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Called by the list fragment; Back from the detail screen returns here.
     */
    @Override public void viewGeoFence(MYTGeoFence geofence) {
        MYTGeoFenceActivity.startActivity(this, geofence);
    }
}
