/*
 * Stores one quiz answer for a tour stop as an ORMLite row, fills it from XML through Simple XML
 * annotations, and passes it between Android components as a Parcelable. Each answer has an id, a
 * text and a correct flag, plus three optional media uploads (image, audio, animation); each
 * upload is an id and file metadata that the XML nests under an "image", "audio" or "animation"
 * element. The three path methods read the owning tour stop's version group id to find the tour
 * storage folder, so setTourStop must have been called first. Files are expected under
 * uploaded_files/<upload id>/ in that folder.
 */
package com.alsanix.android.eo.object;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.alsanix.android.util.MYTFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import nz.co.jsalibrary.android.util.JSAFileUtil;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

/**
 * strict = false lets Simple XML skip any XML elements that have no matching field, instead of
 * failing the parse.
 */
@DatabaseTable(tableName = "TOURSTOP_QUIZ_ANSWER_TABLE")
@Root(name = "quiz-answer", strict = false)
public class MYTTourStopQuizAnswer implements Serializable, Parcelable {

    /**
     * Log tag used when building a media path throws an IOException.
     */
    private static final String TAG = "MYTTourStopQuizAnswer";
    /**
     * Kept fixed so that instances written with Java serialization can still be read after the
     * class changes; mTourStop is transient and is never written.
     */
    private static final long serialVersionUID = 6855455853129252294L;

    // Table columns
    @DatabaseField(columnName = TOUR_STOP_COLUMN, foreign = true)
    private transient MYTTourStop mTourStop;

    /**
     * The foreign mTourStop field above can use TOUR_STOP_COLUMN before its declaration because it
     * is a compile-time constant.
     */
    public static final String PRIMARY_KEY_COLUMN = "primary_key";
    /**
     * Generated by ORMLite on insert and separate from mId, which comes from the XML; it is also
     * written to the parcel, so it survives a round trip.
     */
    @DatabaseField(columnName = PRIMARY_KEY_COLUMN, generatedId = true )
    public int mPrimaryKey;
    public static final String ID_COLUMN = "id";
    public static final String TOUR_STOP_COLUMN = "tour_stop";
    /**
     * Column that holds a copy of the tour stop's version group id, set in setTourStop, so the row
     * carries it without loading the foreign tour stop.
     */
    public static final String TOUR_VERSION_ID_COLUMN = "tour_stop_version_id";
    @DatabaseField(columnName = TOUR_VERSION_ID_COLUMN)
    private long mTourVersionId;
    public static final String ANSWER_COLUMN = "answer";
    public static final String CORRECT_COLUMN = "correct";

    /**
     * The only required XML element, so a quiz-answer without an id fails to parse.
     */
    @DatabaseField(columnName = ID_COLUMN)
    @Element(name = ID_COLUMN, required = true)
    private long mId;

    @DatabaseField(columnName = ANSWER_COLUMN)
    @Element(name = ANSWER_COLUMN, required = false)
    private String mAnswer;

    /**
     * Defaults to false when the XML leaves out the correct element.
     */
    @DatabaseField(columnName = CORRECT_COLUMN)
    @Element(name = CORRECT_COLUMN, required = false)
    private boolean mCorrect;

    //## Image Upload Column Names ##
    private static final String IMAGE_ID_COLUMN = "image_id";
    private static final String IMAGE_UPLOAD_CONTENT_TYPE_COLUMN = "image_upload_content_type";
    private static final String IMAGE_UPLOAD_FILE_NAME_COLUMN = "image_upload_file_name";
    private static final String IMAGE_UPLOAD_FILE_SIZE_COLUMN = "image_upload_file_size";
    private static final String IMAGE_UPLOAD_FILE_HASH_COLUMN = "image_upload_file_hash";
    private static final String IMAGE_UPLOAD_FILE_WIDTH_COLUMN = "image_upload_file_width";
    private static final String IMAGE_UPLOAD_FILE_HEIGHT_COLUMN = "image_upload_file_height";

