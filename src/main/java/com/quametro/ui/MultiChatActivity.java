/*
 * Lets the user pick friends from a SelectableIndexFragment and either start a new group chat (no
 * chatid extra) or invite them into the existing chat chatid. The menu action disables the list,
 * shows a progress dialog and hands the request to InteractorServiceHelper. The outcome returns as
 * a local broadcast handled by AddChatReceiver, which is registered in onResume and unregistered
 * in onPause. The checked-count listener drives the subtitle and the action's enabled state,
 * keeping that state in menuItemEnabled until the menu exists.
 */
package com.quametro.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.api.ApiUtils;
import com.quametro.manager.YabbManager;
import com.quametro.services.InteractorServiceHelper;
import com.quametro.services.PostService;
import com.quametro.ui.fragments.SelectableIndexFragment;
import com.quametro.util.BitmapUtils;

import java.util.List;

public class MultiChatActivity extends CommonActionBarActivity {
    public MenuItem menuItem;
    /**
     * Stores the enabled state asked for before onCreateOptionsMenu has created menuItem; it is
     * applied when the item is made.
     */
    public boolean menuItemEnabled=false;
    public SelectableIndexFragment listFragment;
    public AddChatReceiver receiver;
    public ProgressDialog dialog;
    public TextView titleSubView;
    public String chatId;


    /**
     * Example: three checked friends with no chatId show the participants label followed by ":3"
     * and enable the action; zero checked hides the subtitle and disables the action.
     */
    public SelectableIndexFragment.OnCheckedChangedListener checkedStateChangedListener = new SelectableIndexFragment.OnCheckedChangedListener() {
        @Override
        public void onCheckedStateChanged(int count, long[] ids) {
            if(count > 0){
                titleSubView.setVisibility(View.VISIBLE);
            }
            else{
                titleSubView.setVisibility(View.GONE);
            }
            String title = null;
            if(count > 0) {
                title = (chatId == null ? getString(R.string.string_participants)+":" : getString(R.string.string_new_participants)+":") + count;
            }
            titleSubView.setText(title);
            if (menuItem != null) {
                menuItem.setEnabled(count>0);
            } else {
                menuItemEnabled=count>0;
            }
        }
    };

    /**
     * Handles the three actions registered in onResume: ADDCHAT opens the chat, CHATIN closes this
     * screen, and any other action (FAILURE) toasts the broadcast's "error" text. In every case
     * the dialog is hidden and the menu and list are re-enabled first, so the user can retry.
     */
    public class AddChatReceiver extends BroadcastReceiver {
        private AddChatReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                dialog.hide();
            } catch(RuntimeException ignored){

            }
            menuItem.setEnabled(true);
            listFragment.setListEnabled(true);
            String action = intent.getAction();
            if("com.quametro.ADDCHAT".equals(action)) {
                Intent chatIntent = new Intent(context, ChatActivity.class);
                // The context passed in need not be an activity, and starting an activity from
                // such a context requires FLAG_ACTIVITY_NEW_TASK.
                chatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // The broadcast carries the id as "chatid", and it is passed on under "chat-id".
                chatIntent.putExtra("chat-id", intent.getStringExtra("chatid"));
                context.startActivity(chatIntent);
            }
            else if("com.quametro.CHATIN".equals(action)) {
                finish();
            }
            else {
                UiUtils.longToast(context, intent.getStringExtra("error"));
            }
        }
    }

    /**
     * Reads the chat settings from this activity's intent: "public" defaults to true, and subject
     * or icon may be absent. The icon bytes are decoded downsampled for a 256 by 256 target.
     */
    public final void createChat() {
        Intent intent = getIntent();
        boolean isPublic = intent.getBooleanExtra("public", true);
        String subject = intent.getStringExtra("subject");
        byte[] iconData = intent.getByteArrayExtra("icon");
        Bitmap icon = null;
        if (iconData != null) {
            icon = BitmapUtils.decodeSampledBitmapFromByteArray(iconData, 256, 256);
        }
        // Stays disabled until the receiver re-enables it, which blocks a second request while one
        // is pending.
        menuItem.setEnabled(false);
        List<String> friendsPhones = listFragment.getCheckedFriendsPhones();
        String[] phones = ApiUtils.packPhones(friendsPhones);
        InteractorServiceHelper serviceHelper = new InteractorServiceHelper(this);
        serviceHelper.startGroupChat(phones, isPublic, subject, icon);
    }

    /**
     * Adds the checked friends to chatId; the receiver finishes this screen on CHATIN.
     */
    public final void addChat(){
        menuItem.setEnabled(false);
        List<String> friendsPhones = listFragment.getCheckedFriendsPhones();
        InteractorServiceHelper serviceHelper = new InteractorServiceHelper(this);
        serviceHelper.chatin(chatId, ApiUtils.packPhones(friendsPhones));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_chat);
        // The fragment is looked up in the content container, and selection is capped at 100
        // friends.
        listFragment = (SelectableIndexFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (listFragment != null) {
            listFragment.setSelectLimit(100);
            listFragment.setOnCheckedChangedListener(checkedStateChangedListener);
        }

        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            long[] ids = intentExtras.getLongArray("ids");
            // The ids-action is read only when ids exist, so "check" (pre-check) and "exclude" are
            // applied only with a real array.
            String idsAction = ids == null ? null : intentExtras.getString("ids-action");
            chatId = intentExtras.getString("chatid");
            if ("check".equals(idsAction)) {
                listFragment.setInitiallyChecked(ids);
            } else if ("exclude".equals(idsAction)) {
                listFragment.excludeFriendIds(ids);
            }
        }
        receiver = new AddChatReceiver();
        dialog = new ProgressDialog(this);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);

            // custom action bar layout with title and subtitle views
            actionBar.setCustomView(R.layout.actionbar_custom);
            View customView = actionBar.getCustomView();
            TextView titleView = (TextView) customView.findViewById(R.id.txtTitle);
            titleView.setText(chatId == null ? getString(R.string.string_new_chat).toUpperCase() : getString(R.string.string_invite_friends).toUpperCase());
            titleSubView = (TextView) customView.findViewById(R.id.txtSubTitle);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // Item id 1 is the id onOptionsItemSelected matches to start the create or invite request.
        menuItem = menu.add(0, 1, 0, chatId == null ? R.string.string_create : R.string.string_invite);
        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setEnabled(menuItemEnabled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            case 1:
                listFragment.setListEnabled(false);
                try {
                    // show can throw if the window is no longer valid; the request goes ahead
                    // anyway.
                    dialog.show();
                } catch(RuntimeException ignored){
                }
                if(chatId == null) {
                    createChat();
                } else {
                    addChat();
                }
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so results arriving while the screen is paused
        // are not delivered here.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.quametro.ADDCHAT");
        filter.addAction("com.quametro.CHATIN");
        filter.addAction("com.quametro.FAILURE");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        FirebaseAnalytics tracker = YabbManager.getTracker();
        if (tracker != null){
            tracker.setCurrentScreen(this, "Create Group Chat Screen", null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // PostService registration spans the visible lifetime, from onStart to onStop.
        PostService.register(this);
    }

    @Override
    public void onStop() {
        PostService.unregister();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps the progress dialog's window from outliving the activity.
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

}
