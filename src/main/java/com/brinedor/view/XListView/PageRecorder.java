/*
 * Tracks which page to request next using two counters.
 */
package com.brinedor.view.XListView;

/**
 * 分页记录：reset() 后 nextPage() 得第1页；某页带回数据后 nextPage() 才前进到下一页，
 * 失败或空页时再次请求同一页。
 */
public class PageRecorder {

	private int page = 1; // 最近请求的页
	private int loaded; // 已带回数据的页数

	public void reset() {
		page = 1;
		loaded = 0;
	}

	public int nextPage() {
		// Always derived from the last page that brought rows. For example, if page 2 comes back
		// empty, nextPage() asks for 2 again.
		page = loaded + 1;
		return page;
	}

	/** 正在处理的是否第一页（此时应先清空旧数据） */
	public boolean isFirstPage() {
		return page == 1;
	}

	/** 记下本页收到的行数 */
	public void inc(int rowsReceived) {
		if (rowsReceived > 0) {
			// A zero or negative count leaves loaded unchanged.
			loaded = page;
		}
	}
}
