package com.alsanix.android.eo.object;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class encapsulating {@link MYTTourStop} functionality associated with QUIZ
 * Note: only quiz methods are exposed via this class, for other methods use the associated TourStop.
 *
 */
public class MYTTourStopQuiz {

    private final MYTTourStop mTourStop;

    /**
     * Only constructable within this package
     */
    MYTTourStopQuiz(@NonNull MYTTourStop tourStop) {
        // Every quiz accessor here assumes a quiz type, so a stop without one is rejected at
        // construction instead of failing later.
        if (tourStop.getQuizType() == null ) {
            throw new IllegalArgumentException("Must pass a MYTTourStop with a Non-Null quiz type");
        }
        mTourStop = tourStop;
    }


    public MYTTourStop getTourStop() {
        return mTourStop;
    }

    public MYTTourStop.QuizType getQuizType() {
        return mTourStop.getQuizType();
    }

    int getQuizMaxAttempts() {
        return mTourStop.getQuizMaxAttempts();
    }

    @Nullable
    String getQuizAnswerMatchText() {
        return mTourStop.getQuizMatchText();
    }

    /**
     * Counts the answers that are flagged correct
     */
    public int getCorrectAnswerCount() {
        int count = 0;
        // Zero when the stop has no answers or none is flagged correct.
        for (MYTTourStopQuizAnswer answer : getQuizAnswers()) {
            if (answer.isCorrect()) {
                count++;
            }
        }
        return count;
    }

    /**
     *
     * @return List of the quiz answers for this tour stop
     */
    @NonNull
    List<MYTTourStopQuizAnswer> getQuizAnswers() {
        return mTourStop.getQuizAnswers();
    }

    /**
     *
     * @return The number of times the user has ATTEMPTED answering this quiz, including successful attempts
     */
    int getUsedAttempts() {
        // Counts every entry in the selected-id list, repeats included, and an empty list means
        // zero attempts.
        return mTourStop.getSelectedAnswerIds().size();
    }


    /**
     *
     * @return A list of the quiz answers DECORATED with if they are currently "selected" or not.
     */
    @NonNull
    public List<MYTAnswerWithState> getAnswersWithState() {
        ArrayList<MYTAnswerWithState> answersWithState = new ArrayList<>();
        List<Long> selectedAnswerIds = mTourStop.getSelectedAnswerIds();
        for (MYTTourStopQuizAnswer answer : getQuizAnswers()) {
            // Selection is matched by the answer's own id (getId), not by the database primary
            // key.
            answersWithState.add(new MYTAnswerWithState(answer, selectedAnswerIds.contains(answer.getId()) ) );
        }
        return answersWithState;
    }

    /**
     *
     * @return The current status of this quiz
     */
    @NonNull
    public QuizState getQuizState() {
        Boolean correctQuiz = mTourStop.quizAnsweredCorrectly();
        // A null verdict means the quiz is not decided yet, so it is reported as IN_PROGRESS
        // rather than INCORRECT.
        if (correctQuiz == null) {
            return QuizState.IN_PROGRESS;
        }
        return correctQuiz ? QuizState.CORRECT : QuizState.INCORRECT;
    }

    public enum QuizState {
        IN_PROGRESS,
        INCORRECT,
        CORRECT
    }
}
