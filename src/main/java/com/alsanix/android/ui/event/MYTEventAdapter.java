/*
 * Lists events, each row showing its name, start time and address, with a details section that is
 * filled only for the row the ListView has checked. Expansion is decided at bind time by asking
 * the ListView, so a row expands or collapses only when the list redraws after its checked item
 * changes. Every tap on a title, link, offer button or calendar button is forwarded to the
 * Listener with the event or URL; the adapter itself opens nothing.
 */
package com.alsanix.android.ui.event;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTEvent;

import java.util.Date;
import java.util.List;

import nz.co.jsalibrary.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.jsalibrary.android.widget.adapter.JSACustomRowWrapper;

/**
 * The events, each with its name, start and place; the row checked in the list also shows its
 * image, description and buttons.
 */
public class MYTEventAdapter extends JSACustomArrayAdapter<MYTEvent, MYTEventAdapter.RowWrapper> {

    /**
     * Read on each bind to learn which event is checked and so expanded.
     */
    private final ListView mListView;
    private final Listener mListener;
    /**
     * On phones the list has a header row above the events.
     */
    private final boolean mIsPhone;

    /**
     * isPhone must match whether the list has a header row, or the checked-position lookup lands
     * on the neighbouring event.
     */
    public MYTEventAdapter(Context context, List<MYTEvent> events, ListView listView, Listener listener, boolean isPhone) {
        super(RowWrapper.class, context, R.layout.event_row, events);
        mListView = listView;
        mListener = listener;
        mIsPhone = isPhone;
    }

    @Override
    protected void updateRow(RowWrapper wrapper, final MYTEvent event) {
        wrapper.mTitleTextView.setText(event.getName());
        // A fresh listener is set on every bind so a recycled row reports its current event, not
        // the one it last showed.
        wrapper.mTitleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onTitleClicked(event);
            }
        });
        // A missing start date leaves the date text empty rather than failing; otherwise the
        // weekday, date and time are shown in the device's format.
        Date start = event.getStartDateValue();
        wrapper.mDateTextView.setText(start == null ? null : DateUtils.formatDateTime(getContext(), start.getTime(),
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        wrapper.mLocationTextView.setText(event.getLocationAddress());

        // The ListView counts its header, so on phones the event at adapter position 0 is checked
        // at list position 1, and so on.
        boolean expanded = mListView.isItemChecked(getPosition(event) + (mIsPhone ? 1 : 0));
        // Collapsed rows return early and skip the image load and the description parsing.
        wrapper.mDetailsLayout.setVisibility(expanded ? View.VISIBLE : View.GONE);
        if (!expanded) {
            return;
        }
        // The image is loaded only for the expanded row.
        MYTApplication.getImageLoader().displayImage(event.getImageUrl(), wrapper.mImageView, MYTApplication.getFadeInImageLoaderOptions());
        // Links in the description go to the listener rather than to the browser.
        SpannableStringBuilder description = new SpannableStringBuilder(Html.fromHtml(event.getDescription() == null ? "" : event.getDescription()));
        // Each URL span is replaced by a clickable span over the same range and with the same
        // flags; the new span is set before the old one is removed, because the old span's start
        // and end can only be read while it is still attached.
        for (final URLSpan span : description.getSpans(0, description.length(), URLSpan.class)) {
            description.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    mListener.onLinkClicked(span.getURL());
                }
            }, description.getSpanStart(span), description.getSpanEnd(span), description.getSpanFlags(span));
            description.removeSpan(span);
        }
        wrapper.mDescriptionTextView.setText(description);
        // Without this movement method the clickable spans would not respond to taps.
        wrapper.mDescriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // The offer button is hidden when the offer URL is null or empty; its listener is still
        // set either way.
        wrapper.mOfferButton.setVisibility(TextUtils.isEmpty(event.getOfferUrl()) ? View.GONE : View.VISIBLE);
        wrapper.mOfferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onOfferButtonClicked(event);
            }
        });
        wrapper.mAddToCalendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onAddToCalendarClicked(event);
            }
        });
    }

    /**
     * Callbacks for taps inside a row; the adapter passes the tapped event or link URL and leaves
     * the action to the implementer.
     */
    public interface Listener {
        void onOfferButtonClicked(@NonNull MYTEvent event);
        void onAddToCalendarClicked(@NonNull MYTEvent event);
        void onLinkClicked(@NonNull String url);
        void onTitleClicked(@NonNull MYTEvent event);
    }

    /**
     * Holds a row's views, found once when the row is made so binding does no lookups.
     */
    static class RowWrapper extends JSACustomRowWrapper {

        final TextView mTitleTextView;
        final TextView mDateTextView;
        final TextView mLocationTextView;
        final View mDetailsLayout;
        final ImageView mImageView;
        final TextView mDescriptionTextView;
        final View mOfferButton;
        final View mAddToCalendarButton;

        RowWrapper(View row) {
            super(row);
            mTitleTextView = (TextView) row.findViewById(R.id.title_textview);
            mDateTextView = (TextView) row.findViewById(R.id.date_textview);
            mLocationTextView = (TextView) row.findViewById(R.id.location_textview);
            mDetailsLayout = row.findViewById(R.id.details_layout);
            mImageView = (ImageView) row.findViewById(R.id.image_imageview);
            mDescriptionTextView = (TextView) row.findViewById(R.id.description_textview);
            mOfferButton = row.findViewById(R.id.offer_button);
            mAddToCalendarButton = row.findViewById(R.id.add_to_calendar_button);
        }
    }
}
