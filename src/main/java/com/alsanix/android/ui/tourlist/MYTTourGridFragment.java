/*
 * Shows the child tours of a parent tour in a grid, reloading them from the application model on
 * model events and on download, downloading and delete broadcasts. Tapping a tour asks the owning
 * fragment or activity to open it. On non-tablets, a long press starts an action mode where the
 * user checks downloaded, non-group tours and deletes them through an intent service. Lifecycle
 * order matters: onCreateView binds the views, and onActivityCreated wires the listener, parent
 * tour, adapter and broadcast actions before it sets mViewsInitialised. onStart starts receiving
 * and replays broadcasts that were logged while the fragment was stopped, and onStop switches back
 * to logging. mTours is handed to the adapter and refilled in place, and the delete code indexes
 * it by grid position.
 */
package com.alsanix.android.ui.tourlist;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nz.co.jsalibrary.android.broadcast.JSABroadcastHandler;
import nz.co.jsalibrary.android.broadcast.JSABroadcastReceiver;
import nz.co.jsalibrary.android.event.JSAOnEventListener;
import nz.co.jsalibrary.android.event.events.JSAPropertyChangeEvent;
import nz.co.jsalibrary.android.util.JSAArrayUtil;
import nz.co.jsalibrary.android.util.JSALogUtil;

