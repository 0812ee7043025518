/*
 * Stores one action link of a collection item in its own table. Jackson fills only the URL, and
 * mCollectionItem ties the row to its item through the shared item column.
 */
package com.alsanix.android.eo.database.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A link the item's details offer as their action button (booking, tickets...).
 */
@DatabaseTable(tableName = "COLLECTION_POTENTIAL_ACTION_TABLE")
public class MYTDbPotentialAction {

    /**
     * Assigned by the database on insert.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private int mId;

    @DatabaseField(columnName = MYTDbCollectionItem.ITEM_COLUMN)
    public int mCollectionItem;

    @DatabaseField(columnName = "url")
    @JsonProperty("url")
    private String mUrl;

    public String getUrl() {
        return mUrl;
    }
}
