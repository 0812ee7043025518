/*
 * Shows a list of tours, either the top-level list or the members of one tour group, and keeps it
 * in step with the app model and with download or delete broadcasts. onActivityCreated resolves
 * the parent tour, builds the header views for phone or tablet, registers the click and broadcast
 * handlers and then picks a list or grid adapter over the shared mTours list. onStart and onStop
 * switch between live broadcast handling and application-level bridge logging, and onStart replays
 * any actions logged in between. On phones, a long press inside a group opens a contextual action
 * bar in which taps check downloaded tours and the delete action hands them to a background
 * service.
 */
package com.alsanix.android.ui.tourlist;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTConstants;
import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTImageUtil;
import com.alsanix.android.util.MYTRaygunUtil;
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
import nz.co.jsalibrary.android.util.JSADimensionUtil;
import nz.co.jsalibrary.android.util.JSALogUtil;
import nz.co.jsalibrary.android.widget.adapter.JSACustomArrayAdapter;

/**
 * The fragment is its own listener for model events, item clicks, long clicks, the contextual
 * action mode, broadcasts and one-off layout passes, so all of that state lives in the fields
 * below.
 */
public class MYTTourListFragment extends ListFragment implements JSAOnEventListener<JSAPropertyChangeEvent>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ActionMode.Callback, JSABroadcastReceiver, ViewTreeObserver.OnGlobalLayoutListener {
    public static final String TAG = MYTTourListFragment.class.getSimpleName();
    /**
     * Argument key for a tour ID; newInstance(int) writes it and nothing in this class reads it
     * back.
     */
    private static final String TOURID_EXTRA = "tourid_extra";
    /**
     * Argument key for a parcelled parent tour; onActivityCreated checks it before asking the
     * listener for a tour.
     */
    private static final String TOUR_EXTRA = "tour_extra";

    /**
     * Shared with whichever adapter chooseAdapter builds, so updateView refills it in place and
     * only has to notify the adapter; the final reference keeps that link intact across adapter
     * swaps.
     */
    private final List<MYTTour> mTours = new ArrayList<MYTTour>();
    private JSACustomArrayAdapter mAdapter;
    private JSABroadcastHandler mBroadcastHandler;
    /**
     * Null means the top-level list; a non-null tour means this fragment lists that group's
     * members and is passed to the model as the parent in updateView.
     */
    private MYTTour mParentTour = null;
    private FragmentListener mFragmentListener;
    /**
     * Set at the end of onActivityCreated; updateView, recolorViews and chooseAdapter's header
     * step do nothing until it is true, so model events arriving earlier cannot reach an unbuilt
     * list.
     */
    private boolean mViewsInitialised;
    /**
     * Derived once from mParentTour being non-null and used to choose headers, adapters and
     * whether the long-press action bar is offered.
     */
    private boolean mIsShowingGroup = false;


    /* **************** */
    /* View Variables   */
    /* **************** */
    private View mPhoneHeader;
    private View mParentContainer;
    /**
     * Non-null only while the contextual action bar is open; clicks check items instead of opening
     * tours while it is set.
     */
    private ActionMode mActionMode;

    private View mHeaderView;
    // Header used when showing a tour group, to show the group's description
    private View mHeaderViewGroup;
    private View mHeaderViewTablet;

    private ImageView mBannerImageView;
    private ImageView mHeaderMapImageView;
    private TextView mHeaderTextView;
    private TextView mHeaderDescriptionTextView;
    private View mHeaderStub;
    private View mHeaderBackground;
    private View mHeaderDivider;
    private View mHeaderDescriptionDivider;
    private Button mHeaderDescriptionButton;


