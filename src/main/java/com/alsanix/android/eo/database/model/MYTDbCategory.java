/*
 * Maps a category to COLLECTION_CATEGORY_TABLE and to JSON by id and name. The nested ItemCategory
 * stores one pair of item id and category id per row of the join table.
 */
package com.alsanix.android.eo.database.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A category of collection items; shared by all collections, linked to items through
 * COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE.
 */
@DatabaseTable(tableName = "COLLECTION_CATEGORY_TABLE")
public class MYTDbCategory {

    /**
     * id = true makes _id a supplied primary key rather than a generated one, so the JSON id is
     * stored as is.
     */
    @DatabaseField(columnName = "_id", id = true)
    @JsonProperty("id")
    private int mId;

    @DatabaseField(columnName = "name")
    @JsonProperty("name")
    private String mName;

    /**
     * No-argument constructor for ORMLite and Jackson to build instances by reflection.
     */
    MYTDbCategory() {
    }

    /**
     * A category made from a name keeps id 0 until setId is called.
     */
    public MYTDbCategory(String name) {
        mName = name;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    /**
     * One row per item and category.
     */
    @DatabaseTable(tableName = "COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE")
    public static class ItemCategory {

        /**
         * Uses the item table's column-name constant so join queries can name this column the same
         * way.
         */
        @DatabaseField(columnName = MYTDbCollectionItem.ITEM_COLUMN)
        private int mCollectionItem;

        @DatabaseField(columnName = "category")
        private int mCategory;

        ItemCategory() {
        }

        public ItemCategory(int collectionItem, int category) {
            mCollectionItem = collectionItem;
            mCategory = category;
        }
    }
}
