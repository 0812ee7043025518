/*
 * Loads the items of one collection that have both latitude and longitude, for showing on a map,
 * optionally narrowed to one category in SQL and to a name substring in memory. The background-job
 * entry point reads the extras that buildBundle writes, turns the category id back into a nullable
 * Integer and hands off to the static execute. That method builds raw SQL in createQuery, runs it
 * on the readable database, turns each cursor row into a map item and closes the cursor before
 * returning. Failures are reported by handleException, which makes the job's result null.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.ui.collectionmap.MYTMapCollectionItem;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.ArrayList;
import java.util.List;

import nz.co.jsalibrary.android.background.JSABackgroundJob;
import nz.co.jsalibrary.android.service.JSAStoppableProcess;
import nz.co.jsalibrary.android.util.JSAArrayUtil;

public class MYTGetCollectionItemsForMapDbJob extends JSABackgroundJob.SimpleBackgroundJob<List<MYTMapCollectionItem>> {

    public static final String EXTRA_COLLECTION_ID = "EXTRA_COLLECTION_ID";
    public static final String EXTRA_FILTERED_CATEGORY_ID = "EXTRA_FILTERED_CATEGORY_ID";
    public static final String EXTRA_SEARCH_QUERY = "EXTRA_SEARCH_QUERY";


    /**
     * A null category is stored as -1, which the job maps back to "no category filter"; the search
     * query may be null and is stored as given.
     */
    public static Bundle buildBundle(int thisCollectionId, @Nullable MYTDbCategory thisFilterCategory, String thisSearchQuery) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_COLLECTION_ID, thisCollectionId);
        bundle.putInt(EXTRA_FILTERED_CATEGORY_ID, thisFilterCategory == null ? -1 : thisFilterCategory.getId());
        bundle.putString(EXTRA_SEARCH_QUERY, thisSearchQuery);

        return bundle;
    }

    @Override
    public List<MYTMapCollectionItem> execute(Context context, Bundle extras, Handler uiThreadHandler, JSAStoppableProcess abortHandler) throws Exception {
        if (extras == null) {
            throw new IllegalArgumentException("No bundle");
        }
        // -2 is the default for a missing key, kept apart from -1, which buildBundle writes when
        // there is no category filter.
        int collectionId = extras.getInt(EXTRA_COLLECTION_ID, -2);
        int categoryId = extras.getInt(EXTRA_FILTERED_CATEGORY_ID, -2);
        String query = extras.getString(EXTRA_SEARCH_QUERY);

        if (collectionId == -2 || categoryId == -2) {
            throw new IllegalArgumentException("Missing bundle extra");
        }

        // -1 becomes null here, so createQuery adds neither the category join nor the category
        // condition.
        return execute(context, collectionId, categoryId == -1 ? null : Integer.valueOf(categoryId), query);
    }

    /**
     * @return list of the collection's items with a location, filtered by category and search query
     */
    public static List<MYTMapCollectionItem> execute(Context context, int collectionId, @Nullable Integer categoryId, @Nullable String searchQuery) throws Exception {
        SQLiteDatabase db = MYTApplication.getDbHelper().getReadableDatabase();

        String query = createQuery(collectionId, categoryId, searchQuery);
        // The query string already contains every value, so no selection arguments are passed.
        Cursor collectionItemCursor = db.rawQuery(query, null);

        List<MYTMapCollectionItem> mapCollectionItems;
        try {
            mapCollectionItems = convertCursorToItems(collectionItemCursor, searchQuery);
        } finally {
            // The cursor is closed even if a row fails to convert, and the exception then reaches
            // the caller.
            collectionItemCursor.close();
        }

        // An empty result is only logged; the empty list is still returned, not null.
        if (JSAArrayUtil.isEmpty(mapCollectionItems)) {
            Log.e("tag", "no collectionItems found for that id");
        } else {
            Log.d("tag", mapCollectionItems.size() + " collectionItems found!");
        }

        return mapCollectionItems;
    }

    @Override
    public List<MYTMapCollectionItem> handleException(Context context, Bundle extras, Exception e, Handler uiThreadHandler, JSAStoppableProcess abortHandler) {
        MYTRaygunUtil.sendException(e);
        // Returning null lets callers tell a failed job apart from an empty list.
        return null;
    }

    /**
     * Selects the collection's items that have a location, joined with their media objects.
     * The outer GROUP BY keeps a single row per collection item.
     */
    private static String createQuery(int collectionId, Integer categoryId, String searchQuery) {
        // The left join gives one row per media object of an item, and an item with no media
        // object still yields one row with a null media_id. Grouping the inner rows on _id then
        // brings this back to one row per item.
        StringBuilder query = new StringBuilder();

        query.append("SELECT * FROM ");
        query.append(" ( ");
        query.append(" SELECT ");
        query.append("COLLECTION_ITEM_TABLE._id");
        query.append(",");
        // The alias keeps the media object's id apart from the item's, so the subquery exposes a
        // single _id column for the outer GROUP BY and ORDER BY.
        query.append("COLLECTION_MEDIA_OBJECT_TABLE._id AS media_id");
        query.append(",");
        query.append("name");
        query.append(",");
        query.append("latitude");
        query.append(",");
        query.append("longitude");
        query.append(",");
        query.append("collection_list_url");
        query.append(" FROM ");
        query.append("COLLECTION_ITEM_TABLE");
        query.append(" LEFT OUTER JOIN ");
        query.append("COLLECTION_MEDIA_OBJECT_TABLE");
        query.append(" ON ");
        query.append("COLLECTION_ITEM_TABLE._id");
        query.append(" = ");
        query.append("COLLECTION_MEDIA_OBJECT_TABLE.collection_item");

        // should we filter?
        if (categoryId != null) {
            // An item in several categories gets one row per category here; the WHERE condition
            // below keeps only the rows for the chosen category, and the GROUP BY folds any
            // duplicates.
            query.append(" LEFT OUTER JOIN ");
            query.append("COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE");
            query.append(" ON ");
            query.append("COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE.collection_item");
            query.append(" = ");
            query.append("COLLECTION_ITEM_TABLE._id");
        }

        // WHERE is always written because the collection condition below is always appended.
        query.append(" WHERE ");

        // separately filter
        if (categoryId != null) {
            query.append("COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE.category");
            query.append(" = ");
            query.append(categoryId);
            // The trailing AND is completed by the collection condition that always follows.
            query.append(" AND ");
        }

        // then restrict to this collection and to items with a location
        query.append("collection");
        query.append(" = ");
        query.append(collectionId);
        query.append(" AND ");
        query.append("latitude");
        query.append(" IS NOT NULL ");
        query.append(" AND ");
        query.append("longitude");
        query.append(" IS NOT NULL ");
        query.append(" ORDER BY ");
        query.append("media_id");
        query.append(" DESC ");
        query.append(" ) ");
        query.append(" GROUP BY ");
        query.append("_id");
        query.append("  ");
        query.append(" ORDER BY ");
        // Final rows come back in ascending item id order.
        query.append("_id");
        query.append(" ");

        return query.toString();
    }

    /**
     * The search query is applied here rather than in SQL, as a case-insensitive substring test on
     * the name: "bay" keeps an item named "Oriental Bay" and drops "Harbour". A null or empty
     * query keeps every row.
     */
    private static ArrayList<MYTMapCollectionItem> convertCursorToItems(Cursor collectionItemCursor, String searchQuery) {
        ArrayList<MYTMapCollectionItem> mapCollectionItems = new ArrayList<>();

        // On an empty cursor moveToFirst lands after the last row, so the loop body never runs and
        // an empty list is returned.
        collectionItemCursor.moveToFirst();

        while (!collectionItemCursor.isAfterLast()) {

            MYTMapCollectionItem mapCollectionItem = convertCursorToItem(collectionItemCursor);

            // if a search query is applied, filter a case-insensitive text search on the result
            if (!TextUtils.isEmpty(searchQuery)) {
                if (mapCollectionItem.name.toLowerCase().contains(searchQuery.toLowerCase())) {
                    mapCollectionItems.add(mapCollectionItem);
                }

            } else {    // add collectionItems with no text search
                mapCollectionItems.add(mapCollectionItem);
            }

            collectionItemCursor.moveToNext();
        }

        return mapCollectionItems;
    }

    /**
     * Columns are looked up by name in the outer query's result; latitude and longitude are never
     * null here because the WHERE clause excludes such rows.
     */
    private static MYTMapCollectionItem convertCursorToItem(Cursor cursor) {
        MYTMapCollectionItem collectionItem = new MYTMapCollectionItem();

        collectionItem.id = cursor.getInt(cursor.getColumnIndex("_id"));
        collectionItem.name = cursor.getString(cursor.getColumnIndex("name"));
        collectionItem.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        collectionItem.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));

        collectionItem.imageUrl = cursor.getString(cursor.getColumnIndex("collection_list_url"));

        return collectionItem;
    }
}
