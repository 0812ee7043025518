/*
 * Displays one tour stop: a horizontal image scroller, an audio view, the title, a body built from
 * HTML, and a list of the stop's sub stops ("additional sections"). newInstance parcels the stop
 * into the arguments, onCreateView looks up the views, and onActivityCreated reads the stop,
 * builds both adapters, wires the click listeners and recolors. onStart registers with the
 * application model and fills in the text through updateView, and onStop unregisters. Clicks and
 * layout work are passed to the hosting activity through FragmentListener. mViewsInitialised keeps
 * updateView and recolorViews from touching views before onActivityCreated has finished.
 */
package com.alsanix.android.ui.tourstop;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.ui.MYTViewLinkActivity;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTTextUtil;
import com.alsanix.android.util.MYTTourUtil;
import com.alsanix.android.util.MYTUtil;

import java.util.List;

import nz.co.jsalibrary.android.event.JSAOnEventListener;
import nz.co.jsalibrary.android.event.events.JSAPropertyChangeEvent;
import nz.co.jsalibrary.android.util.JSAArrayUtil;
import nz.co.jsalibrary.android.util.JSALogUtil;

import org.lucasr.twowayview.TwoWayView;

public class MYTTourStopFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent> {
    /*----- Constants ---------------------------------------------------------------------------------------*/
    private final static String TOUR_STOP_EXTRA = "tour_stop_extra";

    /*----- UI components------------------------------------------------------------------------------------*/
    private MYTTourStopImageScrollerAdapter mImageScrollerAdapter;
    private MYTTourStopAdditionalSectionsAdapter mAdditionalSectionsAdapter;

    private View mParentContainer;
    /**
     * Every use is null-checked, so a layout variant without the image scroller is tolerated.
     */
    private TwoWayView mImageListView;
    /**
     * Null-checked before recoloring, so the layout may omit this container.
     */
    private FrameLayout mImageListViewParent;
    /**
     * Null-checked in updateView and recolorViews, so the layout may omit the audio view.
     */
    private MYTTourStopAudioView mAudioView;
    private TextView mTitleTextView;
    private TextView mBodyTextView;
    private ListView mAdditionalSectionsListView;
    private LinearLayout mAdditionalSectionsLayout;
    private TextView mAdditionalSectionsTextView;
    private View mAdditionalSectionsDelimiterTop;
    /**
     * Only shown when there are sub stops, and null-checked because not every layout has it.
     */
    private View mAdditionalSectionsDivider;

    /*----- Miscellaneous -----------------------------------------------------------------------------------*/
    private FragmentListener mFragmentListener;

    /*----- State variables ---------------------------------------------------------------------------------*/
    private MYTTourStop mTourStop;
    /**
     * Sub stops of mTourStop; the same list backs mAdditionalSectionsAdapter and decides whether
     * the additional sections block is visible.
     */
    private List<MYTTourStop> mSubStops;
    /**
     * Set true only at the end of onActivityCreated; updateView and recolorViews do nothing while
     * it is false.
     */
    private boolean mViewsInitialised;
    /**
     * Chooses between the nested and plain Google Analytics screen formats in sendGAScreen.
     */
    private boolean mIsSubStop;

    /**
     * Must be implemented by the hosting activity; it is only assigned when the activity
     * implements it, yet it is called without a null check.
     */
    public interface FragmentListener {
        MYTTour getTour();
        void backToTourList();
        /**
         * position is the index of the clicked row in the parent stop's sub stop list.
         */
        void goToSubStop(MYTTourStop parentStop, int position);
        void imageScrollerItemClicked(int position);
        void attachAudioView();
        /**
         * Called with the image list so the host can size the scroller to its contents.
         */
        void resizeListViewBasedOnChildren(TwoWayView imageListView, List<MYTTourStopAttachment> imageList);
    }

    /*=============================================================================================================*
     * Constructor and Static Initializer Methods 
    /*=============================================================================================================*/
    public static MYTTourStopFragment newInstance(MYTTourStop tourStop) {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        // The stop travels in the fragment arguments so the system can recreate the fragment from
        // them.
        Bundle args = new Bundle();
        MYTTourStopFragment frag = new MYTTourStopFragment();
        args.putParcelable(TOUR_STOP_EXTRA, tourStop);
        frag.setArguments(args);

        return frag;
    }

