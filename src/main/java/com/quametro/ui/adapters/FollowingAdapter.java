/*
 * Shows WeLikeUser entries in list_item_user rows, inflating a UserListItem only when no recycled
 * view is offered and otherwise just setting the new user on the old one.
 */
package com.quametro.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.quametro.R;
import com.quametro.connect.WeLikeUser;
import com.quametro.ui.views.UserListItem;

public class FollowingAdapter extends ArrayAdapter<WeLikeUser> {

    public final LayoutInflater mInflater;

    public FollowingAdapter(Context context) {
        super(context, R.layout.list_item_user);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WeLikeUser user = getItem(position);
        UserListItem view;

        if (convertView == null) {
            // The cast requires list_item_user's root to be a UserListItem; passing parent with
            // attachToRoot false keeps the row's XML layout parameters without attaching it.
            view = (UserListItem) mInflater.inflate(R.layout.list_item_user, parent, false);
        } else {
            view = (UserListItem) convertView;
        }

        view.setUser(user);

        return view;
    }

}
