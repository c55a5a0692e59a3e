/*
 * Wraps a Glide ListPreloader so that a ListView's scroll events drive image preloading and also
 * reach one optional extra listener. Each onScroll goes first to the TimelineScrollListener built
 * around the preloader, then to parentScrollListener if one is set. Scroll state changes are
 * dropped and reach neither listener.
 */
package com.quametro.ui.fragments;

import android.widget.AbsListView;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestManager;

/**
 * 预加载器的包装类
 */
public final class TimelinePreloader<T> implements AbsListView.OnScrollListener {
  public AbsListView.OnScrollListener parentScrollListener;

  public final TimelineScrollListener listViewScrollListener;

  public TimelinePreloader(RequestManager requestManager, ListPreloader.PreloadModelProvider<T> preloadModelProvider,
      ListPreloader.PreloadSizeProvider<T> preloadDimensionProvider, int maxPreload) {
    // maxPreload sets how many items ahead of the visible range Glide starts loading images.
    ListPreloader<T> preloader = new ListPreloader<>(requestManager, preloadModelProvider, preloadDimensionProvider, maxPreload);
    this.listViewScrollListener = new TimelineScrollListener(preloader);
  }

  @Override
  public void onScrollStateChanged(AbsListView absListView, int scrollState) {
  }

  @Override
  public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    listViewScrollListener.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
    // The parent listener can be set after construction, so it is checked on every call.
    if (parentScrollListener != null) {
      parentScrollListener.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);

    }
  }

  public void setParentScrollListener(AbsListView.OnScrollListener scrollListener) {
    this.parentScrollListener = scrollListener;
  }


}
