/*
 * Lists the user's saved badges and turns taps on them into navigation. initUI fills the list from
 * BadgeManager's saved badges. onResume registers mGetBadgeReceiver for com.quametro.GETBADGE and
 * starts GetBadgesTask to request badges, and each such broadcast reloads the saved badges into
 * the same list the adapter holds. onPause unregisters the receiver, so broadcasts sent while
 * paused are not applied. Opening make-friends or people-nearby first checks the current user's
 * profile; an incomplete profile gets a warning dialog that leads to EditProfileActivity, and a
 * RESULT_OK from that screen retries the same destination through onActivityResult.
 */
package com.quametro.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.api.domain.BadgeItem;
import com.quametro.connect.Connect;
import com.quametro.connect.WeLikeUser;
import com.quametro.manager.BadgeManager;
import com.quametro.manager.YabbManager;
import com.quametro.services.InteractorServiceHelper;
import com.quametro.ui.adapters.BadgeListAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BadgesActivity extends CommonActionBarActivity
{
	/**
	 * This is the same list instance that is handed to the adapter. The receiver clears and
	 * refills it in place and then calls notifyDataSetChanged, so the adapter never needs a new
	 * list.
	 */
	public ArrayList<BadgeItem> 	mBadgeList;
	public BadgeListAdapter     	mBadgeListAdapter;
	/**
	 * Assigned by loadUser, and it can still be null afterwards.
	 */
	public WeLikeUser 				currentUser;

	/**
	 * Reloads the saved badges whenever com.quametro.GETBADGE arrives. goAsync keeps the broadcast
	 * open until onPostExecute finishes it.
	 */
	public BroadcastReceiver mGetBadgeReceiver = new BroadcastReceiver()
	{
		@SuppressLint("StaticFieldLeak")
		public class Task extends AsyncTask<Void, Void, ArrayList<BadgeItem>>
		{
			public final BroadcastReceiver.PendingResult pendingResult;
			public final Intent intent;

			public Task(BroadcastReceiver.PendingResult pendingResult, Intent intent) {
				this.pendingResult = pendingResult;
				this.intent = intent;
			}

			@Override
			public ArrayList<BadgeItem> doInBackground(Void... v)
			{
				// Any action other than com.quametro.GETBADGE returns null, which leaves the list
				// untouched in onPostExecute.
				if(intent.getAction().equals("com.quametro.GETBADGE"))
				{
					return BadgeManager.getInstance(BadgesActivity.this).loadSavedBadge();
				}
				return null;
			}

			@Override
			public void onPostExecute(ArrayList<BadgeItem> result) {
				if( result != null ) {
					mBadgeList.clear();
					mBadgeList.addAll( result );
					mBadgeListAdapter.notifyDataSetChanged();
				}
				// pendingResult is checked for null before finish is called on it.
				if (pendingResult != null) {
					pendingResult.finish();
				}
			}
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final PendingResult pendingResult = goAsync();
			Task asyncTask = new Task(pendingResult, intent);
			asyncTask.execute();
		}
	};

	public final void initUI()
	{
		androidx.appcompat.app.ActionBar actionBar	= getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.actionbar_custom);

			View customNav 		= actionBar.getCustomView();
			TextView txtTitle 	= customNav.findViewById(R.id.txtTitle);

			txtTitle.setText(getString(R.string.string_badges).toUpperCase());

			Space span 			= customNav.findViewById(R.id.span);
			span.setVisibility(View.VISIBLE);
		}

		ListView listview = findViewById( R.id.listview_badge);
		listview.setDivider(null);
		listview.setDividerHeight(0);
		// The first fill happens synchronously here. Later updates come only through
		// mGetBadgeReceiver.
		mBadgeList = BadgeManager.getInstance(this).loadSavedBadge();
		mBadgeListAdapter = new BadgeListAdapter( this, mBadgeList );
		listview.setAdapter( mBadgeListAdapter );

		listview.setOnItemClickListener((AdapterView<?> adapterView, View view, int i, long l) ->
		{
			// Each list position maps to a destination: 1 opens people nearby, 2 or 3 open make
			// friends, and 0 or 4 through 10 go to the social section of MainActivity. Positions
			// above 10 do nothing. For example, tapping position 5 calls onGotoSocial on the
			// running MainActivity, if there is one, and then brings it to the front.
			if (i == 1)
				startPeopleNearbyActivity();

			if (i == 2 || i == 3)
				startMakeFriendsActivity();
			if (i == 0 || (i >= 4 && i <= 10)) {
				if( MainActivity.instance() != null ) {
					MainActivity.instance().onGotoSocial();
				}
				// The flag FLAG_ACTIVITY_REORDER_TO_FRONT moves an existing MainActivity to the
				// top instead of creating a new one. mBackableWindow records this screen just
				// before that switch.
				MainActivity.mBackableWindow = BadgesActivity.this;
				Intent intent = new Intent(BadgesActivity.this,MainActivity.class);
				intent.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});
	}

	public final void loadUser()
	{
		// Falls back to the copy stored on disk when Connect has no current user. Callers must
		// still handle a null result.
		currentUser = Connect.getInstance(this).getCurrentUser();
		if(currentUser == null) {
			currentUser = WeLikeUser.loadFromDisk(this);
		}
	}

	/**
	 * Holds the activity only weakly, and skips the request if the activity has already been
	 * collected. It returns nothing, and the list changes only when a GETBADGE broadcast reaches
	 * mGetBadgeReceiver.
	 */
	public static class GetBadgesTask extends AsyncTask<Void, Void, Void>
	{
		public WeakReference<BadgesActivity> activityReference;
		public GetBadgesTask(BadgesActivity context) {
			activityReference = new WeakReference<>(context);
		}

		@Override
		public Void doInBackground(Void... v)
		{
			BadgesActivity activity = activityReference.get();
			if (activity == null) {
				return null;
			}

			InteractorServiceHelper helper = new InteractorServiceHelper(activity);

			helper.getBadges();

			return null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		// These request codes match the ones showProfileWarningWindow passes on: 1000 retries make
		// friends, and 1001 or 1002 retry people nearby. The retry happens only when the profile
		// editor returns RESULT_OK.
		if (requestCode == 1000 && resultCode == Activity.RESULT_OK)
			startMakeFriendsActivity();
		if ((requestCode == 1001 || requestCode == 1002) && resultCode == Activity.RESULT_OK)
			startPeopleNearbyActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_badge);
		initUI();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every menu item is reported as handled, including items other than home.
		if (item.getItemId() == android.R.id.home)
			finish();

		return true;
	}

	@Override
	public void onPause()
	{
		// Pairs with the registration in onResume.
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(mGetBadgeReceiver);

		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The receiver is registered before the task starts, so a GETBADGE broadcast raised while
		// the fetch is running is still caught.
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(mGetBadgeReceiver, new IntentFilter("com.quametro.GETBADGE"));
		GetBadgesTask task = new GetBadgesTask(this);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		FirebaseAnalytics yabbAnalytics = YabbManager.getTracker();
		// The analytics tracker may be null, and in that case no screen is reported.
		if( yabbAnalytics != null ) {
			yabbAnalytics.setCurrentScreen(this, "Badges Screen", null);
		}
	}

	/**
	 * The request code picks the message: 1000 keeps the make-friends avatar text, 1001 asks for
	 * an avatar for people nearby, and 1002 asks for profile info. The same code goes to
	 * startActivityForResult, which lets onActivityResult retry the right screen.
	 */
	public final void showProfileWarningWindow(int requestCode)
	{
		String message = getResources().getString(R.string.string_to_see_makefriend_set_avatar);
		if (requestCode == 1001)
			message = getResources().getString(R.string.string_to_see_people_nearby_set_avatar);
		if (requestCode == 1002)
			message = getResources().getString(R.string.string_to_see_people_nearby_set_info);

		new AlertDialog.Builder(this)
				.setMessage(message)
				.setNegativeButton(getResources().getString(R.string.string_ok), (dialog, which) -> {
					Intent intent = new Intent(this, EditProfileActivity.class);
					// currentUser is non-null here, because both callers return early when
					// loadUser leaves it null.
					intent.putExtra("userID", currentUser.userID);
					startActivityForResult(intent, requestCode);
					try {
						dialog.dismiss();
					} catch (RuntimeException runtimeException) {
						runtimeException.printStackTrace();
					}
				})
				.show();
	}

	public final void startMakeFriendsActivity()
	{
		loadUser();

		if (currentUser == null)
			return;

		// The literal string "null" counts as no avatar, just like an empty path does.
		if (TextUtils.isEmpty(currentUser.userAvatarPath) || currentUser.userAvatarPath.equals("null"))
		{
			//말친구 추가해야 할 avata 가 없음
			showProfileWarningWindow( 1000 );
		}
		else
		{
			startActivity(new Intent( this, MakeFriendsActivity.class ));
		}
	}

	public final void startPeopleNearbyActivity()
	{
		loadUser();

		if (currentUser == null)
			return;

		if (TextUtils.isEmpty(currentUser.userAvatarPath) || currentUser.userAvatarPath.equals("null"))
		{
			//사람근처로 추가해야 할 avata 가 없음
			showProfileWarningWindow( 1001 );
		}
		else if (currentUser.userGender == 0 || currentUser.userBirth == null || currentUser.userInfo == null || currentUser.userInfo.isEmpty())
		{
			//사람근처로 추가해야 할 Info 가 없음
			showProfileWarningWindow( 1002 );
		}
		else
		{
			startActivity(new Intent( this, PeopleNearbyActivity.class ));
		}
	}
}
