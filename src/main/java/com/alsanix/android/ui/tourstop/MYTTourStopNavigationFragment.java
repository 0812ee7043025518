/*
 * Navigation list of a tour's stops, with the adapter also showing the sub stops of the selected
 * stop. On phones a header row sits above the stops and returns to the tour details. The host
 * fills the list with setStops and marks the current entry with setSelected and
 * setSelectedSubStop. Row clicks are turned from list positions into stop or sub stop indices and
 * passed to the activity's FragmentListener. Colors are reapplied whenever the colors-loaded event
 * arrives while the fragment is started.
 */
package com.alsanix.android.ui.tourstop;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTUtil;

import java.util.ArrayList;
import java.util.List;

import nz.co.jsalibrary.android.event.JSAOnEventListener;
import nz.co.jsalibrary.android.event.events.JSAPropertyChangeEvent;
import nz.co.jsalibrary.android.util.JSALogUtil;

public class MYTTourStopNavigationFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent> {
    /*----- Constants ---------------------------------------------------------------------------------------*/
    private static final String TOUR_STOP_EXTRA = "tour_stop_extra";

    /*----- UI components------------------------------------------------------------------------------------*/
    private ListView mListView;
    private MYTTourStopNavigationAdapter mAdapter;
    private View mHeaderView;
    private TextView mBackView;

    /*----- Miscellaneous -----------------------------------------------------------------------------------*/
    private FragmentListener mFragmentListener;
    /**
     * Its contents are replaced in place rather than the field reassigned, so the list handed to
     * the adapter in onActivityCreated is the one setStops changes.
     */
    private final List<MYTTourStop> mTourStops = new ArrayList<MYTTourStop>();
    /**
     * Kept so onActivityCreated can reapply the selection to a newly built adapter after the views
     * are recreated.
     */
    private MYTTourStop mSelectedSubStop;

    /*----- State variables ---------------------------------------------------------------------------------*/
    private boolean mViewsInitialised;

    /**
     * Implemented by the hosting activity; it is only assigned when the activity implements it,
     * and click handling calls it without a null check.
     */
    public interface FragmentListener {
        List<MYTTourStop> getTourStops();

        MYTTour getTour();

        boolean isShowingSubStops();

        void goToStop(int position);

        void backToTourDetails();

        void goToSubStop(MYTTourStop parentStop, int position);

        void closeDrawer();

        void returnToPreviousStopActivity(int requestCode);
    }

    /*=============================================================================================================*
     * Constructor and Static Initializer Methods
     * /*=============================================================================================================
     */
    public static MYTTourStopNavigationFragment newInstance() {
        Bundle args = new Bundle();
        MYTTourStopNavigationFragment frag = new MYTTourStopNavigationFragment();
        frag.setArguments(args);

        return frag;
    }

    /*=============================================================================================================*
     * Fragment Lifecycle Methods
     * /*=============================================================================================================
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tourstop_navigation_fragment, container, false);

        assert (view != null);
        mListView = (ListView) view.findViewById(R.id.tourstop_navigation_listview);

        // The header is inflated separately and only added to the list on phones.
        mHeaderView = inflater.inflate(R.layout.tour_stop_nav_header, container, false);
        mBackView = (TextView) mHeaderView.findViewById(R.id.back_text_view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance is retained across configuration changes, which keeps mTourStops and
        // mSelectedSubStop.
        super.setRetainInstance(true);

        // Get the view listener.
        if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }

        mListView.setOnItemClickListener(new ListItemClickListener());
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mAdapter = new MYTTourStopNavigationAdapter(getActivity(), mTourStops);
        mListView.setAdapter(mAdapter);
        // Tablets get no header, so list positions equal adapter positions there.
        if (!MYTUtil.isTablet()) {
            mListView.addHeaderView(mHeaderView);
        }

        // Reapplies any sub stop chosen before the views were recreated to the new adapter.
        setSelectedSubStop(mSelectedSubStop);
        mViewsInitialised = true;
        // The flag is set first because recolorViews does nothing while it is false.
        recolorViews();
    }

    @Override
    public void onStart() {
        super.onStart();

        MYTApplication.getApplicationModel().registerListener(this);

        updateView();
    }

    @Override
    public void onStop() {
        super.onStop();

        MYTApplication.getApplicationModel().unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }
    }

    /**
     * Sets all the views with the relevant data for this tour
     */
    private void updateView() {
        if (isAdded() == true) {
            if (mViewsInitialised == false) {

            }

        }
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        if (event.getPropertyName().equals("event_tour_colors_loaded") == true) {
            recolorViews();
        }
    }

