/*
 * Runs the app's main tabbed screen: a six-page pager (chats, call history, discover, social,
 * more, contacts) paired with a five-item custom tab bar, where the contacts page has no tab item
 * and is opened with setCurrentItem(5). onCreate registers broadcast receivers and a contacts
 * observer, builds the action bar, tabs and pager, starts loading the current user and logging in
 * to chat, and replays launch extras through onNewIntent so a push notification opens its target.
 * Broadcasts then update tab badges, queue badge popups, handle logout and update prompts, and
 * connect or drop the chat layer on screen on/off. The page listener, tab listener and result
 * callbacks share mCurrentTabIndex, the badge queue mNewBadges and the static instance. onDestroy
 * undoes every registration made in onCreate and initUI.
 */
package com.quametro.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.quametro.R;
import com.quametro.api.LocalAccountManager;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.api.domain.BadgeItem;
import com.quametro.connect.Connect;
import com.quametro.connect.Post;
import com.quametro.connect.WeLikeUser;
import com.quametro.fcm.FcmNotificationService;
import com.quametro.instagramkit.AuthData;
import com.quametro.instagramkit.AuthListener;
import com.quametro.instagramkit.InstagramManager;
import com.quametro.jabber.JabberLayer;
import com.quametro.loaders.PostDetailLoader;
import com.quametro.manager.BadgeManager;
import com.quametro.manager.GiftManager;
import com.quametro.manager.LocationService;
import com.quametro.manager.NotificationManager;
import com.quametro.manager.SettingManager;
import com.quametro.manager.YabbManager;
import com.quametro.providers.ChatProviderManager;
import com.quametro.services.InteractorService;
import com.quametro.services.InteractorServiceHelper;
import com.quametro.services.PostService;
import com.quametro.ui.fragments.CallHistoryFragment;
import com.quametro.ui.fragments.ChatsFragment;
import com.quametro.ui.fragments.ContactsFragment;
import com.quametro.ui.fragments.DiscoverFragment;
import com.quametro.ui.fragments.MoreFragment;
import com.quametro.ui.fragments.SocialFragment;
import com.quametro.ui.views.CustomTabItem;
import com.quametro.ui.views.CustomTabLayout;
import com.quametro.ui.views.NonSwipeableViewPager;
import com.quametro.util.Appirater;
import com.quametro.util.PermissionUtils;
import com.quametro.util.StringUtils;
import com.quametro.util.UtilDisplay;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.linphone.LinphoneManager;
import org.linphone.PushNotificationUtils;
import org.linphone.ServiceWaitThread;
import org.linphone.YabbVOIPService;

public class MainActivity extends CommonActionBarActivity {

    public static Bitmap mMyAvatar;

    /**
     * Set to true on each onCreate; nothing in this class clears it.
     */
    public static boolean needUpdateGroupMembers;
    @SuppressLint("StaticFieldLeak")
    public static Activity mBackableWindow;
    /**
     * The explain overlay currently shown, or null; kept so that a repeat call to showInitExplain
     * or a tap on the overlay dismisses the earlier one first.
     */
    public Dialog dialogExplain;

    public NonSwipeableViewPager mViewPager;
    public CustomTabLayout mTabLayout;

    @SuppressLint("StaticFieldLeak")
    public static MainActivity instance;
    public ViewPagerAdapter mViewPagerAdapter;
    @SuppressLint("StaticFieldLeak")
    public static ContactsFragment global_contacts_fragment;

    /**
     * Queue of badges waiting for a popup: the badge receiver appends to it, showBadgePopup drops
     * its head after each launch, and onActivityResult for request 1001 may refill it with one
     * saved badge.
     */
    public ArrayList<BadgeItem> mNewBadges = new ArrayList<>();
    public boolean showPopularFeed = false;
    /**
     * Restored from the "tab" key, updated by both the page listener and the tab listener;
     * onActivityResult uses it to pick the fragment for request 5000 and to decide whether the
     * social menu shows.
     */
    public int mCurrentTabIndex = 0;

    /**
     * Alternates on each badge-popup result so that, once the queue is empty, exactly one saved
     * badge is queued before the chain stops; see onActivityResult.
     */
    public boolean isNextBadge = false;
    /**
     * Counts consecutive taps on the social tab; a tap on any other tab resets it to 0.
     */
    public int selectedSocialCount = 0;
    /**
     * Stays null when the contacts permissions were missing at creation, which is why onDestroy
     * checks it before unregistering.
     */
    private ContactContentObserver mContactObserver;

    /**
     * Returns the most recently created or resumed instance; null after it has been destroyed and
     * before another is created.
     */
    public static MainActivity instance() {
        return instance;
    }

    /**
     * Looks up the platform's status_bar_height dimension by name; if the resource id is 0 (not
     * found) the result stays 0. showInitExplain subtracts this from the screen height.
     */
    public final int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    /**
     * Shows the Instagram import prompt in the inherited mMaterialDialog, with text taken from the
     * "instagram_message" preference or a default string; three buttons decide whether the prompt
     * flags are cleared, postponed or consumed by authorization.
     */
    public void importMediaFromInstagram() {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String message = sp.getString("instagram_message", getResources().getString(R.string.string_asking_import_instagram));

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_permission, null);
        TextView txtConsent = view.findViewById(R.id.txtMessage);
        txtConsent.setText(message);

        Button btnLater = view.findViewById(R.id.btnNotNow);
        // "No" removes both prompt flags, so neither the first nor the next launch asks again.
        btnLater.setOnClickListener(v -> {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.remove("show_first_instagram_dialog");
            editor.remove("show_next_instagram_dialog");
            editor.apply();
            mMaterialDialog.dismiss();
        });
        btnLater.setText(R.string.string_no);

        Button btnRemind = view.findViewById(R.id.btnRemind);
        btnRemind.setVisibility(View.VISIBLE);
        // "Remind" clears the first flag and sets the next flag; showSocialTabForNotExistContact
        // later turns the next flag back into the first flag so the prompt returns after a later
        // explain overlay.
        btnRemind.setOnClickListener(v -> {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("show_first_instagram_dialog", false);
            editor.putBoolean("show_next_instagram_dialog", true);
            editor.apply();
            mMaterialDialog.dismiss();
        });

