/*
 * Serves a ListView subclass that forwards its draw and touch calls here. setIndexer picks the
 * sections. draw spaces them in equal slots over the list's padded height, centred in a strip
 * mWidth wide at the right. onTouchEvent claims only gestures that start inside that strip and
 * follows them until release. scrollTo maps a y position to a slot and selects that section's
 * first row. mTouching is shared by both paths: it keeps move events claimed, and it shows the
 * strip while touched when it is not always visible.
 */
package com.quametro.ui.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.WrapperListAdapter;

/**
 * The section index strip drawn along the right edge of an indexable list: touching or dragging
 * over a section letter scrolls the list to that section.
 */
class IndexScroller {

    private final ListView mList;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Strip width in pixels, 20dp.
     */
    private final float mWidth;
    private SectionIndexer mIndexer;
    private boolean mAlwaysVisible;
    /**
     * True from a down inside the strip until up or cancel.
     */
    private boolean mTouching;

    IndexScroller(ListView list) {
        mList = list;
        float density = list.getResources().getDisplayMetrics().density;
        mWidth = 20 * density;
        mPaint.setColor(Color.GRAY);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // scaledDensity makes the letters follow the user's font size setting.
        mPaint.setTextSize(11 * list.getResources().getDisplayMetrics().scaledDensity);
    }

    /** Takes the sections of the given indexer, or of the list's adapter when null. */
    void setIndexer(SectionIndexer indexer, boolean alwaysVisible) {
        mAlwaysVisible = alwaysVisible;
        if (indexer == null) {
            Adapter adapter = mList.getAdapter();
            // Unwraps wrapper adapters, such as a SwipeMenuAdapter, until reaching one that is
            // itself a SectionIndexer. If none is found, no strip is drawn.
            while (adapter instanceof WrapperListAdapter && !(adapter instanceof SectionIndexer)) {
                adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
            }
            indexer = adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
        }
        mIndexer = indexer;
        // Redraws so the strip reflects the new sections.
        mList.invalidate();
    }

    private Object[] sections() {
        return mIndexer == null ? null : mIndexer.getSections();
    }

    void draw(Canvas canvas) {
        Object[] sections = sections();
        if (sections == null || sections.length == 0 || !(mAlwaysVisible || mTouching)) {
            return;
        }
        float top = mList.getPaddingTop();
        // Example: height 1000, no padding and 26 sections give slots about 38.46 pixels tall.
        float step = (mList.getHeight() - top - mList.getPaddingBottom()) / sections.length;
        float x = mList.getWidth() - mList.getPaddingRight() - mWidth / 2;
        for (int i = 0; i < sections.length; i++) {
            canvas.drawText(String.valueOf(sections[i]), x,
                    top + step * i + (step - mPaint.ascent() - mPaint.descent()) / 2, mPaint);
        }
    }

    /** Handles a touch on the strip; returns false for touches elsewhere. */
    boolean onTouchEvent(MotionEvent ev) {
        Object[] sections = sections();
        if (sections == null || sections.length == 0) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touches left of the strip return false, so the list scrolls and clicks as usual.
                if (ev.getX() < mList.getWidth() - mList.getPaddingRight() - mWidth) {
                    return false;
                }
                mTouching = true;
                scrollTo(ev.getY(), sections.length);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mTouching) {
                    scrollTo(ev.getY(), sections.length);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTouching) {
                    mTouching = false;
                    mList.invalidate();
                    return true;
                }
                return false;
        }
        // Other actions, such as extra pointers, are left to the list.
        return false;
    }

    private void scrollTo(float y, int count) {
        float top = mList.getPaddingTop();
        float step = (mList.getHeight() - top - mList.getPaddingBottom()) / count;
        // Clamped so a drag above or below the strip still picks the first or last section. With
        // top 0, step 40 and y 85, section 2 is chosen.
        int section = Math.max(0, Math.min(count - 1, (int) ((y - top) / step)));
        // Adds the header count because list positions include headers, while the indexer counts
        // only rows of its own adapter.
        mList.setSelection(mList.getHeaderViewsCount() + mIndexer.getPositionForSection(section));
        mList.invalidate();
    }
}
