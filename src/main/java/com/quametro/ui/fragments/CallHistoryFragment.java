/*
 * Shows the Linphone core's call logs in a list, with an "all" or "missed only" filter, an edit
 * mode that deletes entries, and action-bar and floating buttons that lead to contacts, the dialer
 * and recharging. Data flows one way: refresh() loads the core's logs into mLogs,
 * removeNotMissedCallsFromLogs() narrows mLogs when the missed filter is on, and a new
 * CallHistoryAdapter is then set so the rows redraw from mLogs. The shared flags isEditMode and
 * onlyDisplayMissedCalls are read by both the click handlers and the adapter. Every screen change
 * reloads or filters before the adapter is rebuilt, so callers must keep that order.
 */
package com.quametro.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.manager.AvatarsManager;
import com.quametro.manager.ColorManager;
import com.quametro.manager.CreditManager;
import com.quametro.manager.YabbManager;
import com.quametro.providers.ChatProviderManager;
import com.quametro.ui.CallActivity;
import com.quametro.ui.DialerActivity;
import com.quametro.ui.MainActivity;
import com.quametro.ui.YabbOutActivity;
import com.quametro.util.StringUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneUtils;
import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.Core;
import org.linphone.core.ProxyConfig;

public class CallHistoryFragment extends CommonFragment implements AdapterView.OnItemClickListener {
	public LayoutInflater mInflater;
	/**
	 * Rows map one to one onto this list, and the adapter reads it directly. After refresh() it is
	 * a fixed-size view over the core's array; the missed filter swaps it for a new ArrayList. Any
	 * change must be followed by a new adapter, or the rows show stale data.
	 */
	public List<CallLog> mLogs;
	public TextView noCallHistory;
	public TextView noMissedCallHistory;
	public View underLine1;
	public View underLine2;
	public ListView historyList;
	public ImageButton btnDialer;
	public ImageButton btnRecharge;
	public ImageButton buttonFriend;
	public Button buttonDelete;
	public Button buttonDone;
	public Button buttonEdit;
	public Button buttonAll;
	public Button buttonMissed;
	/**
	 * Read by onItemClick to choose between deleting and calling, and by getView to swap the date
	 * for the remove icon.
	 */
	public boolean isEditMode;

	/**
	 * When true, removeNotMissedCallsFromLogs() keeps only missed calls, and the empty state shows
	 * the "no missed calls" text.
	 */
	public boolean onlyDisplayMissedCalls;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Also called again at the end of onCreateView, so the action bar gets its display options
		// whichever callback runs with it set up.
		setActionBarStyle();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		View view = inflater.inflate(R.layout.fragment_calls, container, false);

		AppCompatActivity appCompatActivity = ((AppCompatActivity) getActivity());
		ActionBar actionBar = appCompatActivity.getSupportActionBar();

		// The edit, done, delete and friend buttons live in the action bar's custom view. Without
		// an action bar these fields stay null, which is why later code checks them before use.
		if (actionBar != null) {
			View deleteButton = actionBar.getCustomView().findViewById(R.id.button_call_delete);
			buttonDelete = (Button) deleteButton;
			// Stays INVISIBLE until edit mode is entered; showDeleteAllButton() and
			// hideDeleteAllButton() toggle it.
			buttonDelete.setVisibility(View.INVISIBLE);
			buttonDelete.setOnClickListener(v -> {
				buttonEdit.setVisibility(View.VISIBLE);
				buttonDone.setVisibility(View.GONE);
				buttonFriend.setVisibility(View.VISIBLE);
				btnDialer.setVisibility(View.VISIBLE);
				btnRecharge.setVisibility(View.VISIBLE);
				hideDeleteAllButton();
				isEditMode = false;

				Core core = LinphoneManager.getCore();
				if (core != null) {
					// Deletes only the entries currently held in mLogs. In missed mode that list
					// is already filtered, so only missed calls are removed.
					for (int i = 0; i < mLogs.size(); i++) {
						CallLog log = mLogs.get(i);
						core.removeCallLog(log);
					}
					// Reloads from the core and then filters; the adapter is set only when
					// something remains, otherwise the empty message is shown.
					refresh();
					if (!hideHistoryListAndDisplayMessageIfEmpty()) {
						historyList.setAdapter(new CallHistoryAdapter());
					}
				}
			});

			View editButton = actionBar.getCustomView().findViewById(R.id.button_edit);
			buttonEdit = (Button) editButton;
			buttonEdit.setOnClickListener(v -> {
				buttonEdit.setVisibility(View.GONE);
				buttonDone.setVisibility(View.VISIBLE);
				buttonFriend.setVisibility(View.GONE);
				btnDialer.setVisibility(View.GONE);
				btnRecharge.setVisibility(View.GONE);
				showDeleteAllButton();
				isEditMode = true;
				// A fresh adapter redraws every row, so each one shows the remove icon instead of
				// the date.
				historyList.setAdapter(new CallHistoryAdapter());
			});

			View friendButton = actionBar.getCustomView().findViewById(R.id.button_call_friend);
			buttonFriend = (ImageButton) friendButton;
			buttonFriend.setOnClickListener(view1 -> ((MainActivity)getActivity()).showYabbContacts());

			View okButton = actionBar.getCustomView().findViewById(R.id.button_ok);
			buttonDone = (Button) okButton;
			buttonDone.setOnClickListener(v -> {
				buttonEdit.setVisibility(View.VISIBLE);
				buttonDone.setVisibility(View.GONE);
				buttonFriend.setVisibility(View.VISIBLE);
				btnDialer.setVisibility(View.VISIBLE);
				btnRecharge.setVisibility(View.VISIBLE);
				hideDeleteAllButton();
				isEditMode = false;
				historyList.setAdapter(new CallHistoryAdapter());
			});
		}

