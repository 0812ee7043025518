package com.alsanix.android.eo.database.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A collection of items (places, sights...), listed in the app data. Its items are downloaded
 * and stored separately, in COLLECTION_ITEM_TABLE.
 */
@DatabaseTable(tableName = "COLLECTION_TABLE")
public class MYTDbCollection {

    public static final String POSITION_COLUMN = "position";

    @DatabaseField(columnName = "_id", id = true)
    @JsonProperty("id")
    private int mId;

    @DatabaseField(columnName = "name")
    @JsonProperty("name")
    private String mName;

    @DatabaseField(columnName = POSITION_COLUMN)
    @JsonProperty("position")
    private int mPosition;

    @DatabaseField(columnName = "image_url")
    @JsonProperty("image_url")
    private String mImageUrl;

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getImageUrl() {
        return mImageUrl;
    }
}