    /**
     * An Integer rather than an int, so null means no image; the XML element is "id" inside
     * "image", the same name that the audio and animation ids use inside their own paths.
     */
    @DatabaseField(columnName = IMAGE_ID_COLUMN)
    @Element(name = ID_COLUMN, required = false)
    @Path("image")
    private Integer mImageId;

    @DatabaseField(columnName = IMAGE_UPLOAD_CONTENT_TYPE_COLUMN)
    @Element(name = "upload-content-type", required = false)
    @Path("image")
    private String mUploadContentType;

    @DatabaseField(columnName = IMAGE_UPLOAD_FILE_NAME_COLUMN)
    @Element(name = "upload-file-name", required = false)
    @Path("image")
    private String mUploadFileName;

    /**
     * The int metadata fields stay 0 when the XML omits them, so 0 cannot be told apart from "not
     * given".
     */
    @DatabaseField(columnName = IMAGE_UPLOAD_FILE_SIZE_COLUMN)
    @Element(name = "upload-file-size", required = false)
    @Path("image")
    private int mUploadFileSize;

    @DatabaseField(columnName = IMAGE_UPLOAD_FILE_HASH_COLUMN)
    @Element(name = "upload-file-hash", required = false)
    @Path("image")
    private String mUploadFileHash;

    @DatabaseField(columnName = IMAGE_UPLOAD_FILE_WIDTH_COLUMN)
    @Element(name = "upload-file-width", required = false)
    @Path("image")
    private int mUploadFileWidth;

    @DatabaseField(columnName = IMAGE_UPLOAD_FILE_HEIGHT_COLUMN)
    @Element(name = "upload-file-height", required = false)
    @Path("image")
    private int mUploadFileHeight;


    //## AUDIO COLUMN NAMES
    private static final String AUDIO_ID_COLUMN = "audio_id";
    private static final String AUDIO_UPLOAD_CONTENT_TYPE_COLUMN = "audio_upload_content_type";
    private static final String AUDIO_UPLOAD_FILE_NAME_COLUMN = "audio_upload_file_name";
    private static final String AUDIO_UPLOAD_FILE_SIZE_COLUMN = "audio_upload_file_size";
    private static final String AUDIO_UPLOAD_FILE_HASH_COLUMN = "audio_upload_file_hash";
    private static final String AUDIO_UPLOAD_FILE_WIDTH_COLUMN = "audio_upload_file_width";
    private static final String AUDIO_UPLOAD_FILE_HEIGHT_COLUMN = "audio_upload_file_height";

    /**
     * A null id here makes getUriForAudioFilePath return null.
     */
    @DatabaseField(columnName = AUDIO_ID_COLUMN)
    @Element(name = ID_COLUMN, required = false)
    @Path("audio")
    private Integer mAudioId;

    @DatabaseField(columnName = AUDIO_UPLOAD_CONTENT_TYPE_COLUMN)
    @Element(name = "upload-content-type", required = false)
    @Path("audio")
    private String mAudioUploadContentType;

    @DatabaseField(columnName = AUDIO_UPLOAD_FILE_NAME_COLUMN)
    @Element(name = "upload-file-name", required = false)
    @Path("audio")
    private String mAudioUploadFileName;

    @DatabaseField(columnName = AUDIO_UPLOAD_FILE_SIZE_COLUMN)
    @Element(name = "upload-file-size", required = false)
    @Path("audio")
    private int mAudioUploadFileSize;

    @DatabaseField(columnName = AUDIO_UPLOAD_FILE_HASH_COLUMN)
    @Element(name = "upload-file-hash", required = false)
    @Path("audio")
    private String mAudioUploadFileHash;

    @DatabaseField(columnName = AUDIO_UPLOAD_FILE_WIDTH_COLUMN)
    @Element(name = "upload-file-width", required = false)
    @Path("audio")
    private int mAudioUploadFileWidth;

