package com.alsanix.android.ui.tourlist;

import android.content.Context;

import com.alsanix.android.R;
import com.alsanix.android.eo.object.MYTTour;

import java.util.List;

import nz.co.jsalibrary.android.util.JSADimensionUtil;

/**
 * The tour rows as cards with a large image above the texts.
 */
public class MYTTourGridAdapter extends MYTTourListAdapter {

    /**
     * Height of the images in pixels; 0 keeps the image's own proportions.
     */
    private final int mImageHeight;

    /**
     * @param imageSize the images' height in dp, or 0
     */
    public MYTTourGridAdapter(Context context, List<MYTTour> tours, int imageSize) {
        super(context, R.layout.tourgrid_row, tours);
        mImageHeight = JSADimensionUtil.getPixelsForDips(imageSize, context);
    }

    @Override
    protected void updateRow(TourWrapper wrapper, MYTTour tour) {
        if (mImageHeight > 0) {
            wrapper.mImageView.getLayoutParams().height = mImageHeight;
        }
        super.updateRow(wrapper, tour);
    }

    @Override
    String getImageUrl(MYTTour tour) {
        return tour.mThumbImageLarge;
    }
}
