/*
 * Displays a swipeable gallery of tour stop attachments and database media objects, one zoomable
 * page per image. The current page is overlaid with a dot indicator, a caption, an attribution
 * line and a video button. setPhotos refills mImages, which the inner adapter holds by reference;
 * notifyDataSetChanged then rebuilds the pages, and updateView refreshes the overlays. Page
 * changes reported through the indicator call updateView again. The video button opens YouTube
 * through an intent, or hands local and collection videos to the hosting MYTImageGalleryActivity.
 * When the parent does not fix the height, onMeasure derives it from the width.
 */
package com.alsanix.android.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTPagerImage;
import com.alsanix.android.eo.database.model.MYTDbMediaObject;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.ui.MYTImageGalleryActivity;
import com.alsanix.android.ui.imagegallery.MYTImageGalleryViewPager;
import com.alsanix.android.util.MYTRaygunUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

import nz.co.jsalibrary.android.util.JSADimensionUtil;
import nz.co.jsalibrary.android.util.JSALogUtil;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class MYTImagePager extends RelativeLayout implements ViewPager.OnPageChangeListener {

    private Context mContext;

    private MYTImagePagerAdapter mPagerAdapter;
    private MYTImageGalleryViewPager mViewPager;
    private TextView mInfoTextView;
    private TextView mAttributionTextView;
    private CirclePageIndicator mPhotoPagerIndicator;
    private ImageView mVideoButton;
    /**
     * Set by hidePagerIndicator so that later setPhotos calls keep the indicator hidden.
     */
    private boolean mHideIndicator;
    private boolean mDisablePaging;

    /**
     * Shared with the adapter by reference; it is cleared and refilled in place, so the adapter
     * sees the new contents without being recreated.
     */
    private ArrayList<MYTPagerImage> mImages = new ArrayList<>();

    private MYTTourStop mTourStop;

    public MYTImagePager(Context context) {
        super(context);

        setup(context);
    }

    public MYTImagePager(Context context, AttributeSet attrs) {
        super(context, attrs);

        setup(context);
    }

    public MYTImagePager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setup(context);
    }

    /**
     * Every constructor ends here, so the layout is inflated and each child looked up once per
     * instance.
     */
    private void setup(Context context) {
        LayoutInflater.from(context).inflate(R.layout.image_pager_layout, this);
        mContext = context;

        mViewPager = (MYTImageGalleryViewPager) findViewById(R.id.photo_viewpager);
        mInfoTextView = (TextView) findViewById(R.id.info_textview);
        mAttributionTextView = (TextView) findViewById(R.id.attribution_textview);
        mPhotoPagerIndicator = (CirclePageIndicator) findViewById(R.id.photo_pager_indicator);
        mVideoButton = (ImageView) findViewById(R.id.video_imageview);

        mVideoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MYTImagePager.this.showVideo();
            }
        });

        final int indicatorPadding = JSADimensionUtil.getPixelsForDips(8, context);
        mPhotoPagerIndicator.setPadding(0, indicatorPadding, 0, indicatorPadding);

        // Disable state persistence of the indicator
        mPhotoPagerIndicator.setSaveEnabled(false);

        // mTourStop is still null while the constructor runs; setPhotos later hands the real stop
        // to the adapter through setTourStop.
        mPagerAdapter = new MYTImagePagerAdapter(context, mImages, mTourStop);

        mViewPager.setAdapter(mPagerAdapter);

        mPhotoPagerIndicator.setViewPager(mViewPager);
        mPhotoPagerIndicator.setOnPageChangeListener(this);
    }

    /**
     * The tour stop is passed on before the pages are rebuilt, because the adapter needs it to
     * resolve attachment file paths in instantiateItem.
     */
    public void setPhotos(ArrayList<? extends MYTPagerImage> images, int index, MYTTourStop tourStop) {
        mTourStop = tourStop;
        mPagerAdapter.setTourStop(tourStop);
        mImages.clear();
        mImages.addAll(images);

        // The indicator shows only with two or more images and when it is not hidden. With one
        // image it becomes INVISIBLE and keeps its space in the layout, whereas hidePagerIndicator
        // uses GONE.
        mPhotoPagerIndicator.setVisibility((!mHideIndicator && mImages.size() > 1) ? View.VISIBLE : View.INVISIBLE);

        MYTImagePager.this.notifyDataSetChanged();

        // The page is selected after the adapter update, so the pager already holds the new pages
        // to move to.
        mViewPager.setCurrentItem(index);
    }

    /**
     * The indicator is notified as well as the adapter, so the dot count matches the page count;
     * the overlays are then refreshed for the current item.
     */
    public void notifyDataSetChanged() {
        mPagerAdapter.notifyDataSetChanged();
        mPhotoPagerIndicator.notifyDataSetChanged();
        updateView();
    }

    public void hidePagerIndicator() {
        mHideIndicator = true;
        mPhotoPagerIndicator.setVisibility(View.GONE);
    }

    /**
     * Stops swiping through the adapter's flag, which each page's matrix listener checks.
     */
    public void disablePaging() {
        mDisablePaging = true;
        mPagerAdapter.disablePaging();
    }

    public int getCurrentItem() {
        return mViewPager.getCurrentItem();
    }

    public void setCurrentItem(int item) {
        mViewPager.setCurrentItem(item);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }

    /**
     * Called through the indicator, which forwards the pager's page changes, so the overlays
     * follow the selected image.
     */
    @Override
    public void onPageSelected(int position) {
        updateView();
    }

    private void updateView() {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        // An empty list leaves the overlays as they were.
        if (!mImages.isEmpty()) {
            final MYTPagerImage image = mImages.get(mViewPager.getCurrentItem());

            if (image != null) {
                mVideoButton.setVisibility(image.isVideo() ? View.VISIBLE : View.GONE);

                if (image instanceof MYTTourStopAttachment) {

                    final MYTTourStopAttachment tourStopAttachment = (MYTTourStopAttachment) image;
                    mInfoTextView.setText(tourStopAttachment.getCaption());
                    mInfoTextView.setVisibility(TextUtils.isEmpty(tourStopAttachment.getCaption()) ? View.GONE : View.VISIBLE);

                    // The attribution text is blanked when hidden, but the view stays visible
                    // whenever the attachment has attributes, so there is always something to tap.
                    // Tapping flips the flag and runs this method again, which shows or blanks the
                    // text.
                    mAttributionTextView.setText(tourStopAttachment.shouldShowAttribution() ? tourStopAttachment.getImageAttributes() : "");
                    mAttributionTextView.setVisibility(TextUtils.isEmpty(tourStopAttachment.getImageAttributes()) ? View.GONE : View.VISIBLE);
                    // A new listener replaces the previous one on each update, so a tap always
                    // acts on the attachment of the current page.
                    mAttributionTextView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tourStopAttachment.setShouldShowAttribution(!tourStopAttachment.shouldShowAttribution());
                            MYTImagePager.this.updateView();
                        }
                    });

                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthSpecification, int heightSpecification) {
        super.onMeasure(widthSpecification, heightSpecification);

        int heightMode = MeasureSpec.getMode(heightSpecification);

        // The height is computed only when the parent has not fixed it; with EXACTLY, the first
        // super.onMeasure result stands.
        if (heightMode != MeasureSpec.EXACTLY) {
            int viewPagerWidth = getMeasuredWidth();

            if (getChildCount() > 0) {
                View viewPager = getChildAt(0);

                // fixed aspect ratio for the pager
                int pagerHeight = (int)(viewPagerWidth * 0.66612905f);

                // add height of indicators
                int height = pagerHeight + getChildAt(2).getMeasuredHeight();

                // For example, a width of 1000 px gives a pager height of 666 px (666.129
                // truncated), plus the third child's height from the first measure pass.
                int wSpec = MeasureSpec.makeMeasureSpec(viewPagerWidth, MeasureSpec.EXACTLY);
                int hSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

                // The whole view is measured again with exact specs so its children fit the new
                // height, then the first child is measured again at exactly the pager height.
                setMeasuredDimension(viewPagerWidth, height);
                super.onMeasure(wSpec, hSpec);

                measureChild(viewPager, wSpec, MeasureSpec.makeMeasureSpec(pagerHeight, MeasureSpec.EXACTLY));
            }
        }
    }

    /**
     * Dispatches by the current image's type: an attachment plays as a local video or a YouTube
     * video, and a media object plays through the gallery activity. An attachment that is neither
     * kind does nothing.
     */
    private void showVideo() {
        final MYTPagerImage image = mImages.get(mViewPager.getCurrentItem());

        if (image instanceof MYTTourStopAttachment) {

            MYTTourStopAttachment attachment = (MYTTourStopAttachment) image;

            if (attachment.isLocalVideo()) {
                showLocalVideo(attachment);

            } else if (attachment.isYoutubeVideo()) {
                showYouTubeVideo(attachment);
            }

        } else if (image instanceof MYTDbMediaObject) {
            showCollectionVideo((MYTDbMediaObject) image);
        }
    }

    private void showYouTubeVideo(MYTTourStopAttachment attachment) {
        String youtubeURL;

        try {
            // Create a new Intent to view a YouTube URL.
            youtubeURL = "http://www.youtube.com/watch?v=" + attachment.getYouTubeId();
            // An ACTION_VIEW intent lets the system choose an app for the watch URL. Any failure,
            // such as no app able to handle it, is printed and reported through MYTRaygunUtil
            // instead of crashing.
            final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(youtubeURL));

            mContext.startActivity(browserIntent);

        } catch (Exception e) {
            e.printStackTrace();

            MYTRaygunUtil.sendException(e);
        }
    }


    private void showLocalVideo(MYTTourStopAttachment attachment) {
        try {
            // The cast requires the view to be hosted by MYTImageGalleryActivity; with another
            // host, the ClassCastException is caught below and reported.
            MYTImageGalleryActivity context = (MYTImageGalleryActivity) getContext();
            assert context != null;
            // Sends the ids of the tour stop given to setPhotos along with the attachment.
            context.startVideo(attachment, mTourStop.getTourVersionGroupId(), mTourStop.getVersionGroupId());

        } catch (Exception e) {
            e.printStackTrace();

            MYTRaygunUtil.sendException(e);
        }
    }
    
    private void showCollectionVideo(MYTDbMediaObject mediaObject) {
        try {
            // Same host requirement as showLocalVideo; a media object needs no tour stop ids.
            MYTImageGalleryActivity context = (MYTImageGalleryActivity) getContext();
            context.startVideo(mediaObject);

        } catch (Exception e) {
            e.printStackTrace();

            MYTRaygunUtil.sendException(e);
        }
    }

    /**
     * Builds one PhotoView per image on demand from the list the outer pager fills, so it must be
     * notified after each change to that list.
     */
    public static class MYTImagePagerAdapter extends PagerAdapter {

        private final Context mContext;
        private MYTTourStop mTourStop;

        private final ArrayList<MYTPagerImage> mImages;

        private final ImageLoader mImageLoader;
        private final DisplayImageOptions mDefaultOptions;
        private boolean mDisablePaging;

        /**
         * images is stored as the caller's list, not a copy, which is what lets setPhotos refill
         * it in place.
         */
        public MYTImagePagerAdapter(Context context, ArrayList<MYTPagerImage> images, MYTTourStop tourStop) {
            mContext = context;
            mImages = images;
            mTourStop = tourStop;

            mImageLoader = MYTApplication.getImageLoader();

            // Default display options, built once and used for every page.
            mDefaultOptions = new DisplayImageOptions.Builder()
                    .build();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final PhotoView imageView = new PhotoView(mContext);
            // Re-evaluated on each zoom or pan. Paging turns off while the image is zoomed in, for
            // example at scale 2, and back on at scale 1, unless disablePaging was called.
            imageView.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
                @Override
                public void onMatrixChanged(RectF rect) {
                    MYTImageGalleryViewPager parent = (MYTImageGalleryViewPager) imageView.getParent();
                    parent.setPagingEnabled(!mDisablePaging && !(imageView.getScale() > 1));
                }
            });
            // The matrix listener casts the view's parent to MYTImageGalleryViewPager, so the page
            // is added to the container before any image is loaded into it.
            container.addView(imageView);

            String url = null;
            MYTPagerImage image = mImages.get(position);

            // check if image is TourStopAttachment or DB media object
            if (image instanceof MYTTourStopAttachment) {
                // Attachments resolve their file through the tour stop from setTourStop and carry
                // a content description; media objects use their gallery URL; any other type
                // leaves url null.
                url = mTourStop.getFilePathUIL((MYTTourStopAttachment) image);
                imageView.setContentDescription(((MYTTourStopAttachment) image).getImageDescription());
            } else if (image instanceof MYTDbMediaObject) {
                url = ((MYTDbMediaObject) image).getGalleryBrowseUrl();
            }
            
            mImageLoader.displayImage(url, imageView, mDefaultOptions);

            return imageView;
        }

        /**
         * Every page is built again on a data change, since setPhotos may bring other images.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object returned by instantiateItem is the view itself, so identity with the
            // view decides the match.
            return view.equals(object);
        }

        public void setTourStop(MYTTourStop tourStop) {
            mTourStop = tourStop;
        }

        /**
         * One-way: nothing in this adapter turns paging back on.
         */
        public void disablePaging() {
            this.mDisablePaging = true;
        }
    }
}
