/*
 * A popup for incoming messages that can turn the screen on and show over the lock screen. It
 * keeps a list of message intents with the newest at index 0, and `visibleMessageIndex` marks the
 * one shown. New intents from `onNewIntent` or the "RELOAD_NEWMESSAGE" broadcast go to the front.
 * If the newest was showing, the new one is shown; otherwise the index moves up so the same
 * message stays in view. `initData` then `initViews` read the shown intent's extras into fields
 * and render them, and the arrow buttons step through the list. Sending queues a reply for
 * `chatid` and closes, and a timer closes the popup after a minute unless the user typed.
 */
package com.quametro.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.AppHelper;
import com.quametro.R;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.ColorManager;
import com.quametro.manager.YabbManager;
import com.quametro.providers.ChatProviderManager;
import com.quametro.ui.fragments.EditMessageFragment;
import com.quametro.ui.list.Emoji;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class QuickReplyActivity extends CommonActionBarActivity {

    /**
     * Milliseconds, so 60 seconds, passed straight to `Timer.schedule`.
     */
    private static final int INACTIVITY_MAX_TIME = 60000;

    public String userid;
    public String chatid;
    public String message;
    public String username;

    /**
     * Newest first; indexes grow toward older messages.
     */
    public List<Intent> messageIntents = new ArrayList<>();
    public int visibleMessageIndex = 0;
    public Timer selfDestroyTimer;
    /**
     * Set by any text change and never cleared. Once true, no new close timer is scheduled and a
     * pending one does not finish the screen.
     */
    public boolean userStartedEdit = false;

    public EditMessageFragment editMessage;
    public ImageButton leftButton;
    public ImageButton rightButton;

    /**
     * True when the chat in `chatid` is not marked blocked in the provider.
     */
    public boolean canChat()
    {
        return !ChatProviderManager.isUserBlocked(getContentResolver(), chatid);
    }

    /**
     * Returns false when the shown intent has no extras, leaving the fields from the previous
     * message in place; callers then skip re-rendering.
     */
    public final boolean initData() {
        Bundle bundle = messageIntents.get(visibleMessageIndex).getExtras();
        if (bundle == null) {
            return false;
        }

        userid = bundle.getString("userid");
        chatid = bundle.getString("chatid");
        message = bundle.getString("message");


        // Falls back to "+" plus the raw user id, so user id "123" with no friend name gives
        // "+123".
        String friendName = ChatProviderManager.getFriendNameByPhone(getContentResolver(), userid);
        if (!TextUtils.isEmpty(friendName)) {
            username = friendName;
        } else {
            username = "+" + userid;
        }

        // A name that starts with "+" and the admin chat id is replaced by "Yabb".
        if (username!=null&&username.trim().startsWith("+" + AppHelper.getAdminChatId())) {
            username = "Yabb";
        }

        if (message!=null) {
            // The sender prefix is the text before the first colon. When it starts with "+" and
            // the admin chat id, the text becomes "Yabb:" plus everything after that colon, for
            // example "+<admin id>x:hi" becomes "Yabb:hi". Messages with no colon, or one at index
            // 0, are unchanged.
            int first = message.indexOf(":");

            if (first > 0) {
                String prefix = message.substring(0, first);

                if (prefix!=null&&prefix.startsWith("+" + AppHelper.getAdminChatId())) {
                    message = "Yabb:" + message.substring(first + 1);
                }
            }
        }
        return true;
    }

    /**
     * Called again each time the shown message changes, so it re-applies text and fragment
     * settings for the current fields.
     */
    public final void initViews() {
        final TextView txtName = (TextView) findViewById(R.id.name);
        txtName.setText(R.string.app_name);
        TextView txtMessage = (TextView) findViewById(R.id.message);
        txtMessage.setText(Emoji.emojify(this, message));

        editMessage = (EditMessageFragment) getSupportFragmentManager().findFragmentById(R.id.edit_message);
        if (editMessage != null) {
            editMessage.setGalleryButtonEnabled(false);
            editMessage.setAnimationsButtonEnabled(false);
            editMessage.setQuickReplyModeEnable(true);
            editMessage.setOnSendClickListener(sendClickListener);

            editMessage.getMessageEditText().addTextChangedListener(textWatcher);
            editMessage.setWhisperEnable(false);

            // The input area is hidden for the admin chat, so no reply can be typed to it.
            if (chatid !=null && chatid.equals(AppHelper.getAdminChatId())){
                editMessage.getView().setVisibility(View.GONE);
            }
        }

        findViewById(R.id.button_cancel).setOnClickListener(cancelClickListener);
        findViewById(R.id.button_open_chat).setOnClickListener(openChatClickListener);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be chosen before `super.onCreate` creates the window: an opaque black
        // theme on the lock screen, translucent otherwise.
        if (UiUtils.isLockScreen(this)) {
            setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        } else {
            setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        }
        super.onCreate(savedInstanceState);

        // Window flags are added before `setContentView`, controlled by the
        // "unlock-on-push-message" setting, which defaults to on.
        unlockScreenIfNecessary();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_fast_reply);

        View title = findViewById(R.id.title);
        title.setBackgroundColor(ColorManager.getInstance().getSelectedToolbarColor());

        View layout = findViewById(R.id.messageContainer);
        layout.setBackgroundColor(ColorManager.getInstance().getSelectedBackgroundColor());

        leftButton = (ImageButton) findViewById(R.id.leftButton);
        // Left moves to an older message, which is a higher index, and stops at the last entry.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (visibleMessageIndex < messageIntents.size() - 1) {
                    visibleMessageIndex++;

                    if (initData()) {
                        initViews();
                        updateButtonAvailability();
                    }
                }
            }
        });
        rightButton = (ImageButton) findViewById(R.id.rightButton);
        // Right moves to a newer message, which is a lower index, and stops at 0.
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (visibleMessageIndex > 0) {
                    visibleMessageIndex--;

                    if (initData()) {
                        initViews();
                        updateButtonAvailability();
                    }
                }
            }
        });

        // The launching intent goes through the same path as later ones; the list is empty, so it
        // lands at index 0 and is shown.
        onNewIntent(getIntent());

        showActionBar(false);
    }

    public final void unlockScreenIfNecessary() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean unlock = preferences.getBoolean("unlock-on-push-message", true);
        if (unlock){
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // With [C,B,A] showing B at index 1, a new D gives [D,C,B,A] and index 2, so B stays
        // shown. If `initData` fails, the intent stays in the list but buttons and the timer are
        // not updated.
        messageIntents.add(0, intent);

        if (visibleMessageIndex == 0) {
            if (initData()) {
                initViews();
            } else {
                return;
            }
        } else {
            visibleMessageIndex++;
        }

        updateButtonAvailability();
        // Each new message restarts the inactivity timer.
        setSelfDestory();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The user is loaded if needed before clearing the popup flag. Popup and quick-reply flags
        // and the broadcast receiver are active only between `onResume` and `onPause`.
        User user = User.get();
        if (!user.isRegistered()) {
            UserManager.load(this, user);
        }
        user.setPopup(false);

        YabbManager.getInstance().setQuickReplyActive(false);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNewMessageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        User user = User.get();
        if (!user.isRegistered()) {
            UserManager.load(this, user);
        }
        user.setPopup(true);

        YabbManager.getInstance().setQuickReplyActive(true);

        mRootView.setBackgroundColor(getResources().getColor(R.color.little_dark_gray));

        LocalBroadcastManager.getInstance(this).registerReceiver(mNewMessageReceiver, new IntentFilter("com.quametro.RELOAD_NEWMESSAGE"));

        FirebaseAnalytics tracker = YabbManager.getTracker();
        if (tracker != null) {
            tracker.setCurrentScreen(this, "Quick Reply Screen", null);
        }
    }

    public View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String message = editMessage.getMessage();

            // Adds the outgoing row for the shown chat, clears typing state, then sends on a
            // background thread and closes without waiting for the result.
            ChatProviderManager.addOutgoingMessage(getContentResolver(), chatid, message);

            final User user = User.get();
            if (!user.isRegistered()) {
                UserManager.load(QuickReplyActivity.this, user);
            }
            user.setTyping(null);
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        JabberLayer.getInstance().YabbApiSend();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
            finish();
        }
    };

    public View.OnClickListener openChatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // An active connection opens the chat as single-top with the keyboard requested;
            // otherwise the user is sent to `Enter` instead.
            if (JabberLayer.getInstance().isActive()) {
                Intent intent = new Intent(QuickReplyActivity.this, ChatActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("chat-id", chatid);
                intent.putExtra("keyboard", true);
                startActivity(intent);
            } else {
                Intent intent = new Intent(QuickReplyActivity.this, Enter.class);
                startActivity(intent);
            }

            finish();
        }
    };

    public View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            QuickReplyActivity.this.finish();
        }
    };

    public TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Any edit counts as activity, even before the text changes.
            userStartedEdit = true;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            userStartedEdit = true;
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    public BroadcastReceiver mNewMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFinishing()) {
                return;
            }

            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }

            // A "deleted" broadcast closes the popup instead of adding a message.
            if (bundle.getBoolean("deleted")) {
                QuickReplyActivity.this.finish();
                return;
            }

            // Same front-insert and index shift as `onNewIntent`.
            messageIntents.add(0, intent);

            if (visibleMessageIndex == 0) {
                if (initData()) {
                    initViews();
                } else {
                    return;
                }
            } else {
                visibleMessageIndex++;
            }

            updateButtonAvailability();
            setSelfDestory();
        }
    };

    public final void updateButtonAvailability() {
        // With three messages, index 0 shows only left, index 2 shows only right and index 1 shows
        // both.
        if (visibleMessageIndex < messageIntents.size() - 1) {
            leftButton.setVisibility(View.VISIBLE);
        } else {
            leftButton.setVisibility(View.GONE);
        }

        if (visibleMessageIndex > 0) {
            rightButton.setVisibility(View.VISIBLE);
        } else {
            rightButton.setVisibility(View.GONE);
        }
    }

    // Closes the popup after a period of inactivity unless the user started typing
    public final void setSelfDestory() {
        // Cancelling first keeps at most one pending close.
        if (selfDestroyTimer != null) {
            selfDestroyTimer.cancel();
            selfDestroyTimer = null;
        }

        if (userStartedEdit) {
            return;
        }

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Checked again when the task fires because typing may have begun after
                // scheduling; the task runs on the timer's own thread.
                if (!userStartedEdit) {
                    finish();
                }
            }
        };

        selfDestroyTimer = new Timer();
        selfDestroyTimer.schedule(timerTask, INACTIVITY_MAX_TIME);
    }

    @Override
    public void onDestroy() {
        // Stops a pending close from firing after the activity is destroyed.
        if (selfDestroyTimer != null) {
            selfDestroyTimer.cancel();
            selfDestroyTimer = null;
        }
        super.onDestroy();
    }
}
