/*
 * Shows the followers of the user named in the intent extras as an endless list, fetched in pages
 * of 20 through Connect.getFollowers on an AsyncTask. mCurPage, mLoading and mLoadMore are shared
 * between onScroll and LoadFollowersTask. onScroll starts a new task only when the last row is
 * visible, a further page is expected and no load is running. The task then updates these flags on
 * the UI thread and appends the rows. Until the first load ends, the progress bar acts as the
 * list's empty view; if no rows arrive, the no-items text takes its place.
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
import com.quametro.ui.adapters.FollowersAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

@SuppressWarnings({"ResultOfMethodCallIgnored", "NullableProblems"})
public class FollowersActivity extends CommonActionBarActivity implements AbsListView.OnScrollListener {
	
	public String mStrUserID;
	public String mStrUserName;
	// From the "userCount" extra (0 if missing) and shown in the title only; it does not limit
	// paging.
	public int mUserCount;
	
	// 1-based page requested by the next task; it only advances after a full page of 20.
	public int mCurPage;
	
	// Starts true because onCreate launches the first task straight away; this blocks onScroll
	// from starting a second one.
	public boolean mLoading;
	// True only when the last page held exactly 20 rows.
	public boolean mLoadMore;
	
	public FollowersAdapter mFollowersAdapter;
	
	public ListView mListViewFollowers;
	public ProgressBar mProgressBarLoading;
	public TextView mTextViewNoItems;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_followers);
		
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
			textTitle.setText(String.format(Locale.getDefault(), "%s %s (%d)", mStrUserName, getString(R.string.string_followers).toUpperCase(), mUserCount));
			
			Space span = customView.findViewById(R.id.span);
			span.setVisibility(View.VISIBLE);
		}
		
		mProgressBarLoading = this.findViewById(R.id.progressBarLoading);
		mTextViewNoItems = this.findViewById(R.id.textViewNoItems);
				
		mFollowersAdapter = new FollowersAdapter(this);

		mListViewFollowers = this.findViewById(R.id.listViewFollowers);
		// While the adapter is empty the spinner is shown in place of the list.
		mListViewFollowers.setEmptyView(mProgressBarLoading);
		mListViewFollowers.setAdapter(mFollowersAdapter);
		mListViewFollowers.setOnScrollListener(this);
		mListViewFollowers.setDivider(null);
		mListViewFollowers.setDividerHeight(0);
		
		(new LoadFollowersTask(this)).execute();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every item is reported as handled without calling super, although only Up does anything.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds no items but returns true, so the options menu is still created.
		return true;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		FirebaseAnalytics mFirebaseAnalytics = YabbManager.getTracker();
		if(mFirebaseAnalytics != null) {
			// Reports this screen name on each resume, but only when a tracker is available.
			mFirebaseAnalytics.setCurrentScreen(this, "Followers Screen", null /* class override */);
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// Example: first=10, visible=10, total=20 gives 20 >= 20, so the end is visible; with
		// first=0 it gives 10 < 20 and nothing loads.
		if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
			// When nothing is laid out yet, 0+0 >= 0 would otherwise count as reaching the end.
			if(visibleItemCount != 0) {
				if (mLoadMore && !mLoading) {
					// Set before execute so later scroll callbacks in the same fling see the load
					// as running and start no second task.
					mLoading = true;
					(new LoadFollowersTask(this)).execute();
				}
			}
		}
	}
	
	// Static, with only a weak reference to the activity, so a running fetch does not keep a
	// closed screen in memory.
	public static class LoadFollowersTask extends AsyncTask<Void, Void, ArrayList<WeLikeUser>> {
		public Connect sharedConnect;
		public WeakReference<FollowersActivity> activityReference;

		public LoadFollowersTask(FollowersActivity context) {
			activityReference = new WeakReference<>(context);
			sharedConnect = Connect.getInstance(context);
		}
		
		@Override
		public ArrayList<WeLikeUser> doInBackground(Void... voids) {
			FollowersActivity activity = activityReference.get();
			if(activity != null && !activity.isFinishing()) {
				// Runs off the UI thread and reads mCurPage as it is at that moment. The page size
				// 20 must match the full-page check in onPostExecute.
				ArrayList<WeLikeUser> arrayFollowers = sharedConnect.getFollowers(activity.mStrUserID, activity.mCurPage, 20);
				return arrayFollowers;
			}
			return null;
		}
		
		@Override
		public void onPostExecute(ArrayList<WeLikeUser> users) {
			FollowersActivity activity = activityReference.get();
			if(activity != null && !activity.isFinishing()) {
				// An empty page leaves mLoading true, so scrolling requests no further pages. A
				// failed fetch (null) clears it so a later scroll can retry.
				if (users == null) {
					activity.mLoading = false;
				} else if (users.size() > 0) {
					activity.mLoading = false;
					// Example: 20 rows sets mLoadMore and moves the page from 1 to 2; 13 rows
					// clears it, so paging stops.
					activity.mLoadMore = (users.size() == 20);
					if (activity.mLoadMore) {
						activity.mCurPage++;
					}
				}
				if (users != null) {
					activity.mFollowersAdapter.addAll(users);
					activity.mFollowersAdapter.notifyDataSetChanged();
				}
				// Reached after a null or empty first load, so the spinner is hidden and "no
				// items" is shown instead.
				if (activity.mFollowersAdapter.getCount() == 0) {
					activity.mProgressBarLoading.setVisibility(View.GONE);
					activity.mListViewFollowers.setEmptyView(activity.mTextViewNoItems);
				}
			}
		}
	}
}
