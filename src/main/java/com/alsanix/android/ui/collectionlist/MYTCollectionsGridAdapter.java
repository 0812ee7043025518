package com.alsanix.android.ui.collectionlist;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCollection;

import java.util.List;

import nz.co.jsalibrary.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.jsalibrary.android.widget.adapter.JSACustomRowWrapper;

/**
 * The collections, each with its image and name; used by both the grid and the list.
 */
public class MYTCollectionsGridAdapter extends JSACustomArrayAdapter<MYTDbCollection, MYTCollectionsGridAdapter.RowWrapper> {

    public MYTCollectionsGridAdapter(Context context, List<MYTDbCollection> collections) {
        super(RowWrapper.class, context, R.layout.collection_row, collections);
    }

    @Override
    protected void updateRow(RowWrapper wrapper, MYTDbCollection collection) {
        wrapper.bind(collection.getName(), collection.getImageUrl());
    }

    /**
     * The views of a collection_row: an image and a name. The collection item adapters use it too.
     */
    public static class RowWrapper extends JSACustomRowWrapper {

        private final TextView mNameTextView;
        private final ImageView mImageView;

        public RowWrapper(View row) {
            super(row);
            mNameTextView = (TextView) row.findViewById(R.id.name_textview);
            mImageView = (ImageView) row.findViewById(R.id.image_imageview);
        }

        /**
         * A null image url clears the image of a reused row.
         */
        public void bind(String name, String imageUrl) {
            mNameTextView.setText(name);
            MYTApplication.getImageLoader().displayImage(imageUrl, mImageView, MYTApplication.getFadeInImageLoaderOptions());
        }
    }
}
