package com.quametro.ui.actionbarpulltorefresh.sdk;

import android.annotation.TargetApi;
import android.view.View;

/**
 * Compat class for SDK level 11 or higher.
 * 
 */
@TargetApi(11)
public class CompatV11 {

	/**
	 * View.setAlpha needs API 11, which the TargetApi annotation marks.
	 */
	public static void setAlpha(View view, float alpha) {
		view.setAlpha(alpha);
	}

}