		noCallHistory = (TextView) view.findViewById(R.id.noCallHistory);
		noMissedCallHistory = (TextView) view.findViewById(R.id.noMissedCallHistory);

		underLine1 = (View) view.findViewById(R.id.underLine1);
		underLine1.setVisibility(View.VISIBLE);
		underLine2 = (View) view.findViewById(R.id.underLine2);
		underLine2.setVisibility(View.GONE);

		historyList = (ListView) view.findViewById(R.id.calls_listView);
		historyList.setOnItemClickListener(this);
		historyList.setDivider(null);
		historyList.setDividerHeight(0);
		buttonAll = (Button) view.findViewById(R.id.call_history_all);
		// The All tab starts as the selected tab: disabled with white text, while Missed stays
		// enabled and translucent.
		buttonAll.setTextColor(getResources().getColor(R.color.white));
		buttonAll.setEnabled(false);
		buttonAll.setOnClickListener(v -> {
			buttonAll.setEnabled(false);
			buttonAll.setTextColor(getResources().getColor(R.color.white));
			buttonMissed.setEnabled(true);
			buttonMissed.setTextColor(getResources().getColor(R.color.transparent_more_white));

			underLine1.setVisibility(View.VISIBLE);
			underLine2.setVisibility(View.GONE);

			onlyDisplayMissedCalls = false;
			Core core = LinphoneManager.getCore();
			if (core != null) {
				// Reloads before filtering, because switching from Missed leaves mLogs holding
				// only missed calls.
				refresh();
				if (!hideHistoryListAndDisplayMessageIfEmpty()) {
					historyList.setAdapter(new CallHistoryAdapter());
				}
			}
		});

		buttonMissed = (Button) view.findViewById(R.id.call_history_missed);
		buttonMissed.setTextColor(getResources().getColor(R.color.transparent_more_white));
		buttonMissed.setOnClickListener(v -> {
			buttonAll.setEnabled(true);
			buttonAll.setTextColor(getResources().getColor(R.color.transparent_more_white));
			buttonMissed.setEnabled(false);
			buttonMissed.setTextColor(getResources().getColor(R.color.white));

			underLine1.setVisibility(View.GONE);
			underLine2.setVisibility(View.VISIBLE);

			onlyDisplayMissedCalls = true;
			Core core = LinphoneManager.getCore();
			if (core != null) {
				// Filters the mLogs already loaded without reloading from the core. When coming
				// from All, every incoming call that did not end in Success is kept.
				if (!hideHistoryListAndDisplayMessageIfEmpty()) {
					historyList.setAdapter(new CallHistoryAdapter());
				}
			}
		});

