package com.mivorio.dev654108.app649972;

import com.mivorio.dev654108.app649972.CacheItem.ItemStatus;

/**
 * An audio cache: items keyed by URI, each with a status, a file path, a saved flag and a stored
 * value.
 */
public interface CacheStore {
	/** Whether the cache holds an item for the URI. */
	boolean containsItem(String uri);

	/** Whether the item for the URI has been downloaded and saved. */
	boolean isCached(String uri);

	/**
	 * In AudioCacheMap, NONE when the URI has no item.
	 */
	ItemStatus getItemStatus(String uri);

	void setItemStatus(String uri, ItemStatus status);

	void setItemPath(String uri, String path);

	void setItemSaved(String uri, boolean isSaved);

	/**
	 * In AudioCacheMap, adds an item for an unknown URI.
	 */
	void setItemValue(String from, int value);

	void setItemValue(String from, int value, ItemStatus status);

	/**
	 * In AudioCacheMap, never null. An unknown URI gets a new item that the cache does not hold.
	 */
	CacheItem getCacheItem(String from);

	/** Makes the path of the file a URI is downloaded to. */
	String generateFilePath(String uri);

	/**
	 * In AudioCacheMap, "" when the URI has no item or no path.
	 */
	String getItemFilePath(String uri);

	/**
	 * Only the last part of the path, or "" when there is none.
	 */
	String getItemFileName(String uri);

	/** Path of the directory holding the cached files. */
	String getCachePath();

	/** Sets the listener told of each status change; null for none. */
	void setListener(CacheListener listener);
}
