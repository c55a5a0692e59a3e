package com.quametro.ui.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quametro.R;
import com.quametro.connect.Connect;
import com.quametro.connect.WeLikeUser;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.ColorManager;
import com.quametro.manager.ContactsCacheManager;
import com.quametro.manager.YabbManager;
import com.quametro.providers.ChatProviderManager;
import com.quametro.ui.ChatActivity;
import com.quametro.ui.MyProfileActivity;
import com.quametro.ui.PersonActivity;
import com.quametro.ui.PostListWithHashtagActivity;
import com.quametro.ui.adapters.MessageAdapter;
import com.quametro.ui.list.MessageListItem;
import com.quametro.ui.list.MessageListItemFactory;
import com.quametro.ui.views.CustomActionSheet;
import com.quametro.util.StringUtils;
import com.quametro.util.UtilDisplay;
import com.quametro.util.VersionUtils;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;

public class MessagesFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    public View mBlockFriendView;
    public Button mButtonBlock;
    public Button mButtonAddFriend;
    public MessageAdapter adapter;
    public String chatId;
    public String selectedMessageId;
    public int showingLimit = 25;
    public ProgressDialog mProgressDialog;
    public boolean isNoNeedScroll = false;
    public View.OnTouchListener externalTouchListener;
    public boolean mNeedReloadMessages = true;
    public boolean mNeedToScrollToBottom = false;
    public WeLikeUser mChatUser = null;
    public boolean mAdminMode = false;
    public boolean mStackFromBottom = false;

    public int mLastPos;

    public boolean mIsLastPostion = true;
    public int mLastSeenPos;
    public int mLastSeenOffestY;
    public long mReadMessageTimeStamp;
    public int currentScrollState;
    public int currentFirstVisibleItem;
    public int currentVisibleItemCount;
    public int totalItem;

    public BroadcastReceiver mAvatarChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (isAdded()) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    public BroadcastReceiver mBlockListReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = null;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            if (isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    try {
                        if (mBlockFriendView != null) {
                            updateBlockFriendView();
                        }
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                });
            }
        }
    };

    public BroadcastReceiver mAddFriendReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = null;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

            if ("com.quametro.IMPORT".equals(intent.getAction())) {
                if (isAdded() && getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        try {
                            if (mBlockFriendView != null) {
                                updateBlockFriendView();
                            }
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    });
                }
            }
        }
    };

    public BroadcastReceiver mFailedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = null;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            if (isAdded()) {
                Toast.makeText(context,
                        context.getResources().getString(R.string.string_request_was_failed), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Set the touchlistener passed by the ChatActivity containing the
     * MessagesFragment. The callback will be called in the onTouch method
     */
    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        this.externalTouchListener = onTouchListener;
    }

    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mBlockFriendView = LayoutInflater.from(getActivity()).inflate(R.layout.view_blockfriend, null);

        chatId = getActivity().getIntent().getStringExtra("chat-id");
        selectedMessageId = getActivity().getIntent().getStringExtra("message-id");

        final ListView listView = getListView();
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);


        listView.addFooterView(mBlockFriendView);
        listView.setDivider(null);
        listView.setDividerHeight(20);


        // Use a software layer below Android P
        if (!VersionUtils.hasP()) {
            listView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        listView.setCacheColorHint(getActivity().getResources().getColor(
                android.R.color.transparent));

        listView.setOnTouchListener((v, event) -> {
            if (externalTouchListener != null) {
                externalTouchListener.onTouch(v, event);
            }
            return false;
        });

        listView.setOnScrollListener(chatListScrollListener);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        listView.setSelector(android.R.color.transparent);

        mButtonBlock = mBlockFriendView.findViewById(R.id.button_block);
        if (YabbManager.getInstance().isDarkMode(getActivity())) {
            mButtonBlock.setBackgroundResource(R.drawable.layout_roundbg_dark);
        } else {
            mButtonBlock.setBackgroundResource(ColorManager.getInstance().bubbleLeftBackground());
        }
        mButtonBlock.setOnClickListener(v -> {
            mProgressDialog = ProgressDialog.show(getActivity(), null,
                    getString(R.string.string_please_wait_), true);
            mProgressDialog.setCancelable(true);
            if (ChatProviderManager.isUserBlocked(getActivity()
                    .getContentResolver(), chatId)) {
                JabberLayer.getInstance().unblockUser(chatId);
            } else {
                JabberLayer.getInstance().blockUser(chatId);
            }
        });

        mButtonAddFriend = mBlockFriendView.findViewById(R.id.button_add_friend);
        if (YabbManager.getInstance().isDarkMode(getActivity())) {
            mButtonAddFriend.setBackgroundResource(R.drawable.layout_roundbg_dark);
        } else {
            mButtonAddFriend.setBackgroundResource(ColorManager.getInstance().bubbleLeftBackground());
        }
        mButtonAddFriend.setOnClickListener(v -> {
            mProgressDialog = ProgressDialog.show(getActivity(), null,
                    getString(R.string.string_please_wait_), true);
            mProgressDialog.setCancelable(true);
            String userName = "";
            if (mChatUser != null) {
                userName = mChatUser.userFullName;
            }
            JabberLayer.getInstance().addUnknownUser(chatId, userName);
        });
        updateBlockFriendView();
        setDeleteMode(false, null);

        mNeedReloadMessages = true;

        new Thread(() -> {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            final boolean isPrivateMode = ChatProviderManager.isChatPvivate(
                    getActivity().getContentResolver(),
                    chatId);
            getActivity().runOnUiThread(() -> {
                try {
                    adapter = new MessageAdapter(getActivity(),
                            new ItemFactory(), isPrivateMode, chatId);

                    adapter.onMessageAdapterListener = new MessageAdapter.MessageAdapterListener() {

                        @Override
                        public void onTagClicked(String hashtag) {
                            Intent intent2 = new Intent(
                                    getActivity(),
                                    PostListWithHashtagActivity.class);
                            intent2.putExtra(
                                    "hashtag",
                                    hashtag.replace("#",
                                            ""));
                            startActivity(intent2);
                        }

                        @Override
                        public void onUserClicked(String userId) {
                            WeLikeUser user = Connect.getInstance(
                                    getActivity()).getCurrentUser();


                            if (user.userID.equals(userId.replace(
                                    "+", ""))) {
                                // go to my profile
                                Intent intent = new Intent(
                                        getActivity(),
                                        MyProfileActivity.class);
                                intent.putExtra("user", user);
                                startActivity(intent);
                            } else {
                                Map<String, WeLikeUser> friends = ContactsCacheManager.loadCacheInfo(getActivity(), false);
                                if (friends != null && friends.get(userId) != null) {
                                    Intent intent = new Intent(
                                            getActivity(),
                                            PersonActivity.class);
                                    intent.putExtra("user", friends.get(userId));
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(
                                            getActivity(),
                                            PersonActivity.class);
                                    intent.putExtra("userID",
                                            userId.replace(
                                                    "+", ""));
                                    startActivity(intent);
                                }
                            }
                        }
                    };

                    adapter.setOnLoadEarlierListener(v1 -> {
                        int total = ChatProviderManager.getMessageCount(getActivity().getContentResolver(), chatId);
                        int remaining = total - showingLimit;
                        if (remaining >= 25) {
                            showingLimit += 25;
                        } else {
                            showingLimit += remaining;
                        }
                        isNoNeedScroll = true;
                        LoaderManager.getInstance(MessagesFragment.this).restartLoader(0, null, MessagesFragment.this);
                    });

                    setListAdapter(adapter);

                    LoaderManager.getInstance(MessagesFragment.this).initLoader(0, null, MessagesFragment.this);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            });
        }).start();

        new LoadChatUserTask(this).execute();
    }

    public static class LoadChatUserTask extends AsyncTask<Void, Void, WeLikeUser> {
        public WeakReference<MessagesFragment> activityReference;

        public LoadChatUserTask(MessagesFragment context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        public WeLikeUser doInBackground(Void... params) {
            // get a reference to the fragment if it is still there
            MessagesFragment activity = activityReference.get();
            if (activity == null)
                return null;
            return Connect.getInstance(activity.getContext()).getUser(activity.chatId);
        }

        @Override
        public void onPostExecute(WeLikeUser weLikeUser) {
            MessagesFragment activity = activityReference.get();
            if (activity == null)
                return;
            activity.mChatUser = weLikeUser;
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        return MessageAdapter.createCursorLoader(getActivity(), chatId,
                showingLimit);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {

        if (data == null) {
            return;
        }

        adapter.swapCursor(data);

        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }

        int totalCount = ChatProviderManager.getMessageCount(getActivity()
                .getContentResolver(), chatId);

        if (totalCount > showingLimit) {
            adapter.setShowingAll(false);
        } else {
            adapter.setShowingAll(true);
        }

        if (isNoNeedScroll) {
            int first = getListView().getFirstVisiblePosition();
            if (totalCount - showingLimit == 0) {
                scrollListToPosition(first, false);
            } else {
                scrollListToPosition(25, false);
            }
        } else {
            if (mNeedReloadMessages) {
                scrollListToPosition(data.getCount() - 1, false);
                mNeedReloadMessages = false;
            } else {

                if (mNeedToScrollToBottom) {
                    scrollListToPosition(data.getCount() - 1, false);
                    mNeedToScrollToBottom = false;
                }
                updateUnreadMessageCountBadge(false);
            }

            if (mIsLastPostion) {
                if (adapter.getCursor() != null) {
                    if (adapter.getCursor().getCount() > 0) {
                        adapter.getCursor().moveToLast();
                        scrollListToPosition(data.getCount() - 1, false);
                        mReadMessageTimeStamp = adapter.getCursor().getLong(7);
                    }
                }
            }
        }
        isNoNeedScroll = false;
    }

    @Override
    public void onResume() {

        if (mBlockFriendView != null) {
            updateBlockFriendView();
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            if (StringUtils.isNotEmpty(selectedMessageId)) {
                getListView().postDelayed(() -> {
                    scrollListToPosition(adapter.getPositionWithMessageId(selectedMessageId), false);
                    selectedMessageId = null;
                }, 500);
            }
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBlockListReceiver,
                new IntentFilter("updated_blocklist"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mAddFriendReceiver,
                new IntentFilter("com.quametro.IMPORT"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFailedReceiver,
                new IntentFilter("addfriend_failed"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mAvatarChangeReceiver,
                new IntentFilter("update_avatar"));
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBlockListReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mAddFriendReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFailedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mAvatarChangeReceiver);
        super.onStop();
    }

    public final void updateBlockFriendView() {
        if (mAdminMode) {
            if (getListView().getFooterViewsCount() > 0) {
                getListView().removeFooterView(mBlockFriendView);
            }
        } else if (JabberLayer.getInstance().isGroupChat(chatId)) {
            if (getListView().getFooterViewsCount() > 0) {
                getListView().removeFooterView(mBlockFriendView);
            }
        } else {
            boolean isUnknownUser = ChatProviderManager.isUnknownPerson(getActivity().getContentResolver(),
                    chatId);
            if (isUnknownUser) {
                if (getListView().getFooterViewsCount() == 0) {
                    getListView().addFooterView(mBlockFriendView);
                }
                if (ChatProviderManager.isUserBlocked(getActivity().getContentResolver(), chatId)) {
                    mButtonBlock.setText(getString(R.string.string_unblock));
                    ChatActivity.currentChatActivity.setSendPossible(false);
                } else {
                    mButtonBlock.setText(getString(R.string.string_block));
                    ChatActivity.currentChatActivity.setSendPossible(true);
                }
            } else {
                if (getListView().getFooterViewsCount() > 0) {
                    getListView().removeFooterView(mBlockFriendView);
                }
            }
        }
    }

    public void reloadData() {
        ChatActivity activity = (ChatActivity) getActivity();

        if (activity != null && isAdded() && mBlockFriendView != null) {
            try {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = null;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        UtilDisplay.dispatch(() -> {
            try {
                updateStackFrom();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        });
    }

    public void reloadMessageFragment() {
        showingLimit += 1;
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    /**
     * Scrolls the list to the given position, smoothly or at once.
     */
    public final void scrollListToPosition(int position, boolean isSmooth) {
        if (isSmooth) {
            getListView().smoothScrollToPosition(position);
        } else {
            getListView().setSelection(position);
        }
    }

    public void checkSeenMessages() {
        SharedPreferences prefSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (!prefSettings.getBoolean("enable-send-seen", true)) return;
        if (adapter != null) {
            if (isAdded() == true) {
                ListView listView = getListView();
                int start = listView.getFirstVisiblePosition();
                int end = listView.getLastVisiblePosition();
                adapter.notifyShowing(start, end);
            }
        }
    }

    public void deleteSelectedMessages(boolean isDeleteAll) {
        if (adapter == null) {
            return;
        }

        if (isDeleteAll) {
            ChatProviderManager.removeMessageByChatId(getActivity().getContentResolver(), chatId);
        } else {
            String[] selectedMessages = adapter
                    .getSelectedMessageKeys(isDeleteAll);
            if (selectedMessages == null) {
                return;
            }
            showDeleteDialog(selectedMessages);
        }
    }

    /**
     * Return true if it is possible to delete a message to both sides. Checks
     * if the linux time is not equal to 0 & if the message was sent during the
     * last 2 hours.
     *
     * @param messageKeys Messages keys
     * @return true if it is possible to delete a message to both sides
     */
    public final boolean isPossibleToDeleteEveryOne(String[] messageKeys) {
        for (String messageKey : messageKeys) {
            int pos = adapter.getPositionWithMessageId(messageKey);
            Cursor cursor = (Cursor) adapter.getItem(pos);
            if (cursor != null) {
                String localTimeStamp = cursor.getString(14);
                if (!TextUtils.isEmpty(localTimeStamp) && !localTimeStamp.equals("0")) {
                    return false;
                }
                int messageType = cursor.getInt(8);
                long durationTime = System.currentTimeMillis() / 1000 - (cursor.getLong(7) / 1000L);
                if (durationTime > 60 * 60 * 2 || messageType == 9) {
                    return false;
                }
            }
        }
        return true;
    }

    public final void showDeleteDialog(final String[] messageKeys) {

        final boolean isPossibleToDeleteEveryOne = isPossibleToDeleteEveryOne(messageKeys);
        final String[] titles;
        if (isPossibleToDeleteEveryOne) {
            titles = new String[2];
            titles[0] = (messageKeys.length > 1 ? String.format(Locale.getDefault(), getString(R.string.string_delete__for_everyone),
                    messageKeys.length) : getString(R.string.string_delete_for_everyone));
            titles[1] = (messageKeys.length > 1 ? String.format(Locale.getDefault(), getString(R.string.string_delete__for_me),
                    messageKeys.length) : getString(R.string.string_delete_for_me));
        } else {
            titles = new String[1];
            titles[0] = (messageKeys.length > 1 ? String.format(Locale.getDefault(), getString(R.string.string_delete__for_me),
                    messageKeys.length) : getString(R.string.string_delete_for_me));
        }
        try {
            CustomActionSheet actionSheet = new CustomActionSheet(getActivity());
            actionSheet.setCancelButtonTitle(getString(R.string.string_cancel));
            actionSheet.setOtherButtonTitles(titles);
            actionSheet.setListener(new CustomActionSheet.ActionSheetListener() {
                @Override
                public void onCancel(CustomActionSheet actionSheet) {
                    try {
                        actionSheet.dismiss();
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onOtherButtonClick(CustomActionSheet actionSheet, int index) {
                    // 9: delete for everyone, 10: delete for me
                    final int type = isPossibleToDeleteEveryOne && index == 0 ? 9 : 10;

                    for (String msgKey : messageKeys) {
                        ChatProviderManager.removeMessageByKey(getActivity().getContentResolver(),
                                chatId,
                                msgKey,
                                type,
                                true);
                    }

                    //End the delete mode
                    if (ChatActivity.currentChatActivity != null) {
                        ChatActivity.currentChatActivity.endDeleteMode();
                    }
                    reloadData();
                    try {
                        actionSheet.dismiss();
                    } catch (Exception ignored) {
                    }
                }
            });
            actionSheet.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDeleteMode(boolean isDeleteMode, String messageKey) {
        if (adapter != null) {
            adapter.setDeleteMode(isDeleteMode, messageKey);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Stacks the list from the bottom once its content no longer fits on
     * screen. Does nothing if the list is already stacked from the bottom.
     */
    public void updateStackFrom() {
        if (mStackFromBottom) {
            return;
        }
        if (willScrollListView()) {
            if (!mStackFromBottom) {
                getListView().setStackFromBottom(true);
                mStackFromBottom = true;
            }
        } else {
            getListView().setStackFromBottom(false);
            mStackFromBottom = false;
        }
    }

    /**
     * Return true if the child at the last visible position reaches below the
     * bottom of the list view
     */
    public boolean willScrollListView() {
        boolean willScroll = false;
        try {
            int lastItem = getListView().getLastVisiblePosition();
            if (getListView().getChildAt(lastItem).getBottom() > getListView().getHeight()) {
                willScroll = true;
            }
        } catch (NullPointerException ignored) {
        } catch (IllegalStateException ignored) {
        }

        return willScroll;
    }

    public static class ItemFactory implements MessageListItemFactory {
        @Override
        public MessageListItem newItem(final Context context,
                                       final boolean isPrivateMode) {
            return new MessageListItem(context, isPrivateMode);
        }
    }

    public void shouldAutoPlay(String lastMsgKeyPlayed) {
        if (adapter != null) {
            adapter.shouldAutoPlay(lastMsgKeyPlayed);
        }
        scrollToBottom();
    }

    public void showingPlayingTimeTick() {
        if (adapter != null) {
            adapter.showingPlayingTimeTick();
        }
    }

    @SuppressWarnings("unused")
    public void scrollToPreviousPosition() {
        mIsLastPostion = false;
        currentScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
        getListView().setSelectionFromTop(mLastSeenPos, mLastSeenOffestY);
    }

    public void scrollToBottom() {
        mIsLastPostion = true;
        currentScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
        mLastSeenPos = getListView().getFirstVisiblePosition();
        final View first = getListView().getChildAt(0);
        mLastSeenOffestY = (first == null) ? 0
                : first.getTop() - getListView().getPaddingTop();
        try {
            scrollListToPosition(getListAdapter().getCount() - 1, false);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public final void updateUnreadMessageCountBadge(boolean updateTimeStamp) {

        final ChatActivity activity = (ChatActivity) getActivity();
        activity.mUnreadMessageBadgeView.setPadding(17, 0, 17, 0);
        if (mLastPos == -1 || adapter == null || adapter.getCursor() == null
                || adapter.getCursor().getCount() <= mLastPos) {

            activity.mUnreadMessageBadgeView.setText(String.format(Locale.getDefault(), "%d", 0));

        } else {

            adapter.getCursor().moveToPosition(mLastPos);
            getListView().setVerticalScrollbarPosition(currentFirstVisibleItem);
            long lastMsgTimeStamp = adapter.getCursor().getLong(7);
            if (updateTimeStamp) {
                if (mReadMessageTimeStamp < lastMsgTimeStamp) {
                    mReadMessageTimeStamp = lastMsgTimeStamp;
                }
            }
            new Thread(() -> {
                final int messageCount = ChatProviderManager.getIncomingMessageCountFromTimeStamp(
                        activity.getContentResolver(), chatId, mReadMessageTimeStamp);
                activity.runOnUiThread(() -> {

                    try {
                        activity.mUnreadMessageBadgeView.setText(String.format(Locale.getDefault(), "%d", messageCount));
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                });
            }).start();
        }
    }

    public AbsListView.OnScrollListener chatListScrollListener = new AbsListView.OnScrollListener() {

        public final void isScrollCompleted() {
            if (currentScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    || adapter == null) {
                return;
            }
            ChatActivity activity = (ChatActivity) getActivity();

            if (currentVisibleItemCount == 0
                    || adapter.getCursor() == null) {
                updateUnreadMessageCountBadge(false);
                activity.mRelativeLayoutScrollToBottom.setVisibility(View.GONE);
            } else {
                if (currentFirstVisibleItem + currentVisibleItemCount == totalItem) {
                    mIsLastPostion = true;
                    adapter.getCursor().moveToLast();
                    mLastPos = adapter.getCursor().getPosition();
                    updateUnreadMessageCountBadge(true);
                    activity.mRelativeLayoutScrollToBottom.setVisibility(View.GONE);
                } else {
                    mIsLastPostion = false;
                    if (mLastPos != (currentFirstVisibleItem + currentVisibleItemCount - 1)) {
                        mLastPos = currentFirstVisibleItem + currentVisibleItemCount - 1;
                        updateUnreadMessageCountBadge(true);
                    }
                    activity.mRelativeLayoutScrollToBottom.setVisibility(View.VISIBLE);
                    activity.mRelativeLayoutScrollToPrevPos.setVisibility(View.GONE);
                }

                currentScrollState = -1;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            currentFirstVisibleItem = firstVisibleItem;
            currentVisibleItemCount = visibleItemCount;
            totalItem = totalItemCount;
            isScrollCompleted();
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            currentScrollState = scrollState;
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                isScrollCompleted();
            }
        }
    };
}
