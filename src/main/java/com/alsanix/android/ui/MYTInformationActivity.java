package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;

import com.alsanix.android.eo.object.MYTAppPage;

/**
 * Shows an information page and its child pages. So far only its start; its task adds the rest.
 */
public class MYTInformationActivity extends MYTAbstractActivity {

    static final String PAGE_EXTRA = "page_extra";

    public static Intent startActivity(Activity activity, MYTAppPage page) {
        Intent intent = new Intent(activity, MYTInformationActivity.class);
        intent.putExtra(PAGE_EXTRA, page);
        activity.startActivity(intent);
        return intent;
    }
}
