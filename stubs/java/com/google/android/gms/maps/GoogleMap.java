// Stand-in for Google Play services, which Robolectric lacks: keeps the map's markers, overlays,
// camera and listeners, and calls the listeners. clickMarker, clickInfoWindow and clickMap do what a
// tap on the map would.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    final MapView mView;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final List<TileOverlay> mTileOverlays = new ArrayList<>();
    private CameraPosition mCameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private int mMapType = MAP_TYPE_NORMAL;
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private OnCameraChangeListener mOnCameraChangeListener;
    private OnMapClickListener mOnMapClickListener;
    private Marker mInfoWindowMarker;
    private View mInfoWindow;

    GoogleMap(final MapView view) {
        mView = view;
    }

    /**
     * Markers, polylines and tile overlays are only kept in lists and never drawn on the view,
     * unlike Google Maps, which renders them.
     */
    public Marker addMarker(final MarkerOptions options) {
        final Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(final PolylineOptions options) {
        final Polyline polyline = new Polyline(options);
        mPolylines.add(polyline);
        return polyline;
    }

    public TileOverlay addTileOverlay(final TileOverlayOptions options) {
        final TileOverlay overlay = new TileOverlay(options);
        mTileOverlays.add(overlay);
        return overlay;
    }

    /** As in Play services, the camera-change listener hears of the move once the main thread is free. */
    public void moveCamera(final CameraUpdate update) {
        final CameraPosition position = update.mMove.apply(this);
        mCameraPosition = position;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mOnCameraChangeListener != null) mOnCameraChangeListener.onCameraChange(position);
        });
    }

    /**
     * Moves at once, with no animation, unlike Google Maps, which animates the camera over time.
     */
    public void animateCamera(final CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public Projection getProjection() {
        return new Projection(mCameraPosition, mView.getWidth(), mView.getHeight());
    }

    /** The placeholder draws no location layer. */
    public void setMyLocationEnabled(final boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMapType(final int type) {
        mMapType = type;
    }

    public int getMapType() {
        return mMapType;
    }

    public void setInfoWindowAdapter(final InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(final OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(final OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(final OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setOnMapClickListener(final OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    // Stand-in only, below: taps on the map (for tests), and what Marker needs of its map.

    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(mPolylines);
    }

    /** Unless the marker-click listener consumes the tap, the marker's info window opens. */
    public void clickMarker(final Marker marker) {
        // Opens the window without moving the camera, whereas Google Maps by default also centres
        // the camera on the marker.
        if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow();
        }
    }

    public void clickInfoWindow(final Marker marker) {
        if (mOnInfoWindowClickListener != null) mOnInfoWindowClickListener.onInfoWindowClick(marker);
    }

    /** A tap beside the markers closes the info window. */
    public void clickMap(final LatLng point) {
        hideInfoWindow();
        if (mOnMapClickListener != null) mOnMapClickListener.onMapClick(point);
    }

    /**
     * Shows the adapter's window, else its contents, else the marker's title and snippet, above the
     * marker on the map view. A marker with none of them has no window. A click on it is an
     * info-window click.
     */
    public void showInfoWindow(final Marker marker) {
        hideInfoWindow();
        View window = mInfoWindowAdapter == null ? null : mInfoWindowAdapter.getInfoWindow(marker);
        // Contents are shown bare, without the default window frame Google Maps draws around them.
        if (window == null && mInfoWindowAdapter != null) window = mInfoWindowAdapter.getInfoContents(marker);
        if (window == null && marker.getTitle() != null) {
            final TextView text = new TextView(mView.getContext());
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            text.setBackgroundColor(Color.WHITE);
            window = text;
        }
        if (window == null) return;
        if (window.getParent() != null) ((ViewGroup) window.getParent()).removeView(window);
        window.setOnClickListener(v -> clickInfoWindow(marker));
        window.measure(0, 0);
        final Point point = getProjection().toScreenLocation(marker.getPosition());
        window.setTranslationX(point.x - window.getMeasuredWidth() / 2f);
        window.setTranslationY(point.y - window.getMeasuredHeight());
        // The window is a live child view, whereas Google Maps draws it as a static image, so here
        // its inner views can take touches and change after it is shown.
        mView.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        mInfoWindowMarker = marker;
        mInfoWindow = window;
    }

    public void removeMarker(final Marker marker) {
        mMarkers.remove(marker);
        if (marker == mInfoWindowMarker) hideInfoWindow();
    }

    private void hideInfoWindow() {
        if (mInfoWindow != null) mView.removeView(mInfoWindow);
        mInfoWindowMarker = null;
        mInfoWindow = null;
    }
}
