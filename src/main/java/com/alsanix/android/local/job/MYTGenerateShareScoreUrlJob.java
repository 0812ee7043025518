/*
 * Builds a link for sharing a quiz score. The user name and answer counts go into a JSON object,
 * which is encrypted with AES256JNCryptor using the app token as password and then hex-encoded.
 * The hex string becomes the results query value of a share URL whose path carries the app, tour
 * and point ids. Params carries these values through the job bundle as a Parcelable; buildBundle
 * stores it and execute reads it back.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.util.MYTRaygunUtil;

import nz.co.jsalibrary.android.background.JSABackgroundJob;
import nz.co.jsalibrary.android.service.JSAStoppableProcess;
import nz.co.jsalibrary.android.util.JSAHashUtil;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.JNCryptor;
import org.json.JSONObject;

public class MYTGenerateShareScoreUrlJob
extends JSABackgroundJob.SimpleBackgroundJob<String>
{
    /**
     * Bundle key under which buildBundle stores the Params parcelable.
     */
    private static final String EXTRA_PARAMS = "extra_params";

    @NonNull
    public static Bundle buildBundle(@NonNull final Params params)
    {
        final Bundle b = new Bundle(1);
        b.putParcelable(EXTRA_PARAMS, params);
        return b;
    }

    @Override
    public String execute(@NonNull final Context context, @Nullable final Bundle extras, @NonNull final Handler uiThreadHandler, @Nullable final JSAStoppableProcess stoppable)
    throws Exception
    {
        // Params is rebuilt through its CREATOR from the bundle made by buildBundle.
        final Params params = extras.getParcelable(EXTRA_PARAMS);
        final String name = params.getUserName();
        final long correctCount = params.getCorrectAnswerCount();
        final long totalQuestionCount = params.getTotalQuestionCount();
        final int appId = params.getAppId();
        final int pointVersionGroupId = params.getPointVersionGroupId();
        final int tourVersionGroupId = params.getTourVersionGroupId();

        final JSONObject results = new JSONObject();
        // With a null user name, org.json's put removes the key, so the JSON then holds only the
        // two counts, e.g. {"correct_answer_count":3,"question_count":5}.
        results.put("user_name", name);
        results.put("correct_answer_count", correctCount);
        results.put("question_count", totalQuestionCount);
        final String json = results.toString();

        final JNCryptor cryptor = new AES256JNCryptor();
        // String.getBytes uses the platform default charset, which is UTF-8 on Android.
        final byte[] plaintext = json.getBytes();
        // The app token is the password, so decrypting the results needs that same token.
        final String password = MYTApplication.getApplicationModel().getAppData().mToken;
        final String hexCipher;
        try
        {
            // Password-based JNCryptor output carries its salts and IV along with the ciphertext,
            // so the password alone is enough to decrypt it.
            final byte[] ciphertext = cryptor.encryptData(plaintext, password.toCharArray());
            // Hex gives two characters per byte, e.g. 100 bytes become 200 characters, all of them
            // URL-safe, so no escaping is needed in the query string.
            hexCipher = JSAHashUtil.toHex(ciphertext);
        }
        catch (Exception ex)
        {
            MYTRaygunUtil.sendException(ex);
            ex.printStackTrace();
            // Rethrown after reporting, so no URL is returned.
            throw ex;
        }

        // .../viewer/apps/{app_id}/tours/{tour_version_group_id}/points/{point_version_group_id}/quiz_result?results={encrypted_params}
        return "https://share.example/viewer/apps/"
               + appId + "/tours/"
               + tourVersionGroupId + "/points/"
               + pointVersionGroupId
               + "/quiz_result?results="
               + hexCipher;
    }

    /**
     * Immutable holder for the values placed in the share URL; the user name may be null.
     */
    public static class Params
    implements Parcelable
    {
        final String mUserName;
        final long mCorrectAnswerCount;
        final long mTotalQuestionCount;
        final int mAppId;
        final int mTourVersionGroupId;
        final int mPointVersionGroupId;

        public Params(@Nullable final String userName,
                      final long correctAnswerCount,
                      final long totalQuestionCount,
                      final int appId,
                      final int tourVersionGroupId,
                      final int pointVersionGroupId)
        {
            mUserName = userName;
            mCorrectAnswerCount = correctAnswerCount;
            mTotalQuestionCount = totalQuestionCount;
            mAppId = appId;
            mTourVersionGroupId = tourVersionGroupId;
            mPointVersionGroupId = pointVersionGroupId;
        }

        public String getUserName()
        {
            return mUserName;
        }

        public long getCorrectAnswerCount()
        {
            return mCorrectAnswerCount;
        }

        public long getTotalQuestionCount()
        {
            return mTotalQuestionCount;
        }

        public int getAppId()
        {
            return mAppId;
        }

        public int getTourVersionGroupId()
        {
            return mTourVersionGroupId;
        }

        public int getPointVersionGroupId()
        {
            return mPointVersionGroupId;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags)
        {
            // The write order must match the reading constructor exactly, because a Parcel is read
            // back by position; writeString accepts null and readString returns it.
            dest.writeString(this.mUserName);
            dest.writeLong(this.mCorrectAnswerCount);
            dest.writeLong(this.mTotalQuestionCount);
            dest.writeInt(this.mAppId);
            dest.writeInt(this.mTourVersionGroupId);
            dest.writeInt(this.mPointVersionGroupId);
        }

        protected Params(final Parcel in)
        {
            this.mUserName = in.readString();
            this.mCorrectAnswerCount = in.readLong();
            this.mTotalQuestionCount = in.readLong();
            this.mAppId = in.readInt();
            this.mTourVersionGroupId = in.readInt();
            this.mPointVersionGroupId = in.readInt();
        }

        /**
         * Required by Parcelable so that a Bundle can rebuild Params instances.
         */
        public static final Creator<Params> CREATOR = new Creator<Params>()
        {
            @Override
            public Params createFromParcel(final Parcel source)
            {
                return new Params(source);
            }

            @Override
            public Params[] newArray(final int size)
            {
                return new Params[size];
            }
        };
    }
}