        Button btnYes = view.findViewById(R.id.btnContinue);
        btnYes.setText(R.string.string_yes);
        // The dialog is dismissed before authorizing, so a failure only surfaces as a toast or a
        // logged exception.
        btnYes.setOnClickListener(v -> {
            mMaterialDialog.dismiss();

            User user = User.get();
            if (!user.isRegistered()) {
                UserManager.load(this, user);
            }

            try {
                // Results that come back with request code 6353 are forwarded to InstagramManager
                // in onActivityResult.
                InstagramManager.getInstance(this).authorize(this, new AuthData(user.getId(), "INSTAGRAM_APP_ID", "https://auth.example/igauth"), new AuthListener() {
                    @Override
                    public void onFailure(String errorMessage) {
                        Toast.makeText(MainActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(String accessToken) {
                        // An empty token is ignored and nothing is stored. Otherwise both prompt
                        // flags are cleared, import is enabled, the token is saved, and the
                        // changed settings are pushed by UpdatePrefsTask on the thread pool.
                        if (!TextUtils.isEmpty(accessToken)) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                            editor.remove("show_first_instagram_dialog");
                            editor.remove("show_next_instagram_dialog");
                            editor.apply();

                            SettingManager.getInstance(MainActivity.this).setEnableImportInstagram(true);
                            SettingManager.getInstance(MainActivity.this).setInstagramAccessToken(accessToken);

                            new UpdatePrefsTask(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                    }
                });
            } catch (RuntimeException e) {
                // A RuntimeException from authorize is only logged.
                e.printStackTrace();
            }
        });

        mMaterialDialog.setView(view);
        mMaterialDialog.show();
    }

    /**
     * Replaces the standard title with a custom layout holding one title block per page;
     * setActionBarTitle shows one of them at a time.
     */
    public final void initActionBar() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setCustomView(R.layout.layout_actionbar);
        }
    }

