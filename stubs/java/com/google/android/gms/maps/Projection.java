// Stand-in for Google Play services, which Robolectric lacks: a linear mapping around the camera
// target, 256 * 2^zoom pixels to 360 degrees on both axes.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;

    Projection(final CameraPosition camera, final int width, final int height) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
    }

    static double pixelsPerDegree(final float zoom) {
        return 256 * Math.pow(2, zoom) / 360;
    }

    /**
     * Latitude maps linearly here, unlike the Mercator projection of Google Maps, so points far
     * from the target's latitude land at other y values.
     */
    public Point toScreenLocation(final LatLng location) {
        final double scale = pixelsPerDegree(mCamera.zoom);
        return new Point((int) Math.rint(mWidth / 2.0 + (location.longitude - mCamera.target.longitude) * scale),
                (int) Math.rint(mHeight / 2.0 - (location.latitude - mCamera.target.latitude) * scale));
    }

    public LatLng fromScreenLocation(final Point point) {
        final double scale = pixelsPerDegree(mCamera.zoom);
        return new LatLng(mCamera.target.latitude - (point.y - mHeight / 2.0) / scale,
                mCamera.target.longitude + (point.x - mWidth / 2.0) / scale);
    }
}
