/*
 * Shows a searchable, fast-scrolling contact list in multiple-choice mode, fed by a cursor loader
 * that the ContactListAdapter builds through LoaderManager. excludeFriendIds only reaches the
 * adapter if it is called before onCreateView, which copies the selection across. Ids given to
 * setInitiallyChecked are applied when the next load finishes. Each search text change restarts
 * loader 0, and so does onStart. After every click and after initial checking, the count and ids
 * of checked rows go to the single external listener.
 */
package com.quametro.ui.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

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
import com.quametro.ui.widget.IndexableListView;
import com.quametro.util.StringUtils;

import java.util.List;

public class SelectableIndexFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{

  /**
   * Receives the number of checked rows and their row ids after each change.
   */
  public static interface OnCheckedChangedListener
  {
    public void onCheckedStateChanged(int numSelected, long[] elementIds);
  }

  /**
   * Makes the adapter build selectable rows; the private constructor means only this fragment can
   * create one.
   */
  public static class ItemFactory implements ContactListItemFactory
  {
    private ItemFactory()
    {
    }

    @Override
    public ContactListItem newItem(Context context)
    {
      return new SelectableContactListItem(context);
    }
  }

  public IndexableListView list;

  /**
   * Maximum number of checked rows; zero or below, including the default -1, means no limit, since
   * the click listener tests only positive values.
   */
  public int selectedLimit = -1;

  public ContactListAdapter adapter;

  public AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener()
      {
        @Override
        public void onItemClick(final AdapterView<?> parent, View view, final int position, final long id)
        {
          // The list has already toggled the clicked row when this listener runs, so the count
          // includes this click.
          final int numSelected = getCheckedItemsCount();

          // Example: with a limit of 3, checking a fourth row gives 4 > 3, so the row is clicked
          // again and toggles back off before listeners hear of it.
          if ((selectedLimit > 0) && (numSelected > selectedLimit)) {
            // click the item again to undo the selection that went over the limit
            list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
          }

          notifyOnCheckedChangedListeners();
        }
      };

