/*
 * Tests geofence monitoring in two layers: fences stored with the app data, checked against
 * simulated GPS fixes, and fences for the located stops of a started tour, which can start a
 * stop's audio. walkTo pushes a fix through the shadow LocationManager and idles the main looper
 * so the listeners run. walkToHarbourGate sets up a tour start and returns the stop the media
 * mixin reports as playing, or null when nothing plays. isTriggered reads a fence row straight
 * from the database by id.
 */
package com.alsanix.android.local.job;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.MYTTestTours;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.util.MYTGeoFenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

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
public class MYTMonitorGeofencesJobTest {

    private final Application mContext = RuntimeEnvironment.getApplication();
    /**
     * Receives "broadcast" for each local EVENT_GEOFENCE_UPDATED broadcast and "event" for each
     * model event of that name.
     */
    private final List<String> mUpdates = new ArrayList<>();

    private void loadAppData() throws Exception {
        new MYTLoadConfigJob().execute(mContext, null, MYTTestServer.HANDLER, MYTTestServer.NOT_STOPPED);
    }

    /** Feeds the device a location. */
    private void walkTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the registered location listeners; the idle then runs
        // whatever they post to the main thread.
        shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the downloaded Harbour Walk with auto-play on and the location setting given, lets the
     * monitoring that the start asks for run, then walks into Harbour Gate's fence.
     */
    private MYTTourStop walkToHarbourGate(boolean location, Boolean toursAutoPlay) throws Exception {
        // Fine-location permission is granted before the tour is started and monitoring runs.
        shadowOf(mContext).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MYTTour tour = MYTTestTours.downloadHarbourWalk();
        // A Boolean so the tests can leave the tour's own choice unset with null or turn it off
        // with false.
        tour.mAutoPlayStopAudio = toursAutoPlay;
        MYTTourStop gate = tour.getTourStops().get(0);
        // A 60000 ms clip is still playing when isPlaying is checked right after the walk.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(gate.getAudioFilePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MYTApplicationModel model = MYTApplication.getApplicationModel();
        model.setGlobalAutoPlayStopAudioForGeofence(true);
        model.setGlobalTourGeofencesEnabled(location);
        // Clears the services queued by the download and config load, so the next started service
        // is the one that setCurrentTour asks for.
        shadowOf(mContext).clearStartedServices();

        model.setCurrentTour(tour);
        // setCurrentTour only queues the monitoring service; the next line runs the job directly
        // instead of starting the service.
        assertEquals(MYTGeoFenceUtil.MonitorGeofencesIntentService.class.getName(), shadowOf(mContext).getNextStartedService().getComponent().getClassName());
        assertTrue(new MYTMonitorGeofencesJob().execute(mContext, null, MYTTestServer.HANDLER, MYTTestServer.NOT_STOPPED));
        // Longitude 0.0002 degrees east of the stop: about 0.0002 × 111320 m × cos 41°, or roughly
        // 17 m, so the fix lies near the stop but not exactly on its point.
        walkTo(gate.getLatitude(), gate.getLongitude() + 0.0002);
        return MYTApplication.getMediaPlayerMixin().getTourStopPlaying();
    }

    private boolean isTriggered(int id) throws Exception {
        return MYTApplication.getDbHelper().getTable(MYTDbGeoFence.class).queryForId(id).isTriggered();
    }

    @Test
    public void enteringAStoredFenceMarksOnlyItTriggeredAndAReloadKeepsThat() throws Exception {
        MYTTestServer.get();
        shadowOf(mContext).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        loadAppData();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mUpdates.add("broadcast");
            }
        }, new IntentFilter("EVENT_GEOFENCE_UPDATED"));
        // The model sends many property changes, so only those named EVENT_GEOFENCE_UPDATED are
        // recorded.
        MYTApplication.getApplicationModel().registerListener(new JSAOnEventListener<JSAPropertyChangeEvent>() {
            @Override
            public void onEvent(JSAPropertyChangeEvent event) {
                if (event.getPropertyName().equals("EVENT_GEOFENCE_UPDATED")) mUpdates.add("event");
            }
        });

        // No tour is started here, so only the fences stored with the app data are monitored.
        assertTrue(new MYTMonitorGeofencesJob().execute(mContext, null, MYTTestServer.HANDLER, MYTTestServer.NOT_STOPPED));
        // 30 m from the centre of the harbour fence, far from the garden gates.
        walkTo(-41.2855, 174.7790);

        assertTrue(isTriggered(1));
        assertFalse(isTriggered(2));
        // Exactly one broadcast and one model event: the single entry is announced once on each
        // channel, and fence 2 adds nothing.
        assertEquals(2, mUpdates.size());
        assertTrue(mUpdates.contains("broadcast") && mUpdates.contains("event"));

        // Reloading the config must not clear the triggered flag already stored for fence 1.
        loadAppData();
        assertTrue(isTriggered(1));
    }

    @Test
    public void enteringALocatedStopOfTheStartedTourPlaysItsAudio() throws Exception {
        MYTTourStop playing = walkToHarbourGate(true, null);

        // Its fences are the stops with a place: not the quizzes, nor the sub-stops.
        assertEquals(3, MYTApplication.getApplicationModel().getCurrentTourGeofences().size());
        assertEquals("Harbour Gate", playing.getName());
        // Checks the mixin's player itself, not only which stop it reports.
        assertTrue(MYTApplication.getMediaPlayerMixin().getMediaPlayer().isPlaying());
        // Beside it the stored harbour fence is marked as before.
        assertTrue(isTriggered(1));
    }

    @Test
    public void withTheToursAutoPlayChoiceOffEnteringAStopPlaysNothing() throws Exception {
        // Everything else matches the previous test; only the tour's auto-play choice is false,
        // and no stop plays.
        assertNull(walkToHarbourGate(true, false));
    }

    @Test
    public void withTheLocationSettingOffTheToursStopsAreNotFenced() throws Exception {
        // With the location setting off, no stop fence triggers audio, yet the same walk still
        // marks stored fence 1.
        assertNull(walkToHarbourGate(false, null));
        assertTrue(isTriggered(1));
    }
}
