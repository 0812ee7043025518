package com.alsanix.android.data;

/**
 * A coupon that the server redeemed for an email address.
 */
public interface MYTCouponResponse {

    String getCode();

    Integer getTourVersionGroupId();
}
