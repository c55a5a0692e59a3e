package com.quametro.pick.utils;

import android.widget.AbsListView;

import e.c.a.f_2;
import e.c.a.l_2;

/**
 * 照片墙滑动加载图片
 */
public final class GridViewPreloader<T> implements AbsListView.OnScrollListener {

  public final GridViewScrollListener gridViewScrollListener;

  public GridViewPreloader(l_2 requestManager, f_2.a_2<T> preloadModelProvider,
      f_2.b_2<T> preloadDimensionProvider, int maxPreload) {
    gridViewScrollListener = new GridViewScrollListener(
        new f_2<>(requestManager, preloadModelProvider, preloadDimensionProvider, maxPreload));
  }

  /**
   * State changes stop here, so the wrapped listener only ever hears about position changes.
   */
  @Override public void onScrollStateChanged(AbsListView absListView, int scrollState) {
  }

  @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
      int totalItemCount) {
    // GridViewScrollListener forwards this call only when first, visible or total count differs
    // from the previous call.
    gridViewScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
  }
}
