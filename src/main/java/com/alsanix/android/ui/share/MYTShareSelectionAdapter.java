/*
 * Lists share targets, each row a single TextView showing the target's name in white on the
 * target's own colour, with its icon at the left.
 */
package com.alsanix.android.ui.share;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.ui.dialog.MYTShareSelectionDialogFragment.ShareItem;

import java.util.List;

/**
 * Rows of share targets, each in its own colour with its icon and name.
 */
public class MYTShareSelectionAdapter extends ArrayAdapter<ShareItem> {

    public MYTShareSelectionAdapter(Context context, List<ShareItem> items) {
        // text_row's root view is a TextView, which getView depends on when it casts the row.
        super(context, R.layout.text_row, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and every property is set again below, so no earlier target's
        // style remains.
        TextView row = (TextView) (convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.text_row, parent, false));
        ShareItem item = getItem(position);
        row.setText(item.mName);
        row.setTextColor(Color.WHITE);
        row.setBackgroundColor(item.mColor);
        // The icon is a drawable resource id placed at the left; the 0s leave the other three
        // sides empty.
        row.setCompoundDrawablesWithIntrinsicBounds(item.mIcon, 0, 0, 0);
        return row;
    }
}
