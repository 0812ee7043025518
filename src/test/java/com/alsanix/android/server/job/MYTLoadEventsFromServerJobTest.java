/*
 * Tests the two calendar-event tasks. LoadCalendarEventsAsyncTask returns the saved events, and
 * FetchCalendarEventsAsyncTask fetches and parses a feed from a URL. setUp starts the test server
 * and runs the config job before each test; the first test then reads its feed URL from the
 * model's app data. The bundled events show until a feed is fetched, and after that the fetched
 * feed is what loads. A missing file, JSON that is no feed, a 401 or no connection each make the
 * fetch give null.
 */
package com.alsanix.android.server.job;

import android.content.Context;
import android.net.ConnectivityManager;

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTEvent;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.local.job.MYTLoadConfigJob;
import com.alsanix.android.server.MYTServerRequestUtil;
import com.alsanix.android.util.MYTUtil;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MYTLoadEventsFromServerJobTest {

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        MYTTestServer.get();
        mContext = RuntimeEnvironment.getApplication();
        new MYTLoadConfigJob().execute(mContext, null, MYTTestServer.HANDLER, MYTTestServer.NOT_STOPPED);
    }

    private List<MYTEvent> loadSaved() throws Exception {
        // Blocks up to ten seconds for the task's result, and times out otherwise.
        return new MYTLocalJobUtil.LoadCalendarEventsAsyncTask(mContext).execute().get(10, TimeUnit.SECONDS);
    }

    private List<MYTEvent> fetch(String url) throws Exception {
        return new MYTServerRequestUtil.FetchCalendarEventsAsyncTask(mContext, url).execute().get(10, TimeUnit.SECONDS);
    }

    @Test
    public void theBundledEventsShowUntilTheFeedIsFetchedThenTheSavedFeed() throws Exception {
        // Before any fetch, the saved events are the bundled ones.
        assertEquals("Garden Open Day", loadSaved().get(0).getName());

        List<MYTEvent> feed = fetch(MYTApplication.getApplicationModel().getAppData().mEventsFeedUrl);

        assertEquals(2, feed.size());
        MYTEvent festival = feed.get(0);
        // The parsed start date must equal, in milliseconds, the same timestamp read by
        // MYTUtil.parseAppTime.
        assertEquals(MYTUtil.parseAppTime("2019-04-06T10:00:00+1300"), festival.getStartDateValue().getTime());
        assertEquals("https://example.com/festival/tickets", festival.getOfferUrl());
        // The fetched feed has replaced the saved events, so the second saved event is now the
        // feed's.
        assertEquals("Night Market", loadSaved().get(1).getName());
    }

    @Test
    public void aFeedThatCannotBeFetchedOrParsedGivesNull() throws Exception {
        String base = MYTTestServer.get().baseUrl();
        // A path the server cannot find gives null.
        assertNull(fetch(base + "/feeds/missing.json"));
        // app.json is valid JSON but no events feed, so parsing fails and the fetch gives null.
        assertNull(fetch(base + "/app.json"));

        // A 401 to the app's credentials ends the request; they are not sent again and again.
        MockWebServer server = new MockWebServer();
        // The dispatcher answers every request with 401, whatever its path, so any further attempt
        // would raise the request count checked below.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(401);
            }
        });
        server.start();
        assertNull(fetch(server.url("/feeds/events.json").toString()));
        assertEquals(2, server.getRequestCount());
        server.shutdown();

        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline, even the feed URL that works above gives null.
        shadowOf(connectivityManager.getActiveNetworkInfo()).setConnectionStatus(false);
        assertNull(fetch(base + "/feeds/events.json"));
    }
}
