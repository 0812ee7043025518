/*
 * Shows the items of one collection in a grid, loaded from SQLite through a Loader on the
 * activity's LoaderManager. The collection id, category filter and search text come from a
 * FragmentListener host (a parent fragment first, then the activity) when one exists; otherwise
 * the id given to newInstance is used with no filters. onActivityCreated binds the adapter and
 * starts the first load, and onCategoryChanged and onSearchChanged restart it so onCreateLoader
 * reads the current filters. Each finished load puts the cursor into both the adapter and mCursor,
 * which getCollectionItemIndex scans. Between onStart and onStop, app-model events recolor the
 * views or refresh the cells.
 */
package com.alsanix.android.ui.collectionlist;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.util.MYTColorPalette;

import nz.co.jsalibrary.android.event.JSAOnEventListener;
import nz.co.jsalibrary.android.event.events.JSAPropertyChangeEvent;

/**
 * A Fragment which displays Collection Items in a Grid view.
 */
public class MYTCollectionItemsGridFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent>, AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Argument key for the collection id; it is read only when no FragmentListener host is found.
     */
    public static final String EXTRA_COLLECTION_ID = "EXTRA_COLLECTION_ID";
    /**
     * Id of this fragment's loader in the activity's LoaderManager; initLoader, restartLoader and
     * the callbacks all go through it.
     */
    public static final int LOADER_ID = 1;

    private GridView mGridView;
    private TextView mEmptyView;
    private View mProgressBar;
    private MYTCollectionItemsGridAdapter mAdapter;
    /**
     * Latest cursor delivered by the loader, shared with the adapter; null before the first load
     * and after a reset.
     */
    private Cursor mCursor;
    private FragmentListener mFragmentListener;
    /**
     * Set once the adapter is bound in onActivityCreated; recolorViews does nothing until then.
     */
    private boolean mViewsInitialised;
    private View mParentContainer;
    /**
     * Collection to query; -1 when neither a host nor an argument supplies one.
     */
    private int mCollectionId;

    public static MYTCollectionItemsGridFragment newInstance(int collectionId) {
        final Bundle args = new Bundle();
        final MYTCollectionItemsGridFragment fragment = new MYTCollectionItemsGridFragment();
        args.putInt(EXTRA_COLLECTION_ID, collectionId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.collection_items_grid_fragment, container, false);
        mGridView = (GridView) view.findViewById(R.id.grid);
        mParentContainer = view.findViewById(R.id.parent_container);
        mProgressBar = view.findViewById(R.id.progressbar);
        mEmptyView = (TextView) view.findViewById(R.id.empty_textview);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A parent fragment implementing the interface wins over the activity; with neither,
        // mFragmentListener stays null, so taps and filter changes have no effect.
        if (getParentFragment() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener)getParentFragment();

        } else if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener)getActivity();
        }

        // The host's id takes precedence, and the bundle value is only a fallback.
        if (mFragmentListener != null) {
            mCollectionId = mFragmentListener.getCollectionId();

        } else {
            mCollectionId = getArguments().getInt(EXTRA_COLLECTION_ID, -1);
        }

        // The adapter starts with no cursor; rows arrive in onLoadFinished.
        mAdapter = new MYTCollectionItemsGridAdapter(MYTApplication.getContext(), null);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);

        // Must be set before recolorViews, which checks it.
        mViewsInitialised = true;
        recolorViews();

        // initLoader reuses an existing loader with this id instead of creating one, so forceLoad
        // is needed to query now; a reused loader keeps the filters it was built with.
        getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this).forceLoad();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events reach onEvent only between here and onStop.
        MYTApplication.getApplicationModel().registerListener(this);
        updateView();
    }

    @Override
    public void onStop() {
        super.onStop();
        MYTApplication.getApplicationModel().unregisterListener(this);
    }

    private void updateView() {

        if (!isAdded()) {
            return;
        }

        if (!mViewsInitialised) {
        }
    }

    private void recolorViews() {
        // With a null palette nothing changes; onEvent calls this again on
        // event_app_colors_loaded.
        final MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
        if (colorPalette != null) {
            if (mViewsInitialised) {
                // Only the parent container is null-checked; the empty view is expected in the
                // layout.
                if (mParentContainer != null) {
                    mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());
                }
                mEmptyView.setTextColor(colorPalette.getTextColor());
            }
        }
    }

    ////////////////////////////
    // JSAOnEventListener
    ////////////////////////////

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {

        // Property names other than the two below are ignored.
        switch(event.getPropertyName()) {

            case "event_app_colors_loaded":
                recolorViews();
                break;

            case "EVENT_WIFI_CONNECTED":
                // Rebinds the visible cells from the current cursor without running the query
                // again.
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The grid's items are cursor rows, so the adapter returns the cursor moved to the tapped
        // row.
        final Cursor cursor = (Cursor)parent.getItemAtPosition(position);

        // make the MYTDbCollectionItem object
        final MYTDbCollectionItem item = new MYTDbCollectionItem();
        // Only id, name and description are copied; the coordinates and image columns from the
        // query are not.
        item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        item.setName(cursor.getString(cursor.getColumnIndex("name")));
        item.setDescription(cursor.getString(cursor.getColumnIndex("description")));

        // pass it to the FragmentListener, if there is one
        if (mFragmentListener != null) {
            // position is the grid position, the same kind of index that getCollectionItemIndex
            // returns for an id.
            mFragmentListener.viewCollectionItem(item, position);
        }
    }

    private void getCollectionItems() {

        // Without a host there are no filters to change, so no reload happens; restartLoader drops
        // the old loader, so onCreateLoader builds a new one from the current category and search
        // text.
        if (mFragmentListener != null) {
            getActivity().getSupportLoaderManager().restartLoader(LOADER_ID, null, this).forceLoad();
        }
    }

    //////////////////////////////
    // LoaderCallbacks
    /////////////////////////////

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // With no listener, the collection given to newInstance is loaded without filters.
        MyLoader loader = null;

        if (mFragmentListener != null) {

            // Progress shows before the query starts; hideLoadingBar in onLoadFinished reverses
            // this.
            showLoadingBar();

            final MYTDbCategory category = mFragmentListener.getFilteredCategory();
            // -1 is the loader's value for no category filter.
            final int categoryId = (category == null) ? -1 : category.getId();

            final String searchText = mFragmentListener.getSearchQuery();
            loader = new MyLoader(getActivity(), mCollectionId, searchText, categoryId);
        } else {
            showLoadingBar();
            loader = new MyLoader(getActivity(), mCollectionId, null, -1);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Kept for getCollectionItemIndex; it is the same cursor that the adapter now holds.
        mCursor = data;
        // changeCursor closes the previous cursor, which no one reads any more.
        mAdapter.changeCursor(data);
        hideLoadingBar();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // References are dropped and the cursor closed, so the released cursor is not read again.
        mCursor = null;
        mAdapter.changeCursor(null);
    }

    private void showLoadingBar() {
        // The empty text is hidden along with the grid, so it does not show while a query runs.
        mProgressBar.setVisibility(View.VISIBLE);
        mGridView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
    }

    private void hideLoadingBar() {
        mProgressBar.setVisibility(View.GONE);
        mGridView.setVisibility(View.VISIBLE);
        // From here on, the GridView shows mEmptyView in its place whenever the adapter has no
        // rows, for example when a search matches nothing.
        mGridView.setEmptyView(mEmptyView);
    }

    //////////////////
    // PUBLIC METHODS
    /////////////////

    public void onCategoryChanged() {
        getCollectionItems();
    }

    public void onSearchChanged() {
        getCollectionItems();
    }

    /**
     * Walks mCursor from the first row and returns the row position of the matching _id, or 0 when
     * nothing matches or no cursor is loaded yet; for example, ids 7, 3 and 9 with itemId 9 give
     * 2. The scan moves the shared cursor, leaving it on the match or past the last row.
     */
    public int getCollectionItemIndex(int itemId) {
        int index = 0;

        if (mCursor != null) {

            mCursor.moveToFirst();
            while (!mCursor.isAfterLast()) {

                // Get collection item data from Cursor
                final int id =  mCursor.getInt(mCursor.getColumnIndex("_id"));

                if (id == itemId) {
                    index = mCursor.getPosition();
                    break;
                }

                mCursor.moveToNext();
            }
        }

        return index;
    }

    ///////////////////
    // classes
    //////////////////

    /**
     * Loader which queries the collection items of a collection.
     */
    public static class MyLoader extends AsyncTaskLoader<Cursor> {

        /**
         * -1 for mCategoryId means no category filter. Null or empty mSearchText means no text
         * filter.
         */
        private final int mCollectionId;
        private final String mSearchText;
        private final int mCategoryId;
        /**
         * Alias for the media object's _id in the inner query; the inner ORDER BY sorts by it.
         */
        public static final String MEDIA_ID = "media_id";

        public MyLoader(Context context, int collectionId, String searchText, int categoryId) {
            super(context);
            mCollectionId = collectionId;
            mSearchText = searchText;
            mCategoryId = categoryId;
        }

        @Override
        public Cursor loadInBackground() {

            // Runs on the loader's background thread and uses the readable database from the
            // application's helper.
            final SQLiteDatabase db = MYTApplication.getDbHelper().getReadableDatabase();

            // WHERE

            final StringBuilder where = new StringBuilder();
            // Stays null unless there is search text, so rawQuery gets bound values only when the
            // two placeholders are present.
            String[] selectionArgs = null;

            // filter by category
            if (mCategoryId != -1) {
                where.append("COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE")
                        .append(".")
                        .append("category")
                        .append(" = ")
                        .append(mCategoryId)
                        .append(" AND ");
            }

            // filter by collection
            where.append("collection")
                    .append(" = ")
                    .append(mCollectionId);

            // filter by search text, passed as bound arguments
            if (!TextUtils.isEmpty(mSearchText)) {
                // The same pattern fills both placeholders, for name and description; for example,
                // "oak" becomes "%oak%", which matches any value containing it.
                final String pattern = "%" + mSearchText + "%";
                selectionArgs = new String[] { pattern, pattern };
                where
                        .append(" AND ")
                        .append(" ( ")
                        .append("name")
                        .append(" LIKE ")
                        .append(" ? ")
                        .append(" OR ")
                        .append("description")
                        .append(" LIKE ")
                        .append(" ? ")
                        .append(" ) ");
            }

            // SQL QUERY
            final StringBuilder sb = new StringBuilder();
            // The inner query left-joins each item to its media objects, so an item with several
            // media objects gives several rows and an item with none gets a null media_id. The
            // outer GROUP BY _id folds these back to one row per item, sorted by name.
            sb
                    .append("SELECT * FROM ")
                    .append(" ( ")
                    .append(" SELECT ")
                    .append("COLLECTION_ITEM_TABLE").append(".").append("_id")
                    .append(",")
                    .append("COLLECTION_MEDIA_OBJECT_TABLE").append(".").append("_id").append(" AS ").append(MEDIA_ID)
                    .append(",")
                    .append("name")
                    .append(",")
                    .append("description")
                    .append(",")
                    .append("latitude")
                    .append(",")
                    .append("longitude")
                    .append(",")
                    .append("collection_list_url")
                    .append(",")
                    .append("collection_list_height")
                    .append(",")
                    .append("collection_list_width")
                    .append(" FROM ")
                    .append("COLLECTION_ITEM_TABLE")
                    .append(" LEFT OUTER JOIN ")
                    .append("COLLECTION_MEDIA_OBJECT_TABLE")
                    .append(" ON ") // ON
                    .append("COLLECTION_ITEM_TABLE")
                    .append(".")
                    .append("_id")
                    .append(" = ") // =
                    .append("COLLECTION_MEDIA_OBJECT_TABLE")
                    .append(".")
                    .append("collection_item");

            // join the categories when filtering by category
            if (mCategoryId != -1) {
                // The join table is added only with a category filter, because the WHERE clause
                // then names its category column. That condition drops items that have no row for
                // the category, despite the outer join.
                sb
                        .append(" LEFT OUTER JOIN ")
                        .append("COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE")
                        .append(" ON ") // ON
                        .append("COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE")
                        .append(".")
                        .append("collection_item")
                        .append(" = ") // =
                        .append("COLLECTION_ITEM_TABLE")
                        .append(".")
                        .append("_id");
            }

            // For example, category 5, collection 2 and some search text give:
            // COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE.category = 5 AND collection = 2 AND (
            // name LIKE ? OR description LIKE ? ).
            sb.append(" WHERE ").append(where);
            // Orders the joined rows by media id, highest first, inside the subquery before the
            // outer grouping.
            sb.append(" ORDER BY ").append(MEDIA_ID).append(" DESC ");
            sb.append(" ) ");
            sb.append(" GROUP BY ").append("_id").append("  ");
            sb.append(" ORDER BY ").append("name");

            // After onLoadFinished the adapter holds the returned cursor; a cancelled load's
            // cursor is closed in onCanceled.
            return db.rawQuery(sb.toString(), selectionArgs);
        }

        /**
         * A cancelled load's cursor is delivered to no one, so it is closed here.
         */
        @Override
        public void onCanceled(Cursor data) {
            if (data != null) {
                data.close();
            }
        }
    }

    /**
     * Interface used to communicate with the containing fragment or activity.
     */
    public interface FragmentListener {
        /**
         * Receives a partial item (id, name and description) together with its grid position.
         */
        void viewCollectionItem(MYTDbCollectionItem collectionItem, int collectionItemIndex);

        /**
         * Null means no category filter.
         */
        @Nullable MYTDbCategory getFilteredCategory();
        /**
         * Null or empty means no text filter.
         */
        @Nullable String getSearchQuery();

        /**
         * Takes precedence over the id passed to newInstance.
         */
        int getCollectionId();
    }
}
