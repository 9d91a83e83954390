/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome by broadcast: loaded, not loaded, expanded, saved, or an error
 * carrying the status name. Progress is kept as a PlaylistStatus, both in a volatile field and in
 * private shared preferences, so the static getStatus, isLoading, isSaving and isExpanding helpers
 * can read it from any ContextWrapper. The static current playlist is shared between jobs: a
 * successful load or expand replaces it, save writes it out, and expand reads it, so one must be
 * loaded or set first. Cancel intents are handled in onStartCommand on the main thread, which
 * flags the running loader or expander; the worker checks those flags after each step.
 */
package com.mivorio.dev654108.app649972;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing {@link Playlist}s.
 */
public class Audio175144_PlaylistManager extends IntentService {
	/**
	 * Actions handled by onHandleIntent; ACTION_CANCEL is acted on earlier, in onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev654108.app649972.Audio175144.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev654108.app649972.Audio175144.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev654108.app649972.Audio175144.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev654108.app649972.Audio175144.PlaylistManager.action.CANCEL";
	
	/**
	 * Result broadcasts sent back to the app, each with CATEGORY_DEFAULT.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev654108.app649972.Audio175144.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev654108.app649972.Audio175144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev654108.app649972.Audio175144.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev654108.app649972.Audio175144.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev654108.app649972.Audio175144.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Carries a PlaylistStatus name in error and not-loaded broadcasts.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev654108.app649972.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev654108.app649972.PlaylistManager.extra.FILENAME";
	
	/**
	 * Read as a long defaulting to one day; zero or a negative value turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev654108.app649972.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev654108.app649972.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * String-array resource ids for ACTION_EXPAND; a missing extra becomes 0, which is still
	 * passed to getStringArray.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev654108.app649972.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev654108.app649972.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev654108.app649972.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev654108.app649972.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the filename extra is exactly the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev654108.app649972.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Private preferences file written by setStatus and read by getStatus, so status outlives the
	 * service instance.
	 */
	private static final String PREF_NAMESPACE = "com.mivorio.dev654108.app649972.Audio175144.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * Static, so getCurrentPlaylist and setCurrentPlaylist work without a service instance and the
	 * value survives between instances.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for each load or save; the main thread may mark it CANCELLED while the worker uses
	 * it.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only a cancel intent sets this and nothing shown clears it, so later loads and expands on
	 * this instance report cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio175144_PlaylistManager() {
		super("Audio175144_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null on every failure after setting the matching status (ERROR_LOADING, STALE,
	 * NOT_FOUND); FRESH is set only on success. Cancellation is left for the caller to detect.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist newPlaylist = null;
		
		loader = new Playlist.PlaylistFile();
		
		if (loader == null) return null;
		
		try {
			// Taken before load so the time the load takes does not count toward the file's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			
			// Bail if the load was cancelled or did not complete
			if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.isFailed()) return null;
			
			// Example: now = 1,000,000 and lastModified = 900,000 give age 100,000; with the
			// default maxAge of 86,400,000 the file is fresh, with maxAge 50,000 it is STALE.
			long age = now - loader.lastModified;
			
			// Bail if the file is older than maxAge
			// ... age should never be negative but let's be extra careful
			if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			newPlaylist = loader.getPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// get NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
		
		return newPlaylist;
	}
	
