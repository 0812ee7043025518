/*
 * Checks under Robolectric that a tour details audio view streams the tour's audio_url through a
 * MYTTourDetailsMediaMixin and pauses it again. The tour is read from JSON, and the shadow media
 * player is given its URL as a 90-second clip with a 500 ms prepare delay. So the first tap leaves
 * the play button disabled until the main looper is idled. After that, playback runs and the
 * button and seek bar are enabled, and a second tap pauses.
 */
package com.alsanix.android.ui.tourstop;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.ui.widgets.MYTTourDetailsMediaMixin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MYTTourDetailsAudioViewTest {

    @Test
    public void streamsTheTourAudioWithThePlayButtonOffWhilePreparing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MYTTour tour = MYTApplication.getJsonMapper().readValue("{\"id\":103,\"audio_url\":\"http://127.0.0.1/intro.mp3\"}", MYTTour.class);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tour.getAudioUrl()), new ShadowMediaPlayer.MediaInfo(90000, 500));
        MYTTourDetailsAudioView view = new MYTTourDetailsAudioView(context);
        view.setAudioData(tour);
        MYTTourDetailsMediaMixin mixin = new MYTTourDetailsMediaMixin();
        view.setMediaMixin(mixin);
        View playButton = view.findViewById(R.id.play_button);

        playButton.performClick();
        assertFalse(playButton.isEnabled());
        // One second is past the 500 ms prepare delay, so preparation has finished before the
        // asserts that follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(playButton.isEnabled());
        assertTrue(mixin.isPlaying());
        assertTrue(view.getSeekBar().isEnabled());

        playButton.performClick();
        assertFalse(mixin.isPlaying());
    }
}
