// Stand-in for the Baidu search SDK's ReverseGeoCodeResult: the address found for a point.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {
	/**
	 * Only city here; Baidu's AddressComponent also holds province, district and street.
	 */
	public static class AddressComponent {
		public String city;
	}

	String address;
	final AddressComponent addressDetail = new AddressComponent();

	public String getAddress() { return address; }

	public AddressComponent getAddressDetail() { return addressDetail; }

	@Override
	public String toString() { return "ReverseGeoCodeResult " + error + " " + address; }
}
