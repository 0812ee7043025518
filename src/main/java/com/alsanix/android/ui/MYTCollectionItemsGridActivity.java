/*
 * Hosts one fragment container that shows a collection's items. The grid fragment and the map
 * fragment are swapped under the same tag, and an item's details are pushed onto the back stack.
 * The activity holds the filter state, the chosen category and the search text, and the fragments
 * read it through the FragmentListener getters. reloadItems tells the current items fragment to
 * refresh. Categories load in the background, so updateMenu runs after they arrive, after the menu
 * is created, after each back stack change and after a switch, since any of these can come first.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import butterknife.ButterKnife;

import com.alsanix.android.R;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.local.job.MYTGetCategoriesDbJob;
import com.alsanix.android.ui.collectiondetails.MYTCollectionDetailsFragment;
import com.alsanix.android.ui.collectionlist.MYTCollectionItemsGridFragment;
import com.alsanix.android.ui.collectionmap.MYTCollectionMapFragment;

import java.util.List;

import nz.co.jsalibrary.android.background.JSABackgroundJobAsyncTask;
import nz.co.jsalibrary.android.util.JSAArrayUtil;

/**
 * Shows a collection's items in a grid or on a map, narrowed by a category and a search from the
 * menu. An item's details replace them, on the back stack.
 */
