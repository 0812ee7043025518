/*
 * Plays one video, either a downloaded tour stop attachment file or a remote media object URL, and
 * reports playback analytics for tour media only. The newInstance overloads decide the source;
 * onActivityCreated reads the arguments, attaches the media controller and the completion and
 * play/pause listeners, sets the source, seeks to the kept position and starts playback if it was
 * playing. Play events start a 100 ms ticker that checks whether the position has reached a
 * percentage checkpoint, pause events stop it, and completion stops it, clears the sent
 * checkpoints and reports the duration. The position and playing flag live in fields and are also
 * written to the saved state bundle.
 */
package com.alsanix.android.ui.tourdetails;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbMediaObject;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.ui.widgets.MYTCustomVideoView;
import com.alsanix.android.util.MYTFileUtil;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import nz.co.jsalibrary.android.runnable.JSATickerRunnable;

public class MYTVideoFragment extends Fragment implements MediaPlayer.OnCompletionListener {

	/**
	 * Bundle keys for the playback position in milliseconds and the playing flag, written in
	 * onSaveInstanceState and read back in onActivityCreated.
	 */
	private static final String CURRENT_VIDEO_POSITION = "CURRENT_VIDEO_POSITION";
	private static final String VIDEO_WAS_PLAYING = "VIDEO_WAS_PLAYING";

	private boolean mViewsInitialised;
	public interface FragmentListener {
	}

	private FragmentListener mFragmentListener;

	private MYTCustomVideoView mVideoView;

	private static final String ATTACHMENT_EXTRA = "attachment_extra";
	private static final String MEDIA_OBJECT_URL_EXTRA = "media_object_url_extra";
	private static final String TOUR_ID_EXTRA = "tour_id_extra";
	private static final String STOP_ID_EXTRA = "stop_id_extra";

	private MYTTourStopAttachment mAttachment;

	private int mStopVersionGroupId;
	private String mFilePath;

	private int mCurrentPosition;
	/**
	 * Defaults to true, so a first creation with no saved state starts playing straight away.
	 */
	private boolean mWasPlaying = true;

	private MediaController mMediaController;

	// Google Analytics related
	private int mTourVersionGroupId;
	private String mMediaObjectUrl;
	private static final int TICKER_INTERVAL = 100; // milliseconds

	protected JSATickerRunnable mPlayTicker;

	/**
	 * Checkpoint percentages already reported in the current playthrough; cleared on completion so
	 * that a replay reports them again.
	 */
	private ArrayList<Integer> mSentCheckPointEvents = new ArrayList<Integer>();

