/*
 * Tests the tour download job end to end against the test server. It downloads the Harbour Walk
 * zip, imports the stops, attachments, quiz answers, polylines and tiles into the database and the
 * tour folder, and removes the zip afterwards. The job runs three ways: through the intent
 * service, through the static execute with a stop check, and as an instance built from a bundle. A
 * stopped download leaves a partial zip, and the next run resumes it with a Range request header.
 * Bad responses, a broken archive or no server leave no download state and no zip. setUp loads the
 * test tours and takes the Harbour Walk from the model for each test.
 */
package com.alsanix.android.server.job;

import android.media.MediaMetadataRetriever;

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.MYTTestTours;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.eo.object.MYTTourStopQuizAnswer;
import com.alsanix.android.server.MYTServerRequestUtil;
import com.alsanix.android.util.MYTFileUtil;
import com.alsanix.android.util.MYTTourUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import nz.co.jsalibrary.android.event.JSAOnEventListener;
import nz.co.jsalibrary.android.event.events.JSAPropertyChangeEvent;
import nz.co.jsalibrary.android.service.JSAStoppableProcess;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MYTDownloadTourFileJobTest {

    private final MYTApplicationModel mModel = MYTApplication.getApplicationModel();
    private MYTTour mTour;

    @Before
    public void setUp() throws Exception {
        MYTTestTours.loadTours();
        mTour = mModel.getTour(MYTTestTours.HARBOUR_WALK);
    }

    @Test
    public void downloadsAndImportsTheHarbourWalkThroughTheIntentService() throws Exception {
        File folder = MYTFileUtil.getTourStorageFolder(MYTTestTours.HARBOUR_WALK);
        // Robolectric's media retriever knows no real media, so a duration is registered for
        // gate.mp3's path before the import reads it. This gives the 2063 asserted below.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(new File(folder, "attachments/5012/gate.mp3").getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "2063");
        final List<String> broadcasts = new ArrayList<>();
        // Collects only broadcasts with these two event names, in the order they arrive.
        MYTTestTours.recordBroadcasts(broadcasts, "event_downloading_tour", "event_downloaded_tour");

        MYTServerRequestUtil.DownloadTourFileIntentService.startService(RuntimeEnvironment.getApplication(), mTour);
        // startService alone, before the service runs, already marks the tour as initialising its
        // download.
        assertTrue(mTour.isInitialisingDownload());
        // Runs the started service until event_downloaded_tour has been recorded.
        MYTTestTours.runStartedService(MYTServerRequestUtil.DownloadTourFileIntentService.class, broadcasts, "event_downloaded_tour");

        // Read again from the model, to check what the import stored.
        MYTTour tour = mModel.getTour(MYTTestTours.HARBOUR_WALK);
        assertEquals(Arrays.asList("event_downloading_tour", "event_downloaded_tour"), broadcasts);
        // After a completed download the percentage reads -1, the same value a failed download
        // leaves behind.
        assertEquals(-1, mModel.getDownloadPercentage(tour));
        assertEquals(".png", tour.mTileFileExtension);
        assertEquals(2, tour.mKeypadNumDigits);
        assertEquals(2, tour.getPolylines().size());

        List<MYTTourStop> stops = tour.getTourStops();
        assertEquals(6, stops.size());
        assertEquals(MYTTourStop.PointType.QUIZ_SCORE, stops.get(5).getPointType());
        assertEquals("The Crane", stops.get(1).getSubStops().get(0).getName());
        MYTTourStopAttachment audio = stops.get(0).getTourStopAudio();
        assertEquals(2063, audio.getAudioDuration());
        assertEquals(2, stops.get(0).getTourStopImages().size());
        assertEquals(96, stops.get(0).getTourStopImages().get(0).getWidth());
        // countOf counts every attachment row in the table, not just those of stop 0.
        assertEquals(6, MYTApplication.getDbHelper().getTable(MYTTourStopAttachment.class).countOf());

        List<MYTTourStopQuizAnswer> answers = stops.get(4).getQuizAnswers();
        assertEquals(2, answers.size());
        assertTrue(new File(answers.get(0).getUriForImageResource().substring("file://".length())).isFile());
        assertEquals(4, MYTApplication.getDbHelper().getTable(MYTTourStopQuizAnswer.class).countOf());

        assertTrue(new File(folder, "attachments/5013/boats.mp4").isFile());
        assertTrue(new File(folder, "tiles/15_32292_20516.png").isFile());
        // Both filters find nothing in the folder root, so neither kind of file is left loose
        // there after import.
        assertEquals(0, folder.list(new MYTFileUtil.PointFilenameFilter()).length + folder.list(new MYTFileUtil.AttachmentFilenameFilter()).length);
        // The downloaded zip is deleted once its contents are imported.
        assertFalse(MYTTourUtil.latestTourZipFile(tour).exists());
    }

    @Test
    public void anInterruptedDownloadResumesWithRangeAndCountsTheBytesItHad() throws Exception {
        final AtomicInteger polls = new AtomicInteger();
        // isStopped returns true from its third poll on. Execute gives up partway and returns
        // false, leaving part of the zip on disk.
        assertFalse(MYTDownloadTourFileJob.execute(mTour, new JSAStoppableProcess() {
            @Override
            public boolean isStopped() {
                return polls.incrementAndGet() > 2;
            }
        }));
        long partial = MYTTourUtil.latestTourZipFile(mTour).length();
        // The partial file left on disk is what makes the tour resumable.
        assertTrue(mTour.canResumeDownload());
        final List<Integer> percentages = new ArrayList<>();
        // Records the model's percentage for the tour each time an event_download_percentage event
        // fires, so the tail of the sequence can be checked.
        mModel.registerListener(new JSAOnEventListener<JSAPropertyChangeEvent>() {
            @Override
            public void onEvent(JSAPropertyChangeEvent event) {
                if (event.getPropertyName().equals("event_download_percentage")) {
                    percentages.add(mModel.getDownloadPercentage((MYTTour) event.getValue()));
                }
            }
        });

        assertTrue(MYTDownloadTourFileJob.execute(mTour, MYTTestServer.NOT_STOPPED));

        List<String> requests = MYTTestServer.get().requests;
        // The resume Range starts one byte before the end of what was on disk. For example, a
        // partial file of 1000 bytes gives "bytes=999-".
        assertTrue(requests.get(requests.size() - 1).endsWith(" Range=bytes=" + (partial - 1) + "-"));
        // The last bytes read make 100 % only when the bytes already on disk count.
        assertEquals(Arrays.asList(100, 100, -1), percentages.subList(percentages.size() - 3, percentages.size()));
        // The resumed download was also imported, so all six stops are present.
        assertEquals(6, mModel.getTour(MYTTestTours.HARBOUR_WALK).getTourStops().size());
    }

    private byte[] zip() throws IOException {
        // Fetches the whole archive directly with OkHttp from the tour's download URL, bypassing
        // the job, so tests know its bytes and length.
        return new OkHttpClient().newCall(new Request.Builder().url(MYTTourUtil.getDownloadUrl(mTour)).build()).execute().body().bytes();
    }

    @Test
    public void aWholeArchiveLeftOnDiskIsImportedByAJobBuiltFromTheTour() throws Exception {
        final long length = zip().length;
        final File file = MYTTourUtil.latestTourZipFile(mTour);
        // Stops once the file on disk has reached the archive's full length. The whole zip is then
        // present, yet this execute returns false.
        assertFalse(MYTDownloadTourFileJob.execute(mTour, new JSAStoppableProcess() {
            @Override
            public boolean isStopped() {
                return file.length() == length;
            }
        }));

        // A job instance built from buildBundle's bundle, given the test handler, finishes with
        // the archive already on disk. The six stops below show that the import ran.
        assertTrue(new MYTDownloadTourFileJob().execute(RuntimeEnvironment.getApplication(), MYTDownloadTourFileJob.buildBundle(mTour),
                MYTTestServer.HANDLER, MYTTestServer.NOT_STOPPED));
        assertEquals(6, mModel.getTour(MYTTestTours.HARBOUR_WALK).getTourStops().size());
    }

    @Test
    public void aBadStatusABadContentRangeABrokenArchiveOrNoServerFailsTheDownload() throws Exception {
        byte[] zip = zip();
        // The queued answers are used one per execute, in order. They are a 404, a 206 whose
        // Content-Range has no total, a 206 with no Content-Range, and a plain answer carrying
        // only the first half of the zip.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 0-9").setBody("0123456789"));
        server.enqueue(new MockResponse().setResponseCode(206).setBody("0123456789"));
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip, 0, zip.length / 2)));
        server.start();
        // The old content URL is kept so the finally block can put it back for later tests,
        // whatever the outcome here.
        String contentUrl = System.getProperty("myt.content_url");
        System.setProperty("myt.content_url", "http://127.0.0.1:" + server.getPort());
        try {
            for (int i = 0; i < 4; i++) {
                assertFalse(MYTDownloadTourFileJob.execute(mTour, MYTTestServer.NOT_STOPPED));
            }
            // With the server shut down, the fifth execute can reach no server at all.
            server.shutdown();
            assertFalse(MYTDownloadTourFileJob.execute(mTour, MYTTestServer.NOT_STOPPED));
        } finally {
            System.setProperty("myt.content_url", contentUrl);
        }

        // Every failure path leaves the tour neither downloading, installing nor downloaded, the
        // percentage at -1, and no zip on disk.
        assertFalse(mTour.isDownloading() || mTour.isInstalling() || mTour.isDownloaded());
        assertEquals(-1, mModel.getDownloadPercentage(mTour));
        assertFalse(MYTTourUtil.latestTourZipFile(mTour).exists());
    }
}
