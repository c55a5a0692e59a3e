/*
 * Lists contacts the user has hidden. It takes every row from the adapter's cursor loader and
 * keeps only those whose phone appears in the comma-separated "hideUsers" preference. Tapping a
 * row stores its phone in selectedPhone and opens an action sheet; each of its three choices
 * removes that phone from the preference. The first choice also reloads the list, and the second
 * also blocks the number through JabberLayer behind a wait dialog. The "updated_blocklist"
 * receiver, live only between onResume and onPause, dismisses that dialog and restarts the loader.
 */
package com.quametro.ui;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.AvatarsManager;
import com.quametro.manager.YabbManager;
import com.quametro.ui.adapters.FriendsHiddenListAdapter;
import com.quametro.ui.views.CustomActionSheet;
import com.quametro.ui.widget.IndexableListView;

import java.util.ArrayList;
import java.util.Arrays;

public class FriendsHiddenActivity extends CommonActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    public IndexableListView mListView;
    public FriendsHiddenListAdapter mAdapter;
    public ProgressBar mProgressBarLoading;
    public TextView mTextViewNoItems;
    /**
     * Phone of the row last tapped; the action sheet handlers, resetHiddenUser and block read it,
     * so it must be set before the sheet opens.
     */
    public String selectedPhone;
    public ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_friends_hidden);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_custom);
            View view = actionBar.getCustomView();
            TextView textView = view.findViewById(R.id.txtTitle);
            textView.setText(getString(R.string.string_setting_hidden_friends).toUpperCase());
            Space space = view.findViewById(R.id.span);
            space.setVisibility(View.VISIBLE);
        }

        mProgressBarLoading = this.findViewById(R.id.progressBarLoading);
        mTextViewNoItems = this.findViewById(R.id.textViewNoItems);
        mListView = this.findViewById(R.id.listView_friends_hidden);
        mAdapter = new FriendsHiddenListAdapter(this);
        // Whatever the listener's name, a tap here only records the phone and opens the action
        // sheet; nothing is blocked until a choice is made.
        mAdapter.setOnFriendsBlockedListener(selectedPhone -> {
            this.selectedPhone = selectedPhone;
            popupWindow();
        });
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(mProgressBarLoading);
        mListView.setOnScrollListener(mFriendHiddenListViewScrollListener);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        getLoaderManager().initLoader(0, null, this);
    }

    public BroadcastReceiver mBlockListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stops here once the activity is closing, so the dialog and loader of a finishing
            // window are left alone.
            if (isFinishing()) return;

            try {
                // progressDialog is only assigned by block, so a broadcast with no earlier block
                // throws a NullPointerException that this catch absorbs.
                progressDialog.dismiss();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

            runOnUiThread(() -> FriendsHiddenActivity.this.reloadContacts());
        }
    };


    public AbsListView.OnScrollListener mFriendHiddenListViewScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView listView, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                mAdapter.scrolling = false;
                mAdapter.notifyDataSetChanged();
            } else {
                mAdapter.scrolling = true;
                // Any non-idle scroll state cancels queued avatar loads; the idle branch clears
                // the flag and redraws the rows.
                AvatarsManager.getInstance(FriendsHiddenActivity.this).cancelAllLoadAvatarOperation();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
        }
    };


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Shows the spinner for every load, including restarts from reloadContacts.
        mProgressBarLoading.setVisibility(View.VISIBLE);
        return mAdapter.createLoader(id, args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The stored value is split on commas, so "111,333" gives the two entries "111" and "333".
        String[] hiddenFriends = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("hideUsers", "").split(",");
        // The copy uses PROJECTION's eight columns, so the adapter sees the usual layout but only
        // the hidden rows.
        MatrixCursor matrixCursor = new MatrixCursor(PROJECTION);
        // moveToFirst is false for an empty cursor, which leaves matrixCursor empty so the
        // no-items text shows.
        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                int contactId = cursor.getInt(cursor.getColumnIndex("contact_id"));
                String userId = cursor.getString(cursor.getColumnIndex("userid"));
                String displayName = cursor.getString(cursor.getColumnIndex("display_name"));
                int online = cursor.getInt(cursor.getColumnIndex("online"));
                String status = cursor.getString(cursor.getColumnIndex("status"));
                if (status == null) status = "";
                String phone = cursor.getString(cursor.getColumnIndex("phone"));
                int blocked = cursor.getInt(cursor.getColumnIndex("blocked"));
                // Matching is by exact string on phone: with hideUsers "111,333" and rows whose
                // phones are 111, 222 and 333, only rows 111 and 333 are copied.
                if (Arrays.asList(hiddenFriends).contains(phone))
                    matrixCursor.addRow(new Object[]{id, contactId, userId, displayName, online, status, phone, blocked});
            } while (cursor.moveToNext());
        }
        // The adapter receives only the filtered copy, never the loader's own cursor.
        mAdapter.swapCursor(matrixCursor);
        mListView.setAdapter(mAdapter);
        mTextViewNoItems.setVisibility(View.VISIBLE);
        mProgressBarLoading.setVisibility(View.INVISIBLE);
        mListView.setEmptyView(mTextViewNoItems);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so it no longer reads data the loader is releasing.
        mAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBlockListReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mBlockListReceiver,
                new IntentFilter("updated_blocklist"));
        FirebaseAnalytics tracker = YabbManager.getTracker();
        if (tracker != null) tracker.setCurrentScreen(this, "Hidden Screen", null);
    }

    public final void popupWindow() {
        // Any failure while building or showing the sheet is logged, and the tap has no effect.
        try {
            CustomActionSheet mCustomActionSheet = new CustomActionSheet(this);
            mCustomActionSheet.setCancelButtonTitle(getString(R.string.string_cancel));
            mCustomActionSheet.setOtherButtonTitles(getResources().getStringArray(R.array.manageFriendSelector));
            mCustomActionSheet.setListener(new CustomActionSheet.ActionSheetListener() {
                @Override
                public void onOtherButtonClick(CustomActionSheet actionSheet, int index) {
                    // Index 0 unhides the contact and reloads at once, so its row leaves this
                    // list.
                    if (index == 0) {
                        resetHiddenUser();
                        reloadContacts();
                    }

                    // Index 1 unhides and blocks without reloading here; the receiver restarts the
                    // loader when an "updated_blocklist" broadcast arrives.
                    if (index == 1) {
                        resetHiddenUser();
                        block(selectedPhone);
                    }

                    // Index 2 only updates the preference, so the row stays on screen until the
                    // next reload.
                    if (index == 2) resetHiddenUser();

                    // Dismissal errors are ignored, so a sheet that is already gone does not stop
                    // the handler.
                    try {
                        actionSheet.dismiss();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onCancel(CustomActionSheet actionSheet) {
                    try {
                        actionSheet.dismiss();
                    } catch (Exception e) {
                    }
                }
            });
            mCustomActionSheet.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void block(String phone) {
        // The dialog stays up and cannot be cancelled by the user until the block-list receiver
        // dismisses it.
        progressDialog = ProgressDialog.show(this, "",
                getResources().getString(R.string.string_please_wait_), true);
        JabberLayer.getInstance().blockUser(phone);
    }

    public final void reloadContacts() {
        getLoaderManager().restartLoader(0, null, this);
    }

    public final void resetHiddenUser() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // A null default marks a missing key, which becomes an empty list rather than a split
        // result.
        String hidden = sp.getString("hideUsers", null);
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size and cannot
        // drop entries.
        ArrayList<String> hiddenArray = hidden == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(hidden.split(",")));
        // remove(Object) drops only the first equal entry; a phone not in the list leaves the list
        // unchanged.
        hiddenArray.remove(selectedPhone);
        String chatIdsString = hiddenArray.toString();
        // Turns the list back into the stored form: "111" and "333" print as "[111, 333]", the
        // substring drops the brackets and replaceAll removes every space, giving "111,333".
        chatIdsString = chatIdsString.substring(1, chatIdsString.length() - 1).replaceAll(" ", "");
        sp.edit().putString("hideUsers", chatIdsString).apply();
    }

    /**
     * The column order must match the Object[] built in onLoadFinished, since MatrixCursor.addRow
     * assigns values by position.
     */
    public static final String[] PROJECTION = new String[]{
            "_id",
            "contact_id",
            "userid",
            "display_name",
            "online",
            "status",
            "phone",
            "blocked"
    };
}
