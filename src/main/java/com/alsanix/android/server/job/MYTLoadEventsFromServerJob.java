/*
 * Downloads the events feed from a URL given by the caller, keeps a copy in events.json in the
 * app's files directory, and parses that copy with Gson into a list of events. execute streams the
 * body to the file through saveToFile, reads the whole file back, and decodes it as UTF-8 JSON. No
 * network, a failed call or an unsuccessful status all return null, and handleException returns
 * null too, so a null result means no events were obtained.
 */
package com.alsanix.android.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTEvent;
import com.alsanix.android.server.MYTServerRequestUtil;
import com.alsanix.android.server.model.MYTJsonEvent;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.List;

import nz.co.jsalibrary.android.background.JSABackgroundJob;
import nz.co.jsalibrary.android.service.JSAStoppableProcess;
import nz.co.jsalibrary.android.util.JSANetworkUtil;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class MYTLoadEventsFromServerJob extends JSABackgroundJob.SimpleBackgroundJob<List<MYTEvent>> {

  private static final String URL_EXTRA = "URL_EXTRA";

  public static Bundle buildBundle(@NonNull String url) {
    Bundle bundle = new Bundle();
    bundle.putString(URL_EXTRA, url);
    return bundle;
  }

  @Override
  public List<MYTEvent> execute(@NonNull Context context, @Nullable Bundle bundle, @NonNull Handler uiThreadHandler,
                                @NonNull JSAStoppableProcess stoppableProcess) throws Exception {
    if (MYTApplication.isDebugging()) Log.e("MYT", getClass().getSimpleName() + " execute");

    if (!JSANetworkUtil.isNetworkConnected(context)) {
      return null;
    }

    // A null bundle gives a null URL, which is still passed to loadEvents.
    String url = bundle == null ? null : bundle.getString(URL_EXTRA);

    MYTServerRequestUtil.MYTService service = MYTServerRequestUtil.giveMeRetrofit();

    Call<ResponseBody> eventsRequest = service.loadEvents(url);
    Response<ResponseBody> response;
    try {
      response = eventsRequest.execute();
    } catch (Exception ex) {
      Log.e("MYT", "Exception performing events feed request: ", ex);
      return null;
    }

    if (!response.isSuccessful()) {
      Log.e("MYT", "REQUEST UNSUCCESSFUL");
      return null;
    }
    InputStream is = response.body().byteStream();
    // saveToFile closes the body stream, so the response needs no separate close.
    File json = saveToFile(is, context); // get json data from web response and save to file

    InputStream inputStream = new FileInputStream(json);
    // For a FileInputStream, available() gives the bytes left in the file, so the buffer is sized
    // to the whole file and read in a single call.
    int size = inputStream.available();
    byte[] buffer = new byte[size];
    inputStream.read(buffer);
    inputStream.close();

    String jsonStr = new String(buffer, "UTF-8");

    Gson gson = new GsonBuilder().create();

    Type listType = new TypeToken<List<MYTJsonEvent>>() {
    }.getType();
    // Elements are built as MYTJsonEvent instances under the List<MYTEvent> type. An empty file
    // parses to null, which is returned as it is.
    List<MYTEvent> feedItems = gson.fromJson(jsonStr, listType);
    return feedItems;
  }

  @NonNull
  private File saveToFile(@NonNull InputStream in, @NonNull Context context) throws IOException {
    // The name is fixed, so each run overwrites the copy from the previous run.
    String filename = "events.json";
    File eventsFile = new File(context.getFilesDir(), filename);

    OutputStream out = new FileOutputStream(eventsFile);

    try {
      byte[] buf = new byte[1024];
      int len;
      // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
      while ((len = in.read(buf)) != -1) {
        out.write(buf, 0, len);
      }
      out.flush();
    } finally {
      // Both streams are closed even if the copy throws. The exception then propagates out of
      // execute.
      in.close();
      out.close();
    }
    return eventsFile;
  }

  @Override
  public List<MYTEvent> handleException(@NonNull Context context, @Nullable Bundle bundle, @NonNull Exception e,
                                        @NonNull Handler uiThreadHandler,
                                        @NonNull JSAStoppableProcess stoppableProcess) {
    Log.e("MYT", "Exception in " + getClass().getSimpleName(), e);
    MYTRaygunUtil.sendException(e);
    return null;
  }

}
