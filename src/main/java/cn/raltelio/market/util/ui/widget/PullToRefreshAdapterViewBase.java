/*
 * Fits the pull-to-refresh base to list and grid views. The list is wrapped in a FrameLayout so an
 * empty view can share its space, and a pull may start only when the list is at its top. This
 * class is the list's scroll listener and forwards each callback to the listener set with
 * setOnScrollListener.
 */
package cn.raltelio.market.util.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Features that are shared between {@link android.widget.ListView AdapterView}
 * and {@link android.widget.GridView GridView}.
 * 
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBaseView<T> implements AbsListView.OnScrollListener {

	private AbsListView.OnScrollListener scrollListener;
	private View emptyView;
	/**
	 * Has no initializer, because addRefreshableView assigns it during the superclass constructor;
	 * an initializer would run afterwards and reset it to null.
	 */
	private FrameLayout container;

	public PullToRefreshAdapterViewBase(Context context) {
		super(context);
		// refreshableView already exists here, since the superclass constructor created it.
		refreshableView.setOnScrollListener(this);
	}

	public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		refreshableView.setOnScrollListener(this);
	}

	private boolean isFirstItemVisible() {
		// An empty list counts as at the top, so it can always be pulled.
		if (refreshableView.getCount() == 0) {
			return true;
		}
		// Return true if the first item is visible and the top
		// of it is at or before the top of the list
		if (refreshableView.getFirstVisiblePosition() == 0) {
			View firstVisibleChild = refreshableView.getChildAt(0);
			if (firstVisibleChild != null) {
				return firstVisibleChild.getTop() >= refreshableView.getTop();
			}
		}
		return false;
	}

	/**
	 * Add the AdapterView within a FrameLayout container
	 */
	@Override
	protected void addRefreshableView(Context context, T refreshableView) {
		// Add AdapterView to a FrameLayout container
		container = new FrameLayout(context);
		container.addView(refreshableView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		// Height 0 with weight 1 makes the container fill the space below the header.
		addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 1.0f));
	}

	@Override
	protected boolean isReadyForPull() {
		return isFirstItemVisible();
	}

	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (null != scrollListener) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState) {
		if (null != scrollListener) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	public final void setEmptyView(View newEmptyView) {

		// The old empty view leaves the container. A new one is first detached from any other
		// parent, since a view can have only one, then made to fill the container. Passing null
		// just clears it.
		if (null != emptyView) {
			container.removeView(emptyView);
		}

		if (null != newEmptyView) {
			ViewParent newEmptyViewParent = newEmptyView.getParent();
			if (null != newEmptyViewParent && newEmptyViewParent instanceof ViewGroup) {
				((ViewGroup) newEmptyViewParent).removeView(newEmptyView);
			}
			container.addView(newEmptyView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		}
		emptyView = newEmptyView;

		// Lists that implement EmptyViewSetter receive the view through applyEmptyView; others use
		// AdapterView.setEmptyView, which switches visibility between the list and the empty view
		// by adapter contents.
		if (this.refreshableView instanceof EmptyViewSetter) {
			((EmptyViewSetter) this.refreshableView).applyEmptyView(newEmptyView);
		} else {
			this.refreshableView.setEmptyView(newEmptyView);
		}
	}

	public final void setOnScrollListener(AbsListView.OnScrollListener listener) {
		scrollListener = listener;
	}

}
