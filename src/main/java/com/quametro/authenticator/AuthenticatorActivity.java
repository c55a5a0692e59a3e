/*
 * Runs phone-number registration and verification as a two-screen flow: a number-entry fragment
 * (screen 1) and a code-entry fragment (screen 2), swapped by switchToActivateMode, which also
 * sets phNumberConfirmed. The register button validates input and calls askSendConfirmationSms,
 * which either asks InteractorServiceHelper to send a code or submits the typed code, depending on
 * that flag. Server replies come back as local broadcasts to InteractionResultReceiver and are
 * routed to handleRegisterResult or handleActivateResult. A successful activation goes through
 * handleLoginResult, which stores the user, account, credit and settings and finishes with
 * RESULT_OK. Attach mode adds a number to an existing user instead of signing up, and a Play
 * services hint picker and SMS retriever can fill in the number and code.
 */
package com.quametro.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.api.LocalAccountManager;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.api.YabbApi;
import com.quametro.connect.Connect;
import com.quametro.connect.WeLikeUser;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.ChatMigrationManager;
import com.quametro.manager.CreditManager;
import com.quametro.manager.GiftManager;
import com.quametro.manager.SettingManager;
import com.quametro.manager.YabbManager;
import com.quametro.services.InteractorServiceHelper;
import com.quametro.services.SmsReceiver;
import com.quametro.ui.CommonActionBarActivity;
import com.quametro.ui.SelectCountryActivity;
import com.quametro.ui.UiUtils;
import com.quametro.ui.fragments.ActivateFragment;
import com.quametro.ui.fragments.RegisterFragment;
import com.quametro.util.PhoneNumberIsoUtils;
import com.quametro.util.StringUtils;

import me.drakeet.materialdialog.MaterialDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.linphone.PushNotificationUtils;

public class AuthenticatorActivity extends CommonActionBarActivity {

    /**
     * Screen shown: 2 is the activation screen and 1 the number screen; switchToActivateMode
     * treats any value other than 2 as screen 1.
     */
    public int currentScreenIndex;
    /**
     * True only while the activation screen is shown, because switchToActivateMode sets it;
     * askSendConfirmationSms uses it to choose between sending a code and submitting the entered
     * one.
     */
    public boolean phNumberConfirmed;
    /**
     * Set from User.get() in onCreate and read by nearly every handler, so those handlers rely on
     * onCreate having run first.
     */
    public User user;
    public RegisterFragment register;
    public ActivateFragment activate;
    public InteractorServiceHelper helper;
    /**
     * Read from the "attach" extra; in this mode the ...ForAttach helper calls get the typed
     * number plus the stored user phone and country code.
     */
    public boolean isAttachMode;
    /**
     * Set true only when the "type" extra equals "fromSetting"; any other non-null type leaves the
     * field at its default false.
     */
    public boolean isFromSetting;

    /**
     * Stays null if building the client throws in onCreate, and in that case the SMS permission
     * dialog is never shown.
     */
    public GoogleApiClient mGoogleApiClient;
    /**
     * Registered in onStart and unregistered in onStop for the SMS retriever broadcast.
     */
    public SmsReceiver smsReceiver = new SmsReceiver();
    public MaterialDialog mMaterialDialog;
    /**
     * Receives helper results through LocalBroadcastManager between onStart and onStop, so replies
     * that arrive while the activity is stopped are not handled here.
     */
    public InteractionResultReceiver interactionResultReceiver = new InteractionResultReceiver();

