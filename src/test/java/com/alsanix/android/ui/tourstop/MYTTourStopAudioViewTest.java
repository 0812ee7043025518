/*
 * Robolectric tests for the tour stop audio view, driven by the media mixin the application hands
 * out. setUp reads a stop and its audio attachment from XML and stores both in the app database.
 * It gives the attachment a 125000 ms duration, registers a clip of the same length at the stop's
 * file path with the shadow player, then binds the view to the stop and the mixin to the view. The
 * tests move playback forward by idling the main looper through the play helper.
 */
package com.alsanix.android.ui.tourstop;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.ui.widgets.MYTMediaMixin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.simpleframework.xml.core.Persister;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MYTTourStopAudioViewTest {

    private MYTTourStopAudioView mView;
    private MYTMediaMixin mMixin;
    private MediaPlayer mPlayer;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Persister persister = new Persister();
        MYTTourStop stop = persister.read(MYTTourStop.class, "<point><id>5</id><name>Ferry</name></point>");
        stop.setTourVersionGroupId(7);
        MYTApplication.getDbHelper().getTable(MYTTourStop.class).create(stop);
        MYTTourStopAttachment audio = persister.read(MYTTourStopAttachment.class,
                "<attachment><id>9</id><point-id>5</point-id><type>audio</type><filename>ferry.mp3</filename></attachment>");
        // 125000 ms is 2:05, the same length as the clip registered below, which the view shows as
        // time remaining before anything plays.
        audio.setAudioDuration(125000);
        MYTApplication.getDbHelper().getTable(MYTTourStopAttachment.class).create(audio);
        // MediaInfo(125000, 0) gives no prepare delay, so a tap starts playback without idling the
        // looper first.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stop.getFilePath(audio)), new ShadowMediaPlayer.MediaInfo(125000, 0));

        mView = new MYTTourStopAudioView(context);
        mView.setAudioData(stop);
        mMixin = MYTApplication.getMediaPlayerMixin();
        mMixin.setAudioView(mView);
        mPlayer = mMixin.getMediaPlayer();
    }

    private String text(int id) {
        return ((TextView) mView.findViewById(id)).getText().toString();
    }

    /**
     * Idling the main looper for millis also moves the shadow player's position forward, as the
     * 60000 ms step that shows 1:00 proves.
     */
    private void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsSeeksAndPausesTheStopAudio() {
        // Before any tap the whole 125 s remains, shown as -2:05, and the seek bar stays disabled
        // until audio is loaded.
        assertEquals("-2:05", text(R.id.time_remaining_textview));
        assertFalse(mView.getSeekBar().isEnabled());

        mView.findViewById(R.id.play_button).performClick();
        assertTrue(mPlayer.isPlaying());
        assertEquals(5, mMixin.getTourStopPlaying().getId());
        // After 60 s, 1:00 has elapsed and 125 - 60 = 65 s, shown as -1:05, remain.
        play(60000);
        assertEquals("1:00", text(R.id.time_elapsed_textview));
        assertEquals("-1:05", text(R.id.time_remaining_textview));

        SeekBar seekBar = mView.getSeekBar();
        assertTrue(seekBar.isEnabled());
        // Calls the listener directly as a user drag to 100000 ms (fromUser true); play(0) runs
        // whatever is pending on the main looper before the position and the 1:40 label are read.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 100000, true);
        play(0);
        assertEquals(100000, mPlayer.getCurrentPosition());
        assertEquals("1:40", text(R.id.time_elapsed_textview));

        // Auto-play of the same audio leaves it playing; the user's tap pauses it.
        mMixin.playPausePressed(mView, false);
        assertTrue(mPlayer.isPlaying());
        mView.findViewById(R.id.play_button).performClick();
        assertFalse(mPlayer.isPlaying());
        assertEquals(mView.getContext().getString(R.string.play_audio), mView.findViewById(R.id.play_button).getContentDescription());
    }

    @Test
    public void theEndUnloadsTheAudioAndTellsTickListeners() {
        // Index 0 counts ticks and index 1 completions; an array lets the anonymous listener
        // change them.
        final int[] ticksAndEnds = new int[2];
        mMixin.addTickListener(new MYTMediaMixin.TickListener() {
            @Override
            public void onTick() {
                ticksAndEnds[0]++;
            }

            @Override
            public void onCompleted() {
                ticksAndEnds[1]++;
            }
        });
        mView.findViewById(R.id.play_button).performClick();
        // 130 s is past the end of the 125 s clip, so playback completes within this idle.
        play(130000);

        assertTrue(ticksAndEnds[0] > 0);
        // Exactly one completion, after which the mixin no longer holds the stop, the elapsed time
        // is back at 0:00 and the seek bar is off.
        assertEquals(1, ticksAndEnds[1]);
        assertNull(mMixin.getTourStopPlaying());
        assertEquals("0:00", text(R.id.time_elapsed_textview));
        assertFalse(mView.getSeekBar().isEnabled());
    }
}
