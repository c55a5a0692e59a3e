/*
 * Lists hashtags whose titles contain a search key and opens PostListWithHashtagActivity for a
 * tapped tag. loadHashtags shows progress, runs a HashtagLoader, adds the loaded tags to the
 * SharedDataManager store and then calls filterHashtags. filterHashtags rebuilds mHashtags from
 * the whole store, not only from the batch just loaded. onCreateView starts the first load with an
 * empty key.
 */
package com.quametro.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quametro.R;
import com.quametro.api.domain.Hashtag;
import com.quametro.loaders.HashtagLoader;
import com.quametro.manager.SharedDataManager;
import com.quametro.ui.PostListWithHashtagActivity;

import java.util.ArrayList;

public class SearchTagFragment extends CommonFragment {

	public HashtagAdapter mHashtagAdapter;
	public View mRootView;
	public ListView mListViewSuggestion;
	/**
	 * The adapter's backing list; filterHashtags clears and refills it in place so the adapter
	 * keeps seeing the same object.
	 */
	public ArrayList<Hashtag> mHashtags = new ArrayList<>();
	// a suggestion list item has been selected
	public AdapterView.OnItemClickListener mSuggestionListViewItemClickListener = (arg0,
			arg1, position, arg3) -> {

        Hashtag item = mHashtags.get(position);

        Intent intent = new Intent(getActivity(),
                PostListWithHashtagActivity.class);
        // Only the tag title is passed on, as the "hashtag" extra.
        intent.putExtra("hashtag", item.tag_title);
        startActivity(intent);
    };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mRootView = inflater.inflate(R.layout.fragment_searchtag, container,
				false);
		mListViewSuggestion = (ListView) mRootView
				.findViewById(R.id.listview_suggestion);
		mHashtagAdapter = new HashtagAdapter(getActivity(),
				R.layout.list_item_hashtag, mHashtags);
		mListViewSuggestion.setAdapter(mHashtagAdapter);
		mListViewSuggestion
				.setOnItemClickListener(mSuggestionListViewItemClickListener);
		mListViewSuggestion.setDivider(null);
		mListViewSuggestion.setDividerHeight(0);
		setHasOptionsMenu(true);
		// An empty key matches every tag in filterHashtags, since every string contains "".
		loadHashtags("");
		return mRootView;
	}

	/**
	 * The match is a case-sensitive substring test: the key "art" keeps "art" and "smartphone" but
	 * not "Art". It filters whatever tags the store already holds, so it can narrow the results
	 * without a new load.
	 */
	public void filterHashtags(String key) {

		mHashtags.clear();

		ArrayList<Hashtag> shared = SharedDataManager.getInstance()
				.getHashtags();
		for (int i = 0; i < shared.size(); i++) {
			Hashtag h = shared.get(i);
			if (h.tag_title.contains(key))
				mHashtags.add(h);
		}

		// The adapter is null until onCreateView runs, so filtering before then only fills the
		// list.
		if (mHashtagAdapter != null)
			mHashtagAdapter.notifyDataSetChanged();
	}

	public void loadHashtags(final String key) {

		showProgress();
		HashtagLoader loader = new HashtagLoader(getActivity(), key, 1);
		// Runs when loading completes. It filters with the key captured when loadHashtags was
		// called, even if a newer search has started since.
		loader.setListenerLoadFinished(allTags -> {
            dismissProgress();
            SharedDataManager.getInstance().addHashtags(allTags);
            filterHashtags(key);
        });
		loader.execute();
	}

	public class HashtagAdapter extends ArrayAdapter<Hashtag> {

		public class ViewHolder {
			public TextView textViewHashtag;
			public TextView textViewPosts;

			/**
			 * Looks up the row's text views once; recycled rows get them back through the view
			 * tag.
			 */
			public ViewHolder(View view) {
				textViewHashtag = (TextView) view
						.findViewById(R.id.textview_tagname);
				textViewPosts = (TextView) view
						.findViewById(R.id.textview_posts);
			}
		}

		public HashtagAdapter(Context context, int resource,
				ArrayList<Hashtag> list) {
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
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				// view already exists, get the holder instance from the view
				holder = (ViewHolder) convertView.getTag();
			}
			// Get the data item for this position

			Hashtag item = getItem(position);
			if (item != null) {

				holder.textViewHashtag.setText(item.tag_title);

				if (item.tag_count == 1)
					holder.textViewPosts.setText(item.tag_count + " " + getString(R.string.string_small_post));
				else
					holder.textViewPosts.setText(item.tag_count + " "
							+ getString(R.string.string_posts));
			}
			// Return the completed view to render on screen
			return convertView;
		}
	}
}
