package com.alsanix.android.server;

import com.alsanix.android.core.MYTApplicationModel;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * An OkHttp component for adding the 'Authorization' header to okhttp3 requests.
 */
class MYTAuthenticator implements Authenticator {

    private final MYTApplicationModel mApplicationModel;

    MYTAuthenticator(MYTApplicationModel applicationModel) {
        mApplicationModel = applicationModel;
    }

    /**
     * OkHttp calls this when a response is 401. Returning null stops the retry, and the 401 is
     * handed back to the caller; so does a 401 to a request that already carried these credentials.
     */
    @Override public Request authenticate(Route route, Response response) throws IOException {

        Request request = null;

        Integer appID = mApplicationModel.getAppData().mAppId;
        String secretToken = mApplicationModel.getAppData().mToken;

        // Without both values there is nothing to send, so the challenge is left unanswered.
        if (appID != null && secretToken != null) {
            String authorization = Credentials.basic(String.valueOf(appID), secretToken);
            if (authorization.equals(response.request().header("Authorization"))) {
                return null;
            }

            request = response.request().newBuilder().header("Authorization", authorization).build();
        }

        return request;
    }
}