    @DatabaseField(columnName = AUDIO_UPLOAD_FILE_HEIGHT_COLUMN)
    @Element(name = "upload-file-height", required = false)
    @Path("audio")
    private int mAudioUploadFileHeight;

    //## ANIMATION COLUMN NAMES
    private static final String ANIMATION_ID_COLUMN = "animation_id";
    private static final String ANIMATION_UPLOAD_CONTENT_TYPE_COLUMN = "animation_upload_content_type";
    private static final String ANIMATION_UPLOAD_FILE_NAME_COLUMN = "animation_upload_file_name";
    private static final String ANIMATION_UPLOAD_FILE_SIZE_COLUMN = "animation_upload_file_size";
    private static final String ANIMATION_UPLOAD_FILE_HASH_COLUMN = "animation_upload_file_hash";
    private static final String ANIMATION_UPLOAD_FILE_WIDTH_COLUMN = "animation_upload_file_width";
    private static final String ANIMATION_UPLOAD_FILE_HEIGHT_COLUMN = "animation_upload_file_height";

    /**
     * A null id here makes getAnimationFilePath return null.
     */
    @DatabaseField(columnName = ANIMATION_ID_COLUMN)
    @Element(name = ID_COLUMN, required = false)
    @Path("animation")
    private Integer mAnimationId;

    @DatabaseField(columnName = ANIMATION_UPLOAD_CONTENT_TYPE_COLUMN)
    @Element(name = "upload-content-type", required = false)
    @Path("animation")
    private String mAnimationUploadContentType;

    @DatabaseField(columnName = ANIMATION_UPLOAD_FILE_NAME_COLUMN)
    @Element(name = "upload-file-name", required = false)
    @Path("animation")
    private String mAnimationUploadFileName;

    @DatabaseField(columnName = ANIMATION_UPLOAD_FILE_SIZE_COLUMN)
    @Element(name = "upload-file-size", required = false)
    @Path("animation")
    private int mAnimationUploadFileSize;

    @DatabaseField(columnName = ANIMATION_UPLOAD_FILE_HASH_COLUMN)
    @Element(name = "upload-file-hash", required = false)
    @Path("animation")
    private String mAnimationUploadFileHash;

    @DatabaseField(columnName = ANIMATION_UPLOAD_FILE_WIDTH_COLUMN)
    @Element(name = "upload-file-width", required = false)
    @Path("animation")
    private int mAnimationUploadFileWidth;

    @DatabaseField(columnName = ANIMATION_UPLOAD_FILE_HEIGHT_COLUMN)
    @Element(name = "upload-file-height", required = false)
    @Path("animation")
    private int mAnimationUploadFileHeight;

    /**
     * Leaves the tour stop unset, so setTourStop must follow before any path method is used.
     */
    public MYTTourStopQuizAnswer(long id, String answer, boolean correct ) {
        mId = id;
        mAnswer = answer;
        mCorrect = correct;
    }

    /**
     * ORMLite needs the no-argument constructor to build rows, and Simple XML uses it to create
     * objects before filling the fields.
     */
    public MYTTourStopQuizAnswer( ) {
        //Empty constructor for ORMLite
    }

    public long getId() {
        return mId;
    }

    @Nullable
    public String getAnswer() {
        return mAnswer;
    }

    public boolean isCorrect() {
        return mCorrect;
    }

    @Nullable
    public Integer getImageId() {
        return mImageId;
    }

    @Nullable
    public String getUploadContentType() {
        return mUploadContentType;
    }

    @Nullable
    public String getUploadFileName() {
        return mUploadFileName;
    }

    public int getUploadFileSize() {
        return mUploadFileSize;
    }

    @Nullable
    public String getUploadFileHash() {
        return mUploadFileHash;
    }

    public int getUploadFileWidth() {
        return mUploadFileWidth;
    }

    public int getUploadFileHeight() {
        return mUploadFileHeight;
    }


