/*
 * Interface for a list view that takes an empty-state view through applyEmptyView.
 */
package cn.raltelio.market.util.ui.widget;

import android.view.View;

public interface EmptyViewSetter {
	void applyEmptyView(View emptyView);
}
