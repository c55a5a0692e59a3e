/*
 * Lets the user pick recipients from a recent-chat list and a contacts fragment, then forwards the
 * text, YouTube link, GIF, file or photo/video described by the launching intent's extras. Each
 * selection change rebuilds friendsForSend through updateBottomBar. send() turns the extras into
 * either an Outgoing object or a MediaUploadService intent, then posts createChats. Single-chat
 * ids go to InteractorServiceHelper.addchat, and the receiver, which is registered in onResume and
 * unregistered in onPause, picks the returned ids out of the "com.quametro.ADDCHAT" broadcast.
 * SendToChatsTask then calls createBroadcastMessages, finishes this screen and opens ChatActivity
 * on lastChatId.
 */
package com.quametro.ui;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.api.ApiUtils;
import com.quametro.api.data.Outgoing;
import com.quametro.api.data.OutgoingFile;
import com.quametro.api.data.OutgoingMedia;
import com.quametro.api.data.OutgoingMessage;
import com.quametro.api.data.OutgoingYoutube;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.ColorManager;
import com.quametro.manager.YabbManager;
import com.quametro.models.FriendItemModel;
import com.quametro.providers.ChatProviderManager;
import com.quametro.services.InteractorServiceHelper;
import com.quametro.services.MediaUploadService;
import com.quametro.share.RecentChatAdapter;
import com.quametro.ui.fragments.SelectableContactsFragment;
import com.quametro.util.ButtonAwesome;
import com.quametro.util.StringUtils;
import com.quametro.util.VersionUtils;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * State is shared through public fields: listSelectedChat holds recent-chat picks, friendsForSend
 * holds the merged recipient list, and either outgoingObjectToSend or mediaIntentToSend holds what
 * send() prepared for chat ids that only arrive later.
 */
@SuppressWarnings("deprecation")
public class ForwardActivity extends CommonActionBarActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {
    public ButtonAwesome btnRecentChat;
    public ButtonAwesome btnContacts;
    public ButtonAwesome btnRecentChatStatus;
    public ButtonAwesome btnContactsStatus;
    public EditText m_editText;
    public LinearLayout layoutRecentChat;
    public LinearLayout layoutContacts;
    public LinearLayout layoutSend;
    public LinearLayout layoutReceiver;
    public LinearLayout menulayoutRecentChat;
    public Button btnSend;

    /**
     * Rebuilt from the adapter's checked positions on every recent-chat click; each entry carries
     * the chat id in its phone field.
     */
    public List<FriendItemModel> listSelectedChat = new ArrayList<FriendItemModel>();
    public SelectableContactsFragment listFragment;
    public Intent mIntent;
    /**
     * Defaults to 0, and send() treats 0 as a plain text message, so an intent without
     * "messageType" is forwarded as text.
     */
    public int mMediaType = 0;
    public String mMediaToSend;
    public String mMessageToSend;
    public String mGifId;
    public int mMediaWidth;
    public int mMediaHeight;

    /**
     * Contact picks come first, then recent-chat picks; the same id can appear twice, which
     * getChatIds and getGroupChatIds drop.
     */
    public ArrayList<FriendItemModel> friendsForSend = new ArrayList<FriendItemModel>();
    public RecentChatAdapter mAdapter;

    /**
     * Created when the activity is constructed, so posted createChats calls run on that thread
     * after send() returns.
     */
    public Handler mHandler = new Handler();

    /**
     * Set only on the photo/video path; createBroadcastMessages checks it before
     * outgoingObjectToSend, so the upload path takes precedence.
     */
    public Intent mediaIntentToSend;
    /**
     * Written on the task's background thread by createBroadcastMessages or sendOutgoingObject,
     * and read in onPostExecute to choose which chat to open.
     */
    public String lastChatId;

