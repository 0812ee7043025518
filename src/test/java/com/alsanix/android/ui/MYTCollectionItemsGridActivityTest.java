/*
 * Tests the items grid of collection 1, "Eat and drink", covering the category filter, the text
 * search, an item's website link and the map with its clustering. It also checks the grid fragment
 * hosted in a bare FragmentActivity. Before each test the collections update job runs directly,
 * then the activity starts, and setup waits until the category menu item shows. Grid contents are
 * read from the name column of each adapter row, and map contents from marker titles. start,
 * waitFor, idle and mCaller come from MYTScreenTestBase.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.R;
import com.alsanix.android.local.job.MYTUpdateCollectionsJob;
import com.alsanix.android.ui.collectionlist.MYTCollectionItemsGridFragment;
import com.alsanix.android.ui.dialog.MYTMapCollectionItemSelectionDialogFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MYTCollectionItemsGridActivityTest extends MYTScreenTestBase {

    private MYTCollectionItemsGridActivity mActivity;
    private Menu mMenu;

    @Before
    public void openEatAndDrink() throws Exception {
        // Runs directly with the test handler, so the collections are stored before the activity
        // opens.
        new MYTUpdateCollectionsJob().execute(RuntimeEnvironment.getApplication(), null, MYTTestServer.HANDLER, MYTTestServer.NOT_STOPPED);
        mActivity = start(MYTCollectionItemsGridActivity.class, MYTCollectionItemsGridActivity.startActivity(mCaller, 1, "Eat and drink"));
        // The menu is kept because the category, search and map items are all reached through it.
        mMenu = mActivity.mToolbar.getMenu();
        // The category item shows once the categories are loaded.
        waitFor(() -> mMenu.findItem(R.id.menu_category).isVisible());
    }

    private List<String> gridNames() {
        return gridNames(mActivity);
    }

    /**
     * Static so it can read the grid of any activity. A missing grid or adapter ends the loop at
     * once and gives an empty list rather than throwing, which lets waitFor keep polling.
     */
    private static List<String> gridNames(Activity activity) {
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        List<String> names = new ArrayList<>();
        for (int i = 0; grid != null && grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            // The adapter hands back its cursor positioned at row i, so name is read for that row.
            Cursor cursor = (Cursor) grid.getAdapter().getItem(i);
            names.add(cursor.getString(cursor.getColumnIndex("name")));
        }
        return names;
    }

    private List<String> markerTitles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        // The titles follow the order getMarkers returns.
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    private void search(String query) {
        ((SearchView) mMenu.findItem(R.id.menu_search).getActionView()).setQuery(query, false);
    }

    @Test
    public void theGridNarrowsByCategoryAndSearchAndAnItemsWebsiteOpensInTheApp() throws Exception {
        assertEquals("Eat and drink", mActivity.mToolbar.getTitle().toString());
        waitFor(() -> gridNames().equals(Arrays.asList("Harbour Café", "Old Town Bistro", "Park Kiosk")));
        // The unfiltered cursor is kept so the test can check it gets closed once a filter
        // replaces it.
        Cursor all = ((CursorAdapter) ((GridView) mActivity.findViewById(R.id.grid)).getAdapter()).getCursor();

        mActivity.onOptionsItemSelected(mMenu.findItem(R.id.menu_category));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Entry 1 of the category dialog is Cafés, and choosing it keeps two of the three items.
        assertEquals("Cafés", dialog.getListView().getAdapter().getItem(1));
        shadowOf(dialog).clickOnItem(1);
        waitFor(() -> gridNames().equals(Arrays.asList("Harbour Café", "Park Kiosk")));
        assertEquals("Cafés", mActivity.mToolbar.getSubtitle().toString());
        // The unfiltered rows are let go of.
        assertTrue(all.isClosed());

        // Matches the café's description.
        search("water");
        waitFor(() -> gridNames().equals(Arrays.asList("Harbour Café")));

        // Clicking the only remaining row opens that item's details within this activity.
        shadowOf((GridView) mActivity.findViewById(R.id.grid)).performItemClick(0);
        idle();
        final TextView web = (TextView) mActivity.findViewById(R.id.web_textview);
        // The website view shows only once the details have loaded.
        waitFor(() -> web.isShown());
        web.performClick();

        // The link opens in MYTViewLinkActivity, with the URL passed as link_extra.
        Intent link = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MYTViewLinkActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("https://example.com/cafe", link.getStringExtra("link_extra"));
    }

    @Test
    public void aGridInAScreenThatIsNoListenerShowsItsCollectionsItems() throws Exception {
        // A bare FragmentActivity implements nothing the fragment might call back, so the grid
        // must fill without its host's help.
        final FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment at once, before waitFor starts polling.
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, MYTCollectionItemsGridFragment.newInstance(1)).commitNow();
        waitFor(() -> gridNames(screen).equals(Arrays.asList("Harbour Café", "Old Town Bistro", "Park Kiosk")));
    }

    @Test
    public void theMapKeepsTheSearchAndShowsTheLocatedItemsAndAClusterOffersThemToOpen() throws Exception {
        // The search is set before the map opens, so the map must take over the list's filter.
        search("bistro");
        mActivity.onOptionsItemSelected(mMenu.findItem(R.id.menu_map));
        idle();
        final List<GoogleMap> maps = new ArrayList<>();
        ((MapView) mActivity.findViewById(R.id.map)).getMapAsync(maps::add);
        idle();
        final GoogleMap map = maps.get(0);

        // The search matches only the bistro, so its marker is the only one.
        waitFor(() -> markerTitles(map).equals(Arrays.asList("Old Town Bistro")));
        // The kiosk has no location.
        search("");
        waitFor(() -> markerTitles(map).equals(Arrays.asList("Harbour Café", "Old Town Bistro")));

        // Zoomed out, the two lie within one cluster.
        map.moveCamera(CameraUpdateFactory.zoomTo(10));
        idle();
        // After zooming out, the two markers merge into one cluster marker.
        assertEquals(1, map.getMarkers().size());
        // Clicking the cluster opens a dialog listing its items rather than one item.
        map.clickMarker(map.getMarkers().get(0));
        idle();

        MYTMapCollectionItemSelectionDialogFragment dialog = (MYTMapCollectionItemSelectionDialogFragment)
                mActivity.getSupportFragmentManager().findFragmentByTag(MYTMapCollectionItemSelectionDialogFragment.TAG);
        ListView list = (ListView) dialog.getView().findViewById(R.id.listview);
        // The dialog lists both clustered items, and row 1 is the bistro.
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(1);
        idle();

        // The chosen item's details show in the activity.
        assertEquals("Old Town Bistro", ((TextView) mActivity.findViewById(R.id.title_textview)).getText().toString());
    }
}
