/*
 * Runs the email step of sign-up, or of linking an email to an existing user, as two fragments
 * shown one at a time. Screen 1 (RegisterEmailFragment) takes the address and screen 2
 * (ActivateFragment) takes the code that was sent. Button presses call InteractorServiceHelper,
 * whose outcomes come back as local broadcasts to interactionResultReceiver; that receiver moves
 * between screens through switchToActivateMode. currentScreenIndex and emailConfirmed track which
 * screen is shown, and emailConfirmed decides whether the register button sends a code or submits
 * one. A successful activation stores the returned user, account, manager values and preferences,
 * then finishes with RESULT_OK.
 */
package com.quametro.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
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
import com.quametro.ui.CommonActionBarActivity;
import com.quametro.ui.UiUtils;
import com.quametro.ui.fragments.ActivateFragment;
import com.quametro.ui.fragments.RegisterEmailFragment;
import com.quametro.util.PhoneNumberIsoUtils;
import com.quametro.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class AuthenticatorEmailActivity extends CommonActionBarActivity
{
	public RegisterEmailFragment register;
	public ActivateFragment activate;
	public InteractorServiceHelper helper;
	
	public User user;
	
	/**
	 * True only when the "type" extra equals "fromSetting". It selects the attach calls, the
	 * titles and the back behaviour.
	 */
	public boolean isFromSetting;
	/**
	 * Read from the "attach" extra. It hides Up on screen 1, makes back do nothing and adds the
	 * Skip menu item.
	 */
	public boolean isAttachMode;
	/**
	 * Set only by switchToActivateMode: true while the code screen is shown, false otherwise.
	 */
	public boolean emailConfirmed;
    
    /**
     * 1 means email entry and 2 means code entry; switchToActivateMode treats any value other than
     * 2 like 1.
     */
    public int currentScreenIndex;
    
    /**
     * The check only requires a non-empty address with an "@" anywhere, so "a@" passes and "ab"
     * gets a toast. The same listener also serves as the code screen's resend button, so a resend
     * goes through this check and the confirmation dialog.
     */
    public View.OnClickListener mRegisterListener = v-> {
            if (TextUtils.isEmpty(register.getEmail()) || !register.getEmail().contains("@")) {
                UiUtils.longToast(this, R.string.string_enter_your_email_address);
                return;
            } else {
                askSendConfirmationSms();
            }
        };
        
	public View.OnClickListener mActivateListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	String code = activate.getActivationCode();
        	activate.showProgress(true);

			// The settings flow and every login type other than 14 use the attach call keyed by
			// the stored phone. Only login type 14 outside settings registers by email, passing
			// the device's ISO icc, or null when none is available.
			if (isFromSetting) {
				helper.activateVerificationCodeForAttachEmail(register.getEmail(), user.getPhone(), code);
			} else if(user.getLoginType() == 14){
				PhoneNumberIsoUtils.IsoInfo isoInfo = PhoneNumberIsoUtils.getIsoInfo(AuthenticatorEmailActivity.this);
				helper.activateVerificationCodeForRegisterEmail(register.getEmail(), code, isoInfo != null ? isoInfo.icc : null);
			} else {
				helper.activateVerificationCodeForAttachEmail(register.getEmail(), user.getPhone(), code);
			}	
        }
    };
    
    public View.OnClickListener mCallMeBackListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	helper.callmeback();
        }
    };
    
    /**
     * Handles outcomes broadcast after the helper's requests. It is registered in onStart and
     * removed in onStop, so results sent while the activity is stopped do not reach it.
     */
    public BroadcastReceiver interactionResultReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Bundle data = intent.getExtras();
            
            if ("com.quametro.REGISTER".equals(action))
            {
                handleRegisterResult(data);
            }
            else if ("com.quametro.ACTIVATE".equals(action))
            {
                handleActivateResult(data);
            }
            else if("com.quametro.FAILURE".equals(action))
            {
                // A failure sends the user back to email entry. The toast reads "cause" from the
                // broadcast's extras.
                currentScreenIndex = 1;
            	switchToActivateMode(currentScreenIndex);
            	toast("An error occured: " + data.getString("cause"));
            }
            else if ("com.quametro.ATTACHVERIFY".equals(action)) {
	            int errorCode = data.getInt("errorcode");
	            final String error = data.getString("error");
	
	            // Only -1 marks a failure here. Any other code, including 0 for a missing key,
	            // stores the typed address on the user, saves it and closes with RESULT_OK; a
	            // failure shows the error and keeps the code screen.
	            if (errorCode != -1) {
					user.setEmail(register.getEmail());
					UserManager.save(AuthenticatorEmailActivity.this, user);
					AuthenticatorEmailActivity.this.setResult(Activity.RESULT_OK);
					finish();
	            }
				else{
					toast(error);
					currentScreenIndex = 2;
					switchToActivateMode(currentScreenIndex);
				}
            } else if ("com.quametro.ATTACH".equals(action)) {
		        handleRegisterResult(data);
	        }
        }
    };
    
    /**
     * Defaults to screen 2 even when result is null. Only errorcode -1 shows the error and returns
     * to screen 1; a missing code reads as 0 and still leads to screen 2.
     */
    public final void handleRegisterResult(Bundle result)
    {
        currentScreenIndex = 2;
        
        if(result != null)
        {
            String error = result.getString("error");
            
            if (result.getInt("errorcode") == -1)
            {
            	toast(error);
                currentScreenIndex = 1;
            }
        }
        
        switchToActivateMode(currentScreenIndex);
    }
    
    /**
     * Copies the login fields onto user before UserManager.save, so the saved user and the account
     * created from user.getId() carry the server values. The email comes from the form, not from
     * the result.
     */
    public final void handleLoginResult(Bundle result)
    {
	    user.setPhone(result.getString("phone"));
	    user.setPass(result.getString("pass"));
	    user.setPin(result.getString("pin"));
	    user.setId(result.getString("id"));
	    user.setFbid(result.getString("fbid"));
	    user.setGgid(result.getString("ggid"));
	    user.setMyPhone(result.getString("myphone"));
	    user.setEmail(register.getEmail());

	    CreditManager.getInstance(this).setPIN(result.getString("pin"));
	    CreditManager.getInstance(this).setCreditAmount(result.getFloat("pinbalance", 0));
	    GiftManager.getInstance(this).setCoinAmount(result.getInt("coins", 0));

	    if (result.containsKey("ig_status"))
		    SettingManager.getInstance(this).setEnableImportInstagram(result.getBoolean("ig_status"));
	    if (result.containsKey("ig_token"))
		    SettingManager.getInstance(this).setInstagramAccessToken(result.getString("ig_token"));

	    // A hash of 1 records that a password is registered; any other value, or a missing key,
	    // stores false.
	    if (result.getInt("hash") == 1)
		    ChatMigrationManager.getInstance(this).setPasswordRegistered(true);
	    else
		    ChatMigrationManager.getInstance(this).setPasswordRegistered(false);

	    UserManager.save(this,  user);
	    LocalAccountManager.createAccount(this, user.getId());

	    // The waiting framework response is answered only when the framework's create action
	    // launched this screen.
	    if ("com.quametro.CREATE_ACCOUNT".equals(getIntent().getAction()))
	    {
		    AuthenticatorEmailActivity.this.respondOnAccountCreated();
	    }
	    setPreviousSetting(result);

	    // These hint flags are set back to true on every login.
	    SharedPreferences mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(AuthenticatorEmailActivity.this);

	    SharedPreferences.Editor mPrefsEditor = mSharedPrefs.edit();
	    mPrefsEditor.putBoolean("show_explain_screen", true);
	    mPrefsEditor.putBoolean("show_explain_make_friends", true);

	    mPrefsEditor.putBoolean("show_first_instagram_dialog", true);
	    mPrefsEditor.apply();

	    // Chat login starts only when no connection exists and the user id is non-empty.
	    if (!JabberLayer.getInstance().isConnected() && StringUtils.isNotEmpty(user.getId()))
	    {
		    JabberLayer.getInstance().login(this, user.getId(), user.getPass());
	    }

	    setResult(Activity.RESULT_OK);
	    finish();
    }
    
    /**
     * Only errorcode 2 counts as success, and only login type 14 goes on to log in. Any other code
     * shows the failure toast, sets RESULT_CANCELED and stays on the code screen.
     */
    public final void handleActivateResult(Bundle result)
    {
        activate.showProgress(false);
        
        int errorCode = result.getInt("errorcode");
        String error = result.getString("error");
        
        if(errorCode == 2)
        {
        	if(user.getLoginType() == 14)
        	{
                String userid = result.getString("id");
                String password = result.getString("pass");
                String oldId = user.getId();

                //Check compatible user id in setting
                if(oldId == null || !oldId.equals(userid))
                {
                    helper.clearAppData(false);
                    ChatMigrationManager.getInstance(AuthenticatorEmailActivity.this).downloadChatDatabase(userid, password, downloaded ->
                    {
                        if(downloaded)
                        {
                            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(AuthenticatorEmailActivity.this);
                            localBroadcastManager.sendBroadcast(new Intent("com.quametro.DOWNLOAD_CHATHISTORY"));
                        }
                    });

                    handleLoginResult(result);
                }
                else
                {
                    handleLoginResult(result);
                }
        	}
        }
        else
        {
            Toast.makeText(this, getString(R.string.string_account_activation_failed) + ": " + error, Toast.LENGTH_LONG).show();
            this.setResult(Activity.RESULT_CANCELED);
            currentScreenIndex = 2;
            switchToActivateMode(currentScreenIndex);
        }
    }

	/**
	 * Reports the account name (the user's phone) and type back to the framework caller. The
	 * launching intent must carry the response extra, because both the extras and the response are
	 * used without checks.
	 */
	public final void respondOnAccountCreated()
    {
        AccountAuthenticatorResponse response = this.getIntent().getExtras().getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        Bundle bundle = new Bundle();
        bundle.putString(AccountManager.KEY_ACCOUNT_NAME, user.getPhone());
        bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.quametro");
        response.onResult(bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * In attach mode outside settings, back does nothing, so the user leaves through the Skip item
	 * instead.
	 */
	@Override
	public void onBackPressed()
	{
        if (isFromSetting)
           super.onBackPressed();
        else if (!isAttachMode)
	        super.onBackPressed();
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.auth_email_activity);
        // A missing type means the screen was not opened from settings; any other value leaves the
        // default of false.
        String strMode = getIntent().getStringExtra("type");
	    if (null == strMode)
	        isFromSetting = false;
	    else if (strMode.equals("fromSetting"))
            isFromSetting = true;
	    isAttachMode = getIntent().getBooleanExtra("attach", false);
	    
        //Setup actionbar
        ActionBar actionbar = this.getSupportActionBar();
        if(actionbar != null)
        {
            actionbar.setDisplayShowCustomEnabled(true);
            actionbar.setCustomView(R.layout.actionbar_custom);
	        if (isFromSetting)
	            actionbar.setDisplayHomeAsUpEnabled(true);
            else if (isAttachMode)
		        actionbar.setDisplayHomeAsUpEnabled(false);
            else
                actionbar.setDisplayHomeAsUpEnabled(true);
        }

	    Account account = LocalAccountManager.getExistingAccount(this);
	    user = User.get();

        // When an account already exists outside settings, the create action shows a toast, and a
        // registered user who is not attaching finishes at once. finish() does not return early,
        // so the rest of onCreate still runs.
        if (account != null && !isFromSetting)
        {
            if ("com.quametro.CREATE_ACCOUNT".equals(getIntent().getAction()))
            {
	            Toast.makeText(this, R.string.string_account_exists, Toast.LENGTH_LONG).show();
            }
	        if (user.isRegistered() && !isAttachMode)
                    finish();
        }

        helper = new InteractorServiceHelper(this);
	    
        register = (RegisterEmailFragment)getSupportFragmentManager().findFragmentById(R.id.register_email_fragment);
        register.setOnRegisterClickListener(mRegisterListener);
	    register.showProgress(false);
	    register.showRegisterButton(true);

        activate = (ActivateFragment)getSupportFragmentManager().findFragmentById(R.id.activate_fragment);
        activate.showProgress(false);
        activate.showActivateButton(true);
        activate.setEmailMode(true);
        activate.setOnActivateClickListener(mActivateListener);
	    activate.setOnResendSmsClickListener(mRegisterListener);
        activate.setOnCallMeBackClickListener(mCallMeBackListener);
        
        //Define initial mode
	    if(user.getEmail() != null)
		    register.setEmail(user.getEmail());

	    // The starting screen comes from "current_page" (default 1). Saved state overrides it,
	    // choosing 2 when the code fragment was visible.
	    currentScreenIndex = getIntent().getIntExtra("current_page", 1);
	    if (savedInstanceState != null)
		    currentScreenIndex = savedInstanceState.getBoolean("activate") ? 2 : 1;
        switchToActivateMode(currentScreenIndex);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up on the code screen returns to email entry instead of leaving. On screen 1 it cancels,
        // hides the keyboard and closes.
        if(item.getItemId() == android.R.id.home)
        {
        	if(currentScreenIndex == 2)
        	{
				currentScreenIndex = 1;
	            switchToActivateMode(currentScreenIndex);
	            return true;
        	}

            this.setResult(Activity.RESULT_CANCELED);
            hideSoftKeyboard();
            finish();
        }
	    else if (item.getItemId() == 1)
	    {
		    this.setResult(Activity.RESULT_OK);
		    finish();
	    }

        return true;
    }

    @Override
    public void onPause()
    {
        // Paired with the registration in onResume, so the code autofill receiver listens only
        // while the activity is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mVerifyCodeReceiver);
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it is prepared, so Skip appears only in attach mode.
        menu.clear();

	    if (isAttachMode)
	    {
            MenuItem miItem1 = menu.add(Menu.NONE, 1, Menu.NONE, R.string.string_skip);
		    MenuItemCompat.setShowAsAction(miItem1, MenuItem.SHOW_AS_ACTION_ALWAYS);
	    }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Fills the code field from the "verify_code" extra of a "verify_code_received" local
     * broadcast.
     */
    public BroadcastReceiver mVerifyCodeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent data)
        {
            String code = data.getStringExtra("verify_code");
            activate.setActivationCode(code);
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mVerifyCodeReceiver, new IntentFilter("verify_code_received"));

	    FirebaseAnalytics mFirebaseAnalytics = YabbManager.getTracker();
	    if (null != mFirebaseAnalytics)
	    {
            //Google Analytics
            mFirebaseAnalytics.setCurrentScreen(this, "Email Verification Screen", null /* class override */);
	    }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("activate", activate.isVisible());
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Adds the attach, import, call-back and attach-verify actions to the register filter, so
        // one receiver handles all of these results.
        IntentFilter intentFilter = YabbApi.createRegisterEventIntentFilter();
        intentFilter.addAction("com.quametro.IMPORT");
        intentFilter.addAction("com.quametro.ATTACH");
        intentFilter.addAction("com.quametro.CALLMEBACK");
        intentFilter.addAction("com.quametro.ATTACHVERIFY");

        LocalBroadcastManager.getInstance(this).registerReceiver(interactionResultReceiver, intentFilter);
    }

    @Override
    public void onStop()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(interactionResultReceiver);
        super.onStop();
    }

    /**
     * Sets the title and the Up button for the current flow and step, resets both fragments'
     * progress and buttons, then shows exactly one fragment and records emailConfirmed. Step 2
     * shows the code form and any other value shows the email form; for example, step 2 outside
     * settings turns Up on and shows the verification title.
     */
    public final void switchToActivateMode(int step)
    {

	    ActionBar actionbar = this.getSupportActionBar();
	    if(actionbar != null)
	    {
		    View v = actionbar.getCustomView();
		    TextView title = (TextView)v.findViewById(R.id.txtTitle);
		    Space spaceSkip = (Space) v.findViewById(R.id.span);
		    if (isFromSetting)
		    {
			    if(step == 2)
				    title.setText(R.string.string_verification);
			    else
				    title.setText(R.string.string_add_email);
            }
	        else
		    {
			    if(step == 2)
			    {
				    actionbar.setDisplayHomeAsUpEnabled(true);
				    title.setText(R.string.string_verification);
			    }
			    else
			    {
				    if (isAttachMode)
                        actionbar.setDisplayHomeAsUpEnabled(false);
				    else
					    actionbar.setDisplayHomeAsUpEnabled(true);
					title.setText(R.string.string_add_email);
				}
			    // The skip spacer is shown only outside the settings flow.
			    spaceSkip.setVisibility(View.VISIBLE);
		    }
	    }

	    register.showProgress(false);
	    register.showRegisterButton(true);

	    activate.showProgress(false);
	    activate.showActivateButton(true);
	    
	    // A result can arrive after the state has been saved, so the commits allow state loss and
	    // the visible form still matches emailConfirmed.
	    try{
		    if(step == 2)
		    {
			    emailConfirmed = true;
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.hide(register);
				fragmentTransaction.show(activate);
		        fragmentTransaction.commitAllowingStateLoss();
		    }
		    else
		    {
			    emailConfirmed = false;
				FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
				fragmentTransaction.hide(activate);
				fragmentTransaction.show(register);
				fragmentTransaction.commitAllowingStateLoss();
		    }
		}catch(Exception e){}
    }
    
    public final void toast(String message)
    {
    	Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

	/**
	 * Uses the same routing as the activate listener: settings and login types other than 14
	 * attach by phone, while type 14 registers with the icc.
	 */
	public void sendConfirmationCodeAgain() {
		if (isFromSetting) {
			helper.sendVerificationCodeToEmailForAttach(register.getEmail(), user.getPhone());
		} else if (user.getLoginType() == 14) {
			PhoneNumberIsoUtils.IsoInfo isoInfo = PhoneNumberIsoUtils.getIsoInfo(AuthenticatorEmailActivity.this);
			helper.sendVerificationCodeToEmailForRegister(register.getEmail(), isoInfo != null ? isoInfo.icc : null);
		} else {
			helper.sendVerificationCodeToEmailForAttach(register.getEmail(), user.getPhone());
		}
	}

	/**
	 * Before confirmation, a dialog confirms the address and then sends a code. Settings and
	 * attach mode use the attach call and plain sign-up uses the register call, so routing here
	 * follows isAttachMode rather than login type. Once emailConfirmed is true, the button submits
	 * the entered code instead.
	 */
	public final void askSendConfirmationSms()
	{
		if(!emailConfirmed) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.string_email_confirmation)
					.setCancelable(true)
					.setMessage(String.format(getString(R.string.string_we_will_sms_email_proceed), register.getEmail()))
					.setPositiveButton(R.string.string_yes, (dialog, which) -> {
						register.showProgress(true);
						if (isFromSetting) {
							helper.sendVerificationCodeToEmailForAttach(register.getEmail(), user.getPhone());
						} else if (!isAttachMode) {
							PhoneNumberIsoUtils.IsoInfo isoInfo = PhoneNumberIsoUtils.getIsoInfo(AuthenticatorEmailActivity.this);
							helper.sendVerificationCodeToEmailForRegister(register.getEmail(), isoInfo != null ? isoInfo.icc : null);
						} else {
							helper.sendVerificationCodeToEmailForAttach(register.getEmail(), user.getPhone());
						}
					})
					.setNegativeButton(R.string.string_cancel, null)
					.show();
	    }else {
			String code = activate.getActivationCode();
			register.showProgress(true);

			if (isFromSetting) {
				helper.activateVerificationCodeForAttachEmail(register.getEmail(), user.getPhone(), code);
			} else if (!isAttachMode) {
				PhoneNumberIsoUtils.IsoInfo isoInfo = PhoneNumberIsoUtils.getIsoInfo(AuthenticatorEmailActivity.this);
				helper.activateVerificationCodeForRegisterEmail(register.getEmail(), code, isoInfo != null ? isoInfo.icc : null);
			} else {
				helper.activateVerificationCodeForAttachEmail(register.getEmail(), user.getPhone(), code);
			}
		}
	}

	/**
	 * Builds the social profile from the result and copies server settings into the default
	 * preferences. Most flags are inverted: a server value of 0 for a "no…" key means enabled.
	 * nearby, is_avatar_required, xlog and jlog are on only when the value is 1.
	 */
	public final void setPreviousSetting(Bundle result) {

        //user setting
        String nickname = result.getString("nickname");
        if (StringUtils.isEmpty(nickname)) nickname = "";
        String status = result.getString("origin");
        String birthday = "";
        // A missing birthday stays "", and "" or "0" skips date parsing.
        if (null != result.getString("bday")) birthday = result.getString("bday");
        String path = result.getString("avatar");

        WeLikeUser social_user = new WeLikeUser();
        social_user.userUsername = nickname;
        social_user.userID = this.user.getId();
        if (status != null)
            social_user.userInfo = status;
        else social_user.userInfo = getString(R.string.string_whatsup);
        social_user.userGender = result.getInt("sex");
        if(path != null)
            social_user.userAvatarPath = path;
        // The date is parsed as yyyyMMdd, so "19900215" becomes 15 February 1990. An unparseable
        // value leaves userBirth unset and prints the stack trace.
        if (!birthday.equals("") && !birthday.equals("0"))
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            try
            {
                social_user.userBirth = dateFormat.parse(birthday);
            } catch (ParseException e)
            {
                e.printStackTrace();
            }
        }
        social_user.tinderCount = result.getInt("tinder");
        social_user.saveOnDisk(AuthenticatorEmailActivity.this);
        Connect.getInstance(AuthenticatorEmailActivity.this).setUser(social_user);

		SharedPreferences mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(AuthenticatorEmailActivity.this);

	    SharedPreferences.Editor mPrefsEditor = mSharedPrefs.edit();
		if (result.getInt("noprivate") == 0) {
			mPrefsEditor.putBoolean("allow_private_message", true);
		} else {
			mPrefsEditor.putBoolean("allow_private_message", false);
		}
		if (result.getInt("nowlike") == 0) {
			mPrefsEditor.putBoolean("push_notification", true);
		} else {
			mPrefsEditor.putBoolean("push_notification", false);

		}
		if (result.getInt("nowcomment") == 0) {
			mPrefsEditor.putBoolean("push_notification1", true);

		} else {
			mPrefsEditor.putBoolean("push_notification1", false);
		}
		if (result.getInt("nowfollow") == 0) {
			mPrefsEditor.putBoolean("push_notification2", true);

		} else {
			mPrefsEditor.putBoolean("push_notification2", false);
		}
		// The server's mute value, in minutes, becomes an absolute deadline in epoch milliseconds;
		// for example, 30 becomes now + 1,800,000. A value of 0 or a missing key stores 0.
		long muteTime = 0;

		if (result.getLong("mute") != 0) {
			muteTime = result.getLong("mute");
			muteTime  = muteTime *60*1000;
			muteTime = System.currentTimeMillis() + muteTime;
		}
		mPrefsEditor.putLong("mute_setting", muteTime);
		if (result.getInt("nosound") == 0) {
			mPrefsEditor.putBoolean("enable-inapp-sound", true);

		} else {
			mPrefsEditor.putBoolean("enable-inapp-sound", false);
		}
		if (result.getInt("novibro") == 0) {
			mPrefsEditor.putBoolean("enable-inapp-vibrate", true);

		} else {
			mPrefsEditor.putBoolean("enable-inapp-vibrate", false);
		}
		if (result.getInt("notext") == 0) {
			mPrefsEditor.putBoolean("enable-push-notification", true);

		} else {
			mPrefsEditor.putBoolean("enable-push-notification", false);
		}

		mPrefsEditor.putBoolean("peopleNearbyEnable", (1 == result.getInt("nearby")));
		mPrefsEditor.putBoolean("allow_audio_call", result.getInt("noacall") == 0);
		mPrefsEditor.putBoolean("allow_video_call", result.getInt("novcall") == 0);

		mPrefsEditor.putBoolean("is_avatar_required", (1 == result.getInt("is_avatar_required")));

		mPrefsEditor.putString("instagram_message", result.getString("instagram_message"));

		mPrefsEditor.putBoolean("xlog", (1 == result.getInt("xlog")));
		mPrefsEditor.putBoolean("jlog", (1 == result.getInt("jlog")));

		mPrefsEditor.apply();
	}

}
