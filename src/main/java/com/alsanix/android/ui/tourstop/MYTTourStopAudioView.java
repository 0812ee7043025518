/*
 * Shows the playback bar for a tour stop's audio: a play/pause button, a transcript button,
 * elapsed and remaining time labels, and a seek bar. setAudioData binds a stop and hides the whole
 * bar when the stop has no audio. Play clicks reach the media mixin only after setMediaMixin has
 * been called and a stop with audio has been set. The mixin side then drives the display through
 * setPlaying and updateView, which reads duration and position from the mixin's media player.
 * resetView restores the idle display from the attachment's stored duration, and every time label
 * also gets a spoken description built from plural resources.
 */
package com.alsanix.android.ui.tourstop;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.ui.MYTTourStopActivity;
import com.alsanix.android.ui.widgets.MYTMediaMixin;
import com.alsanix.android.ui.widgets.MYTSeekBar;
import com.alsanix.android.util.MYTColorPalette;

import java.util.concurrent.TimeUnit;

/**
 * Bar holding the audio controls of a tour stop.
 * Relies upon an {@link MYTMediaMixin} for control and callback purposes (set with
 * {@link #setMediaMixin(MYTMediaMixin)}).
 */
public class MYTTourStopAudioView extends LinearLayout implements MYTTourStopAudioTrack
{
    //region Fields

    private MYTTourStop mTourStop;

    private TextView mTimeElapsedTextView;
    private TextView mTimeRemainingTextView;
    private MYTSeekBar mSeekBar;
    private ImageView mPlayButton;
    private ImageView mTranscriptsButton;
    private LinearLayout mParentContainer;
    /**
     * Once hideTranscriptButton sets this flag, later setAudioData calls keep the transcript
     * button hidden whatever the stop offers.
     */
    private boolean mHideTranscriptButton;

    private MYTMediaMixin mMediaMixin;

    /**
     * This becomes true the first time a stop with audio is set and is not cleared anywhere in
     * this class; until then the play button ignores clicks.
     */
    private boolean mAudioDataSet;

    private MYTTourStopAttachment mAudioAttachment;

    //endregion


    //region Constructors

    public MYTTourStopAudioView(final Context context)
    {
        this(context, null);
    }


