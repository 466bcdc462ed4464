/*
 * Supplies a plain ListView carrying the base class's header and footer rows. It reports top and
 * bottom from the positions of the first and last visible children.
 */
package com.brinedor.view.plistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * 可下拉刷新、上拉加载更多的ListView。列表第0行是刷新提示头，故点击位置比数据下标多1。
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView lv = new ListView(context);
		// Both rows are unselectable and are added before any adapter is set.
		lv.addHeaderView(mHeader, null, false);
		lv.addFooterView(mFooter, null, false);
		return lv;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		// Forwarded to the inner list, so the positions received include the header row.
		getRefreshableView().setOnItemClickListener(listener);
	}

	@Override
	protected boolean isReadyForPullDown() {
		ListView lv = getRefreshableView();
		// At top when the header row is first and not scrolled above the edge. An empty list
		// counts as top.
		return lv.getFirstVisiblePosition() == 0 && (lv.getChildCount() == 0 || lv.getChildAt(0).getTop() >= 0);
	}

	@Override
	protected boolean isReadyForPullUp() {
		ListView lv = getRefreshableView();
		int n = lv.getChildCount();
		// At bottom when the footer is visible and its bottom lies inside the list. n == 0, as
		// before the first layout, also counts.
		return n == 0 || lv.getLastVisiblePosition() >= lv.getCount() - 1
				&& lv.getChildAt(n - 1).getBottom() <= lv.getHeight();
	}
}
