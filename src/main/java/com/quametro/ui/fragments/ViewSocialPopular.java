/*
 * Drives a paged, pull-to-refresh mosaic of popular posts in a three-column AsymmetricGridView,
 * where some tiles take a 2×2 span. Refresh and end-of-grid scrolling both start a
 * TimelineLoaderPopular that reports to the shared mListenerLoadFinished. That listener resets or
 * keeps the span pattern state (mLayout, mMate), turns posts into MosaicItem tiles through
 * converMosaicItem, and replaces or extends the adapter's items. mLoading keeps refresh and paging
 * from overlapping. Tapping a tile opens the poster's profile, and RemovePostTask deletes a post
 * on the server before dropping its tile and broadcasting the removal.
 */
package com.quametro.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.felipecsl.asymmetricgridview.library.model.AsymmetricItem;
import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridView;
import com.quametro.R;
import com.quametro.connect.Connect;
import com.quametro.connect.Post;
import com.quametro.loaders.TimelineLoaderPopular;
import com.quametro.ui.CommonActionBarActivity;
import com.quametro.ui.ProfileActivityWeLike;
import com.quametro.ui.views.PostListItem;
import com.quametro.util.UtilDisplay;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridViewAdapter;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ViewSocialPopular implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {
    public AsymmetricGridView mListViewTimeline;
    public MosaicAdapter mTimelineAdapter;
    public SwipeRefreshLayout mSwipeRefreshLayout;
    public CommonActionBarActivity mActivity;
    public TimelineLoaderPopular mTimelineLoaderPopular;

    public int mPage;
    /**
     * Index into mLayout of the next adapter position due a double-span tile.
     */
    public int mMate = 0;
    public boolean mRefresh;
    public boolean mLoadMore;
    public boolean mLoading;
    /**
     * Adapter positions that get double-span tiles. It is reset to [1] on each refresh and
     * extended by converMosaicItem as positions are used up.
     */
    public List<Integer> mLayout = new ArrayList<>();
    public TimelineLoaderPopular.LoadFinishedListener mListenerLoadFinished;

    public ViewSocialPopular(CommonActionBarActivity pActivity, SwipeRefreshLayout pSwipeRefreshLayout, PostListItem.PostItemListener pPostItemListener) {
        mActivity = pActivity;
        mSwipeRefreshLayout = pSwipeRefreshLayout;
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mTimelineAdapter = new MosaicAdapter(mActivity);
        // Automatic notification is off; appendItems and RemovePostTask call notifyDataSetChanged
        // themselves.
        mTimelineAdapter.setNotifyOnChange(false);

        mListViewTimeline = (AsymmetricGridView) mSwipeRefreshLayout.findViewById(R.id.ID_MOSAIC_POPULAR);
        // A tap opens the profile of the tile's poster, passing the user id, the user object and a
        // flag marking the popular grid as the source.
        mListViewTimeline.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MosaicItem mosaicItem = mTimelineAdapter.getItem(position);
                if (mosaicItem != null) {
                    Intent intent = new Intent(mActivity, ProfileActivityWeLike.class);
                    intent.putExtra("userID", mosaicItem.postUser.userID);
                    intent.putExtra("user", mosaicItem.postUser);
                    intent.putExtra("fromPopular", true);
                    mActivity.startActivity(intent);
                }
            }
        });

        // Column count and spacing are set before the adapter is attached. The tiles adapter is
        // wrapped in AsymmetricGridViewAdapter, which packs the tiles' spans into grid rows.
        mListViewTimeline.setRequestedColumnCount(3);
        mListViewTimeline.determineColumns();
        mListViewTimeline.setRequestedHorizontalSpacing(UtilDisplay.dp2px(1.0f, mActivity));
        mListViewTimeline.setAdapter(new AsymmetricGridViewAdapter(mActivity, mListViewTimeline, mTimelineAdapter));
        mListViewTimeline.setOnScrollListener(this);

        // Handles every finished load. On refresh the span pattern restarts at [1] before
        // conversion, so new tiles count positions from 0. Exactly 20 posts means a full page, so
        // paging stays on and mPage advances.
        mListenerLoadFinished = new TimelineLoaderPopular.LoadFinishedListener() {
            @Override
            public void OnLoadFinished(List<Post> pPosts) {
                mSwipeRefreshLayout.setRefreshing(false);
                mLoading = false;

                if (mRefresh) {
                    mMate = 0;
                    mLayout.clear();
                    mLayout.add(1);
                    mRefresh = false;

                    // The adapter is cleared before converMosaicItem runs, so the conversion reads
                    // an item count of 0. With no posts, the old tiles stay.
                    if (pPosts.size() > 0) {
                        mTimelineAdapter.clear();
                        mTimelineAdapter.setItems(converMosaicItem(pPosts));
                    }
                } else {
                    if (pPosts.size() > 0) {
                        mTimelineAdapter.appendItems(converMosaicItem(pPosts));
                    }
                }

                mLoadMore = false;
                if (pPosts.size() == 20) {
                    mLoadMore = true;
                    mPage++;
                }
            }
        };

        mPage = 1;
        mLoadMore = false;
        mLoading = false;
    }

    public void loadPopularFeed() {
        if (!mLoading) {
            // A refresh scrolls back to the top and restarts from page 1.
            mListViewTimeline.setSelection(0);
            mSwipeRefreshLayout.setRefreshing(true);
            mPage = 1;
            mRefresh = true;
            mLoading = true;

            mTimelineLoaderPopular = new TimelineLoaderPopular(mActivity, mPage);
            mTimelineLoaderPopular.SetListenerLoadFinished(mListenerLoadFinished);
            mTimelineLoaderPopular.execute();
        } else {
            // A load is already running, so only the pull gesture's spinner is hidden.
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
        loadPopularFeed();
    }

    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {}

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True once the last tile is visible. The visibleItemCount check stops an empty grid (0 +
        // 0 >= 0) from requesting a page.
        if (firstVisibleItem + visibleItemCount >= totalItemCount && visibleItemCount != 0) {
            if (mLoadMore && !mLoading) {
                mLoading = true;

                mTimelineLoaderPopular = new TimelineLoaderPopular(mActivity, mPage);
                mTimelineLoaderPopular.SetListenerLoadFinished(mListenerLoadFinished);
                mTimelineLoaderPopular.execute();
            }
        }
    }

    /**
     * User removes a post. After a successful removal on the server, the post is
     * removed from the adapter and a local broadcast is sent.
     */
    public void processForRemove(Post pPost) {
        new ViewSocialPopular.RemovePostTask(this, pPost).execute();
    }

    public void updatePostItem(Post pPost) {
        // do nothing, not supported
    }

    public void removePostItem(Post pPost) {
        // do nothing, not supported
    }

    /**
     * Deletes one post on the server in the background and then updates the grid on the UI thread,
     * holding the view only weakly.
     */
    public static class RemovePostTask extends AsyncTask<Void, Void, Boolean> {
        public MosaicItem post;
        public WeakReference<ViewSocialPopular> activityReference;

        // only retain a weak reference to the activity
        public RemovePostTask(ViewSocialPopular context, Post pPost) {
            activityReference = new WeakReference<>(context);
            // The post is copied into a single-span tile, which is what gets removed from the
            // adapter and broadcast.
            post = new MosaicItem(1,1);
            post.copyDatasFromPost(pPost);
        }

        @Override
        @SuppressWarnings({"unchecked"}) public Boolean doInBackground(Void... params) {
            ViewSocialPopular activity = activityReference.get();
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
            // get a reference to the activity if it is still there
            ViewSocialPopular activity = activityReference.get();
            if (activity == null) {
                return;
            }

            if (status) {
                activity.mTimelineAdapter.remove(post);
                activity.mTimelineAdapter.notifyDataSetChanged();

                Intent intentRemovePost = new Intent();
                intentRemovePost.setAction("RemovePost");
                // The tile is sent as Serializable under the same action and key as the nearby
                // list uses.
                intentRemovePost.putExtra("com.quametro.connect.Post", (Serializable) post);
                LocalBroadcastManager.getInstance(activity.mActivity).sendBroadcast(intentRemovePost);
            }
        }
    }

    /**
     * Turns posts into tiles and gives double span to those landing on the adapter position
     * mLayout[mMate]. Each hit appends the next position, +8 when mLayout has odd size and +10
     * when even. After a refresh, [1] gives big tiles at 1, 9, 19, 27, 37. Positions continue from
     * the current adapter count, so appended pages keep the pattern.
     */
    public final List<MosaicItem> converMosaicItem(List<Post> pPosts) {
        int adapterCount = mTimelineAdapter.getCount();
        int count = 0;

        List<MosaicItem> mosaicItems = new ArrayList<>();
        for (int i = 0; i < pPosts.size(); i++) {
            int span = 1;
            // mLayout is never empty here, because every conversion follows a refresh that put 1
            // into it.
            int value = mLayout.get(mMate);

            // items at the layout positions get a double span; next position alternates +8 / +10
            if (count + adapterCount == value) {
                span = 2;
                mMate++;
                mLayout.add(value + ((mLayout.size() % 2 == 1) ? 8 : 10));
            }

            MosaicItem mosaicItem = new MosaicItem(span, span);

            mosaicItem.copyDatasFromPost(pPosts.get(i));
            mosaicItems.add(mosaicItem);
            count++;
        }

        return mosaicItems;
    }

    /**
     * Array adapter of tiles that inflates a thumbnail view per tile and loads its image with
     * Glide.
     */
    public static class MosaicAdapter extends ArrayAdapter<MosaicItem> implements ListAdapter {
        public final LayoutInflater layoutInflater;
        public Context mContext;

        public MosaicAdapter(Context context) {
            super(context, 0);
            mContext = context;
            layoutInflater = LayoutInflater.from(context);
        }
        public class VideoThumbHolder {
            public ImageView thumb;
            public ImageView videoPlay;

            public VideoThumbHolder(View v) {
                thumb = (ImageView) v.findViewById(R.id.thumb);
                videoPlay = (ImageView) v.findViewById(R.id.videoPlay);
            }
        }

        @SuppressWarnings("ConstantConditions")
        public View getView(int position, View convertView, final ViewGroup parent) {
            VideoThumbHolder holder;
            // New views store a holder in their tag; recycled views reuse it, skipping the
            // findViewById lookups.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item_video_image, parent, false);
                holder = this.new VideoThumbHolder(convertView);
                convertView.setTag(holder);
            } else  {
                holder = (VideoThumbHolder)  convertView.getTag();
            }
            final MosaicItem item = getItem(position);

            // Integer.MIN_VALUE is Glide's original-size value, so the image is decoded at source
            // size and then center-cropped without fade animation.
            RequestOptions requestOptions = new RequestOptions()
                    .skipMemoryCache(false)
                    .override(Integer.MIN_VALUE)
                    .centerCrop()
                    .dontAnimate();

            boolean boolWebImage = false;

            try {
                holder.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Type 2 gets the play icon; types 0 and 2 load the thumbnail path, and other
                // types load an image.
                if (item.postRefType == 2) {
                    holder.videoPlay.setVisibility(View.VISIBLE);
                } else {
                    holder.videoPlay.setVisibility(View.GONE);
                }

                if (item.postRefType == 0 || item.postRefType == 2) {
                    Glide.with(mContext)
                            .asDrawable()
                            .load(item.postThumbPath)
                            .apply(requestOptions)
                            .thumbnail(0.3f)
                            .into(holder.thumb);
                } else {
                    // A web image is used only when its address contains ".png" or ".jpg";
                    // otherwise the post's own image path is loaded.
                    boolWebImage = item.webImage != null && (item.webImage.contains(".png") || item.webImage.contains(".jpg"));

                    Glide.with(mContext)
                            .asDrawable()
                            .load((boolWebImage) ? item.webImage : item.postImagePath)
                            .apply(requestOptions)
                            .thumbnail(0.3f)
                            .into(holder.thumb);
                }

            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        public void appendItems(List<MosaicItem> newItems) {
            addAll(newItems);
            notifyDataSetChanged();
        }

        /**
         * Only appends; on refresh the caller clears the adapter first.
         */
        public void setItems(List<MosaicItem> moreItems) {
            appendItems(moreItems);
        }
    }

    /**
     * A post carrying its grid span; 2×2 for highlighted positions, 1×1 otherwise.
     */
    @SuppressLint("ParcelCreator") public static class MosaicItem extends Post implements AsymmetricItem {
        public int columnSpan;
        public int rowSpan;

        public MosaicItem(int columnSpan, int rowSpan) {
            this.columnSpan = columnSpan;
            this.rowSpan = rowSpan;
        }

        @Override
        public int getColumnSpan() {
            return columnSpan;
        }

        @Override
        public int getRowSpan() {
            return rowSpan;
        }

        /**
         * The parcel holds the two spans, column span first, then row span.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(columnSpan);
            out.writeInt(rowSpan);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
