package com.brinedor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView：数据重新加载完成后由 onRefreshComplete() 重建各行
 */
public class MyListView extends ListView {

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onRefreshComplete() {
		invalidateViews();
	}
}
