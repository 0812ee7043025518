package com.alsanix.android.ui.collectiondetails;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbMediaObject;

import java.util.List;

import org.lucasr.twowayview.TwoWayView;

/**
 * The images of a collection item in a row, each as tall as the strip and as wide as its shape
 * gives (the fragment sizes the strip the same way).
 */
public class MYTCollectionDetailsImagePagerAdapter extends ArrayAdapter<MYTDbMediaObject> {

    public MYTCollectionDetailsImagePagerAdapter(Context context, List<MYTDbMediaObject> mediaObjects) {
        super(context, 0, mediaObjects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (convertView != null ? (ImageView) convertView : new ImageView(getContext()));
        MYTDbMediaObject mediaObject = getItem(position);
        int height = (int) getContext().getResources().getDimension(R.dimen.tour_coverimageview_height);
        int width = (int) (height * mediaObject.getGalleryBrowseWidth() / mediaObject.getGalleryBrowseHeight());
        imageView.setLayoutParams(new TwoWayView.LayoutParams(width, height));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        MYTApplication.getImageLoader().displayImage(mediaObject.getGalleryBrowseUrl(), imageView, MYTApplication.getFadeInImageLoaderOptions());
        return imageView;
    }
}
