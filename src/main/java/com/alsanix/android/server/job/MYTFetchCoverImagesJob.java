/*
 * Reuses MYTDownloadAppImagesJob's execute with URLs gathered from tours. buildBundle walks the
 * tours depth first and adds five image URLs per tour before those of its grouped tours.
 */
package com.alsanix.android.server.job;

import android.os.Bundle;

import com.alsanix.android.eo.object.MYTTour;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the tours' thumbnail and header images, those of grouped tours included, into the
 * image loader's disk cache.
 */
public class MYTFetchCoverImagesJob extends MYTDownloadAppImagesJob {

    public static Bundle buildBundle(List<MYTTour> tours) {
        List<String> imageUrls = new ArrayList<>();
        addImageUrls(tours, imageUrls);
        return buildUrlsBundle(imageUrls);
    }

    private static void addImageUrls(List<MYTTour> tours, List<String> imageUrls) {
        for (MYTTour tour : tours) {
            imageUrls.add(tour.mThumbImageSmall);
            imageUrls.add(tour.mThumbImageLarge);
            imageUrls.add(tour.mHeaderImagePhone);
            imageUrls.add(tour.mHeaderImagePortrait);
            imageUrls.add(tour.mHeaderImageLandscape);
            // Recursion covers every nesting level. For example, a tour with two grouped tours
            // yields 15 URLs, the parent's five first. Missing URLs are added too, and execute
            // skips them.
            addImageUrls(tour.getTours(), imageUrls);
        }
    }
}
