/*
 * Runs a friend timeline ListView inside a SwipeRefreshLayout, loading pages of posts through
 * TimelineLoader on pull-to-refresh or when the list is scrolled to its end. Both paths share
 * mListenerLoadFinished, which replaces or extends mPosts depending on mRefresh. Scroll events
 * arrive through TimelinePreloader, which feeds Glide's preloader first and then this class.
 * Grouped posts are edited in place, deletion goes through RemovePostTask, and an optional header
 * shows the state of pending uploads.
 */
package com.quametro.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quametro.R;
import com.quametro.connect.Connect;
import com.quametro.connect.Post;
import com.quametro.loaders.TimelineLoader;
import com.quametro.manager.YabbManager;
import com.quametro.ui.CommonActionBarActivity;
import com.quametro.ui.adapters.TimelineAdapter;
import com.quametro.ui.views.PostListItem;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class ViewSocialFriend implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    /**
     * This is the page to request next. It starts at 1 and grows after each full page of 10.
     */
    public int mPage;
    public boolean mLoading;
    public boolean mLoadMore;
    /**
     * When set, the next finished load clears mPosts before adding, so a refresh replaces the list
     * instead of appending to it.
     */
    public boolean mRefresh;

    /**
     * This list is handed to the adapter at construction and changed here before each explicit
     * notifyDataSetChanged.
     */
    public ArrayList<Post> mPosts = new ArrayList<>();
    public TimelineAdapter mTimelineAdapter;
    public ListView mListViewTimeline;
    public CommonActionBarActivity mActivity;
    public View mPostingView;
    public SwipeRefreshLayout mSwipeRefreshLayout;
    public TimelineLoader mTimelineLoader;

    public ViewSocialFriend(CommonActionBarActivity activity, SwipeRefreshLayout swipeRefreshLayout, PostListItem.PostItemListener postItemListener) {
        mActivity = activity;
        mSwipeRefreshLayout = swipeRefreshLayout;
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mTimelineAdapter = new TimelineAdapter(mActivity, mPosts);
        mTimelineAdapter.setPostItemListener(postItemListener);
        // Automatic notification is off, so every change below ends with its own
        // notifyDataSetChanged call.
        mTimelineAdapter.setNotifyOnChange(false);

        initPostingView();

        mListViewTimeline = (ListView) mSwipeRefreshLayout.findViewById(R.id.ID_LSTVIEW_FRIEND);
        mListViewTimeline.setAdapter(mTimelineAdapter);
        // 图片优化
        RequestManager glide = Glide.with(activity);
        // The adapter serves as both model and size provider for preloading, which looks 10 items
        // ahead.
        TimelinePreloader<Post> preloader = new TimelinePreloader<>(glide, mTimelineAdapter,
                mTimelineAdapter, 10);
        // Registering this class as parent keeps the end-of-list check running behind the
        // preloader.
        preloader.setParentScrollListener(this);
        mListViewTimeline.setOnScrollListener(preloader);

        // Example: a refresh that returns 10 posts clears the list, adds the 10, sets mLoadMore
        // and moves mPage from 1 to 2. A page of 7 adds them and stops further loading.
        mListenerLoadFinished = posts -> {
            mLoading = false;
            mSwipeRefreshLayout.setRefreshing(false);

            if (mRefresh) {
                mPosts.clear();
                mRefresh = false;
            }

            mLoadMore = false;
            if (posts.size() == 10) {
                mLoadMore = true;
                mPage++;
            }

            if (posts.size() > 0) {
                mPosts.addAll(posts);
                mTimelineAdapter.notifyDataSetChanged();
            }
        };

        // The initial state has nothing loading and nothing more to fetch until loadFriendFeed
        // runs.
        mPage = 1;
        mLoadMore = false;
        mLoading = false;
    }

    @SuppressLint("InflateParams")
    public final void initPostingView() {
        // The header view is inflated once and reused each time uploads start again.
        if (mPostingView == null) {
            mPostingView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_posting, null,
                    false);
        }
    }

    /**
     * While any load is running, including a load-more, a refresh only stops the spinner and is
     * not queued.
     */
    public void loadFriendFeed() {
        if (!mLoading) {
            // The list jumps to the top and restarts at page 1, and mRefresh makes the result
            // replace the current posts.
            mListViewTimeline.setSelection(0);
            mSwipeRefreshLayout.setRefreshing(true);
            mPage = 1;
            mLoading = true;
            mRefresh = true;
            mTimelineLoader = new TimelineLoader(mActivity, mPage);
            mTimelineLoader.setListenerLoadFinished(mListenerLoadFinished);
            mTimelineLoader.execute();
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    public void notifyDataChange() {
        mTimelineAdapter.notifyDataSetChanged();
    }

    public void setVisiblity(boolean show) {
        if (show) {
            mListViewTimeline.setVisibility(View.VISIBLE);
        }else{
            mListViewTimeline.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh() {
       loadFriendFeed();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // 判断滑到了底部
        if (firstVisibleItem + visibleItemCount >= totalItemCount && visibleItemCount != 0) {
            // Loading more requires the previous page to have been full and no load to be running.
            // mLoading is set first to block duplicate requests from further scroll calls.
            if (mLoadMore && !mLoading) {
                mLoading = true;
                mTimelineLoader = new TimelineLoader(mActivity, mPage);
                mTimelineLoader.setListenerLoadFinished(mListenerLoadFinished);
                // 加载更多数据
                mTimelineLoader.execute();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    public TimelineLoader.LoadFinishedListener mListenerLoadFinished;

    /**
     * For a group, the head and then each member are checked, and the outer loop continues, so
     * matches in later entries are updated too. For a single post, the search stops at the first
     * match.
     */
    public void updatePostItem(Post post) {
        for (int i = 0; i < mPosts.size(); i++) {
            Post p = mPosts.get(i);
            if (p.postGroupData.size() != 0) {
                if (p.postID == post.postID) {
                    p.copyDatasFromPost(post);
                    mTimelineAdapter.notifyDataSetChanged();
                }
                for (int j = 0; j < p.postGroupData.size(); j++) {
                    Post groupPost = p.postGroupData.get(j);
                    if (groupPost.postID == post.postID) {
                        groupPost.copyDatasFromPost(post);
                        mTimelineAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            } else {
                if (p.postID == post.postID) {
                    p.copyDatasFromPost(post);
                    mTimelineAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Removing a group head whose group has 2 entries puts the second entry in its list slot. A
     * larger group instead copies entry 1 into the head and drops entry 0, so 3 entries become 2.
     */
    public void removePostItem(Post post) {
        for (int i = 0; i < mPosts.size(); i++) {
            Post p = mPosts.get(i);
            if (p.postGroupData.size() != 0) {
                if (p.postID == post.postID) {
                    if (p.postGroupData.size() == 2) {
                        mPosts.set(i, p.postGroupData.get(1));
                        mTimelineAdapter.notifyDataSetChanged();
                    } else {
                        p.copyDatasFromPost(p.postGroupData.get(1));
                        p.postGroupData.remove(0);
                        mTimelineAdapter.notifyDataSetChanged();
                    }
                    break;
                } else {
                    // The member search starts at index 1, so entry 0 is reached only through the
                    // head check above.
                    for (int j = 1; j < p.postGroupData.size(); j++) {
                        Post groupPost = p.postGroupData.get(j);
                        if (post.postID == groupPost.postID) {
                            p.postGroupData.remove(j);
                            // A group left with one entry is cleared, which turns the head back
                            // into a single post.
                            if (p.postGroupData.size() == 1) {
                                p.postGroupData.clear();
                            }
                            mTimelineAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            } else {
                if (p.postID == post.postID) {
                    mPosts.remove(i);
                    mTimelineAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * The server removal runs first, and the list changes only after it succeeds.
     */
    public void processForRemove(Post post) {
        new RemovePostTask(this, post).execute();
    }

    public static class RemovePostTask extends AsyncTask<Void, Void, Boolean> {
        public WeakReference<ViewSocialFriend> activityReference;
        public Post post;

        public RemovePostTask(ViewSocialFriend viewSocialFriend, Post p) {
            activityReference = new WeakReference<>(viewSocialFriend);
            post = p;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            ViewSocialFriend viewSocialFriend = activityReference.get();
            // The task does nothing when the timeline object has already been collected.
            if (viewSocialFriend == null) {
                return false;
            }
            try {
                Connect connect = Connect.getInstance(viewSocialFriend.mActivity);
                return connect.removePost(post.postID, true);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        public void onPostExecute(Boolean result) {
            ViewSocialFriend viewSocialFriend = activityReference.get();
            if (viewSocialFriend == null) {
                return;
            }
            if (result) {
                // The post is removed through the adapter, not through removePostItem.
                viewSocialFriend.mTimelineAdapter.remove(post);
                viewSocialFriend.mTimelineAdapter.notifyDataSetChanged();

                Intent intent = new Intent();
                // Other local receivers get the removed post under its class's canonical name with
                // the action "RemovePost".
                intent.setAction("RemovePost");
                intent.putExtra(Post.class.getCanonicalName(), post);
                LocalBroadcastManager.getInstance(viewSocialFriend.mActivity).sendBroadcast(intent);
            }
        }
    }

    public void updatePostingView() {
        // With no uploads pending, the progress and thumbnail are reset and the header is taken
        // off the list.
        if (YabbManager.getInstance().countUploadTask() == 0) {
            if (mPostingView != null) {
                ProgressBar progressBar = (ProgressBar) mPostingView.findViewById(R.id.postingProgressBar);
                ImageView imageViewThumb = (ImageView) mPostingView.findViewById(R.id.postingThumb);
                progressBar.setProgress(0);
                imageViewThumb.setImageDrawable(null);
                mListViewTimeline.removeHeaderView(mPostingView);
            }
        } else {
            if (mPostingView != null) {
                // Removing the header before adding it keeps it from being added twice across
                // repeated calls.
                mListViewTimeline.removeHeaderView(mPostingView);
                mListViewTimeline.addHeaderView(mPostingView);
                ArrayList<String> filePaths = YabbManager.getInstance().fileByNextTask();
                ImageView imageViewThumb = (ImageView) mPostingView.findViewById(R.id.postingThumb);
                TextView text = (TextView) mPostingView.findViewById(R.id.txtTitle);

                // The next task must list at least one file, otherwise get(0) throws.
                String filePath = filePaths.get(0);

                // With several files, the title becomes the count followed by " x " and the
                // posting string. For example, 3 files give "3 x " plus that string.
                if (filePaths.size() > 1) {
                    text.setText(String.format(Locale.getDefault(), "%d x %s",
                            filePaths.size(), mActivity.getString(R.string.string_posting_)));
                } else {
                    // A "compress_" mark means the file is still being compressed. Every
                    // occurrence of the mark is removed to get the path used for the thumbnail.
                    if (filePath.startsWith("compress_")) {
                        text.setText("Compressing...");
                        filePath = filePath.replaceAll("compress_", "");
                    } else {
                        text.setText(R.string.string_posting_);
                    }
                }

                Bitmap bitmap;
                // Any path containing ".mp4" gets a video frame thumbnail, and all other paths are
                // decoded as images.
                if (filePath.contains(".mp4")) {
                    bitmap = ThumbnailUtils.createVideoThumbnail(filePath,
                            MediaStore.Images.Thumbnails.MINI_KIND);
                    try {
                        if (imageViewThumb != null) {
                            imageViewThumb.setImageBitmap(bitmap);
                        }
                    } catch (RuntimeException e) {

                    }
                } else {
                    try {
                        if (imageViewThumb != null) {
                            // The image is decoded at full size on the calling thread.
                            bitmap = BitmapFactory.decodeFile(filePath);
                            imageViewThumb.setImageBitmap(bitmap);
                        }
                    } catch (RuntimeException e) {

                    }

                }
            }
        }
    }

    /**
     * The progress value is passed to the header's bar unchanged. Nothing happens before the
     * header view exists.
     */
    public void updatePostingProgress(int progress) {
        if (mPostingView != null) {
            ProgressBar progressBar = (ProgressBar) mPostingView.findViewById(R.id.postingProgressBar);
            progressBar.setProgress(progress);
        }
    }
}