    /**
     * Prepares session state after the views exist: restores the tab index, makes sure the user is
     * loaded, starts a chat login when needed, and starts LoadCurrentUserTask.
     */
    public final void initData(Bundle savedInstanceState)
    {
        boolean isLaunchedFromMain = true;
        // Tells the VOIP service it was started from this screen; onDestroy sets it back to false.
        YabbVOIPService.setLaunchedFromMain(isLaunchedFromMain);


        // Falls back to tab 0 on a fresh start or when the saved state has no "tab" key.
        mCurrentTabIndex = null != savedInstanceState ? savedInstanceState.getInt("tab", 0) : 0;
        // A launch intent carrying "noneed_login" = true skips the chat login below.
        boolean noNeedLogin = getIntent().getBooleanExtra("noneed_login", false);

        User user = User.get();
        // User.get() may hold an unloaded user, so its stored data is loaded before the id and
        // password are read; the same pattern recurs throughout this class.
        if (!user.isRegistered()) {
            UserManager.load(this, user);
        }

        if (!noNeedLogin) {
            // Logs in only when not already connected and an id exists, so a user who is already
            // connected or has no account does not trigger a second login.
            if (!JabberLayer.getInstance().isConnected() && StringUtils.isNotEmpty(user.getId())) {
                JabberLayer.getInstance().login(this, user.getId(), user.getPass());
            }
        }

        // Runs on the thread pool instead of AsyncTask's default serial executor, so it is not
        // queued behind other AsyncTasks.
        new LoadCurrentUserTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads the signed-in user in three phases: before the work it may open the make-friends
     * screen, in the background it fetches badges and the user's own record, and afterwards it
     * opens the profile screen or registers the post service. It holds only a weak reference, and
     * each phase rechecks it because the activity can finish or be collected between phases.
     */
    public static class LoadCurrentUserTask extends AsyncTask<Void, Void, Void> {
        public WeakReference<MainActivity> activityReference;

        // only retain a weak reference to the activity
        public LoadCurrentUserTask(MainActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        public void onPreExecute() {
            MainActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);

            // Defaults to false, so the make-friends screen opens only when this flag was stored
            // as true.
            boolean show_explain_make_friends = sp.getBoolean("show_explain_make_friends", false);
            if (show_explain_make_friends) {
                activity.startMakeFriendActivity();
            }

        }

        @Override
        public Void doInBackground(Void... param) {
            MainActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return null;

            InteractorServiceHelper helper = new InteractorServiceHelper(activity);
            helper.getBadges();

            User user = User.get();
            if (!user.isRegistered()) {
                UserManager.load(activity, user);
            }

            Connect connn = Connect.getInstance(activity);
            // The API key is set from the user before any request through Connect, since the
            // lookup below uses it.
            connn.SetApiKey(user.getXPoweredBy());

            WeLikeUser selfUser = connn.getUserAndSetToCurrent(user.getId());
            // When the server returns no record, the task ends here; onPostExecute still runs and
            // falls back to the copy on disk.
            if (null == selfUser) return null;

            // A non-empty chat nickname replaces the server username, and the full name is then
            // set to that same value before it is saved as a friend entry for the user's own id.
            if (!TextUtils.isEmpty(JabberLayer.getInstance().getMyNickName())) {
                selfUser.userUsername = JabberLayer.getInstance().getMyNickName();
            }

            selfUser.userFullName = selfUser.userUsername;
            ChatProviderManager.addOrUpdateFriend(selfUser.userID, selfUser.userFullName);

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            MainActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;

            androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
            if (null != actionBar) {
                // Clears any subtitle left on the action bar.
                actionBar.setSubtitle(null);
            }

            // Uses the copy on disk when Connect has no current user; if both are null, the else
            // branch registers the post service.
            WeLikeUser currentUser = Connect.getInstance(activity).getCurrentUser();
            if (null == currentUser) {
                currentUser = WeLikeUser.loadFromDisk(activity);
            }

            // A user whose full name is empty is sent to the profile screen, and the post service
            // is not registered in that case.
            if (null != currentUser && TextUtils.isEmpty(currentUser.userFullName)) {
                activity.startProfileActivity();
            } else {
                PostService.register(activity);
            }

        }
    }

    /**
     * Sends the updated preferences to the server off the main thread; it has no UI phase, so it
     * only needs the activity as a context.
     */
    public static class UpdatePrefsTask extends AsyncTask<Void, Void, Void> {

        public WeakReference<MainActivity> activityReference;

        // only retain a weak reference to the activity
        public UpdatePrefsTask(MainActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        public Void doInBackground(Void... param) {
            MainActivity activity = activityReference.get();
            if (activity == null) return null;

            InteractorServiceHelper helper = new InteractorServiceHelper(activity);
            helper.updatePrefs();

            return null;
        }

    }

    /**
     * Builds five tab items whose order matches pager indices 0 to 4. The listener is attached
     * first so that taps go to mTabLayoutListener.
     */
    public final void initTabBar() {
        mTabLayout = findViewById(R.id.tablayout_tab);
        mTabLayout.listener = mTabLayoutListener;

        ArrayList<CustomTabItem> tabItems = new ArrayList<>();

        CustomTabItem chatTabItem = new CustomTabItem(getString(R.string.string_chats), R.drawable.ic_tab_chat_unselected, R.drawable.ic_tab_chat_selected);
        tabItems.add(chatTabItem);

        CustomTabItem callTabItem = new CustomTabItem(getString(R.string.string_calls), R.drawable.ic_tab_callhistory_unselected, R.drawable.ic_tab_callhistory_selected);
        tabItems.add(callTabItem);

        CustomTabItem discoverTabItem = new CustomTabItem(getString(R.string.string_discover), R.drawable.ic_tab_discover_unselected, R.drawable.ic_tab_discover_selected);
        tabItems.add(discoverTabItem);

        CustomTabItem socialTabItem = new CustomTabItem(getString(R.string.string_social), R.drawable.ic_tab_social_unselected, R.drawable.ic_tab_social_selected);
        tabItems.add(socialTabItem);

        CustomTabItem moreTabItem = new CustomTabItem(getString(R.string.string_more), R.drawable.ic_tab_more_unselected, R.drawable.ic_tab_more_selected);
        tabItems.add(moreTabItem);

        mTabLayout.setTabItems(tabItems);
    }

    /**
     * Creates the pager and its adapter; the page listener keeps the tab bar and action bar in
     * step with the page shown.
     */
    public final void initViewPager() {
        mViewPager = findViewById(R.id.pager);
        mViewPager.leftSwipeablePage = -1;
        mViewPager.rightSwipeablePage = 4;
        mViewPager.nonSwipeablePage = 5;
        mViewPager.addOnPageChangeListener(pageListener);

        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches RESUMED, and
        // the other pages stay STARTED.
        mViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mViewPager.setAdapter(mViewPagerAdapter);
        // ViewPager keeps this many pages on each side of the current one, and six pages are at
        // most five apart, so every page stays attached once it has been created.
        mViewPager.setOffscreenPageLimit(6);
    }

    /**
     * Registers the receivers, then builds the action bar, tabs and pager. The final call may
     * switch pages, so it has to come after initViewPager.
     */
    public final void initUI() {

        IntentFilter iff = new IntentFilter();
        iff.addAction("com.quametro.ACTION_LOGOUT");
        iff.addAction("com.quametro.IMPORT");
        iff.addAction("com.quametro.JABBER_LOGIN");
        // The three in-app actions share one receiver, which tells them apart by action name.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(mMainActionBroadcastReceiver, iff);

        IntentFilter iff1 = new IntentFilter();
        iff1.addAction("com.quametro.UpdateUnreadNotifCount");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(mUnreadNotificationCountUpdateReceiver, iff1);

        IntentFilter iff2 = new IntentFilter();
        iff2.addAction("com.quametro.UNREAD_MESSAGE_COUNT");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(mUnreadMessageReceiver, iff2);

        IntentFilter iff3 = new IntentFilter();
        iff3.addAction("com.quametro.GETBADGE");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(mBadgeReceiver, iff3);

        IntentFilter screenState_iff = new IntentFilter();
        screenState_iff.addAction(Intent.ACTION_SCREEN_ON);
        screenState_iff.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen on/off broadcasts are delivered only to receivers registered at runtime, so this
        // one uses the context instead of the local manager; onDestroy unregisters it.
        registerReceiver(mScreenLockReceiver, screenState_iff);

        initActionBar();
        initTabBar();
        initViewPager();

        // Chooses the starting page or overlay from onboarding preferences; it needs mViewPager to
        // exist.
        showSocialTabForNotExistContact();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate, so fragments restored during that call can already reach the
        // activity through instance().
        instance = this;

        needUpdateGroupMembers = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The observer is registered only when both contact permissions are held at creation; it
        // watches all descendants of the contacts URI.
        if (PermissionUtils.hasPermissions(this, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS))
        {
            mContactObserver = new ContactContentObserver();
            getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mContactObserver);
        }

        // The UI is built before initData and before the launch extras below, because both paths
        // may use the pager, tab bar or action bar.
        initUI();
        initData(savedInstanceState);

        // A launch that carries extras, such as tapping a push notification while the app is
        // closed, is routed the same way as a later onNewIntent.
        if (null != getIntent().getExtras()) {
            onNewIntent(getIntent());
        }

    }

    /**
     * Holds six fragments built up front at fixed positions that the rest of the class relies on:
     * 0 chats, 1 calls, 2 discover, 3 social, 4 more, 5 contacts. Titles are a parallel list with
     * the same indices.
     */
    public class ViewPagerAdapter extends FragmentStatePagerAdapter
    {
        public ArrayList<Fragment> mFragments;
        public ArrayList<String> mTitles;

        public ViewPagerAdapter(FragmentManager fm, int behavior)
        {
            super(fm, behavior);

            mFragments = new ArrayList<>();
            mFragments.add(new ChatsFragment()); //Chats
            mFragments.add(new CallHistoryFragment());  //call history
            mFragments.add(new DiscoverFragment()); //discover
            mFragments.add(new SocialFragment()); //social
            mFragments.add(new MoreFragment()); //more
            mFragments.add(new ContactsFragment());    //contacts

            mTitles = new ArrayList<>();
            mTitles.add(getString(R.string.string_chats));
            mTitles.add(getString(R.string.string_calls));
            mTitles.add(getString(R.string.string_discover));
            mTitles.add(getString(R.string.string_social));
            mTitles.add(getString(R.string.string_more));
            mTitles.add(getString(R.string.string_contacts));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // After recreation the pager hands back its restored fragment, so the list follows it.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Without this, getFragmentAtIndex would return the instance built in the constructor,
            // which is never attached and reports isAdded false.
            mFragments.set(position, fragment);
            return fragment;
        }

        @Override
        public Fragment getItem(int i)
        {
            // The adapter calls this only when it has no saved fragment for the position.
            return mFragments.get(i);
        }

        @Override
        public int getCount()
        {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return mTitles.get(position);
        }

        /**
         * May return a fragment that is not yet attached, so callers check isAdded before calling
         * into it.
         */
        public Fragment getFragmentAtIndex(int index)
        {
            return mFragments.get(index);
        }
    }

    /**
     * Raises the popular-feed flag before jumping to the social page without animation.
     */
    public void onGotoSocial() {
        showPopularFeed = true;
        mViewPager.setCurrentItem(3, false);
    }

    /**
     * Routes push extras by the first match in this order: GoToHistory, gift, chat, post, user.
     * For example, extras holding both push_chatid "c1" and push_postid "p1" open only the chat. A
     * missing key reads as "" or false and is skipped.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        if (null != intent)
        {
            Bundle extras = intent.getExtras();
            if (null != extras)
            {
                String chat_id = extras.getString("push_chatid", "");
                String postId = extras.getString("push_postid", "");
                String userId = extras.getString("push_userid", "");
                String commentId = extras.getString("push_commentid", "");
                String giftId = extras.getString("push_giftid", "");

                boolean isGotoHistory = extras.getBoolean("GoToHistory");

                if (isGotoHistory) {
                    // Shows the call-history page without animation.
                    mViewPager.setCurrentItem(1, false);
                }
                else if (!TextUtils.isEmpty(giftId)) {

                    // Opens notifications and refreshes the gift balance; the balance response is
                    // ignored.
                    Intent newIntent = new Intent(this, NotificationsActivity.class);
                    startActivity(newIntent);
                    GiftManager.getInstance(this).updateBalance(new GiftManager.OnResponseListener() {
                        @Override
                        public void onResponse(org.json.JSONObject balance) {

                        }
                    });
                }
                else if (!TextUtils.isEmpty(chat_id)) {
                    Intent newIntent = new Intent(this, ChatActivity.class);
                    // SINGLE_TOP reuses a chat activity that is already at the top of the stack
                    // instead of stacking a copy.
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    Bundle cb = new Bundle();
                    cb.putString("chat-id", chat_id);
                    cb.putBoolean("keyboard", false);
                    newIntent.putExtras(cb);
                    startActivity(newIntent);
                }
                else if (!TextUtils.isEmpty(postId)) {
                    if (!TextUtils.isEmpty(commentId)) {
                        // The comment id is parsed as a decimal long; text that does not parse
                        // throws NumberFormatException here.
                        showPostDetailWithComment(postId, Long.parseLong(commentId));
                    } else {
                        showPostDetail(postId);
                    }
                }
                else if (!TextUtils.isEmpty(userId)) {
                    Intent friend_data_intent = new Intent(this, PersonActivity.class);
                    friend_data_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    Bundle bundle = new Bundle();
                    bundle.putString("userID", userId);
                    friend_data_intent.putExtras(bundle);
                    startActivity(friend_data_intent);
                }

            }
        }
    }

    /**
     * Shows progress while the post loads, then opens the comments screen for that post with the
     * comment id. A null post only dismisses the progress.
     */
    public final void showPostDetailWithComment(String postId, final long commentId) {
        showProgress();

        PostDetailLoader loader = new PostDetailLoader(this, postId);
        loader.setListenerLoadFinished(post -> {
            dismissProgress();
            if (post != null) {
                Intent i = new Intent(MainActivity.this, CommentsActivity.class);
                i.putExtra("comment_id", commentId);
                i.putExtra(Post.class.getName(), post);
                startActivity(i);
            }
        });
        loader.execute();
    }


    /**
     * Loads the post, then picks a viewer by postRefType: 1 opens the web view on webUrl, 0 opens
     * full screen with the grouped posts, and 2 plays the video. Any other value, or a null post,
     * opens nothing.
     */
    public final void showPostDetail(String postId) {

        showProgress();

        PostDetailLoader loader = new PostDetailLoader(this, postId);
        loader.setListenerLoadFinished(post -> {
            dismissProgress();
            if (post != null) {

                if (post.postRefType == 1) {
                    Intent i = new Intent(this, WebViewActivity.class);
                    i.putExtra(WebViewActivity.KEY_WEBURL, post.webUrl);
                    startActivity(i);

                } else if (post.postRefType == 0) {
                    ArrayList<Post> posts = new ArrayList<>();
                    // A post with no group data is passed with an empty list rather than null.
                    if (post.postGroupData != null) {
                        posts.addAll(post.postGroupData);
                    }
                    Intent i = new Intent(this, FullScreenActivity.class);
                    i.putExtra(Post.class.getName(), post);
                    i.putExtra("posts", posts);
                    startActivity(i);

                } else if (post.postRefType == 2) {
                    Intent intent = new Intent(this, VideoPlayerActivity.class);
                    intent.putExtra("video_path", post.videoUrl);
                    intent.putExtra("thumb_path", post.postImagePath);
                    startActivity(intent);
                }

            }
        });
        loader.execute();

    }


    /**
     * Runs on swipes and on every setCurrentItem call, including those made by the tab listener,
     * so a tap on the social tab from another page triggers refreshData(false) here and then
     * another refresh in onSelected.
     */
    public ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(int i) {
            // On the social page its options menu is enabled and it is refreshed without forcing
            // the popular feed.
            if (i == 3) {
                setSocialMenuVisible(true);
                SocialFragment socialFragment = (SocialFragment)mViewPagerAdapter.getFragmentAtIndex(i);
                if(null != socialFragment && socialFragment.isAdded()) {
                    socialFragment.setHasOptionsMenu(true);
                    socialFragment.refreshData(false);
                }
            } else if (i == 2) {
                setSocialMenuVisible(false);
                DiscoverFragment discoverFragment = (DiscoverFragment) mViewPagerAdapter.getFragmentAtIndex(i);
                if (null != discoverFragment && discoverFragment.isAdded()) {
                    discoverFragment.updateUI();
                }

            } else {
                // Every page other than social or discover turns off the social fragment's options
                // menu, so its items do not appear there.
                setSocialMenuVisible(false);

                SocialFragment socialFragment = (SocialFragment)mViewPagerAdapter.getFragmentAtIndex(3);
                if (null != socialFragment && socialFragment.isAdded()) {
                    socialFragment.setHasOptionsMenu(false);
                }
                // Returning to the chats page shows the explain overlay again while its flag is
                // still set.
                if (i == 0) {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    boolean showExplainScreen = prefs.getBoolean("show_explain_screen", false);
                    if (showExplainScreen) {
                        showInitExplain();
                    }
                }
            }

            final CharSequence title = mViewPagerAdapter.getPageTitle(i);
            if (null != title) {
                setActionBarTitle(i, title.toString());
            }

            // Keeps the tab highlight in step when the page changes by swipe or from code.
            // Position 5 has no tab item.
            mTabLayout.setSelectedTabIndex(i);

            mCurrentTabIndex = i;
        }
    };