    public Outgoing outgoingObjectToSend;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forward);
        // Without extras mIntent stays null and send() returns at once.
        if (getIntent().getExtras() != null) {
            mIntent = getIntent();
            mMediaType = mIntent.getIntExtra("messageType", 0);
            mMediaToSend = mIntent.getStringExtra("mediaPath");
            mMessageToSend = mIntent.getStringExtra("mediaComment");
            mGifId = mIntent.getStringExtra("gifId");
            mMediaWidth = mIntent.getIntExtra("mediaWidth", 0);
            mMediaHeight = mIntent.getIntExtra("mediaHeight", 0);
        }

        menulayoutRecentChat = (LinearLayout) this.findViewById(R.id.menuLayoutRecentChat);

        btnRecentChat = (ButtonAwesome) this.findViewById(R.id.btnRecentChat);
        btnRecentChat.setOnClickListener(this);

        String recentIcon = this.getString(R.string.fa_comment);
        String recentTitle = this.getString(R.string.string_chats);
        btnRecentChat.setText(String.format("%s  %s", recentIcon, recentTitle));

        btnRecentChatStatus = (ButtonAwesome) this.findViewById(R.id.btnRecentChatStatus);
        btnRecentChatStatus.setOnClickListener(this);

        btnContacts = (ButtonAwesome) this.findViewById(R.id.btnContacts);
        btnContacts.setOnClickListener(this);
        String userIcon = this.getString(R.string.fa_users);
        String contactsTitle = this.getString(R.string.string_contacts);
        btnContacts.setText(String.format("%s  %s", userIcon, contactsTitle));

        btnContactsStatus = (ButtonAwesome) this.findViewById(R.id.btnContactsStatus);
        btnContactsStatus.setOnClickListener(this);

        layoutRecentChat = (LinearLayout) this.findViewById(R.id.layoutRecentChat);
        layoutContacts = (LinearLayout) this.findViewById(R.id.layoutContacts);

        layoutSend = (LinearLayout) this.findViewById(R.id.layoutSend);
        layoutReceiver = (LinearLayout) this.findViewById(R.id.layoutReceiver);

        btnSend = (Button) this.findViewById(R.id.btnSend);
        // Dark mode drops the button background; otherwise the ColorManager bubble resource is
        // used.
        if (YabbManager.getInstance().isDarkMode(this))
            btnSend.setBackground(null);
        else
            btnSend.setBackgroundResource(ColorManager.getInstance().bubbleLeftBackground());
        btnSend.setOnClickListener(this);

        // The fragment must already be attached at android.R.id.content, since listFragment is
        // used without a null check from here on.
        listFragment = (SelectableContactsFragment) getSupportFragmentManager().findFragmentById(
                android.R.id.content);
        // Up to 100 contacts can be checked at once.
        listFragment.setSelectLimit(100);
        listFragment.setOnCheckedChangedListener(checkedStateChangedListener);

        initActionBar();

        // Recent chats are shown first; onLoadFinished switches to contacts if the chat list comes
        // back empty.
        layoutRecentChat.setVisibility(View.VISIBLE);
        layoutContacts.setVisibility(View.GONE);

        mAdapter = new RecentChatAdapter(this);
        final ListView listView = (ListView) findViewById(R.id.chatList);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(mChatItemCliskListener);
        // Loader id 0 is also restarted by the search action.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Replaces the action bar title with a search bar and a cancel button; nothing happens if
     * there is no support action bar.
     */
    public final void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);

            actionBar.setCustomView(R.layout.layout_searchbar);
            m_editText = (EditText) actionBar.getCustomView().findViewById(R.id.search_bar);
            m_editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only emptying the field clears the contacts filter right away; the
                    // recent-chat adapter keeps its old search text until the next search action.
                    if (s.toString().equals("")) {
                        listFragment.setSearchText("");
                    }
                }
            });

            m_editText.setOnEditorActionListener((v, actionId, event) -> {
                boolean handled = false;
                // The IME search key applies the same text to both lists, then restarts the loader
                // so the recent chats are queried again with the adapter's new text.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideSoftKeyboard();
                    listFragment.setSearchText(m_editText.getText().toString());
                    mAdapter.setSearchText(m_editText.getText().toString());
                    getLoaderManager().restartLoader(0, null, ForwardActivity.this);
                    handled = true;
                }
                return handled;
            });

            // Cancel Button
            Button btnCancel = (Button) actionBar.getCustomView().findViewById(R.id.btn_cancel);
            // Cancel closes the screen with RESULT_CANCELED and sends nothing.
            btnCancel.setOnClickListener(v -> {
                ForwardActivity.this.hideSoftKeyboard();
                ForwardActivity.this.setResult(RESULT_CANCELED);
                finish();
            });
        }
    }

    /**
     * Each section has a title button and a status-arrow button, and both expand it; the arrows
     * swap so the open section shows fa_sort_down. The send button is handled separately.
     */
    @Override
    public void onClick(View view) {
        if (btnRecentChat == view || btnRecentChatStatus == view) {
            layoutRecentChat.setVisibility(View.VISIBLE);
            layoutContacts.setVisibility(View.GONE);

            btnRecentChatStatus.setText(this.getString(R.string.fa_sort_down));
            btnContactsStatus.setText(this.getString(R.string.fa_sort_up));
        }
        if (btnContacts == view || btnContactsStatus == view) {
            layoutRecentChat.setVisibility(View.GONE);
            layoutContacts.setVisibility(View.VISIBLE);

            btnRecentChatStatus.setText(this.getString(R.string.fa_sort_up));
            btnContactsStatus.setText(this.getString(R.string.fa_sort_down));
        }
        if (btnSend == view) {
            send();
        }
    }

    /**
     * Picks a payload from mMediaType and mGifId, stores it in a field, and posts createChats
     * instead of calling it directly.
     */
    public final void send() {
        if (mIntent == null)
            return;
        if (friendsForSend.size() == 0)
            return;
        // mMediaToSend is split on commas; for example "abc,hello" gives videoHash "abc",
        // messageText "hello" and preview "abc-thumb". Input with no comma throws on index 1,
        // which is caught, so nothing is posted.
        if (mMediaType == 5) {
            try {
                String youtubeUrl = mMediaToSend;
                String videoHash = youtubeUrl.split(",")[0];
                String messageText = youtubeUrl.split(",")[1];
                String videoPreview = videoHash + "-thumb";
                outgoingObjectToSend = new OutgoingYoutube(null, null, videoPreview, mMessageToSend, videoHash, messageText, mMediaWidth, mMediaHeight);
                mHandler.post(this::createChats);
            } catch (RuntimeException ex) {
            }
        } else if (mMediaType == 0) {
            outgoingObjectToSend = new OutgoingMessage(null, null, mMessageToSend);
            mHandler.post(this::createChats);
        } else if (!TextUtils.isEmpty(mGifId)) {
            String gifId = mGifId;
            String fileSize = mIntent.getStringExtra("fileSize");
            String previewUrl = mIntent.getStringExtra("gifPath");
            String downloadUrl = mMediaToSend;
            String caption = mMessageToSend;
            String fileName = String.format(Locale.getDefault(), "gif_%s.gif", gifId);
            int gifFileSize = 0;
            if (fileSize != null)
                gifFileSize = Integer.parseInt(fileSize);

            outgoingObjectToSend = new OutgoingMedia(null, 1, null, previewUrl, downloadUrl, fileName, gifFileSize, caption, mMediaWidth, mMediaHeight);
            mHandler.post(this::createChats);
        } else {
            // The upload service takes an array of paths, so the single path is wrapped in a
            // one-element array.
            String[] mediaToSendArray = new String[1];
            mediaToSendArray[0] = mMediaToSend;
            Intent intent = new Intent(this, MediaUploadService.class);
            intent.setAction("com.quametro.UPLOAD_MEDIA");
            // Type 2 sends the path as "selected_videos" and type 1 as "selected_photos".
            if (mMediaType == 2) {
                intent.putExtra("selected_videos", mediaToSendArray);
            } else if (mMediaType == 1) {
                intent.putExtra("selected_photos", mediaToSendArray);
            } else if (mMediaType == 12) {
                // Type 12 is not uploaded through the service: it builds an OutgoingFile from the
                // intent's "mediaName" and "fileSize" (parsed as a long) and returns before
                // mediaIntentToSend is set.
                String mediaName = mIntent.getStringExtra("mediaName");
                String fileSize = mIntent.getStringExtra("fileSize");
                outgoingObjectToSend = new OutgoingFile(null, null, mediaName, mMediaToSend, mMessageToSend, Long.parseLong(fileSize));
                mHandler.post(this::createChats);
                return;
            }
            intent.putExtra("comment", mMessageToSend);
            // Whisper mode is explicitly switched off, with a timeout of 0.
            intent.putExtra("whisper_mode_enabled", false);
            intent.putExtra("whisper_mode_timeout", 0);

            // The service is not started here; createBroadcastMessages adds "chat-id-array" and
            // starts it once the chat ids are known.
            mediaIntentToSend = intent;

            mHandler.post(this::createChats);
        }
    }

    /**
     * Single chats are created first. Their ids come back through the "com.quametro.ADDCHAT"
     * broadcast, where the receiver appends the group ids and sends to both. Group chats are sent
     * from here only when no single chat was picked.
     */
    public final void createChats() {
        // All non-group ids go to a single addchat call.
        String[] singleChatIds = getChatIds();
        if (singleChatIds.length > 0) {
            List<String> phones = Arrays.asList(singleChatIds);
            InteractorServiceHelper helper = new InteractorServiceHelper(this);
            helper.addchat(ApiUtils.packPhones(phones));
        } else {
            String[] groupChatIds = getGroupChatIds();
            // With no ids of either kind nothing is sent and the screen stays open.
            if (groupChatIds.length > 0) {
                SendToChatsTask task = new SendToChatsTask(this, groupChatIds);
                // Runs on the thread pool; the receiver instead uses execute(), which uses
                // AsyncTask's default executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Keeps the ids that JabberLayer does not report as group chats, in first-seen order with
     * duplicates dropped; for example [A, G, A] with G a group gives ["A"].
     */
    public final String[] getChatIds() {
        List<String> result = new ArrayList<String>();
        for (FriendItemModel f : friendsForSend) {
            if (!JabberLayer.getInstance().isGroupChat(f.phone)
                    && !result.contains(f.phone)) {
                result.add(f.phone); // chatid is phone
            }
        }

        String[] results = new String[result.size()];
        result.toArray(results);
        return results;
    }

    /**
     * The mirror of getChatIds: it keeps only the group ids, deduplicated, in first-seen order.
     */
    public final String[] getGroupChatIds() {
        List<String> result = new ArrayList<String>();
        for (FriendItemModel f : friendsForSend) {
            if (JabberLayer.getInstance().isGroupChat(f.phone)
                    && !result.contains(f.phone)) {
                result.add(f.phone); // chatid is phone
            }
        }

        String[] results = new String[result.size()];
        result.toArray(results);
        return results;
    }

    /**
     * Runs on SendToChatsTask's background thread. The media path records the last id as
     * lastChatId; an empty array throws on index -1, which is caught and leaves lastChatId
     * unchanged. Then all ids go to the service in one intent.
     */
    public final void createBroadcastMessages(String[] chatIds) {
        if (mediaIntentToSend != null) {
            try {
                lastChatId = chatIds[chatIds.length - 1];
            } catch (RuntimeException ex) {
            }
            mediaIntentToSend.putExtra("chat-id-array", chatIds);
            // From Android O onward the service is started through startForegroundService.
            if (VersionUtils.hasO()) {
                startForegroundService(mediaIntentToSend);
            } else {
                startService(mediaIntentToSend);
            }
        } else if (outgoingObjectToSend != null) {
            sendOutgoingObject(outgoingObjectToSend, chatIds);
        }
    }

    /**
     * Shows the send bar while either list has a selection and rebuilds the recipient line;
     * checkedIds is not read.
     */
    public SelectableContactsFragment.OnCheckedChangedListener checkedStateChangedListener =
            new SelectableContactsFragment.OnCheckedChangedListener() {

                @Override
                public void onCheckedStateChanged(int checkedCount, long[] checkedIds) {
                    if (listSelectedChat.size() > 0 || checkedCount > 0) {
                        layoutSend.setVisibility(View.VISIBLE);
                        updateBottomBar();
                    } else {
                        layoutSend.setVisibility(View.GONE);
                    }
                }
            };

    /**
     * Passes the clicked position to the adapter, then rebuilds listSelectedChat from the
     * adapter's checked positions, so the list mirrors the adapter's state instead of adding to
     * it.
     */
    public AdapterView.OnItemClickListener mChatItemCliskListener = (parent, view, position, id) -> {
        mAdapter.setCheckedIds(position);
        listSelectedChat.clear();
        for (Integer i : mAdapter.getCheckedIds()) {
            FriendItemModel mFriend = new FriendItemModel();
            mFriend.phone = mAdapter.getChatId(i);
            mFriend.name = mAdapter.getChatName(i);
            listSelectedChat.add(mFriend);
        }
        List<String> phones = listFragment.getCheckedFriendsPhones();
        if (listSelectedChat.size() > 0 || (phones != null && phones.size() > 0)) {
            layoutSend.setVisibility(View.VISIBLE);
            updateBottomBar();
        } else {
            layoutSend.setVisibility(View.GONE);
        }
    };

    /**
     * Clears and rebuilds both the receiver text views and friendsForSend, contacts first, then
     * recent chats. Only the first name has no prefix: contacts [ann] with recent [bob] show "Ann"
     * and ", Bob" when firstCapitalName capitalises them.
     */
    public final void updateBottomBar() {
        layoutReceiver.removeAllViews();
        friendsForSend.clear();
        boolean first = true;
        List<String> phones = listFragment.getCheckedFriendsPhones();
        if (phones != null) {
            for (String phone : phones) {
                FriendItemModel mFriend = new FriendItemModel();
                TextView tv = new TextView(ForwardActivity.this);
                // Each phone's display name is looked up through the content resolver and also
                // stored in the recipient model.
                String contactName = ChatProviderManager.getFriendNameByPhone(ForwardActivity.this.getContentResolver(), phone);
                if (first) {
                    tv.setText(StringUtils.firstCapitalName(contactName));
                    first = false;
                } else
                    tv.setText(String.format(Locale.getDefault(), ", %s", StringUtils.firstCapitalName(contactName)));

                tv.setTextSize(18);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(5, 0, 5, 0);
                params.gravity = Gravity.CENTER_VERTICAL;
                tv.setLayoutParams(params);
                layoutReceiver.addView(tv);

                mFriend.name = contactName;
                mFriend.phone = phone;
                friendsForSend.add(mFriend);
            }
        }
        for (FriendItemModel item : listSelectedChat) {
            TextView tv = new TextView(ForwardActivity.this);
            if (first) {
                tv.setText(StringUtils.firstCapitalName(item.name));
                first = false;
            } else
                tv.setText(String.format(Locale.getDefault(), ", %s", StringUtils.firstCapitalName(item.name)));

            tv.setTextSize(18);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(5, 0, 5, 0);
            params.gravity = Gravity.CENTER_VERTICAL;
            tv.setLayoutParams(params);
            layoutReceiver.addView(tv);

            friendsForSend.add(item);
        }
    }

    /**
     * Holds the activity through a WeakReference, and each phase does nothing once the activity is
     * gone or finishing.
     */
    public static class SendToChatsTask extends AsyncTask<Void, Void, Void> {
        public WeakReference<ForwardActivity> activityReference;
        public String[] chatids;

        public SendToChatsTask(ForwardActivity activity, String[] chatIds) {
            activityReference = new WeakReference<>(activity);
            this.chatids = chatIds;
        }

        @Override
        public void onPreExecute() {
            ForwardActivity activity = activityReference.get();
            if (activity != null && !activity.isFinishing())
                activity.showProgress(false);
        }

        @Override
        public Void doInBackground(Void... params) {
            // Sends the chat ids off the main thread, so the provider writes and the service start
            // in createBroadcastMessages happen here.
            ForwardActivity activity = activityReference.get();
            if (activity != null && !activity.isFinishing()) {
                activity.createBroadcastMessages(chatids);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            ForwardActivity activity = activityReference.get();
            if (activity != null && !activity.isFinishing()) {
                // The Handler is created in onPostExecute, which runs on the main thread, and the
                // close-and-open step is delayed by 1000 ms.
                new Handler().postDelayed(() -> {
                    activity.dismissProgress();
                    activity.finish();
                    // When a chat was written to, any open ChatActivity is finished (a failure is
                    // swallowed) and a new one is started on lastChatId with the keyboard flag set
                    // to false.
                    if (!TextUtils.isEmpty(activity.lastChatId)) {
                        try {
                            ChatActivity.currentChatActivity.finish();
                        } catch (RuntimeException ex2) {
                        }
                        Intent intent = new Intent(activity, ChatActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("chat-id", activity.lastChatId);
                        intent.putExtra("keyboard", false);
                        activity.startActivity(intent);
                    }
                }, 1000L);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The adapter builds the loader, so the search text it holds at restart time shapes the
        // query.
        return mAdapter.createLoader(this);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
        // An empty result hides the recent-chat section and its menu and opens contacts instead.
        if (mAdapter.getCount() > 0) {
            menulayoutRecentChat.setVisibility(View.VISIBLE);
            layoutRecentChat.setVisibility(View.VISIBLE);

            btnRecentChatStatus.setText(this.getString(R.string.fa_sort_down));
            btnContactsStatus.setText(this.getString(R.string.fa_sort_up));
        } else {
            menulayoutRecentChat.setVisibility(View.GONE);
            layoutRecentChat.setVisibility(View.GONE);
            layoutContacts.setVisibility(View.VISIBLE);
            btnContactsStatus.setText(this.getString(R.string.fa_sort_down));
        }

        // Runs after every load, including the reloads triggered by search.
        rejoinRoom();
    }

    /**
     * Collects the adapter's group chat ids and hands them to JabberLayer on a new thread, so the
     * restore does not block the loader callback.
     */
    public final void rejoinRoom() {
        final Collection<String> chatIds = mAdapter.getGroupChatIds();
        Thread thread = new Thread(() -> JabberLayer.getInstance().restoreGroupChatInfos(chatIds));
        thread.start();
    }

    /**
     * The same object is reused for every chat: its chatid and key are overwritten before each
     * provider write, and lastChatId ends on the final id. Text messages are written with only the
     * chat id and body, and no key is requested for them.
     */
    public final void sendOutgoingObject(Outgoing object, String[] chatIds) {
        boolean withFiles = false;
        for (String chatId : chatIds) {
            object.chatid = chatId;
            lastChatId = chatId;
            if (object instanceof OutgoingYoutube) {
                OutgoingYoutube outgoingYoutube = (OutgoingYoutube) object;
                object.key = JabberLayer.getInstance().requestNewMessage(chatId, outgoingYoutube.comment, null, false);
                ChatProviderManager.addOutgoingYoutube(getContentResolver(), outgoingYoutube);
            } else if (object instanceof OutgoingMessage) {
                OutgoingMessage outgoingMessage = (OutgoingMessage) object;
                ChatProviderManager.addOutgoingMessage(getContentResolver(), chatId, outgoingMessage.body, null);
            } else if (object instanceof OutgoingMedia) {
                OutgoingMedia outgoingMedia = (OutgoingMedia) object;
                object.key = JabberLayer.getInstance().requestNewMessage(chatId, outgoingMedia.comment, null, false);
                ChatProviderManager.addOutgoingMedia(getContentResolver(), outgoingMedia);
            } else if (object instanceof OutgoingFile) {
                OutgoingFile outgoingFile = (OutgoingFile) object;
                object.key = JabberLayer.getInstance().requestNewMessage(chatId, outgoingFile.body, null, false);
                // A record is written only when mediaName has at least two comma parts; for
                // example "x,report.pdf" gives the fallback name "report.data", which is sent when
                // outgoingFile.media is empty.
                String[] mediaNameParts = outgoingFile.mediaName.split(",");
                if (mediaNameParts.length >= 2) {
                    String fileName = String.format("%s.data", mediaNameParts[1].split("\\.")[0]);
                    ChatProviderManager.addOutgoingFile(getContentResolver(), outgoingFile);
                    try {
                        if (TextUtils.isEmpty(outgoingFile.media)) {
                            JabberLayer.getInstance().sendTextMessage(object.chatid, object.key, fileName, -1, null);
                        } else {
                            JabberLayer.getInstance().sendTextMessage(object.chatid, object.key, outgoingFile.media, -1, null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Set even when mediaName was too short to write anything.
                withFiles = true;
            }
        }
        // When files were handled they were already sent per chat through sendTextMessage, so
        // YabbApiSend runs on a new thread only for the other types.
        if (!withFiles) {
            new Thread(() -> {
                try {
                    JabberLayer.getInstance().YabbApiSend();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    /**
     * Unregistered here to pair with the registration in onResume.
     */
    @Override
    public void onPause() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                    new IntentFilter("com.quametro.ADDCHAT"));
        }
        FirebaseAnalytics tracker = YabbManager.getTracker();
        if (tracker != null) {
            tracker.setCurrentScreen(this, "Forward Screen", null);
        }
    }

    /**
     * Group ids are recomputed from friendsForSend when the broadcast arrives. Single ids come
     * from "chatids" or "chatid"; if neither extra is present, only the group chats are sent.
     * Single ids go first, so [s1, s2] with group [g1] becomes [s1, s2, g1], and lastChatId ends
     * on a group chat whenever one was picked.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after the screen starts finishing are ignored.
            if (isFinishing()) return;
            if ("com.quametro.ADDCHAT".equals(intent.getAction())) {
                String[] groupChatIds = getGroupChatIds();
                String[] chatIds;
                if (intent.hasExtra("chatids")) {
                    chatIds = intent.getStringArrayExtra("chatids");
                } else if (intent.hasExtra("chatid")) {
                    chatIds = new String[1];
                    chatIds[0] = intent.getStringExtra("chatid");
                } else {
                    if (groupChatIds.length > 0) {
                        SendToChatsTask task = new SendToChatsTask(ForwardActivity.this, groupChatIds);
                        task.execute();
                    }
                    return;
                }
                if (groupChatIds.length > 0) {
                    String[] allChatIds = new String[chatIds.length + groupChatIds.length];
                    System.arraycopy(chatIds, 0, allChatIds, 0, chatIds.length);
                    System.arraycopy(groupChatIds, 0, allChatIds, chatIds.length, groupChatIds.length);
                    SendToChatsTask task = new SendToChatsTask(ForwardActivity.this, allChatIds);
                    task.execute();
                } else {
                    SendToChatsTask task = new SendToChatsTask(ForwardActivity.this, chatIds);
                    task.execute();
                }
            }
        }
    };
}
