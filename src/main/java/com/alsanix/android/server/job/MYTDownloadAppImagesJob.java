/*
 * Fetches a list of image URLs, stored in the extras, through the app's image loader one at a
 * time. buildBundle supplies the app data's header and loading images. buildUrlsBundle is
 * package-visible so that MYTFetchCoverImagesJob can feed its own list to the same execute.
 */
package com.alsanix.android.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTAppData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nz.co.jsalibrary.android.background.JSABackgroundJob;
import nz.co.jsalibrary.android.service.JSAStoppableProcess;

/**
 * Fetches the app's own images into the image loader's disk cache, so that they show offline.
 */
public class MYTDownloadAppImagesJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

    private static final String IMAGE_URLS_EXTRA = "image_urls_extra";

    public static Bundle buildBundle(MYTAppData.ImagesData imagesData) {
        // Either URL may be null. Arrays.asList accepts null entries, and execute skips them.
        return buildUrlsBundle(Arrays.asList(imagesData.mHeaderImage, imagesData.mLoadingImage));
    }

    static Bundle buildUrlsBundle(List<String> imageUrls) {
        Bundle bundle = new Bundle();
        // Copied into an ArrayList because Bundle stores string lists only in that type.
        bundle.putStringArrayList(IMAGE_URLS_EXTRA, new ArrayList<>(imageUrls));
        return bundle;
    }

    /**
     * Returns true when every image was fetched; images without a URL are skipped.
     */
    @Override
    public Boolean execute(Context context, Bundle extras, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) throws Exception {
        boolean fetchedAll = true;
        for (String url : extras.getStringArrayList(IMAGE_URLS_EXTRA)) {
            // After a stop, the remaining URLs are skipped without changing fetchedAll, so a
            // stopped run can still return true.
            if (!TextUtils.isEmpty(url) && !stoppableProcess.isStopped()) {
                // loadImageSync gives null on failure. The &= records the failure but keeps going,
                // so later images are still fetched.
                fetchedAll &= MYTApplication.getImageLoader().loadImageSync(url) != null;
            }
        }
        return fetchedAll;
    }
}
