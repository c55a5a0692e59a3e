/*
 * Collects the recipients and the payload, then fans the payload out once chats exist. Ticking
 * friends in SelectableIndexFragment enables the next and send controls through
 * checkedChangedListener. Text from sendListener, an object from sendOutgoingObject, or media from
 * uploadMedia is stored in a field, and each of them calls createPrivateChats. The ADDCHAT
 * receiver unregisters itself and runs SendMessagesTask, which calls createBroadcastMessages off
 * the main thread. It then hides the progress dialog and either finishes, or opens the first chat
 * when a post is being shared.
 */
package com.quametro.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Space;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.api.data.Outgoing;
import com.quametro.connect.Post;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.YabbManager;
import com.quametro.providers.ChatProviderManager;
import com.quametro.services.InteractorServiceHelper;
import com.quametro.ui.fragments.EditMessageFragment;
import com.quametro.ui.fragments.SelectableIndexFragment;
import com.quametro.util.VersionUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

/**
 * Sends one text, outgoing object or media item to several friends. It first asks for chats with
 * the checked friends, waits for com.quametro.ADDCHAT to return chat ids, then sends into each chat.
 */
public class BroadcastMessageActivity extends ChatBaseActivity
{
	/**
	 * Created in onCreate, and it must exist before createPrivateChats calls addchat.
	 */
	public InteractorServiceHelper helper;
	/**
	 * Non-null while waiting for chat ids. The receiver acts only while this dialog is showing.
	 */
	public ProgressDialog dialog;
	public SelectableIndexFragment listFragment;
	/**
	 * Read by onCreateOptionsMenu to enable the next item, and updated by checkedChangedListener.
	 */
	public boolean enableFlag = false;
	/**
	 * createBroadcastMessages checks this media intent first, then outgoingObjectToSend, and then
	 * message.
	 */
	public Intent mediaIntentToSend;
	public Outgoing outgoingObjectToSend;

	public String message;
	/**
	 * Returned by getChatIds, and set just before the base sendOutgoingObject runs.
	 */
	public String[] chatIdsToSend;
	public Post m_postToShare;

	public Space span;
	public TextView titleSubView;
	/**
	 * Whisper mode is off for broadcasts: the time is 0 and the mode flag is false.
	 */
	@Override
	public int getWhisperTime(){return 0;}
	@Override
	public boolean isWhisperMode(){return false;}

	public static class SendMessagesTask extends AsyncTask<Void, Void, Void>
	{
		public WeakReference<BroadcastMessageActivity> activityReference;
		public String[] chatids;

		public SendMessagesTask(BroadcastMessageActivity context, String[] chatids) {
			activityReference = new WeakReference<>(context);
			this.chatids = chatids;
		}

		@Override
		public void onPreExecute()
		{
			BroadcastMessageActivity activity = activityReference.get();
			if (activity == null || activity.isFinishing())
			{
				return;
			}

			activity.hideSoftKeyboard();
		}

		@Override
		public Void doInBackground(Void... v)
		{
			BroadcastMessageActivity activity = activityReference.get();
			if (activity == null || activity.isFinishing()) {
				return null;
			}

			// After queuing the sends, the thread waits 1000 ms before onPostExecute hides the
			// dialog and leaves the screen.
			try
			{
				activity.createBroadcastMessages(chatids);
				Thread.sleep(1000);
			}
			catch (InterruptedException ex)
			{
				ex.printStackTrace();
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result)
		{
			BroadcastMessageActivity activity = activityReference.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}


			// The dialog is hidden rather than dismissed, and a RuntimeException from it is
			// ignored so navigation still happens.
			try {
				activity.dialog.hide();
			}
			catch (RuntimeException ignored) {}

			// With no shared post, the screen simply closes. With a shared post, ChatActivity
			// opens on the first chat id, and FLAG_ACTIVITY_SINGLE_TOP reuses that activity if it
			// is already on top.
			if(activity.m_postToShare == null ) {
				activity.finish();
				return;
			}

			//Send after shared post, go back into chat
			Intent intent = new Intent(activity, ChatActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("chat-id", chatids[0]);
			activity.startActivity(intent);
			activity.finish();
		}
	}

