/*
 * Sends a coupon code, an email address and a tour version group id to the server, then wraps the
 * HTTP outcome in a SubmitCouponResponse. buildBundle writes the three values under the keys that
 * execute reads back, so both must use the same constants. execute makes a synchronous call. It
 * returns -1 when offline or when the call throws an IOException, the bare status code on an
 * unsuccessful response, and the status plus the coupon parsed with Gson on success.
 * handleException logs the error, reports it through MYTRaygunUtil and returns the same -1 result.
 */
package com.alsanix.android.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alsanix.android.R;
import com.alsanix.android.data.MYTCouponResponse;
import com.alsanix.android.server.MYTServerRequestUtil;
import com.alsanix.android.server.model.MYTJsonCouponResponse;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.IOException;
import java.lang.reflect.Type;

import nz.co.jsalibrary.android.service.JSAStoppableProcess;
import nz.co.jsalibrary.android.util.JSANetworkUtil;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Submits a coupon for a tour version group to the server
 */
public class MYTSubmitCouponJob extends MYTBaseServerJob<MYTSubmitCouponJob.SubmitCouponResponse> {

    private static final String TOUR_VERSION_GROUP_ID_EXTRA = "TOUR_VERSION_GROUP_ID_EXTRA";
    private static final String COUPON_EXTRA = "COUPON_EXTRA";
    private static final String EMAIL_EXTRA = "EMAIL_EXTRA";

    /**
     * A bundle missing any of these keys makes execute pass null for that argument, because
     * getString returns null for an absent key.
     */
    public static Bundle buildBundle(@NonNull String tourVersionGroupId, @NonNull String coupon, @NonNull String email) {
        Bundle bundle = new Bundle();
        bundle.putString(TOUR_VERSION_GROUP_ID_EXTRA, tourVersionGroupId);
        bundle.putString(COUPON_EXTRA, coupon);
        bundle.putString(EMAIL_EXTRA, email);
        return bundle;
    }

    @Override
    public SubmitCouponResponse execute(Context context, Bundle bundle, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) throws Exception {
        // The connectivity check comes first, so no Retrofit call is built when offline.
        if (!JSANetworkUtil.isNetworkConnected(context)) {
            return new SubmitCouponResponse(SubmitCouponResponse.DEFAULT_ERROR_CODE);
        }

        String tourVersionGroupIdExtra = bundle.getString(TOUR_VERSION_GROUP_ID_EXTRA);
        String couponExtra = bundle.getString(COUPON_EXTRA);
        String emailExtra = bundle.getString(EMAIL_EXTRA);

        Call<ResponseBody> request = MYTServerRequestUtil.giveMeRetrofit().submitCoupon(tourVersionGroupIdExtra, couponExtra, emailExtra);
        Response<ResponseBody> response = null;
        try {
            // Runs the call on the current thread; IOException is turned into -1 here, and other
            // exceptions leave execute.
            response = request.execute();
        } catch (IOException e) {
            Log.e("MYT", "Exception performing request: ", e);
            return new SubmitCouponResponse(SubmitCouponResponse.DEFAULT_ERROR_CODE);
        }

        if (response != null && response.isSuccessful()) {
            // bytes() reads the whole body and then closes it, to avoid leaks.
            byte[] buffer = response.body().bytes();

            String responseJson = new String(buffer, "UTF-8");
            Gson gson = new GsonBuilder().create();
            // The anonymous TypeToken subclass keeps the concrete type MYTJsonCouponResponse for
            // Gson to instantiate.
            final Type listType = new TypeToken<MYTJsonCouponResponse>() {
            }.getType();

            MYTCouponResponse tourCouponResponse = gson.fromJson(responseJson, listType);
            return new SubmitCouponResponse(response.code(), tourCouponResponse);
        } else {
            Log.e("MYT", "REQUEST UNSUCCESSFUL");
            // Passes the real status on, for example 410, so that getErrorMessage can choose the
            // cancelled message.
            return new SubmitCouponResponse(response != null ? response.code() : SubmitCouponResponse.DEFAULT_ERROR_CODE);
        }
    }

    @Override
    public SubmitCouponResponse handleException(Context context, Bundle bundle, Exception exception, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) {
        Log.e("MYT", "Exception in " + getClass().getSimpleName(), exception);
        MYTRaygunUtil.sendException(exception);
        return new SubmitCouponResponse(SubmitCouponResponse.DEFAULT_ERROR_CODE);
    }

    @Override
    String getFileName() {
        return null;
    }

    public class SubmitCouponResponse {
        /**
         * -1 is outside the HTTP status range, so wasSuccessful is false and getErrorMessage gives
         * the default message.
         */
        public static final int DEFAULT_ERROR_CODE = -1;

        private final int code;
        /**
         * Set only by the two-argument constructor, which is used only after a successful parse;
         * otherwise null.
         */
        @Nullable private final MYTCouponResponse mCoupon;

        public SubmitCouponResponse(int code) {
            this.code = code;
            mCoupon = null;
        }

        public SubmitCouponResponse(int code, @NonNull MYTCouponResponse coupon) {
            this.code = code;
            mCoupon = coupon;
        }

        public boolean wasSuccessful() {
            return code == 200;
        }

        /**
         * Maps the status to a string resource: 404 gives not found, 403 already redeemed and 410
         * cancelled. Any other code, including -1, keeps the default message.
         */
        public int getErrorMessage() {
            int messageId = R.string.default_coupon_error_message;
            switch (code) {
                case 404:
                    messageId = R.string.coupon_not_found_message;
                    break;
                case 403:
                    messageId = R.string.coupon_already_redeemed_message;
                    break;
                case 410:
                    messageId = R.string.coupon_cancelled_message;
                    break;
            }

            return messageId;
        }

        @Nullable
        public MYTCouponResponse getCoupon() {
            return mCoupon;
        }
    }
}
