/*
 * Clears the stored quiz results for every stop of one tour. buildBundle packs the tour id.
 * execute runs one UPDATE on the tour stop table that sets quiz_correct and
 * quiz_users_selected_answers to null for rows whose tour_id matches. It returns true however many
 * rows change, zero included. handleException reports any exception and returns false.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.util.MYTRaygunUtil;

import nz.co.jsalibrary.android.background.JSABackgroundJob;
import nz.co.jsalibrary.android.service.JSAStoppableProcess;

public class MYTResetQuizForTourJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

    private static final String TAG = "MYTResetQuizForTourJob";
    private static final String EXTRA_TOUR_ID = "extra_tour_id";

    public static Bundle buildBundle(int tourId) {
        Bundle bundle = new Bundle(1);
        bundle.putInt(EXTRA_TOUR_ID, tourId);
        return bundle;
    }

    @Override
    public Boolean execute(Context context, Bundle extras, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) throws Exception {
        // extras must not be null. If the key is absent, getInt returns 0, and the update then
        // targets tour_id 0.
        int tourId = extras.getInt(EXTRA_TOUR_ID);

        Dao<MYTTourStop, ?> dao = MYTApplication.getDbHelper().getTable(MYTTourStop.class);
        UpdateBuilder<MYTTourStop, ?> builder = dao.updateBuilder();
        builder.where().eq("tour_id", tourId);
        builder.updateColumnValue("quiz_correct", null);
        builder.updateColumnValue("quiz_users_selected_answers", null);
        // The row count is only logged. A tour with no stored stops still counts as success.
        int rowsUpdated = builder.update();

        Log.d(TAG, "execute: " + rowsUpdated);
        return true;
    }

    @Override
    public Boolean handleException(Context context, Bundle extras, Exception ex, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) {
        MYTRaygunUtil.sendException(ex);
        return false;
    }
}
