/*
 * A horizontal audio bar for one tour, with a play/pause button, elapsed and remaining time labels
 * and a seek bar. setAudioData takes the tour's audio URL, hides the whole view when the URL is
 * empty and otherwise resets the labels to zero. setMediaMixin supplies the mixin that owns the
 * media player. Play presses are forwarded to the mixin only after both have been set, and a press
 * that would start playback is refused with a toast while offline. setPlaying,
 * setPlayButtonEnabled and updateView refresh the display from playback state, and times are shown
 * as m:ss with spoken descriptions for accessibility.
 */
package com.alsanix.android.ui.tourstop;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.ui.widgets.MYTSeekBar;
import com.alsanix.android.ui.widgets.MYTTourDetailsMediaMixin;
import com.alsanix.android.util.MYTColorPalette;

import java.util.concurrent.TimeUnit;

import nz.co.jsalibrary.android.util.JSANetworkUtil;

/**
 * UI component to handle displaying and playing audio for the {@link com.alsanix.android.eo.object.MYTTour} linked in the
 * {@link com.alsanix.android.ui.widgets.MYTTourDetailsMediaMixin}, if applicable.
 */
public class MYTTourDetailsAudioView extends LinearLayout implements MYTTourDetailsAudioTrack {

  private LinearLayout mParentContainer;
  private MYTSeekBar mSeekBar;
  private TextView mTimeElapsedTextView;
  private TextView mTimeRemainingTextView;
  private ImageView mPlayButton;

  private String mAudioUrl;
  private MYTTour mTour;

  private MYTTourDetailsMediaMixin mMediaMixin;

  /**
   * Set by setAudioData when a non-empty URL arrives; play presses are ignored until then.
   */
  private boolean mAudioDataSet;

  public MYTTourDetailsAudioView(Context context) {
    this(context, null);
  }

