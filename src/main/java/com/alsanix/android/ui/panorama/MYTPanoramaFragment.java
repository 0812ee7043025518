/*
 * Shows a tour stop's panorama in a JavaScript-enabled WebView whose URL comes from the host
 * activity through FragmentListener. A URL is loaded only while the listener reports the server
 * ready, and the host calls onPanoramaUnzipped to try again later. The WebView's state is saved
 * with the instance state and restored on re-creation instead of reloading. A load that is still
 * unfinished when the fragment stops is stopped, then started again in onStart.
 */
package com.alsanix.android.ui.panorama;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;

import nz.co.jsalibrary.android.event.JSAOnEventListener;
import nz.co.jsalibrary.android.event.events.JSAPropertyChangeEvent;
import nz.co.jsalibrary.android.util.JSALogUtil;

public class MYTPanoramaFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent>
{
    /**
     * Key under which newInstance stores the tour stop as a Parcelable; onActivityCreated takes
     * the tour stop from the listener instead.
     */
    private static final String TOUR_STOP_EXTRA = "tour_stop_extra";

    private WebView mWebView;

    private MYTTourStop mTourStop;

    private FragmentListener mFragmentListener;
    private boolean mViewsInitialised;
    private boolean mLoadStopped;

    public MYTPanoramaFragment()
    {

    }

    public static MYTPanoramaFragment newInstance(@NonNull MYTTourStop tourStop)
    {
        Bundle arguments = new Bundle();
        MYTPanoramaFragment fragment = new MYTPanoramaFragment();
        arguments.putParcelable(TOUR_STOP_EXTRA, tourStop);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if(MYTApplication.isDebugging())
            JSALogUtil.currentMethod();

        View view = inflater.inflate(R.layout.viewlink_fragment, container, false);

        mWebView = (WebView)view.findViewById(R.id.webview);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        if(MYTApplication.isDebugging())
            JSALogUtil.currentMethod();

        super.onActivityCreated(savedInstanceState);

        // Only the host activity is checked for the listener.
        if(getActivity() instanceof FragmentListener)
            mFragmentListener = (FragmentListener)getActivity();

        mTourStop = mFragmentListener.getTourStop();
        mWebView.getSettings().setJavaScriptEnabled(true);

        // A fresh creation loads the URL; a re-creation restores the saved WebView state instead.
        if(savedInstanceState == null)
            loadUrl();
        else
            mWebView.restoreState(savedInstanceState);

        mViewsInitialised = true;

        setHasOptionsMenu(true);
    }

    /**
     * Does nothing while the server is not ready; onPanoramaUnzipped and onStart call it again.
     */
    private void loadUrl()
    {
        if(mFragmentListener.isServerReady())
        {
            mWebView.loadUrl(mFragmentListener.getUrl());
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        MYTApplication.getApplicationModel().registerListener(this);
        updateView();
        // mLoadStopped is set by onStop when progress is below 100; for example, a stop at 60
        // percent makes this reload the URL.
        if(mLoadStopped)
            loadUrl();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        MYTApplication.getApplicationModel().unregisterListener(this);
        // Halts any page load still in progress once the fragment is stopped; onStart loads an
        // unfinished page again.
        mLoadStopped = mWebView.getProgress() < 100;
        mWebView.stopLoading();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Writes the WebView's state into the bundle that onActivityCreated restores from.
        mWebView.saveState(outState);
    }

    private void updateView()
    {
        if(!isAdded() || !mViewsInitialised)
            return;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the home item is handled; any other item returns false so it can be handled
        // elsewhere.
        boolean handled = false;
        switch (item.getItemId())
        {
            case android.R.id.home:
                getActivity().finish();
                handled = true;
        }
        return handled;
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event)
    {
        if(event.getPropertyName().equals("event_app_colors_loaded"))
        {

        }
        else if(event.getPropertyName().equals("event_tour_colors_loaded"))
        {

        }
    }

    /**
     * Called by the host once the panorama content is ready.
     */
    public void onPanoramaUnzipped()
    {
        loadUrl();
    }

    public interface FragmentListener
    {
        @NonNull
        MYTTourStop getTourStop();

        @NonNull
        String getUrl();

        boolean isServerReady();
    }
}
