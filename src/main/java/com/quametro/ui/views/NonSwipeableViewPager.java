/*
 * A ViewPager that can turn off or limit swiping on particular pages, chosen by their index. On
 * nonSwipeablePage all touch handling is refused. On rightSwipeablePage or leftSwipeablePage only
 * finger movement to the right (x increasing) reaches the ViewPager. With the default values, page
 * 0 is nonSwipeablePage, and leftSwipeablePage (-1) matches no page.
 */
package com.quametro.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 不可滑动的 ViewPager
 */
public class NonSwipeableViewPager extends ViewPager {
	public NonSwipeableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public float lastX = 0;
	public boolean lockScroll = false;
	public int rightSwipeablePage;
	public int leftSwipeablePage = -1;
	public int nonSwipeablePage;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// This check comes before the other page checks, so when an index is both nonSwipeablePage
		// and a swipeable page, the block wins.
		if (getCurrentItem() == nonSwipeablePage) {
			return false;
		}
		try {		
			if (getCurrentItem() == rightSwipeablePage
					|| getCurrentItem() == leftSwipeablePage) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastX = event.getX();
					lockScroll = false;
					return super.onInterceptTouchEvent(event);
				case MotionEvent.ACTION_MOVE:
					// lockScroll becomes true when the finger stayed still or moved left since the
					// last event. This case then falls through to default, which returns false
					// while it is locked.
					lockScroll = !(lastX < event.getX());
					lastX = event.getX();
				default:
					lastX = event.getX();
					return !lockScroll && super.onInterceptTouchEvent(event);
				}
			}
			return super.onInterceptTouchEvent(event);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

		return false;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getCurrentItem() == nonSwipeablePage) {
			return false;
		}
		if (getCurrentItem() == rightSwipeablePage
				|| getCurrentItem() == leftSwipeablePage) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lockScroll = false;
				return super.onTouchEvent(event);
			case MotionEvent.ACTION_MOVE:
				// Same direction test as in onInterceptTouchEvent, so interception and handling
				// agree on which movement is blocked.
				lockScroll = !(lastX < event.getX());
				lastX = event.getX();
			default:
				lastX = event.getX();
				try {
					return !lockScroll && super.onTouchEvent(event);

				} catch (RuntimeException e) {
					return false;
				}

			}
		}
		try {
			// Any RuntimeException thrown by the ViewPager is swallowed, and the event is then
			// reported as not handled.
			return super.onTouchEvent(event);
		} catch (RuntimeException e) {

		}

		return false;
	}
}
