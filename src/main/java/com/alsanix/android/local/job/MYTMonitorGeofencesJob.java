/*
 * Replaces the set of geofences registered with the system. It connects the shared Google API
 * client, blocking for up to two seconds. On success it removes every registered fence, then
 * gathers the stored fences from MYTGetGeofencesDbJob plus, when enabled, the current tour's
 * fences that are not beacons, and registers them. The client is disconnected on every path. The
 * result is true only when the connection succeeded and at least one fence was registered;
 * handleException turns any exception into false.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.util.MYTGeoFenceUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nz.co.jsalibrary.android.background.JSABackgroundJob;
import nz.co.jsalibrary.android.service.JSAStoppableProcess;
import nz.co.jsalibrary.android.util.JSAArrayUtil;

public class MYTMonitorGeofencesJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

    public static final String TAG = MYTMonitorGeofencesJob.class.getSimpleName();

    /**
     * Build the geofences that we want to monitor
     */
    @Override
    public Boolean execute(Context context, Bundle extras, Handler uiThreadHandler, JSAStoppableProcess abortHandler) throws Exception {
        // Runs the blocking work on the background job's thread.
        return executeSync();
    }

    @Override
    public Boolean handleException(Context context, Bundle extras, Exception e, Handler uiThreadHandler, JSAStoppableProcess abortHandler) {
        MYTRaygunUtil.sendException(e);
        return false;
    }

    /**
     * Build the geofences that we want to monitor
     *
     * @return geofence task status
     */
    @NonNull
    private static Boolean executeSync() {
        GoogleApiClient googleApiClient = MYTApplication.getApplication().getGoogleApiClient();

        // blockingConnect must not run on the main thread; after 2 seconds without a connection it
        // returns an unsuccessful result and no fences are touched.
        ConnectionResult connectionResult = googleApiClient.blockingConnect(2, TimeUnit.SECONDS);
        if (connectionResult.isSuccess()) {
            // clear all monitored fences to make way for others
            MYTGeoFenceUtil.removeAllGeoFences();

            List<MYTGeoFence> geofences = new ArrayList<>();

            //----------------------------------
            // 1 - The stored geofences
            //----------------------------------
            geofences.addAll(MYTGetGeofencesDbJob.execute());

            //----------------------------------
            // 2 - The optional current tour's geofences
            //----------------------------------
            final Boolean currentToursGeofencesSetting = MYTApplication.getApplicationModel().getCurrentTourGeofencesEnabled();
            final boolean currentToursGeofencesEnabled;
            // A null per-tour setting falls back to the global setting, so the global value
            // applies until the tour sets its own.
            if (currentToursGeofencesSetting != null) {
                currentToursGeofencesEnabled = currentToursGeofencesSetting;
            } else {
                currentToursGeofencesEnabled = MYTApplication.getApplicationModel().getGlobalTourGeofencesEnabled();
            }

            if (currentToursGeofencesEnabled) {
                final List<MYTGeoFence> tourGeofences = MYTApplication.getApplicationModel().getCurrentTourGeofences();
                for (MYTGeoFence geofence: tourGeofences) {
                    // Beacon entries are skipped; only location fences go to the system.
                    if (!geofence.isBeacon()) {
                        geofences.add(geofence);
                    }

                }
            }

            //----------------------------------
            // Add geofences to the system to track!
            //----------------------------------
            if (JSAArrayUtil.isEmpty(geofences)) {
                // Returning false here means the connection worked but there was nothing to
                // register.
                googleApiClient.disconnect();
                return false;

            } else {
                MYTGeoFenceUtil.addGeoFences(geofences);
            }
        }

        // Reached after registering fences, and also when the connection failed, in which case the
        // result is false.
        googleApiClient.disconnect();

        return connectionResult.isSuccess();
    }
}
