/*
 * Renders one geofence's body as HTML in a WebView, using palette colors, a text direction taken
 * from the WebView's layout gravity, and a zoom level from the text-size preference. The geofence
 * comes from the arguments bundle or, if that has none, from an activity that implements
 * FragmentListener. onActivityCreated throws if neither source supplies one. recolorViews stores
 * the font and link colors and calls updateView, which rebuilds and reloads the whole page, so a
 * palette change reaches the text only through that reload.
 */
package com.alsanix.android.ui.geofences;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;

import nz.co.jsalibrary.android.event.JSAOnEventListener;
import nz.co.jsalibrary.android.event.events.JSAPropertyChangeEvent;
import nz.co.jsalibrary.android.util.JSALogUtil;

/**
 * Fragment showing a geofence.
 */
public class MYTGeoFenceFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent> {

    public static final String TAG = MYTGeoFenceFragment.class.getSimpleName();
    private static final String GEO_FENCE_EXTRA = "geo_fence_extra";

    private WebView mWebView;
    private MYTGeoFence mGeoFence;
    private FragmentListener mFragmentListener;
    /**
     * Black defaults are used until a palette is loaded; recolorViews replaces both.
     */
    private String mFontColor = "#000000";
    private String mLinkColor = "#000000";
    /**
     * Set only once mGeoFence is known, so updateView never builds the page without it.
     */
    private boolean mViewsInitialised;

    public static MYTGeoFenceFragment newInstance(MYTGeoFence geoFence) {

        Bundle arguments = new Bundle();

        MYTGeoFenceFragment fragment = new MYTGeoFenceFragment();
        arguments.putParcelable(GEO_FENCE_EXTRA, geoFence);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                          Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.webview_fragment, container, false);

        mWebView = (WebView) view.findViewById(R.id.webview);

        return view;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {

        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }
        super.onActivityCreated(savedInstanceState);

        if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }

        if (getArguments() != null && getArguments().containsKey(GEO_FENCE_EXTRA)) {
            // Arguments take precedence; the listener fallback needs the activity to implement
            // FragmentListener.
            mGeoFence = (MYTGeoFence) getArguments().get(GEO_FENCE_EXTRA);
        }
        else {
            mGeoFence = mFragmentListener.getGeoFence();
        }

        if (mGeoFence == null) {
            throw new IllegalStateException("Cannot create MYTGeoFenceFragment without a geo fence.");
        }

        // Comes after the null check because the screen name uses the geofence's unique id.
        sendGAScreen();

        mViewsInitialised = true;
        recolorViews();
    }

    @Override public void onStart() {

        super.onStart();

        MYTApplication.getApplicationModel().registerListener(this);

        updateView();
    }

    @Override public void onStop() {

        super.onStop();

        MYTApplication.getApplicationModel().unregisterListener(this);
    }

    private void sendGAScreen() {

        String screenName = String.format("/app/%s/geofence/%s", getString(R.string.app_id), mGeoFence.getUniqueId());
        MYTGoogleAnalyticsUtil.sendScreen(screenName);
    }

    private void updateView() {

        if (!isAdded() || !mViewsInitialised) {
            return;
        }

        // The cast requires the WebView's parent in webview_fragment to be a LinearLayout. Only a
        // gravity equal to Gravity.LEFT gives ltr; START, or LEFT combined with a vertical flag,
        // gives rtl.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mWebView.getLayoutParams();
        String textDir;

        /**
         * Change text direction based on parent's gravity, Right-to-left or left-to-right
         * Gravity.LEFT => ltr
         */
        if (params.gravity == Gravity.LEFT) {
            textDir = "ltr";
        }
        else {
            textDir = "rtl";
        }

        // The geofence body is concatenated as markup rather than escaped text, so any tags it
        // contains are rendered.
        String text = "<html><style>body {direction:" + textDir + "}a {color:" + mLinkColor + ";}</style><body><span lang=\"he\"><font color=\"" + mFontColor + "\">" + mGeoFence.getGeofenceBody() + "</font></span></body></html>";
        mWebView.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);

        // The preference is stored as a string and parsed to a number here; fontSize is unboxed
        // when compared with the int resource values below.
        Integer fontSize = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(MYTApplication.getContext()).getString("text_size_preference", String.valueOf(R.integer.normal_text)));

        // Small text maps to 75 percent zoom and large text to 125; any other value, including
        // normal, stays at 100.
        int zoom = 100;

        if (fontSize == getResources().getInteger(R.integer.small_text)) {
            zoom = 75;
        }
        else if (fontSize == getResources().getInteger(R.integer.large_text)) {
            zoom = 125;
        }

        mWebView.getSettings().setTextZoom(zoom);
    }

    private void recolorViews() {

        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();

        if (colorPalette == null || !mViewsInitialised) {
            return;
        }

        // The background is set on the view directly, while text and link colors are kept as hex
        // strings for the HTML.
        mWebView.setBackgroundColor(colorPalette.getBackgroundColor());

        mFontColor = colorPalette.mTextColor;
        mLinkColor = colorPalette.getLinkHexColor();

        // The page must be rebuilt for the new colors to show.
        updateView();
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {

        // Only the colors-loaded event is handled; other property changes are ignored.
        if (event.getPropertyName().equals("event_app_colors_loaded")) {
            recolorViews();
        }
    }

    public MYTGeoFence getGeoFence() {
        return mGeoFence;
    }

    public interface FragmentListener {

        MYTGeoFence getGeoFence();
    }
}
