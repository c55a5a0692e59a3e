/*
 * Feeds a list of posts to views chosen by post type and also serves as Glide's preload model and
 * size provider. getItemViewType folds postRefType into three view types. getView inflates the
 * matching post layout once, then only rebinds the post and listener. The preload callbacks start
 * loading the image for each upcoming post at the post's stored size.
 */
package com.quametro.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.quametro.R;
import com.quametro.connect.Post;
import com.quametro.ui.views.PostListItem;

import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TimelineAdapter extends ArrayAdapter<Post> implements
        ListPreloader.PreloadSizeProvider<Post>, ListPreloader.PreloadModelProvider<Post> {

    public final LayoutInflater mInflater;
    public PostListItem.PostItemListener mPostItemListener;

    /**
     * One drawable request builder reused for every preload; getPreloadRequestBuilder loads into
     * it and then returns it.
     */
    public RequestBuilder<Drawable> preloadRequest;

    public TimelineAdapter(Context context, ArrayList<Post> posts) {
        super(context, 0, posts);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        preloadRequest = Glide.with(context).asDrawable();
    }

    /**
     * Covers the view types 0, 1 and 2 that getItemViewType produces for nonnegative postRefType
     * values.
     */
    @Override
    public int getViewTypeCount() {
        // return the total number of layouts you have
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        Post post = getItem(position);
        int type = post.postRefType;
        // Types 1 and 2 keep their own view type, while 0 and anything above 2 fall back to 0. For
        // example, postRefType 5 maps to 0 and gets the picture layout.
        return (type == 0 || type > 2) ?
                0 : type;
    }

    @Override
    public List<Post> getPreloadItems(int position) {
        // A position past the end is clamped to the last post: with 10 posts, position 12 preloads
        // item 9.
        if (position >= getCount()){
            return Collections.singletonList(getItem(getCount() - 1));
        } else
            return Collections.singletonList(getItem(position));
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Post post = getItem(position);
        int type = getItemViewType(position);
        PostListItem pView;
        // ListView only hands back a recycled view of the same view type, so a reused view already
        // has the right layout for this post.
        if (view == null) {
            if (type == 1) {
                pView = (PostListItem) mInflater.inflate(
                        R.layout.list_item_linkpost, parent, false);
            } else if (type == 2) {
                pView = (PostListItem) mInflater.inflate(
                        R.layout.list_item_videopost, parent, false);
            } else {
                pView = (PostListItem) mInflater.inflate(
                        R.layout.list_item_picturepost, parent, false);
            }
        } else {
            pView = (PostListItem) view;
        }
        pView.setPost(post);
        pView.setPostItemListener(mPostItemListener);
        return pView;
    }

    public void setPostItemListener(PostListItem.PostItemListener postItemListener) {
        this.mPostItemListener = postItemListener;
    }

    @Override
    public RequestBuilder<?> getPreloadRequestBuilder(Post item) {
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                .skipMemoryCache(false)
                .dontAnimate()
                .dontTransform();


        // Link posts use the web image when its address contains .png or .jpg and fall back to
        // postImagePath otherwise. Every other type uses postImagePath.
        if (item.postRefType == 1) {
            boolean hasImagePreview =
                    item.webImage.contains(".png") || item.webImage.contains(".jpg");
            // preload() starts the load right here, and the same shared builder is then returned
            // to the preloader.
            preloadRequest
                    .load(hasImagePreview ? item.webImage : item.postImagePath)
                    .apply(options)
                    .preload();
        } else {
            preloadRequest
                    .load(item.postImagePath)
                    .apply(options)
                    .preload();
        }

        return preloadRequest;
    }

    @Override
    public int[] getPreloadSize(Post item, int adapterPosition, int perItemPosition) {
        // The stored dimensions are used only when both are positive. Otherwise both are
        // Integer.MIN_VALUE, which Glide treats as its original-size marker.
        if (item.postWidth > 0 && item.postHeight > 0)
            return new int[]{item.postWidth, item.postHeight};
        else
            return new int[]{Integer.MIN_VALUE, Integer.MIN_VALUE};


    }
}
