package com.alsanix.android.ui.collectionmap;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * The map of a collection's items. Only its cluster item is here so far; the screen itself comes
 * with the collection screens.
 */
public class MYTCollectionMapFragment extends Fragment {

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
            return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mItem.id);
            dest.writeString(mItem.name);
            dest.writeDouble(mItem.latitude);
            dest.writeDouble(mItem.longitude);
            dest.writeString(mItem.imageUrl);
        }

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
