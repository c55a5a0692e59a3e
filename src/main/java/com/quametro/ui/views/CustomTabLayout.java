/*
 * Lays out a row of icon tabs and tracks which one is selected. setTabItems turns each
 * CustomTabItem into a CustomTabLayoutItem, tags it with its index as a string, and adds it to the
 * container that init found. A click parses that tag back, updates every tab's look through
 * setSelectedTabIndex, and then notifies the listener. mTabLayoutItems and the container's views
 * are added in the same order, so a list index and a tab position agree.
 */
package com.quametro.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.quametro.R;

import java.util.ArrayList;
import java.util.Locale;

public class CustomTabLayout extends LinearLayout {
	
	public interface CustomTabLayoutListener {
		public void onSelected(int selectedIndex);   
	}
	
	public ArrayList<CustomTabLayoutItem> mTabLayoutItems = new ArrayList<>();
	public Context mContext;
	public int mSelectedIndex;
	public LinearLayout mLinearLayoutContainer;
	
	public CustomTabLayoutListener listener;
	
	public CustomTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public int getSelectedTabIndex() {
		return mSelectedIndex; 
	}
	
	public CustomTabLayoutItem getTabLayoutItem(int index) {
		// An index past the end returns null, but a negative index reaches ArrayList.get and
		// throws.
		if(mTabLayoutItems != null && index < mTabLayoutItems.size()) {
			return mTabLayoutItems.get(index);
		}
		return null;
	}
	
	public final void init(Context context) {
		mContext = context;
		View view = LayoutInflater.from(context).inflate(R.layout.layout_customtab, null);
		addView(view);
		initUI(view);
	}
	
	public final void initUI(View view) {
		mLinearLayoutContainer = (LinearLayout) view.findViewById(R.id.linearlayout_container);
	}
	
	public void setBadgeCount(int index, int count) {
		// Only an empty list is guarded; an out-of-range index still throws.
		if(mTabLayoutItems != null && mTabLayoutItems.size() != 0) {

			CustomTabLayoutItem tabItem = mTabLayoutItems.get(index);
			tabItem.setBadgeCount(count);
		}
	} 
	
	public void setSelectedTabIndex(int selectedIndex) { 
		mSelectedIndex = selectedIndex;
		// An index outside the list is still stored, and every tab then shows as unselected.
		for (int i = 0; i < mTabLayoutItems.size(); i++) {
			CustomTabLayoutItem tabItem = mTabLayoutItems.get(i);
			if(i == selectedIndex) {
				tabItem.selected(true);
			} else {
				tabItem.selected(false);
			}
		}
	} 

	public void setTabItems(ArrayList<CustomTabItem> tabItems) {
		for (int i = 0; i < tabItems.size(); i++) {
			CustomTabItem item = tabItems.get(i);
			CustomTabLayoutItem labelItem = new CustomTabLayoutItem(mContext, item);
			// Width 0 with weight 1 gives each tab an equal share of the row.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
			labelItem.setLayoutParams(params);
			labelItem.setTag(String.format(Locale.getDefault(), "%d", i));
			labelItem.setOnClickListener(mTabItemClickListener);
			
			mTabLayoutItems.add(labelItem);
			mLinearLayoutContainer.addView(labelItem);
			
			if(i == tabItems.size() - 1) {
				labelItem.setSeparatorVisible(false);
			}
		}
		
		// The first tab starts selected, and the listener is not called for this initial
		// selection.
		setSelectedTabIndex(0);
	}
	
	public View.OnClickListener mTabItemClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String data = v.getTag().toString();
			int selectedIndex = Integer.parseInt(data);
			
			setSelectedTabIndex(selectedIndex);
			if(listener != null) {
				listener.onSelected(mSelectedIndex);
			}
		}
	};
	
}
