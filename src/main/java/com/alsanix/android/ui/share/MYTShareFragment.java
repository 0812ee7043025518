/*
 * Shows the tour or tour stop being shared, with a title, a swipeable pager of its images, a
 * caption field and a share button, and hands the share itself to the host activity. The host
 * supplies the subject, the chosen share target and camera handling through FragmentListener.
 * onActivityCreated reads these from the host, builds the image list and recolours the views.
 * onStart registers with the application model, so a colours-loaded event recolours the screen
 * until onStop. A photo is taken by the host and then imported on a background task, after which
 * it is appended to the pager and selected.
 */
package com.alsanix.android.ui.share;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.ui.dialog.MYTShareSelectionDialogFragment;
import com.alsanix.android.util.MYTColorPalette;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import nz.co.jsalibrary.android.event.JSAOnEventListener;
import nz.co.jsalibrary.android.event.events.JSAPropertyChangeEvent;
import nz.co.jsalibrary.android.util.JSAArrayUtil;
import nz.co.jsalibrary.android.util.JSALogUtil;

/**
 * Registered as a listener on the application model only between onStart and onStop, so property
 * events arrive only while the fragment is started.
 */
public class MYTShareFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent> {

	private Button mShareButton;
	private Button mTakePictureButton;

	private TextView mTitleTextView;

	private EditText mEditText;
	private ViewPager mViewPager;
	private CirclePageIndicator mViewPagerIndicator;
	private ImageAdapter mPagerAdapter;

	private MYTTour mTour;
	private MYTTourStop mTourStop;
	private MYTShareSelectionDialogFragment.ShareItem mShareItem;

	private View mParent;

	private FragmentListener mFragmentListener;

	/**
	 * updateView and recolorViews do nothing until onActivityCreated sets this, after the pager
	 * and share item exist.
	 */
	private boolean mViewsInitialised;
	/**
	 * Chooses between mTour and mTourStop; only the one matching this flag is read in
	 * onActivityCreated.
	 */
	private boolean mIsSharingTour;

	/**
	 * The same list instance is handed to ImageAdapter, so appending here and calling
	 * notifyDataSetChanged adds a page.
	 */
	private ArrayList<ImageItem> mImageItems;

	/**
	 * Written only by the import task's callbacks: IMPORTING before it runs, UNKNOWN on cancel,
	 * IMPORTED or ERROR when it finishes.
	 */
	private ImportImageState mImportImageState = ImportImageState.UNKNOWN;
	private ImportImageAsyncTask mImportImageAsyncTask;

	private enum ImportImageState {
		UNKNOWN, IMPORTING, IMPORTED, ERROR
	}
	
