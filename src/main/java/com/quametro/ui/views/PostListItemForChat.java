/*
 * Binds one post to a chat list row, showing the author's avatar, the post image and the author's
 * user ID. setPost stores the post and calls reloadView, which looks up the child views by ID and
 * loads both images with Glide.
 */
package com.quametro.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quametro.R;
import com.quametro.connect.Post;
import com.quametro.util.StringUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

// Post-list in chat
public class PostListItemForChat extends RelativeLayout {

    public ImageView mAvatarImageView;
    public ImageView mPostImageView;
    public TextView mNameTextView;

    public Post mPost;

    public PostListItemForChat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void initView() {
        mAvatarImageView = (ImageView) findViewById(R.id.imageViewUserImage);
        mPostImageView = (ImageView) findViewById(R.id.imageViewPostImage);
        mNameTextView = (TextView) findViewById(R.id.textViewUsername);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Looks the children up again on each call, so it works only once the row's children have been
     * inflated; mPost and its postUser must be non-null.
     */
    public final void reloadView() {
        initView();

        // The default avatar is set first, so a reused row does not keep the previous avatar when
        // the new URL is empty or still loading.
        mAvatarImageView.setImageResource(R.drawable.empty_avatar);
        String avatarUrl = mPost.postUser.userAvatarPath;
        if (StringUtils.isNotEmpty(avatarUrl)) {
            if (!avatarUrl.contains("http://") && !avatarUrl.contains("https://")) {
                avatarUrl = "https://" + avatarUrl;
            }
            int imageDimension = 60;
            // The avatar is decoded at 60 by 60 pixels and center-cropped, with the default avatar
            // shown until it loads.
            RequestOptions requestOptions = new RequestOptions().placeholder(R.drawable.empty_avatar).skipMemoryCache(false).override(imageDimension, imageDimension).dontAnimate().centerCrop();
            try {
                Glide.with(getContext()).load(avatarUrl).apply(requestOptions).into(mAvatarImageView);
            } catch (RuntimeException e) {
            }
        }

        RequestOptions requestOptions = new RequestOptions().skipMemoryCache(false).dontAnimate().dontTransform();
        try {
            Glide.with(getContext()).load(mPost.postImagePath).apply(requestOptions).into(mPostImageView);
        } catch (RuntimeException e) {
        }

        mNameTextView.setText(mPost.postUser.userID);
    }

    public void setPost(Post post) {
        mPost = post;

        reloadView();
    }
}
