/*
 * Records whether the user answered one tour stop's quiz correctly. buildBundle packs the stop id
 * and the flag. execute runs one UPDATE that sets quiz_correct on the row whose id matches. It
 * accepts exactly one changed row as success and throws otherwise. handleException reports and
 * logs the exception and returns false.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.MYTDbHelper;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.util.MYTRaygunUtil;

import nz.co.jsalibrary.android.background.JSABackgroundJob;
import nz.co.jsalibrary.android.service.JSAStoppableProcess;

public class MYTSetYourStopQuizCorrectJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

    private static final String TAG = "MYTSetYourStopQuizCorre";
    private static final String EXTRA_TOUR_STOP_ID = "extra_tour_stop_id";
    /**
     * The key string reads extra_answer_id but holds the boolean flag. buildBundle and execute
     * share this constant, so they stay consistent.
     */
    private static final String EXTRA_CORRECT = "extra_answer_id";

    public static Bundle buildBundle(long tourStopId, boolean correct) {
        Bundle bundle = new Bundle(2);
        bundle.putLong(EXTRA_TOUR_STOP_ID, tourStopId);
        bundle.putBoolean(EXTRA_CORRECT, correct);
        return bundle;
    }

    @Override
    public Boolean execute(Context context, Bundle extras, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) throws Exception {
        boolean updated=false;
        // extras must not be null. Absent keys read as 0 and false.
        long tourStopId = extras.getLong(EXTRA_TOUR_STOP_ID);
        boolean correctAnswer = extras.getBoolean(EXTRA_CORRECT);

        MYTDbHelper dbHelper = MYTApplication.getDbHelper();
        Dao<MYTTourStop, Integer> table = dbHelper.getTable(MYTTourStop.class);
        UpdateBuilder<MYTTourStop, Integer> updateBuilder = table.updateBuilder();
        updateBuilder.where().eq("id", tourStopId);
        updateBuilder.updateColumnValue("quiz_correct", correctAnswer);
        int rowsUpdated = updateBuilder.update();
        // Zero rows, meaning no stop with that id, and more than one row both count as failure and
        // throw.
        if (rowsUpdated == 1) {
            updated = true;
        } else {
            throw new RuntimeException("failed to update answer for tourstop");
        }
        // It is always true when returned.
        return updated;
    }

    @Override
    public Boolean handleException(Context context, Bundle extras, Exception ex, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) {
        // Reports and logs the exception, then returns false as the job's failure result.
        MYTRaygunUtil.sendException(ex);
        Log.e(TAG, "handleException: ", ex);
        return false;
    }
}
