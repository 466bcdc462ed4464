/*
 * Delivers loaded bitmaps to image views on the main thread. notifyLoaded, callable from any
 * thread, wraps the view, bitmap and optional callback in a message, and a Handler bound to the
 * main Looper applies it.
 */
package com.brinedor.imagecache;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

public class ImageLoadedHandler {
	private static ImageLoadedHandler sImageLoaderHanler = new ImageLoadedHandler();

	public static ImageLoadedHandler getInstance() {
		return sImageLoaderHanler;
	}

	private Handler handler = null;

	private class ImageLoadedInfo {
		public ImageView view_;
		public Bitmap bm_;
		public ImageLoader.ImageCallbak callback_;
		public ImageLoadedInfo(ImageView view, Bitmap bm, ImageLoader.ImageCallbak callback) {
			this.view_ = view;
			this.bm_ = bm;
			this.callback_ = callback;
		}
	}

	private ImageLoadedHandler() {
		// Binding to the main Looper makes handleMessage run on the UI thread, where views may be
		// changed.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg == null || msg.obj == null) return;

				ImageLoadedInfo info = (ImageLoadedInfo)msg.obj;
				if (info.view_ == null) return;
				// A callback, when given, takes over showing the bitmap; without one the bitmap is
				// set directly, and a null view drops the message.
				if (info.callback_ != null) {
					info.callback_.setResource(info.view_, info.bm_);
				} else {
					info.view_.setImageBitmap(info.bm_);
				}
			}
		};
	}

	public void notifyLoaded(ImageView view, Bitmap bm) {
		notifyLoaded(view, bm, null);
	}

	public void notifyLoaded(ImageView view, Bitmap bm, ImageLoader.ImageCallbak callback) {
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.what = 1;
			msg.obj = new ImageLoadedInfo(view, bm, callback);
			handler.sendMessage(msg);
		}
	}
}
