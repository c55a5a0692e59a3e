/*
 * Makes a GridView report the height of all its rows when measured.
 */
package com.quametro.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class CustomWrapHeightGridView extends GridView {

	public CustomWrapHeightGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// MeasureSpec keeps its mode in the top two bits, so the size is shifted down to 536870911
		// to fit. AT_MOST with that size lets the grid grow to the full height of its rows.
		int customHeightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, customHeightMeasureSpec);
	}
	
	
}
