/*
 * Shows a post's comments as swipeable rows. Each row has an avatar, a name, a timestamp, the
 * comment body (text, GIF, image or video thumbnail, or sticker), a like control and a reply
 * preview. generateView inflates a row and attaches a PostCommentHolder, and fillValues rebinds
 * that holder to the comment at a position. fillValues records the comment in boundComment so that
 * Glide, downloader and like callbacks change the row only while it still shows the same comment.
 * Replies are fetched one page at a time into replyMaps, keyed by parent comment ID. The shared
 * mLoading flag allows only one fetch at a time, and a finished page triggers
 * notifyDataSetChanged.
 */
package com.quametro.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.github.ivbaranov.mfb.MaterialFavoriteButton;
import com.quametro.R;
import com.quametro.api.domain.Sticker;
import com.quametro.connect.Comment;
import com.quametro.connect.Connect;
import com.quametro.loaders.GifImageDownloader;
import com.quametro.loaders.SocialCommentsLoader;
import com.quametro.loaders.StickerImageDownloader;
import com.quametro.manager.YabbManager;
import com.quametro.ui.PersonActivity;
import com.quametro.ui.VideoPlayerActivity;
import com.quametro.ui.ViewAvatarActivity;
import com.quametro.ui.list.AnimatedMessage;
import com.quametro.ui.list.CommentListItem;
import com.quametro.ui.views.TagClick;
import com.quametro.ui.widget.CustomTypefaceSpan;
import com.quametro.ui.widget.ExpandableListView;
import com.quametro.util.StringUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import pl.droidsonroids.gif.GifDrawable;

/**
 * BaseSwipeAdapter splits row creation (generateView) from binding (fillValues). The TagClick
 * callbacks let tag and user spans inside comment text report back through the adapter's listener.
 */
public class PostDetailsAdapter extends BaseSwipeAdapter implements TagClick {

    public final LayoutInflater mInflater;
    /**
     * The list is kept by reference, and getCount, getItem and fillValues read it directly, so
     * whoever changes it must call notifyDataSetChanged afterwards.
     */
    public List<Comment> mComments;
    public Context mContext;
    /**
     * Decoded once in the constructor. Each placeholder wraps it in a new BitmapDrawable.
     */
    public Bitmap unknownBitmap;
    public Resources resources;
    public Connect mSharedConnect;
    /**
     * Loaded replies for each parent comment ID. Each newly fetched page is inserted at index 0,
     * so earlier pages end up above later ones. fillValues reads it only for rows past the
     * first-reply preview.
     */
    public HashMap<Integer, ArrayList<Comment>> replyMaps = new HashMap<>();
    /**
     * Holds the most recently started reply loader. Because of mLoading, only one runs at a time.
     */
    public SocialCommentsLoader mCommentsLoader;
    /**
     * True from the moment a reply fetch starts until OnLoadFinished runs. It is shared by all
     * rows, so while one comment's replies load, reply taps on every other row are ignored.
     */
    public boolean mLoading;

    /**
     * IDs of comments whose like request is still running. Further taps on them are ignored.
     */
    private final HashSet<Integer> mLikePending = new HashSet<>();

    /**
     * May be null. Each use checks it before forwarding.
     */
    public PostDetailAdapterListener listener;
    /**
     * GIF id string to start animating when it is bound in the last row. onFinishedAnimatedGif
     * clears it, so later rebinds do not restart the animation.
     */
    public String gifIdForAutoPlay;

    public interface PostDetailAdapterListener {
        void onHideButtonClicked(Comment comments);

        void onReplyButtonClicked(Comment comments);

        void onTagClicked(String tag);

        void onUserClicked(String userId);
    }

    /**
     * Forwards a user tapped in comment text as a String. The tap is dropped when no listener is
     * set.
     */
    @Override
    public void clickedUser(CharSequence userId) {
        if (listener != null) {
            listener.onUserClicked(userId.toString());
        }
    }

    @Override
    public void clickedTag(CharSequence tag) {
        if (listener != null) {
            listener.onTagClicked(tag.toString());
        }
    }

