/*
 * Checks that the geofence notifications screen lists only triggered fences, and that choosing one
 * opens its page. Fence 1 is marked triggered in the database before the screen starts. The test
 * waits for the list to fill, starts the fence activity from the intent the click produced, and
 * checks its title and web content.
 */
package com.alsanix.android.ui;

import android.widget.ListView;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MYTGeoFencesActivityTest extends MYTScreenTestBase {

    @Test
    public void theNotificationsListShowsOnlyTheTriggeredFenceAndOpensIt() throws Exception {
        Dao<MYTDbGeoFence, Integer> geoFences = MYTApplication.getDbHelper().getTable(MYTDbGeoFence.class);
        MYTDbGeoFence harbour = geoFences.queryForId(1);
        harbour.mTriggered = true;
        // The flag changes only the loaded object until update writes it back to the table the
        // screen reads.
        geoFences.update(harbour);

        MYTGeoFencesActivity activity = start(MYTGeoFencesActivity.class, MYTGeoFencesActivity.startActivity(mCaller));
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        // waitFor polls until the list has any row; the exact count is checked after.
        waitFor(() -> list.getAdapter().getCount() > 0);

        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        // The fence screen is started from the intent the list click recorded.
        MYTGeoFenceActivity geoFence = start(MYTGeoFenceActivity.class, shadowOf(activity).getNextStartedActivity());

        assertEquals("Harbour", geoFence.mToolbar.getTitle().toString());
        // The fence's description is read from the HTML loaded into the web view.
        assertTrue(webViewHtml(geoFence).contains("Ships have moored here since 1840."));
    }
}
