package com.alsanix.android.ui.widgets;

import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.SeekBar;

import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.ui.tourstop.MYTTourStopAudioTrack;
import com.alsanix.android.ui.tourstop.MYTTourStopAudioView;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nz.co.jsalibrary.android.runnable.JSATickerRunnable;

/**
 * Plays the stops' audio through one app-wide MediaPlayer (see MYTApplication.getMediaPlayerMixin)
 * and keeps the audio view shown (play button, times, seek bar) in step with it. The audio keeps
 * playing while the user moves between stops.
 */
public class MYTMediaMixin implements MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {

    private static final long TICK_INTERVAL = 200;

    /**
     * Called on the main thread while the audio plays, and once when it ends.
     */
    public interface TickListener {
        void onTick();

        void onCompleted();
    }

    private final MediaPlayer mMediaPlayer = new MediaPlayer();
    private final List<TickListener> mTickListeners = new ArrayList<>();
    private final JSATickerRunnable mTicker = new JSATickerRunnable(TICK_INTERVAL) {
        @Override
        public void tick() {
            updateAudioView();
            for (TickListener listener : new ArrayList<>(mTickListeners)) {
                listener.onTick();
            }
        }
    };

    /**
     * The track loaded into the player, null when stopped.
     */
    private MYTTourStopAudioTrack mTrack;
    private MYTTourStopAudioView mAudioView;

    public MYTMediaMixin() {
        mMediaPlayer.setOnCompletionListener(this);
    }

    @NonNull
    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    /**
     * The stop whose audio is loaded (playing or paused).
     */
    @Nullable
    public MYTTourStop getTourStopPlaying() {
        return mTrack == null ? null : mTrack.getTourStop();
    }

    /**
     * The view then shows the player's state when it shows the loaded track, and sends its taps and
     * seeks here.
     */
    public void setAudioView(@NonNull MYTTourStopAudioView audioView) {
        mAudioView = audioView;
        audioView.setMediaMixin(this);
        audioView.getSeekBar().setOnSeekBarChangeListener(this);
        updateAudioView();
    }

    public void addTickListener(TickListener listener) {
        mTickListeners.add(listener);
    }

    public void removeTickListener(TickListener listener) {
        mTickListeners.remove(listener);
    }

    /**
     * Pauses or resumes the track when it is the one loaded, otherwise loads and starts it. Only
     * the user pauses: a request the user did not make (such as auto-play) leaves playing audio on.
     */
    public void playPausePressed(@NonNull MYTTourStopAudioTrack audioTrack, boolean userInitiated) {
        if (audioTrack instanceof MYTTourStopAudioView && audioTrack != mAudioView) {
            setAudioView((MYTTourStopAudioView) audioTrack);
        }
        if (!isLoaded(audioTrack)) {
            stop();
            try {
                mMediaPlayer.setDataSource(audioTrack.getAudioFilePath());
                mMediaPlayer.prepare();
            } catch (IOException | RuntimeException e) {
                MYTRaygunUtil.sendException(e);
                mMediaPlayer.reset();
                return;
            }
            mTrack = audioTrack;
        } else if (mMediaPlayer.isPlaying()) {
            if (userInitiated) {
                mMediaPlayer.pause();
                mTicker.stop();
                updateAudioView();
            }
            return;
        }
        mMediaPlayer.start();
        mTicker.start();
        updateAudioView();
    }

    /**
     * Stops and unloads the audio.
     */
    public void stop() {
        mTicker.stop();
        mMediaPlayer.reset();
        mTrack = null;
        updateAudioView();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stop();
        for (TickListener listener : new ArrayList<>(mTickListeners)) {
            listener.onCompleted();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && mTrack != null) {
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

    private boolean isLoaded(MYTTourStopAudioTrack audioTrack) {
        return mTrack != null && audioTrack.getAudioAttachment() != null
                && mTrack.getAudioAttachment().getAttachmentId() == audioTrack.getAudioAttachment().getAttachmentId();
    }

    /**
     * A view showing another stop than the loaded one shows that stop's audio at rest.
     */
    private void updateAudioView() {
        if (mAudioView == null) {
            return;
        }
        if (isLoaded(mAudioView)) {
            SeekBar seekBar = mAudioView.getSeekBar();
            seekBar.setEnabled(true);
            seekBar.setMax(mMediaPlayer.getDuration());
            seekBar.setProgress(mMediaPlayer.getCurrentPosition());
            mAudioView.setPlaying(mMediaPlayer.isPlaying());
            mAudioView.updateView(null);
        } else {
            mAudioView.resetView();
        }
    }
}
