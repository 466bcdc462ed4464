/*
 * An EditText whose isFocused always answers true.
 */
package com.brinedor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 始终视为获得焦点的EditText，使跑马灯（ellipsize="marquee"）不需焦点也滚动
 */
public class AlwaysMarqueeEditText extends EditText {

	public AlwaysMarqueeEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isFocused() {
		// Any code that checks isFocused sees true, not only the marquee. Real focus and the
		// keyboard are unaffected.
		return true;
	}
}
