/*
 * Builds styled text in a SpannableStringBuilder. Open spans are kept on a stack with their start
 * offsets, so spans nest like tags and popSpan closes the most recent push.
 */
package com.alsanix.android.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Builds styled text: a pushed span covers what is appended until it is popped (or until build).
 */
public class MYTTruss {

    /**
     * Collects the text and the spans set so far.
     */
    private final SpannableStringBuilder mBuilder = new SpannableStringBuilder();
    /**
     * mSpans and mStarts are pushed and popped together, so their tops always belong to the same
     * span.
     */
    private final Deque<Object> mSpans = new ArrayDeque<>();
    private final Deque<Integer> mStarts = new ArrayDeque<>();

    public MYTTruss append(String text) {
        mBuilder.append(text);
        return this;
    }

    public MYTTruss pushSpan(Object span) {
        mSpans.push(span);
        mStarts.push(mBuilder.length());
        return this;
    }

    public MYTTruss popSpan() {
        // Covers from the push offset to the current end, e.g. push at 0, append "Hi", pop gives
        // 0..2; text inserted at the start joins the span, text at the end does not.
        mBuilder.setSpan(mSpans.pop(), mStarts.pop(), mBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return this;
    }

    public CharSequence build() {
        // Spans still open close at the end of the text.
        while (!mSpans.isEmpty()) {
            popSpan();
        }
        return mBuilder;
    }
}
