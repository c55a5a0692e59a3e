/*
 * Shows one user's social profile: a header with avatar, counts and follow, add-friend or edit
 * buttons, above one of three tabs (a thumbnail grid, a post list and a liked-post list).
 * LoadPostsTask fetches posts from Connect in pages of 15, and onScroll asks for the next page
 * when the active view's end comes into sight; the grid and the list share one timeline page
 * counter and flag pair, while the like tab keeps its own. A single header view is detached and
 * re-inflated onto whichever view becomes active, and updateIcons keeps the frame of the current
 * tab visible, which the local broadcast receivers and the loader check to decide which child view
 * to update. The item buttons lead to action sheets for reporting, sharing, saving, downloading,
 * editing and deleting. Network work for loading, following, unfollowing, reporting and sharing
 * runs in static AsyncTasks that hold the activity weakly.
 */
package com.quametro.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.AppHelper;
import com.quametro.R;
import com.quametro.connect.Connect;
import com.quametro.connect.Post;
import com.quametro.connect.WeLikeUser;
import com.quametro.jabber.JabberLayer;
import com.quametro.loaders.DownloadTask;
import com.quametro.manager.ColorManager;
import com.quametro.manager.GiftManager;
import com.quametro.manager.NotificationManager;
import com.quametro.manager.YabbManager;
import com.quametro.services.AddressBookBuilder;
import com.quametro.services.InteractorServiceHelper;
import com.quametro.ui.views.CustomActionSheet;
import com.quametro.ui.views.PostListItem;
import com.quametro.ui.views.ViewProfileLike;
import com.quametro.ui.views.ViewProfilePost;
import com.quametro.ui.views.ViewProfileThumb;
import com.quametro.util.ButtonAwesome;
import com.quametro.util.UtilFileDownloader;

import de.hdodenhof.circleimageview.CircleImageView;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.ParticleSystem;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

/**
 * Serves as the scroll listener of whichever tab view is active; the tab handlers move it between
 * the grid, the post list and the like list so that paging follows the visible tab.
 */
public class ProfileActivityWeLike extends CommonActionBarActivity implements AbsListView.OnScrollListener {
    public Context mContext                                     = null;
    /**
     * Values of viewState; the current one selects which tab's frame is shown, where the shared
     * header is attached and which feed LoadPostsTask fetches.
     */
    private static final int VIEW_GRID                          = 0;
    private static final int VIEW_LIST                          = 1;
    private static final int VIEW_LIKE                          = 2;

    public InteractorServiceHelper mHelper;

    public Button m_btnFollow                                   = null;
    public Button m_btnEditProfile                              = null;
    public Button m_btnAddFriend								= null;

    public GridViewWithHeaderAndFooter m_thumbGridView          = null;
    public ListView m_postListView								= null;		// Post Data Tab
    public ListView m_likeListView								= null;		// Like Data Tab

    /**
     * Current tab, starting at VIEW_GRID. LoadPostsTask reads it when it runs on the background
     * thread, not when it is created.
     */
    public int  viewState                                       = 0;
    /**
     * Paging state for the timeline feed, shared by the grid and the post list: loadMore says the
     * last page was full, loading blocks a second request while one is out, and curPage is the
     * next page to ask for. The like tab uses the like-prefixed copies in the same way.
     */
    public boolean loadMore;
    public boolean likeLoadMore;
    public boolean loading                                      = false;
    public boolean likeLoading                                  = false;
    public int curPage;
    public int likeCurPage;
    /**
     * m_isViewersProfile is true when the shown user is the signed-in user, and m_isViewersPopular
     * comes from the fromPopular extra; m_isPopularListShown makes the automatic switch to the
     * list tab happen once.
     */
    public boolean m_isViewersProfile                           = false;
    public boolean m_isViewersPopular                           = false;
    public boolean m_isPopularListShown                         = false;

    public FrameLayout m_frmLytThumb                            = null;
    public FrameLayout m_frmLytPost                             = null;
    public FrameLayout m_frmLytLike                             = null;

    public CircleImageView m_imgViewUserImage                   = null;
    public ConstraintLayout m_layoutPost                        = null;
    public ConstraintLayout m_layoutFriends                     = null;
    public ConstraintLayout m_layoutFollowers                   = null;
    public ConstraintLayout m_layoutFollowing                   = null;

    public TextView m_txtViewName                               = null;     /* User Name */
    public TextView m_txtViewLikes								= null;		/* Likes Count */
    public TextView m_txtViewPost                               = null;     /* Post Count */
    public TextView m_txtViewPostText                           = null;     /* Post Count Text */
    public TextView m_txtViewFriend                             = null;     /* Friends Count */
    public TextView m_txtViewFriendText                         = null;     /* Friend Count Text */
    public TextView m_txtViewFollower                           = null;     /* Followers Count */
    public TextView m_txtViewFollowerText                       = null;     /* Followers Count Text */
    public TextView m_txtViewFollowing                          = null;     /* Following Count */
    public TextView m_txtViewFollowingText                      = null;     /* Following Count Text */

    /**
     * Replaced in onCreate by the user extra or by the signed-in user.
     */
    public WeLikeUser m_user                                    = new WeLikeUser();
    public String m_strUserID                                   = null;

    /**
     * mGridPosts holds grouped posts flattened into their items and kept unique by postID;
     * mListPosts holds timeline posts as returned; mLikePosts holds the liked feed.
     * reloadData(true) clears the ones for the current feed.
     */
    public ArrayList<Post> mGridPosts                           = new ArrayList<Post>();
    public ArrayList<Post> mListPosts                           = new ArrayList<Post>();
    public ArrayList<Post> mLikePosts                           = new ArrayList<Post>();

    /**
     * Header inflated from list_item_profile_welike and added to the active tab's view; a tab
     * switch drops it and inflates a new one, so every header field below is bound again at that
     * point.
     */
    public View mHeaderView                                     = null;

    public ButtonAwesome m_imgViewTabThumb                      = null;         /* Grid Mode Set Button */
    public ButtonAwesome m_imgViewTabPost                       = null;         /* List Mode Set Button */
    public ButtonAwesome m_imgViewTabLike                       = null;         /* Like Post Set Button */

    public ViewProfileLike m_viewProfileLike                    = null;
    public ViewProfilePost m_viewProfilePost                    = null;
    public ViewProfileThumb m_viewProfileThumb                  = null;

    /**
     * Shared Connect instance the tasks use for feed, follow, unfollow and report requests.
     */
    public Connect m_connectShared                              = null;

    /**
     * Holds the last download started from the more sheet; mListenerDownload reports its outcome
     * as a toast.
     */
    public DownloadTask mDownloadTask                           = null;
    public DownloadTask.OnSaveFinishedListener mListenerDownload;

    public KonfettiView konfettiView;
    public RelativeLayout mAnimView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mHelper is created before any view work; addFriend uses it for the address book import.
        mContext = this;
        mHelper = new InteractorServiceHelper(this);

        setContentView(R.layout.activity_profile_welike);

