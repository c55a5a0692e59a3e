/*
 * Shows up to four post images, either as one tall picture or as a square grid of up to four
 * cells, and reports which post the user tapped. setPostItems stores the list. reloadPostImages
 * then picks single-picture or grid mode and loads the images with Glide. reloadLayoutParams sets
 * linear-layout weights and separators so that only the cells for the current count take space.
 * The click listener maps each tapped image view back to a post index by the same count rules the
 * loader uses, so the two must be changed together.
 */
package com.quametro.ui.views;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quametro.R;
import com.quametro.connect.Post;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class PostItemGridView extends LinearLayout {

    /**
     * Callback for taps; index is the position in the list given to setPostItems, not the position
     * of the cell on screen.
     */
    public interface PostItemGridViewListener {
        void onItemClicked(Post post, int index);
    }

    public SquareRelativeLayout mSquareRelativeLayout;
    /**
     * The single-post view is used alone when there is one post with known dimensions; the four
     * grid views receive posts in the order first, third, second, fourth when there are four or
     * more.
     */
    public ImageView mImageViewSinglePost, mImageViewFirstItem, mImageViewSecondItem, mImageViewThirdItem, mImageViewFourthItem;
    public LinearLayout mLinearLayoutFirstGroup, mLinearLayoutSecondGroup;
    public RelativeLayout mRelativeLayoutFirstItemInFirstGroup, mRelativeLayoutSecondItemInFirstGroup,
            mRelativeLayoutFirstItemInSecondGroup, mRelativeLayoutSecondItemInSecondGroup;
    /**
     * Shows "+N" for the posts beyond the fourth.
     */
    public TextView mTextViewMoreCount;
    public View mViewSeparatorBetweenFirstItemAndSecondItem, mViewSeparatorBetweenThirdItemAndFourthItem,
            mViewSeparatorBetweenFirstGroupAndSecondGroup;

    /**
     * Translates the tapped view into a post index. Grid order and list order differ: post 1
     * always sits in the third view, and post 2 sits in the second or the fourth depending on the
     * count. For example, with five posts a tap on the second view gives index 2. An unmatched id,
     * including the single-post view, leaves index 0.
     */
    public View.OnClickListener mImageViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int clickedIndex = 0;
            if (v.getId() == R.id.imageViewFirstItem) {
                clickedIndex = 0;
            } else if (v.getId() == R.id.imageViewSecondItem) {
                clickedIndex = 2;
            } else if (v.getId() == R.id.imageViewThirdItem) {
                // Post 1 is in the third view for every count of two or more, so each branch
                // yields 1.
                if (mPosts.size() == 2) {
                    clickedIndex = 1;
                } else if (mPosts.size() == 3) {
                    clickedIndex = 1;
                } else if (mPosts.size() > 3) {
                    clickedIndex = 1;
                }
            } else if (v.getId() == R.id.imageViewFourthItem) {
                // With three posts the fourth view holds post 2; with four or more it holds post
                // 3.
                if (mPosts.size() == 3) {
                    clickedIndex = 2;
                } else if (mPosts.size() >= 4) {
                    clickedIndex = 3;
                }
            }

            // For every cell the loader fills at a given count, the index chosen above is within
            // the list's range.
            Post clickedPost = mPosts.get(clickedIndex);
            if (listener != null) {
                listener.onItemClicked(clickedPost, clickedIndex);
            }
        }
    };

    /**
     * Optional; while it is null, taps are ignored.
     */
    public PostItemGridViewListener listener;
    /**
     * Posts in display order, set through setPostItems; only the first four get images, and the
     * rest only count toward the "+N" label.
     */
    public ArrayList<Post> mPosts;

    /**
     * Used when inflated from XML; the grid content is built immediately.
     */
    public PostItemGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    /**
     * Inflating with a null parent means the root's own layout attributes are not applied; addView
     * then gives it this layout's default params as its only child.
     */
    public final void init(AttributeSet attrs, int defStyle) {
        View rootView = inflate(getContext(), R.layout.view_post_group_item, null);
        initUI(rootView);
        this.addView(rootView);
    }

    /**
     * Looks up every child once and attaches the shared click listener to the single image and the
     * four grid images; the other methods assume these fields are set, so this must run first.
     */
    public final void initUI(View rootView) {
        mSquareRelativeLayout = (SquareRelativeLayout) rootView.findViewById(R.id.squareRelativeLayoutGridView);
        mImageViewSinglePost = (ImageView) rootView.findViewById(R.id.imageviewSinglePost);
        mLinearLayoutFirstGroup = (LinearLayout) rootView.findViewById(R.id.linearlayoutFirstGroup);
        mRelativeLayoutFirstItemInFirstGroup = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutFirstItemInFirstGroup);
        mRelativeLayoutSecondItemInFirstGroup = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutSecondItemInFirstGroup);
        mLinearLayoutSecondGroup = (LinearLayout) rootView.findViewById(R.id.linearLayoutSecondGroup);
        mRelativeLayoutFirstItemInSecondGroup = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutFirstItemInSecondGroup);
        mRelativeLayoutSecondItemInSecondGroup = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutSecondItemInSecondGroup);

        mImageViewSinglePost.setOnClickListener(mImageViewClickListener);
        mImageViewFirstItem = (ImageView) rootView.findViewById(R.id.imageViewFirstItem);
        mImageViewFirstItem.setOnClickListener(mImageViewClickListener);
        mImageViewSecondItem = (ImageView) rootView.findViewById(R.id.imageViewSecondItem);
        mImageViewSecondItem.setOnClickListener(mImageViewClickListener);
        mImageViewThirdItem = (ImageView) rootView.findViewById(R.id.imageViewThirdItem);
        mImageViewThirdItem.setOnClickListener(mImageViewClickListener);
        mImageViewFourthItem = (ImageView) rootView.findViewById(R.id.imageViewFourthItem);
        mImageViewFourthItem.setOnClickListener(mImageViewClickListener);
        mViewSeparatorBetweenFirstGroupAndSecondGroup = rootView.findViewById(R.id.viewBetweenFirstGroupAndSecondGroup);
        mViewSeparatorBetweenFirstItemAndSecondItem = rootView.findViewById(R.id.viewBetweenFirstAndSecond);
        mViewSeparatorBetweenThirdItemAndFourthItem = rootView.findViewById(R.id.viewBetweenThirdAndFourth);
        mTextViewMoreCount = (TextView) rootView.findViewById(R.id.textviewMoreCount);
    }

    /**
     * Reads mPosts, so it must run after the list is set. Cells with weight zero take no space;
     * for example, three posts give one cell in the first group and two in the second, with
     * separators between the groups and between the second group's two cells.
     */
    public final void reloadLayoutParams() {
        // Every separator is hidden first so that only those the current count needs are turned
        // back on.
        mViewSeparatorBetweenFirstGroupAndSecondGroup.setVisibility(GONE);
        mViewSeparatorBetweenFirstItemAndSecondItem.setVisibility(GONE);
        mViewSeparatorBetweenThirdItemAndFourthItem.setVisibility(GONE);

        // Weights decide which grid cells are shown for the current post count
        int linearlayoutFirstGroupWeight = 0, relativeLayoutFirstItemInFirstGroupWeight = 0,
                relativeLayoutSecondItemInFirstGroupWeight = 0, linearLayoutSecondGroupWeight = 0,
                relativeLayoutFirstItemInSecondGroupWeight = 0, relativeLayoutSecondItemInSecondGroupWeight = 0;

        // With one post only one cell keeps weight; this matters when the grid is shown because
        // the post lacks usable dimensions.
        if (mPosts.size() == 1) {
            linearlayoutFirstGroupWeight = 1;
            relativeLayoutFirstItemInFirstGroupWeight = 1;
        } else if (mPosts.size() == 2) {
            mViewSeparatorBetweenFirstGroupAndSecondGroup.setVisibility(VISIBLE);
            linearlayoutFirstGroupWeight = 1;
            relativeLayoutFirstItemInFirstGroupWeight = 1;
            linearLayoutSecondGroupWeight = 1;
            relativeLayoutFirstItemInSecondGroupWeight = 1;
        } else if (mPosts.size() == 3) {
            mViewSeparatorBetweenFirstGroupAndSecondGroup.setVisibility(VISIBLE);
            mViewSeparatorBetweenThirdItemAndFourthItem.setVisibility(VISIBLE);
            linearlayoutFirstGroupWeight = 1;
            relativeLayoutFirstItemInFirstGroupWeight = 1;
            linearLayoutSecondGroupWeight = 1;
            relativeLayoutFirstItemInSecondGroupWeight = 1;
            relativeLayoutSecondItemInSecondGroupWeight = 1;
        } else if (mPosts.size() >= 4) {
            mViewSeparatorBetweenFirstGroupAndSecondGroup.setVisibility(VISIBLE);
            mViewSeparatorBetweenFirstItemAndSecondItem.setVisibility(VISIBLE);
            mViewSeparatorBetweenThirdItemAndFourthItem.setVisibility(VISIBLE);
            linearlayoutFirstGroupWeight = 1;
            relativeLayoutFirstItemInFirstGroupWeight = 1;
            relativeLayoutSecondItemInFirstGroupWeight = 1;
            linearLayoutSecondGroupWeight = 1;
            relativeLayoutFirstItemInSecondGroupWeight = 1;
            relativeLayoutSecondItemInSecondGroupWeight = 1;
        }

        ((LinearLayout.LayoutParams) mLinearLayoutFirstGroup.getLayoutParams()).weight = linearlayoutFirstGroupWeight;
        ((LinearLayout.LayoutParams) mRelativeLayoutFirstItemInFirstGroup.getLayoutParams()).weight = relativeLayoutFirstItemInFirstGroupWeight;
        ((LinearLayout.LayoutParams) mRelativeLayoutSecondItemInFirstGroup.getLayoutParams()).weight = relativeLayoutSecondItemInFirstGroupWeight;
        ((LinearLayout.LayoutParams) mLinearLayoutSecondGroup.getLayoutParams()).weight = linearLayoutSecondGroupWeight;
        ((LinearLayout.LayoutParams) mRelativeLayoutFirstItemInSecondGroup.getLayoutParams()).weight = relativeLayoutFirstItemInSecondGroupWeight;
        ((LinearLayout.LayoutParams) mRelativeLayoutSecondItemInSecondGroup.getLayoutParams()).weight = relativeLayoutSecondItemInSecondGroupWeight;
    }

    public final void reloadPostImages() {
        // A null or empty list changes nothing, so images from an earlier list stay in place.
        if ((mPosts == null) || (mPosts.size() == 0)) {
            return;
        }

        // Shared by every load: the memory cache stays on, there is no crossfade, and no
        // transformation is applied, so the image view's own scale type governs.
        RequestOptions requestOptions = new RequestOptions().skipMemoryCache(false).dontAnimate().dontTransform();
        final Post postFirstItem = mPosts.get(0);
        // Single-picture mode needs both dimensions to be positive; otherwise one post falls
        // through to the grid's first cell.
        if ((mPosts.size() == 1) && (postFirstItem.postWidth > 0) && (postFirstItem.postHeight > 0)) {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int screenWidth = size.x;
            // Keeps the post's aspect ratio at full screen width: a 1080-pixel-wide screen and a
            // 720x960 post give 1080 / 720 * 960 = 1440. The float cast matters, because integer
            // division would give 1 * 960 = 960.
            int imageHeight = (int) ((float) screenWidth / postFirstItem.postWidth * postFirstItem.postHeight);

            mImageViewSinglePost.setVisibility(VISIBLE);
            // The height is set in pixels on new RelativeLayout params, replacing whatever params
            // the view had.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, imageHeight);
            mImageViewSinglePost.setLayoutParams(layoutParams);

            mSquareRelativeLayout.setVisibility(GONE);

            try {
                // thumbnail(0.3f) shows a version at 30% size while the full image loads; a
                // RuntimeException from the load is printed and the view stays empty.
                Glide.with(this).load(postFirstItem.postImagePath).thumbnail(0.3f).apply(requestOptions).into(mImageViewSinglePost);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else {
            mImageViewSinglePost.setVisibility(GONE);
            mSquareRelativeLayout.setVisibility(VISIBLE);

            // Only four cells exist; for example, six posts give "+2".
            if (mPosts.size() > 4) {
                mTextViewMoreCount.setVisibility(VISIBLE);
                mTextViewMoreCount.setText("+" + (mPosts.size() - 4));
            } else {
                mTextViewMoreCount.setVisibility(GONE);
            }

            // All four cells are cleared before loading, so a cell left from an earlier list does
            // not keep its old picture.
            mImageViewFirstItem.setImageBitmap(null);
            mImageViewSecondItem.setImageBitmap(null);
            mImageViewThirdItem.setImageBitmap(null);
            mImageViewFourthItem.setImageBitmap(null);

            // Each load sits in its own try, so a failure in one cell is ignored silently and the
            // remaining cells still load.
            if (mPosts.size() == 1) {
                try {
                    Glide.with(this).load(postFirstItem.postImagePath).thumbnail(0.3f).apply(requestOptions).into(mImageViewFirstItem);
                } catch (RuntimeException e) {
                }
            } else if (mPosts.size() == 2) {
                try {
                    Glide.with(this).load(postFirstItem.postImagePath).thumbnail(0.3f).apply(requestOptions).into(mImageViewFirstItem);
                } catch (RuntimeException e) {
                }

                Post postSecondItem = mPosts.get(1);
                try {
                    Glide.with(this).load(postSecondItem.postImagePath).thumbnail(0.3f).apply(requestOptions).into(mImageViewThirdItem);
                } catch (RuntimeException e) {
                }
            } else if (mPosts.size() == 3) {
                try {
                    Glide.with(this).load(postFirstItem.postImagePath).thumbnail(0.3f).apply(requestOptions).into(mImageViewFirstItem);
                } catch (RuntimeException e) {
                }

                Post postSecondItem = mPosts.get(1);
                try {
                    Glide.with(this).load(postSecondItem.postImagePath).thumbnail(0.3f).apply(requestOptions).into(mImageViewThirdItem);
                } catch (RuntimeException e) {
                }

                Post postThirdItem = mPosts.get(2);
                try {
                    Glide.with(this).load(postThirdItem.postImagePath).thumbnail(0.3f).apply(requestOptions).into(mImageViewFourthItem);
                } catch (RuntimeException e) {
                }
            } else if (mPosts.size() >= 4) {
                try {
                    Glide.with(this).load(postFirstItem.postImagePath).thumbnail(0.3f).apply(requestOptions).into(mImageViewFirstItem);
                } catch (RuntimeException e) {
                }

                Post postSecondItem = mPosts.get(1);
                try {
                    Glide.with(this).load(postSecondItem.postImagePath).thumbnail(0.3f).apply(requestOptions).into(mImageViewThirdItem);
                } catch (RuntimeException e) {
                }

                Post postThirdItem = mPosts.get(2);
                try {
                    // Only in this branch does post 2 go to the second view; with three posts it
                    // goes to the fourth.
                    Glide.with(this).load(postThirdItem.postImagePath).thumbnail(0.3f).apply(requestOptions).into(mImageViewSecondItem);
                } catch (RuntimeException e) {
                }

                Post postFourthItem = mPosts.get(3);
                try {
                    Glide.with(this).load(postFourthItem.postImagePath).thumbnail(0.3f).apply(requestOptions).into(mImageViewFourthItem);
                } catch (RuntimeException e) {
                }
            }
        }
    }

    /**
     * Keeps a reference to the caller's list rather than a copy, and reloads images before
     * weights; later changes to that list take effect only on the next call.
     */
    public void setPostItems(ArrayList<Post> posts) {
        this.mPosts = posts;

        reloadPostImages();
        reloadLayoutParams();
    }
}
