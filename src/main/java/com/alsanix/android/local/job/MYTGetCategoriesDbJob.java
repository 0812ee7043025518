/*
 * Lists the distinct categories attached to the items of one collection, sorted by name. It runs a
 * raw SQL join and turns each cursor row into a MYTDbCategory. The job entry checks the bundle
 * built by buildBundle and passes the collection id to the static execute, which can also be
 * called directly.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.ArrayList;
import java.util.List;

import nz.co.jsalibrary.android.background.JSABackgroundJob;
import nz.co.jsalibrary.android.service.JSAStoppableProcess;

public class MYTGetCategoriesDbJob
extends JSABackgroundJob.SimpleBackgroundJob<List<MYTDbCategory>>
{
    public static final String EXTRA_COLLECTION_ID = "EXTRA_COLLECTION_ID";

    @NonNull
    public static Bundle buildBundle(final int collectionId)
    {
        final Bundle b = new Bundle();
        b.putInt(EXTRA_COLLECTION_ID, collectionId);
        return b;
    }

    @Override
    public List<MYTDbCategory> execute(@NonNull final Context context, @Nullable final Bundle extras, @NonNull final Handler uiThreadHandler, @Nullable final JSAStoppableProcess stoppable)
    throws Exception
    {
        // A bundle without the id fails here, so the -1 default below applies only if the key
        // holds a non-int value.
        if (extras == null || !extras.containsKey(EXTRA_COLLECTION_ID))
        {
            throw new IllegalArgumentException("No bundle");
        }

        final int id = extras.getInt(EXTRA_COLLECTION_ID, -1);
        return execute(context, id);
    }

    @NonNull
    public static List<MYTDbCategory> execute(@NonNull final Context context, @NonNull final Integer id)
    throws Exception
    {
        final SQLiteDatabase db = MYTApplication.getDbHelper().getReadableDatabase();
        final String query = createQuery(id);

        // The cursor is closed in finally even if the conversion throws.
        final Cursor cursor = db.rawQuery(query, null);
        try {
            return convertCursorToItems(cursor);
        } finally {
            cursor.close();
        }
    }

    @Override
    public List<MYTDbCategory> handleException(@NonNull final Context context, @Nullable final Bundle extras, @NonNull final Exception e, @NonNull final Handler uiThreadHandler, @Nullable final JSAStoppableProcess stoppable)
    {
        MYTRaygunUtil.sendException(e);
        // Reports the error and yields null as the job result instead of a list.
        return null;
    }

    /**
     * The id is an int, so only digits are concatenated into the SQL. GROUP BY on the category id
     * makes a category shared by several items appear once: three items in one category give one
     * row.
     */
    private static String createQuery(final int id)
    {
        final String query = "SELECT COLLECTION_CATEGORY_TABLE._id,COLLECTION_CATEGORY_TABLE.name"
                             + " FROM COLLECTION_CATEGORY_TABLE,COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE,COLLECTION_ITEM_TABLE"
                             + " WHERE COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE.collection_item = COLLECTION_ITEM_TABLE._id"
                             + " AND COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE.category = COLLECTION_CATEGORY_TABLE._id"
                             + " AND collection = " + id
                             + " GROUP BY COLLECTION_CATEGORY_TABLE._id"
                             + " ORDER BY COLLECTION_CATEGORY_TABLE.name";
        return query;
    }

    private static ArrayList<MYTDbCategory> convertCursorToItems(final Cursor cursor)
    {
        final ArrayList<MYTDbCategory> categories = new ArrayList<>();
        // On an empty result, moveToFirst leaves the cursor after the last row, so the loop does
        // not run and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            categories.add(convertCursorToItem(cursor));
            cursor.moveToNext();
        }
        return categories;
    }

    private static MYTDbCategory convertCursorToItem(final Cursor cursor)
    {
        // The qualified select columns come back named _id and name, which these lookups rely on.
        final int id = cursor.getInt(cursor.getColumnIndex("_id"));
        final String name = cursor.getString(cursor.getColumnIndex("name"));
        final MYTDbCategory category = new MYTDbCategory(name);
        category.setId(id);
        return category;
    }
}
