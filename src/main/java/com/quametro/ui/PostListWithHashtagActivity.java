/*
 * Shows a paged list of posts for one hashtag, taken from the launching intent's "hashtag" extra,
 * and lets the user share, save, download, edit, delete, report or unfollow from each row.
 * onCreate binds a TimelineAdapter to mPosts and asks TimelineByHashtagLoader for page 1.
 * mLoadFinishedListener appends each page, and after a full page of 20 it advances mPage and sets
 * mLoadMore, so onScroll fetches the next page once the last row is visible; mLoading stops
 * overlapping fetches. Network actions run in static AsyncTask subclasses that reach the activity
 * through a WeakReference and return early once it is gone or finishing. Local "UpdatePost" and
 * "RemovePost" broadcasts, received between onStart and onStop, keep the rows in step with changes
 * made on other screens.
 */
package com.quametro.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.AppHelper;
import com.quametro.R;
import com.quametro.connect.Connect;
import com.quametro.connect.Post;
import com.quametro.connect.WeLikeUser;
import com.quametro.loaders.DownloadTask;
import com.quametro.loaders.TimelineByHashtagLoader;
import com.quametro.manager.GiftManager;
import com.quametro.manager.YabbManager;
import com.quametro.ui.adapters.TimelineAdapter;
import com.quametro.ui.fragments.SocialCountsHolder;
import com.quametro.ui.views.CustomActionSheet;
import com.quametro.ui.views.PostListItem;
import com.quametro.util.UtilFileDownloader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import nl.dionsegijn.konfetti.KonfettiView;

import nl.dionsegijn.konfetti.ParticleSystem;

/**
 * The activity is its own list scroll listener, so paging is driven from onScroll rather than from
 * a footer or button.
 */
