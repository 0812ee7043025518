/*
 * Hosts one tab of the main screen as two panels: a left container holding the tab's primary list
 * or grid, and a right container for secondary content such as a tour group list, a map, an
 * information page or a geofence list. Child fragments report user actions through the listener
 * methods implemented here. Those methods either start an activity or run a child fragment
 * transaction. The child back stack drives the layout: with no entries the left container fills
 * the parent, and with any entry it shrinks to a fixed width so the right container shows. Because
 * the instance is retained, its fields survive view recreation, and the flags below decide whether
 * to rebuild children or only restore the width.
 */
package com.alsanix.android.ui.home;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.eo.object.MYTAppPage;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.ui.MYTGeoFenceActivity;
import com.alsanix.android.ui.MYTTourDetailsActivity;
import com.alsanix.android.ui.collectionlist.MYTCollectionsGridFragment;
import com.alsanix.android.ui.event.MYTEventListFragment;
import com.alsanix.android.ui.geofences.MYTGeoFenceListFragment;
import com.alsanix.android.ui.information.MYTInformationListFragment;
import com.alsanix.android.ui.information.MYTInformationPageFragment;
import com.alsanix.android.ui.tourlist.MYTTourGridFragment;
import com.alsanix.android.ui.tourlist.MYTTourListFragment;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTUtil;

import java.util.List;

import nz.co.jsalibrary.android.event.JSAOnEventListener;
import nz.co.jsalibrary.android.event.events.JSAPropertyChangeEvent;
import nz.co.jsalibrary.android.util.JSAArrayUtil;
import nz.co.jsalibrary.android.util.JSALogUtil;
import nz.co.jsalibrary.android.util.JSANetworkUtil;

/**
 * The home fragment is the main tab content fragment. It contains 2 panels:
 * 1. Left container that houses a tour grid. (Default)
 * 2. Right container that houses a tour list, information webview and a map.
 */
