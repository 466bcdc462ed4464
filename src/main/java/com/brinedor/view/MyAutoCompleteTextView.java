/*
 * An AutoCompleteTextView with only the XML constructor, so it can be inflated from layouts. It
 * adds no behaviour of its own.
 */
package com.brinedor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * 地址输入框（自动定位填入，也可手动输入）
 */
public class MyAutoCompleteTextView extends AutoCompleteTextView {

	public MyAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
