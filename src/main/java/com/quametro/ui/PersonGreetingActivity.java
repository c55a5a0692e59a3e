/*
 * Sending is a two-step hand-off. A send click with text, `uploadMedia` or `sendOutgoingObject`
 * first stores what to send in `message`, `mediaIntentToSend` or `outgoingObjectToSend`. It then
 * calls `createPrivateChats`, which shows a progress dialog, registers `receiver` and asks the
 * helper to add a chat for `mPhoneNumber`. When the broadcast arrives, `SendGreetingTask` calls
 * `createBroadcastMessages` off the main thread and waits a second. Back on the main thread it
 * hides the dialog and finishes the screen. The dialog being shown is what lets a broadcast
 * through.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.api.data.Outgoing;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.YabbManager;
import com.quametro.providers.ChatProviderManager;
import com.quametro.services.InteractorServiceHelper;
import com.quametro.ui.fragments.EditMessageFragment;
import com.quametro.util.StringUtils;
import com.quametro.util.VersionUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;

/**
 * Screen for sending a first message to the phone number in the "phone" extra. Sending first asks
 * the helper to add the chat, then waits for a "com.quametro.ADDCHAT" broadcast carrying the new chat
 * ids, and only then sends the text, media or outgoing object to those chats.
 */
public class PersonGreetingActivity extends ChatBaseActivity {
    
	/**
	 * Set by `createPrivateChats` and dismissed and nulled by `onStop`; the receiver acts only
	 * while it is showing.
	 */
	public ProgressDialog dialog;
	public String message;
	/**
	 * Filled only on the outgoing-object path just before the base class sends, so that
	 * `getChatIds` returns the newly created chats; it stays null until then.
	 */
	public String[] chatIdsToSend;
	public InteractorServiceHelper helper;
	public String mPhoneNumber;
	public Intent mediaIntentToSend;
	public Outgoing outgoingObjectToSend;
	
	public BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
            // Drops broadcasts that come after the screen started finishing, or after `onStop`
            // cleared the dialog, so a late reply does not send anything.
            if (isFinishing()) {
                return;
            }

            if (dialog == null || !dialog.isShowing()) {
                return;
            }
			
