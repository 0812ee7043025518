package com.alsanix.android.ui.splash;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.local.job.MYTLoadConfigJob;
import com.alsanix.android.util.MYTImageUtil;

import nz.co.jsalibrary.android.event.JSAOnEventListener;
import nz.co.jsalibrary.android.event.events.JSAPropertyChangeEvent;
import nz.co.jsalibrary.android.util.JSALogUtil;

/**
 * Splash screen that shows a loading image and initialisation progress text. It listens to
 * property change events from the application model only between onStart and onStop.
 */
public class MYTSplashFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent> {

	private boolean mViewsInitialised;
	public interface FragmentListener {
	}

	private FragmentListener mFragmentListener;

	private ImageView mImageView;

	private MapView mMapView;

	private TextView mTextView;

	public static MYTSplashFragment newInstance() {
		Bundle arguments = new Bundle();
		MYTSplashFragment fragment = new MYTSplashFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

		View view = layoutInflater.inflate(R.layout.splash_fragment, viewGroup, false);

		mImageView = (ImageView) view.findViewById(R.id.splash_imageview);
		mMapView = (MapView) view.findViewById(R.id.map);
		mTextView = (TextView) view.findViewById(R.id.state_textview);

		return view;
	}

	/**
	 * Called once a fragment's view has been created, at this stage you can add
	 * listeners and perform other setup.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Keeps this fragment instance across configuration changes. Views are still rebuilt
		// through onCreateView, so the view fields are reassigned each time.
		super.setRetainInstance(true);

		if (getActivity() instanceof FragmentListener) {
			mFragmentListener = (FragmentListener) getActivity();
		}

		// MapView needs the host's lifecycle calls forwarded to it; this passes on the saved state
		// bundle as it arrives.
		mMapView.onCreate(savedInstanceState);

		mViewsInitialised = true;
	}

	/**
	 * Called once before the Fragment becomes visible, at this stage you'll
	 * want to perform tasks.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Paired with the unregister in onStop, so events never reach a stopped fragment.
		MYTApplication.getApplicationModel().registerListener(this);

		updateView();
	}

	/**
	 * Called once before the Fragment's view it no longer visible, at this
	 * stage you'll want to be unregistering event listeners and other views
	 * which are specific to this particular view.
	 */
	@Override
	public void onStop() {
		super.onStop();

		MYTApplication.getApplicationModel().unregisterListener(this);
	}

	/**
	 * Called each time the Fragment becomes visable, this should be used
	 * for tasks or operations which need to be performed when the fragment
	 * is moved in front of the other Fragments.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (MYTApplication.isDebugging()) {
			JSALogUtil.currentMethod();
		}
	}

	private void updateView() {
		// Runs only while attached and after onActivityCreated has set up the views.
		if (isAdded() && mViewsInitialised) {

			MYTImageUtil.displayLoadingImage(mImageView);

		}
	}

	@Override
	public void onEvent(JSAPropertyChangeEvent event) {
		// Property names are matched as literal strings, and events with any other name are
		// ignored. For this name the value must be a MYTLoadConfigJob.State, or the cast throws.
		if (event.getPropertyName().equals("initialisation_event")) {
			MYTLoadConfigJob.State state = (MYTLoadConfigJob.State) event.getValue();

			// Any state not listed leaves the text and its visibility as they were.
			switch (state) {
				case DOWNLOAD_CONFIG:
					mTextView.setVisibility(View.VISIBLE);
					mTextView.setText(getString(R.string.checking_for_updates));
					break;
				case LOAD_CONFIG_FILE:
				case LOAD_CONFIG_DB:
					mTextView.setText(getString(R.string.loading_tours));
					mTextView.setVisibility(View.VISIBLE);

					break;
			}
		} else if (event.getPropertyName().equals("initialisation_message")) {
			String value = (String) event.getValue();
			// A null or empty message is ignored, so the last text stays on screen.
			if (!TextUtils.isEmpty(value)) {
				mTextView.setVisibility(View.VISIBLE);
				mTextView.setText(value);
			}
		}
	}
}
