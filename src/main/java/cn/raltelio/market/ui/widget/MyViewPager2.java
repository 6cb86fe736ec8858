/*
 * A ViewPager that, with setCannotY on, takes over any drag beyond 10 pixels and stops every
 * MyViewPager from intercepting while its gesture lasts. It also publishes horizontalGesture, set
 * once GestureDetector reports a scroll that moves more in x than in y. Both static flags are
 * raised in onInterceptTouchEvent and cleared on up or cancel in either touch method.
 */
package cn.raltelio.market.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class MyViewPager2 extends ViewPager {
	private boolean cannotY;
	public float downX = 0, downY = 0;
	public static boolean horizontalGesture = false;
	/**
	 * Fed only from onInterceptTouchEvent, so once the pager intercepts, later moves no longer
	 * reach the detector.
	 */
	private GestureDetector gestureDetector =
			new GestureDetector(new ScrollGestureListener());

	public MyViewPager2(Context context) {
		super(context);
	}

	public MyViewPager2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (gestureDetector.onTouchEvent(ev)) {
			horizontalGesture = true;
		}

		float x = ev.getX();
		float y = ev.getY();
		int action = ev.getAction();

		if (cannotY) {
			if (action == MotionEvent.ACTION_DOWN) {
				downX = x;
				downY = y;
				// Raising MyViewPager's flag on down makes every MyViewPager decline to intercept,
				// leaving the gesture to this pager.
				MyViewPager.isHsvTouching = true;
			} else {
				// Both flags are cleared on up or cancel here too: when a child takes a tap,
				// onTouchEvent never runs.
				if (ev.getAction() == MotionEvent.ACTION_UP
						|| ev.getAction() == MotionEvent.ACTION_CANCEL) {
					MyViewPager.isHsvTouching = false;
					horizontalGesture = false;
				}
				if (Math.abs(downX - x) > 10 || Math.abs(downY - y) > 10) {
					super.onInterceptTouchEvent(ev);
					return true;
				}
			}
		}

		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP
				|| ev.getAction() == MotionEvent.ACTION_CANCEL) {
			MyViewPager.isHsvTouching = false;
			horizontalGesture = false;
		}
		return super.onTouchEvent(ev);
	}

	public void setCannotY(boolean cannot) {
		cannotY = cannot;
	}

	class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Example: distanceX 8 and distanceY 3 return true and mark the gesture horizontal;
			// distanceX 3 and distanceY 8 return false.
			return Math.abs(distanceX) > Math.abs(distanceY);
		}
	}
}
