/*
 * Lists the geofences stored in the database that have been triggered, loaded by a background task
 * that refills mGeoFences in place before updateView refreshes the adapter. The list reloads on an
 * EVENT_GEOFENCE_UPDATED broadcast or on an application model event of the same name. onStop hands
 * the broadcast handler to the application's bridge logging, and onStart takes back the set of
 * actions recorded in the meantime and replays them through notifyAdapterDataSetChanged. Clicking
 * a row passes its geofence to FragmentListener.
 */
package com.alsanix.android.ui.geofences;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import nz.co.jsalibrary.android.broadcast.JSABroadcastHandler;
import nz.co.jsalibrary.android.broadcast.JSABroadcastReceiver;
import nz.co.jsalibrary.android.event.JSAOnEventListener;
import nz.co.jsalibrary.android.event.events.JSAPropertyChangeEvent;
import nz.co.jsalibrary.android.util.JSAArrayUtil;
import nz.co.jsalibrary.android.util.JSALogUtil;

public class MYTGeoFenceListFragment extends ListFragment implements JSAOnEventListener<JSAPropertyChangeEvent>, AdapterView.OnItemClickListener, JSABroadcastReceiver {

    public static final String TAG = MYTGeoFenceListFragment.class.getSimpleName();

    private View mParentContainer;
    private TextView mEmptyView;
    private MYTGeoFencesAdapter mAdapter;
    /**
     * One-shot flag set by setInitialSelection and cleared by the next updateView, which checks
     * row 0; this list has no header row, so no offset is needed.
     */
    private boolean mSetFirstPage;
    private FragmentListener mFragmentListener;
    private boolean mViewsInitialised;
    /**
     * Handed to the adapter and refilled in place by the load task, never reassigned.
     */
    private List<MYTGeoFence> mGeoFences = new ArrayList<>();
    private JSABroadcastHandler mBroadcastHandler;
    private GetGeofencesTask mGetGeofencesTask;

    public interface FragmentListener {

        void viewGeoFence(MYTGeoFence geofence);
    }

    public MYTGeoFenceListFragment() {
    }

    public static MYTGeoFenceListFragment newInstance() {

        Bundle arguments = new Bundle();

        MYTGeoFenceListFragment fragment = new MYTGeoFenceListFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.geofence_list_fragment, container, false);

        mParentContainer = view.findViewById(R.id.parent_container);
        mEmptyView = (TextView) view.findViewById(android.R.id.empty);

        return view;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {

        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }
        super.onActivityCreated(savedInstanceState);

