package com.mivorio.dev654108.app649972;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every control button and as the adapter's track-select and
 * context-menu listener, so button taps go to onClick, row taps to onTrackSelected and long
 * presses to onCreateContextMenu and onContextItemSelected.
 */
public class Audio175144 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.TrackSelectListener, AudioListAdapter.ContextMenuListener {
    /**
     * Request code for the system write-settings screen; onActivityResult compares against it to
     * resume a set-as-sound request once the user returns from that screen.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Dialog showing the fetched track details; onPrepareDialog fills its sections from the
     * trackInfo fields each time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Indeterminate progress dialog; preparing it is what starts the background fetch for
     * pendingTrackInfoItem, and showTrackInfo removes it when the fetch ends.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean startupPending = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the current
     * style is "material".
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * -1 means the id has not been looked up yet; onCreate fills it from AppIdProvider, and the
     * share actions use it to name the app when a track gives no text.
     */
    int appId = -1;
    private int toolbarColor;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) waiting on a permission step, or -1 for
     * none; cleared whenever a dialog is cancelled or a result is handled.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist row the pending sound request applies to, or -1; kept in step with
     * pendingRequestType.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Colour for the play, pause, previous and next buttons and the time and title text; starts as
     * white with partial alpha until applyToolbarTint sets a theme or toolbar colour.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Muted colour for shuffle and repeat indicators when their mode is off; applyToolbarTint
     * derives it from the toolbar theme and tintColor.
     */
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind has been requested but may not have connected yet, so onStart does not
     * request a second bind; onStop clears it together with serviceBound.
     */
    private boolean serviceStarting = false;

    /**
     * Gates the context-menu entries: the ringtone, notification and alarm entries start disabled
     * here and sharing starts enabled.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean shareVisible = true;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view, saved in onSaveInstanceState and
     * reapplied after the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the info dialog's sections; an empty or null value hides that section, and all
     * of them survive recreation through the instance bundle.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    private String statusText;
    /**
     * Item whose details are being fetched; saved as a Parcelable so a recreated activity can show
     * the progress dialog again and refetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background fetch in flight, if any; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when results are shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri for which a live-stream metadata fetch is not attempted; isNewHtml compares against it,
     * and it is written to and read from the instance bundle.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is managed by Audio175144_PlaylistManager, which enables loading,
     * saving on stop, the refresh menu item and the restart checks.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList call starts track 0 and then clears
     * the flag; onCreate resets it to false.
     */
    private boolean seekPending;
    /**
     * Visibility the blink runnable applies on its next tick; it flips on every tick.
     */
    private boolean statusBlinkVisible = false;
    /**
     * Created on the main thread with the activity, so runnables posted from fetch callbacks run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation read in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Builds share text for one item. With title "Song", album "A", no artist and year "1999", the
     * body is "Song (A, 1999)", followed by a space and the uri when the item has a shareable uri;
     * the body is then placed into the listening_to format string.
     */
    private String describeTrack(AudioItem item) {
        String metaInfo = "";

        if (item != null) {
            metaInfo = item.title;
            // No title: the uri stands in for it, or an empty body when the uri is also empty, and
            // in that case album, artist, year and the share uri are not added.
            if (metaInfo == null || metaInfo.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    metaInfo = item.uri;
                } else {
                    metaInfo = "";
                }
            } else {
                String album = item.album, artist = item.artist, year = item.year;
                boolean gotAlbum = album != null && album.length() > 0;
                boolean gotArtist = artist != null && artist.length() > 0;
                boolean gotYear = year != null && year.length() > 0;
                // The parenthesised group lists only the parts that are present, in the fixed
                // order album, artist, year, separated by ", "; with none present no parentheses
                // are added.
                if (gotAlbum || gotArtist || gotYear) {
                    metaInfo += " (";
                    if (gotAlbum) {
                        metaInfo += album;
                        if (gotArtist) {
                            metaInfo += ", " + artist;
                        }
                        if (gotYear) {
                            metaInfo += ", " + year;
                        }
                    } else if (gotArtist) {
                        metaInfo += artist;
                        if (gotYear) {
                            metaInfo += ", " + year;
                        }
                    } else if (gotYear) {
                        metaInfo += year;
                    }
                    metaInfo += ")";
                }
                if (item.hasShareableUri()) {
                    // A space separates the uri from any text before it so the two do not run
                    // together.
                    if (metaInfo.length() > 0) {
                        metaInfo += " ";
                    }
                    metaInfo += item.uri;
                }
            }
        }

        // Even an empty body is wrapped in listening_to, so callers receive the format's own text
        // around it.
        return getString(R.string.listening_to, metaInfo);
    }

    /**
     * Reconciles cache entries for every playlist row with files on disk and the live player state
     * off the UI thread, then redraws the list only if something changed. The activity field must
     * be assigned before execute, because doInBackground dereferences it straight away.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio175144 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;

            // Without both a playlist and a bound cache service there is nothing to reconcile and
            // the result stays false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheAvailable = NetworkChecker.isCacheAvailable();
                boolean downloadAllowed = NetworkChecker.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service is playing a different list, AudioItem.empty() is used as
                    // the current item, so no row counts as current and every PLAYING or STREAMING
                    // status gets reset.
                    boolean isPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    AudioItem listItem;
                    String uri;
                    boolean isCurrentItem;
                    int end = activity.playlist.size();
                    // Checking isCancelled on each row lets cancel(true) from onStop end the scan
                    // part way through a long playlist.
                    for (int i = 0; i < end && !isCancelled(); i++) {
                        listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            uri = listItem.uri;
                            isCurrentItem = listItem.isSameItem(currentItem);

                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                if (item.saved) {
                                    // A saved flag is dropped when the cache is unavailable, the
                                    // uri is empty or the file is gone; so while storage is
                                    // unavailable every saved row loses its flag on this pass.
                                    boolean fileExists = cacheAvailable && activity.cacheService != null && uri != null && uri.length() > 0 &&
                                            new File(activity.cacheService.getItemFilePath(uri)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setItemSaved(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                                CacheItem.ItemStatus status = item.status;
                                // start waiting downloads
                                if (downloadAllowed && status == CacheItem.ItemStatus.QUEUED) {
                                    if (listItem.isCacheable() && !listItem.type.isLiveStream()) {
                                        activity.cacheService.startDownload(listItem.uri, false, false);
                                    }
                                } else if (status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING) {
                                    if (!isPlaylist || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.ItemStatus.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The current row then takes its status from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; when stopped the row's
                            // status is left as it was.
                            if (isPlaylist) {
                                if (isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setItemStatus(uri, CacheItem.ItemStatus.STREAMING);
                                            cacheChanged = true;
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.ItemStatus.PLAYING);
                                            cacheChanged = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.ItemStatus.PAUSED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // no player bound: only drop the saved flag of items whose file is gone
                    int end = activity.playlist.size();
                    AudioItem listItem;
                    String uri;
                    for (int i = 0; i < end && !isCancelled(); i++) {
                        listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            uri = listItem.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                if (item.saved) {
                                    boolean fileExists = cacheAvailable && activity.cacheService != null && uri != null && uri.length() > 0 &&
                                            new File(activity.cacheService.getItemFilePath(uri)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setItemSaved(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }

            // Boxed for the untyped AsyncTask result and unboxed in onPostExecute.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            // The adapter is only told to redraw when a status or saved flag changed and the task
            // was not cancelled meanwhile.
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Created and registered in onStart and unregistered and nulled in onStop, so a non-null value
     * means it is currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Turns the player service's broadcasts into UI updates; every broadcast is ignored unless the
     * service is playing this activity's own playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // only worry about the player if it deals with the current playlist
            boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
            if (!isCurrentPlaylist) {
                return;
            }

            // The STATE extra must hold the name of an AudioService.State constant; valueOf throws
            // for any other name and for null.
            if ("com.mivorio.dev654108.app649972.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev654108.app649972.extra.STATE");
                intent.getIntExtra("com.mivorio.dev654108.app649972.extra.PLAYER_TYPE", 0);
                AudioService.State serviceState = AudioService.State.valueOf(state);
                switch (serviceState) {
                    // Playing stops the blink and forces the time label visible, since the blink
                    // may have left it hidden.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused makes the current-time label blink until the next state change stops
                    // it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    // Preparing a new track shows its now-playing text and the pause button and
                    // resets position and time to zero before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Row appearance depends on player state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev654108.app649972.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same value feeds seek bar progress and the formatted time, so it must be
                    // in the unit that updateSeekBar uses for setMax from getDuration.
                    int position = intent.getIntExtra("com.mivorio.dev654108.app649972.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev654108.app649972.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev654108.app649972.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the no-track string; a non-empty one is blanked
                // while the service is stopped, unless the title already shows no-track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev654108.app649972.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev654108.app649972.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev654108.app649972.extra.ERROR_MESSAGE");
                // Only a non-null error message replaces the title; a missing extra leaves the
                // title unchanged.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Obtained from the binder in onServiceConnected and dropped in onDestroy.
     */
    private AudioService audioService;

    /**
     * On connection, a service with an empty playlist receives this activity's list, and a service
     * already holding the same list hands its instance back so both sides share one object and its
     * current index; a service holding some other list is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; the service object is read from its serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused makes the current-time label start blinking at
            // once.
            if (audioService.getState() == AudioService.State.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist loadedPlaylist = audioService.getPlaylist();
                if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
                    // Playback position is reset and auto-play turned off, so handing over the
                    // list does not start playback by itself.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // take over the service's playlist if it is the same list
                    if (playlist.isSameAs(loadedPlaylist)) {
                        // Adopting the service's instance means later index changes on either side
                        // are seen by both.
                        playlist = loadedPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                }

                // A pending start plays the first track now that the service exists, and the flag
                // is cleared so it happens once.
                if (seekPending) {
                    playTrackAt(0);
                    seekPending = false;
                }
            }
            // The indicators are refreshed here because the mode getters can fall back to the
            // service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; the audioService reference and serviceStarting keep their
            // values.
            serviceBound = false;
        }
    };

    /**
     * Bound through cacheConnection; its cache data is opened from the file named in
     * onServiceConnected.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Opens the cache data file each time the cache service connects.
            Audio175144.this.cacheService.openCache("Audio175144_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The progress callback is dropped together with the connection.
            Audio175144.this.progressCallback = null;
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible; it is started when
     * playback pauses and stopped on play, prepare and stop, after which callers force the label
     * visible.
     */
    private ProgressBlinker blinkTask = new ProgressBlinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio175144.this.currentTimeView != null) {
                if (statusBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * progressPending means the refresh spinner must appear once the refresh menu item exists;
     * needRefreshAction keeps that item in the options menu.
     */
    private boolean progressPending, needRefreshAction;
    /**
     * True while the info dialog is open; saved in the bundle and cleared by its OK button or by
     * cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * This activity's list; it may be replaced by the service's instance or by a list delivered by
     * the playlist manager.
     */
    private Playlist playlist;
    private CacheStore progressCallback;
    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTime and setTotalTime and kept for later calls.
     */
    private TextView currentTimeView, totalTimeView;
    /**
     * Looked up lazily by setTrackTitle and nulled in onStop and playTrackAt, so the next title
     * update finds the current view again.
     */
    private TextView titleView;

    /**
     * updatePlayPauseButtons keeps exactly one of these visible when both exist.
     */
    private ImageButton playButton, pauseButton;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set when the activity is being retained for a configuration change and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Polls the service for its position once a second while it is playing, updating progress and
     * the time label, and stops rescheduling itself as soon as the service is not playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    String timeString;

                    // A position of -1 means the service has none, so the label shows 0:00.
                    if (position != -1) {
                        timeString = TimeFormatter.format(position);
                        seekBar.setProgress(position);
                        setCurrentTime(timeString);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The runnable reposts itself on the seek bar, giving a one-second refresh
                        // for as long as playback continues.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        // Label this activity reports for analytics.
        return "Audio";
    }

    // Handles the player control buttons
    @Override
    public void onClick(View view) {
        // A null view is ignored.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Pressing play always hands this list to the service first, so play switches
                    // the service over to this activity's playlist at its current index, or index
                    // 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev654108.app649972.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    // Player type 0 is sent with every play request from this button, whatever
                    // playerType holds.
                    intent.putExtra("com.mivorio.dev654108.app649972.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list the service moves to the previous track;
                // otherwise only the local selection moves and the list redraws, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL turns it on and any other mode turns it off, with a
                // toast announcing the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each
                // step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    // select the track in the playlist and start playing it through the service
    private void playTrackAt(int position) {
        if (playlist != null) {
            // The index moves even when playback cannot start, so the selection still follows the
            // tap.
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at that position and the service is
        // available.
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            // Auto-play is turned off and the position reset before the explicit play request, so
            // only the requested track starts.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev654108.app649972.extra.TRACK_INDEX", position);
            startService(intent);
            // The title view is looked up again on the next update rather than reusing the old
            // reference.
            titleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and
            // serviceStarting stops onStart from binding a second time; if it is bound, the seek
            // bar is refreshed at once.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio175144_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {

            // NO_ID as inflated id lets the inflated root keep the id from its own layout.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflateResult = controlsStub.inflate();
            if (inflateResult == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }


        // Buttons found here are cached in fields and wired to onClick; any that are absent are
        // skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler view, since it is used here without a null check;
        // fixed size lets RecyclerView skip re-measuring when rows change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppIdProvider.getAppId(this);
        }

        boolean gotTrackInfo = false;
        Bundle savedState = savedInstanceState;
        // Only an activity being recreated has saved state; gotTrackInfo is true when the info
        // dialog was open or a fetch was pending.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");
            AudioItem pendingTrackInfo = savedState.getParcelable("GettingTrackInfo");
            pendingTrackInfoItem = pendingTrackInfo;
            gotTrackInfo = pendingTrackInfo != null || showingTrackInfo;
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            // A restored title is shown again straight away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        seekPending = false;
        // When the manager is not already loading, an expandable playlist is requested from it,
        // while a fixed one is built here from resource arrays and shown at once.
        if (!Audio175144_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio175144_track_types, R.array.Audio175144_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is one day, or 0 while a track-info dialog is being
                // restored.
                loadPlaylist(!showingTrackInfo && !gotTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Builds the fixed list from the asset folder and the four parallel resource
                // arrays, using the stored shuffle and repeat modes and recording this class as
                // owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Audio175144/playlist_649972_654108_175144";

                expander = expander.fromResources(this, R.array.Audio175144_track_files, R.array.Audio175144_track_titles,
                        R.array.Audio175144_track_descriptions, R.array.Audio175144_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        } else {
            // With a load already running, only a fresh start recomputes the flags; a recreated
            // activity keeps its restored ones, and the list arrives later through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio175144_track_types, R.array.Audio175144_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the spinner again, or marks it pending until the menu
            // exists.
            if (Audio175144_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display current_display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (current_display != null) {
            displayRotation = current_display.getRotation();
        }

        // -1 asks applyToolbarTint to read the tint from the toolbar theme.
        applyToolbarTint(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !serviceStarting) {
            this.serviceStarting = true;
            // START is the action bound with here; playback only starts from later play requests.
            Intent intent = new Intent("com.mivorio.dev654108.app649972.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev654108.app649972.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // register for broadcasts from service
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev654108.app649972.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev654108.app649972.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev654108.app649972.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev654108.app649972.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev654108.app649972.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Listens for the set-as-sound service's success and error broadcasts.
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.mivorio.dev654108.app649972.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.mivorio.dev654108.app649972.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Listens for the playlist manager's load, not-loaded, saved, expanded and error
            // broadcasts.
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev654108.app649972.Audio175144.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev654108.app649972.Audio175144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev654108.app649972.Audio175144.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev654108.app649972.Audio175144.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev654108.app649972.Audio175144.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Before the service connects this just disables the seek bar; onServiceConnected repeats
        // the update.
        updateSeekBar();
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service exists, a playlist exists and the service holds the same
        // list; the controls use this to choose between asking the service and changing the local
        // list.
        return (this.audioService != null) && (playlist != null) && playlist.isSameAs(this.audioService.getPlaylist());
    }

    private void savePlaylistState() {
        // Stores the first fully visible row, or 0 when none is fully visible, plus the player
        // state name and current track in this activity's private preferences; refreshList scrolls
        // back to the stored row.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEdit.putString("playerState", playlist.playerState.name());
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // can go further into the background.
                    prefsEdit.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position even if the process is later killed.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the fetch stops a finished task from posting dialog work to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being carried over a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle resultState) {
        super.onSaveInstanceState(resultState);
        Bundle saveState = resultState;

        if (pendingTrackInfoItem != null) {
            saveState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        saveState.putString("LastBad7Html", lastBadHtml);
        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);
        saveState.putBoolean("StartProgressWhenActionReady", progressPending);
        saveState.putBoolean("NeedRefreshAction", needRefreshAction);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop() {

        super.onStop();

        // save the expanded playlist unless a save is already running
        if (playlistExpandable && !Audio175144_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // A cancelled cache scan stops at its next row and does not redraw the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still connecting, or one whose service was lost, is let go as well.
        if (serviceBound || serviceStarting) {
            // Detach our existing connection.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are found again after a restart instead of reusing references held across the
        // stop.
        titleView = null;
        seekBar = null;

        // This also clears progressPending, so a spinner still waiting for its menu item is not
        // shown later.
        hideRefreshProgress();
    }

    // hand the current playlist to the playlist manager to be saved
    private void savePlaylist() {
        // The list travels through setCurrentPlaylist rather than the intent; only the file name
        // goes as an extra.
        Intent intent = new Intent("com.mivorio.dev654108.app649972.Audio175144.PlaylistManager.action.SAVE", null, this, Audio175144_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev654108.app649972.PlaylistManager.extra.FILENAME", "Audio175144_playlist.json");
        Audio175144_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setTotalTime(String text) {
        // The label is looked up once and cached; if the layout lacks it the text is dropped.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // The text is kept in statusText even when no view exists, so it can be saved and shown
        // again after recreation.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void applyToolbarTint(int color) {
        // -1 means "use the theme": the colour comes from the text colour of the toolbar theme,
        // and if no such theme is set tintColor keeps its previous value.
        if (color == -1) {
            // get the tint color from whatever the theme uses for the toolbar text
            int themeID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeID != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeID));
            }
        } else {
            tintColor = color;
        }

        // the indicator tint is derived from the toolbar theme and the button tint
        indicatorColor = tintColor;
        int indicatorThemeID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (indicatorThemeID != 0) {
            indicatorColor = ThemeUtils.getMutedColor(ThemeUtils.getThemedContext(this, indicatorThemeID), tintColor);
        }


        // Every control in the bar is re-tinted so it stays readable on a new toolbar background.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track_title = (TextView) findViewById(R.id.track_title);
        if (track_title != null) {
            track_title.setTextColor(tintColor);
        }
        TextView time_current = (TextView) findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(tintColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView time_total = (TextView) findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(tintColor);
        }
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only a reported phone type of
        // none means no phone.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getSoundTypeName(int sound_type) {
        // Maps a RingtoneManager type to its display name; any other value, including 3, throws
        // IllegalArgumentException, so callers pass TYPE_ALARM rather than 3.
        String resultString;
        switch (sound_type) {
            case RingtoneManager.TYPE_RINGTONE:
                resultString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resultString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                resultString = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + sound_type);
        }


        return resultString;
    }

    private void setTrackAsSound(int trackIndex, int sound_type) {
        // Requires mounted external storage, a playlist and a valid row holding an item; each
        // failure shows its own toast. A successful request sends the item, the playlist folder
        // and the type to SetRingtoneService, which reports back by broadcast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem selectedItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    // Live streams cannot become sounds, so they are refused before any service
                    // call.
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(sound_type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && sound_type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev654108.app649972.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev654108.app649972.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev654108.app649972.SetRingtoneService.RINGTONE_TYPE", sound_type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(sound_type)), Toast.LENGTH_LONG).show();
        }

    }

    private void expandPlaylist() {
        // The application context is used so the request does not depend on this activity
        // instance.
        Intent intent = new Intent("com.mivorio.dev654108.app649972.Audio175144.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio175144_PlaylistManager.class);

        // The seed list carries only the asset path, modes and owner; the manager fills it from
        // the resource ids sent as extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Audio175144/playlist_649972_654108_175144";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio175144_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev654108.app649972.PlaylistManager.extra.FILES_RES_ID", R.array.Audio175144_track_files);
        intent.putExtra("com.mivorio.dev654108.app649972.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio175144_track_titles);
        intent.putExtra("com.mivorio.dev654108.app649972.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio175144_track_descriptions);
        intent.putExtra("com.mivorio.dev654108.app649972.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio175144_track_types);
        intent.putExtra("com.mivorio.dev654108.app649972.PlaylistManager.extra.FILENAME", "Audio175144_playlist.json");
        // The manager is asked to save the list after expanding it, and PlaylistManagerReceiver
        // reacts to its EXPANDED or ERROR broadcast.
        intent.putExtra("com.mivorio.dev654108.app649972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // spinner/indeterminate progress until PlaylistManager done
        showRefreshProgress();
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev654108.app649972.Audio175144.PlaylistManager.action.LOAD", null, this, Audio175144_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev654108.app649972.PlaylistManager.extra.FILENAME", "Audio175144_playlist.json");
        intent.putExtra("com.mivorio.dev654108.app649972.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void refreshList() {
        // The adapter is created on first use and afterwards only given the new playlist, so the
        // RecyclerView keeps its adapter across reloads.
        if (recyclerView != null) {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio175144);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // restore list scroll position from prefs
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls back to the row savePlaylistState stored, or row 0 when nothing is
                // stored.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (seekPending && playlist != null && audioService != null) {
                boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // A pending start plays the first track only when the service is stopped, or
                // paused on a different list; a service already playing is left alone, and the
                // flag is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist)) {
                    playTrackAt(0);
                }


                seekPending = false;
            }
        }
    }

    /**
     * Preference key holding a RepeatMode constant name.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // These modes live in a preferences file shared under its own name, separate from the
        // activity preferences that savePlaylistState uses.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev654108.app649972.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeString;

            repeatModeString = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // valueOf throws if the stored text is not a RepeatMode name; a missing key gives OFF.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        // The fallback order playlist, then service, then OFF only applies when no preferences
        // object is returned.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String announcementText) {
        // The mode is applied to the service, the local list, the indicator and the stored
        // preference, so every reader agrees; a null or empty announcement skips the toast, as the
        // menu items use.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev654108.app649972.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(REPEAT_MODE, mode.name());
                prefsEdit.commit();
            }
        }

        if (announcementText != null && announcementText.length() > 0) {
            showToast(announcementText);
        }
    }

    /**
     * Preference key holding a ShuffleMode constant name.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev654108.app649972.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeString;

            shuffleModeString = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws if the stored text is not a ShuffleMode name; a missing key gives
            // SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String announcementText) {
        // Turning shuffle on reorders the local list at once; turning it off only changes the mode
        // field, and no reordering happens in this method.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist actualList = null;
        if (audioService != null) {
            actualList = audioService.getPlaylist();
        }
        if (actualList != null) {
            // The service's list gets the same mode; with no local playlist it is always
            // reshuffled when shuffle is turned on.
            actualList.shuffleMode = mode;
            // shuffle the service's list unless it already has our order
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !actualList.hasSameOrder(playlist) : true)) {
                actualList.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev654108.app649972.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(PLAYLIST_MODE, mode.name());
                prefsEdit.commit();
            }
        }

        if (announcementText != null && announcementText.length() > 0) {
            showToast(announcementText);
        }
    }

    private void showToast(String text) {
        // A single Toast is reused, so quick repeated taps replace its text instead of queueing
        // several toasts.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Any mode other than SHUFFLE shows the shuffle icon in the muted colour; SHUFFLE only
            // changes the tint to the full colour and keeps the current icon.
            switch (mode) {
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS uses the normal icon in the full
            // colour, and OFF and any other mode use it in the muted colour.
            switch (mode) {
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // This call replaces the filter set just before it, so ALL_TRACKS ends up in
                    // tintColor.
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation is offered only when the helper reports the "material" style.
        return activityHelper.usesStyle(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Layout that contains the control stub, the list and the ad area used in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent sendIntent;

        switch (item.getItemId()) {
            // Share prefers the service's now-playing text and current uri when a track is
            // prepared; otherwise it describes the playlist's current item, and when both give
            // nothing it names the app.
            case R.id.share:
                String track_info = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The no-track placeholder is not shared as if it were a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        track_info = getString(R.string.listening_to, title);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (trackItem.hasShareableUri()) {
                            if (track_info.length() > 0) {
                                track_info += " ";
                            }
                            track_info += trackItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    track_info = describeTrack(playlist.getCurrentItem());
                }

                if (track_info.length() == 0) {
                    track_info = getString(R.string.listening_to, AppIdProvider.getAppName(this, appId));
                }
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, track_info);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // stop audio
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // The shuffle cases leave handled false, so super.onOptionsItemSelected still runs
            // after the mode changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat items only act, and only count as handled, when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // This item always answers with a toast saying there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion so the reloaded list can
                // scroll back to it.
                savePlaylistState();
                expandPlaylist();
                handled = true;
        }

        // Items not handled here go to the superclass.
        return !handled ? super.onOptionsItemSelected(item) : true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentMode;
        SubMenu subMenu;
        MenuItem menuItem;
        Playlist.RepeatMode repeatMode;

        // Checks the submenu entry that matches the stored shuffle mode; any mode other than
        // SEQUENTIAL checks the "on" item.
        currentMode = menu.findItem(R.id.shuffle_mode);
        if (currentMode != null) {
            subMenu = currentMode.getSubMenu();
            if (subMenu != null) {
                currentMode = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (currentMode != null) {
                    currentMode.setChecked(true);
                }
            }
        }
        currentMode = menu.findItem(R.id.repeat_mode);
        if (currentMode != null) {
            subMenu = currentMode.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                // Repeat modes other than ONE_TRACK and ALL_TRACKS check the "off" item.
                int repeatID = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatID = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatID = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(repeatID);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void updateSeekBar() {
        // The seek bar is looked up again on each call because onStop clears the field; it is
        // enabled only while the service plays this activity's list.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);

                if (this.audioService.isPrepared()) {
                    // The seek bar's range becomes the track duration, and the position uses the
                    // same unit.
                    seekBar.setMax(audioService.getDuration());

                    // show the title if the title view hasn't been set up yet
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String timeString = null;
                    if (position != -1) {
                        timeString = TimeFormatter.format(position);
                        seekBar.setProgress(position);
                        setCurrentTime(timeString);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    // A duration of -1 means unknown and shows 0:00 as the total.
                    if (duration != -1) {
                        timeString = TimeFormatter.format(duration);
                        setTotalTime(timeString);
                    } else {
                        setTotalTime("0:00");
                    }
                    // The once-a-second position updates start only while playing.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on every call and replaces any earlier one.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // fromUser filters out setProgress calls made by broadcasts and the
                        // updater, so only drags seek; the label follows a drag even when the
                        // service plays another list, but seeking then does not happen.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A service playing some other list counts as not playing here, so the play button is
        // shown for this list.
        playing = (playing && isPlayingCurrentPlaylist());
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            // Exactly one of play and pause is visible: pause while this list plays, play
            // otherwise.
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    void hideRefreshProgress() {
        // Removes the spinner action view and clears any spinner still waiting for the menu item.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            // action view exists - do it now
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            // not available yet - note for later
            progressPending = true;
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem contextItem = playlist.getItem(position);
            if (contextItem != null) {
                menu.setHeaderTitle(contextItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone service, matching the check in setTrackAsSound.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the row position; -1 means no row and is passed to the superclass.
        int index = menuItem.getItemId();
        boolean processed;

        if (index != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // set ringtone
                    if (ringtoneAllowed) {
                        // Setting a sound needs two grants: writing system settings, checked here
                        // first, and storage access, checked in setSoundWithPermission.
                        if (canWriteSettings()) {
                            setSoundWithPermission(RingtoneManager.TYPE_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(RingtoneManager.TYPE_RINGTONE, index);
                        }
                    }
                    break;
                case 2:
                    // set notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(RingtoneManager.TYPE_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(RingtoneManager.TYPE_NOTIFICATION, index);
                        }
                    }
                    break;
                case 3:
                    // set alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            // 3 is the alarm sound's request code.
                            setSoundWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                // Shares the chosen row's description, or the app name when the description is
                // empty.
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String audioTitle = describeTrack(item);
                                if (audioTitle.length() == 0) {
                                    audioTitle = getString(R.string.listening_to, AppIdProvider.getAppName(this, appId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, audioTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    // show track info
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(index);
                        if (infoItem != null) {
                            infoItem.type.isLiveStream();
                            // The item is remembered before the dialog opens because
                            // onPrepareDialog starts the fetch for pendingTrackInfoItem.
                            pendingTrackInfoItem = infoItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    // cache and play item
                    if (playlist != null) {
                        AudioItem playoutItem = playlist.getItem(index);
                        if (playoutItem != null) {
                            if (playoutItem.isCacheable() && !playoutItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(playoutItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev654108.app649972.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev654108.app649972.extra.FROM_URI", playoutItem.uri);
                                    intent.putExtra("com.mivorio.dev654108.app649972.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    // cache item
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            if (cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(cacheItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev654108.app649972.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev654108.app649972.extra.FROM_URI", cacheItem.uri);
                                    intent.putExtra("com.mivorio.dev654108.app649972.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // stop download
                    if (playlist != null && cacheService != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null) {
                            cacheService.cancelDownload(downloadItem.uri);
                        }
                    }
                    break;
                case 14:
                    // play track from context menu
                    playTrackAt(index);
                    break;
                case 15:
                    // play track
                    playTrackAt(index);
                    break;
                // Pause and stop act only when the row is the current track of this list in the
                // service, so a long press on any other row does nothing.
                case 16:
                    // pause stream
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    // stop stream
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // reset track (if currently playing, reposition to beginning)
                    if (audioService != null && playlist != null) {
                        boolean resetTrackTime = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            resetTrackTime = true;
                        }

                        // throw away saved progress if we're caching
                        if (cacheService != null) {
                            cacheService.setItemValue(playlist.getUri(index), 0);
                            resetTrackTime = true;
                        }
                        if (resetTrackTime) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // unsave item
                    if (playlist != null) {
                        AudioItem itemToDelete = playlist.getItem(index);
                        if (itemToDelete != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(itemToDelete.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev654108.app649972.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev654108.app649972.extra.FROM_URI", itemToDelete.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Every group handled above reports the item as consumed.
            processed = true;
        } else {
            processed = super.onContextItemSelected(menuItem);
        }

        return processed;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected Dialog onCreateDialog(int dialogID) {
        Dialog result = null;

        switch (dialogID) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder resultBuilder = new android.support.v7.app.AlertDialog.Builder(this);

                result = resultBuilder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog trackInfoProgress = new ProgressDialog(this);
                result = trackInfoProgress;
                trackInfoProgress.setMessage(getString(R.string.getting_track_info));
                trackInfoProgress.setIndeterminate(true);
                trackInfoProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no fetch running, cancelling only dismisses the dialog and the
                        // pending item is kept.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(dialogID);
                break;
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Sections are only filled while the dialog is meant to be showing and its view
            // exists.
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a divider and a text; all three are shown together
                // when the value is non-empty and hidden together otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog lays out the new text;
                            // scrolling earlier would have no content height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio175144.this.trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // fetch the track info in the background
            final AudioItem trackInfoItem = pendingTrackInfoItem;
            if (trackInfoItem != null) {
                // Live streams get server metadata through TrackInfoFetcher unless their uri
                // matches lastBadHtml, in which case the dialog opens with Track.empty() and no
                // fetch runs.
                if (trackInfoItem.type.isLiveStream()) {
                    if (isNewHtml(trackInfoItem.uri)) {
                        pendingTrackInfoItem = trackInfoItem;
                        TrackInfoFetcher.ResultListener trackListener = new TrackInfoResultListener(this, trackInfoItem);
                        TrackInfoFetcher fetcher = new TrackInfoFetcher(trackListener);
                        trackInfoTask = fetcher;
                        fetcher.execute(new String[]{trackInfoItem.uri});
                    } else {
                        showTrackInfo(trackInfoItem, Track.empty());
                    }
                } else {
                    pendingTrackInfoItem = trackInfoItem;

                    InfoListener trackListener = new TrackDetailsListener(this, trackInfoItem);
                    // Non-live items are read either from an asset file descriptor or from their
                    // uri, each reporting to the same TrackDetailsListener.
                    if (trackInfoItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackListener);
                        trackInfoTask = assetTask;
                        try {
                            String assetFileName;
                            assetFileName = trackInfoItem.uri;
                            // A non-empty playlist folder prefixes the asset path: folder "album1"
                            // and uri "a.mp3" open "album1/a.mp3".
                            String albumFolder = playlist != null ? playlist.folder : null;
                            if (albumFolder != null && !"".equals(albumFolder)) {
                                assetFileName = albumFolder + "/" + assetFileName;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
                        } catch (IOException e) {
                            // When the asset cannot be opened the fetch state is cleared and a
                            // refresh runnable is posted for the item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoRefreshRunnable(this, trackInfoItem));
                            }
                        }
                    } else {
                        UrlTrackInfoTask urlTask = new UrlTrackInfoTask(trackListener);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{trackInfoItem.uri});
                    }
                }
            } else {
                // With no pending item, for example after state was lost, an error runnable is
                // posted instead of a fetch.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
            return;
        }
    }

    /**
     * Can be called from fetch callbacks, so the fetch state is cleared at once and the dialog
     * work is posted to the UI-thread handler.
     */
    void showTrackInfo(final AudioItem trackInfoItem, final Track track) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next fetch
                    // creates a new one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String newLine = System.getProperty("line.separator");
                    // Track.empty() is compared by identity, so only that exact instance, or null,
                    // counts as no metadata: the title is the item title and the server section is
                    // left empty.
                    if (track == null || track == Track.empty()) {
                        trackInfoTitle = trackInfoItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (track.getSongTitle().length() > 0) {
                            // A song title is appended after a blank line, giving "Station", an
                            // empty line, then "Song".
                            trackInfoTitle = trackInfoItem.title + newLine + newLine + track.getSongTitle();
                        } else {
                            trackInfoTitle = trackInfoItem.title;
                        }

                        // A non-zero status reads as online; listener counts, peak, maximum and
                        // bitrate each take their own line.
                        trackInfoShoutcast = (track.status != 0 ? getString(R.string.metadata_status_online)
                                                                : getString(R.string.metadata_status_offline)) + newLine +
                                             getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + newLine +
                                             getString(R.string.metadata_peak_listeners, track.peakListeners) + newLine +
                                             getString(R.string.metadata_max_listeners, track.maxListeners) + newLine +
                                             getString(R.string.metadata_bitrate, track.bitrate);
                    }
                    // Artist, album and year are blanked, so those sections are hidden for this
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackInfoItem.description;
                    // A new dialog opens at the top rather than at a restored offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(trackInfoItem.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String uri) {
        // A null uri is never new, so such live items open the dialog without a fetch.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * The info fields are new: the fetch is over and the info dialog opens at its top, as in
     * showTrackInfo.
     */
    void updateTrackViews() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /** While the info dialog is showing, its scroll view follows trackInfoScrollY. */
    void updateTrackControls() {
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // check for playlist downloaded by a service
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio175144_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int backgroundColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTint(backgroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private boolean canWriteSettings() {
        // Before Android M, writing system settings needs no runtime grant, so this is always true
        // there; from M on Settings.System.canWrite decides.
        boolean result;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            result = true;
        } else {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        // One handler serves both dialog buttons: OK opens the system write-settings screen for
        // this package and waits for onActivityResult, while Cancel or any other button clears the
        // pending request.
        DialogInterface.OnClickListener rationaleClickHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_NEGATIVE:// Cancel button
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:// OK button
                        Intent newIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open on this app's own toggle.
                        newIntent.setData(Uri.parse("package:com.mivorio.dev654108.app649972"));
                        startActivityForResult(newIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener rationaleCancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };

        // save current sound and track
        pendingRequestType = soundType;
        pendingTrackIndex = trackIndex;

        String rationale = getString(R.string.write_settings_permission_request);
        showPermissionDialog(rationale, rationaleClickHandler, rationaleCancelHandler);
    }

    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener buttonClickHandler,
                                      DialogInterface.OnCancelListener cancelClickHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, buttonClickHandler)
                .setNegativeButton(android.R.string.cancel, buttonClickHandler)
                .setOnCancelListener(cancelClickHandler)
                .create()
                .show();
    }

    private void setSoundWithPermission(int soundType, int trackIndex) {
        // Second permission step: without storage access, either a rationale dialog leads to the
        // request or the request is made at once, using the sound type (1, 2 or 3) as request code
        // for onRequestPermissionsResult; with access, the sound is set now.
        pendingRequestType = soundType;
        pendingTrackIndex = trackIndex;
        int permissionState = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener rationaleHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:// Cancel button
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:// OK button
                                ActivityCompat.requestPermissions(Audio175144.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(rationale, rationaleHandler, cancelHandler);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                // Request code 3 stands for the alarm and is turned into TYPE_ALARM before the
                // call.
                case 3:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after a direct set so a later result cannot repeat it.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings request is handled here; if the permission is now granted and
        // both pending values are set, the storage step runs, otherwise the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 map to ringtone, notification and alarm; the sound is set only
        // when the first result is a grant.
        switch (requestCode) {
            case RingtoneManager.TYPE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, including codes
        // passed to the superclass.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    // hands a freshly loaded playlist to the service, keeping the service's current track
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Callers assign playlist = newPlaylist before calling, so the matches test compares the
        // service's list with the new one. A non-matching service list that is also not the same
        // list is left untouched and the method returns; otherwise the current track is carried
        // over before the new list is handed to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist savedPlaylist = audioService.getPlaylist();
            if (savedPlaylist != null) {
                Playlist.prepareForSync();
                if (!savedPlaylist.matches(playlist)) {
                    if (!savedPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept when its item is still the service's
                    // current item; otherwise the current item is looked up in the new list by
                    // identity and then by uri. Example: the current item at index 4 of the old
                    // list and index 2 of the new one ends at index 2.
                    int currentTrack = savedPlaylist.getCurrentIndex();
                    if (currentTrack == -1 ||
                        !AudioItem.areSame(savedPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem savedTrack = audioService.getCurrentItem();
                        if (savedTrack != null) {
                            currentTrack = newPlaylist.indexOf(savedTrack);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(savedTrack.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // A track that cannot be found, giving -1, leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list records the service's state, which savePlaylistState later stores
                // by name.
                newPlaylist.playerState = audioService.getState();
            }
            // update current playlist on service
            audioService.setPlaylist(newPlaylist);
            // Position resets to zero with the new list.
            audioService.resumePosition = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev654108.app649972.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev654108.app649972.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to the playlist manager: a loaded or expanded list replaces the local one and is
         * synced to the service, a list that could not load triggers an expansion, and an
         * expansion error removes the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = false;
            Playlist.RepeatMode paramRepeatMode;
            Playlist.ShuffleMode paramShuffleMode;
            Playlist newPlaylist;

            if ("com.mivorio.dev654108.app649972.Audio175144.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service is updated only if it
                // had no list or held the old local list.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = true;
                }

                paramRepeatMode = getRepeatMode();
                paramShuffleMode = getShuffleMode();

                newPlaylist = Audio175144_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored modes override whatever the loaded file carried.
                    playlist.repeatMode = paramRepeatMode;
                    playlist.shuffleMode = paramShuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list, with its modes applied, is written back through the
                    // manager.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateSeekBar();

                    // A service that is paused on this list makes the time label blink, as after a
                    // fresh connection.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.State.Paused) {
                                if (blinkTask != null) {
                                    blinkTask.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev654108.app649972.Audio175144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved list is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev654108.app649972.Audio175144.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev654108.app649972.Audio175144.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = true;
                }

                paramRepeatMode = getRepeatMode();
                paramShuffleMode = getShuffleMode();

                newPlaylist = Audio175144_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = paramRepeatMode;
                    playlist.shuffleMode = paramShuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The spinner is removed even when no list was delivered.
                hideRefreshProgress();
            } else if ("com.mivorio.dev654108.app649972.Audio175144.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev654108.app649972.PlaylistManager.extra.STATUS");
                if (errorText != null) {
                    // The status extra must name a PlaylistStatus constant, since valueOf throws
                    // for any other text; only ERROR_EXPANDING changes the UI.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorText);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


}
