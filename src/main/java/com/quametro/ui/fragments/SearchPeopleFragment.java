/*
 * Searches users by a term and lists them with name, post count and avatar; tapping a row opens
 * PersonActivity for that user. loadHashtags starts a SearchFriendTask, which shows a wait dialog
 * and calls Connect.searchUsers on a background thread. Back on the main thread, the task replaces
 * the contents of mHashtags and notifies the adapter that onCreateView built over that same list.
 * Each row loads its avatar through Glide when the user has an avatar path, and otherwise asks
 * AvatarsManager for it by user ID.
 */
package com.quametro.ui.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.quametro.R;
import com.quametro.connect.Connect;
import com.quametro.connect.WeLikeUser;
import com.quametro.manager.AvatarsManager;
import com.quametro.ui.PersonActivity;
import com.quametro.util.StringUtils;
import com.quametro.util.UtilDisplay;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SearchPeopleFragment extends Fragment {

	/**
	 * Null until onCreateView runs; onPostExecute calls notifyDataSetChanged on it.
	 */
	public HashtagAdapter mHashtagAdapter;

	/**
	 * The adapter is built over this very list, so changes made here appear after
	 * notifyDataSetChanged.
	 */
	public ArrayList<WeLikeUser> mHashtags = new ArrayList<WeLikeUser>();

	public class HashtagAdapter extends ArrayAdapter<WeLikeUser> {

		public class ViewHolder {
			public TextView textViewHashtag;
			public TextView textViewPosts;
			public CircleImageView imgAvatar;

			private ViewHolder() {
			}
		}

		public HashtagAdapter(Context context, int resource,
				ArrayList<WeLikeUser> list) {
			super(context, resource, list);

		}

		@SuppressLint("SetTextI18n")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder; // to reference the child views for later actions
			// Check if an existing view is being reused, otherwise inflate the
			// view
			if (convertView == null) {
				// If there's no view to re-use, inflate a brand new view for
				// row
				LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView = inflater.inflate(R.layout.list_item_hashtag,
						parent, false);
				holder = new ViewHolder();
				// view lookup cache stored in tag
				holder.imgAvatar = (CircleImageView) convertView
						.findViewById(R.id.imageview_hashtag);
				holder.textViewHashtag = (TextView) convertView
						.findViewById(R.id.textview_tagname);
				holder.textViewPosts = (TextView) convertView
						.findViewById(R.id.textview_posts);
				// The avatar size is set to 48dp once, when the row view is first inflated;
				// recycled rows keep that size.
				holder.imgAvatar.getLayoutParams().width = UtilDisplay.dp2px(
						48f, getActivity());
				holder.imgAvatar.getLayoutParams().height = UtilDisplay.dp2px(
						48f, getActivity());
				holder.imgAvatar.requestLayout();
				convertView.setTag(holder);
			} else {
				// view already exists, get the holder instance from the view
				holder = (ViewHolder) convertView.getTag();
			}
			// Get the data item for this position

			WeLikeUser item = mHashtags.get(position);
			if (item != null) {

				holder.textViewHashtag.setText(StringUtils
						.firstCapitalName(item.userFullName));

				// Only a count of exactly 1 takes the singular label; counts of 0, 2 or more take
				// the plural one.
				if (item.userPostCount == 1)
					holder.textViewPosts.setText(item.userPostCount + " "
							+ getString(R.string.string_small_post));
				else
					holder.textViewPosts.setText(item.userPostCount + " "
							+ getString(R.string.string_posts));

				// Records which user this row now shows. The AvatarsManager callback checks this
				// tag because a recycled row may show a different user by the time the bitmap
				// arrives.
				holder.imgAvatar.setTag(R.id.imageview_hashtag, item.userID);
				// An empty path or the literal text "null" counts as no avatar and falls through
				// to AvatarsManager.
				if (item.userAvatarPath != null
						&& !item.userAvatarPath.isEmpty()
						&& !item.userAvatarPath.equals("null")) {

					RequestOptions requestOpt = new RequestOptions()
							.skipMemoryCache(false).centerCrop().dontAnimate();
					// Any RuntimeException from starting the load is dropped, so the row is still
					// returned with its text set.
					try {
						Glide.with(getContext())
								.load(item.userAvatarPath)
								.placeholder(R.drawable.empty_avatar)
								.apply(requestOpt).into(holder.imgAvatar);

					} catch (RuntimeException ignored) {
					}
				} else {

					// The placeholder is shown at once; the bitmap replaces it only if the
					// callback delivers a non-null one while the row still shows this user.
					Glide.with(getContext()).clear(holder.imgAvatar);
					holder.imgAvatar.setImageResource(R.drawable.empty_avatar);
					AvatarsManager
							.getInstance(getActivity())
							.getAvatar(
									item.userID,
									-1,
									false,
									(uid, type, bitmap) -> {
										if (bitmap != null && item.userID.equals(
												holder.imgAvatar.getTag(R.id.imageview_hashtag)))
											holder.imgAvatar
													.setImageBitmap(bitmap);
									});

				}
			}

			// Return the completed view to render on screen
			return convertView;
		}
	}

	/**
	 * Passes both the tapped user's ID and the user object itself as extras.
	 */
	public AdapterView.OnItemClickListener mSuggestionListViewItemClickListener = (arg0,
			arg1, position, arg3) -> {

        WeLikeUser item = mHashtags.get(position);

        Intent intent = new Intent(getActivity(), PersonActivity.class);
        intent.putExtra("userID", item.userID);
        intent.putExtra("user", item);
        startActivity(intent);
    };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_searchpeople, container,
				false);
		ListView mListViewSuggestion = (ListView) v
				.findViewById(R.id.listview_suggestion);
		mHashtagAdapter = new HashtagAdapter(getActivity(),
				R.layout.list_item_hashtag, mHashtags);
		mListViewSuggestion.setAdapter(mHashtagAdapter);
		mListViewSuggestion
				.setOnItemClickListener(mSuggestionListViewItemClickListener);
		mListViewSuggestion.setDivider(null);
		mListViewSuggestion.setDividerHeight(0);
		setHasOptionsMenu(true);
		return v;
	}

	/**
	 * Each call starts a new task and earlier ones keep running, so whichever task finishes last
	 * with a non-empty result decides the list.
	 */
	public void loadHashtags(String key) {
		new SearchFriendTask(this, key).execute();
	}

	/**
	 * The class is static and holds the fragment only weakly, so a running search does not keep a
	 * closed fragment in memory; the callbacks check the reference before touching the fragment.
	 */
	public static class SearchFriendTask extends AsyncTask<Void, Void, Void> {

		public String mSearchTerm;
		public ArrayList<WeLikeUser> mList;
		public WeakReference<SearchPeopleFragment> activityReference;
		public ProgressDialog mLoadingDialog;
		public Connect mConnect;

		public SearchFriendTask(SearchPeopleFragment context, String key) {
			activityReference = new WeakReference<>(context);
			// Resolved in the constructor, on the calling thread, while the fragment passed in is
			// still at hand.
			mConnect = Connect.getInstance(context.getActivity());
			mSearchTerm = key;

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
			SearchPeopleFragment activity = activityReference.get();
			// If the fragment is gone, no dialog is created and mLoadingDialog stays null; the
			// later dismiss calls catch the resulting exception.
			if (activity == null)
				return;
			try {
				mLoadingDialog = new ProgressDialog(activity.getActivity());
				mLoadingDialog.setMessage(activity
						.getString(R.string.string_please_wait_));
				mLoadingDialog.show();
			} catch (RuntimeException ignored) {
			}

		}

		@Override
		public Void doInBackground(Void... params) {

			// Only this step runs off the main thread; it stores its result in mList, which
			// onPostExecute reads afterwards.
			mList = mConnect.searchUsers(mSearchTerm);
			return null;
		}

		@Override
		public void onPostExecute(Void v) {
			try {
				mLoadingDialog.dismiss();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}

			SearchPeopleFragment activity = activityReference.get();
			if (activity == null)
				return;

			// An empty result leaves the previous list on screen instead of clearing it.
			if (mList.size() > 0) {
				activity.mHashtags.clear();
				activity.mHashtags.addAll(mList);
				activity.mHashtagAdapter.notifyDataSetChanged();
			}
		}
	}
}
