/*
 * Shows a map of tours on custom tiles, with nearby tour markers grouped into clusters, and
 * forwards taps to the host. The map, the loaded tours and a measured view width become available
 * in any order, from the map-ready callback, the tours-loaded event and the first global layout.
 * Each of these paths calls centreMapForAllTours and setUpClusterer, and both methods return
 * without acting until all their inputs are present. Tapping a single marker's info window opens
 * that tour through FragmentListener.showTour. Tapping a cluster's info window opens a selection
 * dialog, whose choice comes back through tourSelected. Lifecycle calls are passed on to the
 * MapView, which needs them to work.
 */
package com.alsanix.android.ui.home;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.ClusterManager.OnClusterClickListener;
import com.google.maps.android.clustering.ClusterManager.OnClusterInfoWindowClickListener;
import com.google.maps.android.clustering.ClusterManager.OnClusterItemClickListener;
import com.google.maps.android.clustering.ClusterManager.OnClusterItemInfoWindowClickListener;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.map.tileprovider.MYTTileProvider;
import com.alsanix.android.ui.dialog.MYTMapTourSelectionDialogFragment;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTMapUtil;
import com.alsanix.android.util.MYTMapUtil.MyItem;
import com.alsanix.android.util.MYTUtil;

import java.util.ArrayList;
import java.util.List;

import nz.co.jsalibrary.android.event.JSAOnEventListener;
import nz.co.jsalibrary.android.event.events.JSAPropertyChangeEvent;
import nz.co.jsalibrary.android.util.JSAArrayUtil;
import nz.co.jsalibrary.android.util.JSABitmapUtil;
import nz.co.jsalibrary.android.util.JSADimensionUtil;
import nz.co.jsalibrary.android.util.JSALogUtil;

import org.osmdroid.util.GeoPoint;

