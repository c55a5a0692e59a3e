/*
 * Shows one post as a list header above its comments, and lets the user add, reply to and delete
 * comments. Comments arrive 20 per page from SocialCommentsLoader. The loader listener merges each
 * page into mComments, which backs PostDetailsAdapter. Scrolling to the end asks for the next
 * page, and swipe-to-refresh starts again from page 1. Text and sticker comments go straight to
 * SendCommentTask; photos and videos pass through GPUImageEditActivity first; GIFs come from
 * GifActivity. Each send or delete task holds the activity weakly and ends in updateComments or a
 * list edit, while mParentID decides whether a send is a reply.
 */
package com.quametro.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.MediaStorage;
import com.quametro.R;
import com.quametro.connect.Comment;
import com.quametro.connect.Connect;
import com.quametro.connect.Post;
import com.quametro.gpuimage.GPUImageEditActivity;
import com.quametro.jabber.JabberLayer;
import com.quametro.loaders.SocialCommentsLoader;
import com.quametro.manager.ColorManager;
import com.quametro.manager.SoundManagerImpl;
import com.quametro.manager.StickerManager;
import com.quametro.manager.YabbManager;
import com.quametro.ui.adapters.PostDetailsAdapter;
import com.quametro.ui.fragments.EditMessageFragment;
import com.quametro.ui.fragments.SocialCountsHolder;
import com.quametro.ui.views.PostListItem;
import com.quametro.util.BitmapUtils;
import com.quametro.util.FileProvider7;
import com.quametro.util.PermissionUtils;
import com.quametro.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own scroll listener (paging), touch listener (tap to collapse the compose pane) and
 * swipe-refresh listener, so all three are wired to this in onCreate.
 */
