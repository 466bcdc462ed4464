package com.brinedor.imagecache;

/**
 * 图片缓存的接口
 */
public interface ICache<T> {
	/**
	 * 通过key图片本地地址  获取内容
	 * @param key
	 * @return
	 */
	Object get(T key);

	/**  
	 * 获取内容，不存在时返回默认值def
	 * @param key
	 * @param def
	 * @return
	 */
	Object get(T key, Object def);

	/**
	 * 下载Key图片地址的内容到本地磁盘
	 * @param key
	 * @param value
	 */
	void put(T key, Object value);

	/**
	 *  删除已经缓存的内容key
	 * @param key
	 */
	void remove(T key);

	/**
	 * 已经缓存key
	 * @param key
	 * @return
	 */
	boolean exists(T key);
}
