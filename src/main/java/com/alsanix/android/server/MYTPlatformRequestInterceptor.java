/*
 * Tags each outgoing request with a fixed device_platform=android query parameter, then hands the
 * rewritten request on along the OkHttp chain.
 */
package com.alsanix.android.server;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the device_platform query parameter to all Retrofit requests.
 */
class MYTPlatformRequestInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();

        // The value is a constant, so every request from this client reports the same platform.
        HttpUrl uri = original.url().newBuilder().addQueryParameter("device_platform", "android").build();
        Request newRequest = original.newBuilder().url(uri).build();

        return chain.proceed(newRequest);
    }
}
