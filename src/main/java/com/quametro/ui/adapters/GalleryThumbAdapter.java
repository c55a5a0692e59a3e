/*
 * Shows square thumbnails for a list of Post objects in a GridView. Each side is derived from the
 * grid's measured width and column count. setData swaps the list reference and notifies the grid.
 * getView creates or reuses a cell with a VideoThumbHolder, chooses the image source from
 * postRefType and webImage, and loads it through one shared Glide drawable request builder. The
 * count is 0 while no list is set.
 */
package com.quametro.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.quametro.R;
import com.quametro.connect.Post;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class GalleryThumbAdapter extends BaseAdapter {

    public Context mContext;
    /**
     * Built once from the constructor's context and reused; each load call on it starts its own
     * request.
     */
    public RequestBuilder<Drawable> preloadRequest;
    public GridView mGridView;
    public List<Post> mArrData;

    public GalleryThumbAdapter(Context context, GridView gridView) {
        mContext = context;
        mGridView = gridView;
        mArrData = null;
        preloadRequest = Glide.with(context).asDrawable();
    }

    /**
     * The list is stored as given, not copied.
     */
    public void setData(List<Post> arrData) {
        mArrData = arrData;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (mArrData == null) {
            return 0;
        }
        return mArrData.size();
    }

    @Override
    public Object getItem(int position) {
        if (mArrData == null) {
            return null;
        }
        return mArrData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they do not identify a post across data changes.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView,
                        final ViewGroup parent) {

        // find size and create view
        int colums = mGridView.getNumColumns();

        // Example: measured width 1080 with 3 columns gives 1080 / 3 - 2 = 358 px per side.
        int wh = mGridView.getMeasuredWidth() / colums - 2;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.list_item_video_image, null, false);
            VideoThumbHolder holder = new VideoThumbHolder(convertView);
            convertView.setTag(holder);
            // Layout params are set only when a cell is created, so a reused cell keeps the size
            // it was made with.
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(wh, wh);
            lp.width = wh;
            lp.height = wh;
            convertView.setLayoutParams(lp);
        } else {
            VideoThumbHolder holder = (VideoThumbHolder) convertView.getTag();
            // A reused view without a holder tag is replaced by a freshly inflated cell.
            if (holder == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.list_item_video_image, null, false);
                holder = new VideoThumbHolder(convertView);
                convertView.setTag(holder);
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(wh, wh);
                lp.width = wh;
                lp.height = wh;
                convertView.setLayoutParams(lp);

            }
        }

        // getCount returns 0 for a null list, so the grid does not request a position then.
        Post post = mArrData.get(position);

        // Decodes at the cell size with centre crop, which matches the square layout params.
        RequestOptions requestOptions = new RequestOptions()
                .skipMemoryCache(false)
                .override(wh, wh)
                .centerCrop()
                .dontAnimate();

        try {
            VideoThumbHolder holder = (VideoThumbHolder) convertView.getTag();
            holder.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Type 2 shows the play overlay. Types 0 and 2 load postThumbPath, and every other
            // value goes to the image branch.
            if (post.postRefType == 2) holder.videoPlay.setVisibility(View.VISIBLE); else
                holder.videoPlay.setVisibility(View.GONE);
            if (post.postRefType == 0 ||
                    post.postRefType == 2) { // load thumb in video
                // thumbnail(0.3f) has Glide show the same source at 30% size while the full size
                // loads.
                preloadRequest.load(post.postThumbPath)
                        .apply(requestOptions)
                        .thumbnail(0.3f)
                        .into(holder.thumb);
            } else { // image
                boolean linkImage;
                // A ".png" or ".jpg" anywhere in webImage, not only at the end, selects webImage;
                // otherwise postImagePath is loaded. A null webImage also loads postImagePath.
                if (post.webImage != null
                        && (post.webImage.contains(".png") || post.webImage.contains(".jpg"))) {
                    linkImage = true;
                } else
                    linkImage = false;
                if (!linkImage) {
                    preloadRequest.load(post.postImagePath)
                            .apply(requestOptions)
                            .thumbnail(0.3f)
                            .into(holder.thumb);
                } else {
                    preloadRequest.load(post.webImage)
                            .apply(requestOptions)
                            .thumbnail(0.3f)
                            .into(holder.thumb);
                }
            }

        } catch (RuntimeException e) {
            // The exception is only printed; the cell is returned with whatever image it already
            // held.
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Caches the thumbnail and play-icon views in the cell's tag, so binding skips repeated
     * lookups.
     */
    public static class VideoThumbHolder {
        public ImageView thumb;
        public ImageView videoPlay;

        public VideoThumbHolder(View root) {
            thumb = root.findViewById(R.id.thumb);
            videoPlay = root.findViewById(R.id.videoPlay);
        }
    }
}
