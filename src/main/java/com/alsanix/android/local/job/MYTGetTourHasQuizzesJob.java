/*
 * Reports whether a tour version group has any quiz questions by counting its tour stops whose
 * point type is quiz question. It is true when that count is at least one.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.j256.ormlite.dao.Dao;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.MYTDbHelper;
import com.alsanix.android.eo.object.MYTTourStop;

import nz.co.jsalibrary.android.background.JSABackgroundJob;
import nz.co.jsalibrary.android.service.JSAStoppableProcess;

public class MYTGetTourHasQuizzesJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean>{

    private static final String EXTRA_TOUR_VERSION_GROUP_ID = "extra_tour_version_group_id";

    public static Bundle buildBundle(long tourVersionGroupId) {
        // The capacity of 1 matches the single entry this bundle holds.
        Bundle bundle = new Bundle(1);
        bundle.putLong(EXTRA_TOUR_VERSION_GROUP_ID, tourVersionGroupId);

        return bundle;
    }

    @Override
    public Boolean execute(Context context,
                                 Bundle extras,
                                 Handler uiThreadHandler,
                                 JSAStoppableProcess abortHandler) throws Exception {
        //get extra
        final long tourGroupId = extras.getLong(EXTRA_TOUR_VERSION_GROUP_ID);

        final MYTDbHelper dbHelper = MYTApplication.getDbHelper();
        final Dao<MYTTourStop, Integer> tourStopDao = dbHelper.getTable(MYTTourStop.class);

        //get the total number of questions in this tour
        long questionCount = tourStopDao.queryBuilder()
                .where()
                .eq("tour_version_group_id", tourGroupId)
                .and()
                .eq("point_type", MYTTourStop.PointType.QUIZ_QUESTION.getKey())
                .countOf();

        // A group with no stops, or a group id missing from the bundle, which getLong reads as 0,
        // counts 0 and gives false.
        return questionCount > 0;
    }
}