    /**
     * Stores the owner and copies its version group id, so that mTourVersionId is saved with the
     * row and written to the parcel.
     */
    public void setTourStop(@NonNull MYTTourStop tourStop) {
        mTourStop = tourStop;
        mTourVersionId = tourStop.getTourVersionGroupId();
    }

    /**
     *
     * @return A String representation of the Uri for Display of an image resource that can be used with an ImageView
     */
    @Nullable
    public String getUriForImageResource() {
        // Stays null unless the image id and file name are both set and either the display file or
        // the thumbnail file exists on disk.
        String uriToReturn = null;

        if (mImageId != null && mUploadFileName != null) {
            try {
                File tourFolderFile = MYTFileUtil.getTourStorageFolder(mTourStop.getTourVersionGroupId() );
                // The lookahead splits only at the last dot, which removes the extension:
                // "photo.v2.png" becomes "photo.v2", and a name with no dot, such as "photo",
                // stays the same.
                String uploadedFileToUseForName = mUploadFileName.split("\\.(?=[^\\.]+$)")[0];
                // For "photo.png" the file looked for is uploaded_files/<image
                // id>/photo_display.jpg.
                String displayFileName = uploadedFileToUseForName + "_display.jpg";

                //Try to get display version of the image file
                String uriString = JSAFileUtil.buildPath(tourFolderFile.getPath(), "uploaded_files", mImageId.toString(), displayFileName);
                File imageFile = new File(uriString);
                // Checking that the file exists is what decides between the display image and the
                // thumbnail fallback.
                if (imageFile.exists()) {
                    uriString = Uri.fromFile(new File(JSAFileUtil.buildPath(tourFolderFile.getPath(), "uploaded_files", mImageId.toString(), displayFileName))).toString();
                    uriToReturn = Uri.decode(uriString);
                } else {
                    //If we can't find it build the thumbnail uri
                    String thumbFileName = uploadedFileToUseForName + "_thumb.jpg";
                    // Fallback to "photo_thumb.jpg" in the same folder; if this file is also
                    // missing, the method returns null.
                    uriString = JSAFileUtil.buildPath(tourFolderFile.getPath(), "uploaded_files", mImageId.toString(), thumbFileName);
                    imageFile = new File(uriString);
                    if (imageFile.exists()) {
                        uriToReturn = Uri.fromFile(imageFile).toString();
                    }
                }
            } catch ( IOException ex ) {
                // A storage folder that cannot be resolved is logged, and the method returns null
                // rather than throwing.
                Log.e(TAG, "getUriForImageResource: " , ex);
            }
        }

        return uriToReturn;
    }

    @Nullable
    public String getUriForAudioFilePath() {
        // Unlike the image method, this returns a plain file system path and does not check that
        // the file exists.
        String uriToReturn = null;
        if (mAudioId != null && mAudioUploadFileName != null) {
            try {
                File tourFolderFile = MYTFileUtil.getTourStorageFolder(mTourStop.getTourVersionGroupId());
                uriToReturn = JSAFileUtil.buildPath(tourFolderFile.getPath(), "uploaded_files", mAudioId.toString(), mAudioUploadFileName);
            } catch ( IOException ex ) {
                Log.e(TAG, "getUriForAudioFilePath: " , ex);
            }
        }
        return uriToReturn;
    }

