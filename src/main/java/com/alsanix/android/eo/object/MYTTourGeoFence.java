/*
 * Turns a located stop of the current tour into a geofence, so tour stops can be handled alongside
 * stored fences through MYTGeoFence. The constructor copies the stop's id, name, description,
 * position and radius once; later changes to the stop are not reflected. Its triggered flag is
 * always false, it always counts as a tour fence, and its beacon values are null. The Parcel form
 * writes six values that CREATOR reads back in the same order.
 */
package com.alsanix.android.eo.object;

import android.os.Parcel;
import android.os.Parcelable;

import com.alsanix.android.data.MYTGeoFence;

/**
 * A stop of the current tour that has a place, as one of the tour's geofences. It is made from the
 * stop each time the fences are registered, and is not stored; its unique id is the stop's id.
 */
public class MYTTourGeoFence implements MYTGeoFence {

    /**
     * Declared for the Serializable side of MYTGeoFence.
     */
    private static final long serialVersionUID = 1L;

    private int mStopId;
    private String mTitle;
    private String mBody;
    private double mLatitude;
    private double mLongitude;
    /**
     * Kept as Integer, so a stop without a radius keeps null here.
     */
    private Integer mRadius;

    /**
     * Private so that only CREATOR builds an empty instance, which it fills field by field.
     */
    private MYTTourGeoFence() {
        // used by CREATOR
    }

    public MYTTourGeoFence(MYTTourStop stop) {
        mStopId = stop.getId();
        mTitle = stop.getName();
        mBody = stop.getPointDescription();
        mLatitude = stop.getLatitude();
        mLongitude = stop.getLongitude();
        mRadius = stop.getRadius();
    }

    @Override
    public Integer getUniqueId() {
        // The stop's id is returned boxed, so a triggered fence can be matched back to its stop.
        return mStopId;
    }

    @Override
    public boolean isTriggered() {
        // Always false, because these fences are built anew each time and hold no triggered state.
        return false;
    }

    @Override
    public boolean isTourGeofence() {
        return true;
    }

    @Override
    public boolean isBeacon() {
        return false;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getGeofenceBody() {
        return mBody;
    }

    @Override
    public String getNotificationText() {
        // Returns the title, so a notification for a stop shows its name.
        return mTitle;
    }

    @Override
    public double getGeofenceLatitude() {
        return mLatitude;
    }

    @Override
    public double getGeofenceLongitude() {
        return mLongitude;
    }

    @Override
    public Integer getGeofenceRadius() {
        return mRadius;
    }

    @Override
    public Integer getBeaconMajor() {
        return null;
    }

    @Override
    public Integer getBeaconMinor() {
        return null;
    }

    @Override
    public String getBeaconUuid() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match CREATOR's.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The stop id is an int and never null, so writeInt is enough here; the radius, which may
        // be null, uses writeValue.
        dest.writeInt(mStopId);
        dest.writeString(mTitle);
        dest.writeString(mBody);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeValue(mRadius);
    }

    public static final Parcelable.Creator<MYTTourGeoFence> CREATOR = new Parcelable.Creator<MYTTourGeoFence>() {
        @Override
        public MYTTourGeoFence createFromParcel(Parcel in) {
            MYTTourGeoFence geoFence = new MYTTourGeoFence();
            geoFence.mStopId = in.readInt();
            geoFence.mTitle = in.readString();
            geoFence.mBody = in.readString();
            geoFence.mLatitude = in.readDouble();
            geoFence.mLongitude = in.readDouble();
            // readValue returns the same Integer or null that writeValue stored.
            geoFence.mRadius = (Integer) in.readValue(Integer.class.getClassLoader());
            return geoFence;
        }

        @Override
        public MYTTourGeoFence[] newArray(int size) {
            return new MYTTourGeoFence[size];
        }
    };
}