			String action = intent.getAction();
			if (("com.quametro.ADDCHAT").equals(action)){
				// Unregistering on the first matching broadcast gives one send per request; each
				// new request registers again in `createPrivateChats`.
				LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
				String[] chatids;
				// A "chatids" array is used as is, and a single "chatid" is wrapped in a
				// one-element array. With neither extra, only the dialog is dismissed, nothing is
				// sent and the screen stays open.
				if (intent.hasExtra("chatids")) {
					chatids = intent.getStringArrayExtra("chatids");
				} else if (intent.hasExtra("chatid")) {
					String chatid = intent.getStringExtra("chatid");
					chatids = new String[] { chatid };
				} else {
					dialog.dismiss();
					return;
				}
				new SendGreetingTask(PersonGreetingActivity.this,chatids).execute();
			}

		}
	};

	/**
	 * Static and holding only a weak reference, so the running task does not keep the activity
	 * alive; each step gives up if the activity is gone or finishing.
	 */
	public static class SendGreetingTask extends AsyncTask<Void,Void,Void>{
		
		public WeakReference<PersonGreetingActivity> activityReference; 
		public String[] chatids;
		
		public SendGreetingTask(PersonGreetingActivity context, String[] chatids){
			activityReference = new WeakReference<>(context);
			this.chatids = chatids;
		}
		
		@Override
		public void onPreExecute() {
			final PersonGreetingActivity activity = activityReference.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}
			activity.hideSoftKeyboard();
		}
		
		@Override
		public Void doInBackground(Void... params) {
			
			final PersonGreetingActivity activity = activityReference.get();
			if (activity == null || activity.isFinishing()) {
				return null;
			}
			
			try {
				// Messages are queued on the background thread; the one-second sleep then delays
				// `onPostExecute`, so the dialog stays up and the screen closes a second after
				// queueing.
				activity.createBroadcastMessages(chatids);
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			
			final PersonGreetingActivity activity = activityReference.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}
			try{
				// A failure while hiding the dialog is swallowed so that `finish` still runs.
				activity.dialog.hide();	
			}catch(RuntimeException e){
				
			}
			activity.finish();
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_greeting);
		
		// Every later `createPrivateChats` call targets this number.
		mPhoneNumber = getIntent().getStringExtra("phone");
		String userName = getIntent().getStringExtra("username");
		if (StringUtils.isEmpty(userName)) {
			userName = getString(R.string.string_unknown);
		}	
		
		
		FragmentManager fm = getSupportFragmentManager();
		// If the input fragment is not found, no send listener is set, so only `uploadMedia` and
		// `sendOutgoingObject` can start a send.
		editMessageFragment = (EditMessageFragment) fm.findFragmentById(android.R.id.inputArea);
		if (editMessageFragment != null) {
			editMessageFragment.getView().setVisibility(View.VISIBLE);
			editMessageFragment.setBottomPaneType(EditMessageFragment.BOTTOM_PANE_TYPE.KEYBOARD);
			editMessageFragment.setOnSendClickListener(sendListener);
			editMessageFragment.setSendButtonEnabled(true);
			editMessageFragment.setPictureSelectionVisible(false);
			editMessageFragment.setWhisperEnable(false);
			registerEditEvents();
		}

		helper = new InteractorServiceHelper(this);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setCustomView(R.layout.actionbar_custom);
			View actionBarView = actionBar.getCustomView();
			TextView title = (TextView) actionBarView.findViewById(R.id.txtTitle);
			title.setText(userName);
			Space span = (Space) actionBarView.findViewById(R.id.span);
			span.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	public View.OnClickListener sendListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (editMessageFragment.getSendSticker()!=null && !editMessageFragment.getSendSticker().equals("")) {
				editMessageFragment.setSendSticker(editMessageFragment.getSendSticker());
			} 
			message = editMessageFragment.getMessage();
					
			// Empty text stops here, before any dialog or chat request.
			if (TextUtils.isEmpty(message)) {
				return;
			}
			
			createPrivateChats(mPhoneNumber);
		}
	};
	
	public void createPrivateChats(final String mPhoneNumber) {
		try{
			// If the dialog cannot be shown, the method returns before registering or requesting,
			// so nothing is sent.
			dialog = ProgressDialog.show(
					this, "", getResources().getString(R.string.string_sending_), true);	
		}catch(RuntimeException e){
			e.printStackTrace();
			return;
		}
		// Registering before calling `addchat` means a reply sent right after the request cannot
		// be missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,new IntentFilter("com.quametro.ADDCHAT"));

		helper.addchat(mPhoneNumber);
	}

	/**
	 * Only one payload kind goes out, checked in this order: media intent, then outgoing object,
	 * then plain text.
	 */
	public final void createBroadcastMessages(String[] chatids) {
		ContentResolver cr = getContentResolver();
		if (mediaIntentToSend != null) {
            // The media service gets the target chats in "chat-id-array"; on O and above it has to
            // be started as a foreground service.
            mediaIntentToSend.putExtra("chat-id-array", chatids);
            if (VersionUtils.hasO()) {
                startForegroundService(mediaIntentToSend);
            } else {
                startService(mediaIntentToSend);
            }
		} else if (outgoingObjectToSend != null){
            chatIdsToSend = chatids;
            super.sendOutgoingObject(outgoingObjectToSend);
        } else {
			// Text is written as one outgoing row per chat id. A single background thread then
			// calls `YabbApiSend` once for all of them; a null or empty message sends nothing.
			if (message != null && message.length() > 0) {
				for (String chatid : chatids) {
					ChatProviderManager.addOutgoingMessage(cr, chatid, message);
				}
				Thread thread = new Thread(new Runnable() {
					public void run() {
						try {
							JabberLayer.getInstance().YabbApiSend();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				thread.start();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		if (id == android.R.id.home) {
			hideSoftKeyboard();
			finish();
		}
		return true;
	}

	@Override
    public void onResume() {
        super.onResume();

        FirebaseAnalytics tracker = YabbManager.getTracker();
        if (tracker != null) {
            tracker.setCurrentScreen(this, "Greeting Screen", null);
        }
    }
	
	@Override
    public void onStop() {
		try{
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}	
		}catch(RuntimeException e){
			e.printStackTrace();
		}
		super.onStop();
    }

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	@Override
	public String[] getChatIds() {
		return chatIdsToSend;
	}

	@Override
	public int getWhisperTime() {
		return 0;
	}

	@Override
	public void uploadMedia(Intent mediaIntent) {
		// Overrides the base send: the intent is stored and the chat is created first, and the
		// actual upload starts only after the add-chat broadcast.
		mediaIntentToSend = mediaIntent;
		createPrivateChats(mPhoneNumber);
	}

	@Override
	public void sendOutgoingObject(Outgoing outgoing) {
		outgoingObjectToSend = outgoing;
		// Same deferral as `uploadMedia`: the object is sent by `createBroadcastMessages` once the
		// chat ids are known.
		createPrivateChats(mPhoneNumber);
	}
	
	@Override
	public boolean isWhisperMode() {
		return false;
	}

}
