package com.alsanix.android.data;

/**
 * An item shown by the image pager: an image, or a video that the pager plays.
 */
public interface MYTPagerImage {

    boolean isVideo();
}
