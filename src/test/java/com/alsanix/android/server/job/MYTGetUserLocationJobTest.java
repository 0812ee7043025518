/*
 * Checks that the user location job copies the location manager's last known fix into the app
 * model only once fine location permission is granted. run executes the job directly and then
 * idles the main looper, so anything the job posted to the main thread has run before the model is
 * read.
 */
package com.alsanix.android.server.job;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.core.MYTApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MYTGetUserLocationJobTest {

    private final Application mContext = RuntimeEnvironment.getApplication();

    private void run() throws Exception {
        new MYTGetUserLocationJob().execute(mContext, null, MYTTestServer.HANDLER, MYTTestServer.NOT_STOPPED);
        // Without idling, work posted to the main looper would not yet have run, and the model
        // would still look empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void putsTheLastKnownLocationIntoTheModelOnceLocationMayBeRead() throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-41.2858);
        location.setLongitude(174.779);
        location.setTime(System.currentTimeMillis());
        // The simulated GPS fix becomes the location manager's last known location.
        shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);

        run();
        // Without the permission, the model stays null even though a fix is available.
        assertNull(MYTApplication.getApplicationModel().getUserLocation());

        shadowOf(mContext).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        run();
        // The latitude must match the simulated fix to within 1e-9.
        assertEquals(-41.2858, MYTApplication.getApplicationModel().getUserLocation().getLatitude(), 1e-9);
    }
}
