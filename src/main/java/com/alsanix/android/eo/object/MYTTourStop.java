/*
 * Models one tour stop that simple-xml fills from a point element and ORMLite stores as a
 * TOURSTOP_TABLE row. Values the XML lacks, such as the tour ids and the parent stop link, are set
 * afterwards through setTour, setTourVersionGroupId and setParentStop. Attachments and sub-stops
 * are not held in fields; they are queried by the stop's mId on every call. Quiz answers are
 * cached in mQuizAnswers once read. File paths are built under the tour folder keyed by
 * mTourVersionGroupId, so that value must be set before any path is asked for. As a Parcelable the
 * stop travels without its answer list and with its parent reduced to an id.
 */
package com.alsanix.android.eo.object;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.ui.tourstop.MYTTourStopAudioTrack;
import com.alsanix.android.util.MYTFileUtil;
import com.alsanix.android.util.MYTRaygunUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A stop (point) of a downloaded tour, read from the package's point XML files and stored by
 * ORMLite. Its attachments, quiz answers and sub-stops are rows of their own tables.
 */
@DatabaseTable(tableName = "TOURSTOP_TABLE")
@Root(name = "point", strict = false)
public class MYTTourStop implements Parcelable, Comparable<MYTTourStop>, MYTTourStopAudioTrack {

    /**
     * Format of every date in the package's XML files.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    /**
     * Column names used when filtering and sorting stops. The parent_stop column holds the parent
     * row's id, which is how ORMLite stores a foreign field.
     */
    public static final String ID_COLUMN = "id";
    public static final String TOUR_ID_COLUMN = "tour_id";
    public static final String POSITION_COLUMN = "position";
    public static final String PARENT_STOP_COLUMN = "parent_stop";

    /**
     * How a stop is shown: its key is stored in the point_type column.
     */
    public enum PointType {
        STOP("stop"),
        PANORAMA("panorama"),
        QUIZ_QUESTION("quiz_question"),
        QUIZ_SCORE("quiz_score");

        private final String mKey;

        PointType(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }

    /**
     * Whether a quiz's answers are words or pictures.
     */
    public enum QuizType {
        TEXT("text"),
        IMAGE("image");

        private final String mKey;

        QuizType(String key) {
            mKey = key;
        }
    }

    /**
     * Primary key, and the value every child table matches on: attachments through point_id,
     * answers through their tour stop column, and sub-stops through parent_stop.
     */
    @DatabaseField(columnName = ID_COLUMN, id = true)
    @Element(name = "id")
    private int mId;

    @DatabaseField(columnName = "version_group_id")
    @Element(name = "version-group-id", required = false)
    private int mVersionGroupId;

    /**
     * The tour's mID, not its primary key, so that deletes and resets can filter on it.
     */
    @DatabaseField(columnName = TOUR_ID_COLUMN)
    private int mTourId;

    /**
     * Keys the tour's storage folder used by getFilePath. It has no XML element, so it stays 0
     * until setTour or setTourVersionGroupId sets it.
     */
    @DatabaseField(columnName = "tour_version_group_id")
    private int mTourVersionGroupId;

    /**
     * Kept as the raw key. getPointType maps it to the enum and gives null for a missing or
     * unknown key.
     */
    @DatabaseField(columnName = "point_type")
    @Element(name = "point-type", required = false)
    private String mPointType;

    /**
     * Sort key for compareTo and for the sub-stop query; 0 when the element is absent.
     */
    @DatabaseField(columnName = POSITION_COLUMN)
    @Element(name = "position", required = false)
    private int mPosition;

    @DatabaseField(columnName = "name")
    @Element(name = "name", required = false)
    private String mName;

    @DatabaseField(columnName = "subtitle")
    @Element(name = "subtitle", required = false)
    private String mSubtitle;

    @DatabaseField(columnName = "directions")
    @Element(name = "directions", required = false)
    private String mDirections;

    @DatabaseField(columnName = "description")
    @Element(name = "description", required = false)
    private String mDescription;