        // The action bar uses a custom view for its title. txtTitle stays null when there is no
        // action bar, which is why the title updates below also test actionBar.
        ActionBar actionBar = getSupportActionBar();
        TextView txtTitle = null;
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_custom);

            View v = actionBar.getCustomView();
            txtTitle = (TextView) v.findViewById(R.id.txtTitle);
            txtTitle.setText(getString(R.string.string_profile).toUpperCase());

            Space sp = (Space) v.findViewById(R.id.span);
            sp.setVisibility(View.VISIBLE);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // With extras, the profile belongs to the passed userID and user, and m_isViewersProfile
        // compares that ID with the signed-in user's. Without extras, the signed-in user's own
        // profile is shown.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            m_strUserID = extras.getString("userID");
            m_user = (WeLikeUser) extras.getSerializable("user");
            m_isViewersPopular = extras.getBoolean("fromPopular");
            m_isViewersProfile = Connect.getInstance(this).
                    getCurrentUser().userID.equals(m_strUserID);
        } else {
            m_user = Connect.getInstance(this).getCurrentUser();
            m_strUserID = m_user.userID;
            m_isViewersProfile	= true;
        }

        // Order matters here: the own-profile title is set after the popular title, so when both
        // flags are true the own-profile text is the one that stays.
        if (m_isViewersPopular && actionBar != null) {
            txtTitle.setText(m_user.getContactName());
        }
        
        if (m_isViewersProfile && actionBar != null) {
            txtTitle.setText(R.string.string_my_profile);
        }
        
        // Result callback for DownloadTask runs started from the more action sheet; it only
        // chooses which toast to show.
        mListenerDownload =
                success -> {
                    if (success) {
                        UiUtils.longToast(ProfileActivityWeLike.this, getResources().
                                getString(R.string.string_successfully_saved));
                    } else {
                        UiUtils.longToast(ProfileActivityWeLike.this, getResources().
                                getString(R.string.string_request_was_failed));
                    }
                };
        m_frmLytThumb = findViewById(R.id.ID_FRMLYT_PROFILE_WELIKE_THUMB);
        m_frmLytPost = findViewById(R.id.ID_FRMLYT_PROFILE_WELIKE_POST);
        m_frmLytLike = findViewById(R.id.ID_FRMLYT_PROFILE_WELIKE_LIKE);

        konfettiView = (KonfettiView) findViewById(R.id.viewKonfetti);
        mAnimView = findViewById(R.id.animView);

        (findViewById(R.id.ID_FRMLYT_PROFILE_WELIKE_THUMB)).setBackground(null);
        m_thumbGridView = (GridViewWithHeaderAndFooter) findViewById(R.id.ID_GRDVIEW_PROFILE_WELIKE_THUMB);
        m_postListView = (ListView) findViewById(R.id.ID_LSTVIEW_PROFILE_WELIKE_POST);
        m_likeListView = (ListView) findViewById(R.id.ID_LSTVIEW_PROFILE_WELIKE_LIKE);

        m_thumbGridView.setBackground(null);
        // The grid starts as the scroll source because viewState starts at VIEW_GRID; the two list
        // views get the listener only when their tab is chosen.
        m_thumbGridView.setOnScrollListener(this);

        m_connectShared = Connect.getInstance(this);

        // Runs while viewState is still VIEW_GRID, so the header is first added to the grid. It
        // also wires the tab buttons, whose handlers use the tab views built on the next lines,
        // before a user can tap them.
        updateHeaderView();
        // Each tab view draws into its own frame; the post and like views send item actions
        // through mPostItemListener.
        m_viewProfileThumb = new ViewProfileThumb(this, m_frmLytThumb);
        m_viewProfilePost = new ViewProfilePost(this, m_frmLytPost, mPostItemListener);
        m_viewProfileLike = new ViewProfileLike(this, m_frmLytLike, mPostItemListener);

        registerReceiver();
        // This progress is dismissed in LoadPostsTask.onPostExecute once the first load finishes.
        showProgress(false);
        // needRefresh true starts the timeline from page 1 with empty caches.
        reloadData(true);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes both receivers added in registerReceiver, as well as mAddFriendReceiver in case
        // an add-friend reply is still pending; LocalBroadcastManager ignores an unregister call
        // for a receiver it does not hold.
        unregisterReceiver();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // On the signed-in user's own profile the keyboard is hidden before any menu action.
        if (m_isViewersProfile) {
            dismissKeyboard();
        }

        // Both the home arrow and the item with id 1 close the screen, and every item is reported
        // as handled by returning true.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == 1) {
            finish();
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the gift balance; the empty callback ignores the result.
        GiftManager.getInstance(this).updateBalance(result -> {
        });

        // The tracker can be null, so the screen name is reported only when one exists.
        FirebaseAnalytics firebaseAnalytics = YabbManager.getTracker();
        if (firebaseAnalytics != null) {
            firebaseAnalytics.setCurrentScreen(this, "Social Profile Screen", null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // The post list is told apart from the like list, a ListView too, by instance; the grid
        // by its class. Only the active tab's view has this activity as its scroll listener,
        // because the tab handlers set the others to null.
        if (view == m_postListView) {
            // Paging trigger for when the last item is on screen. Example: with firstVisibleItem
            // 10, visibleItemCount 6 and totalItemCount 16, the sum 16 >= 16 loads the next page
            // if the last page was full and no load is running. The check visibleItemCount != 0
            // stops an empty or not-yet-measured view, where all three values are 0, from firing.
            if (firstVisibleItem + visibleItemCount >= totalItemCount
                    && visibleItemCount != 0) {
                if (loadMore && !loading) {
                    reloadData(false);
                }
            }
        } else if (view.getClass() == m_thumbGridView.getClass()) {
            // The grid shares the timeline flags with the post list, so a load triggered from
            // either one advances the same curPage.
            if (firstVisibleItem + visibleItemCount >= totalItemCount
                    && visibleItemCount != 0) {
                if (loadMore && !loading) {
                    reloadData(false);
                }
            }
        } else {
            // Any other view reaching here is the like list, which uses its own flags and page
            // counter.
            if (firstVisibleItem + visibleItemCount >= totalItemCount
                    && visibleItemCount != 0) {
                if (likeLoadMore && !likeLoading) {
                    reloadData(false);
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Sends the item buttons of the post and like views to the matching action sheet or to the
     * gift screen.
     */
    public PostListItem.PostItemListener mPostItemListener = new PostListItem.PostItemListener() {
        @Override
        public void OnGiftClicked(Post post) {
            launchSelectGift(post);
        }

        @Override
        public void OnShareClicked(Post post) {
            showShareActionSheet(post);
        }

        @Override
        public void OnReportClicked(Post post) {
            showReportActionSheet(post);
        }

        @Override
        public void OnMoreClicked(Post post) {
            showMoreActionSheet(post);
        }
    };

    @Override
    public void onUpdatePost(Post post, int viewType) {
        // Plays the particle effect and any extra animation for viewType; doAnimation lists which
        // type gets which effect.
        doAnimation(viewType);
    }

    /**
     * The two filters match the actions the receivers check, so updates and removals of a post
     * sent as local broadcasts reach the visible tab.
     */
    public void registerReceiver() {
        LocalBroadcastManager.getInstance(this).
                registerReceiver(updatePostIntentReceiver,
                        new IntentFilter(
                                "UpdatePost"));

        LocalBroadcastManager.getInstance(this).
                registerReceiver(removePostIntentReceiver,
                        new IntentFilter(
                                "RemovePost"));
    }

    public void unregisterReceiver(){
        LocalBroadcastManager.getInstance(this).
                unregisterReceiver(updatePostIntentReceiver);
        LocalBroadcastManager.getInstance(this).
                unregisterReceiver(removePostIntentReceiver);
        LocalBroadcastManager.getInstance(this).
                unregisterReceiver(mAddFriendReceiver);
    }

    public BroadcastReceiver updatePostIntentReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, final Intent intent) {
            // A broadcast can arrive while the activity is closing; in that case the views are
            // left alone.
            if (isFinishing()) {
                return;
            }

            runOnUiThread(() -> {
                // The post travels as a Serializable extra keyed by the Post class name. Only a
                // visible list-style tab is updated; the grid keeps its data until it is reloaded.
                if (intent.getAction().equals("UpdatePost")) {
                    Post post = (Post) intent.getSerializableExtra("com.quametro.connect.Post");
                    if (post != null) {
                        if (m_frmLytPost.getVisibility() == View.VISIBLE) {
                            m_viewProfilePost.updatePostItem(post);
                        }
                        if (m_frmLytLike.getVisibility() == View.VISIBLE) {
                            m_viewProfileLike.updatePostItem(post);
                        }
                    }
                }
            });
        }
    };

    public BroadcastReceiver removePostIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFinishing()){
                return;
            }

            // Same routing as the update receiver, but the post is removed. LocalBroadcastManager
            // delivers on the main thread, so this receiver works on the views directly.
            if (intent.getAction().equals("RemovePost")) {
                Post post = (Post) intent.getSerializableExtra("com.quametro.connect.Post");
                if (post != null) {
                    if (m_frmLytPost.getVisibility() == View.VISIBLE) {
                        m_viewProfilePost.removePostItem(post);
                    }
                    if (m_frmLytLike.getVisibility() == View.VISIBLE) {
                        m_viewProfileLike.removePostItem(post);
                    }
                }
            }
        }
    };

    /**
     * Asks for confirmation, then hands the deletion to the view of the current tab. On the grid
     * tab a confirmed delete does nothing here.
     */
    public final void processForRemove(Post post) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getString(R.string.string_confirm_delete_post));
        alert.setPositiveButton(android.R.string.yes,
                (dialog, whichButton) -> {
                    // A failure while dismissing is printed and ignored, so the removal still goes
                    // ahead.
                    try {
                        dialog.dismiss();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }

                    if (viewState == VIEW_LIST) {
                        m_viewProfilePost.processForRemove(post);
                    } else if (viewState == VIEW_LIKE) {
                        m_viewProfileLike.processForRemove(post);
                    }
                });

        alert.setNegativeButton(android.R.string.cancel,
                (dialog, whichButton) -> {
                    try {
                        dialog.dismiss();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                });
        alert.create().show();
    }

    /**
     * Shows the list of report reasons; the chosen index becomes the reason code that
     * ReportPostTask sends.
     */
    public final void doReport(Post aPost) {
        final Post post = aPost;
        try {
            CustomActionSheet as = new CustomActionSheet(this);
            as.setCancelButtonTitle(getString(R.string.string_cancel));
            as.setOtherButtonTitles(getResources().
                    getStringArray(R.array.reportTypeSelector));
            as.setListener(new CustomActionSheet.ActionSheetListener() {
                @Override
                public void onCancel(CustomActionSheet actionSheet) {
                    try {
                        actionSheet.dismiss();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onOtherButtonClick(
                        CustomActionSheet actionSheet, int index) {
                    // Index 0 maps to reason 1 and any other index maps to reason 2; for example,
                    // index 3 sends 2.
                    new ReportPostTask(ProfileActivityWeLike.this, post, 
                            (index == 0) ? 1 : 2)
                    .execute();

                    try {
                        actionSheet.dismiss();		
                    } catch (Exception e) {
                    }
                }
            });
            as.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the post to the broadcast message screen under the post-to-share extra.
     */
    public final void sharePostToChat(Post aPost) {
        Intent intent = new Intent(this, BroadcastMessageActivity.class);
        intent.putExtra("post-to-share", aPost);
        startActivity(intent);
    }

    /**
     * After confirmation, SharePostInNewsTask downloads the post's image and posts it with the
     * post title, then closes the dialog and the progress.
     */
    public final void sharePostInNews(Post aPost) {
        final Post post = aPost;

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(
                getResources().getString(R.string.string_confirm_post_for_news));
        alert.setPositiveButton(android.R.string.yes,
                (dialog, whichButton) -> {           	
                    // The progress stays up until SharePostInNewsTask.onPostExecute dismisses it.
                    showProgress(false);
                    new SharePostInNewsTask(ProfileActivityWeLike.this, dialog, post).execute();                
                });

        alert.setNegativeButton(android.R.string.cancel,
                (dialog, whichButton) -> {
                    try {
                        dialog.dismiss();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                });
        alert.create().show();
    }

    /**
     * Unfollows the post's author, who need not be the profile owner; UnfollowUserTask decides
     * whether this header changes.
     */
    public final void unFollow(Post post) {
        new UnfollowUserTask(this, post.postUser).execute();
    }

    /**
     * Styles the follow button for the current followingUser state and sets its click handler.
     * updateHeaderView calls it, so it runs again each time the header is re-inflated.
     */
    public final void setButtonFollow() {
        runOnUiThread(() -> {
            try {
                // The button is hidden when the profile belongs to the signed-in user.
                if (m_user.userID.equals(m_connectShared.getCurrentUser().userID)) {
                    m_btnFollow.setVisibility(View.GONE);
                } else {
                    if (m_user.followingUser) {
                        m_btnFollow.setVisibility(View.VISIBLE);
                        m_btnFollow.setText(getResources().getString(R.string.string_following));
                        m_btnFollow.setBackgroundResource(ColorManager.getInstance().bubbleLeftBackground());
                        m_btnFollow.setTextColor(getResources().getColor(R.color.white));
                    } else {
                        m_btnFollow.setVisibility(View.VISIBLE);
                        m_btnFollow.setText(getResources().getString(R.string.string_follow));
                        m_btnFollow.setBackgroundResource(ColorManager.getInstance().bubbleRightBackground());
                        m_btnFollow.setTextColor(ColorManager.getInstance().getSelectedToolbarColor());
                    }
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });

        // Each click starts a FollowTask, which follows or unfollows depending on followingUser at
        // the time it runs.
        View.OnClickListener followListener = view -> new FollowTask(this).execute();

        m_btnFollow.setOnClickListener(followListener);
    }

    @SuppressLint({"ClickableViewAccessibility", "InflateParams"})
    public final void updateHeaderView() {
        // The header is inflated only when it is missing; the tab handlers set it to null first,
        // so that a new one is attached to the newly active view.
        if (mHeaderView == null) {
            mHeaderView = LayoutInflater.from(this).inflate(R.layout.list_item_profile_welike, null, false);
            try {
                // viewState decides which view the header joins; VIEW_LIST falls to the last
                // branch.
                if (viewState == VIEW_GRID) {
                    m_thumbGridView.addHeaderView(mHeaderView);
                } else if (viewState == VIEW_LIKE) {
                    m_likeListView.addHeaderView(mHeaderView);
                } else {
                    m_postListView.addHeaderView(mHeaderView);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                return;
            }
        }

        m_imgViewUserImage = (CircleImageView) mHeaderView.findViewById(
                R.id.ID_IMGVIEW_PROFILE_WELIKE_USER_IMAGE);

        // Tapping the avatar opens the full-size avatar for another user, or the profile editor
        // for the signed-in user's own profile.
        m_imgViewUserImage.setOnClickListener(view -> {
            if (!m_isViewersProfile) {
                Intent intent = new Intent(this, ViewAvatarActivity.class);
                intent.putExtra("avatar_path", m_user.userAvatarPath);
                intent.putExtra("user_id", m_strUserID);

                startActivity(intent);
            } else {

                Intent intent = new Intent(this, MyProfileActivity.class);
                intent.putExtra("userID", m_strUserID);
                startActivity(intent);
            }
        });

        // These containers are shown or hidden further down depending on whose profile this is.
        ConstraintLayout btnContainer = (ConstraintLayout) mHeaderView.findViewById(R.id.linearlayout_button_container);
        ConstraintLayout contentContainer = (ConstraintLayout) mHeaderView.findViewById(R.id.linearlayout_profile_content);

        m_layoutPost = (ConstraintLayout) mHeaderView.findViewById(R.id.layoutPost);
        m_layoutFriends = (ConstraintLayout) mHeaderView.findViewById(R.id.layoutFriends);
        m_layoutFollowers = (ConstraintLayout) mHeaderView.findViewById(R.id.layoutFollowers);
        m_layoutFollowing = (ConstraintLayout) mHeaderView.findViewById(R.id.layoutFollowing);

        m_txtViewPost = (TextView) mHeaderView.findViewById(R.id.ID_TXTVIEW_PROFILE_WELIKE_POST);
        m_txtViewPostText = (TextView) mHeaderView.findViewById(R.id.ID_TXTVIEW_PROFILE_WELIKE_POST_TEXT);
        m_txtViewFriend = (TextView) mHeaderView.findViewById(R.id.ID_TXTVIEW_PROFILE_WELIKE_FRIEND);
        m_txtViewFriendText = (TextView) mHeaderView.findViewById(R.id.ID_TXTVIEW_PROFILE_WELIKE_FRIEND_TEXT);
        m_txtViewFollower = (TextView) mHeaderView.findViewById(R.id.ID_TXTVIEW_PROFILE_WELIKE_FOLLOWERS);
        m_txtViewFollowerText = (TextView) mHeaderView.findViewById(R.id.ID_TXTVIEW_PROFILE_WELIKE_FOLLOWERS_TEXT);
        m_txtViewFollowing = (TextView) mHeaderView.findViewById(R.id.ID_TXTVIEW_PROFILE_WELIKE_FOLLOWING);
        m_txtViewFollowingText = (TextView) mHeaderView.findViewById(R.id.ID_TXTVIEW_PROFILE_WELIKE_FOLLOWING_TEXT);

        m_imgViewTabThumb = (ButtonAwesome)
                mHeaderView.findViewById(R.id.ID_IMGVIEW_PROFILE_WELIKE_TAB_THUMB);
        m_imgViewTabPost = (ButtonAwesome)
                mHeaderView.findViewById(R.id.ID_IMGVIEW_PROFILE_WELIKE_TAB_POST);
        m_imgViewTabLike = (ButtonAwesome)
                mHeaderView.findViewById(R.id.ID_IMGVIEW_PROFILE_WELIKE_TAB_GMAP);

        m_btnFollow = (Button) mHeaderView.findViewById(R.id.ID_BTN_PROFILE_WELIKE_FOLLOW);

        m_btnEditProfile = mHeaderView.findViewById(R.id.ID_BTN_EDIT_PROFILE);
        m_btnEditProfile.setOnClickListener(view -> {
            Intent intent = new Intent(this, MyProfileActivity.class);
            intent.putExtra("userID", m_strUserID);
            startActivity(intent);
        });

        m_txtViewName = (TextView) mHeaderView.findViewById(R.id.text_name);
        m_txtViewLikes = (TextView) mHeaderView.findViewById(R.id.txtLikes);

        // The add-friend button always uses the left bubble background with white text.
        m_btnAddFriend = mHeaderView.findViewById(R.id.button_add_friend);
        m_btnAddFriend.setBackgroundResource(ColorManager.getInstance().bubbleLeftBackground());
        m_btnAddFriend.setTextColor(getResources().getColor(R.color.white));

        m_btnAddFriend.setOnClickListener(view -> addFriend());

        // The three count blocks open their lists on touch. Each passes the profile's user ID, the
        // literal My for one's own profile or the full name otherwise, and the matching count.
        // Returning false leaves the touch unconsumed.
        m_layoutFriends.setOnTouchListener((view, motionEvent) -> {
            String userName = ((Connect.getInstance(ProfileActivityWeLike.this).
                    getCurrentUser().userID.equals(m_strUserID)) ? "My"
                    : m_user.userFullName);
            Intent intent = new Intent(ProfileActivityWeLike.this, FriendsActivity.class);
            intent.putExtra("userID", m_strUserID);
            intent.putExtra("userName", userName);
            intent.putExtra("userCount", m_user.userFriendsCount);
            startActivity(intent);
            return false;
        });

        m_layoutFollowers.setOnTouchListener((view, motionEvent) -> {
            String userName = ((Connect.getInstance(ProfileActivityWeLike.this).
                    getCurrentUser().userID.equals(m_strUserID)) ? "My"
                    : m_user.userFullName);
            Intent intent = new Intent(ProfileActivityWeLike.this, FollowersActivity.class);
            intent.putExtra("userID", m_strUserID);
            intent.putExtra("userName", userName);
            intent.putExtra("userCount", m_user.userFollowersCount);
            startActivity(intent);
            return false;
        });

        m_layoutFollowing.setOnTouchListener((view, motionEvent) -> {
            String userName = ((Connect.getInstance(ProfileActivityWeLike.this).
                    getCurrentUser().userID.equals(m_strUserID)) ? "My"
                    : m_user.userFullName);
            Intent intent = new Intent(ProfileActivityWeLike.this, FollowingActivity.class);
            intent.putExtra("userID", m_strUserID);
            intent.putExtra("userName", userName);
            intent.putExtra("userCount", m_user.userFollowingCount);
            startActivity(intent);
            return false;
        });

        // The three tab handlers share one pattern: ignore a tap on the active tab, set viewState,
        // refresh the icons and frames, move the header to the new view, and make this activity
        // the scroll listener of the new view alone.
        m_imgViewTabThumb.setOnClickListener(view -> {
            if (m_isViewersProfile) {
                dismissKeyboard();
            }

            if (viewState == VIEW_GRID) {
                return;
            }

            viewState = VIEW_GRID;
            updateIcons();
            m_thumbGridView.removeHeaderView(mHeaderView);
            m_postListView.removeHeaderView(mHeaderView);
            m_likeListView.removeHeaderView(mHeaderView);
            mHeaderView = null;
            updateHeaderView();

            m_thumbGridView.setOnScrollListener(ProfileActivityWeLike.this);

            m_postListView.setOnScrollListener(null);
            m_likeListView.setOnScrollListener(null);

            // Scrolls the grid back to the top before showing the flattened posts already loaded.
            m_thumbGridView.setSelection(0);

            m_viewProfileThumb.setData(mGridPosts);
        });

        m_imgViewTabPost.setOnClickListener(view -> {
            if (m_isViewersProfile){
                dismissKeyboard();
            }

            if (viewState == VIEW_LIST){
                return;
            }

            viewState = VIEW_LIST;
            updateIcons();
            m_thumbGridView.removeHeaderView(mHeaderView);
            m_postListView.removeHeaderView(mHeaderView);
            m_likeListView.removeHeaderView(mHeaderView);
            mHeaderView = null;
            updateHeaderView();
            m_thumbGridView.setOnScrollListener(null);
            m_postListView.setOnScrollListener(ProfileActivityWeLike.this);

            m_likeListView.setOnScrollListener(null);
            // Shows the whole accumulated list with true; LoadPostsTask passes only the newly
            // fetched page with false.
            m_viewProfilePost.setData(mListPosts, true);
        });

        m_imgViewTabLike.setOnClickListener(view -> {
            if (m_isViewersProfile) {
                dismissKeyboard();
            }

            if (viewState == VIEW_LIKE) {
                return;
            }

            viewState = VIEW_LIKE;
            updateIcons();
            m_thumbGridView.removeHeaderView(mHeaderView);
            m_postListView.removeHeaderView(mHeaderView);
            m_likeListView.removeHeaderView(mHeaderView);
            mHeaderView = null;
            updateHeaderView();

            m_thumbGridView.setOnScrollListener(null);
            m_postListView.setOnScrollListener(null);
            m_likeListView.setOnScrollListener(ProfileActivityWeLike.this);

            // The like feed is fetched the first time its tab is opened, and later visits reuse
            // mLikePosts. reloadData(true) now sees VIEW_LIKE and resets likeCurPage to 1.
            if (mLikePosts.size() > 0) {
                m_viewProfileLike.setData(mLikePosts, true);
            } else {
                reloadData(true);
            }
        });

        // Brings the tab colors and frame visibility in line with viewState, including on the
        // first inflation.
        updateIcons();

        // Another user's profile that was not opened from popular gets the profile content, the
        // button row and the follow button. One's own profile, or an entry from popular, shows the
        // edit button instead and hides add-friend.
        if (!m_isViewersProfile && !m_isViewersPopular) {
            contentContainer.setVisibility(View.VISIBLE);
            btnContainer.setVisibility(View.VISIBLE);
            m_btnFollow.setVisibility(View.VISIBLE);
            m_btnEditProfile.setVisibility(View.GONE);
        } else {
            contentContainer.setVisibility(View.GONE);
            btnContainer.setVisibility(View.GONE);
            m_btnFollow.setVisibility(View.GONE);
            m_btnEditProfile.setVisibility(View.VISIBLE);
            m_btnAddFriend.setVisibility(View.GONE);
        }

        // Without a user, the listeners stay set but none of the fields below are filled in.
        if (m_user == null)
            return;

        // Both branches load the avatar; the name text is set here only for another user.
        if (m_isViewersProfile) {
            setUserNameAvatar();
        } else {
            setUserNameAvatar();
            m_txtViewName.setText(m_user.userFullName);
        }

        // A negative like count is shown as 0 and is also stored back into m_user as 0.
        if (m_user.likesCount < 0) {
            m_user.likesCount = 0;
        }
        m_txtViewLikes.setText(String.valueOf(m_user.likesCount));

        // The follow button and counts are refreshed on every header build, so a tab switch shows
        // any followingUser change made by the tasks.
        setButtonFollow();
        setFollowCount();
    }

    /**
     * Resets all three tab icons to gray and hides all frames, then shows the frame for viewState
     * and darkens its icon. The receivers and LoadPostsTask check frame visibility to choose which
     * view to update.
     */
    public final void updateIcons() {
        m_imgViewTabThumb.setText(R.string.fa_th);
        m_imgViewTabPost.setText(R.string.fa_reorder);
        m_imgViewTabLike.setText(R.string.fa_heart);

        m_imgViewTabThumb.setTextColor(getResources().getColor(R.color.gray));
        m_imgViewTabPost.setTextColor(getResources().getColor(R.color.gray));
        m_imgViewTabLike.setTextColor(getResources().getColor(R.color.gray));

        m_frmLytThumb.setVisibility(View.GONE);
        m_frmLytPost.setVisibility(View.GONE);
        m_frmLytLike.setVisibility(View.GONE);

        if (viewState == VIEW_GRID) {
            m_frmLytThumb.setVisibility(View.VISIBLE);
            m_imgViewTabThumb.setTextColor(getResources().getColor(R.color.dark_gray));
        }
        
        if (viewState == VIEW_LIST) {
            m_frmLytPost.setVisibility(View.VISIBLE);
            m_imgViewTabPost.setTextColor(getResources().getColor(R.color.dark_gray));
        }
        
        if (viewState == VIEW_LIKE){
            m_frmLytLike.setVisibility(View.VISIBLE);
            m_imgViewTabLike.setTextColor(getResources().getColor(R.color.dark_gray));
        }
    }

    /**
     * Another user's avatar is loaded with Glide from userAvatarPath at 120 by 120, center-cropped
     * and with a placeholder; one's own avatar comes as a bitmap from JabberLayer.
     */
    public final void setUserNameAvatar() {
        if (!m_isViewersProfile) {
            RequestOptions requestOptions = new RequestOptions().
                    placeholder(R.drawable.empty_big_avatar).
                    skipMemoryCache(false).
                    override(120, 120).
                    centerCrop().
                    dontAnimate();

            // A RuntimeException thrown by the Glide call is swallowed.
            try {
                Glide.with(this)
                        .load(m_user.userAvatarPath)
                        .apply(requestOptions)
                        .into(m_imgViewUserImage);
            } catch (RuntimeException e) {
            }
        } else {
            JabberLayer
                .getInstance()
                .getMyAvatar((RESULT, requestId, bitmap) -> {
                    // A null bitmap leaves the current image in place.
                    if (bitmap != null) {
                        m_imgViewUserImage.setImageBitmap(bitmap);
                    }
                });
        }
    }

    /**
     * Fills the header counts from m_user.
     */
    public final void setFollowCount() {
        if (m_user == null) {
            return;
        }

        m_txtViewPost.setText(String.valueOf(m_user.userPostCount));
        // The plural label is set for 0 and for more than 1; with exactly 1 the label keeps the
        // text from the layout. Example: 0 and 5 get the plural, 1 does not.
        if (m_user.userPostCount == 0 || m_user.userPostCount > 1) {
            m_txtViewPostText.setText(getResources().
                    getString(R.string.string_big_posts));
        }

        m_txtViewFriend.setText(String.valueOf(m_user.userFriendsCount));
        m_txtViewFollower.setText(String.valueOf(m_user.userFollowersCount));
        m_txtViewFollowing.setText(String.valueOf(m_user.userFollowingCount));
    }

    /**
     * Sets the loading flag for the current feed before the task starts, so onScroll cannot queue
     * a second load. With needRefresh the feed restarts from page 1 with cleared caches; the grid
     * and list caches are cleared together because both are filled from the timeline feed.
     */
    public final void reloadData(boolean needRefresh) {
        if (viewState == VIEW_GRID || viewState == VIEW_LIST) {
            loading = true;
            if (needRefresh) {
                curPage = 1;
                mGridPosts.clear();
                mListPosts.clear();
            }
        }

        if (viewState == VIEW_LIKE) {
            likeLoading = true;
            if (needRefresh) {
                likeCurPage = 1;
                mLikePosts.clear();
            }
        }
        // The task reads viewState when it runs to pick the feed.
        new LoadPostsTask(this).execute();
    }

    /**
     * Linear scan of mGridPosts by postID that stops at the first match; LoadPostsTask uses it to
     * keep grid items unique.
     */
    public final boolean checkContains(int postID) {
        boolean res = false;
        for (int i = 0; i < mGridPosts.size(); i++) {
            if (mGridPosts.get(i).postID == postID) {
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * Hides the keyboard only when a view holds focus, since the window token comes from that
     * view.
     */
    public final void dismissKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Sheet for the report button: index 0 opens the report reasons and index 1 unfollows the
     * author; any other index only dismisses the sheet.
     */
    public void showReportActionSheet(Post aPost) {
        final Post post = aPost;
        try {
            CustomActionSheet as = new CustomActionSheet(this);
            as.setCancelButtonTitle(getString(R.string.string_cancel));
            as.setOtherButtonTitles(getResources().getStringArray(R.array.reportSelector));
            as.setListener(new CustomActionSheet.ActionSheetListener() {
                @Override
                public void onCancel(CustomActionSheet actionSheet) {
                    try {
                        actionSheet.dismiss();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onOtherButtonClick(CustomActionSheet actionSheet, int index) {
                    if (index == 0) {
                        doReport(post);
                    } else if (index == 1) {
                        unFollow(post);
                    }

                    try {
                        actionSheet.dismiss();
                    } catch (Exception e) {
                    }
                }
            });
            as.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sheet for the share button: index 0 shares to news, index 1 to a chat and index 2 saves the
     * media to storage.
     */
    public final void showShareActionSheet(Post aPost) {
        final Post post = aPost;
        try {
            CustomActionSheet as = new CustomActionSheet(this);
            as.setCancelButtonTitle(getString(R.string.string_cancel));
            as.setOtherButtonTitles(getResources().
                    getStringArray(R.array.shareDatas));
            as.setListener(new CustomActionSheet.ActionSheetListener() {
                @Override
                public void onCancel(CustomActionSheet actionSheet) {
                    try {
                        actionSheet.dismiss();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onOtherButtonClick(
                        CustomActionSheet actionSheet, int index) {
                    if (index == 0) {
                        sharePostInNews(post);
                    } else if (index == 1) {
                        sharePostToChat(post);
                    } else if (index == 2) {
                        savePost(post);
                    }

                    try {
                        actionSheet.dismiss();
                    } catch (Exception e) {
                    }
                }
            });
            as.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sheet for the more button: index 0 downloads with DownloadTask, index 1 opens the post
     * editor and index 2 asks to delete.
     */
    public void showMoreActionSheet(Post aPost) {
        final Post post = aPost;

        try {
            CustomActionSheet as = new CustomActionSheet(this);
            as.setCancelButtonTitle(getString(R.string.string_cancel));
            as.setOtherButtonTitles(getResources().getStringArray(R.array.moreDatas));
            as.setListener(new CustomActionSheet.ActionSheetListener() {
                @Override
                public void onCancel(CustomActionSheet actionSheet) {
                    try {
                        actionSheet.dismiss();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onOtherButtonClick(CustomActionSheet actionSheet, int index) {
                    if (index == 0) {
                        // A new DownloadTask replaces the previous reference. The start toast
                        // appears at once, and mListenerDownload later shows the outcome.
                        mDownloadTask = new DownloadTask(ProfileActivityWeLike.this, post);
                        mDownloadTask.setOnSaveFinishedListener(mListenerDownload);
                        mDownloadTask.execute();

                        UiUtils.longToast(ProfileActivityWeLike.this, getResources().
                                getString(R.string.string_start_download));
                    } else if (index == 1) {
                        Intent intent = new Intent(ProfileActivityWeLike.this, EditPostDetailActivity.class);
                        // The post is passed with its class name as the extra key.
                        intent.putExtra(Post.class.getName(), post);
                        startActivity(intent);
                    } else if (index == 2) {
                        processForRemove(post);
                    }

                    try {
                        actionSheet.dismiss();
                    } catch (Exception e) {
                    }
                }
            });
            as.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the post's video or image with UtilFileDownloader; postRefType 2 is handled as
     * video throughout this method.
     */
    public final void savePost(Post aPost){
        Post post = aPost;
        // The unique file name is derived from postRefType.
        String filename = AppHelper.GetUniqueFileName(post.postRefType);

        showProgress(false);

        // With external storage mounted, the file goes into an app_name folder under public Movies
        // for type 2 and under Pictures for other types; without it, the file goes into the app's
        // internal files directory. Example: type 2 with storage mounted gives Movies, then the
        // app_name folder, then the file name.
        File path = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ?
                (post.postRefType == 2) ?
                        new File(
                                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                                getString(R.string.app_name) + "/" + filename
                        ) : new File(
                                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        getString(R.string.app_name) + "/" + filename) :
                        new File(getFilesDir(), filename);

        // Type 2 downloads videoUrl; every other type downloads postImagePath.
        String url = (post.postRefType == 2) ? post.videoUrl : post.postImagePath;

        UtilFileDownloader fileDownloader = new UtilFileDownloader(url, path);
        // The progress shown above is dismissed only here, when the download finishes; the toast
        // names the file, not the full path.
        fileDownloader.SetDownloadFinishedListener(new UtilFileDownloader.DownloadFinishedListener() {
            @Override
            public void OnDownloadFinished() {

                String saved = ((post.postRefType == 2) ?
                        getString(R.string.string_video_is_saved_to)
                        + " " + filename :
                        getString(R.string.string_photo_is_saved_to)
                                + " " + filename);

                dismissProgress();
                Toast.makeText(ProfileActivityWeLike.this,
                        saved, Toast.LENGTH_LONG).show();
            }
        });
        fileDownloader.execute();
    }

    /**
     * Sends the profile user to the address book import as a single contact, with userID as its
     * phone number; the result comes back as a com.quametro.IMPORT broadcast.
     */
    public final void addFriend(){
        if (m_user != null) {
            showProgress(false);
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.quametro.IMPORT");
            // The receiver is registered before the import starts so that an early reply is not
            // missed; it unregisters itself on the first reply.
            LocalBroadcastManager.getInstance(this).registerReceiver(mAddFriendReceiver, filter);
            AddressBookBuilder builder = new AddressBookBuilder();
            ArrayList<String> phoneNumbers = new ArrayList<>();
            phoneNumbers.add(m_user.userID);
            builder.addEntryPhone(m_user.userFullName, phoneNumbers);
            mHelper.importAddressBook(builder.build(), "same", null,
                    NotificationManager.getInstance(ProfileActivityWeLike.this).getLastNotificationId());
        }
    }

    /**
     * One-shot reply handler for addFriend: it dismisses the progress, unregisters itself and
     * shows the error extra as a toast.
     */
    public BroadcastReceiver mAddFriendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFinishing()){
                return;
            }

            dismissProgress();
            LocalBroadcastManager.getInstance(context).
                    unregisterReceiver(mAddFriendReceiver);
            String error = intent.getStringExtra("error");
            Toast.makeText(ProfileActivityWeLike.this, error, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Loads one page of the current feed on a background thread and merges it into the caches. It
     * holds the activity weakly, and each step checks again that the activity still exists and is
     * not finishing.
     */
    public static class LoadPostsTask extends AsyncTask<Void, Void, Void>{
        public WeakReference<ProfileActivityWeLike> activityReference;

        public LoadPostsTask(ProfileActivityWeLike activity){
            activityReference = new WeakReference<>(activity);
        }

        @Override
        public Void doInBackground(Void... params) {
            ProfileActivityWeLike activity = activityReference.get();
            if (activity == null || activity.isFinishing()){
                return null;
            }

            if (activity.viewState == VIEW_GRID || activity.viewState == VIEW_LIST) {
                // Requests page curPage of the profile user's timeline, 15 posts per page.
                ArrayList<Post> timeline = activity.m_connectShared.getTimeline(
                        activity.m_strUserID, activity.curPage, 15);
                // loadMore is updated only when a non-null, non-empty page arrives. A null result
                // clears loading so a later scroll can try again; an empty one leaves both flags
                // as reloadData set them.
                if (timeline == null) {
                    activity.loading = false;
                } else {
                    if (timeline.size() > 0) {
                        activity.loading = false;
                        // A full page of 15 means another page may follow. Example: 15 posts set
                        // loadMore and move curPage from 1 to 2; 9 posts clear loadMore and leave
                        // curPage at 1.
                        activity.loadMore = ( timeline.size() == 15 );
                        if(activity.loadMore)	activity.curPage++;

                        // Grid pass: a grouped post adds its postGroupData items instead of
                        // itself, each one added once by postID, and items of postRefType 1
                        // without a webImage are skipped.
                        for( int i = 0; i < timeline.size(); i ++ ) {
                            Post post = timeline.get(i);
                            if( post.postGroupData.size() > 0 ) { // grouped post
                                for( int j = 0; j < post.postGroupData.size(); j ++ ) {
                                    Post item = post.postGroupData.get(j);
                                    if( !activity.checkContains( item.postID )) {
                                        if(item.postRefType == 1) {
                                            if (item.webImage == null || item.webImage.length() == 0) {
                                                // continue moves on to the next item of the group.
                                                continue;
                                            }
                                        }
                                        activity.mGridPosts.add( item );
                                    }
                                }
                            }
                            else {	// single post
                                if( !activity.checkContains( post.postID )) {
                                    if(post.postRefType == 1) {
                                        if (post.webImage == null || post.webImage.length() == 0){
                                            // continue here moves on to the next timeline post;
                                            // the list pass below still includes that post.
                                            continue;
                                        }
                                    }
                                    activity.mGridPosts.add( post );
                                }
                            }
                        }

                        // List pass: top-level posts are kept as returned, grouped ones included,
                        // and duplicates are dropped by ArrayList.contains, which relies on Post's
                        // equals.
                        for (int i = 0; i < timeline.size(); i++) {
                            if (!activity.mListPosts.contains(timeline.get(i))) {
                                activity.mListPosts.add(timeline.get(i));
                            }
                        }

                        // The views are updated on the UI thread, and only the view in a visible
                        // frame is touched. The grid gets the full flattened cache, while the post
                        // list gets only this page with false.
                        activity.runOnUiThread(() -> {
                            try {
                                if (activity.m_frmLytThumb.getVisibility() == View.VISIBLE) {
                                    activity.m_viewProfileThumb.setData(activity.mGridPosts);
                                }
                                if (activity.m_frmLytPost.getVisibility() == View.VISIBLE) {
                                    activity.m_viewProfilePost.setData(timeline, false);
                                }
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            }
                        });
                    }
                }
            }

            // Like feed: the same paging as the timeline, 15 per page, with its own flags and page
            // counter and no flattening.
            if (activity.viewState == VIEW_LIKE) {
                ArrayList<Post> likeline	= activity.m_connectShared.
                        getLikeline(activity.m_strUserID, activity.likeCurPage, 15);
                if (likeline == null) {
                    activity.likeLoading = false;
                } else {
                    if (likeline.size() > 0) {
                        activity.likeLoading = false;
                        activity.likeLoadMore = ( likeline.size() == 15 ) ? true : false;
                        if(activity.likeLoadMore) {
                            activity.likeCurPage++;
                        }
                        for( int i = 0; i < likeline.size(); i ++ ) {
                            if( !activity.mLikePosts.contains(
                                    likeline.get( i )) ) {
                                activity.mLikePosts.add( likeline.get( i ));
                            }
                        }
                        // Only the newly fetched page goes to the like view.
                        activity.runOnUiThread(() -> {
                            try {
                                if (activity.m_frmLytLike.getVisibility() == View.VISIBLE) {
                                    activity.m_viewProfileLike.setData(likeline, false);
                                }
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            }
                        });
                    }
                }
            }
            
            return null;
        }

        @Override
        public void onPostExecute(Void result){
            ProfileActivityWeLike activity = activityReference.get();
            if (activity == null || activity.isFinishing()){
                return;
            }

            // Runs after every load, whether or not a page arrived.
            activity.dismissProgress();

            // Opened from the popular screen, the first finished load switches to the list tab.
            // Later loads leave the tab the user picked.
            if (activity.m_isViewersPopular && !activity.m_isPopularListShown) {
                activity.m_isPopularListShown = true;
                activity.m_imgViewTabPost.performClick();
            }
        }
    }

    /**
     * Follows or unfollows the profile owner depending on followingUser, then updates the button,
     * the follower count and the signed-in user's following count.
     */
    public static class FollowTask extends AsyncTask<Void, Void, Boolean> {
        public WeakReference<ProfileActivityWeLike> activityReference;

        public FollowTask(ProfileActivityWeLike activity) {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        public void onPreExecute() {
            ProfileActivityWeLike activity = activityReference.get();
            if (activity == null || activity.isFinishing()){
                return;
            }

            // The progress stays up until onPostExecute.
            activity.showProgress(false);
        }

        @Override
        public Boolean doInBackground(Void... params) {
            ProfileActivityWeLike activity = activityReference.get();
            if (activity == null || activity.isFinishing()){
                return null;
            }

            // The request is chosen from followingUser as it stands when the request runs;
            // onPostExecute reads the same flag to tell which request was made.
            if (activity.m_user.followingUser) {
                return activity.m_connectShared.unfollowUser(activity.m_strUserID);
            } else {
                return activity.m_connectShared.followUser(activity.m_strUserID);
            }
        }

        @Override
        public void onPostExecute(final Boolean success) {
            ProfileActivityWeLike activity = activityReference.get();
            if (activity == null || activity.isFinishing()){
                return;
            }

            boolean isSuccess = success;
            activity.runOnUiThread(() -> {
                try {
                    // On success the flag flips and the follower text is parsed and changed by
                    // one. Example: with 12 shown, a successful unfollow shows 11 and lowers the
                    // signed-in user's following count by one. On failure, only the enabled state
                    // and the progress change.
                    if (activity.m_user.followingUser) {
                        if (isSuccess) {
                            activity.m_user.followingUser = false;
                            activity.m_btnFollow.setText(activity.getResources().getString(R.string.string_follow));
                            activity.m_txtViewFollower.setText(String.valueOf(Integer.parseInt(activity.m_txtViewFollower.getText().toString()) - 1));
                            activity.m_btnFollow.setBackgroundResource(ColorManager.getInstance().bubbleLeftBackground());
                            activity.m_btnFollow.setTextColor(activity.getResources().getColor(R.color.white));
                            activity.m_connectShared.getCurrentUser().userFollowingCount--;
                        }
                    } else {
                        if (isSuccess) {
                            activity.m_user.followingUser = true;
                            activity.m_btnFollow.setText(activity.getResources().getString(R.string.string_following));
                            activity.m_txtViewFollower.setText(String.valueOf(Integer.parseInt(activity.m_txtViewFollower.getText().toString()) + 1));
                            activity.m_btnFollow.setBackgroundResource(ColorManager.getInstance().bubbleRightBackground());
                            activity.m_btnFollow.setTextColor(ColorManager.getInstance().getSelectedToolbarColor());
                            activity.m_connectShared.getCurrentUser().userFollowingCount++;
                        }
                    }
                    // Runs whether or not the request succeeded.
                    activity.m_btnFollow.setEnabled(true);
                    activity.dismissProgress();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Fetches the image at postImagePath, decodes it and posts it as a photo with the post title;
     * the confirmation dialog and the progress are closed afterwards.
     */
    public static class SharePostInNewsTask extends AsyncTask<Void, Void, Void> {
        public WeakReference<ProfileActivityWeLike> activityReference;
        public DialogInterface dialog;
        public Post mPost;

        public SharePostInNewsTask(ProfileActivityWeLike activity, DialogInterface dlg, Post aPost) {
            activityReference = new WeakReference<>(activity);
            dialog = dlg;
            mPost = aPost;
        }

        @Override
        public Void doInBackground(Void... params) {
            ProfileActivityWeLike activity = activityReference.get();
            if (activity == null || activity.isFinishing()){
                return null;
            }

            URL url;
            try {
                url = new URL(mPost.postImagePath);
                Bitmap bitmap = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                Connect.getInstance(activity).postPhoto(mPost.postTitle, bitmap);
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void all) {
            ProfileActivityWeLike activity = activityReference.get();
            if (activity == null || activity.isFinishing()){
                return;
            }

            activity.dismissProgress();

            try {
                dialog.dismiss();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a report for the post with the reason chosen in doReport and shows the outcome in a
     * dialog.
     */
    public static class ReportPostTask extends AsyncTask<Void, Void, Boolean> {
        public WeakReference<ProfileActivityWeLike> activityReference;
        public Post post;
        public int reason;

        public ReportPostTask(ProfileActivityWeLike activity, Post aPost, int aReason) {
            activityReference = new WeakReference<>(activity);
            post = aPost;
            reason = aReason;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            // Returns false when the activity is gone or finishing, or when the request throws.
            Activity activity = activityReference.get();
            if (activity == null || activity.isFinishing()){
                return false;
            }

            try {
                return ((ProfileActivityWeLike) activity)
                        .m_connectShared.reportPost(post.postID, reason);
            } catch (RuntimeException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            ProfileActivityWeLike activity = activityReference.get();
            if (activity == null || activity.isFinishing()){
                return;
            }

            String thankYou = activity.getString(R.string.string_report_thankyou);

            // A false result replaces the thank-you text with the failure message.
            if(!result){
                thankYou = activity.getString(R.string.string_request_was_failed);
            }

            try {
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setMessage(thankYou);
                alert.setPositiveButton(android.R.string.ok,
                    (dialog, whichButton) -> {
                        try {
                            dialog.dismiss();
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                );
                alert.create().show();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This task unfollows the user passed in. On success it updates this profile's header and
     * followingUser flag only when that user is the profile's owner.
     */
    public static class UnfollowUserTask extends AsyncTask<Void, Void, Boolean> {
        public WeLikeUser user = null;
        public WeakReference<ProfileActivityWeLike> activityReference;

        public UnfollowUserTask(ProfileActivityWeLike activity, WeLikeUser aUser) {
            activityReference = new WeakReference<>(activity);
            user = aUser;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            ProfileActivityWeLike activity = activityReference.get();
            if (activity == null || activity.isFinishing()){
                return false;
            }

            try {
                return activity.m_connectShared.unfollowUser(user.userID);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        public void onPostExecute(Boolean success) {
            ProfileActivityWeLike activity = activityReference.get();
            if (activity == null || activity.isFinishing()){
                return;
            }

            // Example: follower text 8 becomes 7 when the unfollowed user owns this profile. The
            // signed-in user's following count drops by one on any success, whoever was
            // unfollowed.
            if (success) {
                if (user.userID.equals(activity.m_strUserID)) {
                    activity.m_user.followingUser = false;
                    activity.m_btnFollow.setText(activity.getResources().
                            getString(R.string.string_follow));
                    activity.m_txtViewFollower.setText(String.valueOf(
                            Integer.valueOf(activity.m_txtViewFollower.
                                            getText().toString()) - 1));
                    activity.m_btnFollow.setBackgroundColor(activity.getResources().getColor(R.color.white));
                    activity.m_btnFollow.setTextColor(activity.getResources().getColor(R.color.green));
                }
                activity.m_connectShared.getCurrentUser().userFollowingCount--;
            }
        }

    }

    /**
     * Picks one particle effect for a type, then any extra view animation for it. By type: 0 to 3,
     * 5 and 9 give the white stream; 6, 10 and 11 give the centered burst; 4, 7, 8 and any type
     * outside 0 to 11 give the colored stream. Exactly one of the three effects runs each time.
     */
    public final void doAnimation(int type) {
        // isBlast_1000: colored stream, isBlast_5000: white stream, isBlast_10000: centered burst
        boolean isBlast_5000 = (type >= 0 && type <= 3) ? true : false;
        // Defaults: types 0 to 3 take the white stream and all other types take the colored
        // stream, unless the switches below override this.
        boolean isBlast_1000 = !isBlast_5000;
        boolean isBlast_10000 = false;

        // Within 4 to 7, type 5 switches to the white stream and type 6 to the burst; 4 and 7 keep
        // the colored default.
        if (type >= 4 && type <= 7) {
            switch (type) {
                case 5: isBlast_5000 = true;
                    isBlast_1000 = false;
                    isBlast_10000 = false;
                    break;
                case 6: isBlast_10000 = true;
                    isBlast_1000 = false;
                    isBlast_5000 = false;
                    break;
                default:
                    break;
            }
        }

        // Within 8 to 11, type 8 keeps the colored stream, type 9 takes the white stream, and
        // types 10 and 11 take the burst.
        if (type >= 8 && type <= 11) {
            switch (type) {
                case 8: isBlast_1000 = true;
                    isBlast_5000 = false;
                    isBlast_10000 = false;
                    break;
                case 9: isBlast_5000 = true;
                    isBlast_1000 = false;
                    isBlast_10000 = false;
                    break;
                default: isBlast_10000 = true;
                    isBlast_1000 = false;
                    isBlast_5000 = false;
            }
        }

        // Stream from above the view: the emitter spans from 50 beyond the left edge to 50 beyond
        // the right edge, 50 above the top, and sends 300 particles a second for 3 seconds in all
        // directions, each one living one second and fading out.
        if (isBlast_1000) {
            ParticleSystem particleSystem = konfettiView.build();
            particleSystem.addColors(0xFFFF0000, 0xFF0000FF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF00FF, 0xFF00FFFF);
            particleSystem.setDirection(0.0, 359.0);
            particleSystem.setSpeed(1f, 8f);
            particleSystem.setFadeOutEnabled(true);
            particleSystem.setTimeToLive(1000L);
            particleSystem.addShapes(Shape.RECT, Shape.CIRCLE);
            particleSystem.addSizes(new Size(10, 5f));
            particleSystem.setPosition(-50f, konfettiView.getWidth() + 50f, -50f, -50f);
            particleSystem.streamFor(300, 3000L);
        }

        // The same emitter as the colored stream, using a single white color.
        if (isBlast_5000) {
            ParticleSystem particleSystem = konfettiView.build();
            particleSystem.addColors(0xFFFFFFFF);
            particleSystem.setDirection(0.0, 359.0);
            particleSystem.setSpeed(1f, 8f);
            particleSystem.setFadeOutEnabled(true);
            particleSystem.setTimeToLive(1000L);
            particleSystem.addShapes(Shape.RECT, Shape.CIRCLE);
            particleSystem.addSizes(new Size(10, 5f));
            particleSystem.setPosition(-50f, konfettiView.getWidth() + 50f, -50f, -50f);
            particleSystem.streamFor(300, 3000L);
        }

        // One burst of 200 particles from the horizontal center of the view, a third of the way
        // down.
        if (isBlast_10000) {
            ParticleSystem particleSystem = konfettiView.build();
            particleSystem.addColors(0xFFFF0000, 0xFF0000FF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF00FF, 0xFF00FFFF);
            particleSystem.setDirection(0.0, 359.0);
            particleSystem.setSpeed(1f, 8f);
            particleSystem.setFadeOutEnabled(true);
            particleSystem.setTimeToLive(1000L);
            particleSystem.addShapes(Shape.RECT, Shape.CIRCLE);
            particleSystem.addSizes(new Size(10, 5f));
            particleSystem.setPosition(konfettiView.getX() + konfettiView.getWidth() / 2f, konfettiView.getY() + konfettiView.getHeight() / 3f);
            particleSystem.burst(200);
        }

        // Some types also get an extra animation on mAnimView.
        moreAnimation(type);
    }

    /**
     * Types 0 to 3, 5 and 9 run the matching doAnimation method on mAnimView, and every other type
     * runs none; these are the same types that get the white stream in doAnimation.
     */
    public final void moreAnimation(int type) {
        switch (type){
            case 0: doAnimation0(mAnimView);
                break;
            case 1: doAnimation1(mAnimView);
                break;
            case 2: doAnimation2(mAnimView);
                break;
            case 3: doAnimation3(mAnimView);
                break;
            case 5: doAnimation5(mAnimView);
                break;
            case 9: doAnimation9(mAnimView);
                break;
            default:
                break;
        }
    }
}
