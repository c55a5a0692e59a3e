/*
 * Adapts AbsListView scroll callbacks for a wrapped listener, here the Glide preloader. onScroll
 * is forwarded only when the first visible position, visible count or item count changed since the
 * last forwarded call. Scroll states are renumbered to RecyclerView values before they are passed
 * on.
 */
package com.quametro.ui.fragments;

import android.widget.AbsListView;

/**
 * TimelinePreloader 的滚动监听器
 */
public class TimelineScrollListener implements AbsListView.OnScrollListener {
  public final AbsListView.OnScrollListener scrollListener;
  /**
   * The -1 start values make the first onScroll forward unless the list reports -1 for all three
   * values.
   */
  public int lastFirstVisible = -1;
  public int lastVisibleCount = -1;
  public int lastItemCount = -1;

  public TimelineScrollListener(AbsListView.OnScrollListener scrollListener) {
    this.scrollListener = scrollListener;
  }

  @Override
  public void onScroll(AbsListView view, int firstVisible, int visibleCount, int itemCount) {
    if (firstVisible != lastFirstVisible || visibleCount != lastVisibleCount
        || itemCount != lastItemCount) {
      // The wrapped listener always gets null in place of the view.
      AbsListView nullViewDueToIncompleteLibraryApi = null;
      scrollListener.onScroll(nullViewDueToIncompleteLibraryApi, firstVisible, visibleCount,
          itemCount);
      // The values are saved only after forwarding, so a repeated identical call is skipped.
      lastFirstVisible = firstVisible;
      lastVisibleCount = visibleCount;
      lastItemCount = itemCount;
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    AbsListView nullViewDueToIncompleteLibraryApi = null;
    scrollListener.onScrollStateChanged(nullViewDueToIncompleteLibraryApi,
        convertToRecyclerViewScrollState(scrollState));
  }

  // 转换为 RecyclerView 的滚动状态：0 空闲，1 拖动，2 惯性滑动
  private int convertToRecyclerViewScrollState(int scrollState) {
    switch (scrollState) {
      case SCROLL_STATE_IDLE:
        return 0;
      case SCROLL_STATE_TOUCH_SCROLL:
        return 1;
      case SCROLL_STATE_FLING:
        return 2;
      default:
        // Any state outside the three list states maps to Integer.MIN_VALUE.
        return Integer.MIN_VALUE;
    }
  }
}
