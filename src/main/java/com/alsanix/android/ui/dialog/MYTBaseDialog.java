package com.alsanix.android.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Window;

/**
 * Dialog without a window title (the dialogs draw their own). Unless a subclass clears
 * mResizeDialog, it takes most of the screen.
 */
public class MYTBaseDialog extends DialogFragment {

    private static final float SCREEN_FRACTION = 0.9f;

    protected boolean mResizeDialog = true;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mResizeDialog && getDialog() != null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            getDialog().getWindow().setLayout((int) (metrics.widthPixels * SCREEN_FRACTION), (int) (metrics.heightPixels * SCREEN_FRACTION));
        }
    }

    @Override
    public void onDestroyView() {
        // A retained dialog would otherwise be dismissed when its activity is recreated.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
