package com.mivorio.dev654108.app649972;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.mivorio.dev654108.app649972.CacheItem.ItemStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The in-memory audio cache. Items are kept by URI; the map is passed between the cache services
 * as a Parcelable and written to local storage by AudioCacheSaver.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

	/** Shared placeholder for no cache. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/** Name of the cache directory. */
	private static final String CACHE_DIR = "audio";

	/**
	 * Keyed by URI. Every access holds this object's lock, since item() adds entries and HashMap
	 * must not be changed by two threads at once.
	 */
	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

	/** Directory of the cached files; found from the app context when first asked for. */
	private String cachePath;

	/** Told of each status change. */
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/** Returns the item for the URI, adding a new one when there is none. */
	private CacheItem item(final String uri) {
		// The caller must hold the lock. read and the Creator call this on a new map that no other
		// thread can see yet. A lookup of an unknown URI adds it, so each setter creates the item
		// it sets.
		CacheItem item = items.get(uri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public synchronized boolean containsItem(final String uri) {
		return items.containsKey(uri);
	}

	@Override
	public synchronized boolean isCached(final String uri) {
		final CacheItem item = items.get(uri);
		return (item != null) && item.saved;
	}

	@Override
	public synchronized ItemStatus getItemStatus(final String uri) {
		final CacheItem item = items.get(uri);
		return (item != null) ? item.status : ItemStatus.NONE;
	}

	@Override
	public void setItemStatus(final String uri, final ItemStatus status) {
		final boolean changed;
		synchronized (this) {
			final CacheItem item = item(uri);
			// Compared before overwriting, so setting the same status twice tells the listener
			// only once.
			changed = (item.status != status);
			item.status = status;
		}
		// The listener is called outside the lock.
		final CacheListener listener = this.listener;
		if (changed && (listener != null)) {
			listener.onStatusChanged(uri, status);
		}
	}

	@Override
	public synchronized void setItemPath(final String uri, final String path) {
		// A null path is kept as "", so write and getItemFileName never get null.
		item(uri).path = (path != null) ? path : "";
	}

	@Override
	public synchronized void setItemSaved(final String uri, final boolean isSaved) {
		item(uri).saved = isSaved;
	}

	@Override
	public synchronized void setItemValue(final String from, final int value) {
		item(from).value = value;
	}

	@Override
	public void setItemValue(final String from, final int value, final ItemStatus status) {
		setItemValue(from, value);
		setItemStatus(from, status);
	}

	@Override
	public synchronized CacheItem getCacheItem(final String from) {
		final CacheItem item = items.get(from);
		// An unknown URI gets a new item that is not added to the map, so changing it does not
		// change the cache.
		return (item != null) ? item : CacheItem.empty();
	}

	/**
	 * The file name is the MD5 of the URI, so that different URIs never share a file, followed by
	 * the extension of the URI.
	 */
	@Override
	public String generateFilePath(final String uri) {
		String name;
		try {
			// 16 bytes, which give a 32-character hex name.
			final byte[] digest = MessageDigest.getInstance("MD5").digest(uri.getBytes("UTF-8"));
			final StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// The mask and "%02x" keep leading zeros: byte 0x0a gives "0a", not "a".
				hex.append(String.format("%02x", b & 0xff));
			}
			name = hex.toString();
		} catch (NoSuchAlgorithmException | IOException e) {
			// Unlike the MD5 name, this hash can give two URIs the same name.
			name = Integer.toHexString(uri.hashCode());
		}
		// For example, ".../song.mp3" adds ".mp3" to the hex name. With no extension, no dot is
		// added.
		final String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
		if ((extension != null) && (extension.length() > 0)) {
			name += "." + extension;
		}
		return new File(getCachePath(), name).getPath();
	}

	@Override
	public synchronized String getItemFilePath(final String uri) {
		final CacheItem item = items.get(uri);
		return (item != null) ? item.path : "";
	}

	@Override
	public String getItemFileName(final String uri) {
		final String path = getItemFilePath(uri);
		return (path.length() > 0) ? new File(path).getName() : "";
	}

	/**
	 * The cache directory is in the app's external cache directory, or in its internal one while
	 * external storage is missing.
	 */
	@Override
	public synchronized String getCachePath() {
		// An empty path counts as unset, so a map read back with "" looks the path up again.
		if ((cachePath == null) || (cachePath.length() == 0)) {
			final Context context = MivorioApplication.getAppContext();
			if (context == null) {
				// Not stored, so a later call tries again once the context exists.
				return "";
			}
			File dir = context.getExternalCacheDir();
			if (dir == null) {
				dir = context.getCacheDir();
			}
			cachePath = new File(dir, CACHE_DIR).getPath();
		}
		return cachePath;
	}

	@Override
	public void setListener(final CacheListener listener) {
		this.listener = listener;
	}

	/** Writes the cache to a stream, as read back by read. */
	synchronized void write(final DataOutputStream out) throws IOException {
		// writeUTF rejects null, so an unset path is written as "". The field order must match
		// read.
		out.writeUTF((cachePath != null) ? cachePath : "");
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.status.name());
			out.writeUTF(item.path);
			out.writeBoolean(item.saved);
			out.writeInt(item.value);
		}
	}

	/** Reads a cache written by write. */
	static AudioCacheMap read(final DataInputStream in) throws IOException {
		final AudioCacheMap map = new AudioCacheMap();
		map.cachePath = in.readUTF();
		final int count = in.readInt();
		for (int i = 0; i < count; i++) {
			// When a URI appears twice, the later entry's fields overwrite the earlier one's.
			final CacheItem item = map.item(in.readUTF());
			try {
				item.status = ItemStatus.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				// A status name that is not a constant fails the whole read.
				throw new IOException(e);
			}
			item.path = in.readUTF();
			item.saved = in.readBoolean();
			item.value = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(final Parcel dest, final int flags) {
		// The order of fields must match createFromParcel.
		dest.writeString(cachePath);
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.status.name());
			dest.writeString(item.path);
			dest.writeInt(item.saved ? 1 : 0);
			dest.writeInt(item.value);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(final Parcel source) {
			final AudioCacheMap map = new AudioCacheMap();
			map.cachePath = source.readString();
			final int count = source.readInt();
			for (int i = 0; i < count; i++) {
				final CacheItem item = map.item(source.readString());
				item.status = ItemStatus.valueOf(source.readString());
				item.path = source.readString();
				item.saved = (source.readInt() != 0);
				item.value = source.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(final int size) {
			return new AudioCacheMap[size];
		}
	};
}
