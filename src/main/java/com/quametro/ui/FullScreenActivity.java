/*
 * Shows posts full-screen in a swipeable photo pager, with the author, the caption and like,
 * comment, share and gift counts for whichever post is on screen. The list m_photoGalleryData is
 * shared by the pager adapter, the page-change listener and the loader callback. Swiping to either
 * end asks TimelineByPostLoader for more posts, which are added at the front or back before the
 * adapter is refreshed and the pager repositioned. Each page change swaps mPost and reloads the
 * counts. Like, share and delete run in static AsyncTasks that hold the activity weakly, update
 * SocialCountsHolder and send a local broadcast. Gift updates play confetti and view animations
 * chosen by an animation type number.
 */
package com.quametro.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.github.ivbaranov.mfb.MaterialFavoriteButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.AppHelper;
import com.quametro.R;
import com.quametro.connect.Connect;
import com.quametro.connect.Post;
import com.quametro.connect.WeLikeUser;
import com.quametro.loaders.TimelineByPostLoader;
import com.quametro.manager.YabbManager;
import com.quametro.ui.fragments.PhotoSwipeFragment;
import com.quametro.ui.fragments.SocialCountsHolder;
import com.quametro.ui.views.CustomActionSheet;
import com.quametro.ui.views.TagClick;
import com.quametro.ui.views.TagSelectingTextview;
import com.quametro.util.ButtonAwesome;
import com.quametro.util.UtilFileDownloader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.ParticleSystem;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

/**
 * The activity passes itself to mTagTextView.addClickablePart, and as a TagClick it receives
 * hashtag taps in clickedTag.
 */
public class FullScreenActivity extends CommonFragmentActivity implements OnClickListener, TagClick
{
    public MaterialFavoriteButton m_btnLike;
    public Button m_btnShare, m_btnComment, m_btnLikes;
    public TextView m_txtViewPostText, m_txtViewUserName,m_txtViewPostDate;
    /**
     * The post on screen. It starts as the intent's post and is replaced on every page change and
     * in onUpdatePost; every action button reads it at the moment it runs.
     */
    public Post mPost;
    public Button m_LikeCount,m_CommentCount,m_ShareCount,m_GiftCount;
    public Connect m_sharedConnect;
    public ProgressDialog progressDialog;
    public TagSelectingTextview mTagTextView = new TagSelectingTextview();
    /**
     * While this is 0, tapping the caption replaces the truncated text with the full title in
     * onClick.
     */
    public int state_SeeMore = 0; //not show see more button
    /**
     * Pager page i shows element i of this list. Loads add posts at the front or the back, and
     * adding at the front shifts the index of every post already here.
     */
    public ArrayList<Post> m_photoGalleryData = new ArrayList<>();
    /**
     * Index of mPost inside m_photoGalleryData. It is recomputed after loads, so the pager can be
     * sent back to the same post once the list has shifted.
     */
    public int m_selectedIndex;
    public KonfettiView konfettiView;
    public RelativeLayout mAnimView;
    /**
     * End-of-data markers for the two swipe directions. swipeLeftFlag is 1 when no following posts
     * remain and 3 after a full batch. swipeRightFlag is 2 when no earlier posts remain and 4
     * after a full batch. Both start at 0, so the first end check in each direction always loads.
     */
    public int swipeLeftFlag, swipeRightFlag;
    /**
     * Glide builder bound to this activity, built once in onCreate and reused for every
     * neighbour-image preload.
     */
    public RequestBuilder<Drawable> requestWithDrawable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //make full screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The no-title feature and the fullscreen flag are applied before setContentView, because
        // window features cannot be requested once content has been set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        requestWithDrawable = Glide.with(this).asDrawable();
        // The shown post arrives serialized under the Post class name. The code below dereferences
        // it at once, so callers must always supply it.
        mPost = (Post) getIntent().getSerializableExtra(Post.class.getName());

        // Optional list of posts to swipe through; when it is present, the first pages can be
        // shown without a load.
        if (getIntent().hasExtra("posts")) {
            ArrayList<Post> posts = (ArrayList<Post>) getIntent().getSerializableExtra("posts");
            m_photoGalleryData.addAll(posts);
        }

        setContentView(R.layout.activity_full_screen);

        m_sharedConnect = Connect.getInstance(FullScreenActivity.this);

