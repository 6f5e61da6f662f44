/*
 * A small replacement written for this app for the discrete slider library: a horizontal line of
 * evenly spaced tick marks with a thumb that snaps to the tick tapped or dragged to. The first and
 * last ticks sit 24dp plus one tick radius in from the view's edges; the scale fragments place
 * their tick labels by the same rule.
 */
package com.etiennelawlor.discreteslider.library.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.etiennelawlor.discreteslider.library.utilities.DisplayUtility;

public class DiscreteSlider extends View {

    public interface OnDiscreteSliderChangeListener {
        void onPositionChanged(int position);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int inset;
    private final float tickMarkRadius;
    private final float thumbRadius;
    private final int thumbColor;
    private int tickMarkCount = 5;
    private int position = 0;
    private OnDiscreteSliderChangeListener listener;

    public DiscreteSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        inset = DisplayUtility.dp2px(context, 24);
        tickMarkRadius = DisplayUtility.dp2px(context, 4);
        thumbRadius = DisplayUtility.dp2px(context, 10);
        paint.setStrokeWidth(DisplayUtility.dp2px(context, 2));
        TypedValue value = new TypedValue();
        boolean found = context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true);
        thumbColor = found ? value.data : Color.DKGRAY;
    }

    public void setOnDiscreteSliderChangeListener(OnDiscreteSliderChangeListener listener) {
        this.listener = listener;
    }

    public void setTickMarkCount(int tickMarkCount) {
        this.tickMarkCount = tickMarkCount;
        position = Math.min(position, tickMarkCount - 1);
        invalidate();
    }

    public int getTickMarkCount() {
        return tickMarkCount;
    }

    public float getTickMarkRadius() {
        return tickMarkRadius;
    }

    /** Moves the thumb without telling the listener. */
    public void setPosition(int position) {
        this.position = position;
        invalidate();
    }

    public int getPosition() {
        return position;
    }

    private float first() {
        return inset + tickMarkRadius;
    }

    private float step() {
        return (getWidth() - 2 * first()) / Math.max(1, tickMarkCount - 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(first(), y, first() + (tickMarkCount - 1) * step(), y, paint);
        for (int i = 0; i < tickMarkCount; i++) {
            canvas.drawCircle(first() + i * step(), y, tickMarkRadius, paint);
        }
        paint.setColor(thumbColor);
        canvas.drawCircle(first() + position * step(), y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            int tick = Math.round((event.getX() - first()) / step());
            tick = Math.max(0, Math.min(tickMarkCount - 1, tick));
            if (tick != position) {
                position = tick;
                invalidate();
                if (listener != null) {
                    listener.onPositionChanged(tick);
                }
            }
        }
        return true;
    }
}
