// Stand-in for Google Play services, which Robolectric lacks: one map tile's image bytes.
package com.google.android.gms.maps.model;

public final class Tile {

    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(final int width, final int height, final byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
