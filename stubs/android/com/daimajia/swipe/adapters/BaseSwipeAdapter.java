// Stand-in for AndroidSwipeLayout (com.daimajia.swipe; not served): a small working swipe row whose surface (last child) slides to reveal the bottom view (first child).
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.util.Attributes;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** Rows are made once by generateView and filled by fillValues; in Single mode opening a row closes the others. */
public abstract class BaseSwipeAdapter extends BaseAdapter {
    private final Set<SwipeLayout> layouts = Collections.newSetFromMap(new WeakHashMap<SwipeLayout, Boolean>());
    private Attributes.Mode mode = Attributes.Mode.Single;

    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    public void setMode(Attributes.Mode mode) { this.mode = mode; }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = generateView(position, parent);
            SwipeLayout swipeLayout = v.findViewById(getSwipeLayoutResourceId(position));
            if (swipeLayout != null) {
                layouts.add(swipeLayout);
                swipeLayout.addSwipeListener(opened -> {
                    if (mode == Attributes.Mode.Single)
                        for (SwipeLayout other : layouts) if (other != opened) other.close(true);
                });
            }
        } else {
            SwipeLayout swipeLayout = v.findViewById(getSwipeLayoutResourceId(position));
            if (swipeLayout != null) swipeLayout.close(false);
        }
        fillValues(position, v);
        return v;
    }
}
