/*
 * Downloads the app data for one language and saves the raw response body to a local file for
 * later parsing. execute reads the language from the bundle into mLanguageCode and then calls the
 * server synchronously. getFileName reads that field, so it has to be set before getOutputFile
 * runs. Every failure path returns false instead of throwing. Exceptions that escape execute go to
 * handleException, which also returns false.
 */
package com.alsanix.android.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.local.job.MYTParseAppDataJob;
import com.alsanix.android.server.MYTServerRequestUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.IOException;

import nz.co.jsalibrary.android.service.JSAStoppableProcess;
import nz.co.jsalibrary.android.util.JSANetworkUtil;

import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import retrofit2.Call;
import retrofit2.Response;

public class MYTDownloadAppDataFileJob extends MYTBaseServerJob<Boolean> {

  private static final String LANGUAGE_EXTRA = "LANGUAGE_EXTRA";
  private String mLanguageCode;

  /**
   * Packs the language code under the key that execute reads. The code may be null.
   */
  public static Bundle buildBundle(String language) {
    Bundle bundle = new Bundle();
    bundle.putString(LANGUAGE_EXTRA, language);
    return bundle;
  }

  @Override
  public Boolean execute(@NonNull Context context, @Nullable Bundle bundle, @NonNull Handler uiThreadHandler, @NonNull JSAStoppableProcess stoppableProcess) throws Exception {
    if (MYTApplication.isDebugging()) Log.e("MYT", getClass().getSimpleName() + " execute");
    if (!JSANetworkUtil.isNetworkConnected(context)) {
      return false;
    }

    // Kept in a field because getFileName takes no parameters and is called later, from
    // getOutputFile, to pick the per-language file name.
    mLanguageCode = bundle == null ? null : bundle.getString(LANGUAGE_EXTRA);
    MYTServerRequestUtil.MYTService service = MYTServerRequestUtil.giveMeRetrofit();

    Call<ResponseBody> configRequest = service.getAppData(mLanguageCode);
    Response<ResponseBody> appDataResponse = null;
    try {
      appDataResponse = configRequest.execute();
      if (appDataResponse == null) {
        return false;
      }
      if (!appDataResponse.isSuccessful()) {
        Log.e("MYT", "REQUEST UNSUCCESSFUL");
        return false;
      }
    } catch (IOException ex) {
      Log.e("MYT", "Exception performing config request: ", ex);
      return false;
    }

    // Checked after the try so that only a successful response with a body is streamed to disk.
    if (appDataResponse.body() == null) {
      return false;
    }

    Source source = Okio.source(appDataResponse.body().byteStream());
    BufferedSink sink = null;
    try {
      // writeAll copies until the source is exhausted. Okio.sink on a File overwrites the existing
      // file instead of appending.
      sink = Okio.buffer(Okio.sink(getOutputFile(context)));
      sink.writeAll(source);
      return true;
    } catch (IOException e) {
      e.printStackTrace();
      MYTRaygunUtil.sendException(e);
    } finally {
      // The body is closed whether or not the copy succeeded. Errors from closing the sink are
      // only printed, so they cannot replace the return value.
      appDataResponse.body().close();
      if (sink != null) {
        try {
          sink.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    // Reached only when the copy threw an IOException.
    return false;
  }

  @Override
  public Boolean handleException(@NonNull Context context, @Nullable Bundle bundle, @NonNull Exception e,
                                 @NonNull Handler uiThreadHandler,
                                 @NonNull JSAStoppableProcess stoppableProcess) {
    Log.e("MYT", "Exception in " + getClass().getSimpleName(), e);
    MYTRaygunUtil.sendException(e);
    return false;
  }

  @Override
  String getFileName() {
    return MYTParseAppDataJob.getLanguageAppJsonFilename(mLanguageCode);
  }
}
