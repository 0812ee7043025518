/*
 * Builds information page rows by hand: each row reuses or inflates notifications_row, sets the
 * page title, then styles the row from the app's palette when it is loaded. The title colour
 * depends on whether the ListView has this position checked, so the list must redraw after its
 * checked item changes for the colours to move.
 */
package com.alsanix.android.ui.information;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTAppPage;
import com.alsanix.android.util.MYTColorPalette;

import java.util.List;

/**
 * Rows of information pages: the title and an arrow. The page checked in the list (the one shown
 * beside it on tablets) has its title in the secondary colour.
 */
public class MYTInformationAdapter extends ArrayAdapter<MYTAppPage> {

    /**
     * Only asked whether a position is checked; the adapter never changes the selection.
     */
    private final ListView mListView;

    public MYTInformationAdapter(Context context, List<MYTAppPage> pages, ListView listView) {
        super(context, R.layout.notifications_row, pages);
        mListView = listView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, so every styled view below must be set again on each
        // call.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.notifications_row, parent, false);
        TextView titleTextView = (TextView) row.findViewById(R.id.title_textview);
        titleTextView.setText(getItem(position).mTitle);

        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
        if (colorPalette != null) {
            // The checked page gets the palette's secondary colour and every other page the normal
            // text colour.
            titleTextView.setTextColor(mListView.isItemChecked(position) ? colorPalette.getSecondaryColor() : colorPalette.getTextColor());
            // The background selector and the arrow icon come from the palette as well, and are
            // set only when a palette exists.
            row.setBackgroundDrawable(colorPalette.getDefaultBackgroundColorSelector());
            ((ImageView) row.findViewById(R.id.right_imageview)).setImageDrawable(colorPalette.getRightArrowIcon());
        }
        return row;
    }
}
