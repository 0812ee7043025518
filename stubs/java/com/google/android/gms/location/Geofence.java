// Stand-in for Google Play services, which Robolectric lacks: a circular fence.
package com.google.android.gms.location;

import android.location.Location;

import java.io.Serializable;

public final class Geofence implements Serializable {

    public static final long NEVER_EXPIRE = -1L;
    public static final int GEOFENCE_TRANSITION_ENTER = 1;

    private final String mRequestId;
    private final double mLatitude;
    private final double mLongitude;
    private final float mRadius;
    final long mExpirationDuration;
    final int mTransitionTypes;

    private Geofence(final Builder builder) {
        mRequestId = builder.mRequestId;
        mLatitude = builder.mLatitude;
        mLongitude = builder.mLongitude;
        mRadius = builder.mRadius;
        mExpirationDuration = builder.mExpirationDuration;
        mTransitionTypes = builder.mTransitionTypes;
    }

    public String getRequestId() {
        return mRequestId;
    }

    boolean contains(final Location location) {
        final float[] distance = new float[1];
        Location.distanceBetween(mLatitude, mLongitude, location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= mRadius;
    }

    public static final class Builder {

        private String mRequestId;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;
        private long mExpirationDuration = NEVER_EXPIRE;
        private int mTransitionTypes;

        public Builder setRequestId(final String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setCircularRegion(final double latitude, final double longitude, final float radius) {
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            return this;
        }

        public Builder setExpirationDuration(final long durationMillis) {
            mExpirationDuration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(final int transitionTypes) {
            mTransitionTypes = transitionTypes;
            return this;
        }

        /**
         * Checks nothing, unlike Play services, which throws IllegalArgumentException when a
         * required field such as the request id or region is unset.
         */
        public Geofence build() {
            return new Geofence(this);
        }
    }
}
