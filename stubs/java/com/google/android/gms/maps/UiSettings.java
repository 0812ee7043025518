// Stand-in for Google Play services, which Robolectric lacks: the placeholder map draws no controls.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(final boolean enabled) {
    }

    public void setZoomControlsEnabled(final boolean enabled) {
    }

    public void setCompassEnabled(final boolean enabled) {
    }

    public void setMapToolbarEnabled(final boolean enabled) {
    }
}
