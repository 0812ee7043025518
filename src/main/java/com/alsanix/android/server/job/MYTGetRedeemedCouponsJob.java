/*
 * Fetches the coupons redeemed for a given email and returns them with the HTTP status in a
 * GetCouponsResponse. execute calls the server synchronously, decodes the body as UTF-8 JSON with
 * Gson into a list, and wraps that list. No network, an I/O failure and an unsuccessful status
 * each give a response with an error code and no coupons. Exceptions that escape execute reach
 * handleException, which returns DEFAULT_ERROR_CODE.
 */
package com.alsanix.android.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alsanix.android.data.MYTCouponResponse;
import com.alsanix.android.server.MYTServerRequestUtil;
import com.alsanix.android.server.model.MYTJsonCouponResponse;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import nz.co.jsalibrary.android.service.JSAStoppableProcess;
import nz.co.jsalibrary.android.util.JSANetworkUtil;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class MYTGetRedeemedCouponsJob extends MYTBaseServerJob<MYTGetRedeemedCouponsJob.GetCouponsResponse> {

  private static final String EMAIL_EXTRA = "EMAIL_EXTRA";

  public static Bundle buildBundle(@NonNull String email) {
    Bundle bundle = new Bundle();
    bundle.putString(EMAIL_EXTRA, email);
    return bundle;
  }

  @Override
  public GetCouponsResponse execute(Context context, Bundle bundle, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) throws Exception {
    if (!JSANetworkUtil.isNetworkConnected(context)) {
      return new GetCouponsResponse(GetCouponsResponse.DEFAULT_ERROR_CODE);
    }

    // There is no null check on the bundle here, so a null bundle throws NullPointerException out
    // of execute.
    String email = bundle.getString(EMAIL_EXTRA);

    MYTServerRequestUtil.MYTService service = MYTServerRequestUtil.giveMeRetrofit();

    Call<ResponseBody> submitCouponRequest = service.getRedeemedCoupons(email);
    Response<ResponseBody> getCouponsResponse;
    try {
      getCouponsResponse = submitCouponRequest.execute();
    } catch (IOException ex) {
      Log.e("MYT", "Exception performing request: ", ex);
      return new GetCouponsResponse(GetCouponsResponse.DEFAULT_ERROR_CODE);
    }

    // A null response and a non-successful status both take the else branch. The code tells them
    // apart: -1 for a null response, otherwise the server's status.
    if (getCouponsResponse != null && getCouponsResponse.isSuccessful()) {
      // bytes() reads the whole body and then closes it.
      byte[] buffer = getCouponsResponse.body().bytes();
      String json = new String(buffer, "UTF-8");

      Gson gson = new GsonBuilder().create();

      // The type token names MYTJsonCouponResponse elements while the result is assigned to
      // List<MYTCouponResponse>. Gson therefore builds the JSON model type for each element.
      Type listType = new TypeToken<List<MYTJsonCouponResponse>>() {
      }.getType();
      List<MYTCouponResponse> couponsResponse = gson.fromJson(json, listType);
      // An empty body parses to null and counts as no coupons.
      return new GetCouponsResponse(getCouponsResponse.code(), couponsResponse != null ? couponsResponse : new ArrayList<MYTCouponResponse>());
    } else {
      Log.e("MYT", "REQUEST UNSUCCESSFUL");
      return new GetCouponsResponse(getCouponsResponse == null ? GetCouponsResponse.DEFAULT_ERROR_CODE : getCouponsResponse.code());
    }
  }

  @Override
  public GetCouponsResponse handleException(Context context, Bundle bundle, Exception e, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) {
    Log.e("MYT", "Exception in " + getClass().getSimpleName(), e);
    MYTRaygunUtil.sendException(e);
    return new GetCouponsResponse(GetCouponsResponse.DEFAULT_ERROR_CODE);
  }


  @Override
  String getFileName() {
    return null;
  }

  /**
   * Pairs the HTTP status, or DEFAULT_ERROR_CODE when no response arrived, with a copy of the
   * coupons. The list is never null. As an inner class, each instance holds a reference to the
   * enclosing job.
   */
  public class GetCouponsResponse {

    public static final int DEFAULT_ERROR_CODE = -1;
    private final int code;
    private final List<MYTCouponResponse> mCoupons = new ArrayList<>();

    public GetCouponsResponse(int code) {
      this.code = code;
    }

    public GetCouponsResponse(int code, @NonNull List<MYTCouponResponse> mytCoupons) {
      this.code = code;
      this.mCoupons.addAll(mytCoupons);
    }

    /**
     * Only exactly 200 counts as success. For example, a 204 that execute parsed still gives
     * false.
     */
    public boolean wasSuccessful() {
      return this.code == 200;
    }

    @NonNull
    public List<MYTCouponResponse> getCoupons() {
      // Returns the internal list itself, so changes made by a caller affect this object.
      return mCoupons;
    }
  }

}
