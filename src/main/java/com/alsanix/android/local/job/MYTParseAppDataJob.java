/*
 * Reads a per-language JSON file from the app's private files directory and maps it into an
 * MYTAppData object on a background job. The caller builds the extras with buildBundle. execute
 * derives the file name from the language extra through getLanguageAppJsonFilename, opens that
 * file and passes the stream to MYTJsonUtil. Any read or parse failure is logged and reported
 * together with file diagnostics, and execute then returns null instead of throwing.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;

import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.util.MYTJsonUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import nz.co.jsalibrary.android.background.JSABackgroundJob;
import nz.co.jsalibrary.android.service.JSAStoppableProcess;

public class MYTParseAppDataJob extends JSABackgroundJob.SimpleBackgroundJob<MYTAppData> {

    /**
     * Key under which buildBundle stores the language and from which execute reads it back.
     */
    public static final String LANGUAGE_EXTRA = "LANGUAGE_EXTRA";

    public static Bundle buildBundle(final String language) {
        final Bundle b = new Bundle();
        b.putString(LANGUAGE_EXTRA, language);
        return b;
    }

    @Override
    public MYTAppData execute(final Context context, final Bundle extras,
                              final Handler uiThreadHandler,
                              final JSAStoppableProcess stoppableProcess) throws Exception {
        MYTAppData appData = null;
        FileInputStream fis = null;
        File outFile = null;
        // Null extras and a missing language both fall back to the default name, app.json.
        final String languageAppJsonFilename = getLanguageAppJsonFilename(extras == null ? null : extras.getString(LANGUAGE_EXTRA));
        try {
            outFile = new File(context.getFilesDir(), languageAppJsonFilename);
            fis = new FileInputStream(outFile);
            appData = MYTJsonUtil.mapJsonResult(MYTAppData.class, fis);
        } catch (final Exception e) {
            ArrayList<String> extraInfo = new ArrayList<>();
            // The label reads LANGUAGE_EXTRA, but the value recorded is the derived file name, for
            // example app-fr.json.
            extraInfo.add("LANGUAGE_EXTRA: " + languageAppJsonFilename);
            extraInfo.add("outFile: " + (outFile != null ? outFile.getAbsolutePath() : null));
            // File.length reports 0 for a file that does not exist, so a missing file and an empty
            // file both show 0 here.
            extraInfo.add("outFile size: " + (outFile != null ? outFile.length() : "0L"));
            extraInfo.add("outFile available space: " + (outFile != null ? outFile.getFreeSpace() : null));

            Log.e("MYT", "Error reading app data file from local storage: " + languageAppJsonFilename, e);
            MYTRaygunUtil.sendException(e, extraInfo);

        } finally {
            // fis is still null when the FileInputStream constructor threw, so only a stream that
            // was actually opened gets closed.
            if (fis != null) {
                fis.close();
            }
        }

        return appData;
    }

    @Override
    public MYTAppData handleException(final Context context, final Bundle extras,
                                      final Exception ex, final Handler uiThreadHandler,
                                      final JSAStoppableProcess stoppableProcess) {
        // Reports the exception and returns null, which is the same result a failed read gives
        // from execute.
        MYTRaygunUtil.sendException(ex);
        return null;
    }

    /**
     * Based on the specified language, this method will return the proper
     * app-specific JSON file name, falling back to the default one when no language is given.
     *
     * @param language the language code to be processed
     * @return the resultant file name
     */
    public static String getLanguageAppJsonFilename(@Nullable final String language) {
        // Example: "fr" gives "app-fr.json" and null gives "app.json". An empty string still adds
        // the dash and gives "app-.json".
        return "app" + (language == null ? "" : "-" + language) + ".json";
    }

}
