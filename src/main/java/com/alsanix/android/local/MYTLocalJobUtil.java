/*
 * Wraps background jobs in ready-made async tasks and one intent service, so screens can start
 * local database and file work with a single constructor call. Each class hands a job object to a
 * JSA base class together with a context and an extras Bundle. Jobs that need input get it packed
 * by that job's static buildBundle, and the others pass null extras. Most use the application
 * context, while the calendar and image import tasks take the caller's. Each task's generic type
 * is the type of the result its job returns.
 */
package com.alsanix.android.local;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTEvent;
import com.alsanix.android.eo.MYTDbHelper;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.eo.database.model.MYTDbMediaObject;
import com.alsanix.android.eo.database.model.MYTDbPotentialAction;
import com.alsanix.android.local.job.MYTGenerateShareScoreUrlJob;
import com.alsanix.android.local.job.MYTGetScoreSummaryJob;
import com.alsanix.android.local.job.MYTGetTourHasQuizzesJob;
import com.alsanix.android.local.job.MYTImportImageJob;
import com.alsanix.android.local.job.MYTLoadEventsFromFileJob;
import com.alsanix.android.local.job.MYTResetQuizForTourJob;
import com.alsanix.android.local.job.MYTUpdateCollectionsJob;

import java.util.List;

import nz.co.jsalibrary.android.background.JSABackgroundJob;
import nz.co.jsalibrary.android.background.JSABackgroundJobAsyncTask;
import nz.co.jsalibrary.android.background.JSABackgroundJobIntentService;
import nz.co.jsalibrary.android.service.JSAStoppableProcess;

/**
 * Async tasks and services for the jobs that work on local data (database and files).
 */
public class MYTLocalJobUtil {

    /**
     * The stored collections in their app data order; null on a failure.
     */
    public static class GetAllCollectionsAsyncTask extends JSABackgroundJobAsyncTask<List<MYTDbCollection>> {
        public GetAllCollectionsAsyncTask() {
            super(new JSABackgroundJob.SimpleBackgroundJob<List<MYTDbCollection>>() {
                @Override
                public List<MYTDbCollection> execute(Context context, Bundle extras, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) throws Exception {
                    // Sorted ascending on POSITION_COLUMN. This inline job ignores its extras,
                    // which are null anyway.
                    return MYTApplication.getDbHelper().getTable(MYTDbCollection.class).queryBuilder()
                            .orderBy(MYTDbCollection.POSITION_COLUMN, true).query();
                }
            }, MYTApplication.getContext(), null);
        }
    }

    /**
     * The stored item with its media objects and potential actions; null when there is none.
     */
    public static class GetCollectionItemAsyncTask extends JSABackgroundJobAsyncTask<MYTDbCollectionItem> {
        public GetCollectionItemAsyncTask(final int itemId) {
            super(new JSABackgroundJob.SimpleBackgroundJob<MYTDbCollectionItem>() {
                @Override
                public MYTDbCollectionItem execute(Context context, Bundle extras, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) throws Exception {
                    // Loads the item first and then runs two more queries, writing the media
                    // object and potential action lists straight into the item's public fields.
                    MYTDbHelper db = MYTApplication.getDbHelper();
                    MYTDbCollectionItem item = db.getTable(MYTDbCollectionItem.class).queryForId(itemId);
                    if (item != null) {
                        // Both child tables are queried with the column name from
                        // MYTDbCollectionItem, so each must have a column by that name holding the
                        // item id.
                        item.mMediaObjects = db.getTable(MYTDbMediaObject.class).queryForEq(MYTDbCollectionItem.ITEM_COLUMN, itemId);
                        item.mPotentialActions = db.getTable(MYTDbPotentialAction.class).queryForEq(MYTDbCollectionItem.ITEM_COLUMN, itemId);
                    }
                    return item;
                }
            }, MYTApplication.getContext(), null);
        }
    }

    /**
     * The saved events feed, or the bundled events before the feed was first fetched.
     */
    public static class LoadCalendarEventsAsyncTask extends JSABackgroundJobAsyncTask<List<MYTEvent>> {
        public LoadCalendarEventsAsyncTask(@NonNull Context context) {
            // Uses the given context instead of the application one, and the job gets no extras.
            super(new MYTLoadEventsFromFileJob(), context, null);
        }
    }

    /**
     * Runs MYTUpdateCollectionsJob as a service rather than as a task. The static startService
     * below starts it by class with the given context.
     */
    public static class UpdateCollectionsIntentService extends JSABackgroundJobIntentService {
        public UpdateCollectionsIntentService() {
            super(new MYTUpdateCollectionsJob(), 1, 0);
        }

        public static void startService(Context context) {
            startService(context, UpdateCollectionsIntentService.class);
        }
    }

    // Quiz and share

    public static class GetQuizScoreSummaryAsyncTask extends JSABackgroundJobAsyncTask<MYTGetScoreSummaryJob.MYTQuizScoreSummary> {
        public GetQuizScoreSummaryAsyncTask(long tourVersionGroupId) {
            // Takes the tour's version group id, which the job's buildBundle packs into the
            // extras.
            super(new MYTGetScoreSummaryJob(), MYTApplication.getContext(), MYTGetScoreSummaryJob.buildBundle(tourVersionGroupId));
        }
    }

    public static class GenerateShareUrlAsyncTask extends JSABackgroundJobAsyncTask<String> {
        public GenerateShareUrlAsyncTask(MYTGenerateShareScoreUrlJob.Params params) {
            // The share parameters reach the job only through the Bundle built here.
            super(new MYTGenerateShareScoreUrlJob(), MYTApplication.getContext(), MYTGenerateShareScoreUrlJob.buildBundle(params));
        }
    }

    public static class ImportImageAsyncTask extends JSABackgroundJobAsyncTask<Boolean> {
        public ImportImageAsyncTask(Context context, Uri source, String target, int maxWidth, int maxHeight, boolean powerOfTwo) {
            // All five image arguments are packed by buildBundle, and the caller's context is used
            // rather than the application one.
            super(new MYTImportImageJob(), context, MYTImportImageJob.buildBundle(source, target, maxWidth, maxHeight, powerOfTwo));
        }
    }

    public static class GetTourHasQuizzesAsyncTask extends JSABackgroundJobAsyncTask<Boolean> {
        public GetTourHasQuizzesAsyncTask(long tourVersionGroupId) {
            // Looks up by version group id, like the score summary task and unlike
            // ResetQuizForTourAsyncTask.
            super(new MYTGetTourHasQuizzesJob(), MYTApplication.getContext(), MYTGetTourHasQuizzesJob.buildBundle(tourVersionGroupId));
        }
    }

    /**
     * Takes the tour's mID, not its version group.
     */
    public static class ResetQuizForTourAsyncTask extends JSABackgroundJobAsyncTask<Boolean> {
        public ResetQuizForTourAsyncTask(int tourId) {
            super(new MYTResetQuizForTourJob(), MYTApplication.getContext(), MYTResetQuizForTourJob.buildBundle(tourId));
        }
    }
}
