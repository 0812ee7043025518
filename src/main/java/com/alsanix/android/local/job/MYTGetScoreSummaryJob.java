/*
 * Computes a quiz score for one tour version group with two ORMLite count queries on the tour stop
 * table. One counts the stops whose point type is quiz question, the other counts stops marked
 * quiz_correct, and both go into an immutable summary. The group id comes only from the bundle
 * buildBundle makes, and a missing key reads as 0.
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

public class MYTGetScoreSummaryJob extends JSABackgroundJob.SimpleBackgroundJob<MYTGetScoreSummaryJob.MYTQuizScoreSummary> {

    /**
     * The key is private, so callers must build the bundle with buildBundle.
     */
    private static final String EXTRA_TOUR_VERSION_GROUP_ID = "extra_tour_version_group_id";

    public static Bundle buildBundle(long tourVersionGroupId) {
        Bundle bundle = new Bundle();
        bundle.putLong(EXTRA_TOUR_VERSION_GROUP_ID, tourVersionGroupId);
        return bundle;
    }

    @Override
    public MYTQuizScoreSummary execute(Context context,
                                       Bundle extras,
                                       Handler uiThreadHandler,
                                       JSAStoppableProcess abortHandler) throws Exception {

        final MYTDbHelper dbHelper = MYTApplication.getDbHelper();
        final Dao<MYTTourStop, Integer> tourStopDao = dbHelper.getTable(MYTTourStop.class);

        //get the total number of questions in this tour
        long questionCount = tourStopDao.queryBuilder()
                .where()
                .eq("tour_version_group_id", extras.getLong(EXTRA_TOUR_VERSION_GROUP_ID))
                .and()
                .eq("point_type", MYTTourStop.PointType.QUIZ_QUESTION.getKey())
                .countOf();

        //get the number correct the user scored...
        long answeredCorrectly = tourStopDao.queryBuilder()
                .where()
                .eq("tour_version_group_id", extras.getLong(EXTRA_TOUR_VERSION_GROUP_ID))
                .and()
                .eq("quiz_correct", true)
                .countOf();

        // Arguments go in constructor order, correct answers first, then total questions. The
        // correct count does not filter on point type, so any stop in the group marked
        // quiz_correct counts.
        return new MYTQuizScoreSummary(answeredCorrectly, questionCount);
    }

    /**
     * The constructor is package-private, so only code in this package creates summaries; both
     * values are fixed once built.
     */
    public static class MYTQuizScoreSummary {
        private final long mUserScore;
        private final long mTotalQuestionCountForTour;
        MYTQuizScoreSummary(long userScore, long totalQuestionCountForTour) {
            mUserScore = userScore;
            mTotalQuestionCountForTour = totalQuestionCountForTour;
        }

        public long getUserScore() {
            return mUserScore;
        }

        public long getTotalQuestionCountForTour() {
            return mTotalQuestionCountForTour;
        }
    }
}
