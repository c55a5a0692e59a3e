/*
 * A FrameLayout holding two children: a horizontal strip of menu buttons pinned to one side, then
 * the content view added on top of it. Swiping only changes the content's translationX, which
 * isOpen, settle and close read or animate. The list calls swipe during a drag with the
 * translation captured at touch down, then calls settle on release. The adapter rewrites position
 * on every bind, so a button click reports the row currently shown.
 */
package com.quametro.ui.widget.swipemenulistview;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of a SwipeMenuListView: the adapter's view over its menu buttons. Swiping moves the
 * content aside and uncovers the menu.
 */
class SwipeMenuLayout extends FrameLayout {

    View content;
    final SwipeMenu menu;
    /**
     * DIRECTION_LEFT (1) or DIRECTION_RIGHT (-1). It is fixed for the life of this row.
     */
    final int direction;
    /**
     * Sum of the item widths. It is 0 for an empty menu, and the list never starts a swipe on such
     * a row.
     */
    final int menuWidth;
    int position;

    SwipeMenuLayout(final SwipeMenuListView list, View content, SwipeMenu menu, int direction) {
        super(list.getContext());
        this.menu = menu;
        this.direction = direction;
        // Rows of a list must carry AbsListView layout params.
        setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout menuView = new LinearLayout(getContext());
        menuView.setOrientation(LinearLayout.HORIZONTAL);
        int width = 0;
        for (int i = 0; i < menu.items.size(); i++) {
            SwipeMenuItem item = menu.items.get(i);
            TextView button = new TextView(getContext());
            button.setGravity(Gravity.CENTER);
            button.setBackground(item.background);
            button.setText(item.title);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.titleSize);
            button.setTextColor(item.titleColor);
            final int index = i;
            button.setOnClickListener(v -> {
                if (list.mOnMenuItemClickListener == null
                        || !list.mOnMenuItemClickListener.onMenuItemClick(position, SwipeMenuLayout.this.menu, index)) {
                    close();
                }
            });
            menuView.addView(button, new LinearLayout.LayoutParams(item.width, ViewGroup.LayoutParams.MATCH_PARENT));
            width += item.width;
        }
        menuWidth = width;
        // For a left swipe the menu sits at the end, which is the side the moving content
        // uncovers.
        addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                direction == SwipeMenuListView.DIRECTION_LEFT ? Gravity.END : Gravity.START));
        // Added after the menu, so the content draws above it and hides it while its translation
        // is 0.
        setContent(content);
    }

    void setContent(View view) {
        if (content != null) {
            // Only the old content is removed; the menu strip stays in place.
            removeView(content);
        }
        content = view;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    boolean isOpen() {
        // Reads the current translation, so it stays true during a close animation until the
        // content reaches 0.
        return content.getTranslationX() != 0;
    }

    /** Moves the content by dx from where the swipe started, within the menu's width. */
    void swipe(float startTranslation, float dx) {
        float t = startTranslation + dx;
        if (direction == SwipeMenuListView.DIRECTION_LEFT) {
            // Example with menuWidth 200: starting at -200 with dx 50 gives -150, and dx -80 would
            // give -280, which clamps to -200.
            t = Math.max(-menuWidth, Math.min(0, t));
        } else {
            t = Math.min(menuWidth, Math.max(0, t));
        }
        content.setTranslationX(t);
    }

    /** Opens the menu fully when more than half of it shows, else closes it. */
    void settle() {
        // Example with menuWidth 200: at -120 the row snaps open to -200, while at -100 it closes.
        if (Math.abs(content.getTranslationX()) > menuWidth / 2f) {
            content.animate().translationX(direction == SwipeMenuListView.DIRECTION_LEFT ? -menuWidth : menuWidth);
        } else {
            close();
        }
    }

    void close() {
        content.animate().translationX(0);
    }
}
