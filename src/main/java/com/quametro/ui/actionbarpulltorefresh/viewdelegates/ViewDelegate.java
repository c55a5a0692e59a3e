package com.quametro.ui.actionbarpulltorefresh.viewdelegates;

import android.view.View;

/**
 * {@link ViewDelegate ViewDelegate} used to check whether the content of a view
 * is in a state where the user can perform a pull-to-refresh gesture.
 * <p>
 * This differs from a {@link android.view.View.OnScrollChangeListener} as
 * {@link ViewDelegate ViewDelegate} provide information on whether a particular
 * View is <em>currently</em> able to be pulled, where as a
 * {@link android.view.View.OnScrollChangeListener} provides notification that a
 * scroll <em>has occurred</em>.
 * 
 */
public interface ViewDelegate {

	/**
	 * Allows you to check whether a particular view is able to be pulled (for
	 * refresh).
	 * 
	 * @param view - The view to check
	 * @param evX - The X-axis position of the active pointer relative to the View.
	 * @param evY - The Y-axis position of the active pointer relative to the View.
	 * @return true if view is in a state that can be pulled to refresh.
	 */
	public boolean isReadyForPull(View view, float evX, float evY);

}