public class MYTCollectionItemsGridActivity extends MYTAbstractActivity implements MYTCollectionItemsGridFragment.FragmentListener,
        MYTCollectionDetailsFragment.FragmentListener {

    static final String COLLECTION_ID_EXTRA = "collection_id_extra";
    static final String COLLECTION_NAME_EXTRA = "collection_name_extra";
    /**
     * The grid or the map, whichever shows the items.
     */
    private static final String ITEMS_TAG = "items";

    private int mCollectionId;
    private List<MYTDbCategory> mCategories;
    private MYTDbCategory mFilteredCategory;
    private String mSearchQuery;
    private MYTDbCollectionItem mItem;
    private Menu mMenu;

    /**
     * Starts the activity and also returns the intent it used.
     */
    public static Intent startActivity(Activity activity, int collectionId, String name) {
        Intent intent = new Intent(activity, MYTCollectionItemsGridActivity.class);
        intent.putExtra(COLLECTION_ID_EXTRA, collectionId);
        intent.putExtra(COLLECTION_NAME_EXTRA, name);
        activity.startActivity(intent);
        return intent;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.toolbar_activity);
        ButterKnife.bind(this, this);
        setTitle(getIntent().getStringExtra(COLLECTION_NAME_EXTRA));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // -1 stands for a missing id.
        mCollectionId = getIntent().getIntExtra(COLLECTION_ID_EXTRA, -1);

        // Only on first creation. After recreation, the fragment manager restores the fragment
        // that was showing.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container,
                    MYTCollectionItemsGridFragment.newInstance(mCollectionId), ITEMS_TAG).commit();
        }
        // The map switch is offered only while the items show.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override public void onBackStackChanged() {
                updateMenu();
            }
        });

        // The menu may not exist yet when this finishes, which updateMenu tolerates.
        new JSABackgroundJobAsyncTask<List<MYTDbCategory>>(new MYTGetCategoriesDbJob(), this, MYTGetCategoriesDbJob.buildBundle(mCollectionId)) {
            @Override protected void onPostExecute(List<MYTDbCategory> categories) {
                mCategories = categories;
                updateMenu();
            }
        }.execute();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.collection_items, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override public boolean onQueryTextSubmit(String query) {
                // Filtering already happens on each change, so submitting is left to the default
                // handling.
                return false;
            }

            @Override public boolean onQueryTextChange(String newText) {
                mSearchQuery = newText;
                // Each keystroke filters the items again, and an empty query stores an empty
                // string rather than null.
                reloadItems(true);
                return true;
            }
        });
        mMenu = menu;
        updateMenu();
        return true;
    }

    /**
     * Changes the items in place: a new menu would close an open search, and so clear it.
     */
    private void updateMenu() {
        if (mMenu == null) {
            return;
        }
        // Hidden while categories are loading or when the collection has none.
        mMenu.findItem(R.id.menu_category).setVisible(!JSAArrayUtil.isEmpty(mCategories));
        MenuItem mapItem = mMenu.findItem(R.id.menu_map);
        mapItem.setVisible(getSupportFragmentManager().getBackStackEntryCount() == 0);
        // The title names the view the switch would lead to.
        mapItem.setTitle(isMapShown() ? R.string.grid : R.string.map);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_category) {
            showCategoryDialog();
            return true;
        }
        if (item.getItemId() == R.id.menu_map) {
            // The grid's loader keeps the filter it was made with, so it goes with the grid.
            Fragment fragment = new MYTCollectionMapFragment();
            if (isMapShown()) {
                // A fresh grid reads the current category and search when it builds its loader.
                fragment = MYTCollectionItemsGridFragment.newInstance(mCollectionId);
            } else {
                // Dropping the loader here means the next grid creates a new one with the filter
                // in force at that time.
                getSupportLoaderManager().destroyLoader(MYTCollectionItemsGridFragment.LOADER_ID);
            }
            // commitNow makes the new fragment findable by tag before updateMenu runs isMapShown.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, ITEMS_TAG).commitNow();
            updateMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private boolean isMapShown() {
        return getSupportFragmentManager().findFragmentByTag(ITEMS_TAG) instanceof MYTCollectionMapFragment;
    }

    private void showCategoryDialog() {
        // Slot 0 means all categories, so category i sits at i + 1.
        String[] names = new String[mCategories.size() + 1];
        names[0] = getString(R.string.all_categories);
        for (int i = 0; i < mCategories.size(); i++) {
            names[i + 1] = mCategories.get(i).getName();
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.category)
                .setSingleChoiceItems(names, mCategories.indexOf(mFilteredCategory) + 1, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Slot 0 clears the filter, and both the subtitle and the items follow.
                        mFilteredCategory = which == 0 ? null : mCategories.get(which - 1);
                        getSupportActionBar().setSubtitle(which == 0 ? null : mFilteredCategory.getName());
                        reloadItems(false);
                    }
                })
                .show();
    }

    /**
     * Also reloads the items kept on the back stack under an item's details, so they match the
     * filter when they show again.
     */
    private void reloadItems(boolean search) {
        // The tag finds the items fragment even while details show above it. Anything that is not
        // the map is treated as the grid.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(ITEMS_TAG);
        if (fragment instanceof MYTCollectionMapFragment) {
            ((MYTCollectionMapFragment) fragment).loadItems();
        } else if (search) {
            ((MYTCollectionItemsGridFragment) fragment).onSearchChanged();
        } else {
            ((MYTCollectionItemsGridFragment) fragment).onCategoryChanged();
        }
    }

    @Override public void viewCollectionItem(MYTDbCollectionItem collectionItem, int collectionItemIndex) {
        // Kept for the details fragment, which reads it back through getItem.
        mItem = collectionItem;
        // Added to the back stack so that Back, or Up through onSupportNavigateUp, returns to the
        // items.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, MYTCollectionDetailsFragment.newInstance(collectionItem))
                .addToBackStack(null)
                .commit();
    }

    @Override @Nullable public MYTDbCategory getFilteredCategory() {
        return mFilteredCategory;
    }

    @Override @Nullable public String getSearchQuery() {
        return mSearchQuery;
    }

    @Override public int getCollectionId() {
        return mCollectionId;
    }

    @Override public MYTDbCollectionItem getItem() {
        return mItem;
    }

    @Override public void imageScrollerItemClicked(MYTDbCollectionItem collectionItem, int selectedPosition) {
        // Opens the gallery at the image that was tapped.
        MYTImageGalleryActivity.startActivity(this, collectionItem, selectedPosition);
    }
}
