/*
 * Runs two database jobs through the library's background runners. GetGeofencesAsyncTask runs
 * MYTGetGeofencesDbJob as an async task that yields the stored geofences. DeleteToursIntentService
 * runs MYTDeleteToursJob in an intent service, started with the tours packed into a bundle by the
 * job's buildBundle.
 */
package com.alsanix.android.eo.database;

import android.content.Context;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.local.job.MYTDeleteToursJob;
import com.alsanix.android.local.job.MYTGetGeofencesDbJob;

import java.util.ArrayList;
import java.util.List;

import nz.co.jsalibrary.android.background.JSABackgroundJobAsyncTask;
import nz.co.jsalibrary.android.background.JSABackgroundJobIntentService;

/**
 * Database work run off the main thread.
 */
public class MYTDatabaseUtil {

    public static class GetGeofencesAsyncTask extends JSABackgroundJobAsyncTask<List<MYTDbGeoFence>> {
        public GetGeofencesAsyncTask() {
            super(new MYTGetGeofencesDbJob(), MYTApplication.getContext(), null);
        }
    }

    public static class DeleteToursIntentService extends JSABackgroundJobIntentService {
        public DeleteToursIntentService() {
            // The last argument is 30000 in debuggable builds and 0 otherwise, fixed when the
            // service is instantiated.
            super(new MYTDeleteToursJob(), 1, (MYTApplication.isDebugging() ? 30000L : 0));
        }

        public static void startService(Context context, ArrayList<MYTTour> tours) {
            startService(context, DeleteToursIntentService.class, MYTDeleteToursJob.buildBundle(tours));
        }
    }
}