    /*=============================================================================================================*
     * Fragment Lifecycle Methods 
    /*=============================================================================================================*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        // Inflated without attaching; the container only supplies layout parameters.
        View view = inflater.inflate(R.layout.tourstop_fragment, container, false);

        mParentContainer = view.findViewById(R.id.parent_container);
        mImageListView = (TwoWayView) view.findViewById(R.id.tourstop_imagelist);
        mImageListViewParent = (FrameLayout) view.findViewById(R.id.tourstop_imagelist_parent);
        mAudioView = (MYTTourStopAudioView) view.findViewById(R.id.tourstop_audioview);
        mTitleTextView = (TextView) view.findViewById(R.id.tourstop_title_textview);
        mBodyTextView = (TextView) view.findViewById(R.id.tourstop_body_textview);
        mAdditionalSectionsLayout = (LinearLayout) view.findViewById(R.id.tourstop_additional_sections);
        mAdditionalSectionsTextView = (TextView) view.findViewById(R.id.tourstop_additional_sections_textview);
        mAdditionalSectionsListView = (ListView) view.findViewById(R.id.tourstop_listview);
        mAdditionalSectionsDelimiterTop = view.findViewById(R.id.tourstop_additional_sections_top_delimiter);
        mAdditionalSectionsDivider = view.findViewById(R.id.tourstop_divider_right);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        super.onActivityCreated(savedInstanceState);
        // The instance is retained across configuration changes, so mTourStop survives and the
        // arguments are read only while it is still null.
        super.setRetainInstance(true);

        //Get the view listener.
        if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }

        //Initialise the data members
        if ((mTourStop == null) && (getArguments() != null) && (getArguments().get(TOUR_STOP_EXTRA) != null)) {
            // Read once; a retained fragment keeps the stop it already has.
            mTourStop = (MYTTourStop) getArguments().get(TOUR_STOP_EXTRA);
        }

        // Precondition: a stop must have come from newInstance, otherwise mTourStop is null here.
        mIsSubStop = mTourStop.isSubStop();

        if (mImageListView != null) {
            // The image list is only built when the layout contains the scroller.
            List<MYTTourStopAttachment> tourStopImages = mTourStop.getTourStopImages();
            mImageScrollerAdapter = new MYTTourStopImageScrollerAdapter(getActivity(), tourStopImages, mTourStop);
            mImageListView.setAdapter(mImageScrollerAdapter);
            mImageListView.setOnItemClickListener(new ImageScrollerItemClicked());
            // Hidden when the stop has no images.
            mImageListView.setVisibility(JSAArrayUtil.isEmpty(tourStopImages) ? View.GONE : View.VISIBLE);
            mFragmentListener.resizeListViewBasedOnChildren(mImageListView, tourStopImages);
            mImageListView.setHorizontalScrollBarEnabled(false);
        }

        mSubStops = mTourStop.getSubStops();
        // The whole additional sections block and its divider are hidden when the stop has no sub
        // stops.
        mAdditionalSectionsLayout.setVisibility(JSAArrayUtil.isEmpty(mSubStops) ? View.GONE : View.VISIBLE);
        if (mAdditionalSectionsDivider != null) {
            mAdditionalSectionsDivider.setVisibility(JSAArrayUtil.isEmpty(mSubStops) ? View.GONE : View.VISIBLE);
        }
        mAdditionalSectionsListView.setOnItemClickListener(new AdditionalSectionsItemClicked());
        // Single choice mode lets the list show a checked row.
        mAdditionalSectionsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mAdditionalSectionsAdapter = new MYTTourStopAdditionalSectionsAdapter(getActivity(), mSubStops);
        mAdditionalSectionsListView.setAdapter(mAdditionalSectionsAdapter);

        //Send the Google Analytics screen on tablets when not restoring from a saved state.
        if ((savedInstanceState == null) && MYTUtil.isTablet()) {
            // A restored fragment has already sent its screen, so only a fresh creation on a
            // tablet sends one.
            sendGAScreen();
        }

        mViewsInitialised = true;
        // The flag is set first because recolorViews does nothing while it is false.
        recolorViews();
    }

    @Override
    public void onStart() {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        super.onStart();

        // Registration lets onEvent receive the colors-loaded event; onStop undoes it, so events
        // only arrive while the fragment is started.
        MYTApplication.getApplicationModel().registerListener(this);

        // onActivityCreated runs before onStart, so the views are initialised by the time this
        // fills them.
        updateView();
    }

    @Override
    public void onStop() {
        super.onStop();
        MYTApplication.getApplicationModel().unregisterListener(this);
    }

    @Override
    public void onResume() {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        super.onResume();
    }

    /**
     * Sends the Google Analytics screen for the current tour stop, including the parent stop if it is a sub stop.
     */
    private void sendGAScreen() {
        // For a plain stop the screen is "/app/<app_id>/tour/<tour id>/point/<stop id> [<tour
        // name>|<stop name> (navigate)]"; a sub stop adds "/nested/<sub id>" after its parent's id
        // and sends nothing when the parent id is null.
        if (mTourStop != null) {
            MYTTour tour = mFragmentListener.getTour();
            if (tour != null) {
                //Nested Tour Stop
                if (mIsSubStop) {
                    Integer parentStopVersionGroupId = mTourStop.getParentStopVersionGroupId();
                    if (parentStopVersionGroupId != null) {
                        MYTGoogleAnalyticsUtil.sendScreen(String.format("/app/%s/tour/%s/point/%s/nested/%s [%s|%s (navigate)]",
                                                                        getString(R.string.app_id),
                                                                        mTourStop.getTourVersionGroupId(),
                                                                        parentStopVersionGroupId,
                                                                        mTourStop.getVersionGroupId(),
                                                                        tour.mName,
                                                                        mTourStop.getName()));
                    }
                } else {
                    //Actual Tour Stop
                    MYTGoogleAnalyticsUtil.sendScreen(String.format("/app/%s/tour/%s/point/%s [%s|%s (navigate)]",
                                                                    getString(R.string.app_id),
                                                                    mTourStop.getTourVersionGroupId(),
                                                                    mTourStop.getVersionGroupId(),
                                                                    tour.mName,
                                                                    mTourStop.getName()));
                }
            }
        }
    }

