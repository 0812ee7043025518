// Stand-in for Google Play services, which Robolectric lacks.
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PolylineOptions {

    final List<LatLng> mPoints = new ArrayList<>();
    int mColor = Color.BLACK;
    float mWidth = 10;

    public PolylineOptions add(final LatLng... points) {
        Collections.addAll(mPoints, points);
        return this;
    }

    public PolylineOptions addAll(final Iterable<LatLng> points) {
        for (final LatLng point : points) {
            mPoints.add(point);
        }
        return this;
    }

    public PolylineOptions color(final int color) {
        mColor = color;
        return this;
    }

    public PolylineOptions width(final float width) {
        mWidth = width;
        return this;
    }
}
