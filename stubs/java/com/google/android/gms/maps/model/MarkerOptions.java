// Stand-in for Google Play services, which Robolectric lacks.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng mPosition;
    String mTitle;
    String mSnippet;
    BitmapDescriptor mIcon;

    /**
     * A null position is stored here without a check, unlike Play services, which throws
     * IllegalArgumentException.
     */
    public MarkerOptions position(final LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(final String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions snippet(final String snippet) {
        mSnippet = snippet;
        return this;
    }

    public MarkerOptions icon(final BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }
}
