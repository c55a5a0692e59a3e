package com.quametro.ui.actionbarpulltorefresh.sdk;

import android.view.View;

/**
 * Wrapper class that forwards view calls to the Compat implementation.
 * 
 */
public class Compat {

	/**
	 * Always forwards to CompatV11; no SDK level is checked here.
	 */
	public static void setAlpha(View view, float alpha) {
		CompatV11.setAlpha(view, alpha);
	} // end setAlpha()

}
