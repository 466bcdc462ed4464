// Stand-in for the Baidu search SDK's GeoCoder: hands on to android.location.Geocoder, answers on the main looper.
package com.baidu.mapapi.search.geocode;

import android.app.ActivityThread;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class GeoCoder {
	private static Geocoder geocoder;
	private static Context geocoderContext;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() { return new GeoCoder(); }

	/** The Android Geocoder that every GeoCoder asks (one per application; Robolectric's ShadowGeocoder sets its answers). */
	public static synchronized Geocoder androidGeocoder() {
		Context app = ActivityThread.currentApplication();
		if (geocoder == null || geocoderContext != app) {
			geocoder = new Geocoder(app);
			geocoderContext = app;
		}
		return geocoder;
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) { this.listener = listener; }

	public boolean geocode(GeoCodeOption option) {
		final GeoCodeResult r = new GeoCodeResult();
		r.address = option.address;
		// Unlike Baidu's search, the city is only prefixed to the address text, with no separator,
		// and Android's Geocoder is asked for one match.
		String q = (option.city == null ? "" : option.city) + option.address;
		androidGeocoder().getFromLocationName(q, 1, new Geocoder.GeocodeListener() {
			public void onGeocode(List<Address> found) {
				Address a = found.isEmpty() ? null : found.get(0);
				if (a != null && a.hasLatitude() && a.hasLongitude()) {
					r.error = SearchResult.ERRORNO.NO_ERROR;
					r.location = new LatLng(a.getLatitude(), a.getLongitude());
				}
				deliver(r, null);
			}

			public void onError(String message) {
				r.error = SearchResult.ERRORNO.NETWORK_ERROR;
				deliver(r, null);
			}
		});
		return true;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		final ReverseGeoCodeResult r = new ReverseGeoCodeResult();
		androidGeocoder().getFromLocation(option.location.latitude, option.location.longitude, 1, new Geocoder.GeocodeListener() {
			public void onGeocode(List<Address> found) {
				if (!found.isEmpty()) {
					Address a = found.get(0);
					r.error = SearchResult.ERRORNO.NO_ERROR;
					r.address = a.getAddressLine(0);
					r.addressDetail.city = a.getLocality();
				}
				deliver(null, r);
			}

			public void onError(String message) {
				r.error = SearchResult.ERRORNO.NETWORK_ERROR;
				deliver(null, r);
			}
		});
		return true;
	}

	private void deliver(final GeoCodeResult g, final ReverseGeoCodeResult rg) {
		final OnGetGeoCoderResultListener l = listener;
		if (l != null) handler.post(new Runnable() {
			public void run() {
				if (g != null) l.onGetGeoCodeResult(g);
				else l.onGetReverseGeoCodeResult(rg);
			}
		});
	}
}
