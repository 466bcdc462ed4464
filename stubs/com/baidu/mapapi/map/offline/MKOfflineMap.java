// Stand-in for the Baidu map SDK's offline map manager: no offline maps are ever downloaded here.
package com.baidu.mapapi.map.offline;

public class MKOfflineMap {
	public boolean init(MKOfflineMapListener listener) { return true; }

	/** Nothing is downloaded, so there is no update info for any city. */
	public void getUpdateInfo(int cityId) {
	}
}
