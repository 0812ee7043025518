package com.alsanix.android.eo.object;

import android.text.TextUtils;

import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.server.model.MYTJsonGeoFence;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's configuration, parsed with Jackson from app[-language].json: its credentials,
 * languages, colours, images, information pages, tours, collections and geofences.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MYTAppData {

    /**
     * The Basic-auth user of every request.
     */
    @JsonProperty("app_id")
    public Integer mAppId;

    /**
     * The Basic-auth password, also the key of shared quiz results.
     */
    @JsonProperty("token")
    public String mToken;

    @JsonProperty("primary_language")
    public String mPrimaryLanguage;

    /**
     * When set, the app is shown in this language and the user can't choose another.
     */
    @JsonProperty("forced_language")
    public String mForcedLanguage;

    @JsonProperty("hide_location")
    public boolean mHideLocation;

    @JsonProperty("supported_languages")
    private List<String> mSupportedLanguages = new ArrayList<>();

    @JsonProperty("app_coupons")
    private boolean mAppCoupons;

    @JsonProperty("events_feed_url")
    public String mEventsFeedUrl;

    /**
     * Colours by name, e.g. "title_bar": "#2E7D32".
     */
    @JsonProperty("colors")
    public Map<String, String> mColors = new HashMap<>();

    @JsonProperty("images")
    public ImagesData mImages = new ImagesData();

    /**
     * Information pages by language code.
     */
    @JsonProperty("pages")
    public Map<String, List<MYTAppPage>> mPages = new HashMap<>();

    @JsonProperty("tours")
    public List<MYTTour> mTours = new ArrayList<>();

    @JsonProperty("collections")
    public List<MYTDbCollection> mCollections = new ArrayList<>();

    @JsonProperty("geofences")
    public List<MYTJsonGeoFence> mGeofences = new ArrayList<>();

    public List<String> getSupportedLanguages() {
        return mSupportedLanguages;
    }

    public boolean hasAppCoupons() {
        return mAppCoupons;
    }

    public boolean isEventsFeedEnabled() {
        return !TextUtils.isEmpty(mEventsFeedUrl);
    }

    /**
     * The app's own images, fetched once app data is loaded so that they show offline.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ImagesData {

        @JsonProperty("header_image")
        public String mHeaderImage;

        @JsonProperty("loading_image")
        public String mLoadingImage;
    }
}
