/*
 * Holds one image or video of a collection item, filled by Jackson from the item JSON and stored
 * by ORMLite in COLLECTION_MEDIA_OBJECT_TABLE. Each object carries a full URL plus two resized
 * versions, each with its own pixel width and height. mCollectionItem has no JSON property, so it
 * stays 0 until code outside this file links the object to its item. The Parcel constructor must
 * read the ten fields in the order writeToParcel writes them.
 */
package com.alsanix.android.eo.database.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alsanix.android.data.MYTPagerImage;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An image (or a video) of a collection item, in two sizes: a small one for the items grid and
 * map (collection_list) and a larger one for the item's gallery (gallery_browse).
 */
@DatabaseTable(tableName = "COLLECTION_MEDIA_OBJECT_TABLE")
public class MYTDbMediaObject implements MYTPagerImage, Parcelable {

    /**
     * generatedId lets the database assign the key on insert, so the id is 0 until the row is
     * first created.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private int mId;

    /**
     * Shares its column name with MYTDbCollectionItem, so media rows can be queried by the owning
     * item's value.
     */
    @DatabaseField(columnName = MYTDbCollectionItem.ITEM_COLUMN)
    public int mCollectionItem;

    /**
     * The original image, or the video.
     */
    @DatabaseField(columnName = "url")
    @JsonProperty("url")
    private String mUrl;

    @DatabaseField(columnName = "is_video")
    @JsonProperty("is_video")
    private boolean mIsVideo;

    @DatabaseField(columnName = "collection_list_url")
    @JsonProperty("collection_list_url")
    private String mCollectionListUrl;

    @DatabaseField(columnName = "collection_list_width")
    @JsonProperty("collection_list_width")
    private int mCollectionListWidth;

    @DatabaseField(columnName = "collection_list_height")
    @JsonProperty("collection_list_height")
    private int mCollectionListHeight;

    @DatabaseField(columnName = "gallery_browse_url")
    @JsonProperty("gallery_browse_url")
    private String mGalleryBrowseUrl;

    @DatabaseField(columnName = "gallery_browse_width")
    @JsonProperty("gallery_browse_width")
    private int mGalleryBrowseWidth;

    @DatabaseField(columnName = "gallery_browse_height")
    @JsonProperty("gallery_browse_height")
    private int mGalleryBrowseHeight;

    /**
     * No-argument and package-private, so ORMLite and Jackson can create instances by reflection
     * while other code can't build empty ones.
     */
    MYTDbMediaObject() {
    }

    public String getUrl() {
        return mUrl;
    }

    public String getGalleryBrowseUrl() {
        return mGalleryBrowseUrl;
    }

    /**
     * The int is widened to float, so a caller computing an aspect ratio divides in floating
     * point: 640 / 480 gives 1.333 rather than the integer 1.
     */
    public float getGalleryBrowseWidth() {
        return mGalleryBrowseWidth;
    }

    public float getGalleryBrowseHeight() {
        return mGalleryBrowseHeight;
    }

    @Override
    public boolean isVideo() {
        return mIsVideo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor.
        dest.writeInt(mId);
        dest.writeInt(mCollectionItem);
        dest.writeString(mUrl);
        // Encoded as a byte and decoded with != 0, so any non-zero byte reads back as true.
        dest.writeByte(mIsVideo ? (byte) 1 : (byte) 0);
        dest.writeString(mCollectionListUrl);
        dest.writeInt(mCollectionListWidth);
        dest.writeInt(mCollectionListHeight);
        dest.writeString(mGalleryBrowseUrl);
        dest.writeInt(mGalleryBrowseWidth);
        dest.writeInt(mGalleryBrowseHeight);
    }

    /**
     * Reads the values in the same order writeToParcel writes them.
     */
    protected MYTDbMediaObject(Parcel in) {
        mId = in.readInt();
        mCollectionItem = in.readInt();
        mUrl = in.readString();
        mIsVideo = in.readByte() != 0;
        mCollectionListUrl = in.readString();
        mCollectionListWidth = in.readInt();
        mCollectionListHeight = in.readInt();
        mGalleryBrowseUrl = in.readString();
        mGalleryBrowseWidth = in.readInt();
        mGalleryBrowseHeight = in.readInt();
    }

    public static final Creator<MYTDbMediaObject> CREATOR = new Creator<MYTDbMediaObject>() {
        @Override
        public MYTDbMediaObject createFromParcel(Parcel source) {
            return new MYTDbMediaObject(source);
        }

        @Override
        public MYTDbMediaObject[] newArray(int size) {
            return new MYTDbMediaObject[size];
        }
    };
}
