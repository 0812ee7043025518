package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alsanix.android.local.job.MYTLoadConfigJob;
import com.alsanix.android.ui.splash.MYTSplashFragment;

import nz.co.jsalibrary.android.background.JSABackgroundJobAsyncTask;

/**
 * The launcher: shows the splash screen while MYTLoadConfigJob loads the app data in the
 * background, then opens the home screen. Started for updates it loads again and returns to a new
 * home screen, which replaces the screens below. Rotation does not recreate it (see the manifest),
 * so the load runs once.
 */
public class MYTSplashActivity extends MYTAbstractActivity implements MYTSplashFragment.FragmentListener {

    static final String FOR_UPDATES_EXTRA = "for_updates_extra";

    /**
     * Loads the app data again, as the settings screen's check for updates asks.
     */
    public static Intent startActivityForUpdates(Activity activity) {
        Intent intent = new Intent(activity, MYTSplashActivity.class);
        intent.putExtra(FOR_UPDATES_EXTRA, true);
        activity.startActivity(intent);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportFragmentManager().beginTransaction().add(android.R.id.content, MYTSplashFragment.newInstance()).commit();

        // Without saved or bundled app data the home screen still opens, with its information tab.
        new JSABackgroundJobAsyncTask<Boolean>(new MYTLoadConfigJob(), this, null) {
            @Override
            protected void onPostExecute(Boolean loaded) {
                if (getIntent().getBooleanExtra(FOR_UPDATES_EXTRA, false)) {
                    MYTHomeActivity.startActivityForDeepLink(MYTSplashActivity.this);
                } else {
                    MYTHomeActivity.startActivity(MYTSplashActivity.this);
                }
                finish();
            }
        }.execute();
    }
}
