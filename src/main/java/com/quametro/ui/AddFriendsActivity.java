/*
 * Screen for finding other users: a name search fills a list that has a header row, and Facebook
 * or Google sign-in starts a friends import through InteractorServiceHelper. Both import paths end
 * the same way: interactionResultReceiver is registered for the local "com.quametro.IMPORT"
 * broadcast just before the helper call, and handleRegisterResult unregisters it, ends the
 * progress dialog and shows the outcome. mRequestSocialType is set before each import so the
 * result dialog can name the network. Google sign-in comes back through onActivityResult, which
 * leads to GoogleImportTask fetching a token. Facebook reuses a cached FacebookProfile, asks the
 * Graph API for the user, or logs in first.
 */
package com.quametro.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.joanzapata.iconify.widget.IconTextView;
import com.quametro.R;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.authenticator.AuthenticatorActivity;
import com.quametro.authenticator.AuthenticatorEmailActivity;
import com.quametro.connect.Connect;
import com.quametro.connect.WeLikeUser;
import com.quametro.manager.ColorManager;
import com.quametro.manager.SettingManager;
import com.quametro.manager.YabbManager;
import com.quametro.services.InteractorServiceHelper;
import com.quametro.ui.adapters.FriendsListAdapter;
import com.quametro.util.StringUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;

