/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist from a
 * file, expanding the cached playlist from string-array resources, and saving it back to a file.
 * Each step writes a status name into private shared preferences, so other components can poll
 * progress through the static readStatus helpers, and each outcome goes out as a broadcast. The
 * last loaded or expanded playlist lives in a static field shared with other code, so an EXPAND or
 * SAVE needs a prior LOAD or setCurrentPlaylist call. CANCEL intents are handled in
 * onStartCommand, outside the queue, by flagging the instance and cancelling the current file or
 * expander.
 */
package com.mivorio.dev654108.app649972;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio185593_PlaylistManager extends IntentService {

    /**
     * Shared preferences file name for the status; readStatus and setStatus must use the same name
     * or readers would always see UNKNOWN.
     */
    private static final String NAME = "com.mivorio.dev654108.app649972.Audio185593.PlaylistManager";

    /**
     * Key under which the status is stored as the enum constant's name.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Broadcast actions
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev654108.app649972.Audio185593.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev654108.app649972.Audio185593.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev654108.app649972.Audio185593.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev654108.app649972.Audio185593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev654108.app649972.Audio185593.PlaylistManager.broadcast.ERROR";

    /**
     * Actions
     */
    private static final String ACTION_LOAD = "com.mivorio.dev654108.app649972.Audio185593.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev654108.app649972.Audio185593.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev654108.app649972.Audio185593.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev654108.app649972.Audio185593.PlaylistManager.action.CANCEL";

    /**
     * Extras
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev654108.app649972.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev654108.app649972.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev654108.app649972.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev654108.app649972.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev654108.app649972.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev654108.app649972.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev654108.app649972.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev654108.app649972.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev654108.app649972.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Default duration should we need it (1 day as milliseconds)
     */
    private static final long DEFAULT_MAX_AGE_MILLISECONDS = 24*60*60*1000;

    /**
     * Static so the playlist outlives each service instance, since an IntentService stops once its
     * queue is empty; later EXPAND and SAVE intents and getCurrentPlaylist all read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced for each load or save on the worker thread and read on the main thread by
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so once set it affects every later job
     * handled by this instance.
     */
    private volatile boolean cancelRequested;

    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the NOT_LOADED
     * broadcast send its name, and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Expanding the playlist?
     * @param contextWrapper    Context to get preferences (shared prefs) with
     * @return true if still expanding, otherwise false
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Loading or expanding the playlist?
     *
     * @param contextWrapper    Context to get preferences (shared prefs) with
     * @return true if still loading / expanding, otherwise false
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Saving or expanding the playlist?
     *
     * @param contextWrapper    Context to get preferences (shared prefs) with
     * @return true if still saving / expanding, otherwise false
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * With no stored key the result is UNKNOWN; otherwise the stored name is mapped back with
     * valueOf, which throws IllegalArgumentException for a name that is not a PlaylistStatus
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus res = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            res = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return res;
    }

    /**
     * Gets (static) field containing cached playlist.
     *
     * @return cached playlist, null if none set
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets (static) field containing cached playlist.
     *
     * @param playlist  playlist to cache
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Constructor for the service; names the worker thread.
     */
    public Audio185593_PlaylistManager() {
        super("Audio185593_PlaylistManager");
    }

    /**
     * Load the playlist from the named file.
     *
     * @param filename  name of the file to load
     * @param maxAgeMillis maximum permissible age for the file as milliseconds, zero or negative disables
     * @return the playlist, if successful otherwise null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist res = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The clock is read before the load starts, so the file's age is measured from
                // when loading began rather than when it ended.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled load sets no status here and returns null; the caller detects the
                // cancellation through the file's state.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // Check for stale
                    long agemillis = now - playlistFile.lastModified;
                    // Example with the default limit: a file modified 90,000,000 ms before now is
                    // older than 86,400,000 ms, so it is STALE and null is returned. A negative
                    // age, meaning a modification time after now, is also STALE unless
                    // maxAgeMillis is zero or negative.
                    if (maxAgeMillis <= 0 || (agemillis >= 0 && agemillis <= maxAgeMillis)) {
                        res = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file is only reported through the status; the
                // calling code must handle a null result as a potential error
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return res;
    }

    /**
     * Saves only a non-null playlist to a non-empty filename. On success it sets SAVED, broadcasts
     * PLAYLIST_SAVED with the filename and returns early. Invalid input or an IOException falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Save failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a readStatus call made after this returns already sees the
     * new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name()).commit();
            }
        }
    }

    /**
     * The ERROR broadcast carries the current status name so receivers can tell which stage
     * failed; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running or pending load is marked cancelled, but not while saving, so a save in
        // progress is left to finish; any active expansion is cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so an empty or missing name
                // moves LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename  = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECONDS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist result = loadPlaylist(filename, maxAgeMillis);
                    // A load cancelled while it ran goes out as a cancelled load error instead of
                    // PLAYLIST_NOT_LOADED.
                    if (cancelRequested || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        if (result != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces the cached playlist; stale, missing
                            // or failed loads keep the previous one.
                            currentPlaylist = result;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // PLAYLIST_NOT_LOADED carries the status loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
                        // loaded.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The cached playlist is read once into a local, so the rest of the expansion uses
                // one source even if the static field is replaced meanwhile.
                Playlist source = currentPlaylist;
                if (source != null) {
                    String id = source.id;
                    // Each resource id defaults to 0 when its extra is missing, and getStringArray
                    // throws Resources.NotFoundException for an id that does not exist, so a
                    // caller must supply all four arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag set to true and a filename that is not
                    // the empty string.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Catches a cancel that arrived before expansion began; the error carries the
                    // source playlist's id.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(this, source.id, source.title);
                            if (expander != null) {
                                String urls[]              = resources.getStringArray(filesResId);
                                String titles[]            = resources.getStringArray(titlesResId);
                                String descriptions[]      = resources.getStringArray(descriptionsResId);
                                String trackTypes[]        = resources.getStringArray(trackTypesResId);
                                // Descriptive fields are copied from the source so the expanded
                                // playlist keeps them; id and title go through the expander's
                                // constructor.
                                expander.description       = source.description;
                                expander.category          = source.category;
                                expander.author            = source.author;
                                expander.imageUrl          = source.imageUrl;
                                Playlist.Builder builder   = expander.expand(urls, titles, descriptions, trackTypes);
                                playlist                   = builder.build();
                            }
                        }
                    }
                    // Cancellation is tested before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if the builder returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        // When saving follows, the status then moves from EXPANDED through SAVING
                        // to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache is replaced before the broadcast, so receivers that call
                            // getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        }
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // Reached when no playlist is cached; the error carries neither filename nor
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is cached; savePlaylist sets SAVING again and reports
                // ERROR_SAVING when the cache is null or the filename is empty.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do, cancelling is done at onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation takes effect immediately instead of waiting for the worker queue
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Read by the worker after a load finishes and before an expansion starts, so a cancel
            // sent while a job runs is seen when that job ends.
            cancelRequested = true;
            if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            if (expander != null) expander.cancel();
            // Stopping the service leads to onDestroy, which repeats the cancellation for any work
            // still pending or running.
            stopSelf();
        }
        // The CANCEL intent still goes on to the queue; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
