package com.alsanix.android.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.ui.home.MYTMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterItem;

import org.osmdroid.util.GeoPoint;

import java.io.File;
import java.util.List;

/**
 * Map helpers: the bounds and centre of a set of points, the items that the maps cluster, and
 * their info windows.
 */
public class MYTMapUtil {

    /**
     * The centre of the points' bounds.
     */
    public static GeoPoint findCenter(List<GeoPoint> points) {
        LatLng center = getMapBoundsForPoints(points).getCenter();
        return new GeoPoint(center.latitude, center.longitude);
    }

    /**
     * The smallest bounds holding every point, or null without points.
     */
    public static LatLngBounds getMapBoundsForPoints(List<GeoPoint> points) {
        if (points.isEmpty()) {
            return null;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (GeoPoint point : points) {
            builder.include(new LatLng(point.getLatitude(), point.getLongitude()));
        }
        return builder.build();
    }

    /**
     * Shows the place in Google Maps, or in another map app when Google Maps is not installed.
     */
    public static void openInGoogleMaps(Context context, double latitude, double longitude, String label) {
        String position = latitude + "," + longitude;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + position + "?q=" + position + "(" + Uri.encode(label) + ")"))
                .setPackage("com.google.android.apps.maps");
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setPackage(null);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            MYTRaygunUtil.sendException(e);
        }
    }

    /**
     * A tour, or a tour's stop, on a map.
     */
    public static class MyItem implements ClusterItem, Parcelable {

        private final LatLng mPosition;
        public final String mName;
        public final MYTTour mTour;
        public final String mImageUrl;
        /**
         * Set for a stop, the position that selecting it goes to.
         */
        public int mStopPosition;

        public MyItem(double latitude, double longitude, String name, MYTTour tour, String imageUrl) {
            mPosition = new LatLng(latitude, longitude);
            mName = name;
            mTour = tour;
            mImageUrl = imageUrl;
        }

        @Override
        public LatLng getPosition() {
            return mPosition;
        }

        @Override
        public String getTitle() {
            return mName;
        }

        @Override
        public String getSnippet() {
            return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeDouble(mPosition.latitude);
            dest.writeDouble(mPosition.longitude);
            dest.writeString(mName);
            dest.writeParcelable(mTour, flags);
            dest.writeString(mImageUrl);
            dest.writeInt(mStopPosition);
        }

        public static final Parcelable.Creator<MyItem> CREATOR = new Parcelable.Creator<MyItem>() {
            @Override
            public MyItem createFromParcel(Parcel in) {
                MyItem item = new MyItem(in.readDouble(), in.readDouble(), in.readString(),
                        (MYTTour) in.readParcelable(MYTTour.class.getClassLoader()), in.readString());
                item.mStopPosition = in.readInt();
                return item;
            }

            @Override
            public MyItem[] newArray(int size) {
                return new MyItem[size];
            }
        };
    }

    /**
     * The marker's title in the map's own frame, with the tour's thumbnail when a single tour was
     * tapped.
     */
    public static class MYTHomeInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final MYTMapFragment mFragment;
        private final LayoutInflater mInflater;

        public MYTHomeInfoWindowAdapter(MYTMapFragment fragment, LayoutInflater inflater) {
            mFragment = fragment;
            mInflater = inflater;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            View view = mInflater.inflate(R.layout.map_tour_selection_row, null);
            ((TextView) view.findViewById(R.id.title_textview)).setText(marker.getTitle());
            // The window is drawn once, so only an image already in the disk cache can show.
            MyItem item = mFragment.mClickedClusterItem;
            File image = item == null || item.mImageUrl == null ? null : MYTApplication.getImageLoader().getDiskCache().get(item.mImageUrl);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageview);
            if (image != null && image.exists()) {
                imageView.setImageURI(Uri.fromFile(image));
            } else {
                imageView.setVisibility(View.GONE);
            }
            return view;
        }
    }
}
