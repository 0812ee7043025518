/*
 * Exercises the three coupon requests through their async tasks against the shared test server: a
 * coupon for one tour, an app-wide coupon, and the list of redeemed coupons. setUp gives the model
 * app data with an id and token before every test. MYTTestServer.sAcceptedCoupon picks the one
 * code the server accepts, and tearDown sets it back to null. With the active network marked
 * disconnected, every request fails with the default coupon error or an unsuccessful response.
 */
package com.alsanix.android.server.job;

import android.content.Context;
import android.net.ConnectivityManager;

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.server.MYTServerRequestUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MYTCouponJobsTest {

    private Context mContext;
    // The server keeps redemptions per email for the whole run.
    private String mEmail = "visitor@example.com";

    @Before
    public void setUp() throws Exception {
        MYTTestServer.get();
        mContext = RuntimeEnvironment.getApplication();
        MYTAppData appData = new MYTAppData();
        appData.mAppId = 1;
        appData.mToken = "sample-token";
        // Every test starts from this app data, with app id 1 and the sample token.
        MYTApplication.getApplicationModel().setAppData(appData);
    }

    @After
    public void tearDown() {
        // Without this reset, a code accepted in one test would also be accepted in later tests,
        // and theServerRefusesCouponsSoTheyAreNotFound would fail whenever it ran after the
        // accepting test.
        MYTTestServer.sAcceptedCoupon = null;
    }

    private MYTSubmitCouponJob.SubmitCouponResponse submit(String coupon) throws Exception {
        // The coupon is submitted for tour "7". The call blocks up to ten seconds for the task's
        // result, and a slower task makes get throw a TimeoutException, which fails the test.
        return new MYTServerRequestUtil.SubmitCouponAsyncTask(mContext, "7", coupon, mEmail).execute().get(10, TimeUnit.SECONDS);
    }

    private MYTSubmitAppWideCouponJob.SubmitCouponResponse submitAppWide(String coupon) throws Exception {
        // Same as submit, but with no tour id, so the coupon applies app-wide.
        return new MYTServerRequestUtil.SubmitAppWideCouponAsyncTask(mContext, coupon, mEmail).execute().get(10, TimeUnit.SECONDS);
    }

    private MYTGetRedeemedCouponsJob.GetCouponsResponse redeemed() throws Exception {
        // Lists the coupons redeemed under the current mEmail.
        return new MYTServerRequestUtil.GetRedeemedCouponsAsyncTask(mContext, mEmail).execute().get(10, TimeUnit.SECONDS);
    }

    @Test
    public void theServerRefusesCouponsSoTheyAreNotFound() throws Exception {
        // sAcceptedCoupon is null here, so the server turns down every code.
        MYTSubmitCouponJob.SubmitCouponResponse response = submit("FREE");
        assertFalse(response.wasSuccessful());
        assertEquals(R.string.coupon_not_found_message, response.getErrorMessage());
        assertEquals(R.string.coupon_not_found_message, submitAppWide("FREE").getErrorMessage());
        // Neither refused submit counts as a redemption, so the list for this email is empty.
        assertTrue(redeemed().getCoupons().isEmpty());
    }

    @Test
    public void aCouponATestAcceptsIsRedeemedAndListed() throws Exception {
        MYTTestServer.sAcceptedCoupon = "WELCOME";
        // A fresh address keeps redemptions from other tests under the first email out of the
        // count of two checked below.
        mEmail = "winner@example.com";

        MYTSubmitCouponJob.SubmitCouponResponse response = submit("WELCOME");
        assertTrue(response.wasSuccessful());
        assertEquals("WELCOME", response.getCoupon().getCode());
        // The tour id passed as the string "7" comes back as the Integer 7.
        assertEquals(Integer.valueOf(7), response.getCoupon().getTourVersionGroupId());
        // An app-wide coupon is tied to no tour, so its tour version group id is null.
        assertNull(submitAppWide("WELCOME").getCoupon().getTourVersionGroupId());
        assertEquals(2, redeemed().getCoupons().size());
    }

    @Test
    public void offlineEveryCouponJobGivesTheDefaultError() throws Exception {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the connection status of the active network is changed. That alone makes all three
        // jobs fail before they get a server answer.
        shadowOf(connectivityManager.getActiveNetworkInfo()).setConnectionStatus(false);

        assertEquals(R.string.default_coupon_error_message, submit("WELCOME").getErrorMessage());
        assertEquals(R.string.default_coupon_error_message, submitAppWide("WELCOME").getErrorMessage());
        // The redeemed-coupons response is checked only for failure, not for an error message.
        assertFalse(redeemed().wasSuccessful());
    }
}