    private void recolorViews() {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        // The palette is fetched without passing a tour.
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
        if ((colorPalette != null) && (mViewsInitialised == true)) {
            mListView.setBackgroundColor(colorPalette.getBackgroundColor());
            mListView.setDivider(colorPalette.getDividerStyle());
            // setDivider resets the divider height to the drawable's own height, so the 1 px
            // height is set afterwards.
            mListView.setDividerHeight(1);

            mBackView.setTextColor(colorPalette.getTextColor());
            Drawable previousStopIcon = colorPalette.getPreviousStopIcon();
            // The palette's previous-stop icon is drawn to the left of the back text.
            mBackView.setCompoundDrawablesWithIntrinsicBounds(previousStopIcon, null, null, null);

        }
    }

    /**
     * Uses the adapter, so it can be called only after onActivityCreated. The position is passed
     * to the list below its header rows.
     */
    public void setSelected(int position) {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.i("NavFrag - setSelected - " + position);
        }
        // The adapter records the index for its own drawing, and the list is then checked and
        // scrolled at the shifted row; on a phone with one header, position 2 becomes row 3.
        mAdapter.setSelectedIndex(position);
        mAdapter.notifyDataSetChanged();
        mListView.setItemChecked(position + mListView.getHeaderViewsCount(), true);
        mListView.setSelection(position + mListView.getHeaderViewsCount());
    }

    public void setSelectedSubStop(MYTTourStop subStop) {
        // Needs the adapter, so it only works after onActivityCreated; the stop is stored first so
        // it can be reapplied later.
        mSelectedSubStop = subStop;
        mAdapter.setSelectedSubStop(subStop);
    }

    public void setStops(List<MYTTourStop> tourStops) {
        // Clears then adds, so the list always holds exactly the given stops.
        mTourStops.clear();
        mTourStops.addAll(tourStops);
        mAdapter.notifyDataSetChanged();
    }

    /*=============================================================================================================*
     * Inner Classes
     * /*=============================================================================================================
     */
    private class ListItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parentView, View v, int position, long id) {
            // On phones the header occupies row 0, so positions move down by one to match adapter
            // positions.
            if (!MYTUtil.isTablet()) {
                position--;
            }

            // After the shift, -1 can only be the header row.
            if (position == -1) {
                // The header item was selected: go back to the tour details
                mFragmentListener.backToTourDetails();
            } else {
                // The clicked row is unchecked first; the branches below re-check the row of the
                // stop that ends up selected.
                mListView.setItemChecked(position + mListView.getHeaderViewsCount(), false);

                // Non-null when the clicked row belongs to the selected stop's sub stops.
                MYTTourStop tourStop = mAdapter.checkIfSubStopClicked(position);
                if (tourStop != null) {
                    MYTTourStop parentStop = mTourStops.get(mAdapter.getSelectedIndex());
                    // Sub stop rows follow their parent's row: with the selected stop at 2, a
                    // click at position 4 gives sub stop index 4 - 2 - 1 = 1.
                    int subStopIndex = position - mAdapter.getSelectedIndex() - 1;
                    mFragmentListener.goToSubStop(parentStop, subStopIndex);
                    // The parent stop's row stays checked while one of its sub stops is opened.
                    mListView.setItemChecked(mAdapter.getSelectedIndex() + mListView.getHeaderViewsCount(), true);
                } else {
                    // The adapter turns the row position into the stop index passed to goToStop
                    // and used to check the row.
                    int correctPosition = mAdapter.calculateSelectedIndex(position);
                    mFragmentListener.goToStop(correctPosition);
                    mListView.setItemChecked(correctPosition + mListView.getHeaderViewsCount(), true);
                }
            }
        }
    }
}
