/*
 * A ListView that reports the full height of all its rows.
 */
package com.brinedor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView：放在 ScrollView 里时展开全部行；数据重新加载完成后由 onRefreshComplete() 重建各行
 */
public class MyListView extends ListView {

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 fits in the 30 bits a MeasureSpec size can hold. The parent's
		// height spec is ignored.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}

	public void onRefreshComplete() {
		invalidateViews();
	}
}
