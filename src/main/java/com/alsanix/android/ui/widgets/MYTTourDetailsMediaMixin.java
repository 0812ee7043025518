/*
 * Drives one MediaPlayer for streamed tour introduction audio. playPausePressed sets a new URL and
 * calls prepareAsync, and onPrepared starts playback. Until then mPrepared is false, so pause,
 * resume, seeking and view updates are skipped. While playing, a ticker refreshes the view. unload
 * is the single reset path: it runs for a new URL, on completion and on player errors, and it
 * leaves the view at rest with its play button enabled.
 */
package com.alsanix.android.ui.widgets;

import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.SeekBar;

import com.alsanix.android.ui.tourstop.MYTTourDetailsAudioTrack;
import com.alsanix.android.ui.tourstop.MYTTourDetailsAudioView;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.IOException;

import nz.co.jsalibrary.android.runnable.JSATickerRunnable;

/**
 * Streams a tour's introduction audio and keeps the audio view that plays it in step. The play
 * button is off while the stream is being prepared.
 */
public class MYTTourDetailsMediaMixin implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, SeekBar.OnSeekBarChangeListener {

    private static final long TICK_INTERVAL = 200;

    private final MediaPlayer mMediaPlayer = new MediaPlayer();
    private final JSATickerRunnable mTicker = new JSATickerRunnable(TICK_INTERVAL) {
        @Override
        public void tick() {
            updateAudioView();
        }
    };

    private MYTTourDetailsAudioView mAudioView;
    /**
     * The stream loaded into the player, null when none.
     */
    private String mAudioUrl;
    /**
     * True from onPrepared until unload. Pausing, seeking and reading duration or position happen
     * only while it is true.
     */
    private boolean mPrepared;

    public MYTTourDetailsMediaMixin() {
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
    }

    @NonNull
    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    /**
     * Pauses or resumes the track's stream when it is loaded, otherwise starts streaming it. Only
     * the user pauses.
     */
    public void playPausePressed(@NonNull MYTTourDetailsAudioTrack audioTrack, boolean userInitiated) {
        // A track that is itself an audio view becomes the view driven here and gets its seek bar
        // wired to this class. Any other track leaves the current view in place.
        if (audioTrack instanceof MYTTourDetailsAudioView && audioTrack != mAudioView) {
            mAudioView = (MYTTourDetailsAudioView) audioTrack;
            mAudioView.getSeekBar().setOnSeekBarChangeListener(this);
        }
        // TextUtils.equals treats two nulls as equal. A different URL replaces whatever was
        // loaded, while a null URL with nothing loaded does nothing.
        if (!TextUtils.equals(mAudioUrl, audioTrack.getAudioUrl())) {
            unload();
            try {
                mMediaPlayer.setDataSource(audioTrack.getAudioUrl());
            } catch (IOException | RuntimeException e) {
                MYTRaygunUtil.sendException(e);
                // reset returns the player to its idle state, so a later setDataSource is allowed.
                mMediaPlayer.reset();
                return;
            }
            mAudioUrl = audioTrack.getAudioUrl();
            // The button stays off until onPrepared or unload turns it back on.
            setPlayButtonEnabled(false);
            mMediaPlayer.prepareAsync();
        } else if (mPrepared && isPlaying()) {
            if (userInitiated) {
                mMediaPlayer.pause();
                mTicker.stop();
                updateAudioView();
            }
        } else if (mPrepared) {
            start();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Marks the player as prepared before start, because start's view update only runs once
        // mPrepared is true.
        mPrepared = true;
        setPlayButtonEnabled(true);
        start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completion unloads the URL, so the next press streams it again from the start.
        unload();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        MYTRaygunUtil.sendException(new IOException("Cannot play " + mAudioUrl + ": " + what + "/" + extra));
        unload();
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The seek bar's max is the duration in milliseconds, so its progress is a playback
        // position.
        if (fromUser && mPrepared) {
            mMediaPlayer.seekTo(progress);
            mAudioView.updateView(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void start() {
        mMediaPlayer.start();
        mTicker.start();
        updateAudioView();
    }

    private void unload() {
        mTicker.stop();
        mMediaPlayer.reset();
        mAudioUrl = null;
        mPrepared = false;
        // Also re-enables the button if the unload interrupts a preparation.
        setPlayButtonEnabled(true);
        if (mAudioView != null) {
            mAudioView.resetView();
        }
    }

    private void setPlayButtonEnabled(boolean enabled) {
        if (mAudioView != null) {
            mAudioView.setPlayButtonEnabled(enabled);
        }
    }

    private void updateAudioView() {
        // Does nothing before preparation, since the duration and position are not known yet.
        if (mAudioView != null && mPrepared) {
            SeekBar seekBar = mAudioView.getSeekBar();
            seekBar.setEnabled(true);
            seekBar.setMax(mMediaPlayer.getDuration());
            seekBar.setProgress(mMediaPlayer.getCurrentPosition());
            mAudioView.setPlaying(isPlaying());
            mAudioView.updateView(null);
        }
    }
}
