/*
 * Sets up the app-wide objects once in onCreate and hands them out through static getters that
 * read the instance kept in sApplication, so most getters depend on onCreate having run first. A
 * connectivity receiver registered there turns a regained connection into an EVENT_WIFI_CONNECTED
 * model event. startBridgeLogging and stopBridgeLogging share two maps keyed by handler. Between a
 * start and its matching stop, a local receiver records which of the handler's actions were
 * broadcast, and the stop unregisters it and returns what was recorded.
 */
package com.alsanix.android.core;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.alsanix.android.eo.MYTDbHelper;
import com.alsanix.android.ui.widgets.MYTMediaMixin;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nz.co.jsalibrary.android.broadcast.JSABroadcastHandler;
import nz.co.jsalibrary.android.util.JSANetworkUtil;

/**
 * The application: holds the app-wide singletons (model, database, JSON mapper, image loader)
 * and keeps broadcasts that arrive while a screen is stopped until it starts again.
 */
public class MYTApplication extends Application {

    /**
     * Set in onCreate; the static getters that dereference it throw NullPointerException if called
     * earlier, while isDebugging returns false instead.
     */
    private static MYTApplication sApplication;

    private MYTApplicationModel mApplicationModel;
    private ObjectMapper mJsonMapper;
    private MYTDbHelper mDbHelper;
    private DisplayImageOptions mFadeInImageLoaderOptions;
    private boolean mDebugging;
    private GoogleApiClient mGoogleApiClient;
    private MYTMediaMixin mMediaPlayerMixin;

    /**
     * Broadcasts missed by each stopped handler, and the receivers collecting them.
     */
    private final Map<JSABroadcastHandler, BroadcastReceiver> mBridgeReceivers = new HashMap<>();
    private final Map<JSABroadcastHandler, Set<String>> mMissedActions = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;
        // True only for builds carrying FLAG_DEBUGGABLE; DeleteToursIntentService reads it through
        // isDebugging to choose its timing argument.
        mDebugging = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        // Unknown JSON properties are ignored rather than failing, so server fields with no
        // matching Java property don't break parsing.
        mJsonMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mDbHelper = new MYTDbHelper(this);
        mApplicationModel = new MYTApplicationModel(this);

        // Screens must pass these options explicitly to get the 300 ms fade; the loader's defaults
        // below only cache, without fading.
        mFadeInImageLoaderOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .displayer(new FadeInBitmapDisplayer(300)).build();
        // ImageLoader must be initialised before any display call, and this is the one place it
        // is.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build())
                .build());

        // Screens refresh their images and rows when a connection comes back.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // CONNECTIVITY_ACTION also fires when a connection drops, so only broadcasts that
                // leave the device connected raise the event.
                if (JSANetworkUtil.isNetworkConnected(context)) {
                    // This receiver runs on the main thread, so fireEvent delivers to listeners
                    // directly rather than posting.
                    mApplicationModel.fireEvent("EVENT_WIFI_CONNECTED", null);
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static MYTApplication getApplication() {
        return sApplication;
    }

    public static Context getContext() {
        return sApplication.getApplicationContext();
    }

    public static MYTApplicationModel getApplicationModel() {
        return sApplication.mApplicationModel;
    }

    public static ObjectMapper getJsonMapper() {
        return sApplication.mJsonMapper;
    }

    public static MYTDbHelper getDbHelper() {
        return sApplication.mDbHelper;
    }

    public static ImageLoader getImageLoader() {
        return ImageLoader.getInstance();
    }

    public static DisplayImageOptions getFadeInImageLoaderOptions() {
        return sApplication.mFadeInImageLoaderOptions;
    }

    /**
     * The one player of the stops' audio, made on first use.
     */
    public static synchronized MYTMediaMixin getMediaPlayerMixin() {
        // Static synchronized, so two threads calling at once can't each create a player.
        if (sApplication.mMediaPlayerMixin == null) {
            sApplication.mMediaPlayerMixin = new MYTMediaMixin();
        }
        return sApplication.mMediaPlayerMixin;
    }

    public static boolean isDebugging() {
        return sApplication != null && sApplication.mDebugging;
    }

    public static boolean getIsTablet(Context context) {
        // A smallest width of 600dp or more counts as a tablet in either orientation; a phone
        // whose smallest width is 411dp gives false.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The Play services client for geofencing, built on first use.
     */
    public synchronized GoogleApiClient getGoogleApiClient() {
        // Building does not connect the client; whoever uses it connects it.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).build();
        }
        return mGoogleApiClient;
    }

    /**
     * Collects the handler's actions that are broadcast from now until stopBridgeLogging.
     */
    public void startBridgeLogging(final JSABroadcastHandler broadcastHandler) {
        // Unregisters any receiver left from an earlier start for the same handler, so a second
        // start doesn't leak it; that earlier start's record is dropped.
        stopBridgeLogging(broadcastHandler);
        // A set, so an action broadcast several times is reported once.
        final Set<String> missed = new HashSet<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // LocalBroadcastManager delivers on the main thread, so the set is only written
                // there.
                missed.add(intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter();
        // A handler with no actions gives a filter that matches nothing, and its set stays empty.
        for (String action : broadcastHandler.getActions()) {
            filter.addAction(action);
        }
        mMissedActions.put(broadcastHandler, missed);
        mBridgeReceivers.put(broadcastHandler, receiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    /**
     * The actions broadcast since startBridgeLogging; empty when logging was never started.
     */
    public Set<String> stopBridgeLogging(JSABroadcastHandler broadcastHandler) {
        // A handler never started, or already stopped, has no entry, so nothing is unregistered.
        BroadcastReceiver receiver = mBridgeReceivers.remove(broadcastHandler);
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        Set<String> missed = mMissedActions.remove(broadcastHandler);
        // If "A" was broadcast twice and "B" once since the start, the result is {A, B}.
        return missed == null ? new HashSet<String>() : missed;
    }
}
