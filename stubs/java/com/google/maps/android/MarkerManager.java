// Stand-in for android-maps-utils, which is left out with Play services (absent under Robolectric):
// groups a map's markers into collections and passes info-window requests to the owning collection.
package com.google.maps.android;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike android-maps-utils, passes only info-window requests to collections, not marker clicks or
 * drags.
 */
public class MarkerManager implements GoogleMap.InfoWindowAdapter {

    private final GoogleMap mMap;
    private final Map<Marker, Collection> mOwners = new HashMap<>();

    public MarkerManager(final GoogleMap map) {
        mMap = map;
    }

    public Collection newCollection() {
        return new Collection();
    }

    @Override
    public View getInfoWindow(final Marker marker) {
        final GoogleMap.InfoWindowAdapter adapter = adapterFor(marker);
        return adapter == null ? null : adapter.getInfoWindow(marker);
    }

    @Override
    public View getInfoContents(final Marker marker) {
        final GoogleMap.InfoWindowAdapter adapter = adapterFor(marker);
        return adapter == null ? null : adapter.getInfoContents(marker);
    }

    private GoogleMap.InfoWindowAdapter adapterFor(final Marker marker) {
        final Collection collection = mOwners.get(marker);
        return collection == null ? null : collection.mInfoWindowAdapter;
    }

    public class Collection {

        private final List<Marker> mMarkers = new ArrayList<>();
        private GoogleMap.InfoWindowAdapter mInfoWindowAdapter;

        public Marker addMarker(final MarkerOptions options) {
            final Marker marker = mMap.addMarker(options);
            mMarkers.add(marker);
            mOwners.put(marker, this);
            return marker;
        }

        public void clear() {
            for (final Marker marker : mMarkers) {
                marker.remove();
                mOwners.remove(marker);
            }
            mMarkers.clear();
        }

        public void setOnInfoWindowAdapter(final GoogleMap.InfoWindowAdapter adapter) {
            mInfoWindowAdapter = adapter;
        }
    }
}
