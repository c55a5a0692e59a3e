/*
 * Loads contacts through a LoaderManager loader whose cursor the ContactListAdapter creates.
 * onStart and setSearchText restart loader 0, and onLoadFinished swaps in the new cursor and then
 * checks any rows still pending in initiallyCheckedIds. Each click recounts the checked rows,
 * undoes the click when the count exceeds the limit, and reports the count and the checked IDs to
 * the OnCheckedChangedListener. While the list scrolls, the adapter is flagged as scrolling and
 * pending avatar loads are cancelled. When scrolling stops, the flag is cleared and the list is
 * redrawn.
 */
package com.quametro.ui.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.quametro.R;
import com.quametro.manager.AvatarsManager;
import com.quametro.manager.YabbManager;
import com.quametro.providers.ChatProviderManager;
import com.quametro.ui.adapters.ContactListAdapter;
import com.quametro.ui.list.ContactListItem;
import com.quametro.ui.list.ContactListItemFactory;
import com.quametro.ui.list.SelectableContactListItem;

import java.util.List;

/**
 * This fragment is used to display the list of friends associated with your account. The list is
 * selectable. You can set the limit for the selection, if the limit is exceeded by the user,
 * the last selected item becomes unselected.
 * Only contacts matching <code>userid IS NOT NULL</code> are listed.
 */
public class SelectableContactsFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	public ListView list;
	public ContactListAdapter adapter;
	/**
	 * Set by the host before loading. Each matched ID is removed from this list, so the list the
	 * caller handed in is changed and must be mutable; the field becomes null once every ID has
	 * been found.
	 */
	public List<Long> initiallyCheckedIds;
	/**
	 * A value of zero or less, such as the default -1, means there is no limit.
	 */
	public int selectedLimit = -1;
	public OnCheckedChangedListener externalCheckedChangedListener;
	/**
	 * Handed to the adapter only in onActivityCreated, so it must be set before that runs.
	 */
	public String selection;

	public AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			int count = getCheckedItemsCount();
			// In multiple-choice mode, clicking the same row again unchecks it. With a limit of 3
			// and a fourth row checked, the count is 4, so the row is unchecked; the nested click
			// then sees 3 and only notifies.
			if (selectedLimit > 0 && count > selectedLimit) {
				list.performItemClick(list.getChildAt(position), position, list
						.getItemIdAtPosition(position));
			}
			// Listeners are told after every click, including a click that was undone.
			notifyOnCheckedChangedListeners();
		}
	};
	public AbsListView.OnScrollListener contactListViewScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				adapter.scrolling = false;
				// Redraws so the rows shown while scrolling can now load their avatars.
				adapter.notifyDataSetChanged();
			} else {
				adapter.scrolling = true;
				AvatarsManager.getInstance(getActivity())
						.cancelAllLoadAvatarOperation();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};

	/**
	 * Walks the cursor rows by position and checks each row whose ID appears in
	 * initiallyCheckedIds.
	 */
	public final void checkItemsInInitiallyCheckedList(Cursor c) {
		for (int i = 0; i < c.getCount(); ++i) {
			long id = list.getItemIdAtPosition(i);
			// Long.valueOf makes this call remove by value rather than by index.
			if (initiallyCheckedIds.remove(Long.valueOf(id))) {
				list.setItemChecked(i, true);
				if (initiallyCheckedIds.size() == 0) {
					initiallyCheckedIds = null;
					break;
				}
			}
		}
		notifyOnCheckedChangedListeners();
	}

	/**
	 * Returns the list of checked friends phones as a list of strings. 
	 * 
	 * @return List of strings.
	 */
	public List<String> getCheckedFriendsPhones() {
		
		long[] ids = list.getCheckedItemIds();
		return ChatProviderManager.getFriendsPhones(getActivity().getContentResolver(), ids);
	}
	
	public final int getCheckedItemsCount() {
		int count = 0;
		SparseBooleanArray checked = list.getCheckedItemPositions();
		// The array can also hold positions mapped to false once a row is unchecked, so only true
		// values are counted.
		for (int i = 0; i < checked.size(); i++) {
			if (checked.valueAt(i)) {
				count++;
			}
		}
		return count;
	}

	public final void notifyOnCheckedChangedListeners() {
		if (externalCheckedChangedListener != null) {
			int count = getCheckedItemsCount();
			long[] checked = list.getCheckedItemIds();
			externalCheckedChangedListener.onCheckedStateChanged(count,
					checked);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new ContactListAdapter(getActivity(),
				new SelectableContactsFragment.ItemFactory());
		// Every query this adapter makes is limited to contacts that have a user ID.
		adapter.setBaseWhereClause("userid IS NOT NULL");
		adapter.setSelection(selection);
		setListShown(false);
		setListAdapter(adapter);

		setEmptyText(getString(R.string.string_no_contacts));
		list = getListView();
		list.setItemsCanFocus(false);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setOnScrollListener(contactListViewScrollListener);
		list.setOnItemClickListener(listItemClickListener);
		list.setDivider(null);
		list.setDividerHeight(0);
		if (YabbManager.getInstance().isDarkMode(getActivity()))
			list.setBackgroundColor(getResources().getColor(R.color.dark_bg));
		else
			list.setBackgroundColor(getResources().getColor(R.color.white));
		setListAdapter(adapter);
		setListShown(true);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return adapter.createLoader(id, args);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
		// Initial checks are applied on each load while IDs remain pending; once every ID has been
		// found the field is null, and later loads leave the checks to the ListView.
		if (initiallyCheckedIds != null) {
			checkItemsInInitiallyCheckedList(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	/**
	 * Set the limit for selection.
	 * 
	 * @param limit maximum selected friends number.
	 */
	public void setSelectLimit(int limit) {
		this.selectedLimit = limit;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Restarting rather than initialising the loader reloads the contacts each time the
		// fragment starts.
		LoaderManager.getInstance(this).restartLoader(0, null, this);

	}

	/**
	 * Set the listener to be notified about checked items.
	 * 
	 * @param listener OnCheckedChangedListener object to be notified.
	 */
	public void setOnCheckedChangedListener(OnCheckedChangedListener listener) {
		this.externalCheckedChangedListener = listener;
	}

	public void setSearchText(String text) {
		adapter.setSearchText(text);
        // Uses the same loader ID as onStart, so the running query is replaced by one with the new
        // search text.
        LoaderManager.getInstance(this).restartLoader(0x0, null, this);
	}

	public static class ItemFactory implements ContactListItemFactory {

		private ItemFactory() {
		}

		public ContactListItem newItem(Context context) {
			return new SelectableContactListItem(context);
		}
	}

	public interface OnCheckedChangedListener {

		void onCheckedStateChanged(int count, long[] selected);
	}

}
