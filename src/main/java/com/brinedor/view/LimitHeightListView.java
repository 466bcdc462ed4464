/*
 * A ListView whose measured height is capped by a pixel value set at runtime. The initial -1 means
 * no cap.
 */
package com.brinedor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 高度不超过 setListViewHeight() 所给像素的ListView（行少时按内容收缩）
 */
public class LimitHeightListView extends ListView {

	private int listViewHeight = -1;

	public LimitHeightListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListViewHeight(int listViewHeight) {
		this.listViewHeight = listViewHeight;
		// requestLayout makes the new cap take effect on the next measure pass.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (listViewHeight > -1) {
			// AT_MOST replaces the parent's spec entirely. A 300 px cap allows up to 300 px even
			// when the parent offered less.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(listViewHeight, MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
