package com.alsanix.android.ui;

import android.os.Looper;
import android.widget.ListView;

import com.alsanix.android.MYTTestTours;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.eo.object.MYTTour;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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
        shadowOf((ListView) home.findViewById(android.R.id.list)).performItemClick(1);
        MYTTourListActivity folder = MYTScreens.next(home);

        // A folder's list on a phone shows no map button, so this calls what the button would.
        folder.showMap();
        shadowOf(Looper.getMainLooper()).idle();

        List<String> titles = new ArrayList<>();
        for (Marker marker : MYTHomeActivityTest.map(folder).getMarkers()) {
            titles.add(marker.getTitle());
        }
        assertEquals(Arrays.asList("Harbour Walk", "Museum Trail"), titles);
    }

    @Test
    public void onlyDownloadedToursAreDeletedFromAFolder() throws Exception {
        MYTTestTours.downloadHarbourWalk();
        MYTHomeActivity home = MYTScreens.startApp();
        MYTTour inner = new MYTTour();
        inner.mName = "Inner folder";
        inner.mIsGroup = true;
        MYTApplication.getApplicationModel().getTours().get(0).mRelatedSubTours.add(inner);
        shadowOf((ListView) home.findViewById(android.R.id.list)).performItemClick(1);
        MYTTourListActivity folder = MYTScreens.next(home);
        ListView list = (ListView) folder.findViewById(android.R.id.list);
        List<String> broadcasts = new ArrayList<>();
        MYTTestTours.recordBroadcasts(broadcasts, "event_deleted_tour");
        assertTrue(MYTScreens.texts(list).contains("Downloaded"));

        // Rows: the description, Harbour Walk (downloaded), Museum Trail, the inner folder.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        folder.findViewById(R.id.menu_delete).performClick();
        assertEquals("No tours selected", ShadowToast.getTextOfLatestToast());
        shadowOf(list).performItemClick(3);
        assertEquals("Tour groups cannot be deleted", ShadowToast.getTextOfLatestToast());
        shadowOf(list).performItemClick(2);
        assertEquals("This tour has not been downloaded", ShadowToast.getTextOfLatestToast());
        shadowOf(list).performItemClick(1);
        assertEquals(1, list.getCheckedItemCount());
        folder.findViewById(R.id.menu_delete).performClick();
        MYTTestTours.runStartedService(MYTDatabaseUtil.DeleteToursIntentService.class, broadcasts, "event_deleted_tour");

        assertFalse(MYTApplication.getApplicationModel().getTour(MYTTestTours.HARBOUR_WALK).isDownloaded());
        assertFalse(MYTScreens.texts(list).contains("Downloaded"));
    }
}
