/*
 * Wraps the app's adapter in SwipeMenuAdapter, so each row view is a SwipeMenuLayout with a menu
 * built by mMenuCreator for that row's view type. On each down, onInterceptTouchEvent records the
 * touch point, finds the row under it, closes any other open row and keeps that row's starting
 * translation. A later move that passes startsSwipe is intercepted. onTouchEvent then drags the
 * row and settles it on release. The fields mDownX, mDownY, mStartTranslation, mSwiping and
 * mTouchView carry one gesture across both handlers, and each down resets them.
 */
package com.quametro.ui.widget.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * A ListView whose rows open a menu of buttons (made by the SwipeMenuCreator for the row's view
 * type) when swiped sideways.
 */
public class SwipeMenuListView extends ListView {

    public static final int DIRECTION_LEFT = 1;
    public static final int DIRECTION_RIGHT = -1;

    public interface OnMenuItemClickListener {
        /** Returns false to close the menu after the click. */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * Package-private: the adapter reads the creator, and SwipeMenuLayout buttons call the
     * listener.
     */
    SwipeMenuCreator mMenuCreator;
    OnMenuItemClickListener mOnMenuItemClickListener;
    /**
     * Read only when a row is first created. Recycled rows keep the direction they were built
     * with.
     */
    private int mDirection = DIRECTION_LEFT;

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    /**
     * The row's translation at touch down. swipe adds dx to it, so an open row can be dragged shut
     * from where it sits.
     */
    private float mStartTranslation;
    private boolean mSwiping;
    /**
     * The row under the latest down, or null over empty space or a header.
     */
    private SwipeMenuLayout mTouchView;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    /** 1 opens the menu by swiping left (menu on the right), -1 by swiping right. */
    public void setSwipeDirection(int direction) {
        mDirection = direction;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // getAdapter now returns the wrapper, and getWrappedAdapter reaches the app's adapter. A
        // null adapter passes through unwrapped.
        super.setAdapter(adapter == null ? null : new SwipeMenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mSwiping = false;
            SwipeMenuLayout touched = rowAt(ev);
            // Keeps at most one menu open: a down anywhere else closes the one that is open.
            if (mTouchView != null && mTouchView != touched && mTouchView.isOpen()) {
                mTouchView.close();
            }
            mTouchView = touched;
            // 0 when no swipeable row is under the finger.
            mStartTranslation = touched != null ? touched.content.getTranslationX() : 0;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startsSwipe(ev)) {
            // Claiming the move takes the gesture from the row's children, so later events reach
            // onTouchEvent.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (mSwiping || startsSwipe(ev)) {
                    // startsSwipe sets mSwiping only when mTouchView is non-null. dx is measured
                    // from the down point, so an open row at -200 dragged 120 to the right sits at
                    // -80.
                    mTouchView.swipe(mStartTranslation, ev.getX() - mDownX);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // When no swipe started, super handles clicks and vertical scrolling.
                if (mSwiping) {
                    mSwiping = false;
                    mTouchView.settle();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /** True once a sideways move passes the touch slop on a row that has menu buttons. */
    private boolean startsSwipe(MotionEvent ev) {
        if (mSwiping) {
            return true;
        }
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        // With a slop of 24: dx 30 and dy 10 starts a swipe, but dx 30 and dy 40 is left to the
        // list for scrolling.
        if (mTouchView != null && mTouchView.menuWidth > 0
                && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
            mSwiping = true;
            // The list drops its press and long-press for this gesture.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            // Calls ListView's handler directly rather than this class's override, so the swipe
            // state is untouched.
            super.onTouchEvent(cancel);
            cancel.recycle();
            // Stops parent views from taking over the gesture while the row slides.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return mSwiping;
    }

    private SwipeMenuLayout rowAt(MotionEvent ev) {
        int position = pointToPosition((int) ev.getX(), (int) ev.getY());
        if (position == INVALID_POSITION) {
            return null;
        }
        // Child indexes count from the first visible position, while pointToPosition returns list
        // positions.
        View child = getChildAt(position - getFirstVisiblePosition());
        // Header and footer views are not SwipeMenuLayout, so touching them yields null.
        return child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
    }

    /** Wraps each row of the app's adapter with its swipe menu. */
    private class SwipeMenuAdapter implements WrapperListAdapter {

        private final ListAdapter mAdapter;

        SwipeMenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeMenuLayout layout;
            if (convertView instanceof SwipeMenuLayout) {
                layout = (SwipeMenuLayout) convertView;
                // A recycled row may have been left open, so it is reset to closed. Its menu is
                // kept; because view types are forwarded, it was recycled from a row of the same
                // type.
                layout.content.setTranslationX(0);
                View content = mAdapter.getView(position, layout.content, parent);
                // The app's adapter may return a new view instead of reusing the old one.
                if (content != layout.content) {
                    layout.setContent(content);
                }
            } else {
                // The menu is built once per new row, from the row's view type.
                SwipeMenu menu = new SwipeMenu(mAdapter.getItemViewType(position));
                if (mMenuCreator != null) {
                    mMenuCreator.create(menu);
                }
                layout = new SwipeMenuLayout(SwipeMenuListView.this,
                        mAdapter.getView(position, null, parent), menu, mDirection);
            }
            // Rewritten on every bind, because recycled rows change position.
            layout.position = position;
            return layout;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers go to the wrapped adapter, so its data changes refresh the list directly.
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
