/*
 * Shows every collection in a ListView, using the same adapter class as the grid fragment. On
 * phones, a blank header row the size of the banner image is added through a
 * HeaderViewListAdapter, and the banner image is displayed; tablets keep the plain adapter and no
 * banner. Each onStart reloads the collections in a background task that refills mCollections.
 * While the fragment is started, app-model events recolor the background, request the banner again
 * or refresh the rows. Taps go to a FragmentListener host.
 */
package com.alsanix.android.ui.collectionlist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTConstants;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTImageUtil;
import com.alsanix.android.util.MYTUtil;

import java.util.ArrayList;
import java.util.List;

import nz.co.jsalibrary.android.event.JSAOnEventListener;
import nz.co.jsalibrary.android.event.events.JSAPropertyChangeEvent;
import nz.co.jsalibrary.android.util.JSAArrayUtil;
import nz.co.jsalibrary.android.util.JSADimensionUtil;
import nz.co.jsalibrary.android.widget.adapter.JSACustomArrayAdapter;

/**
 * A Fragment which displays Collections in list view format.
 */
public class MYTCollectionsListFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent>, AdapterView.OnItemClickListener{

    private ListView mListView;
    private JSACustomArrayAdapter mAdapter;
    private FragmentListener mFragmentListener;
    private boolean mViewsInitialised;
    private View mParentContainer;
    /**
     * Banner from the layout, filled only on phones.
     */
    private ImageView mBannerImageView;
    /**
     * Final and given to the adapter, so loads refill it in place.
     */
    private final List<MYTDbCollection> mCollections = new ArrayList<MYTDbCollection>();
    /**
     * Blank spacer used as the list header; it stays null on tablets, which then keep the plain
     * adapter.
     */
    private View mHeaderView;

    public static MYTCollectionsListFragment newInstance() {
        final Bundle args = new Bundle();
        final MYTCollectionsListFragment fragment = new MYTCollectionsListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.collections_list_fragment, container, false);
        mListView = (ListView) view.findViewById(R.id.list);
        mParentContainer = view.findViewById(R.id.parent_container);
        mBannerImageView = (ImageView) view.findViewById(R.id.banner_imageview);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getParentFragment() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener)getParentFragment();
        } else if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener)getActivity();
        }

        // On phones only, the spacer is as wide as the display, and its height is the width times
        // second/first of the tablet-portrait header size; for example, a 1080-px display and a
        // ratio of 0.5 give 540 px.
        if (!MYTUtil.isTablet()) {
            mHeaderView = new View(getActivity());
            final Pair<Float, Float> homeImageSize = MYTConstants.IMAGE_HEADER_TABLET_PORTRAIT;
            final float homeImageRatio = homeImageSize.second / homeImageSize.first;
            final int homeImageWidth = JSADimensionUtil.getDefaultDisplayWidth(getActivity());
            final int homeImageHeight = (int)(homeImageWidth * homeImageRatio);
            mHeaderView.setLayoutParams(new AbsListView.LayoutParams(homeImageWidth, homeImageHeight));
            // The banner is requested here first, and onEvent requests it again on later events.
            setupHeaderImageView();
        }

        mAdapter = new MYTCollectionsGridAdapter(MYTApplication.getContext(), mCollections);
        // The plain adapter is set first; addPhoneListViewHeader then wraps mAdapter, so it must
        // run after mAdapter exists.
        mListView.setAdapter(mAdapter);
        addPhoneListViewHeader();
        mListView.setOnItemClickListener(this);

        mViewsInitialised = true;
        recolorViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        MYTApplication.getApplicationModel().registerListener(this);
        // Reloads on every start.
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

    private void setupHeaderImageView() {
        if (!MYTUtil.isTablet()) {
            // Tablets never get the banner, even when events call this.
            MYTImageUtil.displayHeaderImage(mBannerImageView);
        }
    }

    private void addPhoneListViewHeader() {
        // One header, not selectable, and the wrapper gets an empty footer list.
        final ListView.FixedViewInfo header = mListView.new FixedViewInfo();
        if (mHeaderView != null) {
            header.view = mHeaderView;
            header.isSelectable = false;
            final ArrayList<ListView.FixedViewInfo> headerInfos = new ArrayList<ListView.FixedViewInfo>(1);
            headerInfos.add(header);
            final ArrayList<ListView.FixedViewInfo> footerInfos = new ArrayList<ListView.FixedViewInfo>(0);
            // getItemAtPosition then goes through this wrapper, which offsets positions by the
            // header count, so onItemClick still maps list positions to collections.
            // areAllItemsEnabled reports true although the header is not selectable.
            final HeaderViewListAdapter wrapper = new HeaderViewListAdapter(headerInfos, footerInfos, mAdapter) {
                @Override
                public boolean areAllItemsEnabled() {
                    return true;
                }
            };
            mListView.setAdapter(wrapper);
        }
    }

    private void recolorViews() {
        final MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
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
        // Both data loading and a new Wi-Fi connection request the banner again; the Wi-Fi event
        // also refreshes the rows.
        switch(event.getPropertyName()) {

            case "event_app_colors_loaded":
                recolorViews();
                break;

            case "event_app_data_loaded":
                setupHeaderImageView();
                break;

            case "EVENT_WIFI_CONNECTED":
                setupHeaderImageView();
                if (mCollections != null && mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Data rows give the collection at that list position; a FragmentListener host is
        // required.
        final MYTDbCollection collection = (MYTDbCollection) parent.getItemAtPosition(position);
        mFragmentListener.viewCollection(collection);
    }

    ////////////////////////
    // LOAD DATA FROM DATABASE
    ////////////////////////

    private void getCollections() {
        // Each call starts a new task, and onPostExecute applies the result on the UI thread.
        new GetAllCollectionsAsyncTask().execute();
    }

    public class GetAllCollectionsAsyncTask extends MYTLocalJobUtil.GetAllCollectionsAsyncTask {

        @Override
        protected void onPostExecute(List<MYTDbCollection> data) {
            super.onPostExecute(data);

            // bail if not added
            if (!MYTCollectionsListFragment.this.isAdded()) {
                // A task that finishes after the fragment was removed leaves the list untouched.
                return;
            }

            final Integer size = (data != null) ? data.size() : null;
            if (MYTApplication.isDebugging()) {
                Log.d("MYT", "my collections: " + size);
            }
            // A null or empty result empties the list; otherwise it holds exactly the loaded
            // collections.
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
         * Called with the tapped collection.
         */
        void viewCollection(MYTDbCollection collection);
    }
}
