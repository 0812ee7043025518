/*
 * Builds one shared Retrofit service for the server API and exposes the background tasks and
 * services that run the server jobs. giveMeRetrofit creates the service lazily: it builds an
 * OkHttp client with the platform, device ID and access-token network interceptors plus an
 * authenticator, then wraps it in Retrofit with the app's Jackson mapper. The async task and
 * intent service classes each pair one job with a Bundle built by that job's buildBundle, so
 * callers only supply the request arguments.
 */
package com.alsanix.android.server;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTEvent;
import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.server.job.MYTDownloadAppImagesJob;
import com.alsanix.android.server.job.MYTDownloadTourFileJob;
import com.alsanix.android.server.job.MYTFetchCoverImagesJob;
import com.alsanix.android.server.job.MYTGetRedeemedCouponsJob;
import com.alsanix.android.server.job.MYTGetUserLocationJob;
import com.alsanix.android.server.job.MYTLoadEventsFromServerJob;
import com.alsanix.android.server.job.MYTSubmitAppWideCouponJob;
import com.alsanix.android.server.job.MYTSubmitCouponJob;

import java.util.List;
import java.util.Locale;

import nz.co.jsalibrary.android.background.JSABackgroundJob;
import nz.co.jsalibrary.android.background.JSABackgroundJobAsyncTask;
import nz.co.jsalibrary.android.background.JSABackgroundJobIntentService;
import nz.co.jsalibrary.android.util.JSAApplicationUtil;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Utility class for creating and sending Retrofit requests to the server.
 */
public class MYTServerRequestUtil {

    /**
     * Cached service instance, null until the first giveMeRetrofit call and then reused for the
     * life of the process.
     */
    private static MYTService mMyToursService;


    /**
     * Every endpoint returns a raw ResponseBody, which Retrofit's built-in converter handles
     * before Jackson is consulted, so callers decode the body themselves.
     */
    public interface MYTService {

        @GET("api/v2/collections/{collectionId}/items")
        Call<ResponseBody> getCollectionItems(@Path("collectionId") String collectionId, @Query("page") String page, @Query("per_page") String perPage, @Query("since") String since);

        @GET("api/v2/app")
        Call<ResponseBody> getAppData(@Query("language") String languageCode);

        @POST("api/v2/tours/{tourVersionGroupId}/coupons/{coupon}/redeem")
        Call<ResponseBody> submitCoupon(@Path("tourVersionGroupId") String tourVersionGroupId, @Path("coupon") String couponCode, @Query("email_address") String emailAddress);

        @POST("api/v2/coupons/{coupon}/redeem")
        Call<ResponseBody> submitAppWideCoupon(@Path("coupon") String couponCode, @Query("email_address") String emailAddress);

        @GET("api/v2/coupon_redemptions")
        Call<ResponseBody> getRedeemedCoupons(@Query("email_address") String emailAddress);

        @GET
        Call<ResponseBody> loadEvents(@Url String url);
    }


    /**
     * For example, with app ID 12, tour ID 34, version name 1.2, SDK 28 and locale en_US, this
     * gives "app_12_tour_34 1.2 (Android; 28; en_US)".
     */
    public static String buildUserAgentString(MYTTour tour) {
        return "app_" + MYTApplication.getApplicationModel().getAppData().mAppId + "_tour_" + tour.mID + " " + JSAApplicationUtil.getAppVersionName(MYTApplication.getContext()) + " (Android; " + Build.VERSION.SDK_INT + "; " + Locale.getDefault().toString() + ")";
    }


    /**
     * Creates the OkHttpClient for the Retrofit instance.
     */
    public static OkHttpClient createOkHttpClient() {
        // Network interceptors run in the order added, so the query string gets device_platform
        // before device_udid. They run on each network attempt, including the retry the
        // authenticator builds after a 401.
        return new OkHttpClient.Builder().addNetworkInterceptor(platformInterceptor()).addNetworkInterceptor(deviceUuidInterceptor()).addNetworkInterceptor(accessTokenInterceptor()).authenticator(authenticator()).build();
    }


    /**
     * Creates the Retrofit2 instance.
     *
     * @param okHttpClient An OkHttpClient for the Retrofit2 instance.
     * @param jsonMapper   A configured JSON mapper to use when translating JSON to Java Object.
     * @return the Retrofit2 instance.
     */
    private static Retrofit createRetrofit(OkHttpClient okHttpClient, ObjectMapper jsonMapper) {
        // The base URL has no path, so endpoint paths resolve from the host root. The setting
        // "myt.server_url" can point it at another server.
        return new Retrofit.Builder().baseUrl(System.getProperty("myt.server_url", "https://server.example")).addConverterFactory(JacksonConverterFactory.create(jsonMapper)).client(okHttpClient).build();
    }


    /**
     * The provide methods form the build chain that only giveMeRetrofit uses; each call creates
     * new objects, and nothing here caches them.
     */
    private static OkHttpClient provideHttpClient() {
        return createOkHttpClient();
    }


    private static Retrofit provideRetrofit(OkHttpClient httpClient) {
        return createRetrofit(httpClient, MYTApplication.getJsonMapper());
    }


    private static MYTService provideMyToursService(Retrofit retrofit) {
        return retrofit.create(MYTService.class);
    }


    private static MYTPlatformRequestInterceptor platformInterceptor() {
        return new MYTPlatformRequestInterceptor();
    }