    /**
     * Caches the row's view lookups so that fillValues does not search the view tree on every
     * bind.
     */
    public static class PostCommentHolder {
        public CircleImageView profileImageView;
        public TextView profileNameTextView;
        public CommentListItem commentItem;
        public TextView commentTimeStampTextView;
        public TextView likeButton;
        public TextView likeCountTextView;
        public LinearLayout likeLayout;
        public MaterialFavoriteButton buttonLike;
        public TextView replyButton;
        public RelativeLayout relativeLayoutHide;
        public LinearLayout replyRoot;
        public LinearLayout firstreplyLayout;
        public ImageView firstreplyImageView;
        public TextView firstreplyTextView;
        public LinearLayout replyLayout;
        public LinearLayout replyHeader;
        public TextView replyTextView;
        public ExpandableListView replyList;
        public ProgressBar progressBar1;
        public ProgressBar progressBar2;
        /**
         * The comment most recently bound to this row. Async callbacks compare it by identity (==)
         * with the comment they were started for, and skip all work on a mismatch because recycled
         * rows get rebound.
         */
        public Comment boundComment;

        public PostCommentHolder(View v) {
            profileImageView = (CircleImageView) v.findViewById(R.id.imageview_avatar);
            profileNameTextView = (TextView) v.findViewById(R.id.textview_profile_name);
            commentItem = (CommentListItem) v.findViewById(R.id.layout_commentItem);
            commentTimeStampTextView = (TextView) v.findViewById(R.id.textview_comment_timestamp);
            likeButton = (TextView) v.findViewById(R.id.textview_like);
            likeLayout = (LinearLayout) v.findViewById(R.id.layout_like);
            likeCountTextView = (TextView) v.findViewById(R.id.textview_likecount);
            buttonLike = (MaterialFavoriteButton) v.findViewById(R.id.buttonLike);
            replyButton = (TextView) v.findViewById(R.id.textview_reply);
            relativeLayoutHide = (RelativeLayout) v.findViewById(R.id.relativelayout_hide);
            replyRoot = (LinearLayout) v.findViewById(R.id.reply_root);
            firstreplyLayout = (LinearLayout) v.findViewById(R.id.firstreply_layout);
            firstreplyImageView = (ImageView) v.findViewById(R.id.firstreply_image);
            firstreplyTextView = (TextView) v.findViewById(R.id.firstreply_text);
            replyLayout = (LinearLayout) v.findViewById(R.id.reply_layout);
            replyHeader = (LinearLayout) v.findViewById(R.id.reply_header);
            replyTextView = (TextView) v.findViewById(R.id.reply_text);
            replyList = (ExpandableListView) v.findViewById(R.id.reply_list);
            progressBar1 = (ProgressBar) v.findViewById(R.id.progressBar1);
            progressBar2 = (ProgressBar) v.findViewById(R.id.progressBar2);
        }
    }

    /**
     * Keeps the caller's list by reference. It also fetches the shared Connect instance, which
     * CommentLikeTask later uses from a background thread.
     */
    public PostDetailsAdapter(Context context, List<Comment> comments) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mComments = comments;
        mSharedConnect = Connect.getInstance(mContext);

