/*
 * Models a tour or a group of tours, which Jackson reads from the app data JSON and ORMLite stores
 * in TOUR_TABLE. simple-xml later fills the map and keypad settings from a downloaded package's
 * tour.xml. A group's sub-tours reach it in two ways: Jackson passes them to setRelatedSubTours,
 * which links each child back, while ORMLite loads them from rows whose parent_tour points here.
 * Stops and polylines are not held as fields; they are queried by mID on every call. The Parcel
 * form writes the whole subtree recursively, but it leaves out the progress flags and the parent
 * link.
 */
package com.alsanix.android.eo.object;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.util.MYTRaygunUtil;
import com.alsanix.android.util.MYTTourUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A tour, or a group (folder) of tours. Read from the app data JSON, stored by ORMLite, and
 * partly updated from the tour.xml file of a downloaded package. Leaf tours are identified by
 * their version group; the download, stops and files all hang off it.
 */
@DatabaseTable(tableName = "TOUR_TABLE")
@Root(name = "tour", strict = false)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MYTTour implements Parcelable, Comparable<MYTTour> {

    /**
     * Used both as the field's column and as the sort order of the sub-tour collection, so
     * sub-tours load sorted by position.
     */
    public static final String POSITION_COLUMN = "position";
    public static final String PARENT_TOUR_COLUMN = "parent_tour";

    /**
     * Generated on insert and hidden from JSON, so it differs from mID; the same mID may appear in
     * more than one row.
     */
    @DatabaseField(columnName = "primary_key", generatedId = true)
    @JsonIgnore
    public int mPrimaryKey;

    /**
     * The key that polylines and stops are stored and queried under.
     */
    @DatabaseField(columnName = "id")
    @JsonProperty("id")
    public int mID;

    @DatabaseField(columnName = "version_group_id")
    @JsonProperty("version_group_id")
    public int mVersionGroupID;

    @DatabaseField(columnName = "is_group")
    @JsonProperty("group")
    public boolean mIsGroup;

    @DatabaseField(columnName = POSITION_COLUMN)
    @JsonProperty("position")
    public int mPosition;

    @DatabaseField(columnName = "name")
    @JsonProperty("name")
    public String mName;

    @DatabaseField(columnName = "description")
    @JsonProperty("description")
    public String mDescription;

    @DatabaseField(columnName = "tour_type")
    @JsonProperty("tour_type")
    public String mTourType;

    /**
     * Filled from the JSON "version" key; comparing it with mCurrentVersion shows whether a newer
     * package exists.
     */
    @DatabaseField(columnName = "latest_version")
    @JsonProperty("version")
    public int mLatestVersion;

    /**
     * The version that is downloaded; 0 when none is.
     */
    @DatabaseField(columnName = "current_version")
    @JsonIgnore
    public int mCurrentVersion;

    /**
     * Size of the latest package in bytes.
     */
    @DatabaseField(columnName = "size")
    @JsonProperty("size")
    public long mSize;

    @DatabaseField(columnName = "current_size")
    @JsonIgnore
    public long mCurrentSize;

    @DatabaseField(columnName = "downloaded")
    @JsonIgnore
    public boolean mDownloaded;

    @DatabaseField(columnName = "used_coupons")
    @JsonIgnore
    public String mUsedCoupons;

    @DatabaseField(columnName = "latitude")
    @JsonProperty("latitude")
    public double mLatitude;

    @DatabaseField(columnName = "longitude")
    @JsonProperty("longitude")
    public double mLongitude;

    @DatabaseField(columnName = "preview_map_url")
    @JsonProperty("preview_map_url")
    public String mPreviewMapUrl;

    @DatabaseField(columnName = "audio_url")
    @JsonProperty("audio_url")
    public String mAudioUrl;

    @DatabaseField(columnName = "thumb_image_small")
    @JsonProperty("thumb_image_small")
    public String mThumbImageSmall;

    @DatabaseField(columnName = "thumb_image_large")
    @JsonProperty("thumb_image_large")
    public String mThumbImageLarge;

    @DatabaseField(columnName = "header_image_phone")
    @JsonProperty("header_image_phone")
    public String mHeaderImagePhone;

    @DatabaseField(columnName = "header_image_portrait")
    @JsonProperty("header_image_portrait")
    public String mHeaderImagePortrait;

    @DatabaseField(columnName = "header_image_landscape")
    @JsonProperty("header_image_landscape")
    public String mHeaderImageLandscape;

    // Map and keypad settings, from tour.xml once the tour is downloaded.
    @DatabaseField(columnName = "zoom_min")
    @Element(name = "zoom-min", required = false)
    @JsonIgnore
    public int mZoomMin;

    @DatabaseField(columnName = "zoom_max")
    @Element(name = "zoom-max", required = false)
    @JsonIgnore
    public int mZoomMax;

    @DatabaseField(columnName = "map_type")
    @Element(name = "map-type", required = false)
    @JsonIgnore
    public String mMapType;

    @DatabaseField(columnName = "keypad_enabled")
    @Element(name = "keypad-enabled", required = false)
    @JsonIgnore
    public boolean mKeypadEnabled;

    @DatabaseField(columnName = "keypad_num_digits")
    @Element(name = "keypad-num-digits", required = false)
    @JsonIgnore
    public int mKeypadNumDigits;

    /**
     * Extension of the downloaded map tiles, dot included, e.g. ".png"; null without tiles.
     */
    @DatabaseField(columnName = "tile_file_extension")
    @JsonIgnore
    public String mTileFileExtension;

    /**
     * The user's choices for this tour; null means no choice, so the global setting decides.
     */
    @DatabaseField(columnName = "geofences_enabled")
    @JsonIgnore
    public Boolean mGeofencesEnabled;

    @DatabaseField(columnName = "auto_play_stop_audio")
    @JsonIgnore
    public Boolean mAutoPlayStopAudio;

    /**
     * foreign = true stores the parent's generated primary key in parent_tour, and that is the
     * value the sub-tour collection matches on.
     */
    @DatabaseField(columnName = PARENT_TOUR_COLUMN, foreign = true)
    @JsonIgnore
    MYTTour mParentTour;

    /**
     * The tours of a group, ordered by position. JSON gives a list; ORMLite loads its own
     * collection from the rows whose parent_tour is this tour.
     */
    @ForeignCollectionField(eager = true, maxEagerLevel = 3, orderColumnName = POSITION_COLUMN)
    @JsonIgnore
    public Collection<MYTTour> mRelatedSubTours;

    // Progress flags: never stored, they live on the model's instance.
    private boolean mInitialisingDownload;
    private boolean mDownloading;
    private boolean mInstalling;
    private boolean mDeleting;

    public MYTTour() {
        // used by ORMLite, Jackson and simple-xml
    }

    /**
     * Jackson calls this for the "tours" key. Each child's parent is set before the list is kept,
     * so JSON-built trees carry their parent links just as ORMLite-loaded ones do.
     */
    @JsonProperty("tours")
    private void setRelatedSubTours(List<MYTTour> tours) {
        for (MYTTour tour : tours) {
            tour.mParentTour = this;
        }
        mRelatedSubTours = tours;
    }

    public boolean isGroup() {
        return mIsGroup;
    }

    public boolean isTour() {
        return !mIsGroup;
    }

    public boolean isDownloaded() {
        return mDownloaded;
    }

    @NonNull
    public List<MYTTour> getTours() {
        // Returns a new list each time, so callers may sort or edit it without touching the tour;
        // a tour without sub-tours gives an empty list.
        return mRelatedSubTours == null ? new ArrayList<MYTTour>() : new ArrayList<>(mRelatedSubTours);
    }

    public String getAudioUrl() {
        return mAudioUrl;
    }

    @NonNull
    public List<MYTPolyline> getPolylines() {
        try {
            // Queries on mID each time, not on the primary key. On SQLException the error is
            // reported and an empty list is returned, so callers see a failure the same way as
            // having no polylines.
            return MYTApplication.getDbHelper().getTable(MYTPolyline.class).queryForEq(MYTPolyline.TOUR_ID_COLUMN, mID);
        } catch (SQLException e) {
            MYTRaygunUtil.sendException(e);
            return new ArrayList<>();
        }
    }

    /**
     * The top-level stops of the downloaded tour, in order; sub-stops hang off their parents.
     */
    @NonNull
    public List<MYTTourStop> getTourStops() {
        try {
            // The isNull condition keeps out sub-stops, and the ascending sort on position gives
            // the play order.
            return MYTApplication.getDbHelper().getTable(MYTTourStop.class).queryBuilder()
                    .orderBy(MYTTourStop.POSITION_COLUMN, true)
                    .where().eq(MYTTourStop.TOUR_ID_COLUMN, mID)
                    .and().isNull(MYTTourStop.PARENT_STOP_COLUMN)
                    .query();
        } catch (SQLException e) {
            MYTRaygunUtil.sendException(e);
            return new ArrayList<>();
        }
    }

    /**
     * A partly downloaded package is on disk.
     */
    public boolean canResumeDownload() {
        try {
            // A missing file has a length of 0, so the result is false both when no zip exists and
            // when locating the file throws.
            return MYTTourUtil.latestTourZipFile(this).length() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public void deleteExistingZipFile() {
        // The result of delete is ignored; any exception, such as failing to resolve the path, is
        // only reported.
        try {
            File file = MYTTourUtil.latestTourZipFile(this);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            MYTRaygunUtil.sendException(e);
        }
    }

    public boolean isInitialisingDownload() {
        return mInitialisingDownload;
    }

    public void setInitialisingDownload(boolean initialising) {
        mInitialisingDownload = initialising;
    }

    public boolean isDownloading() {
        return mDownloading;
    }

    public void setDownloading(boolean downloading) {
        mDownloading = downloading;
    }

    public boolean isInstalling() {
        return mInstalling;
    }

    public void setInstalling(boolean installing) {
        mInstalling = installing;
    }

    public boolean isDeleting() {
        return mDeleting;
    }

    public void setDeleting(boolean deleting) {
        mDeleting = deleting;
    }

    @Override
    public int compareTo(@NonNull MYTTour other) {
        // Orders by position alone; for example, position 2 against 5 gives -1 and 5 against 5
        // gives 0, so tours with the same position count as equal.
        return mPosition < other.mPosition ? -1 : (mPosition == other.mPosition ? 0 : 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor. The parent is not written; children are
        // written with their parent link restored on reading.
        dest.writeInt(mPrimaryKey);
        // The four progress flags are not written, so a tour read back from a parcel always starts
        // with them false.
        dest.writeInt(mID);
        dest.writeInt(mVersionGroupID);
        dest.writeByte(mIsGroup ? (byte) 1 : (byte) 0);
        dest.writeInt(mPosition);
        dest.writeString(mName);
        dest.writeString(mDescription);
        dest.writeString(mTourType);
        dest.writeInt(mLatestVersion);
        dest.writeInt(mCurrentVersion);
        dest.writeLong(mSize);
        dest.writeLong(mCurrentSize);
        dest.writeByte(mDownloaded ? (byte) 1 : (byte) 0);
        dest.writeString(mUsedCoupons);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeString(mPreviewMapUrl);
        dest.writeString(mAudioUrl);
        dest.writeString(mThumbImageSmall);
        dest.writeString(mThumbImageLarge);
        dest.writeString(mHeaderImagePhone);
        dest.writeString(mHeaderImagePortrait);
        dest.writeString(mHeaderImageLandscape);
        dest.writeInt(mZoomMin);
        dest.writeInt(mZoomMax);
        dest.writeString(mMapType);
        dest.writeByte(mKeypadEnabled ? (byte) 1 : (byte) 0);
        dest.writeInt(mKeypadNumDigits);
        dest.writeString(mTileFileExtension);
        // writeValue keeps null (no user choice) apart from false; writeByte would lose the
        // difference.
        dest.writeValue(mGeofencesEnabled);
        dest.writeValue(mAutoPlayStopAudio);
        // Each child writes itself through this same method, so the whole subtree is sent. A null
        // collection is written as an empty list.
        dest.writeTypedList(getTours());
    }

    protected MYTTour(Parcel in) {
        mPrimaryKey = in.readInt();
        mID = in.readInt();
        mVersionGroupID = in.readInt();
        mIsGroup = in.readByte() != 0;
        mPosition = in.readInt();
        mName = in.readString();
        mDescription = in.readString();
        mTourType = in.readString();
        mLatestVersion = in.readInt();
        mCurrentVersion = in.readInt();
        mSize = in.readLong();
        mCurrentSize = in.readLong();
        mDownloaded = in.readByte() != 0;
        mUsedCoupons = in.readString();
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mPreviewMapUrl = in.readString();
        mAudioUrl = in.readString();
        mThumbImageSmall = in.readString();
        mThumbImageLarge = in.readString();
        mHeaderImagePhone = in.readString();
        mHeaderImagePortrait = in.readString();
        mHeaderImageLandscape = in.readString();
        mZoomMin = in.readInt();
        mZoomMax = in.readInt();
        mMapType = in.readString();
        mKeypadEnabled = in.readByte() != 0;
        mKeypadNumDigits = in.readInt();
        mTileFileExtension = in.readString();
        // readValue returns null when null was written, which restores the "no choice" state.
        mGeofencesEnabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mAutoPlayStopAudio = (Boolean) in.readValue(Boolean.class.getClassLoader());
        // CREATOR rebuilds every child recursively, and setRelatedSubTours links each back to this
        // tour; afterwards the collection is never null, while this tour's own parent stays null.
        setRelatedSubTours(in.createTypedArrayList(CREATOR));
    }

    public static final Creator<MYTTour> CREATOR = new Creator<MYTTour>() {
        @Override
        public MYTTour createFromParcel(Parcel source) {
            return new MYTTour(source);
        }

        @Override
        public MYTTour[] newArray(int size) {
            return new MYTTour[size];
        }
    };
}
