// Stand-in for Google Play services, which Robolectric lacks.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingRequest {

    public static final int INITIAL_TRIGGER_ENTER = 1;

    final List<Geofence> mGeofences;
    final int mInitialTrigger;

    private GeofencingRequest(final List<Geofence> geofences, final int initialTrigger) {
        mGeofences = geofences;
        mInitialTrigger = initialTrigger;
    }

    public static final class Builder {

        private final List<Geofence> mGeofences = new ArrayList<>();
        private int mInitialTrigger = INITIAL_TRIGGER_ENTER;

        public Builder setInitialTrigger(final int initialTrigger) {
            mInitialTrigger = initialTrigger;
            return this;
        }

        public Builder addGeofences(final List<Geofence> geofences) {
            mGeofences.addAll(geofences);
            return this;
        }

        /**
         * Builds with no fences, unlike Play services, which throws IllegalArgumentException on an
         * empty list.
         */
        public GeofencingRequest build() {
            return new GeofencingRequest(new ArrayList<>(mGeofences), mInitialTrigger);
        }
    }
}
