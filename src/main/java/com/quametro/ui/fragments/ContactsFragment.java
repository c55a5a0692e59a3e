/*
 * Shows the user's contacts as two lists: a friends list fed by a cursor loader through
 * ContactSwipeListAdapter, and an invite list of address-book contacts who are not yet friends.
 * onTabButtonSelected switches between the two lists. Search text filters both lists at once: it
 * restarts loader 0 for the friends list and filters mContactList by name for the invite list. The
 * Facebook path (onFacebook) and the Google path (onGoogle, then handleSignInResult and
 * GoogleTokenTask) both register interactionResultReceiver for "com.quametro.IMPORT" before asking
 * mServiceHelper to import, and handleRegisterResult removes it again. Content observers and local
 * broadcast receivers are registered and unregistered in matching lifecycle pairs: onStart/onStop
 * and onResume/onPause.
 */
package com.quametro.ui.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jauker.widget.BadgeView;
import com.joanzapata.iconify.widget.IconButton;
import com.quametro.R;
import com.quametro.api.ApiUtils;
import com.quametro.api.SyncableContact;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.authenticator.AuthenticatorActivity;
import com.quametro.authenticator.AuthenticatorEmailActivity;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.AvatarsManager;
import com.quametro.manager.ColorManager;
import com.quametro.manager.ContactsCacheManager;
import com.quametro.manager.SettingManager;
import com.quametro.manager.YabbManager;
import com.quametro.models.FriendInfo;
import com.quametro.platform.ContactManager;
import com.quametro.providers.ChatContract;
import com.quametro.providers.ChatProviderManager;
import com.quametro.services.InteractorServiceHelper;
import com.quametro.services.PostService;
import com.quametro.ui.AddFriendBySearchActivity;
import com.quametro.ui.BroadcastMessageActivity;
import com.quametro.ui.CommonActionBarActivity;
import com.quametro.ui.ContactDetails;
import com.quametro.ui.FriendsManageActivity;
import com.quametro.ui.GroupChatSettingActivity;
import com.quametro.ui.MainActivity;
import com.quametro.ui.MultiChatActivity;
import com.quametro.ui.PersonActivity;
import com.quametro.ui.QRCodeScannerActivity;
import com.quametro.ui.UiUtils;
import com.quametro.ui.adapters.ContactSwipeListAdapter;
import com.quametro.ui.adapters.InviteListAdapter;
import com.quametro.ui.list.ContactListItem;
import com.quametro.ui.list.ContactListItemFactory;
import com.quametro.ui.list.SimpleContactListItem;
import com.quametro.ui.widget.IndexSwipeListView;
import com.quametro.ui.widget.IndexableListView;
import com.quametro.ui.widget.swipemenulistview.SwipeMenu;
import com.quametro.ui.widget.swipemenulistview.SwipeMenuCreator;
import com.quametro.ui.widget.swipemenulistview.SwipeMenuItem;
import com.quametro.ui.widget.swipemenulistview.SwipeMenuListView;
import com.quametro.util.ButtonAwesome;
import com.quametro.util.PermissionUtils;
import com.quametro.util.StringUtils;
import com.quametro.util.UtilDisplay;

import com.google.android.gms.plus.Plus;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

/**
 * Loader id 0 drives the friends cursor through these LoaderCallbacks. The connection-failure
 * listener is the one given to the Google client's enableAutoManage in onActivityCreated.
 */
public class ContactsFragment extends CommonFragment implements LoaderManager.LoaderCallbacks<Cursor>, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener {

    /**
     * mFriendListView shows the loader cursor and carries the swipe menu. mInviteListView shows
     * the filtered mContactList. The two lists share one header view.
     */
    public IndexSwipeListView mFriendListView;
    public IndexableListView mInviteListView;
    public EditText mEditSearch;
    public ImageButton mButtonClear;
    public IconButton mButtonPhone, mButtonFacebook, mButtonGoogle, mButtonEmail, mButtonQRCode;
    public ConstraintLayout layoutNoContact;

    public ContactSwipeListAdapter mFriendsAdapter;
    public InviteListAdapter mInviteAdapter;
    /**
     * Selection string handed to mFriendsAdapter. It is null at start, "" when the invite tab is
     * chosen, and "userid IS NOT NULL" when the friends tab is chosen.
     */
    public String mSelection = null;

    public ProgressBar mProgressBar;
    /**
     * Inflated once by addHeaderView and added to both lists. Because of this header, both
     * item-click handlers subtract one from the list position.
     */
    public View mHeaderView;

    //for facebook (Begin)
    public static class FacebookProfile {
        public String getId() {
            return mId;
        }

        public String mId;

        public String getmToken() {
            return mToken;
        }

        public String mToken;

        /**
         * Both fields must be non-null and non-blank after trimming. For example, an id of "  "
         * makes the profile invalid, and onFacebook then fetches the profile again.
         */
        public boolean isValid() {
            return mId != null && !mId.trim().equals("") && mToken != null && !mToken.trim().equals("");
        }

        public void setId(String id) {
            mId = id;
        }

        public void setFirstName(String firstName) {
        }

        public void setmToken(String mToken) {
            this.mToken = mToken;
        }
    }

    /**
     * Cached between taps. Once it is valid, onFacebook goes straight to the import and skips the
     * Graph request.
     */
    public FacebookProfile mFacebookProfile;
    //for facebook (End)


    //for google (begin)
    public com.google.android.gms.common.api.GoogleApiClient mGoogleApiClient;
    /**
     * Set by handleSignInResult before GoogleTokenTask runs; the task's onPostExecute reads it.
     */
    public GoogleSignInAccount mGoogleAccount;
    //for google (end)
    public ArrayList<SyncableContact> mContactList;
    public InteractorServiceHelper mServiceHelper;
    /**
     * Starts as true, so onLoadFinished keeps the friends list hidden until
     * onTabButtonSelected(false) runs or only-Yabb mode is on.
     */
    public boolean isInviteTab = true;

    public Button btnRequestsFriends;
    public LinearLayout layoutRequestsFriends;

    /**
     * Fetches a Google OAuth token off the main thread, then starts the Google import. The weak
     * reference lets a finished fragment be collected; both steps stop when it has been.
     */
    public static class GoogleTokenTask extends AsyncTask<Void, Void, String> {
        public WeakReference<ContactsFragment> activityReference;

        public GoogleTokenTask(ContactsFragment activity) {
            this.activityReference = new WeakReference<>(activity);
        }

