/*
 * Refreshes every collection listed in the model's app data. For each collection, download fetches
 * the items updated after the newest stored one into page files, and a collection whose download
 * completed is queued for parsing. The model's downloading flag covers only the download loop.
 * MYTParseCollectionItemsJob then runs inline with the same extras and stoppable process, and its
 * result becomes this job's. Exceptions from either stage propagate here to handleException, which
 * logs, reports and returns false.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.server.job.MYTDownloadCollectionItemsJob;
import com.alsanix.android.util.MYTRaygunUtil;
import com.alsanix.android.util.MYTUtil;

import java.io.File;

import nz.co.jsalibrary.android.background.JSABackgroundJob;
import nz.co.jsalibrary.android.service.JSAStoppableProcess;

/**
 * Brings the items of the app data's collections up to date: downloads, page by page, the items
 * changed since the newest one stored, queues each downloaded collection for parsing, then parses
 * the queue.
 */
public class MYTUpdateCollectionsJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

    /**
     * Page size sent to the server, as a string because the download job takes string arguments.
     */
    private static final String PER_PAGE = "50";

    @Override
    public Boolean execute(Context context, Bundle extras, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) throws Exception {
        MYTApplicationModel model = MYTApplication.getApplicationModel();
        model.setDownloadingCollections(true);
        try {
            // A collection whose download fails is just not queued, and the loop goes on to the
            // next one. An exception, by contrast, ends the loop.
            for (MYTDbCollection collection : model.getAppData().mCollections) {
                if (download(context, collection.getId())) {
                    model.addToCollectionParsingQueue(collection.getId());
                }
            }
        } finally {
            model.setDownloadingCollections(false);
        }
        // Parsing runs even if some downloads failed, and it works through whatever the queue
        // holds.
        return new MYTParseCollectionItemsJob().execute(context, extras, uiThreadHandler, stoppableProcess);
    }

    @Override
    public Boolean handleException(Context context, Bundle extras, Exception e, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) {
        Log.e("MYT", "Exception in " + getClass().getSimpleName(), e);
        MYTRaygunUtil.sendException(e);
        return false;
    }

    /**
     * Downloads the pages until an empty one; on a failure none are kept.
     */
    private static boolean download(Context context, int collectionId) throws Exception {
        long newest = MYTApplication.getDbHelper().getTable(MYTDbCollectionItem.class).queryRawValue("SELECT MAX("
                + MYTDbCollectionItem.UPDATED_AT_COLUMN + ") FROM COLLECTION_ITEM_TABLE WHERE "
                + MYTDbCollectionItem.COLLECTION_COLUMN + " = ?", String.valueOf(collectionId));
        // A 0 means this collection has no stored items, so no since value is sent and the whole
        // collection is fetched.
        String since = newest == 0 ? null : MYTUtil.formatCollectionTime(newest);
        // Clears leftover pages from an earlier run first, so stale files are not read as pages of
        // this download.
        MYTDownloadCollectionItemsJob.deleteFiles(context, collectionId);
        for (int page = 1; ; page++) {
            // For example, with pages 1 and 2 full and page 3 an empty array, the loop returns
            // true after page 3. Files 1 to 3 are left for parsing, and page 3 adds no items.
            if (!new MYTDownloadCollectionItemsJob().execute(context, String.valueOf(collectionId), since, String.valueOf(page), PER_PAGE)) {
                MYTDownloadCollectionItemsJob.deleteFiles(context, collectionId);
                return false;
            }
            File file = new File(context.getFilesDir(), MYTParseCollectionItemsJob.constructFileName(collectionId, page));
            // Reads back the file the download job wrote under the shared name. An empty JSON
            // array marks the last page.
            if (MYTApplication.getJsonMapper().readTree(file).size() == 0) {
                return true;
            }
        }
    }
}
