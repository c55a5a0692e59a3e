package com.quametro.ui.widget.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons shown when a row of a SwipeMenuListView is swiped open.
 */
public class SwipeMenu {

    final List<SwipeMenuItem> items = new ArrayList<>();
    private final int viewType;

    SwipeMenu(int viewType) {
        this.viewType = viewType;
    }

    /** The adapter's view type of the row this menu belongs to. */
    public int getViewType() {
        return viewType;
    }

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }
}
