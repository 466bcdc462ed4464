// Stand-in for ShareSDK's Platform: no share client or account here, so a share goes nowhere.
package cn.sharesdk.framework;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.HashMap;

public class Platform {
	public static final int SHARE_WEBPAGE = 4;

	private final String name;

	protected Platform(String name) { this.name = name; }

	public void share(ShareParams params) {
		// Only logs; ShareSDK's share sends the params on to the platform's app or API.
		Log.i("ShareSDK", name + ": no share client here, nothing shared");
	}

	public static class ShareParams {
		final HashMap<String, Object> values = new HashMap<String, Object>();

		public void setTitle(String v) { values.put("title", v); }
		public void setText(String v) { values.put("text", v); }
		public void setUrl(String v) { values.put("url", v); }
		public void setImagePath(String v) { values.put("imagePath", v); }
		public void setImageData(Bitmap v) { values.put("imageData", v); }
		public void setShareType(int v) { values.put("shareType", v); }
	}
}
