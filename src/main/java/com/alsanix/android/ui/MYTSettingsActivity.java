/*
 * Hosts MYTSettingsFragment, a framework preference fragment, and serves its requests through
 * FragmentListener. The fragment asks for the fine location permission and gets the outcome back
 * through handleLocationPermissionResult. It can also ask for the coupon dialog, whose code and
 * email are sent to the server in the background, with the answer shown as a toast.
 * restartActivity replaces the screen without a transition animation.
 */
package com.alsanix.android.ui;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.server.MYTServerRequestUtil;
import com.alsanix.android.server.job.MYTSubmitAppWideCouponJob;
import com.alsanix.android.ui.settings.MYTSettingsFragment;
import com.alsanix.android.util.MYTPermissionUtil;

/**
 * Shows the settings (a framework preference fragment). It asks for the location permission the
 * location notifications need and offers the enter-coupon dialog, whose coupon the server checks.
 */
public class MYTSettingsActivity extends MYTAbstractActivity implements MYTSettingsFragment.FragmentListener {

    /**
     * Identifies this screen's permission request in onRequestPermissionsResult; results with
     * other codes are ignored here.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 100;

    private MYTSettingsFragment mFragment;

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
        // Turns off the transition animation for the replacement.
        activity.overridePendingTransition(0, 0);
        activity.startActivity(intent);
        // The old instance is finished after the new one is started, so the settings screen is
        // swapped rather than stacked twice.
        activity.finish();
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_activity);
        ButterKnife.bind(this, this);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_activity_settings);

        // Uses the framework fragment manager, not the support one, because the preference
        // fragment is a framework fragment. On recreation it returns the restored fragment, which
        // is kept so that results reach the instance on screen.
        mFragment = (MYTSettingsFragment) getFragmentManager().findFragmentById(R.id.fragment_container);
        if (mFragment == null) {
            mFragment = MYTSettingsFragment.newInstance();
            getFragmentManager().beginTransaction().add(R.id.fragment_container, mFragment).commit();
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
    public void checkLocationPermission(boolean isApplicationPreferenceChange) {
        // The result arrives asynchronously in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // mFragment was set in onCreate, so it is the fragment currently shown, whether newly
            // added or restored.
            mFragment.handleLocationPermissionResult(MYTPermissionUtil.verifyPermissions(grantResults));
        }
    }

    @Override
    public void showEnterCouponDialog() {
        // Inflated without a parent because the dialog hosts it; the OK listener reads the fields
        // from this same view.
        final View view = getLayoutInflater().inflate(R.layout.coupon_dialog, null);
        new AlertDialog.Builder(this)
                .setTitle(R.string.enter_coupon)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both fields are trimmed, so " AB12 " is sent as "AB12"; empty fields are
                        // sent as empty strings.
                        String code = ((EditText) view.findViewById(R.id.coupon_code_edittext)).getText().toString().trim();
                        String email = ((EditText) view.findViewById(R.id.coupon_email_edittext)).getText().toString().trim();
                        submitCoupon(code, email);
                    }
                })
                .show();
    }

    /**
     * The server says whether the coupon is good; its answer is shown as a toast.
     */
    private void submitCoupon(String code, String email) {
        new MYTServerRequestUtil.SubmitAppWideCouponAsyncTask(this, code, email) {
            @Override
            protected void onPostExecute(MYTSubmitAppWideCouponJob.SubmitCouponResponse response) {
                // onPostExecute runs on the main thread. Both branches yield a string resource id,
                // the error one supplied by the response.
                int message = response.wasSuccessful() ? R.string.coupon_redeemed_message : response.getErrorMessage();
                // The application context does not depend on this activity still being open when
                // the server answers.
                Toast.makeText(MYTApplication.getContext(), message, Toast.LENGTH_LONG).show();
            }
        }.execute();
    }
}
