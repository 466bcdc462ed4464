// Stand-in for Umeng's UmengUpdateListener interface.
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int statusCode, UpdateResponse updateResponse);
}
