/*
 * Shows the signed-in user's own profile: avatar and a blurred backdrop, name and status,
 * post/friend/follower/following counters, and preview grids for badges, recent posts, received
 * gifts and passion tags. onCreate binds the views and calls loadUserProfile, which fills
 * everything it can from the cached user at once and then starts background tasks and manager
 * callbacks that refresh it. The static AsyncTask classes hold the activity only through a
 * WeakReference and write results back into its public fields and adapters. Taps on the counters
 * and grids open the matching list screens, passing m_strUserID and counts as extras.
 */
package com.quametro.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import co.lujun.androidtagview.TagContainerLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.joanzapata.iconify.widget.IconButton;
import com.quametro.R;
import com.quametro.connect.Connect;
import com.quametro.connect.Post;
import com.quametro.connect.WeLikeUser;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.GiftManager;
import com.quametro.manager.PassionManager;
import com.quametro.manager.YabbManager;
import com.quametro.ui.adapters.BadgeThumbAdapter;
import com.quametro.ui.adapters.GalleryThumbAdapter;
import com.quametro.ui.adapters.ReceiveGiftAdapter;

import de.hdodenhof.circleimageview.CircleImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileActivity extends CommonActionBarActivity implements View.OnTouchListener {

	// UI Views
	public ImageView avatarBack;
	public CircleImageView avatar;
	public LinearLayout layoutPassions;
	public TextView edit_name, edit_status;

	// posts counter TextViews
	public TextView m_txtViewPost, m_txtViewFriend, m_txtViewFollower, m_txtViewFollowing, m_txtViewPostLabel;

	public LinearLayout m_layoutPost, m_layoutFriends, m_layoutFollowers, m_layoutFollowing;
	/**
	 * Taken from Connect, or from disk when Connect has none, and replaced by loadBadgesTask with
	 * the server copy; may stay null, so most uses check it first.
	 */
	public WeLikeUser currentUser;
	/**
	 * Stays false until setFollowCount has run with a non-null user, which keeps the friend,
	 * follower and following taps inactive before counts exist.
	 */
	public boolean layoutTouchEnabled = false;

	/**
	 * Filled by loadAlbumsTask with at most four posts; while empty, a tap on the post counter
	 * does nothing.
	 */
	public ArrayList<Post> mAllPosts = new ArrayList<Post>();
	public GalleryThumbAdapter mAlbumAdapter;
	public GridView m_gridViewAlbum;
	public RelativeLayout m_layoutAlbum;
	/**
	 * Null when no user could be found; it is passed as-is into every network call and intent
	 * extra.
	 */
	public String m_strUserID;

	public BadgeThumbAdapter mBadgeAdapter;
	public GridView m_gridViewBadge;
	public RelativeLayout m_layoutBadge;

	public TagContainerLayout mTagContainerLayout;
	public ReceiveGiftAdapter mGiftAdapter;
	public GridView m_gridViewGift;
	public RelativeLayout m_layoutGift;
	/**
	 * Gift catalog from GiftManager.loadCoins, passed to the gift adapter next to the received
	 * list.
	 */
	public JSONArray mGifts;
	/**
	 * Full received-gift list from loadGiftTask; the preview grid shows only its first four, but
	 * the gift screen gets all of it.
	 */
	public JSONArray mRecvGifts;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_myprofile);

		// Connect's in-memory user is preferred; the copy on disk is the fallback.
		currentUser = Connect.getInstance(this).getCurrentUser();
		if (currentUser == null) {
			currentUser = WeLikeUser.loadFromDisk(this);
		}
		m_strUserID = currentUser != null ? currentUser.userID : null;

		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.actionbar_custom);
			TextView titleTextView = (TextView) actionBar.getCustomView().findViewById(R.id.txtTitle);
			titleTextView.setText(getString(R.string.string_my_profile).toUpperCase());
		}

		avatarBack = (ImageView) findViewById(R.id.avatarBack);
		avatar = (CircleImageView) findViewById(R.id.ID_IMGVIEW_PROFILE_WELIKE_USER_IMAGE);
		edit_name = (TextView) findViewById(R.id.edit_myprofile_nameValue);
		edit_status = (TextView) findViewById(R.id.edit_myprofile_statusValue);
		m_txtViewPost = (TextView) findViewById(R.id.ID_TXTVIEW_PROFILE_WELIKE_POST);
		m_txtViewPostLabel = (TextView) findViewById(R.id.ID_TXTVIEW_PROFILE_WELIKE_POST_TEXT);
		m_txtViewFriend = (TextView) findViewById(R.id.ID_TXTVIEW_PROFILE_WELIKE_FRIEND);
		m_txtViewFollower = (TextView) findViewById(R.id.ID_TXTVIEW_PROFILE_WELIKE_FOLLOWERS);
		m_txtViewFollowing = (TextView) findViewById(R.id.ID_TXTVIEW_PROFILE_WELIKE_FOLLOWING);

		// Layout
		m_layoutPost = (LinearLayout) findViewById(R.id.layoutPost);
		m_layoutFriends = (LinearLayout) findViewById(R.id.layoutFriends);
		m_layoutFollowers = (LinearLayout) findViewById(R.id.layoutFollowers);
		m_layoutFollowing = (LinearLayout) findViewById(R.id.layoutFollowing);

		// All four counter layouts share this activity's onTouch, which tells them apart by
		// identity.
		m_layoutPost.setOnTouchListener(this);
		m_layoutFriends.setOnTouchListener(this);
		m_layoutFollowers.setOnTouchListener(this);
		m_layoutFollowing.setOnTouchListener(this);

		IconButton m_btnQRCode = (IconButton) findViewById(R.id.btn_qrcode);
		m_btnQRCode.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyProfileActivity.this, MyQRCodeActivity.class);
				startActivity(intent);
			}
		});

		m_gridViewAlbum = (GridView) findViewById(R.id.horizontal_gridview);
		m_layoutAlbum = (RelativeLayout) findViewById(R.id.layout_album);

		m_gridViewBadge = (GridView) findViewById(R.id.gridview_badge);
		m_layoutBadge = (RelativeLayout) findViewById(R.id.layout_badge);

		m_gridViewGift = (GridView) findViewById(R.id.gridview_gift);
		m_layoutGift = (RelativeLayout) findViewById(R.id.layout_gift);

		mTagContainerLayout = (TagContainerLayout) findViewById(R.id.tagcontainerLayout);
		layoutPassions = (LinearLayout) findViewById(R.id.layoutPassions);

		// Must run last, after every view it touches has been found above.
		loadUserProfile();
	}

	// Fills the counters and enables touch on the counter layouts
	public final void setFollowCount() {
		// Without a user the counters keep their layout text and layoutTouchEnabled stays false.
		if (currentUser == null) {
			return;
		}
		layoutTouchEnabled = true;
		m_txtViewPost.setText(String.valueOf(currentUser.userPostCount));
		// The plural label is set for 0 and for 2 or more; for exactly 1 the label from the layout
		// is left as is.
		if (currentUser.userPostCount == 0 || currentUser.userPostCount > 1) {
			m_txtViewPostLabel.setText(getResources().getString(R.string.string_posts));
		}
		m_txtViewFriend.setText(String.valueOf(currentUser.userFriendsCount));
		m_txtViewFollower.setText(String.valueOf(currentUser.userFollowersCount));
		m_txtViewFollowing.setText(String.valueOf(currentUser.userFollowingCount));
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The post counter is checked before the layoutTouchEnabled gate, so it depends only on
		// mAllPosts being non-empty.
		if (v == m_layoutPost) {
			if (mAllPosts.size() == 0) {
				return false;
			}
			Intent intent_posts = new Intent(this, ProfileActivityWeLike.class);
			intent_posts.putExtra("userID", m_strUserID);
			intent_posts.putExtra("user", currentUser);
			startActivity(intent_posts);
		}

		if (!layoutTouchEnabled) {
			return false;
		}

		// Each counter passes the literal "My" as userName and the cached count as userCount, read
		// from currentUser, which is non-null whenever layoutTouchEnabled is true.
		if (v == m_layoutFriends) {
			// 들어가는 Frinds 창
			Intent intent_friends = new Intent(MyProfileActivity.this, FriendsActivity.class);
			intent_friends.putExtra("userID", m_strUserID);
			intent_friends.putExtra("userName", "My");
			intent_friends.putExtra("userCount", currentUser.userFriendsCount);
			startActivity(intent_friends);
		}

		if (v == m_layoutFollowers) {
			Intent intent_followers = new Intent(MyProfileActivity.this, FollowersActivity.class);
			intent_followers.putExtra("userID", m_strUserID);
			intent_followers.putExtra("userName", "My");
			intent_followers.putExtra("userCount", currentUser.userFollowersCount);
			startActivity(intent_followers);
		}

		if (v == m_layoutFollowing) {
			Intent intent_following = new Intent(MyProfileActivity.this, FollowingActivity.class);
			intent_following.putExtra("userID", m_strUserID);
			intent_following.putExtra("userName", "My");
			intent_following.putExtra("userCount", currentUser.userFollowingCount);
			startActivity(intent_following);
		}

		// False is returned on every path, so the touch is never reported as consumed.
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first keeps the Edit item from being added again each time the menu is
		// prepared; its Menu.FIRST id is the one onOptionsItemSelected checks.
		menu.clear();
		MenuItem item = menu.add(Menu.NONE, Menu.FIRST, 0, R.string.string_edit);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onPrepareOptionsMenu(menu);
	}

	// Catch action bar selections
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Respond to the action bar's Up/Home button
		if (item.getItemId() == android.R.id.home) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (item.getItemId() == Menu.FIRST) {
			startActivity(new Intent(this, EditProfileActivity.class));
		}
		// Every item is reported as handled, including ids matched by neither branch.
		return true;
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Blur settings for the backdrop image; the sharp avatar comes separately from JabberLayer
		// below.
		RequestOptions options = RequestOptions.bitmapTransform(new jp.wasabeef.glide.transformations.BlurTransformation(25, 5));
		// The avatar is only replaced when the callback delivers a bitmap, so a null result keeps
		// whatever image is already shown.
		JabberLayer.getInstance().getMyAvatar((avatarId, jid, bitmap) -> {
			if (bitmap != null)
				avatar.setImageBitmap(bitmap);
		});

		try
		{
			// Any RuntimeException from this load, including one raised when currentUser is null,
			// is swallowed so the rest of onResume still runs.
			Glide.with(this).load(currentUser.userAvatarPath).placeholder(R.drawable.black_semi_transparent).apply(options).into(avatarBack);
		}
		catch(RuntimeException e)
		{
			;
		}
		// Name and status are set again on every resume; a null userInfo shows the default
		// what's-up text.
		if (currentUser != null) {
			edit_name.setText(currentUser.userFullName);
			edit_status.setText(currentUser.userInfo == null ? getString(R.string.string_whatsup) : currentUser.userInfo);
		}
		else
		{
			// Without a user, the chat layer's nickname is used for the name, and only when it is
			// non-empty.
			String strName = JabberLayer.getInstance().getMyNickName();
			if(strName != null && !strName.equals(""))
				edit_name.setText(strName);
		}
		// Analytics with Firebase : Set the name of the Screen you are about to be on.
		FirebaseAnalytics m_Analytics = YabbManager.getTracker();
		if (m_Analytics != null) {
			m_Analytics.setCurrentScreen(this, "My Profile Screen", null);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Attaches the badge, album and gift adapters and their click handlers, then, when a user
	 * exists, fills counters and starts the refreshes. The badge and album refreshes start only if
	 * the cached user already has at least one badge; with no badges both sections are hidden.
	 * Gift loading is chained: the catalog arrives from GiftManager first and only then is
	 * loadGiftTask started, so mGifts is set before the adapter needs it.
	 */
	public final void loadUserProfile() {
		mBadgeAdapter = new BadgeThumbAdapter(this, m_gridViewBadge);
		m_gridViewBadge.setAdapter(mBadgeAdapter);

		mAlbumAdapter = new GalleryThumbAdapter(this, m_gridViewAlbum);
		m_gridViewAlbum.setAdapter(mAlbumAdapter);

		m_gridViewAlbum.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent_posts = new Intent(MyProfileActivity.this, ProfileActivityWeLike.class);
				intent_posts.putExtra("userID", m_strUserID);
				intent_posts.putExtra("user", currentUser);
				startActivity(intent_posts);
			}
		});

		mGiftAdapter = new ReceiveGiftAdapter(this, m_gridViewGift);
		mGiftAdapter.setBigMode(false);
		m_gridViewGift.setAdapter(mGiftAdapter);
		m_gridViewGift.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MyProfileActivity.this, ReceiveGiftActivity.class);
				// mRecvGifts is set in loadGiftTask before the grid gets any items, so a tap on an
				// item finds it filled.
				intent.putExtra("received", mRecvGifts.toString());
				startActivity(intent);
			}
		});

		if (currentUser != null) {
			setFollowCount();

			if (currentUser.badges.size() > 0) {
				m_layoutBadge.setVisibility(RelativeLayout.VISIBLE);
				// The album section is shown at once only when the cached post count is positive;
				// loadAlbumsTask makes it visible anyway when it finishes.
				if (currentUser.userPostCount > 0) {
					m_layoutAlbum.setVisibility(RelativeLayout.VISIBLE);
				}
				else {
					m_layoutAlbum.setVisibility(RelativeLayout.GONE);
				}

				// Posted to the grid so it runs after the grid has been laid out, because
				// adjustBadgeGridHeight divides the measured width; the fresh-user fetch starts
				// from here as well.
				m_gridViewBadge.post(new Runnable() {
					@Override
					public void run() {
						mBadgeAdapter.setData(currentUser.badges);
						adjustBadgeGridHeight();
						new loadBadgesTask(MyProfileActivity.this).execute();
					}
				});
				// Run on the thread pool so it can proceed in parallel with the badge task, which
				// uses the default execute().
				new loadAlbumsTask(MyProfileActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else {
				m_layoutBadge.setVisibility(RelativeLayout.GONE);
				m_layoutAlbum.setVisibility(RelativeLayout.GONE);
			}

			GiftManager.getInstance(this).loadCoins(jsonObject -> {
				try {
					// A missing or malformed "gifts" array hides the gift section, and
					// loadGiftTask is not started.
					mGifts = jsonObject.getJSONArray("gifts");
					new loadGiftTask(MyProfileActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				catch (JSONException e) {
					e.printStackTrace();
					m_layoutGift.setVisibility(RelativeLayout.GONE);
				}
			});

			// Visibility first follows the cached passion list; the callback below can still hide
			// the section when the catalog is empty.
			if (currentUser.passions.size() > 0) {
				layoutPassions.setVisibility(LinearLayout.VISIBLE);
			}
			else {
				layoutPassions.setVisibility(LinearLayout.GONE);
			}

			PassionManager.getInstance(this).loadPassions(jsonArray -> {
				if (jsonArray == null || jsonArray.length() == 0) {
					layoutPassions.setVisibility(LinearLayout.GONE);
					return;
				}
				List<String> texts = new ArrayList<>();
				List<int[]> colors = new ArrayList<int[]>();
				// Each passion id of the user is looked up by "id" in the catalog and mapped to
				// its "name"; ids not found add no tag.
				for (String s : currentUser.passions) {
					try {
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject json = jsonArray.getJSONObject(i);
							if (s.equals(json.getString("id"))) {
								texts.add(json.getString("name"));
								break;
							}
						}
					}
					catch (JSONException e) {
						// A malformed catalog entry abandons the whole update, leaving the tags as
						// they were.
						return;
					}
					// Equal sizes mean the lookup above added no text, so no color is added
					// either, keeping one color array per text. Example: passions [a, b], catalog
					// has only a: after a, 1 text and 0 colors, so a color is added; after b, 1
					// and 1, so it is skipped.
					if (texts.size() == colors.size()) {
						continue;
					}
					/* Set Tag Colors */
					if (YabbManager.getInstance().isDarkMode(MyProfileActivity.this)) {
						colors.add(new int[] { Color.TRANSPARENT, Color.WHITE, Color.WHITE, Color.WHITE });
					}
					else {
						colors.add(new int[] { Color.WHITE, Color.GRAY, Color.GRAY, Color.WHITE });
					}
				}
				mTagContainerLayout.setTags(texts, colors);
			});
		}
	}

	/**
	 * Builds the album preview: takes the first timeline page and picks up to four distinct posts,
	 * opening grouped posts into their members. Types 0 and 2 always count, type 1 only with a
	 * non-empty webImage, and other types are skipped.
	 */
	public static class loadAlbumsTask extends AsyncTask<Void, Void, Integer> {

		public ArrayList<Post> arrPost;
		public ArrayList<Post> arrPostAll;
		public WeakReference<MyProfileActivity> activityReference;

		public loadAlbumsTask(MyProfileActivity context) {
			activityReference = new WeakReference<>(context);
		}

		@Override
		public Integer doInBackground(Void... params) {
			MyProfileActivity activity = activityReference.get();
			if (activity == null || activity.isFinishing()) {
				return 0;
			}

			arrPostAll = new ArrayList<Post>();
			int count = 0;
			// Requested with 1 and 5 as the last two arguments.
			arrPost = Connect.getInstance(activity).getTimeline(activity.m_strUserID, 1, 5);
			for (int i = 0; i < arrPost.size(); i++) {
				Post post = arrPost.get(i);
				if (post.postGroupData.size() > 0) {
					for (int j = 0; j < post.postGroupData.size(); j++) {
						Post groupPost = post.postGroupData.get(j);
						// Duplicates are detected with contains, so Post equality decides what
						// counts as the same post.
						if (!arrPostAll.contains(groupPost)) {
							if (groupPost.postRefType == 2 ||
									groupPost.postRefType == 0) {
								arrPostAll.add(groupPost);
								count++;
							}
							else if (groupPost.postRefType == 1) {
								// this type only counts when it has an image
								if (groupPost.webImage != null && groupPost.webImage.length() > 0) {
									arrPostAll.add(groupPost);
									count++;
								}
							}
						}
						// Stops scanning a group at four; the outer check below then ends the loop
						// over posts.
						if (count >= 4) {
							break;
						}
					}
				}
				else {
					if (!arrPostAll.contains(post)) {
						if (post.postRefType == 2 ||
								post.postRefType == 0) {
							arrPostAll.add(post);
							count++;
						}
						else if (post.postRefType == 1) {
							if (post.webImage != null && post.webImage.length() > 0) {
								arrPostAll.add(post);
								count++;
							}
						}
					}
				}
				if (count >= 4) {
					break;
				}
			}
			return count;
		}

		@Override
		public void onPostExecute(Integer count) {
			MyProfileActivity activity = activityReference.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}
			// The album section is made visible even when no post qualified; the result count is
			// not used.
			activity.m_layoutAlbum.setVisibility(RelativeLayout.VISIBLE);

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Replacing mAllPosts also enables the post-counter tap when it is
						// non-empty.
						activity.mAllPosts = arrPostAll;
						activity.mAlbumAdapter.setData(activity.mAllPosts);
					}
					catch  (RuntimeException e)
					{
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Fetches the user again from the server, keeps it as currentUser and in Connect, then
	 * refreshes the counters and the badge grid. A null result leaves all of it unchanged.
	 */
	public static class loadBadgesTask extends AsyncTask<Void, Void, WeLikeUser> {

		public WeakReference<MyProfileActivity> activityReference;

		public loadBadgesTask(MyProfileActivity context) {
			activityReference = new WeakReference<>(context);
		}

		@Override
		public WeLikeUser doInBackground(Void... params) {
			MyProfileActivity activity = activityReference.get();
			if (activity != null && !activity.isFinishing()) {
				return Connect.getInstance(activity).getUser(activity.m_strUserID);
			}
			return null;
		}

		@Override
		public void onPostExecute(WeLikeUser user) {
			MyProfileActivity activity = activityReference.get();
			if (activity == null || activity.isFinishing() || user == null) {
				return;
			}

			activity.currentUser = user;
			// userBirth is copied over from the disk copy, so the value stored on the device
			// replaces the fetched one.
			WeLikeUser weLikeUser = WeLikeUser.loadFromDisk(activity);
			if (weLikeUser != null) {
				activity.currentUser.userBirth = weLikeUser.userBirth;
			}
			Connect.getInstance(activity).setUser(activity.currentUser);

			activity.setFollowCount();
			activity.mBadgeAdapter.setData(user.badges);
			activity.adjustBadgeGridHeight();
		}
	}

	/**
	 * Loads up to 20 received gifts for the user and shows the first four, hiding the section when
	 * the result is null, empty or malformed.
	 */
	public static class loadGiftTask extends AsyncTask<Void, Void, JSONArray> {

		public WeakReference<MyProfileActivity> activityReference;

		public loadGiftTask(MyProfileActivity context) {
			activityReference = new WeakReference<>(context);
		}

		@Override
		public JSONArray doInBackground(Void... params) {
			MyProfileActivity activity = activityReference.get();
			if (activity != null && !activity.isFinishing()) {
				// Called with 0 first and 20 last, for the user in m_strUserID.
				return Connect.getInstance(activity).getGifts(0, activity.m_strUserID, 20);
			}
			return null;
		}

		@Override
		public void onPostExecute(JSONArray gifts) {
			MyProfileActivity activity = activityReference.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}
			if (gifts != null && gifts.length() > 0) {
				activity.m_layoutGift.setVisibility(RelativeLayout.VISIBLE);
				activity.mRecvGifts = gifts;
				try {
					JSONArray jsonArray = new JSONArray();
					for (int i = 0; i < gifts.length(); i++) {
						jsonArray.put(gifts.getJSONObject(i));
						// Caps the preview at four: the loop breaks right after the fourth object
						// is copied.
						if (jsonArray.length() >= 4) {
							break;
						}
					}
					activity.mGiftAdapter.setData(jsonArray, activity.mGifts);
					return;
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Reached for a null or empty result and after a JSON error, since only the success
			// path returns early.
			activity.m_layoutGift.setVisibility(RelativeLayout.GONE);
		}
	}

	/**
	 * Sizes the badge grid to fit all rows, treating each cell as a square whose side is the grid
	 * width divided by the column count. It needs a measured width, so calls made before layout
	 * are posted to the grid or come from the refresh task.
	 */
	public final void adjustBadgeGridHeight() {
		int count = mBadgeAdapter.getCount();
		int numColumns = m_gridViewBadge.getNumColumns();
		// Rounds up to whole rows, with at least one. Example: 7 badges in 4 columns gives 7 / 4 =
		// 1 with remainder 3, so 2 rows; 3 badges gives 1 row; 0 badges still gives 1 row.
		int rows = (count < numColumns) ? 1 : (count / numColumns);
		int rest = count % numColumns;
		if (count >= numColumns && rest > 0) {
			rows++;
		}
		ViewGroup.LayoutParams layoutParams = m_gridViewBadge.getLayoutParams();
		// Example: a 400-pixel-wide grid with 4 columns and 2 rows is set to (400 / 4) * 2 = 200
		// pixels high.
		layoutParams.height = (m_gridViewBadge.getMeasuredWidth() / numColumns) * rows;
		m_gridViewBadge.setLayoutParams(layoutParams);
	}
}
