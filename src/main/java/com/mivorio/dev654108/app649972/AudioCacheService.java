package com.mivorio.dev654108.app649972;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev654108.app649972.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Keeps the audio cache and handles downloading, deleting, loading and saving of cached files.
 */
public class AudioCacheService extends Service implements CacheStore {

	/** File name in local storage of currently loaded cache. */
	private String currentFileName = "";
	
	/** File name of cache to be opened after currently open cache has been closed and saved. */
	private String queuedFileName = "";
	
	/** The audio cache. */
	private CacheStore cache = new AudioCacheMap();

	private final Handler handler = new Handler();


	/**
	 * Receives FileDownloader broadcasts and mirrors them into the cache. URIs that are null,
	 * empty or not already in the cache are ignored, so downloads for items that were never added
	 * leave no trace.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// Set cache status to DOWNLOADING.
			if ("com.mivorio.dev654108.app649972.FileDownloader.broadcast.DOWNLOADING".equals(action)) { // Sent from FileDownloader.
				/** The URI of the file being downloaded. */
				final String uri = intent.getStringExtra("com.mivorio.dev654108.app649972.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && cache.containsItem(uri)) {
					/** The path the file is being downloaded to. */
					final String toPath = intent.getStringExtra("com.mivorio.dev654108.app649972.extra.TO_PATH");
					cache.setItemStatus(uri, ItemStatus.DOWNLOADING);
					broadcastDownloading(uri, toPath);
				}
			}

			// Set cache status to DOWNLOADED.
			if ("com.mivorio.dev654108.app649972.FileDownloader.broadcast.DOWNLOADED".equals(action)) { // Sent from FileDownloader.
				/** The URI of the file that was downloaded. */
				final String uri = intent.getStringExtra("com.mivorio.dev654108.app649972.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && cache.containsItem(uri)) {
					/** The path the file was downloaded to. */
					final String path = intent.getStringExtra("com.mivorio.dev654108.app649972.extra.TO_PATH");
					// The item is marked saved before its status becomes DOWNLOADED. Whatever
					// reacts to that status change then already sees the item as saved, so keep
					// this order.
					cache.setItemSaved(uri, true);
					cache.setItemStatus(uri, ItemStatus.DOWNLOADED);
					final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev654108.app649972.extra.AUTOPLAY", false);
					// The autoplay flag given to startDownload comes back through FileDownloader
					// and is passed on here. Without it, listeners could not tell whether to start
					// playback.
					broadcastDownloaded(uri, path, autoplay);
				}
			} else if ("com.mivorio.dev654108.app649972.FileDownloader.broadcast.CANCELLED".equals(action)) { // Sent from FileDownloader.
				/** The URI of the file being downloaded. */
				final String uri = intent.getStringExtra("com.mivorio.dev654108.app649972.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && cache.containsItem(uri)) {
					cache.setItemStatus(uri, ItemStatus.CANCELLED);
				}
			} else if ("com.mivorio.dev654108.app649972.FileDownloader.broadcast.ERROR".equals(action)) { // Sent from FileDownloader.
				/** The URI of the file being downloaded. */
				final String uri = intent.getStringExtra("com.mivorio.dev654108.app649972.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && cache.containsItem(uri)) {
					cache.setItemStatus(uri, ItemStatus.ERROR);
					final String message = intent.getStringExtra("com.mivorio.dev654108.app649972.extra.ERROR_MESSAGE");
					// A missing or empty message falls back to the generic error broadcast, which
					// carries an empty FILE extra.
					if ((message != null) && (message.length() > 0)) {
						broadcastError(message);
					} else {
						broadcastError();
					}
				}
			}
		}
	}
	
	/** Listens for FileDownloader messages. */
	private FileDownloaderReceiver downloaderReceiver = null;

	
	/**
	 * Receives AudioCacheLoader broadcasts. Only a broadcast for the file recorded in
	 * pendingLoadFileName is acted on, so a late result from an earlier load cannot replace the
	 * cache.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev654108.app649972.AudioCacheLoader.broadcast.LOADED".equals(action)) { // Sent from AudioCacheLoader.
				/** Name of file loaded from local storage. */
				final String fileName = intent.getStringExtra("com.mivorio.dev654108.app649972.extra.FILENAME");
				if ((fileName != null) && fileName.equals(pendingLoadFileName)) {
					currentFileName = fileName;
					// The whole cache object is swapped for the loaded one. The listener set up in
					// onCreate belonged to the old object, so it has to be attached again below.
					cache = intent.getParcelableExtra("com.mivorio.dev654108.app649972.extra.AUDIO_CACHE");
					// A queued request for this same file is now satisfied, so the queue is
					// cleared to stop a second load.
					if (fileName.equals(queuedFileName)) {
						queuedFileName = "";
					}
					
					// Re-set the listener to the new cache.
					cache.setListener(new CacheListener() {
						@Override
						public void onStatusChanged(String url, ItemStatus status) {								
							broadcastStatus(url, status);
							
							if (listener != null) {
								listener.onStatusChanged(url, status);
							}
						}
					});
					
					broadcastLoaded(fileName);
					// Clearing the pending name lets the same file be loaded again later. Until
					// then loadCache drops repeat requests for it.
					loadingInProgress = false;
					pendingLoadFileName = "";
				}
			} else if ("com.mivorio.dev654108.app649972.AudioCacheLoader.broadcast.CANCELLED".equals(action)) { // Sent from AudioCacheLoader.
				/** Name of file being loaded. */
				final String fileName = intent.getStringExtra("com.mivorio.dev654108.app649972.extra.FILENAME");
				// Cancel and error clear the pending state in the same way as a successful load.
				// Otherwise a retry of the same file would be dropped by loadCache.
				if ((fileName != null) && fileName.equals(pendingLoadFileName)) {
					broadcastCancelled(fileName);
					loadingInProgress = false;
					pendingLoadFileName = "";
				}
			} else if ("com.mivorio.dev654108.app649972.AudioCacheLoader.broadcast.ERROR".equals(action)) { // Sent from AudioCacheLoader.
				/** Name of file being loaded. */
				final String fileName = intent.getStringExtra("com.mivorio.dev654108.app649972.extra.FILENAME");
				if ((fileName != null) && fileName.equals(pendingLoadFileName)) {
					broadcastError();
					loadingInProgress = false;
					pendingLoadFileName = "";
				}
			}
		}
	}
	
	/** Listens for AudioCacheLoader messages. */
	private AudioCacheLoaderReceiver loaderReceiver = null;

	/** Name of cache file that was last sent to be load, to prevent multiple loads. */
	private String pendingLoadFileName;
	
	/** Whether we're loading. */
	private boolean loadingInProgress;

	/**
	 * Receives AudioCacheSaver broadcasts. This is where openCache finishes switching caches: the
	 * queued file is loaded once the save has ended.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev654108.app649972.AudioCacheSaver.broadcast.SAVED".equals(action)) { // Sent from AudioCacheSaver.
				/** Name of file that was saved to local storage. */
				final String fileName = intent.getStringExtra("com.mivorio.dev654108.app649972.extra.FILENAME");
				if ((fileName != null) && fileName.equals(pendingSaveFileName)) {
					broadcastSaved(fileName);
					savingInProgress = false;
					pendingSaveFileName = "";
					
					// This runs on success, cancel and error alike. A failed save therefore never
					// leaves the requested cache unopened.
					if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.mivorio.dev654108.app649972.AudioCacheSaver.broadcast.CANCELLED".equals(action)) { // Sent from AudioCacheSaver.
				/** Name of file being saved. */
				final String fileName = intent.getStringExtra("com.mivorio.dev654108.app649972.extra.FILENAME");
				if ((fileName != null) && fileName.equals(pendingSaveFileName)) {
					broadcastCancelled(fileName);
					savingInProgress = false;
					pendingSaveFileName = "";
					
					// Same as after SAVED: the queued file is loaded even though the save was
					// cancelled.
					if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.mivorio.dev654108.app649972.AudioCacheSaver.broadcast.ERROR".equals(action)) { // Sent from AudioCacheSaver.
				/** Name of file being saved. */
				final String fileName = intent.getStringExtra("com.mivorio.dev654108.app649972.extra.FILENAME");
				if ((fileName != null) && fileName.equals(pendingSaveFileName)) {
					broadcastError();
					savingInProgress = false;
					pendingSaveFileName = "";
					
					// Same as after SAVED: the queued file is loaded even though the save failed.
					if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}
	
	/** Listens for AudioCacheSaver messages. */
	private AudioCacheSaverReceiver saverReceiver = null;
	
	/** Name of cache file that was last saved, to prevent multiple saves. */
	private String pendingSaveFileName;
	
	/** Whether we're saving. */
	private boolean savingInProgress;

	/** Listener for cache changes. */
	private CacheListener listener;

	/**
	 * Save cache currently loaded into memory to local storage.
	 */
	final private void saveCache(final String fileName) {
		// A second save of the same file is ignored while pendingSaveFileName holds it. Only the
		// saver receiver clears that name again.
		if ((fileName != null) && (fileName.length() > 0) && (cache != null) && !fileName.equals(pendingSaveFileName)) {
			// Saving is done by a separate service.
			final Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			// The cache is cast to AudioCacheMap to be put in as a parcelable extra. Any other
			// CacheStore here would throw a ClassCastException.
			saveIntent.putExtra("com.mivorio.dev654108.app649972.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			saveIntent.putExtra("com.mivorio.dev654108.app649972.extra.FILENAME", fileName);
			savingInProgress = true;
			pendingSaveFileName = fileName;
			AudioCacheService.this.startService(saveIntent);
		}
	}

	/**
	 * Downloads an audio file.
	 * 
	 * @param uri	URI to download from.
	 * @param overwrite	Whether to download the file again if it is already in the cache.
	 * @param autoplay	Whether to automatically play the file after it is downloaded.
	 * 
	 * @return	True if the file was found in the cache or its download was started, false otherwise.
	 */
	final public boolean startDownload(final String uri, final boolean overwrite, final boolean autoplay) {
		if ((cache != null) && (uri != null) && (uri.length() > 0)) {
			// With overwrite set, the cached entry is ignored and a new download always starts
			// when the network is available.
			if (!overwrite && cache.isCached(uri))
			{ // Skip downloading file; file has already been downloaded (may already be deleted, though).
				final String filePath = cache.getItemFilePath(uri);
				// The item can be recorded as cached while its file has been removed from storage.
				// The file is checked so that only an existing file is reused.
				if (new File(filePath).exists())
				{ // Re-use existing downloaded file.
					// Reuse moves the item straight to READY and sends ALREADY_IN_CACHE instead of
					// DOWNLOADED. Receivers must handle both actions.
					cache.setItemStatus(uri, ItemStatus.READY);
					// Broadcast download was skipped.
					final Intent downloadedIntent = new Intent();				
					downloadedIntent.setAction("com.mivorio.dev654108.app649972.AudioCache.broadcast.ALREADY_IN_CACHE");
					downloadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					downloadedIntent.putExtra("com.mivorio.dev654108.app649972.extra.FROM_URI", uri);
					downloadedIntent.putExtra("com.mivorio.dev654108.app649972.extra.TO_PATH", filePath);
					downloadedIntent.putExtra("com.mivorio.dev654108.app649972.extra.AUTOPLAY", autoplay);
					AudioCacheService.this.sendBroadcast(downloadedIntent);
					return true;
				}
				// Else it has already been downloaded, but the downloaded file has been deleted.  Re-download it.
			}

			// Proceed only if NetworkChecker reports availability.
			if (NetworkChecker.isAvailable()) {
				// Set status to queued.
				cache.setItemStatus(uri, ItemStatus.QUEUED);
				
				// Ensure the cache directory exists.
				new File(cache.getCachePath()).mkdirs();
				
				// Create a file path for the URI.
				final String filePath = cache.generateFilePath(uri);
				// The path must be stored before the download intent is built, because TO_PATH
				// below is read back through getItemFilePath.
				cache.setItemPath(uri, filePath);
				
				// Start download.
				final Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
				downloadIntent.putExtra("com.mivorio.dev654108.app649972.extra.FROM_URI", uri);
				downloadIntent.putExtra("com.mivorio.dev654108.app649972.extra.TO_PATH", cache.getItemFilePath(uri));
				downloadIntent.putExtra("com.mivorio.dev654108.app649972.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.mivorio.dev654108.app649972.extra.AUTOPLAY", autoplay);
				// OVERWRITE is always false towards FileDownloader. The overwrite argument of this
				// method only decides whether the cached copy is skipped.
				downloadIntent.putExtra("com.mivorio.dev654108.app649972.extra.OVERWRITE", false);
				
				// Reject HTML responses.
				final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				// An HTML reply, such as an error or login page, must not be stored as audio.
				unacceptableMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.mivorio.dev654108.app649972.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				
				AudioCacheService.this.startService(downloadIntent);

				return true;
			}
		}
		
		// Not available or invalid URI.
		return false;
	};
	
	/**
	 * Broadcast that an error has occurred.
	 */
	final void broadcastError() {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev654108.app649972.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// The generic error carries an empty FILE extra, so receivers cannot tie it to a file.
		errorIntent.putExtra("com.mivorio.dev654108.app649972.extra.FILE", "");
		AudioCacheService.this.sendBroadcast(errorIntent);
	}
	
	/**
	 * Broadcast that the status of a cache item has changed.
	 * 
	 * @param url	URI of the item.
	 * @param status	New status of the item.
	 */
	final void broadcastStatus(final String url, final ItemStatus status) {
		final Intent statusIntent = new Intent();
		statusIntent.setAction("com.mivorio.dev654108.app649972.AudioCache.broadcast.STATUS_CHANGE");
		statusIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// status must not be null, because name() is called on it.
		statusIntent.putExtra("com.mivorio.dev654108.app649972.extra.STATUS", status.name());
		statusIntent.putExtra("com.mivorio.dev654108.app649972.extra.FILE", url);
		AudioCacheService.this.sendBroadcast(statusIntent);
	}
	
	/**
	 * Broadcast that an operation has been cancelled.
	 * 
	 * @param fileName	Name of the file involved.
	 */
	final void broadcastCancelled(final String fileName) {
		final Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.mivorio.dev654108.app649972.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("com.mivorio.dev654108.app649972.extra.FILENAME", fileName);
		AudioCacheService.this.sendBroadcast(cancelledIntent);
	}
	
	/**
	 * All CacheStore methods below forward to the current cache. After onDestroy the cache is
	 * null, and they return false, NONE, "" or an empty item, or do nothing.
	 */
	@Override
	final public boolean containsItem(String uri) {
		return (cache != null) ? cache.containsItem(uri) : false;
	}
	
	@Override
	final public boolean isCached(String uri) {
		return (cache != null) ? cache.isCached(uri) : false;
	}
	
	@Override
	final public ItemStatus getItemStatus(String uri) {
		return (cache != null) ? cache.getItemStatus(uri) : ItemStatus.NONE;
	}
	
	@Override
	final public void setItemStatus(String uri, ItemStatus status) {
		if (cache != null) {
			cache.setItemStatus(uri, status);
		}
	};
	
	@Override
	final public void setItemPath(String uri, String path) {
		if (cache != null) {
			cache.setItemPath(uri, path);
		}
	}
	
	@Override
	final public void setItemSaved(String uri, boolean isSaved) {
		if (cache != null) {
			cache.setItemSaved(uri, isSaved);
		}
	}

	@Override
	final public String generateFilePath(String uri) {
		return (cache != null) ? cache.generateFilePath(uri) : "";
	}
	
	@Override
	final public String getItemFilePath(final String uri) {
		return (cache != null)
				? cache.getItemFilePath(uri)
				: "";
	}
	
	@Override
	final public String getItemFileName(String uri) {
		return (cache != null)
				? cache.getItemFileName(uri)
				: "";
	}

	@Override
	final public String getCachePath() {
		return (cache != null)
				? cache.getCachePath()
				: "";
	}
	
	/**
	 * Broadcast that a cache file has been loaded.
	 * 
	 * @param fileName	Name of the loaded cache file.
	 */
	final void broadcastLoaded(final String fileName) {
		final Intent loadedIntent = new Intent();
		loadedIntent.setAction("com.mivorio.dev654108.app649972.AudioCache.broadcast.LOADED");
		loadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra("com.mivorio.dev654108.app649972.extra.FILENAME", fileName);
		AudioCacheService.this.sendBroadcast(loadedIntent);
	}

	/**
	 * Broadcast that a cache file has been saved.
	 * 
	 * @param fileName	Name of the saved cache file.
	 */
	private void broadcastSaved(final String fileName) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction("com.mivorio.dev654108.app649972.AudioCache.broadcast.SAVED");
		savedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra("com.mivorio.dev654108.app649972.extra.FILENAME", fileName);
		AudioCacheService.this.sendBroadcast(savedIntent);
	}

	/**
	 * Broadcast that a file is being downloaded.
	 * 
	 * @param uri	URI of the file.
	 * @param toPath	Path the file is being downloaded to.
	 */
	private void broadcastDownloading(final String uri, final String toPath) {
		final Intent downloadingIntent = new Intent();
		downloadingIntent.setAction("com.mivorio.dev654108.app649972.AudioCache.broadcast.DOWNLOADING");
		downloadingIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		downloadingIntent.putExtra("com.mivorio.dev654108.app649972.extra.FROM_URI", uri);
		downloadingIntent.putExtra("com.mivorio.dev654108.app649972.extra.TO_PATH", toPath);
		AudioCacheService.this.sendBroadcast(downloadingIntent);
	}

	/**
	 * Broadcast that a file has been downloaded.
	 * 
	 * @param uri	URI of the downloaded file.
	 * @param path	Full path of the file.
	 * @param autoplay	True if the file should be played automatically once downloaded.
	 */
	final void broadcastDownloaded(final String uri, final String path, final boolean autoplay) {
		final Intent downloadedIntent = new Intent();				
		downloadedIntent.setAction("com.mivorio.dev654108.app649972.AudioCache.broadcast.DOWNLOADED");
		downloadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		downloadedIntent.putExtra("com.mivorio.dev654108.app649972.extra.FROM_URI", uri);
		downloadedIntent.putExtra("com.mivorio.dev654108.app649972.extra.TO_PATH", path);
		downloadedIntent.putExtra("com.mivorio.dev654108.app649972.extra.AUTOPLAY", autoplay);
		AudioCacheService.this.sendBroadcast(downloadedIntent);
	}
	
	/**
	 * Tells the service to close the current cache and open a different one.
	 * 
	 * @param fileName	Name of cache file to open. 
	 */
	final public void openCache(final String fileName) {
		// fileName must not be null; an empty name is ignored.
		if (fileName.length() <= 0) { // No file name passed.
			return;
		} else if ((currentFileName == null) || (currentFileName.length() == 0)) {
			loadCache(fileName);
			return;
		}
		
		// Save the current cache first; the queued file is loaded once saving has finished.
		if (!fileName.equals(currentFileName)) {
			// The switch is deferred: the current cache is saved, and the saver receiver loads
			// queuedFileName once that save ends.
			queuedFileName = fileName;
			saveCache(currentFileName);
		} else {
			// Asking for the cache that is already open cancels any pending switch and reloads
			// nothing.
			queuedFileName = "";
		}
	}

	/**
	 * Broadcast that an error has occurred.
	 * 
	 * @param message	Error message.
	 */
	final void broadcastError(final String message) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev654108.app649972.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev654108.app649972.extra.FILE", message);
		AudioCacheService.this.sendBroadcast(errorIntent);
	}
	
	/**
	 * Create and initialize the service.
	 */
	@Override
	public void onCreate() {
		// EMPTY is a shared placeholder. It is replaced so that items are never written into it.
		if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
			cache = new AudioCacheMap();
		}
		
		// Passes cache changes onto listener and to a broadcast.
		cache.setListener(new CacheListener() {
			@Override
			public void onStatusChanged(String url, ItemStatus status) {								
				broadcastStatus(url, status);
				
				if (listener != null) {
					listener.onStatusChanged(url, status);
				}
			}
		});

		if (downloaderReceiver == null) {
			// Listen to FileDownloader.
			final IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev654108.app649972.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.mivorio.dev654108.app649972.FileDownloader.broadcast.DOWNLOADING");
			downloadFilter.addAction("com.mivorio.dev654108.app649972.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.mivorio.dev654108.app649972.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, downloadFilter);
			}
		}

		if (saverReceiver == null) {
			// Listen to AudioCacheSaver.
			final IntentFilter saverFilter = new IntentFilter("com.mivorio.dev654108.app649972.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.mivorio.dev654108.app649972.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.mivorio.dev654108.app649972.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, saverFilter);
				// The flags are reset only when the receiver is newly registered. This keeps them
				// from being cleared while a save is running.
				savingInProgress = false;
				pendingSaveFileName = "";
			}
		}
		
		if (loaderReceiver == null) {
			// Listen to AudioCacheLoader.
			final IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev654108.app649972.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.mivorio.dev654108.app649972.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.mivorio.dev654108.app649972.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, loaderFilter);
				loadingInProgress = false;
				pendingLoadFileName = "";
			}
		}
	}
	
	/**
	 * Registers a receiver for broadcasts sent from within this application only.
	 */
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		// From Android 13, receivers registered at runtime must say whether they are exported.
		// NOT_EXPORTED keeps other apps from sending these actions to the service.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Close and save the cache.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingInProgress = false;
			pendingSaveFileName = "";
		}
		
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingInProgress = false;
			pendingLoadFileName = "";
		}
				
		// The save starts after the saver receiver has been unregistered. Its SAVED broadcast
		// therefore reaches no receiver of this instance, and no queued file is loaded.
		saveCache(currentFileName);
		
		if (cache != null) {
			cache.setListener(null);
		}
		
		// After this, every delegate method returns its default and loadCache refuses to run.
		cache = null;
	}

	/**
	 * Handles the cache actions sent to the service.
	 * 
	 * @param intent	Intent with the action to perform.
	 * @param flags	Start flags.
	 * @param startId	Start request ID.
	 * 
	 * @return START_NOT_STICKY.
	 */	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// The intent and its action must not be null, since equals is called on the action
		// directly.
		final String action = intent.getAction();
		
		if (action.equals("com.mivorio.dev654108.app649972.AudioCache.action.START")) {
			// Starting only; nothing else to do.
			return START_NOT_STICKY;
		} else if (action.equals("com.mivorio.dev654108.app649972.AudioCache.action.SAVE_CACHE")) {
			// Save currently loaded cache.
			final String fileName = intent.getStringExtra("com.mivorio.dev654108.app649972.extra.FILENAME");
			// Without a FILENAME extra, the default cache file name is used. LOAD_CACHE below uses
			// the same default.
			saveCache((fileName != null) && (fileName.length() != 0) ? fileName : "com.mivorio.dev654108.app649972_cache.dat");
		}  else if (action.equals("com.mivorio.dev654108.app649972.AudioCache.action.LOAD_CACHE")) {
			// Load specified cache.
			final String fileName = intent.getStringExtra("com.mivorio.dev654108.app649972.extra.FILENAME");
			loadCache((fileName != null) && (fileName.length() != 0) ? fileName : "com.mivorio.dev654108.app649972_cache.dat");
		} else if (action.equals("com.mivorio.dev654108.app649972.AudioCache.action.SET_ITEM")) {
			// Nothing to do for this action.
		} else if (action.equals("com.mivorio.dev654108.app649972.AudioCache.action.DOWNLOAD")) {
			// Start download for the specified URI.
			startDownload(
					/* uri */ intent.getStringExtra("com.mivorio.dev654108.app649972.extra.FROM_URI"),
					/* overwrite */ intent.getBooleanExtra("com.mivorio.dev654108.app649972.extra.OVERWRITE", false),
					/* autoplay */ intent.getBooleanExtra("com.mivorio.dev654108.app649972.extra.AUTOPLAY", false));
		} else if (action.equals("com.mivorio.dev654108.app649972.AudioCache.action.DELETE")) {
			/** URI value. */
			final String uri = intent.getStringExtra("com.mivorio.dev654108.app649972.extra.FROM_URI");
			// The result is ignored here. Failures are only reported through broadcasts from the
			// delete callback.
			deleteItem(uri);
		}
		
		// Do not re-create the service if it gets killed.
		return START_NOT_STICKY;
	}

	/**
	 * Delete the cached file of a URI and mark the item as not saved.
	 * 
	 * @param uri URI for which file needs to be deleted.
	 * 
	 * @return True if the item was in the cache and deletion was handled, false otherwise.
	 */
	final public boolean deleteItem(final String uri) {
		// Deletion is refused for items that are not cached. The method then returns false and
		// nothing changes.
		if ((cache == null) || (uri == null) || (uri.length() <= 0) || !cache.isCached(uri)) {
			return false;
		}
		
		// Delete the local file and update the cache entry.
		/** Path of file to be deleted. */
		final String toPath = cache.getItemFilePath(uri);
		if ((toPath != null) && (toPath.length() > 0)) {
			if (new File(toPath).exists()) {
				// The delete runs asynchronously, so this method returns true before the outcome
				// is known. The result arrives later as DELETED or ERROR.
				final CacheStore itemCache = cache;
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onResult(boolean wasDeleted) {
						if (wasDeleted) {
							// The callback runs after the delete finishes. It updates the cache
							// that held the item, even if another was loaded in the meantime.
							itemCache.setItemSaved(uri, false);
							itemCache.setItemStatus(uri, ItemStatus.READY);
							broadcastDeleted(uri, toPath);
						} else {
							final String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath);
							broadcastError(message, uri);
						}
					}
				}).execute(toPath);
			} else {
				// The file is already gone, so only the entry is updated. No DELETED broadcast is
				// sent in this case.
				cache.setItemSaved(uri, false);
				cache.setItemStatus(uri, ItemStatus.READY);
			}
		}

		return true;
	}
	
	/**
	 * Returns a binder for the service.
	 * 
	 * @param intent	The Intent used to bind.
	 * 
	 * @return a ServiceBinder for the service.
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		// A new binder is created on every bind, and each one wraps this service as a CacheStore.
		return new ServiceBinder<CacheStore>(AudioCacheService.this);
	}

	/**
	 * Returns true so that onRebind is called when clients bind again.
	 * 
	 * @param intent The Intent that is unbinding.
	 */
	@Override
	public boolean onUnbind(final Intent intent) {
		// Returning true makes the system call onRebind, instead of onBind, when clients bind
		// again.
		return true;
	}
	
	/**
	 * Load a cache file from local storage, unless that file is already being loaded.
	 * 
	 * @param fileName	Name of cache file.
	 */
	final void loadCache(final String fileName) {
		// A null cache, which is the state after onDestroy, blocks all loads. A repeat of the load
		// already pending is dropped.
		if ((fileName == null) || (fileName.length() <= 0) || (cache == null) || fileName.equals(pendingLoadFileName)) {
			return;
		}
		
		final Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
		loadIntent.putExtra("com.mivorio.dev654108.app649972.extra.FILENAME", fileName);
		// Both flags are set before the loader starts, so a quick reply still matches
		// pendingLoadFileName.
		loadingInProgress = true;
		pendingLoadFileName = fileName;
		AudioCacheService.this.startService(loadIntent); // Will trigger a broadcast when complete.
		
		// Loading the queued file directly means the queue no longer needs to trigger this load
		// after a save.
		if (fileName.equals(queuedFileName)) {
			queuedFileName = "";
		}
	}

	@Override
	final public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	final public void setItemValue(String from, int value) {
		if (cache != null) {
			cache.setItemValue(from, value);
		}
	}

	@Override
	final public void setItemValue(String from, int value, ItemStatus status) {
		if (cache != null) {
			cache.setItemValue(from, value, status);
		}
	}

	@Override
	final public CacheItem getCacheItem(String from) {
		return (cache != null) ? cache.getCacheItem(from) : CacheItem.empty();
	}

	/**
	 * Only items in DOWNLOADING get a cancel request sent to FileDownloader. Items in QUEUED and
	 * all other states are left alone.
	 */
	final public void cancelDownload(final String uri) {
		if ((cache == null) || (uri == null) || (uri.length() <= 0)) {
			return;
		}
		
		final ItemStatus status = cache.getItemStatus(uri);
		
		if (status == ItemStatus.QUEUED) {
			// Queued items are not cancelled here.
		} else if (status == ItemStatus.DOWNLOADING) {
			/** Intent to cancel download. */
			final Intent cancelIntent = new Intent(
					"com.mivorio.dev654108.app649972.FileDownloader.action.CANCEL",
					null,
					getApplicationContext(),
					FileDownloader.class);
			// FileDownloader is told which download to cancel by the source URI, not by the target
			// path.
			cancelIntent.putExtra("com.mivorio.dev654108.app649972.extra.FROM_URI", uri);
			this.startService(cancelIntent);
		}
	}

	private void broadcastDeleted(final String uri, final String toPath) {
		/** Intent announcing the deleted file. */
		final Intent deletedIntent = new Intent();
		deletedIntent.setAction("com.mivorio.dev654108.app649972.AudioCache.broadcast.DELETED");
		deletedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		deletedIntent.putExtra("com.mivorio.dev654108.app649972.extra.FROM_URI", uri);
		deletedIntent.putExtra("com.mivorio.dev654108.app649972.extra.TO_PATH", toPath);
		AudioCacheService.this.sendBroadcast(deletedIntent);
	}
	
	private void broadcastError(final String message, final String uri) {
		/** Intent to broadcast error. */
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev654108.app649972.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// Unlike the other error broadcasts, this one sends both ERROR_MESSAGE and the URI in
		// FILE. In the other two, FILE holds the message or is empty.
		errorIntent.putExtra("com.mivorio.dev654108.app649972.extra.ERROR_MESSAGE", message);
		errorIntent.putExtra("com.mivorio.dev654108.app649972.extra.FILE", uri);
		AudioCacheService.this.sendBroadcast(errorIntent);
	}
}
