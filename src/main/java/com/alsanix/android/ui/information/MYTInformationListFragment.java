package com.alsanix.android.ui.information;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTConstants;
import com.alsanix.android.eo.object.MYTAppPage;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTImageUtil;
import com.alsanix.android.util.MYTUtil;

import java.util.ArrayList;
import java.util.List;

import nz.co.jsalibrary.android.event.JSAOnEventListener;
import nz.co.jsalibrary.android.event.events.JSAPropertyChangeEvent;
import nz.co.jsalibrary.android.util.JSAArrayUtil;
import nz.co.jsalibrary.android.util.JSADimensionUtil;
import nz.co.jsalibrary.android.util.JSALogUtil;

/**
 * A fragment responsible for displaying a list of information pages.
 */
public class MYTInformationListFragment extends ListFragment implements
        JSAOnEventListener<JSAPropertyChangeEvent>,
        AdapterView.OnItemClickListener {

    public static final String TAG = MYTInformationListFragment.class.getSimpleName();


    /***********************************************
     * Private Variables
     ***********************************************/

    // UI
    private MYTInformationAdapter mAdapter;
    private ImageView mBannerImageView;
    private View mGeoFencesRow;
    private View mParentContainer;
    private View mHeaderView;

    // Data
    private List<MYTAppPage> mAppPages = new ArrayList<>();

    // Misc
    private FragmentListener mFragmentListener;

    private boolean mSetFirstPage;

    // Tablet Specific
    private int mLastClickedPosition;

    private boolean mViewsInitialised;


    /***********************************************
     * Interfaces
     ***********************************************/

    public interface FragmentListener {
        void informationRowClicked(final MYTAppPage page);

        void notificationsRowClicked();
    }


    /***********************************************
     * Static Methods
     ***********************************************/

    /**
     * Returns an instance of this fragment.
     */
    public static MYTInformationListFragment newInstance() {
        // Logs only in debug builds.
        if (MYTApplication.isDebugging()) JSALogUtil.currentMethod();
        Bundle args = new Bundle();
        MYTInformationListFragment fragment = new MYTInformationListFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /***********************************************
     * Fragment Lifecycle
     ***********************************************/

    /**
     * Instantiates the UI and listeners for the fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.information_list_fragment, container, false);

        mParentContainer = view.findViewById(R.id.parent_container);
        mBannerImageView = (ImageView) view.findViewById(R.id.banner_imageview);

        // Inflated without a parent because it is only attached later as a list footer.
        mGeoFencesRow = inflater.inflate(R.layout.notifications_row, null, false);

        return view;
    }


    /**
     * Instantiate the data for the fragment and the views, such as the list adapter and the banner image.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (MYTApplication.isDebugging()) JSALogUtil.currentMethod();

        super.onActivityCreated(savedInstanceState);

        // If we're within a second layer fragment, use that as the listener, otherwise use the activity
        if (getParentFragment() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getParentFragment();
        } else if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }

        if (!MYTUtil.isTablet()) {
            // Add a dummy view to the header so we can resize it to display the banner image
            mHeaderView = new View(getActivity());
            Pair<Float, Float> imageHeaderPortrait = MYTConstants.IMAGE_HEADER_TABLET_PORTRAIT;
            // The header height keeps the banner's proportions at full display width. For example,
            // a 1080 px display and a ratio of 0.5 give 540 px, truncated by the cast.
            float banner_ratio = imageHeaderPortrait.second / imageHeaderPortrait.first;
            int deviceWidthPixels = JSADimensionUtil.getDefaultDisplayWidth(getActivity());
            int height = (int) (deviceWidthPixels * banner_ratio);
            mHeaderView.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    height));
            setupHeaderImageView();
        } else {
            // Tablets show no banner and get no header row.
            mBannerImageView.setVisibility(View.GONE);
        }

        // This adapter is later wrapped and replaced by addPhoneListViewHeader, which needs
        // mAdapter to exist first.
        mAdapter = new MYTInformationAdapter(getActivity(), mAppPages, getListView());

        getListView().setAdapter(mAdapter);
        getListView().setOnItemClickListener(this);

        if (MYTUtil.isTablet()) {
            // Single choice lets onItemClick keep one row checked on tablets.
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        // Must come after mAdapter and mHeaderView are set, because both are used here.
        addPhoneListViewHeader();

        // Set before recolorViews, which does nothing while this flag is false.
        mViewsInitialised = true;

        recolorViews();
    }

    /**
     * Updates the view by hooking up the event listener.
     */
    @Override
    public void onStart() {
        super.onStart();

        MYTApplication.getApplicationModel().registerListener(this);

        // Reloads on every start, because page-load events are missed while unregistered.
        updateView();
    }

    /**
     * Unhooks the event listener.
     */
    @Override
    public void onStop() {
        super.onStop();

        MYTApplication.getApplicationModel().unregisterListener(this);
    }


    /***********************************************
     * Private Methods
     ***********************************************/

    private void addPhoneListViewHeader() {

        // Stays empty on tablets, so no header is added there.
        ArrayList<ListView.FixedViewInfo> headerViewInfos = new ArrayList<ListView.FixedViewInfo>(0);

        // build the header view if on a phone because we use the banner picture
        if (!MYTUtil.isTablet()) {
            ListView.FixedViewInfo headerView = getListView().new FixedViewInfo();
            headerView.view = mHeaderView;
            headerView.isSelectable = false;
            headerViewInfos.add(headerView);
        }

        ArrayList<ListView.FixedViewInfo> footerViewInfos = new ArrayList<ListView.FixedViewInfo>(0);

        // build the footer view if there are geofence notifications
        if (MYTApplication.getApplicationModel().hasGeoFences()) {

            footerViewInfos = new ArrayList<ListView.FixedViewInfo>(1);

            ListView.FixedViewInfo footerView = getListView().new FixedViewInfo();
            footerView.view = mGeoFencesRow;
            footerView.isSelectable = true;
            footerViewInfos.add(footerView);
        }

        // Reporting every row as enabled makes ListView treat the non-selectable header like any
        // other row.
        HeaderViewListAdapter headerListAdapter = new HeaderViewListAdapter(headerViewInfos, footerViewInfos, mAdapter) {
            @Override
            public boolean areAllItemsEnabled() {
                return true;
            }
        };

        getListView().setAdapter(headerListAdapter);
    }

    /**
     * Sends the screen view to Google Analytics.
     */
    private void sendGAScreen() {
        String appId = getString(R.string.app_id);
        // For example, an app_id of "42" gives "/app/42/info_page_list".
        String screenName = String.format("/app/%s/info_page_list", appId);
        MYTGoogleAnalyticsUtil.sendScreen(screenName);
    }

    /**
     * Reloads the information pages for the preferred language and refreshes the list.
     */
    private void updateView() {
        // Does nothing before onActivityCreated or while detached.
        if (isAdded() && mViewsInitialised) {
            // update the info pages
            mAppPages.clear();
            final String curLang = MYTUtil.getPreferredInfoPageLanguage();
            List<MYTAppPage> pages = MYTApplication.getApplicationModel().getAppPages(curLang);
            if (!JSAArrayUtil.isEmpty(pages)) {
                mAppPages.addAll(pages);

                // One-shot: setInitialSelection arms it, and the first non-empty load consumes it.
                if (mSetFirstPage) {
                    mSetFirstPage = false;
                    getListView().setItemChecked(0, true);
                }
            }

            // Also when no pages are left, so the list drops the cleared rows.
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Recolors the views with the custom colors.
     */
    private void recolorViews() {
        final MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
        if (colorPalette != null && mViewsInitialised) {
            getListView().setDivider(colorPalette.getDividerStyle());
            getListView().setDividerHeight(1);

            mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());

            // do the notifications row
            final View parentContainer = mGeoFencesRow.findViewById(R.id.parent_container);
            final TextView titleTextView = (TextView) mGeoFencesRow.findViewById(R.id.title_textview);
            final ImageView rightArrow = (ImageView) mGeoFencesRow.findViewById(R.id.right_imageview);

            titleTextView.setTextColor(colorPalette.getTextColor());
            parentContainer.setBackgroundDrawable(colorPalette.getDefaultBackgroundColorSelector());
            // 16 dp in pixels. For example, this is 32 px at a density of 2.
            int padding = JSADimensionUtil.getPixelsForDips(16, MYTApplication.getContext());
            parentContainer.setPadding(padding, padding, padding, padding);
            rightArrow.setImageDrawable(colorPalette.getRightArrowIcon());
        }
    }

    /**
     * Sets up the banner image with the default banner image.
     */
    private void setupHeaderImageView() {
        MYTImageUtil.displayHeaderImage(mBannerImageView);
    }


    /***********************************************
     * Event Methods
     ***********************************************/

    /**
     * Receives and processes the event if it is one we're looking out for.
     */
    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        // Unrecognised property names are ignored.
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

            default:
                break;
        }
    }


    /***********************************************
     * List View Methods
     ***********************************************/

    /**
     * Resolves the tapped page, keeping the tablet selection on the parent page when a child page is tapped, and
     * passes it on to the listener.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer's id is -1, not INVALID_ROW_ID, and on tablets its position is past the pages.
        if (view == mGeoFencesRow) {
            mFragmentListener.notificationsRowClicked();
            return;
        }
        MYTAppPage tappedPage;

        // On tablets the children of the last clicked parent are listed right after it, shifting
        // later positions by the child count. For example, if the parent is at 2 with 3 children,
        // positions 3 to 5 are its children and position 6 is page 3.
        if (MYTUtil.isTablet()) {
            // The tapped row is unchecked first, because the checked row may be the parent rather
            // than the tapped one.
            getListView().setItemChecked(position, false);

            // Requires at least one page, since mLastClickedPosition starts at 0.
            MYTAppPage oldSelection = mAppPages.get(mLastClickedPosition);
            // clicked on item that is a child
            if (position > mLastClickedPosition && position <= mLastClickedPosition + oldSelection.getChildPages().size()) {
                tappedPage = oldSelection.getChildPages().get(position - mLastClickedPosition - 1);
                getListView().setItemChecked(mLastClickedPosition, true);
            } else if (position > mLastClickedPosition) {
                // clicked on item after a parent
                tappedPage = mAppPages.get(position - oldSelection.getChildPages().size());
                getListView().setItemChecked(position - oldSelection.getChildPages().size(), true);
                mLastClickedPosition = position - oldSelection.getChildPages().size();
            } else {
                // clicked on item before a parent
                tappedPage = mAppPages.get(position);
                getListView().setItemChecked(position, true);
                mLastClickedPosition = position;
            }
        } else {
            tappedPage = (MYTAppPage) parent.getItemAtPosition(position);
        }

        mFragmentListener.informationRowClicked(tappedPage);

        mAdapter.notifyDataSetChanged();
    }


    /***********************************************
     * Public Methods
     ***********************************************/

    /**
     * Marks the first information page to be selected the next time the pages are loaded.
     */
    public void setInitialSelection() {
        // Takes effect on the next updateView that finds pages.
        mSetFirstPage = true;
    }
}
