/*
 * Lists either the friend requests the user received or the ones the user sent. Which list is
 * shown is fixed in onCreate from the "requests" intent extra (default true) and kept in
 * isFriendRequests; that flag also picks the server action and the cache section that is read.
 * Rows come from ContactsCacheManager through reloadData into FriendsAdapter, and each
 * RequestListItem row calls back into OnUpdateItemListener. A left swipe shows a single hide
 * button, which calls manageFriendRequest. On success, parseResponse rewrites both cached request
 * maps from the reply, the list is refilled from the cache, and the contacts fragment is told,
 * when present, that the request state changed.
 */
package com.quametro.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.quametro.R;
import com.quametro.connect.Connect;
import com.quametro.manager.ContactsCacheManager;
import com.quametro.models.FriendInfo;
import com.quametro.ui.views.RequestListItem;
import com.quametro.ui.widget.swipemenulistview.SwipeMenu;
import com.quametro.ui.widget.swipemenulistview.SwipeMenuCreator;
import com.quametro.ui.widget.swipemenulistview.SwipeMenuItem;
import com.quametro.ui.widget.swipemenulistview.SwipeMenuListView;
import com.quametro.util.UtilDisplay;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsManageActivity extends CommonActionBarActivity implements RequestListItem.UpdateItemListener {

    /**
     * True shows received requests and false shows sent ones. It is set only in onCreate and read
     * by the title, the hide action, the refill code and each row's setUser.
     */
    public boolean isFriendRequests = true;

    public SwipeMenuListView mListViewFriends;
    public FriendsAdapter mFriendsAdapter;

    /**
     * Handles taps on swipe-menu buttons. Only index 0 is ever created, by hideMenu in onCreate,
     * so any other index does nothing. It returns false in every case.
     */
    public SwipeMenuListView.OnMenuItemClickListener mOnMenuItemClickListener = new SwipeMenuListView.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
            switch (index) {
                case 0:
                    // hide
                    final FriendInfo friendInfo = mFriendsAdapter.getItem(position);
                    // getItem can give null for a stale position. Returning before showProgress
                    // means no spinner is left open.
                    if (friendInfo == null) return false;
                    showProgress();
                    // The action string follows the mode: "uhide" for the received list and
                    // "fhide" for the sent list.
                    Connect.getInstance(FriendsManageActivity.this).manageFriendRequest(isFriendRequests ? "uhide" : "fhide", friendInfo.userId, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            // The body is decoded with the platform default charset. parseResponse
                            // saves both request maps first, so the cache is current before it is
                            // read below.
                            String responseString = new String(responseBody);
                            parseResponse(responseString);
                            // This is the same refill as reloadData: a null or empty map clears
                            // the adapter, and otherwise the map's values become the rows.
                            if(isFriendRequests) {
                                Map<String, FriendInfo> mRequestMap = ContactsCacheManager.loadRequestsInfo(FriendsManageActivity.this, false);

                                if(mRequestMap != null && mRequestMap.size() > 0) {
                                    mFriendsAdapter.setData(new ArrayList<>(mRequestMap.values()));
                                } else {
                                    mFriendsAdapter.setData(null);
                                }
                            } else {
                                Map<String, FriendInfo> mRequestMap = ContactsCacheManager.loadRequestedInfo(FriendsManageActivity.this, false);

                                if(mRequestMap != null && mRequestMap.size() > 0) {
                                    mFriendsAdapter.setData(new ArrayList<>(mRequestMap.values()));
                                } else {
                                    mFriendsAdapter.setData(null);
                                }
                            }
                            // This is a static reference to the contacts screen and may be unset,
                            // so it is null-checked before each use.
                            if(MainActivity.global_contacts_fragment != null) {
                                MainActivity.global_contacts_fragment.onChangeRequestStatus();
                            }
                            dismissProgress();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            // A failure only closes the progress dialog; the list and the cache
                            // stay as they were.
                            dismissProgress();
                        }
                    });
            }

            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends_manage);

        isFriendRequests = getIntent().getBooleanExtra("requests", true);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowCustomEnabled(true);

            bar.setCustomView(R.layout.actionbar_custom);
            View view = bar.getCustomView();

            TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            if (isFriendRequests) {
                txtTitle.setText("Requests Friends".toUpperCase());
            } else {
                txtTitle.setText("Requested Friends".toUpperCase());
            }

            ((Space) view.findViewById(R.id.span)).setVisibility(View.VISIBLE);
        }

        mFriendsAdapter = new FriendsAdapter(this);
        mListViewFriends = findViewById(R.id.listViewFriends);
        mListViewFriends.setAdapter(mFriendsAdapter);

        mListViewFriends.setDivider(null);
        mListViewFriends.setDividerHeight(0);

        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // Only rows of view type 0 get a hide button; menus for other types get no items.
                if (menu.getViewType() == 0) {
                    hideMenu(menu);
                }
            }

            public final void hideMenu(SwipeMenu menu) {
                // hide
                SwipeMenuItem deleteItem = new SwipeMenuItem(FriendsManageActivity.this);
                // The button has a grey background and is 90 dp wide, converted to pixels for the
                // current display density.
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9, 0xCE)));
                deleteItem.setWidth(UtilDisplay.dp2px(90.0F, FriendsManageActivity.this));
                deleteItem.setTitle(getString(R.string.string_hide));
                deleteItem.setTitleSize(18);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };

        mListViewFriends.setMenuCreator(creator);
        mListViewFriends.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
        mListViewFriends.setOnMenuItemClickListener(mOnMenuItemClickListener);

        reloadData();
    }

    /**
     * Refills the adapter from the cached map for the current mode, passing false through to the
     * cache loader unchanged. Rows follow the order of the map's values(), which are copied
     * straight into a new list.
     */
    public final void reloadData() {
        if(isFriendRequests) {
            Map<String, FriendInfo> mRequestMap = ContactsCacheManager.loadRequestsInfo(FriendsManageActivity.this, false);

            if(mRequestMap != null && mRequestMap.size() > 0) {
                mFriendsAdapter.setData(new ArrayList<>(mRequestMap.values()));
            } else {
                mFriendsAdapter.setData(null);
            }
        } else {
            Map<String, FriendInfo> mRequestMap = ContactsCacheManager.loadRequestedInfo(FriendsManageActivity.this, false);

            if(mRequestMap != null && mRequestMap.size() > 0) {
                mFriendsAdapter.setData(new ArrayList<>(mRequestMap.values()));
            } else {
                mFriendsAdapter.setData(null);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, but only Up finishes the screen.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void OnUpdateItemListener() {
        reloadData();
        if(MainActivity.global_contacts_fragment != null) {
            MainActivity.global_contacts_fragment.onChangeRequestStatus();
        }
    }

    /**
     * Expects {"data": {"requests": {...}, "requested": {...}}}, each section keyed by string with
     * one user object per key. A missing or non-object section is saved as null, and an entry that
     * fails to parse is skipped. If the reply or its "data" object fails to parse, nothing is
     * saved. Example: requests {"a": {...}, "b": 5} saves a one-entry map holding only "a".
     */
    public final void parseResponse(String response) {
        try {
            JSONObject mainJSON = new JSONObject(response);
            JSONObject dataJSON = mainJSON.getJSONObject("data");

            try {
                JSONObject usersJSON = dataJSON.getJSONObject("requests");

                Map<String, FriendInfo> usersMap = new HashMap<>();

                Iterator<String> iterator = usersJSON.keys();
                while (iterator.hasNext()) {
                    JSONObject userJSON;
                    String key = iterator.next();

                    try {
                        userJSON = usersJSON.getJSONObject(key);
                        FriendInfo friendInfo = new FriendInfo(userJSON);

                        usersMap.put(key, friendInfo);
                    } catch (JSONException e) {
                    }
                }

                ContactsCacheManager.savRequestsInfo(FriendsManageActivity.this, usersMap);
            } catch (JSONException e) {
                ContactsCacheManager.savRequestsInfo(FriendsManageActivity.this, null);
            }

            try {
                JSONObject usersJSON = dataJSON.getJSONObject("requested");

                Map<String, FriendInfo> usersMap = new HashMap<>();

                Iterator<String> iterator = usersJSON.keys();
                while (iterator.hasNext()) {
                    JSONObject userJSON;
                    String key = iterator.next();

                    try {
                        userJSON = usersJSON.getJSONObject(key);
                        FriendInfo friendInfo = new FriendInfo(userJSON);

                        usersMap.put(key, friendInfo);
                    } catch (JSONException e) {
                    }
                }

                ContactsCacheManager.saveRequestedInfo(FriendsManageActivity.this, usersMap);
            } catch (JSONException e) {
                ContactsCacheManager.saveRequestedInfo(FriendsManageActivity.this, null);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Keeps the current rows in ArrayAdapter's own list; setData replaces them all at once.
     */
    public class FriendsAdapter extends ArrayAdapter<FriendInfo> {
        public final LayoutInflater mInflater;

        public FriendsAdapter(Context context) {
            // getView is overridden and inflates list_item_request itself rather than relying on
            // ArrayAdapter's default row.
            super(context, R.layout.list_item_request);

            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FriendInfo item = getItem(position);

            RequestListItem itemView;

            // Recycled views are reused as they are. The cast holds because every row this adapter
            // creates is inflated as a RequestListItem.
            if (convertView == null) {
                itemView = (RequestListItem) mInflater.inflate(R.layout.list_item_request, parent, false);

            } else {
                itemView = (RequestListItem) convertView;
            }

            // The listener and the data are set on every call, because a recycled view may still
            // carry the previous row's user.
            itemView.setListener(FriendsManageActivity.this);
            itemView.setUser(isFriendRequests, item);

            return itemView;
        }

        public void setData(List<FriendInfo> data) {

            // Passing null leaves the list empty. notifyDataSetChanged then redraws with whatever
            // was added.
            clear();
            if (data != null) {
                addAll(data);
            }

            notifyDataSetChanged();
        }
    }
}
