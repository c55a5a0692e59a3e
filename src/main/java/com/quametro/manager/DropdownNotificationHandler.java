/*
 * Shows short drop-down notification dialogs at the top of an activity when new chat messages
 * arrive during a session. run starts the session: it records the highest message id so far,
 * starts a timer and registers a content observer on the messages URI. Each observer change starts
 * a background pass that reads the newest unseen message, builds its preview text and posts
 * showPushLikeMessage to the UI thread. Shown dialogs are queued in mPushLikeMessages, and
 * tickPLM, driven by the timer, cancels each one once it is at least 3 seconds old. stop undoes
 * run and dismisses every queued dialog.
 */
package com.quametro.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.quametro.R;
import com.quametro.providers.ChatContract;
import com.quametro.providers.ChatProviderManager;
import com.quametro.providers.TimeBombManager;
import com.quametro.ui.ChatActivity;
import com.quametro.ui.adapters.ChatListAdapter;
import com.quametro.util.UtilDisplay;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class DropdownNotificationHandler {
    public String mChatId;
    public Activity mActivity;
    /**
     * When true, messages belonging to mChatId (the chat the user is in) produce no dialog.
     */
    public boolean mCheckMessageOwner;
    /**
     * Filled by showPushLikeMessage and emptied by tickPLM and stop.
     */
    public Vector<PLM> mPushLikeMessages = new Vector<PLM>();
    public Timer mCheckMessageTimer;
    /**
     * Watermark: the highest message primary id already handled; each pass only asks for messages
     * above it.
     */
    public int mSeenMaxMessageId = 0;
    /**
     * Checked by the observer and by the posted UI callback, so events that arrive after stop show
     * nothing.
     */
    public boolean mSessionBegan = false;

    /**
     * One shown dialog, with its show time in wall-clock milliseconds and its chat id, used for
     * expiry and for the tap action.
     */
    public class PLM {
        public Dialog dialog;
        public long started;
        public String chatid;
    }

    /**
     * The Handler takes the looper of the thread that constructs this object, so onChange runs
     * there.
     */
    public ContentObserver messageCountObserver = new ContentObserver(
            new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            // The older single-argument callback is forwarded so both paths pass through the same
            // session check.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (!mSessionBegan)
                return;

            // The changed URI is ignored; every pass is keyed to the chat set in run.
            String chatId = mChatId;

            onChangeMessages(chatId);

        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }
    };

    public final void onChangeMessages(final String chatId) {
        // Each pass runs on its own thread but holds this object's monitor, so passes run one at a
        // time and never interleave their reads and writes of mSeenMaxMessageId.
        Thread thread = new Thread(() -> {
            synchronized (DropdownNotificationHandler.this) {
            // The id is read before the query, so the watermark only advances to what this pass
            // actually covered.
            final int latestPrimaryId = ChatProviderManager.getLatestMessagePrimaryId(mActivity.getContentResolver());
            final List<String> messageResult = ChatProviderManager.getLatestMessage(mActivity.getContentResolver(), mSeenMaxMessageId, chatId);
            if (messageResult == null)
                return;
            // A message stored after latestPrimaryId was read has its own pass queued behind this
            // one, so this pass leaves it (and the watermark) to that pass.
            if (ChatProviderManager.getLatestMessagePrimaryId(mActivity.getContentResolver()) != latestPrimaryId)
                return;
            // The result is positional: id, phone, body, type, chat id, state, timestamp, mime.
            // Type and state are parsed as long and narrowed to int.
            final String messageID = messageResult.get(0);
            final String phoneStr = messageResult.get(1);
            final String body = messageResult.get(2);
            final int type = (int) Long.parseLong(messageResult.get(3));
            final String fromChatId = messageResult.get(4);
            final int state = (int) Long.parseLong(messageResult.get(5));
            final long timestamp = Long.parseLong(messageResult.get(6));
            final String mime = messageResult.get(7);

            if (phoneStr == null)
                return;

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
            // A message not newer than LastMessageReceivedAt is skipped (the default 0 lets any
            // positive timestamp through). As with a null result or null phone, this return leaves
            // the watermark unchanged.
            long lastReveivedAt = sp.getLong("LastMessageReceivedAt", 0);

            if (timestamp <= lastReveivedAt)
                return;

            boolean isWhisper = TimeBombManager.getInstance(mActivity).isWhisper(messageID);

            String name = ChatProviderManager.getFriendNameByPhone(mActivity.getContentResolver(), phoneStr);
            final String say = ChatListAdapter.getSimpleMessageString(mActivity, name, body, type, mime, true, state, isWhisper);


            if (say != null && !say.isEmpty()) {
                // A type 6 message whose state is neither 0 nor 2 is passed as isHidden, so
                // showPushLikeMessage returns without a dialog. For example, state 1 is hidden and
                // state 2 is shown.
                boolean waitingOtherSide = false;
                if (type == 6)
                    if (state != 2 &&
                            state != 0)
                        waitingOtherSide = true;

                final boolean fromOtherSide = waitingOtherSide;

                mActivity.runOnUiThread(() -> {
                    try {
                        // stop may have run between posting this callback and running it.
                        if (!mSessionBegan)
                            return;
                        if (mCheckMessageOwner) {
                            if (!mChatId.equals(fromChatId)) {
                                showPushLikeMessage(phoneStr, say, fromChatId, fromOtherSide);
                            }
                        } else
                            showPushLikeMessage(phoneStr, say, fromChatId, fromOtherSide);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                });
            }

            // The watermark advances even when the preview text was empty, so that message is not
            // looked at again.
            mSeenMaxMessageId = latestPrimaryId;
            }
        });
        thread.start();
    }

    public void run(Activity activity, String chatId, boolean checkMessageOwner) {
        mActivity = activity;
        mChatId = chatId;
        mCheckMessageOwner = checkMessageOwner;

        mSessionBegan = true;

        // Starting at the current maximum means messages stored before run are never shown.
        mSeenMaxMessageId = ChatProviderManager.getLatestMessagePrimaryId(mActivity.getContentResolver());

        mCheckMessageTimer = new Timer();
        // The first tick is after 1000 ms, then one every 1500 ms. With a 3000 ms lifetime, a
        // dialog stays up between 3 and about 4.5 seconds.
        mCheckMessageTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                UtilDisplay.dispatch(() -> tickPLM());
            }
        }, 1000, 1500);

        // notifyForDescendants is false, so only notifications for the messages URI itself trigger
        // a pass.
        mActivity.getContentResolver().registerContentObserver(ChatContract.Messages.CONTENT_URI, false, messageCountObserver);
    }

    public final void showPushLikeMessage(final String phone, final String message, final String chatid, boolean isHidden) {
        if (isHidden)
            return;

        // A set mention flag is consumed here and the dialog is shown regardless of mute settings.
        // Otherwise chatPushEnabled must hold, and it already includes the global check.
        boolean pushLikeEnabled = SettingManager.getInstance(mActivity).isMentioned();
        if (pushLikeEnabled) {
            SettingManager.getInstance(mActivity).setIsMentioned(false);
        } else {
            // Global push needs mute_setting equal to 0 and enable-push-notification not false
            // (default true). Per chat, it also needs the chat sound setting for key 2 and a chat
            // mute value of 0.
            boolean globalPushEnabled = PreferenceManager.getDefaultSharedPreferences(mActivity).getLong("mute_setting", 0) == 0
                    && PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean("enable-push-notification", true);

            boolean chatPushEnabled = globalPushEnabled
                    && ChatProviderManager.getChatSoundSetting(mActivity.getContentResolver(), chatid, 2)
                    && ChatProviderManager.getChatMuteSetting(mActivity.getContentResolver(), chatid) == 0;

            if (!(globalPushEnabled && chatPushEnabled))
                return;
        }

        final Dialog dialog = new Dialog(mActivity);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_notify_message);

        TextView textView = dialog.findViewById(R.id.message);
        textView.setText(message);

        final String name = ChatProviderManager.getFriendNameByPhone(mActivity.getContentResolver(), phone);
        textView = dialog.findViewById(R.id.name);
        textView.setText(name);

        final ImageView avatar = dialog.findViewById(R.id.avatar);
        // The avatar key is the phone without '+', e.g. "+123" becomes "123". The tag records
        // which user the view is waiting for.
        String phoneAvatar = phone.replace("+", "");
        avatar.setTag(phoneAvatar);
        avatar.setImageResource(R.drawable.empty_avatar);

        AvatarsManager.getInstance(mActivity).getAvatar(phoneAvatar, -1, false, (userId, contactId, avatarBitmap) -> {
            // A bitmap that arrives after the view's tag has changed is dropped, so it cannot
            // overwrite another user's avatar.
            if (avatar.getTag() != null && avatar.getTag().equals(userId)) {
                if (avatarBitmap != null)
                    avatar.setImageBitmap(avatarBitmap);
            }
        });

        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int dialogWidth = metrics.widthPixels;

        try {
            Window window = dialog.getWindow();
            // The dialog is not touch-modal and not focusable, so touches outside it and keyboard
            // focus stay with the activity underneath. It is undimmed and shown across the full
            // screen width at the top.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.TOP);
            window.getAttributes().windowAnimations = R.style.plm_animation;
            window.setBackgroundDrawableResource(R.drawable.black_semi_transparent);
            // A failure while showing is swallowed; the PLM is still queued below and is cancelled
            // by tickPLM later.
            dialog.show();

        } catch (RuntimeException e) {
        }

        PLM plm = new PLM();
        plm.dialog = dialog;
        plm.chatid = chatid;
        plm.started = System.currentTimeMillis();

        ConstraintLayout rootPLM = dialog.findViewById(R.id.root_plm);
        rootPLM.setOnClickListener(v -> {
            Intent intent = new Intent(mActivity, ChatActivity.class);
            // SINGLE_TOP reuses a ChatActivity already on top of the task instead of stacking a
            // new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("chat-id", plm.chatid);
            intent.putExtra("keyboard", false);
            mActivity.startActivity(intent);
        });

        mPushLikeMessages.add(plm);
    }

    public void stop() {
        mActivity.getContentResolver().unregisterContentObserver(messageCountObserver);
        mSessionBegan = false;

        // Relies on run having created the timer.
        mCheckMessageTimer.cancel();
        mCheckMessageTimer = null;

        for (PLM plm : mPushLikeMessages) {
            plm.dialog.cancel();
        }

        mPushLikeMessages.removeAllElements();
    }

    public final void tickPLM() {
        long currentTime = System.currentTimeMillis();


        // Expired entries are collected first, because removing from the Vector during the
        // for-each would break the iteration with ConcurrentModificationException.
        Vector<PLM> toRemove = new Vector<PLM>();

        for (PLM plm : mPushLikeMessages) {
            // A dialog started at 10000 ms is kept at a tick at 12500 (2500 elapsed) and cancelled
            // at a tick at 14000 (4000 elapsed).
            if (currentTime - plm.started >= 3000) {
                plm.dialog.cancel();
                toRemove.add(plm);
            }
        }

        for (PLM plm : toRemove) {
            mPushLikeMessages.remove(plm);
        }
    }


}
