// Stand-in for the Baidu location SDK's LocationClientOption: keeps the options set on it.
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;
	String coorType, prodName;
	int priority, scanSpan;

	public void setOpenGps(boolean openGps) { this.openGps = openGps; }
	public void setCoorType(String coorType) { this.coorType = coorType; }
	public void setPriority(int priority) { this.priority = priority; }
	public void setProdName(String prodName) { this.prodName = prodName; }
	/** Below 1000 ms one fix per start; from 1000 ms on, a fix every scanSpan ms. */
	public void setScanSpan(int scanSpan) { this.scanSpan = scanSpan; }
}
