/*
 * Shows the details of one collection item: its name, address, an image strip, a single action
 * link, an HTML description with tappable links, a map link, contact links and social icons.
 * onCreateView binds the views. onActivityCreated then takes the item from the fragment arguments,
 * or else from the host activity, sets up the image adapter and starts a background reload by item
 * id. onStart fills the views and colours them from the application colour palette. The reload
 * result replaces the item and fills the views again, and an "event_app_colors_loaded" property
 * change recolours them.
 */
package com.alsanix.android.ui.collectiondetails;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.eo.database.model.MYTDbMediaObject;
import com.alsanix.android.eo.database.model.MYTDbPotentialAction;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.ui.MYTViewLinkActivity;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTMapUtil;
import com.alsanix.android.util.MYTTextUtil;
import com.alsanix.android.util.MYTUtil;

import java.util.ArrayList;
import java.util.List;

import nz.co.jsalibrary.android.event.JSAOnEventListener;
import nz.co.jsalibrary.android.event.events.JSAPropertyChangeEvent;
import nz.co.jsalibrary.android.util.JSAArrayUtil;
import nz.co.jsalibrary.android.util.JSADimensionUtil;
import nz.co.jsalibrary.android.util.JSALogUtil;

import org.lucasr.twowayview.TwoWayView;

public class MYTCollectionDetailsFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent> {

    /**
     * Bundle key under which newInstance stores the item as a Parcelable and onActivityCreated
     * looks for it.
     */
    public final static String COLLECTION_ITEM_EXTRA = "COLLECTION_ITEM_EXTRA";

    private FragmentListener mFragmentListener;
    /**
     * Reload task that is currently held, or null; startGetItemTask always cancels and replaces
     * it.
     */
    private GetCollectionItemTask mTask;

    private TwoWayView mImagePager;
    private TextView mTitleTextView;
    private TextView mAddressTextView;
    private TextView mPotentialActionButton;
    private TextView mDescriptionTextView;
    private TextView mViewOnMapTextView;
    private ImageView mViewOnMapImageView;
    private TextView mEmailTextView;
    private TextView mPhoneTextView;
    private TextView mWebTextView;
    private View mBackground;
    private View mParentBackground;

    private ImageView mFacebookImageView;
    private ImageView mTwitterImageView;

    private MYTDbCollectionItem mCollectionItem;
    /**
     * Final and refilled in place rather than reassigned, because this same list instance is the
     * one handed to the image adapter in onActivityCreated, and notifyDataSetChanged is then
     * called on that adapter.
     */
    private final List<MYTDbMediaObject> mMediaObjects = new ArrayList<MYTDbMediaObject>();
    private MYTCollectionDetailsImagePagerAdapter mImageScrollerAdapter;
    /**
     * Set only at the end of onActivityCreated. updateView and recolorViews return early while it
     * is false, so they never touch an item or adapter that is not yet set up.
     */
    private boolean mViewsInitialised;

    /**
     * Preferred way to create the fragment; an item passed here takes priority over the host
     * activity's getItem in onActivityCreated.
     */
    public static MYTCollectionDetailsFragment newInstance(MYTDbCollectionItem collectionItem) {
        Bundle bundle = new Bundle();
        final MYTCollectionDetailsFragment fragment = new MYTCollectionDetailsFragment();
        bundle.putParcelable(COLLECTION_ITEM_EXTRA, collectionItem);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.collectiondetails_fragment, container, false);

        // The code null-checks only mBackground and the two map views, so only those may be
        // missing from the layout; every other view here must exist.
        mImagePager = (TwoWayView) view.findViewById(R.id.image_pager);
        mTitleTextView = (TextView) view.findViewById(R.id.title_textview);
        mAddressTextView = (TextView) view.findViewById(R.id.address_textview);
        mPotentialActionButton = (TextView) view.findViewById(R.id.potential_action_button);
        mDescriptionTextView = (TextView) view.findViewById(R.id.description_textview);
        mViewOnMapTextView = (TextView) view.findViewById(R.id.view_on_map_textview);
        mViewOnMapImageView = (ImageView) view.findViewById(R.id.view_on_map_imageview);
        mEmailTextView = (TextView) view.findViewById(R.id.email_textview);
        mPhoneTextView = (TextView) view.findViewById(R.id.phone_textview);
        mWebTextView = (TextView) view.findViewById(R.id.web_textview);
        mBackground = view.findViewById(R.id.background_layout);
        mParentBackground = view.findViewById(R.id.parent_container);
        mFacebookImageView = (ImageView) view.findViewById(R.id.facebook_imageview);
        mTwitterImageView = (ImageView) view.findViewById(R.id.twitter_imageview);


        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance is retained across configuration changes, so its fields survive, but
        // onActivityCreated still runs again and re-reads the item and rebuilds the adapter.
        super.setRetainInstance(true);