    public MYTTourStopAudioView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        setup(context);
    }


    private void setup(final Context context)
    {
        setOrientation(HORIZONTAL);

        // The layout is inflated into this view, so the findViewById calls below search its new
        // children.
        LayoutInflater.from(context).inflate(R.layout.tourstop_audio_view, this);

        mPlayButton = (ImageView) findViewById(R.id.play_button);
        mTranscriptsButton = (ImageView) findViewById(R.id.transcripts_button);
        mTimeElapsedTextView = (TextView) findViewById(R.id.time_elapsed_textview);
        mTimeRemainingTextView = (TextView) findViewById(R.id.time_remaining_textview);
        mSeekBar = (MYTSeekBar) findViewById(R.id.seekBar);
        mParentContainer = (LinearLayout) findViewById(R.id.parent_container);

        mPlayButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // The view passes itself as the track whose playback should toggle.
                if (mMediaMixin != null && mAudioDataSet) {
                    mMediaMixin.playPausePressed(MYTTourStopAudioView.this, true);
                }
            }
        });

        mTranscriptsButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Open transcript.
                final Context context = getContext();
                // The transcript opens only when the view's context is a MYTTourStopActivity
                // itself; in any other context the click does nothing.
                if (context instanceof MYTTourStopActivity) {
                    ((MYTTourStopActivity) context).showAudioTranscript();
                }
            }
        });
    }

    //endregion


    //region Interface

    public void setAudioData(@NonNull final MYTTourStop tourStop)
    {
        mTourStop = tourStop;
        mAudioAttachment = tourStop.getTourStopAudio();
        // The stop and attachment fields are replaced even when there is no audio, so the getters
        // always reflect the most recent stop.
        if (mAudioAttachment == null) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
            resetView();

            mAudioDataSet = true;
        }

        // Transcript visibility is decided here whether or not the stop has audio.
        mTranscriptsButton.setVisibility((!mHideTranscriptButton && tourStop.hasAudioTranscript()) ? VISIBLE : GONE);
    }

    public void hideTranscriptButton()
    {
        mHideTranscriptButton = true;
        mTranscriptsButton.setVisibility(GONE);
    }

    public void setMediaMixin(@NonNull final MYTMediaMixin mediaMixin)
    {
        mMediaMixin = mediaMixin;
    }


    @NonNull
    public SeekBar getSeekBar()
    {
        return mSeekBar;
    }


    public void setPlaying(final boolean isPlaying)
    {
        // The icon and its accessibility description are swapped together, so screen readers
        // announce the action the button will take.
        mPlayButton.setImageResource(isPlaying ? R.drawable.ic_audio_pause_new : R.drawable.ic_audio_play_new);
        mPlayButton.setContentDescription(getContext().getString(isPlaying? R.string.pause_audio:R.string.play_audio));
    }


    public void updateView(@Nullable final Integer position)
    {
        // This assumes setMediaMixin has been called. A non-null position overrides the player's
        // own, for example while the user drags the seek bar. With a duration of 185000 ms and a
        // position of 65000 ms, the labels read "1:05" and "-2:00".
        final int duration = mMediaMixin.getMediaPlayer().getDuration();
        final int currentPosition = position != null ? position : mMediaMixin.getMediaPlayer().getCurrentPosition();

        final String ellapsedTime = formatTime(currentPosition);
        mTimeElapsedTextView.setText(ellapsedTime);
        mTimeElapsedTextView.setContentDescription(createContentDescriptionForTimePlayed(currentPosition));

        final String remainingTime = "-" + formatTime(duration - currentPosition);
        mTimeRemainingTextView.setText(remainingTime);
        mTimeRemainingTextView.setContentDescription(createContentDescriptionForTimeRemaining(duration - currentPosition));
    }


    public void resetView()
    {
        if (mAudioAttachment != null) {
            // The duration comes from the attachment rather than the player, so the bar can show
            // the full length before any playback starts. For a 185000 ms clip it shows "0:00" and
            // "-3:05".
            final int dur = mAudioAttachment.getAudioDuration();

            final String remainingTime = "-" + formatTime(dur);
            mTimeRemainingTextView.setText(remainingTime);
            mTimeRemainingTextView.setContentDescription(createContentDescriptionForTimeRemaining(dur));

            final String elapsedTime = "0:00";
            mTimeElapsedTextView.setText(elapsedTime);
            mTimeElapsedTextView.setContentDescription(createContentDescriptionForTimePlayed(0));

            mSeekBar.setProgress(0);
            // The seek bar starts at zero and disabled, and this class never enables it again.
            mSeekBar.setEnabled(false);

            mPlayButton.setImageResource(R.drawable.ic_audio_play_new);
        }
    }


    public void setColors()
    {
        // Unlike the sections adapter, this method has no null fallback for the palette.
        final MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);

        mParentContainer.setBackgroundDrawable(colorPalette.getAudioViewBackground());
        mTimeElapsedTextView.setTextColor(colorPalette.getForegroundColor());
        mTimeRemainingTextView.setTextColor(colorPalette.getForegroundColor());

        // Adjust icons on the Audio view
        mPlayButton.setColorFilter(colorPalette.getForegroundColor());
        mTranscriptsButton.setColorFilter(colorPalette.getForegroundColor());
        mPlayButton.setBackgroundDrawable(colorPalette.getImageViewForegroundSelector());
        mTranscriptsButton.setBackgroundDrawable(colorPalette.getImageViewForegroundSelector());

        // Adjust Seek Bar themed colors
        if (mSeekBar.getProgressDrawable() instanceof LayerDrawable) {
            final Drawable d= ((LayerDrawable) mSeekBar.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress);
            if (d != null) {
                d.setColorFilter(colorPalette.getForegroundColor(), PorterDuff.Mode.SRC_IN);
            }
        }
        mSeekBar.getSeekBarThumb().setColorFilter(colorPalette.getForegroundColor(), PorterDuff.Mode.SRC_IN);
    }


    @Override
    @Nullable
    public String getAudioFilePath()
    {
        // The path is resolved through the stored stop and attachment, so it depends on
        // setAudioData having been called first.
        return mTourStop.getFilePath(mAudioAttachment);
    }


    @Override
    @Nullable
    public MYTTourStopAttachment getAudioAttachment()
    {
        return mAudioAttachment;
    }


    @Override
    @NonNull
    public MYTTourStop getTourStop()
    {
        return mTourStop;
    }

    //endregion


    //region Helpers

    @NonNull
    private static String formatTime(final int time)
    {
        // Seconds are the whole seconds left after taking out full minutes, and minutes are not
        // wrapped into hours. For 65000 ms this gives 1 minute and 5 seconds; for 3725000 ms it
        // gives 62 minutes and 5 seconds.
        final long minutes = TimeUnit.MILLISECONDS.toMinutes(time);
        final long seconds = TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time));

        final String formatString;
        // Seconds below ten are zero-padded by hand, so 5 seconds shows as "1:05" rather than
        // "1:5".
        if (seconds < 10) {
            formatString = "%d:0%d";
        } else {
            formatString = "%d:%d";
        }

        return String.format(formatString, minutes, seconds);
    }

    /**
     * Returns a String describing the time already played.
     */
    @NonNull private String createContentDescriptionForTimePlayed(final int time) {
        final int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(time);
        final int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));

        // The minutes and seconds are split exactly as in formatTime. Each count picks its plural
        // form, and the two strings are joined with no separator before being placed into the
        // "played" template.
        final String minutesString = getContext().getResources().getQuantityString(R.plurals.d_minutes_accessibility, minutes, minutes);
        final String secondsString = getContext().getResources().getQuantityString(R.plurals.d_seconds_accessibility, seconds, seconds);

        return getContext().getString(R.string.s_played, minutesString + secondsString);
    }

    /**
     * Returns a String describing the time remaining.
     */
    @NonNull private String createContentDescriptionForTimeRemaining(final int time) {
        // This uses the same minute and second split and plural lookup as the played description,
        // but fills the "remaining" template instead.
        final int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(time);
        final int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));

        final String minutesString = getContext().getResources().getQuantityString(R.plurals.d_minutes_accessibility, minutes, minutes);
        final String secondsString = getContext().getResources().getQuantityString(R.plurals.d_seconds_accessibility, seconds, seconds);

        return getContext().getString(R.string.s_remaining, minutesString + secondsString);
    }

    //endregion
}
