/*
 * Lets the user mute one chat for a fixed span, or switch its sound, vibration and push alerts on
 * and off. A touch on a row and a click on that row's icon button both lead to the same onClick...
 * handler. Each handler writes the per-chat setting through ChatProviderManager and redraws the
 * icons. Mute changes also call updateChatNotificationSettings, which sends the combined flags and
 * duration to JabberLayer. The muteTime field holds the end of the current mute in epoch
 * milliseconds, or 0, and decides whether the mute row offers unmuting or a list of durations.
 * onCreate must run first, because it binds every view the handlers use and draws the starting
 * state.
 */
package com.quametro.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Space;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.YabbManager;
import com.quametro.providers.ChatProviderManager;
import com.quametro.util.ButtonAwesome;
import com.quametro.util.DateTimeUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ChatNotifySettingActivity extends CommonActionBarActivity implements View.OnTouchListener, View.OnClickListener {

	/**
	 * Chat whose settings are read and written, taken from the "chatid" intent extra; every
	 * ChatProviderManager and JabberLayer call passes it through unchanged.
	 */
	public String chatId;

	public ConstraintLayout layoutMuteAll, layoutSound, layoutVibrate, layoutPush;

	public TextView txtMute, txtSound, txtVibrate, txtPush, titleSubView;

	public ButtonAwesome btnMuteAll, btnSound, btnVibrate, btnPush;

	/**
	 * End of the current mute in epoch milliseconds, with 0 meaning not muted; onCreate seeds it
	 * and the mute dialogs update it.
	 */
	public long muteTime = 0;

	/**
	 * A button acts only while its row is clickable, so rows that updateUIStatus has disabled
	 * ignore their buttons.
	 */
	@Override
	public void onClick(View view) {
		if(view == btnMuteAll && layoutMuteAll.isClickable()) {
			onClickMuteAll();
		}
		if(view == btnSound && layoutSound.isClickable()) {
			onClickSound();
		}
		if(view == btnVibrate && layoutVibrate.isClickable()) {
			onClickVibrate();
		}
		if(view == btnPush && layoutPush.isClickable()) {
			onClickPush();
		}
	}

	/**
	 * With a mute active, this asks to confirm unmuting; otherwise it offers four durations. Each
	 * choice stores a mode code and end time, updates the subtitle, redraws the rows and reports
	 * the new state to the server side.
	 */
	public final void onClickMuteAll() {
			if(muteTime > 0) {
				androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ChatNotifySettingActivity.this);
				builder.setTitle(getString(R.string.string_unmute));
				builder.setIcon(R.drawable.ic_logo);
				builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
					// Mode 0 with time 0 clears the per-chat mute in the provider.
					ChatProviderManager.setChatMuteSetting(getContentResolver(), chatId,
							0, 0);
					// titleSubView stays null when there is no action bar; the catch lets the
					// unmute still finish in that case.
					try {
						titleSubView.setText("");
						titleSubView.setVisibility(View.GONE);
					} catch(RuntimeException e) {}
					updateUIStatus(true);
					// A duration of 0 minutes reports the chat as unmuted, with the channel flags
					// recomputed from the settings just redrawn.
					updateChatNotificationSettings(0);
					// Resetting this makes the next tap on the mute row open the duration list
					// again.
					muteTime = 0;
					try {
						dialog.dismiss();
					} catch (RuntimeException re) {
						re.printStackTrace();
					}
				});

				builder.setNegativeButton(android.R.string.cancel, (dialog, id) -> {
					try {
						dialog.dismiss();
					} catch (RuntimeException re) {
						re.printStackTrace();
					}
				});

				androidx.appcompat.app.AlertDialog alertDialog = builder.create();
				alertDialog.show();
			} else {
				final View childView = LayoutInflater.from(ChatNotifySettingActivity.this).inflate(R.layout.dialog_group_mute, null);
				androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ChatNotifySettingActivity.this);
				builder.setIcon(R.drawable.ic_logo);
				builder.setView(childView);
				builder.setTitle(R.string.string_mute_dialog_title);

				// The dialog is built before the buttons are wired so that each button's lambda
				// can dismiss it.
				final androidx.appcompat.app.AlertDialog alertDialog = builder.create();

				Button btn8hours = childView.findViewById(R.id.btnEightHour);
				btn8hours.setOnClickListener(view -> {
					Date dateToAdd = new Date();
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(dateToAdd);
					// Calendar.HOUR adds eight real hours, so a mute started at 10:00 ends at
					// 18:00; the end is stored with mode code 1.
					calendar.add(Calendar.HOUR, 8);
					muteTime = calendar.getTimeInMillis();
					String strDate = DateTimeUtils.convertMillisToFormat(muteTime, "yyyy/MM/dd HH:mm");
					ChatProviderManager.setChatMuteSetting(getContentResolver(), chatId,
							1, muteTime);
					try {
						titleSubView.setText(String.format(Locale.getDefault(), "%s until %s", getString(R.string.string_mute), strDate));
						titleSubView.setVisibility(View.VISIBLE);
					} catch(RuntimeException e) {}
					updateUIStatus(false);
					// The server-side duration is given in minutes: 8 × 60 = 480.
					updateChatNotificationSettings(8 * 60);

					try {
						alertDialog.dismiss();
					} catch (RuntimeException re) {
						re.printStackTrace();
					}
				});

				Button btnOneWeek = childView.findViewById(R.id.btnOneWeek);
				btnOneWeek.setOnClickListener(view -> {
					Date dateToAdd = new Date();
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(dateToAdd);
					// Adding 7 days of the month carries across month ends, for example from the
					// 28th to the 4th or 5th.
					calendar.add(Calendar.DAY_OF_MONTH, 7);
					muteTime = calendar.getTimeInMillis();
					String strDate = DateTimeUtils.convertMillisToFormat(muteTime, "yyyy/MM/dd HH:mm");
					ChatProviderManager.setChatMuteSetting(getContentResolver(),
							chatId, 2, muteTime);
					try {
						titleSubView.setText(String.format(Locale.getDefault(), "%s until %s", getString(R.string.string_mute), strDate));
						titleSubView.setVisibility(View.VISIBLE);
					} catch(RuntimeException e) {}
					updateUIStatus(false);
					// 60 × 24 × 7 = 10080 minutes.
					updateChatNotificationSettings(60 * 24 * 7);

					try {
						alertDialog.dismiss();
					} catch (RuntimeException re) {
						re.printStackTrace();
					}
				});

				Button btnOneMonth = childView.findViewById(R.id.btnOneMonth);
				btnOneMonth.setOnClickListener(view -> {
					Date dateToAdd = new Date();
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(dateToAdd);
					// Calendar clamps to the last valid day, so adding one month to 31 January
					// gives the end of February. The day count is then 28 or 29, not 30.
					calendar.add(Calendar.MONTH, 1);
					// numDays is the number of days from now to the end of the mute. A 30-day span
					// gives 60 × 24 × 30 = 43200 minutes.
					int numDays = Math.round((calendar.getTimeInMillis() - dateToAdd.getTime()) / 86400000f);
					muteTime = calendar.getTimeInMillis();
					String strDate = DateTimeUtils.convertMillisToFormat(muteTime, "yyyy/MM/dd HH:mm");
					ChatProviderManager.setChatMuteSetting(getContentResolver(),
							chatId, 3, muteTime);
					try {
						titleSubView.setText(String.format(Locale.getDefault(), "%s until %s", getString(R.string.string_mute), strDate));
						titleSubView.setVisibility(View.VISIBLE);
					} catch(RuntimeException e) {}
					updateUIStatus(false);
					updateChatNotificationSettings(60 * 24 * numDays);

					try {
						alertDialog.dismiss();
					} catch (RuntimeException re) {
						re.printStackTrace();
					}
				});

				Button btnOneYear = childView.findViewById(R.id.btnOneYear);
				btnOneYear.setOnClickListener(view -> {
					Date dateToAdd = new Date();
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(dateToAdd);
					// One year from 29 February lands on 28 February, giving 365 days.
					calendar.add(Calendar.YEAR, 1);
					// numDays is 365 or 366 depending on the days from now to the end of the mute,
					// giving 525600 or 527040 minutes.
					int numDays = Math.round((calendar.getTimeInMillis() - dateToAdd.getTime()) / 86400000f);
					muteTime = calendar.getTimeInMillis();
					String strDate = DateTimeUtils.convertMillisToFormat(muteTime, "yyyy/MM/dd HH:mm");
					ChatProviderManager.setChatMuteSetting(getContentResolver(),
							chatId, 4, muteTime);
					try {
						titleSubView.setText(String.format(Locale.getDefault(), "%s until %s", getString(R.string.string_mute), strDate));
						titleSubView.setVisibility(View.VISIBLE);
					} catch(RuntimeException e) {}
					updateUIStatus(false);
					updateChatNotificationSettings(60 * 24 * numDays);

					try {
						alertDialog.dismiss();
					} catch (RuntimeException re) {
						re.printStackTrace();
					}
				});

				alertDialog.show();
			}
	}

	/**
	 * Index 2 in the sound settings is the push channel. The stored flag is inverted, and the icon
	 * shows the new state: a thin circle when it was on before, a check when it was off.
	 */
	public final void onClickPush() {
			boolean isChecked = ChatProviderManager.getChatSoundSetting(getContentResolver(), chatId, 2);
			ChatProviderManager.setChatSoundSetting(getContentResolver(),
					chatId, 2, !isChecked);
			if (isChecked)
				btnPush.setText(getString(R.string.fa_circle_thin));
			else
				btnPush.setText(getString(R.string.fa_check_circle));
	}

	public final void onClickSound() {
			// Index 0 is the in-app sound channel; the toggle works the same way as onClickPush.
			boolean isChecked = ChatProviderManager.getChatSoundSetting(getContentResolver(), chatId, 0);
			ChatProviderManager.setChatSoundSetting(getContentResolver(), chatId, 0, !isChecked);
			if (isChecked)
				btnSound.setText(getString(R.string.fa_circle_thin));
			else
				btnSound.setText(getString(R.string.fa_check_circle));
	}

	public final void onClickVibrate() {
			// Index 1 is the vibration channel; the toggle works the same way as onClickPush.
			boolean isChecked = ChatProviderManager.getChatSoundSetting(getContentResolver(), chatId, 1);
			ChatProviderManager.setChatSoundSetting(getContentResolver(),
					chatId, 1, !isChecked);
			if (isChecked)
				btnVibrate.setText(getString(R.string.fa_circle_thin));
			else
				btnVibrate.setText(getString(R.string.fa_check_circle));
	}

	/**
	 * Binds the views and draws the starting state. A global mute stored in preferences takes
	 * precedence over the chat's own mute.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat_notify_setting);

        Intent i = getIntent();
        // Null when the extra is missing; the value is passed on to every provider call as is.
        this.chatId = i.getStringExtra("chatid");

		try {
			androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
			if(actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowCustomEnabled(true);

				actionBar.setCustomView(R.layout.actionbar_custom);
				View viewActionBar = actionBar.getCustomView();
				TextView titleView = viewActionBar.findViewById(R.id.txtTitle);
				titleView.setText(getString(R.string.string_notifications).toUpperCase());

				// The only place titleSubView is assigned, so it stays null if the action bar is
				// absent or the lookup throws.
				titleSubView = viewActionBar.findViewById(R.id.txtSubTitle);
				Space span = viewActionBar.findViewById(R.id.span);
				span.setVisibility(View.VISIBLE);

			}
		} catch(RuntimeException re) {}

		layoutMuteAll = findViewById(R.id.layoutMuteAll);
        layoutMuteAll.setOnTouchListener(this);
		layoutSound = findViewById(R.id.layoutSound);
		layoutSound.setOnTouchListener(this);
		layoutVibrate = findViewById(R.id.layoutVibrate);
		layoutVibrate.setOnTouchListener(this);
		layoutPush = findViewById(R.id.layoutPush);
		layoutPush.setOnTouchListener(this);
		txtMute = findViewById(R.id.txtMute);
		txtSound = findViewById(R.id.txtSound);
		txtVibrate = findViewById(R.id.txtVibrate);
		txtPush = findViewById(R.id.txtPush);

		btnMuteAll = findViewById(R.id.btnMuteAll);
		btnMuteAll.setOnClickListener(this);
		btnSound = findViewById(R.id.btnSound);
		btnSound.setOnClickListener(this);
		btnVibrate = findViewById(R.id.btnVibrate);
		btnVibrate.setOnClickListener(this);
		btnPush = findViewById(R.id.btnPush);
		btnPush.setOnClickListener(this);

		// A "mute_setting" value greater than 0 means a mute that covers all chats; its end time
		// replaces the per-chat one.
		long mutedTimeSetting = PreferenceManager.getDefaultSharedPreferences(this).getLong("mute_setting", 0);
		muteTime = mutedTimeSetting;
		if(mutedTimeSetting > 0) {
			try {
				String formattedDate = DateTimeUtils.convertMillisToFormat(mutedTimeSetting, "yyyy/MM/dd HH:mm");
				titleSubView.setText(String.format(Locale.getDefault(), "%s until %s", getString(R.string.string_mute), formattedDate));
				titleSubView.setVisibility(View.VISIBLE);
			} catch(RuntimeException e) {}
			updateUIStatus(false);
			// Under the global mute the mute row is disabled and greyed. Its button then does
			// nothing, because onClick checks the row's clickability.
			layoutMuteAll.setClickable(false);
			txtMute.setTextColor(getResources().getColor(R.color.little_dark_gray));
			// Replaces the check mark that updateUIStatus(false) just drew, so the chat's own mute
			// icon shows as off.
			btnMuteAll.setText(getString(R.string.fa_circle_thin));
		} else {
			int chatMuted = ChatProviderManager.getChatMuteSetting(getContentResolver(), chatId);
			long mutedTime = ChatProviderManager.getChatMuteTimeSetting(getContentResolver(), chatId);
			muteTime = mutedTime;
			// The chat counts as muted only when both a mode code and an end time are stored.
			if(chatMuted > 0 && mutedTime > 0) {
				try {
					String formattedDate = DateTimeUtils.convertMillisToFormat(mutedTime, "yyyy/MM/dd HH:mm");
					titleSubView.setText(String.format(Locale.getDefault(), "%s until %s", getString(R.string.string_mute), formattedDate));
					titleSubView.setVisibility(View.VISIBLE);
				} catch(RuntimeException e) {}
				updateUIStatus(false);
			} else {
				updateUIStatus(true);
			}
		}
    }

	/**
	 * Reports the screen name to analytics when a tracker is available.
	 */
	@Override
	public void onResume() {
		super.onResume();
		FirebaseAnalytics tracker = YabbManager.getTracker();
		if(tracker != null) {
			tracker.setCurrentScreen(this, "Chat Notification Setting Screen", null);
		}
	}

	/**
	 * The up arrow closes the screen. Every item is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		return true;
	}

	/**
	 * Acts when the finger lifts from one of the four rows, calling the same handler as that row's
	 * button.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		if(action == MotionEvent.ACTION_UP) {
			if(v == layoutMuteAll) {
				onClickMuteAll();
			}
			if(v == layoutSound) {
				onClickSound();
			}
			if(v == layoutVibrate) {
				onClickVibrate();
			}
			if(v == layoutPush) {
				onClickPush();
			}
		}
		// Returning false leaves the event unconsumed, so normal touch and click handling still
		// runs.
		return false;
	}

	/**
	 * muted is the mute length in minutes, with 0 for unmute. A channel counts as enabled only
	 * when both its global preference (default true) and the chat's own setting are on. For
	 * example, global sound on with chat sound off gives a sound flag of 1.
	 */
	public final void updateChatNotificationSettings(long muted) {
		boolean inAppSound = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable-inapp-sound", true);
		boolean inAppVibrate = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable-inapp-vibrate", true);
		boolean pushNotification = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable-push-notification", true);
		if(inAppSound) {
			inAppSound = ChatProviderManager.getChatSoundSetting(getContentResolver(), chatId, 0);
		}
		if(inAppVibrate) {
			inAppVibrate = ChatProviderManager.getChatSoundSetting(getContentResolver(), chatId, 1);
		}
		if(pushNotification) {
			pushNotification = ChatProviderManager.getChatSoundSetting(getContentResolver(), chatId, 2);
		}
		// 1 marks the channel as muted, 0 as enabled
		JabberLayer.getInstance().setMuteStatus(chatId, inAppSound ? 0 : 1, inAppVibrate ? 0 : 1, pushNotification ? 0 : 1, muted);
	}

	/**
	 * false draws the chat as muted: mute ticked, the other three unticked, greyed and not
	 * clickable. true draws it as unmuted.
	 */
	public final void updateUIStatus(boolean isUnmuted) {
		// The muted drawing greys the three channel labels, using a lighter grey in dark mode.
		if(!isUnmuted) {
			btnMuteAll.setText(getString(R.string.fa_check_circle));
			btnSound.setText(getString(R.string.fa_circle_thin));
			btnVibrate.setText(getString(R.string.fa_circle_thin));
			btnPush.setText(getString(R.string.fa_circle_thin));
			if (YabbManager.getInstance().isDarkMode(this)) {
				txtSound.setTextColor(getResources().getColor(R.color.light_gray));
				txtVibrate.setTextColor(getResources().getColor(R.color.light_gray));
				txtPush.setTextColor(getResources().getColor(R.color.light_gray));
			} else {
				txtSound.setTextColor(getResources().getColor(R.color.little_dark_gray));
				txtVibrate.setTextColor(getResources().getColor(R.color.little_dark_gray));
				txtPush.setTextColor(getResources().getColor(R.color.little_dark_gray));
			}
			layoutSound.setClickable(false);
			layoutVibrate.setClickable(false);
			layoutPush.setClickable(false);
		} else {
			btnMuteAll.setText(getString(R.string.fa_circle_thin));
			layoutSound.setClickable(true);
			layoutVibrate.setClickable(true);
			layoutPush.setClickable(true);
			if (YabbManager.getInstance().isDarkMode(this)) {
				txtSound.setTextColor(getResources().getColor(R.color.white));
				txtVibrate.setTextColor(getResources().getColor(R.color.white));
				txtPush.setTextColor(getResources().getColor(R.color.white));
			} else {
				txtSound.setTextColor(getResources().getColor(R.color.black));
				txtVibrate.setTextColor(getResources().getColor(R.color.black));
				txtPush.setTextColor(getResources().getColor(R.color.black));
			}
			// Icons are reset to off first. Only channels whose global preference is on and whose
			// chat setting is stored as on get a check.
			btnSound.setText(getString(R.string.fa_circle_thin));
			btnVibrate.setText(getString(R.string.fa_circle_thin));
			btnPush.setText(getString(R.string.fa_circle_thin));
			// These preferences default to true, so a channel is disabled only when the user has
			// switched it off globally.
			boolean inAppSound = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable-inapp-sound", true);
			boolean inAppVibrate = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable-inapp-vibrate", true);
			boolean pushNotification = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable-push-notification", true);
			if(inAppSound) {
				if(ChatProviderManager.getChatSoundSetting(getContentResolver(), chatId, 0)) btnSound.setText(getString(R.string.fa_check_circle));
			} else {
				// A globally disabled channel stays greyed and unclickable whatever the chat's own
				// setting is.
				layoutSound.setClickable(false);
				if (YabbManager.getInstance().isDarkMode(this)) {
					txtSound.setTextColor(getResources().getColor(R.color.light_gray));
				} else {
					txtSound.setTextColor(getResources().getColor(R.color.little_dark_gray));
				}
			}
			if(inAppVibrate) {
				if(ChatProviderManager.getChatSoundSetting(getContentResolver(), chatId, 1)) btnVibrate.setText(getString(R.string.fa_check_circle));
			} else {
				layoutVibrate.setClickable(false);
				if (YabbManager.getInstance().isDarkMode(this)) {
					txtVibrate.setTextColor(getResources().getColor(R.color.light_gray));
				} else {
					txtVibrate.setTextColor(getResources().getColor(R.color.little_dark_gray));
				}
			}
			if(pushNotification) {
				if(ChatProviderManager.getChatSoundSetting(getContentResolver(), chatId, 2)) btnPush.setText(getString(R.string.fa_check_circle));
			} else {
				layoutPush.setClickable(false);
				if (YabbManager.getInstance().isDarkMode(this)) {
					txtPush.setTextColor(getResources().getColor(R.color.light_gray));
				} else {
					txtPush.setTextColor(getResources().getColor(R.color.little_dark_gray));
				}
			}
		}
	}
}
