// Stand-in for Google Play services, which Robolectric lacks.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

    TileProvider mTileProvider;
    float mZIndex;

    public TileOverlayOptions tileProvider(final TileProvider tileProvider) {
        mTileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions zIndex(final float zIndex) {
        mZIndex = zIndex;
        return this;
    }
}
