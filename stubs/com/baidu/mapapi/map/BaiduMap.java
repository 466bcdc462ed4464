// Stand-in for the Baidu map SDK's BaiduMap: keeps the status, location data, overlays and listeners set on it.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

public class BaiduMap {
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>(); // screens add markers from worker threads too
	private MapStatus status = new MapStatus(null, 12f);
	private boolean myLocationEnabled;
	private MyLocationData locationData;
	private MyLocationConfigeration locationConfig;
	private OnMarkerClickListener markerClickListener;

	BaiduMap() {
	}

	public void setMapStatus(MapStatusUpdate update) {
		if (update != null) status = update.applyTo(status);
	}

	public void animateMapStatus(MapStatusUpdate update) { setMapStatus(update); }

	public MapStatus getMapStatus() { return status; }

	/**
	 * Only stored; Baidu's map draws the location point from these, this one draws nothing.
	 */
	public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

	public void setMyLocationConfigeration(MyLocationConfigeration config) { locationConfig = config; }

	public void setMyLocationData(MyLocationData data) { locationData = data; }

	public MyLocationData getLocationData() { return locationData; }

	public Overlay addOverlay(OverlayOptions options) {
		Overlay o = options.newOverlay();
		overlays.add(o);
		return o;
	}

	public void clear() { overlays.clear(); }

	/** The overlays now on the map, in the order added. */
	public List<Overlay> getOverlays() { return new ArrayList<Overlay>(overlays); }

	public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }

	/** A tap on a marker of this map: hands it to the click listener, as the SDK's renderer does. */
	public boolean clickMarker(Marker marker) {
		return overlays.contains(marker) && markerClickListener != null && markerClickListener.onMarkerClick(marker);
	}
}
