package com.alsanix.android.eo.object;

/**
 * A quiz answer with whether the user has picked it.
 */
public class MYTAnswerWithState {

    private final MYTTourStopQuizAnswer mAnswer;
    private final boolean mSelected;

    public MYTAnswerWithState(MYTTourStopQuizAnswer answer, boolean selected) {
        mAnswer = answer;
        mSelected = selected;
    }

    public MYTTourStopQuizAnswer getAnswer() {
        return mAnswer;
    }

    public boolean isSelected() {
        return mSelected;
    }
}
