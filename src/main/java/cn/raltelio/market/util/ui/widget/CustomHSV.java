/*
 * Tells an optional listener after every horizontal scroll whether content is hidden past the
 * start edge and whether more lies beyond the end edge.
 */
package cn.raltelio.market.util.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class CustomHSV extends HorizontalScrollView {
	private OnCustomScrollListener listener;

	public interface OnCustomScrollListener {
		void onStartEdgeChanged(boolean b);

		void onEndEdgeChanged(boolean b);
	}

	public CustomHSV(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomHSV(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnCustomScrollListener(OnCustomScrollListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (listener != null) {
			listener.onStartEdgeChanged(l > 0);
			// Needs at least one child. With one child 1000 wide in a 400-wide view, scrolling to
			// 600 gives 600 < 600, which is false, so the end edge has been reached.
			int width = getChildAt(0).getWidth() * getChildCount();
			listener.onEndEdgeChanged(l < width - getWidth());
		}
	}

}
