package com.mivorio.dev654108.app649972;

/**
 * One entry of the audio cache: the status of a URI, the path of its downloaded file, whether
 * that file is saved in the cache, and a stored value (such as the playback position).
 */
public final class CacheItem {

	/** States a cached audio item goes through. */
	public enum ItemStatus {
		/**
		 * Stored and parceled by name. Renaming or removing a constant makes saved data with it
		 * unreadable.
		 */
		NONE,
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	/** Current status. */
	public ItemStatus status = ItemStatus.NONE;

	/** Path of the downloaded file, or "" when none has been made. */
	public String path = "";

	/** Whether the downloaded file is kept in the cache. */
	public boolean saved;

	/** Value stored for the item. */
	public int value;

	/**
	 * @return	A new item with no status, path or value.
	 */
	public static CacheItem empty() {
		// Each call gives a new item, so changing one changes no other.
		return new CacheItem();
	}
}
