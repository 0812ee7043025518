/*
 * Maps one collection item to JSON through Jackson and to a COLLECTION_ITEM_TABLE row through
 * ORMLite, and can travel between components as a Parcelable. The three lists have JSON properties
 * but no database column, so saving an item does not store them. mCollectionId has no JSON
 * property and is set by whoever stores the item. The JSON's updated_at string is turned into
 * milliseconds by setUpdatedAt. writeToParcel and the Parcel constructor handle the same fields in
 * the same order.
 */
package com.alsanix.android.eo.database.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alsanix.android.util.MYTUtil;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * An item of a collection (a place, a sight...), read from the collection's items JSON and
 * stored by ORMLite. Its media objects, potential actions and categories live in their own
 * tables, linked by the item's id; the lists here are filled when the item is parsed or loaded.
 */
@DatabaseTable(tableName = "COLLECTION_ITEM_TABLE")
public class MYTDbCollectionItem implements Parcelable {

    /**
     * Column names shared with query code; ITEM_COLUMN is also the item column of
     * MYTDbCategory.ItemCategory.
     */
    public static final String ITEM_COLUMN = "collection_item";
    public static final String COLLECTION_COLUMN = "collection";
    public static final String UPDATED_AT_COLUMN = "updated_at";

    /**
     * The JSON id doubles as the primary key, since id = true means ORMLite does not generate it.
     */
    @DatabaseField(columnName = "_id", id = true)
    @JsonProperty("id")
    private int mId;

    /**
     * Not read from JSON, so it stays 0 unless set to the owning collection's id before saving.
     */
    @DatabaseField(columnName = COLLECTION_COLUMN)
    public int mCollectionId;

    @DatabaseField(columnName = "name")
    @JsonProperty("name")
    private String mName;

    /**
     * HTML.
     */
    @DatabaseField(columnName = "description")
    @JsonProperty("description")
    private String mDescription;

    @DatabaseField(columnName = "address")
    @JsonProperty("address")
    private String mAddress;

    @DatabaseField(columnName = "email")
    @JsonProperty("email")
    private String mEmail;

    @DatabaseField(columnName = "phone")
    @JsonProperty("phone")
    private String mPhone;

    @DatabaseField(columnName = "website")
    @JsonProperty("website")
    private String mWebsite;

    @DatabaseField(columnName = "facebook_url")
    @JsonProperty("facebook_url")
    private String mFacebookUrl;

    @DatabaseField(columnName = "twitter_url")
    @JsonProperty("twitter_url")
    private String mTwitterUrl;

    /**
     * Null (both) for an item without a location, which the map leaves out.
     */
    @DatabaseField(columnName = "latitude")
    @JsonProperty("latitude")
    private Double mLatitude;

    @DatabaseField(columnName = "longitude")
    @JsonProperty("longitude")
    private Double mLongitude;

    /**
     * When the server last changed the item, in ms; the newest one is the next download's since.
     */
    @DatabaseField(columnName = UPDATED_AT_COLUMN)
    private long mUpdatedAt;

    @JsonProperty("categories")
    public List<MYTDbCategory> mCategories = new ArrayList<>();

    @JsonProperty("media_objects")
    public List<MYTDbMediaObject> mMediaObjects = new ArrayList<>();

    @JsonProperty("potential_actions")
    public List<MYTDbPotentialAction> mPotentialActions = new ArrayList<>();

    /**
     * Public no-argument constructor used by Jackson and ORMLite.
     */
    public MYTDbCollectionItem() {
    }

