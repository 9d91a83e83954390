/*
 * Runs playlist jobs (load from a file, expand from string-array resources, save to a file) one
 * intent at a time on the IntentService worker thread, and reports each outcome as a broadcast.
 * Progress is kept in a volatile field and mirrored into SharedPreferences, so other components
 * can poll it through the static is* helpers. The resulting playlist is held in a static field
 * that expand and save read, so either needs a prior load or setCurrentPlaylist. Cancel requests
 * are caught in onStartCommand, which can run while onHandleIntent is busy, and they flag the
 * in-flight loader or expander.
 */
package com.mivorio.dev654108.app649972;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio185597_PlaylistManager extends IntentService {

    /**
     * Intent actions handled by this service; CANCEL is acted on in onStartCommand, and the other
     * three are acted on in onHandleIntent.
     */
    public static final String ACTION_EXPAND = "com.mivorio.dev654108.app649972.Audio185597.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev654108.app649972.Audio185597.PlaylistManager.action.SAVE";
    public static final String ACTION_LOAD = "com.mivorio.dev654108.app649972.Audio185597.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL = "com.mivorio.dev654108.app649972.Audio185597.PlaylistManager.action.CANCEL";

    /**
     * Result actions, each sent with CATEGORY_DEFAULT; ERROR and NOT_LOADED carry the current
     * status name in EXTRA_STATUS.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev654108.app649972.Audio185597.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev654108.app649972.Audio185597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev654108.app649972.Audio185597.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev654108.app649972.Audio185597.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev654108.app649972.Audio185597.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_FILENAME = "com.mivorio.dev654108.app649972.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev654108.app649972.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev654108.app649972.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev654108.app649972.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev654108.app649972.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev654108.app649972.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev654108.app649972.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev654108.app649972.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev654108.app649972.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * SharedPreferences key for the persisted status, distinct from the EXTRA_STATUS intent extra.
     */
    public static final String STATUS_EXTRA = "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with getCurrentPlaylist callers;
     * successful load and expand replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never reset, so it stays true for the rest of this
     * instance.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing was stored; a stored name must match a PlaylistStatus constant,
     * because valueOf throws otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
                "com.mivorio.dev654108.app649972.Audio185597.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_EXTRA)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_EXTRA, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both helpers report true
     * during an expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio185597_PlaylistManager() {
        super("Audio185597_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel must take effect while onHandleIntent is still running an earlier intent, so it
        // is handled here rather than waiting in the queue.
        if (intent != null) {
            String action = intent.getAction();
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

        // The cancel intent is still passed on and queued, but onHandleIntent matches none of its
        // branches and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the limit is one day (86,400,000 ms); a value of 0 or less turns
                // the age check off in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel can come from the flag, the loader or the expander, and any one of
                    // them turns the result into CANCELLED_LOADING, even when a playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            handlePlaylistLoaded(playlist, filename);
                        } else {
                            handlePlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken as a local copy so that a concurrent setCurrentPlaylist cannot swap the
                // source partway through the expansion.
                Playlist original = currentPlaylist;
                if (original != null) {
                    Playlist playlist = null;
                    String playlistId = original.id;
                    // All four array IDs must be supplied; a missing extra gives 0, which
                    // getStringArray cannot resolve.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name is rejected here; a null name passes, and savePlaylist
                    // then ends in ERROR_SAVING with an error broadcast.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (!cancelled) {
                        final Resources resources = getResources();
                        if (resources != null && original != null) {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // it while expand runs.
                            expander = new Playlist.PlaylistExpander(this, original.id, original.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander copies the original's metadata so that the expanded
                                // playlist keeps the same description, category, author and image.
                                expander.description = original.description;
                                expander.category = original.category;
                                expander.author = original.author;
                                expander.imageUrl = original.imageUrl;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    } else {
                        // The cancel arrived before expansion began, so the method reports it and
                        // returns without touching resources.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    }
                    // The field is still null only when getResources returned null; playlist is
                    // then null too, and the result is ERROR_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (playlist != null) {
                            // EXPANDED is recorded before the broadcast; an optional save then
                            // moves the status on to SAVING and then to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            handlePlaylistExpanded(playlist);
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The save works on the current playlist, so if nothing was loaded or set, it
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    @Override
    public void onDestroy() {
        // During a save the loader wraps the file being written, so it is left alone rather than
        // being marked cancelled partway through.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * commit writes synchronously, so a readStatus call from another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev654108.app649972.Audio185597.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_EXTRA, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The age compares the load start time with the file's lastModified. For example, with the
     * default one-day limit, a file written two hours earlier has age 7,200,000 ms and is FRESH. A
     * timestamp in the future gives a negative age and counts as STALE. A cancelled load that has
     * not failed leaves the status at LOADING and returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.lastModified;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        // FRESH is set even if getPlaylist returns null. In that case the caller
                        // broadcasts NOT_LOADED with status FRESH.
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The save wrapper replaces the loader field, so a cancel or onDestroy that arrives now acts
     * on the file being saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    saved = false;
                }
            }
        }
        // A null playlist, an empty or null filename and an IOException all reach this point,
        // giving ERROR_SAVING and an error broadcast.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status sent is whatever loadPlaylist left: NOT_FOUND, STALE, ERROR_LOADING or FRESH.
     */
    private void handlePlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    private void handlePlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Assigned before the broadcast is sent, so a receiver that calls getCurrentPlaylist
            // already gets the new playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
    }

    private void handlePlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the shared playlist before the broadcast, and the ID sent comes from the
            // expanded playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
            sendBroadcast(intent);
        }
    }

    /**
     * EXTRA_STATUS comes from the field, so each caller sets the final status before calling;
     * either ID extra is omitted when null.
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
}
