/*
 * Presents each answer of a multiple-choice quiz as an image row in a RecyclerView, marking the
 * picked answer right or wrong and, after a wrong answer, revealing the correct one. Row clicks
 * report the position and answer to the listener only while the quiz state is IN_PROGRESS. Binding
 * reads the quiz state and answer list held by the base adapter. The checkmark and cross badges
 * are built in the constructor and rebuilt on palette change. Each bind gives the image a fresh
 * state-list background whose border colour follows its correct, incorrect or pressed state.
 */
package com.alsanix.android.ui.quiz;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTAnswerWithState;
import com.alsanix.android.eo.object.MYTTourStopQuiz;
import com.alsanix.android.ui.widgets.MYTQuizImageView;
import com.alsanix.android.util.MYTColorPalette;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import nz.co.jsalibrary.android.util.JSADimensionUtil;

/**
 * RecyclerView adapter to provide image question to multiple choice quiz.
 */
class MYTQuizImageQuestionAdapter extends MYTQuizBaseAdapter<MYTQuizImageQuestionAdapter.ViewHolder> {

    /**
     * Badge drawables shown in a row's status image; one instance of each is shared by every row
     * and replaced whenever colorDrawables runs.
     */
    private LayerDrawable mCheckDrawable;
    private LayerDrawable mCrossDrawable;

    MYTQuizImageQuestionAdapter(Context context,
                                MYTTourStopQuiz.QuizState quizState,
                                List<MYTAnswerWithState> answers,
                                MYTColorPalette colorPalette) {
        super(context, quizState, answers, colorPalette);
        // Runs after the base constructor because colorDrawables reads mPalette, and both badges
        // must exist before the first bind.
        colorDrawables(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to itself.
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.quiz_image_row_item, parent, false);
        final ViewHolder viewHolder = new ViewHolder(view);
        // One listener per created holder; the position is looked up at click time, so a recycled
        // row reports the answer it currently shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The quiz state is read when the click happens, not when the row was bound, so
                // rows bound earlier stop accepting answers once the quiz leaves IN_PROGRESS.
                // A row with no adapter position (being updated) has no answer to give.
                if (mQuizState == MYTTourStopQuiz.QuizState.IN_PROGRESS && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    // The adapter position indexes mAnswers, so the listener gets both the index
                    // and the matching answer object.
                    mAnswerClickListener.onAnswerClick(viewHolder.getAdapterPosition(), mAnswers.get(viewHolder.getAdapterPosition()).getAnswer());
                }
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Once the quiz has ended, the image view stops taking clicks and focus.
        if (mQuizState != MYTTourStopQuiz.QuizState.IN_PROGRESS) {
            holder.getQuestionImageView().setClickable(false);
            holder.getQuestionImageView().setFocusable(false);
            holder.getQuestionImageView().setFocusableInTouchMode(false);
            holder.getQuestionImageView().setEnabled(false);
        }

        // The answer is looked up by the holder's adapter position.
        MYTAnswerWithState answerWithState = mAnswers.get(holder.getAdapterPosition());

        // A new StateListDrawable per bind, so rows never share drawable state and each picks up
        // the current palette.
        holder.getQuestionImageView().setBackground(getImageViewBackground());
        // Clears the badge and cancels any pending image load for this recycled view, so an image
        // or badge from its previous row cannot appear on the new one.
        holder.getQuestionAnswerStatusImageView().setImageDrawable(null);
        MYTApplication.getImageLoader().cancelDisplayTask(holder.getQuestionImageView());

        // Example: state INCORRECT and an unselected correct answer takes this branch and shows
        // the check mark; the selected wrong answer skips it and gets the cross in the selected
        // branch.
        boolean isRevealed = mQuizState == MYTTourStopQuiz.QuizState.INCORRECT;
        if (isRevealed && answerWithState.getAnswer().isCorrect()) {
            // Once the quiz has been answered incorrectly, reveal the correct answer.
            holder.getQuestionImageView().setCorrect(true);
            holder.getQuestionImageView().setIncorrect(false);
            holder.getQuestionAnswerStatusImageView().setImageDrawable(mCheckDrawable);
            holder.getOverlayView().setVisibility(View.VISIBLE);
        } else if (answerWithState.isSelected()) {
            // A picked answer is disabled so it cannot be picked twice.
            holder.getQuestionImageView().setEnabled(false);
            if (answerWithState.getAnswer().isCorrect()) {
                holder.getQuestionImageView().setCorrect(true);
                holder.getQuestionImageView().setIncorrect(false);
                holder.getQuestionAnswerStatusImageView().setImageDrawable(mCheckDrawable);
                holder.getOverlayView().setVisibility(View.VISIBLE);
            } else {
                holder.getQuestionImageView().setIncorrect(true);
                holder.getQuestionImageView().setCorrect(false);
                holder.getQuestionAnswerStatusImageView().setImageDrawable(mCrossDrawable);
                // The overlay is only shown for correct answers, so a wrong pick has it hidden.
                holder.getOverlayView().setVisibility(View.GONE);
            }
        } else {
            // Once the quiz is over, an answer left unpicked stays disabled.
            holder.getQuestionImageView().setEnabled(mQuizState == MYTTourStopQuiz.QuizState.IN_PROGRESS);
            holder.getQuestionImageView().setUnanswered();
            holder.getOverlayView().setVisibility(View.GONE);
        }
        ImageLoader.getInstance().displayImage(answerWithState.getAnswer().getUriForImageResource(), holder.getQuestionImageView());
    }

