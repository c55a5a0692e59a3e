/*
 * Shows Like items, each row as a UserListItem bound to the like's likeUser. setData replaces the
 * whole list.
 */
package com.quametro.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.quametro.R;
import com.quametro.connect.Like;
import com.quametro.connect.WeLikeUser;
import com.quametro.ui.views.UserListItem;

import java.util.List;

public class LikesAdapter extends ArrayAdapter<Like> {
    public final LayoutInflater mInflater;

    public LikesAdapter(Context context) {
        super(context, R.layout.list_item_user);

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null likeUser is passed straight to setUser.
        final WeLikeUser user = this.getItem(position).likeUser;

        UserListItem item;
        if (convertView == null) {
            // Inflated against the parent without attaching, so the root's layout params apply.
            // The cast requires list_item_user's root to be a UserListItem.
            item = (UserListItem) mInflater.inflate(R.layout.list_item_user, parent, false);
        } else {
            // Recycled views are used as they are; setUser rebinds them to the new user.
            item = (UserListItem) convertView;
        }

        item.setUser(user);

        return item;
    }

    public void setData(List<Like> data) {
        clear();

        // With null data the adapter stays empty after clear().
        if (null != data) {
            addAll(data);
            notifyDataSetChanged();
        }
    }
}