        ImageView imgClose = (ImageView) this.findViewById(R.id.imageViewClose);
        imgClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });

        CircleImageView userAvatar = (CircleImageView) this.findViewById(R.id.userAvatar);
        RequestOptions options = new RequestOptions().placeholder(R.drawable.empty_avatar)
                .skipMemoryCache(false)
                .override(60, 60)
                .centerCrop()
                .dontAnimate();
        // Errors from the avatar image load are swallowed so that the rest of the screen still
        // gets built.
        try {
            Glide.with(this).load(mPost.postUser.userAvatarPath).apply(options).into(userAvatar);
        } catch (RuntimeException e) {
        }


        final ImageView imgDelete = (ImageView) this.findViewById(R.id.imageViewDelete);
        imgDelete.setOnClickListener(mClickListener);

        Button btnGift = (ButtonAwesome) this.findViewById(R.id.btnGiveGift);
        btnGift.setText(R.string.fa_gift);
        btnGift.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                launchSelectGift(mPost);
            }
        });

        WeLikeUser currentUser = Connect.getInstance(FullScreenActivity.this).getCurrentUser();
        // Owners see the delete icon and no gift button; everyone else sees the gift button and no
        // delete icon. The check compares userID strings.
        if (!mPost.postUser.userID.equals(currentUser.userID)){
            imgDelete.setVisibility(View.GONE);
            btnGift.setVisibility(View.VISIBLE);
        } else {
            btnGift.setVisibility(View.GONE);
        }

        m_ShareCount = (Button) this.findViewById(R.id.shareCount);
        m_LikeCount = (Button) this.findViewById(R.id.likeCount);
        m_CommentCount = (Button) this.findViewById(R.id.commentCount);
        m_GiftCount = (Button) this.findViewById(R.id.giftCount);
        m_btnLike = (MaterialFavoriteButton) this.findViewById(R.id.buttonLike);
        m_btnShare = (Button) this.findViewById(R.id.buttonShare);
        m_btnLikes = (Button) this.findViewById(R.id.buttonLikes);
        m_btnComment = (Button) this.findViewById(R.id.buttonComment);
        m_txtViewPostText = (TextView) this.findViewById(R.id.textViewPostText);
        m_txtViewPostText.setOnClickListener(this);
        m_txtViewUserName = (TextView) this.findViewById(R.id.txtUserName);
        m_txtViewUserName.setText(mPost.postUser.userFullName);
        m_txtViewPostDate = (TextView) this.findViewById(R.id.txtDate);

        m_ShareCount.setOnClickListener(this);
        m_LikeCount.setOnClickListener(this);
        m_CommentCount.setOnClickListener(this);
        // The gift count uses its own listener and opens the gift list by postID. The other count
        // buttons are routed through onClick.
        m_GiftCount.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FullScreenActivity.this, ReceiveGiftActivity.class);
                intent.putExtra("postID", mPost.postID);
                startActivity(intent);
            }
        });

        m_btnShare.setOnClickListener(this);
        m_btnComment.setOnClickListener(this);

        m_btnLikes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the likes label goes through the heart's listener, so both use the same
                // toggle path, and like it they wait while a request is pending.
                if (m_btnLike.isEnabled()) {
                    m_btnLike.performClick();
                }
            }
        });
        m_btnLike.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The heart flips at once with animation. ToggleLikeTask still reads the old
                // likedThisPost, so it decides between like and unlike from the state before this
                // tap.
                m_btnLike.setFavorite(!mPost.likedThisPost, !mPost.likedThisPost);
                // The heart stays disabled until ToggleLikeTask.onPostExecute re-enables it, so a
                // second tap cannot start a parallel toggle from the same old state.
                m_btnLike.setEnabled(false);

                ToggleLikeTask asyncTask = new ToggleLikeTask(FullScreenActivity.this);
                asyncTask.execute();
            }
        });

        // Counts and caption for the intent's post are filled in before the pager exists.
        loadviewForCounts(mPost);
        // Finds the intent's post in the gallery by postID. If it is first, or not found at all
        // (m_selectedIndex then stays 0), earlier posts are requested with direction 1 right away,
        // so swiping back has something to show.
        if (m_photoGalleryData != null && m_photoGalleryData.size() > 0) {
            for (int i = 0; i < m_photoGalleryData.size(); i++){
                Post post = m_photoGalleryData.get(i);
                if (mPost.postID == post.postID){
                    m_selectedIndex = i;
                    break;
                }
            }

            if (m_selectedIndex == 0 ){
                getPostsByUser(mPost, 1);
            }

        } else {
            // With no gallery, the loader fetches posts around this one with direction 0. Its
            // callback adds them and finds mPost's index.
            getPostsByUser(mPost, 0);
        }

        List<Fragment> fragments = getFragments();

        // Pages are built from m_photoGalleryData, not from the list passed here.
        myPagerAdapter = new MyPagerAdapter(getSupportFragmentManager(), fragments);
        pager = (ViewPager) findViewById(R.id.viewpager_photo);
        pager.setAdapter(myPagerAdapter);
        pager.setOnPageChangeListener(mPageChangeListener);
        // Keeps one page alive on each side of the current one.
        pager.setOffscreenPageLimit(1);
        pager.setCurrentItem(m_selectedIndex, false);

        /*animator for gift*/
        konfettiView = (KonfettiView) findViewById(R.id.viewKonfetti);
        mAnimView = (RelativeLayout) findViewById(R.id.animView);
    }

    /**
     * Delete icon handler: asks for confirmation, and only the positive button starts
     * RemovePostTask.
     */
    public OnClickListener mClickListener = new OnClickListener() {
        public void onClick(View v) {
            AlertDialog.Builder alert = new AlertDialog.Builder(FullScreenActivity.this);
            alert.setTitle(getString(R.string.string_confirm_delete_post));
            alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try{dialog.dismiss();}
                    catch (RuntimeException e){
                        e.printStackTrace();;
                    }
                    RemovePostTask removePost = new RemovePostTask(FullScreenActivity.this);
                    removePost.execute();
                }
            });
            alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try{dialog.dismiss();}
                    catch (RuntimeException e){
                        e.printStackTrace();;
                    }
                }
            });
            alert.create().show();
        }
    };

    /**
     * Deletes mPost on the server off the UI thread. The activity is held weakly so the task does
     * not keep a closed screen alive, and each step rechecks it and does nothing once the activity
     * is gone or finishing.
     */
    public static class RemovePostTask extends AsyncTask<Void, Void, Boolean> {

        public WeakReference<FullScreenActivity> activityReference;
        public ProgressDialog progressDialog;

        public RemovePostTask(FullScreenActivity activity){
            this.activityReference = new WeakReference<>(activity);

            this.progressDialog = new ProgressDialog(activity);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            FullScreenActivity activity = activityReference.get();
            if (activity != null && !activity.isFinishing() ) {

                progressDialog.setMessage(activity.getResources().getString(R.string.string_deleting));
                progressDialog.show();
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            FullScreenActivity activity = activityReference.get();
            if (activity != null && !activity.isFinishing() ) {

                // Returns the server result for mPost's ID; the second argument is passed as
                // false.
                return activity.m_sharedConnect.removePost(activity.mPost.postID, false);
            } else {
                return null;
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            FullScreenActivity activity = activityReference.get();
            if (activity != null && !activity.isFinishing() ) {
                try{ progressDialog.dismiss(); }
                catch (RuntimeException e){
                    e.printStackTrace();;
                }
                // The "RemovePost" broadcast carrying the deleted post is sent only when the
                // server reports success. The screen finishes in either case once the progress
                // dialog is dismissed.
                Intent intent = new Intent();
                intent.setAction("RemovePost");
                intent.putExtra(Post.class.getName(), activity.mPost);
                if (result){
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                }

                activity.finish();
            }
        }
    }

    /**
     * Reads m_photoGalleryData on every call, so getCount follows each load once
     * notifyDataSetChanged runs.
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapter {
        public MyPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Post post = m_photoGalleryData.get(position);

            // For postRefType 1, webImage is used only when it contains ".png" or ".jpg" anywhere;
            // "a.jpg?x=1" matches, for example. Otherwise postImagePath is used. The page-change
            // listener's preloads make the same choice, so change both together.
            if (post.postRefType == 1) {
                boolean hasImageExtension = post.webImage.contains(".png") || post.webImage.contains(".jpg");
                return PhotoSwipeFragment.newInstance(hasImageExtension ? post.webImage : post.postImagePath);
            } else {
                return PhotoSwipeFragment.newInstance(post.postImagePath);
            }
        }

        @Override
        public int getCount() {
            return m_photoGalleryData.size();
        }

        /**
         * POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged. This is
         * needed because adding earlier posts at the front shifts all positions, and kept
         * fragments would otherwise show the wrong photo.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    // Get List of Fragments
    public final List<Fragment> getFragments(){
        List<Fragment> fList = new ArrayList<Fragment>();

        return fList;
    }

    /**
     * Member Variables
     */
    public MyPagerAdapter myPagerAdapter;
    public ViewPager pager;

    /**
     * Works out the swipe direction by comparing with the last page. At either end of the list it
     * fetches more posts, it preloads the neighbouring image in the swipe direction, and it
     * refreshes the counts.
     */
    public ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        // Starts at 0, so the first selection of any page is handled as a forward swipe.
        public int lastPage = 0;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int page) {
            // mPost is swapped first, so the loads and the count refresh below use the newly
            // selected post.
            mPost = m_photoGalleryData.get(page);

            RequestOptions options = new RequestOptions().skipMemoryCache(false).dontAnimate().dontTransform();
            if (lastPage > page) { //previous

                // Reaching page 0 requests earlier posts unless swipeRightFlag is 2, which means
                // none remain.
                if (page == 0 && swipeRightFlag != 2) {
                    getPostsByUser(mPost, 1);
                }

                // Preloads the image one page back, with the same URL choice the adapter uses.
                int tempIndex = page - 1;
                if (tempIndex >= 0) {
                    Post post = m_photoGalleryData.get(tempIndex);

                    if (post.postRefType == 1) {
                        boolean hasImageExtension = post.webImage.contains(".png") || post.webImage.contains(".jpg");

                        requestWithDrawable.load(hasImageExtension ? post.webImage : post.postImagePath)
                                .apply(options)
                                .preload();
                    } else {
                        requestWithDrawable.load(post.postImagePath)
                                .apply(options)
                                .preload();
                    }
                }

            } else { //next and scrollTo
                // Reaching the last page requests following posts with direction -1 unless
                // swipeLeftFlag is 1. With 12 posts, for example, selecting page 11 triggers the
                // load.
                if (page == m_photoGalleryData.size() - 1 && swipeLeftFlag != 1) {
                    getPostsByUser(mPost, -1);
                }

                // Preloads the image one page ahead, but only when that index exists in the list.
                int tempIndex = page + 1;
                if (tempIndex <= m_photoGalleryData.size() - 1) {
                    Post post = m_photoGalleryData.get(tempIndex);

                    if (post.postRefType == 1) {
                        boolean hasImageExtension = post.webImage.contains(".png") || post.webImage.contains(".jpg");

                        requestWithDrawable.load(hasImageExtension ? post.webImage : post.postImagePath)
                                .apply(options)
                                .preload();
                    } else {
                        requestWithDrawable.load(post.postImagePath)
                                .apply(options)
                                .preload();
                    }
                }

            }
            // Recorded after the direction test so the next selection can be compared with this
            // one.
            lastPage = page;

            /*remember selected Index*/
            m_selectedIndex = page;

            loadviewForCounts(mPost);
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    /**
     * Direction -1 loads following posts, 1 loads earlier posts, and any other value loads posts
     * around the given one. Results arrive in mLoadFinishedLinstener.
     */
    public final void getPostsByUser(Post post, int direction){
        TimelineByPostLoader tl = new TimelineByPostLoader(FullScreenActivity.this, post, direction);
        tl.SetListenerLoadFinished(mLoadFinishedLinstener);
        tl.execute();
    }

    /**
     * OnLoadStarted shows a blocking progress dialog. OnLoadFinished merges the batch into the
     * gallery, dismisses the dialog and moves the pager to m_selectedIndex.
     */
    public TimelineByPostLoader.LoadFinishedListener mLoadFinishedLinstener = new TimelineByPostLoader.LoadFinishedListener() {
        @Override
        public void OnLoadFinished(List<Post> result, int direction) {
            switch (direction){
                case -1: //load next
                    // Ten results count as a full batch, so more may follow; fewer mark the end of
                    // following posts.
                    if (result.size() >= 10) {
                        swipeLeftFlag = 3; /*add more*/
                    } else {
                        swipeLeftFlag = 1;
                    }

                    // Adding at the end leaves existing indexes unchanged, so m_selectedIndex
                    // stays valid without a search.
                    m_photoGalleryData.addAll(result);

                    break;
                default: //load detail
                    /*fewer than 10 results means there is no more data in either direction*/
                    if (result.size() < 10){
                        swipeRightFlag = 2;
                        swipeLeftFlag = 1;
                    }
                    m_photoGalleryData.addAll(result);

                    // mPost is found again by postID, because the loaded posts may have been
                    // placed around it.
                    for (int i = 0; i < m_photoGalleryData.size(); i++){
                        Post post = m_photoGalleryData.get(i);
                        if (mPost.postID == post.postID){
                            m_selectedIndex = i;
                            break;
                        }
                    }
                    break;
                case 1: //load pre
                    if (result.size() >= 10) {
                        swipeRightFlag = 4; /*add more*/
                    } else {
                        swipeRightFlag = 2;
                    }

                    // The batch is reversed and inserted at the front, which moves the current
                    // post forward by result.size(). Example: on page 0 with 4 results, the post
                    // moves to index 4, and m_selectedIndex = 4 keeps it on screen. An empty batch
                    // leaves the index unchanged.
                    Collections.reverse(result);
                    m_photoGalleryData.addAll(0, result);
                    if (result.size() > 0){
                        m_selectedIndex = result.size();
                    }

                    break;
            }

            // The adapter is told about the new size before setCurrentItem below, so the target
            // index exists in the pager when it is set.
            myPagerAdapter.notifyDataSetChanged();

            /*hide progress dialog*/
            try{progressDialog.dismiss();}
            catch (RuntimeException e){
                e.printStackTrace();;
            }

            pager.setCurrentItem(m_selectedIndex, false);
        }

        // Each load creates a new dialog that cannot be cancelled and stores it in progressDialog,
        // so OnLoadFinished dismisses the most recent one.
        @Override
        public void OnLoadStarted() {
            try{
                progressDialog = new ProgressDialog(FullScreenActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.string_loading__));
                progressDialog.show();
            }
            catch (RuntimeException e){
                e.printStackTrace();;
            }
        }
    };

    /**
     * Fills the caption, heart state and four count labels for a post. Each count prefers
     * SocialCountsHolder's value when it is 0 or more and writes that value back into the post, so
     * changes made on other screens show up here. Labels use the singular below 2: 0 gives "0 "
     * plus string_like, and 2 gives the plural.
     */
    public final void loadviewForCounts (Post post){
        if (mPost.postTitle == null) {
            return;
        }
        setPostTitle(post.postTitle);

        SocialCountsHolder singleHolder = SocialCountsHolder.getInstance();
        // The heart is first set from the post's own flag without animation, then overridden by
        // the holder's like state when the holder has a like count for this post.
        m_btnLike.setFavorite(post.likedThisPost, false);
        if (singleHolder.getLikedCount(post.postID) >= 0)
        {
            post.likedThisPost = singleHolder.likedPost(post.postID);
            m_btnLike.setFavorite(post.likedThisPost, false);
        }
        m_btnShare.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_share_2, 0, 0, 0);

        String strLikesCount = post.postLikesCount + " ";
        if(singleHolder.getLikedCount(post.postID) >= 0)
        {
            post.postLikesCount = singleHolder.getLikedCount(mPost.postID);
            strLikesCount = post.postLikesCount + " ";
        }
        if (post.postLikesCount<2){
            strLikesCount += getResources().getString(R.string.string_like);
        }else{
            strLikesCount += getResources().getString(R.string.string_likes);
        }

        String strCommentsCount = post.postCommentsCount + " ";
        if(singleHolder.getCommentedCount(post.postID) >= 0)
        {
            post.postCommentsCount = singleHolder.getCommentedCount(post.postID);
            strCommentsCount = post.postCommentsCount + " ";
        }
        if (post.postCommentsCount<2){
            strCommentsCount += getResources().getString(R.string.string_comment);
        }else{
            strCommentsCount += getResources().getString(R.string.string_comments);
        }

        // Gifts work differently. The holder's count is taken only when runPendingLocalUpdate()
        // returns true. Otherwise, if the holder already has a count, the post's own total is
        // written into the holder.
        String strGiftsCount = post.totalGifts + " ";
        if (singleHolder.runPendingLocalUpdate() && (singleHolder.getGiftCount(post.postID) >= 0)) {
            post.totalGifts = singleHolder.getGiftCount(post.postID);
            strGiftsCount = post.totalGifts + " ";
        } else {
            if (!singleHolder.runPendingLocalUpdate() && (singleHolder.getGiftCount(post.postID) >= 0)){
                singleHolder.setGiftCount(post.postID, post.totalGifts);
            }
        }
        if (post.totalGifts<2){
            strGiftsCount += getResources().getString(R.string.string_gift);
        }else{
            strGiftsCount += getResources().getString(R.string.string_gifts);
        }

        String strSharesCount = post.postSharesCount + " ";
        if(singleHolder.getSharedCount(post.postID) >= 0)
        {
            post.postSharesCount = singleHolder.getSharedCount(post.postID);
            strSharesCount = post.postSharesCount + " ";
        }
        if (post.postSharesCount<2){
            strSharesCount += getString(R.string.string_share);
        }else{
            strSharesCount += getString(R.string.string_shares);
        }

        // All four labels are assigned after their text has been built.
        m_LikeCount.setText(strLikesCount);
        m_CommentCount.setText(strCommentsCount);
        m_ShareCount.setText(strSharesCount);
        m_GiftCount.setText(strGiftsCount);

        m_txtViewPostDate.setText(post.timeAgo);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shared handler for the views that registered this activity. The gift count, the likes label
     * and the heart have their own listeners.
     */
    @Override
    public void onClick(final View v) {
        if (v == m_txtViewPostText) {
            if (state_SeeMore == 0) { //not show see more button yet
                m_txtViewPostText.setMovementMethod(LinkMovementMethod.getInstance());
                m_txtViewPostText.setText(mTagTextView.addClickablePart(mPost.postTitle, FullScreenActivity.this, 0, "#5BCFF2"), TextView.BufferType.SPANNABLE);
            }
        } else if (v == m_btnShare || v == m_ShareCount) {
            // The share button and the share count both open the same action sheet.
            OnShareClicked();
        } else if (v == m_LikeCount) {
            Intent intent = new Intent(this, LikesActivity.class);
            intent.putExtra("postID", mPost.postID);
            startActivity(intent);
        } else if (v == m_btnComment || v == m_CommentCount) {
            Intent intent = new Intent(this, CommentsActivity.class);
            intent.putExtra(Post.class.getName(), mPost);
            startActivity(intent);
        }
    }

    public void OnShareClicked()
    {

        showShareActionSheet();

    }

    /**
     * Option 0 reposts to news, 1 shares to chat and 2 saves the image, so the order of
     * R.array.shareDatas must match this switch. Any other index only closes the sheet.
     */
    public final void showShareActionSheet()
    {
        try {

            CustomActionSheet actionSheet = new CustomActionSheet(FullScreenActivity.this);

            actionSheet.setCancelButtonTitle(getString(R.string.string_cancel));
            actionSheet.setOtherButtonTitles(getResources().getStringArray(R.array.shareDatas));
            actionSheet.setListener(new CustomActionSheet.ActionSheetListener() {

                @Override
                public void onOtherButtonClick(CustomActionSheet actionSheet, int index) {

                    switch (index) {
                        case 0:
                            sharePostInNews();
                            break;

                        case 1:
                            sharePostToChat();
                            break;

                        case 2:
                            savePost();
                            break;

                    }

                    try{actionSheet.dismiss();}
                    catch (Exception e) {
                    }
                }

                @Override
                public void onCancel(CustomActionSheet actionSheet) {
                    try{actionSheet.dismiss();}
                    catch (Exception e) {
                    }
                }
            });

            actionSheet.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Likes or unlikes mPost in the background. The choice uses likedThisPost as it was before the
     * tap. On success it flips the flag, changes the count by one and stores it in the holder.
     * Either way the heart is redrawn from the post's flag and re-enabled, so a failed toggle
     * snaps back. Example: not liked with 3 likes, likePost succeeds, so it becomes liked with "4
     * " plus string_likes.
     */
    public static class ToggleLikeTask extends AsyncTask<Void, Void, Boolean> {

        public WeakReference<FullScreenActivity> activityReference;

        public ToggleLikeTask(FullScreenActivity activity){
            this.activityReference = new WeakReference<>(activity);
        }

        @Override
        public Boolean doInBackground(Void... params) {
            FullScreenActivity activity = activityReference.get();
            if (activity != null && !activity.isFinishing() ) {
                if (!activity.mPost.likedThisPost)
                    return activity.m_sharedConnect.likePost(activity.mPost.postID);
                else
                    return activity.m_sharedConnect.unlikePost(activity.mPost.postID);
            } else {
                return null;
            }

        }

        @Override
        public void onPostExecute(Boolean result) {
            FullScreenActivity activity = activityReference.get();
            if (activity != null && !activity.isFinishing() ) {
                if (result) {
                    SocialCountsHolder singleHolder = SocialCountsHolder.getInstance();
                    if( activity.mPost.likedThisPost ) {
                        activity.mPost.likedThisPost = false;
                        activity.mPost.postLikesCount--;
                        singleHolder.setLikedCount(activity.mPost.postID, activity.mPost.postLikesCount, false);
                    }
                    else {
                        YabbManager.getInstance().playVibrate(activity);

                        activity.mPost.likedThisPost = true;
                        activity.mPost.postLikesCount++;
                        singleHolder.setLikedCount(activity.mPost.postID, activity.mPost.postLikesCount, true);
                    }
                }

                activity.m_btnLike.setFavorite(activity.mPost.likedThisPost, false);
                activity.m_btnLike.setEnabled(true);
                String strCountLikes = activity.mPost.postLikesCount + " ";
                if (activity.mPost.postLikesCount<2){
                    strCountLikes += activity.getResources().getString(R.string.string_like);
                }else{
                    strCountLikes += activity.getResources().getString(R.string.string_likes);
                }

                activity.m_LikeCount.setText(strCountLikes);
                // Broadcasts "UpdatePost" with the changed post so other screens can refresh it.
                activity.sendPostUpdate();
            }
        }
    }

    public final void sharePostToChat() {
        Intent intent = new Intent(FullScreenActivity.this, BroadcastMessageActivity.class);
        intent.putExtra("post-to-share", mPost);
        startActivity(intent);
    }

    /**
     * Local broadcast only, carrying mPost under the Post class name.
     */
    public final void sendPostUpdate() {
        Intent intent = new Intent();
        intent.setAction("UpdatePost");
        intent.putExtra(Post.class.getName(), mPost);
        LocalBroadcastManager.getInstance(FullScreenActivity.this).sendBroadcast(intent);
    }

    /**
     * Saves mPost's image to the public Pictures/<app name>/ folder when external storage is
     * mounted, or else to the app's private files folder. Progress shows until the download
     * finishes, and a toast then names the file.
     */
    public final void savePost() {
        // File name from AppHelper, depending on postRefType.
        final String fileName = AppHelper.GetUniqueFileName(mPost.postRefType);
        showProgress(false);

        // Determine file where photo will be saved
        File photoPath = null;

        String extstate = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extstate))
        {
            photoPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.app_name) + "/" + fileName);
        }
        else
        {
            File baseDir = getFilesDir();
            photoPath = new File(baseDir, fileName);
        }

        UtilFileDownloader downloader = new UtilFileDownloader(mPost.postImagePath, photoPath);
        downloader.SetDownloadFinishedListener(new UtilFileDownloader.DownloadFinishedListener() {
            @Override
            public void OnDownloadFinished() {
                String message = getResources().getString(R.string.string_photo_is_saved_to) + " " + fileName;
                dismissProgress();
                Toast.makeText(FullScreenActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
        downloader.execute();
    }

    /**
     * Reposts to the news feed. The current user's own posts are refused with a message, which
     * changes when mPost.isShared is set. Other posts need confirmation before SharePostTask runs.
     */
    public final void sharePostInNews() {

        {

            // The own-post check only applies when a current user exists; with a null user it is
            // skipped and the confirmation follows.
            WeLikeUser currentUser = Connect.getInstance(getApplicationContext()).getCurrentUser();
            if (currentUser != null && mPost.postUser.userID.equals(currentUser.userID)) {
                AlertDialog dialog = new AlertDialog.Builder(FullScreenActivity.this).create();
                dialog.setTitle(getResources().getString(R.string.string_share));
                dialog.setMessage(getResources().getString(R.string.string_you_cannot_share_your_own_post));
                if (mPost.isShared) {
                    dialog.setMessage(getResources().getString(R.string.string_you_cannot_share_post_that_you_already_shared));
                }
                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try{dialog.dismiss();}
                        catch (RuntimeException e){
                            e.printStackTrace();;
                        }
                    }
                });
                dialog.show();
                return;
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(FullScreenActivity.this);
            alert.setTitle(getResources().getString(R.string.string_confirm_post_for_news));
            alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    showProgress(false);
                    // The confirmation dialog is handed to the task, which dismisses it together
                    // with the progress once the share returns.
                    SharePostTask asyncTask = new SharePostTask(FullScreenActivity.this, dialog);
                    asyncTask.execute();
                }
            });
            alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try{dialog.dismiss();}
                    catch (RuntimeException e){
                        e.printStackTrace();;
                    }
                }
            });
            alert.create().show();
        }
    }

    /**
     * Returns the server's updated Post, or null when the activity is gone or the call throws a
     * RuntimeException.
     */
    public static class SharePostTask extends AsyncTask<Void, Void, Post> {

        public WeakReference<FullScreenActivity> activityReference;
        public DialogInterface dialog;

        public SharePostTask(FullScreenActivity activity, DialogInterface dialog){
            this.activityReference = new WeakReference<>(activity);

            this.dialog = dialog;
        }

        @Override
        public Post doInBackground(Void... params) {
            FullScreenActivity activity = activityReference.get();
            if (activity != null && !activity.isFinishing() ) {
                try {
                    return Connect.getInstance(activity).sharePost(activity.mPost.postID);
                } catch (RuntimeException e) {
                    e.printStackTrace();;
                }
                return null;
            } else {
                return null;
            }
        }

        @Override
        public void onPostExecute(Post post) {
            FullScreenActivity activity = activityReference.get();
            if (activity != null && !activity.isFinishing() ) {
                activity.dismissProgress();
                try{dialog.dismiss();}
                catch (RuntimeException e){
                    e.printStackTrace();;
                }

                // Only a returned share count larger than the local one is accepted. Example:
                // local 2 and server 3 stores 3, flags a friends refresh and broadcasts; server 2
                // changes nothing.
                if (post != null && post.postSharesCount > activity.mPost.postSharesCount) {
                    activity.mPost.postSharesCount = post.postSharesCount;

                    SocialCountsHolder singleHolder = SocialCountsHolder.getInstance();
                    singleHolder.setSharedCount(activity.mPost.postID, activity.mPost.postSharesCount);
                    singleHolder.setNeedRefreshFriends(true);

                    activity.sendPostUpdate();
                }
            }
        }
    }

    /**
     * Shows the caption, cut to about three screen widths of text with a "see more" suffix when it
     * is long. Hashtags are made tappable through mTagTextView.
     */
    public void setPostTitle(String txt) {
        // An empty caption is hidden but still assigned, so the previous page's caption does not
        // linger in the view.
        if (txt.equals("")) {
            m_txtViewPostText.setVisibility(View.GONE);
            m_txtViewPostText.setMovementMethod(LinkMovementMethod.getInstance());
            m_txtViewPostText.setText(mTagTextView.addClickablePart(txt, this, 0, "#5BCFF2"), TextView.BufferType.SPANNABLE);
            return;
        } else {
            m_txtViewPostText.setVisibility(View.VISIBLE);
        }


        // Tabs and newlines are removed so the caption is measured as one run, then it is split
        // into words on single spaces.
        txt = txt.replaceAll("\t", "");
        txt = txt.replaceAll("\n", "");

        String[] arrayWords = txt.split(" ");
        String textViewText = "";

        Rect bounds = new Rect();
        Paint textPaint = m_txtViewPostText.getPaint();

        boolean show = false;

        // The loop adds one word at a time and measures the text plus " see more" with the view's
        // paint. It stops once that width plus 250 px exceeds three screen widths. On a 1080 px
        // screen, it stops when the width passes 2990 px, and the word that crossed the limit is
        // kept. If the limit is never crossed, the whole caption is used.
        int val = 250;
        for (String word : arrayWords) {
            // If the text is empty add the word otherwise add the word plus a space
            if (textViewText.equals("")) {
                textViewText = word;
            } else {
                textViewText = textViewText + " " + word;
            }

            String text = String.format(Locale.getDefault(), "%s %s", textViewText, getResources().getString(R.string.string__see_more));
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            textPaint.getTextBounds(text, 0, text.length(), bounds);

            if (bounds.width() + val > 3 * width) {
                show = true;
                break;
            }
        }

        if (show) {
            String strSeeMore = String.format(Locale.getDefault(), "<font color='#C2C2C2'> %s</font>", getResources().getString(R.string.string__see_more));
            m_txtViewPostText.setMovementMethod(LinkMovementMethod.getInstance());
            // htmlEncode escapes characters such as < and & in the caption, so Html.fromHtml
            // treats them as text and only the suffix's font tag is read as markup.
            String processed = TextUtils.htmlEncode(textViewText) + strSeeMore;
            m_txtViewPostText.setText(mTagTextView.addClickablePart(Html.fromHtml(processed).toString(), this, 0, "#5BCFF2"), TextView.BufferType.SPANNABLE);
        } else {
            m_txtViewPostText.setMovementMethod(LinkMovementMethod.getInstance());
            m_txtViewPostText.setText(mTagTextView.addClickablePart(textViewText, this, 0, "#5BCFF2"), TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * A hashtag tap removes every '#' and opens the hashtag post list.
     */
    @Override
    public void clickedTag(CharSequence tag) {
        Intent intent = new Intent(this, PostListWithHashtagActivity.class);
        intent.putExtra("hashtag", tag.toString().replace("#", ""));
        startActivity(intent);
    }

    @Override
    public void clickedUser(CharSequence tag) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.post_detail, menu);
        return true;
    }

    /**
     * Counts are reloaded here so that values stored in SocialCountsHolder while another screen
     * was in front appear on return. The screen name is reported to Firebase Analytics only when a
     * tracker exists.
     */
    @Override
    public void onResume() {
        super.onResume();

        loadviewForCounts(mPost);
        if (mRootView != null)
            mRootView.setBackgroundColor(getResources().getColor(R.color.black));

        FirebaseAnalytics tracker = YabbManager.getTracker();
        if (tracker != null) {
            tracker.setCurrentScreen(this, "Social Full Screen", null /* class override */);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Replaces mPost with the given post, refreshes the counts, then plays the animation for
     * animType.
     */
    @Override
    public void onUpdatePost(Post post, int animType) {
        mPost = post;

        loadviewForCounts(post);

        /*display gift animation*/
        doAnimation(animType);
    }

    /**
     * Maps animType to a confetti style. Style 0 is a multicolour stream from above the top edge,
     * 1 a white stream, and 2 a multicolour single burst. Types 0–3, 5 and 9 give style 1; 6, 10
     * and 11 give style 2; 4, 7, 8 and any value outside 0–11 give style 0.
     */
    public final void doAnimation(int animType){

        int display = 0;
        if (animType >= 0 && animType <= 3)
            display = 1;
        if (animType >= 4 && animType <= 7){
            if (animType == 5) {
                display = 1;
            } else if (animType == 6){
                display = 2;
            }
        }
        if (animType >= 8 && animType <= 11){
            if (animType == 8) {
                display = 0;
            } else if (animType == 9){
                display = 1;
            } else {
                display = 2;
            }
        }
        // Streams 300 particles per second for 3 seconds from a strip 50 px above the view that
        // extends 50 px past both sides.
        if (display == 0){
            ParticleSystem ps = konfettiView.build();
            ps.addColors(Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW, Color.MAGENTA, Color.CYAN)
                    .setDirection(0.0, 359.0)
                    .setSpeed(1f, 8f)
                    .setFadeOutEnabled(true)
                    .setTimeToLive(1000L)
                    .addShapes(Shape.RECT, Shape.CIRCLE)
                    .addSizes(new Size(10, 5f))
                    .setPosition(-50f, konfettiView.getWidth() + 50f, -50f, -50f)
                    .streamFor(300, 3000L);
        }
        if (display == 1){
            ParticleSystem ps = konfettiView.build();
            ps.addColors(Color.WHITE)
                    .setDirection(0.0, 359.0)
                    .setSpeed(1f, 8f)
                    .setFadeOutEnabled(true)
                    .setTimeToLive(1000L)
                    .addShapes(Shape.RECT, Shape.CIRCLE)
                    .addSizes(new Size(10, 5f))
                    .setPosition(-50f, konfettiView.getWidth() + 50f, -50f, -50f)
                    .streamFor(300, 3000L);
        }

        // A single burst of 200 particles at the view's horizontal centre, a third of the way
        // down, offset by the view's own x and y.
        if (display == 2){
            ParticleSystem ps = konfettiView.build();
            ps.addColors(Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW, Color.MAGENTA, Color.CYAN)
                    .setDirection(0.0, 359.0)
                    .setSpeed(1f, 8f)
                    .setFadeOutEnabled(true)
                    .setTimeToLive(1000L)
                    .addShapes(Shape.RECT, Shape.CIRCLE)
                    .addSizes(new Size(10, 5f))
                    .setPosition(konfettiView.getX() + konfettiView.getWidth() / 2f, konfettiView.getY() + (konfettiView.getHeight() / 3f))
                    .burst(200);
        }

        // View animations in mAnimView run after the confetti has started.
        moreAnimation(animType);
    }

    /**
     * Only types 0, 1, 2, 3, 5 and 9 get an extra animation in mAnimView; all other types get
     * confetti only.
     */
    public final void moreAnimation(int animType){
        switch (animType){
            case 0:
                doAnimation0(mAnimView);
                break;
            case 1:
                doAnimation1(mAnimView);
                break;
            case 2:
                doAnimation2(mAnimView);
                break;
            case 3:
                doAnimation3(mAnimView);
                break;
            case 4:
                break;
            case 5:
                doAnimation5(mAnimView);;
                break;
            case 6:
                break;
            case 7:
                break;
            case 8:
                break;
            case 9:
                doAnimation9(mAnimView);
                break;
            default:
                break;
        }
    }
}
