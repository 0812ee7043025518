/*
 * Stores a geofence with a triggered flag as one row of GEOFENCE_TABLE. The two-argument
 * constructor copies any MYTGeoFence field by field, and ORMLite rebuilds rows through the
 * no-argument one. Both kind checks return false and the beacon getters return null, so a stored
 * fence is always a plain circle of latitude, longitude and radius. writeToParcel and CREATOR must
 * handle the same eight values in the same order, because a Parcel is read back in sequence with
 * no field names.
 */
package com.alsanix.android.eo.database.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alsanix.android.data.MYTGeoFence;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A geofence of the app data, stored with whether the user has entered it. The stored fences are
 * the ones monitored, and those triggered are listed as notifications.
 */
@DatabaseTable(tableName = "GEOFENCE_TABLE")
public class MYTDbGeoFence implements MYTGeoFence {

    private static final long serialVersionUID = 1L;

    /**
     * Public so that DAO queries and updates can name the column without repeating the string.
     */
    public static final String TRIGGERED_COLUMN = "triggered";

    /**
     * Because id = true and the value comes from the source fence, two fences with the same unique
     * id map to one row.
     */
    @DatabaseField(columnName = "id", id = true)
    private Integer mId;
    @DatabaseField(columnName = "title")
    private String mTitle;
    @DatabaseField(columnName = "body")
    private String mBody;
    @DatabaseField(columnName = "alert_message")
    private String mNotificationText;
    @DatabaseField(columnName = "latitude")
    private double mLatitude;
    @DatabaseField(columnName = "longitude")
    private double mLongitude;
    @DatabaseField(columnName = "radius")
    private Integer mRadius;
    /**
     * Public and not final, so callers can flip the flag directly before saving the row again.
     */
    @DatabaseField(columnName = TRIGGERED_COLUMN)
    public boolean mTriggered;

    public MYTDbGeoFence() {
        // used by ORMLite
    }

    /**
     * Triggered is passed in rather than read from the source, so a caller can store a fence as
     * untriggered and later as triggered.
     */
    public MYTDbGeoFence(MYTGeoFence geoFence, boolean triggered) {
        mId = geoFence.getUniqueId();
        mTitle = geoFence.getTitle();
        mBody = geoFence.getGeofenceBody();
        mNotificationText = geoFence.getNotificationText();
        mLatitude = geoFence.getGeofenceLatitude();
        mLongitude = geoFence.getGeofenceLongitude();
        mRadius = geoFence.getGeofenceRadius();
        mTriggered = triggered;
    }

    @Override
    public Integer getUniqueId() {
        return mId;
    }

    @Override
    public boolean isTriggered() {
        return mTriggered;
    }

    @Override
    public boolean isTourGeofence() {
        return false;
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
        return mNotificationText;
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
        // writeValue is used for the Integer fields so that a null id or radius is written as null
        // and read back as null, which writeInt could not do.
        dest.writeValue(mId);
        dest.writeString(mTitle);
        dest.writeString(mBody);
        dest.writeString(mNotificationText);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeValue(mRadius);
        // The boolean is encoded as 1 or 0 and decoded by comparing with 1, so the two lines must
        // change together.
        dest.writeInt(mTriggered ? 1 : 0);
    }

    public static final Parcelable.Creator<MYTDbGeoFence> CREATOR = new Parcelable.Creator<MYTDbGeoFence>() {
        @Override
        public MYTDbGeoFence createFromParcel(Parcel in) {
            MYTDbGeoFence geoFence = new MYTDbGeoFence();
            // Reads in the exact order writeToParcel wrote; inserting a field on one side only
            // shifts every later value.
            geoFence.mId = (Integer) in.readValue(Integer.class.getClassLoader());
            geoFence.mTitle = in.readString();
            geoFence.mBody = in.readString();
            geoFence.mNotificationText = in.readString();
            geoFence.mLatitude = in.readDouble();
            geoFence.mLongitude = in.readDouble();
            geoFence.mRadius = (Integer) in.readValue(Integer.class.getClassLoader());
            // Only 1 means true; any other int read here, for example from a misaligned parcel,
            // gives false.
            geoFence.mTriggered = in.readInt() == 1;
            return geoFence;
        }

        @Override
        public MYTDbGeoFence[] newArray(int size) {
            return new MYTDbGeoFence[size];
        }
    };
}
