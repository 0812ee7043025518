/*
 * Turns the app's fences into Play services circular fences that fire on entry and never expire,
 * all tied to one broadcast PendingIntent aimed at GeofenceReceiver. The receiver maps each
 * triggering fence back by its request id. Prefixed ids are stops of the current tour and may
 * start their audio; other ids are rows of the stored fence table, which are marked triggered.
 * After an event is handled it broadcasts EVENT_GEOFENCE_UPDATED and notifies the application
 * model. MonitorGeofencesIntentService runs the monitoring job in the background.
 */
package com.alsanix.android.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.local.job.MYTMonitorGeofencesJob;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import nz.co.jsalibrary.android.background.JSABackgroundJobIntentService;
import nz.co.jsalibrary.android.broadcast.JSABroadcastSender;

/**
 * Registers the geofences with Play services, which tells GeofenceReceiver when the user enters
 * one.
 */
public class MYTGeoFenceUtil {

    /**
     * Broadcast action sent after GeofenceReceiver has handled an entry event.
     */
    public static final String EVENT_GEOFENCE_UPDATED = "EVENT_GEOFENCE_UPDATED";

    /**
     * Keeps the request ids of the current tour's fences, which are stop ids, apart from the stored
     * fences' ids.
     */
    private static final String TOUR_GEOFENCE_PREFIX = "tour_";

    public static void removeAllGeoFences() {
        // getPendingIntent rebuilds an equal intent with request code 0, which matches the one the
        // fences were added with, so this removes every fence added through addGeoFences.
        getClient().removeGeofences(getPendingIntent());
    }

    /**
     * A fence's request id is its unique id, prefixed for a tour's fence. Registering fails without
     * the location permission.
     */
    public static void addGeoFences(List<MYTGeoFence> geoFences) {
        List<Geofence> fences = new ArrayList<>();
        for (MYTGeoFence geoFence : geoFences) {
            fences.add(new Geofence.Builder()
                    .setRequestId((geoFence.isTourGeofence() ? TOUR_GEOFENCE_PREFIX : "") + geoFence.getUniqueId())
                    .setCircularRegion(geoFence.getGeofenceLatitude(), geoFence.getGeofenceLongitude(), geoFence.getGeofenceRadius())
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                    .build());
        }
        // GeofencingRequest.Builder.build throws IllegalArgumentException when no fence was added,
        // so an empty list fails here. A failed registration is only reported, never thrown to the
        // caller.
        getClient().addGeofences(new GeofencingRequest.Builder().addGeofences(fences).build(), getPendingIntent())
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        MYTRaygunUtil.sendException(e);
                    }
                });
    }

    private static GeofencingClient getClient() {
        return LocationServices.getGeofencingClient(MYTApplication.getContext());
    }

    private static PendingIntent getPendingIntent() {
        Context context = MYTApplication.getContext();
        // The same component, request code and flag each time give the same PendingIntent, which
        // removeAllGeoFences relies on; FLAG_UPDATE_CURRENT keeps the existing one and updates its
        // extras.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, GeofenceReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Marks the stored fences the user entered as triggered, then tells the screens. Entering a
     * fence of the current tour plays its stop's audio when auto-play is on.
     */
    public static class GeofenceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            GeofencingEvent event = GeofencingEvent.fromIntent(intent);
            // Only entries are registered, so anything else, or an event with an error, is dropped
            // without a broadcast.
            if (event.hasError() || event.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_ENTER) {
                return;
            }
            Dao<MYTDbGeoFence, Integer> table = MYTApplication.getDbHelper().getTable(MYTDbGeoFence.class);
            try {
                for (Geofence fence : event.getTriggeringGeofences()) {
                    // The current tour's fences are not stored.
                    if (fence.getRequestId().startsWith(TOUR_GEOFENCE_PREFIX)) {
                        // The rest of the id is the stop id, e.g. "tour_42" looks up stop 42.
                        MYTTourStop stop = MYTApplication.getDbHelper().getTable(MYTTourStop.class)
                                .queryForId(Integer.valueOf(fence.getRequestId().substring(TOUR_GEOFENCE_PREFIX.length())));
                        // A missing stop, a stop without audio or auto-play off leaves playback
                        // alone; the continue below keeps these ids out of the stored table
                        // lookup.
                        if (stop != null && stop.getTourStopAudio() != null && isAutoPlayOn()) {
                            MYTApplication.getMediaPlayerMixin().playPausePressed(stop, false);
                        }
                        continue;
                    }
                    // A plain id is the stored fence's row id, e.g. "17" is row 17; a row that no
                    // longer exists is skipped.
                    MYTDbGeoFence geoFence = table.queryForId(Integer.valueOf(fence.getRequestId()));
                    if (geoFence != null) {
                        geoFence.mTriggered = true;
                        table.update(geoFence);
                    }
                }
            } catch (SQLException e) {
                MYTRaygunUtil.sendException(e);
                // Returning here also skips the broadcast, so screens are not told about rows
                // marked before the failure.
                return;
            }
            // Sent once per event, even when no stored row changed, e.g. when only tour fences
            // fired.
            JSABroadcastSender.sendBroadcast(context, EVENT_GEOFENCE_UPDATED);
            MYTApplication.getApplicationModel().geofencesUpdated();
        }

        /**
         * The current tour's own choice, or when it made none the global setting.
         */
        private static boolean isAutoPlayOn() {
            MYTTour tour = MYTApplication.getApplicationModel().getCurrentTour();
            // mAutoPlayStopAudio is a Boolean; null means the tour made no choice.
            if (tour != null && tour.mAutoPlayStopAudio != null) {
                return tour.mAutoPlayStopAudio;
            }
            return MYTApplication.getApplicationModel().getGlobalAutoPlayStopAudioForGeofence();
        }
    }

    public static class MonitorGeofencesIntentService extends JSABackgroundJobIntentService {
        public MonitorGeofencesIntentService() {
            super(new MYTMonitorGeofencesJob(), 1, 0);
        }

        public static void startService(Context context) {
            startService(context, MonitorGeofencesIntentService.class);
        }
    }
}
