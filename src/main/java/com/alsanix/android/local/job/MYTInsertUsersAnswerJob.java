/*
 * Records a user's selected answer on one quiz tour stop. It loads the stop by id, adds the answer
 * to the stop's answer list, then writes back only the selected-answers column through an update
 * builder keyed on the same id. The update must change exactly one row or the job throws, and
 * handleException then reports the error and returns null instead of true.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.MYTDbHelper;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.util.MYTRaygunUtil;

import nz.co.jsalibrary.android.background.JSABackgroundJob;
import nz.co.jsalibrary.android.service.JSAStoppableProcess;

public class MYTInsertUsersAnswerJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

    private static final String TAG = MYTInsertUsersAnswerJob.class.getSimpleName();

    private static final String EXTRA_TOUR_STOP_ID = "extra_tour_stop_id";
    private static final String EXTRA_ANSWER_ID = "extra_answer_id";

    public static Bundle buildBundle(long tourStopId, long answerId) {
        Bundle bundle = new Bundle(2);
        // putSerializable boxes the long as a Long, which is the type getLong reads back in
        // execute.
        bundle.putSerializable(EXTRA_TOUR_STOP_ID, tourStopId);
        bundle.putSerializable(EXTRA_ANSWER_ID, answerId);

        return bundle;
    }

    @Override
    public Boolean execute(Context context,
                            Bundle extras,
                            Handler uiThreadHandler,
                            JSAStoppableProcess abortHandler) throws Exception {

        //get extras
        final long tourStopId = extras.getLong(EXTRA_TOUR_STOP_ID);
        final long answerId = extras.getLong(EXTRA_ANSWER_ID);

        final MYTDbHelper dbHelper = MYTApplication.getDbHelper();

        // find the tourStop we will insert the answer into
        final Dao<MYTTourStop, Integer> tourStopDao = dbHelper.getTable(MYTTourStop.class);

        // If no stop has this id, queryForFirst returns null and the next call throws;
        // handleException then reports it.
        final MYTTourStop tourStop = tourStopDao.queryBuilder()
                .where()
                .eq("id", tourStopId)
                .queryForFirst();

        // Insert users answer
        tourStop.addQuizUserAnswer(answerId);

        // update the tourStop
        final UpdateBuilder<MYTTourStop, Integer> updateBuilder =tourStopDao.updateBuilder();
        updateBuilder.where()
                .eq("id", tourStopId);

        // Only this column is written, so other fields of the stop stay as they are in the
        // database.
        updateBuilder.updateColumnValue("quiz_users_selected_answers", tourStop.getSelectedAnswerIdsConcat());

        // should only update 1 row
        if (updateBuilder.update() != 1) {
            throw new RuntimeException("failed to update answer for tourstop");
        }

        return true;
    }

    @Override
    public Boolean handleException(Context context, Bundle extras, Exception e, Handler uiThreadHandler, JSAStoppableProcess abortHandler) {
        MYTRaygunUtil.sendException(e);
        // A null result, not false, is what callers see when recording the answer failed.
        return null;
    }
}