		btnDialer = (ImageButton) view.findViewById(R.id.btnDialer);
		btnDialer.setVisibility(View.VISIBLE);
		btnDialer.setOnClickListener(v -> {
			// Opens the dialer only with a non-empty PIN and a credit above zero. For example, a
			// credit of 0 shows the no-credit toast; an empty PIN takes the first toast even when
			// credit exists.
			String pin = CreditManager.getInstance(getActivity()).getPIN();
			float creditAmount = CreditManager.getInstance(getActivity()).getCreditAmount();

			if (TextUtils.isEmpty(pin)) {
				Toast.makeText(getActivity(), R.string.string_you_have_no_valid_pin, Toast.LENGTH_LONG).show();
			} else if (creditAmount <= 0) {
				Toast.makeText(getActivity(), R.string.string_you_have_no_credit, Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(getActivity(), DialerActivity.class);
				startActivity(intent);
			}
		});

		btnRecharge = (ImageButton) view.findViewById(R.id.btnRecharge);
		btnRecharge.setVisibility(View.VISIBLE);
		btnRecharge.setOnClickListener(v -> {
			Intent intent = new Intent(getActivity(), YabbOutActivity.class);
			startActivity(intent);
		});

		// Each new view starts in the All tab, matching the button states set above.
		onlyDisplayMissedCalls = false;
		setActionBarStyle();

		return view;
	}

