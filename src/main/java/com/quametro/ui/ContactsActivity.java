/*
 * Lists the device address book, loaded by ContactManager on a background thread and filtered by a
 * case-insensitive name search. Tapping a contact opens ContactDetailActvity for it. mContactList
 * holds the full load, and performSearch pushes the matching subset into the adapter on each text
 * change and once more when the load finishes. The scroll listener tells the adapter when
 * scrolling starts or stops and cancels avatar loads while the list moves. A layout listener shows
 * the cancel button only while the soft keyboard appears to be up.
 */
package com.quametro.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Space;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.api.SyncableContact;
import com.quametro.manager.AvatarsManager;
import com.quametro.manager.YabbManager;
import com.quametro.platform.ContactManager;
import com.quametro.ui.adapters.InviteListAdapter;
import com.quametro.ui.widget.IndexableListView;

import java.util.ArrayList;
import java.util.Locale;

public class ContactsActivity extends CommonActionBarActivity {
	public IndexableListView mContactListView;
	public InviteListAdapter mInviteAdapter;
	/**
	 * Full list from ContactManager, null until the background load returns; it is written on the
	 * worker thread and then read on the UI thread.
	 */
	public ArrayList<SyncableContact> mContactList;
	public TextView titleView;
	
	public EditText editSearch;
	public Button btnCancel;
	
	/**
	 * While the list scrolls, adapter.scrolling is set and pending avatar loads are cancelled; on
	 * idle the flag is cleared and the adapter is refreshed.
	 */
	public AbsListView.OnScrollListener mInviteListViewScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE) {     	
            	mInviteAdapter.scrolling = false;
            	mInviteAdapter.notifyDataSetChanged();
            } else {
            	mInviteAdapter.scrolling = true;
    			AvatarsManager.getInstance(ContactsActivity.this).cancelAllLoadAvatarOperation();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };
	
    /**
     * Treats the keyboard as shown when the window's visible frame ends more than 128 dp above the
     * root view's bottom. For example, at density 2.0 the threshold is 256 px, so a 700 px gap
     * counts as shown and a 48 px gap does not.
     */
    public final boolean isKeyboardShown(View rootView) {
        final int SOFT_KEYBOARD_HEIGHT_DP_THRESHOLD = 128;

        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        DisplayMetrics metrics = rootView.getResources().getDisplayMetrics();
        
        // heightDiff = rootView height - status bar height (r.top) - visible frame height (r.bottom - r.top)
        int heightDiff = rootView.getBottom() - r.bottom;
        return heightDiff > SOFT_KEYBOARD_HEIGHT_DP_THRESHOLD * metrics.density;
    }
    
	@SuppressLint("SetTextI18n")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_contacts);
		
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.actionbar_custom);
			
			View view = actionBar.getCustomView();
	    	titleView = (TextView) view.findViewById(R.id.txtTitle);
	    	titleView.setText(getString(R.string.string_contacts).toUpperCase());
	    	
    		Space span = (Space) view.findViewById(R.id.span);
    		span.setVisibility(View.VISIBLE);
		}
		
		editSearch = (EditText) findViewById(R.id.editSearch);
		editSearch.setHint(R.string.string_search);
		
		editSearch.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
				
				return true;
			}
			
			return false;
		});
		
		editSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				performSearch(s.toString());
			}
		});
		
		// Runs on every layout pass. btnCancel is assigned further down in onCreate, which
		// finishes before the first layout, so the field is set by the time this runs.
		editSearch.getViewTreeObserver().addOnGlobalLayoutListener(
	        () -> {
			if (isKeyboardShown(editSearch.getRootView())) {
				btnCancel.setVisibility(View.VISIBLE);
			} else {
				btnCancel.setVisibility(View.GONE);
			}
		});
		
		// Keeps the soft keyboard hidden when the screen opens.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		btnCancel = (Button) findViewById(R.id.btnCancel);
		// Clearing the text triggers afterTextChanged, which resets the list to all contacts.
		btnCancel.setOnClickListener(v -> {
			editSearch.setText("");
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
		});
		
		mContactListView = (IndexableListView) findViewById(R.id.contact_list);
		
        mInviteAdapter = new InviteListAdapter(ContactsActivity.this);
        mInviteAdapter.setInviteMode(false);
        mContactListView.setAdapter(mInviteAdapter);

        mInviteAdapter.setHeadersVisible(false);
        
        mContactListView.setScrollingCacheEnabled(false);
        mContactListView.setOnScrollListener(mInviteListViewScrollListener);

        // Passes the contact's id and name plus the parallel phones and types lists, copied into
        // new lists for the intent extras.
        mContactListView.setOnItemClickListener((parent, view, position, id) -> {
			SyncableContact contact = mInviteAdapter.getItem(position);
			if (contact != null) {
				Intent intent = new Intent(ContactsActivity.this, ContactDetailActvity.class);
				intent.putExtra("contactId", contact.contactId);
				intent.putExtra("name", contact.name);
				
				intent.putStringArrayListExtra("phones", new ArrayList<>(contact.phones));
				intent.putIntegerArrayListExtra("types", new ArrayList<Integer>(contact.types));
				
				startActivity(intent);
			}
		});
        
        mContactListView.setDivider(null); 
        mContactListView.setDividerHeight(0);
		
		(new Thread(() -> {
			// Loads off the UI thread and then updates the views through runOnUiThread; a null
			// result leaves the list empty and the title without a count.
			mContactList = ContactManager.getContactBookInfo(ContactsActivity.this);
			
			runOnUiThread(() -> {
				try {
					if (mContactList != null) {
						// Shows the total count in the title, e.g. 42 loaded contacts give
						// "Contacts (42)" in the default locale's number format.
						titleView.setText(String.format(Locale.getDefault(), "%s (%d)", 
							getString(R.string.string_contacts), mContactList.size()));
						// Reapplies anything typed during the load, so the first list shown
						// already respects the search.
						performSearch(editSearch.getText().toString());
						mContactListView.setFastScrollEnabled(true, true);
						// The scroll index is rebuilt after performSearch has called setData, so
						// it matches the adapter's current rows.
						mContactListView.updateScrollIndex(mInviteAdapter);
					}
				} catch (RuntimeException e) {
					// A RuntimeException during this UI update is caught and printed.
					e.printStackTrace();
				}
			});
		})).start();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    inputManager.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
	}
	
	@Override
	public void onResume() {
		super.onResume();	
		
		// The keyboard is hidden again 200 ms after resume, in addition to the immediate hide in
		// onPause.
		Handler handler = new Handler();
		handler.postDelayed(() -> {
			InputMethodManager inputManager = (InputMethodManager) 
				getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
		}, 200);
		
		FirebaseAnalytics tracker = YabbManager.getTracker();
		if (tracker != null)
			tracker.setCurrentScreen(this, "Contacts (yabbout) Screen", null);
	}
	
	/**
	 * Case-insensitive substring match on contact names. An empty query shows every contact, and a
	 * contact with a null name is skipped through the caught exception. Before loading ends the
	 * adapter gets an empty list.
	 */
	public final void performSearch(String search)
	{
		ArrayList<SyncableContact> matchContacts = new ArrayList<>();
		
		if (mContactList != null) {
			if (!search.equals("")) {
				for (SyncableContact contact: mContactList) {
					try {
						if (contact.name.toLowerCase().contains(search.toLowerCase())) {
							matchContacts.add(contact);
						}
					} catch (NullPointerException ex) {
						ex.printStackTrace();
					}
				}
			} else
				matchContacts.addAll(mContactList);
		}
		
		mInviteAdapter.setData(matchContacts);
	}
}
