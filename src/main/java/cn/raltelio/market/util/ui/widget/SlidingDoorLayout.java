/*
 * Scrolls its content between three positions, tracked as status 1 (scrollX = -slideDistance), 2
 * (scrollX = 0) and 3 (scrollX = +slideDistance). moveLeft and moveRight step one position and
 * start a 500 ms Scroller animation, which computeScroll plays frame by frame. onScrollChanged
 * watches the real scroll offset and reports to the listener when sliding leaves the middle and
 * when an end position is reached. While the left side is open, a touch outside it closes it.
 */
package cn.raltelio.market.util.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import cn.raltelio.market.R;

public class SlidingDoorLayout extends RelativeLayout {

	public static interface OnStatusListener {
		/**
		 * @param status 1：开始向左侧滑动
		 * 				 3：开始向右侧滑动
		 */
		void onSlidingStarted(int status);

		/**
		 * @param status 1：移动到左侧
		 * 				 2：移动到中间
		 * 				 3：移动到右侧
		 */
		void onStatusChanged(int status);
	}
	
	private Scroller scroller;
	/**
	 * status changes as soon as a move starts; lastStatus changes only when the scroll actually
	 * arrives, so the two differ during an animation.
	 */
	private int status = 2;
	private int lastStatus = status;
	private int slideDistance;
	private boolean disableMoveRight = true;
	private boolean disableMoveLeft;
	private boolean childViewDisabled;
	
	private OnStatusListener onStatusListener;
	
	public SlidingDoorLayout(Context context) {
		this(context, null);
	}

	public SlidingDoorLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingDoorLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new Scroller(context);
		// Distance in pixels from the size240 dimension, used for both sides.
		slideDistance = context.getResources().getDimensionPixelSize(R.dimen.size240);
	}

	private void slideTo(int targetX) {
		// startScroll takes a delta, not a target: for example, at scrollX 0 with target -480, dx
		// is -480.
		scroller.startScroll(getScrollX(), 0, -getScrollX() + targetX, 0, 500);
		invalidate();
	}
	
	public void moveLeft() {
		if (this.status != 1) {
			// From the middle, opening the left side is blocked by disableMoveLeft; the check
			// below for status 3 is separate, so returning from the right to the middle is never
			// blocked.
			if (this.status == 2 && !disableMoveLeft) {
				slideTo(-slideDistance);
				status--;
			}
			if (this.status == 3) {
				slideTo(0);
				status--;
			}
		}
	}
	
	public void moveRight() {
		if (this.status != 3) {
			if (this.status == 2 && !disableMoveRight) {
				slideTo(slideDistance);
				status++;
			}
			// Returning from the left to the middle ignores disableMoveRight, so the open left
			// side can always be closed, which dispatchTouchEvent relies on.
			if (this.status == 1) {
				slideTo(0);
				status++;
			}
		}
	}

	public boolean isInMiddle() {
		return status == 2;
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		} else {
			super.computeScroll();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 左侧展开时，触摸左侧区域以外的位置会收回并消费此事件
		if (status == 1) {
			// getX() plus scrollX maps the touch to content coordinates; with slideDistance 480
			// and scrollX -480, a touch at x 500 gives 20 > 0, so it closes and is consumed.
			if (ev.getX() + getScrollX() > 0) {
				moveRight();
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	public OnStatusListener getOnStatusListener() {
		return onStatusListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onStatusListener != null) {
			// Start events fire only when the offset crosses zero; nothing here runs without a
			// listener.
			if (l < 0 && oldl >= 0) {
				onStatusListener.onSlidingStarted(1);
				childViewDisabled = true;
			}
			if (l > 0 && oldl <= 0) {
				onStatusListener.onSlidingStarted(3);
				childViewDisabled = true;
			}
			
			// Arrival is detected by exact equality with ±slideDistance, and lastStatus stops the
			// same status being reported twice.
			if (l == -slideDistance && lastStatus != 1) {
				lastStatus = 1;
				onStatusListener.onStatusChanged(1);
			}
			if (l == 0) {
				if (lastStatus != 2) {
					lastStatus = 2;
					onStatusListener.onStatusChanged(2);
				}
				childViewDisabled = false;
			}
			if (l == slideDistance && lastStatus != 3) {
				lastStatus = 3;
				onStatusListener.onStatusChanged(3);
			}
		}
	}

	public void setChildViewDisable(boolean childViewDisable) {
		this.childViewDisabled = childViewDisable;
	}
	
	public void setDisableMoveLeft(boolean disableMoveLeft) {
		this.disableMoveLeft = disableMoveLeft;
	}

	public void setDisableMoveRight(boolean disableMoveRight) {
		this.disableMoveRight = disableMoveRight;
	}

	public void setOnStatusListener(OnStatusListener onStatusListener) {
		this.onStatusListener = onStatusListener;
	}
}
