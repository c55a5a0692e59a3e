/*
 * List row view that shows a user's avatar, capitalised name and optional status line, and opens
 * PersonActivity for that user when tapped. setUser looks the children up by id, so it must run
 * after the layout is inflated, and taps do nothing until it has run.
 */
package com.quametro.ui.views;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.quametro.R;
import com.quametro.connect.WeLikeUser;
import com.quametro.ui.PersonActivity;
import com.quametro.util.StringUtils;

/**
 * Root view of list_item_user: a user's avatar, name and status line. A tap opens the user's
 * profile.
 */
public class UserListItem extends LinearLayout implements View.OnClickListener {

    private WeLikeUser mUser;

    public UserListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    /** Shows the user, replacing everything an earlier user of a recycled row set. */
    public void setUser(WeLikeUser user) {
        mUser = user;
        ImageView avatar = findViewById(R.id.image_item_friends);
        TextView name = findViewById(R.id.text_item_friends);
        TextView info = findViewById(R.id.text_item_info);

        // The server sends the literal "null" for a user without an avatar.
        if (TextUtils.isEmpty(user.userAvatarPath) || user.userAvatarPath.equals("null")) {
            // Clearing cancels any load still pending for the row's previous user, so that load
            // cannot later replace the empty avatar.
            Glide.with(getContext()).clear(avatar);
            avatar.setImageResource(R.drawable.empty_avatar);
        } else {
            Glide.with(getContext())
                    .load(user.userAvatarPath)
                    .apply(new RequestOptions().placeholder(R.drawable.empty_avatar).centerCrop().dontAnimate())
                    .into(avatar);
        }

        name.setText(StringUtils.firstCapitalName(user.userFullName));
        if (TextUtils.isEmpty(user.userInfo)) {
            // The text is cleared as well as hidden, so no earlier user's status is left behind
            // when the row is reused.
            info.setText(null);
            info.setVisibility(GONE);
        } else {
            info.setText(user.userInfo);
            info.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // A row tapped before setUser has bound a user opens nothing.
        if (mUser == null) {
            return;
        }
        Intent intent = new Intent(getContext(), PersonActivity.class);
        // The profile screen receives both the id and the whole user object; putExtra accepts the
        // object only because WeLikeUser is Serializable or Parcelable.
        intent.putExtra("userID", mUser.userID);
        intent.putExtra("user", mUser);
        getContext().startActivity(intent);
    }
}
