/*
 * Runs the three-tab social feed screen (friends, nearby, popular) and the actions a user can take
 * on a post shown there. onCreateView binds the views, builds one feed view per tab, and selects a
 * tab. All three feed views report clicks to the same mPostItemListener, and mCurrTabIndex then
 * decides which feed receives refreshes, change notifications and removals. Post clicks open
 * action sheets that lead to downloading, editing, removing, reporting, unfollowing, or sharing to
 * Facebook, other apps, the news feed or chat. Slow work runs in static AsyncTasks that hold the
 * fragment weakly, and local broadcasts registered in onCreateView and dropped in onDestroyView
 * keep the feeds and the upload progress row in step.
 */
package com.quametro.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.AppHelper;
import com.quametro.MediaStorage;
import com.quametro.R;
import com.quametro.connect.Connect;
import com.quametro.connect.Post;
import com.quametro.connect.WeLikeUser;
import com.quametro.jabber.JabberLayer;
import com.quametro.loaders.DownloadTask;
import com.quametro.manager.ColorManager;
import com.quametro.manager.GiftManager;
import com.quametro.manager.LocationService;
import com.quametro.manager.SettingManager;
import com.quametro.manager.YabbManager;
import com.quametro.ui.BroadcastMessageActivity;
import com.quametro.ui.CommonActionBarActivity;
import com.quametro.ui.EditPostDetailActivity;
import com.quametro.ui.MainActivity;
import com.quametro.ui.NewLinkPostActivity;
import com.quametro.ui.NewPostPhotoActivity;
import com.quametro.ui.NewPostVideoActivity;
import com.quametro.ui.SearchActivity;
import com.quametro.ui.UiUtils;
import com.quametro.ui.views.CustomActionSheet;
import com.quametro.ui.views.PostListItem;
import com.quametro.util.BitmapUtils;
import com.quametro.util.FileProvider7;
import com.quametro.util.UtilFileDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import net.gotev.uploadservice.data.UploadInfo;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.ParticleSystem;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

/**
 * Tab state, the floating upload menu and the pending share and download state are kept in public
 * fields, which the nested static tasks reach through their weak reference to the fragment.
 */
public class SocialFragment extends CommonFragment {

    public ImageButton btnPlus;
    public ImageButton btnClose;
    public ImageButton btnImage;
    public ImageButton btnVideo;
    public ImageButton btnLink;
    public TextView mTextViewFriend, mTextViewNearby, mTextViewPopular;
    public View underLine1, underLine2, underLine3;

    public SwipeRefreshLayout mSWRFriend, mSWRNearby, mSWRPopular;

    public RelativeLayout mRelativeLayoutNearbyExplain;
    public RelativeLayout mAnimView;


    /**
     * Selected tab: 1 is friends, 2 is nearby and 3 is popular. Only setSelectedTabByIndex sets
     * it, and it is read wherever one feed out of three must be chosen. It stays 0 until
     * onCreateView selects tab 1, and any other value matches no branch, so notifications and
     * removals are then skipped.
     */
    public int mCurrTabIndex;
    /**
     * Each flag is set the first time its tab is shown, so that tab's feed loads once, lazily.
     * Only the friends tab also reloads on later selections, when SocialCountsHolder reports
     * needRefreshFriends. Nothing in this class resets these flags.
     */
    public boolean mFriendsRefreshed, mNearbyRefreshed, mPopularRefreshed;
    public ViewSocialFriend mViewFriend;
    public ViewSocialNearby mViewNearby;
    public ViewSocialPopular mViewPopular;

    /**
     * Post waiting to be shared to Facebook while the login flow runs. sharePostToFacebook stores
     * it before starting the login, and the login success callback in initFacebook shares it.
     */
    public Post mPostToShare;

    public RelativeLayout uploadMenu;

    /**
     * Latest download started from the More sheet. mListenerDownload, assigned in onCreateView,
     * reports its outcome.
     */
    public DownloadTask mDownloadTask;
    public DownloadTask.OnSaveFinishedListener mListenerDownload;

