/*
 * Collects an ID and password, sends them for registration through InteractorServiceHelper, and
 * waits for the result as a local broadcast with the action "com.quametro.ID_REGISTRATION". The
 * receiver is registered in onStart and removed in onStop, so a result that arrives while the
 * screen is stopped is not handled here. When the result has no error and the stored login type is
 * 15, the returned fields are copied into the User, the credit, gift, setting and chat-migration
 * managers and the default preferences. The user is then saved, a local account is created and
 * Jabber is logged in if it is not connected. The activity then finishes with RESULT_OK; an error
 * string only shows a toast and keeps the screen open.
 */
package com.quametro.ui;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
import com.quametro.util.ButtonAwesome;
import com.quametro.util.PhoneNumberIsoUtils;
import com.quametro.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class PasswordRegisterActivity extends CommonActionBarActivity {

  /**
   * Sends the registration request, and also clears app data when a different ID registers.
   */
  public InteractorServiceHelper mInteractorServiceHelper;

  public EditText mEditTextID;
  public EditText mEditTextPassword;
  /**
   * Taken from User.get() in initData; handleRegisterResult fills it from the result extras before
   * saving it.
   */
  public User mUser;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_password_register);

    initData();
    initUI();
  }

  /** 화면에 보여줄 정보를 초기화한다. */
  public final void initData() {

    mInteractorServiceHelper = new InteractorServiceHelper(this);
    mUser = User.get();
  }

  /** 화면의 UI를 초기화한다. */
  public final void initUI() {

    final ActionBar ab = getSupportActionBar();
    if (ab != null) {
      ab.setDisplayShowCustomEnabled(true);
      ab.setCustomView(R.layout.actionbar_custom);
      View v = ab.getCustomView();
      TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
      txtTitle.setText(getString(R.string.string_password).toUpperCase());

      Space span = (Space) v.findViewById(R.id.span);
      span.setVisibility(View.VISIBLE);
      // The "attach" extra defaults to false, which shows the up arrow; only a true value hides
      // it.
      boolean attach = getIntent().getBooleanExtra("attach", false);

      if (attach) {
        ab.setDisplayHomeAsUpEnabled(false);
      } else ab.setDisplayHomeAsUpEnabled(true);
    }
    mEditTextID = (EditText) findViewById(R.id.edittext_id);
    mEditTextPassword = (EditText) findViewById(R.id.edittext_password);

    mEditTextID.requestFocus();
    ButtonAwesome buttonRegister = (ButtonAwesome) findViewById(R.id.button_register);
    buttonRegister.setOnClickListener(mButtonRegisterClickListener);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    int id = item.getItemId();
    // Only the home item is handled, but true is returned for every item, so no selection reaches
    // the superclass.
    if (id == android.R.id.home) {
      hideSoftKeyboard();
      setResult(RESULT_CANCELED);
      finish();
    }
    return true;
  }

  @Override
  public void onResume() {
    super.onResume();

    FirebaseAnalytics tracker = YabbManager.getTracker();
    if (tracker != null) {
      tracker.setCurrentScreen(this, "Password Register Screen", null);
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    IntentFilter intentFilter = YabbApi.createRegisterEventIntentFilter();
    // dismissProgress runs for any broadcast this filter matches, but only the registration action
    // is acted on.
    intentFilter.addAction("com.quametro.ID_REGISTRATION");

    LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter);
  }

  @Override
  public void onStop() {

    // Unregistering here mirrors the registration in onStart, so the receiver is only live between
    // onStart and onStop.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);

    super.onStop();
  }

  @SuppressWarnings("deprecation")
  public View.OnClickListener mButtonRegisterClickListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {

          // The text is not trimmed, so an ID of only spaces counts as non-empty. An empty ID
          // shows a toast, while an empty password with a non-empty ID does nothing at all.
          String userId = mEditTextID.getText().toString();
          if (!userId.isEmpty()) {
            String password = mEditTextPassword.getText().toString();

            if (password.isEmpty()) {
              // an empty password is silently ignored
            } else {
              hideSoftKeyboard();
              // The progress indicator stays up until a broadcast reaches onReceive.
              showProgress();

              // If no ISO info is found, null is sent in place of the icc value; the type is
              // always "YB".
              PhoneNumberIsoUtils.IsoInfo isoInfo =
                  PhoneNumberIsoUtils.getIsoInfo(PasswordRegisterActivity.this);
              String type = "YB";
              mInteractorServiceHelper.sendIdPasswordForRegister(
                  userId, password, type, isoInfo != null ? isoInfo.icc : null);
            }
          } else {
            Toast.makeText(
                    PasswordRegisterActivity.this,
                    getString(R.string.string_enter_validate_id),
                    Toast.LENGTH_LONG)
                .show();
          }
        }
      };

  public BroadcastReceiver mBroadcastReceiver =
      new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

          // A finishing activity ignores the broadcast entirely, including the progress dismissal.
          if (isFinishing()) {
            return;
          }

          dismissProgress();

          String action = intent.getAction();
          Bundle extras = intent.getExtras();

          if ("com.quametro.ID_REGISTRATION".equals(action)) {
            handleRegisterResult(extras);
          }
        }
      };

  public final void handleRegisterResult(Bundle extras) {
    // A missing "error" key means success. Otherwise the error is shown as a toast, the activity
    // stays open and the user can retry.
    String error = extras.getString("error");
    if (null == error) {
      // Only login type 15 applies the returned data; any other type skips straight to RESULT_OK
      // without saving anything.
      if (mUser.getLoginType() == 15) {
        Activity activity = this;
        String id = extras.getString("id");
        String pass = extras.getString("pass");
        // Local data is wiped and the chat database is downloaded only when no ID is stored or the
        // stored ID differs from the returned one. Re-registering the same ID keeps existing data.
        if (mUser.getId() == null || (mUser.getId() != null && !mUser.getId().equals(id))) {
          // 새로운 아이디로 가입한경우 기존 db init
          mInteractorServiceHelper.clearAppData(false);
          // create db & download
          ChatMigrationManager.getInstance(activity)
              .downloadChatDatabase(
                  id,
                  pass,
                  success -> {
                    // A failed download is silently ignored; only success announces that chat
                    // history is available.
                    if (success) {
                      LocalBroadcastManager.getInstance(activity)
                          .sendBroadcast(new Intent("com.quametro.DOWNLOAD_CHATHISTORY"));
                    }
                  });
        }

        // These setters must run before UserManager.save below, which persists them.
        mUser.setPhone(extras.getString("phone"));
        mUser.setPass(extras.getString("pass"));
        mUser.setPin(extras.getString("pin"));
        mUser.setId(extras.getString("id"));

        mUser.setEmail(extras.getString("email"));
        mUser.setFbid(extras.getString("fbid"));
        mUser.setGgid(extras.getString("ggid"));
        mUser.setMyPhone(extras.getString("myphone"));

        CreditManager.getInstance(activity).setPIN(extras.getString("pin"));
        // A missing "pinbalance" reads as 0, and a missing "coins" reads as 0 through getInt's
        // default.
        CreditManager.getInstance(activity)
            .setCreditAmount(extras.getFloat("pinbalance", 0));
        GiftManager.getInstance(activity).setCoinAmount(extras.getInt("coins"));
        // The Instagram settings change only when their keys are present; otherwise the existing
        // values are kept.
        if (extras.containsKey("ig_status")) {
          SettingManager.getInstance(activity)
              .setEnableImportInstagram(extras.getBoolean("ig_status"));
        }
        if (extras.containsKey("ig_token")) {
          SettingManager.getInstance(activity)
              .setInstagramAccessToken(extras.getString("ig_token"));
        }
        // Only a hash value of exactly 1 marks the password as registered; a missing key reads as
        // 0 and gives false.
        if (extras.getInt("hash") == 1) {
          ChatMigrationManager.getInstance(this).setPasswordRegistered(true);
        } else {
          ChatMigrationManager.getInstance(this).setPasswordRegistered(false);
        }
        UserManager.save(activity, mUser);
        // The account is named by phone. Only a launch with the CREATE_ACCOUNT action reports that
        // name back to the authenticator.
        LocalAccountManager.createAccount(this, mUser.getPhone());
        if ("com.quametro.CREATE_ACCOUNT".equals(getIntent().getAction())) {
          respondOnAccountCreated();
        }

        // Restoring settings runs before the onboarding flags are written; those flags are reset
        // to true on every successful registration.
        setPreviousSetting(extras);
        SharedPreferences.Editor editor =
            PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putBoolean("show_explain_screen", true);
        editor.putBoolean("show_explain_make_friends", true);
        editor.putBoolean("show_first_instagram_dialog", true);
        editor.apply();
        // The login is skipped when Jabber is already connected or when no ID is set.
        if (!JabberLayer.getInstance().isConnected()
            && StringUtils.isNotEmpty(User.get().getId())) {
          JabberLayer.getInstance().login(this, User.get().getId(), User.get().getPass());
        }
      }
      // Reached for every null-error result, including non-15 login types.
      setResult(RESULT_OK);
      finish();
    } else {
      Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }
  }

  public final void respondOnAccountCreated() {
    // Requires the launching intent to carry an "accountAuthenticatorResponse" parcelable; it is
    // only called for the CREATE_ACCOUNT action.
    final AccountAuthenticatorResponse response =
        getIntent().getExtras().getParcelable("accountAuthenticatorResponse");
    final Bundle result = new Bundle();
    result.putString(AccountManager.KEY_ACCOUNT_NAME, mUser.getPhone());
    result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.quametro");
    response.onResult(result);
  }

  /**
   * Rebuilds the profile and notification preferences from the result extras, returning early for
   * new users as the inline comment notes.
   */
  public final void setPreviousSetting(Bundle extras) {
    // 닉네임이 없으면 이전세팅 복구가 실패한 걸로 간주, 저장하지 않는다.(신규가입자)
    String nickname = extras.getString("nickname");
    if (nickname == null || nickname.equals("")) return;

    String origin = extras.getString("origin");

    // A missing birthday becomes "", and both "" and "0" mean no birthday is set.
    String bday = "";
    if (extras.getString("bday") != null) {
      bday = extras.getString("bday");
    }

    String avatar = extras.getString("avatar");

    WeLikeUser connectUser = new WeLikeUser();
    connectUser.userUsername = nickname;
    if (origin != null) connectUser.userInfo = origin;
    connectUser.userGender = extras.getInt("sex");
    extras.getString("pass");
    if (avatar != null) connectUser.userAvatarPath = avatar;

    if (!bday.equals("") && !bday.equals("0")) {
      // The value is parsed as yyyyMMdd in the default locale, so "19900215" gives 15 February
      // 1990. If parsing fails, userBirth stays unset and only a stack trace is printed.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
      try {
        connectUser.userBirth = sdf.parse(bday);
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }
    // A missing "tinder" key reads as 0.
    connectUser.tinderCount = extras.getInt("tinder");
    // The profile is written to disk first and then set as Connect's current user.
    connectUser.saveOnDisk(this);

    Connect.getInstance(this).setUser(connectUser);

    SharedPreferences.Editor editor =
        PreferenceManager.getDefaultSharedPreferences(this).edit();

    // The server sends "no..." flags, so 0 means allowed and the stored boolean is inverted. For
    // example, noprivate=1 stores false, while a missing key reads 0 and stores true.
    editor.putBoolean("allow_private_message", extras.getInt("noprivate") == 0);
    editor.putBoolean("push_notification", extras.getInt("nowlike") == 0);
    editor.putBoolean("push_notification1", extras.getInt("nowcomment") == 0);
    editor.putBoolean("push_notification2", extras.getInt("nowfollow") == 0);

    // Mute arrives in minutes: 30 becomes 1,800,000 ms and is stored as the absolute time now plus
    // 1,800,000. Zero is stored as 0, which means not muted.
    long muteMillis = extras.getLong("mute") * 60 * 1000;
    editor.putLong("mute_setting", muteMillis != 0 ? System.currentTimeMillis() + muteMillis : 0);

    editor.putBoolean("enable-inapp-sound", extras.getInt("nosound") == 0);
    editor.putBoolean("enable-inapp-vibrate", extras.getInt("novibro") == 0);
    editor.putBoolean("enable-push-notification", extras.getInt("notext") == 0);
    // Unlike the "no..." flags, nearby, is_avatar_required, xlog and jlog are positive flags: only
    // an exact 1 stores true.
    editor.putBoolean("peopleNearbyEnable", 1 == extras.getInt("nearby"));
    editor.putBoolean("allow_audio_call", extras.getInt("noacall") == 0);
    editor.putBoolean("allow_video_call", extras.getInt("novcall") == 0);

    editor.putBoolean("is_avatar_required", 1 == extras.getInt("is_avatar_required"));
    editor.putString("instagram_message", extras.getString("instagram_message"));

    editor.putBoolean("xlog", 1 == extras.getInt("xlog"));
    editor.putBoolean("jlog", 1 == extras.getInt("jlog"));
    editor.apply();
  }
}
