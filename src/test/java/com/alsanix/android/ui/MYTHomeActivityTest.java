/*
 * Tests the home screen, started through MYTScreens.startApp. On a phone it covers the tour list
 * with its folder, and the tours map with its cluster selection dialog. It also covers the
 * collections, events and information tabs, and closing the loading dialog when the events tab is
 * left. The tablet tests use sw600dp qualifiers and check the two-pane layout, where a folder or
 * the fences open in right_container, and the map keeping its pins across tabs. Tabs 1, 2 and 3
 * show collections, events and information pages. detailsOpened and map are shared helpers.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.ListView;

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.local.job.MYTUpdateCollectionsJob;
import com.alsanix.android.ui.dialog.MYTMapTourSelectionDialogFragment;
import com.alsanix.android.ui.geofences.MYTGeoFenceListFragment;
import com.alsanix.android.ui.tourlist.MYTTourListFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MYTHomeActivityTest {

    /** The name of the tour whose details the activity opened. */
    private static String detailsOpened(Activity activity) {
        // Robolectric's getNextStartedActivity takes the intent off its queue, so each call sees
        // the next start not yet checked.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MYTTourDetailsActivity.class.getName(), intent.getComponent().getClassName());
        // The tour travels as a parcelable extra, and only its name is returned.
        return ((MYTTour) intent.getParcelableExtra(MYTTourDetailsActivity.TOUR_EXTRA)).mName;
    }

    @Test
    public void theTourListOpensATourAndAFolderWhoseListOpensItsTours() throws Exception {
        MYTHomeActivity home = MYTScreens.startApp();
        ListView list = (ListView) home.findViewById(android.R.id.list);

        // Row 0 is the header with the map button.
        shadowOf(list).performItemClick(2);
        assertEquals("Botanic Garden", detailsOpened(home));
        // Row 1 is the Old Town folder, which opens a tour list activity rather than tour details.
        shadowOf(list).performItemClick(1);
        // MYTScreens.next starts the activity that home just launched.
        MYTTourListActivity folder = MYTScreens.next(home);

        assertEquals("Old Town", folder.getTitle());
        ListView folderList = (ListView) folder.findViewById(android.R.id.list);
        // The folder's list holds its description as well as its tours.
        assertTrue(MYTScreens.texts(folderList).containsAll(Arrays.asList("Walks through the old town.", "Harbour Walk", "Museum Trail")));
        // In the folder's list, row 2 is Museum Trail.
        shadowOf(folderList).performItemClick(2);
        assertEquals("Museum Trail", detailsOpened(folder));
    }

    /** The map the map fragment shows, once it is ready. */
    static GoogleMap map(Activity activity) {
        final List<GoogleMap> maps = new ArrayList<>();
        ((MapView) activity.findViewById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                maps.add(googleMap);
            }
        });
        // Idling runs the map-ready callback. Without it maps stays empty and get(0) throws.
        shadowOf(Looper.getMainLooper()).idle();
        return maps.get(0);
    }

    @Test
    public void theToursMapOpensATourPickedFromAClusterAndClosesBackToTheList() throws Exception {
        MYTHomeActivity home = MYTScreens.startApp();
        home.findViewById(R.id.header_map_imageview).performClick();
        // Lets the map fragment attach before its MapView is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        // Harbour Walk and Museum Trail lie 50 m apart, Botanic Garden a kilometre away.
        GoogleMap map = map(home);
        assertEquals(2, map.getMarkers().size());
        // The order of the two markers is not relied on, so the cluster is picked by its "2 stops"
        // title.
        Marker cluster = map.getMarkers().get(0).getTitle().equals("2 stops") ? map.getMarkers().get(0) : map.getMarkers().get(1);
        map.clickMarker(cluster);
        // Clicking the cluster's info window, not the marker itself, opens the tour selection
        // dialog.
        map.clickInfoWindow(cluster);
        shadowOf(Looper.getMainLooper()).idle();
        MYTMapTourSelectionDialogFragment dialog = (MYTMapTourSelectionDialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag(MYTMapTourSelectionDialogFragment.TAG);
        ListView list = (ListView) dialog.getView().findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 of the dialog is Museum Trail.
        shadowOf(list).performItemClick(1);
        assertEquals("Museum Trail", detailsOpened(home));

        // Closing the map puts the tour list fragment back in parent_container.
        home.findViewById(R.id.map_close_imageview).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.parent_container) instanceof MYTTourListFragment);
    }


    @Test
    public void aCollectionOpensOnceItsItemsAreInAnEventGoesIntoTheCalendarAndTheNotificationsRowOpensTheFences() throws Exception {
        MYTHomeActivity home = MYTScreens.startApp();
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        ListView collections = (ListView) home.findViewById(R.id.list);
        MYTScreens.waitFor(() -> MYTScreens.texts(collections).contains("Eat and drink"));

        // While the items download, the collection is only queued.
        MYTApplication.getApplicationModel().setDownloadingCollections(true);
        // While downloading is flagged, the click only shows a toast and starts no activity.
        shadowOf(collections).performItemClick(1);
        assertEquals(home.getString(R.string.collection_updates_downloading), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        // The update job runs directly, so the items are in before the second click, which then
        // opens the grid.
        new MYTUpdateCollectionsJob().execute(home, null, MYTTestServer.HANDLER, MYTTestServer.NOT_STOPPED);
        shadowOf(collections).performItemClick(1);
        Intent grid = shadowOf(home).getNextStartedActivity();
        assertEquals(MYTCollectionItemsGridActivity.class.getName(), grid.getComponent().getClassName());
        assertEquals("Eat and drink", grid.getStringExtra(MYTCollectionItemsGridActivity.COLLECTION_NAME_EXTRA));

        tabs.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        ListView events = (ListView) home.findViewById(android.R.id.list);
        MYTScreens.waitFor(() -> MYTScreens.texts(events).contains("Harbour Festival"));
        // Robolectric's package manager resolves nothing for this intent unless told to, so a
        // calendar handler is registered for the insert intent the button sends.
        Intent insert = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
        ResolveInfo calendar = new ResolveInfo();
        calendar.activityInfo = new ActivityInfo();
        calendar.activityInfo.packageName = "com.example.calendar";
        calendar.activityInfo.name = "Calendar";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(insert, calendar);
        // The title opens the event's details, which hold its buttons.
        events.getChildAt(1).findViewById(R.id.title_textview).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The add button sits in the same row, child 1, whose details were opened.
        events.getChildAt(1).findViewById(R.id.add_to_calendar_button).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, started.getAction());
        // The event's title and location are passed as CalendarContract extras.
        assertEquals("Harbour Festival", started.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Quay Street", started.getStringExtra(CalendarContract.Events.EVENT_LOCATION));

        // The app data has geofences, so the information list ends with the notifications row.
        tabs.getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();
        ListView pages = (ListView) home.findViewById(android.R.id.list);
        // The notifications row is the last row of the information list.
        shadowOf(pages).performItemClick(pages.getAdapter().getCount() - 1);
        assertEquals(MYTGeoFencesActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingTheEventsWhileTheyLoadClosesTheLoading() throws Exception {
        MYTHomeActivity home = MYTScreens.startApp();
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        // The events stay loading.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        // Under the paused executor the events task never runs, so the loading dialog stays up.
        tabs.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        tabs.getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();
        // Leaving the events tab dismisses the loading dialog even though loading never finished.
        assertFalse(loading.isShowing());
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp")
    public void onATabletTheGridOpensAFolderAndTheNotificationsRowTheFencesBesideIt() throws Exception {
        MYTHomeActivity home = MYTScreens.startApp();
        GridView grid = (GridView) home.findViewById(R.id.grid);
        assertTrue(MYTScreens.texts(grid).containsAll(Arrays.asList("Old Town", "Botanic Garden")));

        // Grid item 0 is the Old Town folder. On a tablet it opens in right_container instead of a
        // new activity.
        shadowOf(grid).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();

        ListView folderList = (ListView) home.findViewById(R.id.right_container).findViewById(android.R.id.list);
        assertTrue(MYTScreens.texts(folderList).containsAll(Arrays.asList("Harbour Walk", "Museum Trail")));
        // Row 1 of the folder list is Harbour Walk.
        shadowOf(folderList).performItemClick(1);
        assertEquals("Harbour Walk", detailsOpened(home));

        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();
        ListView pages = (ListView) home.findViewById(android.R.id.list);
        shadowOf(pages).performItemClick(pages.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        boolean fencesShown = false;
        // The fence list is a child fragment of one of the tab fragments, so every tab's child
        // manager is searched.
        for (Fragment tab : home.getSupportFragmentManager().getFragments()) {
            fencesShown |= tab.getChildFragmentManager().findFragmentById(R.id.right_container) instanceof MYTGeoFenceListFragment;
        }
        assertTrue(fencesShown);
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp")
    public void onATabletTheToursMapKeepsItsPinsAfterAnotherTab() throws Exception {
        MYTHomeActivity home = MYTScreens.startApp();
        // Opens the tours map, then leaves for tab 3 and comes back to tab 0.
        home.findViewById(R.id.header_map_imageview).performClick();
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        tabs.getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();
        tabs.getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idle();

        // The map still holds its two pins after the round trip.
        assertEquals(2, map(home).getMarkers().size());
    }
}
