/*
 * A button whose three setters record the answer's outcome and refresh its drawable state.
 * onCreateDrawableState appends the attribute returned by MYTQuizImageView.answerState, so a
 * state-list background can react to the outcome.
 */
package com.alsanix.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A text quiz answer. Its drawable state carries state_correct or state_incorrect once answered,
 * so that its background shows the outcome.
 */
public class MYTQuizAnswerButton extends Button {

    private boolean mCorrect;
    private boolean mIncorrect;

    public MYTQuizAnswerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCorrect() {
        setState(true, false);
    }

    public void setIncorrect() {
        setState(false, true);
    }

    public void setUnanswered() {
        setState(false, false);
    }

    /**
     * Both flags are set together, so this button is never marked both correct and incorrect.
     */
    private void setState(boolean correct, boolean incorrect) {
        mCorrect = correct;
        mIncorrect = incorrect;
        refreshDrawableState();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot for the single state that answerState may add;
        // mergeDrawableStates needs that room in the array.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        return mergeDrawableStates(state, MYTQuizImageView.answerState(mCorrect, mIncorrect));
    }
}
