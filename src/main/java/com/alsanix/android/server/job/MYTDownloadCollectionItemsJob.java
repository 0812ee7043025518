/*
 * Downloads one page of a collection's items and saves the raw body to a file named from the
 * collection id and page number. It can also delete every saved page of a collection. The
 * Bundle-based execute unpacks the extras and hands them to the typed overload, which can also be
 * called directly. That overload sets mCollectionId and mPage before getOutputFile runs, because
 * getFileName builds the name from those fields. Failures return false, and deleteFiles catches
 * and reports all of its own exceptions.
 */
package com.alsanix.android.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.local.job.MYTParseCollectionItemsJob;
import com.alsanix.android.server.MYTServerRequestUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import nz.co.jsalibrary.android.service.JSAStoppableProcess;
import nz.co.jsalibrary.android.util.JSANetworkUtil;

import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import retrofit2.Call;
import retrofit2.Response;

public class MYTDownloadCollectionItemsJob extends MYTBaseServerJob<Boolean> {

  private static final String COLLECTION_ID_EXTRA = "COLLECTION_ID_EXTRA";
  private static final String SINCE_EXTRA = "SINCE_EXTRA";
  private static final String PAGE_EXTRA = "PAGE_EXTRA";
  private static final String PER_PAGE_EXTRA = "PER_PAGE_EXTRA";

  private String mCollectionId;
  private String mPage;

  /**
   * Only the collection id and the since value are packed. Page and per-page stay absent, so
   * execute reads them as null and the file is named as page 1.
   */
  public static Bundle buildBundle(@NonNull String collectionId, @Nullable String since) {
    Bundle bundle = new Bundle();
    bundle.putString(COLLECTION_ID_EXTRA, collectionId);
    bundle.putString(SINCE_EXTRA, since);
    return bundle;
  }

  @Override
  public Boolean execute(@NonNull Context context, @Nullable Bundle bundle, @NonNull Handler uiThreadHandler, @NonNull JSAStoppableProcess stoppableProcess) throws Exception {
    String collectionId = bundle == null ? null : bundle.getString(COLLECTION_ID_EXTRA);
    String since = bundle == null ? null : bundle.getString(SINCE_EXTRA);
    String page = bundle == null ? null : bundle.getString(PAGE_EXTRA);
    String perPage = bundle == null ? null : bundle.getString(PER_PAGE_EXTRA);
    return execute(context, collectionId, since, page, perPage);
  }

  public Boolean execute(@NonNull Context context, @Nullable String collectionId, @Nullable String since, @Nullable String page, @Nullable String perPage) {
    if (MYTApplication.isDebugging()) Log.e("MYT", getClass().getSimpleName() + " execute");

    if (!JSANetworkUtil.isNetworkConnected(context)) {
      return false;
    }

    mCollectionId = collectionId;
    mPage = page;
    // Null and empty ids are rejected before any request. The id must also be numeric, because
    // getFileName passes it to Integer.parseInt when the file is named after the download.
    if (TextUtils.isEmpty(mCollectionId)) {
      Log.e("MYT", getClass().getSimpleName() + " requires collection id");
      return false;
    }

    MYTServerRequestUtil.MYTService service = MYTServerRequestUtil.giveMeRetrofit();
    // Null page, perPage or since values are passed through unchanged.
    Call<ResponseBody> getCollectionItemsRequest = service.getCollectionItems(collectionId, page, perPage, since);
    Response<ResponseBody> collectionResponse = null;
    try {
      collectionResponse = getCollectionItemsRequest.execute();
      if (collectionResponse == null) {
        return false;
      }
      if (!collectionResponse.isSuccessful()) {
        Log.e("MYT", getClass().getSimpleName() + " REQUEST UNSUCCESSFUL " + collectionResponse.code());
        return false;
      }
    } catch (IOException e) {
      Log.e("MYT", "Exception performing config request: ", e);
      e.printStackTrace();
      return false;
    }

    // Only a successful response with a body reaches the copy below.
    if (collectionResponse.body() == null) {
      return false;
    }

    Source source = Okio.source(collectionResponse.body().byteStream());
    BufferedSink sink = null;
    try {
      // The target file is overwritten. For example, collection "12" with a null page is saved
      // under constructFileName(12, 1).
      sink = Okio.buffer(Okio.sink(getOutputFile(context)));
      sink.writeAll(source);
      return true;
    } catch (IOException e) {
      e.printStackTrace();
      MYTRaygunUtil.sendException(e);
    } finally {
      // The body is closed whatever the outcome. A failure to close the sink is only printed, so
      // it cannot replace the returned value.
      collectionResponse.body().close();
      if (sink != null) {
        try {
          sink.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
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
    // For example, mCollectionId "7" and mPage "3" give constructFileName(7, 3), and a null mPage
    // counts as page 1.
    int collectionId = Integer.parseInt(mCollectionId);
    return MYTParseCollectionItemsJob.constructFileName(collectionId, mPage == null ? 1 : Integer.parseInt(mPage));
  }

  /**
   * Removes every file in the files directory whose name starts with this collection's matcher, so
   * all saved pages go at once. Any exception is reported through MYTRaygunUtil and is not
   * rethrown.
   */
  public static void deleteFiles(Context context, Integer collectionId) {
    try {
      final File dir = new File(context.getFilesDir().getPath());
      final String matcher = MYTParseCollectionItemsJob.constructFileNameMatcher(collectionId);
      File[] dirContents = dir.listFiles(new FilenameFilter() {
        @Override
        public boolean accept(File file, String s) {
          return s.startsWith(matcher);
        }
      });

      if (MYTApplication.isDebugging()) Log.d("tag", "Deleting " + dirContents.length + " for collection " + collectionId);
      int actuallyDeleted = 0;
      for (File file : dirContents) {
        // File.delete returns false instead of throwing when a file cannot be removed, so
        // actuallyDeleted can be lower than the number of files listed.
        boolean deleted = file.delete();
        if (deleted) {
          ++actuallyDeleted;
        }
      }

      if (MYTApplication.isDebugging()) Log.d("tag", "Deleted " + actuallyDeleted + " files");
    } catch (Exception e) {
      e.printStackTrace();
      MYTRaygunUtil.sendException(e);
    }
  }
}