public class MYTMapFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent>,
		OnGlobalLayoutListener, OnClusterClickListener<MyItem>, OnClusterInfoWindowClickListener<MyItem>,
		OnClusterItemInfoWindowClickListener<MyItem>, OnClusterItemClickListener<MyItem>, MYTMapTourSelectionDialogFragment.FragmentListener {

	/**
	 * Argument key written by newInstance. A value of 0 is read as no tour, because getInt also
	 * returns 0 when the key is absent.
	 */
	private static final String TOURID_EXTRA = "tourid_extra";
	/**
	 * Z index of the custom tile overlay. The map type is set to none, so these tiles are the only
	 * base layer drawn.
	 */
	private static final float TILE_Z_INDEX = 0f;

	/**
	 * Host callbacks. onActivityCreated looks for them on the parent fragment first, then on the
	 * activity.
	 */
	public static interface FragmentListener {
		public void showTour (MYTTour tour);
		public void closeMap();
	}

	public static final String TAG = MYTMapFragment.class.getSimpleName();

	public static MYTMapFragment newInstance (int tourid) {
		if (MYTApplication.isDebugging()) JSALogUtil.currentMethod();
		final Bundle args = new Bundle();
		final MYTMapFragment instance = new MYTMapFragment();
		args.putInt(TOURID_EXTRA, tourid);
		instance.setArguments(args);
		return instance;
	}

	/**
	 * Set at the end of onActivityCreated. Until then updateView and recolorViews do nothing,
	 * because the child views are not yet wired up.
	 */
	private boolean mViewsInitialised;

	/**
	 * Container passed to onCreateView. onClusterClick uses its height to offset the camera.
	 */
	private ViewGroup mContainer;

	private View mParentContainer;
	private View mHeaderView;
	private TextView mHeaderTextView;
	private ImageView mHeaderMapImageView;
	private View mHeaderDivider;
	private View mHeaderBackground;
	private MapView mMapView;
	private ImageView mCloseMapImageView;
	private View mMapDelimiter;

	/**
	 * Null until onMapReady fires for the current MapView. onCreateView clears it again so that a
	 * recreated view waits for its own map.
	 */
	private GoogleMap mMap;

	/**
	 * A cluster click sets mClickedCluster and clears mClickedClusterItem, and an item click does
	 * the reverse. After any click, at most one of the two is non-null.
	 */
	public Cluster<MyItem> mClickedCluster;
	public MyItem mClickedClusterItem;

	private FragmentListener mFragmentListener;

	/**
	 * Stays null when the tour id argument is 0.
	 */
	private MYTTour mParentTour;
	/**
	 * Filled by updateView. Its contents must not be empty before the map can be centred or
	 * clustered.
	 */
	private final List<MYTTour> mTours = new ArrayList<>();
	private int mTourId;

	private TileOverlay mTileOverlay;
	/**
	 * Built once per fragment and reused when a new map arrives after the view is recreated.
	 */
	private TileOverlayOptions mTileOverlayOptions;
	private boolean mAreTilesInitialised;

	private ClusterManager<MYTMapUtil.MyItem> mClusterManager;
	/**
	 * Built the first time setUpClusterer runs and kept afterwards. A new map gets the same items
	 * rather than a fresh list.
	 */
	private ArrayList<MyItem> mClusterItems;
	/**
	 * Built the first time the camera is centred and kept, so later centring reuses the same
	 * points.
	 */
	private ArrayList<GeoPoint> mGeoPoints;
	private boolean mArePinsInitialised;

	@Override
	public View onCreateView (final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.map_fragment, container, false);

		// Kept so that onClusterClick can read the container's height.
		mContainer = container;

		mParentContainer = view.findViewById(R.id.parent_container);
		mMapView = (MapView) view.findViewById(R.id.map);
		// A recreated view brings a new map, which needs a manager of its own.
		mMap = null;
		mClusterManager = null;
		mHeaderView = view.findViewById(R.id.header);
		mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.header_textview);
		mHeaderMapImageView = (ImageView) mHeaderView.findViewById(R.id.header_map_imageview);
		mHeaderDivider = mHeaderView.findViewById(R.id.header_divider);
		mHeaderBackground = mHeaderView.findViewById(R.id.header_background);
		mCloseMapImageView = (ImageView) view.findViewById(R.id.map_close_imageview);
		mMapDelimiter = view.findViewById(R.id.map_delimiter);

		return view;
	}

	@Override
	public void onActivityCreated (final Bundle savedInstanceState) {
		if (MYTApplication.isDebugging()) JSALogUtil.currentMethod();

		super.onActivityCreated(savedInstanceState);
		
		// The parent fragment takes priority. If neither the parent fragment nor the activity
		// implements FragmentListener, the listener stays unset.
		if (getParentFragment() instanceof FragmentListener) {
			mFragmentListener = (FragmentListener) getParentFragment();
		} else if (getActivity() instanceof FragmentListener) {
			mFragmentListener = (FragmentListener) getActivity();
		}
		
		if (getArguments() != null) {
			final Bundle args = getArguments();

			// A missing argument and an explicit 0 both skip the lookup.
			if (args.getInt(TOURID_EXTRA) != 0) {
				// Remember the selected tour
				mTourId = args.getInt(TOURID_EXTRA);
				mParentTour = MYTApplication.getApplicationModel().getGroup(mTourId);
			}
		}

		// On tablets the header with its own map button is shown. On phones a separate close
		// button and the delimiter are shown instead.
		mMapDelimiter.setVisibility(MYTUtil.isTablet() ? View.GONE : View.VISIBLE);
        mHeaderView.setVisibility(MYTUtil.isTablet() ? View.VISIBLE: View.GONE);
		mHeaderMapImageView.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick (final View v) {
				mFragmentListener.closeMap();
			}
		});

		mCloseMapImageView.setVisibility(MYTUtil.isTablet() ? View.GONE : View.VISIBLE);
		mCloseMapImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				mFragmentListener.closeMap();
			}
		});

		// MapView must receive onCreate before getMapAsync. Later lifecycle calls are forwarded
		// from the matching fragment methods.
		mMapView.onCreate(savedInstanceState);
		// Returning false leaves every touch for the map to handle as usual.
		mMapView.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		mMapView.getMapAsync(new OnMapReadyCallback() {

			@Override
			public void onMapReady(GoogleMap googleMap) {
				mMap = googleMap;
				
				// setMyLocationEnabled throws a SecurityException without the fine-location
				// permission, so it is only called when that permission is granted.
				if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
		            mMap.setMyLocationEnabled(true);
		        }
				
				mMap.getUiSettings().setMyLocationButtonEnabled(false);
				mMap.getUiSettings().setZoomControlsEnabled(false);
				mMap.getUiSettings().setCompassEnabled(false);
				mMap.getUiSettings().setMapToolbarEnabled(false);
				// MAP_TYPE_NONE hides the provider's own base map, leaving the custom tiles added
				// next.
				mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
				
				// Tiles are added first. Centring and clustering may still return early here if
				// tours are not loaded or the view is not yet measured.
				initialiseTiles();
				
				centreMapForAllTours();
				
				setUpClusterer();
			}
			
		});
		

		try {
			// A failure here is only logged, and only in debug builds; setup then continues.
			MapsInitializer.initialize(getActivity());
		} catch (Exception e) {
			if (MYTApplication.isDebugging()) {
				Log.e(TAG, e.getMessage());
			}
		}
		
		// Must be set before recolorViews, which checks this flag.
		mViewsInitialised = true;

		recolorViews();

		// Waits for a layout pass so the MapView has a width. onGlobalLayout then finishes setup
		// if the map is already ready.
		getView().getViewTreeObserver().addOnGlobalLayoutListener(this);
	}
	
	@Override
	public void onStart() {
		if (MYTApplication.isDebugging()) JSALogUtil.currentMethod();
		
		super.onStart();
		// Model events are only received between onStart and onStop. updateView refreshes mTours
		// in case tours loaded while the fragment was stopped.
		MYTApplication.getApplicationModel().registerListener(this);
		
		updateView();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		MYTApplication.getApplicationModel().unregisterListener(this);
	}
	
	@Override
	public void onResume() {
		if (MYTApplication.isDebugging()) JSALogUtil.currentMethod();
		
		mMapView.onResume();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		if (MYTApplication.isDebugging()) JSALogUtil.currentMethod();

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
	
	private void updateView() {
		if (MYTApplication.isDebugging()) JSALogUtil.currentMethod();

        // Does nothing before onActivityCreated or while detached. When tours is null, mTours is
        // left empty.
        if (isAdded() && mViewsInitialised) {
	        mTours.clear();
			
	        final List<MYTTour> tours = MYTApplication.getApplicationModel().getTours(mParentTour);
			if (tours != null) {
				mTours.addAll(tours);
			}
		}
	}

	/**
	 * Runs only when a palette exists and the views are wired. The colours-loaded event calls it
	 * again once a palette arrives.
	 */
	private void recolorViews () {
		final MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();

		if (colorPalette != null && mViewsInitialised) {
			mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());

			mHeaderTextView.setTextColor(colorPalette.getSecondaryColor());
			mHeaderMapImageView.setColorFilter(colorPalette.getSecondaryColor());
			mHeaderMapImageView.setBackgroundDrawable(colorPalette.getImageViewForegroundSelector());
			mHeaderDivider.setBackgroundColor(colorPalette.getDividerColor());

			mCloseMapImageView.setColorFilter(colorPalette.getSecondaryColor());
		}
	}

	@Override
	public void onEvent(final JSAPropertyChangeEvent event) {
		// Property names come from the application model's change events.
		switch (event.getPropertyName()) {
		case "event_app_colors_loaded": {
			recolorViews();
			// A palette arriving can complete the last missing input for the clusterer, because
			// MarkerRenderer reads colours from it.
			setUpClusterer();
			break;
		}
		case "event_tours_loaded": {
	        updateView();
	        // With zero width the camera cannot be fitted to bounds. onGlobalLayout covers that
	        // case once the view is measured.
	        if (mMapView.getWidth() > 0) {
		        centreMapForAllTours();

				setUpClusterer();
	        }
			break;
		}
		case "event_app_data_loaded": {

			break;
		}
		}
	}
	
	/**
	 * The first call creates the tile options. Later calls, for a new map, add the same stored
	 * options again.
	 */
	private void initialiseTiles () {
		if (mAreTilesInitialised) {
			mTileOverlay = mMap.addTileOverlay(mTileOverlayOptions);
		} else {
			mTileOverlayOptions = new TileOverlayOptions().tileProvider(new MYTTileProvider(null));
			mTileOverlayOptions.zIndex(TILE_Z_INDEX);
			mTileOverlay = mMap.addTileOverlay(mTileOverlayOptions);
			mAreTilesInitialised = true;
		}
	}
	
	protected void centreMapForAllTours() {
        // Needs the map, a laid-out view and tours. Fitting to bounds on a map with no size throws
        // an exception.
        if (mMap != null && mMapView.getWidth() != 0 && !JSAArrayUtil.isEmpty(mTours)) {
            if (mGeoPoints == null) {
                mGeoPoints = new ArrayList<>();
                createGeoPointsRecursive(mTours);
            }
            final GeoPoint center = MYTMapUtil.findCenter(mGeoPoints);
            // Converts microdegrees to degrees. For example, a latitude of 47,500,000 E6 becomes
            // 47.5.
            final LatLng centerLatLng = new LatLng(center.getLatitudeE6() / 1E6, center.getLongitudeE6() / 1E6);
            // Moves straight to the centre at world zoom 2 first. If no bounds can be computed,
            // this is where the camera stays.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centerLatLng, 2));


            final LatLngBounds lb = MYTMapUtil.getMapBoundsForPoints(mGeoPoints);
            if (lb != null) {
                // Fits every point inside the view with a 16 dp margin on each edge.
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(lb, JSADimensionUtil.getPixelsForDips(16f, MYTApplication.getContext())));
            }
        }
    }

    /**
     * Flattens nested groups. Only non-group tours add a point, so an empty group adds nothing.
     */
    private void createGeoPointsRecursive(final List<MYTTour> tours) {
        for (MYTTour tour : tours) {
            if (tour.isGroup())
                createGeoPointsRecursive(tour.getTours());
            else
                mGeoPoints.add(new GeoPoint(tour.mLatitude, tour.mLongitude));
        }
    }

	@Override
	public void onGlobalLayout() {
        // The listener removes itself once the view has a width, so this setup runs only on the
        // first measured layout.
        if (mMapView.getWidth() > 0) {
            getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
            centreMapForAllTours();
			setUpClusterer();
        }
	}

	/**
	 * This runs once per map, because a non-null manager blocks it. It needs the map, loaded tours
	 * and a measured view, for the same reasons as centreMapForAllTours, and the palette the
	 * markers are drawn in; the colours-loaded event calls it again.
	 */
	private void setUpClusterer() {
        // mClusterManager must be assigned before MarkerRenderer is built, because the renderer's
        // constructor passes that field to its superclass.
        if (mMap != null && !JSAArrayUtil.isEmpty(mTours) && mMapView.getWidth() != 0 && mClusterManager == null
				&& MYTApplication.getApplicationModel().getColorPalette() != null) {
		// Initialize the manager with the context and the map.
		mClusterManager = new ClusterManager<>(getActivity(), mMap);

		mClusterManager.setRenderer(new MarkerRenderer());
 
		// Point the map's listeners at the listeners implemented by the cluster manager.
		mMap.setOnCameraChangeListener(mClusterManager);
		mMap.setOnMarkerClickListener(mClusterManager);
		mMap.setOnInfoWindowClickListener(mClusterManager);

		// The marker manager passes info-window requests on to the adapters set on each marker
		// collection below.
		mMap.setInfoWindowAdapter(mClusterManager.getMarkerManager());
		mClusterManager.setOnClusterClickListener(this);
		mClusterManager.setOnClusterInfoWindowClickListener(this);
		mClusterManager.setOnClusterItemClickListener(this);
		mClusterManager.setOnClusterItemInfoWindowClickListener(this);
		// Clusters and single markers use the same adapter class, each with its own instance.
		mClusterManager.getClusterMarkerCollection().setOnInfoWindowAdapter(new MYTMapUtil.MYTHomeInfoWindowAdapter(this, getLayoutInflater(getArguments())));
		mClusterManager.getMarkerCollection().setOnInfoWindowAdapter(new MYTMapUtil.MYTHomeInfoWindowAdapter(this, getLayoutInflater(getArguments())));
 
		// Add cluster items (markers) to the cluster manager.
		if (mClusterItems == null) {
            mClusterItems = new ArrayList<>();
			// Flattens nested groups the same way as createGeoPointsRecursive: one item per
			// non-group tour.
			addItemsRecursive(mTours);
		}
		mClusterManager.addItems(mClusterItems);

		mArePinsInitialised = true;
		}
	}
	
	private void addItemsRecursive(final List<MYTTour> tours) {
		for (MYTTour tour : tours) {
			if (tour.isGroup()) {
				addItemsRecursive(tour.getTours());
			} else {
                mClusterItems.add(new MyItem(tour.mLatitude, tour.mLongitude, tour.mName, tour, tour.mThumbImageLarge));
			}
		}
	}

	@Override
	public boolean onClusterClick(Cluster<MyItem> cluster) {
		// Returning false leaves the cluster manager's default marker handling, such as showing
		// the info window, to run after this.
		if (MYTApplication.isDebugging()) JSALogUtil.currentMethod();

		mClickedCluster = cluster;
		mClickedClusterItem = null;

		// Shift the camera by a quarter of the container height before the info window is shown
		final LatLng loc = cluster.getPosition();
		final Point p = mMap.getProjection().toScreenLocation(loc);
		// For example, a container 800 px tall gives 200. A cluster at screen y 500 makes y 300
		// the new camera centre, which leaves the marker 200 px below the middle of the screen.
		final int dif = mContainer.getHeight() / 4;
		p.set(p.x, p.y - dif);
		mMap.animateCamera(CameraUpdateFactory.newLatLng(mMap.getProjection().fromScreenLocation(p)));

		return false;
	}
 
	@Override
	public void onClusterInfoWindowClick(Cluster<MyItem> cluster) {
		// Opens a list of the cluster's tours rather than choosing one directly.
		showTourSelectionDialog(cluster);
	}
 
	@Override
	public boolean onClusterItemClick(MyItem item) {
		if (MYTApplication.isDebugging()) JSALogUtil.currentMethod();

		// Returning false lets the default handling show this marker's info window.
		mClickedClusterItem = item;
		mClickedCluster = null;

		return false;
	}
 
	@Override
	public void onClusterItemInfoWindowClick(MyItem item) {
		// The tour stored in the item when addItemsRecursive built it.
		mFragmentListener.showTour(item.mTour);
	}

	private void showTourSelectionDialog(final Cluster<MyItem> cluster) {
		// Copies the cluster's items into an ArrayList for the dialog factory.
		final ArrayList<MyItem> items = new ArrayList<>(cluster.getItems());
		try {
			final MYTMapTourSelectionDialogFragment df = MYTMapTourSelectionDialogFragment.newInstance(items, true);
			df.setFragmentListener(this);

			// When nested in a parent fragment, the dialog is attached to that parent's activity
			// fragment manager.
			final FragmentManager manager = (getParentFragment() != null) ? (getParentFragment().getActivity().getSupportFragmentManager()) : (getActivity()
					.getSupportFragmentManager());
			final FragmentTransaction transaction = manager.beginTransaction();
			transaction.add(df, MYTMapTourSelectionDialogFragment.TAG);
			// Allowing state loss lets the commit proceed even after the activity has saved its
			// state. Any exception is printed and the dialog is not shown.
			transaction.commitAllowingStateLoss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called by the selection dialog with the chosen tour, which is then passed to the host.
	 */
	@Override
	public void tourSelected (final MYTTour tour) {
		mFragmentListener.showTour(tour);
	}

	@Override
	public void stopSelected (final int id) {
		
	}

	/**
	 * Draws cluster markers and cluster item markers.
	 */
	private class MarkerRenderer extends DefaultClusterRenderer<MyItem> {

        /**
         * The drawables and text views are built once from the palette current at construction
         * time. A renderer is only made when setUpClusterer first succeeds for a map.
         */
        private final GradientDrawable recoloredClusterDrawable;
        private final Drawable recoloredItemDrawable;

        private final TextView mClusterTextView;
        private final TextView mClusterItemTextView;

		public MarkerRenderer() {
			// The superclass needs the manager, which setUpClusterer has already assigned.
			super(getActivity(), mMap, mClusterManager);

            final MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();

            recoloredClusterDrawable = (GradientDrawable)MYTApplication.getContext().getResources().getDrawable(R.drawable.cluster_marker_icon);
            final int strokeWidthPx = JSADimensionUtil.getPixelsForDips(2f, getActivity());
            // Cluster badge: a 2 dp stroke in the title-bar colour, filled with the action-bar
            // text colour.
            recoloredClusterDrawable.setStroke(strokeWidthPx, colorPalette.getTitleBarColor());
            recoloredClusterDrawable.setColor(colorPalette.getActionBarTextColor());


            recoloredItemDrawable = colorPalette.getMapClusterItemMarkerIcon();

            mClusterTextView = new TextView(getActivity());
            mClusterTextView.setTextColor(colorPalette.getTitleBarColor());
            mClusterTextView.setGravity(Gravity.CENTER);
            mClusterTextView.setTextSize(18f);
            mClusterTextView.setBackgroundDrawable(recoloredClusterDrawable);

            mClusterItemTextView = new TextView(getActivity());
            mClusterItemTextView.setTextColor(colorPalette.getMapMarkerTextColor());
            mClusterItemTextView.setGravity(Gravity.CENTER);
            mClusterItemTextView.setTextSize(18f);
            mClusterItemTextView.setBackgroundDrawable(recoloredItemDrawable);
		}

        @Override
        protected void onBeforeClusterItemRendered(MyItem item, MarkerOptions markerOptions) {
            // Every single marker uses the same empty text view rendered to a bitmap, so all pins
            // look alike. The tour name goes only into the title.
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(JSABitmapUtil.loadUnparentedBitmapFromView(mClusterItemTextView)));
            markerOptions.title(item.mName);
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<MyItem> cluster, MarkerOptions markerOptions) {
            // Uses a smaller font once the count reaches two digits. For example, 12 gives 14 sp,
            // while 9 keeps 18 sp.
            mClusterTextView.setTextSize(cluster.getSize() > 9 ? 14f : 18f);
            mClusterTextView.setText(String.valueOf(cluster.getSize()));
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(JSABitmapUtil.loadUnparentedBitmapFromView(mClusterTextView)));
            // The title is the R.string.stops format applied to the item count.
            final String title = String.format(getString(R.string.stops), cluster.getSize());
            markerOptions.title(title);
        }

		@Override
		protected boolean shouldRenderAsCluster(Cluster cluster) {
			// Only groups of more than one item are rendered as clusters.
			return cluster.getSize() > 1;
		}
	}
}
