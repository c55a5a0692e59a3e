/*
 * Lets the user pick an interface color scheme from a grid of ColorManager entries and previews
 * the choice live. selected starts at the stored color index. Tapping a cell updates selected,
 * recolors the action bar, root view and status bar, and redraws the grid so the check mark moves.
 * The choice is written back to ColorManager and saved only when the user leaves through up or
 * back.
 */
package com.quametro.ui;

import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.manager.ColorManager;
import com.quametro.manager.YabbManager;

public class SelectColorActivity extends CommonActionBarActivity {

    public androidx.appcompat.app.ActionBar actionBar;
    public GridView gridView;
    public ColorItemAdapter adapter;

    /**
     * Shows one cell per ColorManager color index, each previewing that entry's background and
     * toolbar colors. Observers are not kept, so a new selection is drawn by rebuilding the
     * grid's visible cells.
     */
    public class ColorItemAdapter implements ListAdapter {

        public LayoutInflater inflater;
        public AbsListView listView;

        /**
         * The inflater comes from the grid passed in, and that grid is also used as the parent
         * when cells are inflated.
         */
        public ColorItemAdapter(AbsListView listView) {
            inflater = LayoutInflater.from(listView.getContext());
            this.listView = listView;
            listView.getContext().getResources();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public int getCount() {
            // One cell per entry that ColorManager reports. getItem returns null, so each cell is
            // drawn from its position alone.
            return ColorManager.getInstance().getColorCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell arrives as convertView and is reused; a new one is inflated only
            // when none is given.
            ConstraintLayout view = (ConstraintLayout) convertView;
            if (view == null)
                view = (ConstraintLayout) inflater.inflate(R.layout.item_color, listView, false);

            // The listener is set again on every bind because a recycled cell may now show a
            // different position.
            view.setOnClickListener(v -> {
                selected = position;
                actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getToolbarColor(selected)));
                mRootView.setBackgroundColor(ColorManager.getInstance().getBackgroundColor(selected));
                getWindow().setStatusBarColor(ColorManager.getInstance().getToolbarColor(selected));
                // Rebuilding the visible cells redraws the selection marks
                gridView.invalidateViews();
            });

            ImageView selectedMark = view.findViewById(R.id.selected_mark);
            // Example: with selected at 2, only the cell at position 2 shows the mark and every
            // other cell hides it.
            if (position == selected) {
                selectedMark.setVisibility(View.VISIBLE);
            } else {
                selectedMark.setVisibility(View.GONE);
            }

            view.findViewById(R.id.item_bg).setBackgroundColor(ColorManager.getInstance().getBackgroundColor(position));
            view.findViewById(R.id.item_toolbar).setBackgroundColor(ColorManager.getInstance().getToolbarColor(position));

            return view;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }
    }
    /**
     * Color index currently being previewed, loaded from ColorManager in onCreate and changed by
     * taps.
     */
    public int selected = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_color);

        gridView = findViewById(R.id.grid_color);
        adapter = this.new ColorItemAdapter(gridView);
        gridView.setAdapter(adapter);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_custom);
            View v = actionBar.getCustomView();
            TextView txtTitle = v.findViewById(R.id.txtTitle);
            txtTitle.setText(getString(R.string.string_interface_color).toUpperCase());
            View view = v.findViewById(R.id.span);
            view.setVisibility(View.VISIBLE);
        }

        // Set after the adapter is attached but before the grid's first layout, so the first
        // drawing already marks the stored index.
        selected = ColorManager.getInstance().getColorIndex();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up stores and saves the previewed index before closing.
            ColorManager.getInstance().setColorIndex(selected);
            ColorManager.getInstance().save(this);
            finish();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        FirebaseAnalytics mFirebaseAnalytics = YabbManager.getTracker();
        if (mFirebaseAnalytics != null)
            mFirebaseAnalytics.setCurrentScreen (this, "Select Color Screen", null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back saves too. super.onBackPressed only starts finishing the activity, so these lines
        // still run.
        ColorManager.getInstance().setColorIndex(selected);
        ColorManager.getInstance().save(this);
    }

    @Override
    public void onStop() {
        // Nothing is saved here; only up and back store the choice.
        super.onStop();
    }
}
