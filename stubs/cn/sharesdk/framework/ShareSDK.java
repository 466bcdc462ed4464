// Stand-in for ShareSDK's entry class: hands out the platform stand-ins.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {
	/**
	 * Empty; ShareSDK's initSDK loads the app's platform settings.
	 */
	public static void initSDK(Context context) {
	}

	public static Platform getPlatform(Context context, String name) {
		if (Wechat.NAME.equals(name)) return new Wechat();
		if (WechatMoments.NAME.equals(name)) return new WechatMoments();
		if (SinaWeibo.NAME.equals(name)) return new SinaWeibo();
		return null;
	}
}
