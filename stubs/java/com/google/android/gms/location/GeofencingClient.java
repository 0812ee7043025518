// Stand-in for Google Play services, which Robolectric lacks: watches the registered fences through
// Android's LocationManager and fires a fence's PendingIntent when the device enters it.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {

    private static class Entry {
        final Geofence mFence;
        final PendingIntent mIntent;
        final long mExpiry;
        boolean mInside;

        Entry(final Geofence fence, final PendingIntent intent) {
            mFence = fence;
            mIntent = intent;
            mExpiry = fence.mExpirationDuration < 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + fence.mExpirationDuration;
        }
    }

    final Context mContext;
    private final LocationManager mLocationManager;
    private final List<Entry> mEntries = new ArrayList<>();
    private final List<LocationListener> mListeners = new ArrayList<>();

    GeofencingClient(final Context context) {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A fence replaces a registered one with the same request id. The device's last known location
     * is checked at once; a fence it already lies in fires only with INITIAL_TRIGGER_ENTER.
     */
    public synchronized Task<Void> addGeofences(final GeofencingRequest request, final PendingIntent pendingIntent) {
        if (mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return Tasks.forException(new SecurityException("Geofencing needs ACCESS_FINE_LOCATION"));
        }
        final List<Entry> added = new ArrayList<>();
        // There is no cap on the number of fences, unlike Play services, which allows 100 per app.
        for (final Geofence fence : request.mGeofences) {
            mEntries.removeIf(entry -> entry.mFence.getRequestId().equals(fence.getRequestId()));
            added.add(new Entry(fence, pendingIntent));
        }
        mEntries.addAll(added);
        check(FusedLocationProviderClient.lastKnownLocation(mLocationManager), added,
                (request.mInitialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0);
        if (mListeners.isEmpty()) {
            // One listener per provider, since a listener belongs to one provider at a time.
            for (final String provider : mLocationManager.getProviders(true)) {
                final LocationListener listener = this::onLocationChanged;
                mListeners.add(listener);
                mLocationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
            }
        }
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> removeGeofences(final PendingIntent pendingIntent) {
        mEntries.removeIf(entry -> entry.mIntent.equals(pendingIntent));
        if (mEntries.isEmpty()) {
            for (final LocationListener listener : mListeners) {
                mLocationManager.removeUpdates(listener);
            }
            mListeners.clear();
        }
        return Tasks.forResult(null);
    }

    private synchronized void onLocationChanged(final Location location) {
        final long now = SystemClock.elapsedRealtime();
        // Expired fences are dropped only when a new location arrives, whereas Play services
        // removes them once their duration runs out.
        mEntries.removeIf(entry -> now > entry.mExpiry);
        check(location, mEntries, true);
    }

    /** Fires each PendingIntent once with the fences that the location newly lies in. */
    private void check(final Location location, final List<Entry> entries, final boolean fire) {
        final Map<PendingIntent, ArrayList<Geofence>> entered = new LinkedHashMap<>();
        for (final Entry entry : entries) {
            final boolean inside = location != null && entry.mFence.contains(location);
            // Only entry transitions fire, unlike Play services, which also reports exits and
            // dwells for fences registered with those types.
            if (fire && inside && !entry.mInside && (entry.mFence.mTransitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                entered.computeIfAbsent(entry.mIntent, intent -> new ArrayList<>()).add(entry.mFence);
            }
            entry.mInside = inside;
        }
        for (final Map.Entry<PendingIntent, ArrayList<Geofence>> fences : entered.entrySet()) {
            try {
                fences.getKey().send(mContext, 0, new Intent()
                        .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                        .putExtra(GeofencingEvent.EXTRA_GEOFENCES, fences.getValue()));
            } catch (final PendingIntent.CanceledException e) {
                // Play services drops the fences of a cancelled intent.
                removeGeofences(fences.getKey());
            }
        }
    }
}
