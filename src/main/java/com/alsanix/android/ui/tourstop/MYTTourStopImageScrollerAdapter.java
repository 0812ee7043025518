/*
 * Adapter for the horizontal image scroller of a tour stop. Each row is given a fixed height from
 * a dimension resource and a width scaled by the attachment's aspect ratio, and the image is
 * loaded through Universal Image Loader from a path the tour stop resolves. A play icon overlays
 * video attachments, and ImageWrapper holds the row's views.
 */
package com.alsanix.android.ui.tourstop;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import nz.co.jsalibrary.android.util.JSALogUtil;
import nz.co.jsalibrary.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.jsalibrary.android.widget.adapter.JSACustomRowWrapper;

import org.lucasr.twowayview.TwoWayView;

public class MYTTourStopImageScrollerAdapter extends JSACustomArrayAdapter<MYTTourStopAttachment, MYTTourStopImageScrollerAdapter.ImageWrapper> {
	
	/*----- UI Components -----------------------------------------------------------------------------------*/
	private final ImageLoader mImageLoader;
	
	/*----- Miscellaneous -----------------------------------------------------------------------------------*/
	private MYTTourStop mTourStop;
	
	/*=============================================================================================================*
	 * Constructor and Static Initializer Methods 
	/*=============================================================================================================*/
	public MYTTourStopImageScrollerAdapter(Context context, List<MYTTourStopAttachment> images, MYTTourStop tourStop) {
		super(ImageWrapper.class, context, R.layout.tourstop_image_row, images);
		mTourStop = tourStop;
		mImageLoader = MYTApplication.getImageLoader();
	}
	
	/*=============================================================================================================*
	 * Abstract Adapter Methods
	/*=============================================================================================================*/
	@Override
	protected void updateRow(ImageWrapper imageWrapper, MYTTourStopAttachment image) {
		if (MYTApplication.isDebugging() == true) {
			JSALogUtil.i("MYTTourStopImageScrollerAdapter.updateRow");
		}
		
		// The width is the fixed height times width/height; for an 800×600 image and a 200 px
		// height the ratio is 1.333 and the width (int) 266.
		float imageHeight = image.getHeight();
		float imageWidth = image.getWidth();
		float ratio = (imageWidth / imageHeight);
		
		int desHeight = (int) getContext().getResources().getDimension(R.dimen.tour_coverimageview_height);
		int desWidth = (int) (desHeight * ratio);
		
		// An unknown width (0) would give zero width, so the row wraps its content instead.
		if (imageWidth == 0) {
			desWidth = TwoWayView.LayoutParams.WRAP_CONTENT;
		}
		
		// Clearing the bitmap first keeps a recycled row from showing its previous image while the
		// new one loads.
		imageWrapper.mImageView.setImageBitmap(null);
		TwoWayView.LayoutParams layoutParams = new TwoWayView.LayoutParams(desWidth, desHeight);
		// The row's root view takes the computed size, and requestLayout makes it lay out again
		// with it.
		imageWrapper.mParentView.setLayoutParams(layoutParams);
		imageWrapper.mParentView.requestLayout();
		
		// The tour stop turns the attachment into a path the image loader understands.
		String filePathUil = mTourStop.getFilePathUIL(image);
		mImageLoader.displayImage(filePathUil, imageWrapper.mImageView);
		imageWrapper.mImageView.setContentDescription(image.getImageDescription());
		
		// Shown for both local and YouTube videos, hidden for still images.
		imageWrapper.mPlayVideoImageView.setVisibility(image.isLocalVideo() || image.isYoutubeVideo() ? View.VISIBLE : View.GONE);
	}

	/*=============================================================================================================*
	 * Getters/Setters
	/*=============================================================================================================*/
	public void setTourStop(MYTTourStop mTourStop) {
		// Lets the adapter resolve later rows' image paths against a different stop.
		this.mTourStop = mTourStop;
	}

	/*=============================================================================================================*
	 * Inner Classes
	/*=============================================================================================================*/
	public static class ImageWrapper extends JSACustomRowWrapper {
		private final FrameLayout mParentView;
		private final ImageView mImageView;
		private final ImageView mPlayVideoImageView;
		
		public ImageWrapper(View row) {
			super(row);
			
			// The row's root view must be a FrameLayout, as the cast requires.
			mParentView = (FrameLayout) row;
			mImageView = (ImageView) row.findViewById(R.id.imageview);
			mPlayVideoImageView = (ImageView) row.findViewById(R.id.play_video_imageview);
		}
	}
}
