/*
 * A list row that shows one post: author line, text with clickable hashtags, a link preview, video
 * or photo grid, and like, comment, share and gift counters. Taps on these open other screens or
 * go to a PostItemListener. onFinishInflate finds the child views and wires their handlers.
 * setPost stores the post and calls reloadView, which fills every view from it and reconciles the
 * counts with the SocialCountsHolder singleton. Likes go through two AsyncTasks that hold the row
 * weakly, call Connect off the UI thread, and update the post, the shared counts and the button
 * when the request returns. Image taps pass through findDoubleClick, which uses a static
 * single-thread scheduler to hold single-tap navigation for 250 ms so that a second tap can turn
 * it into a like.
 */
package com.quametro.ui.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.ivbaranov.mfb.MaterialFavoriteButton;
import com.quametro.connect.Connect;
import com.quametro.connect.Post;
import com.quametro.connect.WeLikeUser;
import com.quametro.manager.YabbManager;
import com.quametro.providers.ChatProviderManager;
import com.quametro.ui.CommentsActivity;
import com.quametro.ui.FullScreenActivity;
import com.quametro.ui.LikesActivity;
import com.quametro.ui.MyProfileActivity;
import com.quametro.ui.PersonActivity;
import com.quametro.ui.PersonGreetingActivity;
import com.quametro.ui.PostListWithHashtagActivity;
import com.quametro.ui.ReceiveGiftActivity;
import com.quametro.ui.VideoPlayerActivity;
import com.quametro.ui.WebViewActivity;
import com.quametro.ui.fragments.SocialCountsHolder;
import com.quametro.util.ButtonAwesome;
import com.quametro.util.StringUtils;
import com.quametro.util.UtilDisplay;