	/**
	 * As a side effect, filters mLogs through removeNotMissedCallsFromLogs(). Returns true when
	 * nothing is left, after hiding the list and showing the empty text for the current tab.
	 * Callers set a new adapter only when it returns false.
	 */
	public final boolean hideHistoryListAndDisplayMessageIfEmpty() {
		removeNotMissedCallsFromLogs();
		if (mLogs.isEmpty()) {
			if (onlyDisplayMissedCalls) {
				noMissedCallHistory.setVisibility(View.VISIBLE);
				noCallHistory.setVisibility(View.GONE);
			} else {
				noCallHistory.setVisibility(View.VISIBLE);
				noMissedCallHistory.setVisibility(View.GONE);
			}
			historyList.setVisibility(View.GONE);
			return true;
		} else {
			noCallHistory.setVisibility(View.GONE);
			noMissedCallHistory.setVisibility(View.GONE);
			historyList.setVisibility(View.VISIBLE);
			return false;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		Core core = LinphoneManager.getCore();
		if (core == null) {
			return;
		}

		if (isEditMode) {
			// position indexes mLogs directly, since the adapter serves rows from that same list.
			CallLog log = mLogs.get(position);
			core.removeCallLog(log);
			// Reload and filter again after the delete, so a deletion in the missed tab still
			// leaves only missed calls.
			refresh();
			removeNotMissedCallsFromLogs();
			// With nothing left to delete, leave edit mode and restore the buttons that edit mode
			// hid.
			if (mLogs.size() == 0) {
				if (buttonEdit != null) {
					buttonEdit.setVisibility(View.VISIBLE);
				}

				if (buttonDone != null) {
					buttonDone.setVisibility(View.GONE);
				}

				if (buttonFriend != null) {
					buttonFriend.setVisibility(View.VISIBLE);
				}

				if (btnDialer != null) {
					btnDialer.setVisibility(View.VISIBLE);
				}

				if (btnRecharge != null) {
					btnRecharge.setVisibility(View.VISIBLE);
				}

				hideDeleteAllButton();
				isEditMode = false;
			}

			historyList.setAdapter(new CallHistoryAdapter());
		} else {
			CallLog log = mLogs.get(position);

			boolean isDialerMode = false;
			String number;
			// Takes the remote party's number: the caller for incoming logs, the callee otherwise.
			if (log.getDir() == Call.Dir.Incoming) {
				number = log.getFromAddress().getUsername();
			} else {
				number = log.getToAddress().getUsername();
			}

			ProxyConfig prxCfg = LinphonePreferences.dialerPrxCfg;
			if (prxCfg != null) {
				// dialerMode is true when the callee's domain matches the dialer proxy's domain.
				// For example, a callee on the same domain as dialerPrxCfg marks the call for the
				// paid dialer route. This compares the to-address even for incoming logs.
				if (log.getToAddress().getDomain().equals(prxCfg.getDomain())) {
					isDialerMode = true;
				}
			}

			String username;
			username = getCorrespondentDisplayName(log);

			Intent intent = new Intent(getActivity(), CallActivity.class);
			intent.putExtra("phone", number);
			intent.putExtra("username", username);
			intent.putExtra("dialerMode", isDialerMode);
			startActivity(intent);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		AppCompatActivity appCompatActivity = ((AppCompatActivity) getActivity());
		ActionBar actionBar = appCompatActivity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setElevation(0);
		}

		// Reloads on every resume, so calls made or received on other screens appear when the user
		// returns.
		refresh();
		if (!hideHistoryListAndDisplayMessageIfEmpty()) {
			historyList.setAdapter(new CallHistoryAdapter());
		}

		FirebaseAnalytics tracker = YabbManager.getTracker();
		if (tracker != null) {
			tracker.setCurrentScreen(getActivity(), "Call History Screen", null);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Themes the buttons for dark or light mode. Each view is null-checked because the fields
		// are set only in onCreateView.
		if (YabbManager.getInstance().isDarkMode(getActivity())) {
			if (btnDialer != null) {
				btnDialer.setBackgroundResource(R.drawable.btn_circle_dark);
			}
			if (btnRecharge != null) {
				btnRecharge.setBackgroundResource(R.drawable.btn_circle_dark);
			}
			if (buttonAll != null) {
				buttonAll.setBackgroundColor(getResources().getColor(R.color.surface));
			}
			if (buttonMissed != null) {
				buttonMissed.setBackgroundColor(getResources().getColor(R.color.surface));
			}
		} else {
			if (btnDialer != null) {
				btnDialer.setBackgroundResource(ColorManager.getInstance().circleBackground());
			}
			if (btnRecharge != null) {
				btnRecharge.setBackgroundResource(ColorManager.getInstance().circleBackground());
			}
			if (buttonAll != null) {
				buttonAll.setBackgroundColor(ColorManager.getInstance().getSelectedToolbarColor());
			}
			if (buttonMissed != null) {
				buttonMissed.setBackgroundColor(ColorManager.getInstance().getSelectedToolbarColor());
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Returns an empty list when the core is unavailable, so mLogs is never null after this call.
	 */
	public void refresh() {
		Core core = LinphoneManager.getCore();
		if (core != null)
			mLogs = Arrays.asList(core.getCallLogs());
		else
			mLogs = new ArrayList<>();
	}

	public final void removeNotMissedCallsFromLogs() {
		if (onlyDisplayMissedCalls) {
			List<CallLog> temp = new ArrayList<>();
			for (CallLog log : mLogs) {
				// A missed call is an incoming call whose status is not Success, so any other
				// ending counts, and outgoing calls are never kept. The filter builds a new list
				// rather than changing the fixed-size one from refresh().
				if (log.getDir() == Call.Dir.Incoming && log.getStatus() != Call.Status.Success) {
					temp.add(log);
				}
			}
			mLogs = temp;
		}
	}

	/**
	 * Hide the delete all history button.
	 */
	public final void hideDeleteAllButton() {
		// Uses INVISIBLE rather than GONE, so the button keeps its space in the action bar layout.
		if (buttonDelete != null && buttonDelete.getVisibility() == View.VISIBLE) {
			buttonDelete.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Show the delete all history button.
	 */
	public final void showDeleteAllButton() {
		if (buttonDelete != null && buttonDelete.getVisibility() != View.VISIBLE) {
			buttonDelete.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the home area plus the custom view that holds this fragment's buttons, and removes the
	 * shadow under the bar.
	 */
	public final void setActionBarStyle() {
		AppCompatActivity appCompatActivity = ((AppCompatActivity) getActivity());
		ActionBar actionBar = appCompatActivity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setElevation(0);
		}
	}

	/**
	 * Creates a view for every entry in mLogs. It is rebuilt rather than notified whenever mLogs
	 * or isEditMode changes.
	 */
	public class CallHistoryAdapter extends BaseAdapter {
		public int getCount() {
			return mLogs.size();
		}

		public Object getItem(int position) {
			return mLogs.get(position);
		}

		public long getItemId(int position) {
			// The item id is the position, matching the index onItemClick uses on mLogs.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view = convertView;
			// Recycles row views: a new row is inflated once and its ViewHolder is stored as a
			// tag, so later calls skip the findViewById lookups.
			if (view == null) {
				view = mInflater.inflate(R.layout.history_cell, parent, false);
				holder = new ViewHolder(view);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			if (mLogs == null || mLogs.size() < position) {
				return view;
			}

			CallLog log = mLogs.get(position);
			String displayName;
			String username;
			long startDate = log.getStartDate();

			holder.contact.setSelected(true);

			ConstraintLayout separator = (ConstraintLayout) view.findViewById(R.id.separator);
			TextView separatorText = (TextView) view.findViewById(R.id.separator_text);

			Calendar callDay = Calendar.getInstance();
			callDay.setTimeInMillis(startDate);
			separatorText.setText(timestampToHumanDate(callDay));

			// The day header shows on the first row and whenever a row's day differs from the row
			// above. For example, calls at 23:50 on one day and 00:10 the next day get separate
			// headers, even though they are twenty minutes apart.
			if (position > 0) {
				long previous = mLogs.get(position - 1).getStartDate();
				Calendar before = Calendar.getInstance();
				before.setTimeInMillis(previous);

				if (isSameDay(before, callDay)) {
					separator.setVisibility(View.GONE);
				} else {
					separator.setVisibility(View.VISIBLE);
				}
			} else {
				separator.setVisibility(View.VISIBLE);
			}

			// Labels each row: incoming and not Success is missed, incoming and Success is
			// incoming, and outgoing is either a dialer call or an ordinary outgoing call.
			if (log.getDir() == Call.Dir.Incoming) {
				if (log.getStatus() != Call.Status.Success) {
					holder.callDirection.setImageResource(R.drawable.call_status_missed);
					holder.status.setText(getResources().getString(R.string.string_missed_call));
					holder.status.setTextColor(getResources().getColor(R.color.string_missed_call_read_color));
				} else {
					holder.callDirection.setImageResource(R.drawable.call_status_incoming);

					holder.status.setText(getResources().getString(R.string.string_incoming_call));

					if (YabbManager.getInstance().isDarkMode(getActivity())) {
						holder.status.setTextColor(getResources().getColor(R.color.light_gray));
					} else {
						holder.status.setTextColor(getResources().getColor(R.color.dark_gray));
					}
				}
			} else {
				holder.callDirection.setImageResource(R.drawable.call_status_outgoing);

				if (YabbManager.getInstance().isDarkMode(getActivity())) {
					holder.status.setTextColor(getResources().getColor(R.color.light_gray));
				} else {
					holder.status.setTextColor(getResources().getColor(R.color.dark_gray));
				}

				ProxyConfig prxCfg = LinphonePreferences.dialerPrxCfg;
				if (prxCfg != null) {
					// An outgoing call to the dialer proxy's domain is labelled as a YabbOut call;
					// with no dialer proxy configured, every outgoing call gets the plain label.
					if (log.getToAddress().getDomain().equals(prxCfg.getDomain())) {
						holder.status.setText(getResources().getString(R.string.string_yabbout_call));
					} else {
						holder.status.setText(getResources().getString(R.string.string_outgoing_call));
					}
				} else {
					holder.status.setText(getResources().getString(R.string.string_outgoing_call));
				}
			}

			// The avatar key is the remote username with every "+" removed. For example, "+4412"
			// becomes "4412".
			if (log.getDir() == Call.Dir.Incoming) {
				username = log.getFromAddress().getUsername().replace("+", "");
			} else {
				username = log.getToAddress().getUsername().replace("+", "");
			}

			String AvatarKey = username;
			// Resets to the placeholder and tags the view with its key first, so a recycled row
			// never keeps the previous contact's picture while the avatar loads.
			holder.avatar.setImageResource(R.drawable.empty_avatar);
			holder.avatar.setTag(AvatarKey);

			AvatarsManager.getInstance(getActivity()).getAvatar(AvatarKey, -1, false, (key, channel, bitmap) -> {
				if (bitmap != null) {
					// Applies the bitmap only if the row still carries this key. A recycled row
					// may already show another contact by the time the callback arrives.
					if (key.equals(AvatarKey) && AvatarKey.equals(holder.avatar.getTag())) {
						holder.avatar.setImageBitmap(bitmap);
					}
				}
			});

			displayName = getCorrespondentDisplayName(log);
			holder.contact.setText(StringUtils.firstCapitalName(displayName));
			// Compares both times as yyyy-MM-dd strings. A call from today shows its clock time,
			// such as 14:05:09; older calls show their date.
			String date = getDate(System.currentTimeMillis(), "yyyy-MM-dd");
			String callDate = getDate(log.getStartDate(), "yyyy-MM-dd");
			if (date.equals(callDate)) {
				holder.dateAndTime.setText(getDate(log.getStartDate(), "HH:mm:ss"));
			} else {
				holder.dateAndTime.setText(callDate);
			}

			// In edit mode the remove icon takes the place of the date.
			if (isEditMode) {
				holder.dateAndTime.setVisibility(View.GONE);
				holder.remove.setVisibility(View.VISIBLE);
			} else {
				holder.dateAndTime.setVisibility(View.VISIBLE);
				holder.remove.setVisibility(View.GONE);
			}

			return view;
		}

		/**
		 * Compares era, year and day of year, so a single check covers month and year boundaries;
		 * a null on either side gives false.
		 */
		public final boolean isSameDay(Calendar one, Calendar two) {
			if (one != null && two != null) {
				return one.get(Calendar.ERA) == two.get(Calendar.ERA)
						&& one.get(Calendar.YEAR) == two.get(Calendar.YEAR)
						&& one.get(Calendar.DAY_OF_YEAR) == two.get(Calendar.DAY_OF_YEAR);
			}
			return false;
		}

		public final boolean isToday(Calendar date) {
			Calendar today = Calendar.getInstance();
			return isSameDay(date, today);
		}

		public final boolean isYesterday(Calendar date) {
			Calendar yesterday = Calendar.getInstance();
			// Calendar.add rolls back across month and year boundaries, so on the first of January
			// this yields the thirty-first of December.
			yesterday.add(Calendar.DAY_OF_MONTH, -1);
			return isSameDay(date, yesterday);
		}

		@SuppressLint("SimpleDateFormat")
		public final String timestampToHumanDate(Calendar cal) {
			// Returns fixed header strings for today and yesterday; any other day uses the date
			// pattern from resources.
			if (isToday(cal))
				return "TODAY";
			else if (isYesterday(cal))
				return "YESTERDAY";

			SimpleDateFormat dateFormat = new SimpleDateFormat(getResources().getString(R.string.history_date_format));
			return dateFormat.format(cal.getTime());
		}

		/**
		 * Holds one row's child views, found once when the row is inflated and reused whenever the
		 * row is recycled.
		 */
		public class ViewHolder {
			public CircleImageView avatar;
			public TextView contact;
			public TextView status;
			public ImageView callDirection;
			public TextView dateAndTime;
			public ImageView remove;

			public ViewHolder(View view) {
				avatar = (CircleImageView) view.findViewById(R.id.avatar);
				contact = (TextView) view.findViewById(R.id.contact);
				callDirection = (ImageView) view.findViewById(R.id.callDirection);
				status = (TextView) view.findViewById(R.id.status);
				dateAndTime = (TextView) view.findViewById(R.id.dateAndTime);
				remove = (ImageView) view.findViewById(R.id.remove);
			}
		}

		public final String getDate(long milliSeconds, String dateFormat) {
			// Create a DateFormatter object for displaying date in specified
			// format.
			SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

			// Create a calendar object that will convert the date and time value in milliseconds to date.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(milliSeconds);
			// Uses the device's default time zone and locale, as Calendar.getInstance() and this
			// SimpleDateFormat constructor do.
			return formatter.format(calendar.getTime());
		}
	}

	/**
	 * Looks up the remote party in the friend list by phone number. If that finds nothing, it
	 * falls back to the address URI, or just its username when the URI is a SIP address.
	 */
	public final String getCorrespondentDisplayName(CallLog log) {
		Address address;
		if (log.getDir() == Call.Dir.Incoming) {
			address = log.getFromAddress();
		} else {
			address = log.getToAddress();
		}

		String username = address.getUsername();
		String resultUsername;

		if (!TextUtils.isEmpty(username)) {
			// Friend lookups are done with a leading "+". For example, "4412" is searched as
			// "+4412", while "+4412" stays as it is.
			if (!username.startsWith("+")) {
				username = "+" + username;
			}
			String cachedUsername = ChatProviderManager.getFriendNameByPhone(getActivity().getContentResolver(), username);

			if (cachedUsername != null) {
				resultUsername = cachedUsername;
			} else {
				resultUsername = null;
			}
		} else {
			resultUsername = null;
		}

		// An empty or missing friend name falls back to the URI.
		String identity = address.asStringUriOnly();
		if (TextUtils.isEmpty(resultUsername)) {
			resultUsername = identity;
			if (LinphoneUtils.isSipAddress(identity)) {
				resultUsername = LinphoneUtils.getUsernameFromAddress(identity);
			}
		}

		return resultUsername;
	}
}
