/*
 * Shows one app information page: a header image, the page body as HTML in a WebView, and on
 * phones a list of the page's child pages. onActivityCreated picks the host listener and the page,
 * sets up the child list, then calls recolorViews. recolorViews copies the palette colours into
 * fields and calls updateView, which rebuilds the WebView HTML from them. onStart registers with
 * the application model and re-renders, and a colours-loaded event recolours again. Tapping a
 * child page passes it to the host through FragmentListener.
 */
package com.alsanix.android.ui.information;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTAppPage;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

import nz.co.jsalibrary.android.event.JSAOnEventListener;
import nz.co.jsalibrary.android.event.events.JSAPropertyChangeEvent;
import nz.co.jsalibrary.android.util.JSADeviceUtil;

public class MYTInformationPageFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent>, AdapterView.OnItemClickListener
{
    public static final String TAG = MYTInformationPageFragment.class.getSimpleName();

    /**
     * Argument key for the page, stored as a Serializable by newInstance and read back in
     * onActivityCreated.
     */
    private static final String PAGE_EXTRA = "page_extra";

    private ImageView mImageView;
    private WebView mWebView;
    private ListView mListView;

    private MYTAppPage mPage;
    /**
     * Gate for updateView and recolorViews, which both touch the views and mPage; it only becomes
     * true at the end of onActivityCreated.
     */
    private boolean mViewsInitialised;

    /**
     * These colours are put into the HTML that updateView builds. They stay black until
     * recolorViews copies in the palette colours.
     */
    private String mFontColor = "#000000";
    private String mLinkColor = "#000000";
    /**
     * Inflated once per view creation. It is recoloured even when the list is hidden, and is added
     * to the list only on phones.
     */
    private View mAdditionalSectionsHeaderView;

    private FragmentListener mFragmentListener;
    private View mParentContainer;
    private MYTInformationAdapter mAdapter;

    public MYTInformationPageFragment()
    {

    }

    /**
     * The page travels as a fragment argument. A fragment created without one falls back to the
     * listener's page in onActivityCreated.
     */
    public static MYTInformationPageFragment newInstance(MYTAppPage appPage)
    {
        Bundle args = new Bundle();
        MYTInformationPageFragment fragment = new MYTInformationPageFragment();
        args.putSerializable(PAGE_EXTRA, appPage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.info_page_fragment, container, false);

        mImageView = (ImageView)view.findViewById(R.id.image_view);
        mWebView = (WebView)view.findViewById(R.id.webview);
        mParentContainer = view.findViewById(R.id.parent_container);
        mListView = (ListView)view.findViewById(R.id.listview);

        // Inflated with no parent because HeaderViewListAdapter attaches it to the list itself.
        mAdditionalSectionsHeaderView = inflater.inflate(R.layout.additional_sections_header, null, false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // A parent fragment that implements the listener takes precedence over the activity; if
        // neither does, the check below throws.
        if(getParentFragment() instanceof FragmentListener)
            mFragmentListener = (FragmentListener)getParentFragment();
        else if(getActivity() instanceof FragmentListener)
            mFragmentListener = (FragmentListener)getActivity();

        if(mFragmentListener == null)
            throw new IllegalStateException("Must supply fragment listener");

        if(getArguments() != null && getArguments().get(PAGE_EXTRA) != null)
            mPage = (MYTAppPage)getArguments().get(PAGE_EXTRA);
        else
            mPage = mFragmentListener.getAppPage();

        if(mPage == null)
            throw new IllegalStateException("Cannot use " + MYTInformationPageFragment.class.getSimpleName() + " without an app page");

        // The child list appears only on phones and only when the page has at least one child;
        // tablets and leaf pages hide it.
        if(!MYTUtil.isTablet() && !mPage.getChildPages().isEmpty())
        {
            mListView.setVisibility(View.VISIBLE);
            mAdapter = new MYTInformationAdapter(getActivity(), mPage.getChildPages(), mListView);
            mListView.setOnItemClickListener(this);
            addPhoneListViewHeader();
        }
        else
        {
            mListView.setVisibility(View.GONE);
        }

        sendGAScreen();

        // The flag is set before recolorViews so its guard passes. recolorViews ends in
        // updateView, so the page renders here if the palette is already loaded.
        mViewsInitialised = true;
        recolorViews();
    }

    /**
     * Wraps mAdapter so the header takes list position 0 and the child rows start at position 1.
     */
    private void addPhoneListViewHeader()
    {
        ListView.FixedViewInfo fixedViewInfo = mListView.new FixedViewInfo();
        fixedViewInfo.view = mAdditionalSectionsHeaderView;
        fixedViewInfo.isSelectable = false;

        ArrayList<ListView.FixedViewInfo> headerList = new ArrayList<>(1);
        headerList.add(fixedViewInfo);

        ArrayList<ListView.FixedViewInfo> footerList = new ArrayList<>(0);

        // Wrapper reports all items enabled so the header does not draw as a bare divider line
        HeaderViewListAdapter headerViewListAdapter = new HeaderViewListAdapter(headerList, footerList, mAdapter)
        {
            @Override
            public boolean areAllItemsEnabled()
            {
                return true;
            }
        };

        mListView.setAdapter(headerViewListAdapter);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Listening lasts only while the fragment is started, matching the unregister in onStop;
        // updateView re-renders with the current colours.
        MYTApplication.getApplicationModel().registerListener(this);
        updateView();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        MYTApplication.getApplicationModel().unregisterListener(this);
    }

    private void sendGAScreen()
    {
        // Screen path has the form "/app/<app_id>/info_page/<page id>".
        if(mPage != null)
            MYTGoogleAnalyticsUtil.sendScreen("/app/" + String.format("%s/info_page/%s", getString(R.string.app_id), mPage.mId));
    }

    private void updateView()
    {
        if(!isAdded() || !mViewsInitialised)
            return;

        loadHeaderImage();

        // Text direction comes from the WebView's layout gravity: LEFT gives "ltr" and any other
        // gravity gives "rtl".
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mWebView.getLayoutParams();
        String textDirection;
        if(params.gravity == Gravity.LEFT)
            textDirection = "ltr";
        else
            textDirection = "rtl";

        // The body is inserted as raw HTML; the link colour is set through CSS and the text colour
        // through a font tag.
        String html = "<html><style>body {direction:" + textDirection + "}a {color:" + mLinkColor + ";}</style><body><span lang=\"he\"><font color=\"" + mFontColor + "\">" + mPage.mBody + "</font></span></body></html>";

        mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        // The preference is stored as a string and parsed to an Integer. It is then compared
        // against the small and large integer resources to pick a 75, 100 or 125 percent text
        // zoom, with 100 for any other value.
        Integer appliedTextSizePreference = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(MYTApplication.getContext()).getString("text_size_preference", String.valueOf(R.integer.normal_text)));
        int webViewZoom = 100;
        if(appliedTextSizePreference == getResources().getInteger(R.integer.small_text))
            webViewZoom = 75;
        else if(appliedTextSizePreference == getResources().getInteger(R.integer.large_text))
            webViewZoom = 125;

        mWebView.getSettings().setTextZoom(webViewZoom);
    }

