package com.alsanix.android.ui.home;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTMapUtil;

import java.util.List;

import nz.co.jsalibrary.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.jsalibrary.android.widget.adapter.JSACustomRowWrapper;

/**
 * The tours (with their thumbnails) or the stops of a tapped map cluster, one row each.
 */
public class MYTMapTourSelectionDialogAdapter extends JSACustomArrayAdapter<MYTMapUtil.MyItem, MYTMapTourSelectionDialogAdapter.ItemWrapper> {

    private final MYTColorPalette mColorPalette;

    public MYTMapTourSelectionDialogAdapter(Context context, List<MYTMapUtil.MyItem> items, boolean isDisplayingTours) {
        super(ItemWrapper.class, context, R.layout.map_tour_selection_row, items);

        // As in the dialog, tours use the app's palette and stops the tour's.
        MYTColorPalette colorPalette = isDisplayingTours ? MYTApplication.getApplicationModel().getColorPalette()
                : MYTApplication.getApplicationModel().getTourColorPalette(false);
        mColorPalette = colorPalette != null ? colorPalette : new MYTColorPalette();
    }

    @Override
    protected void updateRow(ItemWrapper wrapper, MYTMapUtil.MyItem item) {
        wrapper.mTextView.setText(item.mName);
        wrapper.mTextView.setTextColor(mColorPalette.getTextColor());

        // A recycled row drops its previous image, and a null URL clears it.
        wrapper.mImageView.setImageDrawable(null);
        wrapper.mImageView.setVisibility(item.mImageUrl == null ? View.GONE : View.VISIBLE);
        MYTApplication.getImageLoader().displayImage(item.mImageUrl, wrapper.mImageView, MYTApplication.getFadeInImageLoaderOptions());
    }

    public static class ItemWrapper extends JSACustomRowWrapper {

        private final TextView mTextView;
        private final ImageView mImageView;

        public ItemWrapper(View row) {
            super(row);
            mTextView = (TextView) row.findViewById(R.id.title_textview);
            mImageView = (ImageView) row.findViewById(R.id.imageview);
        }
    }
}
