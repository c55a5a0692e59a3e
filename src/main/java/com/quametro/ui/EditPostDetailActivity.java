/*
 * Shows one post as a list header above its first page of comments, with an editable caption box,
 * and saves the new caption to the server. Creation loads the post from the intent, builds the
 * header and adapter, then fetches comments in the background and appends them. Saving writes the
 * edited text into the shared mPost, sends it through UpdateCaptionLoader, broadcasts the updated
 * post locally and closes the screen. The header's share button opens an action sheet whose items
 * share to the news feed, forward to chat or download the media. Two nested tasks, sharing and
 * deleting a comment, reach the activity through weak references and update its mPost, mComments
 * and the shared count holder.
 */
package com.quametro.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.AppHelper;
import com.quametro.R;
import com.quametro.connect.Comment;
import com.quametro.connect.Connect;
import com.quametro.connect.Post;
import com.quametro.connect.WeLikeUser;
import com.quametro.loaders.SocialCommentsLoader;
import com.quametro.loaders.UpdateCaptionLoader;
import com.quametro.manager.YabbManager;
import com.quametro.ui.adapters.PostDetailsAdapter;
import com.quametro.ui.fragments.SocialCountsHolder;
import com.quametro.ui.views.CustomActionSheet;
import com.quametro.ui.views.PostListItem;
import com.quametro.util.UtilFileDownloader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class EditPostDetailActivity extends CommonActionBarActivity {

    /**
     * Backing list for mPostDetailsAdapter; it is filled by the comments loader and shrunk by
     * DeleteCommentTask, and each change is followed by notifyDataSetChanged.
     */
    public ArrayList<Comment> mComments = new ArrayList<>();
    public PostListItem mPostListItem;
    public ListView mListViewPostDetail;
    public Post mPost;
    public EditText mEditTextCaption;
    public PostDetailsAdapter mPostDetailsAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editpost_detail);
        // Opens the keyboard with the window, since the screen's purpose is editing the caption
        // focused at the end of onCreate.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            // Set up the custom title view

            actionBar.setCustomView(R.layout.actionbar_custom);
            TextView mTitle = actionBar.getCustomView().findViewById(R.id.txtTitle);
            mTitle.setText(getString(R.string.string_edit_info).toUpperCase());

        }

        // Looks up the platform's own action bar title view by name; if no such id exists,
        // findViewById returns null and the recolouring is skipped.
        int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        TextView titleTextView = findViewById(titleId);
        if (titleTextView != null) {
            titleTextView.setTextColor(0xFF444444);
        }

        // The intent must carry the post under this key: mPost is dereferenced below without a
        // null check.
        mPost = (Post) getIntent().getSerializableExtra("com.quametro.connect.Post");

        mPostDetailsAdapter = new PostDetailsAdapter(this, mComments);
        mPostDetailsAdapter.setMode(com.daimajia.swipe.util.Attributes.Mode.Single);
        // The listener field is initialised at declaration, before onCreate runs, so it is already
        // set when assigned here.
        mPostDetailsAdapter.listener = mPostDetailAdapterListener;

        mListViewPostDetail =  findViewById(R.id.listViewPostDetail);
        // The header is added before setAdapter at 91; on older platform versions ListView does
        // not accept header views once an adapter is set.
        initPostHeaderView();

        mListViewPostDetail.setAdapter(mPostDetailsAdapter);

        // The post's first page of comments, as CommentsActivity loads it.
        SocialCommentsLoader commentsLoader = new SocialCommentsLoader(this, mPost.postID, 0, 1, 20);
        // Runs when the loader finishes; the comments are appended to the list the adapter already
        // holds, so the notify call redraws the rows.
        commentsLoader.setListenerLoadFinished((id, comments) -> {
            mComments.addAll(comments);
            mPostDetailsAdapter.notifyDataSetChanged();
        });
        commentsLoader.execute();

        mEditTextCaption = findViewById(R.id.edittext_content);
        // The caption box starts with the current title so that saving unchanged text writes back
        // the same caption.
        mEditTextCaption.setText(mPost.postTitle);
        mEditTextCaption.requestFocus();
	}

	/**
	 * Inflates the header row only once and chooses its layout from postRefType: 0 picture, 1
	 * link, 2 video. Only these three values create a header, and mPostListItem must exist by
	 * setPost at 125. Of the listener callbacks, only share does anything; the More button is
	 * hidden. Adding the header shifts every ListView position by one relative to mComments.
	 */
	@SuppressLint("InflateParams")
    public final void initPostHeaderView() {

        if (mPostListItem == null) {
            if (mPost.postRefType == 0) {
                // image
                mPostListItem = (PostListItem) LayoutInflater.from(this).inflate(R.layout.list_item_picturepost, null);

            } else if (mPost.postRefType == 1) {
                // link
                mPostListItem = (PostListItem) LayoutInflater.from(this).inflate(R.layout.list_item_linkpost, null);

            } else if (mPost.postRefType == 2) {
                // video
                mPostListItem = (PostListItem) LayoutInflater.from(this).inflate(R.layout.list_item_videopost, null);

            }
        }

        mPostListItem.setPost(mPost);
        mPostListItem.setPostItemListener(new PostListItem.PostItemListener() {

            @Override
            public void OnShareClicked(Post post) {
                showShareActionSheet();
            }

            @Override
            public void OnMoreClicked(Post post) {

            }

            @Override
            public void OnGiftClicked(Post post) {
            }

            @Override
            public void OnReportClicked(Post post) {
            }
        });
        mPostListItem.m_btnMore.setVisibility(View.GONE);

        mListViewPostDetail.addHeaderView(mPostListItem);
    }

    /**
     * Handles row actions from the adapter. Hiding a comment is the only one that changes data,
     * and it works only on comments whose author id equals the signed-in user's id; everyone else
     * gets a toast. Hashtag taps open the hashtag list with every '#' removed, for example "#sale"
     * becomes "sale".
     */
    public PostDetailsAdapter.PostDetailAdapterListener mPostDetailAdapterListener = new PostDetailsAdapter.PostDetailAdapterListener() {

        @Override
        public void onReplyButtonClicked(Comment commentItem) {

        }

        @Override
        public void onHideButtonClicked(final Comment comment) {
            // show delete comment dialog
            if (!Connect.getInstance(EditPostDetailActivity.this).getCurrentUser().userID.equals(comment.user.userID)) {
                Toast.makeText(EditPostDetailActivity.this, getString(R.string.string_cannot_delete), Toast.LENGTH_SHORT).show();
            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(EditPostDetailActivity.this);
                builder.setTitle(R.string.string_action_alert);
                builder.setMessage(R.string.string_delete_comment);
                AlertDialog alert = builder.create();

                // The deletion runs only after this positive button; the negative button's empty
                // handler just lets the dialog close.
                alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.string_yes), (dialog, which) -> {
                    // remove comment in back-ground
                    new DeleteCommentTask(EditPostDetailActivity.this, comment).execute();
                });

                alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.string_no), (dialog, which) -> {

                });

                alert.show();
            }
        }

        @Override
        public void onUserClicked(String currentUserID) {

        }

        @Override
        public void onTagClicked(String hashTag) {
            Intent i = new Intent(EditPostDetailActivity.this, PostListWithHashtagActivity.class);
            i.putExtra("hashtag", hashTag.replace("#", ""));
            startActivity(i);
        }
    };


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_edit_postdetail, menu);
		return true;
	}

	/**
	 * Up hides the keyboard before finishing so it does not stay over the previous screen. Save
	 * does not finish here; saveCaption closes the screen only once the update succeeds. Every
	 * item, known or not, reports as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {

			case android.R.id.home:
                hideSoftKeyboard();
                finish();
				break;
			case R.id.menu_item_save:
                saveCaption();
				break;
		}
		return true;
	}

	@Override
    public void onResume() {
        super.onResume();

        // The tracker may be null, in which case no screen view is recorded.
        FirebaseAnalytics tracker = YabbManager.getTracker();
        if (tracker != null) {
            tracker.setCurrentScreen(this, "Edit Post Screen", null);
        }

    }

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * The edited text is written into mPost before the request, so mPost keeps the new caption
	 * even when the update fails. On success the same object is broadcast locally with action
	 * "UpdatePost" under the key the intent used, so receivers in this process can refresh their
	 * copy. The keyboard is then hidden through the focused view's window token, before finish.
	 */
	public final void saveCaption() {
        showProgress();
		mPost.postTitle = mEditTextCaption.getText().toString();
		UpdateCaptionLoader loader = new UpdateCaptionLoader(this, mPost);
        loader.setListenerLoadFinished(result -> {
            dismissProgress();
            // A failed update returns no post; the screen stays open so the caption can be saved again.
            if (result == null) {
                Toast.makeText(EditPostDetailActivity.this, getString(R.string.string_request_was_failed), Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent();
            intent.setAction("UpdatePost");
            intent.putExtra("com.quametro.connect.Post", mPost);

            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(EditPostDetailActivity.this);
            localBroadcastManager.sendBroadcast(intent);

            View v = getCurrentFocus();
            if (v != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            finish();
        });
        loader.execute();
	}

    /**
     * Downloads the post's media to a file named by AppHelper.GetUniqueFileName. With external
     * storage mounted, a video (type 2) goes to the public Movies directory and anything else to
     * Pictures, each inside a folder named after the app, for example Movies/<app
     * name>/<fileName>. Without it, the file goes to the app's private files directory. The URL is
     * videoUrl for videos and postImagePath otherwise. The finish toast shows only the file name,
     * not the folder.
     */
    public final void savePost() {
        final String fileName = AppHelper.GetUniqueFileName(mPost.postRefType);
        showProgress(false);
        File fileSave;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File mediaStorageDir;
            if (mPost.postRefType == 2) {
                // video
                mediaStorageDir = new File(
                        Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_MOVIES), getString(R.string.app_name) + "/" + fileName);
            } else {
                mediaStorageDir = new File(
                        Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES), getString(R.string.app_name) + "/" + fileName);
            }
            fileSave = mediaStorageDir;
        } else {
            File mediaStorageDir = new File(this.getFilesDir(), fileName);
            fileSave = mediaStorageDir;
        }
        String url;
        if(mPost.postRefType == 2){
            url = mPost.videoUrl;
        }else{
            url = mPost.postImagePath;
        }
        UtilFileDownloader downloader = new UtilFileDownloader(url, fileSave);
        downloader.SetDownloadFinishedListener(() -> {
            String message;
            if (mPost.postRefType == 2) {
                message = getString(R.string.string_video_is_saved_to) + " " + fileName;
            } else {
                message = getString(R.string.string_photo_is_saved_to) + " " + fileName;
            }
            dismissProgress();
            Toast.makeText(EditPostDetailActivity.this, message, Toast.LENGTH_LONG).show();
        });
        downloader.execute();
    }

    /**
     * Posts by the signed-in user cannot be shared: they get an information dialog whose text
     * becomes the "already shared" message when isShared is set. If no user is signed in, the
     * confirmation path is taken. On confirmation the progress indicator is shown and the confirm
     * dialog is passed to SharePostTask, which dismisses it when the request returns.
     */
    public final void sharePostInNews() {
        WeLikeUser currentUser = Connect.getInstance(this).getCurrentUser();
        if (currentUser != null && mPost.postUser.userID.equals(currentUser.userID)) {
            AlertDialog dialog = new AlertDialog.Builder(EditPostDetailActivity.this).create();
            dialog.setTitle(getString(R.string.string_share));
            dialog.setMessage(getString(R.string.string_you_cannot_share_your_own_post));
            if (mPost.isShared) {
                dialog.setMessage(getString(R.string.string_you_cannot_share_post_that_you_already_shared));
            }
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.string_ok), (dialog1, which) -> {
                try {
                    dialog1.dismiss();
                } catch (RuntimeException runExc) {
                    runExc.printStackTrace();
                }

            });
            dialog.show();

        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(EditPostDetailActivity.this);
            alert.setTitle(getResources().getString(R.string.string_confirm_post_for_news));
            alert.setPositiveButton(android.R.string.yes, (dialog, whichButton) -> {
                showProgress(false);
                // share post now
                new SharePostTask(EditPostDetailActivity.this, dialog).execute();
            });
            alert.setNegativeButton(android.R.string.cancel, (dialog, whichButton) -> {
                try {
                    dialog.dismiss();
                } catch (RuntimeException runExc) {
                    runExc.printStackTrace();
                }
            });
            alert.create().show();
        }
    }

    public final void sharePostToChat() {
        Intent i = new Intent(this, BroadcastMessageActivity.class);
        i.putExtra("post-to-share", mPost);
        startActivity(i);
    }

    /**
     * The item order comes from R.array.shareDatas: 0 shares to the news feed, 1 forwards to chat,
     * 2 saves the media, and any other position only dismisses the sheet. Any exception while
     * building or showing the sheet is printed and no sheet appears.
     */
    public final void showShareActionSheet() {
        try {
            CustomActionSheet actionSheet = new CustomActionSheet(this);
            actionSheet.setCancelButtonTitle(getString(R.string.string_cancel));
            actionSheet.setOtherButtonTitles(getResources().getStringArray(R.array.shareDatas));
            actionSheet.setListener(new CustomActionSheet.ActionSheetListener() {

                @Override
                public void onCancel(CustomActionSheet actionSheet) {
                    try {
                        actionSheet.dismiss();
                    } catch (Exception ignored) {
                        // dismiss failures are ignored
                    }
                }

                @Override
                public void onOtherButtonClick(CustomActionSheet actionSheet, int position) {
                    if (position == 0) {
                        // share to newsfeed
                        sharePostInNews();
                    } else if (position == 1) {
                        sharePostToChat();
                    } else if (position == 2) {
                        savePost();
                    }
                    try {
                        actionSheet.dismiss();
                    } catch (Exception ignored) {
                        // dismiss failures are ignored
                    }
                }
            });
            actionSheet.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Shares mPost to the news feed off the main thread. The weak reference keeps the task from
     * holding a closed activity in memory; if the activity is gone or finishing, the request is
     * skipped and no UI is touched afterwards.
     */
    public static class SharePostTask extends AsyncTask<Void, Void, Post> {

        public WeakReference<EditPostDetailActivity> activityReference;
        public DialogInterface dialog;

        public SharePostTask(EditPostDetailActivity context, DialogInterface dialog) {
            activityReference = new WeakReference<>(context);
            this.dialog = dialog;
        }

        @Override
        public Post doInBackground(Void... voids) {
            EditPostDetailActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return null;
            }
            Post result;
            try {
                // A runtime failure from the request is turned into a null result, which
                // onPostExecute treats as "no new count".
                result = Connect.getInstance(activity).sharePost(activity.mPost.postID);
            } catch (RuntimeException runExc) {
                runExc.printStackTrace();
                result = null;
            }
            return result;
        }

        @Override
        public void onPostExecute(Post result) {
            EditPostDetailActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.dismissProgress();

            try {
                dialog.dismiss();
            } catch (RuntimeException runExc) {
                runExc.printStackTrace();
            }

            SocialCountsHolder socialCountsHolder = SocialCountsHolder.getInstance();
            if (result != null) {
                // The local share count only rises: for example, with 3 locally, a server count of
                // 4 is stored in mPost and the holder, but a count of 3 or less changes nothing.
                if (result.postSharesCount > activity.mPost.postSharesCount) {
                    activity.mPost.postSharesCount = result.postSharesCount;
                    socialCountsHolder.setSharedCount(activity.mPost.postID, result.postSharesCount);
                }
            }

            // The friends refresh is flagged whether or not the share succeeded.
            socialCountsHolder.setNeedRefreshFriends(true);
        }
    }

    /**
     * Deletes one comment on the server and removes it from the list. The result is the string "1"
     * on success and "0" otherwise, including when the activity has gone away.
     */
    public static class DeleteCommentTask extends AsyncTask<Void, Void, String> {

        public ProgressDialog mLoadingDialog;

        public Comment commentItem;
        public WeakReference<EditPostDetailActivity> activityReference;

        public DeleteCommentTask(EditPostDetailActivity context, Comment comment) {
            activityReference = new WeakReference<>(context);

            // The progress dialog is built with the activity as its context, so the task must be
            // created on the main thread while the activity is alive.
            mLoadingDialog = new ProgressDialog(context);
            this.commentItem = comment;

        }

        @Override
        public void onPreExecute() {
            EditPostDetailActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            mLoadingDialog.setMessage(activity.getResources().getString(R.string.string_deleting_comment__));
            mLoadingDialog.show();
        }

        @Override
        public String doInBackground(Void... params) {
            EditPostDetailActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return "0";
            }
            String result = "0";

            boolean resultRemove = Connect.getInstance(activity).removeComment(commentItem.commentID);
            if (resultRemove) {
                result = "1";
            }

            return result;
        }

        @Override
        public void onPostExecute(String result) {
            try {
                // The dialog is dismissed before the activity check, so it does not stay on screen
                // when the activity is finishing.
                mLoadingDialog.dismiss();
            } catch (RuntimeException runExc) {
                runExc.printStackTrace();

            }

            EditPostDetailActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            if (result.equals("1")) {
                // Removal uses Comment's equals, so the object passed in must match one held in
                // mComments. The pre-decrement below lowers mPost's count first, for example 5 to
                // 4, then stores 4 in the holder.
                activity.mComments.remove(commentItem);
                activity.mPostDetailsAdapter.notifyDataSetChanged();

                SocialCountsHolder socialCountsHolder = SocialCountsHolder.getInstance();
                // The post's own comment count goes down by one; the list holds only the first page.
                socialCountsHolder.setCommentedCount(activity.mPost.postID, --activity.mPost.postCommentsCount);
            }
        }
    }

}