	public final void createBroadcastMessages(String[] chatids)
	{
		ContentResolver contentResolver = getContentResolver();

		// The media service intent gets every chat id in a single extra. VersionUtils.hasO selects
		// startForegroundService, the Android 8.0 API, and older versions use startService.
		if( mediaIntentToSend != null){
			mediaIntentToSend.putExtra("chat-id-array", chatids);
			if(VersionUtils.hasO()) {
				startForegroundService(mediaIntentToSend);
			} else {
				startService(mediaIntentToSend);
			}
		}
		else if( outgoingObjectToSend != null ) {
			chatIdsToSend = chatids;
			// Calling super skips this class's own override, which would otherwise call
			// createPrivateChats again instead of sending.
			super.sendOutgoingObject( outgoingObjectToSend );
		}
		else if( message != null && message.length() > 0 ) {
			// Adds one outgoing row per chat and then makes a single send call on a new thread.
			// For example, three chat ids give three rows and one YabbApiSend.
			for( String chatId : chatids ) {
				ChatProviderManager.addOutgoingMessage(contentResolver, chatId, message);
			}

			Thread sendThread = new Thread(() -> {
				try {
					JabberLayer.getInstance().YabbApiSend();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			});
			sendThread.start();
		}
	}

	// 선택된 친구들에게 채팅방 생성 요구
	public void createPrivateChats(List<String> phones)
	{
		// The receiver is registered and the dialog is shown before addchat is called. That way
		// the reply cannot arrive unheard, and the receiver's isShowing check passes.
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.quametro.ADDCHAT"));
		dialog = ProgressDialog.show(this, "", getResources().getString(R.string.string_sending_), true);

		Object [] phoneObjects = phones.toArray();
		// Converts the Object[] from toArray into the String[] that addchat takes.
		String [] phoneArray = Arrays.copyOf(phoneObjects, phoneObjects.length, String[].class);
		helper.addchat(phoneArray);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_broadcast_message);
		m_postToShare = null;
		// A shared post changes several things: the menu title becomes send, the editor is
		// preloaded with the post, and registerEditEvents is skipped.
		if(getIntent().hasExtra("post-to-share")) {
			Bundle extras = getIntent().getExtras();
			m_postToShare = (Post) extras.getSerializable("post-to-share");
		}

		FragmentManager mgr = getSupportFragmentManager();
		// Both fragments are looked up by container ids from the layout, and each cast assumes
		// that fragment type.
		listFragment = (SelectableIndexFragment) mgr.findFragmentById(android.R.id.content);
		listFragment.setOnCheckedChangedListener(checkedChangedListener);

		editMessageFragment = (EditMessageFragment) mgr.findFragmentById(android.R.id.inputArea);
		editMessageFragment.setOnSendClickListener(sendListener);
		editMessageFragment.setSendButtonEnabled(true);
		editMessageFragment.setPictureSelectionVisible(false);
		editMessageFragment.setWhisperEnable(false);

		if(m_postToShare != null) {
			editMessageFragment.SetPostToShare(m_postToShare);
		}
		else {
			registerEditEvents();
		}

		helper = new InteractorServiceHelper(this);

		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if( actionBar != null ){
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.actionbar_custom);
			View customNav = actionBar.getCustomView();

			TextView titleView = customNav.findViewById(R.id.txtTitle);
			titleView.setText(getString(R.string.string_broadcast_message).toUpperCase());

			titleSubView = customNav.findViewById(R.id.txtSubTitle);
			span = customNav.findViewById(R.id.span);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_send_via_chat, menu);
		// When a post is shared, the next item is retitled as send. Its enabled state follows
		// enableFlag, which gets refreshed through supportInvalidateOptionsMenu.
		if(getIntent().hasExtra("post-to-share")) {
			MenuItem nextItem = menu.findItem(R.id.action_next);
			nextItem.setTitle( getString(R.string.string_send) );
		}
		MenuItem item = menu.findItem(R.id.action_next);
		item.setEnabled(enableFlag);

