package com.alsanix.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.eo.object.MYTAppPage;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourGeoFence;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.local.job.MYTLoadConfigJob;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTGeoFenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import nz.co.jsalibrary.android.event.JSAOnEventListener;
import nz.co.jsalibrary.android.event.events.JSAPropertyChangeEvent;

/**
 * The app's state: app data, colours, tours and their progress, the user's location and
 * settings. Every change is announced to the registered listeners as a JSAPropertyChangeEvent,
 * always on the main thread, since jobs change the model from worker threads.
 */
public class MYTApplicationModel {

    private static final String PREFERENCE_LANGUAGE = "language_preference";
    private static final String PREFERENCE_LOCATION = "location_preference";
    private static final String PREFERENCE_AUTO_PLAY = "auto_play_stop_audio_preference";

    private final SharedPreferences mPreferences;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<JSAOnEventListener<JSAPropertyChangeEvent>> mListeners = new CopyOnWriteArrayList<>();

    private volatile MYTAppData mAppData;
    private volatile MYTColorPalette mColorPalette;
    private volatile List<MYTTour> mTours = new ArrayList<>();
    private volatile MYTTour mCurrentTour;
    private volatile Location mUserLocation;
    private volatile boolean mUseMapsOnline;
    private final Map<Integer, Integer> mDownloadPercentages = new HashMap<>();

    // Collection items are parsed one collection at a time, in the order asked for.
    private volatile boolean mDownloadingCollections;
    private volatile boolean mParsingCollectionItems;
    private final Set<Integer> mCollectionParsingQueue = new LinkedHashSet<>();

    MYTApplicationModel(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // Listeners

    public void registerListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
        mListeners.remove(listener);
    }

    void fireEvent(String propertyName, Object value) {
        final JSAPropertyChangeEvent event = new JSAPropertyChangeEvent(propertyName, value);
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                for (JSAOnEventListener<JSAPropertyChangeEvent> listener : mListeners) {
                    listener.onEvent(event);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            delivery.run();
        } else {
            mMainHandler.post(delivery);
        }
    }

    // Start-up progress, shown by the splash screen

    public void setInitialisationState(MYTLoadConfigJob.State state) {
        fireEvent("initialisation_event", state);
    }

    public void setInitialisationMessage(String message) {
        fireEvent("initialisation_message", message);
    }

    // App data

    @Nullable
    public MYTAppData getAppData() {
        return mAppData;
    }

    public void setAppData(@NonNull MYTAppData appData) {
        mAppData = appData;
        mColorPalette = new MYTColorPalette(appData.mColors);
        fireEvent("event_app_data_loaded", appData);
        fireEvent("event_app_colors_loaded", mColorPalette);
        fireEvent("event_tour_colors_loaded", mColorPalette);
        fireEvent("event_app_pages_loaded", appData.mPages);
    }

    /**
     * The pages in the given language, else in the app's primary language; null before app data
     * is loaded.
     */
    @Nullable
    public List<MYTAppPage> getAppPages(String languageCode) {
        if (mAppData == null) {
            return null;
        }
        List<MYTAppPage> pages = mAppData.mPages.get(languageCode);
        return pages != null ? pages : mAppData.mPages.get(mAppData.mPrimaryLanguage);
    }

    public boolean hasCollections() {
        return mAppData != null && !mAppData.mCollections.isEmpty();
    }

    public boolean hasGeoFences() {
        return mAppData != null && !mAppData.mGeofences.isEmpty();
    }

    // Colours

    @Nullable
    public MYTColorPalette getColorPalette() {
        return mColorPalette;
    }

    /**
     * Tours have no colours of their own, so every tour uses the app's palette.
     */
    @Nullable
    public MYTColorPalette getTourColorPalette(boolean useAppColorScheme) {
        return mColorPalette;
    }

    @Nullable
    public MYTColorPalette getTourColorPalette(boolean useAppColorScheme, MYTTour tour) {
        return mColorPalette;
    }

    @Nullable
    public MYTColorPalette getTourColorPaletteForTour(boolean forTour, boolean useAppColorScheme) {
        return mColorPalette;
    }

    // Tours

    public boolean hasTours() {
        return !mTours.isEmpty();
    }

    /**
     * The top-level tours and groups, in order.
     */
    @NonNull
    public List<MYTTour> getTours() {
        return new ArrayList<>(mTours);
    }

    /**
     * The tours of the given group, or the top-level tours for null.
     */
    @NonNull
    public List<MYTTour> getTours(@Nullable MYTTour parentTour) {
        if (parentTour == null) {
            return getTours();
        }
        MYTTour group = findGroup(parentTour.mID, mTours);
        return group == null ? new ArrayList<MYTTour>() : group.getTours();
    }

    public void setTours(@NonNull List<MYTTour> tours, boolean notify) {
        mTours = new ArrayList<>(tours);
        if (notify) {
            fireEvent("event_tours_loaded", getTours());
        }
    }

    /**
     * The leaf tour of the given version group, searched through every group.
     */
    @Nullable
    public MYTTour getTour(int versionGroupId) {
        return findTour(versionGroupId, mTours);
    }

    /**
     * The group of the given id (MYTTour.mID), searched through every group.
     */
    @Nullable
    public MYTTour getGroup(int id) {
        return findGroup(id, mTours);
    }

