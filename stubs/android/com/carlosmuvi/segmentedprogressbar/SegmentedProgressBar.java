// Stand-in for SegmentedProgressBar (com.carlosmuvi.segmentedprogressbar; not served): a small working bar of equal segments, the completed ones filled.
package com.carlosmuvi.segmentedprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SegmentedProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float gap;
    private int containerColor = Color.LTGRAY;
    private int fillColor = Color.BLUE;
    private int segmentCount = 1;
    private int completedSegments;

    public SegmentedProgressBar(Context context) { this(context, null); }

    public SegmentedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        gap = 2 * context.getResources().getDisplayMetrics().density;
    }

    public void setContainerColor(int color) { containerColor = color; invalidate(); }

    public void setFillColor(int color) { fillColor = color; invalidate(); }

    public void setSegmentCount(int count) { segmentCount = Math.max(1, count); invalidate(); }

    public void setCompletedSegments(int completed) { completedSegments = Math.max(0, Math.min(completed, segmentCount)); invalidate(); }

    public void incrementCompletedSegments() { setCompletedSegments(completedSegments + 1); }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = (getWidth() - gap * (segmentCount - 1)) / segmentCount;
        for (int i = 0; i < segmentCount; i++) {
            paint.setColor(i < completedSegments ? fillColor : containerColor);
            float left = i * (width + gap);
            canvas.drawRect(left, 0, left + width, getHeight(), paint);
        }
    }
}