        @Override
        public String doInBackground(Void... voids) {
            // The token stays null when the fragment is gone or when any of the caught exceptions
            // is thrown.
            String authToken = null;
            ContactsFragment activity = activityReference.get();
            if (activity == null) {
                return null;
            }
            try {
                final String SCOPES = "oauth2:https://www.googleapis.com/auth/plus.login profile";
                // getToken blocks on the network, which is why it runs in doInBackground. The
                // account name comes from the Plus API on mGoogleApiClient, so that client must
                // already be connected.
                authToken = com.google.android.gms.auth.GoogleAuthUtil.getToken(activity.getContext(), Plus.AccountApi.getAccountName(activity.mGoogleApiClient), SCOPES);

            } catch (com.google.android.gms.auth.UserRecoverableAuthException e) {
                // the user has to grant access first; the result comes back as request 1002
                Intent recoveryIntent = e.getIntent();
                activity.startActivityForResult(recoveryIntent, 1002);
            } catch (IOException | com.google.android.gms.auth.GoogleAuthException authEx) {
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            return authToken;
        }

        @Override
        public void onPostExecute(final String authToken) {
            ContactsFragment activity = activityReference.get();
            if (activity == null) {
                return;
            }
            // The import is started only while the host activity exists and is not finishing.
            if (activity.getActivity() != null && !activity.getActivity().isFinishing()) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.quametro.IMPORT");
                // The receiver for "com.quametro.IMPORT" is set up before the import begins, so the
                // result broadcast has a listener. handleRegisterResult removes it again.
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity.getActivity()).registerReceiver(activity.interactionResultReceiver, filter);
                // The id of the signed-in Google account, not an address, is passed as the first
                // argument to importByGoogle.
                String email = activity.mGoogleAccount.getId();
                activity.mServiceHelper.importByGoogle(email, authToken);
            }
        }
    }

    /**
     * Starts empty, so the first setInviteData call copies every contact without filtering. After
     * that it holds the text from the search field's watcher.
     */
    public CharSequence mSearchText = "";
    /**
     * Set through setShowOnlyYabb. In this mode a friend tap starts a chat instead of opening a
     * profile, onCreateOptionsMenu forces the friends tab, and the pre-select receiver is not
     * registered.
     */
    public boolean mShowOnlyYabbContacts = false;
    /**
     * These two buttons are only read in this class. setMenuButtonIconState returns early while
     * filterAllButton is null, and showYabbContacts does nothing while it is null.
     */
    public ImageButton filterAllButton, filterYabbButton;

    /**
     * Set by onLoadFinished from the cursor row count. onTabButtonSelected reads it to choose
     * between the empty-state layout and the friends list.
     */
    public boolean has_no_friends = false;
    /**
     * Set by mPreSelectInviteTabReceiver and cleared in onResume, so the invite tab is chosen once
     * more when the fragment resumes.
     */
    public boolean preSelectInviteTab;
    public BadgeView mBadgeView;


    /**
     * Created when the fragment is constructed. Both content observers deliver their onChange
     * callbacks through it.
     */
    public Handler handler = new Handler();

    /**
     * Binds the views, colours the QR button for the current theme, attaches the request badge,
     * and hides the invite list until a tab is chosen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_contacts, container, false);
        mFriendListView = root.findViewById(R.id.friend_list);
        mInviteListView = root.findViewById(R.id.invite_list);
        mEditSearch = root.findViewById(R.id.search_text);
        mButtonClear = root.findViewById(R.id.button_clear);
        mButtonPhone = root.findViewById(R.id.btn_phone);
        mButtonFacebook = root.findViewById(R.id.btn_facebook);
        mButtonGoogle = root.findViewById(R.id.btn_google);
        mButtonEmail = root.findViewById(R.id.btn_email);
        mButtonQRCode = root.findViewById(R.id.btn_qrcode);
        layoutNoContact = root.findViewById(R.id.invite_no_yabb_contact_frame);
        buttonInviteNoneYabb = root.findViewById(R.id.button_invite);

        mProgressBar = root.findViewById(R.id.progressbar);
        layoutRequestsFriends = root.findViewById(R.id.layoutRequestsFriends);
        btnRequestsFriends = root.findViewById(R.id.btnRequestsFriends);
        if (YabbManager.getInstance().isDarkMode(getActivity())) {
            mButtonQRCode.setTextColor(getResources().getColor(R.color.white));
        } else {
            mButtonQRCode.setTextColor(getResources().getColor(R.color.surface));
        }

        // The badge is attached to the container view. onChangeRequestStatus later writes the
        // pending request count into it.
        mBadgeView = new BadgeView(getActivity());
        mBadgeView.setTargetView(root.findViewById(R.id.relativelayout_badgecontainer));
        mBadgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        // Hidden even though isInviteTab starts true; onTabButtonSelected(true) makes this list
        // visible.
        mInviteListView.setVisibility(View.GONE);
        if (this.getActivity() instanceof MainActivity) {
            // Gives MainActivity a static handle to this fragment, but only when the host is a
            // MainActivity.
            MainActivity.global_contacts_fragment = this;
        }
        return root;
    }

    /**
     * Inflates the shared header only on the first call, then sets up its broadcast and group-chat
     * buttons again on every call.
     */
    @SuppressLint("InflateParams")
    public final void addHeaderView() {
        if (mHeaderView == null) {
            mHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.list_addchat_header, null, false);
            mFriendListView.addHeaderView(mHeaderView);
            mInviteListView.addHeaderView(mHeaderView);
        }
        ButtonAwesome btn = mHeaderView.findViewById(R.id.button_broadcast);
        // In dark mode the button has no background. Otherwise it uses the left-bubble background
        // from ColorManager.
        if (YabbManager.getInstance().isDarkMode(getActivity())) {
            btn.setBackground(null);

        } else {
            btn.setBackgroundResource(ColorManager.getInstance().bubbleLeftBackground());
        }
        btn.setText(String.format("%s  %s", getString(R.string.fa_bullhorn), getString(R.string.string_broadcast_message)));
        // Request code 2222 has no branch of its own in onActivityResult, so an OK result falls
        // through to super and callbackManager.
        btn.setOnClickListener(v -> {
            if (!isAdded()) {
                return;
            }
            try {
                startActivityForResult(new Intent(getActivity(), BroadcastMessageActivity.class), 2222);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

            // The event is logged even when starting the activity threw.
            YabbManager.getTracker().logEvent("shoutout_chat", null);
        });
        btn = mHeaderView.findViewById(R.id.button_group_chat);
        if (YabbManager.getInstance().isDarkMode(getActivity())) {
            btn.setBackground(null);

        } else {
            btn.setBackgroundResource(ColorManager.getInstance().bubbleLeftBackground());
        }
        btn.setText(String.format("%s  %s", getString(R.string.fa_comments), getString(R.string.string_group_chat)));
        btn.setOnClickListener(v -> {
            if (!isAdded()) {
                return;
            }
            try {
                // When the Jabber layer is not active, this return also ends the lambda, so the
                // event below is not logged.
                if (!JabberLayer.getInstance().isActive()) {
                    return;
                }
                // An OK result for request 1000 is forwarded to MultiChatActivity with the
                // returned extras.
                startActivityForResult(new Intent(getActivity(), GroupChatSettingActivity.class), 1000);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            YabbManager.getTracker().logEvent("group_chat", null);

        });
    }


    /**
     * Wires both lists and their adapters, starts the address-book load, sets up loader 0, the
     * buttons, the swipe menu and the receivers, and then builds the Google client. It finishes by
     * starting the contact sync and registering the Facebook callback.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ItemFactory makes the adapter build each friend row as a SimpleContactListItem.
        mFriendsAdapter = new ContactSwipeListAdapter(getActivity(), new ItemFactory());

        mFriendListView.setAdapter(mFriendsAdapter);
        mFriendListView.setScrollingCacheEnabled(false);
        mFriendListView.setOnItemClickListener(mOnItemClickListener);
        mFriendListView.setOnScrollListener(mFriendListViewScrollListener);
        mFriendListView.setFastScrollEnabled(true, true);
        mFriendListView.setDivider(null);
        mFriendListView.setDividerHeight(0);

        addHeaderView();

        mInviteAdapter = new InviteListAdapter(getActivity());
        mInviteListView.setAdapter(mInviteAdapter);
        // The invite adapter's section headers are switched off.
        mInviteAdapter.setHeadersVisible(false);
        mInviteListView.setScrollingCacheEnabled(false);
        mInviteListView.setOnScrollListener(mInviteListViewScrollListener);
        mInviteListView.setOnItemClickListener((parent, view, position, id) -> {
            // Position 0 is the shared header view, so list positions are shifted down by one; a
            // tap at position 3 opens adapter item 2. A tap on the header is ignored.
            int indexedPos = position - 1;
            if (indexedPos < 0) {
                return;
            }
            // getItem can return null, so the tap is ignored when no contact is found.
            SyncableContact contact = mInviteAdapter.getItem(indexedPos);
            if (contact != null) {
                Intent intent = new Intent(getContext(), ContactDetails.class);
                intent.putExtra("contact-id", contact.contactId);
                intent.putExtra("name", contact.name);
                startActivity(intent);
            }
        });
        mInviteListView.setDivider(null);
        mInviteListView.setDividerHeight(0);

        // Reads the address book off the main thread, then fills the adapter on the UI thread, but
        // only if the fragment still has an activity. A RuntimeException during the UI update is
        // printed and swallowed.
        new Thread(() -> {
            mContactList = ContactManager.getContactBookInfoWithoutFriends(getContext());
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    try {
                        if (mContactList != null) {
                            setInviteData();
                            mInviteListView.setFastScrollEnabled(true, true);
                            mInviteListView.updateScrollIndex(mInviteAdapter);
                        }
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                });
            }
        }).start();

        // Added only after mFriendsAdapter exists, because the watcher's onTextChanged calls into
        // that adapter.
        mEditSearch.addTextChangedListener(mSearchTextChangedListener);

        mButtonClear.setOnClickListener(view -> mEditSearch.setText(""));

        // Turning on the options menu makes onCreateOptionsMenu run, and that method chooses the
        // starting tab.
        setHasOptionsMenu(true);

        mFriendsAdapter.setSelection(mSelection);
        // Loader id 0 is the only id used. reloadContacts, the search watcher and onActivityResult
        // all restart this same loader.
        LoaderManager.getInstance(ContactsFragment.this).initLoader(0, null, ContactsFragment.this);

        mButtonQRCode.setOnClickListener(v -> {
            onQRCode();
        });
        mButtonFacebook.setOnClickListener(v -> {
            onFacebook();
        });
        mButtonGoogle.setOnClickListener(v -> {
            onGoogle();
        });
        mButtonPhone.setOnClickListener(v -> {
            onPhone();
        });
        mButtonEmail.setOnClickListener(v -> {
            onEmail();
        });
        // In only-Yabb mode the host activity is finished first. The code then goes on to switch
        // to the invite tab anyway, because there is no return.
        buttonInviteNoneYabb.setOnClickListener(v -> {
            if (mShowOnlyYabbContacts) {
                CommonActionBarActivity activity = (CommonActionBarActivity) getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
            mSelection = "";
            onTabButtonSelected(true);

            setMenuButtonIconState();
        });

        // The pre-select receiver is registered only outside only-Yabb mode. onDestroy unregisters
        // it without checking the mode.
        if (!mShowOnlyYabbContacts) {
            CommonActionBarActivity activity = (CommonActionBarActivity) getActivity();
            if (activity != null) {
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).registerReceiver(mPreSelectInviteTabReceiver,
                        new IntentFilter("pre_select_invite_tab"));
            }
        }

        btnRequestsFriends.setOnClickListener(v -> {
            onRequestsFriends();
        });

        // Menu view type 0 gets Hide and Block, view type 1 gets Hide and Unblock, and any other
        // type gets no items. The second item is always index 1, and mOnMenuItemClickListener
        // decides between block and unblock by asking the provider.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                switch (menu.getViewType()) {
                    case 0:
                        createMenu1(menu);
                        break;
                    case 1:
                        createMenu2(menu);
                        break;
                }
            }

            public final void createMenu1(SwipeMenu menu) {
                SwipeMenuItem hideItem = new SwipeMenuItem(getActivity());
                // Grey background. Both items are 90dp wide with an 18-size white title.
                hideItem.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9, 0xCE)));
                // set item width
                hideItem.setWidth(UtilDisplay.dp2px(90F, getActivity()));
                // set item title
                hideItem.setTitle(getString(R.string.string_hide));
                // set item title fontsize
                hideItem.setTitleSize(18);
                // set item title font color
                hideItem.setTitleColor(Color.WHITE);

                menu.addMenuItem(hideItem);

                // create "Block" item
                SwipeMenuItem blockItem = new SwipeMenuItem(getActivity());
                // set item background
                blockItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                blockItem.setWidth(UtilDisplay.dp2px(90F, getActivity()));

                // set item title
                blockItem.setTitle(getString(R.string.string_block));
                // set item title fontsize
                blockItem.setTitleSize(18);
                // set item title font color
                blockItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(blockItem);
            }

            public final void createMenu2(SwipeMenu menu) {
                SwipeMenuItem hideItem = new SwipeMenuItem(getActivity());
                hideItem.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9, 0xCE)));
                // set item width
                hideItem.setWidth(UtilDisplay.dp2px(90F, getActivity()));
                // set item title
                hideItem.setTitle(getString(R.string.string_hide));
                // set item title fontsize
                hideItem.setTitleSize(18);
                // set item title font color
                hideItem.setTitleColor(Color.WHITE);

                menu.addMenuItem(hideItem);
                // create "Unblock" item
                SwipeMenuItem unblockItem = new SwipeMenuItem(getActivity());
                // set item background
                unblockItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                unblockItem.setWidth(UtilDisplay.dp2px(90F, getActivity()));

                // set item title
                unblockItem.setTitle(getString(R.string.string_unblock));
                // set item title fontsize
                unblockItem.setTitleSize(18);
                // set item title font color
                unblockItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(unblockItem);
            }

        };

        mFriendListView.setMenuCreator(creator);
        mFriendListView.setSwipeDirection(1);
        mFriendListView.setOnMenuItemClickListener(mOnMenuItemClickListener);

        // Must exist before either import path starts, because socialImportByFacebook and
        // GoogleTokenTask both use it.
        mServiceHelper = new InteractorServiceHelper(getActivity());

        GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        gsoBuilder.requestEmail();
        GoogleSignInOptions gso = gsoBuilder.build();
        try {
            com.google.android.gms.common.api.GoogleApiClient.Builder builder = new com.google.android.gms.common.api.GoogleApiClient.Builder(getActivity());
            // Auto-manage ties the client's connection to the activity and sends failures to
            // onConnectionFailed. If it throws here, the client stays null.
            builder.enableAutoManage(getActivity(), this);
            builder.addApi(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API, gso);
            builder.addApi(Plus.API);
            mGoogleApiClient = builder.build();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        // Runs the sync only when both contact permissions are held; otherwise it requests them.
        performSyncContacts(getContext());

        initFacebook();
    }

    /**
     * Registers Facebook login callbacks on callbackManager. That object receives OK results for
     * request codes that onActivityResult does not handle itself.
     */
    public final void initFacebook() {
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Signed in now: onFacebook fills the profile from the token, then imports.
                        onFacebook();
                        Toast.makeText(getActivity(), String.format(getString(R.string.string_succ_logged_to__), getString(R.string.string_facebook)), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCancel() {
                        // Cancel and error both hide the spinner that onFacebook showed.
                        mProgressBar.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), getString(R.string.string_cancelled), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        mProgressBar.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), String.format(getString(R.string.string_failed_logged_to__), getString(R.string.string_facebook)), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Both READ_CONTACTS and WRITE_CONTACTS must be held before the sync starts. If either is
     * missing, both are requested with code 2002.
     */
    public void performSyncContacts(Context context) {
        if (PermissionUtils.hasPermissions(context,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS)) {
            PostService.performSyncContacts(context);
        } else {
            PermissionUtils.requestPermissions(getActivity(),
                    2002, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);

        }
    }

    public final void onRequestsFriends() {
        startActivity(new Intent(getActivity(), FriendsManageActivity.class));
    }

    /**
     * When the camera permission is missing, this tap only asks for it. The scanner opens on a
     * later tap made once the permission is held.
     */
    public void onQRCode() {
        if (!PermissionUtils.hasPermissions(getActivity(), Manifest.permission.CAMERA)) {
            PermissionUtils.requestPermissions(getActivity(),
                    2001, Manifest.permission.CAMERA);
        } else {
            startActivity(new Intent(getActivity(), QRCodeScannerActivity.class));
        }
    }

    /**
     * Adds the id to the stored hide list, then restarts the loader so the list reflects it.
     */
    public final void hideUser(String hideUserId) {
        setHideUsers(hideUserId);
        reloadContacts();
    }

    /**
     * Keeps a comma-separated list under "hideUsers" in default preferences, newest first and
     * without repeats. For example, stored "a,b,c" plus hiding "b" keeps [a,c], puts b first to
     * give [b,a,c], and saves "b,a,c".
     */
    public final void setHideUsers(String hideUserId) {
        ArrayList<String> hideUsers = new ArrayList<>();
        boolean existId = false;

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String json = defaultSharedPreferences.getString("hideUsers", null);

        ArrayList<String> saved;
        if (json == null) {
            saved = new ArrayList<>();
        } else {
            saved = new ArrayList<String>(Arrays.asList(json.split(",")));
        }
        for (int i = 0; i < saved.size(); i++) {
            if (hideUserId.equals(saved.get(i))) {
                existId = true;
            } else {
                hideUsers.add(saved.get(i));
            }
        }

        if (existId) {
            hideUsers.remove(hideUserId);
        }
        hideUsers.add(0, hideUserId);
        String hideUsersStr = hideUsers.toString();
        // Turns "[b, a, c]" into "b,a,c" by cutting the brackets and deleting every space. Any
        // space inside an id is deleted as well.
        String trimStr = hideUsersStr.substring(1, hideUsersStr.length() - 1).replaceAll(" ", "");
        defaultSharedPreferences.edit().putString("hideUsers", trimStr).apply();
    }

    /**
     * Shows progress, which mBlockListReceiver dismisses when "updated_blocklist" arrives.
     */
    public final void blockUser(String blockUserId) {
        showProgress(false);
        JabberLayer.getInstance().blockUser(blockUserId);
    }

    public final void unBlockUser(String userId) {
        showProgress(false);
        JabberLayer.getInstance().unblockUser(userId);
    }

    /**
     * The adapter builds the loader, so it is the adapter's current selection and search text that
     * shape the query.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return mFriendsAdapter.createLoader(id, args);
    }

    /**
     * Swaps in the new cursor, records whether it is empty, and updates the action-bar title count
     * and list visibility for the active tab.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        mFriendsAdapter.swapCursor(data);

        // An empty cursor marks that there are no friends, and onTabButtonSelected then shows the
        // empty-state layout.
        has_no_friends = (data.getCount() == 0);

        CommonActionBarActivity activity = (CommonActionBarActivity) getActivity();
        TextView tvIndicator = null;

        if (activity != null) {
            androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
            // The title is updated only when the action bar has a custom view with the contacts
            // layout.
            if (actionBar != null && actionBar.getCustomView() != null) {
                RelativeLayout rl = actionBar.getCustomView().findViewById(R.id.actionbar_contact);
                tvIndicator = rl.findViewById(R.id.title_contacts);
            }
        }

        // On the invite tab the title counts address-book contacts instead of cursor rows. For
        // example, 42 invite contacts give "Contacts (42)" even when the cursor holds 5 rows.
        if (isInviteTab && !mShowOnlyYabbContacts) {
            layoutNoContact.setVisibility(View.GONE);
            mFriendListView.setVisibility(View.GONE);
            if (tvIndicator != null) {
                tvIndicator.setText(String.format(Locale.getDefault(),
                        "%s (%d)", getString(R.string.string_contacts), mContactList != null ? mContactList.size() : 0));
            }

        } else {
            if (has_no_friends) {
                layoutNoContact.setVisibility(View.VISIBLE);
                mFriendListView.setVisibility(View.GONE);
            } else {
                layoutNoContact.setVisibility(View.GONE);
                mFriendListView.setVisibility(View.VISIBLE);
            }

            // The adapter is set again on every load, along with fast scroll, before the scroll
            // index is rebuilt below.
            mFriendListView.setAdapter(mFriendsAdapter);
            mFriendListView.setFastScrollEnabled(true, true);
            if (tvIndicator != null) {
                tvIndicator.setText(String.format(Locale.getDefault(), "%s (%d)", getString(R.string.string_contacts), data.getCount()));
            }
        }

        mFriendListView.updateScrollIndex(mFriendsAdapter);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the cursor so the adapter stops using it once the loader resets.
        mFriendsAdapter.swapCursor(null);
    }


    /**
     * Disconnects Google and undoes what onStart registered: both content observers and the
     * block-list receiver.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        Activity activity = (CommonActionBarActivity) getActivity();

        if (activity != null) {
            activity.getContentResolver().unregisterContentObserver(friendsObserver);
            activity.getContentResolver().unregisterContentObserver(friendsAvatarObserver);
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).unregisterReceiver(mBlockListReceiver);
        }
    }

    /**
     * Reconnects Google, registers the invite receiver that onPause removes, raises the action bar
     * elevation, and applies a pending switch to the invite tab.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
        CommonActionBarActivity activity = (CommonActionBarActivity) getActivity();
        if (activity != null) {
            UiUtils.hideOnScreenKeyboard(activity, mEditSearch);
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).registerReceiver(mInviteContactReceiver,
                    new IntentFilter("invite_contact"));

            androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setElevation(4.0F);
            }
        }
        // The flag is cleared after use, so the switch to the invite tab happens once per
        // broadcast.
        if (preSelectInviteTab) {
            mSelection = "";
            onTabButtonSelected(true);

            preSelectInviteTab = false;
        }
        FirebaseAnalytics tracker = YabbManager.getTracker();
        if (tracker != null) {
            tracker.setCurrentScreen(getActivity(), "Contacts Screen", null);
        }
    }

    /**
     * Removes the pre-select receiver registered in onActivityCreated and releases the Google
     * client from auto-management.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        CommonActionBarActivity activity = (CommonActionBarActivity) getActivity();
        if (activity != null) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).unregisterReceiver(mPreSelectInviteTabReceiver);
        }
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            if (activity != null) {
                mGoogleApiClient.stopAutoManage(activity);
            }
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Unregisters the invite receiver. A connected Google client is also released from
     * auto-management and disconnected; onResume connects it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        CommonActionBarActivity activity = (CommonActionBarActivity) getActivity();
        if (activity != null) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).unregisterReceiver(mInviteContactReceiver);
        }
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            if (activity != null) {
                mGoogleApiClient.stopAutoManage(getActivity());
            }
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Connects Google, watches the Avatars and Friends URIs, and listens for "updated_blocklist"
     * until onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
        Activity activity = (CommonActionBarActivity) getActivity();
        if (activity != null) {
            activity.getContentResolver().registerContentObserver(ChatContract.Avatars.CONTENT_URI,
                    false, friendsAvatarObserver);
            activity.getContentResolver().registerContentObserver(ChatContract.Friends.CONTENT_URI,
                    false, friendsObserver);
            UiUtils.hideOnScreenKeyboard(activity, mEditSearch);
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).registerReceiver(mBlockListReceiver,
                    new IntentFilter("updated_blocklist"));
        }

    }

    public ButtonAwesome buttonInviteNoneYabb;

    /**
     * While the list moves, the adapter is flagged as scrolling and pending avatar loads are
     * cancelled. When the list goes idle, the flag clears and notifyDataSetChanged makes the
     * visible rows bind again.
     */
    public AbsListView.OnScrollListener mFriendListViewScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE) {
                mFriendsAdapter.scrolling = false;
                mFriendsAdapter.notifyDataSetChanged();
            } else {
                mFriendsAdapter.scrolling = true;
                AvatarsManager.getInstance(getContext()).cancelAllLoadAvatarOperation();
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i1, int i2) {

        }
    };

    /**
     * Same rule as the friends listener, applied to the invite adapter.
     */
    public AbsListView.OnScrollListener mInviteListViewScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE) {
                mInviteAdapter.scrolling = false;
                mInviteAdapter.notifyDataSetChanged();
            } else {
                mInviteAdapter.scrolling = true;
                AvatarsManager.getInstance(getContext()).cancelAllLoadAvatarOperation();
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i1, int i2) {

        }
    };

    /**
     * Opens a profile for the tapped friend, or in only-Yabb mode starts a chat with that friend's
     * phones. The header at position 0 is ignored.
     */
    public AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int indexedPos = position - 1;
            if (indexedPos < 0) {
                return;
            }
            Cursor cursor = mFriendsAdapter.getCursor();
            if (cursor.moveToPosition(indexedPos)) {
                CommonActionBarActivity activity = (CommonActionBarActivity) getActivity();
                long friendId = cursor.getLong(cursor.getColumnIndex("_id"));
                if (!mShowOnlyYabbContacts) {
                    // The cached map is keyed by "+" plus the userid column. For example, a userid
                    // of "15551234" looks up "+15551234", and a hit is passed along as the "user"
                    // extra.
                    Map<String, com.quametro.connect.WeLikeUser> cachedUsers = ContactsCacheManager.loadCacheInfo(activity, false);

                    String phone = cursor.getString(cursor.getColumnIndex("userid"));
                    Intent intent = new Intent(getActivity(), PersonActivity.class);
                    intent.putExtra("userID", phone);
                    if (cachedUsers.size() > 0 && cachedUsers.containsKey("+" + phone)) {
                        com.quametro.connect.WeLikeUser to_user = cachedUsers.get("+" + phone);
                        intent.putExtra("user", to_user);
                    }
                    startActivity(intent);
                } else if (activity != null) {
                    // The friend's phone numbers are read by the row _id. When the list is null,
                    // no chat is started.
                    List<String> phoneNumbers = ChatProviderManager.getFriendsPhones(activity.getContentResolver(), new long[]{friendId});
                    if (phoneNumbers != null) {
                        InteractorServiceHelper interactorServiceHelper = new InteractorServiceHelper(activity);
                        interactorServiceHelper.addchat(ApiUtils.packPhones(phoneNumbers));
                    }
                }
            }
        }

    };

    /**
     * Unlike mOnItemClickListener, this uses position without subtracting one for the header.
     * Index 0 hides the row by its phone column. Index 1 unblocks by userid when the provider
     * reports the user as blocked, and otherwise blocks by phone.
     */
    public SwipeMenuListView.OnMenuItemClickListener mOnMenuItemClickListener = new SwipeMenuListView.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
            CommonActionBarActivity activity = (CommonActionBarActivity) getActivity();
            Cursor cursor = mFriendsAdapter.getCursor();

            if (cursor.moveToPosition(position)) {
                String phone = cursor.getString(cursor.getColumnIndex("phone"));
                String userId = cursor.getString(cursor.getColumnIndex("userid"));

                switch (index) {
                    case 0:
                        // hide
                        hideUser(phone);
                        break;
                    case 1:
                        // block/unblock

                        if (activity != null) {
                            if (ChatProviderManager.isUserBlocked(activity.getContentResolver(), userId)) {
                                unBlockUser(userId);
                            } else {
                                blockUser(phone);
                            }
                        }
                        break;
                }
            }
            return false;
        }
    };

    /**
     * Every edit updates both lists at once, whichever tab is showing. afterTextChanged shows the
     * clear button only while the text is non-empty.
     */
    public TextWatcher mSearchTextChangedListener = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mSearchText = s;
            // The adapter must hold the new text before the loader restarts, because createLoader
            // builds its query from the adapter's state.
            mFriendsAdapter.setSearchText(mSearchText);
            LoaderManager.getInstance(ContactsFragment.this).restartLoader(0, null, ContactsFragment.this);
            setInviteData();
        }

        @Override
        public void afterTextChanged(Editable s) {
            mButtonClear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
        }

    };

    /**
     * The private constructor leaves instantiation to this class, which creates one for
     * mFriendsAdapter.
     */
    public static class ItemFactory implements ContactListItemFactory {

        private ItemFactory() {
        }

        @Override
        public ContactListItem newItem(Context context) {
            return new SimpleContactListItem(context);
        }
    }

    /**
     * Registered on the Avatars URI in onStart and removed in onStop. It overrides only
     * deliverSelfNotifications.
     */
    public ContentObserver friendsAvatarObserver = new ContentObserver(handler) {

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

    };

    /**
     * Any change under the Friends URI restarts loader 0. The one-argument onChange forwards to
     * the two-argument form.
     */
    public ContentObserver friendsObserver = new ContentObserver(handler) {
        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            reloadContacts();
        }
    };

    /**
     * The contact's emails come first and its phones after, so an index below emailsCount is an
     * email. For example, 2 emails and 1 phone give [e0,e1,p0], and picking index 2 sends an SMS.
     * A single entry is used directly, no entries do nothing, and a missing "contact_id" (-1) is
     * ignored.
     */
    public BroadcastReceiver mInviteContactReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }
            long contactId = intent.getLongExtra("contact_id", -1);
            if (contactId >= 0) {
                List<String> emails = getContactsEmails(contactId);
                List<String> phones = getContactsPhones(contactId);
                final int emailsCount = emails.size();
                final int phonesCount = phones.size();
                final int sum = emailsCount + phonesCount;
                final CharSequence items[] = new CharSequence[sum];
                int index = 0;

                for (String email : emails) {
                    items[index++] = email;
                }

                for (String phone : phones) {
                    items[index++] = phone;
                }

                if (sum > 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setIcon(R.drawable.ic_logo);
                    builder.setTitle(R.string.string_invite_to_yabb);
                    builder.setItems(items, (dialog, which) -> {
                        try {
                            dialog.dismiss();
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }

                        int selectedIndex = which;
                        if (selectedIndex < emailsCount) {
                            inviteByEmail(items[which].toString());
                        } else {
                            inviteBySms(items[which].toString());
                        }
                    });
                    builder.show();
                } else if (emailsCount > 0) {
                    inviteByEmail(items[0].toString());
                } else if (phonesCount > 0) {
                    inviteBySms(items[0].toString());
                }

            }
        }
    };

    /**
     * Records the request in preSelectInviteTab, switches to the invite tab now, and selects
     * action-bar navigation item 2. Any exception from these steps is printed and ignored.
     */
    public BroadcastReceiver mPreSelectInviteTabReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }
            preSelectInviteTab = true;
            mSelection = "";
            try {
                onTabButtonSelected(true);
                CommonActionBarActivity activity = (CommonActionBarActivity) getActivity();
                if (activity != null) {
                    androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.setSelectedNavigationItem(2);
                    }
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    };


    /**
     * Ends the progress started by blockUser or unBlockUser, then reloads the friends list.
     */
    public BroadcastReceiver mBlockListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismissProgress();
            reloadContacts();
        }
    };

    /**
     * Reads only the first phone row, so the result holds at most one number. It returns an empty
     * list when the fragment has no activity or the query returns null; try-with-resources closes
     * the cursor.
     */
    public final List<String> getContactsPhones(long contactId) {
        List<String> phones = new ArrayList<>();
        CommonActionBarActivity activity = (CommonActionBarActivity) getActivity();
        if (activity == null) {
            return phones;
        }

        try (Cursor cursor = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{String.valueOf(contactId)},
                null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String phone = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DATA));
                    phones.add(phone);
                }
            }
        }
        return phones;
    }

    /**
     * Collects every email row for the contact, sorted ascending by address. It returns an empty
     * list when there is no activity or no cursor.
     */
    public final List<String> getContactsEmails(long contactId) {
        List<String> emails = new ArrayList<>();
        CommonActionBarActivity activity = (CommonActionBarActivity) getActivity();
        if (activity == null) {
            return emails;
        }

        try (Cursor cursor = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
                new String[]{String.valueOf(contactId)},
                ContactsContract.CommonDataKinds.Email.DATA + " ASC")) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    emails.add(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA)));
                }
            }
        }
        return emails;
    }


    /**
     * Refreshes the request badge, then shows the chosen list. The invite path reloads the address
     * book on a thread before filling the list and restarting the loader. The friends path either
     * shows the empty-state layout or narrows the cursor to rows whose userid is not null.
     */
    public void onTabButtonSelected(boolean isInviteTap_) {
        if (getActivity() == null) {
            return;
        }

        onChangeRequestStatus();

        final String previousSelection = mSelection;
        isInviteTab = isInviteTap_;

        if (isInviteTap_) {
            mInviteListView.setVisibility(View.VISIBLE);
            mFriendListView.setVisibility(View.GONE);
            layoutNoContact.setVisibility(View.GONE);
            new Thread(() -> {
                mContactList = ContactManager.getContactBookInfoWithoutFriends(getContext());
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        try {
                            if (mContactList != null) {
                                setInviteData();
                                mInviteListView.setFastScrollEnabled(true, true);
                            }
                            mInviteListView.updateScrollIndex(mInviteAdapter);

                            reloadContacts();
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    });
                }
            }).start();
        } else {
            // With no friends, only the empty-state layout is shown and the selection is left
            // unchanged. The visibility then comes from the next onLoadFinished.
            if (has_no_friends) {
                mInviteListView.setVisibility(View.GONE);
                layoutNoContact.setVisibility(View.VISIBLE);
                reloadContacts();
            } else {
                mInviteListView.setVisibility(View.GONE);
                mFriendListView.setVisibility(View.VISIBLE);
                mFriendListView.setFastScrollEnabled(true, true);

                mSelection = "userid IS NOT NULL";

                // The adapter's selection is updated only when the previous one differs. For
                // example, "" or null leads to setSelection, while an unchanged "userid IS NOT
                // NULL" skips it.
                if ((previousSelection != null && !previousSelection.equals("userid IS NOT NULL"))
                        || !mSelection.equals(previousSelection)) {
                    mFriendsAdapter.setSelection(mSelection);
                }

                mFriendListView.updateScrollIndex(mFriendsAdapter);
                reloadContacts();
            }
        }
    }

    /**
     * Must be called before onActivityCreated to affect whether the pre-select receiver is
     * registered. onCreateOptionsMenu and the click handlers also read it.
     */
    public void setShowOnlyYabb(boolean showOnlyYabbContacts) {
        mShowOnlyYabbContacts = showOnlyYabbContacts;
    }


    /**
     * Only hides the spinner; no retry is made.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Shows the spinner and imports at once when the cached profile is valid. With no token or an
     * expired one, it logs in instead, and the callback's onSuccess calls this method again.
     * Otherwise it fetches id, name and email from the Graph "me" endpoint and imports once the
     * profile is valid.
     */
    public final void onFacebook() {

        mProgressBar.setVisibility(View.VISIBLE);
        if (mFacebookProfile != null && mFacebookProfile.isValid()) {
            socialImportByFacebook();
            return;
        }
        // Replaces any invalid cached profile before a new one is built from the response.
        mFacebookProfile = new FacebookProfile();

        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null || accessToken.isExpired()) {
            facebookLogin();
            return;
        }

        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                (me, response) -> {
                    // The response arrives asynchronously, so it is dropped when the fragment is
                    // no longer attached.
                    if (!isAdded() || isDetached()) {
                        return;
                    }
                    if (me == null) {
                        Toast.makeText(getActivity(), String.format(getString(R.string.string_failed_logged_to__), getString(R.string.string_facebook)), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String email = "";
                    mFacebookProfile = new FacebookProfile();
                    mFacebookProfile.setmToken(accessToken.getToken());
                    try {

                        if (me.has("id")) {
                            mFacebookProfile.setId(me.getString("id"));
                        }
                        if (me.has("name")) {
                            mFacebookProfile.setFirstName(me.getString("name"));
                        }
                        // A JSONException leaves the fields read so far. If the id was never set,
                        // the profile is invalid and only the spinner is hidden.
                        if (me.has("email")) {
                            email = me.getString("email");
                        }

                    } catch (JSONException ignored) {

                    }
                    if (mFacebookProfile.isValid()) {
                        socialImportByFacebook();
                        if (StringUtils.isNotEmpty(email)) {
                            SettingManager.getInstance(getContext()).setFacebookEmail(email);
                        }
                    } else {
                        mProgressBar.setVisibility(View.GONE);

                    }
                }
        );
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id, name, email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Shows the spinner and starts Google sign-in with request 1003. onActivityResult passes that
     * result to handleSignInResult.
     */
    public final void onGoogle() {
        if (mGoogleApiClient != null) {
            mProgressBar.setVisibility(View.VISIBLE);
            if (!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
            }
            Intent signInIntent = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            startActivityForResult(signInIntent, 1003);
        }
    }

    /**
     * Loads the stored user when it is not registered. Without a phone, it opens phone
     * registration marked "fromSetting" and attach. With one, it opens friend search as request
     * 1001, whose OK result reloads the friends list.
     */
    public final void onPhone() {
        User user = User.get();
        if (!user.isRegistered()) {
            UserManager.load(getActivity(), user);
        }
        if (user.getMyPhone() == null || user.getMyPhone().isEmpty()) {
            Intent registerIntent = new Intent(getActivity(), AuthenticatorActivity.class);
            registerIntent.putExtra("type", "fromSetting");
            registerIntent.putExtra("attach", true);
            startActivity(registerIntent);
        } else {
            Intent searchIntent = new Intent(getActivity(), AddFriendBySearchActivity.class);
            startActivityForResult(searchIntent, 1001);
        }
    }

    /**
     * Same flow as onPhone, but it checks the email and opens email registration instead.
     */
    public final void onEmail() {
        User user = User.get();
        if (!user.isRegistered()) {
            UserManager.load(getActivity(), user);
        }
        if (user.getEmail() == null || user.getEmail().isEmpty()) {
            Intent registerIntent = new Intent(getActivity(), AuthenticatorEmailActivity.class);
            registerIntent.putExtra("type", "fromSetting");
            registerIntent.putExtra("attach", true);
            startActivity(registerIntent);
        } else {
            Intent searchIntent = new Intent(getActivity(), AddFriendBySearchActivity.class);
            startActivityForResult(searchIntent, 1001);
        }
    }

    /**
     * Only RESULT_OK is routed by request code; any other result hides the spinner. Unlisted OK
     * codes go to super and then callbackManager, which is how the Facebook login result arrives.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1002) {
                data.getExtras().getString("authtoken");
            } else if (requestCode == 1003) {
                com.google.android.gms.auth.api.signin.GoogleSignInResult result = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleSignInResult(result);
            } else if (requestCode == 1001) {
                LoaderManager.getInstance(ContactsFragment.this).restartLoader(0, null, ContactsFragment.this);
            } else if (requestCode == 1000) {
                try {
                    Intent intent = new Intent(getActivity(), MultiChatActivity.class);
                    intent.putExtras(data);
                    startActivity(intent);
                } catch (Exception ignored) {

                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * On success it stores the account and starts GoogleTokenTask to fetch a token and import. On
     * failure it hides the spinner and shows a long toast.
     */
    public final void handleSignInResult(com.google.android.gms.auth.api.signin.GoogleSignInResult result) {
        if (result.isSuccess()) {
            mGoogleAccount = result.getSignInAccount();
            new GoogleTokenTask(ContactsFragment.this).execute();
        } else {
            mProgressBar.setVisibility(View.GONE);
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.string_google_signin_failed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The receiver is registered before the import starts, so the "com.quametro.IMPORT" result is
     * heard. This is the same receiver the Google path registers.
     */
    public final void socialImportByFacebook() {
        CommonActionBarActivity activity = (CommonActionBarActivity) getActivity();
        if (activity == null) {
            return;
        }
        if (mFacebookProfile != null && mFacebookProfile.isValid()) {

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.quametro.IMPORT");
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).registerReceiver(interactionResultReceiver, filter);
            mServiceHelper.importByFacebook(mFacebookProfile.getId(), mFacebookProfile.getmToken());
        }
    }

    /**
     * Ends an import started by either social path: it hides the spinner, unregisters the
     * receiver, and toasts any "error" string found in the result.
     */
    public final void handleRegisterResult(Bundle result) {
        mProgressBar.setVisibility(View.GONE);
        CommonActionBarActivity activity = (CommonActionBarActivity) getActivity();
        if (activity != null) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).unregisterReceiver(interactionResultReceiver);
            String error = null;
            if (result != null) {
                error = result.getString("error");
                if (error != null) {
                    Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Acts only on the "com.quametro.IMPORT" action, and only while the fragment is added.
     */
    public BroadcastReceiver interactionResultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }
            String action = intent.getAction();

            if ("com.quametro.IMPORT".equals(action)) {
                Bundle result = intent.getExtras();
                handleRegisterResult(result);
            }
        }

    };


    /**
     * Each time the menu is built, a tab is applied again, and that reloads the lists. In
     * only-Yabb mode the friends tab is forced, the keyboard is hidden, and focus moves to the
     * friends list.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (mShowOnlyYabbContacts) {
            onTabButtonSelected(false);

            Activity activity = (CommonActionBarActivity) getActivity();
            if (activity != null) {
                InputMethodManager inputManager = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null)
                    inputManager.hideSoftInputFromWindow(mEditSearch.getWindowToken(), 0);
            }

            mFriendListView.requestFocus();
        } else {
            onTabButtonSelected(isInviteTab);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Disables the button for the tab already showing: filterAllButton on the invite tab,
     * filterYabbButton on the friends tab.
     */
    public void setMenuButtonIconState() {
        if (filterAllButton == null) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        if (isInviteTab) {
            filterAllButton.setEnabled(false);
            filterYabbButton.setEnabled(true);
        } else {
            filterAllButton.setEnabled(true);
            filterYabbButton.setEnabled(false);

        }
    }

    /**
     * Builds a mailto URI with an encoded subject and body, then lets the user pick an email app.
     * A toast reports when no activity can handle it.
     */
    public final void inviteByEmail(String email) {

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email + "?subject=" + Uri.encode(getString(R.string.string_invitation_yabb)) + "&body=" + Uri.encode(getString(R.string.string_ivite_email_long))));
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.string_choose_email_client)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.string_fail_invitation, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps only "+" and digits. For example, "(555) 123-4567" becomes "5551234567". The number
     * goes both into the "address" extra and into an encoded smsto URI with the invite text.
     */
    public final void inviteBySms(String phone) {
        phone = phone.replaceAll("[^+0-9]", "");
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.putExtra("address", phone);
        smsIntent.putExtra("sms_body", getResources().getString(R.string.string_using_yabb_messenger));
        smsIntent.setData(Uri.parse("smsto:" + Uri.encode(phone)));
        try {
            startActivity(smsIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), getString(R.string.string_fail_invitation), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Does nothing while the fragment is not added. Otherwise it restarts loader 0, and
     * onCreateLoader rebuilds the query from the adapter's current state.
     */
    public void reloadContacts() {
        if (!isAdded())
            return;

        LoaderManager.getInstance(ContactsFragment.this).restartLoader(0, null, ContactsFragment.this);
    }

    /**
     * Runs the invite button's click handler. In only-Yabb mode that handler also finishes the
     * host activity.
     */
    public void showInviteContacts() {
        if (!isAdded())
            return;

        if (buttonInviteNoneYabb != null) {
            buttonInviteNoneYabb.callOnClick();
        }
    }

    /**
     * Runs filterYabbButton's click handler. It does nothing before the fragment is added or while
     * filterAllButton is null.
     */
    public void showYabbContacts() {
        if (!isAdded())
            return;

        if (filterAllButton != null) {
            filterYabbButton.callOnClick();
        }
    }


    /**
     * Reloads the address book only while the invite tab is showing, using the same
     * thread-then-UI-thread pattern as onTabButtonSelected.
     */
    public void reloadInviteContacts() {
        if (!isInviteTab) {
            return;
        }
        new Thread(() -> {
            mContactList = ContactManager.getContactBookInfoWithoutFriends(getContext());
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    try {
                        if (mContactList != null) {
                            setInviteData();
                            mInviteListView.setFastScrollEnabled(true, true);
                        }
                        mInviteListView.updateScrollIndex(mInviteAdapter);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                });
            }
        }).start();
    }


    /**
     * Builds a new list for the adapter. With a search, it keeps contacts whose name contains the
     * text ignoring case; for example, "an" matches "Daniel" and "ANNA". Contacts with a null name
     * are skipped through the caught exception. A null mContactList gives the adapter an empty
     * list.
     */
    public final synchronized void setInviteData() {
        ArrayList<SyncableContact> contacts = new ArrayList<>();

        if (mContactList != null) {
            if (!mSearchText.equals("")) {
                for (SyncableContact contact : mContactList) {
                    try {
                        if (contact.name.toLowerCase().contains(mSearchText.toString().toLowerCase())) {
                            contacts.add(contact);
                        }
                    } catch (NullPointerException ignored) {
                        ignored.printStackTrace();
                    }
                }
            } else {
                contacts.addAll(mContactList);
            }
        }
        if (mInviteAdapter != null) {
            mInviteAdapter.setData(contacts);
        }
    }

    /**
     * Hides the requests row when the cache has no pending requests. Otherwise it shows the row
     * and puts the count in the badge; for example, 3 requests show "3".
     */
    public void onChangeRequestStatus() {
        Map<String, FriendInfo> requestsInfo = ContactsCacheManager.loadRequestsInfo(getActivity(), false);
        if (requestsInfo == null || requestsInfo.size() == 0) {
            layoutRequestsFriends.setVisibility(View.GONE);
            return;
        }
        layoutRequestsFriends.setVisibility(View.VISIBLE);
        mBadgeView.setText(String.format(Locale.getDefault(), "%d", requestsInfo.size()));
        mBadgeView.setPadding(15, 0, 15, 0);
    }
}
