/*
 * Shows the details of one geofence notification. The screen is started with the geofence packed
 * into the intent as a Parcelable, titles the toolbar with it, and hands it to
 * MYTGeoFenceFragment, which reads it back through getGeoFence.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import butterknife.ButterKnife;

import com.alsanix.android.R;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.ui.geofences.MYTGeoFenceFragment;

/**
 * Shows one location notification: its title and its body.
 */
public class MYTGeoFenceActivity extends MYTAbstractActivity implements MYTGeoFenceFragment.FragmentListener {

    /**
     * Key under which startActivity stores the geofence and onCreate reads it back.
     */
    static final String GEOFENCE_EXTRA = "geofence_extra";

    private MYTGeoFence mGeoFence;

    public static Intent startActivity(Activity activity, MYTGeoFence geoFence) {
        Intent intent = new Intent(activity, MYTGeoFenceActivity.class);
        intent.putExtra(GEOFENCE_EXTRA, (Parcelable) geoFence);
        activity.startActivity(intent);
        return intent;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.toolbar_activity);
        ButterKnife.bind(this, this);
        // The intent must carry the geofence, since the next line takes the title from it.
        mGeoFence = getIntent().getParcelableExtra(GEOFENCE_EXTRA);
        setTitle(mGeoFence.getTitle());
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, MYTGeoFenceFragment.newInstance(mGeoFence)).commit();
        }
    }

    @Override public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override public MYTGeoFence getGeoFence() {
        return mGeoFence;
    }
}
