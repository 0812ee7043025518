/*
 * Shows a single link inside a fragment and gives the user back navigation within it.
 * startActivity puts the link and a tour colour flag into the intent. onCreate either reports a
 * missing link and closes, or finds the fragment, which then reads both values through getLink and
 * getUseTourColors. The back key and the close callback first end any open action mode, and the
 * flag decides whether the action bar uses the tour palette or the superclass's default colours.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;

import butterknife.ButterKnife;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.ui.viewlink.MYTViewLinkFragment;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.ArrayList;

public class MYTViewLinkActivity extends MYTAbstractActivity implements MYTViewLinkFragment.FragmentListener {

    private static final String LINK_EXTRA = "link_extra";
    private static final String USE_TOUR_COLORS_EXTRA = "use_tour_colors_extra";

    private MYTViewLinkFragment mFragment;
    private String mLink;
    private boolean mUseTourColors;

    /**
     * Plain start, not for result, so nothing is returned to the caller when this screen closes.
     */
    public static Intent startActivity(Activity activity, String link, boolean useTourColors) {
        Intent intent = new Intent(activity, MYTViewLinkActivity.class);
        intent.putExtra(LINK_EXTRA, link);
        intent.putExtra(USE_TOUR_COLORS_EXTRA, useTourColors);
        activity.startActivity(intent);
        return intent;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.viewlink_activity);
        ButterKnife.bind(this, this);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mLink = getIntent().getStringExtra(LINK_EXTRA);
        mUseTourColors = getIntent().getBooleanExtra(USE_TOUR_COLORS_EXTRA, false);
        // Covers both a missing and an empty link. The exception is only reported with the link as
        // a tag, never thrown, and the activity finishes with mFragment left null.
        if (TextUtils.isEmpty(mLink)) {
            IllegalStateException e = new IllegalStateException(
                    "Cannot start MYTViewLinkActivity without a link");
            ArrayList<String> tags = new ArrayList<>();
            tags.add("link: " + mLink);
            MYTRaygunUtil.sendException(e, tags);
            finish();
        } else {
            mFragment = (MYTViewLinkFragment)getSupportFragmentManager().findFragmentById(R.id.fragment);
        }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key press, not only back, ends an open action mode first.
        if (mActionMode != null) {
            mActionMode.finish();
        }

        boolean result;
        // The null check covers the early finish when no link was given; back steps through the
        // fragment's history until it can't go back, then falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && mFragment != null && mFragment.canGoBack()) {
            mFragment.goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Callers can rely on a non-empty link, since onCreate finishes before finding the fragment
     * whenever the link is empty.
     */
    @Override @NonNull public String getLink() {
        return mLink;
    }

    @Override public boolean getUseTourColors() {
        return mUseTourColors;
    }

    @Override public void onClosePressed() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
        finish();
    }

    @Override protected void recolorActionBar() {
        // With the flag off, the action bar keeps the superclass's colours rather than the tour
        // palette.
        if (mUseTourColors) {
            recolorActionBar(MYTApplication.getApplicationModel().getTourColorPalette(false));
        } else {
            super.recolorActionBar();
        }
    }

    @Override protected void recolorActionBarText() {
        if (mUseTourColors) {
            recolorActionBarText(MYTApplication.getApplicationModel().getTourColorPalette(false));
        } else {
            super.recolorActionBarText();
        }
    }
}
