/*
 * Lets a user who is registering import friends from Google or Facebook, or open the phone and
 * email attach screens. The Google path runs onGoogle, then the sign-in intent (request 1003),
 * then onActivityResult and handleSignInResult, then GoogleImportTask, which fetches an OAuth
 * token off the main thread and then starts the import. Request 1002 reruns that task after the
 * user grants consent. The Facebook path runs onFacebook, which reuses a valid profile, reads one
 * through a Graph "me" request, or logs in first and comes back through the LoginManager callback.
 * Both paths register interactionResultReceiver just before asking mServiceHelper to import, and
 * handleRegisterResult unregisters it, closes the progress and reports the outcome.
 */
package com.quametro.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.joanzapata.iconify.widget.IconTextView;
import com.quametro.R;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.authenticator.AuthenticatorActivity;
import com.quametro.authenticator.AuthenticatorEmailActivity;
import com.quametro.manager.SettingManager;
import com.quametro.manager.YabbManager;
import com.quametro.services.InteractorServiceHelper;
import com.quametro.util.StringUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;

/**
 * Friend-import screen shown during registration. Google and Facebook imports both report through
 * the same "com.quametro.IMPORT" broadcast. mRequestSocialType records which import is in flight (2000
 * Google, 2001 Facebook) so the result dialog can name the source.
 */
