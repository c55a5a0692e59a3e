package com.quametro.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import com.quametro.ui.widget.swipemenulistview.SwipeMenuListView;
import android.widget.SectionIndexer;

/**
 * A SwipeMenuListView with a section index strip on its right edge, fed by a SectionIndexer adapter.
 */
public class IndexSwipeListView extends SwipeMenuListView {

    private IndexScroller mScroller;

    public IndexSwipeListView(Context context) {
        super(context);
    }

    public IndexSwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows or removes the index strip; the strip takes its sections from the adapter set on the
     * list. With alwaysVisible false it shows only while touched.
     */
    public void setFastScrollEnabled(boolean enabled, boolean alwaysVisible) {
        mScroller = enabled ? new IndexScroller(this) : null;
        if (mScroller != null) {
            mScroller.setIndexer(null, alwaysVisible);
        }
        invalidate();
    }

    /** Rebuilds the strip from the indexer's current sections. */
    public void updateScrollIndex(SectionIndexer indexer) {
        if (mScroller != null) {
            mScroller.setIndexer(indexer, true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (mScroller != null) {
            mScroller.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return (mScroller != null && mScroller.onTouchEvent(ev)) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return (mScroller != null && mScroller.onTouchEvent(ev)) || super.onTouchEvent(ev);
    }
}
