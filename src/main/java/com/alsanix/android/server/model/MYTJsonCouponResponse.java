/*
 * Holds the two fields Gson fills from a coupon response, mapped from snake_case names, and
 * exposes them through MYTCouponResponse. The tour id is an Integer, so a missing value stays null
 * instead of becoming 0.
 */
package com.alsanix.android.server.model;

import com.alsanix.android.data.MYTCouponResponse;
import com.google.gson.annotations.SerializedName;

/**
 * Coupon redemption read by Gson from the coupon endpoints.
 */
public class MYTJsonCouponResponse implements MYTCouponResponse {

    @SerializedName("code")
    private String mCode;
    @SerializedName("tour_version_group_id")
    private Integer mTourVersionGroupId;

    @Override
    public String getCode() {
        return mCode;
    }

    @Override
    public Integer getTourVersionGroupId() {
        return mTourVersionGroupId;
    }
}
