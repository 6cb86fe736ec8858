/*
 * Supplies a ListView subclass as the refreshable child of PullToRefreshAdapterViewBase; both
 * constructors turn on the base option that disables scrolling while refreshing. The inner list
 * sends setEmptyView calls to the outer view, while applyEmptyView reaches ListView's own
 * implementation directly.
 */
package cn.raltelio.market.util.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import cn.raltelio.market.ui.widget.MyViewPager2;

public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
		setDisableScrollingWhileRefreshing(true);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDisableScrollingWhileRefreshing(true);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		return createListView(context, attrs);
	}

	protected final ListView createListView(Context context, AttributeSet attrs) {
		// 初始化刷新view
		return new InternalListView(context, attrs);
	}

	class InternalListView extends ListView implements EmptyViewSetter {

		public InternalListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void applyEmptyView(View emptyView) {
			// Goes straight to ListView's own setEmptyView, bypassing this class's override, which
			// would forward the call back to the outer view.
			super.setEmptyView(emptyView);
		}

		@Override
		public ContextMenu.ContextMenuInfo getContextMenuInfo() {
			return super.getContextMenuInfo();
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			// 水平拉动时不拦截触摸事件
			if (MyViewPager2.horizontalGesture) {
				return false;
			}
			return super.onInterceptTouchEvent(ev);
		}

		@Override
		public void setEmptyView(View view) {
			PullToRefreshListView.this.setEmptyView(view);
		}
	}
}
