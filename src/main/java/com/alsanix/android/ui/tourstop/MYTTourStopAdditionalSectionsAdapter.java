/*
 * Binds a list of tour stops to list rows, each showing the stop's name beside a single image and
 * styled with the tour colour palette. The row wrapper finds the row's views and sets text colour,
 * background and padding once, when it is created. updateRow then runs on every bind: it clears
 * the image and cancels any pending load, starts a new load, and re-applies the foreground
 * selector.
 */
package com.alsanix.android.ui.tourstop;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.util.MYTColorPalette;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import nz.co.jsalibrary.android.util.JSADimensionUtil;
import nz.co.jsalibrary.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.jsalibrary.android.widget.adapter.JSACustomRowWrapper;

public class MYTTourStopAdditionalSectionsAdapter extends JSACustomArrayAdapter<MYTTourStop, MYTTourStopAdditionalSectionsAdapter.SectionWrapper> {


    private final ImageLoader mImageLoader = MYTApplication.getImageLoader();
    private final DisplayImageOptions mDefaultOptions = new DisplayImageOptions.Builder().build();

    /**
     * The palette lookup may return null, so the constructor swaps in a default palette and
     * updateRow never has to check for null.
     */
    private MYTColorPalette mColorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);


    MYTTourStopAdditionalSectionsAdapter(Context context, List<MYTTourStop> subStops) {
        // The wrapper class, the row layout and the stops to display are all handed to the base
        // adapter.
        super(SectionWrapper.class, context, R.layout.tourstop_sections_row, subStops);

        if (mColorPalette == null) {
            mColorPalette = new MYTColorPalette();
        }
    }


    @Override
    protected void updateRow(SectionWrapper wrapper, MYTTourStop subStop) {

        wrapper.mTextView.setText(subStop.getName());

        // Reset image loading
        wrapper.mImageView.setImageDrawable(null);
        wrapper.mImageView.setBackgroundColor(Color.TRANSPARENT);
        wrapper.mFrameLayout.setForeground(null);
        // Rows can be reused for other stops, so any image load still pending for this view is
        // cancelled. Otherwise an earlier stop's image could arrive after the rebind and overwrite
        // this one.
        mImageLoader.cancelDisplayTask(wrapper.mImageView);

        // This is null when the stop is not a quiz type and has no image attachments.
        String imageUrl =  getImageForTourStop(subStop);
        mImageLoader.displayImage(imageUrl, wrapper.mImageView, mDefaultOptions);
        // The foreground was cleared at the start of the bind and is set again only after the new
        // load has been started.
        wrapper.mFrameLayout.setForeground(mColorPalette.getImageViewForegroundSelector());
    }

    @Nullable
    private String getImageForTourStop(MYTTourStop stop) {
        String filePathUIL = null;

        // Quiz score and quiz question stops show the quiz icon instead of their own image
        // attachments.
        if (stop.getPointType() == MYTTourStop.PointType.QUIZ_SCORE || stop.getPointType() == MYTTourStop.PointType.QUIZ_QUESTION) {
            filePathUIL = stop.getQuizIconFilePath();
        } else if (!stop.getTourStopImages().isEmpty()) {
            // Only the first image is used; a stop without images shows none.
            MYTTourStopAttachment imageAttachment = stop.getTourStopImages().get(0);
            filePathUIL = stop.getFilePathUIL(imageAttachment);
        }

        return filePathUIL;
    }




    public static class SectionWrapper extends JSACustomRowWrapper {


        private TextView mTextView;
        private ImageView mImageView;
        private FrameLayout mFrameLayout;


        public SectionWrapper(View row) {
            super(row);

            mTextView = (TextView) row.findViewById(R.id.sections_textview);
            mImageView = (ImageView) row.findViewById(R.id.sections_left_imageview);
            mFrameLayout = (FrameLayout) row.findViewById(R.id.sections_framelayout);


            // The wrapper reads the palette itself, with the same null fallback, because it styles
            // the row once at creation rather than on each bind.
            MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
            if (colorPalette == null) {
                colorPalette = new MYTColorPalette();
            }

            mTextView.setTextColor(colorPalette.getTextColor());
            row.setBackgroundDrawable(colorPalette.getDefaultBackgroundColorSelector());

            // The same 16-dip value, converted to pixels by the library helper, is used as padding
            // on all four sides.
            int pixels = JSADimensionUtil.getPixelsForDips(16, MYTApplication.getContext());
            row.setPadding(pixels, pixels, pixels, pixels);
        }
    }
}
