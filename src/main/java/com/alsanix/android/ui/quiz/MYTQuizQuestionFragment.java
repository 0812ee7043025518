/*
 * Shows one quiz stop: its name as the question and its answers in a RecyclerView adapter picked
 * by quiz type. All database work runs in AnswerAsyncTask, first with no answer just to read the
 * stop again, then once per tapped answer to store the pick and, when needed, decide the quiz.
 * Each finished task replaces mTourStop and calls updateView, which builds the adapter on first
 * use and afterwards only passes it the new state and answers.
 */
package com.alsanix.android.ui.quiz;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopQuiz;
import com.alsanix.android.eo.object.MYTTourStopQuizAnswer;
import com.alsanix.android.local.job.MYTInsertUsersAnswerJob;
import com.alsanix.android.local.job.MYTSetYourStopQuizCorrectJob;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTRaygunUtil;
import com.j256.ormlite.dao.Dao;

/**
 * Shows a quiz question stop: its question and its answers, as words or pictures by its quiz type.
 * Each picked answer is stored; the quiz is decided by a right pick, or as wrong once its attempts
 * are used up.
 */
public class MYTQuizQuestionFragment extends Fragment implements MYTQuizBaseAdapter.AnswerClickListener {

    /**
     * Bundle key under which newInstance stores the stop and onActivityCreated reads it back.
     */
    private static final String ARG_TOUR_STOP = "arg_tour_stop";

    private View mContentFrame;
    private TextView mQuestionTextView;
    private RecyclerView mAnswersView;
    private MYTQuizBaseAdapter<?> mAdapter;

    private MYTTourStop mTourStop;

    /**
     * The stop must travel in the arguments, as onActivityCreated reads it from there and fails
     * without it.
     */
    public static MYTQuizQuestionFragment newInstance(MYTTourStop tourStop) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_TOUR_STOP, tourStop);

        MYTQuizQuestionFragment fragment = new MYTQuizQuestionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views are only looked up here; they are filled in onActivityCreated, once the arguments
        // are read.
        View view = inflater.inflate(R.layout.fragment_quiz_question, container, false);
        mContentFrame = view.findViewById(R.id.content_frame);
        mQuestionTextView = (TextView) view.findViewById(R.id.title_textview);
        mAnswersView = (RecyclerView) view.findViewById(R.id.list);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The stop from the arguments is shown at once and then replaced when the first task
        // finishes.
        mTourStop = getArguments().getParcelable(ARG_TOUR_STOP);
        mQuestionTextView.setText(mTourStop.getName());
        // Without a tour palette the layout's own colours stay.
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
        if (colorPalette != null) {
            mContentFrame.setBackgroundColor(colorPalette.getBackgroundColor());
            mQuestionTextView.setTextColor(colorPalette.getTextColor());
        }

        // The answers given so far are read again, as they may be newer than the stop passed in.
        new AnswerAsyncTask(null).execute();
    }

    /**
     * The position is not used; the answer alone is stored, and the view updates when the task
     * finishes.
     */
    @Override
    public void onAnswerClick(int position, MYTTourStopQuizAnswer answer) {
        new AnswerAsyncTask(answer).execute();
    }

    /**
     * Builds the adapter on the first call; later calls keep the same adapter and its layout
     * manager and only pass in the new quiz state and answers.
     */
    private void updateView() {
        MYTTourStopQuiz quiz = mTourStop.getQuiz();
        if (mAdapter != null) {
            mAdapter.update(quiz.getQuizState(), quiz.getAnswersWithState());
            return;
        }

        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
        // A default palette stands in so the adapter always has one.
        if (colorPalette == null) {
            colorPalette = new MYTColorPalette();
        }
        // Image answers sit in a two-column grid and other answers in a vertical list.
        if (quiz.getQuizType() == MYTTourStop.QuizType.IMAGE) {
            mAdapter = new MYTQuizImageQuestionAdapter(getContext(), quiz.getQuizState(), quiz.getAnswersWithState(), colorPalette);
            mAnswersView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        } else {
            mAdapter = new MYTQuizTextQuestionAdapter(getContext(), quiz.getQuizState(), quiz.getAnswersWithState(), colorPalette);
            mAnswersView.setLayoutManager(new LinearLayoutManager(getContext()));
        }
        // Without this listener, taps on answers would never reach onAnswerClick.
        mAdapter.setAnswerClickListener(this);
        mAnswersView.setAdapter(mAdapter);
    }

    /**
     * Stores the picked answer, if any, and decides the quiz when the pick does; then reads the
     * stop again.
     */
    private class AnswerAsyncTask extends AsyncTask<Void, Void, MYTTourStop> {

        /**
         * The id is captured when the task is made, on the main thread, so the background work
         * does not read mTourStop while it may be replaced.
         */
        private final int mTourStopId = mTourStop.getId();
        private final MYTTourStopQuizAnswer mAnswer;

        AnswerAsyncTask(@Nullable MYTTourStopQuizAnswer answer) {
            mAnswer = answer;
        }

        @Override
        protected MYTTourStop doInBackground(Void... params) {
            try {
                Dao<MYTTourStop, Integer> tourStops = MYTApplication.getDbHelper().getTable(MYTTourStop.class);
                // With no answer the task only reads the stop again.
                if (mAnswer != null) {
                    new MYTInsertUsersAnswerJob().execute(MYTApplication.getContext(),
                            MYTInsertUsersAnswerJob.buildBundle(mTourStopId, mAnswer.getId()), null, null);
                    // The stop is read after the pick is inserted, so the attempt count includes
                    // this pick.
                    MYTTourStop tourStop = tourStops.queryForId(mTourStopId);
                    // The quiz is decided by a right answer or once picks reach the maximum; for
                    // example, with three attempts allowed, a third wrong pick makes the count 3,
                    // which meets the limit, so the quiz is set as wrong.
                    if (mAnswer.isCorrect() || tourStop.getSelectedAnswerIds().size() >= tourStop.getQuizMaxAttempts()) {
                        new MYTSetYourStopQuizCorrectJob().execute(MYTApplication.getContext(),
                                MYTSetYourStopQuizCorrectJob.buildBundle(mTourStopId, mAnswer.isCorrect()), null, null);
                    }
                }
                // The stop is read once more so it reflects the decision made just above.
                return tourStops.queryForId(mTourStopId);
            } catch (Exception e) {
                // Any failure is reported and yields null, which onPostExecute ignores, leaving
                // the view as it was.
                MYTRaygunUtil.sendException(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(MYTTourStop tourStop) {
            // The task can finish after the fragment is removed; isAdded stops updateView from
            // running without a context.
            if (tourStop != null && isAdded()) {
                mTourStop = tourStop;
                updateView();
            }
        }
    }
}
