// Stand-in for the Baidu location SDK's BDLocation: one fix taken from an Android Location.
package com.baidu.location;

public class BDLocation {
	public static final int TypeGpsLocation = 61;
	public static final int TypeNetWorkLocation = 161;

	double latitude, longitude;
	float radius, speed;
	int locType;

	public double getLatitude() { return latitude; }
	public double getLongitude() { return longitude; }
	public float getRadius() { return radius; }
	/** km/h. */
	public float getSpeed() { return speed; }
	public int getLocType() { return locType; }
}