    private void recolorViews()
    {
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
        // Returns early until the palette exists; the "event_app_colors_loaded" event calls this
        // again once it loads.
        if(colorPalette == null || !mViewsInitialised)
            return;

        mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());
        mWebView.setBackgroundColor(colorPalette.getBackgroundColor());

        // Only stored here; the colours take effect when updateView below rebuilds the HTML.
        mFontColor  = colorPalette.mTextColor;
        mLinkColor = colorPalette.getLinkHexColor();

        mListView.setDivider(colorPalette.getDividerStyle());
        mListView.setDividerHeight(1);

        TextView titleTextView = (TextView)mAdditionalSectionsHeaderView.findViewById(R.id.title_textview);
        titleTextView.setTextColor(colorPalette.getTextColor());
        View delimiter = mAdditionalSectionsHeaderView.findViewById(R.id.delimiter);
        delimiter.setBackgroundColor(colorPalette.getDividerColor());

        updateView();
    }

    private void loadHeaderImage()
    {
        DisplayImageOptions fadeInOptions = MYTApplication.getFadeInImageLoaderOptions();

        String logoUrl;
        // Phones always use the portrait image; tablets choose by their current orientation.
        if(!MYTUtil.isTablet())
            logoUrl = mPage.getHeaderImagePortrait();
        else
        {
            if(JSADeviceUtil.isOrientationLandscape(getActivity()))
                logoUrl = mPage.getHeaderImageLandscape();
            else
                logoUrl = mPage.getHeaderImagePortrait();
        }

        if(TextUtils.isEmpty(logoUrl))
            mImageView.setVisibility(View.GONE);
        else
        {
            MYTApplication.getImageLoader().displayImage(logoUrl, mImageView, fadeInOptions);
        }
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event)
    {
        // Other property names are ignored.
        if(event.getPropertyName().equals("event_app_colors_loaded"))
            recolorViews();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // getItemAtPosition goes through the header wrapper, so position 0 returns the header's
        // null data, and the null check below skips it.
        MYTAppPage appPage = (MYTAppPage) parent.getItemAtPosition(position);
        if(appPage != null)
            mFragmentListener.showChildInfoPage(appPage);
    }

    /**
     * Returns the page resolved in onActivityCreated, from the arguments or from the listener.
     */
    @NonNull
    public MYTAppPage getAppPage()
    {
        return mPage;
    }

    /**
     * Implemented by a parent fragment or the activity; it supplies a fallback page and opens
     * child pages.
     */
    public interface FragmentListener
    {
        @NonNull
        MYTAppPage getAppPage();
        void showChildInfoPage(@NonNull MYTAppPage appPage);
    }
}
