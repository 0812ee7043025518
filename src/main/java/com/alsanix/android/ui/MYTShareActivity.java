package com.alsanix.android.ui;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.ui.dialog.MYTShareSelectionDialogFragment;

/**
 * Shares a stop through the chosen share item. So far only its start; the tour screens add the
 * rest.
 */
public class MYTShareActivity extends MYTAbstractActivity {

    static final String TOUR_STOP_EXTRA = "tour_stop_extra";
    static final String SHARE_ITEM_EXTRA = "share_item_extra";

    public static Intent startActivity(FragmentActivity activity, MYTTourStop tourStop, MYTShareSelectionDialogFragment.ShareItem shareItem) {
        Intent intent = new Intent(activity, MYTShareActivity.class);
        intent.putExtra(TOUR_STOP_EXTRA, tourStop);
        intent.putExtra(SHARE_ITEM_EXTRA, shareItem);
        activity.startActivity(intent);
        return intent;
    }
}
