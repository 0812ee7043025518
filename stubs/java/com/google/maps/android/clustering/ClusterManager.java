// Stand-in for android-maps-utils, which is left out with Play services (absent under Robolectric):
// groups items lying close together at the current zoom into clusters, has the renderer put their
// markers on the map and passes marker clicks to the cluster and item listeners.
package com.google.maps.android.clustering;

import android.content.Context;
import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Clusters and renders synchronously on the calling thread, whereas android-maps-utils clusters in
 * a background task.
 */
public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterInfoWindowClickListener<T extends ClusterItem> {
        void onClusterInfoWindowClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }

    // Items within this many screen pixels of a cluster's first item, on both axes, join it.
    private static final int CLUSTER_DISTANCE_PX = 100;

    private final GoogleMap mMap;
    private final MarkerManager mMarkerManager;
    private final MarkerManager.Collection mMarkers;
    private final MarkerManager.Collection mClusterMarkers;
    private final List<T> mItems = new ArrayList<>();
    private DefaultClusterRenderer<T> mRenderer;
    private float mZoom = -1;
    private OnClusterClickListener<T> mOnClusterClickListener;
    private OnClusterInfoWindowClickListener<T> mOnClusterInfoWindowClickListener;
    private OnClusterItemClickListener<T> mOnClusterItemClickListener;
    private OnClusterItemInfoWindowClickListener<T> mOnClusterItemInfoWindowClickListener;

    public ClusterManager(final Context context, final GoogleMap map) {
        mMap = map;
        mMarkerManager = new MarkerManager(map);
        mMarkers = mMarkerManager.newCollection();
        mClusterMarkers = mMarkerManager.newCollection();
        mRenderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public MarkerManager getMarkerManager() {
        return mMarkerManager;
    }

    public MarkerManager.Collection getMarkerCollection() {
        return mMarkers;
    }

    public MarkerManager.Collection getClusterMarkerCollection() {
        return mClusterMarkers;
    }

    /** The new renderer redraws the clusters at once. */
    public void setRenderer(final DefaultClusterRenderer<T> renderer) {
        mRenderer = renderer;
        cluster();
    }

    public void addItem(final T item) {
        mItems.add(item);
    }

    public void addItems(final Collection<T> items) {
        mItems.addAll(items);
    }

    public void clearItems() {
        mItems.clear();
    }

    /** Items show on the map after this call, or after the next zoom change. */
    public void cluster() {
        // Each item joins the first cluster whose seed item lies within range and stays there,
        // whereas the library's distance-based algorithm moves an item to a nearer cluster it
        // finds later.
        final Projection projection = mMap.getProjection();
        final List<T> left = new ArrayList<>(mItems);
        final Set<Cluster<T>> clusters = new LinkedHashSet<>();
        while (!left.isEmpty()) {
            final StaticCluster<T> cluster = new StaticCluster<>(left.get(0).getPosition());
            final Point centre = projection.toScreenLocation(cluster.mPosition);
            for (final Iterator<T> it = left.iterator(); it.hasNext(); ) {
                final T item = it.next();
                final Point point = projection.toScreenLocation(item.getPosition());
                // Range is in pixels of the linear Projection: at zoom 10, 256 * 1024 / 360 ≈ 728
                // px per degree, so 100 px ≈ 0.137 degrees, whereas the library measures in dp on
                // Mercator points.
                if (Math.abs(point.x - centre.x) <= CLUSTER_DISTANCE_PX && Math.abs(point.y - centre.y) <= CLUSTER_DISTANCE_PX) {
                    cluster.mItems.add(item);
                    it.remove();
                }
            }
            clusters.add(cluster);
        }
        mRenderer.onClustersChanged(clusters);
    }

    /** Clusters depend on the zoom alone, so only a zoom change re-clusters. */
    @Override
    public void onCameraChange(final CameraPosition position) {
        if (position.zoom != mZoom) {
            mZoom = position.zoom;
            cluster();
        }
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        final Cluster<T> cluster = mRenderer.getCluster(marker);
        if (cluster != null) {
            return mOnClusterClickListener != null && mOnClusterClickListener.onClusterClick(cluster);
        }
        final T item = mRenderer.getClusterItem(marker);
        return item != null && mOnClusterItemClickListener != null && mOnClusterItemClickListener.onClusterItemClick(item);
    }

    @Override
    public void onInfoWindowClick(final Marker marker) {
        final Cluster<T> cluster = mRenderer.getCluster(marker);
        final T item = mRenderer.getClusterItem(marker);
        if (cluster != null && mOnClusterInfoWindowClickListener != null) {
            mOnClusterInfoWindowClickListener.onClusterInfoWindowClick(cluster);
        } else if (item != null && mOnClusterItemInfoWindowClickListener != null) {
            mOnClusterItemInfoWindowClickListener.onClusterItemInfoWindowClick(item);
        }
    }

    public void setOnClusterClickListener(final OnClusterClickListener<T> listener) {
        mOnClusterClickListener = listener;
    }

    public void setOnClusterInfoWindowClickListener(final OnClusterInfoWindowClickListener<T> listener) {
        mOnClusterInfoWindowClickListener = listener;
    }

    public void setOnClusterItemClickListener(final OnClusterItemClickListener<T> listener) {
        mOnClusterItemClickListener = listener;
    }

    public void setOnClusterItemInfoWindowClickListener(final OnClusterItemInfoWindowClickListener<T> listener) {
        mOnClusterItemInfoWindowClickListener = listener;
    }

    private static class StaticCluster<T extends ClusterItem> implements Cluster<T> {

        final LatLng mPosition;
        final List<T> mItems = new ArrayList<>();

        StaticCluster(final LatLng position) {
            mPosition = position;
        }

        @Override
        public LatLng getPosition() {
            return mPosition;
        }

        @Override
        public Collection<T> getItems() {
            return mItems;
        }

        @Override
        public int getSize() {
            return mItems.size();
        }
    }
}
