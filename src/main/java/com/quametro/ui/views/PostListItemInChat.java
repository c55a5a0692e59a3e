/*
 * Displays one post inside a chat list and handles the reader's actions on it. setPost stores the
 * Post and calls reloadView, which fills in the author, like and comment counts, the text and
 * either the media image or the web-link preview. Clicks on the like, likes, comment, avatar or
 * username views go through onClick, which starts a PostClickTask. That task sends the like or
 * unlike request off the UI thread, then updates the shared m_post state and labels on the UI
 * thread, or opens the author's profile. Clicks on the media or link preview go to showDetailView,
 * which chooses an activity from postRefType.
 */
package com.quametro.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quametro.R;
import com.quametro.connect.Connect;
import com.quametro.connect.Post;
import com.quametro.connect.WeLikeUser;
import com.quametro.providers.ChatProviderManager;
import com.quametro.ui.CommentsActivity;
import com.quametro.ui.FullScreenActivity;
import com.quametro.ui.LikesActivity;
import com.quametro.ui.MyProfileActivity;
import com.quametro.ui.PersonActivity;
import com.quametro.ui.VideoPlayerActivity;
import com.quametro.ui.WebViewActivity;
import com.quametro.util.StringUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class PostListItemInChat extends RelativeLayout implements View.OnClickListener {
    /**
     * Set only through setPost and read by reloadView, onClick, showDetailView, showUser and
     * PostClickTask, so it must be set before the view can be clicked. PostClickTask.onPostExecute
     * changes its likedThisPost and postLikesCount in place.
     */
    public Post              m_post;

    public Button            m_btnLike;
    public Button            m_btnLikes;
    public Button            m_btnComment;
    public TextView          m_txtViewPost;
    public CircleImageView   m_imageViewUser;
    public TextView		  m_txtViewWebTitle;
    public TextView		  m_txtViewWebDomain;

    public Context           m_context;
    /**
     * Assigned in onFinishInflate, so reloadView and the like request both depend on inflation
     * having finished first.
     */
    public Connect   m_sharedConnect;

    public PostListItemInChat(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.m_context = context;
    }

    /**
     * Every click starts a PostClickTask, not just like clicks. For the likes and comment buttons
     * the task does nothing more; for the avatar and username it ends by calling showUser.
     */
    public void onClick(View v) {
        if (v == m_btnLike) {
            // Stays disabled until PostClickTask.onPostExecute re-enables it, so a second like
            // request cannot start while the first is still pending.
            m_btnLike.setEnabled(false);
            ((Activity) m_context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (m_post.likedThisPost) {
                            m_btnLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_like, 0, 0, 0);
                        } else {
                            m_btnLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_liked, 0, 0, 0);
                        }
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        if (v == m_btnLikes) {
        	// Only the post ID is passed here, while the comments screen below receives the whole
        	// Post as an extra.
        	Intent intent = new Intent(getContext(), LikesActivity.class);
        	intent.putExtra("postID", m_post.postID);
        	getContext().startActivity(intent);
        } else if (v == m_btnComment) {
        	Intent intent = new Intent(getContext(), CommentsActivity.class);
        	intent.putExtra("com.quametro.connect.Post", m_post);
        	getContext().startActivity(intent);
        }

        // PostClickTask compares this view against the buttons to decide whether to like or unlike,
        // or to open the user.
        PostClickTask postTask = new PostClickTask(this, v);
        postTask.execute();
    }

    /**
     * Result for the like button is the server call's outcome. For likes and comment it is true,
     * and for any other view (the avatar or username) it is false. onPostExecute ignores the
     * result for views other than the like button.
     */
    public static class PostClickTask extends AsyncTask<Void, Void, Boolean> {
        public WeakReference<PostListItemInChat> activityReference;
        public View button;

        // only retain a weak reference to the view
        public PostClickTask(PostListItemInChat context, View button) {
            activityReference = new WeakReference<PostListItemInChat>(context);
            this.button = button;
        }

        // doInBackground methods runs on a worker thread
        @Override
        public Boolean doInBackground(Void... objs) {
            PostListItemInChat postListItemInChat = activityReference.get();
            if (postListItemInChat == null) {
                return false;
            }
            // likedThisPost still holds its value from before the click, so an unliked post sends
            // likePost and a liked one sends unlikePost.
            if (button == postListItemInChat.m_btnLike) {
                if (!postListItemInChat.m_post.likedThisPost) {
                    return postListItemInChat.m_sharedConnect.likePost(postListItemInChat.m_post.postID);
                } else {
                    return postListItemInChat.m_sharedConnect.unlikePost(postListItemInChat.m_post.postID);
                }
            } else {
                return button == postListItemInChat.m_btnLikes ||
                        button == postListItemInChat.m_btnComment;
            }
        }

        // onPostExecute runs on the UI thread
        @Override
        public void onPostExecute(Boolean result) {
            PostListItemInChat postListItemInChat = activityReference.get();
            if (postListItemInChat == null) {
                return;
            }
            if (button == postListItemInChat.m_btnLike) {
                postListItemInChat.m_btnLike.setEnabled(true);
                // On success the state and count flip together. For example, a liked post with 5
                // likes becomes unliked with 4, and an unliked post with 5 becomes liked with 6.
                if (result) {
                    if (postListItemInChat.m_post.likedThisPost) {
                        postListItemInChat.m_btnLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_like, 0, 0, 0);
                        postListItemInChat.m_post.likedThisPost = false;
                        postListItemInChat.m_post.postLikesCount--;
                    } else {
                        postListItemInChat.m_btnLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_liked, 0, 0, 0);
                        postListItemInChat.m_post.likedThisPost = true;
                        postListItemInChat.m_post.postLikesCount++;
                    }
                } else {
                    // On failure likedThisPost is unchanged, so the drawable is set back to match
                    // it, undoing the flip made in onClick.
                    if (postListItemInChat.m_post.likedThisPost) {
                        postListItemInChat.m_btnLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_liked, 0, 0, 0);
                    } else {
                        postListItemInChat.m_btnLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_like, 0, 0, 0);
                    }
                }
                // Counts below 2 take the singular label and 2 or more the plural. So 0 and 1 read
                // as "like" and 2 as "likes", the same rule reloadView uses.
                int likeLabel = postListItemInChat.m_post.postLikesCount < 2 ? R.string.string_like : R.string.string_likes;
                postListItemInChat.m_btnLikes.setText(String.format(Locale.getDefault(), "%d %s", postListItemInChat.m_post.postLikesCount, postListItemInChat.getResources().getString(likeLabel)));
            } else if (button != postListItemInChat.m_btnLikes && button != postListItemInChat.m_btnComment) {
                // Runs whether or not the background step returned true, so a click on the avatar
                // or username always ends in showUser.
                postListItemInChat.showUser();
            }
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Must happen before reloadView, which compares the post's author against this instance's
        // current user.
        m_sharedConnect = Connect.getInstance(getContext());

        m_btnLike = findViewById(R.id.buttonLike);
        m_btnLike.setOnClickListener(this);
        m_btnLikes = findViewById(R.id.buttonLikes);
        m_btnLikes.setOnClickListener(this);
        m_btnComment = findViewById(R.id.buttonComment);
        m_btnComment.setOnClickListener(this);

        // These three views are null-checked because the inflated layout may not contain them. The
        // avatar, username and buttons are used without a check.
        m_txtViewWebTitle = findViewById(R.id.tetview_postdesc);
        if(m_txtViewWebTitle != null){
            m_txtViewWebTitle.setOnClickListener(view -> showDetailView());
        }

        m_txtViewWebDomain = findViewById(R.id.textview_postdomain);
        if(m_txtViewWebDomain != null){
            m_txtViewWebDomain.setOnClickListener(view -> showDetailView());
        }

        ImageView imageViewPostImage = findViewById(R.id.imageViewPostImage);
        if(imageViewPostImage != null){
            imageViewPostImage.setOnClickListener(view -> showDetailView());
        }

        // The avatar and username share this view's click handler, which leads to showUser through
        // PostClickTask.
        m_imageViewUser = findViewById(R.id.imageViewUserImage);
        m_imageViewUser.setClickable(true);
        m_imageViewUser.setOnClickListener(this);

        m_txtViewPost = findViewById(R.id.textViewPostText);

        TextView textViewUser = findViewById(R.id.textViewUsername);
        textViewUser.setClickable(true);
        textViewUser.setOnClickListener(this);
    }

    /**
     * Needs onFinishInflate to have run and m_post to be set, and it is called by setPost each
     * time a post is bound.
     */
    public final void reloadView() {
        // A post written by the current user hides the like button entirely, so that user cannot
        // like their own post.
        if (m_post.postUser.userID.compareTo(m_sharedConnect.getCurrentUser().userID) == 0) {
            m_btnLike.setVisibility(GONE);
        } else {
            m_btnLike.setVisibility(VISIBLE);
            if (m_post.likedThisPost) {
                m_btnLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_liked, 0, 0, 0);
            } else {
                m_btnLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_like, 0, 0, 0);
            }
        }

        String likes = m_post.postLikesCount + " ";
        if (m_post.postLikesCount < 2) {
            likes += getResources().getString(R.string.string_like);
        } else {
            likes += getResources().getString(R.string.string_likes);
        }

        String comments = m_post.postCommentsCount + " ";
        if (m_post.postCommentsCount < 2) {
            comments += getResources().getString(R.string.string_comment);
        } else {
            comments += getResources().getString(R.string.string_comments);
        }
        m_btnLikes.setText(likes);
        m_btnComment.setText(comments);
        // Reset first so that when a post with an empty avatar path is bound, the view does not
        // keep the previous post's avatar.
        m_imageViewUser.setImageResource(R.drawable.empty_avatar);
        String postAuthorImagePath = m_post.postUser.userAvatarPath;
        if (StringUtils.isNotEmpty(postAuthorImagePath)) {
            // prepend a scheme when the avatar path has none
            if (!postAuthorImagePath.contains("http://") && !postAuthorImagePath.contains("https://")) {
                postAuthorImagePath = "https://" + postAuthorImagePath;
            }
            RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.empty_avatar)
                .skipMemoryCache(false)
                .override(96, 96)
                .dontAnimate()
                .centerCrop();
            try {
                Glide.with(getContext()).load(postAuthorImagePath).apply(options).into(m_imageViewUser);
            } catch (RuntimeException e) {
            }
        }


        if (m_post.postTitle != null && m_post.postTitle.length() > 0) {
            m_txtViewPost.setText(m_post.postTitle);
            m_txtViewPost.setVisibility(View.VISIBLE);
        } else {
            m_txtViewPost.setVisibility(View.GONE);
        }

        // Types 0 and 2 load postImagePath into the shared image view. showDetailView opens type 0
        // full screen and type 2 in the video player. Type 1 is a web link and fills the link
        // preview instead.
        if(m_post.postRefType == 0 || m_post.postRefType == 2) {
            RequestOptions options = new RequestOptions()
                    .skipMemoryCache(false)
                    .dontAnimate()
                    .dontTransform();
            try {
                Glide.with(getContext()).load(m_post.postImagePath).apply(options).into((ImageView) findViewById(R.id.imageViewPostImage));
            } catch (RuntimeException e) {
            }
        } else if(m_post.postRefType == 1 && m_txtViewWebTitle != null) {
            // Prefers webDescription and falls back to webTitle. If both are null or empty, the
            // text view is hidden.
            String desc = "";
            if (m_post.webDescription != null && m_post.webDescription.length() > 0) {
                desc = m_post.webDescription;
            } else {
                desc = m_post.webTitle;
            }

            if (desc != null && desc.length() > 0) {
                m_txtViewWebTitle.setText(desc);
                m_txtViewWebTitle.setVisibility(View.VISIBLE);
            } else {
                m_txtViewWebTitle.setVisibility(View.GONE);
            }

            // With no webImage the image view is hidden, so a link without a picture shows only
            // its text.
            if (m_post.webImage != null && m_post.webImage.length() > 0) {
                RequestOptions options = new RequestOptions()
                        .skipMemoryCache(false)
                        .dontAnimate()
                        .dontTransform();
                try {
                    Glide.with(getContext()).load(m_post.webImage).apply(options).into((ImageView) findViewById(R.id.imageViewPostImage));
                } catch (RuntimeException e) {
                }
                findViewById(R.id.imageViewPostImage).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.imageViewPostImage).setVisibility(View.GONE);
            }

            if(m_post.webDomain != null && m_post.webDomain.length() > 0) {
                m_txtViewWebDomain.setText(m_post.webDomain);
                m_txtViewWebDomain.setVisibility(View.VISIBLE);
            } else {
                m_txtViewWebDomain.setVisibility(View.GONE);
            }
        }

        ((TextView) findViewById(R.id.textViewPostText)).setText(
                m_post.postTitle);
        TextView textViewUser = (TextView) findViewById(R.id.textViewUsername);
        // The display name is chosen in this order: a friend name found by ChatProviderManager for
        // the author's userID, then userFullName, then userUsername, then the raw userID. A name
        // that is null, empty or the literal string "null" is skipped.
        String friendNickNameByPhoneNumber = ChatProviderManager.getFriendNameByPhone(m_context.getContentResolver(), m_post.postUser.userID);
        if(friendNickNameByPhoneNumber!=null) {
            textViewUser.setText(friendNickNameByPhoneNumber);
        } else {
            if (m_post.postUser.userFullName != null && !m_post.postUser.userFullName.isEmpty() && !m_post.postUser.userFullName.equals("null")) {
                textViewUser.setText(m_post.postUser.userFullName);
            }else if (m_post.postUser.userUsername != null && !m_post.postUser.userUsername.isEmpty() && !m_post.postUser.userUsername.equals("null")) {
                textViewUser.setText(m_post.postUser.userUsername);
            } else {
                textViewUser.setText(m_post.postUser.userID);
            }
        }
        ((TextView) findViewById(R.id.textViewTimeAgo)).setText(
                m_post.timeAgo);
    }

    /**
     * Entry point for binding. reloadView reads every field it needs from the Post given here.
     */
    public void setPost(Post p) {
        this.m_post = p;
        reloadView();
    }

    public final void showDetailView() {
        // Each known postRefType opens its own activity. Type 1 gets the web URL, type 0 gets the
        // post plus its postGroupData (or an empty list when that is null), and type 2 gets the
        // video and thumbnail paths. Any other type does nothing.
        if(m_post.postRefType == 1) {
            Intent intent = new Intent(m_context, WebViewActivity.class);
            intent.putExtra(WebViewActivity.KEY_WEBURL, m_post.webUrl);
            m_context.startActivity(intent);
        } else if(m_post.postRefType == 0) {
            final ArrayList<Post> items = new ArrayList<>();
            if(m_post.postGroupData != null) {
                items.addAll(m_post.postGroupData);
            }
            Intent intent = new Intent(m_context, FullScreenActivity.class);
            intent.putExtra("com.quametro.connect.Post", m_post);
            intent.putExtra("posts", items);
            m_context.startActivity(intent);
        } else if(m_post.postRefType == 2) {
            Intent intent = new Intent(m_context, VideoPlayerActivity.class);
            intent.putExtra("video_path", m_post.videoUrl);
            intent.putExtra("thumb_path", m_post.postImagePath);
            m_context.startActivity(intent);
        }
    }

    public void showUser() {
        // Compares the current user with the post's author. A match opens the user's own profile
        // screen, and otherwise the author's profile opens with both the ID and the user object.
        WeLikeUser user = Connect.getInstance(getContext()).getCurrentUser();
        if (user.userID.equals(m_post.postUser.userID)) {
            Intent intent = new Intent(getContext(), MyProfileActivity.class);
            intent.putExtra("userID", user.userID);
            this.getContext().startActivity(intent);
        } else {
            Intent intent = new Intent(getContext(), PersonActivity.class);
            intent.putExtra("userID", m_post.postUser.userID);
            intent.putExtra("user", m_post.postUser);
            this.getContext().startActivity(intent);
        }
    }
}
