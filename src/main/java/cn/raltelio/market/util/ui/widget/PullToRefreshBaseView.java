/*
 * Stacks a loading header above a subclass-made content view in a vertical layout. A negative top
 * padding equal to the header's measured height hides the header. onInterceptTouchEvent takes a
 * gesture once the subclass reports it is ready and the finger moves down past the touch slop.
 * onTouchEvent then scrolls the layout by half the drag and flips between the pull and release
 * states at the header height. Releasing in the release state with a listener set enters
 * refreshing, scrolls the header into view and calls onRefresh. onRefreshComplete must then be
 * called to scroll back to zero.
 */
package cn.raltelio.market.util.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import cn.raltelio.market.R;

public abstract class PullToRefreshBaseView<T extends View> extends LinearLayout {
	// ===========================================================
	// CONSTANTS
	// ===========================================================
	// 当前的View在刷新
	static final int REFRESHING = 2;
	// 当前的View准备松开以刷新
	static final int RELEASE_TO_REFRESH = 1;
	// 当前的View处于下拉状态
	static final int PULL_TO_REFRESH = 0;
	/**
	 * Start point of the gesture; updateHeaderScroll measures the drag from initialMotionY.
	 */
	private float initialMotionX;
	private float initialMotionY;
	/**
	 * When true during a refresh, onInterceptTouchEvent takes every event from the content and
	 * onTouchEvent declines them.
	 */
	private boolean disableScrollingWhileRefreshing = true;
	private boolean pullToRefreshEnabled = true;
	private LoadingLayout headerLayout;
	/**
	 * Moves from PULL_TO_REFRESH to RELEASE_TO_REFRESH and back during a drag, to REFRESHING in
	 * setRefreshingInternal, and back to PULL_TO_REFRESH in resetState.
	 */
	private int state = PULL_TO_REFRESH;
	/**
	 * Zero until the first onRefreshComplete; a touch shows the date in the header only once this
	 * is positive.
	 */
	private long lastUpdated;
	private boolean pulling = false;
	private float lastMotionY;
	private int touchSlop;
	// 用于平滑滚动
	private final Handler handler = new Handler();
	private OnRefreshListener onRefreshListener;
	/**
	 * Measured once in init; it is both the drag distance that arms a refresh and the scroll
	 * offset that shows the whole header.
	 */
	private int headerHeight;
	private SmoothScrollRunnable smoothScrollRunnable;

	public PullToRefreshBaseView(Context context) {
		super(context);
		init(context, null);
	}

	public PullToRefreshBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	// 是否可以开始下拉
	private boolean checkReadyForPull() {
		return isReadyForPull();
	}

	// 平滑位移到指定的y坐标处
	protected final void smoothScrollTo(int y) {
		// Stops any running animation first, so only one drives the scroll at a time; no new one
		// starts when already at y.
		if (null != smoothScrollRunnable) {
			smoothScrollRunnable.stop();
		}
		if (this.getScrollY() != y) {
			smoothScrollRunnable = new SmoothScrollRunnable(handler, getScrollY(), y);
			handler.post(smoothScrollRunnable);
		}
	}

	private void measureHeader(View header) {
		final ViewGroup.LayoutParams lp = header.getLayoutParams();

		// Use dummy ones if we can't get them
		// from the View
		final ViewGroup.LayoutParams defaultLp = lp != null ? lp : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// The header gets WRAP_CONTENT height in init, so the height is left unspecified and the
		// header reports its natural size; a positive fixed height would be used exactly.
		int widthMeasureSpec = ViewGroup.getChildMeasureSpec(0, 0, defaultLp.width);
		final int lpHeight = defaultLp.height;
		int heightMeasureSpec;
		if (lpHeight > 0) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}

		header.measure(widthMeasureSpec, heightMeasureSpec);
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(LinearLayout.VERTICAL);

		touchSlop = ViewConfiguration.getTouchSlop();

		// Runs inside the constructor, so createRefreshableView and addRefreshableView execute
		// before any subclass field initializer or constructor body.
		refreshableView = createRefreshableView(context, attrs);
		addRefreshableView(context, refreshableView);
		String pullLabel = context.getString(R.string.p2r_pull_label);
		String refreshingLabel = context.getString(R.string.p2r_refreshing_label);
		String releaseLabel = context.getString(R.string.p2r_release_label);
		headerLayout = new LoadingLayout(context, releaseLabel, pullLabel, refreshingLabel);
		addView(headerLayout, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		measureHeader(headerLayout);
		headerHeight = headerLayout.getMeasuredHeight();
		// The negative top padding pushes the header out of sight; a scroll of -headerHeight
		// brings it fully back.
		setPadding(0, -headerHeight, 0, 0);
	}

