/*
 * Adds an HTTP Basic "Authorization" header to each request, built from the app ID and secret
 * token held in the shared application model. Both values are read again on every request, so the
 * header follows changes to the app data without the client being rebuilt.
 */
package com.alsanix.android.server;

import com.alsanix.android.core.MYTApplicationModel;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Dynamically adds Basic Authentication header for access token appID and secret token for Retrofit2 requests.
 */
class MYTAccessTokenInterceptor implements Interceptor {

    private final MYTApplicationModel mApplicationModel;


    public MYTAccessTokenInterceptor(MYTApplicationModel applicationModel) {
        mApplicationModel = applicationModel;
    }


    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();

        // A null mAppId is not rejected here; String.valueOf turns it into the text "null".
        Integer appID = mApplicationModel.getAppData().mAppId;
        String secretToken = mApplicationModel.getAppData().mToken;

        String authorization = Credentials.basic(String.valueOf(appID), secretToken);

        // header() replaces any existing Authorization value rather than adding a second one.
        Request newRequest = original.newBuilder().header("Authorization", authorization).build();
        return chain.proceed(newRequest);
    }
}
