package com.quametro.ui.actionbarpulltorefresh.listeners;

import android.view.View;

/**
 * Receives header state changes; the state is a plain int.
 */
public interface HeaderViewListener {

	/**
	 * Called to notify the listener that the state of the View is now state
	 * 
	 * @param view
	 * @param state
	 *            state change to
	 */
	public abstract void onStateChanged(View view, int state);

}