public class MYTTourGridFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent>,
        GridView.OnItemClickListener, GridView.OnItemLongClickListener, ActionMode.Callback, JSABroadcastReceiver {

    public static final String TAG = MYTTourGridFragment.class.getSimpleName();

    /**
     * Bundle key for the tour id written by newInstance(int).
     */
    private static final String TOURID_EXTRA = "tourid_extra";
    /**
     * Bundle key for the parent tour; when present it takes precedence over the listener's
     * getTour() in onActivityCreated.
     */
    private static final String TOUR_EXTRA = "tour_extra";

    private View mParentContainer;
    private GridView mGridView;
    private View mHeaderView, mHeaderDivider, mHeaderBackground;
    private TextView mHeaderTextView;
    private ImageView mHeaderMapImageView;

    /**
     * Non-null only while the multi-select delete mode is showing; onItemClick uses it to choose
     * between checking an item and opening the tour, and onDestroyActionMode clears it.
     */
    private ActionMode mActionMode;

    private MYTTourGridAdapter mAdapter;
    private JSABroadcastHandler mBroadcastHandler;

    /**
     * Resolved in onActivityCreated, trying the parent fragment before the activity; stays null if
     * neither implements the interface.
     */
    private FragmentListener mFragmentListener;

    /**
     * Becomes true only as the last step of onActivityCreated, so updateView does nothing before
     * the adapter is attached.
     */
    private boolean mViewsInitialised;

    /**
     * Stored even before the views exist, so a value set early is reapplied by onActivityCreated
     * on tablets; it is only changed by expandGridFragment on tablets.
     */
    private boolean mExpandGrid = true;

    private MYTTour mParentTour = null;
    /**
     * Final so the list object given to the adapter is never replaced, only cleared and refilled.
     */
    private final List<MYTTour> mTours = new ArrayList<>();

    /////////////////////////////////////////////////////////////////////////////////////

    public static MYTTourGridFragment newInstance(int tourID) {
        if (MYTApplication.isDebugging()) JSALogUtil.currentMethod();

        // Only the id is stored; onActivityCreated reads just TOUR_EXTRA, so a fragment built this
        // way takes its parent tour from the listener's getTour().
        Bundle args = new Bundle();
        MYTTourGridFragment tourGridFragment = new MYTTourGridFragment();
        args.putInt(TOURID_EXTRA, tourID);
        tourGridFragment.setArguments(args);
        return tourGridFragment;
    }

    public static MYTTourGridFragment newInstance(MYTTour parent) {
        if (MYTApplication.isDebugging()) JSALogUtil.currentMethod();

        // The parent tour travels as a Parcelable in the arguments, which the framework restores
        // when it recreates the fragment.
        Bundle args = new Bundle();
        MYTTourGridFragment tourGridFragment = new MYTTourGridFragment();
        args.putParcelable(TOUR_EXTRA, parent);
        tourGridFragment.setArguments(args);
        return tourGridFragment;
    }

    /////////////////////////////////////////////////////////////////////////////////////

    /**
     * Interface implemented by the parent fragment or activity which owns this fragment to send events.
     */
    public interface FragmentListener {
        //implemented by parent fragment or activity that owns this fragment to view a single tour
        void viewTourFromGrid(MYTTour tour);

        //implemented by parent fragment or activity that owns this fragment to view a map for this tour
        void showMap();

        int getTourId();

        /**
         * Supplies the parent tour when none was passed in the arguments.
         */
        MYTTour getTour();
    }

    /////////////////////////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.tourgrid_fragment, container, false);

        mParentContainer = view.findViewById(R.id.parent_container);
        mGridView = ((GridView) view.findViewById(R.id.grid));

        //header
        mHeaderView = view.findViewById(R.id.header);
        // The header is optional in the layout; its children are looked up only when it exists,
        // and recolorViews then expects all four of them to be present.
        if (mHeaderView != null) {
            mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.header_textview);
            mHeaderDivider = mHeaderView.findViewById(R.id.header_divider);
            mHeaderBackground = mHeaderView.findViewById(R.id.header_background);
            mHeaderMapImageView = (ImageView) mHeaderView.findViewById(R.id.header_map_imageview);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The parent fragment is checked first, so a nested fragment reports to its owning
        // fragment rather than to the hosting activity.
        if (getParentFragment() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getParentFragment();
        } else if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }

        //initialise list params
        if (getArguments() != null && getArguments().getParcelable(TOUR_EXTRA) != null) {
            mParentTour = getArguments().getParcelable(TOUR_EXTRA);
        } else {
            mParentTour = mFragmentListener.getTour();
        }

        // The adapter receives mTours itself, so every change updateView makes to that list shows
        // after notifyDataSetChanged.
        mAdapter = new MYTTourGridAdapter(MYTApplication.getContext(), mTours, 180);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnItemLongClickListener(this);

        if (mHeaderMapImageView != null) {
            // The header map button only forwards to the listener; enableMapButton then hides it
            // when the app data says locations are hidden.
            mHeaderMapImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mFragmentListener.showMap();
                }
            });

            enableMapButton();
        }

        //on tablets, apply the current expanded state of the grid
        if (MYTUtil.isTablet()) expandGridFragment(mExpandGrid);

        //register for broadcasts -- downloading, downloaded and deleted
        mBroadcastHandler = new JSABroadcastHandler(getActivity(), this);
        // These three actions are the same ones notifyAdapterDataSetChanged checks for; an action
        // added here but not there is received without causing a reload.
        mBroadcastHandler.addAction("event_downloaded_tour");
        mBroadcastHandler.addAction("event_downloading_tour");
        mBroadcastHandler.addAction("event_deleted_tour");

        recolorViews();

        // Set last, so the updateView call in onStart, which runs after this method, finds the
        // adapter ready.
        mViewsInitialised = true;
    }

    @Override
    public void onStart() {
        super.onStart();

        //add the broadcast receiver
        mBroadcastHandler.startHandling();

        // Registers onEvent for model property changes; onStop unregisters it, so events are only
        // handled between onStart and onStop.
        MYTApplication.getApplicationModel().registerListener(this);

        //stop logging and check for any missed broadcasts
        Set<String> bridgeLoggedActions = MYTApplication.getApplication().stopBridgeLogging(mBroadcastHandler);
        // stopBridgeLogging returns the actions that were logged while the fragment was stopped;
        // each one is passed through the same filter as a live broadcast.
        if (bridgeLoggedActions.size() != 0) {
            notifyAdapterDataSetChanged(bridgeLoggedActions);
        }

        //populate with data from the model
        updateView();
    }

    @Override
    public void onStop() {
        super.onStop();

        //remove the broadcast receiver
        mBroadcastHandler.stopHandling();

        // Mirrors onStart: the receiver and model listener are removed before bridge logging
        // resumes, so later broadcasts are logged for replay at the next onStart.
        MYTApplication.getApplicationModel().unregisterListener(this);

        //start logging again
        MYTApplication.getApplication().startBridgeLogging(mBroadcastHandler);
    }

    @Override
    public void onDestroyView() {
        // Ends the logging that onStop started, so nothing is collected for this handler after the
        // view is gone.
        super.onDestroyView();

        //stop logging
        MYTApplication.getApplication().stopBridgeLogging(mBroadcastHandler);
    }

    /////////////////////////////////////////////////////////////////////////////////////

    private void sendGAScreen() {
        MYTGoogleAnalyticsUtil.sendScreen(String.format("/app/%s/tour_list [| (tour_list)]", getString(R.string.app_id)));
    }

    /////////////////////////////////////////////////////////////////////////////////////

    private void updateView() {
        if (MYTApplication.isDebugging()) JSALogUtil.currentMethod();
        // Returns early when the fragment is detached or onActivityCreated has not yet wired the
        // adapter.
        if (!isAdded() || !mViewsInitialised) return;

        // Cleared before reloading so an old list never mixes with the new one.
        mTours.clear();
        List<MYTTour> tours = MYTApplication.getApplicationModel().getTours(mParentTour);
        if (tours != null) {
            mTours.addAll(tours);
            mAdapter.notifyDataSetChanged();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////

    private void enableMapButton() {
        // App data may not be loaded yet; the event_app_data_loaded event calls this again. For
        // example, with mHideLocation true the button becomes GONE, otherwise VISIBLE.
        if (MYTApplication.getApplicationModel().getAppData() != null && mHeaderMapImageView != null) {
            mHeaderMapImageView.setVisibility(MYTApplication.getApplicationModel().getAppData().mHideLocation ? View.GONE : View.VISIBLE);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////

    private void recolorViews() {
        // The palette can be null before the colours load; the event_app_colors_loaded event
        // re-runs this method.
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();

        if (colorPalette != null) {
            if (mParentContainer != null) mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());

            if (mHeaderView != null) {
                mHeaderTextView.setTextColor(colorPalette.getSecondaryColor());
                mHeaderBackground.setBackgroundColor(colorPalette.getBackgroundColor());
                mHeaderDivider.setBackgroundColor(colorPalette.getDividerColor());

                mHeaderMapImageView.setColorFilter(colorPalette.getSecondaryColor());
                mHeaderMapImageView.setBackgroundDrawable(colorPalette.getImageViewForegroundSelector());
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////

    public void expandGridFragment(boolean expandGrid) {
        if (MYTApplication.isDebugging()) JSALogUtil.currentMethod(expandGrid);

        // On phones this does nothing, not even store the flag.
        if (MYTUtil.isTablet()) {
            mExpandGrid = expandGrid;

            if (mHeaderMapImageView != null) {
                // Collapsing always hides the map button, while expanding goes through
                // enableMapButton, so mHideLocation is still respected.
                if (expandGrid) {
                    enableMapButton();
                } else {
                    mHeaderMapImageView.setVisibility(View.GONE);
                }
            }

            // Column counts come from integer resources, so each layout qualifier can set its own
            // expanded and shrunk widths.
            if (mGridView != null) mGridView.setNumColumns(expandGrid ? getResources().getInteger(R.integer.tourgrid_numcolumns_expanded) : getResources().getInteger(R.integer.tourgrid_numcolumns_shrunk));
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        // Property names that match no case are ignored.
        switch (event.getPropertyName()) {
            case "event_app_colors_loaded":
                recolorViews();
                break;

            case "event_tours_loaded":
                updateView();
                break;

            case "event_app_data_loaded":
                enableMapButton();
                break;

            case "EVENT_WIFI_CONNECTED":
                // Only redraws the cells; the tour list is not reloaded from the model.
                if (!JSAArrayUtil.isEmpty(mTours) && mAdapter != null) mAdapter.notifyDataSetChanged();
                break;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onReceiveBroadcast(String action, Intent intent) {
        // Wraps the single action in a set so live broadcasts and replayed ones share one path.
        Set<String> actions = new HashSet<>(Arrays.asList(action));
        notifyAdapterDataSetChanged(actions);
    }

    /////////////////////////////////////////////////////////////////////////////////////

    private void notifyAdapterDataSetChanged(Set<String> bridgeLoggedActions) {
        if (MYTApplication.isDebugging()) JSALogUtil.currentMethod();

        //on receiving a message that tour data has been downloaded, is downloading or has been deleted, refresh data
        for (String action : bridgeLoggedActions) {
            // Reloads once per matching action; a replayed set holding both downloaded and deleted
            // actions triggers two reloads.
            if (action.equals("event_downloaded_tour") ||
                    action.equals("event_deleted_tour") ||
                    action.equals("event_downloading_tour")) {
                updateView();
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////

    //callback when an item is clicked
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        MYTTour tour = (MYTTour) adapterView.getItemAtPosition(position);

        // In action mode the grid is in CHOICE_MODE_MULTIPLE, so the tap has already toggled the
        // check; group tours and tours not downloaded are unchecked again with a toast.
        if (mActionMode != null) {
            if (tour.isGroup()) {
                Toast.makeText(getActivity(), getString(R.string.toast_cannot_delete_group), Toast.LENGTH_SHORT).show();
                mGridView.setItemChecked(position, false);
            } else if (!tour.isDownloaded()) {
                Toast.makeText(getActivity(), getString(R.string.toast_tour_not_downloaded), Toast.LENGTH_SHORT).show();
                mGridView.setItemChecked(position, false);
            }

            // Counted after those corrections; for example, with three tours checked, tapping a
            // group tour still leaves 3 in the subtitle.
            int selected = mGridView.getCheckedItemCount();
            mActionMode.setSubtitle(String.format(getString(R.string.tourlist_cab_subtitle), selected));
        } else {
            // Outside action mode a tap opens the tour through the listener.
            mFragmentListener.viewTourFromGrid(tour);
        }
    }

    //callback when an item is long clicked
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Action mode starts only on non-tablets and only once; returning false leaves the long
        // press unconsumed.
        if (mActionMode == null && !MYTUtil.isTablet()) mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
        return false;
    }

    /////////////////////////////////////////////////////////////////////////////////////

    //  For ActionMode.Callback Objects

    //callback when an ActionMode item is clicked
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.menu_delete:
                int checkedItemCount = mGridView.getCheckedItemCount();
                // With nothing checked, the mode stays open and only a toast is shown.
                if (checkedItemCount == 0) {
                    Toast.makeText(getActivity(), getString(R.string.toast_no_tours_selected), Toast.LENGTH_SHORT).show();
                } else {
                    ArrayList<MYTTour> tours = new ArrayList<>(checkedItemCount);
                    SparseBooleanArray checkedItems = mGridView.getCheckedItemPositions();
                    // Assumes grid positions match mTours indices; positions absent from the
                    // SparseBooleanArray read as false.
                    for (int i = 0; i < mTours.size(); i++) {
                        if (checkedItems.get(i)) {
                            tours.add(mTours.get(i));
                        }
                    }

                    //start the delete process
                    MYTDatabaseUtil.DeleteToursIntentService.startService(getActivity(), tours);
                    // Finishing the mode leads to onDestroyActionMode, which clears the checks and
                    // resets the choice mode.
                    mode.finish();
                }

                // Reported as handled even when nothing was selected, since the delete item itself
                // was recognised.
                result = true;
                break;
        }

        return result;
    }

    //initialisation of the ActionMode when it first appears
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Multiple choice mode is what makes the taps in onItemClick toggle checks instead of only
        // opening tours.
        mGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);

        mode.getMenuInflater().inflate(R.menu.tourlist_context, menu);
        mode.setTitle(R.string.tourlist_cab_title);
        // The selection count starts at 0 because no item is checked when the mode opens.
        mode.setSubtitle(String.format(getString(R.string.tourlist_cab_subtitle), 0));

        return true;
    }

    //when the ActionMode is closing, clean things up
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Every item is unchecked before the choice mode is reset, so no check survives into the
        // next action mode.
        for (int i = 0; i < mGridView.getCount(); i++) {
            mGridView.setItemChecked(i, false);
        }

        //do this when finished draw pass (to enable animation of uncheck logic)
        mGridView.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the unchecked state is drawn first; resetting the choice mode right
                // away would skip the uncheck animation.
                mGridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
            }
        });

        // Cleared so the next tap opens a tour and the next long press can start a new mode.
        mActionMode = null;
    }

    //when refreshing the ActionMode
    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // False tells the framework the menu was not changed.
        return false;
    }
}
