/*
 * Lists the collection items grouped under one tapped map cluster, reusing the collection grid's
 * row layout and row wrapper so each row shows the item's image and name.
 */
package com.alsanix.android.ui.collectionmap;

import android.content.Context;

import com.alsanix.android.R;
import com.alsanix.android.ui.collectionlist.MYTCollectionsGridAdapter;

import java.util.List;

import nz.co.jsalibrary.android.widget.adapter.JSACustomArrayAdapter;

/**
 * The items of a tapped map cluster, each with its image and name.
 */
public class MYTMapCollectionItemSelectionDialogAdapter extends JSACustomArrayAdapter<MYTCollectionMapFragment.MyClusterItem, MYTCollectionsGridAdapter.RowWrapper> {

    public MYTMapCollectionItemSelectionDialogAdapter(Context context, List<MYTCollectionMapFragment.MyClusterItem> items) {
        // The row layout and wrapper class are the collection grid's own, so these rows look like
        // the collection list's.
        super(MYTCollectionsGridAdapter.RowWrapper.class, context, R.layout.collection_row, items);
    }

    @Override
    protected void updateRow(MYTCollectionsGridAdapter.RowWrapper wrapper, MYTCollectionMapFragment.MyClusterItem item) {
        // The image URL may be null when the item has no small image.
        wrapper.bind(item.mItem.name, item.mItem.imageUrl);
    }
}