    /**
     * First press (phNumberConfirmed false) confirms the number in a dialog and requests an SMS
     * code; once the activation screen is shown, the same call submits the typed code instead.
     */
    public final void askSendConfirmationSms() {
        if (!phNumberConfirmed) {
            AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.string_number_confirmation)
                    .setCancelable(true)
                    .setMessage(
                            String.format(
                                    getString(R.string.string_we_will_sms_proceed),
                                    "+" + register.getPhone()))
                    .setPositiveButton(
                            R.string.string_yes,
                            (dialog, which) -> {
                                // Progress is hidden again by switchToActivateMode when
                                // handleRegisterResult or the FAILURE branch of the receiver
                                // switches screens.
                                register.showProgress(true);
                                if (isAttachMode) {
                                    // Attach sends the newly typed number together with the
                                    // already stored phone and country code of the current user.
                                    helper.sendVerificationCodeToPhoneForAttach(
                                            register.getPhone(),
                                            user.getPhone(),
                                            user.getCCode());
                                } else {
                                    // Register mode sends user.getPhone(), which mRegisterListener
                                    // has just copied from the input field; when no ISO info is
                                    // found, a null icc is passed.
                                    PhoneNumberIsoUtils.IsoInfo isoInfo =
                                            PhoneNumberIsoUtils.getIsoInfo(this);
                                    helper.sendVerificationCodeToPhoneForRegister(
                                            user.getPhone(),
                                            user.getCCode(),
                                            (isoInfo != null) ? isoInfo.icc : null);
                                }
                            })
                    .setNegativeButton(R.string.string_cancel, null);
            confirmDialog.show();
        } else {
            // Second phase: the code is submitted the same way mActivateListener does it, with the
            // attach or register call chosen by isAttachMode.
            String activationCode = null;
            activationCode = activate.getActivationCode();
            register.showProgress(true);
            if (isAttachMode) {
                helper.activateVerificationCodeForAttachPhone(
                        register.getPhone(),
                        user.getPhone(),
                        user.getCCode(),
                        activationCode);
            } else {
                PhoneNumberIsoUtils.IsoInfo isoInfo = PhoneNumberIsoUtils.getIsoInfo(this);
                helper.activateVerificationCodeForRegisterPhone(
                        register.getPhone(),
                        activationCode,
                        (isoInfo != null) ? isoInfo.icc : null);
            }
        }
    }

    /**
     * Linear, case-insensitive search over two parallel lists: a match at index i in the ICC list
     * returns entry i of the country list. For example, "us" matching "US" at index 5 returns
     * countriesList.get(5). Returns null when nothing matches, and icc must not be null.
     */
    public final String getCountryNameFromIcc(String icc) {
        List<String> countriesList = PhoneNumberIsoUtils.getCountriesList();
        List<String> iccList = PhoneNumberIsoUtils.getIccList();

        int listSize = iccList.size();
        for (int i = 0; i < listSize; i++) {
            if (icc.equalsIgnoreCase(iccList.get(i))) {
                return countriesList.get(i);
            }
        }
        return null;
    }

    /**
     * Same parallel-list lookup as getCountryNameFromIcc, but returns the dialling-code entry at
     * the matching index, or null.
     */
    public final String getIddFromIcc(String icc) {
        List<String> iddList = PhoneNumberIsoUtils.getIddList();
        List<String> iccList = PhoneNumberIsoUtils.getIccList();

        int listSize = iccList.size();
        for (int i = 0; i < listSize; i++) {
            if (icc.equalsIgnoreCase(iccList.get(i))) {
                return iddList.get(i);
            }
        }
        return null;
    }

    /**
     * Progress is hidden first, whatever the outcome; an "errorcode" missing from extras reads as
     * 0 and so takes the failure branch.
     */
    public final void handleActivateResult(Bundle extras) {
        activate.showProgress(false);
        int errorCode = extras.getInt("errorcode");
        String error = extras.getString("error");

        if (errorCode == 2) {

            // Phone sign-up (login type 11) and an account added from the system's account
            // settings complete the login. For other types a successful activation leaves the
            // activity open with progress hidden.
            if (user.getLoginType() == 11 || "com.quametro.CREATE_ACCOUNT".equals(getIntent().getAction())) {
                String userId = extras.getString("id");
                String userPassword = extras.getString("pass");

                // A new or different account ID means local data belongs to someone else, so it is
                // cleared and the new account's chat database is fetched.
                String currentUserId = user.getId();
                if (currentUserId == null || !currentUserId.equals(userId)) {
                    helper.clearAppData(false);
                    activate.showProgress(false);
                    // The download is asynchronous and handleLoginResult below does not wait for
                    // it; the history broadcast is sent only when the download reports success.
                    ChatMigrationManager.getInstance(this)
                            .downloadChatDatabase(
                                    userId,
                                    userPassword,
                                    isSuccess -> {
                                        if (isSuccess) {
                                            LocalBroadcastManager.getInstance(this)
                                                    .sendBroadcast(
                                                            new Intent(
                                                                    "com.quametro.DOWNLOAD_CHATHISTORY"));
                                        }
                                    });
                }

                handleLoginResult(extras);
            }

        } else {
            // Failure keeps the user on the activation screen (index 2) so they can retry the
            // code, and marks the result as cancelled in case the activity finishes.
            toast(getString(R.string.string_account_activation_failed) + ": " + error);

            setResult(RESULT_CANCELED);

            currentScreenIndex = 2;
            switchToActivateMode(currentScreenIndex);
        }
    }

    /**
     * Copies the server's account fields into user before saving, so UserManager.save,
     * createAccount and respondOnAccountCreated all see the new phone and ID; setPreviousSetting
     * must run after setId because it reads user.getId().
     */
    public final void handleLoginResult(Bundle extras) {

        user.setPhone(extras.getString("phone"));
        user.setPass(extras.getString("pass"));
        user.setPin(extras.getString("pin"));
        user.setId(extras.getString("id"));
        user.setEmail(extras.getString("email"));
        user.setFbid(extras.getString("fbid"));
        user.setGgid(extras.getString("ggid"));
        // The user's own number comes from the input field, not from the server reply.
        user.setMyPhone(register.getPhone());

        CreditManager.getInstance(this).setPIN(extras.getString("pin"));
        // A missing "pinbalance" or "coins" key yields 0.
        CreditManager.getInstance(this).setCreditAmount(extras.getFloat("pinbalance", 0.0f));
        GiftManager.getInstance(this).setCoinAmount(extras.getInt("coins", 0));

        // Instagram settings are overwritten only when the server sends the key; otherwise the
        // earlier values are kept.
        if (extras.containsKey("ig_status")) {
            SettingManager.getInstance(this)
                    .setEnableImportInstagram(extras.getBoolean("ig_status"));
        }
        if (extras.containsKey("ig_token")) {
            SettingManager.getInstance(this).setInstagramAccessToken(extras.getString("ig_token"));
        }

        // Only a value of exactly 1 counts as registered; a missing key reads as 0 and clears the
        // flag.
        if (extras.getInt("hash") == 1) {
            ChatMigrationManager.getInstance(this).setPasswordRegistered(true);
        } else {
            ChatMigrationManager.getInstance(this).setPasswordRegistered(false);
        }

        UserManager.save(this, user);

        LocalAccountManager.createAccount(this, user.getPhone());

        // Only the account-settings entry point carries the authenticator response that
        // respondOnAccountCreated reads.
        if ("com.quametro.CREATE_ACCOUNT".equals(getIntent().getAction())) respondOnAccountCreated();

        setPreviousSetting(extras);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        // The intro screens and the first Instagram dialog are turned back on after every login.
        editor.putBoolean("show_explain_screen", true);
        editor.putBoolean("show_explain_make_friends", true);
        editor.putBoolean("show_first_instagram_dialog", true);
        editor.apply();

        // Starts a Jabber session only when none is connected and an ID was received, so a second
        // login is not opened.
        if (!JabberLayer.getInstance().isConnected() && StringUtils.isNotEmpty(user.getId())) {
            JabberLayer.getInstance().login(this, user.getId(), user.getPass());
        }

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Serves both REGISTER and ATTACH replies and defaults to the activation screen; only
     * errorcode -1 goes back to the number screen with the server's message. Null extras or any
     * other code still move on to screen 2.
     */
    public final void handleRegisterResult(Bundle extras) {
        currentScreenIndex = 2;

        if (extras != null) {
            String error = extras.getString("error");
            int errorCode = extras.getInt("errorcode");
            if (errorCode == -1) {
                toast(error);
                currentScreenIndex = 1;
            }
        }

        switchToActivateMode(currentScreenIndex);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the country picker started by mSelectCountryListener; the country is
        // saved at once so it survives before registration finishes.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String country = data.getStringExtra("country");
            String idd = data.getStringExtra("idd");
            String ccode = data.getStringExtra("ccode");
            register.setCountryAndIdd(country, idd);
            register.nextFocus();

            user.setCountry(country);
            user.setIdd(idd);
            user.setCCode(ccode);

            UserManager.save(this, user);
        }
        // Request code 2000 is the phone-number hint picker launched by requestHint.
        if (requestCode == 2000 && resultCode == RESULT_OK) {
            Credential credentials = data.getParcelableExtra(Credential.EXTRA_KEY);
            if (!TextUtils.isEmpty(credentials.getId())) {
                // Keeps digits only and then drops a leading dialling code that matches the user's
                // IDD. For example, "+1 (555) 010-0000" with IDD "1" becomes "15550100000" and
                // then "5550100000".
                String phoneNumber = credentials.getId().replaceAll("[^0-9]", "");
                if (!TextUtils.isEmpty(user.getIdd()) && phoneNumber.startsWith(user.getIdd()))
                    phoneNumber = phoneNumber.substring(user.getIdd().length());
                setupPhoneInfo(phoneNumber);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In attach mode opened from anywhere but settings, back is ignored; the Skip menu item is
        // the exit.
        if (!isFromSetting && isAttachMode) return;
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_activity);

        currentScreenIndex = 1; // we start with the first screen
        // Restores the screen from the "activate" flag written by onSaveInstanceState: true maps
        // to 2, false to 1.
        if (savedInstanceState != null)
            currentScreenIndex = savedInstanceState.getBoolean("activate") ? 2 : 1;

        String type = getIntent().getStringExtra("type");
        if (type == null) {
            isFromSetting = false;
        } else if (type.equals("fromSetting")) {
            isFromSetting = true;
        }

        isAttachMode = getIntent().getBooleanExtra("attach", false);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_custom);

            if (isAttachMode) {
                actionBar.setDisplayShowHomeEnabled(false);
            } else {
                actionBar.setDisplayShowHomeEnabled(true);
            }
        }

        mMaterialDialog = new MaterialDialog(this);
        mMaterialDialog.setCanceledOnTouchOutside(true);

        Account existingAccount = LocalAccountManager.getExistingAccount(this);
        user = User.get();

        if (existingAccount != null) {
            if ("com.quametro.CREATE_ACCOUNT".equals(getIntent().getAction()))
                Toast.makeText(this, R.string.string_account_exists, Toast.LENGTH_LONG).show();
            // finish() does not return, so the rest of onCreate still runs even when the activity
            // is about to close.
            if (user.isRegistered() && !isAttachMode) finish();
        }

        helper = new InteractorServiceHelper(this);

        register =
                (RegisterFragment)
                        getSupportFragmentManager().findFragmentById(R.id.register_fragment);
        register.setOnSelectCountryClickListener(mSelectCountryListener);
        register.setOnRegisterClickListener(mRegisterListener);
        register.showProgress(false);
        register.showRegisterButton(true);

        activate =
                (ActivateFragment)
                        getSupportFragmentManager().findFragmentById(R.id.activate_fragment);
        activate.showProgress(false);
        activate.showActivateButton(true);
        activate.setEmailMode(false);
        activate.setOnActivateClickListener(mActivateListener);
        // Resend-SMS shares mRegisterListener, so it goes through the same country and number
        // checks.
        activate.setOnResendSmsClickListener(mRegisterListener);
        activate.setOnCallMeBackClickListener(mCallMeBackListener);

        // Fills in a default country and IDD from the SIM or locale before the first screen is
        // shown; for login type 11 outside attach mode this also sets the phone field to empty.
        setupPhoneInfo("");
        switchToActivateMode(currentScreenIndex);

        // A RuntimeException while building the client is logged and leaves mGoogleApiClient null,
        // which suppresses the dialog below.
        try {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
            builder.addApi(Auth.CREDENTIALS_API);
            mGoogleApiClient = builder.build();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        // "Continue" opens the phone-number hint picker and starts the SMS retriever; "Not now"
        // only closes the dialog, so neither helper runs.
        if (PushNotificationUtils.isAvailable(this) && mGoogleApiClient != null) {
            View view =
                    LayoutInflater.from(this).inflate(R.layout.dialog_permission, null, false);
            TextView txtMessage = view.findViewById(R.id.txtMessage);
            txtMessage.setText(getResources().getString(R.string.string_permission_sms));
            view.findViewById(R.id.btnNotNow).setOnClickListener(v -> mMaterialDialog.dismiss());
            view.findViewById(R.id.btnContinue)
                    .setOnClickListener(
                            v -> {
                                mMaterialDialog.dismiss();
                                requestHint();
                                startSmsRetrieverClient();
                            });
            mMaterialDialog.setView(view);
            mMaterialDialog.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home on the activation screen steps back to number entry; on the number screen it
            // cancels and closes.
            if (currentScreenIndex == 2) {
                currentScreenIndex = 1;
                switchToActivateMode(currentScreenIndex);
            } else {
                hideSoftKeyboard();
                setResult(RESULT_CANCELED);
                finish();
            }
        } else if (item.getItemId() == 1) {
            hideSoftKeyboard();
            setResult(RESULT_OK);
            finish();
        }

        // Every selected item is reported as handled, including IDs not matched above.
        return true;
    }

    @Override
    public void onPause() {
        // mVerifyCodeReceiver is registered only while resumed, matching the registration in
        // onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mVerifyCodeReceiver);
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on every prepare, and Skip appears under the same condition that
        // blocks back in onBackPressed.
        menu.clear();
        if (!isFromSetting && isAttachMode)
            MenuItemCompat.setShowAsAction(
                    menu.add(Menu.NONE, 1, Menu.NONE, R.string.string_skip),
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Auto-filled codes are accepted only while the activity is in the foreground.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(
                        mVerifyCodeReceiver, new IntentFilter("verify_code_received"));

        FirebaseAnalytics firebaseAnalytics = YabbManager.getTracker();
        if (firebaseAnalytics != null) {
            // Reports the screen to analytics only when a tracker exists.
            firebaseAnalytics.setCurrentScreen(this, "Phone Verification Screen", null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records whether the activation fragment is visible; onCreate turns this back into a
        // screen index.
        outState.putBoolean("activate", activate.isVisible());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Starts from YabbApi's register-event filter and adds four actions;
        // InteractionResultReceiver only acts on the actions it tests for, and any other action
        // delivered to it does nothing.
        IntentFilter filter = YabbApi.createRegisterEventIntentFilter();
        filter.addAction("com.quametro.IMPORT");
        filter.addAction("com.quametro.ATTACH");
        filter.addAction("com.quametro.CALLMEBACK");
        filter.addAction("com.quametro.ATTACHVERIFY");
        LocalBroadcastManager.getInstance(this).registerReceiver(interactionResultReceiver, filter);

        IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // The SMS retriever result is a system broadcast, so this receiver is registered on the
        // context rather than with LocalBroadcastManager.
        registerReceiver(smsReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        // Both receivers registered in onStart are released here in matching pairs.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(interactionResultReceiver);
        unregisterReceiver(smsReceiver);
        super.onStop();
    }

    /**
     * Builds a hint request for phone-number identifiers and shows the Play services picker under
     * request code 2000; the chosen number arrives in onActivityResult. A send failure is only
     * logged.
     */
    public final void requestHint() {
        HintRequest.Builder hintRequestBuilder = new HintRequest.Builder();
        hintRequestBuilder.setPhoneNumberIdentifierSupported(true);
        HintRequest hintRequest = hintRequestBuilder.build();
        try {
            startIntentSenderForResult(
                    Auth.CredentialsApi.getHintPickerIntent(mGoogleApiClient, hintRequest)
                            .getIntentSender(),
                    2000,
                    null,
                    0,
                    0,
                    0);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers the AccountManager request that launched this activity, naming the account by the
     * user's phone with type "com.quametro"; the intent must carry the
     * "accountAuthenticatorResponse" extra.
     */
    public final void respondOnAccountCreated() {
        AccountAuthenticatorResponse response =
                getIntent().getExtras().getParcelable("accountAuthenticatorResponse");

        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, user.getPhone());
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.quametro");

        response.onResult(result);
    }

    public View.OnClickListener mSelectCountryListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands the current country, IDD and country code to the picker so it can
                    // preselect them; the reply comes back under request code 1.
                    Intent intent = new Intent(AuthenticatorActivity.this, SelectCountryActivity.class);

                    intent.putExtra("country", user.getCountry());
                    intent.putExtra("idd", user.getIdd());
                    intent.putExtra("ccode", user.getCCode());
                    startActivityForResult(intent, 1);
                }
            };

    public View.OnClickListener mRegisterListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only register mode overwrites the stored phone; attach mode keeps the
                    // existing number, because attach calls pass the typed number separately.
                    if (!isAttachMode) user.setPhone(register.getPhone());

                    // The country is checked before the number; either missing value shows a toast
                    // and nothing is sent.
                    if (TextUtils.isEmpty(user.getIdd())) {
                        UiUtils.longToast(AuthenticatorActivity.this, R.string.string_select_your_country);
                        return;
                    }

                    if (TextUtils.isEmpty(register.getPhoneNumber())) {
                        UiUtils.longToast(
                                AuthenticatorActivity.this,
                                R.string.string_enter_your_mobile_phone_number);
                        return;
                    }

                    askSendConfirmationSms();
                }
            };

    public View.OnClickListener mActivateListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Submits the typed code and shows the activation fragment's progress; the
                    // result comes back as an ACTIVATE or ATTACHVERIFY broadcast.
                    String activationCode = activate.getActivationCode();
                    activate.showProgress(true);
                    if (isAttachMode) {
                        helper.activateVerificationCodeForAttachPhone(
                                register.getPhone(),
                                user.getPhone(),
                                user.getCCode(),
                                activationCode);
                    } else {
                        PhoneNumberIsoUtils.IsoInfo isoInfo = PhoneNumberIsoUtils.getIsoInfo(AuthenticatorActivity.this);
                        helper.activateVerificationCodeForRegisterPhone(
                                register.getPhone(),
                                activationCode,
                                (isoInfo != null) ? isoInfo.icc : null);
                    }
                }
            };

    public View.OnClickListener mCallMeBackListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // As mRegisterListener: each command's YabbApi reloads the phone from storage.
                    if (!isAttachMode) user.setPhone(register.getPhone());
                    // The reply would arrive as a CALLMEBACK broadcast, which
                    // InteractionResultReceiver has no branch for.
                    helper.callmeback();
                }
            };

    /**
     * Routes each helper broadcast by action to the matching handler; actions without a branch are
     * ignored.
     */
    public class InteractionResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();

            if ("com.quametro.REGISTER".equals(action)) {
                handleRegisterResult(extras);
            } else if ("com.quametro.ACTIVATE".equals(action)) {
                // An ACTIVATE broadcast without extras is dropped, and progress stays as it was.
                if (extras != null) handleActivateResult(extras);
            } else if ("com.quametro.FAILURE".equals(action)) {
                // Any failure returns to number entry so the whole flow can be restarted, with the
                // cause shown when one is given.
                currentScreenIndex = 1;
                switchToActivateMode(currentScreenIndex);

                if (extras != null) {
                    String cause = extras.getString("cause");
                    toast("An error occured: " + cause);
                }
            } else if ("com.quametro.ATTACH".equals(action)) {
                // An attach send result is handled exactly like a registration send result.
                handleRegisterResult(extras);
            } else if ("com.quametro.ATTACHVERIFY".equals(action)) {
                // Reads extras without a null check, so ATTACHVERIFY broadcasts must carry them.
                int errorCode = extras.getInt("errorcode");
                String error = extras.getString("error");
                // errorcode -1 stays on the code screen with the message; any other code is taken
                // as success, saves the new number as the user's own and closes with RESULT_OK.
                if (errorCode == -1) {
                    toast(error);
                    currentScreenIndex = 2;
                    switchToActivateMode(currentScreenIndex);
                } else {
                    user.setMyPhone(register.getPhone());
                    UserManager.save(AuthenticatorActivity.this, user);
                    AuthenticatorActivity.this.setResult(RESULT_OK);
                    finish();
                }
            }
        }
    }

    /**
     * Sends the code again without the confirmation dialog or progress; register mode passes the
     * typed number rather than user.getPhone().
     */
    public void sendConfirmationCodeAgain() {
        if (isAttachMode) {
            helper.sendVerificationCodeToPhoneForAttach(
                    register.getPhone(), user.getPhone(), user.getCCode());
        } else {
            PhoneNumberIsoUtils.IsoInfo isoInfo = PhoneNumberIsoUtils.getIsoInfo(this);
            helper.sendVerificationCodeToPhoneForRegister(
                    register.getPhone(), user.getCCode(), (isoInfo != null) ? isoInfo.icc : null);
        }
    }

    /**
     * Rebuilds the profile from the login reply, saves it to disk and hands it to Connect, then
     * copies the server's per-account switches into default preferences.
     */
    public final void setPreviousSetting(Bundle extras) {
        String userNickName = extras.getString("nickname");

        // A missing or empty nickname is stored as an empty string.
        if (StringUtils.isEmpty(userNickName)) userNickName = "";

        String userInfo = extras.getString("origin");

        String birthDate = "";

        if (extras.getString("bday") != null) {
            birthDate = extras.getString("bday");
        }

        String imageURL = extras.getString("avatar");

        WeLikeUser weLikeUser;
        weLikeUser = new WeLikeUser();
        weLikeUser.userUsername = userNickName;

        // When no "origin" text is sent, the default status string is used.
        if (userInfo != null)
            weLikeUser.userInfo = userInfo;
        else weLikeUser.userInfo = getString(R.string.string_whatsup);

        weLikeUser.userID = user.getId();
        weLikeUser.userGender = extras.getInt("sex");
        String userPassword = extras.getString("pass");
        if (imageURL != null) {
            weLikeUser.userAvatarPath = imageURL;
        }

        // Empty or "0" means no birthday; otherwise it is parsed as yyyyMMdd, so "19900215"
        // becomes 15 February 1990. A parse failure is logged and the birth date is left unset.
        if (!birthDate.equals("") && !birthDate.equals("0")) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            try {
                weLikeUser.userBirth = format.parse(birthDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        weLikeUser.tinderCount = extras.getInt("tinder");
        weLikeUser.saveOnDisk(this);
        Connect.getInstance(this).setUser(weLikeUser);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        // Keys named "no..." are disabling flags, so 0 (or a missing key) turns the feature on.
        editor.putBoolean("allow_private_message", (extras.getInt("noprivate") == 0));
        editor.putBoolean("push_notification", (extras.getInt("nowlike") == 0));
        editor.putBoolean("push_notification1", (extras.getInt("nowcomment") == 0));
        editor.putBoolean("push_notification2", (extras.getInt("nowfollow") == 0));
        // Mute arrives in minutes and is stored as an absolute deadline in milliseconds. For
        // example, 30 gives 1,800,000 ms added to the current time, while 0 stays 0, meaning not
        // muted.
        long muteSetting = extras.getLong("mute") * 60 * 1000;
        if (muteSetting != 0) {
            muteSetting += System.currentTimeMillis();
        }
        editor.putLong("mute_setting", muteSetting);
        editor.putBoolean("enable-inapp-sound", (extras.getInt("nosound") == 0));
        editor.putBoolean("enable-inapp-vibrate", (extras.getInt("novibro") == 0));
        editor.putBoolean("enable-push-notification", (extras.getInt("notext") == 0));
        // These keys are enabling flags, so only a value of exactly 1 turns them on.
        editor.putBoolean("peopleNearbyEnable", (1 == extras.getInt("nearby")));
        editor.putBoolean("allow_audio_call", (extras.getInt("noacall") == 0));
        editor.putBoolean("allow_video_call", (extras.getInt("novcall") == 0));
        editor.putBoolean("is_avatar_required", (1 == extras.getInt("is_avatar_required")));
        editor.putString("instagram_message", extras.getString("instagram_message"));
        editor.putBoolean("xlog", (1 == extras.getInt("xlog")));
        editor.putBoolean("jlog", (1 == extras.getInt("jlog")));
        editor.apply();
    }

    /**
     * Puts a code delivered by a "verify_code_received" broadcast into the code field without
     * submitting it; the user still presses activate.
     */
    public BroadcastReceiver mVerifyCodeReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String verifyCode = intent.getStringExtra("verify_code");
                    activate.setActivationCode(verifyCode);
                }
            };

    /**
     * For login type 11 outside attach mode, sets the phone field to the given number. It then
     * fills country, IDD and country code from the SIM, or failing that the device locale,
     * whenever country or IDD is missing. An unmatched code leaves country and IDD null but still
     * stores the code.
     */
    public final void setupPhoneInfo(String phoneNumber) {
        if (user.getLoginType() == 11 && !isAttachMode)
            register.setPhoneNumber(phoneNumber);

        if (user.getCountry() == null
                || user.getCountry().isEmpty()
                || user.getIdd() == null
                || user.getIdd().isEmpty()) {

            Locale locale = Locale.getDefault();
            PhoneNumberIsoUtils.IsoInfo isoInfo = PhoneNumberIsoUtils.getIsoInfo(this);
            String icc = (isoInfo != null) ? isoInfo.icc : locale.getCountry();

            user.setCountry(getCountryNameFromIcc(icc));
            user.setIdd(getIddFromIcc(icc));
            user.setCCode(icc);
        }
        register.setCountryAndIdd(user.getCountry(), user.getIdd());
    }

    /**
     * Sets the action-bar title for the mode and screen, resets both fragments' progress and
     * buttons, then shows one fragment and hides the other. commitAllowingStateLoss lets the
     * switch run even after state has been saved, though such a switch may not be restored.
     */
    public final void switchToActivateMode(int index) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            View v = actionBar.getCustomView();
            TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
            Space span = (Space) v.findViewById(R.id.span);

            if (!isAttachMode) {
                if (index == 2) {
                    txtTitle.setText(R.string.string_verification);
                } else {
                    txtTitle.setText(R.string.string_phone_number);
                }
                span.setVisibility(View.VISIBLE);
            } else {
                // In attach mode the home button is shown on the code screen, and on the number
                // screen only when opened from settings, so the user cannot back out of a required
                // attach.
                if (index == 2) {
                    actionBar.setDisplayShowHomeEnabled(true);
                    txtTitle.setText(R.string.string_verification);
                } else {
                    if (isFromSetting) {
                        actionBar.setDisplayShowHomeEnabled(true);
                    } else {
                        actionBar.setDisplayShowHomeEnabled(false);
                    }
                    txtTitle.setText(R.string.string_add_phone);
                    span.setVisibility(View.VISIBLE);
                }
            }
        }

        register.showProgress(false);
        register.showRegisterButton(true);
        activate.showProgress(false);
        activate.showActivateButton(true);

        // phNumberConfirmed follows the visible screen, which is what askSendConfirmationSms
        // relies on.
        if (index == 2) {
            this.phNumberConfirmed = true;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.hide(register);
            transaction.show(activate);
            transaction.commitAllowingStateLoss();
        } else {
            this.phNumberConfirmed = false;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.hide(activate);
            transaction.show(register);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Starts the Play services SMS retriever; a matching message is delivered as
     * SMS_RETRIEVED_ACTION to smsReceiver, registered in onStart. Start success and failure are
     * only logged.
     */
    public final void startSmsRetrieverClient() {

        SmsRetrieverClient client = SmsRetriever.getClient(this);
        Task<Void> task = client.startSmsRetriever();
        task.addOnSuccessListener(
                aVoid -> {
                    Log.i("test", "Successfully started retriever");
                });
        task.addOnFailureListener(e -> Log.i("test", "Failed started retriever"));
    }

    /**
     * Shows any message as a long toast, for server errors and failures.
     */
    public final void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
