package com.alsanix.android.util;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTAppData;

/**
 * Shows the app's own images (from its app data) through the image loader.
 */
public class MYTImageUtil {

    public static void displayHeaderImage(ImageView imageView) {
        MYTAppData appData = MYTApplication.getApplicationModel().getAppData();
        display(imageView, appData == null ? null : appData.mImages.mHeaderImage);
    }

    public static void displayLoadingImage(ImageView imageView) {
        MYTAppData appData = MYTApplication.getApplicationModel().getAppData();
        display(imageView, appData == null ? null : appData.mImages.mLoadingImage);
    }

    /**
     * The view is hidden while the app has no such image.
     */
    private static void display(ImageView imageView, String url) {
        imageView.setVisibility(TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(url)) {
            MYTApplication.getImageLoader().displayImage(url, imageView, MYTApplication.getFadeInImageLoaderOptions());
        }
    }
}
