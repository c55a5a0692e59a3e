package com.quametro.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Base adapter that interleaves section header rows with the rows of a Cursor. mSections maps each
 * header's list position to its section object, so list positions are cursor rows plus headers, in
 * ascending key order.
 */
public abstract class SectionCursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    public Context mContext;
    public RecyclerView mRecyclerView;

    public Cursor mCursor;
    public boolean mDataValid;
    public SortedMap<Integer, Object> mSections = new TreeMap<Integer, Object>();
    public ArrayList<Integer> mSectionList = new ArrayList<Integer>();
    public DataSetObserver mDataSetObserver;
    public LoadMoreListener mLoadMoreListener;
    public boolean mShowingAll;

    public interface LoadMoreListener {
        public void onLoadMore();
    }

    public void setShowingAll(boolean showingAll) {
        this.mShowingAll = showingAll;
    }

    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    /**
     * Reports taps and long presses on the child under the touch point to a ClickListener.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        public ClickListener clicklistener;
        public GestureDetector gestureDetector;

        public RecyclerTouchListener(Context context, final RecyclerView recycleView,
                final ClickListener clicklistener) {

            this.clicklistener = clicklistener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = recycleView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clicklistener != null) {
                        clicklistener.onLongClick(child, recycleView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && clicklistener != null && gestureDetector.onTouchEvent(e)) {
                clicklistener.onClick(child, rv.getChildAdapterPosition(child));
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    /**
     * Keeps mDataValid and the section map in step with the cursor's own change notifications.
     */
    public class NotifyingDataSetObserver extends DataSetObserver {
        private NotifyingDataSetObserver() {
        }

        @Override
        public void onChanged() {
            super.onChanged();
            mDataValid = true;
            if (hasOpenCursor()) {
                buildSections();
                mSectionList.clear();
            }
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            // With mDataValid false, getItemCount reports 0 until the data is valid again.
            mDataValid = false;
            if (hasOpenCursor()) {
                buildSections();
                mSectionList.clear();
            }
            notifyDataSetChanged();
        }
    }

    /**
     * The RecyclerView must already have a GridLayoutManager set, because the constructor casts it
     * and registers a span lookup on it.
     */
    public SectionCursorRecyclerViewAdapter(Context context, RecyclerView recyclerView, Cursor c, LoadMoreListener listener) {
        mContext = context;
        mRecyclerView = recyclerView;
        mCursor = c;
        mDataValid = c != null;
        if (mDataValid) {
            mCursor.getColumnIndex("_id");
        }
        mDataSetObserver = new NotifyingDataSetObserver();
        mLoadMoreListener = listener;
        if (mCursor != null) {
            mCursor.registerDataSetObserver(mDataSetObserver);
        }
        buildSections();

        // Make sure the header spans the entire grid.
        final GridLayoutManager layoutManager =
                (GridLayoutManager) mRecyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return isSection(position) ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    /**
     * Rebuilds mSections from the current cursor. A null or closed cursor leaves the old map in
     * place, and a null result becomes an empty map so lookups never see null.
     */
    public final void buildSections() {
        if (hasOpenCursor()) {
            Cursor cursor = getCursor();
            // Rewinds to before the first row so the moveToNext loop in buildSections(Cursor)
            // starts at row 0.
            cursor.moveToPosition(-1);
            mSections = buildSections(cursor);
            if (mSections == null) {
                mSections = new TreeMap<Integer, Object>();
            }
        }
    }

    /**
     * The old cursor is closed here, so callers must not use it afterwards. swapCursor returns
     * null for the same cursor, so that one is not closed.
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }

        // We are only creating the list with the sections as the projection
        // not the actual data in the Cursor.
        buildSections();
    }

    public Context getContext() {
        return mContext;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * Converts from the positionInList parameter (aka the position in the list
     * with the sections) to the cursor position.
     *
     * @param positionInList type Integer (position in list)
     * @return int cursor position, or -99 if the position is a section
     */
    public int getCursorPositionWithoutSections(int positionInList) {

        if (mSections.size() == 0) {
            return positionInList; // The list contains all items (no sections).
        } else if (isSection(positionInList)) {
            return -99;
        }

        int indexWithinSections = getIndexWithinSections(positionInList);

        // If this is a list item preceding the first section...
        if (isListPositionBeforeFirstSection(positionInList, indexWithinSections)) {
            return positionInList;
        }

        return positionInList - (indexWithinSections + 1);
    }

    /**
     * Returns the index of the section the given list position belongs to. This
     * is used by {@link getCursorPositionWithoutSections()} to calculate the
     * cursor position from a list position.
     *
     * @param positionInList position in the list of items
     * @return int index of the section at or above the position in list
     */
    public int getIndexWithinSections(int positionInList) {
        int indexWithinSections = 0;
        boolean isSection = false;
        SortedMap<Integer, Object> tmpMap = mSections;
        for (Integer sectionPosition : tmpMap.keySet()) {
            if (positionInList > sectionPosition) {
                indexWithinSections++;
            } else if (positionInList == sectionPosition) {
                isSection = true;
                break;
            } else {
                break;
            }
        }

        // For an item position, step back to the section it belongs to.
        if (!isSection) {
            indexWithinSections--;
            // Clamped so an item before the first header still reports section 0.
            indexWithinSections = Math.max(indexWithinSections, 0);
        }
        return indexWithinSections;
    }

    /**
     * For an item, returns the shared cursor moved to that row. Read it before anything else moves
     * the cursor.
     */
    public Object getItem(int position) {
        if (isSection(position)) {
            return mSections.get(position);
        } else {
            int cursorPosition = getCursorPositionWithoutSections(position);
            if (!mCursor.moveToPosition(cursorPosition)) {
                throw new IllegalStateException("couldn't move cursor to position " + cursorPosition);
            }

            return mCursor;
        }
    }

    @Override
    public int getItemCount() {
        if (mDataValid && hasOpenCursor()) {
            // Each header adds one row on top of the cursor rows.
            int count = mCursor.getCount() + mSections.size();
            return count;
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // 0 marks a header and 1 marks a cursor row. onCreateViewHolder uses the same values.
        return isSection(position) ? 0 : 1;
    }

    /**
     * Calling this has a side effect: a null or closed cursor is dropped through swapCursor(null),
     * which clears mDataValid and notifies observers.
     */
    public boolean hasOpenCursor() {
        Cursor cursor = getCursor();
        if (cursor != null && !cursor.isClosed()) {
            return true;
        } else {
            swapCursor(null);
            return false;
        }
    }

    /**
     * Returns true if the listPosition parameter is before the first section.
     * Returns false otherwise.
     *
     * @param listPosition The position in the list.
     * @param indexOfSection The index of the section at listPosition.
     * @return boolean True if the position is before the first section.
     */
    public boolean isListPositionBeforeFirstSection(int listPosition, int indexOfSection) {
        boolean hasSections = mSections != null && mSections.size() > 0;

        return indexOfSection == 0
                && hasSections
                && listPosition < mSections.firstKey();
    }

    /**
     * Return true if the current position in the list is a position that should
     * be a section item.
     *
     * Uses {@link mSections} to see if there is a section item at position
     * param.
     *
     * @param positionInList position in the entire list
     * @return boolean true if this position is a position for a section item.
     */
    public boolean isSection(int positionInList) {
        return mSections.containsKey(positionInList);
    }

    public abstract void onBindSectionViewHolder(VH holder, Object section);

    public abstract void onBindItemViewHolder(VH holder, Cursor cursor, int cursorPosition);

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(final VH holder, int position) {
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }

        if (isSection(position)) {
            onBindSectionViewHolder(holder, mSections.get(position));
        } else {
            int cursorPosition = getCursorPositionWithoutSections(position);
            if (!mCursor.moveToPosition(cursorPosition)) {
                throw new IllegalStateException("couldn't move cursor to position " + cursorPosition);
            }

            onBindItemViewHolder(holder, mCursor, position);
        }


        // Binding the last position asks the listener for more data unless setShowingAll(true) was
        // called.
        if (position == getItemCount() - 1 && mLoadMoreListener != null && !mShowingAll) {
            mLoadMoreListener.onLoadMore();
        }
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return onCreateSectionViewHolder(parent, viewType);
        } else {
            return onCreateItemViewHolder(parent, viewType);
        }
    }

    public abstract VH onCreateSectionViewHolder(ViewGroup parent, int viewType);

    public abstract VH onCreateItemViewHolder(ViewGroup parent, int viewType);

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(true);
    }

    /**
     * Returns null when the cursor is unchanged, so nothing gets closed or re-registered. A
     * non-null cursor must have an "_id" column, or getColumnIndexOrThrow throws.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == mCursor) {
            return null;
        }

        Cursor oldCursor = mCursor;
        if (oldCursor != null) {
            if (mDataSetObserver != null) {
                oldCursor.unregisterDataSetObserver(mDataSetObserver);
            }
        }

        mCursor = newCursor;

        if (newCursor != null) {
            if (mDataSetObserver != null) {
                newCursor.registerDataSetObserver(mDataSetObserver);
            }

            newCursor.getColumnIndexOrThrow("_id");
            mDataValid = true;
            // notify the observers about the new cursor
            notifyDataSetChanged();
        } else {
            mDataValid = false;
            // notify the observers about the lack of a data set
            notifyDataSetChanged();
        }

        return oldCursor;
    }

    /**
     * Each new section value gets a key equal to its row index plus the headers already placed.
     * Example: sections A, A, B give keys 0 (A) and 3 (B).
     */
    public SortedMap<Integer, Object> buildSections(Cursor cursor) {
        SortedMap<Integer, Object> result = new TreeMap<>();

        int cursorPosition = 0;
        while (cursor != null && cursor.moveToNext()) {
            Object sectionFromCursor = getSectionFromCursor(cursor);

            // Don't allow getSectionFromCursor to change the position of the
            // cursor.
            if (cursor.getPosition() != cursorPosition) {
                throw new IllegalStateException("Do no move the cursor's position " + "in getSectionFromCursor.");
            }

            // Don't add two or more of the same sections.
            if (!result.containsValue(sectionFromCursor)) {
                int key = cursorPosition + result.size();
                result.put(key, sectionFromCursor);
            }

            cursorPosition++;
        }

        return result;
    }

    /**
     * Returns an object used to construct the sections in the list. The object
     * is retrieved from the cursor, which is set to the position of the current
     * item. Do not move the cursor.
     *
     * @param cursor The cursor to get the section from.
     * @return Object
     */
    public abstract Object getSectionFromCursor(Cursor cursor);

}
