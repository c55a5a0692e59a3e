/*
 * Shows the user's chats as a searchable, swipeable list backed by loader 0, and lets the user
 * open, manage and bulk-delete chats. The adapter builds the loader's query. onLoadFinished hands
 * each new cursor to the adapter and starts a background task that fills in mute settings and
 * missing chat names. Many events restart loader 0 to requery the list: resume, each search
 * keystroke, content observers, local broadcasts and deletions. onStart registers the observers,
 * the receivers and a timer that polls the connection for the action bar spinner, and onStop
 * removes them all, so they work only while the fragment is started. The editMode flag, set by the
 * Edit and Done action bar buttons, decides whether a row tap opens a chat or toggles its
 * checkbox.
 */
package com.quametro.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.connect.WeLikeUser;
import com.quametro.fcm.FcmNotificationService;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.ContactsCacheManager;
import com.quametro.manager.YabbManager;
import com.quametro.providers.ChatContract;
import com.quametro.providers.ChatProviderManager;
import com.quametro.services.InteractorServiceHelper;
import com.quametro.services.PostService;
import com.quametro.ui.ChatActivity;
import com.quametro.ui.ChatNotifySettingActivity;
import com.quametro.ui.ChatSettingsActivity;
import com.quametro.ui.CommonActionBarActivity;
import com.quametro.ui.MainActivity;
import com.quametro.ui.PersonActivity;
import com.quametro.ui.adapters.ChatListAdapter;
import com.quametro.ui.views.CustomActionSheet;
import com.quametro.ui.widget.swipemenulistview.SwipeMenuListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every restartLoader and initLoader call in this class uses id 0, so the callbacks below always
 * serve this single chat list loader.
 */