        // The parent fragment takes precedence over the activity; onItemClick dereferences the
        // result, so one of them must implement FragmentListener.
        if (getParentFragment() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getParentFragment();
        }
        else if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }

        mAdapter = new MYTGeoFencesAdapter(getActivity(), mGeoFences);
        getListView().setAdapter(mAdapter);
        getListView().setOnItemClickListener(this);
        // On phones the list keeps the default no-choice mode, in which setItemChecked has no
        // effect.
        if (MYTUtil.isTablet()) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        //If a broadcast is received while the fragment is stopped it will be captured by the bridge logging
        mBroadcastHandler = new JSABroadcastHandler(getActivity(), this);
        // The handler only reacts to this one action.
        mBroadcastHandler.addAction("EVENT_GEOFENCE_UPDATED");

        mViewsInitialised = true;

        sendGAScreen();
        recolorViews();
        // The first load starts here; later loads come from broadcasts, replayed actions or model
        // events.
        startGetGeofencesTask();
    }

    @Override public void onStart() {

        super.onStart();

        mBroadcastHandler.startHandling();

        MYTApplication.getApplicationModel().registerListener(this);

        //Stop logging the bridge events and handle the ones logged while stopped
        Set<String> bridgeLoggedActions = MYTApplication.getApplication().stopBridgeLogging(mBroadcastHandler);
        // An empty set means no broadcasts arrived while the fragment was stopped, so nothing
        // needs to be replayed.
        if (bridgeLoggedActions.size() != 0) {
            notifyAdapterDataSetChanged(bridgeLoggedActions);
        }

        updateView();
    }

    @Override public void onStop() {

        super.onStop();

        MYTApplication.getApplicationModel().unregisterListener(this);

        //Start logging the events again
        MYTApplication.getApplication().startBridgeLogging(mBroadcastHandler);
    }

    @Override public void onDestroyView() {

        super.onDestroyView();

        cancelGetGeofencesTask();

        // Ends the bridge logging that the preceding onStop started, because no later onStart will
        // collect it for this view.
        MYTApplication.getApplication().stopBridgeLogging(mBroadcastHandler);
    }

    @Override public void onReceiveBroadcast(String action, Intent intent) {

        // Wraps the single action in a set so live and replayed broadcasts share one path.
        notifyAdapterDataSetChanged(new HashSet<>(Arrays.asList(action)));
    }

    private void notifyAdapterDataSetChanged(Set<String> bridgeLoggedActions) {

        // The set removes duplicates, so several geofence updates logged while stopped cause one
        // reload, not several.
        Iterator<String> it = bridgeLoggedActions.iterator();

        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod("Logged events: " + bridgeLoggedActions.size());
        }

        while (it.hasNext()) {
            String action = it.next();
            // Unknown actions are ignored. Each reload cancels any running task before starting a
            // new one.
            switch (action) {
                case "EVENT_GEOFENCE_UPDATED":
                    //The geofences have been updated, reload them
                    startGetGeofencesTask();
                    break;
            }
        }
    }

    private void sendGAScreen() {

        String screenName = String.format("/app/%s/geofence_list", getString(R.string.app_id));
        MYTGoogleAnalyticsUtil.sendScreen(screenName);
    }

    private void updateView() {

        if (!isAdded() || !mViewsInitialised) {
            return;
        }

        if (mSetFirstPage) {
            mSetFirstPage = false;
            getListView().setItemChecked(0, true);
        }

        mAdapter.notifyDataSetChanged();
    }

    private void recolorViews() {

        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();

        if (colorPalette == null || !mViewsInitialised) {
            return;
        }

        // setDivider resets the divider height to the drawable's intrinsic height, so the
        // one-pixel height is set after it.
        getListView().setDivider(colorPalette.getDividerStyle());
        getListView().setDividerHeight(1);

        mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());

        // The empty view is recolored too, since its text would otherwise keep the layout's color
        // against the new background.
        mEmptyView.setTextColor(colorPalette.getTextColor());
    }

    @Override public void onEvent(JSAPropertyChangeEvent event) {

        switch (event.getPropertyName()) {
            case "event_app_colors_loaded":
                recolorViews();
                break;
            // Same reload as the broadcast path, for updates that come through the application
            // model instead.
            case "EVENT_GEOFENCE_UPDATED":
                startGetGeofencesTask();
                break;
        }
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Looks the item up through the AdapterView, so the position maps through whatever adapter
        // the list holds.
        MYTGeoFence geofence = (MYTGeoFence) parent.getItemAtPosition(position);

        mFragmentListener.viewGeoFence(geofence);
    }

    public void setInitialSelection() {

        mSetFirstPage = true;
    }

    private void startGetGeofencesTask() {

        // Cancelling first means only the latest task refills mGeoFences.
        cancelGetGeofencesTask();

        mGetGeofencesTask = new GetGeofencesTask();
        mGetGeofencesTask.execute();
    }

    private void cancelGetGeofencesTask() {

        // Only a RUNNING task is cancelled; a cancelled AsyncTask skips onPostExecute, so its
        // stale result is dropped.
        if (mGetGeofencesTask != null && mGetGeofencesTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            mGetGeofencesTask.cancel(true);
        }
        mGetGeofencesTask = null;
    }

    private class GetGeofencesTask extends MYTDatabaseUtil.GetGeofencesAsyncTask {

        @Override protected void onPostExecute(List<MYTDbGeoFence> geofences) {

            super.onPostExecute(geofences);

            // Cleared before the emptiness check, so a null or empty result leaves the list empty
            // rather than stale.
            mGeoFences.clear();

            if (!JSAArrayUtil.isEmpty(geofences)) {

                // Only show geofences that have been triggered
                ArrayList<MYTDbGeoFence> triggeredGeofences = JSAArrayUtil.filter(geofences, new JSAArrayUtil.FilterFunction<MYTDbGeoFence>() {
                    @Override public boolean filter(MYTDbGeoFence dbGeofence) {
                        // Untriggered geofences are dropped: with three stored geofences of which
                        // one is triggered, the list shows one row.
                        return dbGeofence.isTriggered();
                    }
                });

                mGeoFences.addAll(triggeredGeofences);
            }

            // Refreshes the adapter and applies any pending initial selection.
            updateView();
        }
    }
}
