/*
 * An image view whose setters record the answer's outcome and refresh its drawable state.
 * onCreateDrawableState appends the attribute chosen by answerState, and MYTQuizAnswerButton
 * shares that helper.
 */
package com.alsanix.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alsanix.android.R;

/**
 * An image quiz answer. Its drawable state carries state_correct or state_incorrect once answered,
 * so that its background frames it in the outcome's colour.
 */
public class MYTQuizImageView extends ImageView {

    private boolean mCorrect;
    private boolean mIncorrect;

    public MYTQuizImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The two setters are independent, so both flags can be true. answerState then reports
     * correct.
     */
    public void setCorrect(boolean correct) {
        mCorrect = correct;
        refreshDrawableState();
    }

    public void setIncorrect(boolean incorrect) {
        mIncorrect = incorrect;
        refreshDrawableState();
    }

    /**
     * Clears both flags in one refresh, returning the view to its unanswered look.
     */
    public void setUnanswered() {
        mCorrect = false;
        mIncorrect = false;
        refreshDrawableState();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot for the single state that answerState may add.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        return mergeDrawableStates(state, answerState(mCorrect, mIncorrect));
    }

    /**
     * Returns at most one attribute, with correct taking precedence over incorrect. The empty
     * array adds no state.
     */
    static int[] answerState(boolean correct, boolean incorrect) {
        return correct ? new int[]{R.attr.state_correct} : incorrect ? new int[]{R.attr.state_incorrect} : new int[0];
    }
}
