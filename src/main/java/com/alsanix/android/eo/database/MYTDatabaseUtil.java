package com.alsanix.android.eo.database;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.local.job.MYTGetGeofencesDbJob;

import java.util.List;

import nz.co.jsalibrary.android.background.JSABackgroundJobAsyncTask;

/**
 * Database work run off the main thread.
 */
public class MYTDatabaseUtil {

    public static class GetGeofencesAsyncTask extends JSABackgroundJobAsyncTask<List<MYTDbGeoFence>> {
        public GetGeofencesAsyncTask() {
            super(new MYTGetGeofencesDbJob(), MYTApplication.getContext(), null);
        }
    }
}
