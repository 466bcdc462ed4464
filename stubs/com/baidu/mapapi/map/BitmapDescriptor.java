// Stand-in for the Baidu map SDK's BitmapDescriptor: a marker icon (a resource id or a bitmap).
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public class BitmapDescriptor {
	final int resId;
	Bitmap bitmap;

	BitmapDescriptor(int resId, Bitmap bitmap) {
		this.resId = resId;
		this.bitmap = bitmap;
	}

	public void recycle() {
		if (bitmap != null) bitmap.recycle();
		bitmap = null;
	}
}
