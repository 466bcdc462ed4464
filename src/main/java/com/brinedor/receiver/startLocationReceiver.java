/*
 * Starts LocationService when a broadcast arrives and the service is not found in the
 * running-service list.
 */
package com.brinedor.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brinedor.service.LocationService;

import java.util.List;

public class startLocationReceiver extends BroadcastReceiver {
    private String TAG="startLocationReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "屏幕解锁：ACTION_USER_PRESENT触发");
		// The name is compared with each running service's full class name, so it must match
		// LocationService's package and class exactly.
		if(!this.isServiceStart(context, "com.brinedor.service.LocationService")){
			Intent i=new Intent(context,LocationService.class);
			context.startService(i);
			Log.i(TAG, "LocationService未运行");
		}else{
			Log.i(TAG, "LocationService运行中");
		}
	}
	private boolean isServiceStart(Context context, String Servicename) {
		boolean isStart=false;
		ActivityManager manager= (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// At most 40 running services are returned; if LocationService lies beyond them it reads
		// as not running and startService is called again.
		List<ActivityManager.RunningServiceInfo> runningService = manager.getRunningServices(40);
		for(int i=0;i<runningService.size();i++){
			if(runningService.get(i).service.getClassName().toString().equals(Servicename))
			  {	isStart=true;
			    break;
			  }
		}
		return isStart;
	}
}