    @Nullable
    public String getAnimationFilePath() {
        String filePath = null;
        // Needs both the animation id and the file name; if either is null, the method returns
        // null without touching storage.
        if (mAnimationId != null && mAnimationUploadFileName != null) {
            try {
                // Throws a NullPointerException if setTourStop has not been called, because
                // mTourStop is not restored from a parcel.
                File tourFolderFile = MYTFileUtil.getTourStorageFolder(mTourStop.getTourVersionGroupId());
                filePath = JSAFileUtil.buildPath(tourFolderFile.getPath(), "uploaded_files", mAnimationId.toString(), mAnimationUploadFileName);
            } catch ( IOException ex ) {
                Log.e(TAG, "getUriForAudioFilePath: " , ex);
            }
        }
        return filePath;
    }



    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the read order: the Parcel constructor must read the fields in
        // exactly this sequence, so a new field has to be added at the same position in both.
        dest.writeInt(this.mPrimaryKey);
        dest.writeLong(this.mTourVersionId);
        dest.writeLong(this.mId);
        dest.writeString(this.mAnswer);
        // Parcel has no boolean writer here, so true is written as 1 and false as 0.
        dest.writeByte(this.mCorrect ? (byte) 1 : (byte) 0);
        // writeValue keeps a null media id as null, whereas writeInt could not represent it.
        dest.writeValue(this.mImageId);
        dest.writeString(this.mUploadContentType);
        dest.writeString(this.mUploadFileName);
        dest.writeInt(this.mUploadFileSize);
        dest.writeString(this.mUploadFileHash);
        dest.writeInt(this.mUploadFileWidth);
        dest.writeInt(this.mUploadFileHeight);
        dest.writeValue(this.mAudioId);
        dest.writeString(this.mAudioUploadContentType);
        dest.writeString(this.mAudioUploadFileName);
        dest.writeInt(this.mAudioUploadFileSize);
        dest.writeString(this.mAudioUploadFileHash);
        dest.writeInt(this.mAudioUploadFileWidth);
        dest.writeInt(this.mAudioUploadFileHeight);
        dest.writeValue(this.mAnimationId);
        dest.writeString(this.mAnimationUploadContentType);
        dest.writeString(this.mAnimationUploadFileName);
        dest.writeInt(this.mAnimationUploadFileSize);
        dest.writeString(this.mAnimationUploadFileHash);
        dest.writeInt(this.mAnimationUploadFileWidth);
        dest.writeInt(this.mAnimationUploadFileHeight);
    }

    /**
     * mTourStop is not in the parcel, so an unparcelled answer has a null tour stop until
     * setTourStop is called again.
     */
    protected MYTTourStopQuizAnswer(Parcel in) {
        this.mPrimaryKey = in.readInt();
        this.mTourVersionId = in.readLong();
        this.mId = in.readLong();
        this.mAnswer = in.readString();
        // Any nonzero byte reads back as true, matching the 1/0 encoding in writeToParcel.
        this.mCorrect = in.readByte() != 0;
        // readValue needs a class loader to rebuild the boxed Integer; a null that was written
        // comes back as null.
        this.mImageId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mUploadContentType = in.readString();
        this.mUploadFileName = in.readString();
        this.mUploadFileSize = in.readInt();
        this.mUploadFileHash = in.readString();
        this.mUploadFileWidth = in.readInt();
        this.mUploadFileHeight = in.readInt();
        this.mAudioId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mAudioUploadContentType = in.readString();
        this.mAudioUploadFileName = in.readString();
        this.mAudioUploadFileSize = in.readInt();
        this.mAudioUploadFileHash = in.readString();
        this.mAudioUploadFileWidth = in.readInt();
        this.mAudioUploadFileHeight = in.readInt();
        this.mAnimationId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mAnimationUploadContentType = in.readString();
        this.mAnimationUploadFileName = in.readString();
        this.mAnimationUploadFileSize = in.readInt();
        this.mAnimationUploadFileHash = in.readString();
        this.mAnimationUploadFileWidth = in.readInt();
        this.mAnimationUploadFileHeight = in.readInt();
    }

    /**
     * The Android framework looks up this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Creator<MYTTourStopQuizAnswer> CREATOR = new Creator<MYTTourStopQuizAnswer>() {
        @Override
        public MYTTourStopQuizAnswer createFromParcel(Parcel source) {
            // Hands off to the protected constructor, which reads the fields in the order
            // writeToParcel wrote them.
            return new MYTTourStopQuizAnswer(source);
        }

        @Override
        public MYTTourStopQuizAnswer[] newArray(int size) {
            // Used by the framework when it unparcels arrays of answers; the slots start out null.
            return new MYTTourStopQuizAnswer[size];
        }
    };
}
