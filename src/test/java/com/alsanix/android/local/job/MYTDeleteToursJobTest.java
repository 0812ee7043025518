/*
 * Checks the delete-tours service end to end. It downloads the Harbour Walk and starts its first
 * stop's audio through the shared media mixin, then runs the service and waits for
 * event_deleted_tour. It then asserts that the tour is no longer downloaded, that the stop,
 * attachment, polyline and quiz answer tables are empty, that the tour's storage folder is gone
 * and that nothing is playing.
 */
package com.alsanix.android.local.job;

import com.alsanix.android.MYTTestTours;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.eo.object.MYTPolyline;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.eo.object.MYTTourStopQuizAnswer;
import com.alsanix.android.ui.tourstop.MYTTourStopAudioView;
import com.alsanix.android.ui.widgets.MYTMediaMixin;
import com.alsanix.android.util.MYTFileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MYTDeleteToursJobTest {

    @Test
    public void deletingADownloadedTourStopsItsAudioAndRemovesItsRowsAndFiles() throws Exception {
        MYTTour tour = MYTTestTours.downloadHarbourWalk();
        MYTTourStop stop = tour.getTourStops().get(0);
        // ShadowMediaPlayer needs media info registered for the audio file's data source before
        // the player uses it; here that is a 2063 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stop.getFilePath(stop.getTourStopAudio())), new ShadowMediaPlayer.MediaInfo(2063, 0));
        MYTTourStopAudioView audioView = new MYTTourStopAudioView(RuntimeEnvironment.getApplication());
        audioView.setAudioData(stop);
        MYTMediaMixin mixin = MYTApplication.getMediaPlayerMixin();
        mixin.playPausePressed(audioView, true);
        // Confirms playback started on stop 1011 before the delete, so the final null check shows
        // that the delete stopped it.
        assertEquals(1011, mixin.getTourStopPlaying().getId());
        File folder = MYTFileUtil.getTourStorageFolder(MYTTestTours.HARBOUR_WALK);
        // The folder must exist beforehand, so the later exists() check proves that the delete
        // removed it.
        assertTrue(folder.isDirectory());
        List<String> broadcasts = new ArrayList<>();
        // The recorder is registered before the service starts, so the broadcast cannot arrive
        // unrecorded.
        MYTTestTours.recordBroadcasts(broadcasts, "event_deleted_tour");

        MYTDatabaseUtil.DeleteToursIntentService.startService(RuntimeEnvironment.getApplication(), new ArrayList<>(Collections.singletonList(tour)));
        MYTTestTours.runStartedService(MYTDatabaseUtil.DeleteToursIntentService.class, broadcasts, "event_deleted_tour");

        assertFalse(MYTApplication.getApplicationModel().getTour(MYTTestTours.HARBOUR_WALK).isDownloaded());
        // Whole tables are counted, not just this tour's rows; this holds because the Harbour Walk
        // is the only tour downloaded in this test.
        for (Class<?> table : new Class<?>[] {MYTTourStop.class, MYTTourStopAttachment.class, MYTPolyline.class, MYTTourStopQuizAnswer.class}) {
            assertEquals(0, MYTApplication.getDbHelper().getTable(table).countOf());
        }
        assertFalse(folder.exists());
        assertNull(mixin.getTourStopPlaying());
    }
}
