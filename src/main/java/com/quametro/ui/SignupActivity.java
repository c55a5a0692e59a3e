/*
 * Runs the sign-up screen, which offers five routes: phone, Facebook, Google, email and password.
 * Each button first checks the startup permissions; if they are missing, a dialog either goes
 * ahead anyway or asks for them. The phone, email and password routes open another activity. The
 * Facebook and Google routes first build a SocialProfile, then register a local receiver and send
 * the registration through the service helper. handleRegisterResult stores the server reply and
 * moves on to phone or email verification, while onActivityResult chains the request codes until
 * the add-friends screen returns and the main and profile screens start. mInProgress is shared by
 * all routes and stops a second flow from starting while one is running.
 */
package com.quametro.ui;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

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
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.quametro.MediaStorage;
import com.quametro.R;
import com.quametro.api.LocalAccountManager;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.api.YabbApi;
import com.quametro.authenticator.AuthenticatorActivity;
import com.quametro.authenticator.AuthenticatorEmailActivity;
import com.quametro.connect.Connect;
import com.quametro.connect.WeLikeUser;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.ChatMigrationManager;
import com.quametro.manager.CreditManager;
import com.quametro.manager.GiftManager;
import com.quametro.manager.SettingManager;
import com.quametro.manager.YabbManager;
import com.quametro.services.InteractorServiceHelper;
import com.quametro.util.PermissionUtils;
import com.quametro.util.PhoneNumberIsoUtils;
import com.quametro.util.StringUtils;
import com.quametro.util.UtilDisplay;

import cz.msebera.android.httpclient.Header;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnConnectionFailedListener because onCreate passes this activity to enableAutoManage
 * as the listener for Google client connection failures.
 */
