/*
 * Appends the device identifier, given once at construction, as a device_udid query parameter on
 * each outgoing request before passing it down the OkHttp chain.
 */
package com.alsanix.android.server;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the device_udid query parameter to all Retrofit requests.
 */
class MYTDeviceUuidInterceptor implements Interceptor {

    private final String mDeviceUuid;


    MYTDeviceUuidInterceptor(String deviceUuid) {
        mDeviceUuid = deviceUuid;
    }


    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();

        // addQueryParameter appends and does not replace, so a URL that already has device_udid
        // ends up carrying it twice.
        HttpUrl uri = original.url().newBuilder().addQueryParameter("device_udid", mDeviceUuid).build();
        Request newRequest = original.newBuilder().url(uri).build();

        return chain.proceed(newRequest);
    }
}