    @DatabaseField(columnName = "additional_sections_label")
    @Element(name = "additional-sections-label", required = false)
    private String mAdditionalSectionsLabel;

    @DatabaseField(columnName = "audio_transcript")
    @Element(name = "audio-transcript", required = false)
    private String mAudioTranscript;

    /**
     * Latitude and longitude stay 0.0 when their elements are absent, because the primitives are
     * then left untouched.
     */
    @DatabaseField(columnName = "latitude")
    @Element(name = "latitude", required = false)
    private double mLatitude;

    @DatabaseField(columnName = "longitude")
    @Element(name = "longitude", required = false)
    private double mLongitude;

    /**
     * The radius in metres of the stop's geofence.
     */
    @DatabaseField(columnName = "radius")
    @Element(name = "radius", required = false)
    private Integer mRadius;

    /**
     * The parent's id as given in the XML, null for a top-level stop. hasParentStop reads this
     * field, while isSubStop reads mParentStop, so the two can disagree until setParentStop is
     * called.
     */
    @DatabaseField(columnName = "parent_id")
    @Element(name = "parent-id", required = false)
    private Integer mParentStopId;

    /**
     * Foreign reference saved as the parent's id in parent_stop. getSubStops finds children
     * through this column, so a child is only found once it has been linked and its row saved.
     */
    @DatabaseField(columnName = PARENT_STOP_COLUMN, foreign = true)
    private MYTTourStop mParentStop;

    @DatabaseField(columnName = "parent_version_group_id")
    private Integer mParentStopVersionGroupId;

    // Quiz
    @DatabaseField(columnName = "quiz_type")
    @Element(name = "quiz-type", required = false)
    private String mQuizType;

    /**
     * 0 when the element is absent.
     */
    @DatabaseField(columnName = "quiz_max_attempts")
    @Element(name = "quiz-max-attempts", required = false)
    private int mQuizMaxAttempts;

    @DatabaseField(columnName = "quiz_match_text")
    @Element(name = "quiz-match-text", required = false)
    private String mQuizMatchText;

    @DatabaseField(columnName = "quiz_icon")
    @Element(name = "quiz-icon", required = false)
    private String mQuizIcon;

    /**
     * Null until the quiz is decided.
     */
    @DatabaseField(columnName = "quiz_correct")
    private Boolean mQuizCorrect;

    /**
     * The answer ids the user picked, in order, joined with commas.
     */
    @DatabaseField(columnName = "quiz_users_selected_answers")
    private String mQuizUsersSelectedAnswers;

    /**
     * Filled by the XML parser; stored as rows of the quiz answer table.
     */
    @ElementList(name = "quiz-answers", entry = "quiz-answer", required = false)
    private List<MYTTourStopQuizAnswer> mQuizAnswers;

    public MYTTourStop() {
        // used by ORMLite and simple-xml
    }

    public int getId() {
        return mId;
    }

    public int getVersionGroupId() {
        return mVersionGroupId;
    }

    public int getTourVersionGroupId() {
        return mTourVersionGroupId;
    }

    public void setTourVersionGroupId(int tourVersionGroupId) {
        mTourVersionGroupId = tourVersionGroupId;
    }

    /**
     * tour must be non-null, since both its mID and its version group are read from it in one
     * call.
     */
    public void setTour(MYTTour tour) {
        mTourId = tour.mID;
        mTourVersionGroupId = tour.mVersionGroupID;
    }

    public void setTourId(int tourId) {
        mTourId = tourId;
    }

    /**
     * Scans the keys in declaration order. A null mPointType matches none, because the enum key is
     * the receiver of equals.
     */
    @Nullable
    public PointType getPointType() {
        for (PointType type : PointType.values()) {
            if (type.getKey().equals(mPointType)) {
                return type;
            }
        }
        return null;
    }

    public int getPosition() {
        return mPosition;
    }

