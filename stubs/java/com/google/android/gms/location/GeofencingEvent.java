// Stand-in for Google Play services, which Robolectric lacks: reads what GeofencingClient puts in its intents.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.List;

public class GeofencingEvent {

    static final String EXTRA_TRANSITION = "gms.geofence_transition";
    static final String EXTRA_GEOFENCES = "gms.geofence_list";

    private final int mTransition;
    private final List<Geofence> mGeofences;

    @SuppressWarnings("unchecked")
    private GeofencingEvent(final Intent intent) {
        mTransition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        mGeofences = (List<Geofence>) intent.getSerializableExtra(EXTRA_GEOFENCES);
    }

    public static GeofencingEvent fromIntent(final Intent intent) {
        return new GeofencingEvent(intent);
    }

    /** An intent that did not come from GeofencingClient carries no fences. */
    public boolean hasError() {
        return mGeofences == null;
    }

    public int getGeofenceTransition() {
        return mTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return mGeofences;
    }
}
