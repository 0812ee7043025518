// Stand-in for Google Play services, which Robolectric lacks: the stand-in maps need no set-up.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    public static int initialize(final Context context) {
        return ConnectionResult.SUCCESS;
    }
}
