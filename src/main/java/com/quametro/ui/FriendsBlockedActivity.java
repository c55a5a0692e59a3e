/*
 * Lists blocked contacts from a cursor loader that the adapter builds, and lets a row's listener
 * unblock a phone number. unblock shows a modal wait dialog and asks JabberLayer to unblock. The
 * list refreshes only when an "updated_blocklist" local broadcast arrives, which dismisses the
 * dialog and restarts the loader. The receiver is registered in onResume and unregistered in
 * onPause, so broadcasts sent while the screen is paused are not seen. A scroll listener marks the
 * adapter as scrolling and cancels avatar loads until the list comes to rest.
 */
package com.quametro.ui;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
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
import com.quametro.ui.adapters.FriendsBlockedListAdapter;
import com.quametro.ui.widget.IndexableListView;

public class FriendsBlockedActivity extends CommonActionBarActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {

    public IndexableListView mListView;
    public FriendsBlockedListAdapter mAdapter;
    public ProgressBar mProgressBarLoading;
    public TextView mTextViewNoItems;
    /**
     * Assigned by unblock and dismissed by the receiver; it is null until the first unblock.
     */
    public ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_friends_blocked);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_custom);
            View view = actionBar.getCustomView();
            TextView textView = view.findViewById(R.id.txtTitle);
            textView.setText(getString(R.string.string_setting_blocked_friends).toUpperCase());
            Space space = view.findViewById(R.id.span);
            space.setVisibility(View.VISIBLE);
        }

        mProgressBarLoading = this.findViewById(R.id.progressBarLoading);
        mTextViewNoItems = this.findViewById(R.id.textViewNoItems);
        mListView = this.findViewById(R.id.listView_friends_blocked);
        mAdapter = new FriendsBlockedListAdapter(this);
        mAdapter.setOnFriendsBlockedListener(this::unblock);
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(mProgressBarLoading);
        mListView.setOnScrollListener(mFriendBlockedListViewScrollListener);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        // Loader id 0 is the same id reloadContacts restarts; initLoader reconnects to an existing
        // loader with that id instead of creating a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    public BroadcastReceiver mBlockListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stops here once the activity is closing, so the dialog and loader of a finishing
            // window are left alone.
            if (isFinishing()) return;

            // The catch also takes the NullPointerException raised when the broadcast arrives
            // before any unblock has created the dialog.
            try {
                progressDialog.dismiss();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

            // The loader restart is posted to the UI thread, where LoaderManager calls are made.
            runOnUiThread(() -> FriendsBlockedActivity.this.reloadContacts());
        }
    };


    public AbsListView.OnScrollListener mFriendBlockedListViewScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView listView, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // At rest the flag clears, and the redraw binds the visible rows again with
                // scrolling false.
                mAdapter.scrolling = false;
                mAdapter.notifyDataSetChanged();
            } else {
                mAdapter.scrolling = true;
                // Any non-idle state, touch scroll or fling, cancels queued avatar loads so rows
                // passing by do not fetch images.
                AvatarsManager.getInstance(FriendsBlockedActivity.this).cancelAllLoadAvatarOperation();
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
        mAdapter.swapCursor(cursor);
        // Setting the adapter again rebinds the list to the new cursor. The no-items text then
        // becomes the empty view, so a cursor with no rows shows it instead of the spinner.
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
        if (tracker != null) tracker.setCurrentScreen(this, "Blocked Screen", null);
    }

    public final void unblock(String phone) {
        // The four-argument show makes an indeterminate dialog the user cannot cancel; only the
        // block-list receiver dismisses it.
        progressDialog = ProgressDialog.show(this, "",
                getResources().getString(R.string.string_please_wait_), true);
        JabberLayer.getInstance().unblockUser(phone);
    }

    public final void reloadContacts() {
        getLoaderManager().restartLoader(0, null, this);
    }
}
