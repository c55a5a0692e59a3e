package com.quametro.ui.widget.swipemenulistview;

import android.content.Context;
import android.database.Cursor;

import androidx.cursoradapter.widget.CursorAdapter;

/**
 * Base of the cursor adapters shown in a SwipeMenuListView; each row's view type picks its menu.
 */
public abstract class BaseSwipListAdapter extends CursorAdapter {

    public BaseSwipListAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }
}