    /**
     * In MYTUtil.COLLECTION_DATE_FORMATTER's form, e.g. "2019-03-01T12:00:00.000+1300".
     */
    @JsonProperty("updated_at")
    private void setUpdatedAt(String updatedAt) {
        // Jackson calls this rather than writing mUpdatedAt directly, because the JSON holds a
        // formatted time that must become a long.
        mUpdatedAt = MYTUtil.parseCollectionTime(updatedAt);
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

    public void setName(String name) {
        mName = name;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getWebsite() {
        return mWebsite;
    }

    public String getFacebookUrl() {
        return mFacebookUrl;
    }

    public String getTwitterUrl() {
        return mTwitterUrl;
    }

    public double getLatitude() {
        // Unboxes mLatitude, so it throws NullPointerException for an item without a location;
        // check hasLocation first.
        return mLatitude;
    }

    public double getLongitude() {
        // Same as getLatitude: call only when hasLocation is true.
        return mLongitude;
    }

    public List<MYTDbMediaObject> getMediaObjects() {
        // The live list, not a copy, so changes made by the caller show in the item.
        return mMediaObjects;
    }

    public List<MYTDbPotentialAction> getPotentialActions() {
        return mPotentialActions;
    }

    public boolean hasAddress() {
        // TextUtils.isEmpty treats null and "" alike, so an absent field and an empty string both
        // give false; the same holds for the checks below.
        return !TextUtils.isEmpty(mAddress);
    }

    public boolean hasDescription() {
        return !TextUtils.isEmpty(mDescription);
    }

    public boolean hasEmail() {
        return !TextUtils.isEmpty(mEmail);
    }

    public boolean hasPhone() {
        return !TextUtils.isEmpty(mPhone);
    }

    public boolean hasWebsite() {
        return !TextUtils.isEmpty(mWebsite);
    }

    public boolean hasFacebook() {
        return !TextUtils.isEmpty(mFacebookUrl);
    }

    public boolean hasTwitter() {
        return !TextUtils.isEmpty(mTwitterUrl);
    }

    public boolean hasLocation() {
        // Needs both coordinates; a latitude without a longitude counts as no location.
        return mLatitude != null && mLongitude != null;
    }

    public boolean hasPotentialAction() {
        // Only as reliable as the list: on an unparcelled copy it is always empty, so this gives
        // false.
        return !mPotentialActions.isEmpty();
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors.
        return 0;
    }

    /**
     * The media objects travel with the item (for its gallery); categories and potential actions
     * don't.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor.
        dest.writeInt(mId);
        dest.writeInt(mCollectionId);
        dest.writeString(mName);
        dest.writeString(mDescription);
        dest.writeString(mAddress);
        dest.writeString(mEmail);
        dest.writeString(mPhone);
        dest.writeString(mWebsite);
        dest.writeString(mFacebookUrl);
        dest.writeString(mTwitterUrl);
        // writeValue keeps null, which writeDouble could not, so hasLocation gives the same answer
        // after unparcelling.
        dest.writeValue(mLatitude);
        dest.writeValue(mLongitude);
        dest.writeLong(mUpdatedAt);
        // Read back with MYTDbMediaObject.CREATOR; after unparcelling, mCategories and
        // mPotentialActions are the empty lists from their initialisers.
        dest.writeTypedList(mMediaObjects);
    }

    protected MYTDbCollectionItem(Parcel in) {
        mId = in.readInt();
        mCollectionId = in.readInt();
        mName = in.readString();
        mDescription = in.readString();
        mAddress = in.readString();
        mEmail = in.readString();
        mPhone = in.readString();
        mWebsite = in.readString();
        mFacebookUrl = in.readString();
        mTwitterUrl = in.readString();
        // readValue gives back null when null was written, preserving an item without a location.
        mLatitude = (Double) in.readValue(Double.class.getClassLoader());
        mLongitude = (Double) in.readValue(Double.class.getClassLoader());
        mUpdatedAt = in.readLong();
        // readTypedList needs an existing list; mMediaObjects already holds one, because field
        // initialisers run before this constructor body.
        in.readTypedList(mMediaObjects, MYTDbMediaObject.CREATOR);
    }

    /**
     * Parcelable requires this static CREATOR to rebuild items and arrays of items from a parcel.
     */
    public static final Creator<MYTDbCollectionItem> CREATOR = new Creator<MYTDbCollectionItem>() {
        @Override
        public MYTDbCollectionItem createFromParcel(Parcel source) {
            return new MYTDbCollectionItem(source);
        }

        @Override
        public MYTDbCollectionItem[] newArray(int size) {
            return new MYTDbCollectionItem[size];
        }
    };
}
