// Stand-in for Google Play services, which Robolectric lacks: a client that connects at once.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();

        public Builder(final Context context) {
        }

        /**
         * The api argument is ignored, unlike Play services, which registers the API for the
         * client.
         */
        public Builder addApi(final Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(final ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        /** Connecting never fails here, so the listener is never called. */
        public Builder addOnConnectionFailedListener(final OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mCallbacks);
        }
    }

    private final List<ConnectionCallbacks> mCallbacks;
    private boolean mConnected;

    private GoogleApiClient(final List<ConnectionCallbacks> callbacks) {
        mCallbacks = callbacks;
    }

    /** The callbacks hear of the connection on the main thread. */
    public synchronized void connect() {
        if (!mConnected) {
            mConnected = true;
            for (final ConnectionCallbacks callbacks : mCallbacks) {
                new Handler(Looper.getMainLooper()).post(() -> callbacks.onConnected(null));
            }
        }
    }

    /**
     * Ignores the timeout and always reports success, unlike Play services, which can return a
     * failed ConnectionResult.
     */
    public ConnectionResult blockingConnect(final long timeout, final TimeUnit unit) {
        connect();
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public synchronized void disconnect() {
        mConnected = false;
    }

    public synchronized boolean isConnected() {
        return mConnected;
    }
}
