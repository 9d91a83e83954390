package com.mivorio.dev654108.app649972;

import com.mivorio.dev654108.app649972.CacheItem.ItemStatus;

/**
 * Told when the status of a cache item changes.
 */
public interface CacheListener {
	/**
	 * AudioCacheMap calls this outside its lock, and only when the status really changed.
	 */
	void onStatusChanged(String url, ItemStatus status);
}
