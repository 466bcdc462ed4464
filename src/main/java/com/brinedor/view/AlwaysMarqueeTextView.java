/*
 * A TextView whose isFocused always answers true.
 */
package com.brinedor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 始终视为获得焦点的TextView，使跑马灯（ellipsize="marquee"）不需焦点也滚动
 */
public class AlwaysMarqueeTextView extends TextView {

	public AlwaysMarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isFocused() {
		// Any code that checks isFocused sees true, not only the marquee. Real focus is
		// unaffected.
		return true;
	}
}
