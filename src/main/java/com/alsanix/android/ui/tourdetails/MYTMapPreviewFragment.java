/*
 * Shows a tour's preview map as an image fetched from the tour's preview map URL through the
 * application's shared image loader. The tour travels as a parcelable argument set in newInstance
 * and is read in onActivityCreated together with the loader; onStart then asks the loader for the
 * image. The fragment is its own loading listener: when loading starts, the progress bar replaces
 * the image view, and when loading completes, fails or is cancelled, the image view returns in
 * place of the progress bar. Only a completed load puts a new bitmap into the view.
 */
package com.alsanix.android.ui.tourdetails;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class MYTMapPreviewFragment extends Fragment implements ImageLoadingListener {

	private static final String TOUR_EXTRA = "tour_extra";
	/**
	 * Set only at the end of onActivityCreated; updateView does nothing until it is true, so the
	 * load never runs before mTour and mImageLoader have been read.
	 */
	private boolean mViewsInitialised;
	public interface FragmentListener {
	}

	private FragmentListener mFragmentListener;

	private ImageLoader mImageLoader;

	private ImageView mMapPreviewImageView;

	private ProgressBar mProgressBar;

	private MYTTour mTour;

	public static MYTMapPreviewFragment newInstance(MYTTour tour) {
		Bundle arguments = new Bundle();
		MYTMapPreviewFragment fragment = new MYTMapPreviewFragment();
		arguments.putParcelable(TOUR_EXTRA, tour);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

		View view = layoutInflater.inflate(R.layout.mappreview_fragment, viewGroup, false);
		mMapPreviewImageView = (ImageView) view.findViewById(R.id.map_preview_imageview);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progressbar);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A retained instance keeps its fields across configuration changes, while onCreateView
		// and onActivityCreated still run again for the new activity and rebind the views.
		super.setRetainInstance(true);

		if (getActivity() instanceof FragmentListener) {
			mFragmentListener = (FragmentListener) getActivity();
		}

		mTour = getArguments().getParcelable(TOUR_EXTRA);
		mImageLoader = MYTApplication.getImageLoader();

		mViewsInitialised = true;
	}

	@Override
	public void onStart() {
		super.onStart();

		updateView();
	}

	private void updateView() {
		if (isAdded() && mViewsInitialised) {
			// The loader is given this fragment as the listener rather than the image view, so the
			// bitmap reaches the screen only through onLoadingComplete.
			mImageLoader.loadImage(mTour.mPreviewMapUrl, this);
		}
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
		mProgressBar.setVisibility(View.VISIBLE);
		mMapPreviewImageView.setVisibility(View.GONE);
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		mProgressBar.setVisibility(View.GONE);
		mMapPreviewImageView.setVisibility(View.VISIBLE);

		mMapPreviewImageView.setImageBitmap(loadedImage);
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		mProgressBar.setVisibility(View.GONE);
		// A failed load leaves the image view showing whatever it already held, and the failure
		// reason is logged only while debugging.
		mMapPreviewImageView.setVisibility(View.VISIBLE);

		if (MYTApplication.isDebugging()) {
			Log.e("MapPreviewLoadFailed", failReason.toString());
		}
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		mProgressBar.setVisibility(View.GONE);
		mMapPreviewImageView.setVisibility(View.VISIBLE);
	}
}
