/*
 * Infers whether the soft keyboard is showing from how this layout's height changes, and notifies
 * a listener only when that inferred state flips.
 */
package cn.raltelio.market.util.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class KeyboardMonitorLayout extends RelativeLayout {
	private OnKeyboardChangedListener listener = null;
	private boolean keyboardShow = false;
	private boolean firstLayout = true;

	public KeyboardMonitorLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KeyboardMonitorLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean getKeyboardShow() {
		return this.keyboardShow;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The first size change is the initial layout and only clears this flag.
		if (this.firstLayout) {
			this.firstLayout = false;
		} else {
			// 键盘高度的判断范围
			float minHeight = 100.0f * this.getResources().getDisplayMetrics().density;
			// Only changes between 100 and 380 density-independent units count. At density 2 that
			// is 200 to 760 pixels, so shrinking from 1800 to 1200, a change of 600, means shown.
			// With no listener set, keyboardShow is not updated either.
			float maxHeight = 380.0f * this.getResources().getDisplayMetrics().density;
			// 定义下事件通知
			if (this.listener != null) {
				// 判断是否显示输入法
				if ((oldh - h) > minHeight && (oldh - h) < maxHeight) {
					// 看下是否已经在显示输入法了
					if (!this.keyboardShow) {
						// 已经显示输入法了
						this.keyboardShow = true;
						// 事件通知
						this.listener.onKeyboardChanged(true);
					}
				} else if ((h - oldh) > minHeight && (h - oldh) < maxHeight) {
					// Growth counts as hiding only when shown was recorded, so repeated growth
					// notifies once.
					if (this.keyboardShow) {
						// 隐藏了输入法
						this.keyboardShow = false;
						// 事件通知
						this.listener.onKeyboardChanged(false);
					}
				}
			}
		}
	}

	public void setOnKeyboardChangedListener(OnKeyboardChangedListener listener) {
		this.listener = listener;
	}

	public static interface OnKeyboardChangedListener {
		void onKeyboardChanged(boolean show);
	}
}
