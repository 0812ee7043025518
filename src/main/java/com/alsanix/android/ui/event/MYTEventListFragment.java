/*
 * Shows the calendar events in a list that a background task fills, and on phones puts a blank
 * header row above them, sized to the banner image's aspect ratio. onActivityCreated finds the
 * host listener, builds the adapter over mEvents, wraps it with the header adapter, recolors and
 * starts the load. The task's onPostExecute refills mEvents and refreshes the adapter. While
 * started, the fragment hears application model events that recolor, refresh or reload the banner.
 * Adapter button and title callbacks go to FragmentListener or toggle the checked row, with phone
 * positions shifted by one for the header.
 */
package com.alsanix.android.ui.event;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTConstants;
import com.alsanix.android.data.MYTEvent;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTImageUtil;
import com.alsanix.android.util.MYTUtil;

import java.util.ArrayList;
import java.util.List;

import nz.co.jsalibrary.android.event.JSAOnEventListener;
import nz.co.jsalibrary.android.event.events.JSAPropertyChangeEvent;
import nz.co.jsalibrary.android.util.JSADimensionUtil;
import nz.co.jsalibrary.android.util.JSALogUtil;

/**
 * Fragment showing the list of calendar events
 */
public class MYTEventListFragment extends ListFragment
    implements JSAOnEventListener<JSAPropertyChangeEvent>, AdapterView.OnItemClickListener, MYTEventAdapter.Listener {

    public static final String TAG = MYTEventListFragment.class.getSimpleName();

    private View mParentContainer;
    private MYTEventAdapter mAdapter;
    private View mHeaderView;
    private ImageView mBannerImageView;
    private View mEmptyView;
    private int mLastClickedPosition;
    private boolean mSetFirstPage;
    private LoadCalendarEventsAsyncTask mAsyncTask;
    private FragmentListener mFragmentListener;
    /**
     * Set at the end of onActivityCreated; updateView and recolorViews return early until then
     * because they use mAdapter and the list view.
     */
    private boolean mViewsInitialised;
    private ProgressDialog mProgressDialog;
    /**
     * Backing list handed to the adapter; the load task refills it with clear and addAll instead
     * of reassigning it, so the reference given to the adapter stays the one being updated.
     */
    private List<MYTEvent> mEvents = new ArrayList<>();

    public MYTEventListFragment() {
    }

    public static MYTEventListFragment newInstance() {

        Bundle arguments = new Bundle();

        MYTEventListFragment fragment = new MYTEventListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.information_list_fragment, container, false);

        mParentContainer = view.findViewById(R.id.parent_container);
        mBannerImageView = (ImageView) view.findViewById(R.id.banner_imageview);
        mEmptyView = view.findViewById(R.id.empty_textview);

        return view;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {

        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }
        super.onActivityCreated(savedInstanceState);

        // The parent fragment takes precedence and the activity is used only when the parent does
        // not implement FragmentListener; the adapter callbacks below dereference
        // mFragmentListener, so one of the hosts must implement it.
        if (getParentFragment() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getParentFragment();
        }
        else if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }

        if (!MYTUtil.isTablet()) {
            mHeaderView = new View(getActivity());
            Pair<Float, Float> imageHeaderPortrait = MYTConstants.IMAGE_HEADER_TABLET_PORTRAIT;
            // Height over width of the image. For a pair of (1600, 600) on a 1080-pixel-wide
            // display, ratio is 0.375 and the header becomes 405 pixels tall; the int cast
            // truncates any fraction.
            float ratio = imageHeaderPortrait.second / imageHeaderPortrait.first;
            int displayWidth = JSADimensionUtil.getDefaultDisplayWidth(getActivity());
            int newHeight = (int) (displayWidth * ratio);
            mHeaderView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, newHeight));

            setupHeaderImageView();
        }
        else {
            // On tablets no header row is added, so list positions equal adapter positions.
            mBannerImageView.setVisibility(View.GONE);
        }

        // This fragment is passed as the adapter's Listener, which is how offer, calendar, link
        // and title clicks come back here.
        mAdapter = new MYTEventAdapter(getActivity(), mEvents, getListView(), this, !MYTUtil.isTablet());
        getListView().setAdapter(mAdapter);
        getListView().setOnItemClickListener(this);
        // Single choice means checking one row unchecks any other, which the title toggle relies
        // on.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Must run after mAdapter and mHeaderView exist, because the wrapper it installs replaces
        // the adapter set just above.
        addPhoneListViewHeader();

        mViewsInitialised = true;

        // Called after the flag is set, because recolorViews returns early while mViewsInitialised
        // is false.
        recolorViews();

        loadEvents();
    }

    /**
     * Wraps mAdapter in a HeaderViewListAdapter. On phones the one header is the spacer view,
     * marked not selectable. On tablets both header and footer lists are empty, so the wrapper
     * only passes items through. The areAllItemsEnabled override makes the wrapper report every
     * row as enabled, including the header.
     */
    private void addPhoneListViewHeader() {

        ArrayList<ListView.FixedViewInfo> headers = new ArrayList<>(0);
        if (!MYTUtil.isTablet()) {
            ListView.FixedViewInfo headerInfo = getListView().new FixedViewInfo();
            headerInfo.view = mHeaderView;
            headerInfo.isSelectable = false;
            headers.add(headerInfo);
        }

        ArrayList<ListView.FixedViewInfo> footers = new ArrayList<>(0);

        HeaderViewListAdapter wrapper = new HeaderViewListAdapter(headers, footers, mAdapter) {
            public boolean areAllItemsEnabled() { return true; }
        };

        getListView().setAdapter(wrapper);
    }

    @Override public void onStart() {

        super.onStart();

        // Registration is balanced by the unregister in onStop, so model events arrive only while
        // the fragment is started.
        MYTApplication.getApplicationModel().registerListener(this);

        updateView();
    }

    @Override public void onStop() {

        super.onStop();

        MYTApplication.getApplicationModel().unregisterListener(this);
    }

    @Override public void onDestroyView() {

        super.onDestroyView();

        // The load started in onActivityCreated ends with the view, and starts again with the next.
        cancelTask();
        // The dialog belongs to the activity, so it is dismissed here along with the cancelled
        // load that showed it.
        hideLoadingView();
    }

    private void sendGAScreen() {

        String screenName = String.format("/app/%s/calendar_events_list", getString(R.string.app_id));
        MYTGoogleAnalyticsUtil.sendScreen(screenName);
    }

    private void updateView() {

        if (!isAdded() || !mViewsInitialised) {
            return;
        }

        if (mSetFirstPage) {
            // One-shot flag set by setInitialSelection. It is cleared here, so the first event is
            // checked only on the next update; on phones it is row 1, below the spacer header.
            mSetFirstPage = false;
            getListView().setItemChecked(MYTUtil.isTablet() ? 0 : 1, true);
        }

        mAdapter.notifyDataSetChanged();
    }

    private void recolorViews() {

        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();

        if (colorPalette == null || !mViewsInitialised) {
            return;
        }

        // ListView.setDivider resets the divider height to the drawable's intrinsic height, so the
        // one-pixel height must be set after it.
        getListView().setDivider(colorPalette.getDividerStyle());
        getListView().setDividerHeight(1);

        mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());
    }

    private void setupHeaderImageView() {

        MYTImageUtil.displayHeaderImage(mBannerImageView);
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {

        // Property names not listed here are ignored.
        switch (event.getPropertyName()) {
            case "event_app_colors_loaded":
                recolorViews();
                break;
            case "event_app_pages_loaded":
                updateView();
                break;
            case "event_app_data_loaded":
                setupHeaderImageView();
                break;
        }
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // A row click only triggers a redraw; the list's single-choice mode updates the checked
        // state itself.
        mAdapter.notifyDataSetChanged();
    }

    public void setInitialSelection() {

        mSetFirstPage = true;
    }

    @Override
    public void onOfferButtonClicked(@NonNull MYTEvent event) {

        String offerUrl = event.getOfferUrl();
        // A null or empty offer URL does nothing.
        if (!TextUtils.isEmpty(offerUrl)) {
            mFragmentListener.onLinkClicked(offerUrl);
        }
    }

    @Override
    public void onAddToCalendarClicked(@NonNull MYTEvent event) {

        mFragmentListener.onAddToCalendarClicked(event);
    }

    @Override
    public void onLinkClicked(@NonNull String url) {

        mFragmentListener.onLinkClicked(url);
    }

    @Override
    public void onTitleClicked(@NonNull MYTEvent event) {

        int position = mAdapter.getPosition(event);
        // Converts an adapter position to a list row: on phones an event at adapter position 2 is
        // row 3, below the header.
        position += MYTUtil.isTablet() ? 0 : 1;

        // Tapping the title of the row that is already checked unchecks it; any other title checks
        // its row instead.
        if (getListView().getCheckedItemPosition() == position) {
            getListView().setItemChecked(position, false);
        }
        else {
            getListView().setItemChecked(position, true);
        }

        mAdapter.notifyDataSetChanged();
    }

    private void loadEvents() {

        // Any running load is cancelled first, so only one task refills mEvents at a time.
        cancelTask();

        mAsyncTask = new LoadCalendarEventsAsyncTask(getActivity());
        mAsyncTask.execute();
    }

    private void cancelTask() {

        // Only a RUNNING task is cancelled; a cancelled AsyncTask gets onCancelled instead of
        // onPostExecute, so its result never reaches mEvents.
        if (mAsyncTask != null && mAsyncTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            mAsyncTask.cancel(true);
        }
        mAsyncTask = null;
    }

    private void showLoadingView() {

        // Dismissing first stops a repeated call from leaving an earlier dialog on screen with no
        // reference to it.
        hideLoadingView();

        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getString(R.string.loading_events));
        mProgressDialog.show();
    }

    private void hideLoadingView() {

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    /**
     * Extends the shared load task with this fragment's UI: a progress dialog while it runs and
     * the list update on the main thread when it ends.
     */
    private class LoadCalendarEventsAsyncTask extends MYTLocalJobUtil.LoadCalendarEventsAsyncTask {

        public LoadCalendarEventsAsyncTask(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showLoadingView();
        }

        @Override protected void onPostExecute(List<MYTEvent> result) {

            super.onPostExecute(result);

            // A null result counts as a failure: the events already shown are kept and a Snackbar
            // reports it. An empty list counts as success and clears the events.
            if (result != null) {
                mEvents.clear();
                mEvents.addAll(result);
                mAdapter.notifyDataSetChanged();
                updateView();
            }
            else {
                Snackbar.make(mParentContainer, "Failed to load events", Snackbar.LENGTH_SHORT).show();
            }

            // Runs after both branches, so the empty view also shows when a load fails before any
            // events have loaded.
            mEmptyView.setVisibility(mEvents.isEmpty() ? View.VISIBLE : View.GONE);

            hideLoadingView();
        }
    }
    
    /**
     * Implemented by the parent fragment or the activity to handle calendar additions and opened
     * links.
     */
    public interface FragmentListener {

        void onAddToCalendarClicked(@NonNull MYTEvent event);
        void onLinkClicked(@NonNull String url);
    }
}
