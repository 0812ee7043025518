/*
 * Holds one geofence read from JSON through the JsonProperty-annotated fields and exposes it
 * through MYTGeoFence. It always describes a plain geofence: isTriggered, isTourGeofence and
 * isBeacon return false, and every beacon getter returns null. Latitude and longitude are stored
 * as text and parsed only when read. The Parcel constructor reads the fields in the same order
 * that writeToParcel writes them, so the two must change together.
 */
package com.alsanix.android.server.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.util.MYTRaygunUtil;

public class MYTJsonGeoFence implements MYTGeoFence {

    private static final long serialVersionUID = -5938050975426615351L;

    /**
     * id and radius are boxed Integers, which is why writeValue and readValue handle them in the
     * parcel code instead of writeInt and readInt.
     */
    @JsonProperty("id")
    private Integer id;
    @JsonProperty("title")
    private String title;
    @JsonProperty("body")
    private String body;
    @JsonProperty("alert_message")
    private String notificationText;
    /**
     * Coordinates are kept as the JSON text; conversion to double happens in the getters.
     */
    @JsonProperty("latitude")
    private String latitude;
    @JsonProperty("longitude")
    private String longitude;
    @JsonProperty("radius")
    private Integer radius;

    public MYTJsonGeoFence() {
        // used for JSON deserialisation
    }

    @Override
    @NonNull
    public Integer getUniqueId() {
        return id;
    }

    @Override
    public boolean isTriggered() {
        return false;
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
    @NonNull
    public String getTitle() {
        return title;
    }

    @Override
    @NonNull
    public String getGeofenceBody() {
        return body;
    }

    @Override
    @NonNull
    public String getNotificationText() {
        return notificationText;
    }

    @Override
    public double getGeofenceLatitude() {
        // Starting at 0 means text that fails to parse, such as "abc", returns 0.0 after being
        // logged and reported, while "-36.85" returns -36.85.
        double returnValue = 0;
        try {
            returnValue = Double.parseDouble(latitude);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }

        return returnValue;
    }

    @Override
    public double getGeofenceLongitude() {
        // Same fallback as latitude: a NumberFormatException leaves 0.0.
        double returnValue = 0;
        try {
            returnValue = Double.parseDouble(longitude);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }

        return returnValue;
    }

    @Override
    @NonNull
    public Integer getGeofenceRadius() {
        return radius;
    }

    @Nullable
    @Override
    public Integer getBeaconMajor() {
        return null;
    }

    @Nullable
    @Override
    public Integer getBeaconMinor() {
        return null;
    }

    @Nullable
    @Override
    public String getBeaconUuid() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order here is id, title, body, notificationText, latitude, longitude, radius, and
        // the Parcel constructor reads in that same order.
        dest.writeValue(this.id);
        dest.writeString(this.title);
        dest.writeString(this.body);
        dest.writeString(this.notificationText);
        dest.writeString(this.latitude);
        dest.writeString(this.longitude);
        dest.writeValue(this.radius);
    }

    protected MYTJsonGeoFence(Parcel in) {
        // Passing Integer's class loader lets readValue rebuild the boxed value that writeValue
        // stored.
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.title = in.readString();
        this.body = in.readString();
        this.notificationText = in.readString();
        this.latitude = in.readString();
        this.longitude = in.readString();
        this.radius = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Android's Parcelable mechanism uses this to rebuild single instances and arrays from a
     * parcel.
     */
    public static final Parcelable.Creator<MYTJsonGeoFence> CREATOR = new Parcelable.Creator<MYTJsonGeoFence>() {
        @Override
        public MYTJsonGeoFence createFromParcel(Parcel source) {
            return new MYTJsonGeoFence(source);
        }

        @Override
        public MYTJsonGeoFence[] newArray(int size) {
            return new MYTJsonGeoFence[size];
        }
    };
}
