// Stand-in for the Baidu map SDK's BitmapDescriptorFactory.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resId) { return new BitmapDescriptor(resId, null); }

	/** Draws the view as it stands now into the icon. */
	public static BitmapDescriptor fromView(View view) {
		int any = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(any, any);
		int w = Math.max(1, view.getMeasuredWidth()), h = Math.max(1, view.getMeasuredHeight());
		view.layout(0, 0, w, h);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		return new BitmapDescriptor(0, b);
	}
}
