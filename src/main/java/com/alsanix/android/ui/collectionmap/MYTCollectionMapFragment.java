/*
 * Shows a collection's items as clustered markers on a MapView, forwarding the fragment's
 * lifecycle calls to that view. Once the map is ready, onMapReady wires a cluster manager to the
 * map's events and calls loadItems. loadItems runs a background query for the host's collection,
 * category and search and hands the result to showItems. The host activity supplies those filters
 * and receives the chosen item, directly from a marker's info window or through the selection
 * dialog for a cluster.
 */
package com.alsanix.android.ui.collectionmap;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alsanix.android.R;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.local.job.MYTGetCollectionItemsForMapDbJob;
import com.alsanix.android.ui.collectionlist.MYTCollectionItemsGridFragment;
import com.alsanix.android.ui.dialog.MYTMapCollectionItemSelectionDialogFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.List;

import nz.co.jsalibrary.android.background.JSABackgroundJobAsyncTask;
import nz.co.jsalibrary.android.util.JSADimensionUtil;

/**
 * The map of a collection's items that have a location, with the grid's category and search, as
 * clustered markers. A tapped cluster offers its items in a dialog; a tapped item shows its name,
 * and a tap on that opens the item's details through the grid's listener (the host).
 */
public class MYTCollectionMapFragment extends Fragment implements OnMapReadyCallback,
        ClusterManager.OnClusterClickListener<MYTCollectionMapFragment.MyClusterItem>,
        ClusterManager.OnClusterItemInfoWindowClickListener<MYTCollectionMapFragment.MyClusterItem>,
        MYTMapCollectionItemSelectionDialogFragment.FragmentListener {

    private MapView mMapView;
    /**
     * Null until onMapReady and again after onDestroyView; loadItems treats null as not ready.
     */
    private GoogleMap mMap;
    private ClusterManager<MyClusterItem> mClusterManager;
    private MYTCollectionItemsGridFragment.FragmentListener mFragmentListener;
    /**
     * The latest load; a newer load or a destroyed view cancels it.
     */
    private AsyncTask<?, ?, ?> mTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMapView = (MapView) inflater.inflate(R.layout.collection_map_fragment, container, false);
        return mMapView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must implement the grid's listener, or this cast throws
        // ClassCastException; each load reads its filters from it.
        mFragmentListener = (MYTCollectionItemsGridFragment.FragmentListener) getActivity();
        // MapView must get onCreate, with the saved state, before getMapAsync and its other
        // lifecycle calls.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);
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
    public void onDestroyView() {
        if (mTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so a late result never reaches a map
            // whose view is gone.
            mTask.cancel(true);
        }
        // A new view brings a new map, which loads the items once ready.
        mMap = null;
        mMapView.onDestroy();
        super.onDestroyView();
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

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The cluster manager must exist before the renderer, whose constructor reads
        // mClusterManager and mMap.
        mClusterManager = new ClusterManager<>(getActivity(), mMap);
        mClusterManager.setRenderer(new MarkerRenderer());
        // The map's listeners go to the cluster manager, so it reclusters when the camera changes
        // and routes marker and info window taps to the listeners set below.
        mMap.setOnCameraChangeListener(mClusterManager);
        mMap.setOnMarkerClickListener(mClusterManager);
        mMap.setOnInfoWindowClickListener(mClusterManager);
        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);
        loadItems();
    }

    /**
     * Loads the items for the host's current category and search; does nothing before the map is
     * ready, which loads them then.
     */
    public void loadItems() {
        if (mMap == null) {
            return;
        }
        if (mTask != null) {
            // Cancelling the earlier query keeps an older result from replacing a newer filter's
            // markers.
            mTask.cancel(true);
        }
        mTask = new JSABackgroundJobAsyncTask<List<MYTMapCollectionItem>>(new MYTGetCollectionItemsForMapDbJob(), getActivity(),
                MYTGetCollectionItemsForMapDbJob.buildBundle(mFragmentListener.getCollectionId(),
                        mFragmentListener.getFilteredCategory(), mFragmentListener.getSearchQuery())) {
            @Override
            protected void onPostExecute(List<MYTMapCollectionItem> items) {
                // A null result leaves the markers of the last load in place.
                if (items != null) {
                    showItems(items);
                }
            }
        }.execute();
    }

    /**
     * Fits the camera to the items, 16dp in from the map's edges.
     */
    private void showItems(List<MYTMapCollectionItem> items) {
        // Items are replaced, not merged, so markers of a previous filter disappear.
        mClusterManager.clearItems();
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (MYTMapCollectionItem item : items) {
            MyClusterItem clusterItem = new MyClusterItem(item);
            mClusterManager.addItem(clusterItem);
            bounds.include(clusterItem.getPosition());
        }
        // LatLngBounds.Builder.build throws when no point was included, so an empty result keeps
        // the camera where it is and only clears the markers.
        if (!items.isEmpty()) {
            // The padding is in pixels: on a screen of density 2, 16dp gives 32 pixels.
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), JSADimensionUtil.getPixelsForDips(16f, getActivity())));
        }
        // Adding items does not redraw the map; cluster() renders the new set.
        mClusterManager.cluster();
    }

    @Override
    public boolean onClusterClick(Cluster<MyClusterItem> cluster) {
        // The cluster's items are copied into an ArrayList for the dialog; returning true consumes
        // the tap, so the map does not run its default marker handling.
        MYTMapCollectionItemSelectionDialogFragment dialog = MYTMapCollectionItemSelectionDialogFragment.newInstance(new ArrayList<>(cluster.getItems()));
        // The dialog reports the chosen item back through collectionItemSelected.
        dialog.setFragmentListener(this);
        dialog.show(getFragmentManager(), MYTMapCollectionItemSelectionDialogFragment.TAG);
        return true;
    }

    @Override
    public void onClusterItemInfoWindowClick(MyClusterItem item) {
        // Tapping the title window of a single marker skips the dialog.
        collectionItemSelected(item);
    }

    @Override
    public void collectionItemSelected(MyClusterItem selectedItem) {
        // The details load the rest of the item by its id.
        MYTDbCollectionItem item = new MYTDbCollectionItem();
        // Only the id and name are known here; the other fields of the new item stay at their
        // defaults.
        item.setId(selectedItem.mItem.id);
        item.setName(selectedItem.mItem.name);
        // The item has no grid position here.
        mFragmentListener.viewCollectionItem(item, -1);
    }

    /**
     * Draws two or more items close together as one cluster, and names an item's marker.
     */
    private class MarkerRenderer extends DefaultClusterRenderer<MyClusterItem> {

        MarkerRenderer() {
            super(getActivity(), mMap, mClusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(MyClusterItem item, MarkerOptions markerOptions) {
            // The title fills the info window whose tap opens the item.
            markerOptions.title(item.getTitle());
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<MyClusterItem> cluster) {
            // Two items at one spot therefore draw as a cluster whose tap opens the dialog, while
            // a lone item keeps its own marker.
            return cluster.getSize() > 1;
        }
    }

    /**
     * A collection item as a map marker, handed to the selection dialog for a tapped cluster.
     */
    public static class MyClusterItem implements ClusterItem, Parcelable {

        public final MYTMapCollectionItem mItem;

        public MyClusterItem(MYTMapCollectionItem item) {
            mItem = item;
        }

        @Override
        public LatLng getPosition() {
            return new LatLng(mItem.latitude, mItem.longitude);
        }

        @Override
        public String getTitle() {
            return mItem.name;
        }

        @Override
        public String getSnippet() {
            // No snippet, so the info window shows only the title.
            return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order (id, name, latitude, longitude, image url) must match the read order
            // in CREATOR, or values land in the wrong fields.
            dest.writeInt(mItem.id);
            dest.writeString(mItem.name);
            dest.writeDouble(mItem.latitude);
            dest.writeDouble(mItem.longitude);
            dest.writeString(mItem.imageUrl);
        }

        /**
         * Parcelable requires this public static CREATOR; it rebuilds a fresh MYTMapCollectionItem
         * from the parcel.
         */
        public static final Creator<MyClusterItem> CREATOR = new Creator<MyClusterItem>() {
            @Override
            public MyClusterItem createFromParcel(Parcel source) {
                MYTMapCollectionItem item = new MYTMapCollectionItem();
                item.id = source.readInt();
                item.name = source.readString();
                item.latitude = source.readDouble();
                item.longitude = source.readDouble();
                item.imageUrl = source.readString();
                return new MyClusterItem(item);
            }

            @Override
            public MyClusterItem[] newArray(int size) {
                return new MyClusterItem[size];
            }
        };
    }
}
