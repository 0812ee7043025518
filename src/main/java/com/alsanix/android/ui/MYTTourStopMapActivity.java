/*
 * Shows a tour's stops on a map and hands the chosen stop back to the screen that opened it.
 * startActivity packs the tour id, current stop number and names into the intent and launches for
 * a result. onCreate reads them back, reports the screen once and looks up the map fragment, which
 * reads the id and stop number through the listener getters. showPosition turns the fragment's
 * choice into a list index, returns it and closes. The dialog button and permission callbacks
 * forward to that same fragment, so they need onCreate to have found it.
 */
package com.alsanix.android.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;

import butterknife.ButterKnife;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.ui.dialog.MYTSimpleQuestionDialogFragment;
import com.alsanix.android.ui.tourstopmap.MYTTourStopMapFragment;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTPermissionUtil;

import java.util.List;

import nz.co.jsalibrary.android.util.JSALogUtil;

public class MYTTourStopMapActivity extends MYTAbstractActivity  implements MYTTourStopMapFragment.FragmentListener,
        MYTSimpleQuestionDialogFragment.QuestionButtonClickListener {

    /**
     * Callers match this code in onActivityResult and read the chosen stop index from
     * GO_TO_STOP_EXTRA.
     */
    public static final int SHOW_POINT_ON_MAP_REQUEST_CODE = 1000;
    public static final String GO_TO_STOP_EXTRA = "go_to_stop_extra";
    private static final String TOURID_EXTRA = "tourid_extra";
    private static final String CURRENT_STOP_EXTRA = "current_stop_extra";
    private static final String TOUR_NAME_EXTRA = "tour_name_extra";
    private static final String STOP_NAME_EXTRA = "stop_name_extra";

    private MYTTourStopMapFragment mFragment;
    private int mTourId;
    private int mCurrentStopNumber;

    /**
     * Launches for a result rather than plain start, so the caller gets the selected stop back;
     * the returned intent is the one already sent.
     */
    public static Intent startActivity(Activity activity, int tourId, int currentStopNumber,
                                       @NonNull String tourName, @NonNull String stopName) {
        Intent intent = new Intent(activity, MYTTourStopMapActivity.class);
        intent.putExtra(TOURID_EXTRA, tourId);
        intent.putExtra(CURRENT_STOP_EXTRA, currentStopNumber);
        intent.putExtra(TOUR_NAME_EXTRA, tourName);
        intent.putExtra(STOP_NAME_EXTRA, stopName);
        activity.startActivityForResult(intent, SHOW_POINT_ON_MAP_REQUEST_CODE);
        return intent;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tourstopmap_activity);
        ButterKnife.bind(this, this);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // A missing extra yields 0 for both the tour id and the stop number.
        mTourId = getIntent().getIntExtra(TOURID_EXTRA, 0);
        mCurrentStopNumber = getIntent().getIntExtra(CURRENT_STOP_EXTRA, 0);

        // Only on a fresh start; a recreated activity has a saved state, so the screen is not
        // reported twice.
        if (savedInstanceState == null) {
            // Send screen to GA
            sendGAScreen();
        }

        // Must follow setContentView, because the fragment is declared in that layout; later
        // callbacks use this reference without a null check.
        mFragment = (MYTTourStopMapFragment)getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /**
     * Sends the screen name to Google Analytics
     *
     * @see MYTGoogleAnalyticsUtil
     */
    private void sendGAScreen() {
        String tourName = getIntent().getStringExtra(TOUR_NAME_EXTRA);
        String stopName = getIntent().getStringExtra(STOP_NAME_EXTRA);
        // For example, tour id 12 gives the path /app/<app id>/tour/12/map followed by the tour
        // and stop names in brackets.
        MYTGoogleAnalyticsUtil.sendScreen(String.format("/app/%s/tour/%s/map [%s|%s (map)]", getString(R.string.app_id), mTourId, tourName, stopName));
    }

    @Override protected void recolorActionBar() {
        recolorActionBar(MYTApplication.getApplicationModel().getTourColorPalette(false));
    }

    @Override protected void recolorActionBarText() {
        recolorActionBarText(MYTApplication.getApplicationModel().getTourColorPalette(false));
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen without setting a result, but super still runs and its return value
        // is used.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public void showPosition(List<MYTTourStop> stops, int position) {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod("Go to stop : position : " + position);
        }

        // Converts the stop's position value into its index in the list. For positions 3, 5, 7 and
        // a request for 5, the loop stops with pos 1; if no stop matches, pos ends equal to the
        // list size.
        int pos = 0;
        for (MYTTourStop stop : stops) {
            if (stop.getPosition() == position) {
                break;
            }
            pos++;
        }

        Intent result = new Intent();
        result.putExtra(GO_TO_STOP_EXTRA, pos);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Turns on online maps in the app model before asking the fragment to refresh for the dialog's
     * request code.
     */
    @Override public void positiveButtonClicked(int requestCode) {
        MYTApplication.getApplicationModel().setUseMapsOnline(true);
        mFragment.updateMapState(requestCode);
    }

    @Override public int getTourId() {
        return mTourId;
    }

    @Override public int getCurrentStopNumber() {
        return mCurrentStopNumber;
    }

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                     @NonNull int[] grantResults) {
        // Only the map's location request is handled here. Every other code is passed to the superclass.
        if (requestCode == MYTTourStopMapFragment.LOCATION_PERMISSIONS_REQUEST_CODE) {
            boolean granted = MYTPermissionUtil.verifyPermissions(grantResults);
            if (granted) {
                mFragment.onLocationPermissionsGranted();
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                // we don't have permission to request permissions, so we have to
                // send the user to settings.
                Snackbar.make(findViewById(android.R.id.content), R.string.msg_permission_permanently_denied,
                        Snackbar.LENGTH_SHORT)
                        .setActionTextColor(ContextCompat.getColor(this, android.R.color.white))
                        .setAction(R.string.title_activity_settings, new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                Intent intent = MYTPermissionUtil.getAppSettingsIntent(MYTTourStopMapActivity.this);
                                startActivity(intent);
                            }
                        })
                        .show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
