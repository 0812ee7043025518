package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.alsanix.android.R;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.ui.home.MYTMapFragment;
import com.alsanix.android.ui.tourlist.MYTTourListFragment;

import nz.co.jsalibrary.android.util.JSANetworkUtil;

/**
 * Shows the tours of a tour folder, where downloaded tours can be deleted, and the map of the
 * folder's tours in their place.
 */
public class MYTTourListActivity extends MYTAbstractActivity
        implements MYTTourListFragment.FragmentListener, MYTMapFragment.FragmentListener {

    static final String TOUR_EXTRA = "tour_extra";

    private MYTTour mTour;

    public static Intent startActivity(Activity activity, MYTTour group) {
        Intent intent = new Intent(activity, MYTTourListActivity.class);
        intent.putExtra(TOUR_EXTRA, group);
        activity.startActivity(intent);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_activity);
        ButterKnife.bind(this, this);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mTour = getIntent().getParcelableExtra(TOUR_EXTRA);
        setTitle(mTour.mName);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, MYTTourListFragment.newInstance(mTour)).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public int getTourId() {
        return mTour.mID;
    }

    @Override
    public MYTTour getTour() {
        return mTour;
    }

    @Override
    public void viewTour(MYTTour tour) {
        if (tour.isTour()) {
            MYTTourDetailsActivity.startActivity(this, tour);
        } else {
            startActivity(this, tour);
        }
    }

    /**
     * As on the home screen, the map needs a network; back or its close button returns to the list.
     */
    @Override
    public void showMap() {
        if (!JSANetworkUtil.isNetworkConnected(this)) {
            Toast.makeText(this, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, MYTMapFragment.newInstance(getTourId()), MYTMapFragment.TAG)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public void showTour(MYTTour tour) {
        MYTTourDetailsActivity.startActivity(this, tour);
    }

    @Override
    public void closeMap() {
        getSupportFragmentManager().popBackStack();
    }
}
