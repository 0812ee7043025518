/*
 * Turns the JSON page files written by the collection download into database rows. execute drains
 * the model's parsing queue and reads pages 1, 2, 3 and so on of each collection until the first
 * missing file. parsePage stores each page's items in one ORMLite batch. The model's parsing flag
 * covers the whole run and is cleared in a finally block. Each collection is dropped from the
 * queue and has its files deleted whether its pages parsed or not. constructFileName and
 * constructFileNameMatcher are also used by the update job and the download job, so the names they
 * build are what ties those jobs together.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.eo.MYTDbHelper;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.eo.database.model.MYTDbMediaObject;
import com.alsanix.android.eo.database.model.MYTDbPotentialAction;
import com.alsanix.android.server.job.MYTDownloadCollectionItemsJob;
import com.alsanix.android.util.MYTRaygunUtil;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import nz.co.jsalibrary.android.background.JSABackgroundJob;
import nz.co.jsalibrary.android.service.JSAStoppableProcess;

/**
 * Parses the downloaded pages of the collections in the model's parsing queue into the database,
 * one collection at a time in queue order. A collection stays queued (so "being parsed") until
 * its pages are stored; its page files are then deleted.
 */
public class MYTParseCollectionItemsJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

    /**
     * Tables with rows that belong to one item, each keyed by the item column. An item's rows in
     * these tables are deleted before the page's copies are inserted, so parsing an item again
     * does not leave duplicates.
     */
    private static final String[] ITEM_CHILD_TABLES = {"COLLECTION_MEDIA_OBJECT_TABLE",
            "COLLECTION_POTENTIAL_ACTION_TABLE", "COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE"};

    /**
     * E.g. collection 12, page 3: "collection_12_3.json".
     */
    public static String constructFileName(int collectionId, int page) {
        return constructFileNameMatcher(collectionId) + page + ".json";
    }

    /**
     * The start of every page file name of the collection.
     */
    public static String constructFileNameMatcher(Integer collectionId) {
        // The trailing underscore stops collection 1's prefix "collection_1_" from matching
        // collection 12's files.
        return "collection_" + collectionId + "_";
    }

    @Override
    public Boolean execute(Context context, Bundle extras, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) throws Exception {
        MYTApplicationModel model = MYTApplication.getApplicationModel();
        model.setParsingCollectionItems(true);
        try {
            Integer collectionId;
            // The stop flag is checked once per collection, not per page, so a collection that has
            // started parsing is finished first.
            while ((collectionId = model.getNextCollectionToParse()) != null && !stoppableProcess.isStopped()) {
                try {
                    // Pages must be numbered from 1 without gaps. If pages 1, 2 and 4 exist, only
                    // 1 and 2 are parsed before the break, and 4 is then deleted with the rest.
                    for (int page = 1; ; page++) {
                        File file = new File(context.getFilesDir(), constructFileName(collectionId, page));
                        if (!file.exists()) {
                            break;
                        }
                        parsePage(file, collectionId);
                    }
                } finally {
                    // Runs even when parsePage throws. The exception still propagates and ends the
                    // whole run, but this collection is already out of the queue and its files are
                    // gone.
                    MYTDownloadCollectionItemsJob.deleteFiles(context, collectionId);
                    model.removeFromCollectionParsingQueue(collectionId);
                }
            }
        } finally {
            // Cleared on every exit, including an exception or a stop, so the model never stays
            // marked as parsing.
            model.setParsingCollectionItems(false);
        }
        return true;
    }

    @Override
    public Boolean handleException(Context context, Bundle extras, Exception e, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) {
        // Logs and reports the failure and gives false. The collections still queued are left as
        // they were.
        Log.e("MYT", "Exception in " + getClass().getSimpleName(), e);
        MYTRaygunUtil.sendException(e);
        return false;
    }

    /**
     * Stores the page's items, replacing the stored ones and their media objects, potential
     * actions and categories.
     */
    private static void parsePage(File file, final int collectionId) throws Exception {
        // Jackson reads the whole page into memory at once.
        final List<MYTDbCollectionItem> items = MYTApplication.getJsonMapper().readValue(file, new TypeReference<List<MYTDbCollectionItem>>() {
        });
        final MYTDbHelper db = MYTApplication.getDbHelper();
        final SQLiteDatabase database = db.getWritableDatabase();
        // ORMLite's batch mode writes all the page's items and their child rows together instead
        // of committing them one by one.
        db.getTable(MYTDbCollectionItem.class).callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (MYTDbCollectionItem item : items) {
                    // The JSON items do not carry their collection, so the id is taken from the
                    // file being parsed.
                    item.mCollectionId = collectionId;
                    // createOrUpdate keys on the item id, so an item changed on the server
                    // overwrites its stored row.
                    db.getTable(MYTDbCollectionItem.class).createOrUpdate(item);
                    for (String table : ITEM_CHILD_TABLES) {
                        // Uses the raw database because these tables are cleared by the item
                        // column, not through a DAO.
                        database.delete(table, MYTDbCollectionItem.ITEM_COLUMN + " = ?", new String[]{String.valueOf(item.getId())});
                    }
                    for (MYTDbMediaObject mediaObject : item.mMediaObjects) {
                        // Each child row is pointed at its item before insertion, since the JSON
                        // nests children without a back reference.
                        mediaObject.mCollectionItem = item.getId();
                        db.getTable(MYTDbMediaObject.class).create(mediaObject);
                    }
                    for (MYTDbPotentialAction potentialAction : item.mPotentialActions) {
                        potentialAction.mCollectionItem = item.getId();
                        db.getTable(MYTDbPotentialAction.class).create(potentialAction);
                    }
                    for (MYTDbCategory category : item.mCategories) {
                        // Categories are shared between items, so they are upserted. A fresh join
                        // row is safe because the item's old join rows were deleted above.
                        db.getTable(MYTDbCategory.class).createOrUpdate(category);
                        db.getTable(MYTDbCategory.ItemCategory.class).create(new MYTDbCategory.ItemCategory(item.getId(), category.getId()));
                    }
                }
                return null;
            }
        });
    }
}