	private boolean updateHeaderScroll() {
		int scrollY = getScrollY();
		float currentMotionY = lastMotionY;
		// Only downward drags count, at half the finger distance. From 100 to 400 gives -150. With
		// a header 120 tall that passes 120 and switches to release, and dragging back to 300
		// gives -100 and returns to pull.
		int newScrollValue = Math.round(Math.min(initialMotionY - currentMotionY, 0) / 2.0f);
		this.setHeaderScroll(newScrollValue);

		if (newScrollValue != 0) {
			// 判断是否是处于释放状态和头部状态
			if (state == PULL_TO_REFRESH && headerHeight < Math.abs(newScrollValue)) {
				state = RELEASE_TO_REFRESH;
				headerLayout.showReleaseState();
				return true;
			} else if (state == RELEASE_TO_REFRESH && headerHeight >= Math.abs(newScrollValue)) {
				state = PULL_TO_REFRESH;
				headerLayout.showResetState();
				return true;
			}
		}

		// True when the state changed or the scroll position moved.
		return scrollY != newScrollValue;
	}

	T refreshableView;

	// 创建刷新Vew自身
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	// 把自身刷新view添加到布局中
	protected void addRefreshableView(Context context, T refreshableView) {
		addView(refreshableView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 1.0f));
	}

	// 子类判断是否可以开始下拉
	protected abstract boolean isReadyForPull();

	// 是否正在刷新
	public final boolean isRefreshing() {
		return state == REFRESHING;
	}

	// 调用onRefreshComplete(), 刷新完毕.
	public final void onRefreshComplete() {
		// Ignored in the pull state; otherwise stamps the current time into the header and resets,
		// scrolling the header away.
		if (state != PULL_TO_REFRESH) {
			lastUpdated = System.currentTimeMillis();
			headerLayout.setRefreshDate(lastUpdated);
			resetState();
		}
	}

	// 准备重置状态
	protected void resetState() {
		state = PULL_TO_REFRESH;
		pulling = false;
		if (headerLayout != null) {
			headerLayout.showPullState();
		}
		smoothScrollTo(0);
	}

	public final T getRefreshableView() {
		return refreshableView;
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {

		if (!pullToRefreshEnabled) {
			return false;
		}

		/*
		 * Shortcut the rest of the method if we're not interested..
		 */
		if (isRefreshing() && disableScrollingWhileRefreshing) {
			return true;
		}

		final int action = event.getAction();

		// Up and cancel end any pull and are never intercepted.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			pulling = false;
			return false;
		}

		/**
		 * ACTION_DOWN is used just to Initial-Touch
		 */
		if (action != MotionEvent.ACTION_DOWN && pulling) {
			// Once pulling, each later event goes to onTouchEvent instead of the content.
			return true;
		}

		switch (action) {
			case MotionEvent.ACTION_DOWN :
				if (checkReadyForPull()) {
					// The start is recorded only when the content is at its top; otherwise the
					// gesture stays with the content.
					lastMotionY = initialMotionY = event.getY();
					initialMotionX = event.getX();
					pulling = false;
				}
				break;
			case MotionEvent.ACTION_MOVE :
				if (checkReadyForPull()) {

					final float y = event.getY();
					final float diff = y - lastMotionY;
					final float absDiff = Math.abs(diff);
					final float xDiff = Math.abs(event.getX() - initialMotionX);

					// A pull needs a downward move beyond the touch slop that is more vertical
					// than horizontal. With a slop of 8, moving 20 down and 5 sideways starts
					// pulling; moving 20 up does not.
					if (absDiff > touchSlop && absDiff > xDiff) {
						if (diff >= 0.0001f && isReadyForPull()) {
							lastMotionY = y;
							pulling = true;
							if (lastUpdated > 0) {
								headerLayout.setRefreshDate(lastUpdated);
							}
						}
					}
				}
				break;
		}

		return pulling;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {

		if (!pullToRefreshEnabled) {
			return false;
		}

		/*
		 * Shortcut the rest of the method if we're not interested..
		 */
		if (isRefreshing() && disableScrollingWhileRefreshing) {
			return false;
		}

		// A down event that touches a screen edge is declined.
		if (event.getAction() == MotionEvent.ACTION_DOWN && event.getEdgeFlags() != 0) {
			return false;
		}

		switch (event.getAction()) {

			case MotionEvent.ACTION_MOVE : {
				if (pulling) {
					lastMotionY = event.getY();

					// Update the Header
					updateHeaderScroll();

					return true;
				}
				break;
			}

			case MotionEvent.ACTION_DOWN : {
				if (checkReadyForPull()) {
					// Returning true here keeps the following move and up events coming to this
					// view.
					lastMotionY = initialMotionY = event.getY();

					/*
					 * No need to do anything else, just return true and
					 * handle the Motion event when we move
					 */
					return true;
				}
				break;
			}

			case MotionEvent.ACTION_CANCEL :
			case MotionEvent.ACTION_UP : {
				if (pulling) {
					pulling = false;
					if (state == RELEASE_TO_REFRESH && onRefreshListener != null) {
						setRefreshingInternal(true);
						onRefreshListener.onRefresh();

					} else {
						smoothScrollTo(0);
					}
					return true;
				}
				break;
			}
		}

		return false;
	}

	// 是否在刷新的时候不允许下拉
	public final void setDisableScrollingWhileRefreshing(boolean disableScrollingWhileRefreshing) {
		this.disableScrollingWhileRefreshing = disableScrollingWhileRefreshing;
	}

	protected final void setHeaderScroll(int y) {
		scrollTo(0, y);
	}

	public final void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	// 设置下拉标签
	public void setPullLabel(String pullLabel) {
		if (headerLayout != null) {
			headerLayout.setPullLabel(pullLabel);
		}
	}

	// 设置下拉开启标志
	public final void setPullToRefreshEnabled(boolean enable) {
		pullToRefreshEnabled = enable;
	}

	// 进入刷新状态
	public void setRefreshingInternal(boolean allowOverScroll) {
		// Public, so callers can enter refreshing without a pull; with allowOverScroll false, the
		// state and label change but the view does not scroll.
		state = REFRESHING;

		if (headerLayout != null) {
			headerLayout.showRefreshingState();
		}
		if (allowOverScroll) {
			smoothScrollTo(-headerHeight);
		}
	}

	// 设置刷新过程中的标签
	public void setRefreshingLabel(String refreshingLabel) {
		if (headerLayout != null) {
			headerLayout.setRefreshingLabel(refreshingLabel);
		}
	}

	// 设置松开刷新的标签
	public void setReleaseLabel(String releaseLabel) {
		if (headerLayout != null) {
			headerLayout.setReleaseLabel(releaseLabel);
		}
	}

	public interface OnRefreshListener {

		// 当view处于刷新状态
		public void onRefresh();
	}

	/**
	 * Animates the scroll from one y to another over 190 ms, stepping every 16 ms on the handler
	 * until it reaches the target or stop is called.
	 */
	final class SmoothScrollRunnable implements Runnable {
		private boolean continueRunning = true;
		private final Handler handler;
		private final Interpolator interpolator;
		private final int scrollFrom; // 开始Y
		private final int scrollTo; // 平滑拖到的y
		private long startTime = -1;
		private int currentY = -1;

		public SmoothScrollRunnable(Handler handler, int fromY, int toY) {
			this.handler = handler;
			scrollFrom = fromY;
			scrollTo = toY;
			interpolator = new AccelerateDecelerateInterpolator();
		}

		public void stop() {
			continueRunning = false;
			// removeCallbacks drops a step already posted, and the flag keeps a running step from
			// posting another.
			handler.removeCallbacks(this);
		}

		@Override
		public void run() {
			/**
			 * Only set startTime if this is the first time we're starting,
			 * else actually calculate the Y delta
			 */
			if (startTime == -1) {
				// The first run only records the start time and moves nothing.
				startTime = System.currentTimeMillis();
			} else {
				final long animationDuration = 190;
				long normalizedTime = (1000 * (System.currentTimeMillis() - startTime)) / animationDuration;
				normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);
				float deltaY = scrollFrom - scrollTo;
				// From -120 to 0 with 95 ms elapsed: normalized time 500, interpolation 0.5, so
				// -120 - round(0.5 * -120) = -60. From 190 ms on, the time is clamped to 1000, y
				// equals the target and the loop ends.
				currentY = scrollFrom - Math.round(interpolator.getInterpolation(normalizedTime / 1000f) * deltaY);

				setHeaderScroll(currentY);
			}

			// If we're not at the target Y, keep going...
			if (continueRunning && scrollTo != currentY) {
				handler.postDelayed(this, 16);

			}
		}
	}
}
