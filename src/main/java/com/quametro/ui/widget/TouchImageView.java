package com.quametro.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.quametro.animation.GestureImageView;

/**
 * A zoomable image (see GestureImageView) that, while not zoomed in, turns a sideways fling into
 * paging: a fling to the left runs the next-page action, to the right the previous-page one.
 */
public class TouchImageView extends GestureImageView {

    private Runnable mNext;
    private Runnable mPrev;

    public TouchImageView(Context context) {
        super(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNextPrevProc(Runnable next, Runnable prev) {
        mNext = next;
        mPrev = prev;
    }

    @Override
    protected void onFlingFitted(float velocityX, float velocityY) {
        if (Math.abs(velocityX) <= Math.abs(velocityY)) {
            return;
        }
        Runnable page = velocityX < 0 ? mNext : mPrev;
        if (page != null) {
            page.run();
        }
    }
}
