/*
 * Themes the SwitchCompat inside a preference row. onBindView finds the switch, tints its thumb
 * and track for dark or light mode, and sets its checked state from the preference. mSwitch exists
 * only after binding, so setThemeColor does nothing before then.
 */
package com.quametro.ui.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import androidx.core.graphics.drawable.DrawableCompat;

import com.quametro.R;
import com.quametro.manager.ColorManager;
import com.quametro.manager.YabbManager;

public class CustomSwitchPreference extends SwitchPreference {

	public Context mContext;
	public SwitchCompat mSwitch;
	
	public CustomSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public CustomSwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	public CustomSwitchPreference(Context context) {
		super(context);
		mContext = context;
	}
	
	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		mSwitch = (SwitchCompat)view.findViewById(R.id.customSwitch);
		boolean isDarkTheme = YabbManager.getInstance().isDarkMode(mContext);
		setThemeColor(isDarkTheme);
		mSwitch.setChecked(isChecked());
	}
	
	public void setThemeColor(boolean isDarkTheme) {
		if(mSwitch != null) {
			// The first state set matches an unchecked switch and the second a checked one; the
			// colour arrays below are indexed the same way.
			int[][] state = new int[][] { new int[] {-android.R.attr.state_checked }, new int[] { android.R.attr.state_checked } };
			// The unchecked colours are fixed. The checked colour is fixed in dark mode and comes
			// from ColorManager otherwise.
			int[] thumbColors = new int[] { -0x131314, isDarkTheme?-7884557:ColorManager.getInstance().getSelectedToolbarColor() };
			int[] trackColors = new int[] { -0x434344, isDarkTheme?0x4c87b0f3:ColorManager.getInstance().getToolBackColor() };
			DrawableCompat.setTintList(DrawableCompat.wrap(mSwitch.getThumbDrawable()), new ColorStateList(state, thumbColors));
			DrawableCompat.setTintList(DrawableCompat.wrap(mSwitch.getTrackDrawable()), new ColorStateList(state, trackColors));
		}
	}
}
