// Stands in for markupartist's PullToRefreshListView (com.markupartist.android.widget), which no registry
// serves: a ListView whose first row is a header showing the refresh text.
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends ListView {
	private final TextView mHeader;

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeader = new TextView(context);
		addHeaderView(mHeader, null, false);
	}

	public void setHeader(String text) {
		mHeader.setText(text);
	}

	/**
	 * The refresh is over: the list scrolls past the header row, as the original widget does.
	 */
	public void onRefreshComplete() {
		if (getFirstVisiblePosition() == 0) {
			setSelection(1);
		}
	}
}
