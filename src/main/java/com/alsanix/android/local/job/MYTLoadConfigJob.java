package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.server.MYTServerRequestUtil;
import com.alsanix.android.server.job.MYTDownloadAppDataFileJob;
import com.alsanix.android.server.model.MYTJsonGeoFence;
import com.alsanix.android.util.MYTGeoFenceUtil;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nz.co.jsalibrary.android.background.JSABackgroundJob;
import nz.co.jsalibrary.android.service.JSAStoppableProcess;

/**
 * Loads the app data at start-up: downloads the latest copy for the preferred language, parses
 * the saved copy (so it also works offline), stores its tours and collections and hands both to
 * the model, then starts the collections update and the events feed fetch. The model announces
 * each step as an initialisation_event. Its geofences are stored and monitored.
 */
public class MYTLoadConfigJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

    public enum State {
        DOWNLOAD_CONFIG,
        LOAD_CONFIG_FILE,
        LOAD_CONFIG_DB
    }

    /**
     * The app data shipped in the assets, saved on first run as the default app.json.
     */
    private static final String BUNDLED_APP_DATA = "app.json";

    @Override
    public Boolean execute(Context context, Bundle extras, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) throws Exception {
        MYTApplicationModel model = MYTApplication.getApplicationModel();
        String preferredLanguage = model.getPreferredLanguageCode();
        String language = preferredLanguage.equals("_") ? null : preferredLanguage;

        model.setInitialisationState(State.DOWNLOAD_CONFIG);
        // Every request carries the app's credentials, so before the first download they come
        // from the saved app data, or on first run from the bundled copy.
        if (model.getAppData() == null) {
            MYTAppData savedAppData = parseSavedAppData(context, language, uiThreadHandler, stoppableProcess);
            if (savedAppData != null) {
                model.setAppData(savedAppData);
            }
        }
        new MYTDownloadAppDataFileJob().execute(context, MYTDownloadAppDataFileJob.buildBundle(language), uiThreadHandler, stoppableProcess);

        model.setInitialisationState(State.LOAD_CONFIG_FILE);
        MYTAppData appData = parseSavedAppData(context, language, uiThreadHandler, stoppableProcess);
        if (appData == null) {
            return false;
        }
        model.setAppData(appData);

        model.setInitialisationState(State.LOAD_CONFIG_DB);
        Boolean saved = new MYTSaveConfigDBJob().execute(context, MYTSaveConfigDBJob.buildBundle(appData.mTours), uiThreadHandler, stoppableProcess);
        List<MYTTour> tours = MYTApplication.getDbHelper().getTable(MYTTour.class).queryBuilder()
                .orderBy(MYTTour.POSITION_COLUMN, true)
                .where().isNull(MYTTour.PARENT_TOUR_COLUMN)
                .query();
        model.setTours(tours, true);
        saveGeofences(appData.mGeofences);

        // The collections are listed at once; their items are brought up to date in the background.
        Dao<MYTDbCollection, Integer> collections = MYTApplication.getDbHelper().getTable(MYTDbCollection.class);
        collections.deleteBuilder().delete();
        for (MYTDbCollection collection : appData.mCollections) {
            collections.create(collection);
        }
        if (model.hasCollections()) {
            MYTLocalJobUtil.UpdateCollectionsIntentService.startService(context);
        }
        // The fetched feed is saved for the events list.
        if (appData.isEventsFeedEnabled()) {
            uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    new MYTServerRequestUtil.FetchCalendarEventsAsyncTask(context, appData.mEventsFeedUrl).execute();
                }
            });
        }

        MYTServerRequestUtil.FetchAppImagesIntentService.startService(context, appData.mImages);
        MYTServerRequestUtil.FetchCoverImagesIntentService.startService(context, tours);
        MYTGeoFenceUtil.MonitorGeofencesIntentService.startService(context);
        return Boolean.TRUE.equals(saved);
    }

    /**
     * Replaces the stored geofences with the app data's; a fence already triggered stays so.
     */
    private static void saveGeofences(List<MYTJsonGeoFence> geofences) throws SQLException {
        Dao<MYTDbGeoFence, Integer> table = MYTApplication.getDbHelper().getTable(MYTDbGeoFence.class);
        Set<Integer> triggered = new HashSet<>();
        for (MYTDbGeoFence geofence : table.queryForEq(MYTDbGeoFence.TRIGGERED_COLUMN, true)) {
            triggered.add(geofence.getUniqueId());
        }
        TableUtils.clearTable(table.getConnectionSource(), MYTDbGeoFence.class);
        for (MYTJsonGeoFence geofence : geofences) {
            table.create(new MYTDbGeoFence(geofence, triggered.contains(geofence.getUniqueId())));
        }
    }

    /**
     * Parses the saved app data of the language, else the default app.json, which is first
     * copied from the assets when missing.
     */
    private static MYTAppData parseSavedAppData(Context context, String language, Handler uiThreadHandler,
                                                JSAStoppableProcess stoppableProcess) throws Exception {
        if (language != null && !new File(context.getFilesDir(), MYTParseAppDataJob.getLanguageAppJsonFilename(language)).exists()) {
            language = null;
        }
        File defaultFile = new File(context.getFilesDir(), MYTParseAppDataJob.getLanguageAppJsonFilename(null));
        if (language == null && !defaultFile.exists()) {
            InputStream in = context.getAssets().open(BUNDLED_APP_DATA);
            OutputStream out = new FileOutputStream(defaultFile);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }
        }
        return new MYTParseAppDataJob().execute(context, MYTParseAppDataJob.buildBundle(language), uiThreadHandler, stoppableProcess);
    }
}
