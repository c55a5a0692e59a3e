/*
 * Shows a paged list of one user's friends, whose ID, name and count arrive as intent extras.
 * onCreate sets up the title and list, then starts a FriendsLoaderTask for page 1. The task
 * fetches 20 entries at a time off the UI thread and appends them to the adapter. The activity and
 * task share mCurPage, mLoading and mLoadMore. onScroll starts the next task only when the list
 * end is visible, the last page was full and no load is running.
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
import com.quametro.ui.adapters.FriendsAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class FriendsActivity extends CommonActionBarActivity implements AbsListView.OnScrollListener {
    public String mStrUserID, mStrUserName;
    public FriendsAdapter mFriendsAdapter;
    public ListView mListViewFriends;
    /**
     * mCurPage is the 1-based page the next request asks for; mUserCount only appears in the
     * title.
     */
    public int mCurPage, mUserCount;
    /**
     * mLoading blocks a second request while one is in flight; mLoadMore is true only when the
     * last page came back full.
     */
    public boolean mLoading, mLoadMore;
    public ProgressBar mProgressBarLoading;
    public TextView mTextViewNoItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_friends);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mStrUserID = extras.getString("userID");
            mStrUserName = extras.getString("userName");
            // getInt returns 0 when the extra is absent, so the title then shows (0).
            mUserCount = extras.getInt("userCount");
        }

        mCurPage = 1;
        // Starts true because the first task is launched at the end of onCreate, and onScroll must
        // not start another before it returns.
        mLoading = true;
        mLoadMore = false;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_custom);
            View view = actionBar.getCustomView();
            TextView textView = view.findViewById(R.id.txtTitle);
            textView.setText(String.format(Locale.getDefault(), "%s %s (%d)", mStrUserName, getString(R.string.string_friends).toUpperCase(), mUserCount));
            Space space = view.findViewById(R.id.span);
            space.setVisibility(View.VISIBLE);
        }

        mProgressBarLoading = this.findViewById(R.id.progressBarLoading);
        mTextViewNoItems = this.findViewById(R.id.textViewNoItems);

        mFriendsAdapter = new FriendsAdapter(this);
        mListViewFriends = this.findViewById(R.id.listViewFriends);
        // The progress bar acts as the empty view until the first result arrives; onPostExecute
        // swaps in the no-items text if nothing came back.
        mListViewFriends.setEmptyView(mProgressBarLoading);
        mListViewFriends.setAdapter(mFriendsAdapter);
        mListViewFriends.setOnScrollListener(this);
        mListViewFriends.setDivider(null);
        mListViewFriends.setDividerHeight(0);

        FriendsLoaderTask friendsLoaderTask = new FriendsLoaderTask(this);
        friendsLoaderTask.execute();
    }

    /**
     * Static with a weak reference, so a pending task does not keep a closed activity alive; each
     * run reads the user ID and page from the activity when it starts.
     */
    public static class FriendsLoaderTask extends AsyncTask<Void, Void, ArrayList<WeLikeUser>> {
        public WeakReference<FriendsActivity> activityReference;
        public Connect sharedConnect;

        public FriendsLoaderTask(FriendsActivity activity) {
            activityReference = new WeakReference<>(activity);
            sharedConnect = Connect.getInstance(activity);
        }

        @Override
        public ArrayList<WeLikeUser> doInBackground(Void... voids) {
            FriendsActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return null;

            ArrayList<WeLikeUser> result = sharedConnect.getFriends(activity.mStrUserID, activity.mCurPage, 20);

            return result;
        }

        @Override
        public void onPostExecute(ArrayList<WeLikeUser> result) {
            FriendsActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;

            if (result != null && result.size() > 0) {
                activity.mLoading = false;
                // A full page of 20 means more may follow: 20 results move mCurPage from 1 to 2,
                // while 7 results leave mLoadMore false and the page unchanged. On a null or empty
                // result mLoading stays true, so onScroll starts no further task.
                activity.mLoadMore = result.size() == 20;
                if (activity.mLoadMore) {
                    activity.mCurPage++;
                }
            }

            activity.mFriendsAdapter.addAll(result);
            activity.mFriendsAdapter.notifyDataSetChanged();
            // Only an adapter still empty after a load switches the empty view from the spinner to
            // the no-items text.
            if (activity.mFriendsAdapter.getCount() == 0) {
                activity.mProgressBarLoading.setVisibility(View.GONE);
                activity.mListViewFriends.setEmptyView(activity.mTextViewNoItems);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        FirebaseAnalytics tracker = YabbManager.getTracker();
        if (tracker != null) tracker.setCurrentScreen(this, "Friends Screen", null);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires when the last row is on screen, for example 12 first visible plus 8 visible
        // reaching a total of 20. The visibleItemCount check skips calls made before any rows are
        // laid out.
        if (firstVisibleItem + visibleItemCount >= totalItemCount && visibleItemCount != 0) {
            if (mLoadMore && !mLoading) {
                // Set before execute, so scroll events during this load do not start duplicate
                // tasks.
                mLoading = true;
                FriendsLoaderTask friendsLoaderTask = new FriendsLoaderTask(this);
                friendsLoaderTask.execute();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
