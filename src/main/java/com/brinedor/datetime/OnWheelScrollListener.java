package com.brinedor.datetime;

/**
 * The listener interface for receiving onWheelScroll events.
 */
public interface OnWheelScrollListener {
	
	/**
	 * Called when scrolling having started.
	 *
	 * @param wheel the wheel
	 */
	void onScrollingStarted(WheelView wheel);
	
	/**
	 * Called when scrolling having finished.
	 *
	 * @param wheel the wheel
	 */
	void onScrollingFinished(WheelView wheel);
}
