/*
 * Builds one tab view. It inflates its layout and shows the normal or selected icon from its
 * CustomTabItem, with an underline when selected. A BadgeView is attached to the badge container
 * to show counts. mTabItem must be assigned before initUI runs, because initUI reads its icon id.
 */
package com.quametro.ui.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jauker.widget.BadgeView;
import com.quametro.R;

import java.util.Locale;

public class CustomTabLayoutItem extends LinearLayout {
	
	public Context mContext;
	public ImageView mImageViewIcon;
	public View mViewSelectedLine;
	public CustomTabItem mTabItem;
	public BadgeView mBadgeView;
	public View mViewSeparator;
	
	public CustomTabLayoutItem(Context context, CustomTabItem item) {
		super(context);
		mContext = context;
		mTabItem = item;
		initUI(context);
	}
	
	public final void initUI(Context context)
	{
		View view = LayoutInflater.from(context).inflate(R.layout.layout_tablayout_item, null);
		addView(view);
		initUI(view);
	}
	
	public final void initUI(View view)
	{
		mImageViewIcon = (ImageView) view.findViewById(R.id.imageview_icon);
		mViewSelectedLine = (View) view.findViewById(R.id.view_selectedline);
		mImageViewIcon.setImageResource(mTabItem.normalImageResource);
		mViewSeparator = (View) view.findViewById(R.id.view_separator);
		
		mBadgeView = new BadgeView(mContext);
		mBadgeView.setTargetView(view.findViewById(R.id.relativelayout_badgecontainer));
		mBadgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
	}
	
	public void selected(boolean isSelected) {
		
		if(isSelected) {
			
			mViewSelectedLine.setVisibility(View.VISIBLE);
			mImageViewIcon.setImageResource(mTabItem.selectedImageResource);

		} else {
			// INVISIBLE rather than GONE keeps the underline's space, so the layout does not shift
			// when the selection moves.
			mViewSelectedLine.setVisibility(View.INVISIBLE);
			mImageViewIcon.setImageResource(mTabItem.normalImageResource);
		}
	}
	
	
	public void setBadgeCount(int count)
	{
		mBadgeView.setText(String.format(Locale.getDefault(), "%d", count));
		// setPadding takes raw pixels, so this padding does not scale with screen density.
		mBadgeView.setPadding(15, 0, 15, 0);
	}
	
	public void setSeparatorVisible(boolean isVisible)
	{
		if(isVisible) {
			mViewSeparator.setVisibility(View.VISIBLE);
		} else {
			// GONE also removes the separator's space from the layout.
			mViewSeparator.setVisibility(View.GONE);
		}
	}
}
