package com.brinedor.view.XListView;

/**
 * XListView的监听器：下拉刷新、加载更多、滚动
 */
public interface IXListViewListener {

	/** 下拉松开后：重新加载第一页 */
	void onRefresh();

	/** 拉到底部或点击底部“查看更多”：加载下一页 */
	void onLoadMore();

	/** 列表滚动时 */
	void onScroll();
}
