package com.quametro.ui.fragments;

import android.widget.AbsListView;

import e.c.a.f_2;
import e.c.a.l_2;

/**
 * 预加载器的包装类
 */
public final class TimelinePreloader<T> implements AbsListView.OnScrollListener {
  /**
   * Optional and may stay null. When set, it gets each onScroll call after the preloader listener
   * has seen it.
   */
  public AbsListView.OnScrollListener parentScrollListener;

  public final TimelineScrollListener listViewScrollListener;

  public TimelinePreloader(l_2 requestManager, f_2.a_2<T> preloadModelProvider,
      f_2.b_2<T> preloadDimensionProvider, int maxPreload) {
    f_2<T> preloader = new f_2<>(requestManager, preloadModelProvider, preloadDimensionProvider, maxPreload);
    this.listViewScrollListener = new TimelineScrollListener(preloader);
  }

  @Override
  public void onScrollStateChanged(AbsListView absListView, int scrollState) {
  }

  /**
   * Only onScroll is forwarded. Scroll-state changes reach neither the preloader listener nor the
   * parent listener.
   */
  @Override
  public void onScroll(AbsListView absListView, int i, int i2, int i3) {
    listViewScrollListener.onScroll(absListView, i, i2, i3);
    if (parentScrollListener != null) {
      parentScrollListener.onScroll(absListView, i, i2, i3);

    }
  }

  public void setParentScrollListener(AbsListView.OnScrollListener scrollListener) {
    this.parentScrollListener = scrollListener;
  }


}
