// Stand-in for Google Play services, which Robolectric lacks: a marker icon.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final Bitmap mBitmap;

    BitmapDescriptor(final Bitmap bitmap) {
        mBitmap = bitmap;
    }
}
