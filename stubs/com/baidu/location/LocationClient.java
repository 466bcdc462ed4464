// Stand-in for the Baidu location SDK's LocationClient: hands on Android's LocationManager last known fix.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();
	private boolean started;
	private final Runnable scan = new Runnable() {
		public void run() {
			deliver();
			if (started && option.scanSpan >= 1000) handler.postDelayed(this, option.scanSpan);
		}
	};
	private final Runnable once = new Runnable() {
		public void run() { deliver(); }
	};

	public LocationClient(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) { this.option = option; }

	public boolean isStarted() { return started; }

	public void start() {
		if (started) return;
		started = true;
		handler.post(scan);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(scan);
		handler.removeCallbacks(once);
	}

	public void requestLocation() {
		if (started) handler.post(once);
	}

	/** Reads the last known fix (GPS, then network) and hands it to every listener; no fix, no call. */
	private void deliver() {
		if (!started) return;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location fix = last(lm, LocationManager.GPS_PROVIDER);
		int type = BDLocation.TypeGpsLocation;
		if (fix == null) {
			fix = last(lm, LocationManager.NETWORK_PROVIDER);
			type = BDLocation.TypeNetWorkLocation;
		}
		// No fix, no callback; Baidu's client still calls onReceiveLocation, with an error
		// locType.
		if (fix == null) return;
		BDLocation loc = new BDLocation();
		// Android's raw WGS-84 degrees; Baidu's client gives coordinates in the option's coorType,
		// such as bd09ll, which this one never applies.
		loc.latitude = fix.getLatitude();
		loc.longitude = fix.getLongitude();
		loc.radius = fix.getAccuracy();
		loc.speed = fix.getSpeed() * 3.6f;
		loc.locType = type;
		for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) l.onReceiveLocation(loc);
	}

	private static Location last(LocationManager lm, String provider) {
		try {
			return lm == null ? null : lm.getLastKnownLocation(provider);
		} catch (RuntimeException e) { // no permission or no such provider
			return null;
		}
	}
}
