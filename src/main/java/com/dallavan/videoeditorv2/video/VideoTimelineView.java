/*
 * Draws a trim bar and turns touches into two handle places, kept as fractions of the bar. The
 * places go to a listener as milliseconds of the video's length. A touch down picks the nearer
 * handle, and each down or move then runs one clamp-and-report step, so the left fraction never
 * exceeds the right one. setVideoPath sets the length, which only scales fractions into ms, and
 * reset goes back to length 0 and the full range. Fractions and pixels map through one bar width
 * that leaves half a handle free at each end.
 */
package com.dallavan.videoeditorv2.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.video.util.MusicRepository;

/**
 * A bar over a video's length with a left and a right handle. Their places are fractions 0..1
 * of the length; a touch moves the nearer handle and the left one never passes the right one.
 */
public class VideoTimelineView extends View {

    /** Told each time a touch moves a handle, with both handles' places in ms. */
    public interface OnProgressChangeListener {
        void onProgressChanged(boolean isLeftHandle, long leftMs, long rightMs);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixels: 12 dp times the display density, e.g. 24 px at density 2. It is fixed at
     * construction.
     */
    private final float handleWidth;
    /**
     * Stays 0 until setVideoPath, and then the listener gets 0 ms for both handles.
     */
    private long videoLength;
    private float leftProgress = 0f;
    private float rightProgress = 1f;
    /**
     * Chosen on ACTION_DOWN and kept for the following moves, so a drag never switches handle,
     * even past the other handle's place.
     */
    private boolean draggingLeft;
    private OnProgressChangeListener listener;

    public VideoTimelineView(Context context) {
        this(context, null);
    }

    public VideoTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleWidth = 12 * getResources().getDisplayMetrics().density;
    }

    /** Forgets the length and puts the handles back at both ends. */
    public void reset() {
        videoLength = 0;
        leftProgress = 0f;
        rightProgress = 1f;
        invalidate();
    }

    /** Reads the video's length in ms; 0 when it cannot be read. */
    public void setVideoPath(String path) {
        videoLength = MusicRepository.getDuration(path);
        invalidate();
    }

    public long getVideoLength() {
        return videoLength;
    }

    public float getLeftProgress() {
        return leftProgress;
    }

    public float getRightProgress() {
        return rightProgress;
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view refuses the down event, so it gets nothing more from that gesture; UP
        // and other actions are consumed but change nothing.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();
                float leftDistance = Math.abs(x - progressToX(leftProgress));
                float rightDistance = Math.abs(x - progressToX(rightProgress));
                // With both handles at one place, a touch on the right takes the right handle.
                draggingLeft = leftDistance < rightDistance
                        || (leftDistance == rightDistance && x < progressToX(leftProgress));
                moveHandle(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveHandle(event.getX());
                return true;
            default:
                return true;
        }
    }

    private void moveHandle(float x) {
        // E.g. width 1024 and handleWidth 24 give barWidth 1000, and x = 262 gives (262 - 12) /
        // 1000 = 0.25. Touches beyond either end clamp to 0 or 1.
        float progress = Math.max(0f, Math.min(1f, (x - handleWidth / 2) / barWidth()));
        float oldLeft = leftProgress;
        float oldRight = rightProgress;
        if (draggingLeft) {
            // A left drag past the right handle stops on it; the right branch is the mirror case.
            leftProgress = Math.min(progress, rightProgress);
        } else {
            rightProgress = Math.max(progress, leftProgress);
        }
        // With nothing changed there is no redraw and no callback, e.g. repeated moves past the
        // other handle report nothing.
        if (oldLeft == leftProgress && oldRight == rightProgress) {
            return;
        }
        invalidate();
        if (listener != null) {
            // The float product is rounded to whole ms, e.g. 0.25 of 4000 ms gives 1000.
            listener.onProgressChanged(draggingLeft, Math.round(leftProgress * videoLength),
                    Math.round(rightProgress * videoLength));
        }
    }

    private float barWidth() {
        // At least 1, so a view that has not been laid out yet (width 0) never divides by zero.
        return Math.max(1f, getWidth() - handleWidth);
    }

    private float progressToX(float progress) {
        // Inverse of the x-to-fraction step in moveHandle.
        return handleWidth / 2 + progress * barWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = progressToX(leftProgress);
        float right = progressToX(rightProgress);
        float half = handleWidth / 2;
        paint.setColor(Color.DKGRAY);
        // Dark full bar first, then gray between the handles, then white handles centred on their
        // places; later rectangles paint over earlier ones.
        canvas.drawRect(half, 0, getWidth() - half, getHeight(), paint);
        paint.setColor(Color.GRAY);
        canvas.drawRect(left, 0, right, getHeight(), paint);
        paint.setColor(Color.WHITE);
        canvas.drawRect(left - half, 0, left + half, getHeight(), paint);
        canvas.drawRect(right - half, 0, right + half, getHeight(), paint);
    }
}
