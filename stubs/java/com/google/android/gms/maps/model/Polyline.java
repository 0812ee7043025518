// Stand-in for Google Play services, which Robolectric lacks: a line that GoogleMap.addPolyline made.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<LatLng> mPoints;

    public Polyline(final PolylineOptions options) {
        mPoints = new ArrayList<>(options.mPoints);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }
}
