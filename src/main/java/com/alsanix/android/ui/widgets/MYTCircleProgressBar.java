/*
 * Custom view that draws a progress ring and centred text in onDraw. The setters store a value and
 * call invalidate, so the next draw uses it. The ring is drawn twice with one Paint: first as a
 * faint full circle for the track, then as the progress arc on top.
 */
package com.alsanix.android.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A ring filled clockwise from the top to the given percentage, with a (styled) text in its
 * middle.
 */
public class MYTCircleProgressBar extends View {

    /**
     * Alpha out of 255 used for the unfilled track.
     */
    private static final int TRACK_ALPHA = 40;

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mProgress;
    private CharSequence mText = "";

    public MYTCircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRingPaint.setStyle(Paint.Style.STROKE);
        // Converts 40 sp to pixels for the current display.
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, getResources().getDisplayMetrics()));
    }

    public void setProgress(int percent) {
        mProgress = percent;
        invalidate();
    }

    public void setText(CharSequence text) {
        mText = text;
        invalidate();
    }

    public void setColor(int color) {
        mRingPaint.setColor(color);
        invalidate();
    }

    public void setStrokeWidth(int strokeWidthPx) {
        mRingPaint.setStrokeWidth(strokeWidthPx);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset by half the stroke width, so the stroke, which is centred on the oval's edge,
        // stays inside the view.
        float inset = mRingPaint.getStrokeWidth() / 2;
        mOval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        int color = mRingPaint.getColor();
        // setAlpha changes the paint's colour, so the saved colour is put back before the arc is
        // drawn with its own alpha.
        mRingPaint.setAlpha(TRACK_ALPHA);
        canvas.drawOval(mOval, mRingPaint);
        mRingPaint.setColor(color);
        // Starts at -90 degrees, which is 12 o'clock, and sweeps clockwise. For example, 25
        // percent sweeps 90 degrees and 100 percent sweeps a full circle.
        canvas.drawArc(mOval, -90, 360 * mProgress / 100f, false, mRingPaint);

        // Rebuilt on every draw at full width, with each line centred horizontally.
        StaticLayout text = new StaticLayout(mText, mTextPaint, getWidth(), Layout.Alignment.ALIGN_CENTER, 1, 0, false);
        canvas.save();
        // Shifts the text down by half the spare height, which centres it vertically.
        canvas.translate(0, (getHeight() - text.getHeight()) / 2f);
        text.draw(canvas);
        canvas.restore();
    }
}
