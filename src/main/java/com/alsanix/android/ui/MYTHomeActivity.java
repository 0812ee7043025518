/*
 * Hosts the home screen: a TabLayout whose tabs (tours, collections, events, information) are
 * built from the application model, each swapping its own fragment into R.id.parent_container.
 * Phones use a per-tab list fragment and tablets one MYTHomeFragment per tab, both added once
 * under the tab tag and later detached or reattached rather than recreated. The activity also acts
 * as the listener for all its fragments, turning their callbacks into activity launches, a map
 * overlay on the back stack, or calendar intents. Between onStart and onStop it follows model
 * property events and broadcasts, and replays broadcasts missed while stopped.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.data.MYTEvent;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.eo.object.MYTAppPage;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.server.MYTServerRequestUtil;
import com.alsanix.android.ui.collectionlist.MYTCollectionsGridFragment;
import com.alsanix.android.ui.collectionlist.MYTCollectionsListFragment;
import com.alsanix.android.ui.event.MYTEventListFragment;
import com.alsanix.android.ui.home.MYTHomeFragment;
import com.alsanix.android.ui.home.MYTMapFragment;
import com.alsanix.android.ui.information.MYTInformationListFragment;
import com.alsanix.android.ui.tourlist.MYTTourGridFragment;
import com.alsanix.android.ui.tourlist.MYTTourListFragment;
import com.alsanix.android.util.MYTAdTrackingUtil;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTImageUtil;
import com.alsanix.android.util.MYTUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import nz.co.jsalibrary.android.broadcast.JSABroadcastHandler;
import nz.co.jsalibrary.android.broadcast.JSABroadcastReceiver;
import nz.co.jsalibrary.android.event.JSAOnEventListener;
import nz.co.jsalibrary.android.event.events.JSAPropertyChangeEvent;
import nz.co.jsalibrary.android.util.JSALogUtil;
import nz.co.jsalibrary.android.util.JSANetworkUtil;

// Main activity that manages the home tabs (tours, collections, events, information)
public class MYTHomeActivity extends MYTAbstractActivity
        implements
        JSAOnEventListener<JSAPropertyChangeEvent>,
        MYTTourListFragment.FragmentListener,
        MYTTourGridFragment.FragmentListener,
        MYTMapFragment.FragmentListener,
        MYTInformationListFragment.FragmentListener,
        JSABroadcastReceiver,
        MYTCollectionsGridFragment.FragmentListener,
        MYTCollectionsListFragment.FragmentListener,
        MYTEventListFragment.FragmentListener {

    private static final String FRAGMENT_BACKSTACK_MAP = "fragment_backstack_map";
    private static final String SELECTED_TAB = "selected_tab";
    private static final String TAB_TAG_TOURS = "TAB_TAG_TOURS";
    private static final String TAB_TAG_INFORMATION = "TAB_TAG_INFORMATION";
    private static final String TAB_TAG_COLLECTIONS = "TAB_TAG_COLLECTIONS";
    private static final String TAB_TAG_EVENTS = "TAB_TAG_EVENTS";


    @BindView(R.id.tabs)
    TabLayout mTabLayout;

    /*
     * Private fields.
     */
    private JSABroadcastHandler mBroadcastHandler;
    /**
     * Null until onCreateOptionsMenu runs, so recolorViews checks it before setting the icon.
     */
    private MenuItem mSettingsMenuItem;
    private ImageView mHeaderImageView;

    // Tab listener for phones
    private final TabLayout.OnTabSelectedListener mPhoneTabListener = new TabLayout.OnTabSelectedListener() {
        // Fragment of the currently selected tab. TabLayout reports the old tab as unselected
        // before the new one is selected, so onTabUnselected still sees the outgoing fragment
        // here.
        private Fragment mFragment;

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Tags are always Strings set in setUpTabs. A fragment found by tag was either
            // detached on an earlier unselect or restored by the FragmentManager after recreation.
            mFragment = getSupportFragmentManager().findFragmentByTag((String) tab.getTag());
            if (mFragment == null && tab.getTag() != null) {
                if (tab.getTag().equals(TAB_TAG_TOURS)) {
                    mFragment = MYTTourListFragment.newInstance(null);
                } else if (tab.getTag().equals(TAB_TAG_COLLECTIONS)) {
                    mFragment = MYTCollectionsListFragment.newInstance();
                } else if (tab.getTag().equals(TAB_TAG_EVENTS)) {
                    mFragment = MYTEventListFragment.newInstance();
                } else if (tab.getTag().equals(TAB_TAG_INFORMATION)) {
                    mFragment = MYTInformationListFragment.newInstance();
                } else {
                    throw new IllegalStateException("No suitable Tab found");
                }
                // The fragment is added under the tab tag so that the findFragmentByTag lookup
                // above finds it on the next selection instead of creating a second copy.
                getSupportFragmentManager().beginTransaction().add(R.id.parent_container, mFragment, (String)tab.getTag()).commit();
            } else {
                // Reattaching rebuilds the view of the existing fragment and keeps its state,
                // rather than adding a duplicate.
                getSupportFragmentManager().beginTransaction().attach(mFragment).commit();
            }
            sendGAScreen((String) tab.getTag());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            if (mFragment != null) {
                // If showMap replaced the list with the map, popping the back stack first removes
                // that map entry before the tab's own fragment is detached.
                Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.parent_container);
                if (currentFragment instanceof MYTMapFragment) {
                    getSupportFragmentManager().popBackStack();
                }

                getSupportFragmentManager().beginTransaction().detach(mFragment).commit();
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // Do nothing
        }
    };

    // Tab listener for tablets
    private final TabLayout.OnTabSelectedListener mTabletTabListener = new TabLayout.OnTabSelectedListener() {
        private Fragment mFragment;
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Unlike the phone listener, a missing tag fails fast here instead of reaching the
            // lookups below.
            String tabTag = (String)tab.getTag();
            if (tabTag == null) {
                throw new IllegalStateException("Tag cannot be null");
            }
            mFragment = getSupportFragmentManager().findFragmentByTag(tabTag);
            if (mFragment == null && tab.getTag() != null) {
                String fragmentTitle;
                if (tabTag.equals(TAB_TAG_TOURS)) {
                    fragmentTitle = getString(R.string.tours);
                } else if(tabTag.equals(TAB_TAG_INFORMATION)) {
                    fragmentTitle = getString(R.string.information);
                } else if (tabTag.equals(TAB_TAG_COLLECTIONS)) {
                    fragmentTitle = getString(R.string.collections);
                } else if (tabTag.equals(TAB_TAG_EVENTS)) {
                    fragmentTitle = getString(R.string.events);
                } else {
                    throw new IllegalStateException("Unsupported tab tag " + tabTag);
                }

                // Every tablet tab uses the same MYTHomeFragment type, told apart only by its
                // title and its tag.
                mFragment = MYTHomeFragment.newInstance(fragmentTitle);
                getSupportFragmentManager().beginTransaction().add(R.id.parent_container, mFragment, tabTag).commit();
            } else {
                getSupportFragmentManager().beginTransaction().attach(mFragment).commit();
            }
            sendGAScreen(tabTag);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            if (mFragment != null) {
                getSupportFragmentManager().beginTransaction().detach(mFragment).commit();
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // Do nothing
        }
    };

    // Static methods for starting activity

    public static  Intent startActivity(Activity activity) {
        Intent intent = new Intent(activity, MYTHomeActivity.class);
        activity.startActivity(intent);
        return intent;
    }

    /**
     * Finishing the caller and passing 0, 0 to overridePendingTransition swaps in a fresh instance
     * with no animation; handleBroadcastMessages uses this to reload the UI after a language
     * change.
     */
    public static Intent restartActivity(Activity activity) {
        Intent intent = new Intent(activity, MYTHomeActivity.class);
        activity.startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(0, 0);

        return intent;
    }

    public static Intent startActivityForDeepLink(@NonNull Activity activity) {
        Intent intent = new Intent(activity, MYTHomeActivity.class);
        // NEW_TASK together with CLEAR_TASK clears the existing task, so the home screen becomes
        // its only activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);

        ButterKnife.bind(this, this);

        setSupportActionBar(mToolbar);

        // Set header image
        mHeaderImageView = (ImageView) findViewById(R.id.activity_banner_imageview);
        // The header image is set now and again on "event_app_data_loaded", since app data may not
        // be loaded yet.
        setupHeaderImageView();

        // Set up tabs
        setUpTabs();

        // Select saved tab on orientation change
        if (savedInstanceState != null) {
            // getInt gives 0 when the key is absent. The bounds check covers a tab set that comes
            // out shorter after recreation, because setUpTabs builds the tabs from model data.
            int selectedTab = savedInstanceState.getInt(SELECTED_TAB);
            if (selectedTab < mTabLayout.getTabCount()) {
                mTabLayout.getTabAt(selectedTab).select();
            }
        }

        mBroadcastHandler = new JSABroadcastHandler(this, this);
        // "language_preference" is the only action registered, and handleBroadcastMessages only
        // acts on that action.
        mBroadcastHandler.addAction("language_preference");

        // Capture deep links
        Uri data = getIntent().getData();
        if (data != null) {
            if(MYTApplication.isDebugging()){
                JSALogUtil.e("ALEX testing. Data: " + data);
            }
        }
    }

    // To handle change in collections title
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume so that a collections title that became available while away is
        // applied to the existing tab.
        setCollectionTabText();
    }

    @Override
    protected void onStart() {
        super.onStart();

        mBroadcastHandler.startHandling();
        MYTApplication.getApplicationModel().registerListener(this);

        // Re-initialise user location
        MYTServerRequestUtil.FetchUserLocationIntentService.startService(getApplicationContext());

        // Handle any broadcast messages we missed
        Set<String> missedActions = MYTApplication.getApplication().stopBridgeLogging(mBroadcastHandler);
        if (missedActions.size() != 0) {
            handleBroadcastMessages(missedActions);
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        mBroadcastHandler.stopHandling();
        MYTApplication.getApplicationModel().unregisterListener(this);

        // Start broadcast bridge logging
        MYTApplication.getApplication().startBridgeLogging(mBroadcastHandler);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the tab index is saved. onCreate restores it after setUpTabs has rebuilt the tabs.
        outState.putInt(SELECTED_TAB, mTabLayout.getSelectedTabPosition());
    }

    @Override
    public void onBackPressed() {
        // Ask fragment before backstacking
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.parent_container);
        if ((currentFragment instanceof MYTHomeFragment)) {
            // A MYTHomeFragment that returns true has consumed the back press, and the activity's
            // default back handling is skipped.
            if (((MYTHomeFragment)currentFragment).onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);

        mSettingsMenuItem = menu.findItem(R.id.menu_settings);

        // Recolor the views with appropriate colors
        recolorViews();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_settings) {

            MYTSettingsActivity.startActivity(this);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        String eventName = event.getPropertyName();

        // Events come from the application model while registered between onStart and onStop;
        // other property names are ignored. A data load updates the header and the collections
        // text but does not add or remove tabs.
        switch (eventName) {
            case "event_app_colors_loaded":
                recolorViews();
                break;
            case "event_app_data_loaded":
                setupHeaderImageView();
                setCollectionTabText();
                break;
        }
    }

    @Override
    public void onReceiveBroadcast(String broadcastAction, Intent intent) {
        // Construct an iterable object with the single broadcast action
        Set<String> broadcastActions = new HashSet<>(Arrays.asList(broadcastAction));

        // Handle
        handleBroadcastMessages(broadcastActions);
    }

    private void handleBroadcastMessages(Set<String> broadcastMessages) {
        if(MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        // Iterate through messages
        for (String broadcastAction : broadcastMessages) {
            switch (broadcastAction) {
                case "language_preference":
                    // A restart finishes this instance, so every later action in the set is
                    // handled by an activity already being closed.
                    restartActivity(this);
                    break;
            }
        }
    }

    private void recolorViews() {
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();

        // A null palette means colors are not loaded yet; "event_app_colors_loaded" calls this
        // again once they are.
        if (colorPalette != null) {
            // Set menu icon color
            if (mSettingsMenuItem != null) {
                mSettingsMenuItem.setIcon(MYTApplication.getApplicationModel().getColorPalette().getSettingsMenuIcon());
            }

            // Set tab colors
            int tabTextColor = colorPalette.getActionBarTextColor();
            // The same color is passed for normal and selected text, so tabs are marked as
            // selected only by the indicator.
            mTabLayout.setTabTextColors(tabTextColor, tabTextColor);
            mTabLayout.setSelectedTabIndicatorColor(tabTextColor);
            mTabLayout.setBackgroundColor(colorPalette.getTitleBarColor());
        }
    }

    private void setUpTabs() {
        boolean hasTours = MYTApplication.getApplicationModel().hasTours();
        boolean hasCollections = MYTApplication.getApplicationModel().hasCollections();
        MYTAppData appData = MYTApplication.getApplicationModel().getAppData();
        boolean hasEvents = appData != null && appData.isEventsFeedEnabled();

        // Add the necessary tabs conditionally
        if (MYTUtil.isTablet()) {
            // The listener must be registered before any tab is added: TabLayout selects the first
            // tab added to an empty layout, and that selection is what loads the first fragment.
            mTabLayout.addOnTabSelectedListener(mTabletTabListener);
        } else {
            mTabLayout.addOnTabSelectedListener(mPhoneTabListener);
        }

        if (hasTours) {
            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.tours).setTag(TAB_TAG_TOURS));
        }

        if (hasCollections) {
            MYTAdTrackingUtil.BuildAttributes buildAttributes = MYTAdTrackingUtil.getBuildAttributes();
            String text;
            // A non-empty collections_title from the build attributes overrides the default
            // string, e.g. "Archives" instead of R.string.collections; setCollectionTabText
            // applies the same rule later.
            if (buildAttributes != null && !TextUtils.isEmpty(buildAttributes.collections_title)) {
                text = buildAttributes.collections_title;
            } else {
                text = getString(R.string.collections);
            }

            mTabLayout.addTab(mTabLayout.newTab().setText(text).setTag(TAB_TAG_COLLECTIONS));
        }

        if (hasEvents) {
            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.events).setTag(TAB_TAG_EVENTS));
        }

        // The information tab is added unconditionally, so there is always at least one tab and
        // one selection.
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.information).setTag(TAB_TAG_INFORMATION));
    }

    private void sendGAScreen(@NonNull String tabTag) {
        // TAB_TAG_EVENTS has no case, so selecting the events tab sends no screen.
        switch (tabTag) {
            case TAB_TAG_TOURS:
                MYTGoogleAnalyticsUtil.sendScreen(String.format("/app/%s/tour_list [| (tour_list)]", getString(R.string.app_id)));
                break;
            case TAB_TAG_INFORMATION:
                MYTGoogleAnalyticsUtil.sendScreen(String.format("/app/%s/info_page_list", getString(R.string.app_id)));
                break;
            case TAB_TAG_COLLECTIONS:
                MYTGoogleAnalyticsUtil.sendScreen(String.format("/app/%s/collections_list", getString(R.string.app_id)));
                break;
        }
    }

    private void setCollectionTabText() {
        // Set collection text
        MYTAdTrackingUtil.BuildAttributes buildAttributes = MYTAdTrackingUtil.getBuildAttributes();
        if (buildAttributes != null && !TextUtils.isEmpty(buildAttributes.collections_title)) {
            for (int i = 0; i < mTabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = mTabLayout.getTabAt(i);
                // Every tab has a tag from setUpTabs, so getTag() is not null here; only the
                // collections tab is renamed.
                if (tab != null && tab.getTag().equals(TAB_TAG_COLLECTIONS)) {
                    tab.setText(buildAttributes.collections_title);
                }
            }
        }
    }

    private void setupHeaderImageView() {
        MYTImageUtil.displayHeaderImage( mHeaderImageView);
    }

    /*
     * Fragment listener methods
     */

    @Override
    public void viewTourFromGrid(MYTTour tour) {
        viewTour(tour);
    }

    @Override
    public void viewTour(MYTTour tour) {
        // A tour that is not a real tour is a folder and opens a nested tour list instead of the
        // details screen.
        if (tour.isTour()) {
            MYTTourDetailsActivity.startActivity(this, tour);
        } else { // Else if it's a folder
            MYTTourListActivity.startActivity(this, tour);
        }
    }

    @Override
    public int getTourId() {
        // The activity gives its fragments no specific tour: id -1 here, null from getTour, in
        // line with the -1 passed to MYTMapFragment.
        return -1;
    }

    @Override
    public MYTTour getTour() {
        return null;
    }

    @Override
    public void showMap() {
        // Without a connection the map is not shown and only a toast appears.
        if(!JSANetworkUtil.isNetworkConnected(this)) {
            Toast.makeText(this, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
        } else {
            // Try to use the already instantiated map fragment
            Fragment mapFragment = getSupportFragmentManager().findFragmentByTag(MYTMapFragment.TAG);
            if (mapFragment == null) {
                mapFragment = MYTMapFragment.newInstance(-1);
            }

            // Replace plus addToBackStack lets back or closeMap pop the map and restore the
            // previous tab fragment. commitAllowingStateLoss still commits after the state has
            // been saved, at the risk of losing this change if the activity is recreated.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.parent_container, mapFragment, MYTMapFragment.TAG)
                    .addToBackStack(FRAGMENT_BACKSTACK_MAP)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void showTour(MYTTour tour) {
        MYTTourDetailsActivity.startActivity(this, tour);
    }

    @Override
    public void closeMap() {
        // Pops the entry pushed by showMap.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void informationRowClicked(MYTAppPage appPage) {
        MYTInformationActivity.startActivity(this, appPage);
    }

    @Override
    public void notificationsRowClicked() {
        MYTGeoFencesActivity.startActivity(this);
    }

    @Override
    public void viewCollection(MYTDbCollection collection) {
        // If the collection has been parsed open it
        if (canViewCollection(collection.getId())) {
            MYTCollectionItemsGridActivity.startActivity(this,
                    collection.getId(),
                    collection.getName());
        } else {
            // Otherwise tell the user it is being loaded and queue it for parsing
            MYTApplication.getApplicationModel().addToCollectionParsingQueue(collection.getId());
            String message = MYTApplication.getApplicationModel().isDownloadingCollections()
                    ? getString(R.string.collection_updates_downloading)
                    : getString(R.string.collections_being_loaded);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /*
     * Helper methods
     */

    private boolean canViewCollection(Integer collectionId) {
        MYTApplicationModel applicationModel = MYTApplication.getApplicationModel();

        // Example: not downloading, parsing running, this id being parsed → true && (false ||
        // false) = false. Same case with another id being parsed → true && (false || true) = true,
        // so it opens.
        return !applicationModel.isDownloadingCollections() && (!applicationModel.isParsingCollectionItems() ||
        !applicationModel.isCollectionBeingParsed(collectionId));
    }

    @Override
    public void onAddToCalendarClicked(@NonNull MYTEvent event) {
        Date date = event.getStartDateValue();
        // The calendar intent needs a begin time, so an event with no start date is logged and
        // ignored.
        if (date == null) {
            Log.e("MYTEventsActivity", "onAddToCalendarClicked: date = null");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, event.getName())
                .putExtra(CalendarContract.Events.EVENT_LOCATION, event.getLocationAddress())
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, date.getTime());

        // resolveActivity is null when no installed app handles the calendar insert; the tap then
        // does nothing instead of throwing ActivityNotFoundException.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onLinkClicked(@NonNull String url) {
        MYTViewLinkActivity.startActivity(this, url, false);
    }
}
