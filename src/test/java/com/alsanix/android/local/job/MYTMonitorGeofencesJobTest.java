package com.alsanix.android.local.job;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import nz.co.jsalibrary.android.event.JSAOnEventListener;
import nz.co.jsalibrary.android.event.events.JSAPropertyChangeEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MYTMonitorGeofencesJobTest {

    private final Application mContext = RuntimeEnvironment.getApplication();
    private final List<String> mUpdates = new ArrayList<>();

    private void loadAppData() throws Exception {
        new MYTLoadConfigJob().execute(mContext, null, MYTTestServer.HANDLER, MYTTestServer.NOT_STOPPED);
    }

    private boolean isTriggered(int id) throws Exception {
        return MYTApplication.getDbHelper().getTable(MYTDbGeoFence.class).queryForId(id).isTriggered();
    }

    @Test
    public void enteringAStoredFenceMarksOnlyItTriggeredAndAReloadKeepsThat() throws Exception {
        MYTTestServer.get();
        shadowOf(mContext).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        loadAppData();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mUpdates.add("broadcast");
            }
        }, new IntentFilter("EVENT_GEOFENCE_UPDATED"));
        MYTApplication.getApplicationModel().registerListener(new JSAOnEventListener<JSAPropertyChangeEvent>() {
            @Override
            public void onEvent(JSAPropertyChangeEvent event) {
                if (event.getPropertyName().equals("EVENT_GEOFENCE_UPDATED")) mUpdates.add("event");
            }
        });

        assertTrue(new MYTMonitorGeofencesJob().execute(mContext, null, MYTTestServer.HANDLER, MYTTestServer.NOT_STOPPED));
        // 30 m from the centre of the harbour fence, far from the garden gates.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-41.2855);
        location.setLongitude(174.7790);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(isTriggered(1));
        assertFalse(isTriggered(2));
        assertEquals(2, mUpdates.size());
        assertTrue(mUpdates.contains("broadcast") && mUpdates.contains("event"));

        loadAppData();
        assertTrue(isTriggered(1));
    }
}
