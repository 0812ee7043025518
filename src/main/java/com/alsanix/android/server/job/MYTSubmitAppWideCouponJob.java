/*
 * Sends an app-wide coupon code and an email address to the server and turns the HTTP outcome into
 * a SubmitCouponResponse. Callers build the input with buildBundle, and execute reads the same
 * keys back, so the two must stay in step. execute runs the request synchronously. It returns the
 * code -1 when there is no network or the call throws an IOException, the HTTP status alone when
 * the request fails, and the status plus the Gson-parsed coupon when it succeeds. handleException
 * logs and reports any other exception and returns the same -1 result.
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

public class MYTSubmitAppWideCouponJob extends MYTBaseServerJob<MYTSubmitAppWideCouponJob.SubmitCouponResponse> {

    private static final String COUPON_EXTRA = "COUPON_EXTRA";
    private static final String EMAIL_EXTRA = "EMAIL_EXTRA";

    /**
     * Puts both strings under the keys execute reads; for a bundle built any other way, getString
     * returns null for each missing key.
     */
    public static Bundle buildBundle(@NonNull String coupon, @NonNull String email) {
        Bundle bundle = new Bundle();
        bundle.putString(COUPON_EXTRA, coupon);
        bundle.putString(EMAIL_EXTRA, email);
        return bundle;
    }

    @Override
    public SubmitCouponResponse execute(Context context, Bundle bundle, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) throws Exception {
        // Checked before any request is built, so an offline device gets -1 without touching the
        // network.
        if (!JSANetworkUtil.isNetworkConnected(context)) {
            return new SubmitCouponResponse(SubmitCouponResponse.DEFAULT_ERROR_CODE);
        }

        String couponExtra = bundle.getString(COUPON_EXTRA);
        String emailExtra = bundle.getString(EMAIL_EXTRA);

        MYTServerRequestUtil.MYTService service = MYTServerRequestUtil.giveMeRetrofit();
        Call<ResponseBody> request = service.submitAppWideCoupon(couponExtra, emailExtra);
        Response<ResponseBody> response = null;

        try {
            // Blocks the calling thread until the server answers; only IOException is caught here.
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
            // The TypeToken makes Gson build a MYTJsonCouponResponse, which the result then holds
            // as a MYTCouponResponse.
            final Type listType = new TypeToken<MYTJsonCouponResponse>() {
            }.getType();

            MYTCouponResponse MYTCouponResponse = gson.fromJson(responseJson, listType);
            return new SubmitCouponResponse(response.code(), MYTCouponResponse);
        } else {
            Log.e("MYT", "REQUEST UNSUCCESSFUL");
            // A failing status such as 404 is kept so that getErrorMessage can pick a matching
            // message.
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
         * -1 is not an HTTP status, so it never equals 200 and matches no case in getErrorMessage.
         */
        public static final int DEFAULT_ERROR_CODE = -1;

        private final int code;
        @Nullable private final MYTCouponResponse mCoupon;

        public SubmitCouponResponse(int code) {
            this.code = code;
            mCoupon = null;
        }

        public SubmitCouponResponse(int code, @NonNull MYTCouponResponse coupon) {
            this.code = code;
            mCoupon = coupon;
        }

        /**
         * Only exactly 200 counts as success; -1 and every other code give false.
         */
        public boolean wasSuccessful() {
            return code == 200;

        }

        /**
         * Returns a string resource id. 404 maps to not found, 403 to already redeemed and 410 to
         * cancelled; any other code, such as -1 or 500, keeps the default message.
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
