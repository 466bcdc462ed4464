/*
 * Loads bitmaps for ImageViews from a local store or the network, keeps them in two soft-reference
 * caches, and does the loading on one background thread. Callers use the shared instance:
 * displayImage checks the cache that matches the cache type, and on a miss it builds a PhotoToLoad
 * and adds it to the queue. queuePhoto starts a PhotosLoader thread whenever the status flag says
 * none is running. The thread takes requests, gets each bitmap through getBitmap (which decodes
 * from CacheStore and downloads into it on a miss), files the result by type, and hands it to
 * ImageLoadedHandler. After an empty wait of 60 seconds the thread clears the queue and resets the
 * flag.
 */
package com.brinedor.imagecache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.brinedor.util.ImageUtil;
import com.brinedor.util.StringUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * Singleton: the private constructor and the static instance make every caller share one queue,
 * one loader thread and both caches.
 */
public class ImageLoader {
	public static int  SCREEN_VERICAL  = 0;//屏显示类型：竖立。如果刷入的图片是内横，则会转为竖立显示
	public static int  SCREEN_HORIZONAL = 1;//屏显示类型：横向.如果刷入的图片是竖屏，则会转为横屏显示
	public static int  SCREEN_ORIGNAL = 2; //屏显示类型: 原始的，不会进行图片处理。
	
	
	public static int  IMAGE_KEEP_MEMORY     	      = 0;//游戏图标类型的图片，多次使用,少量图片，需要长期保持在内存中
	public static int  IMAGE_NEED_RECYCLE    	      = 1;//游戏截图，或者专辑封面类型的图片,大量的图片，需要回收类型的
	public static int  ROUND_CORNAL_IMAGE_NEED_RECYCEL = 2;//圆角类型的图片，缓存方式与IMAGE_KEEP_MEMORY相同
	
