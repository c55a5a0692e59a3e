/*
 * Binds a list of Comment objects to swipeable rows, each showing an avatar, a name, a timestamp,
 * a text, image, video or sticker body, a like button and a reply button. generateView inflates a
 * row and attaches a ViewHolder once; fillValues runs on every bind and rewires that holder for
 * the comment at the position. Glide loads, sticker downloads and CommentLikeTask all finish after
 * fillValues has returned. Each of them checks holder.boundComment before touching a row, because
 * the row may by then show another comment. Hide and reply taps go to the registered
 * CommetReplyAdapterListener, and taps on loaded media open a viewer activity.
 */
package com.quametro.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.github.ivbaranov.mfb.MaterialFavoriteButton;
import com.quametro.R;
import com.quametro.api.domain.Sticker;
import com.quametro.connect.Comment;
import com.quametro.connect.Connect;
import com.quametro.loaders.StickerImageDownloader;
import com.quametro.manager.YabbManager;
import com.quametro.ui.PersonActivity;
import com.quametro.ui.VideoPlayerActivity;
import com.quametro.ui.ViewAvatarActivity;
import com.quametro.ui.list.AnimatedMessage;
import com.quametro.ui.list.CommentListItem;
import com.quametro.util.StringUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class CommentReplyAdapter extends BaseSwipeAdapter {

    public ArrayList<Comment> mComments;
    public Context mContext;
    public Connect mSharedConnect;

    public LayoutInflater mInflater;
    public CommetReplyAdapterListener listener;

    public Resources resources;
    /**
     * Decoded once in the constructor and wrapped in a new BitmapDrawable for every image or video
     * row while its thumbnail loads.
     */
    public Bitmap unknownBitmap;

    public CommentReplyAdapter(Context context, ArrayList<Comment> comments) {

        mContext = context;
        mComments = comments;
        mSharedConnect = Connect.getInstance(context);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        resources = context.getResources();
        unknownBitmap = BitmapFactory.decodeResource(resources, R.drawable.unknown_thumb);
    }

    @Override
    public View generateView(int position, ViewGroup parent) {

        // Inflated without a parent. The SwipeLayout and the ViewHolder are set up here once per
        // view and reused by fillValues.
        View v = mInflater.inflate(R.layout.list_item_comment, null);

        SwipeLayout swipeLayout = v.findViewById(getSwipeLayoutResourceId(position));

        // Only a right swipe opens the row. The other three directions are turned off below.
        swipeLayout.setRightSwipeEnabled(true);

        //disallow swipe left and top and bottom
        swipeLayout.setLeftSwipeEnabled(false);
        swipeLayout.setTopSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);

        ViewHolder holder = new ViewHolder(v);
        // fillValues reads the holder back from this tag, so it must be set before the view is
        // first bound.
        v.setTag(holder);

        return v;
    }

    @Override
    public void fillValues(int position, View convertView) {

        final ViewHolder holder = (ViewHolder) convertView.getTag();
        SwipeLayout swipeLayout = convertView.findViewById(getSwipeLayoutResourceId(position));

        final Comment comment = mComments.get(position);
        // Records which comment the row shows now. Every async callback below compares against it
        // and drops its result if the row has since been rebound.
        holder.boundComment = comment;

        // set button values
        holder.likeButton.setText(String.format(Locale.getDefault(), "\u2022 %s \u2022", mContext.getResources().getString(R.string.string_like)));
        holder.replyButton.setText(String.format(Locale.getDefault(), "\u2022 %s", mContext.getResources().getString(R.string.string_big_reply)));

        // reset avatar image
        try {
            // Cancels any Glide request still pending for this ImageView from an earlier binding,
            // so an old avatar cannot land on the new row. A RuntimeException from Glide is
            // ignored, and the empty avatar set next stays.
            Glide.with(mContext).clear(holder.profileImageView);
        } catch (RuntimeException ignored) {}
        holder.profileImageView.setImageResource(R.drawable.empty_avatar);

        // user avatar url
        String userAvatarPath = comment.user.userAvatarPath;

        // check user avatar url
        if (StringUtils.isNotEmpty(userAvatarPath)) {

            if (!userAvatarPath.contains("http://") && !userAvatarPath.contains("https://"))
                userAvatarPath = "https://" + userAvatarPath;

            // Avatars are decoded at 60 by 60 pixels with a centre crop, and the empty avatar is
            // shown until the load finishes.
            RequestOptions options = new RequestOptions().placeholder(R.drawable.empty_avatar)
                    .skipMemoryCache(false)
                    .override(60, 60)
                    .centerCrop()
                    .dontAnimate();

            try {

                Glide.with(mContext).load(userAvatarPath).apply(options).into(holder.profileImageView);

            } catch (RuntimeException ignored) {}
        }

        holder.profileImageView.setOnClickListener(v -> showUser(comment));

        // The swipe is closed, with animation, only when a listener is registered. Without one the
        // tap does nothing and the row stays open.
        holder.relativeLayoutHide.setOnClickListener(v -> {

            if (listener != null) {

                listener.onHideButtonClicked(comment);
                swipeLayout.close(true);
            }
        });

        holder.commentTimeStampTextView.setText(comment.commentDate);
        holder.commentItem.setCommentId(comment.commentID);
        // Layout params are reset before type and content are set, because a recycled commentItem
        // may still carry the previous comment's media layout.
        holder.commentItem.initLayoutParam();

        int type = comment.refType;
        holder.commentItem.setType(type);
        holder.commentItem.setComment(comment.commentText);

        // check ref type
        if (type == 0) {

            // plain text, nothing more to show

        } else if (type == 1 || type == 2) { // image, video

            // The unknown thumbnail is shown at once, so a recycled row never keeps the previous
            // comment's media. It stays if commentThumb is null or the load fails.
            holder.commentItem.setComment(new BitmapDrawable(resources, unknownBitmap), type, -1);

            String commentImageURL = comment.commentThumb;

            if (commentImageURL != null) {

                if (!commentImageURL.contains("https://") && !commentImageURL.contains("http://"))
                    commentImageURL = "https://" + commentImageURL;

                RequestOptions options = new RequestOptions()
                                              .skipMemoryCache(false)
                                              .dontAnimate()
                                              .dontTransform();

                try {

                    Glide.with(mContext)
                                .asDrawable()
                                .load(commentImageURL)
                                .apply(options)
                                .into(new SimpleTarget<Drawable>() {
                                    @Override
                                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {

                                        if (holder.boundComment != comment) return;

                                        holder.commentItem.setComment(resource, type, 0);
                                        // The position captured at bind time becomes the tag that
                                        // mMediaClickListener reads. The media click listener is
                                        // attached only here, so media whose thumbnail never loads
                                        // cannot be tapped.
                                        holder.commentItem.setCommentTag(position);
                                        holder.commentItem.setOnCommentClickListener(mMediaClickListener);
                                        holder.commentItem.setTextCaption(comment.commentCaption);

                                        if (type == 2)
                                            holder.commentItem.setMediaSize(comment.data.videoSize);

                                        holder.commentItem.requestLayout();
                                    }
                                });

                } catch (RuntimeException ignored) {}

            }
        } else if (type == 3) { // sticker

            // Sticker path: a locally available drawable is shown at once. If none is found, a
            // download starts, and its callback reloads the drawable by the same name.
            String imageName = comment.animation;

            holder.commentItem.setComment(null, type, 0);

            Drawable drawable = null;

            try {

                drawable = AnimatedMessage.getDrawable(mContext, imageName, true);

            } catch (IOException e) {

                e.printStackTrace();
            }

            if (drawable == null) {

                StickerImageDownloader stickerImageDownloader = new StickerImageDownloader(mContext, imageName);

                stickerImageDownloader.downloadStickerAnimateImage(new StickerImageDownloader.StickerImageDownloadListener() {
                    @Override
                    public void onLoadSuccess(Sticker sticker) {

                        // The download may finish after the row was recycled, and then the result
                        // is dropped. This callback always passes 1 as the third argument, whether
                        // or not the sticker is a smiley. A failed download leaves the null
                        // drawable set below.
                        if (holder.boundComment != comment) return;

                        try {
                            Drawable loadedDrawable = AnimatedMessage.getDrawable(mContext, imageName, true);

                            holder.commentItem.setComment(loadedDrawable, type, 1);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onLoadFailed(Sticker sticker) { }
                });
            }

            // Runs even when the drawable is still null, so the row shows an empty sticker until
            // the download callback replaces it.
            if (AnimatedMessage.isSmileySticker(imageName)) {

                holder.commentItem.setComment(drawable, type, 0);
            } else {

                holder.commentItem.setComment(drawable, type, 1);
            }
        }

        // get contact name
        String contactName = comment.getContactName();
        holder.profileNameTextView.setText(contactName);

        // set like state
        holder.buttonLike.setFavorite(comment.isLiked, false);

        // set total like
        int total = comment.totalLikes;

        // A count of zero or below shows no text, not "0".
        if (total > 0) {
            holder.likeCountTextView.setText(String.valueOf(total));
        } else {
            holder.likeCountTextView.setText("");
        }

        // Tapping anywhere on the like area behaves like tapping the button itself.
        holder.likeLayout.setOnClickListener(v -> holder.buttonLike.performClick());

        holder.buttonLike.setOnClickListener(v -> {

            // comment.isLiked is not changed here. CommentLikeTask reads it to choose between removing
            // and setting the like, and changes it only after a successful call.
            holder.buttonLike.setFavorite(!comment.isLiked, !comment.isLiked);
            // A new task starts per tap. It snapshots comment.isLiked in its constructor to choose
            // between removing and setting the like.
            new CommentLikeTask(this, holder, comment).execute();
        });

        holder.replyButton.setOnClickListener(v -> {

            if (listener != null)
                listener.onReplyButtonClicked(comment);
        });
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same swipe id, so getSwipeLayoutResourceId does not depend on
        // position.
        return R.id.swipe;
    }

    @Override
    public int getCount() {

        return mComments.size();
    }

    @Override
    public Object getItem(int position) {

        return mComments.get(position);
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    public void setOnListener(CommetReplyAdapterListener listener) {

        this.listener = listener;
    }

    /**
     * Opens the person screen only for a comment with a user whose userID is not "0". Otherwise it
     * returns without doing anything.
     */
    public final void showUser(Comment comment) {

        if (comment == null) return;
        if (comment.user == null) return;
        if (comment.user.userID.contentEquals("0")) return;

        Intent intent = new Intent(mContext, PersonActivity.class);
        intent.putExtra("userID", comment.user.userID);
        intent.putExtra("user", comment.user);
        mContext.startActivity(intent);
    }

    /**
     * Holds the row's subviews, looked up once when the row is created. boundComment stays null
     * until the first fillValues.
     */
    public static class ViewHolder {

        public CircleImageView profileImageView;
        public TextView profileNameTextView;
        public RelativeLayout relativeLayoutHide;
        public CommentListItem commentItem;
        public TextView commentTimeStampTextView;

        public LinearLayout likeLayout;
        public TextView likeButton;
        public TextView likeCountTextView;
        public MaterialFavoriteButton buttonLike;
        public TextView replyButton;
        public Comment boundComment;

        public ViewHolder(View view) {

            profileImageView = view.findViewById(R.id.imageview_avatar);
            profileNameTextView = view.findViewById(R.id.textview_profile_name);
            relativeLayoutHide = view.findViewById(R.id.relativelayout_hide);
            commentItem = view.findViewById(R.id.layout_commentItem);
            commentTimeStampTextView = view.findViewById(R.id.textview_comment_timestamp);

            likeLayout = view.findViewById(R.id.layout_like);
            likeButton = view.findViewById(R.id.textview_like);
            likeCountTextView = view.findViewById(R.id.textview_likecount);
            buttonLike = view.findViewById(R.id.buttonLike);
            replyButton = view.findViewById(R.id.textview_reply);
        }
    }

    /**
     * My comment list click listener
     */
    public View.OnClickListener mMediaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The tag is the list position stored when the media finished loading. refType 1 opens
            // the full image, refType 2 opens the video player with its thumbnail, and any other
            // type does nothing.
            int position = (int) v.getTag();
            Comment comment = (Comment) getItem(position);

            if (comment.refType == 1) {

                Intent intent = new Intent(mContext, ViewAvatarActivity.class);
                intent.putExtra("avatar_path", comment.commentImage);
                mContext.startActivity(intent);

            } else if (comment.refType == 2) {

                Intent intent = new Intent(mContext, VideoPlayerActivity.class);
                intent.putExtra("video_path", comment.data.videoURL);
                intent.putExtra("thumb_path", comment.commentImage);
                mContext.startActivity(intent);
            }
        }
    };

    /**
     * Sends one like or unlike request in the background, then updates the shared Comment and its
     * row on the main thread. Only a successful call changes the comment. On both success and
     * failure the row is then redrawn from the comment's stored state, which undoes the optimistic
     * toggle when the call fails. Two quick taps that both start from unliked give two tasks with
     * wasLiked false. If both succeed, only the first flips isLiked and raises totalLikes, because
     * the second then finds comment.isLiked different from its snapshot.
     */
    public static class CommentLikeTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Held weakly so a pending task does not keep the adapter and its Context alive. If the
         * adapter is collected, doInBackground returns false and nothing is sent.
         */
        public WeakReference<CommentReplyAdapter> adapterReference;
        public ViewHolder holder;
        public Comment comment;
        public boolean wasLiked;

        public CommentLikeTask(CommentReplyAdapter adapter, ViewHolder holder, Comment comment) {

            adapterReference = new WeakReference<>(adapter);
            this.holder = holder;
            this.comment = comment;
            this.wasLiked = comment.isLiked;
        }

        @Override
        public Boolean doInBackground(Void... params) {

            CommentReplyAdapter commentReplyAdapter = adapterReference.get();
            if (commentReplyAdapter == null) return false;

            if (wasLiked) {

                return commentReplyAdapter.mSharedConnect.removeCommentLike(comment.commentID);

            } else {

                return commentReplyAdapter.mSharedConnect.setCommentLike(comment.commentID);
            }
        }

        @Override
        public void onPostExecute(Boolean result) {

            // State and count change only if the call succeeded and no other task has flipped the
            // like since this one was created. The phone vibrates only when a like is added.
            if (result && comment.isLiked == wasLiked) {

                if (comment.isLiked) {

                    comment.isLiked = false;
                    comment.totalLikes --;

                } else {

                    comment.isLiked = true;
                    comment.totalLikes ++;

                    CommentReplyAdapter adapter = adapterReference.get();

                    if (adapter != null)
                        YabbManager.getInstance().playVibrate(adapter.mContext);
                }
            }

            // Runs whether or not the call succeeded, passing the stored state and count back to
            // the row while it still shows this comment.
            if (holder.boundComment != comment) return;
            holder.buttonLike.setFavorite(comment.isLiked, false);

            int total = comment.totalLikes;
            if (total > 0) {
                holder.likeCountTextView.setText(String.valueOf(total));
            } else {
                holder.likeCountTextView.setText("");
            }
        }
    }

    /**
     * Receives the hide action from the swipe layout and taps on the reply button, each with the
     * comment of the row.
     */
    public interface CommetReplyAdapterListener {

        void onHideButtonClicked(Comment comment);
        void onReplyButtonClicked(Comment comment);
    }
}
