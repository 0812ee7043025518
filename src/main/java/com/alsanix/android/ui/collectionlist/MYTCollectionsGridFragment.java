/*
 * Shows every collection in a grid backed by the in-memory list mCollections. On each onStart, a
 * background task reloads all collections; if the fragment is still added, the task replaces the
 * list contents and notifies the adapter. Taps go to a FragmentListener host, found on the parent
 * fragment first and then on the activity. While the fragment is started, app-model events recolor
 * the background or refresh the cells.
 */
package com.alsanix.android.ui.collectionlist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.util.MYTColorPalette;

import java.util.ArrayList;
import java.util.List;

import nz.co.jsalibrary.android.event.JSAOnEventListener;
import nz.co.jsalibrary.android.event.events.JSAPropertyChangeEvent;
import nz.co.jsalibrary.android.util.JSAArrayUtil;
import nz.co.jsalibrary.android.widget.adapter.JSACustomArrayAdapter;

/**
 * A Fragment which displays Collections in a Grid view.
 */
public class MYTCollectionsGridFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent>, AdapterView.OnItemClickListener {

    public static final String TAG = MYTCollectionsGridFragment.class.getSimpleName();
    private GridView mGridView;
    private JSACustomArrayAdapter mAdapter;
    private FragmentListener mFragmentListener;
    private boolean mViewsInitialised;
    private View mParentContainer;
    /**
     * Final and handed to the adapter at creation, so loads clear and refill it instead of
     * assigning a new list.
     */
    private final List<MYTDbCollection> mCollections = new ArrayList<MYTDbCollection>();

    public static MYTCollectionsGridFragment newInstance() {
        final Bundle args = new Bundle();
        final MYTCollectionsGridFragment fragment = new MYTCollectionsGridFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.collections_grid_fragment, container, false);
        mGridView = (GridView) view.findViewById(R.id.grid);
        mParentContainer = view.findViewById(R.id.parent_container);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A parent fragment implementing the interface is preferred over the activity.
        if (getParentFragment() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener)getParentFragment();

        } else if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener)getActivity();
        }

        mAdapter = new MYTCollectionsGridAdapter(MYTApplication.getContext(), mCollections);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);

        // Set before recolorViews, which applies colors only once this is true.
        mViewsInitialised = true;
        recolorViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        MYTApplication.getApplicationModel().registerListener(this);
        // Reloads on every start, so collections changed while the fragment was stopped appear on
        // return.
        getCollections();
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
        final MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
        // A null palette leaves the default background; event_app_colors_loaded triggers this
        // again.
        if (colorPalette != null) {
            if (mViewsInitialised) {
                if (mParentContainer != null) {
                    mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());
                }
            }
        }
    }

    ////////////////////////////
    // JSAOnEventListener
    ////////////////////////////

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {

        switch(event.getPropertyName()) {

            case "event_app_colors_loaded":
                recolorViews();
                break;

            case "EVENT_WIFI_CONNECTED":
                // Rebinds the visible cells without reloading the list.
                if (mCollections != null && mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    //////////////
    // LISTENERS
    /////////////

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's items are the MYTDbCollection objects in mCollections; a FragmentListener
        // host is required here.
        final MYTDbCollection collection = (MYTDbCollection) parent.getItemAtPosition(position);
        mFragmentListener.viewCollection(collection);
    }

    ////////////////////////
    // LOAD DATA FROM DATABASE
    ////////////////////////

    private void getCollections() {
        // Each call starts a new task, and its result is applied in onPostExecute on the UI
        // thread.
        new GetAllCollectionsAsyncTask().execute();
    }

    /**
     * An inner class, so its callback can reach this fragment's list and adapter.
     */
    public class GetAllCollectionsAsyncTask extends MYTLocalJobUtil.GetAllCollectionsAsyncTask {

        @Override
        protected void onPostExecute(List<MYTDbCollection> data) {
            super.onPostExecute(data);

            // bail if not added
            if (!MYTCollectionsGridFragment.this.isAdded()) {
                return;
            }

            // Logs null when the task returned no list, and the count otherwise.
            final Integer size = (data != null) ? data.size() : null;
            if (MYTApplication.isDebugging()) {
                Log.d("MYT", "my collections: " + size);
            }
            // A null or empty result leaves the grid empty; otherwise the list holds exactly the
            // loaded collections.
            mCollections.clear();
            if (!JSAArrayUtil.isEmpty(data)) {
                mCollections.addAll(data);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Interface used to communicate with the containing fragment or activity.
     */
    public interface FragmentListener {
        /**
         * Called with the collection tapped in the grid.
         */
        void viewCollection(MYTDbCollection collection);
    }
}
