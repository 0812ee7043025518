// Stand-in for Google Play services, which Robolectric lacks: location clients on Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api API = new Api();

    private static GeofencingClient sGeofencingClient;

    public static FusedLocationProviderClient getFusedLocationProviderClient(final Context context) {
        return new FusedLocationProviderClient(context);
    }

    /** One client per application keeps the fences, as the Play services app would. */
    public static synchronized GeofencingClient getGeofencingClient(final Context context) {
        final Context app = context.getApplicationContext();
        if (sGeofencingClient == null || sGeofencingClient.mContext != app) {
            sGeofencingClient = new GeofencingClient(app);
        }
        return sGeofencingClient;
    }
}
