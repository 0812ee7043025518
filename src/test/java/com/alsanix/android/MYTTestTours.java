/*
 * Helpers that put the app into known states for Robolectric tests. loadTours starts the shared
 * MYTTestServer and runs the config job against it. downloadHarbourWalk builds on that and fetches
 * one tour's file. recordBroadcasts and runStartedService let a test run an IntentService in-line
 * and wait for a local broadcast it sends. MYTTestServer.get runs first so the server is up and
 * the myt.server_url and myt.content_url system properties are set before any job runs.
 */
package com.alsanix.android;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.local.job.MYTLoadConfigJob;
import com.alsanix.android.server.job.MYTDownloadTourFileJob;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sample tours for the tests: the app data from the stand-in server, then the Harbour Walk
 * (version group 7) downloaded.
 */
public class MYTTestTours {

    /**
     * Used both as the tour id for getTour and as the key for the tour's storage folder.
     */
    public static final int HARBOUR_WALK = 7;

    public static void loadTours() throws Exception {
        // get creates and starts the server only on its first call, so repeated loads in one run
        // share one server and its request log.
        MYTTestServer.get();
        // The job's boolean result is asserted, so a failed config load stops the test here rather
        // than in a later lookup.
        assertTrue(new MYTLoadConfigJob().execute(RuntimeEnvironment.getApplication(), null, MYTTestServer.HANDLER, MYTTestServer.NOT_STOPPED));
    }

    public static MYTTour downloadHarbourWalk() throws Exception {
        loadTours();
        assertTrue(MYTDownloadTourFileJob.execute(MYTApplication.getApplicationModel().getTour(HARBOUR_WALK), MYTTestServer.NOT_STOPPED));
        // The tour is looked up again after the download, so the caller gets the tour as the model
        // holds it now.
        return MYTApplication.getApplicationModel().getTour(HARBOUR_WALK);
    }

    /** Adds each local broadcast with one of the actions to the list. */
    public static void recordBroadcasts(final List<String> actions, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) filter.addAction(name);
        // The receiver is registered with LocalBroadcastManager, so it sees only in-process
        // broadcasts, and it stays registered for the rest of the test.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
    }

    /** Runs the service with the intent it was started with, then idles the main looper until it broadcasts the action. */
    public static void runStartedService(Class<? extends Service> service, List<String> broadcasts, String action) throws Exception {
        Intent intent;
        // Pops the shadow's queue of started services until one targets the requested class,
        // throwing away any that were queued before it; an empty queue yields null and the loop
        // throws.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(service.getName()));
        // Creates the service with the captured intent and calls onStartCommand with flags 0 and
        // start id 1; the work may finish later, so the loop below waits for its broadcast.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        // 20 s budget: if the action has not been recorded by then, the assertion fails with
        // "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!broadcasts.contains(action)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling the main looper delivers queued local broadcasts to the receivers from
            // recordBroadcasts; the short sleep gives other threads time to make progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle runs anything posted to the main thread together with the broadcast before
        // the caller starts asserting.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
