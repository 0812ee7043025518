// Stand-in for Google Play services, which Robolectric lacks: a plain placeholder for the map,
// holding the GoogleMap and the shown info window.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MapView extends FrameLayout {

    private GoogleMap mMap;

    public MapView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFDDE8D5);
        final TextView label = new TextView(context);
        label.setText("Map");
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The map is handed over on the main thread, after this call returns. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (mMap == null) {
            mMap = new GoogleMap(this);
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(mMap));
    }

    public void onCreate(final Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(final Bundle outState) {
    }
}
