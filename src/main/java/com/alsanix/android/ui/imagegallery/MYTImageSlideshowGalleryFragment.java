/*
 * Plays a tour stop's images as a slideshow that follows the position of the shared audio player.
 * Once the activity is created, it keeps only the non-video attachments from the host listener
 * that have a non-negative sync start time. It sorts them by that time and hands them to a pager
 * with paging and its indicator turned off. Between onStart and onStop the fragment listens for
 * player ticks, and while audio plays it shows the last image whose start time has been reached.
 * When the audio completes, the host is told the slideshow is done.
 */
package com.alsanix.android.ui.imagegallery;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTPagerImage;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.ui.tourstop.MYTTourStopAudioView;
import com.alsanix.android.ui.widgets.MYTImagePager;
import com.alsanix.android.ui.widgets.MYTMediaMixin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A fragment that displays a slideshow of a tour stop's images, synced to its audio.
 */
public class MYTImageSlideshowGalleryFragment extends Fragment implements MYTMediaMixin.TickListener {
    /***********************************************
     * Private Variables
     ***********************************************/

    // UI
    private MYTImagePager mImagePager;
    private MYTTourStopAudioView mAudioView;

    // Data
    private MYTTourStop mTourStop;
    /**
     * Pager positions line up with indices in this list, because this same list is passed to the
     * pager.
     */
    private ArrayList<MYTTourStopAttachment> mImages = new ArrayList<>();

    private FragmentListener mFragmentListener;

    private MYTMediaMixin mMediaPlayerMixin;

    private boolean mViewsInitialised;


    /***********************************************
     * Interfaces
     ***********************************************/

    public interface FragmentListener {

        @NonNull
        MYTTourStop getTourStop();

        @NonNull
        List<? extends MYTPagerImage> getImages();

        int getIndex();

        void onSlideshowComplete();
    }


    /***********************************************
     * Fragment Lifecycle
     ***********************************************/

    /**
     * Instantiates the UI and listeners for the fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_slideshow_fragment, container, false);

        mImagePager = (MYTImagePager) view.findViewById(R.id.photo_pager);
        mAudioView = (MYTTourStopAudioView) view.findViewById(R.id.audio_view);

        mImagePager.hidePagerIndicator();
        mImagePager.disablePaging();

        mAudioView.hideTranscriptButton();

        return view;
    }

    /**
     * Instantiate the data for the fragment.  Keeps only the non-video images that have a slideshow sync time,
     * sorted by that time, and hooks up the audio player.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The retained instance keeps its fields across activity recreation, so onActivityCreated
        // can run again on the same object.
        super.setRetainInstance(true);

        // Get data from activity
        if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }
        mTourStop = mFragmentListener.getTourStop();
        // Cleared first so that a second onActivityCreated on the retained instance does not
        // append duplicate images.
        mImages.clear();
        for (MYTPagerImage pagerImage : mFragmentListener.getImages()) {
            if (!pagerImage.isVideo() && pagerImage instanceof MYTTourStopAttachment) {
                MYTTourStopAttachment attachment = (MYTTourStopAttachment) pagerImage;
                // Images with a null or negative start time are dropped, so every kept item has a
                // start time of zero or more.
                if (attachment.getSlideshowSyncStartTime() != null && attachment.getSlideshowSyncStartTime() >= 0) {
                    mImages.add(attachment);
                }
            }
        }

        // Sort the images
        Collections.sort(mImages, new Comparator<MYTTourStopAttachment>() {
            @Override
            public int compare(MYTTourStopAttachment lhs, MYTTourStopAttachment rhs) {
                // Orders by ascending start time and puts null times after non-null ones. The
                // search in updateCurrentItemForMediaPosition relies on this ascending order to
                // stop early.
                if (lhs.getSlideshowSyncStartTime() != null) {
                    if (rhs.getSlideshowSyncStartTime() != null) {
                        return lhs.getSlideshowSyncStartTime().compareTo(rhs.getSlideshowSyncStartTime());
                    } else {
                        return -1;
                    }
                } else {
                    if (rhs.getSlideshowSyncStartTime() != null) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
        });

        // Starts at position 0; updateCurrentItemForMediaPosition picks the image that is actually
        // shown.
        mImagePager.setPhotos(mImages, 0, mTourStop);

        // onStart and onStop use this mixin, so it must be set here, before the fragment starts.
        mMediaPlayerMixin = MYTApplication.getMediaPlayerMixin();
        mAudioView.setAudioData(mTourStop);
        mMediaPlayerMixin.setAudioView(mAudioView);
        mAudioView.setColors();

        mViewsInitialised = true;
    }

    @Override
    public void onStart() {
        super.onStart();

        mMediaPlayerMixin.addTickListener(this);

        // Force update to current item
        updateCurrentItemForMediaPosition();
    }

    @Override
    public void onStop() {
        super.onStop();

        mMediaPlayerMixin.removeTickListener(this);
    }

    @Override
    public void onTick() {
        MediaPlayer mediaPlayer = mMediaPlayerMixin.getMediaPlayer();
        // While the player is paused, the shown image stays as it is.
        if (mediaPlayer.isPlaying()) {
            updateCurrentItemForMediaPosition();
        }
    }

    @Override
    public void onCompleted() {
        mFragmentListener.onSlideshowComplete();
    }


    /***********************************************
     * Private Methods
     ***********************************************/

    private void updateCurrentItemForMediaPosition() {
        MediaPlayer mediaPlayer = mMediaPlayerMixin.getMediaPlayer();
        // Integer division truncates to whole seconds, so 12,999 ms becomes 12.
        int currentSeconds = mediaPlayer.getCurrentPosition() / 1000;

        // The result is the last index whose start time is at or before the current second. With
        // times [0, 10, 25] at 12 s, index 1 is chosen and the loop stops at 25. With times [5,
        // ...] at 3 s, the result stays at -1 and the pager is hidden.
        int pagerPosition = -1;
        for (int index = 0; index < mImages.size(); index++) {
            MYTTourStopAttachment attachment = mImages.get(index);
            Integer syncSeconds = attachment.getSlideshowSyncStartTime();
            if (syncSeconds != null) {
                if (syncSeconds <= currentSeconds) {
                    pagerPosition = index;
                } else if (syncSeconds > currentSeconds) {
                    break;
                }
            }
        }
        if (pagerPosition != -1) {
            mImagePager.setVisibility(View.VISIBLE);
            // Only moves the pager when the position changes, so repeated ticks on the same image
            // do not reset it.
            if (mImagePager.getCurrentItem() != pagerPosition) {
                mImagePager.setCurrentItem(pagerPosition);
            }
        } else {
            mImagePager.setVisibility(View.GONE);
        }
    }
}
