/*
 * Lets the user share content received from another app, either as a social post or to chosen
 * recipients. Recipients come from two lists: ticked contacts in SelectableContactsFragment and
 * ticked recent chats in the RecentChatAdapter list, which this activity loads through loader 0.
 * Each tick change rebuilds the bottom bar and the static friendsForSend list, with contacts first
 * and chats after. Post and send both forward the incoming intent's action, type and extras to
 * SharePreviewActivity, and this activity finishes once that screen returns.
 */
package com.quametro.share;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.ColorManager;
import com.quametro.manager.YabbManager;
import com.quametro.models.FriendItemModel;
import com.quametro.providers.ChatProviderManager;
import com.quametro.ui.CommonActionBarActivity;
import com.quametro.ui.fragments.SelectableContactsFragment;
import com.quametro.util.ButtonAwesome;
import com.quametro.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class ShareAvtivity extends CommonActionBarActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Set only when the launching intent has extras; post and send do nothing while it is null.
     */
    public Intent mIntent;
    public SelectableContactsFragment listFragment;
    /**
     * Recent chats the user has ticked, rebuilt in position order on every row tap.
     */
    public List<FriendItemModel> listSelectedChat = new ArrayList<>();
    /**
     * Static, so it is shared by every instance and kept after this activity finishes.
     * updateBottomBar clears and refills it.
     */
    public static ArrayList<FriendItemModel> friendsForSend = new ArrayList<>();

    public EditText m_editText;

    public LinearLayout menulayoutRecentChat;
    public LinearLayout menulayoutContacts;
    public LinearLayout layoutRecentChat;
    public LinearLayout layoutContacts;

    public LinearLayout layoutSend;
    public LinearLayout layoutReceiver;
    public Button btnSend;

    public ButtonAwesome btnPost;
    public ButtonAwesome btnPostStatus;
    public ButtonAwesome btnRecentChat;
    public ButtonAwesome btnRecentChatStatus;
    public ButtonAwesome btnContacts;
    public ButtonAwesome btnContactsStatus;

    public RecentChatAdapter mAdapter;

    /**
     * Replaces the action bar with a search bar and a cancel button. Its listeners use
     * listFragment and mAdapter, which onCreate sets up before any text or tap can arrive.
     */
    public final void initActionBar() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setCustomView(R.layout.layout_searchbar);
        m_editText = (EditText) actionBar.getCustomView().findViewById(R.id.search_bar);
        m_editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing the field resets only the contacts fragment's filter. The recent-chat
                // list keeps its query until the next search action.
                if (editable.toString().equals(""))
                    listFragment.setSearchText("");
            }
        });
        m_editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(m_editText.getWindowToken(), 0);
                }

                // Both lists get the same query, and loader 0 restarts so that createLoader reads
                // the new text.
                listFragment.setSearchText(m_editText.getText().toString());
                mAdapter.setSearchText(m_editText.getText().toString());
                getLoaderManager().restartLoader(0, null, this);
                // The reload clears every chat tick in swapCursor, so picked chats are dropped
                // here as well. The bar is then rebuilt from contacts alone.
                listSelectedChat.clear();
                updateBottomBar();
                // The send bar stays only if updateBottomBar found at least one receiver.
                layoutSend.setVisibility(friendsForSend.size() > 0 ? View.VISIBLE : View.GONE);
                return true;
            }
            return false;
        });

        Button btnCancel = (Button) actionBar.getCustomView().findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(v -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }

            // Cancel ends the share with RESULT_CANCELED after hiding the keyboard.
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1000 is the preview screen started by post and send. This activity closes
        // whatever result that screen returns.
        if (requestCode == 1000) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Each button and its status arrow act alike.
        if (btnPost == v || btnPostStatus == v) {
            post();
        }
        if (btnRecentChat == v || btnRecentChatStatus == v) {
            // Shows chats and hides contacts, and the arrows flip so the open section shows
            // fa_sort_down.
            layoutRecentChat.setVisibility(View.VISIBLE);
            layoutContacts.setVisibility(View.GONE);

            btnRecentChatStatus.setText(ShareAvtivity.this.getString(R.string.fa_sort_down));
            btnContactsStatus.setText(ShareAvtivity.this.getString(R.string.fa_sort_up));
        }

        if (btnContacts == v || btnContactsStatus == v) {
            layoutRecentChat.setVisibility(View.GONE);
            layoutContacts.setVisibility(View.VISIBLE);

            btnRecentChatStatus.setText(ShareAvtivity.this.getString(R.string.fa_sort_up));
            btnContactsStatus.setText(ShareAvtivity.this.getString(R.string.fa_sort_down));
        }

        if (btnSend == v) {
            send();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        // mIntent stays null for a launch without extras, which turns post and send into no-ops.
        if (getIntent().getExtras() != null) {
            mIntent = getIntent();
        }

        btnPost = (ButtonAwesome) findViewById(R.id.btnPost);
        btnPost.setOnClickListener(this);
        btnPost.setText(String.format("%s  %s", this.getString(R.string.fa_share_alt), this.getString(R.string.string_post_to_social)));
        btnPostStatus = (ButtonAwesome) findViewById(R.id.btnPostStatus);
        btnPostStatus.setOnClickListener(this);
        btnPostStatus.setText(ShareAvtivity.this.getString(R.string.fa_caret_right));

        menulayoutRecentChat = (LinearLayout) findViewById(R.id.menuLayoutRecentChat);
        btnRecentChat = (ButtonAwesome) findViewById(R.id.btnRecentChat);
        btnRecentChat.setOnClickListener(this);
        btnRecentChat.setText(String.format("%s  %s", this.getString(R.string.fa_comment), this.getString(R.string.string_chats)));
        btnRecentChatStatus = (ButtonAwesome) findViewById(R.id.btnRecentChatStatus);
        btnRecentChatStatus.setOnClickListener(this);

        menulayoutContacts = (LinearLayout) findViewById(R.id.menuLayoutContacts);
        btnContacts = (ButtonAwesome) findViewById(R.id.btnContacts);
        btnContacts.setOnClickListener(this);
        btnContacts.setText(String.format("%s  %s", this.getString(R.string.fa_users), this.getString(R.string.string_contacts)));
        btnContactsStatus = (ButtonAwesome) findViewById(R.id.btnContactsStatus);
        btnContactsStatus.setOnClickListener(this);

        layoutRecentChat = (LinearLayout) this.findViewById(R.id.layoutRecentChat);
        layoutContacts = (LinearLayout) this.findViewById(R.id.layoutContacts);

        layoutSend = (LinearLayout) this.findViewById(R.id.layoutSend);
        layoutReceiver = (LinearLayout) this.findViewById(R.id.layoutReceiver);

        btnSend = (Button) findViewById(R.id.btnSend);
        // Dark mode removes the send button background; otherwise the button uses the colour
        // manager's bubble resource.
        if (YabbManager.getInstance().isDarkMode(this)) {
            btnSend.setBackground(null);
        } else {
            btnSend.setBackgroundResource(ColorManager.getInstance().bubbleLeftBackground());
        }
        btnSend.setOnClickListener(this);

        // The fragment is looked up in the content container. It allows up to 100 ticks and
        // reports each change to checkedStateChangedListener.
        listFragment = (SelectableContactsFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        listFragment.setSelectLimit(100);
        listFragment.setOnCheckedChangedListener(checkedStateChangedListener);

        initActionBar();
        layoutRecentChat.setVisibility(View.VISIBLE);
        layoutContacts.setVisibility(View.GONE);

        mAdapter = new RecentChatAdapter(this);
        ListView listView = (ListView) findViewById(R.id.chatList);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setAdapter(this.mAdapter);
        listView.setOnItemClickListener(mChatItemCliskListener);
        // Starts the recent-chat load last, after the adapter is attached; the results arrive in
        // onLoadFinished.
        this.getLoaderManager().initLoader(0, null, this);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args){

        // The adapter supplies the query and the current search text.
        return this.mAdapter.createLoader(this);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader){
        // Detaches the old cursor. The checked positions are kept until the next non-null swap.
        this.mAdapter.swapCursor(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        FirebaseAnalytics tracker = YabbManager.getTracker();
        if (tracker != null) {
            tracker.setCurrentScreen(this, "Outside Share Screen", null);
        }
    }

    /**
     * Opens the preview with shareToSocial set to true, under request code 1000.
     */
    public final void post() {
        if (mIntent == null)
            return;

        if (mIntent.getExtras() == null)
            return;

        Intent previewIntent = new Intent(this, SharePreviewActivity.class);
        previewIntent.setAction(mIntent.getAction());
        previewIntent.setType(mIntent.getType());
        previewIntent.putExtras(mIntent.getExtras());
        previewIntent.putExtra("shareToSocial", true);
        startActivityForResult(previewIntent, 1000);

    }

    public final void rejoinRoom() {
        // The ids are read from the adapter cursor on the calling thread; only
        // restoreGroupChatInfos runs on the new thread.
        Collection<String> ids = mAdapter.getGroupChatIds();
        new Thread(() -> JabberLayer.getInstance().restoreGroupChatInfos(ids)).start();
    }

    public final void send() {
        if (mIntent == null)
            return;

        if (mIntent.getExtras() == null)
            return;

        // Nothing is sent until friendsForSend holds at least one receiver.
        if (friendsForSend.size() == 0)
            return;

        // send data
        Intent previewIntent = new Intent(this, SharePreviewActivity.class);
        previewIntent.setAction(mIntent.getAction());
        previewIntent.setType(mIntent.getType());
        previewIntent.putExtras(mIntent.getExtras());
        previewIntent.putExtra("shareToSocial", false);
        startActivityForResult(previewIntent, 1000);
    }

    /**
     * Hides the send bar only when no chat and no contact is ticked; otherwise it rebuilds the
     * bar.
     */
    public SelectableContactsFragment.OnCheckedChangedListener checkedStateChangedListener = new SelectableContactsFragment.OnCheckedChangedListener() {
        @Override
        public void onCheckedStateChanged(int checkedCount, long[] checkedIds) {

            if (listSelectedChat.size() <= 0 && checkedCount <= 0) {
                layoutSend.setVisibility(View.GONE);
            } else {
                layoutSend.setVisibility(View.VISIBLE);
                updateBottomBar();
            }

        }
    };

    /**
     * Rebuilds the receiver strip and friendsForSend from scratch: contacts' phones come first,
     * each named by lookup, then the ticked chats. Every label after the first gets a leading
     * comma, e.g. Ann, Bob and then a chat Team read "Ann", ", Bob", ", Team".
     */
    public final void updateBottomBar() {
        layoutReceiver.removeAllViews();
        friendsForSend.clear();
        List<String> phones = listFragment.getCheckedFriendsPhones();
        boolean isFirstItem = true;
        if (phones != null) {
            for (String phoneNumber : phones) {
                FriendItemModel contactItem = new FriendItemModel();

                TextView textView = new TextView(ShareAvtivity.this);
                String name = ChatProviderManager.getFriendNameByPhone(getContentResolver(), phoneNumber);
                if (isFirstItem) {
                    textView.setText(StringUtils.firstCapitalName(name));
                    isFirstItem = false;
                } else {
                    textView.setText(String.format(Locale.getDefault(), ", %s", StringUtils.firstCapitalName(name)));
                }
                textView.setTextSize(18);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(5, 0, 5, 0);
                params.gravity = Gravity.CENTER_VERTICAL;
                textView.setLayoutParams(params);

                layoutReceiver.addView(textView);

                // Each contact gets a new model holding the looked-up name and the phone.
                contactItem.name = name;
                contactItem.phone = phoneNumber;
                friendsForSend.add(contactItem);
            }
        }
        for (FriendItemModel chat : listSelectedChat) {
            TextView textView = new TextView(ShareAvtivity.this);
            if (isFirstItem) {
                textView.setText(StringUtils.firstCapitalName(chat.name));
                isFirstItem = false;
            } else {
                textView.setText(String.format(Locale.getDefault(), ", %s", StringUtils.firstCapitalName(chat.name)));
            }
            textView.setTextSize(18);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(5, 0, 5, 0);
            params.gravity = Gravity.CENTER_VERTICAL;
            textView.setLayoutParams(params);

            layoutReceiver.addView(textView);

            // Chat entries are added as the same objects held in listSelectedChat.
            friendsForSend.add(chat);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        this.mAdapter.swapCursor(data);
        // When chats are loaded, that section opens. When there are none, its menu and list are
        // hidden and contacts open instead.
        if (this.mAdapter.getCount() > 0) {
            menulayoutRecentChat.setVisibility(View.VISIBLE);
            layoutRecentChat.setVisibility(View.VISIBLE);

            btnRecentChatStatus.setText(ShareAvtivity.this.getString(R.string.fa_sort_down));
            btnContactsStatus.setText(ShareAvtivity.this.getString(R.string.fa_sort_up));
        } else {
            menulayoutRecentChat.setVisibility(View.GONE);
            layoutRecentChat.setVisibility(View.GONE);
            layoutContacts.setVisibility(View.VISIBLE);

            btnContactsStatus.setText(ShareAvtivity.this.getString(R.string.fa_sort_down));
        }

        // Runs after every load, so group chat info is restored for each group row just loaded.
        rejoinRoom();
    }

    public AdapterView.OnItemClickListener mChatItemCliskListener = (parent, view, position, id) -> {
        // Toggles the tapped row, then rebuilds listSelectedChat from all ticked positions, e.g.
        // tapping row 2 and then row 0 yields entries for rows 0 and 2, in that order. The chat id
        // is stored in the phone field.
        mAdapter.setCheckedIds(position);

        listSelectedChat.clear();
        List<Integer> checkedPositions = mAdapter.getCheckedIds();
        for (Integer index : checkedPositions) {
            FriendItemModel contactItem = new FriendItemModel();
            contactItem.phone = mAdapter.getChatId(index);
            contactItem.name = mAdapter.getChatName(index);

            listSelectedChat.add(contactItem);
        }

        List<String> phones = listFragment.getCheckedFriendsPhones();
        // The bar is hidden only when neither list has a tick.
        if (listSelectedChat.size() <= 0 && (phones == null || phones.size() <= 0)) {
            layoutSend.setVisibility(View.GONE);
        } else {
            layoutSend.setVisibility(View.VISIBLE);
            updateBottomBar();
        }

    };
}
