// Stand-in for Google Play services, which Robolectric lacks.
package com.google.android.gms.maps.model;

/**
 * Carries no tilt or bearing, unlike Play services.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    private CameraPosition(final LatLng target, final float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(final LatLng target, final float zoom) {
        return new CameraPosition(target, zoom);
    }
}