    /**
     * Creates the fragment for a tour ID
     */
    public static MYTTourListFragment newInstance(int tourID) {
        Bundle args = new Bundle();
        MYTTourListFragment fragment = new MYTTourListFragment();
        // Only the tour ID goes into the arguments; the tour itself is later obtained from the
        // argument bundle or the FragmentListener.
        args.putInt(TOURID_EXTRA, tourID);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates the fragment for a tour
     */
    public static MYTTourListFragment newInstance(MYTTour tour) {
        Bundle args = new Bundle();
        MYTTourListFragment fragment = new MYTTourListFragment();
        // The tour must be Parcelable to survive in the argument bundle, which onActivityCreated
        // reads back under the same key.
        args.putParcelable(TOUR_EXTRA, tour);
        fragment.setArguments(args);
        return fragment;
    }

    /* ************************** */
    /* Activity Lifecycle Methods */
    /* ************************** */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tourlist_fragment, container, false);

        mParentContainer = v.findViewById(R.id.parent_container);
        mBannerImageView = (ImageView)v.findViewById(R.id.banner_imageview);

        // The layout may or may not contain a header; when it does these references are set here,
        // and on phones outside a group onActivityCreated replaces them with a separately inflated
        // header.
        mHeaderView = v.findViewById(R.id.header);
        if (mHeaderView != null) {
            mHeaderTextView = (TextView)mHeaderView.findViewById(R.id.header_textview);
            mHeaderDivider = mHeaderView.findViewById(R.id.header_divider);
            mHeaderBackground = mHeaderView.findViewById(R.id.header_background);
            mHeaderMapImageView = (ImageView)mHeaderView.findViewById(R.id.header_map_imageview);
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Get our fragment listener, from the parent fragment or else from the activity
        if (getParentFragment() instanceof MYTTourListFragment.FragmentListener) {
            mFragmentListener = (MYTTourListFragment.FragmentListener)getParentFragment();
        } else if (getActivity() instanceof MYTTourListFragment.FragmentListener) {
            mFragmentListener = (MYTTourListFragment.FragmentListener) getActivity();
        }


        // An explicit tour argument takes priority; otherwise the listener supplies the parent,
        // and a null result from it gives the top-level list.
        if (getArguments() != null && getArguments().getParcelable(TOUR_EXTRA) != null) {
            mParentTour = getArguments().getParcelable(TOUR_EXTRA);
        } else {
            mParentTour = mFragmentListener.getTour();
        }
        mIsShowingGroup = mParentTour != null;


        // Setup Header Views
        if (!MYTUtil.isTablet()) {
            if (!mIsShowingGroup) {
                // Setup header if not showing a group
                mHeaderView = View.inflate(getActivity(), R.layout.tourlist_header, null);
                mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.header_textview);
                mHeaderDivider = mHeaderView.findViewById(R.id.header_divider);
                mHeaderBackground = mHeaderView.findViewById(R.id.header_background);
                mHeaderStub = mHeaderView.findViewById(R.id.header_stub);
                mHeaderMapImageView = (ImageView) mHeaderView.findViewById(R.id.header_map_imageview);

                // The stub height keeps the header image's aspect ratio at full display width:
                // with, for example, a ratio pair of (1536, 768) and a 1080-pixel display,
                // heightRatio is 0.5 and the stub becomes 1080 by 540 pixels.
                Pair<Float, Float> portraitDims = MYTConstants.IMAGE_HEADER_TABLET_PORTRAIT;
                float heightRatio = portraitDims.second / portraitDims.first;
                int displayPixelWidth = JSADimensionUtil.getDefaultDisplayWidth(getActivity());
                int newHeight = (int) (displayPixelWidth * heightRatio);

                RelativeLayout.LayoutParams stubLayoutParams =
                        new RelativeLayout.LayoutParams(displayPixelWidth, newHeight);
                mHeaderStub.setLayoutParams(stubLayoutParams);

                // Setup header image
                setupHeaderImageView();
            } else {
                // In this case, we don't show the banner image
                if (mBannerImageView != null) {
                    mBannerImageView.setVisibility(View.GONE);
                }
            }
        }

        // Tablets keep the header from the inflated layout, so mHeaderTextView here is the one
        // found in onCreateView.
        if (MYTUtil.isTablet()) {
            // On tablet, show the tour's name in the header (the full list keeps its title) and
            // hide the banner image
            if (mIsShowingGroup) mHeaderTextView.setText(mParentTour.mName);
            if (mBannerImageView != null) {
                mBannerImageView.setVisibility(View.GONE);
            }
        }

