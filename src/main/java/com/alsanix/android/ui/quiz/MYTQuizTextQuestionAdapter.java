/*
 * Binds each answer of a text quiz to a recycled row and styles its answer button from the quiz
 * state and the colour palette. While the quiz is IN_PROGRESS, rows stay plain and taps go to the
 * base adapter's answer click listener. Once the quiz has an outcome, every button is disabled and
 * a selected answer shows a tinted tick or cross. When the state is INCORRECT, the correct answer
 * is also shown with a tick. The tick and cross icons are tinted at construction and tinted again
 * in onColorPaletteChanged, and each row gets its own rounded background whose tint follows custom
 * correct and incorrect states as well as pressed.
 */
package com.alsanix.android.ui.quiz;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alsanix.android.R;
import com.alsanix.android.eo.object.MYTAnswerWithState;
import com.alsanix.android.eo.object.MYTTourStopQuiz;
import com.alsanix.android.ui.widgets.MYTQuizAnswerButton;
import com.alsanix.android.util.MYTColorPalette;

import java.util.List;

import nz.co.jsalibrary.android.util.JSADimensionUtil;

/**
 * Adapter to display the answer buttons for a Text-based quiz.
 */
class MYTQuizTextQuestionAdapter extends MYTQuizBaseAdapter<MYTQuizTextQuestionAdapter.ViewHolder> {

    /**
     * Tinted with the start button colour. It is wrapped and mutated so the tint applies to this
     * copy only and not to other users of the same resource.
     */
    private Drawable mCheckDrawable;
    /**
     * Tinted with the delete button colour, and wrapped and mutated in the same way as the check
     * icon.
     */
    private Drawable mCrossDrawable;

    MYTQuizTextQuestionAdapter(Context context, MYTTourStopQuiz.QuizState quizState, List<MYTAnswerWithState> answers, MYTColorPalette colorPalette) {
        super(context, quizState, answers, colorPalette);
        // Icons are tinted from the palette passed to the base constructor, so this call must come
        // after super.
        colorDrawables(context);
    }

