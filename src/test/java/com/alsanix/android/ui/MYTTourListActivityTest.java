/*
 * Robolectric tests for the tour list screens: the map of a folder's tours, the tablet list
 * heading, and deleting tours through a long-press selection mode, both from the phone grid and
 * from a folder's list. Most tests start the app through MYTScreens.startApp, open a folder by
 * clicking the home list, and take the opened screen with MYTScreens.next. Tour data lives in
 * MYTApplication's shared model, so changes made there, such as added sub-tours or later-loaded
 * tours, show up in screens that are already open. Deletion runs through DeleteToursIntentService,
 * which the test triggers and then checks through the model.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;

import com.alsanix.android.MYTTestTours;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.ui.tourlist.MYTTourGridFragment;
import com.alsanix.android.ui.tourlist.MYTTourListFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MYTTourListActivityTest {

    @Test
    public void theMapOfAFolderShowsItsToursOnly() throws Exception {
        MYTHomeActivity home = MYTScreens.startApp();
        // Row 1 of the home list is the folder this test opens, and next returns the screen that
        // click started.
        shadowOf((ListView) home.findViewById(android.R.id.list)).performItemClick(1);
        MYTTourListActivity folder = MYTScreens.next(home);

        // A folder's list on a phone shows no map button, so this calls what the button would.
        folder.showMap();
        shadowOf(Looper.getMainLooper()).idle();

        // Marker titles are collected in the map's own order. The expected list holds exactly the
        // folder's two tours, so a marker for any tour outside the folder fails the test.
        List<String> titles = new ArrayList<>();
        for (Marker marker : MYTHomeActivityTest.map(folder).getMarkers()) {
            titles.add(marker.getTitle());
        }
        assertEquals(Arrays.asList("Harbour Walk", "Museum Trail"), titles);
    }

    @Test
    public void aFolderMapWhoseToursCameBeforeTheColoursShowsItsPinsOnceTheyCome() throws Exception {
        // As after a restart, when a tour download hands the model the stored tours before any app data.
        MYTTour folder = MYTApplication.getJsonMapper().readValue(("{'id':10,'group':true,'name':'Old Town','tours':["
                + "{'id':101,'name':'Harbour Walk','latitude':-41.28,'longitude':174.77},{'id':102,'name':'Museum Trail','latitude':-41.29,'longitude':174.78}]}")
                .replace('\'', '"'), MYTTour.class);
        MYTApplication.getApplicationModel().setTours(Arrays.asList(folder), true);
        // The caller activity is only built, not set up, because it is needed just to produce the
        // launch intent for the folder.
        MYTTourListActivity list = Robolectric.buildActivity(MYTTourListActivity.class,
                MYTTourListActivity.startActivity(Robolectric.buildActivity(Activity.class).get(), folder)).setup().get();
        list.showMap();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = MYTHomeActivityTest.map(list);
        // With only the stored tours in the model, the map has no pins at first. Loading the tours
        // and idling then brings both pins onto the same, already-open map.
        assertTrue(map.getMarkers().isEmpty());

        MYTTestTours.loadTours();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, map.getMarkers().size());
    }

    @Test
    public void aLongPressOnThePhonesTourGridStartsTheDeletion() throws Exception {
        MYTHomeActivity home = MYTScreens.startApp();
        // Only the tablet home shows the grid today; here it takes the phone tab's place.
        home.getSupportFragmentManager().beginTransaction().replace(R.id.parent_container, MYTTourGridFragment.newInstance((MYTTour) null)).commitNow();
        // Runs main-looper tasks due within 20 ms, so the grid lays out its cells before one of
        // them is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));

        ((GridView) home.findViewById(R.id.grid)).getChildAt(1).performLongClick();
        // The long press starts the selection mode but does not check the pressed cell, so
        // deleting straight away reports that no tours are selected.
        home.findViewById(R.id.menu_delete).performClick();
        assertEquals("No tours selected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp")
    public void onATabletTheListOfAllToursIsHeadedTours() throws Exception {
        MYTHomeActivity home = MYTScreens.startApp();
        // As MYTHomeFragment.showListFragment shows it, with no folder.
        MYTTourListFragment list = MYTTourListFragment.newInstance((MYTTour) null);
        home.getSupportFragmentManager().beginTransaction().replace(R.id.parent_container, list).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));

        // The first two texts in the list are the "Tours" heading and then the only top-level
        // tour, the Old Town folder.
        assertEquals(Arrays.asList("Tours", "Old Town"), MYTScreens.texts(list.getView()).subList(0, 2));
    }

    @Test
    public void onlyDownloadedToursAreDeletedFromAFolder() throws Exception {
        MYTTestTours.downloadHarbourWalk();
        MYTHomeActivity home = MYTScreens.startApp();
        MYTTour inner = new MYTTour();
        inner.mName = "Inner folder";
        inner.mIsGroup = true;
        // The inner group is added to the first tour's sub-tours before the folder is opened, so
        // that it appears as the last row of the folder's list.
        MYTApplication.getApplicationModel().getTours().get(0).mRelatedSubTours.add(inner);
        shadowOf((ListView) home.findViewById(android.R.id.list)).performItemClick(1);
        MYTTourListActivity folder = MYTScreens.next(home);
        ListView list = (ListView) folder.findViewById(android.R.id.list);
        List<String> broadcasts = new ArrayList<>();
        MYTTestTours.recordBroadcasts(broadcasts, "event_deleted_tour");
        assertTrue(MYTScreens.texts(list).contains("Downloaded"));

        // Rows: the description, Harbour Walk (downloaded), Museum Trail, the inner folder.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        // The long press on row 2 only starts the mode, so deleting at once reports that no tours
        // are selected.
        folder.findViewById(R.id.menu_delete).performClick();
        assertEquals("No tours selected", ShadowToast.getTextOfLatestToast());
        // Clicking a group or a tour that is not downloaded shows a toast and leaves it unchecked.
        // Only the downloaded Harbour Walk, on row 1, becomes checked, so the checked count is 1.
        shadowOf(list).performItemClick(3);
        assertEquals("Tour groups cannot be deleted", ShadowToast.getTextOfLatestToast());
        shadowOf(list).performItemClick(2);
        assertEquals("This tour has not been downloaded", ShadowToast.getTextOfLatestToast());
        shadowOf(list).performItemClick(1);
        assertEquals(1, list.getCheckedItemCount());
        folder.findViewById(R.id.menu_delete).performClick();
        // Deleting starts DeleteToursIntentService, which has to be run here before its effect
        // shows. After it runs, the model marks Harbour Walk as not downloaded and the list no
        // longer shows "Downloaded".
        MYTTestTours.runStartedService(MYTDatabaseUtil.DeleteToursIntentService.class, broadcasts, "event_deleted_tour");

        assertFalse(MYTApplication.getApplicationModel().getTour(MYTTestTours.HARBOUR_WALK).isDownloaded());
        assertFalse(MYTScreens.texts(list).contains("Downloaded"));
    }
}
