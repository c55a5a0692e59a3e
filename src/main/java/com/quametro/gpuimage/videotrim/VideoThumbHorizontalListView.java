/*
 * Shows an adapter's item views side by side in one horizontal LinearLayout inside a scroll view.
 * A DataSetObserver registered on the adapter rebuilds the whole row on every change or
 * invalidation, so setAdapter has to run before any fill, because fill reads the adapter field
 * directly.
 */
package com.quametro.gpuimage.videotrim;

import android.content.Context;
import android.database.DataSetObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A horizontal row of the adapter's views (the video's thumbnails), rebuilt whenever the
 * adapter's data changes; it scrolls when the row is wider than the view.
 */
public class VideoThumbHorizontalListView extends HorizontalScrollView {

    private final LinearLayout row;
    private ListAdapter adapter;
    /**
     * Both callbacks drop every child view and create them again, so no view is ever recycled
     * between rebuilds.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }

        @Override
        public void onInvalidated() {
            fill();
        }
    };

    public VideoThumbHorizontalListView(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row);
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        fill();
    }

    private void fill() {
        row.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as convertView means the adapter has to build a fresh view for each
            // item.
            row.addView(adapter.getView(i, null, row));
        }
    }
}