    @Override
    public MYTQuizTextQuestionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.quiz_text_row_item, parent, false);
        final ViewHolder viewHolder = new ViewHolder(view);
        // A new drawable is built for every row, so each view tracks its own drawable state.
        viewHolder.getQuestionButtonView().setBackground(getStateListDrawableForView());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored once the quiz has an outcome. The position is read at tap time,
                // so it follows the row's current binding rather than the one at creation.
                // A row with no adapter position (being updated) has no answer to give.
                if (mQuizState == MYTTourStopQuiz.QuizState.IN_PROGRESS && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    mAnswerClickListener.onAnswerClick(viewHolder.getAdapterPosition(),
                            mAnswers.get(viewHolder.getAdapterPosition()).getAnswer());
                }
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (mQuizState != MYTTourStopQuiz.QuizState.IN_PROGRESS) {
            holder.getQuestionButtonView().setClickable(false);
        }
        MYTAnswerWithState answerWithState = mAnswers.get(position);
        // Reveal happens only when the quiz ended INCORRECT. For example, if A is correct and the
        // user picked B, A gets a tick and B keeps its cross.
        boolean isRevealed = mQuizState == MYTTourStopQuiz.QuizState.INCORRECT;

        if (mQuizState != MYTTourStopQuiz.QuizState.IN_PROGRESS) {
            //disable button press once the quiz is no longer in progress
            holder.getQuestionButtonView().setClickable(false);
            holder.getQuestionButtonView().setFocusable(false);
            holder.getQuestionButtonView().setFocusableInTouchMode(false);
            holder.getQuestionButtonView().setEnabled(false);
        }

        // This branch is checked before selection, so the revealed correct answer is styled the
        // same whether or not it was selected.
        if (isRevealed && answerWithState.getAnswer().isCorrect()) {
            //an incorrect answer was selected, so the correct answer is revealed
            holder.getQuestionButtonView().setCompoundDrawablesWithIntrinsicBounds(null, null, mCheckDrawable, null);
            holder.getQuestionButtonView().setTextColor(mPalette.getStartButtonColor());
            holder.getQuestionButtonView().setCorrect();
        }
        else if (answerWithState.isSelected()) {
            //a selected answer has been tapped

            holder.getQuestionButtonView().setEnabled(false);

            // A selected answer is disabled whatever the quiz state, so it cannot be tapped again.
            if (answerWithState.getAnswer().isCorrect()) {
                holder.getQuestionButtonView().setCompoundDrawablesWithIntrinsicBounds(null, null, mCheckDrawable, null);
                holder.getQuestionButtonView().setTextColor(mPalette.getStartButtonColor());
                holder.getQuestionButtonView().setCorrect();
            }
            else {
                holder.getQuestionButtonView().setCompoundDrawablesWithIntrinsicBounds(null, null, mCrossDrawable, null);
                holder.getQuestionButtonView().setTextColor(mPalette.getDeleteButtonColor());
                holder.getQuestionButtonView().setIncorrect();
            }
        }
        else {
            // Holders are recycled, so every property set in the branches above is reset here.
            // Otherwise a row could show a previous answer's icon, colour or state. Once the quiz
            // is over, an answer left unpicked stays disabled.
            holder.getQuestionButtonView().setEnabled(mQuizState == MYTTourStopQuiz.QuizState.IN_PROGRESS);
            holder.getQuestionButtonView().setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            holder.getQuestionButtonView().setTextColor(mPalette.getTextColor());
            holder.getQuestionButtonView().setUnanswered();
        }

        // The text is set after every branch, because a recycled holder may still show another
        // answer's text.
        holder.getQuestionButtonView().setText(answerWithState.getAnswer().getAnswer());
    }

    /**
     * Loads fresh copies of both icons each time and replaces the fields. Rows that are already
     * bound keep their old icons until they are bound again.
     */
    private void colorDrawables(Context context) {
        mCheckDrawable = context.getResources().getDrawable(R.drawable.ic_check_1);
        mCheckDrawable = DrawableCompat.wrap(mCheckDrawable);
        DrawableCompat.setTint(mCheckDrawable.mutate(), mPalette.getStartButtonColor());

        mCrossDrawable = context.getResources().getDrawable(R.drawable.ic_cross_1);
        mCrossDrawable = DrawableCompat.wrap(mCrossDrawable);
        DrawableCompat.setTint(mCrossDrawable.mutate(), mPalette.getDeleteButtonColor());
    }

    /**
     * ColorStateList takes the first state set that matches, so incorrect wins over correct,
     * correct wins over pressed, and the empty set is the default. A pressed row that is also
     * correct shows the correct tint. The 4dp corner radius is converted to pixels for this
     * context.
     */
    private Drawable getStateListDrawableForView() {
        int cornerRadius = JSADimensionUtil.getPixelsForDips(4.0f, mContext);

        int[][] states = new int[][]{
                new int[]{R.attr.state_incorrect},
                new int[]{R.attr.state_correct},
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        };

        //Note: all but the pressed state are tinted at 40% opacity
        int[] colors = new int[]{
                mPalette.adjustAlpha(mPalette.getDeleteButtonColor(), 0.4f),
                mPalette.adjustAlpha(mPalette.getStartButtonColor(), 0.4f),
                mPalette.getTextColor(),
                mPalette.adjustAlpha(mPalette.lighter(mPalette.getTextColor(), 0.2f), 0.4f)
        };

        // A plain rounded shape with no colour of its own, so its whole look comes from the tint
        // list applied through the compat wrapper.
        GradientDrawable shapeBg = new GradientDrawable();
        shapeBg.setCornerRadius(cornerRadius);
        Drawable wrappedDrawable = DrawableCompat.wrap(shapeBg);
        DrawableCompat.setTintList(wrappedDrawable, new ColorStateList(states, colors));

        return wrappedDrawable;
    }

    /**
     * Looks up the answer button once per row, so binding does not search the view tree.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private final MYTQuizAnswerButton mQuestionTextView;

        ViewHolder(View itemView) {
            super(itemView);
            mQuestionTextView = (MYTQuizAnswerButton) itemView.findViewById(R.id.quiz_text_item_textview);
        }

        MYTQuizAnswerButton getQuestionButtonView() {
            return mQuestionTextView;
        }

    }

    /**
     * Rebuilds both icons from the current palette. Rows show the new colours once they are
     * rebound.
     */
    @Override
    void onColorPaletteChanged() {
        colorDrawables(mContext);
    }
}
