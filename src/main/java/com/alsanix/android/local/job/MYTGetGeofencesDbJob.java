/*
 * Reads every geofence row from the database, either as a background job or directly through the
 * static execute, to which the job entry point delegates.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.util.MYTRaygunUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import nz.co.jsalibrary.android.background.JSABackgroundJob;
import nz.co.jsalibrary.android.service.JSAStoppableProcess;

/**
 * Reads every stored geofence, triggered or not.
 */
public class MYTGetGeofencesDbJob extends JSABackgroundJob.SimpleBackgroundJob<List<MYTDbGeoFence>> {

    @Override
    public List<MYTDbGeoFence> execute(Context context, Bundle extras, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) {
        // Ignores its context, extras, handler and stoppable process, since the work is one
        // whole-table read.
        return execute();
    }

    /**
     * An unreadable table gives no geofences.
     */
    public static List<MYTDbGeoFence> execute() {
        // The SQLException is reported through MYTRaygunUtil before the new empty list is
        // returned.
        try {
            return MYTApplication.getDbHelper().getTable(MYTDbGeoFence.class).queryForAll();
        } catch (SQLException e) {
            MYTRaygunUtil.sendException(e);
            return new ArrayList<>();
        }
    }
}