    /**
     * Particle view used by doAnimation. It is bound in onCreateView, so animations need the view
     * to exist first.
     */
    public KonfettiView konfettiView;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Force-loads the friends and popular feeds once the host activity exists. refreshData
        // returns early without an activity, and by this point onCreateView has already bound the
        // views it uses.
        refreshData(true);
    }

    /**
     * The request codes come from this fragment: 1 is a photo post, 2 a link post and 3 a video
     * post (all set in initFloatingActionMenu), and 10000 is the image chooser in
     * sharePostToInstagram. Every code except 10000, including 1 to 3, is also handed to
     * callbackManager, so Facebook share and login results reach the callbacks registered in
     * initFacebook.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            String postTitle = data.getStringExtra("postTitle");
            boolean needDelete = data.getBooleanExtra("needDelete", false);

            ArrayList<String> paths = data.getStringArrayListExtra("files");

            // Only the first returned path is posted.
            String videoPath = paths.get(0);

            PostSocialVideoTask aTask = new PostSocialVideoTask(this, postTitle, videoPath, needDelete);
            // Runs on the thread-pool executor instead of AsyncTask's default serial one, so a
            // slow bitrate check or compression does not hold up other tasks started with execute,
            // such as SharePostTask.
            aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String uploadId = data.getStringExtra("uploadId");
            ArrayList<String> paths = data.getStringArrayListExtra("files");
            // The photo screen has already started the upload under uploadId. Registering its
            // paths lets updatePostingView show the pending post, and mBroadCastReceiver removes
            // the entry when that upload completes or fails.
            YabbManager.getInstance().addUploadTask(uploadId, paths);
            mViewFriend.updatePostingView();
            mViewFriend.loadFriendFeed();
        }
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            mViewFriend.loadFriendFeed();
        }

        // Result 10000 arrives when the user leaves the share chooser, and the result code is not
        // checked, so the temporary files written for sharing are deleted whatever the user chose.
        if (requestCode == 10000) {
            clearTemp();
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Deletes the temporary photo and video files used for sharing. It gets each path from
     * MediaStorage and deletes the file only if it exists. Runtime failures are swallowed, so
     * cleanup inside a share or chooser callback does not propagate an error.
     */
    public final void clearTemp() {
        try {
            File tempFile = MediaStorage.getInstance().createTempPhotoFile(getActivity());
            if (tempFile.exists()) {
                tempFile.delete();
            }
            tempFile = MediaStorage.getInstance().createTempVideoFile(getActivity());
            if (tempFile.exists()) {
                tempFile.delete();
            }
        } catch (RuntimeException ex) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The order below matters. initFloatingActionMenu must bind uploadMenu and the buttons,
        // and setSubViews must receive the three SwipeRefreshLayouts, before setSelectedTabByIndex
        // touches them. registerReceiver runs here and is paired with unregisterReceiver in
        // onDestroyView.
        View view = inflater.inflate(R.layout.fragment_social, container, false);
        setHasOptionsMenu(true);
        initActionBarButtons();
        initFacebook();
        initFloatingActionMenu(view);
        registerReceiver();
        AppHelper.getInstance().setSocialFragment(this);
        konfettiView = view.findViewById(R.id.viewKonfetti);

        mAnimView = (RelativeLayout) view.findViewById(R.id.animView);

        mSWRFriend = (SwipeRefreshLayout) view.findViewById(R.id.ID_PULLLYT_FRIEND);
        mSWRNearby = (SwipeRefreshLayout) view.findViewById(R.id.ID_PULLLYT_NEARBY);
        mSWRPopular = (SwipeRefreshLayout) view.findViewById(R.id.ID_PULLLYT_POPULAR);
        mRelativeLayoutNearbyExplain = (RelativeLayout) view.findViewById(R.id.relativelayout_nearbyexplain);

        mTextViewFriend = (TextView) view.findViewById(R.id.ID_TXTVIEW_SOCIAL_FRIEND);
        // The tab headers pass the fixed indices 1, 2 and 3 to setSelectedTabByIndex.
        // showPopularTab depends on the popular header's listener, because it switches tabs by
        // calling performClick on that header.
        mTextViewFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelectedTabByIndex(1);
            }
        });

        mTextViewNearby = (TextView) view.findViewById(R.id.ID_TXTVIEW_SOCIAL_NEARBY);
        mTextViewNearby.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelectedTabByIndex(2);
            }
        });

        mTextViewPopular = (TextView) view.findViewById(R.id.ID_TXTVIEW_SOCIAL_POPULAR);
        mTextViewPopular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelectedTabByIndex(3);
            }
        });

        underLine1 = view.findViewById(R.id.underLine1);
        underLine2 = view.findViewById(R.id.underLine2);
        underLine3 = view.findViewById(R.id.underLine3);

        // Attached to each DownloadTask started in showMoreActionSheet. The activity may be gone
        // or finishing when the download ends, so the toast is skipped in that case. Runtime
        // errors from a detaching fragment are swallowed.
        mListenerDownload = (success) -> {
            try {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                if (success) {
                    UiUtils.longToast(getActivity(), getActivity().getResources().getString(R.string.string_successfully_saved));
                } else {
                    UiUtils.longToast(getActivity(), getActivity().getResources().getString(R.string.string_request_was_failed));
                }
            } catch (RuntimeException ex) {

            }
        };

        // Builds the three feed views before the first tab selection, which calls into all three
        // of them.
        setSubViews();
        setSelectedTabByIndex(1);

        // May switch straight to the popular tab when MainActivity has asked for it. The boolean
        // result is not needed here.
        showPopularTab();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the three receivers registered in onCreateView once the view is gone, because
        // their handlers touch the feed views.
        unregisterReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();

        FirebaseAnalytics s_analytics = YabbManager.getTracker();
        if (s_analytics != null) {
            s_analytics.setCurrentScreen(getActivity(), "Social Screen", null /* class override */);
        }

        // Drops the action bar shadow while this screen is shown. The cast assumes an
        // AppCompatActivity host.
        ActionBar baseActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (baseActionBar != null) {
            baseActionBar.setElevation(0);
        }

        mViewFriend.updatePostingView();
        // When showPopularTab switches to popular, performClick has already run
        // setSelectedTabByIndex(3) synchronously, which does its own refresh and notify. The rest
        // of onResume, including the balance update and the Instagram check, is then skipped for
        // this resume.
        if (showPopularTab()) {
            return;
        }

        SocialCountsHolder holder = SocialCountsHolder.getInstance();

        // Redraws the visible feed only when the holder has comment updates and also marks local
        // updates as pending for this tab. Counts changed on another screen then show without a
        // reload.
        if (holder.hasCommentUpdates() && holder.hasPendingLocalUpdates(mCurrTabIndex)) {

            if (mCurrTabIndex == 1) {
                mViewFriend.notifyDataChange();
            } else if (mCurrTabIndex == 2) {
                mViewNearby.notifyDataChange();
            } else if (mCurrTabIndex == 3) {
                mViewPopular.notifyDataChange();
            }
        }

        GiftManager giftManager = GiftManager.getInstance(getActivity());
        // Refreshes the gift balance. The callback is empty, so the result is not used here.
        giftManager.updateBalance(response -> {
        });

        MainActivity mainActivity = (MainActivity) getActivity();
        // Instagram dialog check
        SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        // Both preferences must be true to start the Instagram import on resume. If either is
        // false, or absent and so read with the false default, the import is skipped.
        boolean showFirstDailog = mSettings.getBoolean("show_first_instagram_dialog", false);
        boolean showNextDailog = mSettings.getBoolean("show_next_instagram_dialog", false);
        if (showFirstDailog && showNextDailog) {
            mainActivity.importMediaFromInstagram();
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // The cast assumes a CommonActionBarActivity host. With no activity, nothing is restyled.
        CommonActionBarActivity globalActivity = (CommonActionBarActivity) getActivity();
        if (globalActivity == null)
            return;

        // Restyles the floating buttons and tab headers on each start, so a theme or colour change
        // made elsewhere shows when the user returns. The null checks skip any view not bound yet.
        if (YabbManager.getInstance().isDarkMode(getActivity())) {
            //dark;
            if (btnPlus != null) {
                btnPlus.setBackgroundResource(R.drawable.btn_circle_dark);
            }
            if (btnClose != null) {
                btnClose.setBackgroundResource(R.drawable.btn_circle_dark);
            }
            if (btnImage != null) {
                btnImage.setBackgroundResource(R.drawable.btn_circle_dark);
            }
            if (btnVideo != null) {
                btnVideo.setBackgroundResource(R.drawable.btn_circle_dark);
            }
            if (btnLink != null) {
                btnLink.setBackgroundResource(R.drawable.btn_circle_dark);
            }
            if (mTextViewFriend != null)
                mTextViewFriend.setBackgroundColor(getResources().getColor(R.color.surface));
            if (mTextViewNearby != null)
                mTextViewNearby.setBackgroundColor(getResources().getColor(R.color.surface));
            if (mTextViewPopular != null)
                mTextViewPopular.setBackgroundColor(getResources().getColor(R.color.surface));
        } else {
            // In light mode, both the button background and the tab colour come from
            // ColorManager's current selection.
            if (btnPlus != null) {
                btnPlus.setBackground(getResources().getDrawable(ColorManager.getInstance().circleBackground()));
            }
            if (btnClose != null) {
                btnClose.setBackground(getResources().getDrawable(ColorManager.getInstance().circleBackground()));
            }
            if (btnImage != null) {
                btnImage.setBackground(getResources().getDrawable(ColorManager.getInstance().circleBackground()));
            }
            if (btnVideo != null) {
                btnVideo.setBackground(getResources().getDrawable(ColorManager.getInstance().circleBackground()));
            }
            if (btnLink != null) {
                btnLink.setBackground(getResources().getDrawable(ColorManager.getInstance().circleBackground()));
            }
            if (mTextViewFriend != null)
                mTextViewFriend.setBackgroundColor(ColorManager.getInstance().getSelectedToolbarColor());
            if (mTextViewNearby != null)
                mTextViewNearby.setBackgroundColor(ColorManager.getInstance().getSelectedToolbarColor());
            if (mTextViewPopular != null)
                mTextViewPopular.setBackgroundColor(ColorManager.getInstance().getSelectedToolbarColor());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Called when a post changes through a user action. actionType selects the confetti style in
     * doAnimation and any extra animation in moreAnimation.
     */
    @Override
    public void onUpdatePost(Post updatedPost, int actionType) {
        doAnimation(actionType);
    }

    /**
     * Shows one tab and hides the rest. Everything is first reset to hidden and dimmed, then the
     * chosen tab's feed, underline and white title are turned on. The upload menu is closed on
     * every switch. This needs uploadMenu and the three feed views, so it must run only after
     * initFloatingActionMenu and setSubViews.
     */
    public final void setSelectedTabByIndex(int aForIndex) {

        mCurrTabIndex = aForIndex;

        uploadMenu.setVisibility(View.GONE);

        mSWRFriend.setVisibility(View.GONE);
        mSWRNearby.setVisibility(View.GONE);
        mSWRPopular.setVisibility(View.GONE);
        mViewFriend.setVisiblity(false);
        mViewNearby.setVisiblity(false);
        mViewPopular.setVisiblity(false);

        underLine1.setVisibility(View.GONE);
        underLine2.setVisibility(View.GONE);
        underLine3.setVisibility(View.GONE);

        mTextViewFriend.setTextColor(getResources().getColor(R.color.transparent_more_white));
        mTextViewNearby.setTextColor(getResources().getColor(R.color.transparent_more_white));
        mTextViewPopular.setTextColor(getResources().getColor(R.color.transparent_more_white));

        switch (mCurrTabIndex) {
            case 1:
                mSWRFriend.setVisibility(View.VISIBLE);
                mViewFriend.setVisiblity(true);
                underLine1.setVisibility(View.VISIBLE);
                mViewFriend.updatePostingView();
                mTextViewFriend.setTextColor(getResources().getColor(R.color.white));

                SocialCountsHolder holder = SocialCountsHolder.getInstance();

                // The friends feed loads on first display, and again whenever SocialCountsHolder
                // asks for it. For example, SharePostTask sets needRefreshFriends after a share.
                if (!mFriendsRefreshed || holder.needRefreshFriends()) {
                    refreshFeed(mCurrTabIndex);
                    mFriendsRefreshed = true;
                }

                // When counts changed elsewhere and this tab still has pending local updates, the
                // feed is redrawn in place instead of reloaded.
                if (holder.hasAnyCountUpdates() && holder.hasPendingLocalUpdates(mCurrTabIndex)) {
                    mViewFriend.notifyDataChange();
                }

                showNearbyExplain(false);
                break;

            case 2:
                underLine2.setVisibility(View.VISIBLE);
                mTextViewNearby.setTextColor(getResources().getColor(R.color.white));

                // Unlike friends, nearby loads only on its first selection. It loads even when the
                // people-nearby setting is off, although its list then stays hidden.
                if (!mNearbyRefreshed) {
                    refreshFeed(mCurrTabIndex);
                    mNearbyRefreshed = true;
                }

                SocialCountsHolder holder2 = SocialCountsHolder.getInstance();

                if (holder2.hasAnyCountUpdates() && holder2.hasPendingLocalUpdates(mCurrTabIndex)) {
                    mViewNearby.notifyDataChange();
                }

                // With the people-nearby setting off, the explanation panel replaces the list and
                // the plus button is hidden. With it on, the list and its refresh layout are
                // shown.
                if (!SettingManager.getInstance(getActivity()).getPeopleNearbyFlag()) {
                    showNearbyExplain(true);
                } else {
                    showNearbyExplain(false);
                    mSWRNearby.setVisibility(View.VISIBLE);
                    mViewNearby.setVisiblity(true);
                }
                break;

            case 3:
                mSWRPopular.setVisibility(View.VISIBLE);
                mViewPopular.setVisiblity(true);
                underLine3.setVisibility(View.VISIBLE);
                mTextViewPopular.setTextColor(getResources().getColor(R.color.white));

                if (!mPopularRefreshed) {
                    refreshFeed(mCurrTabIndex);
                    mPopularRefreshed = true;
                }

                SocialCountsHolder holder3 = SocialCountsHolder.getInstance();

                if (holder3.hasAnyCountUpdates() && holder3.hasPendingLocalUpdates(mCurrTabIndex)) {
                    mViewPopular.notifyDataChange();
                }
                showNearbyExplain(false);
                break;
        }
    }


    /**
     * Creates one feed view per tab around its SwipeRefreshLayout. All three share
     * mPostItemListener, so more, share, report and gift clicks from any feed land in the same
     * sheets here. This must run after onCreateView has found the layouts.
     */
    public final void setSubViews() {
        mViewFriend = new ViewSocialFriend((CommonActionBarActivity) getActivity(), mSWRFriend, mPostItemListener);
        mViewNearby = new ViewSocialNearby((CommonActionBarActivity) getActivity(), mSWRNearby, mPostItemListener);
        mViewPopular = new ViewSocialPopular((CommonActionBarActivity) getActivity(), mSWRPopular, mPostItemListener);
    }

    /**
     * The explanation panel and the plus button exclude each other: showing the panel hides the
     * plus button and closes the upload menu, and hiding the panel shows the button again.
     */
    public final void showNearbyExplain(Boolean aShowExplain) {
        if (aShowExplain) {
            mRelativeLayoutNearbyExplain.setVisibility(View.VISIBLE);
            setSocialMenuVisible(false);
        } else {
            mRelativeLayoutNearbyExplain.setVisibility(View.GONE);
            setSocialMenuVisible(true);
        }
    }

    /**
     * Acts on a one-shot request from MainActivity. performClick runs the popular header's
     * listener synchronously, and the flag is then cleared so the switch happens only once. It
     * returns true when it switched, so onResume can stop early. The cast assumes MainActivity is
     * the host.
     */
    public final boolean showPopularTab() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity.showPopularFeed) {
            mTextViewPopular.performClick();
            mainActivity.showPopularFeed = false;
            return true;
        }
        return false;
    }

    /**
     * Does nothing until initFloatingActionMenu has bound btnPlus. Hiding the button also closes
     * the upload menu, so the menu cannot stay open without its button.
     */
    public void setSocialMenuVisible(boolean visible) {
        if (btnPlus != null) {
            if (visible) {
                btnPlus.setVisibility(View.VISIBLE);
            } else {
                btnPlus.setVisibility(View.GONE);
                uploadMenu.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the holder's pending local updates, then asks the matching feed view to reload. An
     * index outside 1 to 3 only clears the updates, and a feed view not built yet is skipped.
     */
    public final void refreshFeed(int aForIndex) {
        SocialCountsHolder.getInstance().clearPendingLocalUpdate();
        if (aForIndex == 1) {
            if (mViewFriend != null) {
                mViewFriend.loadFriendFeed();
            }
        }

        if (aForIndex == 2) {
            if (mViewNearby != null) {
                mViewNearby.loadNearbyFeed();
            }
        }

        if (aForIndex == 3) {
            if (mViewPopular != null) {
                mViewPopular.loadPopularFeed();
            }
        }
    }

    /**
     * Wires the two buttons in the action bar's custom view: one opens contacts through
     * MainActivity and the other opens search. Any runtime failure while wiring, such as a missing
     * custom view, is swallowed and leaves the buttons unwired.
     */
    public final void initActionBarButtons() {
        try {
            AppCompatActivity baseActivity = (AppCompatActivity) getActivity();
            ActionBar baseActionBar = baseActivity.getSupportActionBar();
            if (baseActionBar != null) {
                ImageButton btnFollowButton = (ImageButton) baseActionBar.getCustomView().findViewById(R.id.button_social_friend);
                btnFollowButton.setOnClickListener((View v) ->
                        ((MainActivity) getActivity()).showYabbContacts());
                ImageButton btnFollowButton2 = (ImageButton) baseActionBar.getCustomView().findViewById(R.id.button_placholder);
                btnFollowButton2.setOnClickListener((View v) -> {
                    Intent searchIntent = new Intent(getActivity(), SearchActivity.class);
                    startActivity(searchIntent);
                });

            }
        } catch (final RuntimeException runtEx) {
        }
    }

    /**
     * Registers both Facebook callbacks on the inherited callbackManager, which receives its
     * results through onActivityResult. Each share outcome clears the temporary files, since a
     * video share may have downloaded one. A successful login resumes the share kept in
     * mPostToShare.
     */
    public final void initFacebook() {
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onCancel() {
                Toast.makeText(getActivity(), getString(R.string.string_cancelled), Toast.LENGTH_SHORT).show();
                clearTemp();
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(getActivity(), String.format(getString(R.string.string_failed_upload_to__), getString(R.string.string_facebook)), Toast.LENGTH_SHORT).show();
                clearTemp();
            }

            @Override
            public void onSuccess(Sharer.Result result) {
                Toast.makeText(getActivity(), String.format(getString(R.string.string_succ_uploaded_to__), getString(R.string.string_facebook)), Toast.LENGTH_SHORT).show();
                clearTemp();
            }
        });

        LoginManager loginManager = LoginManager.getInstance();
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onCancel() {
                Toast.makeText(getActivity(), getString(R.string.string_cancelled), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(getActivity(), String.format(getString(R.string.string_failed_logged_to__), getString(R.string.string_facebook)), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(LoginResult result) {
                // Completes the share that sent the user to log in. mPostToShare was set in
                // sharePostToFacebook just before facebookLogin ran.
                sharePostToFacebook(mPostToShare);
                Toast.makeText(getActivity(), String.format(getString(R.string.string_succ_logged_to__), getString(R.string.string_facebook)), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Binds the floating upload menu. The plus button opens it, and the close button or a tap on
     * the menu itself closes it. Each post-type button closes the menu and opens its editor with a
     * request code (1 photo, 3 video, 2 link), which onActivityResult matches.
     */
    public final void initFloatingActionMenu(View rootView) {
        uploadMenu = (RelativeLayout) rootView.findViewById(R.id.uploadMenu);
        uploadMenu.setOnClickListener(view -> uploadMenu.setVisibility(View.GONE));

        btnPlus = (ImageButton) rootView.findViewById(R.id.btnPlus);
        btnPlus.setOnClickListener(view -> uploadMenu.setVisibility(View.VISIBLE));

        btnClose = (ImageButton) rootView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(view -> uploadMenu.setVisibility(View.GONE));

        btnImage = (ImageButton) rootView.findViewById(R.id.btnImage);
        btnImage.setOnClickListener(view -> {
            uploadMenu.setVisibility(View.GONE);
            Intent photoIntent = new Intent(getActivity(), NewPostPhotoActivity.class);
            startActivityForResult(photoIntent, 1);
        });

        btnVideo = (ImageButton) rootView.findViewById(R.id.btnVideo);
        btnVideo.setOnClickListener(view -> {
            uploadMenu.setVisibility(View.GONE);
            Intent videoIntent = new Intent(getActivity(), NewPostVideoActivity.class);
            startActivityForResult(videoIntent, 3);
        });

        btnLink = (ImageButton) rootView.findViewById(R.id.btnLink);
        btnLink.setOnClickListener(view -> {
            uploadMenu.setVisibility(View.GONE);
            Intent linkIntent = new Intent(getActivity(), NewLinkPostActivity.class);
            startActivityForResult(linkIntent, 2);

        });

    }

    /**
     * Re-applies the toolbar colour to the three refresh spinners. When forced, it reloads friends
     * and popular, and if nearby is the current tab, it reloads nearby or shows the explanation,
     * depending on the people-nearby setting. When not forced, only nearby's visibility is
     * updated. For example, a forced call while on tab 1 loads feeds 1 and 3 and leaves nearby
     * untouched.
     */
    public void refreshData(boolean aForce) {
        if (getActivity() == null) {
            return;
        }

        mSWRFriend.setColorSchemeColors(ColorManager.getInstance().getSelectedToolbarColor());
        mSWRNearby.setColorSchemeColors(ColorManager.getInstance().getSelectedToolbarColor());
        mSWRPopular.setColorSchemeColors(ColorManager.getInstance().getSelectedToolbarColor());

        if (aForce) {
            refreshFeed(1);
            refreshFeed(3);

            if (mCurrTabIndex == 2) {
                if (SettingManager.getInstance(getActivity()).getPeopleNearbyFlag()) {
                    showNearbyExplain(false);
                    mViewNearby.setVisiblity(true);
                    refreshFeed(2);
                } else {
                    showNearbyExplain(true);
                    mViewNearby.setVisiblity(false);
                }
            }
        } else {
            if (mCurrTabIndex == 2) {
                if (SettingManager.getInstance(getActivity()).getPeopleNearbyFlag()) {
                    showNearbyExplain(false);
                    mViewNearby.setVisiblity(true);
                } else {
                    showNearbyExplain(true);
                    mViewNearby.setVisiblity(false);
                }
            }
        }
    }

    /**
     * Registers the three receivers on the activity's LocalBroadcastManager: post updates, post
     * removals, and upload status under the action upload_files. Without an activity, nothing is
     * registered.
     */
    public void registerReceiver() {
        if (getActivity() == null)
            return;

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updatePostIntentReceiver,
                new IntentFilter("UpdatePost"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(removePostIntentReceiver,
                new IntentFilter("RemovePost"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadCastReceiver,
                new IntentFilter("upload_files"));
    }

    /**
     * Unregisters the same three receiver objects that registerReceiver added.
     */
    public void unregisterReceiver() {
        if (getActivity() == null)
            return;

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updatePostIntentReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(removePostIntentReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadCastReceiver);
    }

    /**
     * Tracks uploads through the status extra. On completed or error, the task is removed from
     * YabbManager by its uploadId and the posting row is refreshed. Completed also reloads the
     * friends feed, and progress passes the percentage to the posting row. A missing uploadInfo
     * skips only the removal or the progress step, and the row is still refreshed for completed
     * and error.
     */
    public BroadcastReceiver mBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String status = intent.getStringExtra("status");
            if (status != null && status.equals("completed")) {
                UploadInfo uploadInfo = intent.getParcelableExtra("uploadInfo");
                if (uploadInfo != null) {
                    YabbManager.getInstance().removeUploadTask(uploadInfo.getUploadId());
                }
                mViewFriend.updatePostingView();
                mViewFriend.loadFriendFeed();
            }

            if (status != null && status.equals("progress")) {
                UploadInfo uploadInfo = intent.getParcelableExtra("uploadInfo");
                if (uploadInfo != null) {
                    mViewFriend.updatePostingProgress(uploadInfo.getProgressPercent());
                }
            }

            if (status != null && status.equals("error")) {
                UploadInfo uploadInfo = intent.getParcelableExtra("uploadInfo");
                if (uploadInfo != null) {
                    YabbManager.getInstance().removeUploadTask(uploadInfo.getUploadId());
                }
                mViewFriend.updatePostingView();
            }
        }
    };

    /**
     * A single listener shared by all three feed views. Each click opens the matching action
     * sheet, and a gift click goes straight to launchSelectGift.
     */
    public PostListItem.PostItemListener mPostItemListener = new PostListItem.PostItemListener() {
        @Override
        public void OnMoreClicked(Post aDidClickPost) {
            showMoreActionSheet(aDidClickPost);
        }

        @Override
        public void OnShareClicked(Post aDidClickPost) {
            showShareActionSheet(aDidClickPost);
        }

        @Override
        public void OnReportClicked(Post aDidClickPost) {
            showReportActionSheet(aDidClickPost);
        }

        @Override
        public void OnGiftClicked(Post aDidClickPost) {
            showGiftActionSheet(aDidClickPost);
        }
    };

    public final void showGiftActionSheet(Post aPost) {
        launchSelectGift(aPost);
    }

    /**
     * The indices follow the order of the moreDatas array: 0 downloads the post with
     * mListenerDownload reporting the result, 1 opens the post editor, and 2 asks to remove the
     * post. Reordering the array without changing these branches would run the wrong action. The
     * sheet is dismissed after any choice with dismissal errors ignored, and an exception while
     * building the sheet only prints a trace.
     */
    public final void showMoreActionSheet(final Post aPost) {
        try {
            String[] array = getActivity().getResources().getStringArray(R.array.moreDatas);
            CustomActionSheet actionSheet = new CustomActionSheet(getActivity());
            actionSheet.setCancelButtonTitle(getActivity().getString(R.string.string_cancel));
            actionSheet.setOtherButtonTitles(array);
            actionSheet.setListener(new CustomActionSheet.ActionSheetListener() {
                @Override
                public void onOtherButtonClick(CustomActionSheet actionSheet, int index) {
                    if (index == 0) {
                        mDownloadTask = new DownloadTask(getActivity(), aPost);
                        mDownloadTask.setOnSaveFinishedListener(mListenerDownload);
                        mDownloadTask.execute();

                        // This toast announces the start right away. The outcome toast comes
                        // later, from mListenerDownload.
                        UiUtils.longToast(getActivity(), getActivity().getResources().getString(R.string.string_start_download));
                    } else if (index == 1) {
                        Intent myIntent = new Intent(getActivity(), EditPostDetailActivity.class);
                        myIntent.putExtra("com.quametro.connect.Post", aPost);
                        startActivity(myIntent);
                    } else if (index == 2) {
                        processForRemove(aPost);
                    }
                    try {
                        actionSheet.dismiss();
                    } catch (Exception exc) {
                    }
                }

                @Override
                public void onCancel(CustomActionSheet actionSheet) {
                    try {
                        actionSheet.dismiss();
                    } catch (Exception exc) {
                    }
                }
            });
            actionSheet.show();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * The indices follow shareSocialDatas: 0 is Facebook, 1 is sharePostToInstagram, 2 is the news
     * feed, 3 is chat and 4 is saving to the device. Any other index only dismisses the sheet.
     */
    public final void showShareActionSheet(final Post aPost) {
        try {
            String[] array = getActivity().getResources().getStringArray(R.array.shareSocialDatas);
            CustomActionSheet actionSheet = new CustomActionSheet(getActivity());
            actionSheet.setCancelButtonTitle(getString(R.string.string_cancel));
            actionSheet.setOtherButtonTitles(array);
            actionSheet.setListener(new CustomActionSheet.ActionSheetListener() {
                @Override
                public void onOtherButtonClick(CustomActionSheet actionSheet, int index) {
                    if (index == 0) {
                        sharePostToFacebook(aPost);
                    } else if (index == 1) {
                        sharePostToInstagram(aPost);
                    } else if (index == 2) {
                        sharePostInNews(aPost);
                    } else if (index == 3) {
                        sharePostToChat(aPost);
                    } else if (index == 4) {
                        savePost(aPost);
                    }

                    try {
                        actionSheet.dismiss();
                    } catch (Exception exc) {
                    }
                }

                @Override
                public void onCancel(CustomActionSheet actionSheet) {
                    try {
                        actionSheet.dismiss();
                    } catch (Exception exc) {
                    }
                }
            });
            actionSheet.show();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * The indices follow reportSelector: 0 opens the report reason sheet and 1 unfollows the
     * post's author.
     */
    public final void showReportActionSheet(final Post aPost) {
        try {
            String[] array = getActivity().getResources().getStringArray(R.array.reportSelector);
            CustomActionSheet actionSheet = new CustomActionSheet(getActivity());
            actionSheet.setCancelButtonTitle(getString(R.string.string_cancel));
            actionSheet.setOtherButtonTitles(array);
            actionSheet.setListener(new CustomActionSheet.ActionSheetListener() {
                @Override
                public void onOtherButtonClick(CustomActionSheet actionSheet, int index) {
                    if (index == 0) {
                        doReport(aPost);
                    } else if (index == 1) {
                        unFollow(aPost);
                    }

                    try {
                        actionSheet.dismiss();
                    } catch (Exception exc) {
                    }
                }

                @Override
                public void onCancel(CustomActionSheet actionSheet) {
                    try {
                        actionSheet.dismiss();
                    } catch (Exception exc) {
                    }
                }
            });
            actionSheet.show();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * A second-level sheet for reporting. The chosen reason goes to ReportPostTask, which calls
     * the server in the background and then shows a thank-you or failure dialog.
     */
    public final void doReport(final Post aPost) {
        try {
            String[] array = getActivity().getResources().getStringArray(R.array.reportTypeSelector);
            CustomActionSheet actionSheet = new CustomActionSheet(getActivity());
            actionSheet.setCancelButtonTitle(getString(R.string.string_cancel));
            actionSheet.setOtherButtonTitles(array);
            actionSheet.setListener(new CustomActionSheet.ActionSheetListener() {
                @Override
                public void onOtherButtonClick(CustomActionSheet actionSheet, int index) {
                    // first option reports with reason 1, any other with reason 2
                    int type = 1;
                    if (index == 0) {
                        type = 1;
                    } else {
                        type = 2;
                    }

                    // Started with execute, so it waits its turn on AsyncTask's serial executor.
                    new ReportPostTask(SocialFragment.this, aPost, type).execute();
                    try {
                        actionSheet.dismiss();
                    } catch (Exception exc) {
                    }
                }

                @Override
                public void onCancel(CustomActionSheet actionSheet) {
                    try {
                        actionSheet.dismiss();
                    } catch (Exception exc) {
                    }
                }
            });
            actionSheet.show();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Unfollows the post's author in the background. On success, the whole screen reloads through
     * refreshData(true).
     */
    public final void unFollow(final Post aPost) {
        new UnfollowUserTask(this, aPost.postUser).execute();
    }

    /**
     * Hands the post itself to BroadcastMessageActivity as the post-to-share extra, so Post must
     * be storable in an intent.
     */
    public final void sharePostToChat(Post aPost) {
        Intent shareIntent = new Intent(getActivity(), BroadcastMessageActivity.class);
        shareIntent.putExtra("post-to-share", aPost);
        startActivity(shareIntent);
    }

    /**
     * Reposting to the news feed is refused for the user's own posts. The dialog explains why,
     * with a different message when the post is already marked as shared. Other posts get a
     * confirmation dialog, and choosing yes shows progress and starts SharePostTask with that
     * dialog, which the task dismisses when it finishes.
     */
    public final void sharePostInNews(final Post aPost) {
        WeLikeUser currentUser = Connect.getInstance(getActivity()).getCurrentUser();
        // Without a current user, the own-post check is skipped and the confirmation is shown.
        if (currentUser != null && aPost.postUser.userID.equals(currentUser.userID)) {
            android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle(getString(R.string.string_share));
            alertDialog.setMessage(getString(R.string.string_you_cannot_share_your_own_post));
            if (aPost.isShared) {
                alertDialog.setMessage(getString(R.string.string_you_cannot_share_post_that_you_already_shared));
            }
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface localDialog, int which) {
                    try {
                        localDialog.dismiss();
                    } catch (RuntimeException ex) {
                        ex.printStackTrace();
                    }
                }
            });
            alertDialog.show();
            return;
        }

        android.app.AlertDialog.Builder alertBuilder = new android.app.AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(getResources().getString(R.string.string_confirm_post_for_news));

        alertBuilder.setPositiveButton(android.R.string.yes, (DialogInterface.OnClickListener) (dialog, whichButton) -> {
            showProgress(false);
            new SharePostTask(SocialFragment.this, dialog, aPost).execute();
        });

        alertBuilder.setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener) (dialog, whichButton) -> {
            try {
                dialog.dismiss();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        });

        android.app.AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Shares through the system chooser according to post type: 0 is a photo, 1 is link text and 2
     * is a video. A photo is loaded with Glide and written to the temporary photo file, and a
     * video is downloaded first; both are exposed through FileProvider7 content URIs. Only the
     * photo chooser is started for result 10000, which leads onActivityResult to run clearTemp.
     */
    public final void sharePostToInstagram(final Post aPost) {

        final Intent sharingIntent = new Intent(Intent.ACTION_SEND);

        if (aPost.postRefType == 0) {
            RequestOptions options = new RequestOptions()
                    .skipMemoryCache(false)
                    .dontAnimate()
                    .dontTransform();
            try {
                Glide.with(this)
                        .asBitmap()
                        .load(aPost.postImagePath)
                        .apply(options)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
                                // Reuses the single temporary photo path each time, which is the
                                // same path clearTemp later deletes.
                                File file = MediaStorage.getInstance().createTempPhotoFile(getActivity());
                                byte[] buffer = BitmapUtils.compress(resource, 100);
                                try {
                                    try (FileOutputStream fos = new FileOutputStream(file)) {
                                        fos.write(buffer);
                                        fos.flush();
                                    }

                                    sharingIntent.setType("image/*");
                                    sharingIntent.putExtra(Intent.EXTRA_STREAM, FileProvider7.getUriForFile(getContext(), file));
                                    // The chooser uses code 10000, so onActivityResult deletes the
                                    // temporary files instead of passing the result to
                                    // callbackManager.
                                    startActivityForResult(Intent.createChooser(sharingIntent, "Share to"), 10000);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            } catch (RuntimeException ex) {

            }
        }

        // Links are shared as the plain text of webUrl. Nothing is written to disk.
        if (aPost.postRefType == 1) {
            sharingIntent.setType("text/*");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, aPost.webUrl);
            startActivity(Intent.createChooser(sharingIntent, "Share to"));
        }

        // Downloads the video into the temporary video path while progress is shown, and opens the
        // chooser only after the download has finished.
        if (aPost.postRefType == 2) {
            final File file = MediaStorage.getInstance().createTempVideoFile(getActivity());

            showProgress(false);
            String videoURL = aPost.videoUrl;
            UtilFileDownloader aLoader = new UtilFileDownloader(videoURL,
                    file);
            aLoader.SetDownloadFinishedListener(() -> {
                dismissProgress();

                sharingIntent.setType("video/*");
                sharingIntent.putExtra(Intent.EXTRA_STREAM, FileProvider7.getUriForFile(getContext(), file));
                startActivity(Intent.createChooser(sharingIntent, "Share to"));
            });

            aLoader.execute();

        }
    }

    /**
     * Downloads the post's image or video and reports the file name in a toast. With external
     * storage mounted, videos (type 2) go under Movies and other types under Pictures, each in a
     * folder named after the app. Otherwise the file goes into the app's private files directory.
     * After the download, the path is passed to MediaStorage.scanMedia.
     */
    public final void savePost(final Post aPost) {
        String filename = AppHelper.GetUniqueFileName(aPost.postRefType);

        showProgress(false);
        final File file;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (aPost.postRefType == 2) {
                file = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MOVIES),
                        getString(R.string.app_name) + "/" + filename
                );
            } else {
                file = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES),
                        getString(R.string.app_name) + "/" + filename
                );
            }

        } else {
            file = new File(getActivity().getFilesDir(), filename);
        }

        // Type 2 downloads videoUrl. Any other type, links included, downloads postImagePath.
        String url = aPost.postRefType == 2 ? aPost.videoUrl : aPost.postImagePath;

        UtilFileDownloader aLoader = new UtilFileDownloader(url, file);
        aLoader.SetDownloadFinishedListener(() -> {
            MediaStorage.scanMedia(getActivity(), file.getAbsolutePath());

            String msg = aPost.postRefType == 2 ? getString(R.string.string_video_is_saved_to) + " " + filename : getString(R.string.string_photo_is_saved_to) + " " + filename;

            dismissProgress();
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
        });

        aLoader.execute();

    }

    /**
     * Shares only with a current access token that has not expired. Without one, the post is kept
     * in mPostToShare and the login starts; the login success callback in initFacebook calls this
     * method again. With a token, type 0 is shared as a photo, types 1 and 2 go through
     * shareVideoToFacebook, and any other type does nothing.
     */
    public final void sharePostToFacebook(Post aPost) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();

        if (isLoggedIn) {
            if (aPost.postRefType == 0) {
                sharePhotoToFacebook(aPost);
            }

            if (aPost.postRefType == 1 || aPost.postRefType == 2) {
                shareVideoToFacebook(aPost);
            }
        } else {
            mPostToShare = aPost;
            facebookLogin();
        }
    }

    /**
     * Type 2 posts are downloaded and shared as a native video, but only when the Facebook app is
     * installed; otherwise getApplicationInfo throws NameNotFoundException and control drops to
     * the link path. Link posts, and videos without the app, are shared as a link: webUrl for type
     * 1 and videoUrl for type 2. Nothing is shown if the dialog cannot show link content.
     */
    public final void shareVideoToFacebook(Post aPost) {
        try {
            if (aPost.postRefType == 2) {
                getContext().getPackageManager().getApplicationInfo("com.facebook.katana", 0);

                showProgress(false);
                String videoURL = aPost.videoUrl;
                File file = MediaStorage.getInstance().createTempVideoFile(getActivity());

                UtilFileDownloader aLoader = new UtilFileDownloader(videoURL,
                        file);
                // Builds the share content from the local file only after the download finishes.
                // The progress shown above is dismissed after the dialog opens.
                aLoader.SetDownloadFinishedListener(() -> {
                    ShareVideo video = new ShareVideo.Builder()
                            .setLocalUrl(Uri.fromFile(file))
                            .build();
                    ShareVideoContent content = new ShareVideoContent.Builder()
                            .setVideo(video)
                            .build();
                    shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
                    dismissProgress();
                });

                aLoader.execute();
                return;
            }
        } catch (PackageManager.NameNotFoundException ex) {
        }

        if (!ShareDialog.canShow(ShareLinkContent.class)) {
            return;
        }
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(aPost.postRefType == 1 ? aPost.webUrl : aPost.videoUrl))
                .build();
        shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
    }

    /**
     * Loads the image bitmap with Glide and shares it as photo content once it is ready. Returns
     * at once if the dialog cannot show photos.
     */
    public final void sharePhotoToFacebook(Post aPost) {
        if (!ShareDialog.canShow(SharePhotoContent.class)) {
            return;
        }
        RequestOptions options = new RequestOptions()
                .skipMemoryCache(false)
                .dontAnimate()
                .dontTransform();

        try {
            Glide.with(this)
                    .asBitmap()
                    .load(aPost.postImagePath)
                    .apply(options)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
                            SharePhoto sharePhoto = new SharePhoto.Builder()
                                    .setBitmap(resource)
                                    .build();
                            SharePhotoContent content = new SharePhotoContent.Builder()
                                    .addPhoto(sharePhoto)
                                    .build();
                            shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
                        }
                    });
        } catch (RuntimeException ex) {

        }
    }


    /**
     * Reposts a post to the user's news feed off the main thread. The fragment is held weakly so a
     * closed screen is not kept alive, and each step stops when the fragment is gone. The Post
     * returned by the server is used only for its share count.
     */
    public static class SharePostTask extends AsyncTask<Void, Void, Post> {
        public WeakReference<SocialFragment> activityReference;
        public DialogInterface dialog;
        public Post mPost;

        public SharePostTask(SocialFragment aFragment, DialogInterface aDialog, Post aPost) {
            activityReference = new WeakReference<SocialFragment>(aFragment);
            dialog = aDialog;
            mPost = aPost;
        }

        @Override
        public Post doInBackground(Void... voids) {
            SocialFragment currentFragment = activityReference.get();
            if (currentFragment == null) {
                return null;
            }
            Post aResult = null;

            try {
                aResult = Connect.getInstance(currentFragment.getActivity())
                        .sharePost(mPost.postID);
            } catch (final RuntimeException runtEx) {
                runtEx.printStackTrace();
            }
            return aResult;
        }

        /**
         * Dismisses the progress and the confirmation dialog. It copies the server's share count
         * into the local post and SocialCountsHolder only when the count grew, then redraws the
         * current tab if it has pending local updates. For example, local 4 and server 5 stores 5,
         * while server 4 or a null result changes nothing. Whenever the fragment is still present,
         * the friends feed is flagged so its next selection refetches it.
         */
        @Override
        public void onPostExecute(Post aResult) {
            SocialFragment currentFragment = activityReference.get();
            if (currentFragment == null) {
                return;
            }

            currentFragment.dismissProgress();
            try {
                dialog.dismiss();
            } catch (final RuntimeException runtEx) {
                runtEx.printStackTrace();
            }

            SocialCountsHolder holder = SocialCountsHolder.getInstance();

            if (aResult != null) {
                if (aResult.postSharesCount > mPost.postSharesCount) {
                    mPost.postSharesCount = aResult.postSharesCount;
                    holder.setSharedCount(mPost.postID, mPost.postSharesCount);

                    if (holder.hasPendingLocalUpdates(currentFragment.mCurrTabIndex)) {
                        if (currentFragment.mCurrTabIndex == 1) {
                            currentFragment.mViewFriend.notifyDataChange();
                        } else if (currentFragment.mCurrTabIndex == 2) {
                            currentFragment.mViewNearby.notifyDataChange();
                        } else if (currentFragment.mCurrTabIndex == 3) {
                            currentFragment.mViewPopular.notifyDataChange();
                        }
                    }
                }
            }
            holder.setNeedRefreshFriends(true);
        }
    }

    /**
     * Reports a post with reason 1 or 2, as chosen in doReport, then shows a thank-you or failure
     * dialog.
     */
    public static class ReportPostTask extends AsyncTask<Void, Void, Boolean> {
        public WeakReference<SocialFragment> activityReference;
        public Post post;
        public int reason;

        public ReportPostTask(SocialFragment aFragment, Post aPost, int aReason) {
            activityReference = new WeakReference<SocialFragment>(aFragment);
            post = aPost;
            reason = aReason;
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            SocialFragment currentFragment = activityReference.get();
            if (currentFragment == null) {
                return false;
            }
            // Starts as true but is replaced by the server's answer. A runtime failure or a
            // vanished fragment yields false, which shows the failure message.
            Boolean aResult = true;

            try {
                aResult = Connect.getInstance(currentFragment.getActivity()).reportPost(
                        post.postID, reason);
            } catch (final RuntimeException runtEx) {
                runtEx.printStackTrace();
                aResult = false;
            }
            return aResult;
        }

        @Override
        public void onPostExecute(Boolean isSuccessed) {
            SocialFragment currentFragment = activityReference.get();
            if (currentFragment == null) {
                return;
            }

            String message = currentFragment.getActivity().getString(R.string.string_report_thankyou);
            if (!isSuccessed)
                message = currentFragment.getActivity().getString(R.string.string_request_was_failed);

            try {

                android.app.AlertDialog.Builder alertBuilder = new android.app.AlertDialog.Builder(currentFragment.getActivity());
                alertBuilder.setMessage(message);
                alertBuilder.setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
                    try {
                        dialog.dismiss();
                    } catch (RuntimeException ex) {
                        ex.printStackTrace();
                    }
                });

                android.app.AlertDialog alert = alertBuilder.create();
                alert.show();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unfollows a user in the background and reloads the whole screen on success.
     */
    public static class UnfollowUserTask extends AsyncTask<Void, Void, Boolean> {
        public WeakReference<SocialFragment> activityReference;
        public WeLikeUser user;

        public UnfollowUserTask(SocialFragment aFragment, WeLikeUser aUser) {
            activityReference = new WeakReference<SocialFragment>(aFragment);
            user = aUser;
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            SocialFragment currentFragment = activityReference.get();
            if (currentFragment == null) {
                // Returns null when the fragment is gone. A cleared WeakReference stays cleared,
                // so onPostExecute then returns before it reads the result.
                return null;
            }
            Boolean aResult = true;

            try {
                aResult = Connect.getInstance(currentFragment.getActivity()).unfollowUser(user.userID);
            } catch (final RuntimeException runtEx) {
                runtEx.printStackTrace();
                aResult = false;
            }
            return aResult;
        }

        @Override
        public void onPostExecute(Boolean isSuccessed) {
            SocialFragment currentFragment = activityReference.get();
            if (currentFragment == null) {
                return;
            }

            // Reloads only while the fragment is still attached to its activity.
            if (isSuccessed) {
                if (currentFragment.isAdded()) {
                    currentFragment.refreshData(true);
                }
            }
        }
    }

    /**
     * Passes the updated post to each feed view that has been built, not only to the current tab's
     * view.
     */
    public BroadcastReceiver updatePostIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If fragment is currently not in the layout, no need to do anything
            if (!SocialFragment.this.isAdded()) {
                return;
            }

            if (intent.getAction().equals("UpdatePost")) {
                Post updatedPost = (Post) intent.getSerializableExtra("com.quametro.connect.Post");
                if (updatedPost == null) {
                    return;
                }

                if (mViewFriend != null) {
                    mViewFriend.updatePostItem(updatedPost);
                }
                if (mViewNearby != null) {
                    mViewNearby.updatePostItem(updatedPost);
                }
                if (mViewPopular != null) {
                    mViewPopular.updatePostItem(updatedPost);
                }
            }
        }
    };

    /**
     * Passes the removed post to each feed view that has been built, so no tab keeps showing it.
     */
    public BroadcastReceiver removePostIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If fragment is currently not in the layout, no need to do anything
            if (!SocialFragment.this.isAdded()) {
                return;
            }

            if (intent.getAction().equals("RemovePost")) {
                Post updatedPost = (Post) intent.getSerializableExtra("com.quametro.connect.Post");
                if (updatedPost == null) {
                    return;
                }

                if (mViewFriend != null) {
                    mViewFriend.removePostItem(updatedPost);
                }
                if (mViewNearby != null) {
                    mViewNearby.removePostItem(updatedPost);
                }
                if (mViewPopular != null) {
                    mViewPopular.removePostItem(updatedPost);
                }
            }
        }
    };

    /**
     * Asks for confirmation, then lets only the current tab's feed view remove the post. An
     * unknown tab index removes nothing.
     */
    public final void processForRemove(final Post aPost) {
        android.app.AlertDialog.Builder alertBuilder = new android.app.AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(getActivity().getString(R.string.string_confirm_delete_post));

        alertBuilder.setPositiveButton(android.R.string.yes, (DialogInterface.OnClickListener) (dialog, whichButton) -> {

            try {
                dialog.dismiss();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }

            if (mCurrTabIndex == 1) {
                mViewFriend.processForRemove(aPost);
            } else if (mCurrTabIndex == 2) {
                mViewNearby.processForRemove(aPost);
            } else if (mCurrTabIndex == 3) {
                mViewPopular.processForRemove(aPost);
            }
        });
        alertBuilder.setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener) (dialog, whichButton) -> {
            try {
                dialog.dismiss();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }

        });

        android.app.AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Posts a recorded video, compressing it first when its bitrate is above 2000 kbps. One
     * uploadId ties the placeholder added in onPreExecute to the real upload started in
     * onPostExecute, so the posting row shows the video from the moment the task starts.
     */
    public static class PostSocialVideoTask extends AsyncTask<Void, Void, String> {
        public WeakReference<SocialFragment> activityReference;

        public String mVideoUrl;
        public String postTitle;
        public String uploadId;
        public boolean needDelete;

        public PostSocialVideoTask(SocialFragment aFragment, String aPostTitle, String aVideoUrl, boolean aNeedDelete) {
            activityReference = new WeakReference<>(aFragment);
            postTitle = aPostTitle;
            mVideoUrl = aVideoUrl;
            needDelete = aNeedDelete;
        }

        @Override
        public void onPreExecute() {
            SocialFragment currentFragment = activityReference.get();
            if (currentFragment == null) {
                return;
            }

            // The current time in milliseconds serves as the upload id.
            uploadId = String.valueOf(new Date().getTime());
            ArrayList<String> videoPaths = new ArrayList<>();
            // The placeholder path carries a compress_ prefix while compression is pending.
            // onPostExecute registers the final path under the same id.
            videoPaths.add("compress_" + mVideoUrl);
            YabbManager.getInstance().addUploadTask(uploadId, videoPaths);
            currentFragment.mViewFriend.updatePostingView();

        }

        @Override
        public String doInBackground(Void... voids) {
            SocialFragment currentFragment = activityReference.get();
            if (currentFragment == null) {
                return null;
            }

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {

                retriever.setDataSource(mVideoUrl);
                String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                // METADATA_KEY_BITRATE is in bits per second, so dividing by 1000 gives kbps. For
                // example, 3,500,000 gives 3500, which is above 2000, so the video is compressed
                // to 2000; 1,500,000 gives 1500 and the original path is returned. A missing
                // bitrate makes parseInt throw, which ends in the null result.
                int kbps = Integer.parseInt(bitrate) / 1000;
                if (kbps > 2000) {
                    return JabberLayer.getInstance().newCompressVideo(mVideoUrl, needDelete, 2000);
                }

                return mVideoUrl;
            } catch (RuntimeException ex) {

            } finally {
                try {
                    retriever.release();
                } catch (Exception ex) {
                }
            }

            // Reached only after a runtime exception was caught. onPostExecute treats null as
            // failure.
            return null;
        }

        @Override
        public void onPostExecute(String apath) {
            SocialFragment currentFragment = activityReference.get();
            if (currentFragment == null) {
                return;
            }

            // On failure, the placeholder upload is removed, the posting row is refreshed, and
            // nothing is posted.
            if (apath == null) {
                YabbManager.getInstance().removeUploadTask(uploadId);
                currentFragment.mViewFriend.updatePostingView();
                return;
            }

            ArrayList<String> videoPaths = new ArrayList<>();
            videoPaths.add(apath);
            // Starts the upload with the current location, re-registers the uploadId with the
            // final path, and reloads the friends feed.
            Connect.getInstance(currentFragment.getActivity()).postVideos(uploadId, postTitle, videoPaths, LocationService.getInstance().getMyLocation());
            YabbManager.getInstance().addUploadTask(uploadId, videoPaths);
            currentFragment.mViewFriend.updatePostingView();
            currentFragment.mViewFriend.loadFriendFeed();
        }
    }

    /**
     * Maps actionType to a confetti style, then runs any extra animation from moreAnimation.
     * Traced through the branches: 0 to 3, 5 and 9 give the white stream; 6, 10 and 11 give the
     * burst; 4, 7, 8 and any value outside 0 to 11 keep the default coloured stream.
     */
    public final void doAnimation(int actionType) {
        // 0: colored confetti streamed from the top, 1: white confetti streamed from the top,
        // 2: colored confetti burst from the upper centre
        int faceNImageType = 0;
        if (actionType >= 0 && actionType <= 3)
            faceNImageType = 1;

        if (actionType >= 4 && actionType <= 7) {
            if (actionType == 5)
                faceNImageType = 1;
            else if (actionType == 6)
                faceNImageType = 2;
        }

        if (actionType >= 8 && actionType <= 11) {
            if (actionType == 8)
                faceNImageType = 0;
            else if (actionType == 9)
                faceNImageType = 1;
            else
                faceNImageType = 2;
        }

        if (faceNImageType == 0) {
            // The emitter spans a horizontal line from 50 left of the view to 50 past its right
            // edge, placed 50 above the top, so particles enter from above. streamFor emits 300
            // particles per second for 3000 ms, and each particle lives for 1000 ms.
            ParticleSystem party = konfettiView.build();
            party.addColors(Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW, Color.MAGENTA, Color.CYAN);
            party.setDirection(0,359);
            party.setSpeed(1,8);
            party.setFadeOutEnabled(true);
            party.setTimeToLive(1000);
            party.addShapes(Shape.RECT, Shape.CIRCLE);
            party.addSizes(new Size(10,5f));
            party.setPosition(-50f, konfettiView.getWidth() + 50f, -50f, -50f);
            party.streamFor(300, 3000L);
        }

        if (faceNImageType == 1) {
            ParticleSystem party = konfettiView.build();
            party.addColors(Color.WHITE);
            party.setDirection(0,359);
            party.setSpeed(1,8);
            party.setFadeOutEnabled(true);
            party.setTimeToLive(1000);
            party.addShapes(Shape.RECT, Shape.CIRCLE);
            party.addSizes(new Size(10,5f));
            party.setPosition(-50f, konfettiView.getWidth() + 50f, -50f, -50f);
            party.streamFor(300, 3000L);
        }

        if (faceNImageType == 2) {

            ParticleSystem party = konfettiView.build();
            party.addColors(Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW, Color.MAGENTA, Color.CYAN);
            party.setDirection(0,359);
            party.setSpeed(1,8);
            party.setFadeOutEnabled(true);
            party.setTimeToLive(1000);
            party.addShapes(Shape.RECT, Shape.CIRCLE);
            party.addSizes(new Size(10,5f));
            // The burst starts at the horizontal centre of konfettiView and a third of the way
            // down its height, offset by the view's own position. burst emits all 200 particles at
            // once.
            party.setPosition(konfettiView.getX() + konfettiView.getWidth() / 2.0f, konfettiView.getY() + konfettiView.getHeight() / 3.0f);
            party.burst(200);
        }

        moreAnimation(actionType);
    }

    /**
     * Only action types 0, 1, 2, 3, 5 and 9 get an extra animation in mAnimView. Every other type
     * shows confetti alone.
     */
    public final void moreAnimation(int aActionType) {
        switch (aActionType) {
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
            case 5:
                doAnimation5(mAnimView);
                break;
            case 9:
                doAnimation9(mAnimView);
                break;
            default:
                break;
        }
    }
}
