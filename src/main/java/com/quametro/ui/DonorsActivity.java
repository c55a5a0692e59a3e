/*
 * Lists the donors passed in as a JSON array string in the "Donors" extra and opens a profile when
 * a row is tapped. mDonors is shared by the click listener and the inner adapter. Each element's
 * "user" object becomes a WeLikeUser and its "giftCount" labels the row. A tap on the signed-in
 * user's own row opens their profile. Any other tap opens a contact profile, with the cached
 * contact when one exists and otherwise only the bare user ID.
 */
package com.quametro.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.connect.Connect;
import com.quametro.connect.WeLikeUser;
import com.quametro.manager.AvatarsManager;
import com.quametro.manager.ContactsCacheManager;
import com.quametro.manager.YabbManager;
import com.quametro.util.StringUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DonorsActivity extends CommonActionBarActivity {
	public DonorsAdapter donorsAdapter;
	public ListView listDonors;
	/**
	 * Stays null if the extra cannot be parsed, and the adapter then reports zero rows.
	 */
	public JSONArray mDonors;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_donors);

		androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.setDisplayHomeAsUpEnabled(true);
			supportActionBar.setDisplayShowCustomEnabled(true);
			supportActionBar.setCustomView(R.layout.actionbar_custom);//set your own
			View v = supportActionBar.getCustomView();
			TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
			txtTitle.setText(getString(R.string.string_donors).toUpperCase());
			Space theSpacer = (Space) v.findViewById(R.id.span);
			theSpacer.setVisibility(View.VISIBLE);
		}

		String donorsJson = getIntent().getStringExtra("Donors");
		try {
			mDonors = new JSONArray(donorsJson);
		} catch (JSONException e) {
			e.printStackTrace();
			finish();
		}

		listDonors = (ListView) findViewById(R.id.listDonors);
		donorsAdapter = new DonorsAdapter(this);
		listDonors.setAdapter(donorsAdapter);
		listDonors.setDivider(null);
		listDonors.setDividerHeight(0);

		listDonors.setOnItemClickListener((parent, view, position, id) -> {
			JSONObject jsonObject;
			WeLikeUser currentUser = null;
			try {
				jsonObject = (JSONObject)mDonors.get(position);
				currentUser = new WeLikeUser(jsonObject.getJSONObject("user"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A row whose JSON lacks a readable user object does nothing when tapped.
			if(currentUser == null)
				return;

			WeLikeUser myInfo = Connect.getInstance(this).getCurrentUser();
			// Every '+' is stripped from the donor ID before comparing, so "+123" matches a
			// signed-in user whose userID is "123".
			if (myInfo != null && myInfo.userID.equals(currentUser.userID.replace("+","")))
			{
				Intent intent = new Intent(this, MyProfileActivity.class);
				intent.putExtra("user", myInfo);
				startActivity(intent);
				return;
			}

			// The lookup key always starts with '+': both "123" and "+123" become "+123".
			String refUserId = currentUser.userID.startsWith("+") ? currentUser.userID : "+".concat(currentUser.userID);
			Map<String, WeLikeUser> contactsInfo = ContactsCacheManager.loadCacheInfo(this, false);
			// A cached contact is passed whole; otherwise only the ID without '+' is sent.
			if(contactsInfo != null &&  contactsInfo.get(refUserId) != null) {
				Intent intent = new Intent(this, PersonActivity.class);
				intent.putExtra("user", contactsInfo.get(refUserId));
				startActivity(intent);
			}
			else {
				Intent intent = new Intent(this, PersonActivity.class);
				intent.putExtra("userID", currentUser.userID.replace("+", ""));
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item; only the up arrow acts, finishing the screen.
		int itemId_ = item.getItemId();
		if (itemId_ == android.R.id.home) {
			finish();
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		FirebaseAnalytics tracker = YabbManager.getTracker();
		if (tracker != null) {
			tracker.setCurrentScreen(this, "Donors Screen", null);
		}
	}

	public class DonorsAdapter extends BaseAdapter {
		public Context mContext;

		public DonorsAdapter (Context context) {
			mContext = context;
		}

		public int getCount() {
			return (mDonors == null) ? 0 : mDonors.length();
		}

		/**
		 * Returns the raw JSON element, or null if that position cannot be read.
		 */
		public Object getItem(int position) {
			try {
				return mDonors.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Rows are recycled: a new view gets a ViewHolder stored in its tag, and a reused view
			// takes its holder back from there.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_donor, null, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			JSONObject jsonObject = null;
			WeLikeUser currentUser = null;
			try {
				jsonObject = (JSONObject)mDonors.get(position);
				currentUser = new WeLikeUser(jsonObject.getJSONObject("user"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if(currentUser != null) {
				// Tagging the avatar view with this row's user ID lets the asynchronous callback
				// below skip the bitmap if the recycled view now shows another user.
				holder.imgAvatar.setTag(R.id.imgAvatar, currentUser.userID);
				// An avatar URL is used only when non-empty and not the literal text "null"; Glide
				// then loads it at 96x96, center-cropped, without animation.
				if(currentUser.userAvatarPath != null
						&& !currentUser.userAvatarPath.isEmpty()
						&& !currentUser.userAvatarPath.equals("null")) {
					try {
						RequestOptions options = new RequestOptions()
								.skipMemoryCache(false)
								.override(96,96)
								.centerCrop()
								.dontAnimate();
						Glide.with(mContext).load(currentUser.userAvatarPath).apply(options).into(holder.imgAvatar);
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
				else {
					// Clearing first cancels any Glide load still pending from this view's
					// previous row, so it cannot overwrite the avatar from AvatarsManager.
					Glide.with(mContext).clear(holder.imgAvatar);
					final String rowUserId = currentUser.userID;
					AvatarsManager.getInstance(mContext).getAvatar(currentUser.userID, -1, false, (jid, sizeInDp, bitmap) -> {
						if(bitmap != null && rowUserId.equals(holder.imgAvatar.getTag(R.id.imgAvatar))) {
							holder.imgAvatar.setImageBitmap(bitmap);
						}
					});
				}

				holder.txtName.setText(StringUtils.firstCapitalName(currentUser.getContactName()));
				try {
					// Counts above one use the plural string and all others the singular, so 3
					// gives "3 " plus string_gifts, while 1 and 0 use string_gift.
					if (jsonObject.getInt("giftCount") > 1) {
						String giftCountText = String.format(Locale.getDefault(), "%d %s", jsonObject.getInt("giftCount"), mContext.getString(R.string.string_gifts));
						holder.txtGift.setText(giftCountText);
					} else {
						String giftCountText = String.format(Locale.getDefault(), "%d %s", jsonObject.getInt("giftCount"), mContext.getString(R.string.string_gift));
						holder.txtGift.setText(giftCountText);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return convertView;
		}

		/**
		 * Holds the row's three views so a reused row needs no fresh findViewById lookups.
		 */
		public class ViewHolder {
			public CircleImageView imgAvatar;
			public TextView txtName;
			public TextView txtGift;

			public ViewHolder(View view) {
				imgAvatar = (CircleImageView)view.findViewById(R.id.imgAvatar);
				txtName = (TextView)view.findViewById(R.id.txtName);
				txtGift = (TextView)view.findViewById(R.id.txtGift);
			}
		}
	}
}