	/**
	 * The tour id locates the attachment's storage folder, and both ids go into the analytics
	 * label. The media object URL is left unset, which is what turns analytics on.
	 */
	public static MYTVideoFragment newInstance(MYTTourStopAttachment attachment, int tourVersionGroupId, int stopVersionGroupId) {
		Bundle arguments = new Bundle();
		MYTVideoFragment fragment = new MYTVideoFragment();
		arguments.putParcelable(ATTACHMENT_EXTRA, attachment);
		arguments.putInt(TOUR_ID_EXTRA, tourVersionGroupId);
		arguments.putInt(STOP_ID_EXTRA, stopVersionGroupId);
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * Only the URL is stored, so the tour and stop ids read back as 0 and the attachment as null.
	 * Analytics stay off whenever this URL is non-empty.
	 */
	public static MYTVideoFragment newInstance(MYTDbMediaObject mediaObject) {
		Bundle arguments = new Bundle();
		MYTVideoFragment fragment = new MYTVideoFragment();
		arguments.putString(MEDIA_OBJECT_URL_EXTRA, mediaObject.getUrl());
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

		View view = layoutInflater.inflate(R.layout.video_fragment, viewGroup, false);
		mVideoView = (MYTCustomVideoView) view.findViewById(R.id.videoView);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		super.setRetainInstance(true);

		if (getActivity() instanceof FragmentListener) {
			mFragmentListener = (FragmentListener) getActivity();
		}

		// Which of these keys are present depends on the newInstance overload used; missing ints
		// read as 0 and missing objects as null.
		mAttachment = getArguments().getParcelable(ATTACHMENT_EXTRA);
		mTourVersionGroupId = getArguments().getInt(TOUR_ID_EXTRA);
		mStopVersionGroupId = getArguments().getInt(STOP_ID_EXTRA);
		mMediaObjectUrl = getArguments().getString(MEDIA_OBJECT_URL_EXTRA);

		mMediaController = new MediaController(getActivity());
		mVideoView.setMediaController(mMediaController);
		mVideoView.requestFocus();
		mVideoView.setOnCompletionListener(this);
		mVideoView.setPlayPauseListener(new MYTCustomVideoView.PlayPauseListener() {
			@Override
			public void onPlay() {
				createPlayTickerIfRequired().start();

				// Positions are reported in whole seconds, for example 12,900 ms becomes 12.
				long currentPositionS = mVideoView.getCurrentPosition();
				currentPositionS = convertMilliSecondsToSeconds(currentPositionS);
				sendGAEvent("start_dlvideo", currentPositionS);
			}

			@Override
			public void onPause() {
				createPlayTickerIfRequired().stop();

				long currentPositionS = mVideoView.getCurrentPosition();
				currentPositionS = convertMilliSecondsToSeconds(currentPositionS);
				sendGAEvent("pause_dlvideo", currentPositionS);
			}
		});

		long attachmentId = 0;
		String filename = null;

		try {
			if (mAttachment != null) {
				attachmentId = mAttachment.getAttachmentId();
				filename = mAttachment.getFilename();

				// For attachment 42 named clip.mp4, this resolves to <tour storage
				// folder>/attachments/42/clip.mp4.
				File file = new File(MYTFileUtil.getTourStorageFolder(mTourVersionGroupId) + File.separator + "attachments"+ File.separator + attachmentId + File.separator + filename);
				mFilePath = file.getAbsolutePath();

				mVideoView.setVideoPath(mFilePath);
			} else if (!TextUtils.isEmpty(mMediaObjectUrl)) {
				mVideoView.setVideoURI(Uri.parse(mMediaObjectUrl));
			} else {
				// With neither source, the exception is only reported; execution still goes on to
				// the seek and the start.
				IllegalStateException e = new IllegalStateException("No video to play");
				MYTRaygunUtil.sendException(e);
			}

			// A position and playing state in the saved bundle take precedence. Otherwise the
			// retained fields are used, which are 0 and playing on first creation.
			if (savedInstanceState != null) {
				mCurrentPosition = savedInstanceState.getInt(CURRENT_VIDEO_POSITION, 0);
				mWasPlaying = savedInstanceState.getBoolean(VIDEO_WAS_PLAYING, mWasPlaying);
			}
			mVideoView.seekTo(mCurrentPosition);

			if (mWasPlaying) {
				mVideoView.start();
			}
		} catch (IOException e) {
			e.printStackTrace();

			// Tags with the attachment id, filename and URL let the report identify which video
			// failed; any value not read yet shows its default of 0 or null.
			ArrayList<String> tags = new ArrayList<String>();
			tags.add("TourStopAttachment id: " + attachmentId);
			tags.add("TourStopAttachment filename: " + filename);
			tags.add("MediaObjectUrl: " + mMediaObjectUrl);
			MYTRaygunUtil.sendException(e, tags);
		}

		mViewsInitialised = true;
	}

	@Override
	public void onStart() {
		super.onStart();

		updateView();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Captures the live state first, so the retained fields agree with the bundle and stay
		// current on the retained instance.
		mWasPlaying = mVideoView.isPlaying();
		mCurrentPosition = mVideoView.getCurrentPosition();

		outState.putInt(CURRENT_VIDEO_POSITION, mCurrentPosition);
		outState.putBoolean(VIDEO_WAS_PLAYING, mWasPlaying);

		super.onSaveInstanceState(outState);
	}

	private void updateView() {
		if (isAdded() && !mViewsInitialised) {
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		createPlayTickerIfRequired().stop();
		// Cleared so that a later onActivityCreated without a saved bundle doesn't restart the
		// finished video.
		mWasPlaying = false;
		mSentCheckPointEvents.clear();

		// send video completed event
		long durationS = mVideoView.getDuration();
		durationS = convertMilliSecondsToSeconds(durationS);
		sendGAEvent("completed_dlvideo", durationS);
	}

	/**
	 * Lazily instantiates and returns a <code>JSATickerRunnable</code> if one not already exists for tracking the
	 * current play time.
	 * @return the instantiated or stored <code>JSATickerRunnable</code> instance
	 */
	protected JSATickerRunnable createPlayTickerIfRequired() {
		// Reusing the one ticker means start and stop from play, pause and completion all act on
		// the same instance.
		if (mPlayTicker != null) {
			return mPlayTicker;
		}
		mPlayTicker = new JSATickerRunnable(TICKER_INTERVAL) {
			@Override
			public void tick() {
				playTickerTick();
			}
		};
		return mPlayTicker;
	}

	private void playTickerTick() {
		sendGAEventCheckPoint(mVideoView.getCurrentPosition());
	}

	private void sendGAEvent(String action, long value){
		// Runs only when there is no media object URL.
		if (TextUtils.isEmpty(mMediaObjectUrl)) {// only tour media files, not MediaObjects
			String appId = MYTApplication.getContext().getString(R.string.app_id);
			String category = "tour_media";
			// Tour 5 and stop 7, for example, give /app/<app id>/tour/5/stop/7/media.
			String label = String.format("/app/%s/tour/%s/stop/%s/media", appId, mTourVersionGroupId, mStopVersionGroupId);
			MYTGoogleAnalyticsUtil.sendEvent(category, action, label, value);
		}
	}

	private void sendGAEventCheckPoint(int currentPositionMS) {
		if (TextUtils.isEmpty(mMediaObjectUrl)) {// only tour media files, not MediaObjects
			boolean logCheckPoint = false;

			// The percentage is truncated, so 30,500 ms of a 120,000 ms video gives 25.41 and
			// checkpoint 25, which is logged only if 25 is in the checkpoint list.
			double currentPositionPercentage = ((double) currentPositionMS / mVideoView.getDuration()) * 100;
			int checkPoint = (int) currentPositionPercentage;
			for (int percentage : MYTGoogleAnalyticsUtil.AUDIO_VIDEO_PERCENTAGE_CHECKPOINTS) {
				if (percentage == checkPoint) {
					logCheckPoint = true;
					break;
				}
			}

			// Log only checkpoint performance. Each checkpoint is logged only once.
			if (logCheckPoint && !mSentCheckPointEvents.contains(checkPoint)) {
				// Recording the checkpoint stops the many 100 ms ticks that fall within the same
				// whole percentage from sending it again.
				mSentCheckPointEvents.add(checkPoint);

				// For checkpoint 25 the action is video_complete_25, and the event value is the
				// percentage rather than seconds.
				String action = String.format("video_complete_%d", checkPoint);
				sendGAEvent(action, checkPoint);
			}
		}
	}

	/**
	 * Truncates rather than rounds, so 59,999 ms becomes 59 seconds.
	 */
	private static long convertMilliSecondsToSeconds(long timeInMS) {
		return TimeUnit.MILLISECONDS.toSeconds(timeInMS);
	}
}
