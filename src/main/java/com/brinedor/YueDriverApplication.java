/*
 * Application object that lives for the whole process. onCreate stores the singleton, starts the
 * map SDK and the push service, and copies the bundled city database. Screens register through
 * addActivity, and exit finishes every registered screen. The local database adapter is built
 * lazily on first request.
 */
package com.brinedor;

import android.app.Activity;
import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.SDKInitializer;
import com.brinedor.db.DataBaseAdapter;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

public class YueDriverApplication extends Application {

	/**
	 * Assigned in onCreate; getInstance returns null until then.
	 */
	private static YueDriverApplication instance;
	// 打开过的界面，退出时统一关闭
	private List<Activity> activities = new LinkedList<Activity>();
	private DataBaseAdapter dbAdapter;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		SDKInitializer.initialize(this);
		JPushInterface.init(this);
		copyCityDb();
	}

	/** 省市数据库随应用发布在 assets 中，首次运行时复制到数据库目录 */
	private void copyCityDb() {
		File db = getDatabasePath("city.db");
		// An existing copy is never overwritten, so a changed asset does not replace the database
		// already on the device.
		if (db.exists())
			return;
		db.getParentFile().mkdirs();
		try (InputStream in = getAssets().open("city.db")) {
			FileUtils.copyInputStreamToFile(in, db);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static YueDriverApplication getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		// Duplicate registrations are ignored, so exit finishes each screen once.
		if (!activities.contains(activity))
			activities.add(activity);
	}

	/** 关闭所有界面 */
	public void exit() {
		for (Activity a : activities) {
			if (!a.isFinishing())
				a.finish();
		}
		activities.clear();
	}

	public synchronized DataBaseAdapter getDbAdapter() {
		// Synchronized so concurrent first callers share a single adapter.
		if (dbAdapter == null)
			dbAdapter = new DataBaseAdapter(this);
		return dbAdapter;
	}

	/** 图片缓存目录 */
	public String getFilePath() {
		File dir = getExternalCacheDir();
		// The external cache is null when shared storage is unavailable, so internal cache is used
		// instead.
		if (dir == null)
			dir = getCacheDir();
		return new File(dir, "images").getAbsolutePath();
	}
}
