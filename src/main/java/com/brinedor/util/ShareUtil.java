/*
 * Builds share content for three channels from one fixed title, text and link. The channels are a
 * webpage share carrying the launcher icon bitmap, a text share with a local image file, and an
 * SMS compose intent. initImagePath must run before shareSinaWeibo, because it fills the image
 * path that method reads; without it the share goes out as text only.
 */
package com.brinedor.util;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.brinedor.R;
import com.brinedor.help.YueDriverHelper;

import java.io.File;
import java.io.FileOutputStream;

import cn.sharesdk.framework.Platform;

/**
 * 分享内容（微信、微博、短信）
 */
public class ShareUtil {
	private static final String TITLE = "邀请好友";
	private static final String TEXT = "推荐你使用这款代驾软件，叫代驾、找车位、租车、修车都很方便！";
	private static final String URL = YueDriverHelper.IMAGE_URL;
	// 微博分享用的本地图片
	private static String imagePath;

	/** 把应用图标存成文件，供微博分享 */
	public static void initImagePath(Application app, Resources res) {
		try {
			File file = new File(app.getFilesDir(), "share_pic.png");
			// The icon is written only once and the file is reused on later calls. If decoding
			// fails, imagePath keeps whatever value it had before.
			if (!file.exists()) {
				Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.ic_launcher);
				if (bmp == null)
					return;
				FileOutputStream out = new FileOutputStream(file);
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			}
			imagePath = file.getAbsolutePath();
		} catch (Exception e) {
			// Any failure clears the path, so shareSinaWeibo falls back to text only.
			imagePath = null;
		}
	}

	public static Platform.ShareParams shareWX(Resources res) {
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setShareType(Platform.SHARE_WEBPAGE);
		sp.setTitle(TITLE);
		sp.setText(TEXT);
		sp.setUrl(URL);
		sp.setImageData(BitmapFactory.decodeResource(res, R.drawable.ic_launcher));
		return sp;
	}

	public static Platform.ShareParams shareSinaWeibo() {
		Platform.ShareParams sp = new Platform.ShareParams();
		// Text and link are joined with no separator.
		sp.setText(TEXT + URL);
		if (imagePath != null)
			sp.setImagePath(imagePath);
		return sp;
	}

	public static Intent shareMessage() {
		// smsto: with no number opens an SMS composer with no recipient and the body prefilled.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", TEXT + URL);
		return intent;
	}
}
