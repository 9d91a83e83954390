/*
 * Downloads one URL per queued request on the IntentService worker thread, saves it to a file path
 * and reports each stage to listeners as broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR
 * or CANCELLED. onHandleIntent reads the request extras and calls downloadFile. downloadFile holds
 * a Wi-Fi lock and passes a fresh DownloadProgressListener to HttpDownloads. A cancel request
 * reaches onStartCommand on the main thread while a download may still be running. The volatile
 * fields fromUri, cancelled and progressListener are the state the two threads share.
 */
package com.mivorio.dev654108.app649972;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	public FileDownloader() {
		// The superclass uses this name for its worker thread.
		super(FileDownloader.class.getSimpleName());
	}

	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev654108.app649972.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev654108.app649972.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_PROGRESS = "com.mivorio.dev654108.app649972.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_ERROR = "com.mivorio.dev654108.app649972.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev654108.app649972.FileDownloader.broadcast.CANCELLED";

	public static final String ACTION_CANCEL = "com.mivorio.dev654108.app649972.FileDownloader.action.CANCEL";

	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev654108.app649972.extra.ERROR_MESSAGE";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev654108.app649972.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev654108.app649972.extra.TO_PATH";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev654108.app649972.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev654108.app649972.extra.TOTAL_BYTES";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev654108.app649972.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev654108.app649972.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev654108.app649972.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev654108.app649972.extra.AUTOPLAY";

	/**
	 * Holds the URI of the request being handled, so onStartCommand can match a cancel request
	 * against it.
	 */
	private volatile String fromUri;
	/**
	 * Set by onStartCommand or onDestroy and never cleared within this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Returns the target file on success, or at once when the file exists and overwrite is false.
	 * Returns null for null arguments or after an IOException has been broadcast as an error. The
	 * IllegalArgumentException for an unknown file name is not caught here.
	 */
	private File downloadFile(final String fromUri, String toPath, String acceptHeader,
	                          Collection<String> unacceptableTypes, boolean overwrite)
	{
		if (fromUri == null || toPath == null) {
			return null;
		}

		File toFile = new File(toPath);

		// For example, a toPath of a Music directory and a URI ending in song.mp3 gives
		// Music/song.mp3 inside that directory.
		if (toFile.isDirectory()) {
			// the file name comes from the download URL
			final String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}

			toFile = new File(toFile, filename);
		}

		// An existing file is returned without any network access or DOWNLOADING broadcast, so the
		// caller still reports it as downloaded.
		if (!overwrite && toFile.exists()) {
			return toFile;
		}

		final WifiManager manager = (WifiManager) getSystemService(WIFI_SERVICE);
		// A full-mode lock keeps the Wi-Fi radio active for the length of the transfer.
		final WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

		try {
			if (wifiLock != null) {
				// Without reference counting, the single release in the finally block frees the
				// lock however often it was acquired.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			// notify listeners that we've started downloading
			{
				final String toFilePath = toFile.getAbsolutePath();
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_DOWNLOADING);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TO_PATH, toFilePath);
				sendBroadcast(intent);
			}

			// download it
			progressListener = new DownloadProgressListener(fromUri);
			if (fromUri == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			// Timeouts are given in milliseconds: 30 000 and 60 000.
			final HttpURLConnection conn = HttpDownloads.openConnection(fromUri, acceptHeader, null, 30 * 1000, 60 * 1000);
			// A null connection is an error too: the catch below reports it.
			if (conn != null) {
				// A null list accepts any content type. A matching type raises
				// FileNotFoundException, an IOException, so it ends up in the error broadcast
				// below.
				if (unacceptableTypes == null || !HttpDownloads.hasUnacceptableType(conn, unacceptableTypes)) {
					HttpDownloads.download(conn, toFile, progressListener);
				}
				else {
					throw new FileNotFoundException("Unacceptable content-type.");
				}
			} else {
				throw new IOException("No connection.");
			}

			return toFile;
		} catch (IOException ie) {
			ie.printStackTrace();
			broadcastError(fromUri, ie.getMessage());
			return null;
		} finally {
			// Runs on every exit from the try block, including exceptions, so the lock is not left
			// held.
			if (wifiLock != null) {
				if (wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}
	}

	private void broadcastCancelled(final String fromUri) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	private void broadcastError(final String fromUri, final String errorMessage) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	/**
	 * Replaced for each download; volatile because it is written on the worker thread and read on
	 * the main thread.
	 */
	volatile DownloadProgressListener progressListener;

	@Override
	protected void onHandleIntent(Intent intent) {
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters));
			return;
		}

		final File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableTypes, overwrite);

		// Cancellation is checked first, so a cancelled run reports CANCELLED instead of
		// DOWNLOADED even when a file was returned.
		if (cancelled) {
			broadcastCancelled(fromUri);
		}
		else if (toFile != null) {
			// broadcast download completed
			{
				final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

				final String toFilePath = toFile.getAbsolutePath();

				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_DOWNLOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
				broadcastIntent.putExtra(EXTRA_TO_PATH, toFilePath);
				broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
				sendBroadcast(broadcastIntent);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri == null || (uri.length() > 0 && uri.equals(fromUri))) {
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					broadcastCancelled(fromUri);
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private final class DownloadProgressListener implements HttpDownloads.ProgressListener {
		private String fromUri;
		/**
		 * Running sum of the counts passed to onBytesRead; sent as EXTRA_TOTAL_BYTES next to the
		 * value given to onProgress.
		 */
		private long totalBytes;

		volatile boolean cancelled;

		DownloadProgressListener(final String fromUri) {
			this.fromUri = fromUri;
		}

		@Override
		public final boolean onProgress(long read) {
			if (!cancelled) {
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PROGRESS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_PROGRESS_BYTES, read);
				intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				sendBroadcast(intent);
			}
			return cancelled;
		}

		@Override
		public final void onBytesRead(long read) {
			totalBytes += read;
		}
	}
}