		super.onCreateOptionsMenu(menu);
		return(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if ( item.getItemId() == android.R.id.home) {
			hideSoftKeyboard();
			finish();
		}
		else if( item.getItemId() == R.id.action_next ) {
			// Without a post, tapping next swaps the friend list for the message editor. With a
			// post, it clicks the editor's send button.
			item.setVisible(false);
			if(m_postToShare == null) {
				listFragment.getView().setVisibility( View.INVISIBLE );
				editMessageFragment.getView().setVisibility( View.VISIBLE );
				editMessageFragment.setBottomPaneType(EditMessageFragment.BOTTOM_PANE_TYPE.KEYBOARD);
			}
			else {
				editMessageFragment.send.performClick();
			}
			span.setVisibility( View.VISIBLE );
		}
		return(true);
	}

	@Override
	public void sendOutgoingObject(Outgoing object)
	{
		// Instead of sending into a single chat, the object is stored and chats are requested for
		// every checked friend.
		outgoingObjectToSend = object;
		createPrivateChats(listFragment.getCheckedFriendsPhones());
	}

	@Override
	public void uploadMedia(Intent intent)
	{
		// The media intent is held until the chat ids arrive, and then createBroadcastMessages
		// attaches them and starts it.
		mediaIntentToSend = intent;
		createPrivateChats( listFragment.getCheckedFriendsPhones() );
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// While the friend list is visible, the editor is hidden with a posted call after the
		// current layout pass.
		if( listFragment.getView().getVisibility() == View.VISIBLE){
			editMessageFragment.getView().post( () -> editMessageFragment.getView().setVisibility(View.GONE) );
		}
		FirebaseAnalytics yabbAnalytics = YabbManager.getTracker();
		if( yabbAnalytics != null ) {
			yabbAnalytics.setCurrentScreen(this, "ShoutOut Screen", null);
		}
	}

	public SelectableIndexFragment.OnCheckedChangedListener checkedChangedListener = (list_size, checked_list) -> {
		if (list_size > 0) {
			titleSubView.setVisibility(View.VISIBLE);
		} else {
			titleSubView.setVisibility(View.GONE);
		}

		// With 3 friends checked, the subtitle shows the recipients string, a space, and then 3.
		// With 0 checked, the text becomes null and the subtitle is hidden.
		titleSubView.setText((list_size > 0 ? getResources().getString(R.string.string_recipients) + " " + list_size : null));

		enableFlag = (list_size > 0);
		supportInvalidateOptionsMenu();

		editMessageFragment.setSendButtonEnabled((list_size > 0));
	};

	public BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A broadcast that arrives after onStop has dismissed and cleared the dialog is
			// ignored.
			if (dialog != null && dialog.isShowing()) {
				String action = intent.getAction();
				if( "com.quametro.ADDCHAT".equals(action) == true ) {
					// The receiver unregisters itself, so only one reply is handled per
					// createPrivateChats call.
					androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
					String[] chatids;
					// The reply can carry either an array of ids or a single id. When it has
					// neither, the dialog is dismissed and nothing is sent.
					if( intent.hasExtra("chatids") ) {
						chatids = intent.getStringArrayExtra("chatids");
					}
					else if(intent.hasExtra("chatid")){
						chatids = new String[]{intent.getStringExtra( "chatid" )};
					} else {
						dialog.dismiss();
						return;
					}
					SendMessagesTask task = new SendMessagesTask( BroadcastMessageActivity.this, chatids );
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}
	};

	@Override
	public void onStop()
	{
		try{
			// The dialog is dismissed and cleared so it cannot outlive the visible screen.
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
		}
		catch (RuntimeException runtimeException){
			runtimeException.printStackTrace();
		}

		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		// This covers the case where no ADDCHAT reply ever arrived and the receiver is still
		// registered.
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	public View.OnClickListener sendListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View unused)
		{
			if( editMessageFragment.getSendSticker() != null && editMessageFragment.getSendSticker().equals("") == false) {
				editMessageFragment.setSendSticker(editMessageFragment.getSendSticker());
			}

			message = editMessageFragment.getMessage();
			// An empty message stops here, and no chats are requested.
			if( TextUtils.isEmpty(message) ) {
				return;
			}

			createPrivateChats(listFragment.getCheckedFriendsPhones());
		}
	};

	@Override
	public String[] getChatIds() {
		return chatIdsToSend;
	}
}
