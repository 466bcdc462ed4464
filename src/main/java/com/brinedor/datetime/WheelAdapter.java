package com.brinedor.datetime;

/**
 * The Interface WheelAdapter, used by WheelView to get data to show on wheel.
 */
public interface WheelAdapter {
	
	/**
	 * Returns items count.
	 *
	 * @return the items count
	 */
	int getItemsCount();
	
	/**
	 * Returns item by index.
	 *
	 * @param index the item index
	 * @return the item or NULL
	 */
	String getItem(int index);
	
	/**
	 * Returns maximum item length.
	 *
	 * @return the maximum length
	 */
	int getMaximumLength();
}
