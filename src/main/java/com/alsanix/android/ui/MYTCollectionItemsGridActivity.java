package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;

/**
 * Shows a collection's items. So far only its start; its task adds the rest.
 */
public class MYTCollectionItemsGridActivity extends MYTAbstractActivity {

    static final String COLLECTION_ID_EXTRA = "collection_id_extra";
    static final String COLLECTION_NAME_EXTRA = "collection_name_extra";

    public static Intent startActivity(Activity activity, int collectionId, String name) {
        Intent intent = new Intent(activity, MYTCollectionItemsGridActivity.class);
        intent.putExtra(COLLECTION_ID_EXTRA, collectionId);
        intent.putExtra(COLLECTION_NAME_EXTRA, name);
        activity.startActivity(intent);
        return intent;
    }
}
