/*
 * Shows the users that the user named in the intent extras follows, as an endless list fed in
 * pages of 20 by Connect.getFollowing on an AsyncTask. onScroll and LoadFollowingTask coordinate
 * through mCurPage, mLoading and mLoadMore. The scroll handler launches a task only when the list
 * end is visible, mLoadMore is set and no load is in progress. The task updates those fields and
 * appends rows on the UI thread. The progress bar is the empty view until a load leaves the
 * adapter empty, and then the no-items text replaces it.
 */
package com.quametro.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.connect.Connect;
import com.quametro.connect.WeLikeUser;
import com.quametro.manager.YabbManager;
import com.quametro.ui.adapters.FollowingAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

@SuppressWarnings({"ResultOfMethodCallIgnored", "NullableProblems"})
public class FollowingActivity extends CommonActionBarActivity implements AbsListView.OnScrollListener {
	
	// 1-based page for the next request; it is incremented only after a full page of 20 rows.
	public int mCurPage;
	// Initially true because onCreate starts the first task at once, which stops onScroll from
	// launching a duplicate.
	public boolean mLoading;
	// Set only when the previous page returned exactly 20 rows.
	public boolean mLoadMore;
	
	public String mStrUserID;
	public String mStrUserName;
	// Taken from the "userCount" extra (0 when absent) and used only in the title text.
	public int mUserCount;
	
	public FollowingAdapter mFollowingAdapter;
	
	public ListView mListViewFollowing;
	public ProgressBar mProgressBarLoading;
	public TextView mTextViewNoItems;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_following);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mStrUserID = extras.getString("userID");
			mStrUserName = extras.getString("userName");
			mUserCount = extras.getInt("userCount");
		}
		
		mCurPage = 1;
		
		mLoading = true;
		mLoadMore = false;
		
		ActionBar actionbar = getSupportActionBar();
		if(actionbar != null) {
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setHomeButtonEnabled(true);
			actionbar.setCustomView(R.layout.actionbar_custom);
			
			View customView = actionbar.getCustomView();
			TextView textTitle = customView.findViewById(R.id.txtTitle);
			textTitle.setText(String.format(Locale.getDefault(), "%s %s (%d)", mStrUserName, getString(R.string.string_following).toUpperCase(), mUserCount));
			
			Space span = customView.findViewById(R.id.span);
			span.setVisibility(View.VISIBLE);
		}

		mProgressBarLoading = this.findViewById(R.id.progressBarLoading);
		mTextViewNoItems = this.findViewById(R.id.textViewNoItems);
				
		mFollowingAdapter = new FollowingAdapter(this);

		mListViewFollowing = this.findViewById(R.id.listViewFollowing);
		// The spinner stands in for the list while the adapter has no rows.
		mListViewFollowing.setEmptyView(mProgressBarLoading);
		mListViewFollowing.setAdapter(mFollowingAdapter);
		mListViewFollowing.setOnScrollListener(this);
		mListViewFollowing.setDivider(null);
		mListViewFollowing.setDividerHeight(0);
		
		(new LoadFollowingTask(this)).execute();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True is returned for any item without going to super; only Up closes the screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are added, yet returning true keeps the options menu enabled.
		return true;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		FirebaseAnalytics mFirebaseAnalytics = YabbManager.getTracker();
		if(mFirebaseAnalytics != null) {
			// The screen name is sent to Firebase Analytics on every resume, if a tracker exists.
			mFirebaseAnalytics.setCurrentScreen(this, "Following Screen", null /* class override */);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example: first=5, visible=8, total=13 gives 13 >= 13, so the bottom row is on screen and
		// a load may start.
		if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
			// Guards the unlaid-out case, where 0+0 >= 0 would look like reaching the end.
			if(visibleItemCount != 0) {
				if (mLoadMore && !mLoading) {
					// Marked before execute so the many onScroll calls during one fling start only
					// one task.
					mLoading = true;
					(new LoadFollowingTask(this)).execute();
				}
			}
		}
	}
	
	// A static class holding the activity weakly, so a pending request does not keep a destroyed
	// activity alive.
	public static class LoadFollowingTask extends AsyncTask<Void, Void, ArrayList<WeLikeUser>> {
		public Connect sharedConnect;
		public WeakReference<FollowingActivity> activityReference;

		public LoadFollowingTask(FollowingActivity context) {
			activityReference = new WeakReference<>(context);
			sharedConnect = Connect.getInstance(context);
		}
		
		@Override
		public ArrayList<WeLikeUser> doInBackground(Void... voids) {
			FollowingActivity activity = activityReference.get();
			if(activity != null && !activity.isFinishing()) {
				// Called on a background thread with the current mCurPage; 20 here must equal the
				// size checked in onPostExecute.
				ArrayList<WeLikeUser> arrayFollowing = sharedConnect.getFollowing(activity.mStrUserID, activity.mCurPage, 20);
				return arrayFollowing;
			}
			return null;
		}
		
		@Override
		public void onPostExecute(ArrayList<WeLikeUser> users) {
			FollowingActivity activity = activityReference.get();
			if(activity != null && !activity.isFinishing()) {
				// If the page is empty, mLoading stays true and no further page is ever requested.
				// If the fetch fails (null), mLoading is cleared so a later scroll can retry.
				if (users == null) {
					activity.mLoading = false;
				} else if (users.size() > 0) {
					activity.mLoading = false;
					// Example: 20 rows means another page may exist, so the page goes from 1 to 2;
					// 7 rows ends paging.
					activity.mLoadMore = (users.size() == 20);
					if (activity.mLoadMore) {
						activity.mCurPage++;
					}
				}
				if (users != null) {
					activity.mFollowingAdapter.addAll(users);
					activity.mFollowingAdapter.notifyDataSetChanged();
				}
				// Reached when the first load returns null or no rows, so the spinner is hidden
				// and the no-items text becomes the empty view.
				if (activity.mFollowingAdapter.isEmpty()) {
					activity.mProgressBarLoading.setVisibility(View.GONE);
					activity.mListViewFollowing.setEmptyView(activity.mTextViewNoItems);
				}
			}
		}
	}
}