public class AddFriendsActivity extends CommonActionBarActivity implements GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Request code for the Google consent screen launched by GoogleImportTask; a RESULT_OK under
	 * it runs the import again.
	 */
	private static final int REQUEST_CODE_PICK_ACCOUNT = 1002;
	/**
	 * Request code for the Google sign-in intent started in onGoogle and decoded in
	 * onActivityResult.
	 */
	private static final int RC_SIGN_IN = 1003;

	/**
	 * Header views, all looked up in updateListHeader; onCreate and onResume show or hide the
	 * phone and email rows through them.
	 */
	public EditText mTextSearch;
	public TextView sep2, sep4;
	public Button mButtonPhone, mButtonEmail;
	public IconTextView mIconTextPhone, mIconTextEmail;

	/**
	 * Adapter rows are offset by one from ListView positions because of the header added in
	 * updateListHeader.
	 */
	public FriendsListAdapter mAdapter;
	public ListView mListView;
	/**
	 * Inflated once; a non-null value stops updateListHeader from adding a second header.
	 */
	public View mHeaderView;

	// 2000: Google import, 2001: Facebook import
	public int mRequestSocialType;
	/**
	 * Built in onCreate and used to start both the Facebook and the Google import.
	 */
	public InteractorServiceHelper mServiceHelper;

	// google
	public GoogleApiClient mGoogleApiClient;
	/**
	 * Set by handleSignInResult before GoogleImportTask runs; the task reads its email and id.
	 */
	public GoogleSignInAccount mGoogleAccount;

	// facebook
	public FacebookProfile mFacebookProfile;

	/**
	 * Registered while an import is pending and unregistered by handleRegisterResult and
	 * onDestroy. Broadcasts with another action or with no extras are ignored.
	 */
	public BroadcastReceiver interactionResultReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quametro.IMPORT".equals(action)) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					handleRegisterResult(extras);
				}
			}
		}

	};

	/**
	 * Empty text shows a warning dialog instead of searching. Any other text goes to
	 * SearchFriendTask unchanged, so text made only of spaces is still searched.
	 */
	public final void doSearch() {
		hideSoftKeyboard();
		String searchTxt = mTextSearch.getText().toString();
		if (searchTxt.equals("")) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(R.string.string_warning);
			alertDialog.setMessage(getResources().getString(R.string.string_empty_search_text));
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.string_ok),
				(dialog, which) -> {
					// A failed dismiss is logged and not thrown out of the click.
					try {
						dialog.dismiss();
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				});
			alertDialog.show();
		} else {
			new SearchFriendTask(this, searchTxt).execute();
		}
	}

	/**
	 * Ends the progress dialog and unregisters the receiver first, so each registration handles
	 * one result. With errorcode 1 the "error" extra is parsed as a number. A value of 0 picks a
	 * Facebook or Google message by mRequestSocialType, and any other number is shown as the text
	 * itself, both in a dialog with a Share button. Text that is not a number goes to a toast, and
	 * so does the "error" text for any other errorcode.
	 */
	public final void handleRegisterResult(Bundle extras) {
		dismissProgress();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(interactionResultReceiver);

		int errorCode = extras.getInt("errorcode");
		String message = extras.getString("error");
		if (errorCode == 1) {
			try {
				int errorNumber = Integer.parseInt(message);
				// Stays empty when the number is 0 but mRequestSocialType is neither 2000 nor
				// 2001.
				String errorMsg = "";
				if (errorNumber == 0) {
					if (mRequestSocialType == 2001) {
						errorMsg = getString(R.string.string_none_of_your_facebook_friends_currently_use_yabb);
					} else if (mRequestSocialType == 2000) {
						errorMsg = getString(R.string.string_none_of_your_google_friends_currently_use_yabb);
					}
				} else {
					errorMsg = message;
				}

				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle(R.string.app_name);
				alertDialog.setMessage(errorMsg);
				// Share closes the dialog and then opens the Facebook share dialog.
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.string_share),
					(dialog, which) -> {
						try {
							dialog.dismiss();
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
						postToFacebook(getString(R.string.string_downloaded_yabb_install));
					});

				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.string_not_now),
					(dialog, which) -> {
						try {
							dialog.dismiss();
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					});

				alertDialog.show();

			} catch (NumberFormatException e) {
				e.printStackTrace();
				// Example: an "error" of "timeout" fails parsing and is toasted as it stands,
				// while "3" would show in the dialog as the text 3.
				Toast.makeText(AddFriendsActivity.this, message, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, extras.getString("error"), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * On success the account is stored and GoogleImportTask fetches a token, so the progress
	 * dialog from onGoogle stays up until the import result arrives. On failure it is ended and a
	 * toast is shown.
	 */
	public final void handleSignInResult(GoogleSignInResult result) {
		if (result.isSuccess()) {
			mGoogleAccount = result.getSignInAccount();
			new GoogleImportTask(this).execute();
		} else {
			dismissProgress();
			Toast.makeText(this, getResources().getString(R.string.string_google_signin_failed), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Registers the share and login callbacks on callbackManager; they fire when onActivityResult
	 * forwards a result to it.
	 */
	public final void initFacebook() {
		// facebook
		shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {
				Toast.makeText(AddFriendsActivity.this, getString(R.string.string_succ_posted_to_facebook), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancel() {
				Toast.makeText(AddFriendsActivity.this, getString(R.string.string_cancelled), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onError(FacebookException exception) {
				Toast.makeText(AddFriendsActivity.this, getString(R.string.string_failed_post), Toast.LENGTH_SHORT).show();
			}
		});

		// Receives the result of the login started when onFacebook finds no live token.
		LoginManager.getInstance().registerCallback(callbackManager,
			new FacebookCallback<com.facebook.login.LoginResult>() {
				@Override
				public void onSuccess(com.facebook.login.LoginResult loginResult) {
					// The progress dialog stays up after login succeeds and is dismissed when the
					// import result arrives. Cancel and error dismiss it at once.
					// Signed in now: onFacebook fills the profile from the token, then imports.
					onFacebook();

					// Shown right after onFacebook starts its Graph request, so it appears before
					// the import result.
					Toast.makeText(AddFriendsActivity.this,
						String.format(getString(R.string.string_succ_logged_to__), getString(R.string.string_facebook)), Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onCancel() {
					dismissProgress();
					Toast.makeText(AddFriendsActivity.this, getString(R.string.string_cancelled), Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onError(FacebookException exception) {
					dismissProgress();
					Toast.makeText(AddFriendsActivity.this,
						String.format(getString(R.string.string_failed_logged_to__), getString(R.string.string_facebook)), Toast.LENGTH_SHORT).show();
				}
			});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A Google result other than RESULT_OK shows the failure toast and ends the progress
		// dialog. Other results are passed to callbackManager whatever their result code.
		if (resultCode == Activity.RESULT_OK) {
			// Only RESULT_OK results reach these cases.
			switch (requestCode) {
				case REQUEST_CODE_PICK_ACCOUNT:
					// consent was granted, so the token is fetched again and the import restarts
					showProgress(false);
					new GoogleImportTask(this).execute();
					break;
				case RC_SIGN_IN:
					GoogleSignInResult result = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInResultFromIntent(data);
					handleSignInResult(result);
					break;
				default:
					// Any other OK result goes to the base class and then to the Facebook
					// callbacks.
					super.onActivityResult(requestCode, resultCode, data);
					// facebook
					callbackManager.onActivityResult(requestCode, resultCode, data);
					break;
			}
		} else if (requestCode == REQUEST_CODE_PICK_ACCOUNT || requestCode == RC_SIGN_IN) {
			Toast.makeText(this, R.string.string_request_was_failed, Toast.LENGTH_LONG).show();
			this.dismissProgress();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
			// facebook
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Called by the auto-managed client when it cannot connect. It only ends the progress dialog
	 * and shows no message.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		dismissProgress();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_myfriends);

		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.actionbar_custom);

			View topCustomActionBar = actionBar.getCustomView();
			TextView txtTitle = (TextView) topCustomActionBar.findViewById(R.id.txtTitle);
			txtTitle.setText(getString(R.string.string_title_add_myfriends).toUpperCase());
			topCustomActionBar.findViewById(R.id.span).setVisibility(View.VISIBLE);
		}

		mListView = findViewById(R.id.listview);
		mAdapter = new FriendsListAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener((parent, view, position, id) -> {

			// position 0 is the list header
			int selectedPos = position - 1;
			// A click on the header gives -1 and is ignored. Position 1 maps to item 0.
			if (selectedPos < 0) {
				return;
			}

			WeLikeUser user = mAdapter.getItem(selectedPos);
			if (user != null) {
				showUserProfile(user);
			}
		});

		mListView.setDivider(null);
		mListView.setDividerHeight(0);

		// Must run before the visibility checks below, because it assigns the buttons, icons and
		// separators they use.
		updateListHeader();

		// If the user is not registered yet, UserManager.load is called before the phone and email
		// are read.
		User currentUser = User.get();

		if (!currentUser.isRegistered()) {
			UserManager.load(this, currentUser);
		}

		// A non-empty phone hides the phone button, icon and separator, and the email check below
		// works the same way. onResume repeats both checks.
		if (currentUser.getMyPhone() != null && !currentUser.getMyPhone().isEmpty()) {
			mButtonPhone.setVisibility(View.GONE);
			mIconTextPhone.setVisibility(View.GONE);
			sep2.setVisibility(View.GONE);
		} else {
			mButtonPhone.setVisibility(View.VISIBLE);
			mIconTextPhone.setVisibility(View.VISIBLE);
			sep2.setVisibility(View.VISIBLE);
		}

		if (currentUser.getEmail() != null && !currentUser.getEmail().equals("")) {
			mButtonEmail.setVisibility(View.GONE);
			mIconTextEmail.setVisibility(View.GONE);
			sep4.setVisibility(View.GONE);
		} else {
			mButtonEmail.setVisibility(View.VISIBLE);
			mIconTextEmail.setVisibility(View.VISIBLE);
			sep4.setVisibility(View.VISIBLE);
		}

		mServiceHelper = new InteractorServiceHelper(this);

		// google
		GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
		// Email is requested because GoogleImportTask needs the account email to get a token.
		builder.requestEmail();
		GoogleSignInOptions gso = builder.build();

		// A setup error is only logged and leaves mGoogleApiClient null; onGoogle, onStart,
		// onResume, onStop and onDestroy each check for null.
		try {
			GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(this);

			// Auto-manage ties the connection to this activity and reports failures to
			// onConnectionFailed.
			apiClientBuilder.enableAutoManage(this, this);
			apiClientBuilder.addApi(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API, gso);
			apiClientBuilder.addApi(com.google.android.gms.plus.Plus.API);

			mGoogleApiClient = apiClientBuilder.build();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

		// facebook
		initFacebook();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering here covers an import that is still pending when the screen closes.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(interactionResultReceiver);
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.stopAutoManage(this);
			mGoogleApiClient.disconnect();
		}
	}

	/**
	 * Opens the email authenticator with the same extras that onPhone sends; onResume refreshes
	 * the button when the user returns.
	 */
	public final void onEmail() {
		Intent intent = new Intent(this, AuthenticatorEmailActivity.class);
		intent.putExtra("type", "fromSetting");
		intent.putExtra("attach", true);
		startActivity(intent);
	}

	/**
	 * Shows the progress dialog, then takes one of three paths. A valid cached profile imports at
	 * once. A live token triggers a Graph request for id, name and email. Otherwise facebookLogin
	 * runs, and its success callback calls this method again.
	 */
	public final void onFacebook() {
		showProgress(false);

		if (mFacebookProfile != null && mFacebookProfile.isValid()) {
			socialImportByFacebook();
			return;
		}

		// An empty profile fails isValid, so a repeat call while the request is pending takes the
		// token or login path again rather than importing.
		mFacebookProfile = new FacebookProfile();
		final AccessToken accessToken = AccessToken.getCurrentAccessToken();

		boolean loggedIn = accessToken != null && !accessToken.isExpired();
		if (loggedIn) {
			GraphRequest request = GraphRequest.newMeRequest(
				accessToken,
				(object, response) -> {
					// The callback can arrive after the screen has closed; then nothing is
					// touched.
					if (isFinishing() || isDestroyed()) {
						return;
					}

					if (object == null) {
						dismissProgress();
						Toast.makeText(AddFriendsActivity.this,
							String.format(getString(R.string.string_failed_logged_to__), getString(R.string.string_facebook)), Toast.LENGTH_SHORT).show();
						return;
					}

					// The token comes from the AccessToken captured above, not from the response.
					mFacebookProfile = new FacebookProfile();
					mFacebookProfile.setmToken(accessToken.getToken());

					String facebookEmail = "";
					try {
						if (object.has("id")) {
							mFacebookProfile.setId(object.getString("id"));
						}

						if (object.has("name")) {
							mFacebookProfile.setFirstName(object.getString("name"));
						}

						if (object.has("email")) {
							facebookEmail = object.getString("email");
						}
					} catch (JSONException ignored) {
					}

					// A profile without an id fails isValid and only ends the progress. The email
					// is saved only after the import request has been sent.
					if (mFacebookProfile.isValid()) {
						socialImportByFacebook();

						if (StringUtils.isNotEmpty(facebookEmail)) {
							SettingManager.getInstance(getBaseContext()).setFacebookEmail(facebookEmail);
						}
					} else {
						dismissProgress();
					}
				});

			Bundle nameParameter = new Bundle();
			// Limits the Graph response to the three fields read above.
			nameParameter.putString("fields", "id, name, email");
			request.setParameters(nameParameter);
			request.executeAsync();
		} else {
			facebookLogin();
		}
	}

	/**
	 * Does nothing when the client failed to build. Otherwise it shows progress and launches the
	 * sign-in screen, whose result comes back under RC_SIGN_IN.
	 */
	public final void onGoogle() {
		if (mGoogleApiClient != null) {
			showProgress(false);
			if (!mGoogleApiClient.isConnected()) {
				mGoogleApiClient.connect();
			}

			Intent signInIntent = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
			startActivityForResult(signInIntent, RC_SIGN_IN);
		}
	}

	/**
	 * No items are added; returning true still lets the menu be shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * The up button hides the keyboard and closes the screen; every item is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			hideSoftKeyboard();
			finish();
		}

		return true;
	}

	public final void onPhone() {
		Intent intent = new Intent(this, AuthenticatorActivity.class);
		intent.putExtra("type", "fromSetting");
		intent.putExtra("attach", true);
		startActivity(intent);
	}

	/**
	 * Repeats the phone and email visibility checks so a button hides after the user adds that
	 * value on an authenticator screen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
			mGoogleApiClient.connect();
		}

		User currentUser = User.get();
		if (!currentUser.isRegistered()) {
			UserManager.load(this, currentUser);
		}

		if (mButtonEmail != null) {
			if (currentUser.getEmail() != null && !currentUser.getEmail().isEmpty()) {
				mButtonEmail.setVisibility(View.GONE);
				mIconTextEmail.setVisibility(View.GONE);
				sep4.setVisibility(View.GONE);
			} else {
				mButtonEmail.setVisibility(View.VISIBLE);
				mIconTextEmail.setVisibility(View.VISIBLE);
				sep4.setVisibility(View.VISIBLE);
			}
		}

		if (mButtonPhone != null) {
			if (currentUser.getMyPhone() != null && !currentUser.getMyPhone().isEmpty()) {
				mButtonPhone.setVisibility(View.GONE);
				mIconTextPhone.setVisibility(View.GONE);
				sep2.setVisibility(View.GONE);
			} else {
				mButtonPhone.setVisibility(View.VISIBLE);
				mIconTextPhone.setVisibility(View.VISIBLE);
				sep2.setVisibility(View.VISIBLE);
			}
		}

		// Analytics is skipped when no tracker is available.
		FirebaseAnalytics firebaseAnalytics = YabbManager.getTracker();
		if (firebaseAnalytics != null) {
			firebaseAnalytics.setCurrentScreen(AddFriendsActivity.this, "Add My Friend Screen", null);
		}
	}

	/**
	 * Connects before super.onStart; onStop disconnects before super.onStop.
	 */
	@Override
	public void onStart() {
		if (mGoogleApiClient != null) {
			mGoogleApiClient.connect();
		}
		super.onStart();
	}

	@Override
	public void onStop() {
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
		super.onStop();
	}

	/**
	 * Opens the share dialog with a fixed install link when ShareDialog reports it can show link
	 * content; otherwise nothing happens. The outcome reaches the share callback set in
	 * initFacebook.
	 */
	public final void postToFacebook(String message) {
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			ShareLinkContent linkContent = new ShareLinkContent.Builder()
				.setContentUrl(Uri.parse("https://www.messenger.example/install"))
				.build();
			shareDialog.show(linkContent);
		}
	}

	/**
	 * Sends both the id and the whole user to PersonActivity; putExtra needs WeLikeUser to be
	 * Serializable or Parcelable.
	 */
	public final void showUserProfile(WeLikeUser user) {
		Intent intent = new Intent(AddFriendsActivity.this, PersonActivity.class);
		intent.putExtra("userID", user.userID);
		intent.putExtra("user", user);
		startActivity(intent);
	}

	/**
	 * Sets the type to 2001 and registers the receiver before calling the helper, so a fast result
	 * broadcast is not missed.
	 */
	public final void socialImportByFacebook() {
		if (mFacebookProfile != null && mFacebookProfile.isValid()) {
			mRequestSocialType = 2001;
			IntentFilter fullFilters = new IntentFilter();
			fullFilters.addAction("com.quametro.IMPORT");
			LocalBroadcastManager.getInstance(this).registerReceiver(interactionResultReceiver, fullFilters);
			mServiceHelper.importByFacebook(mFacebookProfile.getId(), mFacebookProfile.getmToken());
		}
	}

	/**
	 * Adds the header only on the first call; later calls bind the listeners and fields again to
	 * the same views. It must run before anything reads the header fields.
	 */
	@SuppressLint("InflateParams")
	public final void updateListHeader() {
		if (mHeaderView == null) {
			mHeaderView = LayoutInflater.from(this).inflate(R.layout.list_item_addfriend_more_header, null, false);
			mListView.addHeaderView(mHeaderView);
		}

		mHeaderView.findViewById(R.id.button_add_my_friends_facebook).setOnClickListener(view -> onFacebook());

		mHeaderView.findViewById(R.id.button_add_my_friends_google).setOnClickListener(arg0 -> onGoogle());

		mIconTextEmail = (IconTextView) mHeaderView.findViewById(R.id.icon_email);
		mIconTextPhone = (IconTextView) mHeaderView.findViewById(R.id.icon_phone);
		mButtonPhone = (Button) mHeaderView.findViewById(R.id.button_add_my_friends_phone);
		mButtonPhone.setOnClickListener(view -> onPhone());

		mButtonEmail = (Button) mHeaderView.findViewById(R.id.button_add_my_friends_email);
		mButtonEmail.setOnClickListener(view -> onEmail());

		mTextSearch = (EditText) mHeaderView.findViewById(R.id.editSearch);
		mTextSearch.setHint(R.string.string_add_description);

		// Only the keyboard's search action runs a search; other actions return false so the
		// default handling runs.
		mTextSearch.setOnEditorActionListener((v, actionId, event) -> {
			boolean handled = false;
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mTextSearch.getWindowToken(),
					InputMethodManager.RESULT_UNCHANGED_SHOWN);
				doSearch();
				handled = true;
			}
			return handled;
		});
		mTextSearch.clearFocus();

		// Keeps the keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Button btnSearch = (Button) mHeaderView.findViewById(R.id.button_search);
		// The search button background follows dark mode.
		if (YabbManager.getInstance().isDarkMode(this)) {
			btnSearch.setBackgroundResource(R.color.surface);
		} else {
			btnSearch.setBackgroundResource(ColorManager.getInstance().bubbleLeftBackground());
		}
		btnSearch.setOnClickListener(view -> doSearch());
		sep2 = (TextView) mHeaderView.findViewById(R.id.sep2);
		sep4 = (TextView) mHeaderView.findViewById(R.id.sep4);
	}

	/**
	 * Searches users off the main thread while a progress dialog shows, then fills the list. It
	 * holds the activity weakly so a closed screen is not kept alive.
	 */
	public static class SearchFriendTask extends AsyncTask<Void, Void, Void> {

		public WeakReference<AddFriendsActivity> activityReference;
		public Connect mConnect;
		public ArrayList<WeLikeUser> mList;
		public ProgressDialog mLoadingDialog;
		public String mSearchTerm;

		public SearchFriendTask(AddFriendsActivity context, String searchTerm) {
			activityReference = new WeakReference<AddFriendsActivity>(context);
			mConnect = Connect.getInstance(context);
			mSearchTerm = searchTerm;
			// Built here with the activity but shown in onPreExecute only if the activity is still
			// open.
			mLoadingDialog = new ProgressDialog(context);
		}

		@Override
		public void onCancelled() {
			try {
				mLoadingDialog.dismiss();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPreExecute() {
			Activity activity = activityReference.get();
			if (activity != null && !activity.isFinishing()) {
				mLoadingDialog.setMessage(activity.getString(R.string.string_please_wait_));
				mLoadingDialog.show();
			}
		}

		@Override
		public Void doInBackground(Void... params) {
			// onPostExecute calls size on the result, so this relies on searchUsers returning a
			// list.
			mList = mConnect.searchUsers(mSearchTerm);
			return null;
		}

		@Override
		public void onPostExecute(Void aVoid) {
			try {
				mLoadingDialog.dismiss();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}

			// Example: one match fills the list and opens that profile at once; three matches only
			// fill the list; none hides the list.
			AddFriendsActivity activity = activityReference.get();
			if (activity != null && !activity.isFinishing()) {
				if (mList.size() > 0) {
					activity.mListView.setVisibility(View.VISIBLE);
					activity.mAdapter.setData(mList);
					if (mList.size() == 1) {
						WeLikeUser user = activity.mAdapter.getItem(0);
						activity.showUserProfile(user);
					}
				} else {
					activity.mListView.setVisibility(View.GONE);
				}
			}
		}
	}

	// Fetches an OAuth token for the signed-in Google account and starts the friends import
	public static class GoogleImportTask extends AsyncTask<Void, Void, String> {

		/**
		 * Weak so the task does not keep a closed activity alive.
		 */
		public WeakReference<AddFriendsActivity> activityReference;

		public GoogleImportTask(AddFriendsActivity context) {
			activityReference = new WeakReference<>(context);
		}

		/**
		 * This runs off the main thread because fetching the token blocks. On an IO or auth error
		 * it returns null. A recoverable error also launches the consent screen under
		 * REQUEST_CODE_PICK_ACCOUNT, and onPostExecute then ends the progress without importing.
		 */
		@Override
		public String doInBackground(Void... params) {
			String scope = "oauth2:https://www.googleapis.com/auth/plus.login profile";

			AddFriendsActivity activity = activityReference.get();

			String token = null;

			// mGoogleAccount was set by handleSignInResult before this task started.
			if (activity != null && !activity.isFinishing()) {
				Context context = activity.getApplicationContext();
				String accountEmail = activity.mGoogleAccount.getEmail();
				try {
					token = com.google.android.gms.auth.GoogleAuthUtil.getToken(context, accountEmail, scope);
				} catch (com.google.android.gms.auth.UserRecoverableAuthException recoverableException) {
					Intent recoveryIntent = recoverableException.getIntent();
					// After consent, onActivityResult shows progress again and runs a new task.
					activity.startActivityForResult(recoveryIntent, REQUEST_CODE_PICK_ACCOUNT);
				} catch (IOException | com.google.android.gms.auth.GoogleAuthException e) {
					e.printStackTrace();
				}
			}
			return token;
		}

		@Override
		public void onPostExecute(String token) {
			AddFriendsActivity activity = activityReference.get();
			if (activity != null && !activity.isFinishing()) {
				if (token == null) {
					activity.dismissProgress();
					Toast.makeText(activity, activity.getString(R.string.string_google_signin_failed), Toast.LENGTH_LONG).show();
					return;
				}
				// The type is set before the receiver is registered so handleRegisterResult picks
				// the Google message; the email is saved after the import request is sent.
				activity.mRequestSocialType = 2000;
				String email = activity.mGoogleAccount.getEmail();
				String userID = activity.mGoogleAccount.getId();

				IntentFilter fullFilters = new IntentFilter();
				fullFilters.addAction("com.quametro.IMPORT");
				LocalBroadcastManager.getInstance(activity).registerReceiver(activity.interactionResultReceiver, fullFilters);
				activity.mServiceHelper.importByGoogle(userID, token);
				SettingManager.getInstance(activity.getBaseContext()).setGooglePlusEmail(email);
			}
		}
	}

	/**
	 * Holds the id and token that the Facebook import sends to the helper.
	 */
	public static class FacebookProfile {

		public String mId;
		public String mToken;

		public FacebookProfile() {
		}

		public String getId() {
			return mId;
		}

		public String getmToken() {
			return mToken;
		}

		/**
		 * Valid only when both id and token contain non-blank text; for example an id of "  "
		 * fails.
		 */
		public boolean isValid() {
			return !(mId == null || mId.trim().equals("") || mToken == null || mToken.trim().equals(""));
		}

		public void setId(String id) {
			mId = id;
		}

		public void setFirstName(String firstName) {
		}

		public void setmToken(String token) {
			mToken = token;
		}
	}
}