	public static MYTShareFragment newInstance() {
		Bundle arguments = new Bundle();
		MYTShareFragment fragment = new MYTShareFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {				
		View rootView = inflater.inflate(R.layout.share_fragment, container, false);

		mParent = rootView.findViewById(R.id.share_parent);
		mTitleTextView = (TextView) rootView.findViewById(R.id.share_title_textview);
		mEditText = (EditText) rootView.findViewById(R.id.share_edittext);

		mViewPager = (ViewPager) rootView.findViewById(R.id.share_viewpager);
		mViewPagerIndicator = (CirclePageIndicator) rootView.findViewById(R.id.share_pager_indicator);
		
		mTakePictureButton = (Button) rootView.findViewById(R.id.share_take_picture_button);
		mShareButton = (Button) rootView.findViewById(R.id.share_button);

		mShareButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The host maps the share item's id to its app's package.
				shareContent(mShareItem.mId);
			}
		});
		
		mTakePictureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFragmentListener.takeCameraPicture();
			}
		});

		// hide button if no camera is available
		Activity activity = getActivity();
		PackageManager pm = activity.getPackageManager();
		boolean hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		// Devices without a camera never show the button; updateView may hide it later but does
		// not show it again.
		mTakePictureButton.setVisibility(hasCamera ? View.VISIBLE : View.GONE);
		
		// INVISIBLE keeps the field's layout space while hiding it.
		mEditText.setVisibility(View.INVISIBLE);
				
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Fields, including the image list and a running import task, survive activity recreation;
		// this method still runs again for each new activity, so the listener and the adapter are
		// bound afresh.
		super.setRetainInstance(true);
		
		// initialise listeners
		Activity activity = getActivity();
		if(activity instanceof FragmentListener) {
			mFragmentListener = (FragmentListener) activity;
		}
			
		// The host decides whether a whole tour or a single stop is shared, so exactly one of
		// mTour and mTourStop is set here.
		if(mFragmentListener.isSharingTour()) {
			mTour = mFragmentListener.getTour();
			mIsSharingTour = true;
		}
		else {
			mTourStop = mFragmentListener.getTourStop();
		}

		//debug
		if(mTourStop != null && MYTApplication.isDebugging()) {
			// Concatenating with an empty string turns the id into text whatever its type.
			String versionGroupId = "" + mTourStop.getVersionGroupId();
			JSALogUtil.e("sharing stop - version group id : " + versionGroupId);
		}

		mShareItem = mFragmentListener.getShareItem();

		setUpPagerAdapter();

		mViewsInitialised = true;

		recolorViews();	
	}
	
	private void setUpPagerAdapter() {
		// A retained instance keeps its items, with any photo taken, across a rotation.
		if(mImageItems == null) {
			mImageItems = new ArrayList<ImageItem>();

			if(mIsSharingTour) {
				mImageItems.add(new ImageItem(mTour.mThumbImageLarge, ImageItem.Type.TOUR));			
			}
			else {
				List<MYTTourStopAttachment> attachments = mTourStop.getTourStopImages();
				if(!JSAArrayUtil.isEmpty(attachments)) {
					for(MYTTourStopAttachment attachment : attachments) {
						// Each stop image keeps its remote URL as the share URL, next to the local
						// path used for display; the videos among the attachments are left out.
						if(attachment.isImage()) {
							mImageItems.add(new ImageItem(mTourStop.getFilePathUIL(attachment), ImageItem.Type.TOUR_STOP, attachment.getImageUrl()));
						}
					}
				}
			}
		}

		// A new adapter is built each time because the views are new after recreation, but it
		// wraps the retained list.
		mPagerAdapter = new ImageAdapter(getActivity(), mImageItems);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPagerIndicator.setViewPager(mViewPager);			
	}

	@Override
	public void onStart() {
		super.onStart();
		MYTApplication.getApplicationModel().registerListener(this);
		
		// Refreshes title, pager visibility and share button each time the fragment becomes
		// visible.
		updateView();			
	}

	@Override
	public void onStop() {
		super.onStop();
		MYTApplication.getApplicationModel().unregisterListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		if(MYTApplication.isDebugging()) {
			JSALogUtil.currentMethod();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if(MYTApplication.isDebugging()) {
			JSALogUtil.currentMethod();
		}

		// if we're in the middle of importing a picture
		if(mImportImageAsyncTask != null) {
			// Interrupts a pending import so its callbacks do not run after the fragment is gone.
			mImportImageAsyncTask.cancel(true);
		}
	}

	private void updateView() {
		if(isAdded() && mViewsInitialised) {
			mTitleTextView.setText(mIsSharingTour ? mTour.mName : mTourStop.getName()); // cuz mIsSharingTour == false means that we're sharing tour stop
			// With no images the pager stays invisible but keeps its space.
			mViewPager.setVisibility(JSAArrayUtil.isEmpty(mImageItems) ? View.INVISIBLE : View.VISIBLE);
			// The indicator only shows when there is something to swipe, e.g. one image gives
			// GONE, two give VISIBLE.
			mViewPagerIndicator.setVisibility(mImageItems.size() > 1 ? View.VISIBLE : View.GONE);

			mShareButton.setBackgroundColor(mShareItem.mColor);
			// The share_with string is a format whose placeholder receives the share item's name.
			mShareButton.setText(String.format(getString(R.string.share_with), mShareItem.mName));

			// hide the take picture button if the selected twitter, facebook or google plus app isn't installed
			if (mShareItem.mId.equals("twitter")) {
				if(!mFragmentListener.hasTwitterApp()) {
					mTakePictureButton.setVisibility(View.GONE);
				}
			}
			else if (mShareItem.mId.equals("facebook")) {
				if(!mFragmentListener.hasFacebookApp()) {
					mTakePictureButton.setVisibility(View.GONE);
				}
			}
			else if(mShareItem.mId.equals("googleplus")) {
				if(!mFragmentListener.hasGooglePlusApp()) {
					mTakePictureButton.setVisibility(View.GONE);				
				}
			}
		}		
	}

	private void recolorViews() {
		if(MYTApplication.isDebugging()) {
			JSALogUtil.currentMethod();
		}

		// The palette can be null before tour colours have loaded; the event_tour_colors_loaded
		// event calls this method again once they have.
		MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
		if(colorPalette != null && mViewsInitialised) {
			mParent.setBackgroundColor(colorPalette.getBackgroundColor());
			mTitleTextView.setTextColor(colorPalette.getTextColor());
			mEditText.setTextColor(colorPalette.getTextColor());
			mViewPager.setBackgroundColor(colorPalette.getImageScrollerBackground());
			mViewPagerIndicator.setSaveEnabled(false);
			mViewPagerIndicator.setStrokeColor(colorPalette.getForegroundColor());
			mViewPagerIndicator.setFillColor(colorPalette.getForegroundColor());

			mEditText.setBackgroundDrawable(colorPalette.getEditTextBackground());
			mTakePictureButton.setTextColor(colorPalette.getTextColor());
			mTakePictureButton.setBackgroundDrawable(colorPalette.getButtonStyle());			
			mTakePictureButton.setCompoundDrawablesWithIntrinsicBounds(colorPalette.getCameraButtonIcon(), null, null, null);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.share, menu);

		Activity activity = getActivity();
		PackageManager pm = activity.getPackageManager();
		boolean hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);

		MenuItem cameraItem = menu.findItem(R.id.menu_camera);		
		if(cameraItem != null) {
			cameraItem.setVisible(hasCamera);
			// The icon comes from the same palette as the views, so the menu matches the tour
			// colours.
			cameraItem.setIcon(MYTApplication.getApplicationModel().getTourColorPalette(false).getCameraMenuIcon());
		}

		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		boolean result;

		int id = item.getItemId();
		switch(id) {
		case R.id.menu_camera:			
			// The menu item and the on-screen button start the same camera flow in the host.
			mFragmentListener.takeCameraPicture();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	public void onEvent(JSAPropertyChangeEvent event) {
		// Any other property change is ignored.
		if(event.getPropertyName().equals("event_tour_colors_loaded")) {
			recolorViews();
		}
	}

	/**
	 * Its callbacks run on the main thread, so they can update the fragment's fields and views
	 * directly.
	 */
	private class ImportImageAsyncTask extends MYTLocalJobUtil.ImportImageAsyncTask {
		private final String mTarget;

		public ImportImageAsyncTask(Uri source, String target, int maxWidth, int maxHeight, boolean powerOfTwo) {
			// The application context is passed, so the task holds no reference to the activity.
			super(getActivity().getApplicationContext(), source, target, maxWidth, maxHeight, powerOfTwo);
			mTarget = target;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mImportImageState = ImportImageState.IMPORTING;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			mImportImageState = ImportImageState.UNKNOWN;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			mImportImageState = result ? ImportImageState.IMPORTED : ImportImageState.ERROR;
			// Clearing the field marks that no import is running, so onDestroy and the next import
			// have nothing to cancel.
			mImportImageAsyncTask = null;
			
			// A picture is only added to the pager while the fragment is still attached to an
			// activity.
			if(isAdded()) {
				loadPicture();				
			}
		}
	}

	
	
	/**
	 * Builds the new page from the host's target path, not from mTarget.
	 */
	private void loadPicture() {
		Uri targetUri = mFragmentListener.getPhotoTargetUri();
		String targetFileName = targetUri.getPath();
		
		if(MYTApplication.isDebugging()) {
			JSALogUtil.e("taken picture path: " + targetFileName);
		}
		targetFileName = "file://" + targetFileName;
		// Photos taken by the user have no share URL.
		ImageItem item = new ImageItem(targetFileName, ImageItem.Type.USER_TAKEN_PHOTO);
		mImageItems.add(item);
		mPagerAdapter.notifyDataSetChanged();
		// Jumps to the new photo, which is always the last page.
		mViewPager.setCurrentItem(mImageItems.size() - 1);
		updateView();
	}
	
	/**
	 * Imports the picture taken by the user from the photo source uri into the photo target path,
	 * resized to at most 1024 x 1024, on a background task. The picture is added to the pager once
	 * the import has finished.
	 */
	public void initialiseTakenPicture() {
		// The task constructor calls getActivity(), so nothing starts while detached.
		if(isAdded()) {
			Uri sourceUri = mFragmentListener.getPhotoSourceUri();
			Uri targetUri = mFragmentListener.getPhotoTargetUri();
					
			// Only one import runs at a time; a newer photo replaces a pending one.
			if(mImportImageAsyncTask != null) {
				mImportImageAsyncTask.cancel(true);
				mImportImageAsyncTask = null;
			}
			
			// Arguments after the paths are max width, max height and the power-of-two flag,
			// turned off here.
			mImportImageAsyncTask = new ImportImageAsyncTask(sourceUri, targetUri.getPath(), 1024, 1024, false);
			mImportImageAsyncTask.execute();
		}
	}

	private void shareContent(String shareItemId) {		
		String input = String.valueOf(mEditText.getText());
		// Shares the page now shown in the pager; with no images the host receives a null item.
		ImageItem item = JSAArrayUtil.isEmpty(mImageItems) ? null : mImageItems.get(mViewPager.getCurrentItem());
		mFragmentListener.share(shareItemId, input, item);
	}

	/**
	 * Describes one pager page: mFilePath is what the image loader displays, while mShareUrl is
	 * set only for stop images and stays null for tour and user photos.
	 */
	public static class ImageItem {
		
		public static enum Type  {
			TOUR,
			TOUR_STOP,
			USER_TAKEN_PHOTO
		}
		
		public final String mFilePath;
		public final Type mType;
		public String mShareUrl;
		
		public ImageItem(String filePath, Type type) {
			mFilePath = filePath;			
			mType = type;
		}
		
		public ImageItem(String filePath, Type type, String shareUrl) {
			this(filePath, type);			
			mShareUrl = shareUrl;
		}
		
		public boolean isTourStop() {
			return mType == Type.TOUR_STOP;
		}
		
		public boolean isTour() {
			return mType == Type.TOUR;
		}
		
		public boolean isUserTakenPhoto() {
			return mType == Type.USER_TAKEN_PHOTO;
		}
	}
	
	/**
	 * Each page is a bare ImageView that is itself the page key, so isViewFromObject compares the
	 * view with the key and destroyItem removes it.
	 */
	private class ImageAdapter extends PagerAdapter {
		private final Context mContext;
		private final ImageLoader mImageLoader;
		private final ArrayList<ImageItem> mImages;
		private final DisplayImageOptions mDefaultOptions;

		public ImageAdapter(Context context, ArrayList<ImageItem> images) {
			super();
			mContext = context;
			mImages = images;

			mImageLoader = MYTApplication.getImageLoader();
			mDefaultOptions = new DisplayImageOptions.Builder().build();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(mContext);
			imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setAdjustViewBounds(true);

			container.addView(imageView);
			
			ImageItem item = mImages.get(position);
			// The image loader fills the view asynchronously from the item's display path.
			mImageLoader.displayImage(item.mFilePath, imageView, mDefaultOptions);
			
			return imageView;
		}

		@Override
		public int getCount() {
			// Reads the shared list, so a photo appended by loadPicture is counted after
			// notifyDataSetChanged.
			return mImages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * Must be implemented by the host activity; share receives the share id, the caption text and
	 * the selected image, which may be null.
	 */
	public interface FragmentListener {
		public boolean isSharingTour();
		public MYTTour getTour();
		public MYTTourStop getTourStop();
		public MYTShareSelectionDialogFragment.ShareItem getShareItem();
		public void takeCameraPicture();
		public void share(String shareItemId, String body, ImageItem item);
		public Uri getPhotoTargetUri();
		public Uri getPhotoSourceUri();
		public boolean hasTwitterApp();
		public boolean hasFacebookApp();
		public boolean hasGooglePlusApp();
	}
}