        // The description header is only built when the group has a non-empty description;
        // mHeaderViewGroup staying null makes addPhoneListViewHeader and recolorViews skip it.
        if (mIsShowingGroup && !TextUtils.isEmpty(mParentTour.mDescription)) {
            // Setup head description
            mHeaderViewGroup = View.inflate(getActivity(), R.layout.tourlist_header_description, null);
            mHeaderDescriptionTextView = (TextView)mHeaderViewGroup.findViewById(R.id.tourlist_description_textview);
            mHeaderDescriptionDivider =  mHeaderViewGroup.findViewById(R.id.tourlist_description_divider);
            mHeaderDescriptionButton = (Button)mHeaderViewGroup.findViewById(R.id.tourlist_description_button);

            // The description is HTML
            mHeaderDescriptionTextView.setText(Html.fromHtml(mParentTour.mDescription));

            mHeaderDescriptionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Show more or less of the description
                    showDescriptionButtonPressed();
                }
            });

            // Check if the TextView has enough lines to warrant showing the button
            // add listener to see when mHeaderDescriptionTextView changes layout
            getView().getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

        if (mHeaderMapImageView != null) {
            mHeaderMapImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFragmentListener.showMap();
                }
            });

            enableMapButton();
        }


        // Item positions reported here include any header row added by addPhoneListViewHeader.
        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);

        // Setup broadcast handler
        mBroadcastHandler = new JSABroadcastHandler(getActivity(), this);
        // Only these three action names are received; notifyAdapterDataSetChanged reloads the list
        // for exactly the same three.
        mBroadcastHandler.addAction("event_downloaded_tour");
        mBroadcastHandler.addAction("event_downloading_tour");
        mBroadcastHandler.addAction("event_deleted_tour");

        // Must be set before chooseAdapter so that the header is attached and before recolorViews
        // so that its guard passes.
        mViewsInitialised = true;

        chooseAdapter();

        recolorViews();
    }


    private void addPhoneListViewHeader() {
        // Builds the header by hand and wraps the adapter itself rather than adding a header view
        // to the list; phones outside a group get mHeaderView, any group with a description gets
        // mHeaderViewGroup, and every other case leaves the bare adapter in place.
        ListView.FixedViewInfo headerInfo = getListView().new FixedViewInfo();

        boolean showAllHeaders = MYTUtil.isTablet();
        if (!showAllHeaders && !mIsShowingGroup && mHeaderView != null) {
            headerInfo.view = mHeaderView;
        } else if (mIsShowingGroup && mHeaderViewGroup != null) {
            headerInfo.view = mHeaderViewGroup;
        } else {
            return;
        }

        // FixedViewInfo.data is left unset, so getItemAtPosition returns null for the header row
        // and onActivityCreated's delete loop filters it out by type.
        headerInfo.isSelectable = false;

        ArrayList<ListView.FixedViewInfo> headerList = new ArrayList<ListView.FixedViewInfo>(1);
        headerList.add(headerInfo);

        ArrayList<ListView.FixedViewInfo> footerList = new ArrayList<ListView.FixedViewInfo>(0);

        // areAllItemsEnabled is forced to true so the list still draws dividers and treats rows
        // uniformly even though the header is marked not selectable.
        HeaderViewListAdapter wrapper = new HeaderViewListAdapter(headerList, footerList, mAdapter) {
            @Override
            public boolean areAllItemsEnabled() {
                return true;
            }
        };

        // Replaces the plain adapter that chooseAdapter just set, so every chooseAdapter call
        // rebuilds this wrapper around the new adapter.
        getListView().setAdapter(wrapper);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Live handling resumes first, then stopBridgeLogging hands back the set of actions that
        // arrived while the fragment was stopped.
        mBroadcastHandler.startHandling();

        // Listen for updates to app data and colors
        MYTApplication.getApplicationModel().registerListener(this);

        // Handle any broadcasts that were logged while we were stopped
        Set<String> bridgeLoggedActions = MYTApplication.getApplication().stopBridgeLogging(mBroadcastHandler);
        // An empty set means nothing happened while stopped, so no reload is needed before the
        // regular updateView below.
        if (bridgeLoggedActions.size() != 0) {
            // We have saved broadcast responses, so we must reload data
            notifyAdapterDataSetChanged(bridgeLoggedActions);
        }

        // Update Views
        updateView();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The mirror of onStart: live handling stops and the application starts recording actions
        // for this handler, so nothing received while stopped is lost.
        mBroadcastHandler.stopHandling();

        // Stop listening for updates to app data and colors
        MYTApplication.getApplicationModel().unregisterListener(this);

        // Log broadcasts received while we are stopped
        MYTApplication.getApplication().startBridgeLogging(mBroadcastHandler);
    }

    @Override
    public void onPause() {
        // Finishing the action mode here clears checked items and restores the single-tap
        // behaviour before the fragment leaves the foreground.
        if (mActionMode != null) {
            mActionMode.finish();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends any bridge logging for this handler once the view is gone, so the application does
        // not keep recording actions for it.
        MYTApplication.getApplication().stopBridgeLogging(mBroadcastHandler);
    }


    private void sendGAScreen() {
        // The app ID string from resources is inserted into a fixed screen path before it is sent
        // to Google Analytics.
        MYTGoogleAnalyticsUtil.sendScreen(String.format("/app/%s/tour_list [| (tour_list)]", getString(R.string.app_id)));
    }

    private void updateView() {
        if (MYTApplication.isDebugging()) JSALogUtil.currentMethod();

        if (isAdded() && mViewsInitialised) {
            // Update ListView (and adapter)
            mTours.clear();

            // Load tours from model
            List<MYTTour> tours = MYTApplication.getApplicationModel().getTours(mParentTour);
            if (tours != null) {
                mTours.addAll(tours);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private void setupHeaderImageView() {
        // The banner image is only loaded on phones outside a group, the same case in which
        // onActivityCreated builds the sized header stub.
        if (!MYTUtil.isTablet() && !mIsShowingGroup) {
            MYTImageUtil.displayHeaderImage(mBannerImageView);
        }
    }

    private void enableMapButton() {
        // The map button follows the app data's mHideLocation flag; with no app data loaded yet
        // the button keeps its current visibility until event_app_data_loaded calls this again.
        if (MYTApplication.getApplicationModel().getAppData() != null && mHeaderMapImageView != null) {
            mHeaderMapImageView.setVisibility(MYTApplication.getApplicationModel().getAppData().mHideLocation ? View.GONE : View.VISIBLE);
        }
    }

    private void recolorViews() {
        // Colour all the views
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
        // Skipped until both the palette is loaded and the views exist; event_app_colors_loaded
        // calls this again later.
        if ((colorPalette != null) && mViewsInitialised) {
            // ListView
            if (mAdapter instanceof MYTTourGridAdapter) {
                // For grid view, we use the full divider style instead
                getListView().setDivider(colorPalette.getFullDividerStyle());
            } else {
                getListView().setDivider(colorPalette.getDividerStyle());
            }
            getListView().setDividerHeight(1);

            // Parent Container
            if (mParentContainer != null) {
                mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());
            }

            // Header views
            if (mHeaderView != null) {
                mHeaderTextView.setTextColor(colorPalette.getSecondaryColor());
                mHeaderBackground.setBackgroundColor(colorPalette.getBackgroundColor());
                mHeaderDivider.setBackgroundColor(colorPalette.getDividerColor());

                mHeaderMapImageView.setColorFilter(colorPalette.getSecondaryColor());
                mHeaderMapImageView.setBackgroundDrawable(colorPalette.getImageViewForegroundSelector());
            }

            // Applied after the header block, so on tablets the text color set there is overridden
            // with the normal text color and upper-casing is turned off.
            if (MYTUtil.isTablet()) {
                // On Tablet, the header text uses the normal text color
                mHeaderTextView.setTextColor(colorPalette.getTextColor());
                mHeaderTextView.setAllCaps(false);
            }

            if (mHeaderViewGroup != null) {
                mHeaderDescriptionTextView.setTextColor(colorPalette.getTextColor());
                mHeaderDescriptionTextView.setLinkTextColor(colorPalette.getLinkColor());
                mHeaderDescriptionButton.setTextColor(colorPalette.getTextColor());

                mHeaderDescriptionDivider.setBackgroundColor(colorPalette.getDividerColor());
                mHeaderDescriptionButton.setBackgroundDrawable(colorPalette.getButtonStyle());
            }

            // ActionMode Bar
            int actionModeBarID = getResources().getIdentifier("action_context_bar", "id", "android");
            View actionModeBar = getActivity().findViewById(actionModeBarID);
            if (actionModeBar != null) {
                actionModeBar.setBackgroundDrawable(new ColorDrawable(colorPalette.getTitleBarColor()));
            }
        }
    }

    /**
     * We check the view's number of lines against our max line number. If it has fewer lines than the max,
     * we hide the showDescriptionButton
     */
    @Override
    public void onGlobalLayout() {
        // Runs once after the first layout that follows registration; for example, with maxLines 4
        // a three-line description hides the button, while four or more lines keep it visible.
        int lineCount = mHeaderDescriptionTextView.getLineCount();
        int maxLines = getResources().getInteger(R.integer.tourgroup_description_maxlines);
        if (lineCount < maxLines) {
            // Don't show button if text view won't be longer than long description
            mHeaderDescriptionButton.setVisibility(View.GONE);
        }

        // Removing the listener right away stops this from running on every later layout pass.
        ViewTreeObserver observer = getView().getViewTreeObserver();
        observer.removeGlobalOnLayoutListener(this);
    }


    /**
     * Chooses the list or grid adapter depending on the number of tours
     */
    private void chooseAdapter() {
        // The decision uses the full tour list from the model, not the group's members: null gives
        // the list adapter, more than 10 tours or any group gives the list adapter, and for
        // example 7 top-level tours give the grid adapter.
        List<MYTTour> tours = MYTApplication.getApplicationModel().getTours();
        if (tours == null) {
            mAdapter = new MYTTourListAdapter(MYTApplication.getContext(), mTours);
        } else if (tours.size() > 10 || mIsShowingGroup) {
                // Many tours, or a tour group, use the list adapter
                mAdapter = new MYTTourListAdapter(MYTApplication.getContext(), mTours);
        } else {
                // Otherwise, use the grid adapter
                mAdapter = new MYTTourGridAdapter(MYTApplication.getContext(), mTours, 0);
        }

        // We always recreate the adapter, so set it here
        getListView().setAdapter(mAdapter);

        // Since this was when we call chooseAdapter, we can add our header view here too
        if (mViewsInitialised) {
            addPhoneListViewHeader();
        }
    }


    /* *************************** */
    /* Event Callback Methods		*/
    /* *************************** */
    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        // Event names are plain strings compared by value; events with any other name are ignored.
        switch (event.getPropertyName()) {
            case "event_app_colors_loaded":
                recolorViews();
                break;
            case "event_tours_loaded":
                // A new tour load can cross the 10-tour threshold, so the adapter is chosen again
                // before the list is refilled.
                chooseAdapter();
                updateView();
                break;
            case "event_app_data_loaded":
                setupHeaderImageView();
                enableMapButton();
                break;
            // A network change can make the header image and row content loadable, so both are
            // refreshed without reloading the tours.
            case "EVENT_WIFI_CONNECTED":
                // Check if we need to refresh the header image if the user stays on this view and
                // changes networks
                setupHeaderImageView();

                // Refresh the list
                if (!JSAArrayUtil.isEmpty(mTours) && mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                break;
        }
    }


    /* *************************** */
    /* Broadcast Callback Methods */
    /* *************************** */
    @Override
    public void onReceiveBroadcast(String action, Intent intent) {
        if (MYTApplication.isDebugging()) JSALogUtil.e("sam - onReceiveBroadcast");

        // A single live broadcast is wrapped in a set so it takes the same path as the actions
        // replayed in onStart.
        Set<String> actions = new HashSet<String>(Arrays.asList(action));

        // Closing the action mode first drops any checked positions, which may point at other rows
        // once the list reloads.
        if (mActionMode != null) {
            mActionMode.finish();
        }

        notifyAdapterDataSetChanged(actions);
    }

    private void notifyAdapterDataSetChanged(Set<String> bridgeLoggedActions) {
        if (MYTApplication.isDebugging()) JSALogUtil.e("sam - notifyAdapterDataSetChanged");

        Iterator<String> iterator = bridgeLoggedActions.iterator();
        if (MYTApplication.isDebugging()) JSALogUtil.e("sam Number of logged events: " + bridgeLoggedActions.size());
        // updateView runs once for each matching action in the set, so a set holding both a
        // download and a delete reloads the list twice; unknown actions are only logged.
        while(iterator.hasNext()) {
            String nextAction = iterator.next();
            JSALogUtil.e("TourListFragment - onReceiveBroadcast - " + nextAction);
            if (nextAction.equals("event_downloaded_tour") || nextAction.equals("event_deleted_tour") || nextAction.equals("event_downloading_tour"))  {
                updateView();
            }
        }
    }


    /* ******************************** */
    /* List View Callback Methods		*/
    /* ******************************** */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // parent.getItemAtPosition goes through the header wrapper, so a position on the header
        // row yields null rather than a tour.
        MYTTour tour = (MYTTour)parent.getItemAtPosition(position);
        // A null tour is not treated as a crash; the fragment state is collected as tags and
        // reported through Raygun with a NullPointerException, and the click is ignored.
        if (tour == null) {
            // Report the state to help track down clicks on missing tours
            ArrayList<String> tags = new ArrayList<String>();
            tags.add("mTours.size: " + mTours.size());
            tags.add("position: " + position);
            tags.add("mViewsInitialised: " + mViewsInitialised);
            tags.add("mAdapter: " + mAdapter);
            tags.add("MYTUtil.isTablet: " + MYTUtil.isTablet());
            tags.add("mParentTour: " + mParentTour);
            tags.add("mIsShowingGroup: " + mIsShowingGroup);
            tags.add("mHeaderView: " + mHeaderView);
            tags.add("getActivity: " + getActivity());
            tags.add("getParentFragment: " + getParentFragment());
            tags.add("mFragmentListener: " + mFragmentListener);
            tags.add("parent: " + parent);
            tags.add("getListView: " + getListView());
            MYTRaygunUtil.sendException(new NullPointerException("NPE clicking tour"), tags);

        } else {
            // While the action bar is open the list is in multiple-choice mode, so this tap has
            // already toggled the row's check; groups and tours that are not downloaded cannot be
            // deleted, so their check is undone with a toast.
            if (mActionMode != null) {
                if (tour.isGroup()) {
                    Toast.makeText(getActivity(), getString(R.string.toast_cannot_delete_group), Toast.LENGTH_SHORT).show();
                    getListView().setItemChecked(position, false);
                } else if (!tour.isDownloaded()) {
                    Toast.makeText(getActivity(), getString(R.string.toast_tour_not_downloaded), Toast.LENGTH_SHORT).show();
                    getListView().setItemChecked(position, false);
                }

                // To get how many items checked, since we've changed the selection mode, we need to call this on the list
                int selected = getListView().getCheckedItemCount();
                mActionMode.setSubtitle(String.format(getString(R.string.tourlist_cab_subtitle), selected));

            } else {
                mFragmentListener.viewTour(tour);
            }
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The action bar opens only on phones, only when none is open already, and only inside a
        // group; in every other case a long press does nothing here.
        if (mActionMode == null && !MYTUtil.isTablet()) {
            if (mIsShowingGroup) {
                // Only allow the contextual action bar when showing a group
                mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(this);
            }

            // On tablets, we don't allow CAB
        }
        // Returning false leaves the long press unconsumed.
        return false;
    }



    /* ********************************** */
    /* Multiple Choice ActionMode Methods */
    /* ********************************** */
    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_delete:
                int checkedTourCount = getListView().getCheckedItemCount();
                if (checkedTourCount == 0) {
                    // No tours selected
                    Toast.makeText(getActivity(), getString(R.string.toast_no_tours_selected), Toast.LENGTH_SHORT).show();
                } else {
                    // The capacity is a hint only; the loop below can add fewer tours than
                    // checkedTourCount when a checked position is not a tour.
                    ArrayList<MYTTour> toursToDelete = new ArrayList<MYTTour>(checkedTourCount);
                    SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();
                    // Checked positions are list positions, which include any header view
                    for (int i=0; i<checkedItems.size(); i++) {
                        if (checkedItems.valueAt(i)) {
                            Object item = getListView().getItemAtPosition(checkedItems.keyAt(i));
                            if (item instanceof MYTTour) {
                                toursToDelete.add((MYTTour) item);
                            }
                        }
                    }

                    // Now delete them
                    MYTDatabaseUtil.DeleteToursIntentService.startService(getActivity(), toursToDelete);

                    // Finishing the mode triggers onDestroyActionMode, which clears the checks and
                    // resets the choice mode.
                    actionMode.finish();
                }

                return true;
        }
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Multiple-choice mode makes each tap toggle a row's checked state, which onItemClick then
        // validates and counts.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Prepare menu of delete button
        actionMode.getMenuInflater().inflate(R.menu.tourlist_context, menu);

        MenuItem menuDelete = menu.findItem(R.id.menu_delete);
        if (menuDelete != null) {
            // The delete icon comes from the color palette; this assumes the palette is already
            // loaded when the action bar opens.
            menuDelete.setIcon(MYTApplication.getApplicationModel().getColorPalette().getDeleteMenuIcon());
        }
        actionMode.setTitle(R.string.tourlist_cab_title);
        // The subtitle template takes the number of checked tours and starts at zero because
        // nothing is checked yet.
        actionMode.setSubtitle(String.format(getString(R.string.tourlist_cab_subtitle), 0));
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        final ListView listView = getListView();

        // Deselect any selected items
        for (int i=0; i<listView.getCount(); i++) {
            listView.setItemChecked(i, false);
        }

        // Reset the choice mode after the deselection has been processed
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            }
        });

        // Clearing the field sends later taps back to viewTour and lets a new long press open
        // another action bar.
        mActionMode = null;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Other setup done in onCreateActionMode
        return false;
    }


    /* ******************** */
    /* Header Methods       */
    /* ******************** */
    private void showDescriptionButtonPressed() {
        int lineCount = mHeaderDescriptionTextView.getLineCount();
        int maxLines = getResources().getInteger(R.integer.tourgroup_description_maxlines);

        JSALogUtil.currentMethod("lineCount: " + lineCount);
        JSALogUtil.currentMethod("maxLines: " + maxLines);

        // A count of exactly maxLines or one more is taken to mean the text is currently
        // collapsed, so the limit is lifted; any other count collapses it, for example with
        // maxLines 4 a count of 4 or 5 expands, while a count of 9 goes back to 4 lines.
        if (lineCount == maxLines || lineCount == maxLines + 1) {
            // Show the whole description
            mHeaderDescriptionTextView.setMaxLines(Integer.MAX_VALUE);
            mHeaderDescriptionButton.setText(getString(R.string.tourlist_show_less));
        } else {
            // Show only the maxLines number
            mHeaderDescriptionTextView.setMaxLines(maxLines);
            mHeaderDescriptionButton.setText(getString(R.string.tourlist_continue_reading));
        }

    }


    /* ********************** */
    /*        Listeners        */
    /* ********************** */
    public interface FragmentListener {
        public int getTourId();
        public MYTTour getTour();
        public void viewTour(MYTTour tour);
        public void showMap();
    }

}