public class AddFriendsWithRegistrationActivity extends CommonActionBarActivity implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Holds the activity only through a WeakReference, so a task that outlives the screen does not
     * keep it alive. Both the background and main-thread phases stop early when the activity is
     * gone or finishing.
     */
    public static class GoogleImportTask extends AsyncTask<Void, Void, String> {
        public WeakReference<AddFriendsWithRegistrationActivity> activityReference;

        public GoogleImportTask(AddFriendsWithRegistrationActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        public String doInBackground(Void... voids) {
            // A null result is the failure signal that onPostExecute checks, whether it comes from
            // the early return or from either catch.
            String token = null;

            AddFriendsWithRegistrationActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return token;

            Context context = activity.getApplicationContext();
            // Precondition: mGoogleAccount was set by handleSignInResult before any run. The 1002
            // retry in onActivityResult reuses that same account.
            String accountName = activity.mGoogleAccount.getEmail();
            try {
                // If either catch below runs, token stays null, and onPostExecute starts no import.
                token = com.google.android.gms.auth.GoogleAuthUtil.getToken(context, accountName, "oauth2:https://www.googleapis.com/auth/plus.login profile");
            } catch (com.google.android.gms.auth.UserRecoverableAuthException recoverableException) {
                // The user has to grant access first.
                Intent recover = recoverableException.getIntent();
                // The consent screen reports back to onActivityResult with request code 1002,
                // which reruns this task on RESULT_OK. This run still returns null, so
                // onPostExecute first closes the progress and shows the sign-in-failed toast.
                activity.startActivityForResult(recover, 1002);
            } catch (IOException | com.google.android.gms.auth.GoogleAuthException fatalException) {
                // token stays null
            }
            return token;
        }

        @Override
        public void onPostExecute(String token) {
            AddFriendsWithRegistrationActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;
            // No import starts on this path, so no broadcast will arrive to close the progress,
            // and it is closed here instead.
            if (token == null) {
                activity.dismissProgress();
                Toast.makeText(activity, activity.getString(R.string.string_google_signin_failed), Toast.LENGTH_LONG).show();
                return;
            }

            // Google import
            activity.mRequestSocialType = 2000;
            String googleId = activity.mGoogleAccount.getId();
            // The receiver is registered just before the import starts, so the result broadcast
            // reaches handleRegisterResult, which unregisters it again.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.quametro.IMPORT");
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).registerReceiver(activity.interactionResultReceiver, filter);
            activity.mServiceHelper.importByGoogle(googleId, token);
        }
    }

    /**
     * Carries the Facebook user id and access token that importByFacebook needs. onFacebook fills
     * it from the current access token and the Graph "me" response.
     */
    public class FacebookProfile {
        public String mId, mToken;

        public FacebookProfile() {
        }

        public void setmToken(String token) {
            this.mToken = token;
        }

        public void setId(String id) {
            this.mId = id;
        }

        /**
         * Both values need non-blank content. For example, id "123" with token "  " is invalid, so
         * onFacebook builds a fresh profile instead of importing.
         */
        public boolean isValid() {
            return !((mId == null || mId.trim().equals("")) || (mToken == null || mToken.trim().equals("")));
        }

        public String getId() {
            return mId;
        }

        public String getmToken() {
            return mToken;
        }

        public void setFirstName(String firstName) {
        }
    }

    public Button mButtonAddEmailFriend, mButtonPhone;
    public IconTextView mIconTextPhone, mIconTextEmail;
    public GoogleSignInAccount mGoogleAccount;
    public FacebookProfile mFacebookProfile;

    public InteractorServiceHelper mServiceHelper;
    /**
     * Stays 0 until the first import starts and then keeps its last value between imports.
     */
    public int mRequestSocialType;
    /**
     * Read once in onCreate and used only by onEmail. Unlike the button visibility, it is not
     * refreshed in onResume.
     */
    public int mUserLoginType;

    public TextView sep2;
    public TextView sep4;

    /*
     * Google
     * */
    public GoogleApiClient mGoogleApiClient;

    /**
     * Closes the progress and unregisters the receiver before anything else, even for a null
     * bundle, so each import result ends its own wait. With errorcode 1, the "error" string
     * carries the matched-friend count.
     */
    public final void handleRegisterResult(Bundle bundle) {
        dismissProgress();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(interactionResultReceiver);

        if (bundle == null) return;

        int errorCode = bundle.getInt("errorcode");
        String errMsg = bundle.getString("error");
        if (errorCode == 1) {
            try {
                // Example: "0" after a Google import gives the none-of-your-Google-friends text.
                // "5" is shown as the message itself. "abc" throws NumberFormatException and goes
                // to the toast in the catch.
                int matchFriends = Integer.parseInt(errMsg);
                String message = "";
                if (matchFriends == 0) {
                    switch (mRequestSocialType) {
                        case 2001: // Facebook
                            message = getString(R.string.string_none_of_your_facebook_friends_currently_use_yabb);
                            break;
                        case 2000: // Google
                            message = getString(R.string.string_none_of_your_google_friends_currently_use_yabb);
                            break;
                    }
                } else {
                    message = errMsg;
                }

                // Share opens the Facebook share dialog through postToFacebook, and "Not now" only
                // closes the dialog.
                AlertDialog alert = new AlertDialog.Builder(this).create();
                alert.setTitle(R.string.app_name);
                alert.setMessage(message);

                alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.string_share), (dialog, which) -> {
                    try {
                        dialog.dismiss();
                    } catch (RuntimeException re) {
                        re.printStackTrace();
                    }
                    postToFacebook(getString(R.string.string_downloaded_yabb_install));
                });
                alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.string_not_now), (dialog, which) -> {
                    try {
                        dialog.dismiss();
                    } catch (RuntimeException re) {
                        re.printStackTrace();
                    }
                });
                alert.show();
            } catch (NumberFormatException ne) {
                ne.printStackTrace();
                Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
            }
        } else {
            // Any other errorcode, including a missing key, which getInt reads as 0, shows the
            // "error" text as a toast.
            Toast.makeText(this, bundle.getString("error"), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Registered through LocalBroadcastManager only while an import is pending. onReceive checks
     * the action again before handling the extras.
     */
    public BroadcastReceiver interactionResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quametro.IMPORT".equals(action)) {
                handleRegisterResult(intent.getExtras());
            }
        }
    };

    /**
     * On success the account is stored for GoogleImportTask to read on its background thread. Progress
     * stays up until the import result arrives.
     */
    public final void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            // Signed in successfully, fetch a token in the background.
            mGoogleAccount = result.getSignInAccount();

            // A new task is built on each call because an AsyncTask instance can only be executed
            // once.
            GoogleImportTask task = new GoogleImportTask(this);
            task.execute();
        } else {
            // Sign-in failed.
            dismissProgress();
            Toast.makeText(this, getResources().getString(R.string.string_google_signin_failed), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A Google result other than RESULT_OK shows the failure toast and ends the progress.
        // Other results are passed to callbackManager whatever their result code.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1002) {
                // consent was granted, so the token is fetched again and the import restarts
                showProgress(false);
                new GoogleImportTask(this).execute();
            } else if (requestCode == 1003) {
                com.google.android.gms.auth.api.signin.GoogleSignInResult result = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleSignInResult(result);
            } else {
                // Request codes other than 1002 and 1003 also reach the superclass before the
                // Facebook callback manager.
                super.onActivityResult(requestCode, resultCode, data);

                //callback for facebook
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 1002 || requestCode == 1003) {
            Toast.makeText(this, R.string.string_request_was_failed, Toast.LENGTH_LONG).show();
            dismissProgress();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            //callback for facebook
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reached when the auto-managed Google client cannot connect. It only closes the progress,
     * with no message.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        dismissProgress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_myfriends_inregistration);

        // The shared user is reloaded through UserManager when not yet registered, before its
        // login type, email and phone are read below.
        User user = User.get();
        if (!user.isRegistered()) {
            UserManager.load(this, user);
        }
        mUserLoginType = user.getLoginType();
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_custom);
            View view = actionBar.getCustomView();
            TextView titleTxt = (TextView) view.findViewById(R.id.txtTitle);
            titleTxt.setText(getString(R.string.string_title_add_myfriends).toUpperCase());
        }

        Button mButtonGoogle = (Button) findViewById(R.id.button_add_my_friends_google);
        mButtonGoogle.setOnClickListener(view -> onGoogle());
        Button mButtonFacebook = (Button) findViewById(R.id.button_add_my_friends_facebook);
        mButtonFacebook.setOnClickListener(view -> onFacebook());

        mIconTextEmail = (IconTextView) findViewById(R.id.icon_email);
        mButtonAddEmailFriend = (Button) findViewById(R.id.button_add_my_friends_email);
        mButtonAddEmailFriend.setOnClickListener(view -> onEmail());

        mIconTextPhone = (IconTextView) findViewById(R.id.icon_phone);
        mButtonPhone = (Button) findViewById(R.id.button_add_my_friends_phone);
        mButtonPhone.setOnClickListener(view -> onPhone());

        sep2 = (TextView) findViewById(R.id.sep2);
        sep4 = (TextView) findViewById(R.id.sep4);

        // The email row is hidden for login type 14 or an existing email, and the phone row for
        // type 11 or an existing phone. onResume repeats these checks each time the screen
        // returns.
        if (user.getLoginType() == 14 || (user.getEmail() != null && !user.getEmail().isEmpty())) {
            mButtonAddEmailFriend.setVisibility(View.GONE);
            mIconTextEmail.setVisibility(View.GONE);
            sep4.setVisibility(View.GONE);
        }
        if (user.getLoginType() == 11 || (user.getMyPhone() != null && !user.getMyPhone().isEmpty())) {
            mButtonPhone.setVisibility(View.GONE);
            mIconTextPhone.setVisibility(View.GONE);
            sep2.setVisibility(View.GONE);
        }

        // Both import paths call mServiceHelper, so it has to exist before any button can start an
        // import.
        mServiceHelper = new InteractorServiceHelper(this);

        /*
         * Google Begin
         * */
        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Build the Google API client with the Sign-In API and these options.
        try {
            // If building the client throws, mGoogleApiClient stays null. onGoogle then does
            // nothing, and the lifecycle methods skip the client.
            GoogleApiClient.Builder apiBuilder = new GoogleApiClient.Builder(this);
            // enableAutoManage ties the client's connection to this activity's lifecycle and sends
            // connection failures to onConnectionFailed.
            apiBuilder.enableAutoManage(this, this /* OnConnectionFailedListener */);
            apiBuilder.addApi(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API, gso);
            apiBuilder.addApi(com.google.android.gms.plus.Plus.API);
            mGoogleApiClient = apiBuilder.build();
        } catch (RuntimeException re) {
            re.printStackTrace();
        }
        /*
         * Google End
         * */

        /*
         * Facebook Begin
         * */
        initFacebook();
        /*
         * Facebook End
         * */
    }

    /**
     * Share outcomes only show a toast. A login cancel or error closes the progress that
     * onFacebook opened. A login success calls onFacebook again, which now finds a current token
     * and takes the Graph request path.
     */
    public final void initFacebook() {
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onCancel() {
                Toast.makeText(AddFriendsWithRegistrationActivity.this, getString(R.string.string_cancelled), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException e) {
                Toast.makeText(AddFriendsWithRegistrationActivity.this, getString(R.string.string_failed_post), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(Sharer.Result result) {
                Toast.makeText(AddFriendsWithRegistrationActivity.this, getString(R.string.string_succ_posted_to_facebook), Toast.LENGTH_SHORT).show();
            }


        });

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onCancel() {
                dismissProgress();
                Toast.makeText(AddFriendsWithRegistrationActivity.this, getString(R.string.string_cancelled), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException error) {
                dismissProgress();
                Toast.makeText(AddFriendsWithRegistrationActivity.this, String.format(getString(R.string.string_failed_logged_to__), getString(R.string.string_facebook)), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(LoginResult loginResult) {
                // Signed in now: onFacebook fills the profile from the token, then imports.
                onFacebook();
                Toast.makeText(AddFriendsWithRegistrationActivity.this, String.format(getString(R.string.string_succ_logged_to__), getString(R.string.string_facebook)), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The single "Next" item uses id 1, which onOptionsItemSelected maps to RESULT_OK and finish.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE, R.string.string_next);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onDestroy() {
        // Unregistering here covers an import still pending when the screen is destroyed.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(interactionResultReceiver);
        super.onDestroy();
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.stopAutoManage(this);
                mGoogleApiClient.disconnect();
            }
        }
    }

    /**
     * For login type 14 the tap does nothing. Otherwise it opens the email attach screen with the
     * same "type" and "attach" extras that onPhone passes.
     */
    public final void onEmail() {
        if (mUserLoginType == 14) {

        } else {
            Intent intent = new Intent(this, AuthenticatorEmailActivity.class);
            intent.putExtra("type", "fromSetting");
            intent.putExtra("attach", true);
            startActivity(intent);
        }
    }

    /**
     * Shows the progress first, then takes one of three routes. A still-valid profile imports at
     * once. A missing or expired token starts facebookLogin, whose success callback calls back
     * here. Otherwise a Graph "me" request fetches the profile, and the import starts once id and
     * token are both present.
     */
    public final void onFacebook() {
        showProgress(false);
        if (mFacebookProfile == null || !mFacebookProfile.isValid()) {
            mFacebookProfile = new FacebookProfile();

            final AccessToken currentToken = AccessToken.getCurrentAccessToken();
            if (currentToken == null || currentToken.isExpired()) {
                facebookLogin();
            } else {
                GraphRequest request = GraphRequest.newMeRequest(currentToken, (object, response) -> {
                    // The Graph callback runs later, so it returns without touching the UI if the
                    // screen has closed meanwhile.
                    if (isFinishing() || isDestroyed()) return;

                    if (object == null) {
                        dismissProgress();
                        Toast.makeText(this, String.format(getString(R.string.string_failed_logged_to__), getString(R.string.string_facebook)), Toast.LENGTH_SHORT).show();
                    } else {
                        mFacebookProfile = new FacebookProfile();
                        // The token comes from the current access token, not from the Graph
                        // response, and the id comes from the response.
                        mFacebookProfile.setmToken(currentToken.getToken());

                        String facebookEmail = "";
                        try {
                            if (object.has("id")) {
                                mFacebookProfile.setId(object.getString("id"));
                            }
                            if (object.has("name")) {
                                mFacebookProfile.setFirstName(object.getString("name"));
                            }
                            if (object.has("email")) {
                                facebookEmail = object.getString("email");
                            }
                        } catch (JSONException e) {
                            // keep what was read so far
                        }
                        // Example: a response without "id" leaves mId null, so isValid fails and
                        // only the progress is closed, with no toast.
                        if (mFacebookProfile.isValid()) {
                            socialImportByFacebook();
                            // The email is saved only after the import has started, and only when
                            // it is non-empty.
                            if (StringUtils.isNotEmpty(facebookEmail))
                                SettingManager.getInstance(getBaseContext()).setFacebookEmail(facebookEmail);
                        } else {
                            dismissProgress();
                        }
                    }
                });
                Bundle parameters = new Bundle();
                // Asks the Graph API for exactly the id, name and email fields that the callback
                // reads.
                parameters.putString("fields", "id, name, email");
                request.setParameters(parameters);
                request.executeAsync();
            }
        } else {
            socialImportByFacebook();
        }
    }

    /**
     * Does nothing if the Google client could not be built. The sign-in result returns to
     * onActivityResult under request code 1003.
     */
    public final void onGoogle() {
        if (mGoogleApiClient != null) {
            showProgress(false);
            if (!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
            }
            Intent signInIntent = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            startActivityForResult(signInIntent, 1003);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                hideSoftKeyboard();
                finish();
                break;

            // Item 1 is the "Next" entry, which reports RESULT_OK to the caller before closing.
            case 1:
                setResult(RESULT_OK);
                hideSoftKeyboard();
                finish();
                break;
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // no call to the superclass signifies we don't let them leave
    }

    public final void onPhone() {
        Intent intent = new Intent(this, AuthenticatorActivity.class);
        intent.putExtra("type", "fromSetting");
        intent.putExtra("attach", true);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reconnects when the client is not connected, for example after onStop disconnected it.
        if (mGoogleApiClient != null) {
            if (!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
            }
        }

        User user = User.get();
        if (!user.isRegistered()) {
            UserManager.load(this, user);
        }
        // These checks guard against the views not being bound yet.
        if (mButtonAddEmailFriend != null) {
            if (user.getLoginType() == 14 || (user.getEmail() != null && !user.getEmail().isEmpty())) {
                mButtonAddEmailFriend.setVisibility(View.GONE);
                mIconTextEmail.setVisibility(View.GONE);
                sep4.setVisibility(View.GONE);
            }
        }
        if (mButtonPhone != null) {
            if (user.getLoginType() == 11 || (user.getMyPhone() != null && !user.getMyPhone().isEmpty())) {
                mButtonPhone.setVisibility(View.GONE);
                mIconTextPhone.setVisibility(View.GONE);
                sep2.setVisibility(View.GONE);
            }
        }
        FirebaseAnalytics firebaseAnalytics = YabbManager.getTracker();
        if (firebaseAnalytics != null) {
            firebaseAnalytics.setCurrentScreen(this, "Add My Friend (registration) Screen", null);
        }
    }


    @Override
    public void onStart() {
        // Connects before the superclass onStart, and onStop disconnects before the superclass
        // onStop.
        if (mGoogleApiClient != null) mGoogleApiClient.connect();
        super.onStart();
    }

    @Override
    public void onStop() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        }
        super.onStop();
    }

    /**
     * Shows the share dialog with a fixed link only when ShareDialog can show link content, and
     * otherwise does nothing. The outcome goes to the share callback registered in initFacebook.
     */
    public final void postToFacebook(String message) {
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse("https://www.share-app.example/install"))
                    .build();
            shareDialog.show(linkContent);
        }
    }

    public final void socialImportByFacebook() {
        // Skips the import when no valid profile exists, leaving the progress as it is.
        if (mFacebookProfile != null && mFacebookProfile.isValid()) {
            // Facebook import
            mRequestSocialType = 2001;
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.quametro.IMPORT");
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(interactionResultReceiver, filter);
            mServiceHelper.importByFacebook(mFacebookProfile.getId(), mFacebookProfile.getmToken());
        }
    }
}
