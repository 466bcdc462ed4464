/*
 * Builds a title-less loading dialog entirely in code: a spinner and the loading text side by
 * side, padded by 16 dp on all sides.
 */
package com.brinedor.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinedor.R;

public class ProDialog {

	/** 加载中对话框（代码构建） */
	public static Dialog getLoadingDialog(Context context) {
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		// Converts 16 dp to pixels, e.g. 32 px at density 2.0. The cast truncates any fraction.
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);
		layout.addView(new ProgressBar(context));
		TextView tv = new TextView(context);
		tv.setText(R.string.loading);
		tv.setPadding(pad, 0, 0, 0);
		layout.addView(tv);
		dialog.setContentView(layout);
		// Touches outside do not close the dialog, but the back key still can, because
		// setCancelable is left at its default.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
