/*
 * A CheckBox whose toggle() is empty, so a tap never flips the checked state, though click
 * listeners still run; only setChecked changes it.
 */
package cn.raltelio.market.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * 重写了toggle()
 */
public class MyCheckBox extends CheckBox{
	public MyCheckBox(Context context) {
		super(context);
	}
	public MyCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public MyCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	@Override
	public void toggle() {
	} 
}
