// Stand-in for Google Play services, which Robolectric lacks: a camera move, made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.function.Function;

public final class CameraUpdate {

    final Function<GoogleMap, CameraPosition> mMove;

    CameraUpdate(final Function<GoogleMap, CameraPosition> move) {
        mMove = move;
    }
}
