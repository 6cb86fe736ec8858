/*
 * A ViewPager whose touch interception is switched off by a static flag that MyHsv and
 * MyViewPager2 raise. With setCannotY on, it forces interception once a drag passes 10 pixels on
 * either axis.
 */
package cn.raltelio.market.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyViewPager extends ViewPager {
	private boolean cannotY;
	public float downX = 0, downY = 0;
	public static boolean isHsvTouching = false;

	public MyViewPager(Context context) {
		super(context);
		// Each new pager clears the static flag so a value left by an unfinished gesture elsewhere
		// cannot stop this pager from paging.
		isHsvTouching = false;
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		isHsvTouching = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (isHsvTouching) {
			return false;
		}
		
		float x = ev.getX();
		float y = ev.getY();
		int action = ev.getAction();

		if (cannotY) {
			if (action == MotionEvent.ACTION_DOWN) {
				downX = x;
				downY = y;
			} else {
				// Example: down at (100,100), move to (100,115): dy is 15, so the pager takes the
				// gesture; super is still called so ViewPager keeps its own tracking of the drag.
				if (Math.abs(downX - x) > 10 || Math.abs(downY - y) > 10) {
					super.onInterceptTouchEvent(ev);
					return true;
				}
			}
		}

		return super.onInterceptTouchEvent(ev);
	}

	public void setCannotY(boolean cannot) {
		cannotY = cannot;
	}
}
