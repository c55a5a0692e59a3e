/*
 * Passes scroll events on to a wrapped listener with a null view, dropping onScroll reports that
 * repeat the position and counts last passed on. The three last fields hold the values of the
 * previous forwarded call.
 */
package com.quametro.pick.utils;

import android.widget.AbsListView;

public class GridViewScrollListener implements AbsListView.OnScrollListener {
  public final AbsListView.OnScrollListener scrollListener;
  /**
   * Starting at -1 makes the first onScroll always forward, since the list reports positions and
   * counts of zero or more.
   */
  public int lastFirstVisible = -1;
  public int lastVisibleCount = -1;
  public int lastItemCount = -1;

  public GridViewScrollListener(AbsListView.OnScrollListener scrollListener) {
    this.scrollListener = scrollListener;
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    // The three known states are passed on as their own values 0, 1 and 2.
    switch (scrollState) {
      case SCROLL_STATE_IDLE:
        scrollState = 0;
        break;
      case SCROLL_STATE_TOUCH_SCROLL:
        scrollState = 1;
        break;
      case SCROLL_STATE_FLING:
        scrollState = 2;
        break;
      default:
        // unknown states are passed on as Integer.MIN_VALUE
        scrollState = Integer.MIN_VALUE;
    }
    // The view given to the wrapped listener is always null, so it must not depend on it.
    scrollListener.onScrollStateChanged(null, scrollState);
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // Example: after (5, 12, 100) is forwarded, a second (5, 12, 100) is skipped, while (6, 12,
    // 100) is forwarded and stored.
    if (firstVisibleItem != lastFirstVisible || visibleItemCount != lastVisibleCount
        || totalItemCount != lastItemCount) {
      scrollListener.onScroll(null, firstVisibleItem, visibleItemCount, totalItemCount);
      // The values are stored only after forwarding, so the next comparison is against the last
      // call that was passed on.
      lastFirstVisible = firstVisibleItem;
      lastVisibleCount = visibleItemCount;
      lastItemCount = totalItemCount;
    }
  }
}
