/*
 * Hosts MyPreferenceFragment under the app's custom action bar and styles the fragment's list once
 * its view exists. The mListStyled flag makes the padding, divider and background changes, and the
 * analytics screen report, happen at most once per activity instance. Pressing the action bar's
 * home item starts UpdatePrefsTask in the background and closes the screen right away.
 */
package com.quametro.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.manager.YabbManager;
import com.quametro.services.InteractorServiceHelper;
import com.quametro.ui.fragments.MyPreferenceFragment;

import java.lang.ref.WeakReference;

public class SettingsActivity extends CommonActionBarActivity {
	public PreferenceFragment screen;
	public boolean mListStyled;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screen = new MyPreferenceFragment();
	    // The fragment replaces the window's content view. commitAllowingStateLoss lets the commit
	    // go ahead even if the state has already been saved.
	    getFragmentManager().beginTransaction().replace(android .R.id.content, screen).commitAllowingStateLoss();

	    androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar!=null){
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.actionbar_custom);
			View custom_actionbar_view = actionBar.getCustomView();
			((TextView) custom_actionbar_view.findViewById(R.id.txtTitle))
					.setText(getString(R.string.string_settings).toUpperCase());

			Space span = (Space) custom_actionbar_view.findViewById(R.id.span);
			span.setVisibility(View.VISIBLE);
		}
	}

    @Override
	public void onResume() {
		super.onResume();
		// The fragment's view can still be null on a resume, for example before the transaction
		// has run. In that case styling and the analytics report wait for a later resume.
		if (!mListStyled) {
		    View v = screen.getView();
		    if (v != null) {
				ListView lv = (ListView) v.findViewById(android.R.id.list); 
			    lv.setPadding(0, 0, 0, 0);
			    lv.setDivider(null);
			    mListStyled = true;
				// The background is chosen by the dark mode setting so the list matches the theme.
				if (YabbManager.getInstance().isDarkMode(this)) {
					lv.setBackgroundColor(this.getResources().getColor(R.color.dark_bg));
				}
				else {
					lv.setBackgroundColor(this.getResources().getColor(R.color.white));
				}

				// google analytics
				FirebaseAnalytics firebaseAnalytics = YabbManager.getTracker();
				if (firebaseAnalytics != null) {
					firebaseAnalytics.setCurrentScreen(this, "Settings Screen", null);
				}
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
        	// The task runs on the shared thread pool, so it is not serialized behind other
        	// AsyncTasks. finish() does not wait for it.
        	new UpdatePrefsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    		
            finish();
        }
        return true;
    }

	/**
	 * It holds the activity only weakly. If the activity has been collected before doInBackground
	 * runs, the preference update is skipped.
	 */
	public static class UpdatePrefsTask extends AsyncTask<Void, Void, Void> {
		public WeakReference<SettingsActivity> activityReference;

		// only retain a weak reference to the activity
		public UpdatePrefsTask(SettingsActivity context) {
			activityReference = new WeakReference<>(context);
		}

		@Override
		public Void doInBackground(Void... voids) {
			SettingsActivity activity = activityReference.get();
			if (activity == null){
				return  null;
			}

			InteractorServiceHelper helper = new InteractorServiceHelper(activity);
			helper.updatePrefs();
			return null;
		}
	}
}
