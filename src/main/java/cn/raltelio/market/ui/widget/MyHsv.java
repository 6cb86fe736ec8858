/*
 * A HorizontalScrollView that raises the shared static MyViewPager.isHsvTouching flag while a
 * finger is down on it, so an enclosing MyViewPager stops intercepting and the horizontal drag
 * stays with this view.
 */
package cn.raltelio.market.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class MyHsv extends HorizontalScrollView {
	public MyHsv(Context context) {
		super(context);
	}
	public MyHsv(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public MyHsv(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			MyViewPager.isHsvTouching = true;
		} else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			// Cancel clears the flag too, since a gesture taken over by a parent ends with cancel
			// instead of up.
			MyViewPager.isHsvTouching = false;
		}
		return super.dispatchTouchEvent(ev);
	}
}
