/*
 * Builds one list row per tour. updateRow picks a single status line by testing the tour's states
 * in a fixed order: group, deleting, installing, downloading, downloaded, and otherwise not
 * downloaded. It then fills the title, status, progress bar, colours and thumbnail through the
 * views that a TourWrapper looked up once for its row view. The superclass is given
 * TourWrapper.class together with the row layout. getImageUrl supplies the thumbnail address and
 * can be overridden within the package.
 */
package com.alsanix.android.ui.tourlist;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTFileUtil;

import java.util.List;

import nz.co.jsalibrary.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.jsalibrary.android.widget.adapter.JSACustomRowWrapper;

/**
 * Rows of tours and tour groups: the thumbnail, the name and, for a group, how many tours it holds
 * or, for a tour, its download state with the download's progress.
 */
public class MYTTourListAdapter extends JSACustomArrayAdapter<MYTTour, MYTTourListAdapter.TourWrapper> {

    public MYTTourListAdapter(Context context, List<MYTTour> tours) {
        this(context, R.layout.tourlist_row, tours);
    }

    /**
     * Package-visible constructor that lets another row layout be used, as long as it has the four
     * view ids that TourWrapper looks up.
     */
    MYTTourListAdapter(Context context, int layoutResId, List<MYTTour> tours) {
        super(TourWrapper.class, context, layoutResId, tours);
    }

    @Override
    protected void updateRow(TourWrapper wrapper, MYTTour tour) {
        Context context = getContext();
        // A negative percentage is treated as "not known yet". Below, it selects the plain
        // downloading text and an indeterminate bar.
        int percentage = MYTApplication.getApplicationModel().getDownloadPercentage(tour);
        boolean downloading = tour.isInitialisingDownload() || tour.isDownloading();
        String status;
        // The order of these tests matters. A group never reaches the download branches, and a
        // deleting or installing tour shows that state even if a download flag is still set.
        if (tour.isGroup()) {
            int count = tour.getTours().size();
            // count is passed twice: once to pick the plural form and once as the format argument.
            // For example, 3 selects the "other" form and fills it with 3.
            status = context.getResources().getQuantityString(R.plurals.d_tours, count, count);
        } else if (tour.isDeleting()) {
            status = context.getString(R.string.tour_deleting);
        } else if (tour.isInstalling()) {
            status = context.getString(R.string.tour_installing);
        } else if (downloading) {
            status = percentage < 0 ? context.getString(R.string.tour_downloading) : context.getString(R.string.tour_downloading_d_percent, percentage);
        } else if (tour.isDownloaded()) {
            // A downloaded tour whose current version is below the latest one, for example 2
            // against 3, shows that an update is available.
            status = context.getString(tour.mCurrentVersion < tour.mLatestVersion ? R.string.tour_update_available : R.string.tour_downloaded);
        } else {
            // A tour that is neither a group nor in any download state shows its size in MB as the
            // offer to download.
            status = context.getString(R.string.tour_download_d_mb, MYTFileUtil.getFileSizeInMB(tour.mSize));
        }

        wrapper.mTitleTextView.setText(tour.mName);
        wrapper.mStatusTextView.setText(status);
        // The bar runs without a percentage until the download reports one.
        wrapper.mProgressBar.setVisibility(downloading ? View.VISIBLE : View.GONE);
        wrapper.mProgressBar.setIndeterminate(percentage < 0);
        // Clamped so a negative percentage never reaches the bar. For example, -1 sets progress 0
        // while the bar is indeterminate.
        wrapper.mProgressBar.setProgress(Math.max(percentage, 0));

        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
        // Without a palette, the row keeps the text colours from its layout.
        if (colorPalette != null) {
            wrapper.mTitleTextView.setTextColor(colorPalette.getTextColor());
            wrapper.mStatusTextView.setTextColor(colorPalette.getSecondaryColor());
        }
        MYTApplication.getImageLoader().displayImage(getImageUrl(tour), wrapper.mImageView, MYTApplication.getFadeInImageLoaderOptions());
    }

    String getImageUrl(MYTTour tour) {
        return tour.mThumbImageSmall;
    }

    static class TourWrapper extends JSACustomRowWrapper {

        final ImageView mImageView;
        final TextView mTitleTextView;
        final TextView mStatusTextView;
        final ProgressBar mProgressBar;

        TourWrapper(View row) {
            super(row);
            // Looked up once per inflated row. The superclass keeps the wrapper, so updateRow does
            // no further view searches.
            mImageView = (ImageView) row.findViewById(R.id.image_view);
            mTitleTextView = (TextView) row.findViewById(R.id.title_textview);
            mStatusTextView = (TextView) row.findViewById(R.id.status_textview);
            mProgressBar = (ProgressBar) row.findViewById(R.id.progressbar);
        }
    }
}
