package com.alsanix.android.ui;

import com.alsanix.android.eo.database.model.MYTDbMediaObject;
import com.alsanix.android.eo.object.MYTTourStopAttachment;

/**
 * Shows a stop's or a collection item's images full screen, and plays their videos. So far only
 * what the image pager calls; its task adds the rest.
 */
public class MYTImageGalleryActivity extends MYTAbstractActivity {

    public void startVideo(MYTTourStopAttachment attachment, int tourVersionGroupId, int stopVersionGroupId) {
    }

    public void startVideo(MYTDbMediaObject mediaObject) {
    }
}
