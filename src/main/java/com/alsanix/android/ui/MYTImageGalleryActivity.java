package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import butterknife.ButterKnife;

import com.alsanix.android.R;
import com.alsanix.android.data.MYTPagerImage;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.eo.database.model.MYTDbMediaObject;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.ui.imagegallery.MYTImageGalleryFragment;
import com.alsanix.android.ui.imagegallery.MYTImageSlideshowGalleryFragment;
import com.alsanix.android.ui.panorama.MYTPanoramaFragment;
import com.alsanix.android.ui.tourdetails.MYTVideoFragment;

import java.util.ArrayList;

/**
 * Shows a stop's or a collection item's images full screen and plays their videos (Back returns
 * to the images), shows a slideshow that follows a stop's audio (the audio bar plays it through
 * the app-wide MYTMediaMixin) or shows a panorama stop. The panorama is the stop's image in the
 * tour's folder, unzipped with the tour's package, so the WebView loads it as a local file.
 */
public class MYTImageGalleryActivity extends MYTAbstractActivity implements MYTImageGalleryFragment.FragmentListener,
        MYTImageSlideshowGalleryFragment.FragmentListener, MYTPanoramaFragment.FragmentListener {

    static final String TOUR_STOP_EXTRA = "tour_stop_extra";
    static final String COLLECTION_ITEM_EXTRA = "collection_item_extra";
    static final String INDEX_EXTRA = "index_extra";
    static final String MODE_EXTRA = "mode_extra";
    static final int MODE_GALLERY = 0;
    static final int MODE_SLIDESHOW = 1;
    static final int MODE_PANORAMA = 2;

    private MYTTourStop mTourStop;
    private MYTDbCollectionItem mCollectionItem;
    private ArrayList<MYTPagerImage> mImages;

    /**
     * The stop's images, starting at the given one.
     */
    public static Intent startActivity(Activity activity, MYTTourStop tourStop, int index) {
        return start(activity, new Intent(activity, MYTImageGalleryActivity.class)
                .putExtra(TOUR_STOP_EXTRA, tourStop).putExtra(INDEX_EXTRA, index), MODE_GALLERY);
    }

    /**
     * The collection item's images, starting at the given one.
     */
    public static Intent startActivity(Activity activity, MYTDbCollectionItem collectionItem, int index) {
        return start(activity, new Intent(activity, MYTImageGalleryActivity.class)
                .putExtra(COLLECTION_ITEM_EXTRA, collectionItem).putExtra(INDEX_EXTRA, index), MODE_GALLERY);
    }

    /**
     * The stop's images as a slideshow that follows its audio.
     */
    public static Intent startSlideshow(Activity activity, MYTTourStop tourStop) {
        return start(activity, new Intent(activity, MYTImageGalleryActivity.class).putExtra(TOUR_STOP_EXTRA, tourStop), MODE_SLIDESHOW);
    }

    /**
     * The panorama of a panorama stop.
     */
    public static Intent startPanorama(Activity activity, MYTTourStop tourStop) {
        return start(activity, new Intent(activity, MYTImageGalleryActivity.class).putExtra(TOUR_STOP_EXTRA, tourStop), MODE_PANORAMA);
    }

    private static Intent start(Activity activity, Intent intent, int mode) {
        intent.putExtra(MODE_EXTRA, mode);
        activity.startActivity(intent);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.imagegallery_activity);
        ButterKnife.bind(this, this);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mTourStop = getIntent().getParcelableExtra(TOUR_STOP_EXTRA);
        mCollectionItem = getIntent().getParcelableExtra(COLLECTION_ITEM_EXTRA);
        mImages = new ArrayList<MYTPagerImage>(mTourStop != null ? mTourStop.getTourStopImages() : mCollectionItem.getMediaObjects());

        // On recreation the fragment manager brings back the fragments shown, a video included.
        if (savedInstanceState == null) {
            int mode = getIntent().getIntExtra(MODE_EXTRA, MODE_GALLERY);
            Fragment fragment = mode == MODE_SLIDESHOW ? new MYTImageSlideshowGalleryFragment()
                    : mode == MODE_PANORAMA ? MYTPanoramaFragment.newInstance(mTourStop) : new MYTImageGalleryFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void startVideo(MYTTourStopAttachment attachment, int tourVersionGroupId, int stopVersionGroupId) {
        showVideo(MYTVideoFragment.newInstance(attachment, tourVersionGroupId, stopVersionGroupId));
    }

    public void startVideo(MYTDbMediaObject mediaObject) {
        showVideo(MYTVideoFragment.newInstance(mediaObject));
    }

    private void showVideo(MYTVideoFragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(null).commit();
    }

    @Override
    public MYTTourStop getTourStop() {
        return mTourStop;
    }

    @Override
    public MYTDbCollectionItem getCollectionItem() {
        return mCollectionItem;
    }

    @NonNull
    @Override
    public ArrayList<MYTPagerImage> getImages() {
        return mImages;
    }

    @Override
    public int getIndex() {
        return getIntent().getIntExtra(INDEX_EXTRA, 0);
    }

    @Override
    public void onSlideshowComplete() {
        finish();
    }

    @NonNull
    @Override
    public String getUrl() {
        return mTourStop.getFilePathUIL(mTourStop.getTourStopImages().get(0));
    }

    /**
     * The panorama is ready once the tour is downloaded, so onPanoramaUnzipped is never needed.
     */
    @Override
    public boolean isServerReady() {
        return true;
    }
}
