/*
 * Connects a Glide ListPreloader to a grid's scroll events. The constructor wraps the preloader,
 * built from the request manager, the model and size providers and maxPreload, in a
 * GridViewScrollListener. onScroll hands each scroll report to that listener, while scroll-state
 * changes stop here and never reach the preloader.
 */
package com.quametro.pick.utils;

import android.widget.AbsListView;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestManager;

/**
 * 照片墙滑动加载图片
 */
public final class GridViewPreloader<T> implements AbsListView.OnScrollListener {

  public final GridViewScrollListener gridViewScrollListener;

  public GridViewPreloader(RequestManager requestManager, ListPreloader.PreloadModelProvider<T> preloadModelProvider,
      ListPreloader.PreloadSizeProvider<T> preloadDimensionProvider, int maxPreload) {
    // maxPreload limits how many items ahead of the visible ones the ListPreloader requests images
    // for.
    gridViewScrollListener = new GridViewScrollListener(
        new ListPreloader<>(requestManager, preloadModelProvider, preloadDimensionProvider, maxPreload));
  }

  @Override public void onScrollStateChanged(AbsListView absListView, int scrollState) {
  }

  @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
      int totalItemCount) {
    gridViewScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
  }
}
