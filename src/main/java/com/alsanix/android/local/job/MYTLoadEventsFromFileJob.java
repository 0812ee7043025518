/*
 * Loads the list of events from events.json in the app's private files directory, first copying it
 * there from the bundled assets if it is not yet present. The whole file is read into memory,
 * decoded as UTF-8 and parsed by Gson into a list of MYTJsonEvent. The result is null when neither
 * the file nor the asset exists, when the copy fails, or when any exception reaches
 * handleException, which logs and reports it. Once copied, the local file is what later runs read,
 * so the asset is only read on first use.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alsanix.android.data.MYTEvent;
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

public class MYTLoadEventsFromFileJob extends JSABackgroundJob.SimpleBackgroundJob<List<MYTEvent>> {

    @Override
    public List<MYTEvent> execute(Context context, Bundle extras, Handler uiThreadHandler, JSAStoppableProcess abortHandler) throws Exception {

        InputStream eventsStream;
        File eventsFile = new File(context.getFilesDir(), "events.json");

        if (!eventsFile.exists()) {
            // An empty path lists the root of the assets folder; only an entry named exactly
            // events.json is copied.
            String[] files = context.getAssets().list("");
            boolean result = false;

            for (int i = 0; i < files.length; i++) {

                if (files[i].equals("events.json")) {
                    result = copyEventsFileFromAssets(context, files[i]);
                    break;
                }
            }

            // result stays false when no such asset exists, as well as when the copy fails.
            if (!result) {
                return null;
            }
        }

        eventsStream = new FileInputStream(eventsFile);

        // The buffer is sized from available(), the number of bytes the file stream reports as
        // readable.
        int size = eventsStream.available();
        byte[] buffer = new byte[size];
        eventsStream.read(buffer);
        eventsStream.close();

        String json = new String(buffer, "UTF-8");

        Gson gson = new GsonBuilder().create();

        // The anonymous TypeToken subclass keeps the generic element type, which Gson needs to
        // build a typed list rather than untyped maps.
        Type type = new TypeToken<List<MYTJsonEvent>>(){}.getType();

        return gson.fromJson(json, type);
    }

    @Override
    public List<MYTEvent> handleException(Context context, Bundle extras, Exception e, Handler uiThreadHandler, JSAStoppableProcess abortHandler) {
        Log.e("MYT", "Exception in " + this.getClass().getSimpleName(), e);
        MYTRaygunUtil.sendException(e);
        return null;
    }

    /**
     * Returns true after a full copy; on an IOException while opening or copying it logs, reports,
     * deletes the partial file and returns false. Closing in finally can still throw an
     * IOException out of this method.
     */
    private boolean copyEventsFileFromAssets(Context context, String filename) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            AssetManager assetManager = context.getAssets();

            in = assetManager.open(filename);

            File outFile = new File(context.getFilesDir(), "events.json");
            // FileOutputStream creates the file, or truncates an existing one, before the copy
            // starts.
            out = new FileOutputStream(outFile);
            copyFile(in, out);
            return true;
        } catch (IOException e) {
            Log.e("tag", "Failed to move file from assets to local storage: " + filename, e);
            MYTRaygunUtil.sendException(e);
            // A partial copy would be read as the events file on every later run.
            new File(context.getFilesDir(), "events.json").delete();
            return false;
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.flush();
                out.close();
            }
        }
    }

    private void copyFile(InputStream in, OutputStream out) throws IOException {
        // Data moves in 1024-byte chunks until read returns -1; only the bytes read are written,
        // so a final short chunk is not padded.
        byte[] buffer = new byte[1024];
        int read;

        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }
}
