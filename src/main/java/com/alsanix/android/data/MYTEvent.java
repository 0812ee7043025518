package com.alsanix.android.data;

import java.util.Date;

/**
 * An entry of the events feed.
 */
public interface MYTEvent {

    String getName();

    String getDescription();

    String getLocationAddress();

    /**
     * Null when the feed gives no start time or one that can't be parsed.
     */
    Date getStartDateValue();

    String getOfferUrl();

    String getImageUrl();
}