public class CommentsActivity extends CommonActionBarActivity implements AbsListView.OnScrollListener,
        View.OnTouchListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at the instance being
     * destroyed, so an older instance going away cannot clear a newer one.
     */
    public static CommentsActivity currentActivity;

    /**
     * The same list is handed to PostDetailsAdapter's constructor; code here changes it and then
     * calls notifyDataSetChanged. It holds top-level comments, because replies go through the
     * adapter's addReplyComment and deleteReplyComment.
     */
    public List<Comment> mComments = new ArrayList<>();

    public Post mPost;

    public PostDetailsAdapter mPostDetailsAdapter;
    public PostListItem mPostListItem;

    public SocialCommentsLoader mCommentsLoader;
    public ListView mListViewPostDetail;

    public SwipeRefreshLayout mSwipeRefreshLayoutComment;

    public LinearLayout mLoadmoreLayout;

    /**
     * Page number sent with the next request, starting at 1; it only advances when a full page of
     * 20 comes back.
     */
    public int mPage;
    /**
     * True when the last page was full, so another page may exist.
     */
    public boolean mLoadMore;
    /**
     * Guards loadComments against a second request while one is in flight; it is cleared in the
     * load-finished listener.
     */
    public boolean mLoading;
    /**
     * When true, the next loaded page replaces the whole list instead of being merged into it.
     */
    public boolean mRefresh;

    public EditMessageFragment editMessageFragment;

    /**
     * Zero means a top-level comment; otherwise it holds the id of the comment being replied to.
     * The send tasks read it in doInBackground, so its value at send time picks the target. It is
     * reset to 0 by updateComments and by the reply close button.
     */
    public int mParentID = 0;
    public LinearLayout mReplyLayout;
    public TextView mReplyTextView;
    /**
     * Handles actions raised from adapter rows: hashtags, reply and delete.
     */
    public PostDetailsAdapter.PostDetailAdapterListener mPostDetailAdapterListener = new PostDetailsAdapter.PostDetailAdapterListener() {

        @Override
        public void onUserClicked(String userID) {

        }

        @Override
        public void onTagClicked(String tag) {
            // replace removes every '#', so "#cats" becomes the extra value "cats".
            Intent intent = new Intent(CommentsActivity.this, PostListWithHashtagActivity.class);
            intent.putExtra("hashtag", tag.replace("#", ""));
            startActivity(intent);
        }

        @Override
        public void onReplyButtonClicked(Comment comment) {
            // Shows the reply banner and records the parent id that the next send will use.
            mReplyLayout.setVisibility(View.VISIBLE);
            mReplyTextView.setText(String.format(Locale.getDefault(), "%s %s", getResources().getString(R.string.string_replying_to), comment.getContactName()));
            mParentID = comment.commentID;

            // Closes an open emoji or sticker pane so the keyboard can take its place.
            if (editMessageFragment.isPaneVisible()){
                editMessageFragment.setPaneInvisible();
            }
            editMessageFragment.getMessageEditText().requestFocus();
            UiUtils.showOnScreenKeyboard(CommentsActivity.this,editMessageFragment.getMessageEditText());
        }

        @Override
        public void onHideButtonClicked(Comment comment) {
            // Only the author may delete: the signed-in user's id must equal the comment's user
            // id, otherwise a toast appears and no dialog is shown.
            if (!Connect.getInstance(CommentsActivity.this).getCurrentUser().userID.equals(comment.user.userID)) {
                Toast.makeText(CommentsActivity.this, getString(R.string.string_cannot_delete), Toast.LENGTH_SHORT).show();
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(CommentsActivity.this);
            builder.setTitle(R.string.string_action_alert);
            builder.setMessage(R.string.string_delete_comment);
            AlertDialog alertDialog = builder.create();

            // Confirming starts the delete in the background; the negative button does nothing
            // beyond closing the dialog.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.string_yes),
                    (dialog, which) -> new DeleteCommentTask(CommentsActivity.this, comment).execute());
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.string_no),
                    (dialog, which) -> {
                    });
            alertDialog.show();
        }
    };

    /**
     * The three send-task fields are kept while a send runs; each task sets its field back to null
     * when it finishes or is cancelled.
     */
    public SendPhotoTask mSendPhotoTask;
    public SendVideoTask mSendVideoTask;
    public SendGifTask mSendGifTask;
    /**
     * Id of a comment to scroll to after a first load, read from the "comment_id" extra; 0 turns
     * the jump off.
     */
    public long mShowCommentId;

    // Time of the last ACTION_DOWN on the list, used to detect taps
    private long mTouchDownTime;

    /**
     * Receives each loaded page: it stops both loading indicators, clears the in-flight flags,
     * then replaces or merges the data.
     */
    public SocialCommentsLoader.LoadFinishedListener mListenerLoadFinished = new SocialCommentsLoader.LoadFinishedListener() {

        @Override
        public void OnLoadFinished(int loaderId, List<Comment> data) {

            mSwipeRefreshLayoutComment.setRefreshing(false);
            mLoadmoreLayout.setVisibility(View.GONE);

            mLoading = false;
            mPostDetailsAdapter.mLoading = false;
            boolean isFirstLoad = false;

            // A refresh clears both the list and the adapter before merging. Only these loads
            // count as first loads, so the jump to mShowCommentId happens after the initial load
            // and after every swipe refresh.
            if (mRefresh) {
                mComments.clear();
                mPostDetailsAdapter.clear();

                mRefresh = false;
                isFirstLoad = true;
            }

            mLoadMore = false;

            // The page size of 20 matches the request in loadComments. Example: 20 rows on page 1
            // sets mPage to 2 and allows more; 13 rows stops paging.
            if (data.size() == 20) {
                mLoadMore = true;
                mPage++;
            }

            if (data.size() > 0) {
                addAllComments(data);

                mPostDetailsAdapter.notifyDataSetChanged();

                if (isFirstLoad) {
                    // Posted so the selection runs after the list has taken in the new data. Index
                    // i + 1 skips the post header, which sits at position 0.
                    mListViewPostDetail.post(() -> {
                        if (mComments.size() > 0 && mShowCommentId > 0) {
                            for (int i = 0; i < mComments.size(); i++) {
                                if (mComments.get(i).commentID == mShowCommentId) {
                                    mListViewPostDetail.setSelection(i + 1);
                                    break;
                                }
                            }
                        }
                    });
                }
            }

        }
    };

    /**
     * Merges a page into mComments while skipping ids that are already present. Each new comment
     * is checked only against the comments that existed before the call, so two equal ids inside
     * newComments would both be added. Example: existing ids {5, 7} plus new {7, 9} leaves {5, 7,
     * 9}. The result is sorted by Comment's natural ordering.
     */
    public final void addAllComments(List<Comment> newComments) {
        List<Comment> temp = new ArrayList<>(mComments);
        for (Comment comment : newComments) {
            // When the list was empty there is nothing to compare against, so the comment is added
            // directly.
            if (temp.size() > 0) {
                boolean isFound = false;
                for (Comment existingComment : temp) {
                    if (comment.commentID == existingComment.commentID) {
                        isFound = true;
                        break;
                    }
                }
                if (!isFound) {
                    mComments.add(comment);
                }
            } else {
                mComments.add(comment);
            }
        }
        Collections.sort(mComments);
    }

    /**
     * A selected sticker takes priority and is sent as type 3 together with the text. Otherwise
     * non-empty text is sent as type 0, which SendCommentTask handles in its default branch. With
     * no sticker and empty text nothing is sent. The sticker choice is cleared in every case.
     */
    public View.OnClickListener sendButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String message = editMessageFragment.getMessage();

            if (StringUtils.isNotEmpty(editMessageFragment.getSendSticker())) {
                String sticker64 = editMessageFragment.getSendSticker();

                new SendCommentTask(CommentsActivity.this, 3, message, sticker64).execute();

                // Records the sent sticker as recent in StickerManager.
                StickerManager.getInstance(CommentsActivity.this).setRecentSticker(editMessageFragment.getSendSticker());
            } else if (StringUtils.isNotEmpty(message)) {
                new SendCommentTask(CommentsActivity.this, 0, message).execute();
            }
            editMessageFragment.setSendSticker("");
        }
    };

    public View.OnClickListener sendFromGalleryClickListener = v -> {

        // Opens a picker through the "yabb.ACTION_PICK" action; request code 1 sends the chosen
        // image path to onActivityResult case 1.
        Intent intent = new Intent("yabb.ACTION_PICK");
        intent.putExtra("isSocial", true);
        startActivityForResult(intent, 1);
    };

    public View.OnClickListener sendFromTakePictureListener = v -> {

        AlertDialog.Builder builder = new AlertDialog.Builder(CommentsActivity.this);
        builder.setIcon(R.drawable.ic_logo);
        builder.setTitle(R.string.string_choose_action);
        // Item 0 takes a photo and item 1 records a video, matching the order of this array.
        builder.setItems(new String[]{getResources().getString(R.string.string_take_photo),
                getResources().getString(R.string.string_take_video)}, (dialog, which) -> {

            if (which == 0)
                takePhoto();
            else if (which == 1)
                takeVideo();

        });
        builder.show();
    };

    public View.OnClickListener sendVideoListener = v -> {

        // Same picker with isVideo set; request code 4 leads to the video editing path.
        Intent intent = new Intent("yabb.ACTION_PICK");
        intent.putExtra("isVideo", true);
        intent.putExtra("isSocial", true);
        startActivityForResult(intent, 4);
    };

    public View.OnClickListener sendEmojiListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            editMessageFragment.setBottomPaneType(EditMessageFragment.BOTTOM_PANE_TYPE.EMOJI);
        }
    };

    /**
     * Request code 6 returns the chosen GIF's details to onActivityResult case 6.
     */
    public View.OnClickListener sendGIFListener = v ->
            startActivityForResult(new Intent(CommentsActivity.this, GifActivity.class),
                    6);

    public View.OnClickListener sendStickerListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            editMessageFragment.setBottomPaneType(EditMessageFragment.BOTTOM_PANE_TYPE.STICKER);
        }
    };

    /**
     * Order matters: the adapter exists before the header is built, and the header is added before
     * setAdapter, the order older ListView versions require. The first load starts only after
     * every view is found.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        currentActivity = this;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_custom);
            View view = actionBar.getCustomView();

            TextView title = view.findViewById(R.id.txtTitle);
            title.setText(getString(R.string.string_comments).toUpperCase());

            Space space = view.findViewById(R.id.span);
            space.setVisibility(View.VISIBLE);
        }

        SoundManagerImpl.getInstance(this);

        ConnectivityManager conMgr =
                (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getLong returns 0 when the extra is missing, which leaves the comment jump off.
        mShowCommentId = getIntent().getExtras().getLong("comment_id");

        // Looks up the platform action bar title by resource name; it may be absent, hence the
        // null check.
        TextView title = findViewById(Resources.getSystem().getIdentifier("action_bar_title", "id", "android"));
        if (title != null) {
            title.setTextColor(Color.DKGRAY);
        }

        // The post arrives as a Serializable extra keyed by its class name, and header building
        // and loading both use it.
        mPost = (Post) getIntent().getSerializableExtra("com.quametro.connect.Post");

        // The compose fragment lives in the android.R.id.inputArea container; all of its buttons
        // are wired to the listeners above.
        editMessageFragment = (EditMessageFragment) getSupportFragmentManager().findFragmentById(android.R.id.inputArea);

        editMessageFragment.setCommentMode(true);
        editMessageFragment.setOnSendClickListener(sendButtonClickListener);
        editMessageFragment.setOnPickFromGalleryClickListener(sendFromGalleryClickListener);
        editMessageFragment.setOnTakePictureClickListener(sendFromTakePictureListener);
        editMessageFragment.setOnSendVideoClickListener(sendVideoListener);
        editMessageFragment.setOnSendEmojiClickListener(sendEmojiListener);
        editMessageFragment.setOnSendGIFClickListener(sendGIFListener);
        editMessageFragment.setOnSendStickerClickListener(sendStickerListener);

        mPostDetailsAdapter = new PostDetailsAdapter(this, mComments);
        mPostDetailsAdapter.listener = mPostDetailAdapterListener;

        mListViewPostDetail = findViewById(R.id.listViewPostDetail);

        initPostHeaderView();

        mListViewPostDetail.setAdapter(mPostDetailsAdapter);
        mListViewPostDetail.setOnScrollListener(this);

        mListViewPostDetail.setOnTouchListener(this);

        mReplyLayout = findViewById(R.id.reply_layout);

        mReplyTextView = findViewById(R.id.reply_textview);
        ImageView cancelReply = findViewById(R.id.reply_close_button);
        // Tints the close-reply icon black.
        overrideImageColor(getResources().getColor(R.color.black), cancelReply.getDrawable());
        // Cancelling a reply clears the parent id, so the next send is top-level again.
        cancelReply.setOnClickListener(view -> {
            mParentID = 0;
            mReplyLayout.setVisibility(View.GONE);
        });

        mSwipeRefreshLayoutComment = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayoutComment);
        mSwipeRefreshLayoutComment.setOnRefreshListener(this);
        mSwipeRefreshLayoutComment.setColorSchemeColors(ColorManager.getInstance().getSelectedToolbarColor());

        mLoadmoreLayout = findViewById(R.id.layout_loadmore);
        mLoadmoreLayout.setVisibility(View.GONE);

        // Initial paging state: page 1 with mRefresh set, so the first result fills an empty list
        // and triggers the comment jump.
        mPage = 1;
        mLoadMore = false;
        mLoading = false;
        mRefresh = true;

        // The spinner is shown by hand because setting the load going from code does not make
        // SwipeRefreshLayout show it.
        mSwipeRefreshLayoutComment.setRefreshing(true);
        loadComments();

    }

    /**
     * mutate gives this drawable its own state, so the color filter does not tint other views that
     * share the same resource.
     */
    public final void overrideImageColor(int color, Drawable d) {
        d.mutate();
        d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    // insert header
    @SuppressLint("InflateParams")
    public final void initPostHeaderView() {

        if (mPostListItem == null) {

            // Chooses the header layout from postRefType: 0 picture, 1 link, 2 video. Any other
            // value leaves no header.
            if (mPost.postRefType == 0) {

                mPostListItem = (PostListItem) LayoutInflater.from(this).inflate(
                        R.layout.list_item_picturepost, null);

            } else if (mPost.postRefType == 1) {

                mPostListItem = (PostListItem) LayoutInflater.from(this).inflate(
                        R.layout.list_item_linkpost, null);

            } else if (mPost.postRefType == 2) {

                mPostListItem = (PostListItem) LayoutInflater.from(this).inflate(
                        R.layout.list_item_videopost, null);

            }
        }

        // The header hides its counts row and its more button, since this screen shows the
        // comments themselves.
        if (mPostListItem != null) {
            mPostListItem.setPost(mPost);
            mPostListItem.setHidePostDetailCountLayout(true);
            mPostListItem.m_btnMore.setVisibility(View.GONE);
            mListViewPostDetail.addHeaderView(mPostListItem);
        }
    }

    /**
     * Starts one page request at a time; repeat calls while mLoading is set are ignored. The flags
     * are cleared in mListenerLoadFinished.
     */
    public final void loadComments() {

        if (mLoading)
            return;

        mLoading = true;
        mPostDetailsAdapter.mLoading = true;

        // Requests page mPage with a page size of 20 for this post; the page-full check in the
        // listener relies on that 20.
        mCommentsLoader = new SocialCommentsLoader(this, mPost.postID, 0, mPage, 20);
        mCommentsLoader.setListenerLoadFinished(mListenerLoadFinished);
        mCommentsLoader.execute();
    }

    @Override
    public void onStop() {

        super.onStop();

    }

    @Override
    public void onDestroy() {
        // Compares before clearing, so only the instance stored in currentActivity sets it back to
        // null.
        if (currentActivity == this) {
            currentActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {

        super.onResume();

        // Waits 200 ms, then closes the emoji or sticker pane and asks the keyboard to show for
        // the message field.
        new Handler().postDelayed(() -> {
            editMessageFragment.setPaneInvisible();
            EditText editText = findViewById(R.id.edit_message);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }, 200);

        // Screen tracking only happens when YabbManager provides an analytics tracker.
        FirebaseAnalytics firebaseAnalytics = YabbManager.getTracker();

        if (firebaseAnalytics != null) {
            firebaseAnalytics.setCurrentScreen(this, "Comment Screen", null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.post_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // Up navigation first closes the pane and keyboard, then finishes the activity. Every
            // menu item returns true.
            case android.R.id.home:

                if (editMessageFragment.isPaneVisible()){
                    editMessageFragment.setPaneInvisible();
                }

                hideSoftKeyboard();

                finish();

                return true;
        }
        return true;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires when the last row is visible, for example first 10 plus 8 visible against 18
        // total. The visibleItemCount check skips the empty initial layout pass.
        if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {

            if (visibleItemCount != 0) {

                // onScroll runs many times during a fling; the mLoading check keeps it to one
                // request.
                if (mLoadMore && (!mLoading)) {
                    // The footer spinner is only shown for later pages; page 1 uses the swipe
                    // spinner.
                    if (mPage > 1) {
                        mLoadmoreLayout.setVisibility(View.VISIBLE);
                    }
                    loadComments();
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        // Restarts paging from page 1 with a full replace. If a load is already running,
        // loadComments returns early, but mRefresh stays set, so the running load's result
        // replaces the list.
        mPage = 1;
        mRefresh = true;
        mSwipeRefreshLayoutComment.setRefreshing(true);
        loadComments();
    }

    /**
     * Deletes one comment on the server, then removes it from the screen. The activity is held
     * weakly so a running task does not keep it alive; each step checks that it still exists and
     * is not finishing.
     */
    public static class DeleteCommentTask extends AsyncTask<Void, Void, String> {

        public WeakReference<CommentsActivity> activityReference;
        public Comment commentItem;
        public ProgressDialog mLoadingDialog;

        public DeleteCommentTask(CommentsActivity context, Comment commentItem) {

            activityReference = new WeakReference<>(context);
            mLoadingDialog = new ProgressDialog(context);
            this.commentItem = commentItem;
        }

        @Override
        public void onPreExecute() {

            final CommentsActivity context = activityReference.get();
            if (context != null && !context.isFinishing()) {
                mLoadingDialog.setMessage(context.getResources().getString(R.string.string_deleting_comment__));
                mLoadingDialog.show();
            }

        }

        @Override
        public String doInBackground(Void... arg0) {

            final CommentsActivity context = activityReference.get();
            String success = "0";
            if (context != null && !context.isFinishing()) {

                // Returns "1" only when removeComment reports success; otherwise, or when the
                // activity is gone, it returns "0".
                if (Connect.getInstance(context).removeComment(commentItem.commentID))
                    success = "1";
            }
            return success;
        }

        @Override
        public void onPostExecute(String result) {

            try {
                // Dismissing can throw once the dialog's window is gone, so the exception is
                // logged and ignored.
                mLoadingDialog.dismiss();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            final CommentsActivity context = activityReference.get();
            if (context != null && !context.isFinishing() && result.equals("1")) {
                // A top-level comment is removed from mComments through List.remove, which matches
                // by equals. A reply is removed by the adapter under its parent.
                if (commentItem.parentID == 0) {
                    context.mComments.remove(commentItem);
                    context.mPostDetailsAdapter.notifyDataSetChanged();
                } else {
                    context.mPostDetailsAdapter.deleteReplyComment(commentItem);
                }
                // Pre-decrements the post's comment count and publishes the new value to
                // SocialCountsHolder.
                SocialCountsHolder.getInstance().setCommentedCount(context.mPost.postID, --context.mPost.postCommentsCount);
            }
        }
    }

    /**
     * Sends a text comment, or an animated sticker comment when type is 3. args[0] is the message
     * and args[1] the sticker; the args are copied into the task's own array, and with no args the
     * field stays null.
     */
    public static class SendCommentTask extends AsyncTask<Void, Void, Comment> {

        public WeakReference<CommentsActivity> activityReference;
        public ProgressDialog mLoadingDialog;
        public String[] args;
        public int type;

        public SendCommentTask(CommentsActivity context, int type, String... args) {

            activityReference = new WeakReference<>(context);
            mLoadingDialog = new ProgressDialog(context);
            this.type = type;

            if (args.length > 0) {
                this.args = new String[args.length];
                System.arraycopy(args, 0, this.args, 0, args.length);
            }
        }

        @Override
        public void onPreExecute() {

            final CommentsActivity context = activityReference.get();
            if (context != null && !context.isFinishing()) {
                mLoadingDialog.setMessage(context.getResources().getString(R.string.string_sending_comment__));
                mLoadingDialog.show();
            }

        }

        @Override
        public Comment doInBackground(Void... arg0) {

            final CommentsActivity context = activityReference.get();
            Comment comment = null;
            if (context != null && !context.isFinishing()) {
                switch (type) {
                    default: // Send Text comment

                        // mParentID is read here at send time, so a reply started or cancelled
                        // before this runs changes where the comment goes.
                        comment = Connect.getInstance(context).sendComment(
                                context.mPost.postID, context.mParentID, args[0]);

                        break;

                    case 3:

                        comment = Connect.getInstance(context).sendCommentAnimation(
                                context.mPost.postID, context.mParentID, args[0], args[1]);

                        break;
                }
            }
            return comment;
        }

        @Override
        public void onPostExecute(Comment result) {

            try {
                mLoadingDialog.dismiss();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            final CommentsActivity context = activityReference.get();
            // Only a non-null result reaches updateComments, so a failed send leaves the reply
            // banner as it was.
            if (context != null && !context.isFinishing() && result != null) {
                context.updateComments(result);
            }
        }
    }

    /**
     * Uploads an edited photo comment. The text and caption are captured in the constructor, so
     * clearing the input field in onPreExecute does not lose them.
     */
    public static class SendPhotoTask extends AsyncTask<Void, Void, Comment> {

        public WeakReference<CommentsActivity> activityReference;
        public String commentText;
        public String commentCaption;
        public Bitmap mBitmap;
        public ProgressDialog mLoadingDialog;

        public SendPhotoTask(CommentsActivity context, Bitmap bitmap, String commentText, String commentCaption) {

            activityReference = new WeakReference<>(context);
            this.mBitmap = bitmap;
            this.commentText = commentText;
            this.commentCaption = commentCaption;

            mLoadingDialog = new ProgressDialog(context);
        }

        @Override
        public void onPreExecute() {

            final CommentsActivity context = activityReference.get();
            if (context != null && !context.isFinishing()) {

                // Empties the message field once the send starts.
                context.editMessageFragment.edit.setText(null);

                mLoadingDialog.setMessage(context.getString(R.string.string_posting_));
                mLoadingDialog.show();
            }

        }

        @Override
        public Comment doInBackground(Void... arg0) {

            final CommentsActivity context = activityReference.get();
            Comment comment = null;
            if (context != null && !context.isFinishing()) {

                final Connect connect = Connect.getInstance(context.getBaseContext());
                // A null bitmap sends nothing, and onPostExecute just closes the dialog.
                if (mBitmap != null) {
                    comment = connect.sendCommentPhoto(
                            context.mPost.postID, context.mParentID, commentText, commentCaption, mBitmap);
                }
            }

            return comment;
        }

        @Override
        public void onPostExecute(Comment result) {

            final CommentsActivity context = activityReference.get();
            if (context != null && !context.isFinishing()) {

                // Releases the task field before handling the result, both on success and on
                // failure.
                context.mSendPhotoTask = null;
                try {
                    mLoadingDialog.dismiss();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }

                if (result != null){
                    context.updateComments(result);
                }

            }
        }

        /**
         * Cancellation only clears the field and the dialog; no comment is added.
         */
        @Override
        public void onCancelled() {
            final CommentsActivity context = activityReference.get();
            if (context != null && !context.isFinishing()) {
                context.mSendPhotoTask = null;
                try {
                    mLoadingDialog.dismiss();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uploads an edited video comment. Before sending, it compresses the video when its bitrate is
     * too high.
     */
    public static class SendVideoTask extends AsyncTask<Void, Void, Comment> {

        public WeakReference<CommentsActivity> activityReference;
        public String mVideoUrl;
        public String commentText;
        public String commentCaption;
        public ProgressDialog mLoadingDialog;

        public SendVideoTask(CommentsActivity context, String videoUrl, String commentText, String commentCaption) {

            activityReference = new WeakReference<>(context);
            this.mVideoUrl = videoUrl;
            this.commentText = commentText;
            this.commentCaption = commentCaption;

            mLoadingDialog = new ProgressDialog(context);
        }

        @Override
        public void onPreExecute() {

            final CommentsActivity context = activityReference.get();
            if (context != null && !context.isFinishing()) {

                context.editMessageFragment.edit.setText(null);

                mLoadingDialog.setMessage(context.getString(R.string.string_posting_));
                mLoadingDialog.show();

            }

        }

        @Override
        public Comment doInBackground(Void... arg0) {

            final CommentsActivity context = activityReference.get();

            Comment comment = null;
            if (context != null && !context.isFinishing()) {

                if (StringUtils.isNotEmpty(mVideoUrl)) {

                    MediaMetadataRetriever rmd = new MediaMetadataRetriever();
                    rmd.setDataSource(mVideoUrl);
                    // The metadata bitrate is in bits per second; dividing by 1000 gives kbit/s.
                    // Example: 4,500,000 becomes 4500, which is above 2000 and gets compressed;
                    // 1,200,000 becomes 1200 and is sent as it is.
                    int bitrate = Integer.parseInt(rmd.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)) / 1000;
                    try {
                        rmd.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String videoUrl = mVideoUrl;

                    // Compress videos above 2000 kbit/s before sending
                    if (bitrate > 2000) {

                        // Compresses the video with a limit of 2000 and sends the returned path
                        // instead of the original.
                        videoUrl = JabberLayer.getInstance().newCompressVideo(mVideoUrl, false, 2000);
                    }

                    comment = Connect.getInstance(context.getBaseContext()).sendCommentVideo(
                            context.mPost.postID, context.mParentID, videoUrl, commentText, commentCaption);

                }
            }

            return comment;
        }

        @Override
        public void onPostExecute(Comment result) {

            final CommentsActivity context = activityReference.get();
            if (context != null && !context.isFinishing()) {

                context.mSendVideoTask = null;
                try {
                    mLoadingDialog.dismiss();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }

                if (result != null){
                    context.updateComments(result);
                }

            }
        }

        @Override
        public void onCancelled() {
            final CommentsActivity context = activityReference.get();
            if (context != null && !context.isFinishing()) {
                context.mSendVideoTask = null;
                try {
                    mLoadingDialog.dismiss();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Posts a GIF comment from the details GifActivity returned. The id, both URLs, width and
     * height must all be non-empty, while the text and caption may be empty.
     */
    public static class SendGifTask extends AsyncTask<Void, Void, Comment> {

        public WeakReference<CommentsActivity> activityReference;
        public String mGifID;
        public String mGifUrl;
        public String mMediaUrl;
        public String mGifWidth;
        public String mGifHeight;
        public String mCommentText;
        public String mCommentCaption;
        public ProgressDialog mLoadingDialog;

        public SendGifTask(CommentsActivity context, String gifId, String gifUrl, String mediaUrl, String gifWidth, String gifHeight, String commentText, String commentCaption) {

            activityReference = new WeakReference<>(context);
            this.mGifID = gifId;
            this.mGifUrl = gifUrl;
            this.mMediaUrl = mediaUrl;
            this.mGifWidth = gifWidth;
            this.mGifHeight = gifHeight;
            this.mCommentText = commentText;
            this.mCommentCaption = commentCaption;

            mLoadingDialog = new ProgressDialog(context);
        }

        @Override
        public void onPreExecute() {

            final CommentsActivity context = activityReference.get();
            if (context != null && !context.isFinishing()) {

                context.editMessageFragment.edit.setText(null);

                mLoadingDialog.setMessage(context.getString(R.string.string_posting_));
                mLoadingDialog.show();

            }

        }

        @Override
        public Comment doInBackground(Void... arg0) {

            final CommentsActivity context = activityReference.get();

            Comment comment = null;
            if (context != null && !context.isFinishing()) {

                if (StringUtils.isNotEmpty(mGifID) && StringUtils.isNotEmpty(mGifUrl)
                        && StringUtils.isNotEmpty(mMediaUrl)
                        && StringUtils.isNotEmpty(mGifWidth) && StringUtils.isNotEmpty(mGifHeight)) {

                    comment = Connect.getInstance(context.getBaseContext()).sendCommentGif(
                            context.mPost.postID, context.mParentID, mGifID, mGifUrl, mMediaUrl, mGifWidth, mGifHeight, mCommentText, mCommentCaption);

                }
            }

            return comment;
        }

        @Override
        public void onPostExecute(Comment result) {

            final CommentsActivity context = activityReference.get();
            if (context != null && !context.isFinishing()) {

                context.mSendGifTask = null;
                try {
                    mLoadingDialog.dismiss();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }

                // Passes the GIF id to shouldAutoPlay before the result is checked, so this
                // happens even when the send failed.
                context.mPostDetailsAdapter.shouldAutoPlay(mGifID);

                if (result != null){
                    context.updateComments(result);
                }

            }
        }

        @Override
        public void onCancelled() {
            final CommentsActivity context = activityReference.get();
            if (context != null && !context.isFinishing()) {
                context.mSendGifTask = null;
                try {
                    mLoadingDialog.dismiss();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Request codes: 1 image picked, 2 photo taken, 3 video recorded, 4 video picked, 5 edit
     * result, 6 GIF chosen. Codes 1 to 4 all lead to GPUImageEditActivity under code 5, and code 5
     * sends the edited media.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Unlocks orientation for both camera codes before the result check, so a cancelled
        // capture also releases the lock taken in takePhoto or takeVideo.
        if (requestCode == 3
                || requestCode == 2) {
            unlockOrientation();
        }

        if (resultCode != RESULT_OK)
            return;

        if (editMessageFragment != null)
            editMessageFragment.loadStickerPackButtons();

        switch (requestCode) {

            case 4: {
                // The picker returns paths in "all_path"; only the first path is edited.
                String[] selectedVideoPath = data.getStringArrayExtra("all_path");
                if (selectedVideoPath != null && selectedVideoPath.length > 0) {
                    if (!TextUtils.isEmpty(selectedVideoPath[0])) {
                        Intent intent = new Intent(this, GPUImageEditActivity.class);
                        intent.setAction("Video");
                        intent.putExtra("videoUri", selectedVideoPath[0]);
                        startActivityForResult(intent, 5);
                    }
                }

                break;
            }
            case 3: {

                Uri videoUri = data.getData();

                if (videoUri == null)
                    return;

                // Turns the camera app's content Uri into a file path for the editor.
                String videoPath = FileProvider7.getUriRealPath(this, videoUri);

                Intent intent = new Intent(this, GPUImageEditActivity.class);
                intent.setAction("Video");
                intent.putExtra("videoUri", videoPath);
                startActivityForResult(intent, 5);

                break;
            }
            case 1: {
                String[] selectedImagePath = data
                        .getStringArrayExtra("all_path");
                if (selectedImagePath != null && selectedImagePath.length > 0) {
                    if (!TextUtils.isEmpty(selectedImagePath[0])) {
                        Intent intent = new Intent(this, GPUImageEditActivity.class);
                        intent.setAction("Photo");
                        intent.putExtra("imageUri", selectedImagePath[0]);
                        startActivityForResult(intent, 5);
                    }
                }
                break;
            }
            case 2: {

                String imagePath = data
                        .getStringExtra("image_path");

                if (!TextUtils.isEmpty(imagePath)) {

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

                    // Autosave is on unless the preference is set to false. The gallery name is
                    // the text after the last '/', so "/a/b/IMG_1.jpg" gives "IMG_1.jpg".
                    if (sp.getBoolean("enable-photo_autosave", true)) {
                        String photoName = imagePath.substring(imagePath.lastIndexOf("/") + 1);
                        MediaStorage.saveMediaToGallery(this, photoName);
                    }

                    Intent intent = new Intent(this, GPUImageEditActivity.class);
                    intent.setAction("Photo");
                    intent.putExtra("imageUri", imagePath);
                    startActivityForResult(intent, 5);
                }
                break;
            }
            case 5: {
                String resultComment = data.getStringExtra("RESULT_COMMENT");
                String imagePath = data.getStringExtra("RESULT_EDIT_IMAGE");
                String videoPath = data.getStringExtra("RESULT_EDIT_VIDEO");

                boolean isVideo = data.getBooleanExtra("RESULT_IS_VIDEO", false);

                // RESULT_IS_VIDEO tells the two edit outcomes apart, since photos and videos both
                // return under code 5.
                if (isVideo) {

                    // Edit Image returns video to send
                    mSendVideoTask = new SendVideoTask(this, videoPath,
                            editMessageFragment.getMessage(), resultComment);
                    mSendVideoTask.execute();

                } else {

                    // Decodes the edited image with 800 by 800 as the requested size.
                    Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(imagePath, 800, 800);

                    // Edit Image returns photo to send
                    mSendPhotoTask = new SendPhotoTask(this, bitmap,
                            editMessageFragment.getMessage(), resultComment.trim());
                    mSendPhotoTask.execute();
                }
                break;
            }
            case 6: {


                // The picker's extras are read by name and handed to SendGifTask, with the current
                // message as the comment text.
                String gifId = data.getStringExtra("gifID");
                Bitmap bitmap = data.getParcelableExtra("thumb");
                String fileSize = data.getStringExtra("fileSize");
                String gifUrl = data.getStringExtra("gifUrl");
                String mediaUrl = data.getStringExtra("mediaURL");
                String gifWidth = data.getStringExtra("gifWidth");
                String gifHeight = data.getStringExtra("gifHeight");
                String comment = data.getStringExtra("comment");

                mSendGifTask = new SendGifTask(this, gifId, gifUrl, mediaUrl,
                        gifWidth, gifHeight, editMessageFragment.getMessage(), comment.trim());
                mSendGifTask.execute();
                break;
            }
        }
    }

    /**
     * Without camera permission it asks under code 1, which onRequestPermissionsResult retries on
     * a grant. With permission it locks orientation and opens CameraActivity under result code 2.
     */
    public final void takePhoto() {

        if (!PermissionUtils.hasPermissions(this, Manifest.permission.CAMERA)) {
            PermissionUtils.requestPermissions(this, 1, Manifest.permission.CAMERA);
            return;
        }

        lockOrientation();

        Intent intent = new Intent(this, CameraActivity.class);
        startActivityForResult(intent, 2);

    }

    /**
     * Permission code 2 plays the same role for video. If no app can handle video capture nothing
     * happens, and orientation is not locked.
     */
    public final void takeVideo() {

        if (!PermissionUtils.hasPermissions(this, Manifest.permission.CAMERA)) {
            PermissionUtils.requestPermissions(this, 2, Manifest.permission.CAMERA);
            return;
        }

        Intent video = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (video.resolveActivity(getPackageManager()) != null) {

            lockOrientation();
            try {

                // Lets the camera app read the capture Uri.
                video.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(video, 3);
            } catch (RuntimeException exc) {
                exc.printStackTrace();
            }
        }

    }

    /**
     * Permission request codes are separate from activity request codes; code 1 retries takePhoto
     * and code 2 retries takeVideo. A denial or an empty result shows a toast pointing to
     * settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            } else {
                Toast.makeText(this, R.string.string_go_to_setting_enable_camera_permission, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takeVideo();
            } else {
                Toast.makeText(this, R.string.string_go_to_setting_enable_camera_permission, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A comment counts as valid only with a positive id. Replies go to the adapter under their
     * parent; top-level comments are appended unsorted and the list scrolls to them. The reply
     * state is reset whether or not the comment was added.
     */
    public final void updateComments(Comment comment) {
        if (comment != null && comment.commentID > 0) {
            if (comment.parentID > 0) {
                mPostDetailsAdapter.addReplyComment(comment.parentID, comment);
            } else {
                mComments.add(comment);
                mPostDetailsAdapter.notifyDataSetChanged();
                // Header count plus index of the last comment: with 1 header and 5 comments the
                // list moves to position 5.
                mListViewPostDetail.post(() -> mListViewPostDetail.setSelection(mListViewPostDetail.getHeaderViewsCount() + mComments.size() - 1));
            }
            // Pre-increments the post's comment count and publishes the new value to
            // SocialCountsHolder.
            SocialCountsHolder.getInstance().setCommentedCount(mPost.postID, ++mPost.postCommentsCount);
        }

        mParentID = 0;
        mReplyLayout.setVisibility(View.GONE);
    }

    /**
     * Orientation ignores the rotation sensor until unlockOrientation runs, which covers the time
     * the camera is open.
     */
    public void lockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }

    public void unlockOrientation() {
        /*
         * Release the lock made by lockOrientation
         */
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Records when the finger goes down so the ACTION_UP branch can measure the press.
        if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
            mTouchDownTime = System.currentTimeMillis();
        }

        if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
            // A press shorter than 200 ms counts as a tap on the list and collapses the compose
            // pane. Returning false lets the list still scroll and handle clicks.
            if (System.currentTimeMillis() - mTouchDownTime < 200) {
                editMessageFragment.collapse();
            }
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // The first back press closes an open emoji or sticker pane and hides the keyboard; only a
        // back press with no pane open leaves the screen.
        if (editMessageFragment.isPaneVisible()) {

            editMessageFragment.setPaneInvisible();
            hideSoftKeyboard();
        } else {
            super.onBackPressed();
        }
    }
}
