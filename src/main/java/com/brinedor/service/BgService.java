/*
 * Foreground service that has LocationService started every four minutes through a repeating
 * wake-up alarm, and cancels that alarm when destroyed. Each start command re-arms the alarm and
 * posts its low-importance notification.
 */
package com.brinedor.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.brinedor.R;

import java.util.Calendar;

public class BgService extends Service {
	private Context context;
	private AlarmManager alarmMgr;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = this.getApplicationContext();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		alarmMgr = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
		setAlarmToUploadLocation();
		getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("bgservice", "BgService", NotificationManager.IMPORTANCE_LOW));
		PendingIntent pintent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(this, "bgservice").setSmallIcon(R.drawable.ic_launcher).setTicker("bgservice正在运行")
				.setContentTitle("bgservice正在运行").setContentText("bgservice正在运行").setContentIntent(pintent).build();
		// Notification id 2 keeps it apart from LocationService's id 1, so both foreground
		// notifications can show at once.
		startForeground(2, notification);
		Log.i("BgService", "开启");
		// 此常量允许系统关闭服务 重启后在检查
		return Service.START_REDELIVER_INTENT;
	}

	// 启动服务
	private void setAlarmToUploadLocation() {
		// 四分钟触发一次
		long INTERVAL_TIME = 4 * 60 * 1000;
		Intent intent = new Intent(this, LocationService.class);
		// Request code 0 and the same target give an equal PendingIntent every time, so a new
		// setRepeating replaces the earlier alarm, and onDestroy can rebuild it to cancel.
		PendingIntent alarmIntent = PendingIntent.getService(this, 0, intent,
				Intent.FLAG_ACTIVITY_NEW_TASK | PendingIntent.FLAG_IMMUTABLE);
		// 4 * 60 * 1000 = 240000 ms between starts; the first fires at once because the trigger
		// time is now.
		long now = Calendar.getInstance().getTimeInMillis();
		alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, now, INTERVAL_TIME,
				alarmIntent);

	}

	@Override
	public void onDestroy() {
		Intent intent = new Intent(this, LocationService.class);
		PendingIntent alarmIntent = PendingIntent.getService(this, 0, intent,
				Intent.FLAG_ACTIVITY_NEW_TASK | PendingIntent.FLAG_IMMUTABLE);
		// alarmMgr is only set in onStartCommand, so this expects the service to have been started
		// at least once.
		alarmMgr.cancel(alarmIntent);
		super.onDestroy();
	}

}