public class ChatsFragment extends CommonFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	public SwipeMenuListView chatsList;
	public ChatListAdapter mAdapter;	
	public EditText mEditSearch;
	public ImageButton mButtonClear;
	public Button btnEditChat, btnDeleteChat, btnDoneChat;
	public ImageButton btnNewChat, btnInvite;
	public ProgressBar progressWaiting;
	public Timer checkTimer;
	/**
	 * While true, row taps toggle the adapter's checked state instead of opening a chat, and long
	 * presses are passed on instead of opening the action sheet.
	 */
	public boolean editMode = false;
	/**
	 * Both content observers are built with this handler, so their onChange callbacks are posted
	 * to the looper of the thread that constructed the fragment.
	 */
	public Handler handler = new Handler();
	/**
	 * Last total of incoming messages seen by messageCountObserver. The list reloads only when a
	 * new total is larger: stored 5 and new 7 restarts the loader and stores 7, while a new 3
	 * stores 3 without reloading.
	 */
	public int incomingMessageCount = 0;
	public BroadcastReceiver mBroadCastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts can still arrive around detach, and this guard keeps getActivity and
			// loader calls from running on a fragment that is no longer added.
			if (!isAdded())
				return;
			if (intent == null || intent.getAction() == null)
				return;

			final String action = intent.getAction();
			
			switch (action) {
			case "com.quametro.IMPORT":
				// Calling both observers directly forces the unread-count check and a list reload
				// as if the provider had changed. The rooms are then rejoined on a separate thread
				// so the main thread is not blocked.
				messageCountObserver.onChange(true);
				friendsObserver.onChange(true);
				new Thread(()->{
					rejoinRoom();
				}).start();
				
				break;
			case "com.quametro.JABBER_LOGIN":
				LoaderManager.getInstance(ChatsFragment.this).restartLoader(0, null,
						ChatsFragment.this);
				break;
			case "com.quametro.DOWNLOAD_CHATHISTORY":
				LoaderManager.getInstance(ChatsFragment.this).restartLoader(0, null,
						ChatsFragment.this);
				break;
			}

		}
	};

	/**
	 * Registered in onStart for the chat-history download action; its only effect is to requery
	 * the list.
	 */
	public BroadcastReceiver mChatMigrationFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (!isAdded())
				return;

			LoaderManager.getInstance(ChatsFragment.this).restartLoader(0, null,
					ChatsFragment.this);

		}
	};

	/**
	 * make a action sheet menu to manage the chat
	 * 
	 */
	public final void popupSelectMessage(final String chatId, final long lastTime) {
		// An empty chat id shows nothing. Group and single chats get different option arrays, and
		// dismissWithOption reads the clicked index as a fixed meaning, so both arrays must keep
		// their entries in the same order.
		if (TextUtils.isEmpty(chatId))
			return;
		CommonActionBarActivity activity = (CommonActionBarActivity) getActivity();
		if (activity == null)
			return;
		try{
			CustomActionSheet actionSheet = new CustomActionSheet(activity);
			actionSheet.setCancelButtonTitle(getString(R.string.string_cancel));
			if(JabberLayer.getInstance().isGroupChat(chatId))
				actionSheet.setOtherButtonTitles(getResources().getStringArray(
					R.array.groupChatManageSelector));
			else
				actionSheet.setOtherButtonTitles(getResources().getStringArray(
						R.array.singleChatManageSelector));
			actionSheet.setListener(new CustomActionSheet.ActionSheetListener() {
	
				@Override
				public void onCancel(CustomActionSheet actionSheet) {
					// Any exception from dismiss is ignored, so closing the sheet can never crash
					// the screen.
					try{
						actionSheet.dismiss();
					}catch(Exception ex){
					}
				}
				@Override
				public void onOtherButtonClick(CustomActionSheet actionSheet,
						int index) {
					// The chosen action is started before the sheet is dismissed.
					dismissWithOption(index, chatId, lastTime);
					try{
						actionSheet.dismiss();
					}catch(Exception ex){
					}
					
				}
	
			});
			actionSheet.show();
		}catch(Exception ex){
			// A failure anywhere while building or showing the sheet is only logged, and no sheet
			// appears.
			ex.printStackTrace();
		}

	}

	/**
	 * Handles the action sheet index: 0 asks to remove the chat, 1 opens notification settings, 2
	 * opens group settings or the person screen, and 3 clears the chat without leaving it. Any
	 * other index does nothing.
	 */
	public final void dismissWithOption(int index, String chatId, long lastTime) {
		CommonActionBarActivity activity = (CommonActionBarActivity) getActivity();
		if (activity == null)
			return;

		switch (index) {
		case 1:
			Intent intent = new Intent(activity, ChatNotifySettingActivity.class);
			intent.putExtra("chatid", chatId);
			startActivity(intent);
			break;
		case 0:
			try{
				// A custom confirmation view is shown in mMaterialDialog, and the chat is removed
				// only when the Delete button is pressed.
				View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_permission, null);
				TextView txtMessage = (TextView)view.findViewById(R.id.txtMessage);
				txtMessage.setText(R.string.string_do_you_want_remove_chat);
				Button btnNotNow = (Button)view.findViewById(R.id.btnNotNow);
				btnNotNow.setText(R.string.string_cancel);
				btnNotNow.setOnClickListener(v->{mMaterialDialog.dismiss();});
				Button btnContinue = (Button)view.findViewById(R.id.btnContinue);
				btnContinue.setText(R.string.string_delete);
				btnContinue.setTextColor(getResources().getColor(R.color.actionbar_red));
				// chatId is reassigned in case 2, so it is not effectively final and the lambda
				// below cannot capture it; chatIdToRemove is a final copy.
				String chatIdToRemove = chatId;
				// Inside this lambda, this is the fragment. The chat is left through chatout, its
				// messages are marked read and the badge is refreshed before the chat rows are
				// removed, and then the list is requeried.
				btnContinue.setOnClickListener(v->{
					mMaterialDialog.dismiss();
					InteractorServiceHelper serviceHelper = new InteractorServiceHelper(getActivity());
					serviceHelper.chatout(chatIdToRemove, 1);
					ChatProviderManager.markAllMessagesRead(getActivity().getContentResolver(), chatIdToRemove);
					FcmNotificationService.updateBadge(getActivity());
					ChatProviderManager.removeChat(
							getActivity().getContentResolver(), chatIdToRemove, 0L, 1);
					LoaderManager.getInstance(this).restartLoader(0, null, this);

				});
				mMaterialDialog.setView(view);
				mMaterialDialog.show();
			}catch(RuntimeException ex){
			}
			
			break;
		case 2:
			// friend info
			if (JabberLayer.getInstance().isGroupChat(chatId)) {
				Intent intentFriend = new Intent(activity, ChatSettingsActivity.class);
				intentFriend.putExtra("chatid", chatId);
				startActivity(intentFriend);
			} else {
				Intent intent2 = new Intent(activity, PersonActivity.class);
				intent2.putExtra("userID", chatId);
				if (!chatId.startsWith("+"))
					chatId = "+" + chatId;
				Map<String, WeLikeUser> cache = ContactsCacheManager.loadCacheInfo(activity, false);
				// The cached user is attached only when present, otherwise PersonActivity receives
				// just the userID.
				if (cache.size() > 0 && cache.containsKey(chatId)) {
					WeLikeUser item = cache.get(chatId);
					intent2.putExtra("user", item);
				}
				startActivity(intent2);
			}
			break;
		case 3:
			// Unlike removal, this path skips chatout and calls removeChat with the row's lastTime
			// and mode 2 instead of 0L and mode 1.
			ChatProviderManager.markAllMessagesRead(activity
					.getContentResolver(), chatId);
			FcmNotificationService.updateBadge(activity);

			ChatProviderManager.removeChat(
					activity.getContentResolver(), chatId, lastTime, 2);
			LoaderManager.getInstance(this).restartLoader(0, null,
					this);
			break;
		default:
			break;
		}
	}

	/**
	 * go to select invite tab
	 */
	public final void gotoContactInvite() {

		if (getActivity() == null)
			return;
		// Only sends the local broadcast, and whoever listens for this action does the tab switch.
		Intent intent = new Intent("pre_select_invite_tab");
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity())
				.sendBroadcast(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed so that onOptionsItemSelected is called for this fragment.
		setHasOptionsMenu(true);
		CommonActionBarActivity activity = (CommonActionBarActivity) getActivity();

		if (activity != null) {
			activity.showActionBar(true);
			// Runs initImageMessageState on a fire-and-forget thread so the provider work stays
			// off the main thread.
			new Thread(()->{
				ChatProviderManager.initImageMessageState(activity.getContentResolver());
			}).start();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The id and args are ignored, because the adapter owns the query, including the search
		// filter set through setSearchText.
		return mAdapter.createLoader(getContext());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_chats,
				container, false);

		final CommonActionBarActivity activity = (CommonActionBarActivity) getActivity();

		// Without a host activity, the bare layout is returned with no listeners and mAdapter
		// stays null.
		if (activity == null)
			return view;

		mEditSearch = (EditText) view.findViewById(R.id.search_text);
		mButtonClear = (ImageButton) view.findViewById(R.id.button_clear);

		mEditSearch.addTextChangedListener(mSearchTextChangedListener);

		// Clearing the text fires the TextWatcher, which reloads the unfiltered list and hides
		// this button.
		mButtonClear.setOnClickListener((e) -> mEditSearch.setText(""));

		chatsList = (SwipeMenuListView) view.findViewById(R.id.list);
		mAdapter = new ChatListAdapter(activity);

		chatsList.setAdapter(mAdapter);

		chatsList.setDivider(null);
		chatsList.setDividerHeight(0);

		chatsList.setOnItemClickListener(mChatItemCliskListener);
		chatsList.setOnItemLongClickListener(mChatItemLongCliskListener);

		// initLoader reuses an existing loader 0 if one exists, and onResume restarts it anyway.
		LoaderManager.getInstance(ChatsFragment.this).initLoader(0, null,
				ChatsFragment.this);

		androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			
			// The lambdas set up here refer to buttons that are looked up further down. This works
			// because they run only on click, after every field below has been assigned.
			btnEditChat = (Button) actionBar.getCustomView().findViewById(R.id.btnEditChat);
			btnEditChat.setOnClickListener((e)->{
				btnEditChat.setVisibility(View.GONE);
				btnDeleteChat.setVisibility(View.VISIBLE);
				btnNewChat.setVisibility(View.GONE);
				btnInvite.setVisibility(View.GONE);
				btnDoneChat.setVisibility(View.VISIBLE);
				editMode = true;
				mAdapter.setEditMode(true);
			});
			btnDeleteChat = (Button) actionBar.getCustomView().findViewById(R.id.btnDeleteChat);
			btnDeleteChat.setOnClickListener((e)->{
				// The checked list is indexed by adapter position, so entry i corresponds to
				// mAdapter.getChatId(i). If nothing is checked, no dialog appears.
				List<Boolean>list = mAdapter.getCheckedList();
				boolean isChecked = false;
				for(int i = 0; i < list.size(); i++){
					if(list.get(i)){
						isChecked = true;
						break;
					}
				}
				if(!isChecked)
					return;
				// On confirmation, each checked chat goes through the same steps as a single
				// removal. Done is then clicked in code to leave edit mode and reset the bar, and
				// the list is requeried.
				DialogInterface.OnClickListener listener = (dialog, which) -> {
					for(int i = 0; i < list.size(); i++){
						if(list.get(i)){
							String chatId = mAdapter.getChatId(i);
							InteractorServiceHelper serviceHelper = new InteractorServiceHelper(activity);
							serviceHelper.chatout(chatId, 1);
							ChatProviderManager.markAllMessagesRead(activity.getContentResolver(), chatId);
							FcmNotificationService.updateBadge(activity);
							ChatProviderManager.removeChat(
									activity.getContentResolver(), chatId, 0L, 1);
						}
					}
					btnDoneChat.performClick();
					LoaderManager.getInstance(ChatsFragment.this).restartLoader(0, null,
							ChatsFragment.this);
				};
				new AlertDialog.Builder(activity)
				.setTitle(R.string.app_name)
				.setMessage(
						R.string.string_do_you_want_remove_chat)
				.setNegativeButton(
						R.string.string_cancel, null)
				.setPositiveButton(
						R.string.string_yes, listener)
				.show();
			});
			btnDoneChat = (Button) actionBar.getCustomView().findViewById(R.id.btnDoneChat);
			// Restores the normal bar and turns off edit mode in both the fragment and the
			// adapter.
			btnDoneChat.setOnClickListener((e)->{
				btnEditChat.setVisibility(View.VISIBLE);
				btnDeleteChat.setVisibility(View.GONE);
				btnNewChat.setVisibility(View.VISIBLE);
				btnInvite.setVisibility(View.VISIBLE);
				btnDoneChat.setVisibility(View.GONE);
				editMode = false;
				mAdapter.setEditMode(false);
			});
			progressWaiting = (ProgressBar) actionBar.getCustomView().findViewById(R.id.progressBar2);
			btnNewChat = (ImageButton) actionBar.getCustomView().findViewById(R.id.button_chat);
			// Assumes the host is MainActivity, and the cast fails with any other host.
			btnNewChat.setOnClickListener((e) -> ((MainActivity)activity).showYabbContacts());
			
			// The spinner starts hidden, and the timer started in onStart shows it while the
			// connection is down.
			progressWaiting.setVisibility(View.GONE);
			btnInvite = (ImageButton) actionBar.getCustomView().findViewById(R.id.button_goto_invite);
			btnInvite.setOnClickListener((e) -> ((MainActivity)activity).showInviteContacts());
		}
		

		return view;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		try{
			// Passing a null cursor releases the adapter's reference to the old data, and any
			// failure is only logged.
			mAdapter.swapCursor(null);
		}
		catch(RuntimeException ex){
			ex.printStackTrace();
		}
		
	}

	/**
	 * chat list item long click listener
	 */
	public AdapterView.OnItemLongClickListener mChatItemLongCliskListener = (parent, view, position, id) -> {
		// Returning false in edit mode leaves the long press unconsumed. Otherwise the sheet opens
		// for that row's chat id and last time, and the event is consumed.
		if(editMode)
			return false;
		popupSelectMessage(mAdapter.getChatId(position),
				mAdapter.getLastTime(position));
		return true;
	};

	/**
	 * menu item select listener handle
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Only item id 3 does anything, but true is returned for every item, so all selections
		// stop here.
		switch (item.getItemId()) {
		case 3:
			gotoContactInvite();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {

		super.onResume();

		// Assumes the host is a non-null AppCompatActivity.
		androidx.appcompat.app.ActionBar supportActionBar = ((AppCompatActivity) getActivity())
				.getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.setElevation(4.0F);
		
		}

		// Observers and receivers are removed in onStop, so this requery picks up changes made
		// while the fragment was stopped.
		LoaderManager.getInstance(this).restartLoader(0, null,
				this);

		// The screen name is recorded only when a tracker is available.
		FirebaseAnalytics firebaseAnalytics = YabbManager.getTracker();
		if(firebaseAnalytics != null){
			firebaseAnalytics.setCurrentScreen(getActivity(), "Chat Home Screen", null);
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		Activity activity = (CommonActionBarActivity) getActivity();
		if (activity != null) {
			// With notifyForDescendants false, only changes notified on these exact URIs reach the
			// observers. Each registration here is undone in onStop.
			activity.getContentResolver().registerContentObserver(
					ChatContract.Messages.CONTENT_URI, false,
					messageCountObserver);
			activity.getContentResolver().registerContentObserver(
					ChatContract.Friends.CONTENT_URI, false, friendsObserver);
			androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity)
					.registerReceiver(avatarChangeListener,
							new IntentFilter("update_avatar"));
			androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity)
					.registerReceiver(messageChangeListener,
							new IntentFilter("message_deleted"));

			androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity)
					.registerReceiver(mChatMigrationFinishReceiver,
							new IntentFilter("com.quametro.DOWNLOAD_CHATHISTORY"));

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.quametro.IMPORT");
			intentFilter.addAction("com.quametro.JABBER_LOGIN");
			androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).registerReceiver(
					mBroadCastReceiver,
					intentFilter);
			
		}
		// Re-binds the visible rows, for example to show avatar changes missed while stopped.
		mAdapter.notifyDataSetChanged();

		// Runs on the Timer's own thread and posts the visibility change to the UI thread, because
		// views may only be touched there. It stops early if the activity is gone or finishing.
		TimerTask timerTask = new TimerTask() {

			public void run() {

				Activity current = getActivity();
				if(current == null || current.isFinishing()){
					return;
				}
				
				current.runOnUiThread(
						() -> {
							if(progressWaiting != null){
								if (!JabberLayer.getInstance().isConnected()){
									progressWaiting.setVisibility(View.VISIBLE);
								}else 
									progressWaiting.setVisibility(View.GONE);
							}
						});
				
			}
		};

		// Starts after 1 s and then repeats every 1.5 s. A new Timer is made on each start and
		// cancelled in onStop, so one runs per started period.
		checkTimer = new Timer();
		checkTimer.schedule(timerTask,
				1000L,
				1500L);
	}

	@Override
	public void onStop() {
		super.onStop();

		Activity activity = (CommonActionBarActivity) getActivity();

		if (activity != null) {
			activity.getContentResolver().unregisterContentObserver(
					messageCountObserver);
			activity.getContentResolver().unregisterContentObserver(
					friendsObserver);
			androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).unregisterReceiver(
					mBroadCastReceiver);
			androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).unregisterReceiver(
					avatarChangeListener);
			androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).unregisterReceiver(
					messageChangeListener);
			androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).unregisterReceiver(
					mChatMigrationFinishReceiver);
		}

		// cancel stops future runs and purge drops the cancelled task. Nulling the field lets a
		// later stop without a start skip this block.
		if (checkTimer != null) {
			checkTimer.cancel();
			checkTimer.purge();
			checkTimer = null;
		}

	}

	/**
	 * chat item click listener
	 */
	public AdapterView.OnItemClickListener mChatItemCliskListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long rowid) {

			CommonActionBarActivity activity = (CommonActionBarActivity) getActivity();
			if (activity == null || activity.isFinishing())
				return;
			if(editMode){
				// In edit mode a tap only toggles the checked state of that position.
				mAdapter.setCheckedList(position);
				return;
			}
			String chatId = mAdapter.getChatId(position);

			// A group chat that is not joined is restored on a background thread, and the chat
			// screen opens at once without waiting for it.
			if (JabberLayer.getInstance().isGroupChat(chatId) && !JabberLayer.getInstance().isJoinedRoom(chatId)){
				new Thread(()->{
					JabberLayer.getInstance().restoreGroupChatInfo(chatId);
				}).start();
			}
			Intent i = new Intent(activity, ChatActivity.class);
			// SINGLE_TOP reuses a ChatActivity already at the top of the stack, which then
			// receives the new chat-id through onNewIntent.
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.putExtra("chat-id", chatId);
			activity.startActivity(i);

		}
	};

	public TextWatcher mSearchTextChangedListener = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable editable) {
			boolean hasContent = editable.length() > 0;
			mButtonClear.setVisibility(hasContent ? (View.VISIBLE)
					: (View.GONE));
		}

		@Override
		public void beforeTextChanged(CharSequence text, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence text, int start, int before,
				int count) {

			// Each keystroke updates the adapter's filter and requeries, and an empty string
			// brings back the full list.
			mAdapter.setSearchText(text);
			LoaderManager.getInstance(ChatsFragment.this).restartLoader(0, null,
					ChatsFragment.this);
		}

	};

	public ContentObserver messageCountObserver = new ContentObserver(handler) {

		@Override
		public void onChange(boolean selfChange) {
			this.onChange(selfChange, null);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {

			// Changes made while PostService is syncing are ignored, so bulk writes do not trigger
			// repeated reloads.
			if (PostService.isSyncing()) {
				return;
			}

			final CommonActionBarActivity activity = (CommonActionBarActivity) getActivity();

			if (!isAdded() || activity == null)
				return;
			// The count is queried on a worker thread, but it is compared and stored on the UI
			// thread, so incomingMessageCount is only touched there.
			new Thread(() -> {

				final int currCount = ChatProviderManager.getAllIncomingMessageCount(activity
						.getContentResolver());

				try {
					activity.runOnUiThread(() -> {

						try {
							if (currCount > incomingMessageCount)
								LoaderManager.getInstance(ChatsFragment.this).restartLoader(0, null,
										ChatsFragment.this);

							incomingMessageCount = currCount;
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					});
				} catch (Exception ex) {
				}

			}).start();
		}

		@Override
		public boolean deliverSelfNotifications() {
			// Returning false means changes this observer itself causes are not delivered back to
			// it.
			return false;
		}

	};

	public BroadcastReceiver avatarChangeListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// An avatar change only re-binds the rows and does not requery.
			if (isAdded())
				mAdapter.notifyDataSetChanged();

		}
	};

	public BroadcastReceiver messageChangeListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (!isAdded())
				return;
			// A deleted message is treated like a change to friends data, which forces a list
			// reload.
			friendsObserver.onChange(true);
		}
	};

	public ContentObserver friendsObserver = new ContentObserver(handler) {

		@Override
		public void onChange(boolean selfChange) {
			this.onChange(selfChange, null);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {

			if (PostService.isSyncing()) {
				return;
			}

			// The reload happens only once the list view has its adapter.
			if (chatsList.getAdapter() != null)
				try {
					LoaderManager.getInstance(ChatsFragment.this).restartLoader(0, null,
							ChatsFragment.this);

				} catch (Exception e) {
					e.printStackTrace();
				}
		}

		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}

	};

	/**
	 * Called from a worker thread when "com.quametro.IMPORT" arrives.
	 */
	public void rejoinRoom(){
		// Reads the group chat ids from the adapter and passes them all to restoreGroupChatInfos
		// in one call.
		Collection<String>groupChatIds = mAdapter.getGroupChatIds();
		JabberLayer.getInstance().restoreGroupChatInfos(groupChatIds);
	}
	/**
	 * Runs in the background and, for each chat id, refreshes the mute setting. For single chats
	 * with an empty stored name, it fills the name with the nickname found for that phone. The
	 * result is 0 in every path.
	 */
	public static class UpdateChatRoomNamesTask extends AsyncTask<Void, Void, Integer> {

		// Weak reference still allows the fragment to be garbage-collected
		public WeakReference<ChatsFragment> activityReference;
		public ArrayList<String> chatIds;

		public UpdateChatRoomNamesTask(ChatsFragment context, ArrayList<String> chatIds) {
			activityReference = new WeakReference<>(context);
			this.chatIds = chatIds;
		}

		@Override
		public Integer doInBackground(Void... params) {
			ChatsFragment activity = activityReference.get();
			// Nothing is done if the fragment has been collected, has no activity, or its activity
			// is finishing.
			if (activity == null || activity.getActivity() == null || activity.getActivity().isFinishing())
				return 0;
			Integer result = 0;

			if (chatIds == null|| chatIds.size() == 0)
				return 0;

			try {
				if (activity.isAdded()) {
					for (int i = 0; i < chatIds.size(); i++) {
						ChatProviderManager.updateChatMuteSetting(activity.getActivity()
								.getContentResolver(), chatIds.get(i));
						if (!JabberLayer.getInstance().isGroupChat(chatIds.get(i))
								&& TextUtils.isEmpty(ChatProviderManager
										.getChatName(activity.getActivity().getContentResolver(),
												chatIds.get(i)))) {
							String nickname = JabberLayer.getInstance().getNickNameByPhone(
									chatIds.get(i));
							if (!TextUtils.isEmpty(nickname))
								ChatProviderManager.setChatName(activity.getActivity()
										.getContentResolver(), chatIds.get(i), nickname);
						}
					}
				}
			} catch (NullPointerException exception) {
				// If the fragment detaches mid-loop, getActivity() returns null, and the resulting
				// NullPointerException ends the loop early with only a log.
				exception.printStackTrace();
			}

			return result;
		}

		@Override
		public void onPostExecute(Integer result) {
			ChatsFragment activity = activityReference.get();
			if (activity == null)
				return;
		}
	}
	/**
	 * Reads column 1 of every row as a chat id, so 3 rows give 3 ids and one task. A null or empty
	 * cursor starts no task.
	 */
	public final void updateChatRoomNames(Cursor cursor) {

		ArrayList<String> chatIds = new ArrayList<>();
		if (cursor != null) {
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				chatIds.add(cursor.getString(1));
				cursor.moveToNext();
			}
		}

		if (chatIds.size() == 0)
			return;
		UpdateChatRoomNamesTask asyncTask = new UpdateChatRoomNamesTask(ChatsFragment.this, chatIds);
		asyncTask.execute();

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		try {
			// Each load starts a new name-update task before the cursor is handed to the adapter,
			// and failures in either step are only logged.
			updateChatRoomNames(cursor);
			mAdapter.swapCursor(cursor);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

}
