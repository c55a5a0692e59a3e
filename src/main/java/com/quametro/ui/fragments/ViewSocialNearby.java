/*
 * Drives a paged, pull-to-refresh list of nearby posts inside a SwipeRefreshLayout. A pull or
 * loadNearbyFeed requests page 1 with mRefresh set, and reaching the list end requests page mPage.
 * Both go through a TimelineLoaderNearby that reports to the one shared mListenerLoadFinished,
 * which replaces or extends mPosts and decides whether another page exists. mLoading is shared by
 * both paths, so only one loader runs at a time. Server removal goes through RemovePostTask, while
 * removePostItem and updatePostItem patch the local list, including posts grouped under one row.
 */
package com.quametro.ui.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quametro.R;
import com.quametro.connect.Connect;
import com.quametro.connect.Post;
import com.quametro.loaders.TimelineLoaderNearby;
import com.quametro.ui.CommonActionBarActivity;
import com.quametro.ui.adapters.TimelineAdapter;
import com.quametro.ui.views.PostListItem;

import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ViewSocialNearby implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {
    public ListView mListViewTimeline;
    /**
     * Backing list handed to the adapter; every change to it below is followed by an explicit
     * notifyDataSetChanged.
     */
    public ArrayList<Post> mPosts = new ArrayList<Post>();
    public TimelineAdapter mTimelineAdapter;
    public SwipeRefreshLayout mSwipeRefreshLayout;
    public CommonActionBarActivity mActivity;
    public TimelineLoaderNearby mTimelineLoaderNearby;

    /**
     * Next page to request; starts at 1 and moves on only after a full page arrives.
     */
    public int mPage;
    /**
     * Set by loadNearbyFeed so the next finished load clears mPosts instead of appending to it.
     */
    public boolean mRefresh;
    /**
     * True when the last page was full, meaning another page may exist.
     */
    public boolean mLoadMore;
    /**
     * Guard shared by refresh and scroll paging; set before a loader starts and cleared when it
     * reports back.
     */
    public boolean mLoading;
    public TimelineLoaderNearby.LoadFinishedListener mListenerLoadFinished;

    public ViewSocialNearby(CommonActionBarActivity pActivity, SwipeRefreshLayout pSwipeRefreshLayout, PostListItem.PostItemListener pPostItemListener) {
        mActivity = pActivity;
        mSwipeRefreshLayout = pSwipeRefreshLayout;
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mTimelineAdapter = new TimelineAdapter(mActivity, mPosts);
        mTimelineAdapter.setPostItemListener(pPostItemListener);
        // Automatic notification is off, so each change to mPosts must be followed by
        // notifyDataSetChanged by hand.
        mTimelineAdapter.setNotifyOnChange(false);

        mListViewTimeline = (ListView) mSwipeRefreshLayout.findViewById(R.id.ID_LSTVIEW_NEARBY);
        mListViewTimeline.setAdapter(mTimelineAdapter);
        // The preloader becomes the list's scroll listener, and this object is its parent
        // listener, so scroll paging in onScroll depends on that chain.
        TimelinePreloader preloader = new TimelinePreloader<>(Glide.with(pActivity), mTimelineAdapter, mTimelineAdapter, 10);
        preloader.setParentScrollListener(this);
        mListViewTimeline.setOnScrollListener(preloader);

        // Handles every finished load, refresh or next page. A refreshed result first clears
        // mPosts. Exactly 10 posts counts as a full page, so paging stays on and mPage advances: a
        // refresh returning 10 leaves mPage at 2, and a later page of 7 turns paging off.
        mListenerLoadFinished = new TimelineLoaderNearby.LoadFinishedListener() {
            @Override
            public void OnLoadFinished(List<Post> pPosts) {
                mSwipeRefreshLayout.setRefreshing(false);
                mLoading = false;

                if (mRefresh) {
                    mPosts.clear();
                    mRefresh = false;
                }

                mLoadMore = false;
                if (pPosts.size() == 10) {
                    mLoadMore = true;
                    mPage++;
                }

                if (pPosts.size() > 0) {
                    mPosts.addAll(pPosts);
                    mTimelineAdapter.notifyDataSetChanged();
                }
            }
        };

        mPage = 1;
        mLoadMore = false;
        mLoading = false;
    }

    public void loadNearbyFeed() {
        if (!mLoading) {
            // A refresh scrolls back to the top and restarts from page 1.
            mListViewTimeline.setSelection(0);
            mSwipeRefreshLayout.setRefreshing(true);
            mPage = 1;
            mLoading = true;
            mRefresh = true;

            mTimelineLoaderNearby = new TimelineLoaderNearby(mActivity, mPage);
            mTimelineLoaderNearby.SetListenerLoadFinished(mListenerLoadFinished);
            mTimelineLoaderNearby.execute();
        } else {
            // The pull gesture has already shown the spinner; a load is in flight, so the spinner
            // is hidden and no second request starts.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    public void setVisiblity(boolean pValue) {
        if (pValue) {
            mListViewTimeline.setVisibility(View.VISIBLE);
        } else    {
            mListViewTimeline.setVisibility(View.GONE);
        }
    }

    public void notifyDataChange() {
        mTimelineAdapter.notifyDataSetChanged();
    }

    @Override public void onRefresh() {
        loadNearbyFeed();
    }

    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {}

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True once the last row is visible: 12 + 8 >= 20 with 20 rows. The visibleItemCount check
        // stops an empty, unlaid list (0 + 0 >= 0) from triggering a page load.
        if (firstVisibleItem + visibleItemCount >= totalItemCount && visibleItemCount != 0) {
            // onScroll fires repeatedly while at the bottom. mLoading stops duplicate page
            // requests until OnLoadFinished clears it.
            if (mLoadMore && !mLoading) {
                mLoading = true;

                mTimelineLoaderNearby = new TimelineLoaderNearby(mActivity, mPage);
                mTimelineLoaderNearby.SetListenerLoadFinished(mListenerLoadFinished);
                mTimelineLoaderNearby.execute();
            }
        }
    }

    /**
     * User removes a post. After a successful removal on the server, the post is
     * removed from the adapter and a local broadcast is sent.
     */
    public void processForRemove(Post pPost) {

        new ViewSocialNearby.RemovePostTask(this, pPost).execute();
    }

    /**
     * Deletes one post on the server in the background, then updates the adapter on the UI thread.
     * It holds the view only weakly so a pending request does not keep it alive.
     */
    public static class RemovePostTask extends AsyncTask<Void, Void, Boolean> {
        public Post post;
        public WeakReference<ViewSocialNearby> activityReference;

        // only retain a weak reference to the activity
        public RemovePostTask(ViewSocialNearby context, Post pPost) {
            activityReference = new WeakReference<>(context);
            post = pPost;
        }

        @Override
        @SuppressWarnings({"unchecked"}) public Boolean doInBackground(Void... params) {
            ViewSocialNearby activity = activityReference.get();
            // The view may be gone by the time the task runs; that counts as a failed removal.
            if (activity == null) {
                return false;
            }

            try {
                return Connect.getInstance(activity.mActivity).removePost(post.postID, true);
            } catch (RuntimeException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean status) {
            ViewSocialNearby activity = activityReference.get();
            if (activity == null) {
                return;
            }

            // Only a confirmed server removal updates the list and sends the "RemovePost"
            // broadcast carrying the post.
            if (status) {
                activity.mTimelineAdapter.remove(post);
                activity.mTimelineAdapter.notifyDataSetChanged();

                Intent intentRemovePost = new Intent();
                intentRemovePost.setAction("RemovePost");
                intentRemovePost.putExtra("com.quametro.connect.Post", post);
                LocalBroadcastManager.getInstance(activity.mActivity).sendBroadcast(intentRemovePost);
            }
        }
    }

    /**
     * Removes a post locally. A row with non-empty postGroupData stands for a group whose index 0
     * is the row itself. Removing the row of a two-post group replaces it with the second post. In
     * a larger group, the row takes the second post's data and drops index 0: a group [A, B, C]
     * shown as A becomes [B, C] shown as B.
     */
    public void removePostItem(Post pPost) {
        for (int i = 0; i < mPosts.size(); i++) {
            Post postItem = mPosts.get(i);

            if (postItem.postGroupData.size() != 0) {
                if (postItem.postID == pPost.postID) {
                    if (postItem.postGroupData.size() == 2) {
                        mPosts.set(i, postItem.postGroupData.get(1));
                        mTimelineAdapter.notifyDataSetChanged();
                        break;
                    } else  {
                        postItem.copyDatasFromPost(postItem.postGroupData.get(1));
                        postItem.postGroupData.remove(0);
                        mTimelineAdapter.notifyDataSetChanged();
                        break;
                    }
                }

                // remove from group items
                for (int j = 1; j < postItem.postGroupData.size(); j++) {
                    Post subPostItem = postItem.postGroupData.get(j);
                    if (pPost.postID == subPostItem.postID) {
                        postItem.postGroupData.remove(j);
                        // A group left with only the row itself becomes a plain post.
                        if (postItem.postGroupData.size() == 1) {
                            postItem.postGroupData.clear();
                        }
                        mTimelineAdapter.notifyDataSetChanged();
                        // This break leaves only the group loop; the outer scan goes on over later
                        // rows.
                        break;
                    }
                }
            } else  {
                if (postItem.postID == pPost.postID) {
                    mPosts.remove(i);
                    mTimelineAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Copies fresh data into every local copy of the post. Grouped rows are never left early, so a
     * post that is both a group's row and its index 0 entry is updated in both places. Plain rows
     * stop the scan at the first match.
     */
    public void updatePostItem(Post pPost) {
        for (int i = 0; i < mPosts.size(); i++) {
            Post postItem = mPosts.get(i);

            if (postItem.postGroupData.size() != 0) {
                // update main item
                if (postItem.postID == pPost.postID) {
                    postItem.copyDatasFromPost(pPost);
                    mTimelineAdapter.notifyDataSetChanged();
                }

                // update group item
                for (int j = 0; j < postItem.postGroupData.size(); j++) {
                    Post subPostItem = postItem.postGroupData.get(j);
                    if (subPostItem.postID == pPost.postID) {
                        subPostItem.copyDatasFromPost(pPost);
                        mTimelineAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            } else  {
                if (postItem.postID == pPost.postID) {
                    postItem.copyDatasFromPost(pPost);
                    mTimelineAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }
}
