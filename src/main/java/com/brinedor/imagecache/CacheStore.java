/*
 * Keeps a disk cache of downloaded content under the application's file path, one file per URL key
 * inside a numbered bucket folder derived from the key's hash code. put and the write streams
 * create the bucket folder and the file, while get, getReadStream, exists and remove rebuild the
 * same path from the key and touch only that file. A daemon thread started in the private
 * constructor wakes every ten minutes and, once a listing reaches 200 entries, deletes files left
 * unmodified for four days. getReadStream refreshes a file's modified time on each read, so files
 * still being read stay out of that sweep.
 */
package com.brinedor.imagecache;

import com.brinedor.YueDriverApplication;
import com.brinedor.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * 缓存文件类
 *
 */
public class CacheStore implements ICache<String> {

	/** 最大Cache缓存内容文件数 */
	private static final int MAX_CACHE_CAPACITY = 200;
	/** 最大Cache可以生存 (超过10分钟把 缓存中超过 时间的文件 清除掉) */
	private static final int CLEANING_INTERVAL = 10 * 60 * 1000;

	/**
	 * Four days in milliseconds, 345,600,000, which still fits in an int; it is compared with now
	 * minus lastModified.
	 */
	private static final int EXPIRATION_TIME   = 4 * 24 * 60 * 60 * 1000;	//过期文件会被清理掉
	private static final int MAX_CACHE_SIZE    = 4096;						//影像缓存硬盘的总大小


	/**
	 * Built when the class is first initialised, so the cleaning thread starts once, and
	 * YueDriverApplication.getInstance() must already return the application at that point.
	 */
	private static final CacheStore instance = new CacheStore();
	/**
	 * Field initialisers run before the constructor body, so the thread below already sees this
	 * path.
	 */
	private String filePath = YueDriverApplication.getInstance().getFilePath();
	
	public static CacheStore getInstance(){
		return instance;
	}

	/**
	 * 收集 root 下的文件和目录，最多收集 最大的设置文件数    
	 * @param files
	 * @param root
	 */
	private static void listFiles(Collection<File> files, File root) {
		// Depth first, with a folder added only after its contents, so children come before their
		// parent in the list; entries are added only while the list holds fewer than 200, e.g. a
		// tree of 250 files yields the first 200 found.
		final File[] entries = root.listFiles();
		if (entries != null) {
			for (File entry : entries) {
				if (entry.isDirectory()) {
					listFiles(files, entry);
					if (files.size() >= MAX_CACHE_CAPACITY) {
						return;
					} else {
						files.add(entry);
					}
				} else {
					if (files.size() >= MAX_CACHE_CAPACITY) {
						return;
					} else {
						files.add(entry);
					}
				}


			}
		}
	}

	/**
	 * 获取 文件路径filePath  下面的文件大小 
	 * @param root
	 */
	private long getCurrentCacheSize(File root) {
		// Recursively sums the byte lengths of every file below root; a root that cannot be listed
		// gives null entries and adds 0.
		long size = 0;
		final File[] entries = root.listFiles();
		if (entries != null) {
			for (File entry : entries) {
				if (entry.isDirectory()) {
					size += getCurrentCacheSize(entry);
				} else {
					size += entry.length();
				}
			}
		}
		return size;
	}