	/**
	 * Get the last stored status.
	 * @param context
	 * @return status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when nothing was stored; Enum.valueOf throws
		// IllegalArgumentException if the stored name matches no constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREF_NAMESPACE,
				Context.MODE_PRIVATE);
        if ((settings != null) && (settings.contains(PREF_KEY_STATUS))) {
        	String statusName = settings.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
        	status = PlaylistStatus.valueOf(statusName);
        }
        return status;
	}

	/**
	 * Set the current playlist.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Save playlist to named file.
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, null filename or empty filename reports ERROR_SAVING with the filename
		// as given.
		if ( (playlist == null) || (filename == null) || "".equals(filename) ) {
			// broadcast error
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is set first so onDestroy leaves the file writer alone rather than cancelling it
		// mid-write.
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			
			// Status is stored before the broadcast so receivers calling getStatus already see
			// SAVED.
			setStatus(PlaylistStatus.SAVED);

			// Send intent
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			// broadcast error
			broadcastError(filename, null);
		}
	}

	/**
	 * Set status and store it in the shared preferences.
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		String statusString;
		SharedPreferences settings;
		SharedPreferences.Editor prefEditor;
		
		// The field is updated before persisting so broadcastError, which reads it, reports the
		// new status even when preferences are unavailable.
		this.status = status;
		
		settings = getSharedPreferences(PREF_NAMESPACE, Context.MODE_PRIVATE);
		if (settings == null) return;
		
		prefEditor = settings.edit();
		if (prefEditor != null) {
			statusString = status.name();
			
			prefEditor.putString(PREF_KEY_STATUS, statusString);
			// commit writes synchronously, so the stored status is in place before any broadcast
			// that follows.
			prefEditor.commit();
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// Send intent
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever setStatus last stored, so callers set the status before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(broadcast);
	}
	
	/**
	 * Determine if expanding is in progress.
	 * @param context
	 * @return true if expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine if loading/expanding is in progress.
	 * @param context
	 * @return true if loading or expanding
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Determine if saving is in progress.
	 * @param context
	 * @return true if saving or expanding
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a pending or running load and any expansion are
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename check, which may immediately replace it with
			// ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			
			if ( (filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist newPlaylist = loadPlaylist(filename, maxAge);
			
			// Checked before the result so a load that returned null because it was cancelled
			// reports CANCELLED_LOADING, not "not loaded".
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (newPlaylist != null) {
				if (newPlaylist == null) return;
				
				// Send intent
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The shared playlist is replaced only on success; on failure the previous one
				// stays current.
				currentPlaylist = newPlaylist;

				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
			} else {
				// Send intent
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Here the status is STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			final String playlistId;
			final Playlist playlist;
			int filesResId;
			int titlesResId;
			int descriptionsResId;
			int trackTypesResId;
			Playlist newPlaylist = null;
			String filename = null;
			boolean saveAfterExpanding = false;
			
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion works from the shared playlist, so an earlier load or setCurrentPlaylist
			// call is required.
			playlist = currentPlaylist;
			
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Kept so cancel and error broadcasts can name the source playlist.
			playlistId = playlist.id;
			
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty string turns saving off; a null filename with the flag set still
			// reaches savePlaylist, which reports ERROR_SAVING.
			saveAfterExpanding = ("".equals(filename)) ?
					false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					// Stored in the field before expand runs so a cancel on the main thread can
					// reach it.
					expander = new Playlist.PlaylistExpander(this, playlist.id, playlist.title);

					if (expander != null) {
						String[] filesArray = res.getStringArray(filesResId);
						String[] titlesArray = res.getStringArray(titlesResId);
						String[] descriptionsArray = res.getStringArray(descriptionsResId);
						String[] trackTypesArray = res.getStringArray(trackTypesResId);

						// Pass metadata to new playlist
						expander.description = playlist.description;
						expander.category = playlist.category;
						expander.author = playlist.author;
						expander.imageUrl = playlist.imageUrl;

						// expand
						newPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
					} else {
						newPlaylist = null;
					}
				}
			}
			
			// A cancel that arrived during expansion wins over whatever expand returned.
			if ( (expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			// Send intent
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				if (newPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;

					broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					sendBroadcast(broadcast);
				}

				// Runs on the same worker after the EXPANDED broadcast, moving the status on to
				// SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves the shared playlist; if none is set, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Nothing to do here; cancelling is handled in onStartCommand().
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Handled here on the main thread so the cancel reaches the running job at once
			// instead of queuing behind it; the intent is still passed to super and later reaches
			// onHandleIntent, which ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
