/*
 * Runs on the IntentService worker thread: it takes the file name and the parceled AudioCacheMap
 * from the intent, writes the map into a private app file through the map's write method, then
 * broadcasts one result action with the file name. A missing name or map, or an IOException, gives
 * ERROR; a save that finishes after onDestroy gives CANCELLED.
 */
package com.mivorio.dev654108.app649972;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap given in EXTRA_AUDIO_CACHE to the file EXTRA_FILENAME in the app's
 * files directory and answers with a SAVED, CANCELLED or ERROR broadcast carrying the file name.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super(AudioCacheSaver.class.getSimpleName());
	}

	public static final String BROADCAST_SAVED = "com.mivorio.dev654108.app649972.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev654108.app649972.AudioCacheSaver.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev654108.app649972.AudioCacheSaver.broadcast.ERROR";

	public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev654108.app649972.extra.AUDIO_CACHE";
	public static final String EXTRA_FILENAME = "com.mivorio.dev654108.app649972.extra.FILENAME";

	/** Set when the service is destroyed while saving. */
	private volatile boolean cancelled;

	@Override
	public void onDestroy() {
		// onDestroy can run while the worker thread is still writing, so the flag is volatile and
		// is read only once the write has ended.
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		final AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);

		// Starts as ERROR, so bad extras and IOExceptions both reach the error broadcast.
		String action = BROADCAST_ERROR;
		if ((fileName != null) && (fileName.length() > 0) && (cache != null)) {
			try {
				// MODE_PRIVATE replaces any earlier file of this name; close in the finally block
				// flushes the buffer.
				final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
				try {
					cache.write(out);
				} finally {
					out.close();
				}
				// A cancelled save still leaves the file written; only the action differs.
				action = cancelled ? BROADCAST_CANCELLED : BROADCAST_SAVED;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(broadcastIntent);
	}
}