	private static ImageLoader sImageLoader = new ImageLoader();
	/**
	 * Maps URL to a soft bitmap for the keep-memory and round-corner types. The loader stops
	 * adding entries once the map holds 300 of them (400 × 0.75).
	 */
	private static HashMap<String, SoftReference<Bitmap>> cacheSmallImages = new HashMap<String, SoftReference<Bitmap>>(ImageLoader.HARD_CACHE_CAPACITY);
	/**
	 * Holds images of the recycle type. Each entry also records the views it was shown in, and
	 * clearCache checks those views before it recycles the bitmap.
	 */
	private HashMap<String, SoftReference<BitmapAttachImageViews>> cache = new HashMap<String, SoftReference<BitmapAttachImageViews>>();
	private PhotosQueue photosQueue = null;
	private PhotosLoader photoLoaderThread = null;
	/**
	 * True while no loader thread is running. It is read and written under the instance lock, so
	 * queuePhoto and the exiting thread see the same value.
	 */
	private boolean bFinished_ = true;  
	private final static int HARD_CACHE_CAPACITY = 400;
	private final static float CACHE_UP_LIMIT_SCALE = 0.75f; 
	private ImageLoader() {
	}
	public static ImageLoader getInstance(){
		return sImageLoader;
	}
	private boolean getThreadStatus(){
		synchronized (this) {  
			return bFinished_;  
		} 
	}
	private void setThreadStatus(boolean bNewState){
		synchronized (this) {  
			 bFinished_ = bNewState;  
		} 
	}
	/**
	 * Looks only in the small-image cache and never queues a load, so on a miss the view gets only
	 * the default image. An entry whose bitmap was cleared or recycled is removed.
	 */
	public void displayGameImageWithLocal(String url,ImageView imageView){
		synchronized (cacheSmallImages) {
			if (cacheSmallImages.containsKey(url)) {
				SoftReference<Bitmap> softReference = cacheSmallImages.get(url);
				Bitmap bm = softReference.get();
				if(bm != null && !bm.isRecycled()) {
					imageView.setImageBitmap(softReference.get());
					return;
				}else{
					cacheSmallImages.remove(url);
				}
			}
		}
		setDefaultImage(IMAGE_KEEP_MEMORY, imageView);
	}
	public void displayImage(int cacheType,String url, ImageView imageView, int displayScreenType) {
		displayImage(cacheType,url,imageView,displayScreenType,null);
	}
	/**
	 * A blank URL is ignored. Any cacheType other than keep-memory or round-corner, including
	 * unknown values, takes the recycle path with the given screen type. The other two types
	 * ignore displayScreenType and load with SCREEN_ORIGNAL.
	 */
	public void displayImage(int cacheType,String url, ImageView imageView, int displayScreenType, ImageCallbak callbak) {
		if(StringUtil.isBlank(url))
    		return;
		
		if(cacheType != IMAGE_KEEP_MEMORY &&
		   cacheType != ROUND_CORNAL_IMAGE_NEED_RECYCEL){
			displayNeedRecycleImage(url,imageView,displayScreenType);
			return;
		}
		displayImage(cacheType,url,imageView,callbak);
	}
	private void displayNeedRecycleImage(String url, ImageView imageView, int displayScreenType) {
		synchronized (cache) {
			if (cache.containsKey(url)) {
				SoftReference<BitmapAttachImageViews> softReference = cache.get(url);
				Bitmap b = null;
				if(softReference.get()!=null){
					b = softReference.get().bm;
				}
				if(b != null && !b.isRecycled()) {
					imageView.setImageBitmap(b);
					// On a hit the view is added to the entry's list, so clearCache keeps this
					// bitmap while the view is visible. The list grows by one on every hit.
					softReference.get().arrImageList.add(new WeakReference<ImageView>(imageView));
					return;
				}else{
					cache.remove(url);
				}
				
			}
		}
		queuePhoto(url, imageView, IMAGE_NEED_RECYCLE, displayScreenType);
		setDefaultImage(IMAGE_NEED_RECYCLE, imageView);
	}
	private void setDefaultImage(int cacheType,ImageView imageView) {

	}
	private void displayImage(int cacheType,String url, ImageView imageView, ImageCallbak callbak) {
		synchronized (cacheSmallImages) {
			if (cacheSmallImages.containsKey(url)) {
				SoftReference<Bitmap> softReference = cacheSmallImages.get(url);
				Bitmap bm = softReference.get();
				if(bm != null && !bm.isRecycled()) {
					// When a callback is given, it decides how the bitmap is applied instead of
					// setImageBitmap.
					if(callbak==null){
						imageView.setImageBitmap(softReference.get());
					}else{
						callbak.setResource(imageView, bm);
					}
					return;
				}else{
					cacheSmallImages.remove(url);
				}
			}
		}
		queuePhoto(url, imageView, cacheType, SCREEN_ORIGNAL,callbak);
	}
	private void queuePhoto(String url, ImageView imageView,int cacheType,int displayScreenType) {
		queuePhoto(url,imageView,cacheType,displayScreenType,null);
	}
	/**
	 * Clearing first drops a pending request for the same view, so a reused view loads only its
	 * newest URL. Only the first matching request is removed.
	 */
	private void queuePhoto(String url, ImageView imageView,int cacheType,int displayScreenType,ImageCallbak callbak) {
		if(photosQueue==null)
			photosQueue = new PhotosQueue();
		else
			photosQueue.clear(imageView);

		PhotoToLoad p = new PhotoToLoad(url, imageView,cacheType,displayScreenType,callbak);
		synchronized (photosQueue.photosToLoad) {
			photosQueue.photosToLoad.offer(p);
			photosQueue.photosToLoad.notifyAll();
		}
		// A true status means no loader is running, so one is started at slightly below normal
		// priority and the flag is set to false.
		if (getThreadStatus()) {
			photoLoaderThread = new PhotosLoader();
			photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
			photoLoaderThread.start();
			setThreadStatus(false);
		}

	}