	private CacheStore() {
		final File cacheRoot = new File(filePath);
		Thread cacheMaintainingThread = new Thread() {
			public void run() {
				List<File> tmpFileList = new ArrayList<File>();
				while (true) {
					/* 如果缓存文件地址是空（没SD卡），且 缓存的文件大小大于预先设置的参数，开始清空缓存*/
					if (cacheRoot.equals("")
							&& getCurrentCacheSize(cacheRoot) >= MAX_CACHE_SIZE) {
						listFiles(tmpFileList, cacheRoot);
						for (File content : tmpFileList) {
							if (!content.getName().contains(".apk")   // 不把 apk  和 tmp的文件删除
									&& !content.getName().contains(".tmp")) {
								
								content.delete();
						
							}
						}
					}
					/* 如果超出最大缓存数，删除 超过生存时间未被访问的文件 */
					tmpFileList.clear();
					// Cleared first so each pass starts from a fresh listing capped at 200
					// entries, and the sweep runs only when that cap is reached.
					listFiles(tmpFileList, cacheRoot);
					if (tmpFileList != null
							&& tmpFileList.size() >= MAX_CACHE_CAPACITY) {
						Date now = new Date();
						for (File content : tmpFileList) {
							// Folders get no age check, but File.delete fails on a folder that
							// still holds files, so only emptied buckets go.
							if (content.isDirectory()) {
								content.delete();
							} else if (now.getTime() - content.lastModified() 
									>= EXPIRATION_TIME
									&& !content.getName().contains(".apk")
									&& !content.getName().contains(".tmp")) {
								// A file that cannot be deleted now is queued for removal when the
								// JVM exits.
								if (!content.delete()) {
									content.deleteOnExit();
								}
							}
						}
					}

					// An interrupt is swallowed and the loop goes on, so the thread runs until the
					// process ends.
					try {
						Thread.sleep(CLEANING_INTERVAL);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		// A daemon thread does not keep the JVM alive on its own.
		cacheMaintainingThread.setDaemon(true); //后台运行静默清理垃圾
		cacheMaintainingThread.start();
	}
	//URL获得sdcard上图片缓存文件路径
	private String getHashFilepath(String s){
		return StringUtil.isBlank(s) ? null :
			filePath + "/" + String.valueOf(Math.abs(s.hashCode()) % 1000) 
				+"/" + s.replace("//", "").replace(":", "").replace("/", "").replace(".", "");
	} 
	

	/**
	 * Same bucket and file name rules as getHashFilepath, split apart so put can create the folder
	 * before the file.
	 */
	private String getHashDirpath(String s){
		return StringUtil.isBlank(s) ? null : String.valueOf(Math.abs(s.hashCode()) % 1000);
	} 
	
	private String getFileName(String url){
		return StringUtil.isBlank(url) ? null :
			url.replace("//", "").replace(":", "").replace("/", "").replace(".", "");
	}

	/**
	 * Returns an open FileInputStream the caller must close, or null when the file is absent or
	 * cannot be opened; unlike getReadStream it leaves the modified time unchanged.
	 */
	@Override
	public Object get(String key) {
		File cf = new File(getHashFilepath(key)); 	   //判断文件是否存在
		FileInputStream fi = null;
		if(cf.exists()){						    //存在就打开
			try {
				fi = new FileInputStream(cf);
			} catch (FileNotFoundException e) {
				fi = null;
			}
		} else {
			fi = null;
		}
		return fi;
	}

	@Override
	public Object get(String key, Object def) {
		Object r = get(key);
		return r != null ? r : def;
	}
	/**
	 * 把输入流写入缓存文件
	 */
	@Override
	public synchronized void put(String key, Object value) {
		// Synchronized on the singleton so two put calls never write at once; the bucket folder is
		// made first because FileOutputStream does not create parent folders.
		File imageDirHash  = new File(filePath +"/"+ getHashDirpath(key));
		imageDirHash.mkdirs();
		File imageFile = new File(imageDirHash ,getFileName(key));
		
		// Takes ownership of value, which must be an InputStream: it is copied in 8 KB chunks
		// until read returns -1, then closed in finally.
		InputStream in = (InputStream)value;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(imageFile);
			byte[] b = new byte[8192];
			int len = 0;
			while ((len = in.read(b)) > -1) {
				out.write(b, 0, len);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// A copy cut short is dropped, so exists and the readers never take it for the image.
			imageFile.delete();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}


	public InputStream getReadStream(String url) {
		FileInputStream is = null;
		
		String path = getHashFilepath(url);
		if (path != null) {
			File file = new File(path);
			try {
				if (!file.exists()) {
					return null;
				}
				// Refreshing the modified time makes the cleaning thread's four days count from
				// the last read.
				file.setLastModified(System.currentTimeMillis());
				is = new FileInputStream(file);
			} catch (IllegalArgumentException e) {
			} catch (FileNotFoundException e) {
			}
		}
		return is;
	}
	
	public OutputStream getWriteStream(String url) {
		// A blank url gives a null path, and new File(null) throws NullPointerException. The
		// bucket directory is created when missing.
		File file = new File(getHashFilepath(url));
		FileOutputStream os = null;
		try {
			// The parent folder and an empty file are made before the stream opens; on IOException
			// null is returned.
			file.getParentFile().mkdirs();
			file.createNewFile();
			os = new FileOutputStream(file);
		} catch (IOException e) {
		}
		
		return os;
	}
	
	public OutputStream getWriteStream(String url, int size) {
		File file = new File(getHashFilepath(url));
		FileOutputStream os = null;
		try {
			file.getParentFile().mkdirs();
			file.createNewFile();
			os = new FileOutputStream(file);
		} catch (IOException e) {
		}
		
		return os;
	}

	@Override
	public void remove(String key) {
		String path = getHashFilepath(key);
		if (path == null) {
			return;
		}
		File file = new File(path);
		if (!file.delete()) {
			file.deleteOnExit();
		}
	}

	@Override
	public boolean exists(String key) {
		// Checks only presence on disk; a blank key counts as absent.
		String path = getHashFilepath(key);
		if (path == null) {
			return false;
		}
		File file = new File(path);
		return file.exists();
	}
}
