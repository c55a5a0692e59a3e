/*
 * Shows WeLikeUser rows with a Glide-loaded avatar, or the default drawable when there is no
 * avatar path. Each row also shows a capitalised full name and an info line that is hidden when
 * empty. setData replaces the whole list.
 */
package com.quametro.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quametro.R;
import com.quametro.connect.WeLikeUser;
import com.quametro.util.StringUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class FriendsListAdapter extends ArrayAdapter<WeLikeUser> {

    public int defaultBitmapResourceId = R.drawable.empty_avatar;
    public LayoutInflater mInflater;

    public FriendsListAdapter(Context context) {
        super(context, 0);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        WeLikeUser item = this.getItem(position);

        // No view holder is kept, so the three findViewById calls repeat on every bind.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_myfriends, null);
        }
        CircleImageView image = (CircleImageView) convertView.findViewById(R.id.image_item_friends);
        TextView title = (TextView) convertView.findViewById(R.id.text_item_friends);
        TextView message = (TextView) convertView.findViewById(R.id.text_item_info);

        if (TextUtils.isEmpty(item.userAvatarPath)) {
            try {
                // Clearing the pending Glide request first stops a late load from the view's
                // previous item from replacing the default image. Any RuntimeException from Glide
                // is swallowed.
                Glide.with(getContext()).clear(image);
            } catch (RuntimeException e) {
            }
            image.setImageResource(defaultBitmapResourceId);
        } else {
            // Decodes to a fixed 96 by 96 size with centre crop, and shows the default drawable
            // while loading.
            RequestOptions options = new RequestOptions()
                    .placeholder(defaultBitmapResourceId)
                    .skipMemoryCache(false)
                    .override(96, 96)
                    .centerCrop()
                    .dontAnimate();
            try {
                Glide.with(getContext())
                        .load(item.userAvatarPath)
                        .apply(options)
                        .into(image);
            } catch (RuntimeException e) {
            }

        }

        title.setText(StringUtils.firstCapitalName(item.userFullName));
        // A null or "" info hides the line. The else branch sets VISIBLE again because a recycled
        // view may still be GONE.
        if (item.userInfo == null || item.userInfo.equals("")) {
            message.setVisibility(View.GONE);
        } else {
            message.setText(item.userInfo);
            message.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Under ArrayAdapter's default notifyOnChange, clear() already notifies, so a null list still
     * refreshes to empty.
     */
    public void setData(ArrayList<WeLikeUser> data) {
        clear();
        if (data != null) {
            addAll(data);
            notifyDataSetChanged();
        }
    }

}
