package com.quametro.ui.actionbarpulltorefresh.listeners;

import android.view.View;

/**
 * Listener class used to notify the user that a refresh has been started.
 * 
 */
public interface OnRefreshListener {

	/**
	 * Called when the user has requested a refresh by using the pull gesture.
	 * 
	 * @param view -
	 *            The view which has been pulled
	 */
	public abstract void onRefreshStarted(View view);

}