    /** Sets all the views with the relevant data for this tour stop */
    private void updateView() {
        // Skipped while detached or before views are initialised; onStart calls it after both
        // hold.
        if (isAdded() == true) {
            if (mViewsInitialised == true) {
                mTitleTextView.setText(mTourStop.getName());

                constructBodyText();

                String label = mTourStop.getAdditionalSectionsLabel();
                // The stop's label is turned into a display title, and the heading is hidden when
                // that title is empty.
                String title = MYTTourUtil.AdditionalSectionsLabel.getTitleForLabel(label, getContext());

                mAdditionalSectionsTextView.setText(title);
                mAdditionalSectionsTextView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);

                if (mAudioView != null) {
                    mAudioView.setAudioData(mTourStop);
                }

                // The host is asked to attach the audio view on every update, after the view has
                // been given the stop's audio data.
                mFragmentListener.attachAudioView();
            }

        }
    }

    /**
     * Builds an HTML string with the subtitle in a bold paragraph, the directions in an italic
     * paragraph and the description in a plain paragraph, skipping any part the stop lacks. The
     * result is parsed, its links are rewired and it is shown at the text size chosen in
     * preferences.
     */
    private void constructBodyText() {
        StringBuilder builder = new StringBuilder();

        if (mTourStop.hasSubtitle() == true) {
            builder.append("<p><b>");
            builder.append(mTourStop.getSubtitle());
            builder.append("</b></p>");
        }

        if (mTourStop.hasDirections() == true) {
            builder.append("<p><i>");
            builder.append(mTourStop.getDirections());
            builder.append("</i></p>");
        }

        if (mTourStop.hasDescription() == true) {
            builder.append("<p>");
            builder.append(mTourStop.getPointDescription());
            builder.append("</p>");
        }

        // The tag handler lets Html.fromHtml deal with unordered list tags in the description.
        Spanned source = Html.fromHtml(builder.toString(), null, new MYTTextUtil.UnorderedListTagHandler());
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(source);
        // Every URLSpan in the parsed text is passed to makeLinkClickable, which may swap it for a
        // custom click handler.
        URLSpan[] urls = strBuilder.getSpans(0, source.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }

        mBodyTextView.setText(strBuilder);
        // LinkMovementMethod is what makes the spans respond to taps.
        mBodyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // The preference is stored as a string and parsed as an integer; a non-numeric value makes
        // Integer.valueOf throw.
        Integer sizeId = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(MYTApplication.getContext()).getString("text_size_preference",
                String.valueOf(R.integer.normal_text)));
        // Medium is used unless the stored value equals the small or large resource integer.
        int newSize = R.dimen.application_text_medium;
        if (sizeId == getResources().getInteger(R.integer.small_text)) {
            newSize = R.dimen.application_text_small;
        } else if (sizeId == getResources().getInteger(R.integer.large_text)) {
            newSize = R.dimen.application_text_large;
        }

        // getDimension returns pixels and setTextSize(float) expects sp, so dividing by density
        // converts: 24 px at density 2 gives a size of 12.
        mBodyTextView.setTextSize(getResources().getDimension(newSize) / getResources().getDisplayMetrics().density);
    }

    /**
     * Links starting with "mailto" or "tel" keep their URLSpan and default handling. Any other
     * link is replaced by a ClickableSpan over the same range with the same flags, which opens
     * YouTube URLs in the browser and all others in MYTViewLinkActivity.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        if (!span.getURL().startsWith("mailto") && !span.getURL().startsWith("tel")) {
            int start = strBuilder.getSpanStart(span);
            int end = strBuilder.getSpanEnd(span);
            int flags = strBuilder.getSpanFlags(span);
            ClickableSpan clickable = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    if (MYTApplication.isDebugging() == true) {
                        // In debug builds the tapped URL is shown as a toast before it is opened.
                        Toast.makeText(getActivity(), span.getURL(), Toast.LENGTH_SHORT).show();
                    }

                    if (span.getURL().contains("youtube") == true) {
                        MYTUtil.openUrlInBrowser(span.getURL());
                    } else {
                        MYTViewLinkActivity.startActivity(getActivity(), span.getURL(), true);
                    }
                }
            };
            // Start, end and flags were read before the URLSpan is removed, because they are lost
            // once it is gone.
            strBuilder.setSpan(clickable, start, end, flags);
            strBuilder.removeSpan(span);
        }
    }

    /**
     * Applies the current tour's color palette to the background, text, links, dividers, audio
     * view and image scroller. It does nothing until both a palette exists and the views are
     * initialised, so it is also called again when the colors-loaded event arrives.
     */
    private void recolorViews() {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false, mFragmentListener.getTour());
        if ((colorPalette != null) && (mViewsInitialised == true)) {
            mAdditionalSectionsListView.setDivider(colorPalette.getDividerStyle());
            // setDivider resets the divider height to the drawable's own height, so the 1 px
            // height is set afterwards.
            mAdditionalSectionsListView.setDividerHeight(1);
            mAdditionalSectionsDelimiterTop.setBackgroundColor(colorPalette.getDividerColor());
            if (mAdditionalSectionsDivider != null) {
                mAdditionalSectionsDivider.setBackgroundColor(colorPalette.getDividerColor());
            }
            mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());
            mTitleTextView.setTextColor(colorPalette.getTextColor());
            mBodyTextView.setTextColor(colorPalette.getTextColor());
            mBodyTextView.setLinkTextColor(colorPalette.getLinkColor());
            mAdditionalSectionsTextView.setTextColor(colorPalette.getTextColor());

            if (mAudioView != null) {
                mAudioView.setColors();
            }

            if (mImageListViewParent != null) {
                mImageListViewParent.setBackgroundColor(colorPalette.getImageScrollerBackground());
            }
        }

    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        // Only the colors-loaded property triggers a recolor; other property changes are ignored.
        if (event.getPropertyName().equals("event_tour_colors_loaded") == true) {
            recolorViews();
        }
    }

    /*=============================================================================================================*
     * Getters/Setters
    /*=============================================================================================================*/
    public MYTTourStop getTourStop() {
        return mTourStop;
    }

    public MYTTourStopAudioView getAudioView() {
        return mAudioView;
    }

    /*=============================================================================================================*
     * Inner Classes
    /*=============================================================================================================*/
    /**
     * Listener for when an item in a {@link org.lucasr.twowayview.TwoWayView} view is clicked on.
     */
    private class ImageScrollerItemClicked implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parentView, View v, int position, long id) {
            // The position in the image list is passed unchanged to the host.
            mFragmentListener.imageScrollerItemClicked(position);
        }
    }

    /**
     * Listener for when an item in a {@link ListView} view is clicked on.
     */
    private class AdditionalSectionsItemClicked implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parentView, View v, int position, long id) {
            // The list has no header rows, so position is the index into the current stop's sub
            // stops.
            mFragmentListener.goToSubStop(mTourStop, position);
        }
    }
}