        // The host activity is optional; without it there is no fallback item and image clicks are
        // ignored.
        if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }

        if (getArguments() != null && getArguments().containsKey(COLLECTION_ITEM_EXTRA)) {
            mCollectionItem = getArguments().getParcelable(COLLECTION_ITEM_EXTRA);
        }
        else if (mFragmentListener != null) {
            mCollectionItem = mFragmentListener.getItem();
        }

        // Neither the arguments nor the listener supplied an item, so every later method would
        // have nothing to show.
        if (mCollectionItem == null) {
            throw new IllegalStateException("Cannot create MYTCollectionDetailsFragment without collection item");
        }

        // Clearing first keeps a rerun of onActivityCreated on a retained instance from adding the
        // media objects twice.
        mMediaObjects.clear();
        mMediaObjects.addAll(mCollectionItem.getMediaObjects());

        mImageScrollerAdapter = new MYTCollectionDetailsImagePagerAdapter(getActivity(), mMediaObjects);
        mImagePager.setAdapter(mImageScrollerAdapter);
        mImagePager.setOnItemClickListener(new ImageScrollerItemClicked());
        mImagePager.setHorizontalScrollBarEnabled(false);
        mImagePager.setItemMargin(16);

        resizeImagePagerBasedOnChildren(mImagePager, mMediaObjects);

        mViewsInitialised = true;

        // Runs after mViewsInitialised is set, so the task's onPostExecute can safely call
        // updateView.
        startGetItemTask();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while the fragment is started, so onEvent never recolours the views
        // between onStop and the next onStart.
        MYTApplication.getApplicationModel().registerListener(this);

        // The item and the views are ready by this point, because onStart follows
        // onActivityCreated in the fragment lifecycle.
        updateView();
        recolorViews();
    }

    @Override
    public void onStop() {
        super.onStop();
        MYTApplication.getApplicationModel().unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (MYTApplication.isDebugging()) JSALogUtil.currentMethod();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the reload once the views are gone; onPostExecute also checks isAdded in case the
        // result still arrives.
        cancelGetItemTask();
    }

    private void updateView() {
        // Also called from the reload task, which may finish after the fragment has been detached.
        if (!isAdded() || !mViewsInitialised) return;

        mTitleTextView.setText(mCollectionItem.getName());

        mAddressTextView.setVisibility(mCollectionItem.hasAddress() ? View.VISIBLE : View.GONE);
        // The address text is set even when the view is hidden; only the visibility depends on
        // hasAddress.
        mAddressTextView.setText(Html.fromHtml("<b>" + mCollectionItem.getAddress() + "</b>"));

        mMediaObjects.clear();
        mMediaObjects.addAll(mCollectionItem.getMediaObjects());
        // The strip is hidden when the list is empty; resizeImagePagerBasedOnChildren then returns
        // without changing the layout.
        mImagePager.setVisibility(JSAArrayUtil.isEmpty(mMediaObjects) ? View.GONE : View.VISIBLE);
        mImageScrollerAdapter.notifyDataSetChanged();
        resizeImagePagerBasedOnChildren(mImagePager, mMediaObjects);

        mPotentialActionButton.setVisibility(mCollectionItem.hasPotentialAction() ? View.VISIBLE : View.GONE);
        if (mCollectionItem.hasPotentialAction()) {
            List<MYTDbPotentialAction> potentialActions = mCollectionItem.getPotentialActions();
            // Only the first potential action is shown, however many the item has.
            MYTDbPotentialAction potentialAction = potentialActions.get(0);
            final String url = potentialAction.getUrl();

            mPotentialActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (MYTApplication.isDebugging()) {
                        Toast.makeText(getActivity(), "url: " + url, Toast.LENGTH_SHORT).show();
                    }
                    // URLs containing "youtube" open in the external browser and all others open
                    // in the in-app link activity, the same rule that makeLinkClickable applies to
                    // description links.
                    if (url.contains("youtube")) {
                        MYTUtil.openUrlInBrowser(url);
                    } else {
                        MYTViewLinkActivity.startActivity(getActivity(), url, false);
                    }
                }
            });
        }

        mDescriptionTextView.setVisibility(mCollectionItem.hasDescription() ? View.VISIBLE : View.GONE);
        if (mCollectionItem.hasDescription()) {

            // The description is parsed as HTML with a list tag handler, and each URLSpan in it is
            // swapped for a ClickableSpan so links follow the app's own routing.
            Spanned spanned = Html.fromHtml(mCollectionItem.getDescription(), null, new MYTTextUtil.UnorderedListTagHandler());
            SpannableStringBuilder strBuilder = new SpannableStringBuilder(spanned);
            URLSpan[] urls = strBuilder.getSpans(0, spanned.length(), URLSpan.class);
            for (URLSpan span : urls) {
                makeLinkClickable(strBuilder, span);
            }
            mDescriptionTextView.setText(strBuilder);
            // Without LinkMovementMethod, the TextView does not pass taps on to its
            // ClickableSpans.
            mDescriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // The preference is stored as a string and parsed to an Integer. It is then compared,
        // after unboxing, with the small_text and large_text integer resources, and any other
        // value falls through to the medium size.
        Integer textSize = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(MYTApplication.getContext()).getString(
                "text_size_preference", String.valueOf(R.integer.normal_text)));
        int dimensionResource = R.dimen.application_text_medium;
        if (textSize == getResources().getInteger(R.integer.small_text)) {
            dimensionResource = R.dimen.application_text_small;
        } else if (textSize == getResources().getInteger(R.integer.large_text)) {
            dimensionResource = R.dimen.application_text_large;
        }
        // getDimension returns pixels and setTextSize(float) takes sp, so the value is divided by
        // the display density. For example, 32 px at density 2.0 gives 16.
        mDescriptionTextView.setTextSize(getResources().getDimension(dimensionResource) /
                getResources().getDisplayMetrics().density);

        // A layout with the map image view uses it, and the text view is used only when the image
        // view is absent.
        if (mViewOnMapImageView != null) {
            mViewOnMapImageView.setVisibility(mCollectionItem.hasLocation() ? View.VISIBLE : View.GONE);
            if (mCollectionItem.hasLocation()) {
                mViewOnMapImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MYTMapUtil.openInGoogleMaps(getActivity(), mCollectionItem.getLatitude(),
                                mCollectionItem.getLongitude(), mCollectionItem.getName());
                    }
                });
            }
        }
        else if (mViewOnMapTextView != null) {
            mViewOnMapTextView.setVisibility(mCollectionItem.hasLocation() ? View.VISIBLE : View.GONE);
            if (mCollectionItem.hasLocation()) {
                mViewOnMapTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MYTMapUtil.openInGoogleMaps(getActivity(), mCollectionItem.getLatitude(),
                                mCollectionItem.getLongitude(), mCollectionItem.getName());
                    }
                });
            }
        }

        // Click listeners are attached whether or not the view is visible; a hidden view simply
        // receives no taps.
        mEmailTextView.setText(mCollectionItem.getEmail());
        mEmailTextView.setVisibility(mCollectionItem.hasEmail() ? View.VISIBLE : View.GONE);
        mEmailTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MYTUtil.startEmailIntent(mCollectionItem.getEmail());
            }
        });

        mPhoneTextView.setText(mCollectionItem.getPhone());
        mPhoneTextView.setVisibility(mCollectionItem.hasPhone() ? View.VISIBLE : View.GONE);
        mPhoneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MYTUtil.startPhoneIntent(mCollectionItem.getPhone());
            }
        });

        mWebTextView.setText(mCollectionItem.getWebsite());
        mWebTextView.setVisibility(mCollectionItem.hasWebsite() ? View.VISIBLE : View.GONE);
        mWebTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MYTViewLinkActivity.startActivity(getActivity(), mCollectionItem.getWebsite(), false);
            }
        });


        // The Facebook and Twitter icons follow the same pattern: their visibility comes from the
        // item and their taps open the URL in the external browser.
        mFacebookImageView.setVisibility(mCollectionItem.hasFacebook() ? View.VISIBLE : View.GONE);
        mFacebookImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MYTUtil.openUrlInBrowser(mCollectionItem.getFacebookUrl());
            }
        });

        mTwitterImageView.setVisibility(mCollectionItem.hasTwitter() ? View.VISIBLE : View.GONE);
        mTwitterImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MYTUtil.openUrlInBrowser(mCollectionItem.getTwitterUrl());
            }
        });
    }

    /**
     * Before the palette has loaded it is null and nothing is recoloured. The
     * "event_app_colors_loaded" event in onEvent calls this method again once the palette is
     * available.
     */
    private void recolorViews() {
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
        if (colorPalette == null || !mViewsInitialised) return;

        if (mBackground != null) mBackground.setBackgroundColor(colorPalette.getBackgroundColor());
        mParentBackground.setBackgroundColor(colorPalette.getBackgroundColor());
        mTitleTextView.setTextColor(colorPalette.getTextColor());
        mAddressTextView.setTextColor(colorPalette.getTextColor());
        mDescriptionTextView.setTextColor(colorPalette.getTextColor());
        mDescriptionTextView.setLinkTextColor(colorPalette.getLinkColor());

        mPotentialActionButton.setTextColor(colorPalette.getPotentialActionTextColor());
        mPotentialActionButton.setBackgroundDrawable(colorPalette.getPotentialActionButton());

        // Compound drawables are ordered left, top, right and bottom, so a drawable at index 2
        // means the layout puts the email icon on the right. The replacement icons are then placed
        // on the same side.
        final boolean isRTL = mEmailTextView.getCompoundDrawables()[2] != null;

        mEmailTextView.setTextColor(colorPalette.getSecondaryColor());
        mPhoneTextView.setTextColor(colorPalette.getSecondaryColor());
        mWebTextView.setTextColor(colorPalette.getSecondaryColor());
        if (isRTL) {
            mEmailTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, colorPalette.getViewEmailIcon(), null);
            mPhoneTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, colorPalette.getViewPhoneIcon(), null);
            mWebTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, colorPalette.getViewWebIcon(), null);
        } else {
            mEmailTextView.setCompoundDrawablesWithIntrinsicBounds(colorPalette.getViewEmailIcon(), null, null, null);
            mPhoneTextView.setCompoundDrawablesWithIntrinsicBounds(colorPalette.getViewPhoneIcon(), null, null, null);
            mWebTextView.setCompoundDrawablesWithIntrinsicBounds(colorPalette.getViewWebIcon(), null, null, null);
        }
        mFacebookImageView.setImageDrawable(colorPalette.getViewFacebookIcon());
        mTwitterImageView.setImageDrawable(colorPalette.getViewTwitterIcon());

        // As in updateView, the map image view takes priority, and the text view is styled only
        // when the image view is absent.
        if (mViewOnMapImageView != null) {
            mViewOnMapImageView.setImageDrawable(colorPalette.getViewOnMapIcon());
        } else if (mViewOnMapTextView != null) {
            mViewOnMapTextView.setTextColor(colorPalette.getSecondaryColor());
            if (isRTL) {
                mViewOnMapTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, colorPalette.getViewOnMapIcon(), null);
            } else {
                mViewOnMapTextView.setCompoundDrawablesWithIntrinsicBounds(colorPalette.getViewOnMapIcon(), null, null, null);
            }
        }
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        // Other property changes from the application model are ignored.
        if (event.getPropertyName().equals("event_app_colors_loaded")) {
            recolorViews();
        }
    }

    /**
     * mailto and tel links keep their original URLSpan and its default handling; every other link
     * is replaced by a ClickableSpan over the same range and with the same flags.
     */
    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        if (span.getURL().startsWith("mailto") || span.getURL().startsWith("tel")) return;

        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                if (MYTApplication.isDebugging()) {
                    Toast.makeText(getActivity(), span.getURL(), Toast.LENGTH_SHORT).show();
                }
                if (span.getURL().contains("youtube")) {
                    MYTUtil.openUrlInBrowser(span.getURL());
                } else {
                    MYTViewLinkActivity.startActivity(getActivity(), span.getURL(), false);
                }
            }
        };
        // The new span is set while the old span's start, end and flags are already read, and only
        // then is the URLSpan removed.
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Scales each image to the fixed cover-image height and sums the widths until they pass the
     * maximum. The strip then wraps the images exactly or fills its parent. For example, with a
     * height of 200, images of 300x200 and 400x200 become 300 and 400 wide. That makes a total of
     * 700, so on a display 1080 wide the strip is set to 700.
     */
    private void resizeImagePagerBasedOnChildren(TwoWayView imagePager, List<MYTDbMediaObject> mediaObjects) {

        if (JSAArrayUtil.isEmpty(mediaObjects)) return;

        int totalWidth = 0;
        // Phones measure against the display width and tablets against the current width of the
        // parent container.
        float maxWidth = JSADimensionUtil.getDefaultDisplayWidth(getActivity());
        if (MYTUtil.isTablet()) {
            maxWidth = mParentBackground.getWidth();
        }
        int height = (int) getResources().getDimension(R.dimen.tour_coverimageview_height);
        for (final MYTDbMediaObject image : mediaObjects) {
            final float imageHeight = image.getGalleryBrowseHeight();
            final float imageWidth = image.getGalleryBrowseWidth();
            final float ratio = imageWidth / imageHeight;
            // The image's aspect ratio (width / height) multiplied by the fixed height gives the
            // displayed width.
            int width = (int) (height * ratio);
            totalWidth += width;
            // Stopping early is enough, because any total past the maximum leads to MATCH_PARENT
            // anyway.
            if (totalWidth > maxWidth) {
                break;
            }
        }

        ViewGroup.LayoutParams layoutParams = imagePager.getLayoutParams();
        // A total exactly equal to the maximum takes the MATCH_PARENT branch.
        if (totalWidth < maxWidth) {
            layoutParams.width = totalWidth;

            // TABLET Ensure it's center aligned
            if (MYTUtil.isTablet() && layoutParams instanceof RelativeLayout.LayoutParams) {
                int padding = (int) getResources().getDimension(R.dimen.collection_details_padding_left);
                ((RelativeLayout.LayoutParams) layoutParams).setMargins(padding, 0, padding, 0);
            }
        } else {
            // On tablets the side margins are reset here, so they do not remain from an earlier
            // narrower layout.
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // TABLET
            if (MYTUtil.isTablet() && layoutParams instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) layoutParams).setMargins(0, 0, 0, 0);
            }
        }
        imagePager.setLayoutParams(layoutParams);
        imagePager.requestLayout();
    }

    /**
     * Cancels any previous task first, so at most one reload result is applied per start.
     */
    private void startGetItemTask() {
        cancelGetItemTask();
        mTask = new GetCollectionItemTask(mCollectionItem.getId());
        mTask.execute();
    }

    private void cancelGetItemTask() {
        // cancel(true) is called only while the task is RUNNING; mTask is cleared in every case,
        // so it holds only a task started by startGetItemTask.
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTask.cancel(true);
        }
        mTask = null;
    }

    /**
     * Loads the item by id in the background; the result replaces the current item and fills the
     * views again.
     */
    private class GetCollectionItemTask extends MYTLocalJobUtil.GetCollectionItemAsyncTask {

        public GetCollectionItemTask(int itemId) {
            super(itemId);
        }

        @Override
        protected void onPostExecute(MYTDbCollectionItem item) {
            super.onPostExecute(item);
            // The result is discarded once the fragment is no longer attached to its activity.
            if (!isAdded()) return;

            if (MYTApplication.isDebugging()) {
                Log.i("tag", "GetCollectionItemTask.onPost " + item);
            }
            // A null result leaves the current item and the views unchanged.
            if (item != null) {
                mCollectionItem = item;
                updateView();
            }
        }
    }

    /**
     * Forwards the tapped image position, together with the current item, to the host activity
     * when one is set.
     */
    private class ImageScrollerItemClicked implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parentView, View v, int position, long id) {
            if (mFragmentListener == null) return;
            mFragmentListener.imageScrollerItemClicked(mCollectionItem, position);
        }
    }

    /**
     * Implemented by the host activity to supply a fallback item and to handle taps on images in
     * the strip.
     */
    public static interface FragmentListener {
        MYTDbCollectionItem getItem();
        void imageScrollerItemClicked(MYTDbCollectionItem collectionItem, int selectedPosition);
    }

}
