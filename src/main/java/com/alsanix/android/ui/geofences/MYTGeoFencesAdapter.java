/*
 * Lists geofences, one row each with the fence's title above its notification text. Both texts
 * take colours from the app's palette when one is loaded; otherwise they keep the colours set by
 * the row layout.
 */
package com.alsanix.android.ui.geofences;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.util.MYTColorPalette;

import java.util.List;

import nz.co.jsalibrary.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.jsalibrary.android.widget.adapter.JSACustomRowWrapper;

/**
 * The geofence notifications, one row each with the fence's title and alert message.
 */
public class MYTGeoFencesAdapter extends JSACustomArrayAdapter<MYTGeoFence, MYTGeoFencesAdapter.GeoFenceWrapper> {

    public MYTGeoFencesAdapter(Context context, List<MYTGeoFence> geoFences) {
        // Rows use geofence_row and are filled through GeoFenceWrapper.
        super(GeoFenceWrapper.class, context, R.layout.geofence_row, geoFences);
    }

    @Override
    protected void updateRow(GeoFenceWrapper wrapper, MYTGeoFence geoFence) {
        // The title and notification text are set on every bind, so a recycled row never shows an
        // earlier fence's text.
        wrapper.mTitleTextView.setText(geoFence.getTitle());
        wrapper.mMessageTextView.setText(geoFence.getNotificationText());

        // The palette may load after the rows are made.
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
        // With no palette the text colours are not touched.
        if (colorPalette != null) {
            wrapper.mTitleTextView.setTextColor(colorPalette.getTextColor());
            // The message uses the palette's secondary colour, setting it apart from the title.
            wrapper.mMessageTextView.setTextColor(colorPalette.getSecondaryColor());
        }
    }

    public static class GeoFenceWrapper extends JSACustomRowWrapper {

        private final TextView mTitleTextView;
        private final TextView mMessageTextView;

        public GeoFenceWrapper(View row) {
            super(row);
            mTitleTextView = (TextView) row.findViewById(R.id.title_textview);
            // The message goes into the layout's description view.
            mMessageTextView = (TextView) row.findViewById(R.id.description_textview);
        }
    }
}
