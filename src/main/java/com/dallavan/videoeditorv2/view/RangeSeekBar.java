/*
 * Draws a line with two round thumbs and maps touches to whole numbers in the range min..max,
 * keeping the selected min at or below the selected max. A touch down picks the nearer thumb. Each
 * down or move then turns x into a rounded value and passes it through the public clamping
 * setters, so touches and code obey the same limits. The listener hears only when a value really
 * changed. setRangeValues resets both selected values to the bounds, so it must come before
 * setting them.
 */
package com.dallavan.videoeditorv2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range of whole numbers between the range's min and max.
 * A touch moves the nearer thumb; the selected min never passes the selected max.
 */
public class RangeSeekBar extends View {

    /** Told each time a touch moves a thumb. */
    public interface OnRangeSeekBarChangeListener {
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, Integer minValue, Integer maxValue);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 8 dp in pixels. It insets both ends of the line, and half of it is the stroke width.
     */
    private final float thumbRadius;
    private int rangeMin = 0;
    private int rangeMax = 100;
    private int selectedMin = 0;
    private int selectedMax = 100;
    private boolean draggingMin;
    private OnRangeSeekBarChangeListener listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = 8 * getResources().getDisplayMetrics().density;
        paint.setStrokeWidth(thumbRadius / 2);
    }

    /** Sets the bounds and selects the whole range. */
    public void setRangeValues(int min, int max) {
        rangeMin = min;
        // A max below min collapses the range, e.g. (10, 5) gives 10..10.
        rangeMax = Math.max(min, max);
        selectedMin = rangeMin;
        selectedMax = rangeMax;
        invalidate();
    }

    /** Clamped to [range min, selected max]. */
    public void setSelectedMinValue(int value) {
        // Clamps first against the selected max, then lifts to the range min.
        selectedMin = Math.max(rangeMin, Math.min(value, selectedMax));
        invalidate();
    }

    /** Clamped to [selected min, range max]. */
    public void setSelectedMaxValue(int value) {
        selectedMax = Math.min(rangeMax, Math.max(value, selectedMin));
        invalidate();
    }

    /**
     * Boxed from the int field, so it is never null.
     */
    public Integer getSelectedMinValue() {
        return selectedMin;
    }

    public Integer getSelectedMaxValue() {
        return selectedMax;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();
                float minDistance = Math.abs(x - valueToX(selectedMin));
                float maxDistance = Math.abs(x - valueToX(selectedMax));
                // With both thumbs at one place, a touch on the right takes the max thumb.
                draggingMin = minDistance < maxDistance
                        || (minDistance == maxDistance && x < valueToX(selectedMin));
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(event.getX());
                return true;
            default:
                return true;
        }
    }

    private void moveThumb(float x) {
        int oldMin = selectedMin;
        int oldMax = selectedMax;
        if (draggingMin) {
            setSelectedMinValue(xToValue(x));
        } else {
            setSelectedMaxValue(xToValue(x));
        }
        // Compares old and new values, so a move that rounds to the same value fires nothing.
        if (listener != null && (oldMin != selectedMin || oldMax != selectedMax)) {
            listener.onRangeSeekBarValuesChanged(this, selectedMin, selectedMax);
        }
    }

    private float barWidth() {
        return Math.max(1f, getWidth() - 2 * thumbRadius);
    }

    private float valueToX(int value) {
        int span = rangeMax - rangeMin;
        // An empty span puts every value at the left end instead of dividing by zero.
        float fraction = span == 0 ? 0f : (value - rangeMin) / (float) span;
        return thumbRadius + fraction * barWidth();
    }

    private int xToValue(float x) {
        float fraction = Math.max(0f, Math.min(1f, (x - thumbRadius) / barWidth()));
        // E.g. at density 1 a width of 1016 gives barWidth 1000; x = 508 gives fraction 0.5, which
        // maps to 50 on 0..100. The rounding snaps x to the nearest whole value.
        return rangeMin + Math.round(fraction * (rangeMax - rangeMin));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f;
        float minX = valueToX(selectedMin);
        float maxX = valueToX(selectedMax);
        paint.setColor(Color.GRAY);
        canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, paint);
        paint.setColor(Color.WHITE);
        canvas.drawLine(minX, y, maxX, y, paint);
        canvas.drawCircle(minX, y, thumbRadius, paint);
        canvas.drawCircle(maxX, y, thumbRadius, paint);
    }
}
