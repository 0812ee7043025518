package com.alsanix.android.ui.imagegallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alsanix.android.R;
import com.alsanix.android.data.MYTPagerImage;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.ui.widgets.MYTImagePager;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment that displays a photo gallery for an individual tour stop.
 */
public class MYTImageGalleryFragment extends Fragment {

    /***********************************************
     * Private Variables
     ***********************************************/

    // UI
    private MYTImagePager mImagePager;

    // Data
    private MYTTourStop mTourStop;
    private MYTDbCollectionItem mCollectionItem;
    private ArrayList<? extends MYTPagerImage> mImages;
    private int mIndex;

    private FragmentListener mFragmentListener;

    private boolean mViewsInitialised;


    /***********************************************
     * Interfaces
     ***********************************************/

    public interface FragmentListener {

        MYTTourStop getTourStop();

        MYTDbCollectionItem getCollectionItem();

        List<? extends MYTPagerImage> getImages();

        int getIndex();
    }


    /***********************************************
     * Fragment Lifecycle
     ***********************************************/

    /**
     * Instantiates the UI and listeners for the fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photogallery_fragment, container, false);

        mImagePager = (MYTImagePager) view.findViewById(R.id.photo_pager);

        return view;
    }

    /**
     * Instantiate the data for the fragment and shows the images starting at the index given by the listener.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Retaining the instance keeps these fields across configuration changes instead of
        // rebuilding the fragment.
        super.setRetainInstance(true);

        // Get data from activity
        if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }
        // The host activity must implement FragmentListener; otherwise mFragmentListener stays
        // null and this call throws.
        mTourStop = mFragmentListener.getTourStop();
        mCollectionItem = mFragmentListener.getCollectionItem();
        // The listener must return an ArrayList here, since any other List type fails this cast.
        mImages = (ArrayList<? extends MYTPagerImage>) mFragmentListener.getImages();
        mIndex = mFragmentListener.getIndex();

        setImages();

        mViewsInitialised = true;
    }


    /***********************************************
     * Public Methods
     ***********************************************/

    /**
     * Sets the data for the gallery.
     */
    public void setImages() {
        // Needs mImagePager from onCreateView and the data from onActivityCreated, and opens the
        // pager at the listener's index.
        mImagePager.setPhotos(mImages, mIndex, mTourStop);
    }
}
