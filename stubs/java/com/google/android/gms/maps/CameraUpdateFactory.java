// Stand-in for Google Play services, which Robolectric lacks.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private static final float MAX_ZOOM = 21;

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(map -> CameraPosition.fromLatLngZoom(latLng, map.getCameraPosition().zoom));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(map -> CameraPosition.fromLatLngZoom(latLng, zoom));
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate(map -> CameraPosition.fromLatLngZoom(map.getCameraPosition().target, zoom));
    }

    public static CameraUpdate zoomIn() {
        // A fixed cap of 21, whereas Google Maps uses the maximum for the map type and place.
        return new CameraUpdate(map -> CameraPosition.fromLatLngZoom(map.getCameraPosition().target, Math.min(MAX_ZOOM, map.getCameraPosition().zoom + 1)));
    }

    /** The highest zoom that fits the bounds, less the padding on every side, into the map view. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(map -> {
            if (map.mView.getWidth() == 0 || map.mView.getHeight() == 0) {
                throw new IllegalStateException("Map size can't be 0: the map view has not been laid out yet");
            }
            // Latitude scales linearly here, unlike the Mercator projection Google Maps uses.
            final double pixelsPerDegree = Math.min(
                    (map.mView.getWidth() - 2 * padding) / (bounds.northeast.longitude - bounds.southwest.longitude),
                    (map.mView.getHeight() - 2 * padding) / (bounds.northeast.latitude - bounds.southwest.latitude));
            final double zoom = Math.log(pixelsPerDegree / Projection.pixelsPerDegree(0)) / Math.log(2);
            return CameraPosition.fromLatLngZoom(bounds.getCenter(), (float) Math.max(0, Math.min(MAX_ZOOM, zoom)));
        });
    }
}
