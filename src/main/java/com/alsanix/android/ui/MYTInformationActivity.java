/*
 * Shows one information page. The page arrives in the intent as a Serializable, titles the toolbar
 * and is given to MYTInformationPageFragment through getAppPage. When the fragment asks for a
 * child page, a new instance of this activity is started for it, so nested pages form a back stack
 * that Back unwinds one level at a time.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import butterknife.ButterKnife;

import com.alsanix.android.R;
import com.alsanix.android.eo.object.MYTAppPage;
import com.alsanix.android.ui.information.MYTInformationPageFragment;

/**
 * Shows an information page; each of its child pages opens in a new one of these screens.
 */
public class MYTInformationActivity extends MYTAbstractActivity implements MYTInformationPageFragment.FragmentListener {

    /**
     * Key shared by startActivity and onCreate for the page.
     */
    static final String PAGE_EXTRA = "page_extra";

    private MYTAppPage mPage;

    public static Intent startActivity(Activity activity, MYTAppPage page) {
        Intent intent = new Intent(activity, MYTInformationActivity.class);
        intent.putExtra(PAGE_EXTRA, page);
        activity.startActivity(intent);
        return intent;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.toolbar_activity);
        ButterKnife.bind(this, this);
        // The page travels as a Serializable and must be present, as its title is used next.
        mPage = (MYTAppPage) getIntent().getSerializableExtra(PAGE_EXTRA);
        setTitle(mPage.mTitle);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After a rotation the fragment manager restores the page fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, MYTInformationPageFragment.newInstance(mPage)).commit();
        }
    }

    @Override public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override @NonNull public MYTAppPage getAppPage() {
        return mPage;
    }

    /**
     * Calls the static starter, not the framework's startActivity(Intent), passing this activity
     * as the launcher.
     */
    @Override public void showChildInfoPage(@NonNull MYTAppPage appPage) {
        startActivity(this, appPage);
    }
}
