/*
 * Image helpers built around one private load path. Relative URLs get the image server prefix, the
 * view is tagged with the final URL, and the shared ImageLoader fetches into it with a cache mode
 * chosen by the caller. The other members round a bitmap's corners, encode a bitmap to JPEG
 * Base64, start gallery and crop intents, read a resource's size without decoding pixels, and size
 * a view to an image's aspect ratio.
 */
package com.brinedor.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brinedor.YueDriverApplication;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.imagecache.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class ImageUtil {

	/**
	 * Marks a URL as a local drawable. The rest of the string must be a decimal resource id.
	 */
	private static final String DRAWABLE = "drawable://";

	/** 小图加载 */
	public static final ImageFetcher mSmallImageFetcher = new ImageFetcher();

	public static class ImageFetcher {
		public void loadImage(String url, ImageView imageView) {
			// Uses the memory-keeping cache mode with no callback.
			load(url, imageView, ImageLoader.IMAGE_KEEP_MEMORY, null);
		}
	}

	/** 准备图片缓存目录 */
	public static void loadInitImage(Context context) {
		// Requires the context's application to be YueDriverApplication. mkdirs creates any
		// missing parent folders and does nothing when the folder already exists.
		new File(((YueDriverApplication) context.getApplicationContext()).getFilePath()).mkdirs();
	}

	/** 网络图片，相对路径加上图片服务器地址 */
	public static void loadNetImg(String url, ImageView imageView) {
		// Uses the recycle cache mode, unlike the other entry points, which keep images in memory.
		load(url, imageView, ImageLoader.IMAGE_NEED_RECYCLE, null);
	}

	/** 加载图片，url可为 drawable://资源id；progress可为null，加载完隐藏 */
	public static void imageLoader(String url, ImageView imageView, final ProgressBar progress) {
		if (url != null && url.startsWith(DRAWABLE)) {
			// The resource is set directly without the loader. A non-numeric id after the prefix
			// makes parseInt throw NumberFormatException.
			imageView.setImageResource(Integer.parseInt(url.substring(DRAWABLE.length())));
			if (progress != null)
				progress.setVisibility(View.GONE);
			return;
		}
		if (progress != null)
			progress.setVisibility(View.VISIBLE);
		// The progress bar shown above is hidden only from this callback, once a bitmap is
		// delivered.
		load(url, imageView, ImageLoader.IMAGE_KEEP_MEMORY, new ImageLoader.ImageCallbak() {
			@Override
			public void setResource(ImageView img, Bitmap bm) {
				img.setImageBitmap(bm);
				if (progress != null)
					progress.setVisibility(View.GONE);
			}
		});
	}

	private static void load(String url, ImageView imageView, int cacheType, ImageLoader.ImageCallbak callback) {
		// Blank URLs and null views are ignored silently, so no callback runs for them.
		if (StringUtil.isBlank(url) || imageView == null)
			return;
		if (!url.startsWith("http://") && !url.startsWith("https://"))
			url = YueDriverHelper.IMAGE_URL + url;
		// 加载线程按tag核对图片是否还属于该控件
		imageView.setTag(url);
		// The URL passed here is the same string just set as the view's tag.
		ImageLoader.getInstance().displayImage(cacheType, url, imageView, ImageLoader.SCREEN_ORIGNAL, callback);
	}

	/** 圆角（圆形）图片 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		// ARGB_8888 gives an alpha channel, so the area outside the mask stays transparent.
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, w, h);
		// The radius is half the shorter side, so a square becomes a circle and a 200x100 bitmap
		// becomes a pill with 50-pixel round ends.
		float r = Math.min(w, h) / 2f;
		canvas.drawRoundRect(new RectF(rect), r, r, paint);
		// The mask is drawn first. SRC_IN then keeps source pixels only where the mask is opaque,
		// so these two draws must stay in this order.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/** 图片转Base64字符串 */
	public static String bmp2EncodedString(Bitmap bmp) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG at quality 90 drops any alpha. NO_WRAP gives a single line with no line breaks.
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/** 打开相册选图 */
	public static void pickAPicture(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		activity.startActivityForResult(intent, requestCode);
	}

	/** 相册返回的Uri转文件路径 */
	public static String getPath(Activity activity, Uri uri) {
		// file: Uris already carry the path. Other Uris are looked up in the MediaStore DATA
		// column, and null is returned when the query gives no row.
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		String path = null;
		Cursor cursor = activity.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			cursor.close();
		}
		return path;
	}

	/** 裁剪图片，结果以 data 返回 */
	public static void doCropPhoto(Activity activity, File file, int width, int height, int requestCode) {
		// Asks for a 1:1 crop scaled to width x height. return-data puts the cropped bitmap into
		// the result Intent's extras rather than a file.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(Uri.fromFile(file), "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", width);
		intent.putExtra("outputY", height);
		intent.putExtra("return-data", true);
		activity.startActivityForResult(intent, requestCode);
	}

	/** 图片资源原始宽高 */
	public static int[] getImageWidthHeight(Context context, int drawableId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inJustDecodeBounds reads only the header, so no bitmap is allocated and only outWidth
		// and outHeight are filled. inScaled=false keeps them free of density scaling.
		options.inJustDecodeBounds = true;
		options.inScaled = false;
		BitmapFactory.decodeResource(context.getResources(), drawableId, options);
		return new int[] { options.outWidth, options.outHeight };
	}

	/** 按给定宽度等比设置ImageView大小 */
	public static void setImageViewParams(ImageView imageView, int viewWidth, int width, int height) {
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		// Zero or negative image sizes leave the view unchanged, which also keeps the division
		// below from dividing by zero.
		if (params == null || width <= 0 || height <= 0)
			return;
		params.width = viewWidth;
		// Uses integer math, e.g. viewWidth 300 with a 400x200 image gives a height of 300*200/400
		// = 150.
		params.height = viewWidth * height / width;
		imageView.setLayoutParams(params);
	}
}
