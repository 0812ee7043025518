/*
 * Holds one information page parsed by Jackson, with unknown keys ignored. Child pages are of the
 * same class, so nested "pages" arrays build a page tree of any depth.
 */
package com.alsanix.android.eo.object;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An information page of the app data: an HTML body with a title, header images and child
 * pages.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MYTAppPage implements Serializable {

    /**
     * A fixed value keeps serialized pages readable while the class's compatible shape is
     * unchanged.
     */
    private static final long serialVersionUID = 2419523190520153317L;

    @JsonProperty("id")
    public Integer mId;

    @JsonProperty("title")
    public String mTitle;

    @JsonProperty("body")
    public String mBody;

    @JsonProperty("header_image_portrait")
    private String mHeaderImagePortrait;

    @JsonProperty("header_image_landscape")
    private String mHeaderImageLandscape;

    /**
     * Starts as an empty list, so a page whose JSON has no "pages" key returns an empty list
     * rather than null.
     */
    @JsonProperty("pages")
    private List<MYTAppPage> mChildPages = new ArrayList<>();

    public List<MYTAppPage> getChildPages() {
        return mChildPages;
    }

    public String getHeaderImagePortrait() {
        return mHeaderImagePortrait;
    }

    public String getHeaderImageLandscape() {
        return mHeaderImageLandscape;
    }
}
