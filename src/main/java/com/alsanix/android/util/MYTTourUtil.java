/*
 * Builds the server URL for downloading a tour's package and the local zip path where that package
 * is kept, and turns section label ids into localized titles. The URL is keyed by the tour's mID,
 * but the zip name is keyed by its mVersionGroupID, so tours in one version group share one file
 * path. Label lookups go through the nested enum, which pairs each fixed id with a string
 * resource.
 */
package com.alsanix.android.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.alsanix.android.R;
import com.alsanix.android.eo.object.MYTTour;

import java.io.File;
import java.io.IOException;

import okhttp3.HttpUrl;

public class MYTTourUtil {

    /**
     * For a tour whose mID is 42, the result is the base URL followed by
     * /api/v2/tours/42/v1_package. addPathSegments splits its argument on slashes into two
     * segments, while addPathSegment escapes its argument as a single segment.
     */
    public static String getDownloadUrl(MYTTour tour) {
        // The setting "myt.content_url" can point downloads at another server.
        return HttpUrl.parse(System.getProperty("myt.content_url", "https://content.example")).newBuilder()
            .addPathSegments("api/v2/tours")
            .addPathSegment(String.valueOf(tour.mID))
            .addPathSegment("v1_package")
            .build()
            .toString();
    }

    public static File latestTourZipFile(MYTTour tour) throws IOException {
        // For mVersionGroupID 7 the file is tour_7.zip inside the tours storage folder.
        return new File(MYTFileUtil.getToursStorageFolder() + File.separator + String.format("tour_%d.zip", tour.mVersionGroupID));
    }

    /**
     * The ids are lookup keys and cannot be localised; the string resources hold
     * the localised titles to display.
     */
    @SuppressWarnings("WeakerAccess")
    public enum AdditionalSectionsLabel {
        ADDITIONAL_SECTIONS("Additional sections", R.string.tourstop_additional_sections),
        MORE_INFORMATION("More information", R.string.tourstop_more_information),
        FURTHER_READING("Further reading", R.string.tourstop_further_reading),
        QUIZ("Quiz", R.string.tourstop_quiz),
        THE_ANSWER_IS("The answer is...", R.string.tourstop_the_answer_is);

        @NonNull
        private final String mId;

        @StringRes
        private final int mStringRes;

        AdditionalSectionsLabel(@NonNull String id, int stringRes) {
            mId = id;
            mStringRes = stringRes;
        }

        @NonNull
        private String getId() {
            return mId;
        }

        @StringRes
        private int getStringRes() {
            return mStringRes;
        }

        @Nullable
        public static String getTitleForLabel(@Nullable String label, @NonNull Context context) {
            // Each id is compared in turn with an exact, case-sensitive match, so "Quiz" gives the
            // quiz title but "quiz" does not. A null label gives null, while any unknown non-null
            // label falls back to the Additional sections title below.
            if (label == null) { return null; }

            if (label.equals(ADDITIONAL_SECTIONS.getId())) {
                return context.getString(ADDITIONAL_SECTIONS.getStringRes());
            }
            if (label.equals(MORE_INFORMATION.getId())) {
                return context.getString(MORE_INFORMATION.getStringRes());
            }
            if (label.equals(FURTHER_READING.getId())) {
                return context.getString(FURTHER_READING.getStringRes());
            }
            if (label.equals(QUIZ.getId())) {
                return context.getString(QUIZ.getStringRes());
            }
            if (label.equals(THE_ANSWER_IS.getId())) {
                return context.getString(THE_ANSWER_IS.getStringRes());
            }

            return context.getString(ADDITIONAL_SECTIONS.getStringRes());
        }
    }
}
