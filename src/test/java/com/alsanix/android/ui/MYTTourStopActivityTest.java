/*
 * Robolectric tests for the tour stop screen of the downloaded Harbour Walk: audio playback and
 * seeking, the transcript dialog, image and panorama galleries, drawer navigation including
 * sub-stops and Back, quizzes with their stored results and shared score, and picking a stop on
 * the stop map. Every test calls start first, which opens the stop screen the way the tour details
 * screen does and keeps it in mActivity for all the helpers. Quiz results are read back from the
 * database by stop id, while asynchronous UI changes are awaited with MYTScreens.waitFor or by
 * idling the main looper.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alsanix.android.MYTTestTours;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MYTTourStopActivityTest {

    /**
     * Set by start and read by every helper, so each test has to call start before anything else.
     */
    private MYTTourStopActivity mActivity;

    /** Opens the downloaded Harbour Walk at a stop, as the tour details screen does. */
    private void start(int stopIndex) throws Exception {
        // A set-up plain activity stands in as the caller, and the intent it started becomes the
        // stop screen's launch intent.
        Activity details = Robolectric.buildActivity(Activity.class).setup().get();
        MYTTourStopActivity.startActivity(details, MYTTestTours.downloadHarbourWalk(), stopIndex);
        mActivity = Robolectric.buildActivity(MYTTourStopActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        // Runs the work queued while the screen was being set up, before any assertions are made.
        idle();
    }

    private static void idle() {
        // Runs the tasks that are due on the main looper, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }


    private String title() {
        return ((TextView) mActivity.findViewById(R.id.tourstop_title_textview)).getText().toString();
    }

    /**
     * Pops the next started intent and reads its gallery mode, giving -1 if that extra is missing.
     * It throws if no activity was started.
     */
    private int nextStartedMode() {
        return shadowOf(mActivity).getNextStartedActivity().getIntExtra(MYTImageGalleryActivity.MODE_EXTRA, -1);
    }

    private View answer(int position) throws Exception {
        final RecyclerView answers = (RecyclerView) mActivity.findViewById(R.id.list);
        // Waits until the adapter is attached and position 1 is bound, which means at least two
        // answers are on screen. A position that is not bound would return null and throw.
        MYTScreens.waitFor(() -> answers.getAdapter() != null && answers.findViewHolderForAdapterPosition(1) != null);
        return answers.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * A Boolean, so that null can mean the quiz is not yet decided. The stop is read fresh from
     * the database on every call.
     */
    private static Boolean quizCorrect(int stopId) throws Exception {
        Dao<MYTTourStop, Integer> stops = MYTApplication.getDbHelper().getTable(MYTTourStop.class);
        return stops.queryForId(stopId).quizAnsweredCorrectly();
    }

    @Test
    public void theFirstStopPlaysAndSeeksItsAudioShowsItsTranscriptAndOpensItsImages() throws Exception {
        start(0);
        assertEquals("Harbour Gate", title());

        MYTTourStopAttachment audio = mActivity.mTourStop.getTourStopAudio();
        // Registers a 60000 ms media file with no preparation delay at the stop audio's path, so
        // that the shadow media player can prepare it and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mActivity.mTourStop.getFilePath(audio)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        mActivity.findViewById(R.id.play_button).performClick();
        MediaPlayer player = MYTApplication.getMediaPlayerMixin().getMediaPlayer();
        assertTrue(player.isPlaying());
        SeekBar seekBar = (SeekBar) mActivity.findViewById(R.id.seekBar);
        // The seek bar listener is called directly as a user change to 30000, half of the 60000 ms
        // length. After idling, the player's position equals 30000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, player.getCurrentPosition());

        mActivity.findViewById(R.id.transcripts_button).performClick();
        idle();
        assertEquals("Welcome to the harbour. The gate opened in 1884.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // The video opens in the gallery at its index; the image synced to the audio, the slideshow.
        TwoWayView images = (TwoWayView) mActivity.findViewById(R.id.tourstop_imagelist);
        // The item at index 1 opens the gallery at index 1, and the item at index 0 opens the
        // slideshow.
        images.performItemClick(images.getChildAt(1), 1, 0);
        Intent gallery = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MYTImageGalleryActivity.MODE_GALLERY, gallery.getIntExtra(MYTImageGalleryActivity.MODE_EXTRA, -1));
        assertEquals(1, gallery.getIntExtra(MYTImageGalleryActivity.INDEX_EXTRA, -1));
        images.performItemClick(images.getChildAt(0), 0, 0);
        assertEquals(MYTImageGalleryActivity.MODE_SLIDESHOW, nextStartedMode());
    }

    @Test
    public void theDrawerGoesToTheNextStopWhoseSectionsListItsSubStopsIntoOneAndOnToThePanorama() throws Exception {
        start(0);
        // On phones the drawer's first row leads back to the tour details.
        ListView stops = (ListView) mActivity.findViewById(R.id.tourstop_navigation_listview);
        // Row 0 of the drawer leads back to the tour details, so stop 0 sits at row 1 and that row
        // starts out checked.
        assertEquals(1, stops.getCheckedItemPosition());

        shadowOf(stops).performItemClick(2);
        idle();
        assertEquals("Old Wharf", title());
        assertEquals(2, stops.getCheckedItemPosition());
        TextView body = (TextView) mActivity.findViewById(R.id.tourstop_body_textview);
        ((Spanned) body.getText()).getSpans(0, body.length(), ClickableSpan.class)[0].onClick(body);
        // Clicking the first link in the body starts the link-viewing screen, and the URL is
        // passed in its "link_extra" string.
        Intent link = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MYTViewLinkActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("https://example.org/wharf", link.getStringExtra("link_extra"));

        // Its sections list its sub-stops, the Bollard without an image.
        assertEquals(Arrays.asList("The Crane", "The Bollard"), MYTScreens.texts(mActivity.findViewById(R.id.tourstop_listview)));

        // The Crane is listed under its parent; Back returns to the parent.
        shadowOf(stops).performItemClick(3);
        idle();
        assertEquals("The Crane", title());
        // A sub-stop leaves its parent's row, row 2, checked, and Back returns to Old Wharf
        // instead of leaving the screen.
        assertEquals(2, stops.getCheckedItemPosition());
        mActivity.onBackPressed();
        idle();
        assertEquals("Old Wharf", title());

        shadowOf(stops).performItemClick(5);
        idle();
        assertEquals("Harbour View", title());
        TwoWayView images = (TwoWayView) mActivity.findViewById(R.id.tourstop_imagelist);
        // On Harbour View, the first image opens in panorama mode.
        images.performItemClick(images.getChildAt(0), 0, 0);
        assertEquals(MYTImageGalleryActivity.MODE_PANORAMA, nextStartedMode());
    }

    @Test
    public void quizAnswersDecideTheQuestionsAndTheScoreIsShared() throws Exception {
        start(3);
        // Two attempts: a wrong pick leaves the question open, the right one then decides it.
        answer(1).performClick();
        // The first quiz stop is index 3, with id 1015. A wrong pick disables that answer, and the
        // stored result stays null because the question is still open.
        MYTScreens.waitFor(() -> !answer(1).isEnabled());
        assertNull(quizCorrect(1015));
        answer(0).performClick();
        MYTScreens.waitFor(() -> Boolean.TRUE.equals(quizCorrect(1015)));

        // One attempt: a wrong picture decides it as wrong and reveals the right one.
        mActivity.goToStop(4);
        // goToStop changes the stop, and idling lets the new stop's answers bind before one of
        // them is picked.
        idle();
        answer(1).performClick();
        // On this one-attempt picture quiz, a wrong pick reveals the right answer's overlay at
        // position 0, and stop 1016 is stored as incorrect.
        MYTScreens.waitFor(() -> answer(0).findViewById(R.id.quiz_overlay).getVisibility() == View.VISIBLE);
        assertFalse(quizCorrect(1016));

        mActivity.goToStop(5);
        idle();
        final View share = mActivity.findViewById(R.id.share_button);
        // The share button becomes enabled only after the score has loaded.
        MYTScreens.waitFor(share::isEnabled);
        assertEquals("Harbour Walk", ((TextView) mActivity.findViewById(R.id.tour_title_textview)).getText().toString());
        // The score text is read by reflection from the progress view's mText field. With 1015
        // right and 1016 wrong, one quiz of two is correct, which gives "50%" and "1 of 2".
        assertEquals("50%\n1 of 2", ReflectionHelpers.getField(mActivity.findViewById(R.id.quiz_score_progressbar), "mText").toString());
        share.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Ann");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda store the intent it finds, because a lambda can only
        // use effectively final locals.
        final Intent[] chooser = new Intent[1];
        MYTScreens.waitFor(() -> (chooser[0] = shadowOf(mActivity).getNextStartedActivity()) != null);
        // The chooser wraps the actual send intent in EXTRA_INTENT, and that send intent's text
        // holds the quiz result link for this tour and stop.
        Intent sent = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://share.example/viewer/apps/1/tours/7/points/2017/quiz_result?results="));
    }

    @Test
    public void theStopMapShowsTheStopsAndTheStopPickedThereIsShown() throws Exception {
        start(0);
        shadowOf(mActivity).clickMenuItem(R.id.menu_map);
        // The map is started for a result, so the stop picked there can come back to the stop
        // screen through the request code.
        ShadowActivity.IntentForResult forResult = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(MYTTourStopMapActivity.SHOW_POINT_ON_MAP_REQUEST_CODE, forResult.requestCode);
        MYTTourStopMapActivity mapActivity = Robolectric.buildActivity(MYTTourStopMapActivity.class, forResult.intent).setup().get();
        idle();
        final List<GoogleMap> maps = new ArrayList<>();
        ((MapView) mapActivity.getSupportFragmentManager().findFragmentById(R.id.fragment).getView()).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                maps.add(googleMap);
            }
        });
        // Idling delivers the getMapAsync callback, which puts the map into maps.
        idle();

        // The quiz stops have no place; the map shows the tour's own tiles, centred on the current stop.
        GoogleMap map = maps.get(0);
        List<String> names = new ArrayList<>();
        Marker harbourView = null;
        for (Marker marker : map.getMarkers()) {
            names.add(marker.getTitle());
            harbourView = marker.getTitle().equals("Harbour View") ? marker : harbourView;
        }
        // Only the three stops that have places get markers, and the quiz stops are left out. The
        // map also draws two polylines.
        assertEquals(Arrays.asList("Harbour Gate", "Old Wharf", "Harbour View"), names);
        assertEquals(2, map.getPolylines().size());
        // MAP_TYPE_NONE means no base map is drawn, and the camera is centred on the stop given in
        // the intent.
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
        assertEquals(new LatLng(-41.2858, 174.7790), map.getCameraPosition().target);

        map.clickMarker(harbourView);
        // Clicking the marker's info window finishes the map with RESULT_OK and the stop index, 2
        // for Harbour View.
        map.clickInfoWindow(harbourView);
        assertTrue(mapActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mapActivity).getResultCode());
        Intent result = shadowOf(mapActivity).getResultIntent();
        assertEquals(2, result.getIntExtra(MYTTourStopMapActivity.GO_TO_STOP_EXTRA, -1));
        // Delivering that result back to the stop screen makes it go to stop 2.
        shadowOf(mActivity).receiveResult(forResult.intent, Activity.RESULT_OK, result);
        idle();
        assertEquals("Harbour View", title());
    }
}