    /**
     * Loads a fresh User from storage for the phone number; "from_register" = "no" and loginType
     * 11 are passed on to ProfileActivity.
     */
    public final void startProfileActivity() {
        User user = new User();
        UserManager.load(this, user);

        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("from_register", "no");
        intent.putExtra("loginType", 11);
        intent.putExtra("phone", user.getPhone());
        startActivity(intent);
    }

    public final void startMakeFriendActivity() {
        Intent intent = new Intent(this, MakeFriendsActivity.class);
        startActivity(intent);
    }

    /**
     * Shows a non-modal overlay above the tab area. Its height is the screen height minus the
     * action bar and status bar heights; for example 1920 − 168 − 72 = 1680 px, anchored to the
     * bottom so the action bar stays visible. Orientation is locked while it is shown and unlocked
     * when it is tapped.
     */
    public final void showInitExplain() {
        try {
            // Dismissing an old dialog whose window is gone can throw; that is logged and the new
            // overlay is still built.
            if (dialogExplain != null) {
                dialogExplain.dismiss();
                dialogExplain = null;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        dialogExplain = new Dialog(MainActivity.this);
        dialogExplain.requestWindowFeature(Window.FEATURE_NO_TITLE); // Remove the dialog title
        dialogExplain.setContentView(R.layout.dialog_init_explain);

        // Calculate ActionBar height
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            // The action bar height stays 0 when the theme does not resolve actionBarSize.
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        ConstraintLayout parent_layout = dialogExplain.findViewById(R.id.explain_parent);
        TextView text_gotit = dialogExplain.findViewById(R.id.textView_gotit);
        text_gotit.setPaintFlags(text_gotit.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        Window window = dialogExplain.getWindow();
        // NOT_FOCUSABLE and NOT_TOUCH_MODAL let touches outside the overlay reach the activity,
        // and dimming is cleared because the semi-transparent background already shades the
        // content.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setLayout(width, height - actionBarHeight - getStatusBarHeight());
        window.setGravity(Gravity.BOTTOM);
        window.setBackgroundDrawableResource(R.drawable.black_semi_transparent);

        // A tap anywhere on the overlay dismisses it, unlocks orientation, refreshes social with
        // the popular feed, taps the social tab item, and then shows the Instagram prompt if its
        // first flag is set.
        parent_layout.setOnClickListener(v -> {

            try {
                if (dialogExplain != null) {
                    dialogExplain.dismiss();
                    dialogExplain = null;
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            LinearLayout tabLLItem = mTabLayout.getTabLayoutItem(3);
            if (null != tabLLItem) {
                SocialFragment socialFragment = (SocialFragment) mViewPagerAdapter.getFragmentAtIndex(3); // index of social fragment
                if (null != socialFragment && socialFragment.isAdded()) {
                    socialFragment.refreshData(true);
                }
                tabLLItem.performClick();

                // Ask about importing media from Instagram
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                boolean isAsking = sp.getBoolean("show_first_instagram_dialog", false);
                if (isAsking) {
                    importMediaFromInstagram();
                }

            }
        });

        dialogExplain.show();
        // NOSENSOR keeps the current natural orientation while the overlay's fixed size is in use.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

    }

    /**
     * Both contact helpers switch to page 5 first and turn the Yabb-only filter off before asking
     * the fragment which list to show.
     */
    public void showInviteContacts() {
        mViewPager.setCurrentItem(5, false);
        ContactsFragment fragment = (ContactsFragment)mViewPagerAdapter.getFragmentAtIndex(5);
        fragment.setShowOnlyYabb(false);
        fragment.showInviteContacts();
    }

    public void showYabbContacts() {
        mViewPager.setCurrentItem(5, false);
        ContactsFragment fragment = (ContactsFragment)mViewPagerAdapter.getFragmentAtIndex(5);
        fragment.setShowOnlyYabb(false);
        fragment.showYabbContacts();
    }

    /**
     * Picks the start-up path. A pending deep link opens YabbOutActivity and clears every
     * onboarding flag. Otherwise a stored has_friend of 0 opens the social page with the popular
     * feed, and a user with friends sees the explain overlay, or has a postponed Instagram prompt
     * scheduled.
     */
    public final void showSocialTabForNotExistContact() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isDeeplink = prefs.getBoolean("deeplink", false);
        // The deep link can be flagged either by the stored preference or by the static flag on
        // Enter; both are cleared below so the redirect happens once.
        if (isDeeplink || Enter.isDeepLink) {
            try {
                Intent goYabbOut = new Intent(this, YabbOutActivity.class);
                startActivity(goYabbOut);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

            Enter.isDeepLink = false;

            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("deeplink");
            editor.remove("show_explain_make_friends");
            editor.remove("show_explain_screen");
            editor.remove("show_first_instagram_dialog");
            editor.remove("show_next_instagram_dialog");

            editor.apply();

        } else {
            // The default of 1 treats a missing key as having friends.
            if (PreferenceManager.getDefaultSharedPreferences(this).getInt("has_friend", 1) == 0) {
                showPopularFeed = true; //show popular feed
                mViewPager.setCurrentItem(3, false);
            } else {
                showPopularFeed = false;

                boolean showExplainScreen = prefs.getBoolean("show_explain_screen", false);
                if (showExplainScreen) {
                    showInitExplain();
                } else {

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                    boolean isAsking = sp.getBoolean("show_next_instagram_dialog", false);
                    // Turns a postponed prompt into a first-time prompt, which the next tap on the
                    // explain overlay shows.
                    if (isAsking) {
                        // Ask about importing media from Instagram on the next explain screen
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean("show_first_instagram_dialog", true);
                        editor.apply();
                    }
                }
            }
        }
    }

    /**
     * Reads the unread count from NotificationManager rather than from the intent, then updates
     * both the discover fragment and the badge on tab 2.
     */
    public BroadcastReceiver mUnreadNotificationCountUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (MainActivity.this.isFinishing()) return;
            String action = intent.getAction();
            if (action != null && action.equals("com.quametro.UpdateUnreadNotifCount")) {
                DiscoverFragment discoverFragment = (DiscoverFragment) mViewPagerAdapter.getFragmentAtIndex(2); // index of discover fragment
                if (null != discoverFragment && discoverFragment.isAdded()) {
                    discoverFragment.setUnreadNotificationCount(NotificationManager.getInstance(MainActivity.this).getUnreadNotificationCount());
                }
                mTabLayout.setBadgeCount(2, NotificationManager.getInstance(MainActivity.this).getUnreadNotificationCount());
            }
        }
    };

    /**
     * Appends the received badges to the queue and shows the first one. For example, with an empty
     * queue, receiving [A, B] makes the queue [A, B], launches A, and leaves [B] for the next
     * popup result.
     */
    public BroadcastReceiver mBadgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (MainActivity.this.isFinishing()) return;
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            if ("com.quametro.GETBADGE".equals(action)) {
                ArrayList<BadgeItem> items = (ArrayList<BadgeItem>) bundle.getSerializable("new_badges");
                if (items != null) {
                    mNewBadges.addAll(items);
                    showBadgePopup(items);
                }
            }
        }
    };

    /**
     * Sets the chats tab badge to the "count" extra, which reads as 0 when missing.
     */
    public BroadcastReceiver mUnreadMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (MainActivity.this.isFinishing()) return;
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            if ("com.quametro.UNREAD_MESSAGE_COUNT".equals(action)) {
                int count = bundle.getInt("count");
                mTabLayout.setBadgeCount(0, count);
            }
        }
    };

    /**
     * Screen state handling does chat I/O, so goAsync keeps the broadcast alive until the task's
     * onPostExecute calls finish. The task runs on AsyncTask's default serial executor.
     */
    public BroadcastReceiver mScreenLockReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final PendingResult result = goAsync();

            @SuppressLint("StaticFieldLeak")
            class Task extends AsyncTask<Void, Void, Void> {
                private final PendingResult pendingResult;
                private final Intent intent;

                Task(PendingResult pendingResult, Intent intent) {
                    this.pendingResult = pendingResult;
                    this.intent = intent;
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    // When push notifications are unavailable, screen changes leave the chat
                    // connection alone.
                    if (!PushNotificationUtils.isAvailable(MainActivity.this)) {
                        return null;
                    }
                    final String action = intent.getAction();
                    // Screen off marks the app as going offline, then after 30000 ms (30 s)
                    // disconnects chat only if the app is still not in the foreground at that
                    // moment.
                    if (!TextUtils.isEmpty(action) && action.equals(Intent.ACTION_SCREEN_OFF)) {
                        // Go to offline
                        YabbManager.getInstance().shouldGotoOffline();
                        UtilDisplay.dispatchDelayed(() -> {
                            if (!YabbManager.getInstance().appForegroundStatus()) {
                                JabberLayer.getInstance().disconnect(null);
                            }
                        }, 30000);
                    } else if (!TextUtils.isEmpty(action) && action.equals(Intent.ACTION_SCREEN_ON)) {
                        User user = User.get();
                        if (!user.isRegistered()) {
                            UserManager.load(MainActivity.this, user);
                        }
                        if (!JabberLayer.getInstance().isConnected()) {
                            if (StringUtils.isNotEmpty(user.getId())) {
                                JabberLayer.getInstance().login(MainActivity.this, user.getId(), user.getPass());
                            }
                        } else {
                            JabberLayer.getInstance().sayOnline();
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    if (pendingResult != null) {
                        pendingResult.finish();
                    }
                }
            }

            new Task(result, intent).execute();

        }
    };

    /**
     * Handles logout, chat-login and import broadcasts in two phases: network and account work in
     * the background, then UI changes in onPostExecute, which finishes the pending result for
     * every action.
     */
    public BroadcastReceiver mMainActionBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Returns before goAsync, so no pending result is left unfinished for a closing
            // activity.
            if (MainActivity.this.isFinishing()) return;

            final PendingResult result = goAsync();

            @SuppressLint("StaticFieldLeak")
            class Task extends AsyncTask<Void, Void, Void> {
                private final PendingResult pendingResult;
                private final Intent intent;

                Task(PendingResult pendingResult, Intent intent) {
                    this.pendingResult = pendingResult;
                    this.intent = intent;
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    String action = intent.getAction();
                    if ("com.quametro.ACTION_LOGOUT".equals(action)) {
                        // keepData defaults to false; the account is soft-removed only after the
                        // interactor service has been stopped.
                        boolean keepData = intent.getBooleanExtra("keepData", false);
                        stopService(new Intent(MainActivity.this, InteractorService.class));
                        User user = User.get();
                        if (!user.isRegistered()) {
                            UserManager.load(MainActivity.this, user);
                        }

                        LocalAccountManager.softRemoveAccount(MainActivity.this, user, keepData);
                    } else if ("com.quametro.JABBER_LOGIN".equals(action)) {
                        String reconnectValue = intent.getStringExtra("reconnect");
                        // Only a reconnect ("reconnect" = "true") rejoins chat rooms; a first
                        // login starts the location service in onPostExecute instead, when
                        // location permission is held.
                        if (null != reconnectValue && reconnectValue.equals("true")) {
                            ChatsFragment chatsFragment = (ChatsFragment) mViewPagerAdapter.getFragmentAtIndex(0); // index of chats fragment
                            if (null != chatsFragment && chatsFragment.isAdded()) {
                                chatsFragment.rejoinRoom();
                            }
                        }
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    String action = intent.getAction();
                    Bundle extras = intent.getExtras();

                    if ("com.quametro.JABBER_LOGIN".equals(action)) {
                        String reconnectValue = intent.getStringExtra("reconnect");
                        if (null == reconnectValue || !reconnectValue.equals("true")) {
                            boolean hasPermissions = PermissionUtils.hasPermissions(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
                            if (hasPermissions) {
                                LocationService.getInstance().startLocationService(MainActivity.this);
                            }
                        }
                    } else if ("com.quametro.ACTION_LOGOUT".equals(action)) {
                        // Logout restarts Enter as the root of a new, cleared task carrying the
                        // message, with "" when none is given, and finishes this screen.
                        String msg = "";
                        if (null != intent.getStringExtra("msg")) {
                            msg = intent.getStringExtra("msg");
                        }
                        Intent mIntent = new Intent(MainActivity.this, Enter.class);
                        mIntent.putExtra("msg", msg);
                        mIntent.setAction(Intent.ACTION_MAIN);
                        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mIntent);
                        finish();
                    } else if ("com.quametro.IMPORT".equals(action)) {
                        //get promoData (updateVersion)
                        if (null != extras && null != extras.getStringArray("promo_data")) {
                            // Element 0 is compared with the stored checked_version, and the
                            // dialog appears when none is stored or it differs. The array must
                            // hold at least four elements.
                            String[] promoData = extras.getStringArray("promo_data");
                            String tobeVersion = promoData[0];
                            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            String checkedVersion = prefs.getString("checked_version", null);
                            if (null == checkedVersion || !checkedVersion.equals(tobeVersion)) {
                                showUpdateDialog(promoData[0], promoData[1], promoData[2], promoData[3]);
                            }
                        }
                        if (null != extras) {
                            // Both numbers read as 0 when missing. A score outside 1..5 becomes 5,
                            // so 0 → 5 while 3 stays 3, and the rating prompt runs only when irate
                            // is 1.
                            int irate = extras.getInt("irate");
                            int iscor = extras.getInt("iscor");
                            if (iscor < 1 || iscor > 5) {
                                iscor = 5;
                            }
                            if (irate == 1) {
                                Appirater.appLaunched(MainActivity.this, iscor);
                            }
                            mTabLayout.setBadgeCount(2, NotificationManager.getInstance(MainActivity.this).getUnreadNotificationCount());
                        }
                        try {
                            // Contacts are reloaded only while the contacts page is on screen.
                            if (mViewPager.getCurrentItem() == 5) {
                                ContactsFragment cf = (ContactsFragment) mViewPagerAdapter.getFragmentAtIndex(5); // index of contacts fragment
                                if (null != cf && cf.isAdded()) {
                                    cf.reloadInviteContacts();
                                    cf.reloadContacts();
                                }
                            }
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }

                    if (pendingResult != null) {
                        pendingResult.finish();
                    }
                }
            }

            new Task(result, intent).execute();

        }
    };

    /**
     * Launches the popup for the first element of items with request 1001, then drops the head of
     * mNewBadges, which is the same list when called from onActivityResult. A null or empty list
     * launches nothing, which ends the popup chain.
     */
    public final void showBadgePopup(ArrayList<BadgeItem> items) {
        if (items == null || items.size() == 0) return;
        Intent intent = new Intent(MainActivity.this, BadgePopupActivity.class);
        intent.putExtra("new_badge", items.get(0));
        startActivityForResult(intent, 1001);
        if (mNewBadges.size() > 0) {
            mNewBadges.remove(0);
        }
    }

    /**
     * Handles tab-bar taps: it switches page first, which also runs pageListener, then refreshes
     * the chosen fragment. For social, the first tap refreshes the user feed and a second
     * consecutive tap shows the popular feed; for example chats → social gives count 1 and false,
     * social again gives 2 and true, and discover resets it to 0.
     */
    public CustomTabLayout.CustomTabLayoutListener mTabLayoutListener = new CustomTabLayout.CustomTabLayoutListener() {

        @Override
        public void onSelected(int index) {
            mViewPager.setCurrentItem(index, false);

            if (index == 3) {
                setSocialMenuVisible(true);
                SocialFragment socialFragment = (SocialFragment)mViewPagerAdapter.getFragmentAtIndex(3);
                if(null != socialFragment && socialFragment.isAdded()) {
                    selectedSocialCount++;
                    if (selectedSocialCount >= 2) {
                        socialFragment.refreshData(true);   // if selected Social tab again, show popular feed
                    } else {
                        socialFragment.refreshData(false);  // if select Social tab first time, show user feed
                    }
                }

            } else if (index == 2) {
                selectedSocialCount = 0;
                setSocialMenuVisible(false);
                DiscoverFragment discoverFragment = (DiscoverFragment) mViewPagerAdapter.getFragmentAtIndex(2);
                if (null != discoverFragment && discoverFragment.isAdded()) {
                   discoverFragment.updateUI();
                    discoverFragment.setUnreadNotificationCount(NotificationManager.getInstance(MainActivity.this).getUnreadNotificationCount());
                }

            } else if (index == 4) {
                selectedSocialCount = 0;
                setSocialMenuVisible(false);
                MoreFragment moreFragment = (MoreFragment) mViewPagerAdapter.getFragmentAtIndex(4);
                if (null != moreFragment && moreFragment.isAdded()) {
                    moreFragment.updateUI();
                }
            } else {
                selectedSocialCount = 0;
            }

            mCurrentTabIndex = index;
        }
    };

    /**
     * A social fragment that is not attached always gets false, whatever was asked.
     */
    public final void setSocialMenuVisible(boolean visible) {
        SocialFragment fragment = (SocialFragment)mViewPagerAdapter.getFragmentAtIndex(3);
        if (null != fragment) {
            if(fragment.isAdded()) {
                fragment.setSocialMenuVisible(visible);
            } else {
                fragment.setSocialMenuVisible(false);
            }
        }

    }

    /**
     * Registers the SIP account with the server address from resources, but only when the Linphone
     * core exists and the user has both an id and a password; otherwise it shows a toast.
     */
    public void loginToAsterisk() {
        User user = User.get();
        if (!user.isRegistered()) {
            UserManager.load(this, user);
        }

        if (LinphoneManager.getCore() != null
                && !TextUtils.isEmpty(user.getId())
                && !TextUtils.isEmpty(user.getPass()))
        {

            String serverAddr = getResources().getString(R.string.asterisk_server);

            LinphoneManager.getInstance().saveCreateAccount(user.getId(), user.getPass(), serverAddr);

            LinphoneManager.getAudioManager();

        } else {
            Toast.makeText(this, getResources().getString(R.string.string_cannot_sent_register_message), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Routes results by request code. 5000 goes to the current tab's fragment and 6353 to
     * InstagramManager, and both return early. Every other code, including 1001 and 2222, falls
     * through to the social menu refresh at the end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 5000) {
            Fragment fragment = mViewPagerAdapter.getFragmentAtIndex(mCurrentTabIndex);
            if (null != fragment && fragment.isAdded()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
            return;
        } else if (requestCode == 6353) {
            InstagramManager.getInstance(this).onActivityResult(requestCode, resultCode, data);
            return;

        } else if (requestCode == 1001) {
            ArrayList<BadgeItem> items = null;
            // Continues the badge chain. For example, with the queue empty and isNextBadge false,
            // the first saved badge with levelok 0 is queued and shown, and the flag becomes true.
            // The next result takes the else branch, resets the flag and shows the now-empty
            // queue, which launches nothing and ends the chain.
            if (!isNextBadge && (mNewBadges == null || mNewBadges.size() == 0)) {
                isNextBadge = true;
                if (mNewBadges == null) {
                    mNewBadges = new ArrayList<>();
                }
                ArrayList<BadgeItem> allItems = BadgeManager.getInstance(MainActivity.this).loadSavedBadge();
                if (allItems.size() > 0) {
                    // queue the first saved badge whose level is not yet reached
                    for (BadgeItem item : allItems) {
                        if (item.levelok != 0) continue;
                        mNewBadges.add(item);
                        break;
                    }
                }
                items = mNewBadges;
            } else {
                isNextBadge = false;
                items = mNewBadges;
            }

            showBadgePopup(items);

        } else if (requestCode == 2222) {
            // Selects the chats tab through the tab listener, so the page switch and its listener
            // both run.
            mTabLayoutListener.onSelected(0);
        }

        // After any routed result that did not return early, the social page is refreshed with the
        // popular feed when it is current, and its menu is hidden otherwise.
        if (mCurrentTabIndex == 3) {
            setSocialMenuVisible(true);
            SocialFragment socialFragment = (SocialFragment)mViewPagerAdapter.getFragmentAtIndex(mCurrentTabIndex);
            if(null != socialFragment && socialFragment.isAdded()) {
                socialFragment.refreshData(true);
            }
        } else {
            setSocialMenuVisible(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request 2001 opens the QR code flow and 2002 starts a contact sync, each only when the
        // first permission was granted; an empty result array, as when the request is cancelled,
        // does nothing.
        if (requestCode != 2001) {
            if (requestCode == 2002 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ContactsFragment cf = (ContactsFragment) mViewPagerAdapter.getFragmentAtIndex(5); // index of contacts fragment
                if (null != cf && cf.isAdded()) {
                    cf.performSyncContacts(this);
                }
            }
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ContactsFragment cf = (ContactsFragment) mViewPagerAdapter.getFragmentAtIndex(5); // index of contacts fragment
            if (null != cf && cf.isAdded()) {
                cf.onQRCode();
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onBackPressed()
    {
        // With no pending window, back behaves normally. A pending BadgesActivity is brought back
        // with a slide animation and the reference is cleared; for any other class nothing happens
        // and the reference stays set.
        Activity idleWindow = mBackableWindow;
        if (null == idleWindow) {
            super.onBackPressed();
            return;
        }

        if (idleWindow.getClass() == BadgesActivity.class) {
            Intent intent = new Intent(this, BadgesActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
            mBackableWindow = null;
        }
    }

    @Override
    public void onDestroy()
    {
        // Undoes, in turn, the post-service registration, the interactor service, all five
        // receivers and the contacts observer, then marks the app as not running before
        // super.onDestroy.
        PostService.unregister();
        stopService(new Intent(this, InteractorService.class));
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(mMainActionBroadcastReceiver);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(mUnreadNotificationCountUpdateReceiver);

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(mUnreadMessageReceiver);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(mBadgeReceiver);

        unregisterReceiver(mScreenLockReceiver);

        if (mContactObserver != null) {
            getApplicationContext().getContentResolver().unregisterContentObserver(mContactObserver);
            mContactObserver = null;
        }

        YabbVOIPService.setLaunchedFromMain(false);

        YabbManager.getInstance().setAppRunningStatus(this, false);
        if (instance == this) instance = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            // The tab index is saved only when an action bar exists; otherwise a restore falls
            // back to 0.
            outState.putInt("tab", mCurrentTabIndex);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Refreshed here as well as in onCreate, so the static instance points to the activity in
        // front again.
        instance = this;

        FcmNotificationService.updateBadge(this);
        mTabLayout.setBadgeCount(2, NotificationManager.getInstance(this).getUnreadNotificationCount());

        YabbManager.getInstance().setAppRunningStatus(this, true);

        // When the VOIP service is not running it is started unless already ready, and a wait
        // thread logs in to the SIP server once the service reports ready. A RuntimeException from
        // startService is swallowed and the wait thread still starts.
        if (!YabbManager.getInstance().isServiceRunning(this, YabbVOIPService.class)) {
            if (!YabbVOIPService.isReady()) {
                try {
                    startService(new Intent().setClass(getApplicationContext(), YabbVOIPService.class));
                } catch (RuntimeException e) {
                }
            }

            ServiceWaitThread thread = new ServiceWaitThread(new ServiceWaitThread.Listener() {

                @Override
                public void onServiceReady() {
                    loginToAsterisk();
                }
            });
            thread.start();

        }

    }

    /**
     * Binds the action bar's invite and Yabb filter buttons to the static contacts fragment: the
     * invite button passes true and the Yabb button false to onTabButtonSelected, and each click
     * then refreshes the menu icons. It assumes a custom action bar view exists whenever that
     * fragment is set.
     */
    public final void setContactsActionBarSetting() {

        if (global_contacts_fragment != null) {

            androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
            global_contacts_fragment.filterAllButton = actionBar.getCustomView().findViewById(R.id.button_invite);
            global_contacts_fragment.filterYabbButton = actionBar.getCustomView().findViewById(R.id.button_yabb);

            global_contacts_fragment.filterAllButton.setOnClickListener(v -> {
                global_contacts_fragment.onTabButtonSelected(true);
                global_contacts_fragment.setMenuButtonIconState();
            });

            global_contacts_fragment.filterYabbButton.setOnClickListener(v -> {
                global_contacts_fragment.onTabButtonSelected(false);
                global_contacts_fragment.setMenuButtonIconState();
            });

            global_contacts_fragment.setMenuButtonIconState();
        }
    }

    /**
     * Hides all six title blocks, then shows the one matching the page position and sets its
     * title. A position outside 0..5 leaves every block hidden and skips the contacts wiring.
     */
    public final void setActionBarTitle(int position, String title) {

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        View customView = null;
        if (null != actionBar) {
            customView = actionBar.getCustomView();
        }

        if (null == customView) return;

        RelativeLayout chatLayout = customView.findViewById(R.id.actionbar_chat);
        RelativeLayout callLayout = customView.findViewById(R.id.actionbar_call);
        RelativeLayout contactLayout = customView.findViewById(R.id.actionbar_contact);
        RelativeLayout moreLayout = customView.findViewById(R.id.actionbar_more);
        RelativeLayout socialLayout = customView.findViewById(R.id.actionbar_social);
        RelativeLayout discoverLayout = customView.findViewById(R.id.actionbar_discover);

        chatLayout.setVisibility(View.GONE);
        callLayout.setVisibility(View.GONE);
        contactLayout.setVisibility(View.GONE);
        moreLayout.setVisibility(View.GONE);
        socialLayout.setVisibility(View.GONE);
        discoverLayout.setVisibility(View.GONE);

        RelativeLayout aRelativeLayout = null;

        TextView tvTitle = null;
        switch (position) {
            case 0:
                aRelativeLayout = chatLayout;
                tvTitle = aRelativeLayout.findViewById(R.id.titleChat);
                break;

            case 1:
                aRelativeLayout = callLayout;
                tvTitle = aRelativeLayout.findViewById(R.id.title_call);
                break;

            case 2:
                aRelativeLayout = discoverLayout;
                tvTitle = aRelativeLayout.findViewById(R.id.title_discover);
                break;

            case 3:
                aRelativeLayout = socialLayout;
                tvTitle = aRelativeLayout.findViewById(R.id.title_social);
                break;

            case 4:
                aRelativeLayout = moreLayout;
                tvTitle = aRelativeLayout.findViewById(R.id.title_more);
                break;

            case 5:
                aRelativeLayout = contactLayout;
                tvTitle = aRelativeLayout.findViewById(R.id.title_contacts);
                break;

        }

        if (null == aRelativeLayout) {
            return;
        }

        aRelativeLayout.setVisibility(View.VISIBLE);

        // A null title leaves the block's existing text in place.
        if (null != title) {
            tvTitle.setText(title);
        }

        setContactsActionBarSetting();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Started with a null Handler, so onChange runs on a binder thread rather than the main
     * thread; each change to the contacts provider triggers a sync in the attached contacts
     * fragment.
     */
    public class ContactContentObserver extends ContentObserver
    {
        public ContactContentObserver()
        {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);

            ContactsFragment cf = (ContactsFragment) MainActivity.this.mViewPagerAdapter.getFragmentAtIndex(5); // index of contacts fragment
            if (cf != null && cf.isAdded()) {
                cf.performSyncContacts(MainActivity.this);
            }
        }
    }

    /**
     * Shows a non-cancelable dialog whose message is formatted with tobeVersion first and
     * currentVersion second. Download is its only button, so the dialog stays until it is pressed;
     * pressing it clears checked_version and opens downloadUrl in whatever app handles
     * ACTION_VIEW.
     */
    public final void showUpdateDialog(String currentVersion, String tobeVersion, String content, final String downloadUrl) {
        String message = String.format(getString(R.string.string_new_version_available), tobeVersion, currentVersion);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(message);
        builder.setCancelable(false);
        builder.setMessage(content);
        builder.setPositiveButton(getString(R.string.string_download), (dialog, which) -> {

            Context _context = MainActivity.this;
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("checked_version");
            editor.apply();

            Uri webpage = Uri.parse(downloadUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            startActivity(intent);
            try {
                dialog.dismiss();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
        builder.show();
    }

}
