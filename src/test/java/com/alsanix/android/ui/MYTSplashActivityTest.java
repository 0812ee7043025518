/*
 * Runs the launcher twice. The first run is online against the test server: it checks the loading
 * text, that the launcher finishes, and that the home screen it opens shows four tabs and the Old
 * Town tour. The second run is offline with the in-memory tours cleared; it checks that no new
 * server request is made and that the saved tours still appear.
 */
package com.alsanix.android.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MYTSplashActivityTest {

    @Test
    public void theLauncherLoadsTheAppDataThenOpensHomeAndLaterOfflineUsesTheSavedData() throws Exception {
        MYTTestServer.get();
        MYTSplashActivity splash = Robolectric.buildActivity(MYTSplashActivity.class).setup().get();
        MYTHomeActivity home = MYTScreens.next(splash);

        assertEquals("Loading tours…", ((TextView) splash.findViewById(R.id.state_textview)).getText().toString());
        assertTrue(splash.isFinishing());
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals(Arrays.asList("Tours", "Collections", "Events", "Information"), MYTScreens.texts(tabs));
        assertTrue(MYTScreens.texts(home.findViewById(android.R.id.list)).contains("Old Town"));

        // A later start without a network, with no tours in memory, shows those it saved.
        ConnectivityManager connectivityManager = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is marked disconnected for the second launch.
        shadowOf(connectivityManager.getActiveNetworkInfo()).setConnectionStatus(false);
        // Clearing the tours in memory means any tour the second home screen shows must come from
        // saved data.
        MYTApplication.getApplicationModel().setTours(new ArrayList<MYTTour>(), false);
        // The request count is taken before the second start, so the later check shows the offline
        // launch sent no request.
        int requests = MYTTestServer.get().requests.size();

        home = MYTScreens.next(Robolectric.buildActivity(MYTSplashActivity.class).setup().get());

        assertEquals(requests, MYTTestServer.get().requests.size());
        assertTrue(MYTScreens.texts(home.findViewById(android.R.id.list)).contains("Old Town"));
    }
}