public class MYTHomeFragment extends Fragment
        implements JSAOnEventListener<JSAPropertyChangeEvent>,
        FragmentManager.OnBackStackChangedListener,
        MYTMapFragment.FragmentListener,
        MYTInformationListFragment.FragmentListener,
        MYTTourGridFragment.FragmentListener,
        MYTTourListFragment.FragmentListener,
        MYTGeoFenceListFragment.FragmentListener,
        MYTInformationPageFragment.FragmentListener {

    /**
     * Labels passed to addToBackStack; every pop in this class uses the top entry or null, so no
     * code looks entries up by these names.
     */
    private static final String FRAGMENT_BACKSTACK_MAP = "fragment_backstack_map";
    private static final String FRAGMENT_BACKSTACK_TOURS = "fragment_backstack";
    private static final String FRAGMENT_BACKSTACK_INFORMATION = "fragment_backstack_information";
    /**
     * Argument key that newInstance writes the tab name under; onActivityCreated reads it back on
     * first setup only.
     */
    public static final String TAB_NAME = "tab_name";

    /**
     * Set only when the host activity implements the nested marker interface; otherwise it stays
     * null.
     */
    private FragmentListener mFragmentListener;

    /**
     * Remembers the last width state, so a retained instance whose view is re-inflated can reapply
     * the shrunk width. It starts true, so a fresh view keeps its inflated layout until something
     * shrinks it.
     */
    private boolean mLeftContainerIsExpanded = true;
    /**
     * Becomes true at the end of the first onActivityCreated and survives recreation through
     * setRetainInstance, so chooseFragment runs once per instance.
     */
    private boolean mViewsInitialised;

    private FrameLayout mLeftContainer;
    private FrameLayout mRightContainer;
    private View mDivider;

    /* The tab that this fragment is a view for. */
    private String mTabName;

    /**
     * The tab name goes into the arguments Bundle rather than a field, so it is still available
     * when the framework recreates the fragment with the empty constructor.
     */
    public static MYTHomeFragment newInstance(String tabName) {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod(tabName);
        }
        Bundle args = new Bundle();
        MYTHomeFragment fragment = new MYTHomeFragment();
        args.putString(TAB_NAME, tabName);
        fragment.setArguments(args);
        return fragment;
    }

    public MYTHomeFragment() {
        // Required empty public constructor
    }

    /**
     * Only inflates the layout and caches the two containers and the divider. On the first pass
     * the debug log prints a null tab name, because mTabName is read from the arguments later, in
     * onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod(mTabName);
        }

        View view = inflater.inflate(R.layout.home_fragment, container, false);

        mLeftContainer = (FrameLayout) view.findViewById(R.id.left_container);
        mRightContainer = (FrameLayout) view.findViewById(R.id.right_container);
        mDivider = view.findViewById(R.id.divider);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod(mTabName + " left container expanded? " + mLeftContainerIsExpanded);
        }

        super.onActivityCreated(savedInstanceState);
        // Keeps this object and its fields across configuration changes; only the views are
        // rebuilt through onCreateView.
        super.setRetainInstance(true);

        if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }

        // Every child transaction that adds or pops a back stack entry reaches onBackStackChanged,
        // which resizes the left container.
        getChildFragmentManager().addOnBackStackChangedListener(this);

        // First setup reads the tab name and fills the left container. On later passes the child
        // fragments already exist, and only the shrunk width needs reapplying, because the new
        // inflated layout starts from its XML params.
        if (!mViewsInitialised) {
            // chooseFragment compares mTabName with equals, so the tab name has to be assigned
            // before that call.
            if (getArguments() != null && getArguments().get(TAB_NAME) != null) {
                mTabName = getArguments().getString(TAB_NAME);
            }
            chooseFragment();
        }
        else {
            if (!mLeftContainerIsExpanded) {
                this.shrinkLeftContainer();
            }
        }

        // Set before recolorViews, which returns early while this flag is false.
        mViewsInitialised = true;

        recolorViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop, so color-loaded events are only handled between
        // start and stop.
        MYTApplication.getApplicationModel().registerListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        MYTApplication.getApplicationModel().unregisterListener(this);
    }

    @Override
    public void onResume() {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        super.onResume();
    }

    @Override
    public void onBackStackChanged() {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod(getChildFragmentManager().getBackStackEntryCount());
        }

        // A count of zero means only non-stacked content remains, so the left panel takes the full
        // width. One or more entries, such as a group list or the map, mean the right panel is
        // showing, so the left panel shrinks.
        if (getChildFragmentManager().getBackStackEntryCount() == 0) {
            this.expandLeftContainer();
        } else {
            this.shrinkLeftContainer();
        }
    }

    /**
     * Pops the child fragment from the stack if we have one otherwise we tell the host activity that we did not pop.
     * @return True if child fragment was popped.
     */
    public boolean onBackPressed() {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod(getChildFragmentManager().getBackStackEntryCount());
        }

        if (getChildFragmentManager().getBackStackEntryCount() == 0) {
            return false;
        }
        else {
            // popBackStack is asynchronous; the width change happens later, when
            // onBackStackChanged fires.
            getChildFragmentManager().popBackStack();
            return true;
        }
    }

    private void updateView() {
        if (!this.isAdded() || !mViewsInitialised) {
            return;
        }
    }

    /**
     * Needs both a loaded palette and initialised views. When the palette is still null during
     * onActivityCreated, the later event_app_colors_loaded event calls this again and applies the
     * colors.
     */
    private void recolorViews() {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
        if (colorPalette != null && mViewsInitialised) {
            if (mDivider != null) {
                mDivider.setBackgroundColor(colorPalette.getDividerColor());
            }
            if (mRightContainer != null) {
                mRightContainer.setBackgroundColor(colorPalette.getBackgroundColor());
            }
        }
    }

    /**
     * Matches the tab name against localized string resources. A name that matches none of the
     * four leaves the left container empty. The information branch passes !mViewsInitialised,
     * which is true here because this only runs on first setup, so the first information page
     * opens automatically.
     */
    private void chooseFragment() {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod(mTabName);
        }

        if (mTabName.equals(getString(R.string.tours))) {
            showGridFragment();
        }
        else if (mTabName.equals(getString(R.string.collections))) {
            showCollectionsFragment();
        }
        else if (mTabName.equals(getString(R.string.events))) {
            showEventsFragment();
        }
        else if (mTabName.equals(getString(R.string.information))) {
            showInformationFragment(!mViewsInitialised);
        }
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        // Events with any other property name are ignored.
        if (event.getPropertyName().equals("event_app_colors_loaded")) {
            this.recolorViews();
        }
    }

    private void expandLeftContainer() {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        // Rebuilds the params at full size but copies the horizontal anchor from the old params. A
        // layout that aligns the container to the parent's right keeps that side after resizing;
        // any other layout falls back to left alignment.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // Requires onCreateView to have run, since mLeftContainer is dereferenced here.
        RelativeLayout.LayoutParams oldParams = (RelativeLayout.LayoutParams) mLeftContainer.getLayoutParams();
        int[] rules = oldParams.getRules();
        if (rules[RelativeLayout.ALIGN_PARENT_RIGHT] == RelativeLayout.TRUE) {
            // the tour grid is align_parent_right
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        else {
            // the tour grid is align_parent_left
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }

        mLeftContainer.setLayoutParams(params);

        // Only a tour grid is told about the width change; other left-panel fragments just get
        // resized.
        Fragment leftFragment = getChildFragmentManager().findFragmentById(R.id.left_container);
        if (leftFragment instanceof MYTTourGridFragment) {
            ((MYTTourGridFragment) leftFragment).expandGridFragment(true);
        }

        mLeftContainerIsExpanded = true;
    }

    private void shrinkLeftContainer() {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        // getDimension returns pixels as a float, and the cast truncates it, so 320.6 px becomes a
        // width of 320.
        int width = (int) this.getResources().getDimension(R.dimen.tourgrid_gridview_width);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        RelativeLayout.LayoutParams oldParams = (RelativeLayout.LayoutParams) mLeftContainer.getLayoutParams();
        int[] rules = oldParams.getRules();
        if (rules[RelativeLayout.ALIGN_PARENT_RIGHT] == RelativeLayout.TRUE) {
            // the tour grid is align_parent_right
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        else {
            // the tour grid is align_parent_left
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        mLeftContainer.setLayoutParams(params);

        Fragment leftFragment = getChildFragmentManager().findFragmentById(R.id.left_container);
        // Unlike expandLeftContainer, this notifies the grid only when this is the tours tab.
        if (mTabName.equals(getString(R.string.tours)) && leftFragment instanceof MYTTourGridFragment) {
            ((MYTTourGridFragment) leftFragment).expandGridFragment(false);
        }
        mLeftContainerIsExpanded = false;
    }

    /**
     * Shows the list of all tours in the left container.
     */
    private void showListFragment() {
        this.expandLeftContainer();

        String tag = MYTTourListFragment.TAG;
        // Reusing the fragment already registered under its tag keeps its state; replace then puts
        // it back into the container.
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            fragment = MYTTourListFragment.newInstance(null);
        }

        // commitAllowingStateLoss lets the transaction run even after the activity saved its
        // state, at the cost of losing it if that state is restored.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.left_container, fragment, tag)
                .commitAllowingStateLoss();
    }

    private void showGridFragment() {
        this.expandLeftContainer();

        String tag = MYTTourGridFragment.TAG;
        // Same lookup-or-create-by-tag pattern as the list; this is what the tours tab shows in
        // the left panel.
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            fragment = MYTTourGridFragment.newInstance(null);
        }

        getChildFragmentManager().beginTransaction()
                .replace(R.id.left_container, fragment, tag)
                .commitAllowingStateLoss();
    }

    private void showInformationFragment(boolean showFirstWebPage) {
        // The information tab always uses the narrow left width, because its pages show in the
        // right container without adding back stack entries.
        this.shrinkLeftContainer();

        String tag = MYTInformationListFragment.TAG;
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            fragment = MYTInformationListFragment.newInstance();
        }

        getChildFragmentManager().beginTransaction()
                .replace(R.id.left_container, fragment, tag)
                .commitAllowingStateLoss();

        // Ensure the list fragment is attached before selecting its initial row.
        getChildFragmentManager().executePendingTransactions();

        // Selects the first list row and opens the first page for the preferred language. If that
        // language has no pages, the right container stays empty.
        if (showFirstWebPage) {
            ((MYTInformationListFragment) fragment).setInitialSelection();

            String lang = MYTUtil.getPreferredInfoPageLanguage();
            List<MYTAppPage> pages = MYTApplication.getApplicationModel().getAppPages(lang);

            if (!JSAArrayUtil.isEmpty(pages)) {
                showInformationWebViewFragment(pages.get(0));
            }
        }
    }

    private void showCollectionsFragment() {
        this.expandLeftContainer();

        String tag = MYTCollectionsGridFragment.TAG;
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            fragment = MYTCollectionsGridFragment.newInstance();
        }

        getChildFragmentManager().beginTransaction()
                .replace(R.id.left_container, fragment, tag)
                .commitAllowingStateLoss();
    }

    private void showEventsFragment() {
        this.expandLeftContainer();

        String tag = MYTEventListFragment.TAG;
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            fragment = MYTEventListFragment.newInstance();
        }

        getChildFragmentManager().beginTransaction()
                .replace(R.id.left_container, fragment, tag)
                .commitAllowingStateLoss();
    }

    private void showInformationWebViewFragment(MYTAppPage page) {
        // The tag includes the page id, so each page keeps its own fragment; reopening a page
        // whose fragment still exists reuses it.
        String tag = MYTInformationPageFragment.TAG + page.mId;
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            fragment = MYTInformationPageFragment.newInstance(page);
        }

        getChildFragmentManager().beginTransaction()
                .replace(R.id.right_container, fragment, tag)
                .commitAllowingStateLoss();
    }

    private void showGeoFencesFragment() {
        String tag = MYTGeoFenceListFragment.TAG;
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            fragment = MYTGeoFenceListFragment.newInstance();
        }

        // Not added to the back stack, so showing the geofence list never changes the left
        // container's width.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.right_container, fragment, tag)
                .commitAllowingStateLoss();
    }

    private void showGroupFragment(MYTTour group) {
        this.shrinkLeftContainer();

        // A new list is built for every group and pushed onto the back stack. Back pops it, and
        // the empty stack then expands the left container again.
        MYTTourListFragment fragment = MYTTourListFragment.newInstance(group);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.right_container, fragment)
                .addToBackStack(FRAGMENT_BACKSTACK_TOURS)
                .commitAllowingStateLoss();

    }

    private void showMapFragment() {
        this.shrinkLeftContainer();

        String tag = MYTMapFragment.TAG;
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            fragment = MYTMapFragment.newInstance(-1);
        }

        // Pushed onto the back stack, so both closeMap and the back button remove it through the
        // same pop.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.right_container, fragment, tag)
                .addToBackStack(FRAGMENT_BACKSTACK_MAP)
                .commitAllowingStateLoss();
    }

    /**
     * Clears all children fragments from the back stack.
     */
    public void clearBackStack() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry. This is asynchronous, and
        // the resulting empty stack expands the left container.
        getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void showTour(MYTTour tour) {
        MYTTourDetailsActivity.startActivity(getActivity(), tour);
    }

    // region FragmentListener
    @Override
    public void closeMap() {
        // Pops whichever entry is on top, not specifically a map entry.
        getChildFragmentManager().popBackStack();
    }

    @Override
    public void informationRowClicked(MYTAppPage page) {
        // When the page shown on the right has the same id as the clicked one, nothing is
        // replaced; any other fragment or page falls through to showing the new page.
        android.support.v4.app.Fragment f = getChildFragmentManager().findFragmentById(R.id.right_container);
        if (f instanceof MYTInformationPageFragment) {
            MYTAppPage p = ((MYTInformationPageFragment) f).getAppPage();
            if (p.mId.equals(page.mId)) {
                // Selecting the same webpage, nothing to do.
                return;
            }
        }
        showInformationWebViewFragment(page);
    }

    @Override
    public void notificationsRowClicked() {
        android.support.v4.app.Fragment f = getChildFragmentManager().findFragmentById(R.id.right_container);
        // Avoids replacing an already visible geofence list with another copy of itself.
        if (!(f instanceof MYTGeoFenceListFragment)) {
            this.showGeoFencesFragment();
        }
    }

    @Override
    public void viewGeoFence(MYTGeoFence geofence) {
        MYTGeoFenceActivity.startActivity(getActivity(), geofence);
    }

    @Override
    public void viewTourFromGrid(MYTTour tour) {
        // Clears any group list pushed by an earlier selection before handling the new one. The
        // pop is queued before the new transaction, so a newly pushed group list is not removed by
        // it.
        this.clearBackStack();
        viewTour(tour);
    }

    @Override
    public void viewTour(MYTTour tour) {
        // Real tours open a details activity; anything else is treated as a group and listed in
        // the right container.
        if (tour.isTour()) {
            MYTTourDetailsActivity.startActivity(getActivity(), tour);
        }
        else {
            showGroupFragment(tour);
        }
    }

    @Override
    public void showMap() {
        // The map is only shown when a network is connected; otherwise a toast appears and the
        // panels stay as they are.
        if (!JSANetworkUtil.isNetworkConnected(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.no_network), Toast.LENGTH_SHORT).show();
        } else {
            showMapFragment();
        }
    }

    // endregion FragmentListener

    // region MYTInformationPageFragment.FragmentListener
    @Override
    public int getTourId() {
        // This host has no tour context, so it answers with 0 here and null from getTour.
        return 0;
    }

    @Override
    public MYTTour getTour() {
        return null;
    }

    @Override
    @NonNull
    public MYTAppPage getAppPage() {
        // Information pages hosted here are never supposed to ask this listener for their page;
        // any such call fails immediately.
        throw new IllegalStateException("Should not be used by this fragment");
    }

    @Override
    public void showChildInfoPage(@NonNull final MYTAppPage page) {
        // Child pages go through the same path as a list row click, so asking for the page already
        // on screen does nothing.
        this.informationRowClicked(page);
    }
    // endregion MYTInformationPageFragment.FragmentListener

    public interface FragmentListener {}

}
