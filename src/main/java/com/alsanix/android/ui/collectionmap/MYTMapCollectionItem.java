package com.alsanix.android.ui.collectionmap;

/**
 * A collection item with a location, as the collection map shows it.
 */
public class MYTMapCollectionItem {

    public int id;
    public String name;
    public double latitude;
    public double longitude;
    /**
     * The item's small (collection_list) image; null when it has none.
     */
    public String imageUrl;
}
