package com.alsanix.android.ui.quiz;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.alsanix.android.eo.object.MYTAnswerWithState;
import com.alsanix.android.eo.object.MYTTourStopQuiz;
import com.alsanix.android.eo.object.MYTTourStopQuizAnswer;
import com.alsanix.android.util.MYTColorPalette;

import java.util.List;

/**
 * Rows of a quiz question's answers, showing which were picked and, once the quiz is decided,
 * which is right. Taps go to the AnswerClickListener while the quiz is in progress.
 */
public abstract class MYTQuizBaseAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface AnswerClickListener {
        void onAnswerClick(int position, MYTTourStopQuizAnswer answer);
    }

    protected final Context mContext;
    protected final List<MYTAnswerWithState> mAnswers;
    protected MYTTourStopQuiz.QuizState mQuizState;
    protected MYTColorPalette mPalette;
    protected AnswerClickListener mAnswerClickListener;

    MYTQuizBaseAdapter(Context context, MYTTourStopQuiz.QuizState quizState, List<MYTAnswerWithState> answers, MYTColorPalette colorPalette) {
        mContext = context;
        mQuizState = quizState;
        mAnswers = answers;
        mPalette = colorPalette;
    }

    @Override
    public int getItemCount() {
        return mAnswers.size();
    }

    public void setAnswerClickListener(AnswerClickListener listener) {
        mAnswerClickListener = listener;
    }

    /**
     * Shows the quiz after an answer: its state and the answers with their picks.
     */
    public void update(MYTTourStopQuiz.QuizState quizState, List<MYTAnswerWithState> answers) {
        mQuizState = quizState;
        mAnswers.clear();
        mAnswers.addAll(answers);
        notifyDataSetChanged();
    }

    public void setColorPalette(MYTColorPalette colorPalette) {
        mPalette = colorPalette;
        onColorPaletteChanged();
        notifyDataSetChanged();
    }

    abstract void onColorPaletteChanged();
}
