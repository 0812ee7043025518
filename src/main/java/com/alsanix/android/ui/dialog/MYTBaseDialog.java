package com.alsanix.android.ui.dialog;

import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;

import nz.co.jsalibrary.android.util.JSADimensionUtil;

/**
 * A dialog widened to 90% of the screen, unless a subclass clears mResizeDialog to keep the size
 * of its content.
 */
public class MYTBaseDialog extends DialogFragment {

    protected boolean mResizeDialog = true;

    @Override
    public void onStart() {
        super.onStart();

        if (mResizeDialog && getDialog() != null) {
            getDialog().getWindow().setLayout(JSADimensionUtil.getDefaultDisplayWidth(getActivity()) * 9 / 10, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