        resources = mContext.getResources();
        unknownBitmap = BitmapFactory.decodeResource(resources, R.drawable.unknown_thumb);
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


    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same swipe container ID. generateView and fillValues both look up the
        // SwipeLayout with it.
        return R.id.swipe;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        View v = mInflater.inflate(R.layout.list_item_comment, null);
        final SwipeLayout swipeLayout = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(position));
        // A right swipe is the only gesture that opens a row. fillValues closes the swipe with
        // close(true) after a hide tap.
        swipeLayout.setRightSwipeEnabled(true);
        swipeLayout.setLeftSwipeEnabled(false);
        swipeLayout.setTopSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
        // The holder is stored as the view's tag, and fillValues reads it back from there, so a
        // view must have come from generateView before it is bound.
        v.setTag(new PostCommentHolder(v));
        return v;
    }

    /**
     * The stored value is compared in fillValues against String.valueOf(gifID) of the comment in
     * the last row. It therefore has to be the GIF id string, and it only affects that last
     * position.
     */
    public void shouldAutoPlay(String commentID) {
        this.gifIdForAutoPlay = commentID;
    }

    /**
     * One listener is shared by every row. refType 1 opens ViewAvatarActivity with the image URL
     * and GIF id, refType 2 opens VideoPlayerActivity with the video and thumbnail paths, and any
     * other type does nothing.
     */
    public View.OnClickListener mMediaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Expects the Integer position that fillValues passed to setCommentTag.
            Integer position = (Integer) v.getTag();
            Comment comment = (Comment) getItem(position);
            if (comment.refType == 1) {
                Intent i = new Intent(mContext, ViewAvatarActivity.class);
                i.putExtra("avatar_path", comment.commentImage);
                i.putExtra("gifID", String.valueOf(comment.gifID));
                i.putExtra("gifUrl", comment.commentImage);
                mContext.startActivity(i);
            } else if (comment.refType == 2) {
                Intent intent = new Intent(mContext, VideoPlayerActivity.class);
                intent.putExtra("video_path", comment.data.videoURL);
                intent.putExtra("thumb_path", comment.commentImage);
                mContext.startActivity(intent);
            }
        }
    };

    /**
     * Builds "replied action • replyCount". Example with replied "abc", action "replied" and
     * replyCount "2 replies": the text is "abc replied • 2 replies". Bold covers 0..3 ("abc") and
     * normal covers 4 to the end. The first color span covers 0..11 ("abc replied"), and the
     * second starts at 3+7+2=12, at the bullet. With an empty replied, the bold span has zero
     * length and the text starts with a space.
     */
    public final SpannableString getReplySpannableString(String replied, String action, String replyCount) {
        String space = " ";
        String text = replied + space + action + space + "\u2022" + space + replyCount;
        SpannableString spannable = new SpannableString(text);
        CustomTypefaceSpan bold = new CustomTypefaceSpan("Sans-serif", Typeface.defaultFromStyle(Typeface.BOLD));
        CustomTypefaceSpan light = new CustomTypefaceSpan("Sans-serif", Typeface.defaultFromStyle(Typeface.NORMAL));
        spannable.setSpan(bold, 0, replied.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannable.setSpan(light, replied.length() + 1, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // Dark mode gives both parts light gray. Otherwise the name and action are black and the
        // bullet and count are dark gray.
        if (YabbManager.getInstance().isDarkMode(mContext)) {
            spannable.setSpan(new ForegroundColorSpan(Color.LTGRAY), 0, replied.length() + action.length() + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(Color.LTGRAY), replied.length() + action.length() + 2, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        } else {
            spannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, replied.length() + action.length() + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(Color.DKGRAY), replied.length() + action.length() + 2, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return spannable;
    }

    @Override
    public void fillValues(int position, View convertView) {

        // Rows are recycled, so every piece of row state below is set again on each bind instead
        // of being assumed empty.
        PostCommentHolder holder = (PostCommentHolder) convertView.getTag();
        SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        final Comment currentComment = mComments.get(position);
        // Set before any async work starts, so callbacks still pending for the previous comment on
        // this row see a mismatch and stop.
        holder.boundComment = currentComment;

        holder.likeButton.setText(String.format(Locale.getDefault(), "\u2022 %s \u2022", mContext.getResources().getString(R.string.string_like)));
        holder.replyButton.setText(String.format(Locale.getDefault(), "\u2022 %s", mContext.getResources().getString(R.string.string_big_reply)));

        // Hidden on every bind. A reply-load tap makes one visible, and the rebind after a
        // non-empty page hides it again.
        holder.progressBar1.setVisibility(View.GONE);
        holder.progressBar2.setVisibility(View.GONE);

        // Clears the previous user's avatar. The default avatar stays when the URL is empty or
        // Glide fails.
        holder.profileImageView.setImageResource(R.drawable.empty_avatar);

        String url = currentComment.user.userAvatarPath;

        if (StringUtils.isNotEmpty(url)) {
            if (!url.contains("http://") && !url.contains("https://")) {
                url = "https://" + url;
            }


            RequestOptions requestOptions = new RequestOptions().placeholder(R.drawable.empty_avatar).skipMemoryCache(false).override(60, 60).centerCrop().dontAnimate();
            // Glide.with throws for a destroyed activity context. Any RuntimeException here is
            // swallowed, and the default avatar stays.
            try {
                Glide.with(mContext).load(url).apply(requestOptions).into(holder.profileImageView);
            } catch (RuntimeException e) {
            }
        }
        // Looks up the comment by position at tap time. showUser ignores a null comment, a null
        // user and user ID "0".
        holder.profileImageView.setOnClickListener(v -> showUser(mComments.get(position)));

        // The hide tap does nothing without a listener. With one, the comment is reported first
        // and then the swipe closes with animation.
        holder.relativeLayoutHide.setOnClickListener(v -> {
            if (listener != null) {
                Comment comment = mComments.get(position);
                listener.onHideButtonClicked(comment);
                swipeLayout.close(true);
            }

        });

        holder.commentTimeStampTextView.setText(currentComment.commentDate);

        // Resets the comment view for the new comment (ID, layout params, type, text) before the
        // media branches below replace its content.
        holder.commentItem.setCommentId(currentComment.commentID);
        holder.commentItem.initLayoutParam();
        int refType = currentComment.refType;
        holder.commentItem.setType(refType);
        holder.commentItem.setComment(currentComment.commentText);

        // Types 1 and 2 are the media types opened by mMediaClickListener. A non-zero gifID takes
        // the animated GIF path, and zero loads a thumbnail through Glide.
        if (refType == 1 || refType == 2) {
            int gifID = currentComment.gifID;
            if (0 != gifID) {
                String stringGifId = String.valueOf(gifID);
                Drawable drawable = null;
                try {
                    // A null result, or an IOException, leaves drawable null and sends the row
                    // down the download path below.
                    drawable = (GifDrawable) AnimatedMessage.getDrawable(mContext, stringGifId);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                boolean autoPlay = false;
                // Autoplay needs both conditions. Example: with 5 comments, the row at position 4
                // with gifID 17 autoplays only when gifIdForAutoPlay is "17".
                if (position == mComments.size() - 1
                        && gifIdForAutoPlay != null
                        && gifIdForAutoPlay.equals(stringGifId)) {
                    autoPlay = true;
                }
                if (null != drawable) {
                    holder.commentItem.setComment(drawable, stringGifId, currentComment.commentWidth, currentComment.commentHeight);
                    holder.commentItem.setCommentTag(position);
                    holder.commentItem.setOnCommentClickListener(mMediaClickListener);
                    holder.commentItem.setTextCaption(currentComment.commentCaption);
                    if(autoPlay) {
                        holder.commentItem.startAnimating();
                    }
                } else {
                    // The placeholder bitmap is shown until the GIF download finishes. The
                    // success callback acts only while the row still shows this comment.
                    holder.commentItem.setComment(new BitmapDrawable(resources, unknownBitmap), stringGifId,
                            currentComment.commentWidth, currentComment.commentHeight);
                    // Copied into an effectively final local so the anonymous listener can read
                    // it.
                    boolean finalAutoPlay = autoPlay;
                    // Each bind without a loaded drawable starts a new download for this GIF id.
                    // Failure and progress callbacks leave the placeholder in place.
                    new GifImageDownloader(mContext,
                            currentComment.commentThumb, stringGifId,
                            currentComment.commentCaption)
                            .downloadGifAnimateImage(new GifImageDownloader.GifImageDownloadListener() {
                                @Override
                                public void onLoadFailed(String gifId) {
                                    if (stringGifId.equals(gifId)) {

                                    }
                                }

                                @Override
                                public void onLoadSuccess(String gifId, String gifComment) {
                                    try {
                                        // Acts only if the download is for this GIF and the row
                                        // still shows this comment. Otherwise a recycled row would
                                        // get another comment's GIF.
                                        if (stringGifId.equals(gifId) && holder.boundComment == currentComment) {
                                            Drawable drawable = AnimatedMessage.getDrawable(mContext, stringGifId);
                                            holder.commentItem.setComment(drawable, stringGifId, currentComment.commentWidth, currentComment.commentHeight);
                                            holder.commentItem.setCommentTag(position);
                                            holder.commentItem.setOnCommentClickListener(mMediaClickListener);
                                            holder.commentItem.setTextCaption(gifComment);
                                            if (finalAutoPlay) {
                                                holder.commentItem.startAnimating();
                                            }
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onProgress(String gifId, long byteWrite, long totalSize) {
                                    if (stringGifId.equals(gifId)) {

                                    }
                                }
                            });
                }
            } else {
                // No GIF id, so the row shows the shared placeholder until Glide delivers the
                // thumbnail.
                holder.commentItem.setComment(new BitmapDrawable(resources, unknownBitmap), refType, -1);
                // placeholder until the thumbnail is downloaded

                String commentThumb = currentComment.commentThumb;
                if (StringUtils.isNotEmpty(commentThumb)) {


                    if (!commentThumb.contains("https://") && !commentThumb.contains("http://")) {
                        commentThumb = "https://" + commentThumb;
                    }
                    // dontTransform keeps the thumbnail as delivered. A SimpleTarget is used so
                    // the drawable is handed to the comment view and not loaded straight into an
                    // ImageView.
                    RequestOptions requestOptions = new RequestOptions().skipMemoryCache(false).dontAnimate().dontTransform();
                    try {
                        Glide.with(mContext).asDrawable().load(commentThumb).apply(requestOptions).into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(Drawable resource, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                                // The Glide result arrives later, so a row already rebound to
                                // another comment ignores it.
                                if (holder.boundComment != currentComment) return;

                                holder.commentItem.setComment(resource, refType, 0);
                                holder.commentItem.setCommentTag(position);
                                holder.commentItem.setOnCommentClickListener(mMediaClickListener);
                                holder.commentItem.setTextCaption(currentComment.commentCaption);
                                // Only video comments read data.videoSize, so data must be present
                                // for refType 2, as mMediaClickListener also requires.
                                if (refType == 2) holder.commentItem.setMediaSize(currentComment.data.videoSize);
                            }
                        });
                    } catch (RuntimeException e) {
                    }

                }
            }
        } else if (refType == 3) {
            // Type 3 is a sticker, identified by the animation string.
            String animation = currentComment.animation;
            // Clears the previous row content before the sticker lookup.
            holder.commentItem.setComment(null, refType, 0);
            Drawable drawable = null;
            try {
                drawable = AnimatedMessage.getDrawable(mContext, animation, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // No local drawable, so the sticker is downloaded, then reloaded and shown if the row
            // still shows this comment.
            if (drawable == null) {
                new StickerImageDownloader(mContext, animation)
                        .downloadStickerAnimateImage(new StickerImageDownloader.StickerImageDownloadListener() {
                            @Override
                            public void onLoadSuccess(Sticker sticker) {
                                if (holder.boundComment != currentComment) return;
                                try {
                                    Drawable stickerDrawable = AnimatedMessage.getDrawable(mContext, animation, true);
                                    holder.commentItem.setComment(stickerDrawable, refType, 1);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onLoadFailed(Sticker sticker) {

                            }
                        });
            }
            // Runs whether or not a download started, so a missing sticker is set as null until
            // the download callback replaces it.
            if (AnimatedMessage.isSmileySticker(animation)) {
                holder.commentItem.setComment(drawable, refType, 0);
            } else {
                holder.commentItem.setComment(drawable, refType, 1);
            }
        }


        String contactName = currentComment.getContactName();
        holder.profileNameTextView.setText(contactName);

        // The count is shown only when positive. The liked state is shown only then too, so a
        // count of 0 always shows the button as not liked. Binding uses no animation.
        int totalLike = currentComment.totalLikes;
        if (totalLike > 0) {
            holder.likeCountTextView.setText(String.valueOf(totalLike));
            holder.buttonLike.setFavorite(currentComment.isLiked, false);
        } else {
            holder.buttonLike.setFavorite(false, false);
            holder.likeCountTextView.setText("");
        }

        // A tap anywhere in the like area is forwarded to the button, so every like tap passes the
        // pending check.
        holder.likeLayout.setOnClickListener(v -> {
            holder.buttonLike.performClick();
        });

        // isLiked and totalLikes change only in CommentLikeTask, after the server call succeeds.
        // CommentLikeTask then resets the button from isLiked.
        holder.buttonLike.setOnClickListener(v -> {
            // add returns false when this comment ID already has a request running. onPostExecute
            // removes it, so repeated taps, even from a rebound row, are ignored until the server
            // answers.
            if (!mLikePending.add(currentComment.commentID)) return;
            // Flips the button right away, animating only when it turns on. CommentLikeTask later
            // sets it back from isLiked, which undoes the flip if the request fails.
            holder.buttonLike.setFavorite(!currentComment.isLiked, !currentComment.isLiked);
            // The task decides between like and unlike from isLiked at the time it runs in the
            // background.
            new CommentLikeTask(this, holder, currentComment).execute();
        });

        holder.replyButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onReplyButtonClicked(currentComment);
            }
        });


        // childs is the reply count for this comment. The reply area is hidden when it is zero.
        if (currentComment.childs > 0) {
            holder.replyRoot.setVisibility(View.VISIBLE);
            // The collapsed state shows only a one-line summary of the first reply. A tap loads
            // the first page and clears isFirstReply, so the rebind after a non-empty page shows
            // the expanded reply list instead.
            if (currentComment.isFirstReply) {
                holder.firstreplyLayout.setVisibility(View.VISIBLE);
                holder.replyLayout.setVisibility(View.GONE);
                holder.firstreplyImageView.setImageResource(R.drawable.empty_avatar);
                holder.firstreplyLayout.setOnClickListener(v -> {
                    // Without a first reply there is nothing to expand, so the user gets a toast
                    // and no request is made.
                    if (currentComment.firstComment == null) {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.string_not_avaliable_reply_comments), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // mReplyPage advances when the request starts, so the next tap asks for the
                    // following page whatever this one returns.
                    if (!mLoading) {
                        mLoading = true;
                        holder.progressBar1.setVisibility(View.VISIBLE);
                        mCommentsLoader = new SocialCommentsLoader(mContext, currentComment.postID, currentComment.commentID, currentComment.mReplyPage, 3);
                        mCommentsLoader.setListenerLoadFinished(mListenerLoadFinished);
                        mCommentsLoader.execute();
                        currentComment.isFirstReply = false;
                        currentComment.mReplyPage++;
                    }
                });

                if (currentComment.firstComment != null) {
                    String url2 = currentComment.firstComment.user.userAvatarPath;
                    if (StringUtils.isNotEmpty(url2)) {
                        if (!url2.contains("http://") && !url2.contains("https://")) {
                            url2 = "https://" + url2;
                        }


                        RequestOptions requestOptions2 = new RequestOptions().placeholder(R.drawable.empty_avatar).skipMemoryCache(false).override(60, 60).centerCrop().dontAnimate();
                        try {
                            Glide.with(mContext).load(url2).apply(requestOptions2).into(holder.firstreplyImageView);
                        } catch (RuntimeException e) {
                        }
                    }

                    String contactName2 = currentComment.firstComment.getContactName();
                    // Formats the count for the default locale and picks singular or plural.
                    // Example: childs 1 gives "1" plus string_reply, and childs 3 gives "3" plus
                    // string_replies.
                    String replyCount = String.format(Locale.getDefault(), "%d", currentComment.childs);
                    String replied;
                    if (currentComment.childs > 1) {
                        replyCount += " " + mContext.getResources().getString(R.string.string_replies);
                    } else {
                        replyCount += " " + mContext.getResources().getString(R.string.string_reply);
                    }
                    replied = mContext.getResources().getString(R.string.string_replied);
                    SpannableString ss = getReplySpannableString(contactName2, replied, replyCount);
                    holder.firstreplyTextView.setText(ss);
                } else {
                    String replyCount = String.format(Locale.getDefault(), "%d", currentComment.childs);
                    String replied;
                    if (currentComment.childs > 1) {
                        replyCount += " " + mContext.getResources().getString(R.string.string_replies);
                    } else {
                        replyCount += " " + mContext.getResources().getString(R.string.string_reply);
                    }
                    replied = mContext.getResources().getString(R.string.string_replied);
                    // No first reply to name, so the bold part is empty and the line starts with
                    // the action text.
                    SpannableString ss = getReplySpannableString("", replied, replyCount);
                    holder.firstreplyTextView.setText(ss);
                }

            } else {
                holder.firstreplyLayout.setVisibility(View.GONE);
                holder.replyLayout.setVisibility(View.VISIBLE);

                // Before any page has loaded there is no stored list. An empty list is used for
                // display but is not put into replyMaps.
                ArrayList<Comment> replies = replyMaps.get(currentComment.commentID);
                if (replies == null) {
                    replies = new ArrayList<>();
                }

                // Counts replies not yet loaded. Example: childs 7 with 3 loaded gives 4, so the
                // header offers 4 earlier replies with the plural string. 0 or less hides the
                // header.
                int different = currentComment.childs - replies.size();
                if (different > 0) {
                    holder.replyHeader.setVisibility(View.VISIBLE);
                    holder.replyTextView.setText(String.format(Locale.getDefault(), mContext.getResources().getString(R.string.string_view__previous_), different, different > 1 ? mContext.getResources().getString(R.string.string_replies__) : mContext.getResources().getString(R.string.string_reply__)));
                    holder.replyHeader.setOnClickListener(v -> {
                        if (!mLoading) {
                            mLoading = true;

                            holder.progressBar2.setVisibility(View.VISIBLE);
                            // Same loader request as the collapsed tap, but it shows progressBar2
                            // in the header.
                            mCommentsLoader = new SocialCommentsLoader(mContext, currentComment.postID, currentComment.commentID, currentComment.mReplyPage, 3);
                            mCommentsLoader.setListenerLoadFinished(mListenerLoadFinished);
                            mCommentsLoader.execute();
                            currentComment.isFirstReply = false;
                            currentComment.mReplyPage++;
                        }
                    });
                } else {
                    holder.replyHeader.setVisibility(View.GONE);
                }

                // A new adapter is created on every bind over the list from replyMaps, so appends
                // and deletions there appear on the next bind.
                CommentReplyAdapter adapter = new CommentReplyAdapter(mContext, replies);
                holder.replyList.setAdapter(adapter);
                holder.replyList.setExpandOn(true);
                adapter.setOnListener(mReplyListener);
            }
        } else {
            holder.replyRoot.setVisibility(View.GONE);
        }

        // Replaced on every bind. Tag and user taps inside the comment view are ignored, and a
        // finished GIF animation clears gifIdForAutoPlay so it does not autoplay again.
        holder.commentItem.listener = new CommentListItem.CommentItemListener() {
            @Override
            public void onTagClicked(String tag) {

            }

            @Override
            public void onUserClicked(String userId) {

            }

            @Override
            public void onFinishedAnimatedGif() {
                gifIdForAutoPlay = null;
            }
        };

    }

    /**
     * Hide taps on a reply are forwarded unchanged. Reply taps are mapped to the top-level comment
     * whose commentID equals the reply's parentID, and nothing is reported when no such comment is
     * in mComments.
     */
    public CommentReplyAdapter.CommetReplyAdapterListener mReplyListener = new CommentReplyAdapter.CommetReplyAdapterListener() {
        @Override
        public void onHideButtonClicked(Comment comments) {
            if (listener != null) listener.onHideButtonClicked(comments);
        }

        @Override
        public void onReplyButtonClicked(Comment comments) {
            if (listener != null) {
                Comment comment = null;
                for (Comment c : mComments) {
                    if (c.commentID == comments.parentID) {
                        comment = c;
                        break;
                    }
                }
                if (comment != null) {
                    listener.onReplyButtonClicked(comment);
                }
            }

        }
    };

    /**
     * Clears mLoading first, so further reply taps work even after an empty page.
     */
    public SocialCommentsLoader.LoadFinishedListener mListenerLoadFinished = new SocialCommentsLoader.LoadFinishedListener() {
        @Override
        public void OnLoadFinished(int parentID, List<Comment> comments) {
            mLoading = false;

            if (comments.size() > 0) {
                ArrayList<Comment> listHistory;
                if (replyMaps.containsKey(parentID)) {
                    listHistory = replyMaps.get(parentID);
                } else {
                    listHistory = new ArrayList<>();
                }
                // Prepends the page. Example: stored [r4, r5] plus loaded [r1, r2, r3] gives [r1,
                // r2, r3, r4, r5].
                listHistory.addAll(0, comments);
                replyMaps.put(parentID, listHistory);
                // The rebind hides the progress bars and recomputes the header's remaining count
                // from the longer list.
                notifyDataSetChanged();
            } else {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.string_not_avaliable_reply_comments), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * User ID "0" is treated as having no profile to open. The full user object travels with the
     * intent next to its ID.
     */
    public final void showUser(Comment comment) {
        if (comment == null || comment.user == null || comment.user.userID.contentEquals("0"))
            return;
        Intent i = new Intent(mContext, PersonActivity.class);
        i.putExtra("userID", comment.user.userID);
        i.putExtra("user", comment.user);
        mContext.startActivity(i);
    }

    /**
     * Every comment whose ID equals parentID is updated. The reply is added to the cache only when
     * that parent's replies are already loaded and the list is non-empty.
     */
    public void addReplyComment(int parentID, Comment comment) {
        for (Comment c : mComments) {
            if (c.commentID == parentID) {
                if (replyMaps.containsKey(parentID)) {
                    ArrayList<Comment> replies = replyMaps.get(parentID);
                    if (replies.size() == 0) {
                    } else {
                        // When the size is a multiple of 3, the oldest reply is dropped before
                        // appending, so a list of 3 stays at 3. A list of 4 grows to 5.
                        if (replies.size() % 3 == 0) {
                            replies.remove(0);
                            replies.add(comment);
                        } else {
                            replies.add(comment);
                        }
                    }
                }
                // A reply to a comment that had none becomes its collapsed first-reply preview.
                if (c.childs == 0) {
                    c.isFirstReply = true;
                    c.firstComment = comment;
                }
                c.childs++;

            }
        }
        notifyDataSetChanged();
    }

    /**
     * Empties only the reply cache. mComments is untouched and no refresh is triggered.
     */
    public void clear() {
        replyMaps.clear();
    }

    /**
     * Removes the reply by equals from the cached list of its parent. The parent's childs count is
     * left as is, and nothing happens when that parent has no cached list.
     */
    public void deleteReplyComment(Comment comment) {
        int parentID = comment.parentID;
        if (replyMaps.containsKey(parentID)) {
            ArrayList<Comment> replies = replyMaps.get(parentID);
            replies.remove(comment);
            replyMaps.put(parentID, replies);
            notifyDataSetChanged();
        }
    }

    /**
     * Static, with a weak reference to the adapter, so a running request does not keep the adapter
     * alive. The holder and comment are held strongly until the task ends.
     */
    public static class CommentLikeTask extends AsyncTask<Void, Void, Boolean> {

        public WeakReference<PostDetailsAdapter> adapterReference;
        public Comment comment;
        public PostCommentHolder holder;

        public CommentLikeTask(PostDetailsAdapter adapter, PostCommentHolder holder, Comment comment) {
            adapterReference = new WeakReference<>(adapter);
            this.holder = holder;
            this.comment = comment;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            // Once the adapter has been collected, no server call is made and the result is false.
            PostDetailsAdapter act = adapterReference.get();
            if (act == null) {
                return false;
            }
            if (comment.isLiked) {
                return act.mSharedConnect.removeCommentLike(comment.commentID);
            } else {
                return act.mSharedConnect.setCommentLike(comment.commentID);
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            // Only a true result changes the model. It flips isLiked and moves totalLikes by one,
            // and vibrates on a new like.
            if (result) {
                if (comment.isLiked) {
                    comment.isLiked = false;
                    --comment.totalLikes;
                } else {
                    comment.isLiked = true;
                    ++comment.totalLikes;

                    PostDetailsAdapter act = adapterReference.get();
                    if (act != null) {
                        YabbManager.getInstance().playVibrate(act.mContext);
                    }
                }
            }
            // The pending mark is removed for both success and failure, so the comment can be
            // tapped again.
            PostDetailsAdapter adapter = adapterReference.get();
            if (adapter != null) {
                adapter.mLikePending.remove(comment.commentID);
            }
            // The model is already updated, so a rebound row shows the new state on its next bind
            // even though this update is skipped.
            if (holder.boundComment != comment) {
                return;
            }
            // Sets the button from the model, which confirms the earlier flip on success or
            // reverts it on failure. Unlike fillValues, this does not depend on the count.
            holder.buttonLike.setFavorite(comment.isLiked, false);

            int totalLike = comment.totalLikes;
            if (totalLike > 0) {
                holder.likeCountTextView.setText(String.valueOf(totalLike));
            } else {
                holder.likeCountTextView.setText("");
            }
        }
    }
}