    /**
     * Each icon is wrapped and mutated before tinting so the tint does not spread to other users
     * of the same resource, then swapped into its layer list by layer id; the check takes the
     * start-button colour and the cross the delete-button colour.
     */
    private void colorDrawables(Context context) {
        Drawable checkDrawable = context.getResources().getDrawable(R.drawable.ic_correct);
        checkDrawable = DrawableCompat.wrap(checkDrawable);
        DrawableCompat.setTint(checkDrawable.mutate(), mPalette.getStartButtonColor());
        mCheckDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.quiz_checkmark_drawable);
        mCheckDrawable.setDrawableByLayerId(R.id.checkmark_drawable, checkDrawable);

        Drawable crossDrawable = context.getResources().getDrawable(R.drawable.ic_incorrect);
        crossDrawable = DrawableCompat.wrap(crossDrawable);
        DrawableCompat.setTint(crossDrawable.mutate(), mPalette.getDeleteButtonColor());
        mCrossDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.quiz_cross_drawable);
        mCrossDrawable.setDrawableByLayerId(R.id.cross_drawable, crossDrawable);
    }

    /**
     * Border is 4dp in pixels, e.g. 12px at density 3. A StateListDrawable uses the first state
     * that matches in the order added, so an incorrect row keeps its delete-colour border even
     * while pressed, and the empty state set is the transparent fallback. The padding insets the
     * image by the border width on every side.
     */
    private StateListDrawable getImageViewBackground() {
        int border = JSADimensionUtil.getPixelsForDips(4, mContext);
        RectShape pressedShape = new RectShape();
        ShapeDrawable pressed = new ShapeDrawable(pressedShape);
        pressed.getPaint().setStrokeWidth(border);
        pressed.getPaint().setColor(mPalette.getTextColor());
        pressed.setPadding(border, border, border, border);
        RectShape pressedShapeInc = new RectShape();
        ShapeDrawable pressedInc = new ShapeDrawable(pressedShapeInc);
        pressedInc.getPaint().setStrokeWidth(border);
        pressedInc.getPaint().setColor(mPalette.getDeleteButtonColor());
        pressedInc.setPadding(border, border, border, border);
        RectShape pressedShapeCorr = new RectShape();
        ShapeDrawable pressedCorr = new ShapeDrawable(pressedShapeCorr);
        pressedCorr.getPaint().setStrokeWidth(border);
        pressedCorr.getPaint().setColor(mPalette.getStartButtonColor());
        pressedCorr.setPadding(border, border, border, border);
        StateListDrawable listDrawable = new StateListDrawable();
        listDrawable.addState(new int[]{R.attr.state_incorrect}, pressedInc);
        listDrawable.addState(new int[]{R.attr.state_correct}, pressedCorr);
        listDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        listDrawable.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return listDrawable;
    }

    /**
     * Only the badges are rebuilt here; row backgrounds take the new colours on their next bind
     * since they are built per bind.
     */
    @Override
    void onColorPaletteChanged() {
        colorDrawables(mContext);
    }

    //**********************************************************************************************
    //                                                    ViewHolder
    //**********************************************************************************************

    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once per holder and reused on every bind.
         */
        private final MYTQuizImageView mQuestionImageView;
        private final ImageView mQuestionAnswerStatusImageView;
        private final ImageView mOverlayView;

        ViewHolder(View itemView) {
            super(itemView);
            mQuestionImageView = (MYTQuizImageView) itemView.findViewById(R.id.quiz_image_item_imageview);
            mQuestionAnswerStatusImageView = (ImageView) itemView.findViewById(R.id.quiz_answer_state_imageview);
            mOverlayView = (ImageView) itemView.findViewById(R.id.quiz_overlay);
        }

        MYTQuizImageView getQuestionImageView() {
            return mQuestionImageView;
        }

        ImageView getQuestionAnswerStatusImageView() {
            return mQuestionAnswerStatusImageView;
        }

        public ImageView getOverlayView() {
            return mOverlayView;
        }
    }
}