import de.hdodenhof.circleimageview.CircleImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PostListItem extends RelativeLayout implements View.OnClickListener, TagClick {
    /**
     * Shared by every row in the process. A single background thread runs the delayed single-tap
     * actions from findDoubleClick in the order they were scheduled.
     */
    public static final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Kept from the constructor and used to start activities. onImagePostDoubleClicked casts it to
     * Activity, so rows must be inflated with an Activity context.
     */
    public Context m_context;
    /**
     * Set by setPost. Most handlers read it without a null check, so they assume setPost has run
     * before the user can tap.
     */
    public Post m_post;
    public TextView m_txtViewUsername;
    public CircleImageView m_imgViewUser;
    public ImageView m_imageViewPost;
    public TextView m_txtViewPostText;

    public LinearLayout countButtonRelativeLayout;
    public LinearLayout countRelativeLayout;

    public MaterialFavoriteButton m_btnLike;

    public ImageButton m_btnShare;
    public ImageButton m_btnComment;
    public ButtonAwesome m_btnMore;

    public Button m_ShareCount;
    public Button m_LikeCount;
    public Button m_CommentCount;
    public Button m_GiftCount;

    public ButtonAwesome btnGiveGift;
    public ButtonAwesome btnReport;

    public Connect m_sharedConnect;

    public TextView m_txtViewWebTitle;
    public TextView m_txtViewWebDescription;
    public TextView m_txtViewDomain;
    public ImageView imgYoutubePlay;
    public PostItemGridView m_gridViewPost;

    public PostItemListener mPostItemListener;
    /**
     * Wall-clock time of the previous image press, compared against the next press in
     * findDoubleClick.
     */
    public long lastPressTime;
    /**
     * Volatile because the delayed task reads it on the worker thread while taps write it on the
     * UI thread.
     */
    public volatile boolean mHasDoubleClicked = false;

    /**
     * Built once per view from m_context and cloned for each avatar load, so per-load options
     * never stick to the shared builder.
     */
    public RequestBuilder<Drawable> requestWithDrawable;


    /**
     * Callbacks the host supplies through setPostItemListener, each receiving m_post. Share fires
     * from the share button or share count, and more fires from the ellipsis on the user's own
     * post. Report and gift fire from their own buttons. Every call site does nothing when no
     * listener is set.
     */
    public interface PostItemListener {
        void OnShareClicked(final Post post);

        void OnMoreClicked(final Post post);

        void OnReportClicked(final Post post);

        void OnGiftClicked(final Post post);
    }

    /**
     * Only stores the context and prepares the Glide builder. Child views are not available until
     * onFinishInflate.
     */
    public PostListItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        m_context = context;
        requestWithDrawable = Glide.with(m_context).asDrawable();
    }

    /**
     * Builds "<poster> <shared-word> <sharer><post-word>" and turns both names into tappable bold
     * black spans without underline. Offsets follow the format: the sharer name starts after the
     * poster name, the shared-word and two spaces. Example: poster "Ann" (3 chars) and a 6-char
     * shared-word put the sharer span at 3 + 6 + 2 = 11. The post-word follows the sharer with no
     * space, so the span ends exactly at the name's end. Requires both sharedUser and postUser to
     * be non-null.
     */
    private SpannableStringBuilder getSharedSpanString() {
        final String sharedUserName = m_post.sharedUser.getContactName();
        final String postedUserName = m_post.postUser.getContactName();
        String stringMessage = String.format(Locale.getDefault(), "%s %s %s%s", postedUserName
                , m_context.getResources().getString(com.quametro.R.string.string_shared)
                , sharedUserName
                , m_context.getResources().getString(com.quametro.R.string.string__post));

        SpannableStringBuilder clickSpanSb = new SpannableStringBuilder(stringMessage);

        // Ids are copied into finals so the span callbacks use the ids from build time rather than
        // reading m_post when tapped.
        final String postedUserID = m_post.postUser.userID;
        final String sharedUserId = m_post.sharedUser.userID;


        ClickableSpan postedSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showUser(postedUserID);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setFakeBoldText(true);
                ds.setUnderlineText(false);
                ds.setColor(Color.BLACK);

            }
        };
        int index = 0;
        clickSpanSb.setSpan(postedSpan, index, index + postedUserName.length()
                , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        index = index + postedUserName.length() + m_context.getResources().getString(com.quametro.R.string.string_shared).length() + 2;
        ClickableSpan sharedSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showUser(sharedUserId);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setFakeBoldText(true);
                ds.setUnderlineText(false);
                ds.setColor(Color.BLACK);
            }
        };
        clickSpanSb.setSpan(sharedSpan, index, index + sharedUserName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return clickSpanSb;
    }

    /**
     * Opens the current user's own profile screen when the id matches theirs, otherwise the person
     * screen for that id.
     */
    public void showUser(String userID) {

        WeLikeUser currentUser = Connect.getInstance(getContext()).getCurrentUser();

        if (currentUser.userID.equals(userID)) {
            Intent i = new Intent(m_context, MyProfileActivity.class);
            i.putExtra("userID", currentUser.userID);
            m_context.startActivity(i);
        } else {
            final Intent intent = new Intent(m_context, PersonActivity.class);
            intent.putExtra("userID", userID);

            // Passes the already-loaded user object along when the id belongs to the author or the
            // sharer. The sharer check runs second, so its object wins if both ids match.
            if (m_post.postUser != null) {
                if (userID.equals(m_post.postUser.userID))
                    intent.putExtra("user", m_post.postUser);
            }

            if (m_post.sharedUser != null) {
                if (userID.equals(m_post.sharedUser.userID))
                    intent.putExtra("user", m_post.sharedUser);
            }

            m_context.startActivity(intent);
        }

    }

    /**
     * Called for a tapped hashtag in the post text. Every '#' is removed, so "#travel" opens the
     * hashtag list for "travel". The row is then rebuilt from m_post.
     */
    @Override
    public void clickedTag(CharSequence tag) {
        final Intent intent = new Intent(getContext(), PostListWithHashtagActivity.class);
        intent.putExtra("hashtag", tag.toString().replace("#", ""));
        getContext().startActivity(intent);
        this.reloadView();
    }

    @Override
    public void clickedUser(CharSequence userId) {
    }

    /**
     * Returns true when this press comes within 250 ms of the previous one. Otherwise it schedules
     * the single-tap action 250 ms later on the worker thread, and that action does nothing if a
     * second press has set mHasDoubleClicked meanwhile. Example: presses at t=1000 and t=1200 ms.
     * The first schedules a task for t=1250, the second sets the flag at 1200, so the task skips
     * navigation and the caller handles the like.
     */
    public final boolean findDoubleClick(Post post) {
        long pressTime = System.currentTimeMillis();

        // if double click...
        if (pressTime - lastPressTime <= 250) {
            mHasDoubleClicked = true;
        } else {
            mHasDoubleClicked = false;

            Runnable task = () -> {
                if (mHasDoubleClicked) {
                } else {
                    // Ref type 0 opens the full-screen viewer with the tapped post and m_post's
                    // group list (empty when postGroupData is null). Type 2 plays m_post's video.
                    // Other types do nothing on a single tap.
                    if (post.postRefType == 0) {
                        ArrayList<Post> posts = new ArrayList<>();
                        if (m_post.postGroupData != null)
                            posts.addAll(m_post.postGroupData);

                        Intent detailIntent = new Intent(getContext(), FullScreenActivity.class);
                        detailIntent.putExtra("com.quametro.connect.Post", post);
                        detailIntent.putExtra("posts", posts);
                        m_context.startActivity(detailIntent);
                    } else if (post.postRefType == 2) {
                        Intent intent = new Intent(m_context, VideoPlayerActivity.class);
                        intent.putExtra("video_path", m_post.videoUrl);
                        intent.putExtra("thumb_path", m_post.postImagePath);
                        m_context.startActivity(intent);
                    }
                }
            };

            worker.schedule(task, 250, TimeUnit.MILLISECONDS);
        }

        // Updated on every press, so a third quick press also counts as a double click against the
        // second.
        lastPressTime = pressTime;
        return mHasDoubleClicked;
    }


    /**
     * Handles the counters and the share, comment and more buttons registered in onFinishInflate.
     * The gift count check stands apart from the chain below, but no other branch matches that
     * view, so only one action runs per tap.
     */
    @Override
    public void onClick(View v) {
        if (v == m_GiftCount) {
            final Intent intent = new Intent(getContext(), ReceiveGiftActivity.class);
            intent.putExtra("postID", m_post.postID);
            m_context.startActivity(intent);

        }

        if (v == m_btnShare || v == m_ShareCount) {
            if (mPostItemListener != null)
                mPostItemListener.OnShareClicked(m_post);

        } else if (v == m_LikeCount) {

            final Intent intent = new Intent(getContext(), LikesActivity.class);
            intent.putExtra("postID", m_post.postID);
            m_context.startActivity(intent);

        } else if (v == m_btnComment || v == m_CommentCount) {
            final Intent intent = new Intent(getContext(), CommentsActivity.class);
            intent.putExtra("com.quametro.connect.Post", m_post);
            m_context.startActivity(intent);
        } else if (v == m_btnMore) {
            // On someone else's post, the more button opens a greeting screen, and only when
            // noPrivate is 0 (reloadView hides the button otherwise). On the user's own post it
            // asks the listener to show the action sheet.
            if (m_post.postUser.userID.compareTo(m_sharedConnect.getCurrentUser().userID) != 0) {
                if (m_post.postUser.noPrivate == 0) {
                    Intent i = new Intent(getContext(), PersonGreetingActivity.class);
                    i.putExtra("phone", m_post.postUser.userID);
                    i.putExtra("username", m_post.postUser.getContactName());
                    m_context.startActivity(i);
                }
            } else {
                showMoreActionSheet();
            }
        }
    }

    /**
     * Runs once after the layout is inflated: finds each child view, sets icon text on the font
     * buttons and registers every handler. Views looked up with a null check are optional in some
     * layouts. The rest are expected to exist.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // Used later for the current user's id and for like and unlike requests.
        m_sharedConnect = Connect.getInstance(getContext());

        m_ShareCount = (Button) findViewById(com.quametro.R.id.shareCount);
        m_LikeCount = (Button) findViewById(com.quametro.R.id.likeCount);
        m_CommentCount = (Button) findViewById(com.quametro.R.id.commentCount);
        m_GiftCount = (Button) findViewById(com.quametro.R.id.giftCount);

        // Gift and report forward straight to the listener. reloadView shows these two buttons
        // only on other users' posts.
        btnGiveGift = findViewById(com.quametro.R.id.buttonGiveGift);
        btnGiveGift.setText(com.quametro.R.string.fa_gift);
        btnGiveGift.setOnClickListener(v -> {
            if (mPostItemListener != null)
                mPostItemListener.OnGiftClicked(m_post);
        });

        btnReport = findViewById(com.quametro.R.id.buttonReport);
        btnReport.setText(com.quametro.R.string.fa_flag_o);
        btnReport.setOnClickListener(v -> {
            if (mPostItemListener != null)
                mPostItemListener.OnReportClicked(m_post);
        });

        m_btnShare = (ImageButton) findViewById(com.quametro.R.id.buttonShare);
        m_btnComment = (ImageButton) findViewById(com.quametro.R.id.buttonComment);

        m_btnMore = findViewById(com.quametro.R.id.buttonPostMore);

        m_txtViewPostText = findViewById(com.quametro.R.id.textViewPostText);
        m_btnLike = findViewById(com.quametro.R.id.buttonLike);
        // Tapping the truncated text replaces it with the full title and sets noSeeMore to 1.
        // Later reloadView calls then show the full text with tag links instead of truncating it
        // again.
        m_txtViewPostText.setOnClickListener(v -> {

            m_txtViewPostText.setText(m_post.postTitle);
            m_post.noSeeMore = 1;
        });

        m_ShareCount.setOnClickListener(this);
        m_LikeCount.setOnClickListener(this);
        m_CommentCount.setOnClickListener(this);
        m_GiftCount.setOnClickListener(this);

        m_btnShare.setOnClickListener(this);
        m_btnComment.setOnClickListener(this);
        m_btnLike.setOnClickListener(v -> {
            // m_post.likedThisPost is left unchanged here. LikeTask reads it to choose between
            // like and unlike, and flips it only after the request succeeds.
            m_btnLike.setFavorite(!m_post.likedThisPost, !m_post.likedThisPost);
            // Stays disabled until LikeTask finishes, so a second tap cannot start a competing
            // request while likedThisPost is still unchanged.
            m_btnLike.setEnabled(false);

            new LikeTask(PostListItem.this).execute();
        });

        m_btnMore.setOnClickListener(this);

        m_txtViewUsername = (TextView) findViewById(com.quametro.R.id.textViewUsername);
        m_imgViewUser = (CircleImageView) findViewById(com.quametro.R.id.imageViewUserImage);

        // Opens the author on a tap, not on the touch that starts a scroll. m_post may still be
        // null before setPost.
        m_imgViewUser.setOnClickListener(v -> {
            if (m_post != null) {
                showUser(m_post.postUser.userID);
            }
        });

        m_gridViewPost = (PostItemGridView) findViewById(com.quametro.R.id.imageViewPostImage);
        if (m_gridViewPost != null) {
            // Grid taps feed the double-tap detector. Index 0 is the cell for the row's own post,
            // so it passes m_post rather than the tapped item, which keeps the like button and
            // counters in step. A detected double tap likes or unlikes that post. Single taps are
            // handled by the task findDoubleClick scheduled.
            m_gridViewPost.listener = (post, index) -> {
                if (index == 0) {
                    findDoubleClick(m_post);

                } else {
                    findDoubleClick(post);
                }

                if (mHasDoubleClicked) {
                    if (index == 0) {
                        onImagePostDoubleClicked(m_post, index);
                    } else {
                        onImagePostDoubleClicked(post, index);
                    }
                }
            };
        }

        m_imageViewPost = findViewById(com.quametro.R.id.imageview_post);
        if (m_imageViewPost != null) {
            // Acts by ref type: 1 opens the link in the web view, 2 plays the video, and 0 opens
            // the full-screen viewer with the group posts. This view opens at once, without the
            // double-tap delay.
            m_imageViewPost.setOnClickListener(v -> {

                if (m_post.postRefType == 1) {
                    Intent intent = new Intent(m_context, WebViewActivity.class);
                    intent.putExtra(WebViewActivity.KEY_WEBURL, m_post.webUrl);
                    m_context.startActivity(intent);
                } else if (m_post.postRefType == 2) {
                    Intent intent = new Intent(m_context, VideoPlayerActivity.class);
                    intent.putExtra("video_path", m_post.videoUrl);
                    intent.putExtra("thumb_path", m_post.postImagePath);
                    m_context.startActivity(intent);
                } else if (m_post.postRefType == 0) {
                    ArrayList<Post> posts = new ArrayList<>();
                    if (m_post.postGroupData != null)
                        posts.addAll(m_post.postGroupData);


                    Intent detailIntent = new Intent(m_context, FullScreenActivity.class);
                    detailIntent.putExtra("com.quametro.connect.Post", m_post);
                    detailIntent.putExtra("posts", posts);
                    m_context.startActivity(detailIntent);
                }
            });
        }

        m_txtViewWebTitle = findViewById(com.quametro.R.id.textview_posttitle);
        if (m_txtViewWebTitle != null) {
            // The title, description and domain views open the link only for link posts (ref type
            // 1) and ignore taps otherwise.
            m_txtViewWebTitle.setOnClickListener(v -> {

                if (m_post.postRefType == 1) {
                    Intent intent = new Intent(m_context, WebViewActivity.class);
                    intent.putExtra(WebViewActivity.KEY_WEBURL, m_post.webUrl);
                    m_context.startActivity(intent);
                }
            });
        }

        m_txtViewWebDescription = findViewById(com.quametro.R.id.textview_postdescription);
        if (m_txtViewWebDescription != null) {
            m_txtViewWebDescription.setOnClickListener(v -> {

                if (m_post.postRefType == 1) {
                    Intent intent = new Intent(m_context, WebViewActivity.class);
                    intent.putExtra(WebViewActivity.KEY_WEBURL, m_post.webUrl);
                    m_context.startActivity(intent);
                }
            });
        }

        m_txtViewDomain = findViewById(com.quametro.R.id.textview_postdomain);
        if (m_txtViewDomain != null) {
            m_txtViewDomain.setOnClickListener(v -> {

                if (m_post.postRefType == 1) {
                    Intent intent = new Intent(m_context, WebViewActivity.class);
                    intent.putExtra(WebViewActivity.KEY_WEBURL, m_post.webUrl);
                    m_context.startActivity(intent);
                }
            });
        }

        imgYoutubePlay = findViewById(com.quametro.R.id.imgYoutubePlay);

        countRelativeLayout = findViewById(com.quametro.R.id.relativelayout_counts);

        countButtonRelativeLayout = findViewById(com.quametro.R.id.relativelayout_buttons);
    }

    /**
     * on double click event.
     */
    public final void onImagePostDoubleClicked(final Post post, final int index) {
        // Only index 0 owns the row's like button, so only it gets the immediate visual flip,
        // posted to the UI thread. The post's liked flag stays unchanged until the request
        // succeeds.
        if (index == 0) {
            // Update new UI
            ((Activity) m_context).runOnUiThread(() -> {
                try {
                    m_btnLike.setFavorite(!post.likedThisPost, !post.likedThisPost);
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
            });
        }

        new DoubleTapLikeTask(PostListItem.this, post, index).execute();
    }

    /**
     * Likes or unlikes any post from the grid. The row is held weakly so it can be collected while
     * the request runs, and both steps return early once it has been.
     */
    public static class DoubleTapLikeTask extends AsyncTask<Void, Void, Boolean> {
        public WeakReference<PostListItem> activityReference;
        public Post post;
        /**
         * 0 means the row's own post. Other values skip the button, the counter label and the
         * SocialCountsHolder update.
         */
        public int index = 0;

        // only retain a weak reference to the activity
        public DoubleTapLikeTask(PostListItem context, Post post, int index) {
            activityReference = new WeakReference<>(context);
            this.post = post;
            this.index = index;
        }

        @Override
        public Boolean doInBackground(Void... params) {

            final PostListItem activity = activityReference.get();
            if (activity == null) {
                return false;
            }

            // Decides by the flag as it was before the request: an unliked post is liked and a
            // liked post unliked. Runs on a background thread.
            if (!post.likedThisPost)
                return activity.m_sharedConnect.likePost(post.postID);
            else
                return activity.m_sharedConnect.unlikePost(post.postID);
        }

        @Override
        public void onPostExecute(Boolean result) {
            PostListItem activity = activityReference.get();
            if (activity == null) {
                return;
            }

            // On success the flag is toggled and the count moves by one; for example, a liked post
            // with 5 likes becomes unliked with 4. For index 0, the new count is also stored in
            // SocialCountsHolder so later reloads see it.
            if (result) {
                SocialCountsHolder socialCountsHolder = SocialCountsHolder.getInstance();
                if (post.likedThisPost) {
                    if (index == 0)
                        activity.m_btnLike.setFavorite(false, false);
                    post.likedThisPost = false;
                    post.postLikesCount--;
                    if (index == 0)
                        socialCountsHolder.setLikedCount(post.postID, post.postLikesCount, false);
                } else {
                    if (index == 0)
                        activity.m_btnLike.setFavorite(true, false);
                    post.likedThisPost = true;
                    post.postLikesCount++;
                    if (index == 0)
                        socialCountsHolder.setLikedCount(post.postID, post.postLikesCount, true);
                }
            } else {
                // On failure the index 0 button goes back to the unchanged flag, undoing the early
                // flip.
                if (index == 0)
                    activity.m_btnLike.setFavorite(post.likedThisPost, false);
            }

            if (index == 0) {
                String postLikeCountString = post.postLikesCount + " ";
                // Counts below 2, including 0, use the singular label. 1 gives "1 " plus the like
                // string, and 2 gives "2 " plus the likes string.
                if (post.postLikesCount < 2)
                    postLikeCountString = postLikeCountString + activity.getResources().getString(com.quametro.R.string.string_like);
                else
                    postLikeCountString = postLikeCountString + activity.getResources().getString(com.quametro.R.string.string_likes);

                activity.m_LikeCount.setText(postLikeCountString);
            }

        }
    }

    /**
     * Fills every child from m_post. It is called by setPost and after a hashtag tap. Requires
     * onFinishInflate to have run and m_post, its postUser and the current user to be non-null.
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void reloadView() {

        SocialCountsHolder socialCountsHolder = SocialCountsHolder.getInstance();
        m_btnLike.setFavorite(m_post.likedThisPost, false);

        // When SocialCountsHolder has a pending local update and an entry for this post, its liked
        // state overrides the post's. With no pending update but an entry present, the holder is
        // instead refreshed from the post. A negative count means the holder has no entry for this
        // post.
        if (socialCountsHolder.runPendingLocalUpdate() && socialCountsHolder.getLikedCount(m_post.postID) >= 0) {
            if (socialCountsHolder.likedPost(m_post.postID)) {
                m_post.likedThisPost = true;
                m_btnLike.setFavorite(true, false);
            } else {
                m_post.likedThisPost = false;
                m_btnLike.setFavorite(false, false);
            }
        } else if (!socialCountsHolder.runPendingLocalUpdate() && socialCountsHolder.getLikedCount(m_post.postID) >= 0) {
            if (m_post.likedThisPost) {
                socialCountsHolder.setLikedCount(m_post.postID, m_post.postLikesCount, true);
            } else {
                socialCountsHolder.setLikedCount(m_post.postID, m_post.postLikesCount, false);
            }
        }
        // gift and report only for other users' posts
        if (m_post.postUser.userID.compareTo(m_sharedConnect.getCurrentUser().userID) != 0) {
            btnGiveGift.setVisibility(VISIBLE);
            btnReport.setVisibility(VISIBLE);

            if (m_post.postUser.noPrivate == 0) {
                // The more button shows a comment icon on others' posts that allow private
                // messages and an ellipsis on the user's own posts. onClick uses the same split to
                // choose its action.
                m_btnMore.setVisibility(VISIBLE);
                m_btnMore.setText(com.quametro.R.string.fa_comment_o);
            } else {
                m_btnMore.setVisibility(GONE);
            }
        } else {
            btnGiveGift.setVisibility(GONE);
            btnReport.setVisibility(GONE);
            m_btnMore.setVisibility(VISIBLE);
            m_btnMore.setText(com.quametro.R.string.fa_ellipsis_h);
        }

        //generate counter labels
        String postLikeCountString = m_post.postLikesCount + " ";
        // Each label is built from the post's count, then switched to the holder's count when a
        // pending local update has one. The same pattern repeats below for comments and gifts.
        if (socialCountsHolder.runPendingLocalUpdate() && socialCountsHolder.getLikedCount(m_post.postID) >= 0) {
            m_post.postLikesCount = socialCountsHolder.getLikedCount(m_post.postID);
            postLikeCountString = m_post.postLikesCount + " ";
        }

        if (m_post.postLikesCount < 2)
            postLikeCountString = postLikeCountString + getResources().getString(com.quametro.R.string.string_like);
        else
            postLikeCountString = postLikeCountString + getResources().getString(com.quametro.R.string.string_likes);

        String postCommentCountString = m_post.postCommentsCount + " ";
        if (socialCountsHolder.runPendingLocalUpdate() && socialCountsHolder.getCommentedCount(m_post.postID) >= 0) {
            m_post.postCommentsCount = socialCountsHolder.getCommentedCount(m_post.postID);
            postCommentCountString = m_post.postCommentsCount + " ";
        } else if (!socialCountsHolder.runPendingLocalUpdate() && socialCountsHolder.getCommentedCount(m_post.postID) >= 0)
            socialCountsHolder.setCommentedCount(m_post.postID, m_post.postCommentsCount);


        if (m_post.postCommentsCount < 2)
            postCommentCountString = postCommentCountString + getResources().getString(com.quametro.R.string.string_comment);
        else
            postCommentCountString = postCommentCountString + getResources().getString(com.quametro.R.string.string_comments);

        String postGiftCountString = m_post.totalGifts + " ";
        if (socialCountsHolder.runPendingLocalUpdate() && socialCountsHolder.getGiftCount(m_post.postID) >= 0) {
            m_post.totalGifts = socialCountsHolder.getGiftCount(m_post.postID);
            postGiftCountString = m_post.totalGifts + " ";
        } else if (!socialCountsHolder.runPendingLocalUpdate() && socialCountsHolder.getGiftCount(m_post.postID) >= 0)
            socialCountsHolder.setGiftCount(m_post.postID, m_post.totalGifts);

        if (m_post.totalGifts < 2)
            postGiftCountString = postGiftCountString + getResources().getString(com.quametro.R.string.string_gift);
        else
            postGiftCountString = postGiftCountString + getResources().getString(com.quametro.R.string.string_gifts);

        // For shares, whenever the holder's value is not taken, the post's share count is written
        // into the holder, whether or not the holder already had an entry.
        String postShareCountString = m_post.postSharesCount + " ";
        if (socialCountsHolder.runPendingLocalUpdate() && socialCountsHolder.getSharedCount(m_post.postID) >= 0) {
            m_post.postSharesCount = socialCountsHolder.getSharedCount(m_post.postID);
            postShareCountString = m_post.postSharesCount + " ";
        } else
            socialCountsHolder.setSharedCount(m_post.postID, m_post.postSharesCount);

        if (m_post.postSharesCount < 2)
            postShareCountString = postShareCountString + getResources().getString(com.quametro.R.string.string_share);
        else
            postShareCountString = postShareCountString + getResources().getString(com.quametro.R.string.string_shares);

        //generate counter labels end
        m_LikeCount.setText(postLikeCountString);
        m_CommentCount.setText(postCommentCountString);
        m_ShareCount.setText(postShareCountString);
        m_GiftCount.setText(postGiftCountString);

        //set avatar image
        m_imgViewUser.setImageResource(com.quametro.R.drawable.empty_avatar);

        // The default avatar is set just before this, so a reused row never shows the previous
        // user's picture while loading or when the path is empty.
        String userAvatarPath = m_post.postUser.userAvatarPath;

        if (StringUtils.isNotEmpty(userAvatarPath)) {
            // Prefix "https://" when userAvatarPath contains no scheme
            if (!userAvatarPath.contains("http://") && !userAvatarPath.contains("https://")) {
                // The check is a substring test, so a path with either scheme text anywhere in it
                // is left as it is.
                userAvatarPath = "https://" + userAvatarPath;
            }

            // Loaded at 96x96, center-cropped, with no animation and the default avatar as
            // placeholder.
            RequestOptions options = new RequestOptions()
                    .placeholder(com.quametro.R.drawable.empty_avatar)
                    .skipMemoryCache(false)
                    .centerCrop()
                    .override(96, 96)
                    .dontAnimate();

            requestWithDrawable.clone()
                    .load(userAvatarPath)
                    .apply(options)
                    .into(m_imgViewUser);

        }
        //reloading posts
        if (m_post.postRefType == 1) {//link content
            // Link preview: the title and domain appear only when present. A domain containing
            // youtube.com also shows the play overlay 45 dp from the top.
            if (StringUtils.isNotEmpty(m_post.webTitle)) {
                m_txtViewWebTitle.setText(m_post.webTitle);
                m_txtViewWebTitle.setVisibility(VISIBLE);
            } else
                m_txtViewWebTitle.setVisibility(GONE);

            imgYoutubePlay.setVisibility(GONE);
            m_txtViewDomain.setVisibility(GONE);
            if (StringUtils.isNotEmpty(m_post.webDomain)) {
                m_txtViewDomain.setText(m_post.webDomain);
                m_txtViewDomain.setVisibility(VISIBLE);
                if (m_post.webDomain.contains("youtube.com")) {
                    if (imgYoutubePlay != null) {
                        imgYoutubePlay.setVisibility(VISIBLE);
                        RelativeLayout.LayoutParams relparams = (RelativeLayout.LayoutParams) imgYoutubePlay.getLayoutParams();
                        relparams.setMargins(0, UtilDisplay.dp2px(45, m_context), 0, 0);
                    }
                }
            }

            if (m_post.webImage != null && m_post.webImage.length() > 0) {
                m_imageViewPost.setVisibility(VISIBLE);
                // A preview URL containing ".png" or ".jpg" is loaded as given. Otherwise the
                // post's image path is loaded instead.
                boolean isThumb = m_post.webImage.contains(".png") || m_post.webImage.contains(".jpg") ? true : false;

                RequestOptions options = new RequestOptions()
                        .skipMemoryCache(false)
                        .dontAnimate()
                        .dontTransform();

                try {
                    Glide.with(this).asBitmap()
                            .load(isThumb ? m_post.webImage : m_post.postImagePath)
                            .apply(options)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    // Scales the bitmap to the display width, keeping its aspect
                                    // ratio. Example: a display 1080 px wide and a 540x300 bitmap
                                    // give a ratio of 2.0 and a height of 600. The button bar is
                                    // then placed 50 dp above the image bottom, and a visible play
                                    // icon gets (600 - 60 dp) / 2 as its top margin.
                                    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                                    Display display = wm.getDefaultDisplay();
                                    Point size = new Point();
                                    display.getSize(size);
                                    int width = size.x;


                                    float scaleRatio = width / (float) resource.getWidth();
                                    int targetHeight = (int) (scaleRatio * resource.getHeight());
                                    m_imageViewPost.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, targetHeight));
                                    m_imageViewPost.setImageBitmap(resource);
                                    RelativeLayout.LayoutParams relparams = (RelativeLayout.LayoutParams) countButtonRelativeLayout.getLayoutParams();
                                    relparams.setMargins(0, targetHeight - UtilDisplay.dp2px(50, m_context), 0, 0);
                                    if (imgYoutubePlay != null && imgYoutubePlay.getVisibility() == VISIBLE) {
                                        RelativeLayout.LayoutParams relparamsPlay = (RelativeLayout.LayoutParams) imgYoutubePlay.getLayoutParams();
                                        relparamsPlay.setMargins(0, (targetHeight - UtilDisplay.dp2px(60, m_context)) / 2, 0, 0);
                                    }
                                }
                            });
                } catch (RuntimeException e) {

                }
            } else
                m_imageViewPost.setVisibility(GONE);
        } else if (m_post.postRefType == 2) {//video content
            // Video posts show the group list when it has items, otherwise a one-item list holding
            // the post itself.
            if (m_post.postGroupData.size() > 0) {
                if (m_gridViewPost != null)
                    m_gridViewPost.setPostItems(m_post.postGroupData);
            } else {
                ArrayList<Post> postGroupData = new ArrayList<>();
                postGroupData.add(m_post);
                if (m_gridViewPost != null)
                    m_gridViewPost.setPostItems(postGroupData);
            }
        } else if (m_post.postRefType == 0 || m_post.postRefType > 2) {//photo content?
            // Ref type 0 and any type above 2 take the photo path, with the same single-item
            // fallback when the group list is null or empty.
            if (m_post.postGroupData != null && m_post.postGroupData.size() > 0) {
                if (m_gridViewPost != null)
                    m_gridViewPost.setPostItems(m_post.postGroupData);
            } else {
                ArrayList<Post> postGroupData = new ArrayList<>();
                postGroupData.add(m_post);
                if (m_gridViewPost != null)
                    m_gridViewPost.setPostItems(postGroupData);
            }
        }

        //set post links
        String postText = m_post.postTitle;

        m_txtViewPostText.setVisibility(VISIBLE);
        // noSeeMore 0 truncates through setPostTitle, or hides empty text. 1 shows the full text
        // with clickable tags, as set by the text tap in onFinishInflate.
        if (m_post.noSeeMore == 0) {
            if (StringUtils.isEmpty(postText))
                m_txtViewPostText.setVisibility(GONE);
            else
                setPostTitle(m_post.postTitle);
        } else if (m_post.noSeeMore == 1) {
            m_txtViewPostText.setMovementMethod(LinkMovementMethod.getInstance());
            m_txtViewPostText.setText(m_TagTextView.addClickablePart(postText, this, TagSelectingTextview.MODE_POST, "#5BCFF2"), TextView.BufferType.SPANNABLE);
            m_txtViewPostText.setVisibility(VISIBLE);
        }


        //here we display user name , timeago posted user
        if (m_post.isShared) {
            // Shared posts show the two-name span line. The touch listener below dispatches span
            // clicks itself instead of relying on a movement method.
            SpannableStringBuilder clickSpanSb = getSharedSpanString();

            m_txtViewUsername.setText(clickSpanSb);

            m_txtViewUsername.setOnTouchListener((view, event) -> {
                boolean isClickable = false;
                TextView textView = (TextView) view;
                Spannable generalText = Spannable.Factory.getInstance().newSpannable(textView.getText());
                ClickableSpan[] spans = null;

                // A DOWN or UP over a span is consumed so the gesture stays with this view, and
                // the span's click fires only on UP. Touches outside a span return false and pass
                // through.
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP ||
                        action == MotionEvent.ACTION_DOWN) {
                    // Touch coordinates are shifted by padding and scroll to get layout
                    // coordinates, then mapped to a line and a character offset under the finger.
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    x -= textView.getTotalPaddingLeft();
                    y -= textView.getTotalPaddingTop();
                    x += view.getScrollX();
                    y += view.getScrollY();

                    Layout layout = textView.getLayout();
                    int line = layout.getLineForVertical(y);
                    int off = layout.getOffsetForHorizontal(line, x);


                    spans = generalText.getSpans(off, off, ClickableSpan.class);
                    if (spans.length != 0) {
                        if (action == MotionEvent.ACTION_UP)
                            spans[0].onClick(textView);
                        isClickable = true;
                    }

                }

                return isClickable;
            });
        } else {
            // Prefers the name stored on the device for the author's id, falling back to the
            // post's contact name.
            String contactName = (ChatProviderManager.getFriendNameByPhone(m_context.getContentResolver(), m_post.postUser.userID));
            if (!TextUtils.isEmpty(contactName))
                m_txtViewUsername.setText(contactName);
            else
                m_txtViewUsername.setText(m_post.postUser.getContactName());

            // Opens the author's profile as soon as a finger goes down, and returns false so the
            // event is not consumed.
            m_txtViewUsername.setOnTouchListener((v, e) -> {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    if (m_post != null) {
                        showUser(m_post.postUser.userID);
                    }
                }

                return false;
            });
        }

        TextView timeAgoTxtView = findViewById(com.quametro.R.id.textViewTimeAgo);
        timeAgoTxtView.setText(m_post.timeAgo);
    }


    /**
     * Hides or shows the counter row and the button row together. Either may be absent from the
     * layout, hence the null checks.
     */
    public void setHidePostDetailCountLayout(boolean hideDetailCountLayout) {
        if (hideDetailCountLayout) {
            if (countRelativeLayout != null)
                countRelativeLayout.setVisibility(GONE);

            if (countButtonRelativeLayout != null)
                countButtonRelativeLayout.setVisibility(GONE);
        } else {
            if (countRelativeLayout != null)
                countRelativeLayout.setVisibility(VISIBLE);

            if (countButtonRelativeLayout != null)
                countButtonRelativeLayout.setVisibility(VISIBLE);
        }
    }

    /**
     * Entry point for binding: stores the post and rebuilds all views from it, so it must follow
     * inflation.
     */
    public void setPost(Post post) {
        m_post = post;

        this.reloadView();
    }

    public void setPostItemListener(PostItemListener listener) {
        mPostItemListener = listener;
    }

    /**
     * Turns post text into a spannable with clickable hashtags coloured #5BCFF2, calling back
     * clickedTag and clickedUser on this row.
     */
    public TagSelectingTextview m_TagTextView = new TagSelectingTextview();

    /**
     * Shortens the title to about three display widths of text, followed by the see-more word.
     * Tabs and newlines are removed and words are added one at a time, each pass measured with the
     * text view's paint. When the limit is crossed the loop stops, keeping the word that crossed
     * it. Text that never crosses it is shown whole.
     */
    public void setPostTitle(String postTitle) {

        // An empty title skips measuring and goes straight to the tag helper.
        if (!postTitle.equals("")) {
            postTitle = postTitle.replaceAll("\t", "");
            postTitle = postTitle.replaceAll("\n", "");
            String[] items = postTitle.split(" ");

            Rect bounds = new Rect();
            Paint textPaint = m_txtViewPostText.getPaint();

            boolean isremaining = false;
            String tempText = "";

            for (String item : items) {
                if (tempText.equals(""))
                    tempText = item;
                else
                    tempText = tempText + " " + item;

                String displayText1 = String.format(Locale.getDefault(), "%s %s", tempText, m_context.getResources().getString(com.quametro.R.string.string__see_more));

                WindowManager wm = (WindowManager) m_context.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;

                textPaint.getTextBounds(displayText1, 0, displayText1.length(), bounds);

                // Example: on a 1080 px display the limit is 3240, so the loop stops once the
                // measured text plus see-more is wider than 2990 px.
                if (bounds.width() + 250 > 3 * width) {
                    isremaining = true;
                    break;
                }

            }

            // for displaying See more or original text.
            if (isremaining == true) {
                // The shortened text is HTML-escaped, joined to the see-more markup, parsed, and
                // turned back into a plain string before the tag spans are added.
                String displaySeeMoreText = String.format(Locale.getDefault(), "<font color='#C2C2C2'> %s</font>", m_context.getResources().getString(com.quametro.R.string.string__see_more));
                m_txtViewPostText.setMovementMethod(LinkMovementMethod.getInstance());
                m_txtViewPostText.setText(m_TagTextView.addClickablePart(Html.fromHtml(TextUtils.htmlEncode(tempText) + displaySeeMoreText).toString(), this, TagSelectingTextview.MODE_POST, "#5BCFF2"), TextView.BufferType.SPANNABLE);
            } else {
                m_txtViewPostText.setMovementMethod(LinkMovementMethod.getInstance());
                m_txtViewPostText.setText(m_TagTextView.addClickablePart(tempText, this, TagSelectingTextview.MODE_POST, "#5BCFF2"), TextView.BufferType.SPANNABLE);
            }
        } else {
            m_txtViewPostText.setMovementMethod(LinkMovementMethod.getInstance());
            m_txtViewPostText.setText(m_TagTextView.addClickablePart(postTitle, this, TagSelectingTextview.MODE_POST, "#5BCFF2"), TextView.BufferType.SPANNABLE);
        }

    }

    public final void showMoreActionSheet() {
        if (mPostItemListener != null)
            mPostItemListener.OnMoreClicked(m_post);

    }

    /**
     * Handles taps on the like button for m_post. Like DoubleTapLikeTask, it holds the row weakly
     * and skips its work once the row is gone.
     */
    public static class LikeTask extends AsyncTask<Void, Void, Boolean> {

        public WeakReference<PostListItem> activityReference;

        // only retain a weak reference to the activity
        public LikeTask(PostListItem context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        public Boolean doInBackground(Void... arg0) {

            final PostListItem activity = activityReference.get();
            if (activity == null) {
                return false;
            }

            // Always acts on m_post. DoubleTapLikeTask acts on whichever post it was given.
            if (!activity.m_post.likedThisPost)
                return activity.m_sharedConnect.likePost(
                        activity.m_post.postID);
            else
                return activity.m_sharedConnect.unlikePost(
                        activity.m_post.postID);
        }

        @Override
        public void onPostExecute(Boolean result) {
            PostListItem activity = activityReference.get();
            if (activity == null) {
                return;
            }

            // On success the flag flips and the count moves by one, and a new like also vibrates
            // the phone. On failure neither the flag nor the count changes.
            if (result) {
                SocialCountsHolder socialCountsHolder = SocialCountsHolder.getInstance();
                if (activity.m_post.likedThisPost) {
                    activity.m_post.likedThisPost = false;
                    activity.m_post.postLikesCount--;
                    socialCountsHolder.setLikedCount(activity.m_post.postID, activity.m_post.postLikesCount, false);
                } else {
                    // Vibrate phone once.
                    YabbManager.getInstance().playVibrate(activity.m_context);
                    activity.m_post.likedThisPost = true;
                    activity.m_post.postLikesCount++;
                    socialCountsHolder.setLikedCount(activity.m_post.postID, activity.m_post.postLikesCount, true);
                }
            }

            // The button is reset to the real flag in both cases, undoing the optimistic flip
            // after a failure, and re-enabled for the next tap.
            activity.m_btnLike.setFavorite(activity.m_post.likedThisPost, false);
            activity.m_btnLike.setEnabled(true);

            // Rebuilds the like label with the same singular-below-2 rule as reloadView.
            String postLikeCountString = activity.m_post.postLikesCount + " ";
            if (activity.m_post.postLikesCount < 2)
                postLikeCountString = postLikeCountString + activity.getResources().getString(com.quametro.R.string.string_like);
            else
                postLikeCountString = postLikeCountString + activity.getResources().getString(com.quametro.R.string.string_likes);

            activity.m_LikeCount.setText(postLikeCountString);
        }
    }
}
