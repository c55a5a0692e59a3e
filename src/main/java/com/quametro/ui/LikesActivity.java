/*
 * Shows a post's likes in a ListView and pages through them. A background task fetches one page
 * for the current post and page number, appends it to mLikes and hands the whole list to the
 * adapter. mLoading and mLoadMore gate the scroll listener, so only one fetch runs at a time and
 * fetching stops after a short page. mCurPage advances only when a full page arrives.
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

import com.quametro.R;
import com.quametro.connect.Connect;
import com.quametro.connect.Like;
import com.quametro.ui.adapters.LikesAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Lists the users who liked a post (extra "postID"), 20 per page, fetching the next page when the
 * list is scrolled to its end.
 */
public class LikesActivity extends CommonActionBarActivity implements AbsListView.OnScrollListener {

    public static final int PAGE_SIZE = 20;

    public int mPostID;
    public int mCurPage = 1;
    /**
     * Starts true because onCreate launches the first fetch itself. This keeps onScroll from
     * starting a second fetch before the first one returns.
     */
    public boolean mLoading = true;
    /**
     * Stays false until a fetch returns a full page, so scrolling triggers nothing before then.
     */
    public boolean mLoadMore;
    public final ArrayList<Like> mLikes = new ArrayList<>();

    public LikesAdapter mLikesAdapter;
    public ListView mListViewLikes;
    public ProgressBar mProgressBarLoading;
    public TextView mTextViewNoItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_followers);

        mPostID = getIntent().getIntExtra("postID", 0);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeButtonEnabled(true);
            actionbar.setCustomView(R.layout.actionbar_custom);

            View customView = actionbar.getCustomView();
            TextView textTitle = customView.findViewById(R.id.txtTitle);
            textTitle.setText(getString(R.string.string_likes).toUpperCase());

            Space span = customView.findViewById(R.id.span);
            span.setVisibility(View.VISIBLE);
        }

        mProgressBarLoading = findViewById(R.id.progressBarLoading);
        mTextViewNoItems = findViewById(R.id.textViewNoItems);

        mLikesAdapter = new LikesAdapter(this);
        mListViewLikes = findViewById(R.id.listViewFollowers);
        // Until the first page arrives, the progress bar serves as the empty view. It is swapped
        // for the no-items text only if the result turns out empty.
        mListViewLikes.setEmptyView(mProgressBarLoading);
        mListViewLikes.setAdapter(mLikesAdapter);
        mListViewLikes.setOnScrollListener(this);
        mListViewLikes.setDivider(null);
        mListViewLikes.setDividerHeight(0);

        new LoadLikesTask(this).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires once the last item is visible. For example, with 20 rows, first visible 14 and 6
        // visible, 14 + 6 >= 20. A visibleItemCount of 0 is excluded because 0 + 0 >= 0 would
        // otherwise pass when nothing is laid out.
        if (visibleItemCount != 0 && firstVisibleItem + visibleItemCount >= totalItemCount && mLoadMore && !mLoading) {
            // Set before the task starts, so scroll events during the fetch fall through.
            mLoading = true;
            new LoadLikesTask(this).execute();
        }
    }

    /** Fetches the next page; holds the screen weakly so a pending fetch does not keep it alive. */
    public static class LoadLikesTask extends AsyncTask<Void, Void, ArrayList<Like>> {
        private final WeakReference<LikesActivity> activityReference;
        private final Connect connect;
        private final int postID;
        private final int page;

        LoadLikesTask(LikesActivity activity) {
            activityReference = new WeakReference<>(activity);
            connect = Connect.getInstance(activity);
            // The post and page are copied when the task is built, so the request uses the page
            // number as it was at that moment.
            postID = activity.mPostID;
            page = activity.mCurPage;
        }

        @Override
        protected ArrayList<Like> doInBackground(Void... voids) {
            return connect.getLikes(postID, page, PAGE_SIZE);
        }

        @Override
        protected void onPostExecute(ArrayList<Like> likes) {
            LikesActivity activity = activityReference.get();
            // A screen that is already collected or finishing gets no update, and its mLoading
            // stays true.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.mLoading = false;
            // Only a full page means more may follow.
            activity.mLoadMore = likes.size() == PAGE_SIZE;
            if (activity.mLoadMore) {
                // For example, page 1 returning 20 likes moves on to page 2. Returning 7 leaves
                // mCurPage at 1 and ends paging.
                activity.mCurPage++;
            }
            activity.mLikes.addAll(likes);
            // The adapter receives the whole accumulated list each time, not just the new page.
            activity.mLikesAdapter.setData(activity.mLikes);
            if (activity.mLikes.isEmpty()) {
                activity.mProgressBarLoading.setVisibility(View.GONE);
                activity.mListViewLikes.setEmptyView(activity.mTextViewNoItems);
            }
        }
    }
}
