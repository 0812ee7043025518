// Stand-in for android-maps-utils, which is left out with Play services (absent under Robolectric):
// puts one marker per cluster, or per item of a small cluster, into the ClusterManager's collections.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {

    private static final int MIN_CLUSTER_SIZE = 4;

    private final ClusterManager<T> mClusterManager;
    private final Map<Marker, Cluster<T>> mClusters = new HashMap<>();
    private final Map<Marker, T> mItems = new HashMap<>();

    public DefaultClusterRenderer(final Context context, final GoogleMap map, final ClusterManager<T> clusterManager) {
        mClusterManager = clusterManager;
    }

    /** Replaces the markers of the previous clusters. */
    public void onClustersChanged(final Set<? extends Cluster<T>> clusters) {
        // Removes every old marker and adds new ones at once, whereas the library renders on a
        // background thread, keeps markers still shown and animates changes.
        mClusterManager.getMarkerCollection().clear();
        mClusterManager.getClusterMarkerCollection().clear();
        mClusters.clear();
        mItems.clear();
        for (final Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                final MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                mClusters.put(mClusterManager.getClusterMarkerCollection().addMarker(options), cluster);
            } else {
                for (final T item : cluster.getItems()) {
                    final MarkerOptions options = new MarkerOptions().position(item.getPosition()).title(item.getTitle()).snippet(item.getSnippet());
                    onBeforeClusterItemRendered(item, options);
                    mItems.put(mClusterManager.getMarkerCollection().addMarker(options), item);
                }
            }
        }
    }

    protected boolean shouldRenderAsCluster(final Cluster<T> cluster) {
        return cluster.getSize() >= MIN_CLUSTER_SIZE;
    }

    protected void onBeforeClusterItemRendered(final T item, final MarkerOptions markerOptions) {
    }

    /**
     * Empty, so cluster markers get no icon, whereas the library's default sets one showing the
     * cluster size.
     */
    protected void onBeforeClusterRendered(final Cluster<T> cluster, final MarkerOptions markerOptions) {
    }

    public Cluster<T> getCluster(final Marker marker) {
        return mClusters.get(marker);
    }

    public T getClusterItem(final Marker marker) {
        return mItems.get(marker);
    }
}
