package com.alsanix.android.server.model;

import com.alsanix.android.data.MYTEvent;
import com.alsanix.android.util.MYTUtil;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Event read by Gson from the events feed, an array of these objects.
 */
public class MYTJsonEvent implements MYTEvent {

    @SerializedName("name")
    private String mName;
    @SerializedName("description")
    private String mDescription;
    @SerializedName("location_address")
    private String mLocationAddress;
    /**
     * In MYTUtil.APP_DATE_FORMATTER's form, e.g. "2019-03-01T18:00:00+1300".
     */
    @SerializedName("start_date")
    private String mStartDate;
    @SerializedName("offer_url")
    private String mOfferUrl;
    @SerializedName("image_url")
    private String mImageUrl;

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public String getLocationAddress() {
        return mLocationAddress;
    }

    @Override
    public Date getStartDateValue() {
        // parseAppTime gives 0 for a date it can't parse, which counts as none.
        long millis = mStartDate == null ? 0 : MYTUtil.parseAppTime(mStartDate);
        return millis == 0 ? null : new Date(millis);
    }

    @Override
    public String getOfferUrl() {
        return mOfferUrl;
    }

    @Override
    public String getImageUrl() {
        return mImageUrl;
    }
}
