/*
 * Builds the app's "More" screen: a list of buttons for inviting friends, Facebook sharing,
 * toggling Instagram media import, balances and membership, settings, connection status,
 * migration, account removal and about. onCreate creates the service helper and registers the
 * Facebook share and login callbacks. onCreateView wires every button and fills the first texts.
 * onResume redraws balances through updateUI. onStart registers a local broadcast receiver and
 * starts a one-second timer that refreshes connection status and points; onStop undoes both.
 * Account removal runs from a confirmation dialog to a progress dialog and helper.reset, and ends
 * when the receiver sees the RESET broadcast and asks the app to log out.
 */
package com.quametro.ui.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.connect.Connect;
import com.quametro.instagramkit.AuthData;
import com.quametro.instagramkit.AuthListener;
import com.quametro.instagramkit.InstagramManager;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.ColorManager;
import com.quametro.manager.CreditManager;
import com.quametro.manager.GiftManager;
import com.quametro.manager.SettingManager;
import com.quametro.manager.SubscriptionManager;
import com.quametro.manager.YabbManager;
import com.quametro.services.InteractorServiceHelper;
import com.quametro.ui.AboutActivity;
import com.quametro.ui.AddFriendsActivity;
import com.quametro.ui.AdsActivity;
import com.quametro.ui.MainActivity;
import com.quametro.ui.MigrationActivity;
import com.quametro.ui.MultiChatActivity;
import com.quametro.ui.MyProfileActivity;
import com.quametro.ui.SettingsActivity;
import com.quametro.ui.StickerShopActivity;
import com.quametro.ui.SubscriptionActivity;
import com.quametro.ui.YabbOutActivity;
import com.quametro.util.ButtonAwesome;
import com.quametro.util.DateTimeUtils;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MoreFragment extends CommonFragment {
    /**
     * Request code checked in onActivityResult. Any result with this code opens a group chat and
     * is never passed to the Facebook callback manager, so no other request started here may reuse
     * the value 5.
     */
    public int ACTIVITY_RESULT_GROUP = 5;
    /**
     * Cached subscription value from SubscriptionManager. A value above zero counts as an active
     * membership: it is shown as a date, the buy button is hidden and membership clicks are
     * ignored. Zero or below is shown as the "free" string.
     */
    public int mSubScription = 0;

    /**
     * Point label filled by setPointText, both from onCreateView and from the timer.
     */
    public TextView textPoint;
    /**
     * Exists only between onStart and onStop. Its task runs on the timer's own thread, so it has
     * to post view updates to the UI thread.
     */
    public Timer timerPointText;

    /**
     * The button fields stay null until onCreateView assigns them. That is why updateUI
     * null-checks the buy buttons, and why the refresh methods wrap their work in catches that
     * absorb a RuntimeException.
     */
    public Button internetStatusText;
    public Button btnCreditBuy;
    public Button btnYabbOutBuy;

    public Button btnSubscriptionBuy;

    public ButtonAwesome btnCoin;
    public ButtonAwesome btnYabbOut;
    public ButtonAwesome btnSwtich;
    public ButtonAwesome btnMembership;

    /**
     * Both parts are URI-encoded before they go into the mailto query, so spaces, '&' or '=' in
     * translated strings cannot split the subject from the body. The chooser lets the user pick a
     * mail app. If starting it throws ActivityNotFoundException, a failure toast is shown instead.
     */
    public final void composeEmail() {
        String subject = Uri.encode(getString(R.string.string_invitation_yabb));
        String body = Uri.encode(getString(R.string.string_ivite_email_long));

        Intent sendTo = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:friend@mail?subject=" + subject + "&body=" + body));

        try {
            startActivity(Intent.createChooser(sendTo, getString(R.string.string_choose_email_client)));
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.string_fail_invitation, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Assumes the host is an AppCompatActivity whose custom action-bar view holds
     * button_more_friend. Clicking that button casts the host to MainActivity to open the contact
     * list. Without an action bar nothing is wired.
     */
    public final void initActionBarButtons() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            View actionBarView = actionBar.getCustomView();
            ImageButton vMoreFriends = (ImageButton) actionBarView.findViewById(R.id.button_more_friend);
            vMoreFriends.setOnClickListener(v -> ((MainActivity) getActivity()).showYabbContacts());
        }
    }

    /**
     * The launch helpers only log an ActivityNotFoundException, so a failed start leaves the user
     * on this screen with no message.
     */
    public final void launchAddFriendsPage() {
        try {
            startActivity(new Intent(getActivity(), AddFriendsActivity.class));
        } catch (android.content.ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public final void launchMigrationPage() {
        try {
            startActivity(new Intent(getActivity(), MigrationActivity.class));
        } catch (android.content.ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public final void launchProfilePage() {
        // The current user's ID is read outside the try block, so a failure in Connect here is not
        // caught by the ActivityNotFoundException handler.
        String userID = Connect.getInstance(getActivity()).getCurrentUser().userID;
        try {
            Intent intent = new Intent(getActivity(), MyProfileActivity.class);
            intent.putExtra("userID", userID);
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public final void launchStickerGalleryPage() {
        try {
            startActivity(new Intent(getActivity(), StickerShopActivity.class));
        } catch (android.content.ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets this fragment take part in the host's options-menu callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The group result is handled whatever resultCode is. The returned extras are copied into
        // a MultiChatActivity intent, and any exception in doing so is swallowed.
        if (requestCode == ACTIVITY_RESULT_GROUP) {
            try {
                Intent intent = new Intent(getActivity(), MultiChatActivity.class);
                intent.putExtras(data);
                startActivity(intent);
            } catch (Exception e) {
            }
            return;
        }
        // Other request codes go to the superclass and then to callbackManager. That is how the
        // Facebook share and login callbacks registered in onCreate receive their results.
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // removeAccount depends on this helper, so it has to exist before the remove-account
        // dialog can be confirmed.
        helper = new InteractorServiceHelper(getActivity());
        shareDialog.registerCallback(callbackManager,
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        Toast.makeText(getActivity(), getString(R.string.string_succ_posted_to_facebook), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCancel() {
                        Toast.makeText(getActivity(), getString(R.string.string_cancelled), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Toast.makeText(getActivity(), getString(R.string.string_failed), Toast.LENGTH_SHORT).show();
                    }
                });

        // register callback for login event
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        onClickPostingFacebook();
                        Toast.makeText(getActivity(), String.format(getString(R.string.string_succ_logged_to__), getString(R.string.string_facebook)), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCancel() {
                        Toast.makeText(getActivity(), getString(R.string.string_cancelled), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Toast.makeText(getActivity(), String.format(getString(R.string.string_failed_logged_to__), getString(R.string.string_facebook)), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_more, container, false);

        ButtonAwesome btnHelp = (ButtonAwesome) rootView.findViewById(R.id.button_help);
        // The buttons use the format "%s  %s": an icon-font glyph string, two spaces, then the
        // label.
        btnHelp.setText(String.format("%s  %s", getString(R.string.fa_question_circle_o), getString(R.string.string_help)));
        btnHelp.setOnClickListener(v -> {
            // Clicks can still arrive after the fragment is detached. In that state getString and
            // startActivity would throw, so each handler returns early.
            if (!isAdded()) return;

            try {
                Intent intent = new Intent(getActivity(),
                        AdsActivity.class);
                // AdsActivity is opened with hide_signup set to true.
                intent.putExtra("hide_signup", true);
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                e.printStackTrace();
            }
        });

        ButtonAwesome btnInviteEmail = (ButtonAwesome) rootView.findViewById(R.id.button_invite);
        btnInviteEmail.setText(String.format("%s  %s", getString(R.string.fa_user_plus), getString(R.string.string_invite_by_email)));
        btnInviteEmail.setOnClickListener(v -> {
            if (!isAdded()) return;
            composeEmail();
        });

        ButtonAwesome btnInviteSMS = (ButtonAwesome) rootView.findViewById(R.id.button_invite_by_sms);
        btnInviteSMS.setText(String.format("%s  %s", getString(R.string.fa_user_plus), getString(R.string.string_invite_by_sms)));
        btnInviteSMS.setOnClickListener(v -> {
            if (!isAdded()) return;

            try {
                // ACTION_VIEW with the "vnd.android-dir/mms-sms" type and an "sms_body" extra
                // opens a messaging app with the invite text filled in.
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.putExtra("sms_body", getString(R.string.string_using_yabb_messenger));
                sendIntent.setType("vnd.android-dir/mms-sms");
                startActivity(sendIntent);
            } catch (android.content.ActivityNotFoundException e) {
                e.printStackTrace();
            }
            // The event is logged outside the try block, so it is recorded even when no messaging
            // app could be started.
            YabbManager.getTracker().logEvent("invite_by_sms", null);
        });

        ButtonAwesome btnSharingFacebook = (ButtonAwesome) rootView.findViewById(R.id.button_share_on_facebook);
        btnSharingFacebook.setText(String.format("%s  %s", getString(R.string.fa_facebook), getString(R.string.string_share_on_facebook)));
        btnSharingFacebook.setOnClickListener(v -> {
            if (!isAdded()) return;

            try {
                // onClickPostingFacebook comes from the superclass. If it needs a login first,
                // posting resumes through the login callback registered in onCreate.
                onClickPostingFacebook();

            } catch (android.content.ActivityNotFoundException e) {
                e.printStackTrace();
            }

            YabbManager.getTracker().logEvent("share_on_facebook", null);
        });

        ButtonAwesome btnAddFriends = (ButtonAwesome) rootView.findViewById(R.id.button_add_my_friends);
        btnAddFriends.setText(String.format("%s  %s", getString(R.string.fa_user_plus), getString(R.string.string_add_friends)));
        btnAddFriends.setOnClickListener(v -> launchAddFriendsPage());

        RelativeLayout layout_importmedia = (RelativeLayout) rootView.findViewById(R.id.layout_importmedia);
        layout_importmedia.setVisibility(View.VISIBLE);

        ButtonAwesome btnImportMedia = (ButtonAwesome) rootView.findViewById(R.id.button_import_media);
        btnImportMedia.setText(String.format("%s  %s", getString(R.string.fa_instagram), getString(R.string.string_import_media)));
        // Kept as a field because the disable dialog, the authorize callback and showInstramStatus
        // all change its glyph later: a check circle for enabled, a thin circle for disabled.
        btnSwtich = (ButtonAwesome) rootView.findViewById(R.id.switch_importmedia);
        btnImportMedia.setOnClickListener(v -> {
            if (!isAdded()) return;
            // When import is already on, the click asks whether to stop it instead of authorizing
            // again. "No" only dismisses the shared mMaterialDialog. "Yes" turns the setting off,
            // clears the stored token, switches the glyph and pushes the preferences to the server
            // through updatePrefs.
            if (SettingManager.getInstance(getActivity()).getEnableImportInstagram()) {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_permission, null);

                TextView messageText = (TextView) view.findViewById(R.id.txtMessage);
                messageText.setText(getResources().getString(R.string.string_asking_stop_import_instagram));

                Button btnNotNow = (Button) view.findViewById(R.id.btnNotNow);
                btnNotNow.setOnClickListener(v1 -> mMaterialDialog.dismiss());
                btnNotNow.setText(R.string.string_no);

                Button btnContinue = (Button) view.findViewById(R.id.btnContinue);
                btnContinue.setText(R.string.string_yes);
                btnContinue.setOnClickListener(v12 -> {
                    mMaterialDialog.dismiss();
                    SettingManager.getInstance(getActivity()).setEnableImportInstagram(false);
                    SettingManager.getInstance(getActivity()).setInstagramAccessToken(null);
                    btnSwtich.setText(R.string.fa_circle_thin);
                    // sync settings
                    new InteractorServiceHelper(getActivity()).updatePrefs();
                });

                mMaterialDialog.setContentView(view);
                mMaterialDialog.show();
                return;
            }

            // The user is loaded when not yet registered, so that getId has a value for the
            // AuthData passed to the authorize call.
            User user = User.get();
            if (!user.isRegistered()) {
                UserManager.load(getActivity(), user);
            }

            try {
                // The listener changes state only on a non-empty token. An empty token returns at
                // once and leaves the setting, the token and the glyph as they were. Any
                // RuntimeException thrown while starting authorization is logged and the click
                // ends.
                InstagramManager.getInstance(getActivity()).authorize(getActivity(), new AuthData(user.getId(), "YOUR_INSTAGRAM_APP_ID", "https://auth.example/igauth"), new AuthListener() {
                    @Override
                    public void onSuccess(String accessToken) {
                        // empty token
                        if (TextUtils.isEmpty(accessToken)) {
                            return;
                        }
                        // The enabled flag and the token are saved together and then synced,
                        // matching the way the disable path clears both before syncing.
                        SettingManager.getInstance(getActivity()).setEnableImportInstagram(true);
                        SettingManager.getInstance(getActivity()).setInstagramAccessToken(accessToken);
                        btnSwtich.setText(R.string.fa_check_circle);

                        // sync settings
                        new InteractorServiceHelper(getActivity()).updatePrefs();
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        // Any RuntimeException from showing the failure toast is swallowed.
                        try {
                            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                        } catch (RuntimeException e) {
                        }
                    }
                });
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });

        // Has to run after btnSwtich is assigned. Called earlier, the exception it throws would be
        // absorbed and the glyph left at its layout default.
        showInstramStatus();

        ButtonAwesome btnMyProfile = (ButtonAwesome) rootView.findViewById(R.id.button_profile);
        btnMyProfile.setText(String.format("%s  %s", getString(R.string.fa_user_o), getString(R.string.string_my_profile)));
        btnMyProfile.setOnClickListener(v -> launchProfilePage());

        ButtonAwesome btnStickerGallery = (ButtonAwesome) rootView.findViewById(R.id.button_sticker);
        btnStickerGallery.setText(String.format("%s  %s", getString(R.string.fa_smile_o), getString(R.string.string_sticker_gallery)));
        btnStickerGallery.setOnClickListener(v -> launchStickerGalleryPage());

        RelativeLayout layout_yabbout = (RelativeLayout) rootView.findViewById(R.id.layout_yabbout);
        layout_yabbout.setVisibility(View.VISIBLE);
        btnYabbOut = (ButtonAwesome) rootView.findViewById(R.id.button_yabbout);
        // The balance row and the buy-credit button both open YabbOutActivity.
        btnYabbOut.setOnClickListener(v -> {
            if (!isAdded()) return;
            try {
                Intent intent = new Intent(getActivity(),
                        YabbOutActivity.class);
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                e.printStackTrace();
            }
        });

        btnYabbOutBuy = (Button) rootView.findViewById(R.id.button_buy_credit);
        btnYabbOutBuy.setOnClickListener(v -> {
            if (!isAdded()) return;
            try {
                Intent intent = new Intent(getActivity(),
                        YabbOutActivity.class);
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                e.printStackTrace();
            }
        });


        // member subscription
        RelativeLayout layout_membership = (RelativeLayout) rootView.findViewById(R.id.layout_membership);
        // Read only once here. It decides whether the membership row reacts to clicks and whether
        // the buy button gets a listener at all. If the value is zero now, the buy listener is
        // attached; a later positive value from reloadSubscription only hides that button.
        mSubScription = SubscriptionManager.getInstance(getActivity()).getSubscription();
        layout_membership.setVisibility(View.VISIBLE);
        btnMembership = (ButtonAwesome) rootView.findViewById(R.id.button_membership);
        btnMembership.setOnClickListener(v -> {
            // With an active membership (a value above zero) the row does nothing. This reads the
            // field at click time, so it follows later refreshes.
            if (mSubScription > 0) return;
            if (!isAdded()) return;
            try {
                Intent intent = new Intent(getActivity(),
                        SubscriptionActivity.class);
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                e.printStackTrace();
            }
        });

        btnSubscriptionBuy = (Button) rootView.findViewById(R.id.button_buy_membership);
        if (mSubScription <= 0) {
            btnSubscriptionBuy.setOnClickListener(v -> {
                if (!isAdded()) return;
                try {
                    Intent intent = new Intent(getActivity(),
                            SubscriptionActivity.class);
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            });
        }

        RelativeLayout layout_coins_balance = (RelativeLayout) rootView.findViewById(R.id.layout_coin_balance);
        layout_coins_balance.setVisibility(View.VISIBLE);
        btnCoin = (ButtonAwesome) rootView.findViewById(R.id.button_coins);
        btnCoin.setOnClickListener(v -> {
            if (!isAdded()) return;
            launchRechargePage();
        });

        // Runs after btnCoin is assigned, so the coin text is filled before the first resume.
        reloadBalance();


        btnCreditBuy = (Button) rootView.findViewById(R.id.button_buy);
        btnCreditBuy.setOnClickListener(v -> {
            if (!isAdded()) return;
            launchRechargePage();
        });

        ButtonAwesome btnSettings = (ButtonAwesome) rootView.findViewById(R.id.button_settings);
        btnSettings.setText(String.format("%s  %s", getString(R.string.fa_cog), getString(R.string.string_settings)));
        btnSettings.setOnClickListener(v -> {
            if (!isAdded()) return;

            try {
                Intent intent = new Intent(getActivity(),
                        SettingsActivity.class);
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                e.printStackTrace();
            }
            YabbManager.getTracker().logEvent("settings", null);
        });

        ButtonAwesome btnInternetStatus = (ButtonAwesome) rootView.findViewById(R.id.button_status);
        btnInternetStatus.setText(String.format("%s  %s", getString(R.string.fa_check_circle_o), getString(R.string.string_internet_status)));
        internetStatusText = (Button) rootView.findViewById(R.id.internetStatusText);
        // Shows the connection state at once; the timer started in onStart keeps it current from
        // then on.
        setInternetStatusText();

        ButtonAwesome btnMigration = (ButtonAwesome) rootView.findViewById(R.id.button_migration);
        btnMigration.setText(String.format("%s  %s", getString(R.string.fa_arrow_circle_o_up), getString(R.string.string_migration)));
        btnMigration.setOnClickListener(v -> launchMigrationPage());

        ButtonAwesome btnRemoveAcc = (ButtonAwesome) rootView.findViewById(R.id.button_remove_account);
        btnRemoveAcc.setText(String.format("%s  %s", getString(R.string.fa_times_circle_o), getString(R.string.string_deactivate)));
        btnRemoveAcc.setOnClickListener(v -> {
            if (!isAdded()) return;

            // The event is logged when the dialog opens, before the user confirms.
            YabbManager.getTracker().logEvent("deactive", null);

            try {
                new AlertDialog.Builder(getActivity())
                        .setCancelable(true)
                        .setMessage(R.string.string_are_you_sure)
                        .setTitle(R.string.string_remove_account)
                        .setPositiveButton(R.string.string_yes, (dialog, which) -> {
                            // The progress dialog is created lazily and reused while it exists.
                            // onStop dismisses it and sets it to null, so the next removal builds
                            // a new one.
                            if (mProgressForDeactivate == null) {
                                mProgressForDeactivate = ProgressDialog.show(getActivity(),
                                        "", getString(R.string.string_removing_account), true);
                            }
                            mProgressForDeactivate.show();
                            try {
                                dialog.dismiss();
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            }
                            // Removal finishes asynchronously. The progress dialog stays up until
                            // the receiver gets the RESET broadcast.
                            removeAccount(false);
                        })
                        .setNegativeButton(R.string.string_cancel, (dialog, which) -> {
                            try {
                                dialog.dismiss();
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            }
                        })
                        .show();
            } catch (RuntimeException e) {

            }
        });

        ButtonAwesome btnAbout = (ButtonAwesome) rootView.findViewById(R.id.button_about);
        btnAbout.setText(String.format("%s  %s", getString(R.string.fa_info), getString(R.string.string_about)));
        btnAbout.setOnClickListener(v -> {
            if (isAdded()) {
                showAboutScreen();
            }
        });

        textPoint = (TextView) rootView.findViewById(R.id.textview_point);
        // Skipped when there is no activity, because setPointText may need one to load the user.
        if (getActivity() != null) setPointText();

        // Runs last, once the view exists, to hook up the action-bar contacts button.
        initActionBarButtons();
        return rootView;
    }

    public ProgressDialog mProgressForDeactivate;
    public InteractorServiceHelper helper;
    /**
     * Registered for both DROIDUNREG and RESET but acts only on RESET. It hides the removal
     * progress dialog, then broadcasts ACTION_LOGOUT locally so other parts of the app can react.
     * Intents that arrive while the fragment is detached are ignored.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }
            if ("com.quametro.RESET".equals(intent.getAction())) {
                if (mProgressForDeactivate != null && mProgressForDeactivate.isShowing()) {
                    mProgressForDeactivate.hide();
                }
                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(new Intent("com.quametro.ACTION_LOGOUT"));
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Like initActionBarButtons, this assumes the host is an AppCompatActivity. It sets the
        // custom view and home display options and an elevation of 4.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
            actionBar.setElevation(4);
        }

        // Redraws balances, the import state and membership each time the screen returns, because
        // purchases in other activities can change them.
        updateUI();

        // screen tracking
        FirebaseAnalytics tracker = YabbManager.getTracker();
        if (tracker != null) {
            tracker.setCurrentScreen(getActivity(), "More Screen", null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.quametro.DROIDUNREG");
        filter.addAction("com.quametro.RESET");
        // Registration here is paired with the unregister call in onStop, so the receiver is
        // active only while the fragment is started.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                receiver, filter);
        TimerTask ttPointText = new TimerTask() {
            @Override
            public void run() {
                // The task can fire after the activity starts finishing. Checking first avoids
                // posting UI work to an activity that is going away.
                if (getActivity() == null || getActivity().isFinishing()) return;
                getActivity().runOnUiThread(() -> {
                    setInternetStatusText();
                    setPointText();
                });
            }
        };
        timerPointText = new Timer();
        // First run after 500 ms, then every 1000 ms until onStop cancels the timer.
        timerPointText.schedule(ttPointText, 500, 1000);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(receiver);
        try {
            if (mProgressForDeactivate != null) {
                mProgressForDeactivate.dismiss();
                mProgressForDeactivate = null;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        if (timerPointText != null) {
            // cancel stops further runs, purge drops the cancelled task, and setting the field to
            // null lets onStart build a fresh timer.
            timerPointText.cancel();
            timerPointText.purge();
            timerPointText = null;
        }
    }

    /**
     * Coin balance
     **/
    @Override
    public void reloadBalance() {
        // getString needs an attached fragment, hence the isAdded check. A balance of 25 comes out
        // as the money glyph, two spaces, the label, then " : 25", with digits in the default
        // locale.
        try {
            if (isAdded()) {
                int coinBalance = GiftManager.getInstance(getActivity()).getCoinAmount();

                btnCoin.setText(String.format(Locale.getDefault(), "%s  %s : %d", getString(R.string.fa_money),
                        getString(R.string.string_coin_balance), coinBalance));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public final void reloadSubscription() {
        try {
            if (isAdded()) {
                // The "free" text is the default and is replaced only by a positive subscription
                // value.
                String dateString = getString(R.string.string_free);
                mSubScription = SubscriptionManager.getInstance(getActivity()).getSubscription();
                if (mSubScription > 0) {
                    // A positive value is formatted as "dd MMM yyyy" and the buy button is hidden.
                    // Otherwise the button is made visible again.
                    dateString = DateTimeUtils.getDateWithSecond(mSubScription, "dd MMM yyyy");
                    if (btnSubscriptionBuy != null) {
                        btnSubscriptionBuy.setVisibility(View.GONE);
                    }
                } else {
                    if (btnSubscriptionBuy != null) {
                        btnSubscriptionBuy.setVisibility(View.VISIBLE);
                    }
                }

                btnMembership.setText(String.format(Locale.getDefault(), "%s  %s : %s", getString(R.string.fa_diamond),
                        getString(R.string.string_membership), dateString));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public final void removeAccount(boolean reset) {
        // The flag is forwarded to helper.reset together with an empty string. The fragment learns
        // the outcome only through the RESET broadcast.
        helper.reset(reset, "");

    }

    public final void setInternetStatusText() {
        try {
            // Connected shows green. Disconnected shows white in dark mode and light gray
            // otherwise, so the text stays readable on either theme.
            if (JabberLayer.getInstance().isConnected()) {
                internetStatusText.setTextColor(getResources().getColor(R.color.green));
                internetStatusText.setText(R.string.string_internet_connected);
            } else {
                if (YabbManager.getInstance().isDarkMode(getActivity())) {
                    internetStatusText.setTextColor(getResources().getColor(R.color.white));
                } else {
                    internetStatusText.setTextColor(getResources().getColor(R.color.light_gray));
                }

                internetStatusText.setText(R.string.string_internet_disconnected);
            }
        } catch (RuntimeException e) {
        }
    }

    public final void setPointText() {
        try {
            // While the jabber layer is inactive the label is made visible but its text is left as
            // it was.
            if (!JabberLayer.getInstance().isActive()) {
                textPoint.setVisibility(View.VISIBLE);
                return;
            }
            User user = User.get();
            if (!user.isRegistered()) {
                UserManager.load(getActivity(), user);
            }

            textPoint.setVisibility(View.VISIBLE);
            int point = user.getPoint();
            // Values of 1 or less, including 0 and negative values, use the singular string: a
            // point value of 1 picks the singular form and 3 picks the plural.
            if (point <= 1) {
                textPoint.setText(String.format(getString(R.string.string__point),
                        point));
            } else {
                textPoint.setText(String.format(getString(R.string.string__points),
                        point));
            }
            textPoint.setTextColor(0xFF336600);
        } catch (RuntimeException e) {
        }
    }

    public final void showAboutScreen() {
        try {
            Intent intent = new Intent(getActivity(), AboutActivity.class);
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            e.printStackTrace();
        }

        YabbManager.getTracker().logEvent("about", null);
    }

    public final void showBalance() {
        try {
            // A credit of 2.5 shows as "$2.50". Because the default locale is used, it may show as
            // "$2,50" in locales with a decimal comma. Zero or less shows the no-credit string.
            float balance = CreditManager.getInstance(getActivity()).getCreditAmount();
            if (balance > 0) {
                btnYabbOut.setText(String.format(Locale.getDefault(), "%s  %s : $%.02f", getString(R.string.fa_credit_card),
                        getString(R.string.string_yabbout), balance));
            } else {
                btnYabbOut.setText(String.format(Locale.getDefault(), "%s  %s : %s", getString(R.string.fa_credit_card),
                        getString(R.string.string_yabbout), getString(R.string.string_nocredit)));
            }
        } catch (RuntimeException e) {
        }
    }

    public final void showInstramStatus() {
        try {
            // The glyph reflects the stored setting only, not whether the saved token still works.
            if (SettingManager.getInstance(getActivity()).getEnableImportInstagram()) {
                btnSwtich.setText(R.string.fa_check_circle);
            } else {
                btnSwtich.setText(R.string.fa_circle_thin);
            }
        } catch (RuntimeException e) {
        }
    }

    /**
     * Each balance is drawn twice: once right away from cached values, then again when the
     * manager's refresh callback returns a non-null result. A null result leaves the cached text
     * in place. The buy buttons get no background in dark mode and the left-bubble drawable from
     * ColorManager otherwise.
     */
    public void updateUI() {
        // credit balance
        CreditManager.getInstance(getActivity()).balance(result -> {
            if (result != null) {
                showBalance();
            }
        });

        showBalance();

        if (btnYabbOutBuy != null) {
            if (YabbManager.getInstance().isDarkMode(getActivity())) {
                // Passing null removes the drawable, so the button blends into the dark
                // background.
                btnYabbOutBuy.setBackground(null);
            } else {
                btnYabbOutBuy.setBackgroundResource(ColorManager.getInstance().bubbleLeftBackground());
            }
        }

        showInstramStatus();

        // coin balance
        GiftManager.getInstance(getActivity()).updateBalance(result -> {
            if (result != null) {
                reloadBalance();
            }
        });

        reloadBalance();

        if (btnCreditBuy != null) {
            if (YabbManager.getInstance().isDarkMode(getActivity())) {
                btnCreditBuy.setBackground(null);
            } else {
                btnCreditBuy.setBackgroundResource(ColorManager.getInstance().bubbleLeftBackground());
            }
        }

        // The callback redraws membership through reloadSubscription, which also updates
        // mSubScription. Clicks on the membership row read that field at click time.
        SubscriptionManager.getInstance(getActivity()).updateSubscription(result -> {
            if (result != null) {
                reloadSubscription();
            }
        });
        reloadSubscription();
        if (btnSubscriptionBuy != null) {
            if (YabbManager.getInstance().isDarkMode(getActivity())) {
                btnSubscriptionBuy.setBackground(null);
            } else {
                btnSubscriptionBuy.setBackgroundResource(ColorManager.getInstance().bubbleLeftBackground());
            }
        }
    }
}
