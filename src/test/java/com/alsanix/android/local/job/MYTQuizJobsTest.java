/*
 * Runs the quiz jobs on the downloaded Harbour Walk through JSABackgroundJobAsyncTask, blocking on
 * get so that each result is known before the next job starts. The first test stores answers and
 * correctness for stops 1015 and 1016, reads the score summary, builds a share URL and decrypts
 * its results, then resets the quiz. The second test checks the has-quizzes job, and checks what
 * the answer jobs return for a stop id that does not exist.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;

import com.alsanix.android.MYTTestTours;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.j256.ormlite.dao.Dao;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import nz.co.jsalibrary.android.background.JSABackgroundJob;
import nz.co.jsalibrary.android.background.JSABackgroundJobAsyncTask;
import okio.ByteString;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MYTQuizJobsTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    private <T> T run(JSABackgroundJob<T> job, Bundle bundle) throws Exception {
        // execute().get() blocks the test thread until the job's result is available.
        return new JSABackgroundJobAsyncTask<>(job, mContext, bundle).execute().get();
    }

    @Test
    public void answersGiveTheScoreSummaryAndAShareUrlUntilTheQuizIsReset() throws Exception {
        MYTTour tour = MYTTestTours.downloadHarbourWalk();
        Dao<MYTTourStop, Integer> stops = MYTApplication.getDbHelper().getTable(MYTTourStop.class);

        assertTrue(run(new MYTInsertUsersAnswerJob(), MYTInsertUsersAnswerJob.buildBundle(1015, 4012)));
        assertTrue(run(new MYTInsertUsersAnswerJob(), MYTInsertUsersAnswerJob.buildBundle(1015, 4011)));
        assertTrue(run(new MYTSetYourStopQuizCorrectJob(), MYTSetYourStopQuizCorrectJob.buildBundle(1015, true)));
        assertTrue(run(new MYTSetYourStopQuizCorrectJob(), MYTSetYourStopQuizCorrectJob.buildBundle(1016, false)));
        // Selected answers come back as Longs in the order they were inserted: 4012, then 4011.
        assertEquals(Arrays.asList(4012L, 4011L), stops.queryForId(1015).getSelectedAnswerIds());

        MYTGetScoreSummaryJob.MYTQuizScoreSummary summary = new MYTLocalJobUtil.GetQuizScoreSummaryAsyncTask(MYTTestTours.HARBOUR_WALK).execute().get();
        // Stop 1015 was set correct and stop 1016 wrong, giving a score of 1 out of 2 questions.
        assertEquals(1, summary.getUserScore());
        assertEquals(2, summary.getTotalQuestionCountForTour());

        String url = new MYTLocalJobUtil.GenerateShareUrlAsyncTask(new MYTGenerateShareScoreUrlJob.Params("Ann", 1, 2, 1, 7, 2017)).execute().get();
        String prefix = "https://share.example/viewer/apps/1/tours/7/points/2017/quiz_result?results=";
        assertTrue(url.startsWith(prefix));
        // The text after the prefix is hex; its bytes are decrypted with JNCryptor, using as the
        // password the app data token that the config load provides.
        byte[] results = new AES256JNCryptor().decryptData(ByteString.decodeHex(url.substring(prefix.length())).toByteArray(), "sample-token".toCharArray());
        JSONObject json = new JSONObject(new String(results, "UTF-8"));
        // The three fields are joined into one string so that a single assertion checks them all.
        assertEquals("Ann 1 2", json.getString("user_name") + " " + json.getLong("correct_answer_count") + " " + json.getLong("question_count"));

        assertTrue(run(new MYTResetQuizForTourJob(), MYTResetQuizForTourJob.buildBundle(tour.mID)));
        // After the reset the score is zero, and the next line shows that the stored selections
        // are cleared too.
        assertEquals(0, new MYTLocalJobUtil.GetQuizScoreSummaryAsyncTask(MYTTestTours.HARBOUR_WALK).execute().get().getUserScore());
        assertTrue(stops.queryForId(1015).getSelectedAnswerIds().isEmpty());
    }

    @Test
    public void onlyDownloadedQuizzesCountAndAnswersToAMissingStopFail() throws Exception {
        MYTTestTours.downloadHarbourWalk();

        assertTrue(run(new MYTGetTourHasQuizzesJob(), MYTGetTourHasQuizzesJob.buildBundle(MYTTestTours.HARBOUR_WALK)));
        // Tour 8 is not downloaded in this test, so it has no quizzes to report.
        assertFalse(run(new MYTGetTourHasQuizzesJob(), MYTGetTourHasQuizzesJob.buildBundle(8)));
        // The two jobs fail differently for a stop that does not exist: insert returns null, while
        // set-correct returns false.
        assertNull(run(new MYTInsertUsersAnswerJob(), MYTInsertUsersAnswerJob.buildBundle(999, 4011)));
        assertFalse(run(new MYTSetYourStopQuizCorrectJob(), MYTSetYourStopQuizCorrectJob.buildBundle(999, true)));
    }
}
