/*
 * Holds two thumb offsets, lets the user drag them and reports each step to the registered
 * listeners. initThumbForRangeSeekBar must run first: it sets the range width and puts the thumbs
 * at its ends, and until then pixelRangeMax is 0. A touch down grabs the nearer thumb within 24dp,
 * and moves clamp it between 0, the other thumb and pixelRangeMax, and to maxWidth once
 * initMaxWidth has set one. The view never turns offsets into times; callers pass the labels in
 * through setStartEndTime.
 */
package com.quametro.gpuimage.videotrim;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Two thumbs over the thumbnail strip choosing a time range. Thumb values are pixel offsets from
 * the start of the strip (0..pixelRangeMax); the strip lies 18dp from the top, 60dp high, inset
 * 6dp on each side as the editing screens lay it out. The area outside the range is shaded and
 * the range's start and end times are written above it.
 */
public class RangeSeekBarView extends View {

    private final float density;
    private final float inset;
    private final float stripTop;
    private final float stripBottom;
    private final float thumbWidth;
    /**
     * Index 0 is the start thumb, 1 the end; drags keep 0 <= start <= end <= pixelRangeMax.
     */
    private final float[] thumbValues = new float[2];
    private float pixelRangeMax;
    /**
     * Cap on end minus start; the default 0 means no cap, since both drag clamps test maxWidth >
     * 0.
     */
    private float maxWidth;
    /**
     * Index of the thumb being dragged, or -1 between gestures.
     */
    private int activeThumb = -1;
    private String startText = "";
    private String endText = "";
    private final List<RangeSeekBarListener> listeners = new ArrayList<>();
    private final Paint shadePaint = new Paint();
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeSeekBarView(Context context) {
        super(context);
        // Sizes in dp become pixels once here; at density 2 the strip spans y 36 to 156.
        density = getResources().getDisplayMetrics().density;
        inset = 6 * density;
        stripTop = 18 * density;
        stripBottom = stripTop + 60 * density;
        thumbWidth = 10 * density;
        // Translucent black, so thumbnails outside the range stay visible but dimmed.
        shadePaint.setColor(0x99000000);
        thumbPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(12 * density);
    }

    public void addOnRangeSeekBarListener(RangeSeekBarListener listener) {
        listeners.add(listener);
    }

    /** Sets up a range of pixelRangeMax pixels for a video of durationMs, thumbs at both ends. */
    public void initThumbForRangeSeekBar(int durationMs, long pixelRangeMax) {
        this.pixelRangeMax = pixelRangeMax;
        thumbValues[0] = 0;
        thumbValues[1] = pixelRangeMax;
        // Listeners get onCreate for the start thumb, then the end thumb, before any touch events.
        for (int i = 0; i < 2; i++) {
            for (RangeSeekBarListener listener : listeners) {
                listener.onCreate(this, i, thumbValues[i]);
            }
        }
        invalidate();
    }

    /** The current distance between the thumbs becomes the widest range allowed. */
    public void initMaxWidth() {
        // Thumbs at 50 and 450 make 400 the cap for all later drags.
        maxWidth = thumbValues[1] - thumbValues[0];
    }

    public void setThumbValue(int index, float value) {
        // No clamping and no listener call, unlike a drag.
        thumbValues[index] = value;
        invalidate();
    }

    public void setStartEndTime(long startMs, long endMs) {
        startText = formatTime(startMs);
        endText = formatTime(endMs);
        invalidate();
    }

    private static String formatTime(long ms) {
        // Milliseconds are dropped and minutes never roll into hours: 3,700,000 ms prints 61:40.
        long seconds = ms / 1000;
        return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Offsets count from x = inset, so the shade covers the strip left of the start thumb and
        // right of the end thumb.
        float left = inset + thumbValues[0];
        float right = inset + thumbValues[1];
        canvas.drawRect(inset, stripTop, left, stripBottom, shadePaint);
        canvas.drawRect(right, stripTop, inset + pixelRangeMax, stripBottom, shadePaint);
        canvas.drawRect(left - thumbWidth / 2, stripTop, left + thumbWidth / 2, stripBottom, thumbPaint);
        canvas.drawRect(right - thumbWidth / 2, stripTop, right + thumbWidth / 2, stripBottom, thumbPaint);
        canvas.drawRect(left, stripTop, right, stripTop + 2 * density, thumbPaint);
        canvas.drawRect(left, stripBottom - 2 * density, right, stripBottom, thumbPaint);
        float textY = stripTop - 4 * density;
        canvas.drawText(startText, left, textY, textPaint);
        // The end label ends at the end thumb but is pushed right to stay 4dp clear of the start
        // label when the thumbs are close.
        canvas.drawText(endText, Math.max(left + textPaint.measureText(startText) + 4 * density, right - textPaint.measureText(endText)), textY, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float value = event.getX() - inset;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                float toStart = Math.abs(value - thumbValues[0]);
                float toEnd = Math.abs(value - thumbValues[1]);
                int nearest = toStart < toEnd ? 0 : 1;
                // Ties happen when the thumbs overlap: both at 0 picks the end thumb, both at
                // pixelRangeMax the start thumb.
                if (toStart == toEnd) {
                    // On a tie pick the thumb that can still move away from the other one.
                    nearest = thumbValues[0] <= 0 ? 1
                            : thumbValues[1] >= pixelRangeMax ? 0
                            : value < thumbValues[0] ? 0 : 1;
                }
                // Refusing the down means this gesture's later events are not delivered here and
                // activeThumb stays -1.
                if (Math.min(toStart, toEnd) > 24 * density) {
                    return false;
                }
                activeThumb = nearest;
                for (RangeSeekBarListener listener : listeners) {
                    listener.onSeekStart(this, activeThumb, thumbValues[activeThumb]);
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (activeThumb < 0) {
                    return false;
                }
                if (activeThumb == 0) {
                    value = Math.max(0, Math.min(value, thumbValues[1]));
                    if (maxWidth > 0) {
                        // With the end at 500 and maxWidth 300, the start stops at 200.
                        value = Math.max(value, thumbValues[1] - maxWidth);
                    }
                } else {
                    value = Math.max(thumbValues[0], Math.min(value, pixelRangeMax));
                    if (maxWidth > 0) {
                        // Mirrors the start case: the end cannot pass start plus maxWidth.
                        value = Math.min(value, thumbValues[0] + maxWidth);
                    }
                }
                // Listeners receive the clamped value, not the raw touch position.
                thumbValues[activeThumb] = value;
                invalidate();
                for (RangeSeekBarListener listener : listeners) {
                    listener.onSeek(this, activeThumb, value);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (activeThumb < 0) {
                    return false;
                }
                // Kept before the reset so onSeekStop names the released thumb.
                int index = activeThumb;
                activeThumb = -1;
                for (RangeSeekBarListener listener : listeners) {
                    listener.onSeekStop(this, index, thumbValues[index]);
                }
                return true;
            }
            default:
                // Other actions are consumed only while a drag is active.
                return activeThumb >= 0;
        }
    }
}
