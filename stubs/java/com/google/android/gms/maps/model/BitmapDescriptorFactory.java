// Stand-in for Google Play services, which Robolectric lacks.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromBitmap(final Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
