/*
 * Runs MYTLoadConfigJob against the shared test server in five situations: a first load online, a
 * reload offline from the saved copy, a duplicate tour row, a first start with no network, and a
 * saved app.json that does not parse. A listener added in setUp records each property-change event
 * the model sends, so tests can check which initialisation stages ran.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.net.ConnectivityManager;

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.eo.object.MYTTour;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import nz.co.jsalibrary.android.event.JSAOnEventListener;
import nz.co.jsalibrary.android.event.events.JSAPropertyChangeEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MYTLoadConfigJobTest {

    private Context mContext;
    private MYTApplicationModel mModel;
    /**
     * Filled by the setUp listener with entries such as "initialisation_event:DOWNLOAD_CONFIG" for
     * state events, or just the property name for other events.
     */
    private final List<String> mEvents = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        MYTTestServer.get();
        mContext = RuntimeEnvironment.getApplication();
        mModel = MYTApplication.getApplicationModel();
        mModel.registerListener(new JSAOnEventListener<JSAPropertyChangeEvent>() {
            @Override
            public void onEvent(JSAPropertyChangeEvent event) {
                mEvents.add(event.getPropertyName() + (event.getValue() instanceof MYTLoadConfigJob.State ? ":" + event.getValue() : ""));
            }
        });
    }

    private Boolean load() throws Exception {
        // Passes a null bundle, the shared main-thread handler and a stop token that never reports
        // stopped.
        return new MYTLoadConfigJob().execute(mContext, null, MYTTestServer.HANDLER, MYTTestServer.NOT_STOPPED);
    }

    private void setOnline(boolean online) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Relies on Robolectric providing a default active network; changing its status is how the
        // job is shown an offline device.
        shadowOf(connectivityManager.getActiveNetworkInfo()).setConnectionStatus(online);
    }

    @Test
    public void loadsAppDataAndToursFromTheServerThenFromTheSavedCopyOffline() throws Exception {
        assertTrue(load());

        assertEquals(2, mModel.getTours().size());
        assertEquals("Harbour Walk", mModel.getTour(7).mName);
        assertEquals(2, mModel.getTours(mModel.getTours().get(0)).size());
        // The model lists two tours, yet the tour table holds four rows after the load.
        assertEquals(4, MYTApplication.getDbHelper().getTable(MYTTour.class).countOf());
        assertEquals("sample-token", mModel.getAppData().mToken);
        // containsAll checks only that each event happened, not their order or how many times each
        // was sent.
        assertTrue(mEvents.containsAll(java.util.Arrays.asList("initialisation_event:DOWNLOAD_CONFIG",
                "initialisation_event:LOAD_CONFIG_FILE", "initialisation_event:LOAD_CONFIG_DB",
                "event_app_data_loaded", "event_app_colors_loaded", "event_tours_loaded")));

        // A restart without a network keeps the stored tours and their local state.
        MYTTour tour = mModel.getTour(9);
        tour.mDownloaded = true;
        // The local flag is written to the database, so the offline reload has to keep it rather
        // than replace the row with server data.
        MYTApplication.getDbHelper().getTable(MYTTour.class).update(tour);
        setOnline(false);
        // Snapshot of the server's request log; an equal count after the reload shows that the
        // offline load made no requests.
        int requests = MYTTestServer.get().requests.size();

        assertTrue(load());

        assertEquals(requests, MYTTestServer.get().requests.size());
        assertEquals(4, MYTApplication.getDbHelper().getTable(MYTTour.class).countOf());
        assertTrue(mModel.getTour(9).isDownloaded());
    }

    @Test
    public void aLeftOverDuplicateOfANewerVersionIsSavedAsNotDownloaded() throws Exception {
        load();
        MYTTour duplicate = mModel.getTour(9);
        // A zero key makes create insert a second row for tour 9 instead of updating the existing
        // one; queryForId later looks up that new row by this key.
        duplicate.mPrimaryKey = 0;
        duplicate.mPosition = 3;
        // Marked as a newer version and as downloaded, so the reload must save this row with
        // mDownloaded set to false.
        duplicate.mLatestVersion = 2;
        duplicate.mDownloaded = true;
        MYTApplication.getDbHelper().getTable(MYTTour.class).create(duplicate);

        assertTrue(load());

        assertFalse(MYTApplication.getDbHelper().getTable(MYTTour.class).queryForId(duplicate.mPrimaryKey).mDownloaded);
    }

    @Test
    public void firstStartOfflineUsesTheBundledAppData() throws Exception {
        // Offline before any load, so the job has no saved copy and no server to use.
        setOnline(false);

        assertTrue(load());

        assertEquals("sample-token", mModel.getAppData().mToken);
        // The bundled app data supplies the token but no tours.
        assertFalse(mModel.hasTours());
    }

    @Test
    public void aSavedCopyThatDoesNotParseLoadsNothing() throws Exception {
        setOnline(false);
        FileWriter writer = new FileWriter(new File(mContext.getFilesDir(), "app.json"));
        // Truncated JSON, so parsing the saved copy fails.
        writer.write("{\"app_id\": ");
        writer.close();

        assertFalse(load());

        // Unlike a first start offline, the bundled data is not used here, and app data stays
        // null.
        assertNull(mModel.getAppData());
    }
}