    public String getName() {
        return mName;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public boolean hasSubtitle() {
        return !TextUtils.isEmpty(mSubtitle);
    }

    public String getDirections() {
        return mDirections;
    }

    public boolean hasDirections() {
        return !TextUtils.isEmpty(mDirections);
    }

    public String getPointDescription() {
        return mDescription;
    }

    public boolean hasDescription() {
        return !TextUtils.isEmpty(mDescription);
    }

    public String getAdditionalSectionsLabel() {
        return mAdditionalSectionsLabel;
    }

    public String getAudioTranscript() {
        return mAudioTranscript;
    }

    public boolean hasAudioTranscript() {
        return !TextUtils.isEmpty(mAudioTranscript);
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    @Nullable
    public Integer getRadius() {
        return mRadius;
    }

    // Sub-stops

    public boolean hasParentStop() {
        return mParentStopId != null;
    }

    /**
     * Unboxes mParentStopId, so call this only after hasParentStop returns true; a null id throws
     * NullPointerException.
     */
    public int getParentStopId() {
        return mParentStopId;
    }

    /**
     * parentStop must be non-null. Its version group is copied alongside the reference.
     */
    public void setParentStop(MYTTourStop parentStop) {
        mParentStop = parentStop;
        mParentStopVersionGroupId = parentStop.getVersionGroupId();
    }

    @Nullable
    public Integer getParentStopVersionGroupId() {
        return mParentStopVersionGroupId;
    }

    public boolean isSubStop() {
        return mParentStop != null;
    }

    @NonNull
    public List<MYTTourStop> getSubStops() {
        // Runs a new query on every call, ordered by position ascending. A database error is
        // reported through MYTRaygunUtil and yields an empty list, the same result as having no
        // sub-stops.
        try {
            return MYTApplication.getDbHelper().getTable(MYTTourStop.class).queryBuilder()
                    .orderBy(POSITION_COLUMN, true)
                    .where().eq(PARENT_STOP_COLUMN, mId)
                    .query();
        } catch (SQLException e) {
            MYTRaygunUtil.sendException(e);
            return new ArrayList<>();
        }
    }

    public boolean hasSubStops() {
        // Runs the full sub-stop query just to test for emptiness.
        return !getSubStops().isEmpty();
    }

    // Attachments and their files

    @NonNull
    private List<MYTTourStopAttachment> getAttachments() {
        try {
            // Attachments whose point_id equals this stop's mId, ordered by their own position. A
            // database error is reported and gives an empty list.
            return MYTApplication.getDbHelper().getTable(MYTTourStopAttachment.class).queryBuilder()
                    .orderBy(MYTTourStopAttachment.POSITION_COLUMN, true)
                    .where().eq(MYTTourStopAttachment.POINT_ID_COLUMN, mId)
                    .query();
        } catch (SQLException e) {
            MYTRaygunUtil.sendException(e);
            return new ArrayList<>();
        }
    }

    /**
     * The images and videos shown in the stop's image list, in order.
     */
    @NonNull
    public List<MYTTourStopAttachment> getTourStopImages() {
        List<MYTTourStopAttachment> images = new ArrayList<>();
        // Keeps everything that is not audio, so local and YouTube videos appear alongside images.
        // Each call queries again.
        for (MYTTourStopAttachment attachment : getAttachments()) {
            if (!attachment.isAudio()) {
                images.add(attachment);
            }
        }
        return images;
    }

    /**
     * As an audio track, the stop plays its audio attachment, which it must have.
     */
    @Override
    public String getAudioFilePath() {
        return getFilePath(getTourStopAudio());
    }

    @Override
    public MYTTourStopAttachment getAudioAttachment() {
        return getTourStopAudio();
    }

    @Override
    public MYTTourStop getTourStop() {
        return this;
    }

    @Nullable
    public MYTTourStopAttachment getTourStopAudio() {
        // Returns the first audio attachment in position order, so when several exist only the
        // lowest position is used; null when there is none.
        for (MYTTourStopAttachment attachment : getAttachments()) {
            if (attachment.isAudio()) {
                return attachment;
            }
        }
        return null;
    }

    /**
     * The attachment's file, <tour folder>/attachments/<attachment id>/<file name>, or null when
     * the tours folder can't be made.
     */
    @Nullable
    public String getFilePath(MYTTourStopAttachment attachment) {
        // For attachment id 42 named a.mp3 this passes attachments/42/a.mp3, which the private
        // overload resolves under the tour folder.
        return getFilePath("attachments" + File.separator + attachment.getAttachmentId() + File.separator + attachment.getFilename());
    }

    @Nullable
    private String getFilePath(String filename) {
        // The folder comes from MYTFileUtil, keyed by mTourVersionGroupId. An IOException from it
        // is reported and turns into null.
        try {
            return new File(MYTFileUtil.getTourStorageFolder(mTourVersionGroupId), filename).getPath();
        } catch (IOException e) {
            MYTRaygunUtil.sendException(e);
            return null;
        }
    }

    public String getAbsoluteFilePath(MYTTourStopAttachment attachment) {
        // File.getAbsolutePath leaves an absolute path unchanged and resolves a relative one
        // against the working directory.
        return new File(getFilePath(attachment)).getAbsolutePath();
    }

    /**
     * The attachment's file as a URI that Universal Image Loader reads.
     */
    public String getFilePathUIL(MYTTourStopAttachment attachment) {
        return "file://" + getFilePath(attachment);
    }

    @Nullable
    public String getQuizIconFilePath() {
        return TextUtils.isEmpty(mQuizIcon) ? null : "file://" + getFilePath(mQuizIcon);
    }

    // Quiz

    @Nullable
    public QuizType getQuizType() {
        // Reads the enum's private key directly, which the enclosing class is allowed to do.
        // Returns null for a missing or unknown quiz type.
        for (QuizType type : QuizType.values()) {
            if (type.mKey.equals(mQuizType)) {
                return type;
            }
        }
        return null;
    }

    /**
     * The stop's quiz, or null when the stop has no quiz type.
     */
    @Nullable
    public MYTTourStopQuiz getQuiz() {
        // Builds a new MYTTourStopQuiz on each call. A recognised quiz type is the only test for
        // whether the stop has a quiz.
        return getQuizType() == null ? null : new MYTTourStopQuiz(this);
    }

    public int getQuizMaxAttempts() {
        return mQuizMaxAttempts;
    }

    public String getQuizMatchText() {
        return mQuizMatchText;
    }

    /**
     * The parsed answers, or for a stored stop the answers stored for it.
     */
    @NonNull
    public List<MYTTourStopQuizAnswer> getQuizAnswers() {
        // The list is null when the stop came from the database or a Parcel, or when the XML had
        // no quiz-answers element. In that case the first call loads the stored answers and caches
        // them.
        if (mQuizAnswers == null) {
            try {
                mQuizAnswers = MYTApplication.getDbHelper().getTable(MYTTourStopQuizAnswer.class)
                        .queryForEq(MYTTourStopQuizAnswer.TOUR_STOP_COLUMN, mId);
                // Gives each loaded answer this same stop instance.
                for (MYTTourStopQuizAnswer answer : mQuizAnswers) {
                    answer.setTourStop(this);
                }
            } catch (SQLException e) {
                MYTRaygunUtil.sendException(e);
                // The failure is not cached; mQuizAnswers stays null, so the next call queries
                // again.
                return new ArrayList<>();
            }
        }
        return mQuizAnswers;
    }

    public void addQuizUserAnswer(long answerId) {
        // Appends in memory only; nothing is saved here. Starting from null or empty, adding 12
        // and then 7 gives "12,7".
        mQuizUsersSelectedAnswers = TextUtils.isEmpty(mQuizUsersSelectedAnswers)
                ? String.valueOf(answerId) : mQuizUsersSelectedAnswers + "," + answerId;
    }

    public String getSelectedAnswerIdsConcat() {
        return mQuizUsersSelectedAnswers;
    }

    @NonNull
    public List<Long> getSelectedAnswerIds() {
        List<Long> ids = new ArrayList<>();
        // Reverses addQuizUserAnswer: "12,7" gives [12, 7], and null or empty gives an empty list.
        // A piece that is not a number throws NumberFormatException.
        if (!TextUtils.isEmpty(mQuizUsersSelectedAnswers)) {
            for (String id : mQuizUsersSelectedAnswers.split(",")) {
                ids.add(Long.valueOf(id));
            }
        }
        return ids;
    }

    @Nullable
    public Boolean quizAnsweredCorrectly() {
        return mQuizCorrect;
    }

    @Override
    public int compareTo(@NonNull MYTTourStop other) {
        // Ascending by position. Positions 3 and 5 give -1, 5 and 3 give 1, and equal positions
        // give 0.
        return mPosition < other.mPosition ? -1 : (mPosition == other.mPosition ? 0 : 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor. The parent stop travels as its id only, and
        // the answers are read again from the database.
        dest.writeInt(mId);
        dest.writeInt(mVersionGroupId);
        dest.writeInt(mTourId);
        dest.writeInt(mTourVersionGroupId);
        dest.writeString(mPointType);
        dest.writeInt(mPosition);
        dest.writeString(mName);
        dest.writeString(mSubtitle);
        dest.writeString(mDirections);
        dest.writeString(mDescription);
        dest.writeString(mAdditionalSectionsLabel);
        dest.writeString(mAudioTranscript);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        // writeValue keeps null for the boxed Integer and Boolean fields, which writeInt could
        // not; the constructor casts them back from readValue.
        dest.writeValue(mRadius);
        dest.writeValue(mParentStopId);
        dest.writeValue(mParentStop == null ? null : mParentStop.mId);
        dest.writeValue(mParentStopVersionGroupId);
        dest.writeString(mQuizType);
        dest.writeInt(mQuizMaxAttempts);
        dest.writeString(mQuizMatchText);
        dest.writeString(mQuizIcon);
        dest.writeValue(mQuizCorrect);
        dest.writeString(mQuizUsersSelectedAnswers);
    }

    protected MYTTourStop(Parcel in) {
        mId = in.readInt();
        mVersionGroupId = in.readInt();
        mTourId = in.readInt();
        mTourVersionGroupId = in.readInt();
        mPointType = in.readString();
        mPosition = in.readInt();
        mName = in.readString();
        mSubtitle = in.readString();
        mDirections = in.readString();
        mDescription = in.readString();
        mAdditionalSectionsLabel = in.readString();
        mAudioTranscript = in.readString();
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mRadius = (Integer) in.readValue(Integer.class.getClassLoader());
        mParentStopId = (Integer) in.readValue(Integer.class.getClassLoader());
        // The parent comes back as a bare stop holding only its mId. isSubStop still returns true,
        // but the parent's other fields are defaults.
        Integer parentStopKey = (Integer) in.readValue(Integer.class.getClassLoader());
        if (parentStopKey != null) {
            mParentStop = new MYTTourStop();
            mParentStop.mId = parentStopKey;
        }
        mParentStopVersionGroupId = (Integer) in.readValue(Integer.class.getClassLoader());
        mQuizType = in.readString();
        mQuizMaxAttempts = in.readInt();
        mQuizMatchText = in.readString();
        mQuizIcon = in.readString();
        mQuizCorrect = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mQuizUsersSelectedAnswers = in.readString();
    }

    /**
     * Lets Android rebuild stops, or arrays of them, from a Parcel through the protected
     * constructor.
     */
    public static final Creator<MYTTourStop> CREATOR = new Creator<MYTTourStop>() {
        @Override
        public MYTTourStop createFromParcel(Parcel source) {
            return new MYTTourStop(source);
        }

        @Override
        public MYTTourStop[] newArray(int size) {
            return new MYTTourStop[size];
        }
    };
}
