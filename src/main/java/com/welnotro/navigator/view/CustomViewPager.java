package com.welnotro.navigator.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose paging can be switched off (the flight bank does so while a page is edited).
 * Paging is on by default; while it is off, the pager takes no touches, so swipes do not page.
 */
public class CustomViewPager extends ViewPager {

	private boolean pagingEnabled = true;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		this.pagingEnabled = enabled;
	}

	public boolean isPagingEnabled() {
		return pagingEnabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the touch unhandled, so no drag can page.
		return pagingEnabled && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Without interception, the page's children keep their touches while paging is off.
		// setCurrentItem still changes pages.
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}

}
