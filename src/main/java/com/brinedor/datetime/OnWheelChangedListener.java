package com.brinedor.datetime;

/**
 * The listener interface for receiving onWheelChanged events.
 */
public interface OnWheelChangedListener {
	
	/**
	 * Called when current wheel changed.
	 *
	 * @param wheel the wheel
	 * @param oldValue the old value
	 * @param newValue the new value
	 */
	void onChanged(WheelView wheel,int oldValue,int newValue);
}