    private static MYTDeviceUuidInterceptor deviceUuidInterceptor() {
        // ANDROID_ID is read once, when the client is built, so the cached service keeps sending
        // that value.
        return new MYTDeviceUuidInterceptor(Settings.Secure.getString(MYTApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
    }


    private static MYTAuthenticator authenticator() {
        // The authenticator and the access-token interceptor share the application model and read
        // the app data only when a request or a 401 arrives.
        return new MYTAuthenticator(MYTApplication.getApplicationModel());
    }


    private static MYTAccessTokenInterceptor accessTokenInterceptor() {
        return new MYTAccessTokenInterceptor(MYTApplication.getApplicationModel());
    }


    /**
     * Get the MYTService instance so we can send information to the server, if needed
     */
    public synchronized static MYTService giveMeRetrofit() {
        // The method is synchronized, so concurrent first calls build only one client and service.
        if (mMyToursService == null) {
            OkHttpClient okHttpClient = provideHttpClient();
            Retrofit retrofit = provideRetrofit(okHttpClient);
            mMyToursService = provideMyToursService(retrofit);
        }

        return mMyToursService;
    }


    /**
     * Gives every intent service the same extra setting: 30000 when MYTApplication.isDebugging()
     * is true, otherwise 0; the one-argument form uses one thread.
     */
    private static class LoggedBackgroundJobIntentService extends JSABackgroundJobIntentService {
        LoggedBackgroundJobIntentService(JSABackgroundJob<?> job) {
            super(job, 1, (MYTApplication.isDebugging() ? 30000L : 0));
        }


        LoggedBackgroundJobIntentService(JSABackgroundJob<?> job, int maxThreadCount) {
            super(job, maxThreadCount, (MYTApplication.isDebugging() ? 30000L : 0));
        }
    }


    /**
     * Each async task builds a fresh job instance and hands it its arguments packed by that job's
     * buildBundle.
     */
    public static class GetRedeemedCouponsAsyncTask extends JSABackgroundJobAsyncTask<MYTGetRedeemedCouponsJob.GetCouponsResponse> {
        public GetRedeemedCouponsAsyncTask(Context context, @NonNull String emailAddress) {
            super(new MYTGetRedeemedCouponsJob(), context, MYTGetRedeemedCouponsJob.buildBundle(emailAddress));
        }
    }


    public static class SubmitAppWideCouponAsyncTask extends JSABackgroundJobAsyncTask<MYTSubmitAppWideCouponJob.SubmitCouponResponse> {
        public SubmitAppWideCouponAsyncTask(Context context, @NonNull String coupon, @NonNull String emailAddress) {
            super(new MYTSubmitAppWideCouponJob(), context, MYTSubmitAppWideCouponJob.buildBundle(coupon, emailAddress));
        }
    }


    public static class SubmitCouponAsyncTask extends JSABackgroundJobAsyncTask<MYTSubmitCouponJob.SubmitCouponResponse> {
        public SubmitCouponAsyncTask(Context context, @NonNull String tourVersionGroupId, @NonNull String coupon, @NonNull String emailAddress) {
            super(new MYTSubmitCouponJob(), context, MYTSubmitCouponJob.buildBundle(tourVersionGroupId, coupon, emailAddress));
        }
    }


    public static class DownloadTourFileAsyncTask extends JSABackgroundJobAsyncTask<Boolean> {
        public DownloadTourFileAsyncTask(Context context, MYTTour tour) {
            // The download is keyed by the tour's version group ID, not its mID.
            super(new MYTDownloadTourFileJob(), context, MYTDownloadTourFileJob.buildBundle(tour.mVersionGroupID));
        }
    }


    public static class FetchCalendarEventsAsyncTask extends JSABackgroundJobAsyncTask<List<MYTEvent>> {
        public FetchCalendarEventsAsyncTask(@NonNull Context context, @NonNull String url) {
            super(new MYTLoadEventsFromServerJob(), context, MYTLoadEventsFromServerJob.buildBundle(url));
        }
    }


    public static class DownloadTourFileIntentService extends LoggedBackgroundJobIntentService {
        public DownloadTourFileIntentService() {
            super(new MYTDownloadTourFileJob());
        }


        public static void startService(Context context, MYTTour tour) {
            // startService only queues the work, so the lines after it run on the caller's thread
            // before the download starts.
            startService(context, DownloadTourFileIntentService.class, MYTDownloadTourFileJob.buildBundle(tour.mVersionGroupID));

            // The tour is flagged as initialising and the model is told of the change, so the new
            // state is published as soon as the service is requested.
            tour.setInitialisingDownload(true);
            MYTApplication.getApplicationModel().tourUpdated(tour);
        }
    }


    public static class FetchCoverImagesIntentService extends LoggedBackgroundJobIntentService {
        public FetchCoverImagesIntentService() {
            super(new MYTFetchCoverImagesJob());
        }


        public static void startService(Context context, List<MYTTour> tours) {
            // All tours go into one Bundle, so a single service run handles the whole list.
            startService(context, FetchCoverImagesIntentService.class, MYTFetchCoverImagesJob.buildBundle(tours));
        }
    }


    public static class FetchAppImagesIntentService extends LoggedBackgroundJobIntentService {
        public FetchAppImagesIntentService() {
            super(new MYTDownloadAppImagesJob());
        }


        public static void startService(Context context, MYTAppData.ImagesData imagesData) {
            // The images data is packed by MYTDownloadAppImagesJob.buildBundle, so the service run
            // needs no other arguments.
            startService(context, FetchAppImagesIntentService.class, MYTDownloadAppImagesJob.buildBundle(imagesData));
        }
    }


    public static class FetchUserLocationIntentService extends LoggedBackgroundJobIntentService {
        public FetchUserLocationIntentService() {
            super(new MYTGetUserLocationJob());
        }


        public static void startService(Context context) {
            // This job takes no arguments, so it uses the overload without a Bundle.
            startService(context, FetchUserLocationIntentService.class);
        }
    }
}
