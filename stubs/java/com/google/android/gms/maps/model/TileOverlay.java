// Stand-in for Google Play services, which Robolectric lacks: a tile layer that GoogleMap.addTileOverlay made.
package com.google.android.gms.maps.model;

public final class TileOverlay {

    private final TileProvider mTileProvider;

    public TileOverlay(final TileOverlayOptions options) {
        mTileProvider = options.mTileProvider;
    }
}