public class PostListWithHashtagActivity extends CommonActionBarActivity implements AbsListView.OnScrollListener
{
	/**
	 * Page number passed to the next loader; starts at 1, grows only after a full page arrives and
	 * is reset to 1 by UnfollowUserTask before a reload.
	 */
	public int							mPage;
	/**
	 * mLoading is true while a scroll-triggered fetch is outstanding; mLoadMore is true only when
	 * the last page held 20 posts, meaning more may exist.
	 */
	public boolean						mLoading, mLoadMore;
	public TimelineAdapter				mTimelineAdapter;
	public ProgressDialog				mProgressDialog;
	public String						mHashtag;
	/**
	 * The same list instance is handed to the adapter, so rows are changed in place and followed
	 * by notifyDataSetChanged; replacing this reference would disconnect the adapter.
	 */
	public ArrayList<Post>				mPosts					= new ArrayList<Post>();
	/**
	 * Holds only the most recent download started from the "more" sheet; each new download
	 * overwrites it.
	 */
	public DownloadTask				mDownloadTask;
	public DownloadTask.OnSaveFinishedListener mListenerDownload;
	/**
	 * Targets of doAnimation (particle effects) and moreAnimation (extra view animations).
	 */
	public KonfettiView konfettiView;
	public RelativeLayout mAnimView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hashtag);

		// getExtras() returns null when the intent carries no extras, so this screen must be
		// started with a "hashtag" extra.
		mHashtag = getIntent().getExtras().getString("hashtag");

		// ========== Initialize actionbar
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.actionbar_custom);

			View customNav = actionBar.getCustomView();
			TextView txtTitle = (TextView) customNav.findViewById(R.id.txtTitle);
			// The title shows the tag with a leading '#', e.g. "travel" becomes "#travel".
			txtTitle.setText(String.format("#%s", mHashtag));
			Space spanView = (Space) customNav.findViewById(R.id.span);
			spanView.setVisibility(View.VISIBLE);
		}

		// ========== Initialize progress dialog
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.string_loading__));

		ListView listViewPost = findViewById(R.id.listview_post);
		mTimelineAdapter = new TimelineAdapter(this, mPosts);
		mTimelineAdapter.setPostItemListener(mTimelineAdapterListener);
		listViewPost.setAdapter(mTimelineAdapter);
		listViewPost.setOnScrollListener(this);


		konfettiView = (KonfettiView)findViewById(R.id.viewKonfetti);
		mAnimView = (RelativeLayout)findViewById(R.id.animView);

		// The first fetch below does not set mLoading, but mLoadMore stays false until page 1
		// arrives, so onScroll cannot start a second fetch in the meantime.
		mPage = 1;
		mLoadMore = false;
		mLoading = false;

		// Completion callback for DownloadTask runs started from the "more" sheet; it only reports
		// success or failure with a long toast.
		mListenerDownload = new DownloadTask.OnSaveFinishedListener() {
			@Override
			public void onFinished(boolean result) {
				if (result) {
					UiUtils.longToast(PostListWithHashtagActivity.this,
							getResources().getString(
									R.string.string_successfully_saved));
				} else {
					UiUtils.longToast(
							PostListWithHashtagActivity.this,
							getResources().getString(
									R.string.string_request_was_failed));
				}

			}
		};

		loadPostByHashtag();
	}

	/**
	 * Page results arrive here. A page of exactly 20 counts as full: e.g. 20 posts set mLoadMore
	 * and move mPage from 1 to 2, while 7 posts are appended and end paging because mLoadMore
	 * stays false.
	 */
	public TimelineByHashtagLoader.LoadFinishedListener mLoadFinishedListener = new TimelineByHashtagLoader.LoadFinishedListener()
	{
		public void OnLoadFinished(List<Post> posts)
		{
			// Cleared first so that any short page stops further scroll-triggered loads.
			mLoadMore = false;

			if (posts.size() == 20)
			{
				mLoadMore = true;
				mPage++;
			}

			// The list and the mLoading flag are updated only when the page contains at least one
			// post.
			if (posts.size() > 0)
			{
				mPosts.addAll(posts);
				mTimelineAdapter.notifyDataSetChanged();
				mLoading = false;
			}
		}

		public void OnLoadStarted()
		{
		}
	};

	/**
	 * The home/up button closes the screen; every item returns true, so all menu selections are
	 * treated as handled here.
	 */
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		if (menuItem.getItemId() == android.R.id.home)
		{
			finish();
		}

		return true;
	}

	/**
	 * Each return to the foreground refreshes the gift balance (the callback ignores the value)
	 * and, when a tracker exists, logs this screen name to Firebase Analytics.
	 */
	public void onResume()
	{
		super.onResume();

		// Update balance
		GiftManager.getInstance(this).updateBalance(balance -> {
		});

		//======== Log screen tracking
		FirebaseAnalytics mFireBaseTracker = YabbManager.getTracker();
		if (mFireBaseTracker != null)
		{
			mFireBaseTracker.setCurrentScreen(this, "Posts (hashtag) Screen", null);
		}
	}

	/**
	 * A new loader is built on each call and captures mPage at that moment, so callers reset mPage
	 * first when they reload from the start.
	 */
	public final void loadPostByHashtag()
	{
		TimelineByHashtagLoader loader = new TimelineByHashtagLoader(this, mHashtag, mPage);
		loader.setListenerLoadFinished(mLoadFinishedListener);
		loader.execute();
	}

	/**
	 * Entries come from R.array.shareDatas: index 0 shares to news, 1 sends to chat, 2 saves the
	 * media; any other index only closes the sheet. Failures while building or showing the sheet
	 * are printed and swallowed.
	 */
	public final void showShareActionSheet(final Post aPost)
	{
		try
		{
			CustomActionSheet longOptionsActionSheet = new CustomActionSheet(this);
			longOptionsActionSheet.setCancelButtonTitle(getString(R.string.string_cancel));
			longOptionsActionSheet.setOtherButtonTitles(getResources().getStringArray(R.array.shareDatas));
			longOptionsActionSheet.setListener(new CustomActionSheet.ActionSheetListener()
			{
				public void onCancel(CustomActionSheet actionSheet)
				{
					try
					{
						actionSheet.dismiss();
					}
					catch (Exception t)
					{
					}
				}

				public void onOtherButtonClick(CustomActionSheet actionSheet, int index)
				{
					if (index == 0)
					{
						sharePostInNews(aPost);
					}
					else if (index == 1)
					{
						sharePostToChat(aPost);
					}
					else if (index == 2) {
						savePost(aPost);
					}
					// The sheet is closed after the chosen action starts; a failed dismissal is
					// ignored.
					try {
						actionSheet.dismiss();
					} catch (Exception t) {
					}
				}
			});

			longOptionsActionSheet.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * postRefType 2 is handled as video (Movies folder, videoUrl); any other value is handled as a
	 * photo (Pictures folder, postImagePath). Files go into a subfolder named after the app on
	 * public external storage, or into app-private storage when external storage is not mounted.
	 */
	public final void savePost(Post aPost) {
		String photoFileName = AppHelper.GetUniqueFileName(aPost.postRefType);
		// Shown before the download starts and dismissed only in the completion listener below.
		mProgressDialog.show();
		File outputFilePath;
		if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment
				.getExternalStorageState())) {
			if (aPost.postRefType == 2) {
				outputFilePath = new File(android.os.Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), getString(R.string.app_name) + "/" + photoFileName);
			} else {
				outputFilePath = new File(android.os.Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.app_name) + "/" + photoFileName);
			}
		} else {
			outputFilePath = new File(getFilesDir(), photoFileName);
		}
		// Uses the same postRefType test as the folder choice, so a video URL is always paired
		// with the Movies folder.
		final String mediaUrl = (aPost.postRefType == 2) ? aPost.videoUrl
				: aPost.postImagePath;
		UtilFileDownloader fileDownloader = new UtilFileDownloader(mediaUrl,
				outputFilePath);
		fileDownloader
				.SetDownloadFinishedListener(new UtilFileDownloader.DownloadFinishedListener() {
					// The message appends only the file name, not the full folder path.
					public void OnDownloadFinished() {
						String msg="";
						if (aPost.postRefType == 2) {
							msg = getString(R.string.string_video_is_saved_to) + photoFileName;
						}
						else {
							msg = getString(R.string.string_photo_is_saved_to) + photoFileName;
						}

						// The dismissal is guarded so that a failure there does not prevent the
						// toast.
						try {
							mProgressDialog.dismiss();
						} catch (RuntimeException e) {
							e.printStackTrace();
						}

						Toast.makeText(PostListWithHashtagActivity.this, msg,
								Toast.LENGTH_LONG).show();
					}
				});
		fileDownloader.execute();

	}
	/**
	 * Entries come from R.array.reportSelector: index 0 opens the report-reason sheet, index 1
	 * unfollows the post's author; any other index only closes the sheet.
	 */
	public void showReportActionSheet(final Post aPost)
	{
		try
		{
			CustomActionSheet longOptionsActionSheet = new CustomActionSheet(this);
			longOptionsActionSheet.setCancelButtonTitle(getString(R.string.string_cancel));
			longOptionsActionSheet.setOtherButtonTitles(getResources().getStringArray(R.array.reportSelector));
			longOptionsActionSheet.setListener(new CustomActionSheet.ActionSheetListener()
			{
				public void onCancel(CustomActionSheet actionSheet)
				{
					try
					{
						actionSheet.dismiss();
					}
					catch (Exception t)
					{
					}
				}

				public void onOtherButtonClick(CustomActionSheet actionSheet, int index)
				{
					if (index == 0)
						doReport(aPost);
					else if (index == 1)
						unFollow(aPost);

					try
					{
						actionSheet.dismiss();
					}
					catch (Exception t)
					{
					}
				}
			});

			longOptionsActionSheet.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The post travels as the "post-to-share" extra; the receivers in this class read Post with
	 * getSerializableExtra, so it is Serializable.
	 */
	public final void sharePostToChat(Post aPost)
	{
		Intent intent = new Intent(PostListWithHashtagActivity.this, BroadcastMessageActivity.class);
		intent.putExtra("post-to-share", aPost);
		startActivity(intent);
	}

	/**
	 * The current user's own posts cannot be shared to news and get an explanatory alert instead;
	 * any other post gets a yes/cancel confirmation, and yes shows the progress dialog and starts
	 * SharePostTask.
	 */
	public final void sharePostInNews(final Post aPost)
	{
		WeLikeUser aUser = Connect.getInstance(this).getCurrentUser();
		// With no current user the ownership check is skipped and the confirmation is shown.
		if (aUser != null && aPost.postUser.userID.equals(aUser.userID))
		{
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(getString(R.string.string_share));
			alertDialog.setMessage(getString(R.string.string_you_cannot_share_your_own_post));
			// Within the own-post branch, an already shared post gets the more specific message in
			// place of the default one.
			if (aPost.isShared)
			{
				alertDialog.setMessage(getString(R.string.string_you_cannot_share_post_that_you_already_shared));
			}
			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.string_ok), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						dialog.dismiss();
					}
					catch (RuntimeException e)
					{
						e.printStackTrace();
					}
				}
			});
			alertDialog.show();

			// Returning here keeps the confirmation dialog from opening for an own post.
			return;
		}

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getResources().getString(R.string.string_confirm_post_for_news));
		dialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// This dialog is dismissed in SharePostTask.onPostExecute, and only if the activity
				// is still alive.
				mProgressDialog.show();

				// The confirmation dialog is handed to the task, which closes it when the request
				// ends.
				new SharePostTask(PostListWithHashtagActivity.this, dialog, aPost).execute();
			}
		});
		dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				try
				{
					dialog.dismiss();
				}
				catch (RuntimeException e)
				{
					e.printStackTrace();
				}
			}
		});
		dialogBuilder.create().show();
	}

	/**
	 * Static with a WeakReference so that a pending share request does not hold a closed activity;
	 * every use of the activity is preceded by a null and isFinishing check.
	 */
	public static class SharePostTask extends AsyncTask<Void, Void, Post>
	{
		public WeakReference<PostListWithHashtagActivity>	activityReference;
		public DialogInterface										dialog;
		public Post												mPost;

		public SharePostTask(PostListWithHashtagActivity activity, DialogInterface dlg, Post post)
		{
			activityReference = new WeakReference<PostListWithHashtagActivity>(activity);
			dialog = dlg;
			mPost = post;
		}

		@Override
		public Post doInBackground(Void... params)
		{
			PostListWithHashtagActivity activity = activityReference.get();
			// A null result is treated in onPostExecute as "no change", the same as a failed
			// request.
			if (activity == null || activity.isFinishing())
				return null;

			try
			{
				Connect connect = Connect.getInstance(activity);

				// The server's copy of the post is returned so its share count can be compared
				// with the local one.
				return connect.sharePost(mPost.postID);
			}
			catch (RuntimeException e)
			{
				e.printStackTrace();

				return null;
			}
		}

		@Override
		public void onPostExecute(Post modifiedPost)
		{
			try
			{
				// The confirmation dialog is closed before the liveness check, so it is closed
				// even if the activity is gone.
				dialog.dismiss();
			}
			catch (RuntimeException e)
			{
				e.printStackTrace();
			}

			PostListWithHashtagActivity activity = activityReference.get();
			if (activity == null || activity.isFinishing())
				return;

			try
			{
				activity.mProgressDialog.dismiss();
			}
			catch (RuntimeException e)
			{
				e.printStackTrace();
			}

			SocialCountsHolder lSocialCountsHolder = SocialCountsHolder.getInstance();


			// The count is taken only if the server reports more shares, e.g. local 4 and server 5
			// stores 5 on the post and in SocialCountsHolder; a null result or a count that is not
			// higher leaves both unchanged.
			if (modifiedPost != null && modifiedPost.postSharesCount > mPost.postSharesCount)
			{
				mPost.postSharesCount = modifiedPost.postSharesCount;
				lSocialCountsHolder.setSharedCount(mPost.postID, mPost.postSharesCount);
				activity.mTimelineAdapter.notifyDataSetChanged();
			}

			// The friends-refresh flag is raised whether or not the share count changed.
			lSocialCountsHolder.setNeedRefreshFriends(true);
		}
	}

	/**
	 * Asks for confirmation first; yes closes the dialog and starts RemovePostTask, cancel only
	 * closes it.
	 */
	public final void processForRemove(final Post aPost)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getString(R.string.string_confirm_delete_post));
		dialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					dialog.dismiss();
				}
				catch (RuntimeException e)
				{
					e.printStackTrace();
				}

				new RemovePostTask(PostListWithHashtagActivity.this, aPost).execute();
			}
		});
		dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				try
				{
					dialog.dismiss();
				}
				catch (RuntimeException e)
				{
					e.printStackTrace();
				}
			}
		});
		dialogBuilder.create().show();
	}

	/**
	 * Deletes the post on the server; FALSE is returned without a request when the activity is
	 * gone or finishing.
	 */
	public static class RemovePostTask extends AsyncTask<Void, Void, Boolean>
	{
		public WeakReference<PostListWithHashtagActivity>	activityReference;
		public Post										post;

		public RemovePostTask(PostListWithHashtagActivity activity, Post aPost)
		{
			activityReference = new WeakReference<PostListWithHashtagActivity>(activity);
			post = aPost;
		}

		@Override
		public Boolean doInBackground(Void... params)
		{
			PostListWithHashtagActivity activity = activityReference.get();
			if (activity == null || activity.isFinishing())
				return Boolean.FALSE;

			return Connect.getInstance(activity).removePost(post.postID, true);
		}

		@Override
		public void onPostExecute(Boolean result)
		{
			PostListWithHashtagActivity activity = activityReference.get();
			if (activity == null || activity.isFinishing())
				return;

			// On success other screens are told through a local "RemovePost" broadcast keyed by
			// "com.quametro.connect.Post", and the row is removed here at once. This activity's
			// own receiver also gets the broadcast; removePostItem then finds no match and only
			// refreshes the adapter.
			if (result == true)
			{
				Intent updatePostIntent = new Intent();
				updatePostIntent.setAction("RemovePost");
				updatePostIntent.putExtra("com.quametro.connect.Post", post);
				LocalBroadcastManager.getInstance(activity).sendBroadcast(updatePostIntent);

				activity.removePostItem(post);
			}
		}
	}

	/**
	 * Row callbacks from the adapter: share and report open their action sheets, gift goes to
	 * launchSelectGift, and "more" opens a sheet from R.array.moreDatas where index 0 downloads, 1
	 * opens the editor and 2 asks to delete.
	 */
	public PostListItem.PostItemListener			mTimelineAdapterListener	= new PostListItem.PostItemListener()
														{
															public void OnShareClicked(Post post)
															{
																showShareActionSheet(post);
															}

															public void OnGiftClicked(Post post)
															{
																launchSelectGift(post);
															}

															public void OnReportClicked(Post post)
															{
																showReportActionSheet(post);
															}

															public void OnMoreClicked(final Post aPost)
															{
																try
																{
																	CustomActionSheet longOptionsActionSheet = new CustomActionSheet(PostListWithHashtagActivity.this);
																	longOptionsActionSheet.setCancelButtonTitle(getString(R.string.string_cancel));
																	longOptionsActionSheet.setOtherButtonTitles(getResources().getStringArray(R.array.moreDatas));
																	longOptionsActionSheet.setListener(new CustomActionSheet.ActionSheetListener()
																	{
																		public void onCancel(CustomActionSheet actionSheet)
																		{
																			try
																			{
																				actionSheet.dismiss();
																			}
																			catch (Exception t)
																			{
																			}
																		}

																		public void onOtherButtonClick(CustomActionSheet actionSheet, int index)
																		{
																			if (index == 0)
																			{
																				// The toast confirms only that the download started;
																				// the outcome arrives later through
																				// mListenerDownload.
																				mDownloadTask = new DownloadTask(PostListWithHashtagActivity.this,
																						aPost);
																				mDownloadTask.setOnSaveFinishedListener(mListenerDownload);
																				mDownloadTask.execute();
																				UiUtils.longToast(PostListWithHashtagActivity.this,
																						getResources().getString(
																								R.string.string_start_download));
																			}
																			else if (index == 1)
																			{
																				Intent intent = new Intent(PostListWithHashtagActivity.this,
																						EditPostDetailActivity.class);
																				intent.putExtra("com.quametro.connect.Post", aPost);
																				startActivity(intent);
																			}
																			else if (index == 2)
																			{
																				processForRemove(aPost);
																			}

																			try
																			{
																				actionSheet.dismiss();
																			}
																			catch (Exception t)
																			{
																			}
																		}
																	});

																	longOptionsActionSheet.show();
																}
																catch (Exception e)
																{
																	e.printStackTrace();
																}
															}
														};

	/**
	 * Reason code 1 is sent for the first entry of R.array.reportTypeSelector and 2 for any other
	 * index, e.g. index 0 gives 1 and index 2 gives 2.
	 */
	public final void doReport(final Post aPost)
	{
		try
		{
			CustomActionSheet longOptionsActionSheet = new CustomActionSheet(PostListWithHashtagActivity.this);
			longOptionsActionSheet.setCancelButtonTitle(getString(R.string.string_cancel));
			longOptionsActionSheet.setOtherButtonTitles(getResources().getStringArray(R.array.reportTypeSelector));
			longOptionsActionSheet.setListener(new CustomActionSheet.ActionSheetListener()
			{
				public void onCancel(CustomActionSheet actionSheet)
				{
					try
					{
						actionSheet.dismiss();
					}
					catch (Exception t)
					{
					}
				}

				public void onOtherButtonClick(CustomActionSheet actionSheet, int index)
				{
					int reason = (index == 0) ? 1 : 2;

					new ReportPostTask(PostListWithHashtagActivity.this, aPost, reason).execute();

					try
					{
						actionSheet.dismiss();
					}
					catch (Exception t)
					{
					}
				}
			});

			longOptionsActionSheet.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sends the report and shows an alert with a thank-you or a failure message; a gone activity
	 * or a RuntimeException during the request yields FALSE.
	 */
	public static class ReportPostTask extends AsyncTask<Void, Void, Boolean>
	{
		public WeakReference<PostListWithHashtagActivity>	activityReference;
		public Post												post;
		public int													reason;

		public ReportPostTask(PostListWithHashtagActivity activity, Post aPost, int aReason)
		{
			activityReference = new WeakReference<PostListWithHashtagActivity>(activity);
			post = aPost;
			reason = aReason;
		}

		@Override
		public Boolean doInBackground(Void... params)
		{
			PostListWithHashtagActivity activity = activityReference.get();
			if (activity == null || activity.isFinishing())
				return Boolean.FALSE;

			try
			{
				return Connect.getInstance(activity).reportPost(post.postID, reason);
			}
			catch (RuntimeException e)
			{
				e.printStackTrace();

				return Boolean.FALSE;
			}
		}

		@Override
		public void onPostExecute(Boolean result)
		{
			PostListWithHashtagActivity activity = activityReference.get();
			if (activity == null || activity.isFinishing())
				return;

			String errorMsg = activity.getString(R.string.string_report_thankyou);
			if (result == false)
			{
				errorMsg = activity.getString(R.string.string_request_was_failed);
			}

			try
			{
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
				dialogBuilder.setMessage(errorMsg);
				dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						try
						{
							dialog.dismiss();
						}
						catch (RuntimeException e)
						{
							e.printStackTrace();
						}
					}
				});
				dialogBuilder.create().show();
			}
			catch (RuntimeException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unfollows the author of the given post, not the post itself.
	 */
	public final void unFollow(Post post)
	{
		new UnfollowUserTask(PostListWithHashtagActivity.this, post.postUser).execute();
	}

	/**
	 * Unfollows the user on the server; a gone activity or a RuntimeException yields FALSE.
	 */
	public static class UnfollowUserTask extends AsyncTask<Void, Void, Boolean>
	{
		public WeakReference<PostListWithHashtagActivity>	activityReference;
		public WeLikeUser											user;

		public UnfollowUserTask(PostListWithHashtagActivity activity, WeLikeUser aUser)
		{
			activityReference = new WeakReference<PostListWithHashtagActivity>(activity);
			user = aUser;
		}

		@Override
		public Boolean doInBackground(Void... params)
		{
			PostListWithHashtagActivity activity = activityReference.get();
			if (activity == null || activity.isFinishing())
				return Boolean.FALSE;

			try
			{
				return Connect.getInstance(activity).unfollowUser(user.userID);
			}
			catch (RuntimeException e)
			{
				e.printStackTrace();

				return Boolean.FALSE;
			}
		}

		@Override
		public void onPostExecute(Boolean result)
		{
			PostListWithHashtagActivity activity = activityReference.get();
			if (activity == null || activity.isFinishing())
				return;

			// On success the list is emptied and paging state reset before loading page 1 again,
			// so the reload starts from a clean state rather than appending to old rows.
			if (result == true)
			{
				activity.mPage = 1;
				activity.mPosts.clear();
				activity.mTimelineAdapter.notifyDataSetChanged();
				activity.mLoadMore = false;
				activity.mLoading = false;
				activity.loadPostByHashtag();
			}
		}
	}

	/**
	 * Not used; paging depends only on the positions given to onScroll.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}

	public void onScroll(AbsListView view, int first, int visible, int total)
	{
		// Fires when the last row is visible, e.g. first 15, visible 5, total 20 gives 20 >= 20.
		// The visible != 0 test skips callbacks with no rows laid out, where 0 + 0 >= 0 would
		// otherwise start a load.
		if (first + visible >= total && visible != 0)
		{
			if (mLoadMore && !mLoading)
			{
				mLoading = true;
				loadPostByHashtag();
			}
		}
	}

	/**
	 * A grouped post is matched through the IDs of its postGroupData entries rather than its own
	 * ID; a plain post is matched by its own ID. Every list entry whose ID matches any target is
	 * removed.
	 */
	public final void removePostItem(Post aPost)
	{
		ArrayList<Post> posts = new ArrayList<Post>();
		if (aPost.postGroupData.size() > 0)
			posts.addAll(aPost.postGroupData);
		else
			posts.add(aPost);

		// Walking backwards keeps indices of unvisited entries valid while entries are removed.
		for (int i = mPosts.size() - 1; i > -1; i--)
		{
			Post post = mPosts.get(i);

			for (int j = 0; j < posts.size(); j++)
			{
				Post childPost = posts.get(j);

				if (post.postID == childPost.postID)
				{
					mPosts.remove(post);
					// Once an entry is removed, the remaining targets need not be checked against
					// it.
					break;
				}
			}
		}

		mTimelineAdapter.notifyDataSetChanged();
	}

	/**
	 * Applies "UpdatePost" broadcasts to the matching rows; broadcasts are ignored once the
	 * activity is finishing.
	 */
	public BroadcastReceiver	updatePostIntentReceiver	= new BroadcastReceiver()
															{
																@Override
																public void onReceive(final Context context, final Intent intent)
																{
																	if (isFinishing())
																		return;

																	runOnUiThread(() -> {
																			if (intent.getAction().equals("UpdatePost"))
																			{
																				final Post post = (Post) intent.getSerializableExtra("com.quametro.connect.Post");
																				if (post != null)
																				{
																					updatePostItem(post);
																				}
																			}
																	});
																}
															};

	/**
	 * Applies "RemovePost" broadcasts, including the one RemovePostTask sends, by removing the
	 * matching rows.
	 */
	public BroadcastReceiver	removePostIntentReceiver	= new BroadcastReceiver()
															{
																@Override
																public void onReceive(final Context context, final Intent intent)
																{
																	if (isFinishing())
																		return;

																	runOnUiThread(() -> {
																			if (intent.getAction().equals("RemovePost"))
																			{
																				final Post post = (Post) intent.getSerializableExtra("com.quametro.connect.Post");
																				if (post != null)
																				{
																					removePostItem(post);
																				}
																			}
																	});
																}
															};

	/**
	 * A grouped entry is checked both by its own ID and through its children, and the scan goes on
	 * to later entries, so a post inside several groups is updated in each. A plain entry that
	 * matches is updated and the scan stops there.
	 */
	public void updatePostItem(Post aPost)
	{
		for (int i = 0; i < mPosts.size(); i++)
		{
			Post post = mPosts.get(i);

			if (post.postGroupData.size() != 0)
			{
				if (post.postID == aPost.postID)
				{
					post.copyDatasFromPost(aPost);
					mTimelineAdapter.notifyDataSetChanged();
				}

				for (int j = 0; j < post.postGroupData.size(); j++)
				{
					Post childPost = post.postGroupData.get(j);
					if (childPost.postID == aPost.postID)
					{
						childPost.copyDatasFromPost(aPost);
						mTimelineAdapter.notifyDataSetChanged();

						break;
					}
				}
			}
			else
			{
				if (post.postID == aPost.postID)
				{
					post.copyDatasFromPost(aPost);

					mTimelineAdapter.notifyDataSetChanged();

					return;
				}
			}
		}
	}

	/**
	 * Both receivers are registered together here and removed together in unregisterReceiver; the
	 * two must stay paired.
	 */
	public final void registerReceiver()
	{
		LocalBroadcastManager.getInstance(this).registerReceiver(updatePostIntentReceiver, new IntentFilter("UpdatePost"));
		LocalBroadcastManager.getInstance(this).registerReceiver(removePostIntentReceiver, new IntentFilter("RemovePost"));
	}

	public final void unregisterReceiver()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updatePostIntentReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(removePostIntentReceiver);
	}

	/**
	 * Registration follows the started state, so broadcasts sent while the screen is stopped are
	 * not applied.
	 */
	public void onStart()
	{
		super.onStart();

		registerReceiver();
	}

	public void onStop()
	{
		super.onStop();

		unregisterReceiver();
	}

	/**
	 * The index is passed straight to doAnimation as its animation ID.
	 */
	public void onUpdatePost(Post post, int index) {
		doAnimation(index);
	}

	/**
	 * Maps the ID to one of three particle effects and then calls moreAnimation. Traced: 0-3 and 5
	 * and 9 give 1, 6 and 10-11 give 2, while 4, 7, 8, negative IDs and IDs of 12 or more give 0.
	 */
	public final void doAnimation(int animationID) {
		int animID = 0;

        if ((animationID>=0) && (animationID<=3)) {
            animID=1;
        }
        if ((animationID>=4) && (animationID<=7)) {
            switch (animationID) {
                case 6:
                    animID=2;
                    break;
                case 5:
                    animID=1;
                    break;
                default:
                    animID=0;
                    break;
            }
        }
        if ((animationID>=8) && (animationID<=11)) {
            switch (animationID) {
                case 9:
                    animID=1;
                    break;
                case 8:
                    animID=0;
                    break;
                default:
                    animID=2;
                    break;
            }
        }



		if (animID==0) {
			ParticleSystem builder = konfettiView.build();
			builder.addColors(Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW, Color.MAGENTA, Color.CYAN);
			builder.setDirection(0.0d, 359.0d);
			builder.setSpeed(1.0f, 8.0f);
			builder.setFadeOutEnabled(true);
			builder.setTimeToLive(1000L);
			builder.addShapes(nl.dionsegijn.konfetti.models.Shape.RECT, nl.dionsegijn.konfetti.models.Shape.CIRCLE);
			builder.addSizes(new nl.dionsegijn.konfetti.models.Size(10, 5.0f));
			builder.setPosition(-50.0f, ((float) konfettiView.getWidth()) + 50.0f, -50.0f, -50.0f);
			builder.streamFor(300, 3000L);
		}
		// Effect 1 is the same stream as effect 0, but with white particles only.
		if (animID==1) {
			ParticleSystem builder = konfettiView.build();
			builder.addColors(Color.WHITE);
			builder.setDirection(0.0d, 359.0d);
			builder.setSpeed(1.0f, 8.0f);
			builder.setFadeOutEnabled(true);
			builder.setTimeToLive(1000L);
			builder.addShapes(nl.dionsegijn.konfetti.models.Shape.RECT, nl.dionsegijn.konfetti.models.Shape.CIRCLE);
			builder.addSizes(new nl.dionsegijn.konfetti.models.Size(10, 5.0f));
			builder.setPosition(-50.0f, ((float) konfettiView.getWidth()) + 50.0f, -50.0f, -50.0f);
			builder.streamFor(300, 3000L);
		}

		// Effect 2: a single burst of 200 many-coloured particles from the view's horizontal
		// centre, one third of its height down from its top.
		if (animID==2) {
			ParticleSystem builder = konfettiView.build();
			builder.addColors(Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW, Color.MAGENTA, Color.CYAN);
			builder.setDirection(0.0d, 359.0d);
			builder.setSpeed(1.0f, 8.0f);
			builder.setFadeOutEnabled(true);
			builder.setTimeToLive(1000L);
			builder.addShapes(nl.dionsegijn.konfetti.models.Shape.RECT, nl.dionsegijn.konfetti.models.Shape.CIRCLE);
			builder.addSizes(new nl.dionsegijn.konfetti.models.Size(10, 5.0f));
			builder.setPosition(konfettiView.getX() + ((float) konfettiView.getWidth()) / 2.0f, konfettiView.getY() + (((float) konfettiView.getHeight()) / 3.0f));
			builder.burst(200);
		}

		moreAnimation(animationID);
	}
	/**
	 * Extra view animations exist only for IDs 0, 1, 2, 3, 5 and 9; any other ID plays only the
	 * particle effect chosen in doAnimation.
	 */
	public final void moreAnimation(int index) {
		switch (index) {
			case 0:
				doAnimation0(mAnimView);
				return;
			case 1:
				doAnimation1(mAnimView);
				return;
			case 2:
				doAnimation2(mAnimView);
				return;
			case 3:
				doAnimation3(mAnimView);
				return;
			case 5:
				doAnimation5(mAnimView);
				return;
			case 9:
				doAnimation9(mAnimView);
				return;
			default:
				return;
		}
	}
}
