/*
 * Draws a two-part horizontal progress bar on an ImageView. The background fills the whole view,
 * and the image drawable covers a share of the padded width set by progress. An optional secondary
 * drawable, read from the secondProgressGround attribute, follows right after it. Both values are
 * percentages, and each setter triggers a redraw.
 */
package cn.raltelio.market.util.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.raltelio.market.R;

public class CustomProgressBar extends ImageView {

	private Drawable secondaryDrawable;
	private int progress = 0;
	private int secondaryProgress = 0;

	public CustomProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomProgressBar);
		int count = typedArray.getIndexCount();
		int attr;
		// Only the secondProgressGround attribute is read and other indexes are skipped; the array
		// is recycled afterwards, as TypedArray requires.
		for (int i = 0; count > i; ++i) {
			attr = typedArray.getIndex(i);
			switch (attr) {
			case R.styleable.CustomProgressBar_secondProgressGround:
				secondaryDrawable = typedArray.getDrawable(attr);
				break;
			default:
				break;
			}
		}
		typedArray.recycle();
	}

	public CustomProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomProgressBar(Context context) {
		this(context, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// super.onDraw is not called, so ImageView's own drawable scaling is bypassed. With a
		// 240-wide view, 20 padding on each side and progress 30, the width is 200 and the primary
		// spans 0 to 60 after the canvas moves by the padding.
		final int viewWidth = getWidth();
		final int viewHeight = getHeight();
		Drawable background = getBackground();
		if (background != null) {
			background.setBounds(0, 0, viewWidth, viewHeight);
			background.draw(canvas);
		}
		final int paddingLeft = getPaddingLeft();
		final int paddingRight = getPaddingRight();
		final int width = viewWidth - paddingLeft - paddingRight;
		final int height = viewHeight - getPaddingTop() - getPaddingBottom();
		Drawable drawable = getDrawable();
		if (drawable != null) {
			// Integer division truncates: width 199 at progress 50 gives 99.
			drawable.setBounds(0, 0, width * progress / 100, height);
			canvas.save();
			canvas.translate(paddingLeft, getPaddingTop());
			drawable.draw(canvas);
			canvas.restore();
		}
		// The secondary part begins where the primary ends, both from the padded corner the canvas
		// moves to. With width 200, progress 30 and secondary 20, it spans 60 to 100.
		if (secondaryDrawable != null && secondaryProgress > 0) {
			secondaryDrawable.setBounds(width * progress / 100, 0, width * (progress + secondaryProgress) / 100, height);
			canvas.save();
			canvas.translate(paddingLeft, getPaddingTop());
			secondaryDrawable.draw(canvas);
			canvas.restore();
		}
	}

	public void setProgress(int currProgress, int secondaryProgress) {
		this.progress = currProgress;
		this.secondaryProgress = secondaryProgress;
		invalidate();
	}

	public void setProgress(int currProgress) {
		this.progress = currProgress;
		// Zero hides the secondary drawable, because it is drawn only when its amount is positive.
		this.secondaryProgress = 0;
		invalidate();
	}

}