    @Nullable
    private static MYTTour findTour(int versionGroupId, List<MYTTour> tours) {
        for (MYTTour tour : tours) {
            MYTTour found = tour.isGroup() ? findTour(versionGroupId, tour.getTours())
                    : (tour.mVersionGroupID == versionGroupId ? tour : null);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Nullable
    private static MYTTour findGroup(int id, List<MYTTour> tours) {
        for (MYTTour tour : tours) {
            if (tour.isGroup()) {
                MYTTour found = tour.mID == id ? tour : findGroup(id, tour.getTours());
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Announces that a tour's state changed (its download, install or deletion progress).
     */
    public void tourUpdated(@Nullable MYTTour tour) {
        fireEvent("event_tour_updated", tour);
    }

    /**
     * Percentage 0 to 100 of the tour's download, or -1 when it is not downloading.
     */
    public void setDownloadPercentage(int percentage, @Nullable MYTTour tour) {
        if (tour == null) {
            return;
        }
        synchronized (mDownloadPercentages) {
            mDownloadPercentages.put(tour.mVersionGroupID, percentage);
        }
        fireEvent("event_download_percentage", tour);
    }

    public int getDownloadPercentage(@NonNull MYTTour tour) {
        synchronized (mDownloadPercentages) {
            Integer percentage = mDownloadPercentages.get(tour.mVersionGroupID);
            return percentage == null ? -1 : percentage;
        }
    }

    @Nullable
    public MYTTour getCurrentTour() {
        return mCurrentTour;
    }

    /**
     * A new current tour brings its own geofences, so the fences are registered again.
     */
    public void setCurrentTour(@Nullable MYTTour tour) {
        boolean changed = tour == null ? mCurrentTour != null : mCurrentTour == null || mCurrentTour.mID != tour.mID;
        mCurrentTour = tour;
        if (changed) {
            MYTGeoFenceUtil.MonitorGeofencesIntentService.startService(MYTApplication.getContext());
        }
    }

    // Geofences and location

    /**
     * The user's choice of geofences for the current tour, or null when none was made.
     */
    @Nullable
    public Boolean getCurrentTourGeofencesEnabled() {
        return mCurrentTour == null ? null : mCurrentTour.mGeofencesEnabled;
    }

    /**
     * The current tour's stops that have a place and a radius. They are not stored.
     */
    @NonNull
    public List<MYTGeoFence> getCurrentTourGeofences() {
        List<MYTGeoFence> geofences = new ArrayList<>();
        if (mCurrentTour != null) {
            for (MYTTourStop stop : mCurrentTour.getTourStops()) {
                if ((stop.getLatitude() != 0 || stop.getLongitude() != 0) && stop.getRadius() != null) {
                    geofences.add(new MYTTourGeoFence(stop));
                }
            }
        }
        return geofences;
    }

    public boolean getGlobalTourGeofencesEnabled() {
        return mPreferences.getBoolean(PREFERENCE_LOCATION, false);
    }

    /**
     * The settings screen calls this once the location permission is answered, or when location
     * is switched off, so the fences are registered again.
     */
    public void setGlobalTourGeofencesEnabled(boolean enabled) {
        mPreferences.edit().putBoolean(PREFERENCE_LOCATION, enabled).apply();
        MYTGeoFenceUtil.MonitorGeofencesIntentService.startService(MYTApplication.getContext());
    }

    /**
     * Announces that a stored geofence was triggered.
     */
    public void geofencesUpdated() {
        fireEvent(MYTGeoFenceUtil.EVENT_GEOFENCE_UPDATED, null);
    }

    public boolean getGlobalAutoPlayStopAudioForGeofence() {
        return mPreferences.getBoolean(PREFERENCE_AUTO_PLAY, false);
    }

    public void setGlobalAutoPlayStopAudioForGeofence(boolean autoPlay) {
        mPreferences.edit().putBoolean(PREFERENCE_AUTO_PLAY, autoPlay).apply();
    }

    @Nullable
    public Location getUserLocation() {
        return mUserLocation;
    }

    public void setUserLocation(@Nullable Location location) {
        mUserLocation = location;
    }

    public boolean isUseMapsOnline() {
        return mUseMapsOnline;
    }

    public void setUseMapsOnline(boolean useMapsOnline) {
        mUseMapsOnline = useMapsOnline;
    }

    /**
     * The language the user chose in the settings, or "_" when none was chosen.
     */
    @NonNull
    public String getPreferredLanguageCode() {
        return mPreferences.getString(PREFERENCE_LANGUAGE, "_");
    }

    // Collections

    public boolean isDownloadingCollections() {
        return mDownloadingCollections;
    }

    public void setDownloadingCollections(boolean downloading) {
        mDownloadingCollections = downloading;
    }

    public boolean isParsingCollectionItems() {
        return mParsingCollectionItems;
    }

    public void setParsingCollectionItems(boolean parsing) {
        mParsingCollectionItems = parsing;
    }

    public boolean isCollectionBeingParsed(Integer collectionId) {
        synchronized (mCollectionParsingQueue) {
            return mCollectionParsingQueue.contains(collectionId);
        }
    }

    public void addToCollectionParsingQueue(Integer collectionId) {
        synchronized (mCollectionParsingQueue) {
            mCollectionParsingQueue.add(collectionId);
        }
    }

    /**
     * The first queued collection, which stays queued while it is parsed; null when none is.
     */
    @Nullable
    public Integer getNextCollectionToParse() {
        synchronized (mCollectionParsingQueue) {
            return mCollectionParsingQueue.isEmpty() ? null : mCollectionParsingQueue.iterator().next();
        }
    }

    public void removeFromCollectionParsingQueue(Integer collectionId) {
        synchronized (mCollectionParsingQueue) {
            mCollectionParsingQueue.remove(collectionId);
        }
    }
}