	/**
	 * Tries the local store first. On a miss it opens the URL, hands the stream to CacheStore
	 * under the URL key, and then decodes again from the store. Any exception returns null, and so
	 * does a failed second decode.
	 */
	public Bitmap getBitmap(String url, int displayScreenType) {
		Bitmap b = decodeFileByURL(url,displayScreenType);
		if (b == null) {
			// url为网络绝对路径
			InputStream is = null;
			OutputStream os = null;
			boolean useNetFlag = false;
			try {
				URL imageUrl = new URL(url);
				is = imageUrl.openStream();
				CacheStore.getInstance().put(url, is);
				
				b = decodeFileByURL(url,displayScreenType);
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (useNetFlag) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return b;
	}

	/**
	 * Decodes in two passes over the stored stream. The first pass uses inJustDecodeBounds to read
	 * only the dimensions, and the second decodes with the computed inSampleSize. It returns null
	 * when the store has no stream for the key or an I/O error occurs.
	 */
	private Bitmap decodeFileByURL(String keyWithURL,int displayScreenType) {

		FileInputStream fis = null;

		try {
			int REQUIRED_SIZE ;
			 BitmapFactory.Options o = new BitmapFactory.Options();
		        o.inJustDecodeBounds = true ;
		        
		        fis = (FileInputStream)CacheStore.getInstance().getReadStream(keyWithURL);
		        if(fis == null )
		        	return null;
		        
				BitmapFactory.decodeStream(fis, null, o);

				REQUIRED_SIZE = 270 ;
				
			
			// The bounds pass consumes the stream, so it is closed and a fresh stream is opened
			// for the real decode.
			fis.close();
			int scale = 1;
			int widthTmp = o.outWidth;
			int heightTmp = o.outHeight;
			while (true) {
				// Each pass halves both sides while the halves stay at least 270, and scale doubles
				// per pass. For 1080x1920 this gives 540x960, then 270x480, and stops there with
				// scale 4.
				if (widthTmp / 2 < REQUIRED_SIZE || heightTmp / 2 < REQUIRED_SIZE)
					break;
			    widthTmp /= 2;
			    heightTmp /= 2;
			    scale *= 2;
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			fis = (FileInputStream) CacheStore.getInstance().getReadStream(keyWithURL);
			Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options);
			// widthTmp and heightTmp are the sampled sizes. A vertical screen rotates an image by
			// -90 degrees when its width exceeds 1.2 × height: 600x400 rotates because 600 > 480,
			// while 500x450 stays upright. A horizontal screen is the mirror case, and other types
			// are never rotated.
			if (ImageLoader.SCREEN_VERICAL == displayScreenType) {
				if (widthTmp > heightTmp * 1.2 && bitmap !=null ) {
					Matrix matrix = new Matrix();
					matrix.postRotate(-90);
					Bitmap rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
							matrix, true);
					bitmap = rotateBitmap;
				}

			} else if (ImageLoader.SCREEN_HORIZONAL == displayScreenType) {
				if (heightTmp > widthTmp * 1.2 && bitmap !=null ) {
					Matrix matrix = new Matrix();
					matrix.postRotate(-90);
					Bitmap rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
							matrix, true);
					bitmap = rotateBitmap;
				}
			}

			return bitmap;
		} catch (FileNotFoundException e) {
			// A missing file is logged and falls through to the null return.
			Log.d("ggg", e.toString());

		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			// This closes the second stream; the first one was closed explicitly after the bounds
			// pass.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	/**
	 * Wakes a loader that is waiting on the queue. If the queue is still empty when it wakes, the
	 * emptiness check after the wait ends its loop. A thread that is busy loading is not affected.
	 */
	public void stopThread(){
		if(photoLoaderThread!=null
				&&photosQueue.photosToLoad!=null){
			synchronized (photosQueue.photosToLoad) {
				photosQueue.photosToLoad.notifyAll();
			}
		}
	}

	/**
	 * 清理图片缓存 
	 */
	public void clearCache() {
		// An entry is kept if any recorded view still exists and its window is visible. Otherwise
		// its bitmap is recycled and the entry removed. Entries whose soft reference was already
		// cleared stay in the map.
		synchronized (cache) {
			BitmapAttachImageViews bitmapAttachImageView;
			Bitmap bm;
			boolean bHolder = false;
			Iterator<Map.Entry<String, SoftReference<BitmapAttachImageViews>>> it = cache.entrySet().iterator();
			while (it.hasNext()) {
				bitmapAttachImageView = it.next().getValue().get();
				if(bitmapAttachImageView != null)
				{
					bHolder = false;
					for(WeakReference<ImageView> each:bitmapAttachImageView.arrImageList){
						if(each.get()!=null&&(each.get().getWindowVisibility() == View.VISIBLE)){
							bHolder = true;
							break;
						}
					}
					
					if(!bHolder){
						bm = bitmapAttachImageView.bm;
						if(bm!=null&&!bm.isRecycled())
							bm.recycle();
						it.remove();
					}
				}
			}	
		}
	}
	/**
	 * Applies the same visibility rule to one URL. An entry whose soft reference was cleared is
	 * simply removed.
	 */
	public void clearCache(String imageUrl) {
		if(StringUtil.isBlank(imageUrl))
			return;
		synchronized (cache) {
			SoftReference<BitmapAttachImageViews> bitmapAttachImageView= cache.get(imageUrl);
			Bitmap bm; 
			if(bitmapAttachImageView!=null){
				BitmapAttachImageViews bAI = bitmapAttachImageView.get();
				if(bAI == null){
					cache.remove(imageUrl);
					return;
				}
				for(WeakReference<ImageView> each:bAI.arrImageList){
					if(each.get()!=null&&(each.get().getWindowVisibility() == View.VISIBLE)){
						return;
					}
				}
				bm = bAI.bm;
				cache.remove(imageUrl);
				if(bm==null)
					return;
				bm.recycle();
			}
		}
	}
	/**
	 * 接口：图片加载回调
	 * 
	 */
	public interface ImageCallbak
	{
		/**
		 * Receives the view and the bitmap, both on cache hits and after loads through
		 * ImageLoadedHandler, in place of setImageBitmap.
		 */
		void setResource(ImageView img, Bitmap bm);
	}
	/**
	 * 需要ImageView添加的图片信息
	 * 
	 */
	private class BitmapAttachImageViews
	{
		Bitmap bm;
		/**
		 * Weak references keep the cache from holding views alive.
		 */
		ArrayList<WeakReference<ImageView>> arrImageList = new ArrayList<WeakReference<ImageView>>(); 
		BitmapAttachImageViews(){
		}
	}
	/**
	 * One request. The view is held weakly so a queued request does not keep it alive. The
	 * two-argument constructor defaults to keep-memory and the original display.
	 */
	public class PhotoToLoad {
		public final String url;
		public final WeakReference<ImageView> imageView;
		public final int cacheType;
		public final int imageDisplayType ;
        public final ImageCallbak callback;
		public PhotoToLoad(String u, ImageView i) {
			imageDisplayType = SCREEN_ORIGNAL;
			url = u;
			imageView = new WeakReference<ImageView>(i);
			cacheType = IMAGE_KEEP_MEMORY;
			callback = null;
		}
		public PhotoToLoad(String _url, ImageView i,
				int _cacheType,int _imageDisplayType, ImageCallbak _callback) {
			imageDisplayType = _imageDisplayType;
			url = _url;
			imageView = new WeakReference<ImageView>(i);
			cacheType = _cacheType;
			callback = _callback;
		}
	}
	private class PhotosQueue {
		private Queue<PhotoToLoad> photosToLoad = new LinkedList<PhotoToLoad>();

		/**
		 * Removes the first pending request aimed at the same view instance, compared by identity.
		 */
		public void clear(ImageView image) {
			
			if(photosToLoad.size()==0)
				return;
			synchronized (photosQueue.photosToLoad) { 
				 //遍历所有需要处理的图片，删除与传进来的图片相同的请求项
				Iterator<PhotoToLoad> iter = photosToLoad.iterator();
				PhotoToLoad photoToLoad;
				ImageView tmpImageView ; 
				while (iter.hasNext()) {
					photoToLoad = iter.next();
					if(photoToLoad ==null || photoToLoad.imageView == null)
						continue;
					tmpImageView = photoToLoad.imageView.get();
					if(tmpImageView!=null&&tmpImageView==image){
						iter.remove();
						break;
					}
				}// while end
			}// syn end
		}
	}
	class PhotosLoader extends Thread {
		/**
		 * Waits up to 60 s when the queue is empty and exits if it is still empty afterward. An
		 * idle thread therefore ends after one minute, and the next queuePhoto starts a new one.
		 */
		public void run() {
			try {
				while (true) {
					if (photosQueue.photosToLoad.size() == 0) {
						synchronized (photosQueue.photosToLoad) {
							photosQueue.photosToLoad.wait(60*1000);
						}
					}
					
					if(photosQueue.photosToLoad.size() == 0)
						break;
					
					PhotoToLoad photoToLoad;
					synchronized (photosQueue.photosToLoad) {
						photoToLoad = photosQueue.photosToLoad.poll();
					}
					// Requests whose view has been collected, or taken from the queue meanwhile, are
					// skipped without loading.
					if(photoToLoad == null || photoToLoad.imageView.get() == null)
						continue;
					Bitmap bmp = getBitmap(photoToLoad.url,photoToLoad.imageDisplayType);
					if (bmp != null) {
						// Corners are rounded before caching, so the cache holds the rounded
						// version.
						if(photoToLoad.cacheType == ImageLoader.ROUND_CORNAL_IMAGE_NEED_RECYCEL){
							bmp = ImageUtil.getRoundedCornerBitmap(bmp);
						}
						ImageView tmpImageView = photoToLoad.imageView.get();
						if(tmpImageView==null)
							continue;
						// The recycle type goes into cache with the view recorded. Other types go
						// into cacheSmallImages only while it holds fewer than 300 entries; past
						// that, loaded images are shown but not cached.
						if(photoToLoad.cacheType==ImageLoader.IMAGE_NEED_RECYCLE){
							synchronized (cache) {
								BitmapAttachImageViews cacheItem = new BitmapAttachImageViews();
								cacheItem.bm = bmp;
								cacheItem.arrImageList.add(new WeakReference<ImageView>(tmpImageView));
								cache.put(photoToLoad.url, new SoftReference<BitmapAttachImageViews>(cacheItem));
							}
						}else{
							synchronized (cacheSmallImages) {
								if (cacheSmallImages.size() < HARD_CACHE_CAPACITY* CACHE_UP_LIMIT_SCALE) {
									cacheSmallImages.put(photoToLoad.url, new SoftReference<Bitmap>(bmp));
								}
							}
						}
						
						// The view may have been reused for another URL during the load, so the
						// bitmap is delivered only while the view's tag still equals this
						// request's URL. Callers must set that tag to the URL string.
						if (((String) tmpImageView.getTag()).equals(photoToLoad.url)) {
							ImageLoadedHandler.getInstance().notifyLoaded(tmpImageView,bmp,photoToLoad.callback);
						}
					}
				}//while end
			} catch (InterruptedException e) {
				Log.d("ggg", e.toString());
			}finally{
				// On exit the pending requests are dropped and the status is set to true, so the
				// next queuePhoto starts a fresh thread.
				if (photosQueue.photosToLoad.size() != 0) {
					synchronized (photosQueue.photosToLoad) {
						photosQueue.photosToLoad.clear();
					}
				}
				setThreadStatus(true);
			}
		}
	}
}
