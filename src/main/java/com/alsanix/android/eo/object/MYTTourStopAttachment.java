/*
 * Models one attachment of a tour stop. simple-xml fills it from an attachment element, ORMLite
 * stores it as a row keyed by its id, and its point-id links it to the stop whose mId matches. The
 * type string decides how it is treated through the image, audio and video checks. MYTTourStop
 * builds its file path from the attachment id and file name. Width, height and audio duration are
 * only stored, never parsed, while the attribution flag is neither stored nor parsed and lives
 * only in memory and in a Parcel.
 */
package com.alsanix.android.eo.object;

import android.os.Parcel;
import android.os.Parcelable;

import com.alsanix.android.data.MYTPagerImage;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * An image, audio track or video of a tour stop, read from the package's attachment XML files.
 * Its file lies in the downloaded tour's folder under its file name.
 */
@DatabaseTable(tableName = "TOURSTOP_ATTACHMENT_TABLE")
@Root(name = "attachment", strict = false)
public class MYTTourStopAttachment implements MYTPagerImage, Parcelable {

    /**
     * Column names MYTTourStop filters and sorts on when it loads a stop's attachments.
     */
    public static final String POINT_ID_COLUMN = "point_id";
    public static final String POSITION_COLUMN = "position";

    /**
     * Compared exactly with mType. A type matching none of these makes isImage, isAudio,
     * isLocalVideo, isYoutubeVideo and isVideo all return false.
     */
    private static final String TYPE_IMAGE = "image";
    private static final String TYPE_AUDIO = "audio";
    private static final String TYPE_VIDEO = "video";
    private static final String TYPE_YOUTUBE = "youtube";

    /**
     * Also names the folder, attachments/<id>, that holds the file.
     */
    @DatabaseField(columnName = "id", id = true)
    @Element(name = "id")
    private int mAttachmentId;

    /**
     * Equals the owning stop's mId; MYTTourStop queries this column.
     */
    @DatabaseField(columnName = POINT_ID_COLUMN)
    @Element(name = "point-id")
    private int mTourStopId;

    /**
     * One of image, audio, video (a file in the package) or youtube.
     */
    @DatabaseField(columnName = "type")
    @Element(name = "type")
    private String mType;

    /**
     * Order among the stop's attachments; 0 when the element is absent.
     */
    @DatabaseField(columnName = POSITION_COLUMN)
    @Element(name = "position", required = false)
    private int mPosition;

    @DatabaseField(columnName = "filename")
    @Element(name = "filename", required = false)
    private String mFilename;

    @DatabaseField(columnName = "caption")
    @Element(name = "caption", required = false)
    private String mCaption;

    @DatabaseField(columnName = "image_attributes")
    @Element(name = "image-attributes", required = false)
    private String mImageAttributes;

    @DatabaseField(columnName = "image_description")
    @Element(name = "image-description", required = false)
    private String mImageDescription;

    /**
     * The image's address on the web, shared instead of the file.
     */
    @DatabaseField(columnName = "image_url")
    @Element(name = "image-url", required = false)
    private String mImageUrl;

    @DatabaseField(columnName = "youtube_id")
    @Element(name = "youtube-id", required = false)
    private String mYouTubeId;

    /**
     * Second of the stop's audio at which a slideshow shows this image; null when not synced.
     */
    @DatabaseField(columnName = "slideshow_sync_start_time")
    @Element(name = "slideshow-sync-start-time", required = false)
    private Integer mSlideshowSyncStartTime;

    // Read from the file when the package is imported.
    @DatabaseField(columnName = "width")
    private int mWidth;

    @DatabaseField(columnName = "height")
    private int mHeight;

    @DatabaseField(columnName = "audio_duration")
    private int mAudioDuration;

    /**
     * Has no database or XML annotation, so it is false after every load and parse. It is kept
     * only through setShouldShowAttribution and a Parcel.
     */
    private boolean mShouldShowAttribution;

    public MYTTourStopAttachment() {
        // used by ORMLite and simple-xml
    }

    public int getAttachmentId() {
        return mAttachmentId;
    }

    public int getTourStopId() {
        return mTourStopId;
    }

    public void setTourStop(MYTTourStop tourStop) {
        // A null stop leaves the current id unchanged.
        if (tourStop != null) {
            mTourStopId = tourStop.getId();
        }
    }

    public boolean isImage() {
        return TYPE_IMAGE.equals(mType);
    }

    public boolean isAudio() {
        return TYPE_AUDIO.equals(mType);
    }

    public boolean isLocalVideo() {
        return TYPE_VIDEO.equals(mType);
    }

    public boolean isYoutubeVideo() {
        return TYPE_YOUTUBE.equals(mType);
    }

    /**
     * Counts both local and YouTube videos for the MYTPagerImage interface.
     */
    @Override
    public boolean isVideo() {
        return isLocalVideo() || isYoutubeVideo();
    }

    public String getFilename() {
        return mFilename;
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

    public String getCaption() {
        return mCaption;
    }

    public String getImageAttributes() {
        return mImageAttributes;
    }

    public String getImageDescription() {
        return mImageDescription;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getYouTubeId() {
        return mYouTubeId;
    }

    public Integer getSlideshowSyncStartTime() {
        return mSlideshowSyncStartTime;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public int getAudioDuration() {
        return mAudioDuration;
    }

    public void setAudioDuration(int durationMillis) {
        mAudioDuration = durationMillis;
    }

    public boolean shouldShowAttribution() {
        return mShouldShowAttribution;
    }

    public void setShouldShowAttribution(boolean show) {
        mShouldShowAttribution = show;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor.
        dest.writeInt(mAttachmentId);
        dest.writeInt(mTourStopId);
        dest.writeString(mType);
        dest.writeInt(mPosition);
        dest.writeString(mFilename);
        dest.writeString(mCaption);
        dest.writeString(mImageAttributes);
        dest.writeString(mImageDescription);
        dest.writeString(mImageUrl);
        dest.writeString(mYouTubeId);
        // writeValue keeps a null sync time distinct from 0.
        dest.writeValue(mSlideshowSyncStartTime);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeInt(mAudioDuration);
        dest.writeByte(mShouldShowAttribution ? (byte) 1 : (byte) 0);
    }

    protected MYTTourStopAttachment(Parcel in) {
        mAttachmentId = in.readInt();
        mTourStopId = in.readInt();
        mType = in.readString();
        mPosition = in.readInt();
        mFilename = in.readString();
        mCaption = in.readString();
        mImageAttributes = in.readString();
        mImageDescription = in.readString();
        mImageUrl = in.readString();
        mYouTubeId = in.readString();
        mSlideshowSyncStartTime = (Integer) in.readValue(Integer.class.getClassLoader());
        mWidth = in.readInt();
        mHeight = in.readInt();
        mAudioDuration = in.readInt();
        // Any non-zero byte reads as true, matching the 1 or 0 that writeToParcel writes.
        mShouldShowAttribution = in.readByte() != 0;
    }

    /**
     * Lets Android rebuild attachments, or arrays of them, from a Parcel through the protected
     * constructor.
     */
    public static final Creator<MYTTourStopAttachment> CREATOR = new Creator<MYTTourStopAttachment>() {
        @Override
        public MYTTourStopAttachment createFromParcel(Parcel source) {
            return new MYTTourStopAttachment(source);
        }

        @Override
        public MYTTourStopAttachment[] newArray(int size) {
            return new MYTTourStopAttachment[size];
        }
    };
}
