/*
 * Tests the collection update flow against the shared test server. setUp loads the config and
 * records how many requests the server has logged, so that requests() sees only the requests made
 * by the test itself. update runs MYTUpdateCollectionsJob in-line. The tests then read back
 * collections, items, categories, map items and grid loader results, check that later updates send
 * a since parameter, and check that a failed download, an offline update and a malformed page file
 * store no items.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.server.job.MYTDownloadCollectionItemsJob;
import com.alsanix.android.ui.collectionlist.MYTCollectionItemsGridFragment;
import com.alsanix.android.ui.collectionmap.MYTMapCollectionItem;
import com.alsanix.android.util.MYTUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.io.File;
import java.io.FileWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nz.co.jsalibrary.android.background.JSABackgroundJobAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MYTUpdateCollectionsJobTest {

    private Context mContext;
    private MYTApplicationModel mModel;
    /**
     * Start index into the server's request log, which keeps entries across tests because the
     * server is shared.
     */
    private int mFirstRequest;

    @Before
    public void setUp() throws Exception {
        MYTTestServer.get();
        mContext = RuntimeEnvironment.getApplication();
        mModel = MYTApplication.getApplicationModel();
        new MYTLoadConfigJob().execute(mContext, null, MYTTestServer.HANDLER, MYTTestServer.NOT_STOPPED);
        mFirstRequest = MYTTestServer.get().requests.size();
    }

    private static <T> T run(AsyncTask<?, ?, T> task) throws Exception {
        // A 10 s cap makes a stuck task fail the test instead of hanging it.
        return task.get(10, TimeUnit.SECONDS);
    }

    private Boolean update() throws Exception {
        return new MYTUpdateCollectionsJob().execute(mContext, null, MYTTestServer.HANDLER, MYTTestServer.NOT_STOPPED);
    }

    private List<String> requests(String prefix) throws Exception {
        List<String> requests = new ArrayList<>();
        for (String request : MYTTestServer.get().requests.subList(mFirstRequest, MYTTestServer.get().requests.size())) {
            if (request.startsWith(prefix)) {
                // Cuts each request from "&device_platform" onward, so
                // "…per_page=50&device_platform=…" compares as "…per_page=50".
                requests.add(request.replaceAll("&device_platform.*", ""));
            }
        }
        return requests;
    }

    private static List<String> names(List<MYTMapCollectionItem> items) {
        List<String> names = new ArrayList<>();
        for (MYTMapCollectionItem item : items) {
            names.add(item.name);
        }
        return names;
    }

    private static List<String> names(Cursor cursor) {
        List<String> names = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Reads rows until the cursor is exhausted; the cursor is not closed here.
            names.add(cursor.getString(cursor.getColumnIndex("name")));
        }
        return names;
    }

    @Test
    public void storesEveryCollectionsItemsAndReadsThemBack() throws Exception {
        // The config load in setUp queued the update service; the test checks that and then runs
        // the job itself.
        assertEquals(MYTLocalJobUtil.UpdateCollectionsIntentService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        assertTrue(update());

        // Collection 1 is fetched as two pages of 50, with no since parameter on the first update.
        assertEquals(Arrays.asList("GET /api/v2/collections/1/items?page=1&per_page=50", "GET /api/v2/collections/1/items?page=2&per_page=50"),
                requests("GET /api/v2/collections/1/"));
        // Every progress flag is cleared once the update returns.
        assertFalse(mModel.isDownloadingCollections() || mModel.isParsingCollectionItems() || mModel.isCollectionBeingParsed(1));
        // No page files named collection_ are left in the files directory after parsing.
        assertEquals(0, mContext.getFilesDir().list((dir, name) -> name.startsWith("collection_")).length);

        List<MYTDbCollection> collections = run(new MYTLocalJobUtil.GetAllCollectionsAsyncTask().execute());
        assertEquals("Sights", collections.get(1).getName());
        MYTDbCollectionItem cafe = run(new MYTLocalJobUtil.GetCollectionItemAsyncTask(101).execute());
        assertEquals(2, cafe.getMediaObjects().size());
        assertEquals("https://example.com/book", cafe.getPotentialActions().get(0).getUrl());
        assertTrue(cafe.hasLocation() && cafe.hasTwitter());

        List<MYTDbCategory> categories = run(new JSABackgroundJobAsyncTask<>(new MYTGetCategoriesDbJob(), mContext, MYTGetCategoriesDbJob.buildBundle(1)).execute());
        assertEquals(2, categories.size());
        assertEquals("Restaurants", categories.get(1).getName());
        // The kiosk has no location, so the map leaves it out.
        assertEquals(Arrays.asList("Harbour Café", "Old Town Bistro"), names(run(new JSABackgroundJobAsyncTask<>(new MYTGetCollectionItemsForMapDbJob(),
                mContext, MYTGetCollectionItemsForMapDbJob.buildBundle(1, null, null)).execute())));
        // Filtering by the first category leaves only the café; the upper-case "BISTRO" still
        // matches Old Town Bistro, so the map search ignores case.
        assertEquals(Arrays.asList("Harbour Café"), names(MYTGetCollectionItemsForMapDbJob.execute(mContext, 1, categories.get(0).getId(), null)));
        assertEquals(Arrays.asList("Old Town Bistro"), names(MYTGetCollectionItemsForMapDbJob.execute(mContext, 1, null, "BISTRO")));
        // The category and map jobs close their cursors.
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            assertFalse(Arrays.toString(open.getStackTrace()).contains("DbJob"));
        }

        // Unlike the map job, the grid loader also returns the kiosk, which has no location.
        assertEquals(Arrays.asList("Harbour Café", "Old Town Bistro", "Park Kiosk"), names(new MYTCollectionItemsGridFragment.MyLoader(mContext, 1, null, -1).loadInBackground()));
        // "coffee" matches the café and the kiosk, although neither name contains the word, so the
        // search looks at more than the name.
        assertEquals(Arrays.asList("Harbour Café", "Park Kiosk"), names(new MYTCollectionItemsGridFragment.MyLoader(mContext, 1, "coffee", -1).loadInBackground()));
        assertEquals(Arrays.asList("Garden Gates"), names(new MYTCollectionItemsGridFragment.MyLoader(mContext, 2, null, 4).loadInBackground()));
    }

    @Test
    public void laterUpdatesFetchOnlyWhatChangedSinceTheNewestStoredItem() throws Exception {
        update();
        // Removing item 103 changes which stored item is newest, and the next update takes its
        // since value from that item.
        MYTApplication.getDbHelper().getTable(MYTDbCollectionItem.class).deleteById(103);

        assertTrue(update());

        // The bistro (2019-03-05) is now the newest, so only the kiosk comes again.
        String since = MYTUtil.formatCollectionTime(MYTUtil.parseCollectionTime("2019-03-05T12:00:00.000+1300"));
        // The expected value is built by parsing and reformatting the timestamp, so it matches the
        // job's exact text; URLEncoder then turns its "+" and ":" into %2B and %3A.
        assertEquals("GET /api/v2/collections/1/items?page=1&per_page=50&since=" + URLEncoder.encode(since, "UTF-8"),
                requests("GET /api/v2/collections/1/").get(2));
        // Collection 1 is back to three items once the re-fetched item is stored again.
        assertEquals(3, MYTApplication.getDbHelper().getTable(MYTDbCollectionItem.class).queryForEq(MYTDbCollectionItem.COLLECTION_COLUMN, 1).size());
    }

    @Test
    public void failedDownloadsAndBadPagesStoreNothing() throws Exception {
        // There is no collection 99 to download, so the job returns false; the other arguments are
        // null.
        assertFalse(new MYTDownloadCollectionItemsJob().execute(mContext, "99", null, null, null));

        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager.getActiveNetworkInfo()).setConnectionStatus(false);
        // Offline, the update still reports success but stores no items.
        assertTrue(update());
        assertEquals(0, MYTApplication.getDbHelper().getTable(MYTDbCollectionItem.class).countOf());

        // Writes truncated JSON under the parse job's own file name for collection 1, page 1, and
        // queues collection 1, so the parse job finds and fails on it.
        FileWriter writer = new FileWriter(new File(mContext.getFilesDir(), MYTParseCollectionItemsJob.constructFileName(1, 1)));
        writer.write("[{\"id\": ");
        writer.close();
        mModel.addToCollectionParsingQueue(1);
        assertFalse(run(new JSABackgroundJobAsyncTask<>(new MYTParseCollectionItemsJob(), mContext, null).execute()));
        // Both parse flags are cleared even though parsing failed.
        assertFalse(mModel.isParsingCollectionItems() || mModel.isCollectionBeingParsed(1));
        assertEquals(0, MYTApplication.getDbHelper().getTable(MYTDbCollectionItem.class).countOf());
    }
}
