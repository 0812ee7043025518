/*
 * Shows each row of a cursor as a collection_row through the collections adapter's RowWrapper:
 * newView inflates a row and keeps its wrapper as the tag, and bindView fills it from the name and
 * collection_list_url columns.
 */
package com.alsanix.android.ui.collectionlist;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.alsanix.android.R;

/**
 * The items of MYTCollectionItemsGridFragment's query, each with its small image and name.
 */
public class MYTCollectionItemsGridAdapter extends CursorAdapter {

    public MYTCollectionItemsGridAdapter(Context context, Cursor cursor) {
        // Flags 0 registers no content observer and no auto-requery, so changes reach the grid
        // only through a new cursor.
        super(context, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View row = LayoutInflater.from(context).inflate(R.layout.collection_row, parent, false);
        row.setTag(new MYTCollectionsGridAdapter.RowWrapper(row));
        return row;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((MYTCollectionsGridAdapter.RowWrapper) view.getTag()).bind(cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("collection_list_url")));
    }
}
