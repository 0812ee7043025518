/*
 * Shows a web page inside the app in a WebView, with an action-bar menu to close the page or open
 * it in an external browser. The host activity supplies the URL, the colour choice and the close
 * action through FragmentListener, which onActivityCreated reads after onCreateView has found the
 * WebView. Menu icons are tinted from a colour palette when the menu is built. They are tinted
 * again when the application model reports that app or tour colours have loaded, which the
 * fragment hears only between onStart and onStop.
 */
package com.alsanix.android.ui.viewlink;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTUtil;

import nz.co.jsalibrary.android.event.JSAOnEventListener;
import nz.co.jsalibrary.android.event.events.JSAPropertyChangeEvent;
import nz.co.jsalibrary.android.util.JSALogUtil;

public class MYTViewLinkFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent> {

    private final static String LINK_EXTRA = "link_extra";

    private WebView mWebView;

    private boolean mViewsInitialised;
    private boolean mUseTourColors;

    private MenuItem mCloseMenuItem;
    private MenuItem mBrowserMenuItem;

    private String mLink;

    private FragmentListener mFragmentListener;

    /**
     * Contract for the host activity: onActivityCreated reads getLink and getUseTourColors once,
     * and onOptionsItemSelected calls getLink again as a fallback URL.
     */
    public interface FragmentListener {
        void onClosePressed();
        @NonNull
        String getLink();
        boolean getUseTourColors();
    }

    public static MYTViewLinkFragment newInstance(String link) {
        Bundle args = new Bundle();

        MYTViewLinkFragment fragment = new MYTViewLinkFragment();
        args.putSerializable(LINK_EXTRA, link);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        View view = inflater.inflate(R.layout.viewlink_fragment, container, false);
        mWebView = (WebView) view.findViewById(R.id.webview);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        super.onActivityCreated(savedInstanceState);

        // The listener is kept only when the host activity implements FragmentListener; the next
        // two lines read the link and the colour flag from it.
        if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }

        mLink = mFragmentListener.getLink();
        mUseTourColors = mFragmentListener.getUseTourColors();

        // stay within the app when clicking links
        mWebView.setWebViewClient(new WebViewClient());

        // enable javascript
        mWebView.getSettings().setJavaScriptEnabled(true);

        // On recreation, the WebView history written in onSaveInstanceState is restored instead of
        // loading mLink again, so the user stays on the page they had navigated to.
        if (savedInstanceState == null) {
            // only load initial contents when there is no saved state to restore
            mWebView.loadUrl(mLink);
        } else {
            mWebView.restoreState(savedInstanceState);
        }

        mViewsInitialised = true;
        // The options menu is requested only after mUseTourColors is set, so recolorMenuIcons in
        // onCreateOptionsMenu picks the matching palette.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so colour events reach this fragment only while it
        // is started.
        MYTApplication.getApplicationModel().registerListener(this);
        updateView();
    }

    @Override
    public void onStop() {
        super.onStop();
        MYTApplication.getApplicationModel().unregisterListener(this);
        // Halts any page still loading once the fragment is no longer visible.
        mWebView.stopLoading();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView history into the same bundle that onActivityCreated later passes to
        // restoreState.
        mWebView.saveState(outState);
    }

    private void updateView() {
        if (!isAdded() || mViewsInitialised) {
            return;
        }

    }

    /**
     * Picks the tour palette or the app palette according to mUseTourColors. If the palette is not
     * loaded yet (null) or the menu items do not exist yet, the icons stay as they are, and a
     * later colour-loaded event calls this again.
     */
    private void recolorMenuIcons() {
        MYTColorPalette colorPalette;

        if (mUseTourColors) {
            colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
        } else {
            colorPalette = MYTApplication.getApplicationModel().getColorPalette();
        }

        if (colorPalette != null) {
            if (mCloseMenuItem != null) {
                mCloseMenuItem.setIcon(colorPalette.getCloseMenuIcon());
            }

            if (mBrowserMenuItem != null) {
                mBrowserMenuItem.setIcon(colorPalette.getOpenInBrowserMenuIcon());
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        inflater.inflate(R.menu.view_link, menu);

        // Kept in fields so that colour events arriving after the menu is built can retint these
        // items.
        mCloseMenuItem = menu.findItem(R.id.menu_close);
        mBrowserMenuItem = menu.findItem(R.id.menu_browser);

        recolorMenuIcons();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                getActivity().finish();
                break;
            case R.id.menu_close:
                mFragmentListener.onClosePressed();
                break;
            case R.id.menu_browser:
                // Uses the page now shown, which can differ from mLink after in-page navigation;
                // if the WebView has no URL yet, the listener's link is used instead.
                String url = mWebView.getUrl();

                if (TextUtils.isEmpty(url)) {
                    url = mFragmentListener.getLink();
                }

                MYTUtil.openUrlInBrowser(url);
                break;
            default:
                // Unknown ids return false so the activity or other fragments can still handle
                // them.
                handled = false;
        }

        return handled;
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        // Only the two colour-loaded property names trigger a retint; every other property change
        // is ignored.
        if (event.getPropertyName().equals("event_app_colors_loaded") ||
            event.getPropertyName().equals("event_tour_colors_loaded")) {
            recolorMenuIcons();
        }
    }

    public boolean canGoBack() {
        // Returns false until onCreateView has created the WebView, so the host can fall back to
        // its own back handling.
        return mWebView != null && mWebView.canGoBack();
    }

    public void goBack() {
        if (mWebView != null) {
            mWebView.goBack();
        }
    }

}