public class SignupActivity extends CommonActionBarActivity implements
        GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Created in onCreate. The Google and Facebook routes register through it, and the result
     * comes back as a local broadcast to interactionResultReceiver.
     */
    public InteractorServiceHelper mServiceHelper;

    /**
     * Set from User.get() in onCreate. Each signup method writes its login type here and saves it,
     * and handleRegisterResult fills in the account fields from the server reply.
     */
    public User mUser;

    /**
     * Fetches a Google OAuth token off the main thread, then in onPostExecute loads the profile
     * and starts registration. It holds the activity through a WeakReference and checks that
     * reference at each step, so a finished activity is neither used nor kept alive.
     */
    public static class GoogleProfileTask extends AsyncTask<Void, Void, String> {

        public WeakReference<SignupActivity> activityReference;

        public GoogleProfileTask(SignupActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        public String doInBackground(Void... params) {
            SignupActivity activity = activityReference.get();
            // If the activity is gone, returning null makes onPostExecute stop early as well.
            if (activity == null || activity.isFinishing()) return null;
            String token = null;
            try {
                // getToken blocks, which is why it runs in doInBackground. The account email comes
                // from mGoogleAccount, which handleSignInResult sets before it executes this task.
                token = com.google.android.gms.auth.GoogleAuthUtil.getToken(activity,
                        activity.mGoogleAccount.getEmail(),
                        "oauth2:profile https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.me");
            } catch (com.google.android.gms.auth.UserRecoverableAuthException userRecoverableAuthException) {
                // The exception carries a consent intent, started under request code 9001. The
                // token stays null here, so onPostExecute ends the progress for this attempt.
                activity.startActivityForResult(userRecoverableAuthException.getIntent(), 9001);
            } catch (IOException | com.google.android.gms.auth.GoogleAuthException exception) {
            }

            // Null when either catch ran. Both null cases lead to the early exit in onPostExecute.
            return token;
        }

        @Override
        public void onPostExecute(final String token) {
            final SignupActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;
            // Any failure in the background step ends here. The flag is cleared so a new sign-up
            // attempt can start.
            if (token == null) {
                activity.mInProgress = false;
                activity.dismissProgress();
                return;
            }

            // A new client is built for each profile fetch. It sends the token as a Bearer header
            // and waits up to 60 × 1000 = 60000 ms.
            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("Content-Type", "application/json");
            client.addHeader("Authorization", String.format(Locale.getDefault(), "Bearer %s", token));
            client.setTimeout(60 * 1000);
            // Requests the signed-in user's own profile. Only onSuccess goes on to registration;
            // onFailure just ends the progress.
            client.get("https://www.googleapis.com/plus/v1/people/me", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String jsonEntity = new String(responseBody);
                    // Start empty so that a missing field leaves "" instead of null. This path
                    // does not call isValid, so empty values are sent to registration as they are.
                    String userId = "";
                    String name = "";
                    String photoUrl = "";
                    // Each field is read in its own try, so one missing key does not discard the
                    // others. The outer catch only fires on malformed JSON, and then all three
                    // values stay empty.
                    try {
                        JSONObject jsonObject = new JSONObject(jsonEntity);
                        try {
                            userId = jsonObject.getString("id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Stays false when "image" or "isDefault" is missing, so the photo URL is
                        // still attempted.
                        boolean isDefault = false;
                        try {
                            isDefault = jsonObject.getJSONObject("image").getBoolean("isDefault");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            if (!isDefault) {
                                photoUrl = jsonObject.getJSONObject("image").getString("url");
                                // Only the first "=s50" in the URL changes. For example,
                                // "...photo.jpg?sz=s50" becomes "...photo.jpg?sz=s600". A URL
                                // without "=s50" is kept unchanged.
                                photoUrl = photoUrl.replace("=s50", "=s600");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            name = jsonObject.getString("displayName");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // This profile is read again later: handleRegisterResult passes its name and
                    // photo to AuthenticatorActivity, and startProfileActivity passes them to
                    // ProfileActivity.
                    activity.mSocialProfile = new SignupActivity.SocialProfile();
                    activity.mSocialProfile.setId(userId);
                    activity.mSocialProfile.setFirstName(name);
                    activity.mSocialProfile.setPhotoUrl(photoUrl);
                    activity.mSocialProfile.setToken(token);

                    // The receiver is registered before the request is sent, so the result
                    // broadcast cannot arrive unheard. handleRegisterResult and onDestroy both
                    // unregister it.
                    IntentFilter localIntentFilter = YabbApi
                            .createRegisterEventIntentFilter();
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).registerReceiver(
                            activity.interactionResultReceiver,
                            localIntentFilter);
                    // When no ISO info is found, null is passed as the country code.
                    PhoneNumberIsoUtils.IsoInfo isoInfo = PhoneNumberIsoUtils.getIsoInfo(activity);
                    activity.mServiceHelper
                            .registerByGoogleId(userId,
                                    token,
                                    isoInfo != null ? isoInfo.icc : null);

                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] responseBody, Throwable error) {
                    // A failed profile request ends the flow without a message to the user.
                    activity.mInProgress = false;
                    activity.dismissProgress();
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize) { }
            });
        }
    }

    /**
     * Holds the id, name, photo URL and token from Facebook or Google. The fields start as "", so
     * a getter returns null only if a setter was given null.
     */
    public static class SocialProfile {

        public String mId = "";
        public String mFirstName = "";
        public String mPhotoUrl = "";
        public String mToken = "";

        public SocialProfile() {

        }

        public String getFirstName() {
            return mFirstName;
        }

        public String getId() {
            return mId;
        }

        public String getPhotoUrl() {
            return mPhotoUrl;
        }

        public String getToken() {
            return mToken;
        }

        /**
         * Whether id, name and token are all non-blank
         */
        public boolean isValid() {

            // The values are trimmed, so an id of "  " counts as blank and the profile is invalid.
            // The photo URL is not checked, so a profile without a picture still passes.
            if (mId == null || mId.trim().equals("")) {
                return false;
            }

            if (mFirstName == null || mFirstName.trim().equals("")) {
                return false;
            }

            if (mToken == null || mToken.trim().equals("")) {
                return false;
            }

            return true;
        }

        public void setFirstName(String firstName) {
            mFirstName = firstName;
        }

        public void setId(String id) {
            mId = id;
        }

        public void setPhotoUrl(String photoUrl) {
            mPhotoUrl = photoUrl;
        }

        public void setToken(String token) {
            mToken = token;
        }
    }

    /**
     * Stays null if the builder threw in onCreate. onStart, onResume, onDestroy and signupByGoogle
     * check for null before using it.
     */
    public GoogleApiClient mGoogleApiClient;
    /**
     * Set by handleSignInResult before GoogleProfileTask runs, and read by the task for the token
     * request.
     */
    public GoogleSignInAccount mGoogleAccount;

    /**
     * Guards against starting a second flow. Each signup method returns at once while it is true.
     * It is cleared by the finishing and failure paths and at the start of onActivityResult.
     */
    public boolean mInProgress;

    /**
     * Null until a Facebook or Google profile is built. signupByFacebook reuses it when it is
     * already valid, so no second Graph request is needed.
     */
    public SignupActivity.SocialProfile mSocialProfile;

    /**
     * The "com.quametro.ACTIVATE" action passes its extras to handleRegisterResult. Any other
     * action matched by the filter only ends the progress and stays registered until onDestroy.
     */
    public BroadcastReceiver interactionResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if ("com.quametro.ACTIVATE".equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                handleRegisterResult(bundle);
            } else {
                mInProgress = false;
                dismissProgress();
            }
        }
    };

    /**
     * Looks the code up in two parallel lists. The index where it matches, ignoring case, is used
     * to read the country list, so both lists must be the same length and in the same order. For
     * example, "us" matches "US" at index i and returns countries.get(i). icc must not be null; an
     * unknown code returns null.
     */
    public final String getCountryNameFromIcc(String icc) {
        List<String> countries = PhoneNumberIsoUtils.getCountriesList();
        List<String> iccs = PhoneNumberIsoUtils.getIccList();
        for (int i = 0, n = iccs.size(); i < n; i++) {
            String isoCode = iccs.get(i);
            if (icc.equalsIgnoreCase(isoCode)) {
                return countries.get(i);
            }
        }

        return null;
    }

    /**
     * Works like getCountryNameFromIcc, but reads the same index from the IDD list. It returns
     * null when the code is not in the ICC list.
     */
    public final String getIddFromIcc(String icc) {
        List<String> idds = PhoneNumberIsoUtils.getIddList();

        List<String> iccs = PhoneNumberIsoUtils.getIccList();

        for (int i = 0, n = iccs.size(); i < n; i++) {
            String isoCode = iccs.get(i);
            if (icc.equalsIgnoreCase(isoCode)) {
                return idds.get(i);
            }
        }

        return null;
    }

    /**
     * Handles the registration broadcast. The progress is ended and the receiver unregistered
     * before anything else, so each registration is handled once; the catch covers a receiver that
     * was not registered.
     */
    public final void handleRegisterResult(Bundle bundle) {
        mInProgress = false;
        dismissProgress();
        try {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    interactionResultReceiver);
        } catch (IllegalArgumentException e) {
            // receiver was not registered
        }

        // Only an errorcode of 2 goes on to save the account. Any other value, including a missing
        // key (getInt gives 0), leaves the user unchanged with the progress already dismissed.
        int errorCode = bundle.getInt("errorcode");
        bundle.getString("error");
        if (errorCode == 2) {
            String id = bundle.getString("id");
            String pass = bundle.getString("pass");
            // When the stored id is missing or differs from the returned one, local app data is
            // cleared and the chat database for the new id is downloaded. The login type is read
            // before the wipe and written back after it, so it survives the wipe. The history
            // broadcast is sent only when the download reports success.
            if (mUser.getId() == null || (mUser.getId() != null && !mUser.getId().equals(id))) {
                int loginType = mUser.getLoginType();

                InteractorServiceHelper serviceHelper = new InteractorServiceHelper(this);
                serviceHelper.clearAppData(false);

                mUser.setLoginType(loginType);

                ChatMigrationManager.getInstance(this).downloadChatDatabase(id, pass,
                        success -> {
                            if (success) {
                                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.quametro.DOWNLOAD_CHATHISTORY"));
                            }
                        }
                );
            }

            // Copies the server's account fields onto the user. The id set here is later used for
            // the system account and the Jabber login.
            mUser.setPass(bundle.getString("pass"));
            mUser.setPin(bundle.getString("pin"));
            mUser.setId(bundle.getString("id"));
            mUser.setEmail(bundle.getString("email"));
            mUser.setGgid(bundle.getString("ggid"));
            mUser.setFbid(bundle.getString("fbid"));

            CreditManager.getInstance(this).setPIN(bundle.getString("pin"));
            // A missing pin balance or coin count defaults to 0.
            CreditManager.getInstance(this).setCreditAmount(bundle.getFloat("pinbalance", 0));

            GiftManager.getInstance(this).setCoinAmount(bundle.getInt("coins", 0));

            // The Instagram settings are written only when the server sends them, so any existing
            // values are kept otherwise.
            if (bundle.containsKey("ig_status")) {
                SettingManager.getInstance(this).setEnableImportInstagram(bundle.getBoolean("ig_status"));
            }

            if (bundle.containsKey("ig_token")) {
                SettingManager.getInstance(this).setInstagramAccessToken(bundle.getString("ig_token"));
            }

            // A hash of 1 marks the password as registered. Any other value, or a missing key,
            // clears that mark.
            if (bundle.getInt("hash") == 1) {
                ChatMigrationManager.getInstance(this).setPasswordRegistered(true);
            } else {
                ChatMigrationManager.getInstance(this).setPasswordRegistered(false);
            }

            // A phone that is missing or empty falls back to the returned id.
            if (bundle.getString("phone") != null && !bundle.getString("phone").isEmpty()) {
                mUser.setPhone(bundle.getString("phone"));
            } else {
                mUser.setPhone(bundle.getString("id"));
            }
            mUser.setMyPhone(bundle.getString("myphone"));

            // A stored IDD such as "1" is reset to "" once registration succeeds.
            if (mUser.getIdd() != null && !mUser.getIdd().equals("")) {
                mUser.setIdd("");
            }

            // The user is saved first. Then the previous profile settings are restored, and then
            // the system account is created from the saved id.
            UserManager.save(this, mUser);
            setPreviousSetting(bundle);

            LocalAccountManager.createAccount(this, mUser.getId());

            // Sets these three flags to true so that the explain screens and the first Instagram
            // dialog appear after sign-up.
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(this).edit();
            editor.putBoolean("show_explain_screen", true);
            editor.putBoolean("show_explain_make_friends", true);
            editor.putBoolean("show_first_instagram_dialog", true);
            editor.apply();

            // Logs in to Jabber only when it is not already connected and an id exists, using the
            // credentials just stored on User.get().
            if (!JabberLayer.getInstance().isConnected()
                    && StringUtils.isNotEmpty(User.get().getId())) {
                JabberLayer.getInstance().login(this,
                        User.get().getId(), User.get().getPass());
            }

            // Asks for a phone first, then an email, and otherwise goes to add-friends. In this
            // class the receiver is registered only on the Google and Facebook routes, and both
            // set mSocialProfile first, which this branch reads.
            if (mUser.getMyPhone() == null || mUser.getMyPhone().isEmpty()) {
                Intent intent = new Intent(this, AuthenticatorActivity.class);
                intent.putExtra("attach", true);
                intent.putExtra("name", mSocialProfile.getFirstName());
                intent.putExtra("photoUrl", mSocialProfile.getPhotoUrl());
                startActivityForResult(intent, 1004);
            } else if (mUser.getEmail() == null || mUser.getEmail().isEmpty()) {
                Intent intent = new Intent(this, AuthenticatorEmailActivity.class);
                intent.putExtra("attach", true);
                startActivityForResult(intent, 1005);
            } else {
                startAddFriendsActivity();
            }
        }
    }

    /**
     * On success GoogleProfileTask fetches the token and profile; on failure a toast is shown and the
     * flow ends.
     */
    public final void handleSignInResult(GoogleSignInResult result) {
        // Both conditions must hold. A successful sign-in while the client is disconnected still
        // takes the failure branch and shows the toast.
        if (mGoogleApiClient.isConnected() && result.isSuccess()) {
            mInProgress = true;
            showProgress(false);
            mGoogleAccount = result.getSignInAccount();
            // The email is stored before the task starts; the task reads the same account.
            SettingManager.getInstance(this).setGooglePlusEmail(mGoogleAccount.getEmail());
            new GoogleProfileTask(this).execute();
        } else {
            mInProgress = false;
            dismissProgress();
            Toast.makeText(this,
                    getResources().getString(R.string.string_google_signin_failed),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registers the Facebook login callback on callbackManager. The login result reaches it
     * through callbackManager.onActivityResult, which onActivityResult calls.
     */
    public final void initFacebook() {
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The flag must be cleared first, because signupByFacebook returns at once
                        // while mInProgress is true. It then finds the new access token and takes
                        // the Graph request path.
                        mInProgress = false;
                        dismissProgress();
                        signupByFacebook();
                        Toast.makeText(SignupActivity.this,
                                String.format(getString(R.string.string_succ_logged_to__),
                                        getString(R.string.string_facebook)),
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled or failed login clears the guard so the user can try again.
                        mInProgress = false;
                        dismissProgress();
                        Toast.makeText(SignupActivity.this,
                                getString(R.string.string_cancelled),
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(FacebookException e) {
                        mInProgress = false;
                        dismissProgress();
                        Toast.makeText(SignupActivity.this,
                                String.format(getString(R.string.string_failed_logged_to__),
                                        getString(R.string.string_facebook)),
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Progress always ends first. Only RESULT_OK is routed further; any other result code goes to
     * the superclass and to the Facebook callback manager.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Clears the guard for every returning screen, so the next step in the chain can set it
        // again.
        mInProgress = false;
        dismissProgress();
        if (resultCode == RESULT_OK) {
            // Code 9001 comes from the Google consent request in GoogleProfileTask. No new profile
            // fetch is started here.
            if (requestCode == 9001) {
                data.getExtras().getString("authtoken");
            } else if (requestCode == 1) {
                // Type 11 (set by signupByPhone) already has a verified phone, so only the email
                // is checked.
                if (mUser.getLoginType() == 11) {
                    if (mUser.getEmail() == null || mUser.getEmail().isEmpty()) {
                        Intent intent = new Intent(this, AuthenticatorEmailActivity.class);
                        intent.putExtra("attach", true);
                        startActivityForResult(intent, 1005);
                    } else {
                        startAddFriendsActivity();
                    }
                } else if (mUser.getLoginType() == 15) {
                    if (mUser.getMyPhone() == null || mUser.getMyPhone().isEmpty()) {
                        Intent intent = new Intent(this, AuthenticatorActivity.class);
                        intent.putExtra("attach", true);
                        startActivityForResult(intent, 1004);
                    } else if (mUser.getEmail() == null || mUser.getEmail().isEmpty()) {
                        Intent intent = new Intent(this, AuthenticatorEmailActivity.class);
                        intent.putExtra("attach", true);
                        startActivityForResult(intent, 1005);
                    } else {
                        startAddFriendsActivity();
                    }
                } else {
                    // The remaining types, including 14 from signupByEmail, only need the phone
                    // checked before add-friends.
                    if (mUser.getMyPhone() == null || mUser.getMyPhone().isEmpty()) {
                        Intent intent = new Intent(this, AuthenticatorActivity.class);
                        intent.putExtra("attach", true);
                        startActivityForResult(intent, 1004);
                    } else {
                        startAddFriendsActivity();
                    }
                }
            } else if (requestCode == 1005) {
                startAddFriendsActivity();
            } else if (requestCode == 1006) {
                UtilDisplay.dispatch(this::startMainActivity);
                UtilDisplay.dispatch(this::startProfileActivity);
            } else if (requestCode == 1003) {
                // 1003 is the Google sign-in intent started by signupByGoogle.
                handleSignInResult(com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInResultFromIntent(data));
            } else if (requestCode == 1004) {
                // Type 14 came through email sign-up, so after the phone step it goes straight to
                // add-friends.
                if (mUser.getLoginType() == 14) {
                    startAddFriendsActivity();
                } else if (mUser.getEmail() == null || mUser.getEmail().isEmpty()) {
                    Intent intent = new Intent(this, AuthenticatorEmailActivity.class);
                    intent.putExtra("attach", true);
                    startActivityForResult(intent, 1005);
                } else {
                    startAddFriendsActivity();
                }
            } else {
                // Any other OK result, such as the Facebook login activity's, is passed on to the
                // superclass and to the Facebook callback manager.
                super.onActivityResult(requestCode, resultCode, data);
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        mInProgress = false;
        dismissProgress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        showActionBar(false);
        Button signupByPhoneButton = findViewById(R.id.signupByPhone);
        signupByPhoneButton.setOnClickListener(view -> onSignupByPhone());

        Button signupByFacebookButton = findViewById(R.id.signupByFacebook);
        signupByFacebookButton.setOnClickListener(view -> onSignupByFacebook());

        Button signupByGoogleButton = findViewById(R.id.signupByGoogle);
        signupByGoogleButton.setOnClickListener(view -> onSignupByGoogle());

        Button signupByEmailButton = findViewById(R.id.signupByEmail);
        signupByEmailButton.setOnClickListener(view -> onSignupByEmail());

        Button signupByPassword = findViewById(R.id.signupByPassword);
        signupByPassword.setOnClickListener(view -> onSignupByPassword());

        Account existingAccount = LocalAccountManager.getExistingAccount(this);
        mUser = User.get();

        // finish() does not return from this method, so the rest of the setup below still runs for
        // this instance.
        if (existingAccount != null) {
            Toast.makeText(this,
                    R.string.string_account_exists,
                    Toast.LENGTH_LONG).show();
            finish();
        }

        // Filled in only when the country or IDD is missing. It starts from the locale's country
        // and uses PhoneNumberIsoUtils info when that is available. For example, locale "DE" with
        // no ISO info looks up "DE". A code that is not in the lists stores null for the country
        // and IDD.
        if (mUser.getCountry() == null || mUser.getIdd() == null) {
            String countryIsoCode = Locale.getDefault().getCountry();

            PhoneNumberIsoUtils.IsoInfo isoInfo = PhoneNumberIsoUtils.getIsoInfo(this);
            if (isoInfo != null) {
                countryIsoCode = isoInfo.icc;
            }

            String countryName = getCountryNameFromIcc(countryIsoCode);
            mUser.setCountry(countryName);

            String idd = getIddFromIcc(countryIsoCode);
            mUser.setIdd(idd);

            mUser.setCCode(countryIsoCode);
            UserManager.save(this, mUser);
        }

        mServiceHelper = new InteractorServiceHelper(this);

        GoogleSignInOptions.Builder optionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        // The email is requested because GoogleProfileTask and handleSignInResult both read it
        // from the signed-in account.
        optionsBuilder.requestEmail();
        GoogleSignInOptions options = optionsBuilder.build();

        // A RuntimeException leaves mGoogleApiClient null. signupByGoogle then ends the attempt at
        // once, and the lifecycle methods skip the client.
        try {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
            builder.enableAutoManage(this, this);
            builder.addApi(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API, options);
            builder.addApi(com.google.android.gms.plus.Plus.API);

            mGoogleApiClient = builder.build();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        initFacebook();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    interactionResultReceiver);
        } catch (IllegalArgumentException e) {
            // receiver was not registered
        }
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.stopAutoManage(this);
                mGoogleApiClient.disconnect();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 2000:
            case 2001:
            case 2002:
            case 2003:
            case 2004: {
                if (grantResults.length > 0) {
                    MediaStorage.getInstance().init(this);
                    if (requestCode == 2000) {
                        signupByPhone();
                    } else if (requestCode == 2001) {
                        signupByFacebook();
                    } else if (requestCode == 2002) {
                        signupByGoogle();
                    } else if (requestCode == 2003) {
                        signupByEmail();
                    } else if (requestCode == 2004) {
                        signupByPassword();
                    }
                }

                break;
            }
        }
    }

    @Override
    public void onResume() {
        if (mGoogleApiClient != null) {
            if (!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
            }
        }

        super.onResume();

        FirebaseAnalytics tracker = YabbManager.getTracker();
        if (tracker != null) {
            tracker.setCurrentScreen(this, "Signup Screen", null /* class override */);
        }
    }

    /**
     * With permissions already granted, sign-up starts at once. Otherwise a dialog appears: "Not
     * now" goes ahead without permissions, and "Continue" requests them under 2003, which resumes
     * in onRequestPermissionsResult. mMaterialDialog is shared by all five of these handlers.
     */
    public final void onSignupByEmail() {
        if (PermissionUtils.checkStartupPermissions(this)) {
            signupByEmail();
        } else {
            View view = LayoutInflater.from(this)
                    .inflate(R.layout.dialog_permission, null);

            TextView txtMessage = view.findViewById(R.id.txtMessage);
            txtMessage.setText(getResources().getString(R.string.string_permission_contacts_media));

            Button btnNotNow = view.findViewById(R.id.btnNotNow);
            btnNotNow.setOnClickListener(view1 -> {
                mMaterialDialog.dismiss();
                signupByEmail();
            });

            Button btnContinue = view.findViewById(R.id.btnContinue);
            btnContinue.setOnClickListener(view1 -> {
                mMaterialDialog.dismiss();
                PermissionUtils.requestStartupPermissions(this,
                        2003);
            });

            mMaterialDialog.setView(view);
            mMaterialDialog.show();
        }
    }

    /**
     * Same dialog flow as onSignupByEmail, but for Facebook: it requests permissions under code
     * 2001.
     */
    public final void onSignupByFacebook() {
        if (PermissionUtils.checkStartupPermissions(this)) {
            signupByFacebook();
        } else {
            View view = LayoutInflater.from(this)
                    .inflate(R.layout.dialog_permission, null);

            TextView txtMessage = view.findViewById(R.id.txtMessage);
            txtMessage.setText(getResources().getString(R.string.string_permission_contacts_media));

            Button btnNotNow = view.findViewById(R.id.btnNotNow);
            btnNotNow.setOnClickListener(view1 -> {
                mMaterialDialog.dismiss();
                signupByFacebook();
            });

            Button btnContinue = view.findViewById(R.id.btnContinue);
            btnContinue.setOnClickListener(view1 -> {
                mMaterialDialog.dismiss();
                PermissionUtils.requestStartupPermissions(this,
                        2001);
            });

            mMaterialDialog.setView(view);
            mMaterialDialog.show();
        }
    }

    /**
     * Same dialog flow for Google, requesting permissions under code 2002.
     */
    public final void onSignupByGoogle() {
        if (PermissionUtils.checkStartupPermissions(this)) {
            signupByGoogle();
        } else {
            View view = LayoutInflater.from(this)
                    .inflate(R.layout.dialog_permission, null);

            TextView txtMessage = view.findViewById(R.id.txtMessage);
            txtMessage.setText(getResources().getString(R.string.string_permission_contacts_media));

            Button btnNotNow = view.findViewById(R.id.btnNotNow);
            btnNotNow.setOnClickListener(view1 -> {
                mMaterialDialog.dismiss();
                signupByGoogle();
            });

            Button btnContinue = view.findViewById(R.id.btnContinue);
            btnContinue.setOnClickListener(view1 -> {
                mMaterialDialog.dismiss();
                PermissionUtils.requestStartupPermissions(this,
                        2002);
            });

            mMaterialDialog.setView(view);
            mMaterialDialog.show();
        }
    }

    /**
     * Same dialog flow for password sign-up, requesting permissions under code 2004.
     */
    public final void onSignupByPassword() {
        if (PermissionUtils.checkStartupPermissions(this)) {
            signupByPassword();
        } else {
            View view = LayoutInflater.from(this)
                    .inflate(R.layout.dialog_permission, null);

            TextView txtMessage = view.findViewById(R.id.txtMessage);
            txtMessage.setText(getResources().getString(R.string.string_permission_contacts_media));

            Button btnNotNow = view.findViewById(R.id.btnNotNow);
            btnNotNow.setOnClickListener(view1 -> {
                mMaterialDialog.dismiss();
                signupByPassword();
            });

            Button btnContinue = view.findViewById(R.id.btnContinue);
            btnContinue.setOnClickListener(view1 -> {
                mMaterialDialog.dismiss();
                PermissionUtils.requestStartupPermissions(this,
                        2004);
            });

            mMaterialDialog.setView(view);
            mMaterialDialog.show();
        }
    }

    /**
     * Same dialog flow for phone sign-up, requesting permissions under code 2000.
     */
    public final void onSignupByPhone() {
        if (PermissionUtils.checkStartupPermissions(this)) {
            signupByPhone();
        } else {
            View view = LayoutInflater.from(this)
                    .inflate(R.layout.dialog_permission, null);

            TextView txtMessage = view.findViewById(R.id.txtMessage);
            txtMessage.setText(getResources().getString(R.string.string_permission_contacts_media));

            Button btnNotNow = view.findViewById(R.id.btnNotNow);
            btnNotNow.setOnClickListener(view1 -> {
                mMaterialDialog.dismiss();
                signupByPhone();
            });

            Button btnContinue = view.findViewById(R.id.btnContinue);
            btnContinue.setOnClickListener(view1 -> {
                mMaterialDialog.dismiss();
                PermissionUtils.requestStartupPermissions(this,
                        2000);
            });

            mMaterialDialog.setView(view);
            mMaterialDialog.show();
        }
    }

    @Override
    public void onStart() {
        if (mGoogleApiClient != null) {
            if (!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
            }
        }

        super.onStart();
    }

    /**
     * Expects mSocialProfile to hold a valid id and token. The receiver is registered before the
     * service call so the reply broadcast is caught by handleRegisterResult.
     */
    public final void registerByFacebookProfile() {
        IntentFilter localIntentFilter = YabbApi.createRegisterEventIntentFilter();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(interactionResultReceiver, localIntentFilter);
        PhoneNumberIsoUtils.IsoInfo isoInfo = PhoneNumberIsoUtils.getIsoInfo(this);
        mServiceHelper.registerByFacebookId(mSocialProfile.getId(),
                mSocialProfile.getToken(),
                isoInfo != null ? isoInfo.icc : null);
    }

    /**
     * Runs only when the reply has a non-empty nickname. It rebuilds the user's profile and then
     * writes the preferences from the server flags.
     */
    public final void setPreviousSetting(Bundle bundle) {
        String nickname = bundle.getString("nickname");
        if (nickname != null && !nickname.equals("")) {
            String origin = bundle.getString("origin");
            String bday = "";
            if (bundle.getString("bday") != null) {
                bday = bundle.getString("bday");
            }

            int sex = bundle.getInt("sex");

            WeLikeUser weLikeUser = new WeLikeUser();
            weLikeUser.userUsername = nickname;
            // When origin is present it is also sent to Jabber. Otherwise the default status
            // string is shown as the user info.
            if (origin != null) {
                JabberLayer.getInstance().updateOrigin(origin);
                weLikeUser.userInfo = origin;
            } else {
                weLikeUser.userInfo = getString(R.string.string_whatsup);
            }

            weLikeUser.userID = mUser.getId();
            weLikeUser.userGender = sex;
            weLikeUser.userAvatarPath = bundle.getString("avatar");

            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            // A birthday of "" or "0" is skipped. For example, "19900115" is parsed as 15 January
            // 1990 in the yyyyMMdd format; unparseable text leaves userBirth unset.
            if (!bday.equals("") && !bday.equals("0")) {
                try {
                    weLikeUser.userBirth = formatter.parse(bday);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            weLikeUser.tinderCount = bundle.getInt("tinder");

            weLikeUser.saveOnDisk(this);
            Connect.getInstance(this).setUser(weLikeUser);

            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(this);
            SharedPreferences.Editor prefs = preferences.edit();
            // Most of these keys store inverted "no..." flags: a value of 0, or a missing key,
            // turns the setting on. For example, noprivate 0 gives allow_private_message true.
            prefs.putBoolean("allow_private_message",
                    bundle.getInt("noprivate") == 0);
            prefs.putBoolean("push_notification",
                    bundle.getInt("nowlike") == 0);
            prefs.putBoolean("push_notification1",
                    bundle.getInt("nowcomment") == 0);
            prefs.putBoolean("push_notification2",
                    bundle.getInt("nowfollow") == 0);

            long muteSetting = 0;
            // The mute value is in minutes. For example, 30 gives 30 × 60 × 1000 = 1,800,000 ms,
            // so muting lasts until now plus that time. A value of 0 stores 0.
            long muteMillis = bundle.getLong("mute") * 60 * 1000;
            if (muteMillis != 0) {
                muteSetting = System.currentTimeMillis() + muteMillis;
            }

            prefs.putLong("mute_setting", muteSetting);

            prefs.putBoolean("enable-inapp-sound",
                    bundle.getInt("nosound") == 0);
            prefs.putBoolean("enable-inapp-vibrate",
                    bundle.getInt("novibro") == 0);

            prefs.putBoolean("enable-push-notification",
                    bundle.getInt("notext") == 0);

            // Unlike the "no..." flags, these keys turn their setting on only when the value is
            // exactly 1.
            prefs.putBoolean("peopleNearbyEnable",
                    1 == bundle.getInt("nearby"));

            prefs.putBoolean("allow_audio_call",
                    bundle.getInt("noacall") == 0);

            prefs.putBoolean("allow_video_call",
                    bundle.getInt("novcall") == 0);

            prefs.putBoolean("is_avatar_required",
                    1 == bundle.getInt("is_avatar_required"));

            prefs.putString("instagram_message",
                    bundle.getString("instagram_message"));

            prefs.putBoolean("xlog",
                    1 == bundle.getInt("xlog"));

            prefs.putBoolean("jlog",
                    1 == bundle.getInt("jlog"));

            prefs.apply();
        }
    }

    /**
     * The user is reloaded from storage before the guard check, so the saved login type is written
     * onto current data. The "attach" flag is false here; the later verification steps pass true.
     */
    public final void signupByEmail() {
        UserManager.load(this, User.get());
        if (mInProgress) {
            return;
        }
        mInProgress = true;

        mUser.setLoginType(14);
        UserManager.save(this, mUser);

        Intent intent = new Intent(this, AuthenticatorEmailActivity.class);
        intent.putExtra("attach", false);
        startActivityForResult(intent, 1);
    }

    /**
     * Reuses a profile that is still valid. Otherwise, with a live unexpired token, it asks the
     * Graph API for the user's details; without one it starts facebookLogin, and initFacebook's
     * onSuccess calls this method again.
     */
    public final void signupByFacebook() {
        UserManager.load(this, User.get());
        if (mInProgress) {
            return;
        }
        mInProgress = true;
        showProgress(false);

        mUser.setLoginType(12);
        UserManager.save(this, mUser);

        if (mSocialProfile != null && mSocialProfile.isValid()) {
            registerByFacebookProfile();
        } else {
            mSocialProfile = null;
            final AccessToken accessToken = AccessToken.getCurrentAccessToken();
            boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
            if (isLoggedIn) {
                GraphRequest request = GraphRequest.newMeRequest(
                        accessToken,
                        (object, response) -> {
                            // The Graph callback can arrive after the activity has finished, and
                            // is ignored in that case.
                            if (isFinishing() || isDestroyed()) return;
                            if (object == null) {
                                mInProgress = false;
                                dismissProgress();
                                Toast.makeText(this,
                                        String.format(getString(R.string.string_failed_logged_to__),
                                                getString(R.string.string_facebook)),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                mSocialProfile = new SignupActivity.SocialProfile();
                                mSocialProfile.setToken(accessToken.getToken());

                                String email = "";
                                try {
                                    // Each field is copied only when present. A missing id or name
                                    // then fails isValid below and ends the flow without a
                                    // message.
                                    if (object.has("id")) {
                                        mSocialProfile.setId(object.getString("id"));
                                    }

                                    if (object.has("name")) {
                                        mSocialProfile.setFirstName(object.getString("name"));
                                    }

                                    if (object.has("email")) {
                                        email = object.getString("email");
                                    }

                                    // The photo is kept only when the picture is not marked as a
                                    // silhouette.
                                    if (object.has("picture")
                                            && !object.getJSONObject("picture")
                                            .getJSONObject("data").getBoolean("is_silhouette")) {
                                        String photoUrl = object.getJSONObject("picture")
                                                .getJSONObject("data")
                                                .getString("url");
                                        mSocialProfile.setPhotoUrl(photoUrl);
                                    }
                                } catch (JSONException e) {
                                    // A JSON error ends the progress without a toast.
                                    mInProgress = false;
                                    dismissProgress();
                                    return;
                                }

                                boolean isValid = mSocialProfile.isValid();
                                if (isValid) {
                                    registerByFacebookProfile();
                                    // The email is stored only after registration has been sent,
                                    // and only when one was returned.
                                    if (StringUtils.isNotEmpty(email)) {
                                        SettingManager.getInstance(getBaseContext())
                                                .setFacebookEmail(email);
                                    }
                                } else {
                                    mInProgress = false;
                                    dismissProgress();
                                }
                            }
                        }
                );

                Bundle parameters = new Bundle();
                // Asks for the id, large picture, name and email, which the callback above reads.
                parameters.putString("fields", "id, picture.type(large), name, email");
                request.setParameters(parameters);
                request.executeAsync();
            } else {
                facebookLogin();
            }
        }
    }

    /**
     * Sets type 13, then starts the sign-in intent right after connect(), without waiting for the
     * connection. The result comes back under 1003.
     */
    public final void signupByGoogle() {
        UserManager.load(this, User.get());
        if (mInProgress) {
            return;
        }
        mInProgress = true;
        showProgress(false);

        mUser.setLoginType(13);
        UserManager.save(this, mUser);

        if (mGoogleApiClient != null) {
            if (!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
            }
            startActivityForResult(com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient), 1003);
        } else {
            mInProgress = false;
            dismissProgress();
        }
    }

    /**
     * Uses request code 1, like phone and email, so onActivityResult tells the routes apart by the
     * type 15 stored here.
     */
    public final void signupByPassword() {
        UserManager.load(this, User.get());
        if (mInProgress) {
            return;
        }
        mInProgress = true;
        mUser.setLoginType(15);
        UserManager.save(this, mUser);
        startActivityForResult(new Intent(this, PasswordRegisterActivity.class), 1);
    }

    /**
     * Type 11 stored here tells onActivityResult that the phone was verified on this route.
     */
    public final void signupByPhone() {
        UserManager.load(this, User.get());
        if (mInProgress) {
            return;
        }
        mInProgress = true;

        mUser.setLoginType(11);
        UserManager.save(this, mUser);

        Intent intent = new Intent(this, AuthenticatorActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Its result under 1006 starts the main and profile screens.
     */
    public final void startAddFriendsActivity() {
        Intent intent = new Intent(this, AddFriendsWithRegistrationActivity.class);
        startActivityForResult(intent, 1006);
    }

    public final void startMainActivity() {
        Intent homeIntent = new Intent(this, MainActivity.class);
        homeIntent.putExtra("noneed_login", true);
        // CLEAR_TASK together with NEW_TASK removes the current task, this activity included,
        // before the main screen opens.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
    }

    public final void startProfileActivity() {
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("from_register", "yes");
        intent.putExtra("loginType", mUser.getLoginType());
        // Types 14, 12 and 13 (the email, Facebook and Google routes) also pass the social name
        // and photo when a profile exists. Every type passes the phone.
        if (mUser.getLoginType() == 14
                || mUser.getLoginType() == 12
                || mUser.getLoginType() == 13) {
            intent.putExtra("phone", mUser.getPhone());
            if (mSocialProfile != null) {
                intent.putExtra("name", mSocialProfile.getFirstName());
                intent.putExtra("photoUrl", mSocialProfile.getPhotoUrl());
            }
        } else {
            intent.putExtra("phone", mUser.getPhone());
        }

        startActivity(intent);
    }
}
