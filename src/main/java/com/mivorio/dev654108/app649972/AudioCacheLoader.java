package com.mivorio.dev654108.app649972;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file EXTRA_FILENAME from the app's files directory and answers with a LOADED
 * broadcast carrying the file name and the AudioCacheMap read, or with CANCELLED or ERROR. A file
 * that does not exist yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super(AudioCacheLoader.class.getSimpleName());
	}

	public static final String BROADCAST_LOADED = "com.mivorio.dev654108.app649972.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev654108.app649972.AudioCacheLoader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev654108.app649972.AudioCacheLoader.broadcast.ERROR";

	public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev654108.app649972.extra.AUDIO_CACHE";
	public static final String EXTRA_FILENAME = "com.mivorio.dev654108.app649972.extra.FILENAME";

	/** Set when the service is destroyed while loading. */
	private volatile boolean cancelled;

	@Override
	public void onDestroy() {
		// volatile because onDestroy runs on the main thread while onHandleIntent runs on the
		// worker thread.
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra(EXTRA_FILENAME);

		AudioCacheMap cache = null;
		// A null or empty file name skips loading and leaves cache null, so an ERROR broadcast is
		// sent.
		if ((fileName != null) && (fileName.length() > 0)) {
			try {
				final DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
				try {
					cache = AudioCacheMap.read(in);
				} finally {
					in.close();
				}
			} catch (FileNotFoundException e) {
				// Not saved yet: start with an empty cache.
				cache = new AudioCacheMap();
			} catch (IOException e) {
				// A read failure leaves cache null and becomes an ERROR broadcast. A partly read
				// map is never sent.
				e.printStackTrace();
			}
		}

		final Intent broadcastIntent = new Intent();
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The file name is echoed in every result, null included, so receivers can match the reply
		// to the request.
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		// ERROR is checked before cancelled, so a failed load reports ERROR even after destroy.
		// Only LOADED carries the cache.
		if (cache == null) {
			broadcastIntent.setAction(BROADCAST_ERROR);
		} else if (cancelled) {
			broadcastIntent.setAction(BROADCAST_CANCELLED);
		} else {
			broadcastIntent.setAction(BROADCAST_LOADED);
			broadcastIntent.putExtra(EXTRA_AUDIO_CACHE, cache);
		}
		sendBroadcast(broadcastIntent);
	}
}
