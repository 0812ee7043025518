package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;

import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.eo.database.model.MYTDbMediaObject;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;

/**
 * Shows a stop's or a collection item's images full screen, plays their videos, a slideshow
 * synced to a stop's audio and a panorama stop. So far only its start and what the image pager
 * calls; its task adds the rest.
 */
public class MYTImageGalleryActivity extends MYTAbstractActivity {

    static final String TOUR_STOP_EXTRA = "tour_stop_extra";
    static final String COLLECTION_ITEM_EXTRA = "collection_item_extra";
    static final String INDEX_EXTRA = "index_extra";
    static final String MODE_EXTRA = "mode_extra";
    static final int MODE_GALLERY = 0;
    static final int MODE_SLIDESHOW = 1;
    static final int MODE_PANORAMA = 2;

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

    public void startVideo(MYTTourStopAttachment attachment, int tourVersionGroupId, int stopVersionGroupId) {
    }

    public void startVideo(MYTDbMediaObject mediaObject) {
    }
}
