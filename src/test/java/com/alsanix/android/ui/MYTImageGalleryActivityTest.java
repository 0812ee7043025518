/*
 * Drives the image gallery screen for four uses: tour stop images, collection item media, an
 * audio-synced slideshow and a panorama. Each use is started through the screen's own static
 * intent builders from a plain caller activity. Before each test the downloaded Harbour Walk stops
 * and their storage folder are read. Each test builds the gallery from the returned intent and
 * checks the pager page, the video or web view source, or whether the screen finishes. Timed
 * behaviour is advanced by idling the main looper for set durations instead of sleeping.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.alsanix.android.MYTTestTours;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.ui.widgets.MYTImagePager;
import com.alsanix.android.util.MYTFileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MYTImageGalleryActivityTest {

    /**
     * The caller is only built, not set up. It serves only as the context for the start methods,
     * whose returned intents are then built into the gallery directly.
     */
    private final Activity mCaller = Robolectric.buildActivity(Activity.class).get();
    private List<MYTTourStop> mStops;
    private File mFolder;

    @Before
    public void setUp() throws Exception {
        // The tour is downloaded before every test, so each test starts with the stops' attachment
        // files in the tour folder; stop 0 has images and a local video, stop 2 a panorama.
        mStops = MYTTestTours.downloadHarbourWalk().getTourStops();
        mFolder = MYTFileUtil.getTourStorageFolder(MYTTestTours.HARBOUR_WALK);
    }

    private MYTImageGalleryActivity start(Intent intent) {
        return Robolectric.buildActivity(MYTImageGalleryActivity.class, intent).setup().get();
    }

    /**
     * Runs main-looper tasks due within the given time; with 0 it runs only tasks already due,
     * such as those a click posted.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Flushes the tasks the click posted before the video view is read, so its source and state
     * are set when the caller checks them.
     */
    private ShadowVideoView tapVideoButton(Activity activity) {
        activity.findViewById(R.id.video_imageview).performClick();
        idle(0);
        return shadowOf((VideoView) activity.findViewById(R.id.videoView));
    }

    @Test
    public void stopImagesOpenAtTheTappedOneAndItsLocalVideoPlays() {
        // Page index 1 is passed as the tapped image, so the pager must open there, not on the
        // first page.
        MYTImageGalleryActivity activity = start(MYTImageGalleryActivity.startActivity(mCaller, mStops.get(0), 1));
        assertEquals(1, ((MYTImagePager) activity.findViewById(R.id.photo_pager)).getCurrentItem());

        // The video plays from where MYTVideoFragment keeps attachment 5013.
        ShadowVideoView video = tapVideoButton(activity);
        assertEquals(new File(mFolder, "attachments/5013/boats.mp4").getAbsolutePath(), video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // Back is expected to leave the video and show the pager again; only the home menu item
        // then finishes the screen.
        activity.onBackPressed();
        assertTrue(activity.findViewById(R.id.photo_pager).isShown());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePagerShowsNewPagesForOtherImages() {
        MYTImageGalleryActivity activity = start(MYTImageGalleryActivity.startActivity(mCaller, mStops.get(0), 0));
        ViewGroup pages = (ViewGroup) activity.findViewById(R.id.photo_viewpager);
        // Keeps the page view shown for the first stop, so the test can check it is detached once
        // the pager gets another stop's images.
        View gatePage = pages.getChildAt(0);

        MYTTourStop wharf = mStops.get(1);
        ((MYTImagePager) activity.findViewById(R.id.photo_pager)).setPhotos(new ArrayList<>(wharf.getTourStopImages()), 0, wharf);
        idle(0);
        // The old page has no parent and only one page is left, so setPhotos drops the earlier
        // pages rather than keeping them beside the new ones.
        assertNull(gatePage.getParent());
        assertEquals(1, pages.getChildCount());
    }

    @Test
    public void collectionItemImagesOpenAtTheTappedOneAndItsVideoStreams() throws Exception {
        // The item is parsed from JSON shaped like server data: the first media object is an
        // image, the second a video with a separate browse image.
        MYTDbCollectionItem item = MYTApplication.getJsonMapper().readValue("{\"id\":101,\"media_objects\":["
                + "{\"url\":\"http://127.0.0.1/a.png\",\"gallery_browse_url\":\"http://127.0.0.1/a.png\"},"
                + "{\"url\":\"http://127.0.0.1/b.mp4\",\"is_video\":true,\"gallery_browse_url\":\"http://127.0.0.1/b.png\"}]}", MYTDbCollectionItem.class);
        MYTImageGalleryActivity activity = start(MYTImageGalleryActivity.startActivity(mCaller, item, 1));
        assertEquals(1, ((MYTImagePager) activity.findViewById(R.id.photo_pager)).getCurrentItem());

        // For a collection item the video is set by URI, not by file path, and the URI is the
        // media object's url, not its gallery browse image.
        assertEquals("http://127.0.0.1/b.mp4", tapVideoButton(activity).getVideoURIString());
    }

    @Test
    public void slideshowShowsTheSlideTheAudioHasReachedAndEndsWithIt() throws Exception {
        MYTTourStop gate = mStops.get(0);
        // Stores one more image attachment with a slideshow sync start time of 1, so the slideshow
        // has a second slide that the audio reaches part way through.
        MYTApplication.getDbHelper().getTable(MYTTourStopAttachment.class).create(new Persister().read(MYTTourStopAttachment.class,
                "<attachment><id>5019</id><point-id>1011</point-id><type>image</type><position>4</position><filename>wharf.png</filename>"
                        + "<slideshow-sync-start-time>1</slideshow-sync-start-time></attachment>"));
        // The shadow media player is told the stop audio lasts 2063 ms with no preparation delay,
        // so playback ends on a known schedule.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(gate.getFilePath(gate.getTourStopAudio())), new ShadowMediaPlayer.MediaInfo(2063, 0));
        MYTImageGalleryActivity activity = start(MYTImageGalleryActivity.startSlideshow(mCaller, gate));
        MYTImagePager pager = (MYTImagePager) activity.findViewById(R.id.photo_pager);

        activity.findViewById(R.id.play_button).performClick();
        // At 600 ms the audio has not reached the second slide's sync time, so the first slide
        // shows; by 1200 ms it has passed, so the second shows; by 2200 ms the 2063 ms audio has
        // ended and the screen finishes.
        idle(600);
        assertEquals(0, pager.getCurrentItem());
        idle(600);
        assertEquals(1, pager.getCurrentItem());
        idle(1000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void panoramaLoadsTheStopsImageFromTheTourFolder() {
        MYTImageGalleryActivity activity = start(MYTImageGalleryActivity.startPanorama(mCaller, mStops.get(2)));

        // The web view gets a file URL built from the tour folder and the attachment's path, so
        // the panorama is read from the downloaded files.
        assertEquals("file://" + new File(mFolder, "attachments/5016/panorama.png").getPath(), shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