  public MYTTourDetailsAudioView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setup(context);
  }

  private void setup(Context context) {
    this.setOrientation(LinearLayout.HORIZONTAL);
    LayoutInflater inflater = LayoutInflater.from(context);
    // Passing this as the root attaches the layout's children directly to this LinearLayout, which
    // is why the findViewById calls below find them.
    inflater.inflate(R.layout.tour_details_audio_view, this);

    mPlayButton = (ImageView) findViewById(R.id.play_button);
    mTimeElapsedTextView = (TextView) findViewById(R.id.time_elapsed_textview);
    mTimeRemainingTextView = (TextView) findViewById(R.id.time_remaining_textview);
    mSeekBar = (MYTSeekBar) findViewById(R.id.seekBar);
    mParentContainer = (LinearLayout) findViewById(R.id.parent_container);

    mPlayButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {

        // only react once a media mixin and audio data have been set
        if (mMediaMixin != null && mAudioDataSet) {

          boolean isPlaying = mMediaMixin.isPlaying();

          // The network is checked only when starting playback, so pausing works offline.
          if (!isPlaying && !JSANetworkUtil.isNetworkConnected(getContext())) {
            Toast.makeText(getContext(), getContext().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
          } else {
            // Hands this view to the mixin as the track to play or pause.
            mMediaMixin.playPausePressed(MYTTourDetailsAudioView.this, true);
          }
        }
      }
    });
  }

  public void setAudioData(@NonNull MYTTour tour) {
    mTour = tour;
    mAudioUrl = tour.getAudioUrl();

    // TextUtils.isEmpty treats both null and "" as missing, so a tour without audio hides the
    // whole bar.
    if (TextUtils.isEmpty(mAudioUrl)) {
      setVisibility(GONE);
    } else {
      setVisibility(VISIBLE);
      // This has to follow the assignment of mAudioUrl, because resetView does nothing while the
      // URL is null.
      resetView();

      mAudioDataSet = true;
    }
  }

  public void setMediaMixin(@NonNull MYTTourDetailsMediaMixin mix) {
    mMediaMixin = mix;
  }

  @NonNull
  public SeekBar getSeekBar() {
    return mSeekBar;
  }

  public void setPlaying(boolean playing) {
    mPlayButton.setImageResource(playing ? R.drawable.ic_audio_pause_new : R.drawable.ic_audio_play_new);
    mPlayButton.setContentDescription(getContext().getString(playing ? R.string.pause_audio : R.string.play_audio));
  }

  public void setPlayButtonEnabled(boolean enabled) {
    mPlayButton.setEnabled(enabled);
  }

  @Override
  @Nullable
  public String getAudioUrl() {
    return mAudioUrl;
  }

  @Override
  @NonNull
  public MYTTour getTour() {
    return mTour;
  }

  /**
   * Needs setMediaMixin to have been called first, since the player is read through mMediaMixin. A
   * non-null positionMs replaces the player's own position. With a duration of 185000 and a
   * position of 62000, the labels show "1:02" and "-2:03".
   */
  public void updateView(@Nullable Integer positionMs) {
    int duration = mMediaMixin.getMediaPlayer().getDuration();
    int currentPosition = mMediaMixin.getMediaPlayer().getCurrentPosition();

    if (positionMs != null) {
      currentPosition = positionMs;
    }

    String stringTrackPosition = formatTime(currentPosition);
    mTimeElapsedTextView.setText(stringTrackPosition);
    mTimeElapsedTextView.setContentDescription(createContentDescriptionForTimePlayed(currentPosition));

    String stringTimeRemaining = "-" + formatTime(duration - currentPosition);
    mTimeRemainingTextView.setText(stringTimeRemaining);
    mTimeRemainingTextView.setContentDescription(createContentDescriptionForTimeRemaining(duration - currentPosition));
  }

  public void resetView() {
    // Nothing is reset while no URL is set. Otherwise the labels go to zero, the seek bar is
    // cleared and disabled, and the play icon is restored.
    if (mAudioUrl != null) {
      String stringTimeRemaining = "-0:00";
      mTimeRemainingTextView.setText(stringTimeRemaining);
      mTimeRemainingTextView.setContentDescription(createContentDescriptionForTimeRemaining(0));

      String stringTrackPosition = "0:00";
      mTimeElapsedTextView.setText(stringTrackPosition);
      mTimeElapsedTextView.setContentDescription(createContentDescriptionForTimePlayed(0));
      mSeekBar.setProgress(0);
      mSeekBar.setEnabled(false);
      mPlayButton.setImageResource(R.drawable.ic_audio_play_new);
    }
  }

  public void setColors() {
    MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
    //noinspection deprecation
    mParentContainer.setBackgroundDrawable(colorPalette.getAudioViewBackground());

    mTimeElapsedTextView.setTextColor(colorPalette.getForegroundColor());
    mTimeRemainingTextView.setTextColor(colorPalette.getForegroundColor());

    mPlayButton.setColorFilter(colorPalette.getForegroundColor());
    //noinspection deprecation
    mPlayButton.setBackgroundDrawable(colorPalette.getImageViewForegroundSelector());

    Drawable seekBarDrawable = mSeekBar.getProgressDrawable();
    // The progress layer is tinted only when the drawable is layered and has a progress layer;
    // other drawables keep their colors.
    if (seekBarDrawable instanceof LayerDrawable) {
      //noinspection ResourceType
      Drawable progressDrawable = ((LayerDrawable) (mSeekBar.getProgressDrawable())).findDrawableByLayerId(android.R.id.progress);
      if (progressDrawable != null) {
        progressDrawable.setColorFilter(colorPalette.getForegroundColor(), PorterDuff.Mode.SRC_IN);
      }
    }

    // The seek bar thumb gets the same foreground tint as the progress layer.
    mSeekBar.getSeekBarThumb().setColorFilter(colorPalette.getForegroundColor(), PorterDuff.Mode.SRC_IN);
  }

  @NonNull
  private static String formatTime(int duration) {
    long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
    long seconds = TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration));
    if (seconds < 10) {
      return String.format("%d:0%d", minutes, seconds);
    } else {
      return String.format("%d:%d", minutes, seconds);
    }
  }

  @NonNull
  private String createContentDescriptionForTimePlayed(int duration) {
    int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(duration);
    int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));

    String sMinutes = getContext().getResources().getQuantityString(R.plurals.d_minutes_accessibility, minutes, minutes);
    String sSeconds = getContext().getResources().getQuantityString(R.plurals.d_seconds_accessibility, seconds, seconds);

    return getContext().getString(R.string.s_played, sMinutes + sSeconds);
  }

  @NonNull
  private String createContentDescriptionForTimeRemaining(int duration) {
    int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(duration);
    int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));

    String sMinutes = getContext().getResources().getQuantityString(R.plurals.d_minutes_accessibility, minutes, minutes);
    String sSeconds = getContext().getResources().getQuantityString(R.plurals.d_seconds_accessibility, seconds, seconds);

    return getContext().getString(R.string.s_remaining, sMinutes + sSeconds);
  }
}