  public AbsListView.OnScrollListener contactListViewScrollListener = new AbsListView.OnScrollListener()
      {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
          // While the list moves, the adapter is flagged as scrolling and pending avatar loads are
          // cancelled; once idle, the flag clears and notifyDataSetChanged redraws the visible
          // rows.
          if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            adapter.scrolling = false;
            adapter.notifyDataSetChanged();
          }
          else {
            adapter.scrolling = true;
            AvatarsManager
                .getInstance(getActivity()).cancelAllLoadAvatarOperation();
          }
        }

      };

  /**
   * Ids still waiting to be checked; matched ids are removed, and the list becomes null once all
   * are found, which stops matching in onLoadFinished.
   */
  public List<Long> initiallyCheckedIds;

  public OnCheckedChangedListener externalCheckedChangedListener;

  /**
   * Extra filter clause built by excludeFriendIds and read only in onCreateView.
   */
  public String selection;

  public EditText mEditSearch;

  public Button mButtonClear;

  public TextWatcher mSearchTextChangedListener = new TextWatcher()
      {
        @Override
        public void afterTextChanged(Editable s)
        {
          // The clear button is shown only while the search box holds text.
          mButtonClear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
          // The adapter gets the new text first; restartLoader then makes LoaderManager call
          // onCreateLoader, which asks the adapter for a fresh loader.
          adapter.setSearchText(s);
          LoaderManager.getInstance(SelectableIndexFragment.this).restartLoader(0, null, SelectableIndexFragment.this);
        }
      };

  /**
   * Walks the rows by position and checks each row whose id is pending. The adapter must already
   * hold this cursor, because ids are read from the list. Example: pending ids [5, 9] and rows
   * with ids 9, 3, 5 check positions 0 and 2, and the loop stops as soon as the list is empty.
   */
  public final void checkItemsInInitiallyCheckedList(Cursor cursor)
  {
    for (int i = 0; i < cursor.getCount(); i++) {
      long idAtPos = list.getItemIdAtPosition(i);

      // The long is boxed to Long, so this calls remove(Object), which reports whether the id was
      // pending.
      if (initiallyCheckedIds.remove(idAtPos)) {
        list.setItemChecked(i, true);

        if (initiallyCheckedIds.size() == 0) {
          initiallyCheckedIds = null;
          break;
        }
      }
    }

    // Listeners are notified even when no pending id matched.
    notifyOnCheckedChangedListeners();
  }

  public void excludeFriendIds(long[] friendIds)
  {
    // Replaces any earlier clause rather than adding to it.
    selection = "_id NOT IN (" + StringUtils.join(",", friendIds) + ")";
  }

  public List<String> getCheckedFriendsPhones()
  {
    ContentResolver cr = getActivity().getContentResolver();
    return ChatProviderManager.getFriendsPhones(cr, list.getCheckedItemIds());
  }

  /**
   * Counts only true entries, because getCheckedItemPositions can keep a false entry for a
   * position that was unchecked.
   */
  public final int getCheckedItemsCount()
  {
    int selectedItemsCount = 0;
    SparseBooleanArray checkedPositions = list.getCheckedItemPositions();

    for (int i = 0; i < checkedPositions.size(); ++i) {
      if (checkedPositions.valueAt(i)) {
        ++selectedItemsCount;
      }
    }

    return selectedItemsCount;
  }

  public final void notifyOnCheckedChangedListeners()
  {
    // With no listener, neither the count nor the ids are computed.
    if (externalCheckedChangedListener != null) {
      final int numSelected = getCheckedItemsCount();
      final long[] selectedIds = list.getCheckedItemIds();
      externalCheckedChangedListener.onCheckedStateChanged(numSelected, selectedIds);
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle bundle)
  {
    return adapter.createLoader(id, bundle);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_search_index_select, container, false);

    mEditSearch = (EditText) view.findViewById(R.id.editSearch);
    mButtonClear = (Button) view.findViewById(R.id.btnCancel);
    mEditSearch.addTextChangedListener(mSearchTextChangedListener);
    mButtonClear.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        mEditSearch.setText("");
      }
    });
        
    list = (IndexableListView) view.findViewById(R.id.listView);
    list.setItemsCanFocus(false);
    // Multiple choice mode is what makes getCheckedItemPositions and getCheckedItemIds track the
    // rows.
    list.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

    list.setOnScrollListener(contactListViewScrollListener);
    list.setOnItemClickListener(listItemClickListener);
    list.setFastScrollEnabled(true, true);

    adapter = new ContactListAdapter(getActivity(), new ItemFactory());
    // Rows are limited to those with a userid; the selection from excludeFriendIds is passed to
    // the adapter separately.
    adapter.setBaseWhereClause("userid IS NOT NULL");
    adapter.setSelection(selection);
    list.setDivider(null);
    list.setDividerHeight(0);
    list.setAdapter(adapter);
    
    if(YabbManager.getInstance().isDarkMode(getActivity())){
    	list.setBackgroundColor(getResources().getColor(R.color.dark_bg));
    }
    else{
    	list.setBackgroundColor(getResources().getColor(R.color.white));   	
    }
    
    return view;
  }

  @Override
  public void onLoaderReset(Loader<Cursor> cursorLoader)
  {
    // Drops the adapter's cursor when the loader is reset.
    adapter.swapCursor(null);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // A restart, not an init, so every start runs a fresh query, and any pending initial checks
    // are applied again.
    LoaderManager.getInstance(this).restartLoader(0, null, this);
  }

  public void setInitiallyChecked(long[] ids)
  {
    // Replaces any pending list; an empty array leaves an empty, non-null list, so the next load
    // still walks every row and notifies listeners.
    initiallyCheckedIds = com.google.common.collect.Lists.newArrayListWithCapacity(ids.length);

    for (long id : ids) {
      initiallyCheckedIds.add(id);
    }
  }

  public void setListEnabled(boolean enabled)
  {
    list.setEnabled(enabled);
  }

  public void setOnCheckedChangedListener(OnCheckedChangedListener listener)
  {
    externalCheckedChangedListener = listener;
  }

  public void setSelectLimit(int limit)
  {
    selectedLimit = limit;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor)
  {
    adapter.swapCursor(cursor);

    // Runs after swapCursor so the list can report row ids by position.
    if (initiallyCheckedIds != null) checkItemsInInitiallyCheckedList(cursor);

    list.updateScrollIndex(adapter);
  }
}
