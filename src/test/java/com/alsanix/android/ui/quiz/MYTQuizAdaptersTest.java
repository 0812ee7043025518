/*
 * Robolectric tests for the text and image quiz answer adapters, each shown in a RecyclerView that
 * is measured and laid out by hand so its rows are bound. The tests check that taps are passed to
 * the click listener only while the quiz is in progress, and that decided states mark answers
 * through drawable states and overlays.
 */
package com.alsanix.android.ui.quiz;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alsanix.android.R;
import com.alsanix.android.eo.object.MYTAnswerWithState;
import com.alsanix.android.eo.object.MYTTourStopQuiz.QuizState;
import com.alsanix.android.eo.object.MYTTourStopQuizAnswer;
import com.alsanix.android.util.MYTColorPalette;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MYTQuizAdaptersTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * The right answer has id 1 and the wrong one id 2. answers always lists them in that order,
     * so the right answer is at position 0 and the wrong one at position 1.
     */
    private final MYTTourStopQuizAnswer mRight = new MYTTourStopQuizAnswer(1, "Ferry", true);
    private final MYTTourStopQuizAnswer mWrong = new MYTTourStopQuizAnswer(2, "Bridge", false);

    private List<MYTAnswerWithState> answers(boolean rightPicked, boolean wrongPicked) {
        // A new, mutable list is built on each call, so an update never shares a list with an
        // earlier call.
        return new ArrayList<>(Arrays.asList(new MYTAnswerWithState(mRight, rightPicked), new MYTAnswerWithState(mWrong, wrongPicked)));
    }

    private static RecyclerView layOut(RecyclerView list) {
        // Lays out a 1000 by 2000 pixel area so the RecyclerView binds its rows. Without this,
        // findViewHolderForAdapterPosition returns null. It is called again after an update so
        // that the rows are rebound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private RecyclerView show(MYTQuizBaseAdapter<?> adapter) {
        RecyclerView list = new RecyclerView(mContext);
        list.setLayoutManager(new LinearLayoutManager(mContext));
        list.setAdapter(adapter);
        return layOut(list);
    }

    private static View row(RecyclerView list, int position, int id) {
        // Throws if the position has not been bound.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static boolean hasState(View view, int state) {
        // Looks for the given state attribute among the view's current drawable states.
        for (int s : view.getDrawableState()) {
            if (s == state) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void textAnswersTakeTapsUntilDecidedThenShowTheWrongPickAndTheRightAnswer() {
        MYTQuizTextQuestionAdapter adapter = new MYTQuizTextQuestionAdapter(mContext, QuizState.IN_PROGRESS, answers(false, false), new MYTColorPalette());
        final List<MYTTourStopQuizAnswer> tapped = new ArrayList<>();
        adapter.setAnswerClickListener(new MYTQuizBaseAdapter.AnswerClickListener() {
            @Override
            public void onAnswerClick(int position, MYTTourStopQuizAnswer answer) {
                tapped.add(answer);
            }
        });
        RecyclerView list = show(adapter);
        // While the quiz is in progress, tapping the wrong answer passes that answer to the
        // listener.
        row(list, 1, R.id.quiz_text_item_textview).performClick();
        assertEquals(Arrays.asList(mWrong), tapped);

        // Moving to INCORRECT with the wrong answer picked marks that answer incorrect and
        // disables it, and marks the right answer correct.
        adapter.update(QuizState.INCORRECT, answers(false, true));
        layOut(list);
        View wrong = row(list, 1, R.id.quiz_text_item_textview);
        View right = row(list, 0, R.id.quiz_text_item_textview);
        assertTrue(hasState(wrong, R.attr.state_incorrect));
        assertFalse(wrong.isEnabled());
        assertTrue(hasState(right, R.attr.state_correct));
        // A tap after the quiz is decided reaches the listener no more, so only the first tap is
        // in the list.
        right.performClick();
        assertEquals(1, tapped.size());
    }

    @Test
    public void imageAnswersMarkTheRightPickAndLeaveTheOtherUnanswered() {
        // With the quiz correct and the right answer picked, that answer is marked correct and its
        // overlay is visible, while the other answer is left with neither state.
        MYTQuizImageQuestionAdapter adapter = new MYTQuizImageQuestionAdapter(mContext, QuizState.CORRECT, answers(true, false), new MYTColorPalette());
        RecyclerView list = show(adapter);

        assertTrue(hasState(row(list, 0, R.id.quiz_image_item_imageview), R.attr.state_correct));
        assertEquals(View.VISIBLE, row(list, 0, R.id.quiz_overlay).getVisibility());
        View other = row(list, 1, R.id.quiz_image_item_imageview);
        assertFalse(hasState(other, R.attr.state_correct) || hasState(other, R.attr.state_incorrect));
    }
}
