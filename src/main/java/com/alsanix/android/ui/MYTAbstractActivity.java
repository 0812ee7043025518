package com.alsanix.android.ui;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;

import butterknife.BindView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.util.MYTColorPalette;

import nz.co.jsalibrary.android.event.JSAOnEventListener;
import nz.co.jsalibrary.android.event.events.JSAPropertyChangeEvent;

/**
 * Base of the activities with a toolbar (R.id.toolbar, bound by ButterKnife.bind). The toolbar takes
 * the palette's colours when the activity starts and whenever colours are loaded.
 */
public abstract class MYTAbstractActivity extends AppCompatActivity {

    @BindView(R.id.toolbar)
    protected Toolbar mToolbar;

    /**
     * The action mode open over this activity (for example a text selection), null when none.
     */
    protected ActionMode mActionMode;

    private final JSAOnEventListener<JSAPropertyChangeEvent> mColorsListener = new JSAOnEventListener<JSAPropertyChangeEvent>() {
        @Override
        public void onEvent(JSAPropertyChangeEvent event) {
            if (event.getPropertyName().endsWith("_colors_loaded")) {
                recolorActionBar();
                recolorActionBarText();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        MYTApplication.getApplicationModel().registerListener(mColorsListener);
        recolorActionBar();
        recolorActionBarText();
    }

    @Override
    protected void onStop() {
        super.onStop();
        MYTApplication.getApplicationModel().unregisterListener(mColorsListener);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        mActionMode = mode;
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
        mActionMode = null;
    }

    /**
     * Uses the app's colours; screens of a tour override this with the tour's.
     */
    protected void recolorActionBar() {
        recolorActionBar(MYTApplication.getApplicationModel().getColorPalette());
    }

    protected void recolorActionBarText() {
        recolorActionBarText(MYTApplication.getApplicationModel().getColorPalette());
    }

    /**
     * Does nothing until colours are loaded, or without a toolbar.
     */
    protected void recolorActionBar(MYTColorPalette colorPalette) {
        if (mToolbar != null && colorPalette != null) {
            mToolbar.setBackgroundColor(colorPalette.getTitleBarColor());
        }
    }

    protected void recolorActionBarText(MYTColorPalette colorPalette) {
        if (mToolbar != null && colorPalette != null) {
            int color = colorPalette.getActionBarTextColor();
            mToolbar.setTitleTextColor(color);
            Drawable upIcon = mToolbar.getNavigationIcon();
            if (upIcon != null) {
                upIcon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }
}
