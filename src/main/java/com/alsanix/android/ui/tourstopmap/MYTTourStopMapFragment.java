/*
 * Shows a tour's stops and lines on a Google map held in a MapView built in code. The host
 * activity must implement FragmentListener: onActivityCreated reads the tour through it, and the
 * map is set up only when getMapAsync delivers it. Because of that, updateMapState and
 * onLocationPermissionsGranted need the map to be ready. The fragment's lifecycle calls are
 * forwarded to the MapView. Stops go through a ClusterManager. A tapped cluster opens a selection
 * dialog that answers through stopSelected, and a marker's info-window tap reaches stopSelected
 * directly; both hand the stop position to the activity.
 */
package com.alsanix.android.ui.tourstopmap;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTPolyline;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.map.tileprovider.MYTTileProvider;
import com.alsanix.android.ui.dialog.MYTMapTourSelectionDialogFragment;
import com.alsanix.android.ui.dialog.MYTSimpleQuestionDialogFragment;
import com.alsanix.android.util.MYTMapUtil.MyItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The stops of a downloaded tour on a map, with the tour's lines, centred on the current stop.
 * A stop is picked through its marker's info window, or from the list of a tapped cluster.
 */
public class MYTTourStopMapFragment extends Fragment implements ClusterManager.OnClusterClickListener<MyItem>,
        ClusterManager.OnClusterItemInfoWindowClickListener<MyItem>, MYTMapTourSelectionDialogFragment.FragmentListener {

    /**
     * Request code given to the question dialog and passed to updateMapState.
     */
    private static final int USE_MAPS_ONLINE_REQUEST_CODE = 100;
    /**
     * Public so the activity can recognise the permission answer, which it then passes back to
     * this fragment.
     */
    public static final int LOCATION_PERMISSIONS_REQUEST_CODE = 200;

    public interface FragmentListener {
        /**
         * Called with the tour's stops and the position of the picked one.
         */
        void showPosition(List<MYTTourStop> stops, int position);

        /**
         * The tour's version group id.
         */
        int getTourId();

        /**
         * The position of the stop shown before the map.
         */
        int getCurrentStopNumber();
    }

    private FragmentListener mFragmentListener;
    private MapView mMapView;
    private GoogleMap mMap;
    private TileOverlay mTileOverlay;

    private MYTTour mTour;
    private List<MYTTourStop> mTourStops;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created in code without attributes. It only works because every lifecycle method below
        // forwards to it.
        mMapView = new MapView(inflater.getContext(), null);
        return mMapView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Throws ClassCastException if the host activity does not implement FragmentListener.
        mFragmentListener = (FragmentListener) getActivity();
        mTour = MYTApplication.getApplicationModel().getTour(mFragmentListener.getTourId());
        mTourStops = mTour.getTourStops();

        // Must run before getMapAsync. savedInstanceState is the bundle that onSaveInstanceState
        // below filled for the map.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                mMap.getUiSettings().setMapToolbarEnabled(false);

                // The activity passes the answer on to onLocationPermissionsGranted.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    onLocationPermissionsGranted();
                } else {
                    // The answer arrives at the activity, not at this fragment.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            LOCATION_PERMISSIONS_REQUEST_CODE);
                }

                // Sets the map type, and when offline the tour's tile overlay, before any lines or
                // markers are added.
                updateMapState(USE_MAPS_ONLINE_REQUEST_CODE);
                // Without tiles of its own the tour shows no map until online maps are allowed;
                // the activity turns them on and calls updateMapState.
                if (!MYTApplication.getApplicationModel().isUseMapsOnline() && mTour.mTileFileExtension == null) {
                    MYTSimpleQuestionDialogFragment.newInstance(getString(R.string.use_online_maps), null, getString(R.string.yes),
                            USE_MAPS_ONLINE_REQUEST_CODE).show(getFragmentManager(), "use_online_maps");
                }

                // Lines are added before stops, so the camera move in addStops comes last.
                addPolylines();
                addStops();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        mMapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        mMapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * The online map when the user allows it, otherwise only the downloaded tour's own tiles.
     */
    public void updateMapState(int requestCode) {
        boolean online = MYTApplication.getApplicationModel().isUseMapsOnline();
        // MAP_TYPE_NONE hides the base map, so only the tour's tile overlay shows.
        mMap.setMapType(online ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_NONE);
        // The overlay is added at most once and kept. Switching to online maps later leaves it on
        // the map above the normal tiles.
        if (!online && mTileOverlay == null) {
            mTileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(new MYTTileProvider(mTour)));
        }
    }

    public void onLocationPermissionsGranted() {
        // Needs the map ready and ACCESS_FINE_LOCATION granted. It is called from onMapReady, or
        // by the activity once the permission is given.
        mMap.setMyLocationEnabled(true);
    }

    /**
     * Each line's points are "latitude,longitude" pairs separated by spaces.
     */
    private void addPolylines() {
        for (MYTPolyline polyline : mTour.getPolylines()) {
            PolylineOptions options = new PolylineOptions();
            // Trimming keeps split from producing an empty first token. For example, "1.5,2.5
            // 3.5,4.5" gives two points. A point without a comma throws
            // ArrayIndexOutOfBoundsException, and a bad number throws NumberFormatException.
            for (String point : polyline.getPoints().trim().split("\\s+")) {
                String[] latLng = point.split(",");
                options.add(new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])));
            }
            if (!TextUtils.isEmpty(polyline.getColor())) {
                // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
                // IllegalArgumentException otherwise.
                options.color(Color.parseColor(polyline.getColor()));
            }
            mMap.addPolyline(options);
        }
    }

    /**
     * The cluster manager puts the markers on the map once the camera has moved.
     */
    private void addStops() {
        // The map passes camera, marker and info-window events to the cluster manager, which
        // reclusters on camera changes and sends cluster and info-window taps to this fragment.
        ClusterManager<MyItem> clusterManager = new ClusterManager<>(getActivity(), mMap);
        mMap.setOnCameraChangeListener(clusterManager);
        mMap.setOnMarkerClickListener(clusterManager);
        mMap.setOnInfoWindowClickListener(clusterManager);
        clusterManager.setOnClusterClickListener(this);
        clusterManager.setOnClusterItemInfoWindowClickListener(this);

        LatLng centre = null;
        for (MYTTourStop stop : mTourStops) {
            // Stops without a place (such as quiz stops) are not on the map.
            if (stop.getLatitude() != 0 || stop.getLongitude() != 0) {
                MyItem item = new MyItem(stop.getLatitude(), stop.getLongitude(), stop.getName(), mTour, null);
                item.mStopPosition = stop.getPosition();
                clusterManager.addItem(item);
                // The first placed stop is the fallback centre. The stop whose position equals the
                // current stop number replaces it, so with current stop 4 the camera starts on
                // stop 4 if that stop has a place.
                if (centre == null || stop.getPosition() == mFragmentListener.getCurrentStopNumber()) {
                    centre = item.getPosition();
                }
            }
        }
        // If no stop has a place, the camera keeps its default position.
        if (centre != null) {
            // Opens at the tour's minimum zoom.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centre, mTour.mZoomMin));
        }
    }

    @Override
    public boolean onClusterClick(Cluster<MyItem> cluster) {
        // The cluster's items are copied into an ArrayList before being passed to the dialog.
        MYTMapTourSelectionDialogFragment dialog = MYTMapTourSelectionDialogFragment.newInstance(new ArrayList<>(cluster.getItems()), false);
        dialog.setFragmentListener(this);
        dialog.show(getFragmentManager(), MYTMapTourSelectionDialogFragment.TAG);
        // Returning true marks the cluster tap as handled.
        return true;
    }

    @Override
    public void onClusterItemInfoWindowClick(MyItem item) {
        stopSelected(item.mStopPosition);
    }

    @Override
    public void stopSelected(int destinationPosition) {
        // Passes the full stop list, so the position is interpreted against the same list the
        // activity pages through.
        mFragmentListener.showPosition(mTourStops, destinationPosition);
    }

    @Override
    public void tourSelected(MYTTour tour) {
    }
}
