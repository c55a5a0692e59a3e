/*
 * Lets the user write feedback to go with a rating passed in the starting intent, sends it through
 * InteractorServiceHelper, and waits for the result as a local broadcast with action
 * "com.quametro.FEEDBACK". Pressing Send runs onFeedbackSend, which shows a progress dialog and
 * registers feedbackResultReceiver before starting the request. The receiver, or a press of Cancel
 * or Up, dismisses the dialog and unregisters itself. A result of "Done" closes the screen, and
 * any other result is shown as a toast.
 */
package com.quametro.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quametro.R;
import com.quametro.services.InteractorServiceHelper;

@SuppressWarnings("NullableProblems")
public class FeedbackActivity extends CommonActionBarActivity {
	
	/**
	 * Read from the "rating" intent extra, or 0 when it is absent, and sent along with the
	 * feedback text.
	 */
	public int ratingValue;
	public InteractorServiceHelper mServiceHelper;
	public EditText m_textFeedback;
	/**
	 * Non-null only while a send is waiting for its result; the receiver and the Cancel/Up path
	 * both dismiss it and reset it to null.
	 */
	public ProgressDialog mProgress;
	
	/**
	 * Registered only inside onFeedbackSend, so it hears results only for a send started on this
	 * screen.
	 */
	public BroadcastReceiver feedbackResultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.quametro.FEEDBACK".equals(intent.getAction())) {
                String error;

                if (mProgress != null) {
                    mProgress.dismiss();
                    mProgress = null;
                }

                // After we get our result we don't need to listen for further results
                LocalBroadcastManager.getInstance(context).unregisterReceiver(feedbackResultReceiver);

                // get result so we can display message to user
                error = intent.getStringExtra("error");

                // "Done" is the success marker; any other string is treated as a message for the
                // user, and the screen stays open so the user can send again.
                if (error.equals("Done")) {
					// Hides the soft keyboard before finishing so it is not left open over the
					// previous screen.
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(m_textFeedback.getWindowToken(), 0);
					finish();
                } else {
                    Toast.makeText(FeedbackActivity.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		ActionBar actionbar = getSupportActionBar();
		if(actionbar != null) {
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setHomeButtonEnabled(true);
			actionbar.setCustomView(R.layout.actionbar_custom);
			TextView textTitle = actionbar.getCustomView().findViewById(R.id.txtTitle);
			textTitle.setText(getString(R.string.string_feedback).toUpperCase());
		}
		mServiceHelper = new InteractorServiceHelper(this);
		
		Intent i = getIntent();
		ratingValue = i.getIntExtra("rating", 0);
		m_textFeedback = findViewById(R.id.text_feedback);
	}
	
	/**
	 * The receiver is registered before feedback() is called, so a result broadcast that arrives
	 * quickly is not missed.
	 */
	public final void onFeedbackSend(String feedback)
	{
		SharedPreferences appVersionPref = null;
		// Sets "rateclicked" in the package-named ".appirater" preferences whenever a send starts,
		// even if that send later fails.
		appVersionPref = getSharedPreferences(getPackageName() + ".appirater", 0);
		final SharedPreferences.Editor editor = appVersionPref.edit();
		if (editor != null) {
			editor.putBoolean("rateclicked", true);
			editor.apply();
		}
		// The dialog is indeterminate, and no title is passed (null).
		mProgress = ProgressDialog.show(FeedbackActivity.this, null, getString(R.string.string_please_wait_), true);
		IntentFilter mStatusIntentFilter = new IntentFilter();
		mStatusIntentFilter.addAction("com.quametro.FEEDBACK");
		LocalBroadcastManager.getInstance(this).registerReceiver(
		    feedbackResultReceiver,
		    mStatusIntentFilter);
        mServiceHelper.feedback(feedback, ratingValue);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Id 1 is the Cancel item added in onPrepareOptionsMenu. LocalBroadcastManager ignores a
		// receiver that is not registered, so this also works when nothing was sent.
		if (item.getItemId() == 1 || item.getItemId() == android.R.id.home) {
			if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
			LocalBroadcastManager.getInstance(this).unregisterReceiver(feedbackResultReceiver);
			finish();
		}
		else if (item.getItemId() == 2) {
			String feedbackText = m_textFeedback.getText().toString();
			// Empty text sends nothing and shows no message, but text made only of whitespace is
			// still sent.
			if (!feedbackText.equals("")) {
				onFeedbackSend(feedbackText);
			}
		}
		else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The menu is cleared and rebuilt on each prepare, so the two items are never added twice.
		menu.clear();
		MenuItem item;
		// Ids 1 (Cancel) and 2 (Send) must match the checks in onOptionsItemSelected.
		item = menu.add(0, 1, 0, R.string.string_cancel);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
		item = menu.add(0, 2, 0, R.string.string_send);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onPrepareOptionsMenu(menu);
	}
}
