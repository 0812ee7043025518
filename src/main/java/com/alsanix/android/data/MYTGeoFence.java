package com.alsanix.android.data;

import android.os.Parcelable;

import java.io.Serializable;

/**
 * A circular area (or a beacon) that raises a notification when the user enters it.
 */
public interface MYTGeoFence extends Parcelable, Serializable {

    Integer getUniqueId();

    boolean isTriggered();

    boolean isTourGeofence();

    boolean isBeacon();

    String getTitle();

    String getGeofenceBody();

    String getNotificationText();

    double getGeofenceLatitude();

    double getGeofenceLongitude();

    Integer getGeofenceRadius();

    Integer getBeaconMajor();

    Integer getBeaconMinor();

    String getBeaconUuid();
}
