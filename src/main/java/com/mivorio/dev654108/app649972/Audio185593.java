/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. When the playlist is expandable, onCreate asks the
 * Audio185593_PlaylistManager service to load a saved copy or expand one from resource arrays, and
 * its broadcasts come back through PlaylistManagerReceiver; otherwise the playlist is built
 * straight from those arrays. onStart binds the audio service and registers three receivers, and
 * onStop saves the playlist, unbinds and unregisters in the reverse order. State broadcasts from
 * the service update the buttons, seek bar and title, but only while the service plays this
 * activity's playlist. Shuffle and repeat modes live in shared preferences and are pushed to both
 * the local and the service playlist.
 */
package com.mivorio.dev654108.app649972;

import android.Manifest;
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
 * The activity listens for clicks on its own control buttons and receives row taps and per-row
 * context menus from AudioListAdapter through the two adapter interfaces, so every user action on
 * the list ends up in a method of this class.
 */
public class Audio185593
        extends MivorioActivity
        implements
        View.OnClickListener,
        AudioListAdapter.TrackSelectListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * One static helper shared by every instance; isParentReachable uses it to ask whether this
     * activity runs with the "material" style.
     */
    static private MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    int appId = -1;
    /**
     * Last primary swatch color that was not NO_COLOR; it is painted on the music_controls
     * background when the swatch arrives.
     */
    private int toolbarColor;

    /**
     * Sentinel for "no color supplied", used by onToolbarSwatchReady and applyThemeColors. As an
     * ARGB int, -1 is also opaque white, so a swatch color of exactly opaque white takes the
     * no-color path.
     */
    private static final int NO_COLOR = -1;

    /**
     * Bundle keys for the title text, the pending refresh spinner, the refresh action flag and the
     * expandable flag; onSaveInstanceState writes them and onCreate reads them back.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String PROGRESS_ACTION_VISIBLE = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String I_AM_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * File name handed to the playlist manager for load, save and expand requests, so all three
     * work on the same stored playlist.
     */
    private static final String SAVE_PLAYLIST_FILENAME = "Audio185593_playlist.json";
    /**
     * Asset path given to every PlaylistExpander built here, both in onCreate and in
     * expandPlaylist.
     */
    private static final String FILE_CACHE_DIR = "Audio185593/playlist_649972_654108_185593";
    /**
     * Maximum age passed to the LOAD request: 86,400,000 ms is 24 hours. onCreate passes 0 instead
     * when it is restoring a track info request or dialog, and onRestart always passes this value.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Permission request codes; each also becomes pendingRequestCode and maps to one
     * RingtoneManager type in onRequestPermissionsResult and requestStoragePermission.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to
     * continue the ringtone flow.
     */
    private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Preferences file and keys holding the shuffle and repeat enum names; getShuffleMode and
     * getRepeatMode read them with SEQUENTIAL and OFF as defaults.
     */
    private static final String PREFS_NAME = "com.mivorio.dev654108.app649972.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    // Context menu group ids
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_CACHE = 11;
    private static final int GROUP_CACHE_NO_PLAY = 12;
    private static final int GROUP_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_CACHE_PLAY_NOW = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PLAY_PAUSE = 16;
    private static final int GROUP_PLAY_STOP = 17;
    private static final int GROUP_SEEK_BEGINNING = 18;
    private static final int GROUP_CACHE_DELETE = 19;

    /**
     * Ringtone request remembered across the settings screen and permission dialogs; -1 in both
     * fields means nothing is pending, and every ending path (grant, denial, cancel, negative
     * button) puts them back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Starting colors until applyThemeColors runs; active tints the transport controls and texts,
     * inactive tints the shuffle and repeat indicators when their mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * These flags gate both the adding of entries in onCreateContextMenu and their handling in
     * onContextItemSelected; only share starts enabled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * Inflated in onCreateDialog and kept so onPrepareDialog can fill it on each showing and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Track info text cached on the activity; onSaveInstanceState stores each value and onCreate
     * restores them, so a recreated activity can refill the dialog without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Audio
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop; together with serviceBound it stops onStart from binding
     * a second time while a connection is still pending.
     */
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Binding callback that also reconciles the activity's playlist with whatever the service is
     * already holding.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the service object, read here through
            // serviceRef.get() and cast.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The seek bar can only be enabled and sized once the service is known, so it is
            // refreshed as soon as the connection exists.
            updateSeekBar();

            // A service that is already paused gets the blinking time display the Paused broadcast
            // would otherwise have started.
            if (audioService.getState() == AudioService.State.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Three cases: if the service has no tracks it receives this playlist without
            // autoplay; if it already holds the same playlist, the activity adopts the service's
            // instance so both share one current index and the adapter is pointed at it; otherwise
            // the service keeps playing its own list untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // service playlist is empty
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A refresh requested before the service was connected is carried out now by
                // starting the first track.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The indicators are redrawn from the persisted modes, which may differ from the
            // service's defaults.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // The cache file is opened immediately after binding so later cache calls find it
            // ready.
            audioCacheService.openCache("Audio185593_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The loader is dropped together with the lost cache connection.
            playlistLoader = null;
        }
    };

    private boolean cacheServiceBound;
    private CacheStore playlistLoader;

    /**
     * Each receiver is created and registered in onStart only when its field is null, and onStop
     * unregisters it and sets the field back to null, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Receives swatch colors for the toolbar. primaryDarkColor goes to applyThemeColors, which
     * uses it as the active icon color, or falls back to the theme's text color when it is
     * NO_COLOR.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
        // NO_COLOR means no swatch color. The controls keep their layout background and only the
        // icon colors are updated.
        if (primaryColor != NO_COLOR) {
            toolbarColor = primaryColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryDarkColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The up navigation to a parent activity is offered only when the activity uses the
        // "material" style.
        return parentChecker.usesStyle(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the two dialogs this activity owns and passes every other id to the base class.
     * Because these are managed dialogs, onPrepareDialog runs before every showing, and that is
     * where they get their content.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Inflated with no parent because it becomes the content view of the dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView);

                // Both the OK button and cancelling clear showingTrackInfo, so a later recreation
                // does not reopen a dialog the user closed.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            // Indeterminate spinner shown while track info is being fetched.
            case DIALOG_AUDIO_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the fetch and forgets the pending item, and
                        // removeDialog discards the managed dialog so the next showDialog builds a
                        // fresh one and runs onPrepareDialog again, which starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the cached fields, or, for the progress dialog, starts the fetch
     * for pendingTrackInfoItem. Starting the fetch here means showing the progress dialog is what
     * launches it, including when a recreated activity reshows it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Fields are filled only while showingTrackInfo is set; showTrackInfo sets that flag
            // before calling showDialog.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title string instead of a
                    // blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each info section has a heading, a divider line and a text view; all three show
                // when the value is non-empty and all three are GONE otherwise. For example an
                // artist of "" hides the whole artist block, leaving no empty heading behind.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                // The stream section holds the multi-line online status, listener counts and
                // bitrate text built in showTrackInfo; it is empty for files and assets.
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

                        // The saved scroll offset is applied in a posted Runnable so it runs after
                        // the dialog has been laid out, when the scroll view has a range to scroll
                        // within.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
            }
        } else if (id == DIALOG_AUDIO_GETTING_TRACK_INFO) {
            // Copied into a final local so the branches below work on one item even if the field
            // is cleared meanwhile.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams are queried through TrackInfoFetcher unless their uri equals
                // lastBadHtml; in that case the dialog opens at once with Track.empty(), which
                // showTrackInfo treats as no stream metadata.
                if (item.type.isLiveStream()) {
                    if (isDifferentHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        // Fully qualified because the simple name TrackSelectListener inside this
                        // class refers to the AudioListAdapter interface it implements.
                        TrackInfoFetcher.ResultListener listener = new com.mivorio.dev654108.app649972.TrackSelectListener(this, item);
                        TrackInfoFetcher fetcher = new TrackInfoFetcher(listener);
                        // The running task is kept so cancelling the spinner or destroying the
                        // activity can cancel it.
                        trackInfoTask = fetcher;
                        fetcher.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, Track.empty());
                    }
                } else {
                    // Files and assets get their info through TrackInfoCallback, from an asset
                    // descriptor or from the uri.
                    pendingTrackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String fileUrl = item.uri;
                            // A non-empty playlist folder is prefixed to the asset name; for
                            // example folder "music" and uri "intro.mp3" open "music/intro.mp3",
                            // while a null or empty folder opens "intro.mp3".
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                fileUrl = assetFolder + "/" + fileUrl;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, which leads to the catch block below.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileUrl) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the request is cleared and the dialog is opened through a
                            // posted runnable built from the item, so it runs after
                            // onPrepareDialog has returned.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackRunnable(this, item));
                            }
                        }
                    } else {
                        UrlTrackInfoTask urlTask = new UrlTrackInfoTask(callback);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the error runnable is posted
                // instead.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share action is always shown in the bar with its share icon;
        // otherwise it is removed from the menu.
        if (shareItemVisible) {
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

        // The refresh item is kept in refreshMenuItem only when a refresh action is needed, so the
        // spinner can replace its icon; a spinner requested before the menu existed, recorded in
        // progressActionPending, is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActionPending) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // Builds the share text. A prepared service supplies "listening to" its now-playing
            // text plus the item uri when shareable; otherwise the local current item is formatted
            // by buildListeningText; with no text at all the app name is used.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String playingTrackTitle = audioService.getNowPlayingText();
                    if (playingTrackTitle != null
                            && playingTrackTitle.length() > 0
                            && !playingTrackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, playingTrackTitle);
                    }
                    AudioItem playingAudioItem = audioService.getCurrentItem();
                    if (playingAudioItem != null && playingAudioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += playingAudioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = buildListeningText(currentItem);
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppIdProvider.getAppName(this, appId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Stop is sent as a start command carrying the service's own stop action
                    // rather than as a direct method call.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position and player state are saved first, then the playlist is
                // expanded again from resources, which also shows the spinner.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            }
            // The shuffle choices set the mode without a toast and leave handled false, so
            // super.onOptionsItemSelected is still consulted for them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat choices count as handled only when a playlist exists; without one they fall
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                // This item always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // The superclass is only asked when nothing above handled the item.
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Before the menu opens, the shuffle and repeat submenus check the entry matching the
     * persisted mode, so the menu reflects changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem selectedItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int menuItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        // Any other repeat value checks the Off entry.
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedItem = submenu.findItem(menuItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        int itemId = item.getItemId();
        // An id of -1 marks an item that has no track position; those go to the superclass. The
        // item id is the playlist position given in onCreateContextMenu.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Ringtone, notification and alarm all run the same chain: with write-settings
                // access the storage permission is requested next; without it the user is first
                // asked to grant write settings, and onActivityResult continues the chain with the
                // remembered code and index.
                case GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                        }
                    }
                    break;
                case GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                        }
                    }
                    break;
                // Shares the selected row rather than the playing track, with a toast when there
                // is no playlist or no item at that position.
                case GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String text = buildListeningText(selectedItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppIdProvider.getAppName(this, appId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                // The item is stored and the progress dialog shown; onPrepareDialog then starts
                // the matching fetch.
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            pendingTrackInfoItem = selectedItem;
                            showDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Downloads only cacheable, non-stream items. The third argument to startDownload
                // mirrors the AUTOPLAY extra, true here; without a bound cache service the request
                // goes out as a DOWNLOAD start intent instead.
                case GROUP_CACHE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null
                                && selectedItem.isCacheable()
                                && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev654108.app649972.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev654108.app649972.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev654108.app649972.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Same as GROUP_CACHE but with autoplay false in both paths.
                case GROUP_CACHE_NO_PLAY:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null
                                && selectedItem.isCacheable()
                                && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev654108.app649972.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev654108.app649972.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev654108.app649972.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                case GROUP_CACHE_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Deletion uses the bound cache service when present and a DELETE start intent
                // otherwise.
                case GROUP_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev654108.app649972.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev654108.app649972.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case GROUP_CACHE_PLAY_NOW:
                    playTrack(itemId);
                    break;
                case GROUP_PLAY:
                    playTrack(itemId);
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; resumePosition and autoplay are cleared before the command
                // is sent.
                case GROUP_PLAY_PAUSE:
                    if (audioService != null
                            && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case GROUP_PLAY_STOP:
                    if (audioService != null
                            && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // For the playing row the service seeks to 0 and the cached position is reset; for
                // any other row only the cached position is reset, which needs the cache service.
                // The list is redrawn only when one of these actually happened.
                case GROUP_SEEK_BEGINNING:
                    if (audioService != null
                            && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            changed = true;
                            if (audioCacheService != null) {
                                audioCacheService.setItemValue(playlist.getUri(itemId), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemValue(playlist.getUri(itemId), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go straight to the superclass, bypassing handled = true.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio185593_activity_title);

        // The stub is swapped for the music_controls layout; NO_ID keeps the inflated root's own
        // id instead of assigning a new one, so onToolbarSwatchReady can find it by
        // R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already cached, and this activity handles their clicks
        // in onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The adapter is attached later by refreshPlaylistView, once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not set yet. The value is filled once from AppIdProvider and then passed to
        // AppIdProvider.getAppName for the share text.
        if (appId == -1) {
            appId = AppIdProvider.getAppId(this);
        }

        // isRecent marks a recreation in the middle of a track info request or while its dialog is
        // showing.
        boolean isRecent = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // True when a fetch was pending, otherwise whatever showingTrackInfo was.
            isRecent = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActionPending = savedInstanceState.getBoolean(PROGRESS_ACTION_VISIBLE);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(I_AM_EXPANDABLE);
        }

        pendingRefresh = false;
        // When the manager is idle: an expandable playlist is loaded from the saved file, and any
        // other one is built directly from the resource arrays and shown. When it is busy, a fresh
        // launch only recomputes the flags and shows the spinner if expansion is running, leaving
        // the result to arrive by broadcast.
        if (!Audio185593_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio185593_track_types, R.array.Audio185593_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Fresh launch: showingTrackInfo and isRecent are false, so the max age is
                // 86,400,000; recreation with the info dialog open or a fetch pending passes 0.
                loadPlaylist(!showingTrackInfo && !isRecent
                        ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = FILE_CACHE_DIR;
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio185593_track_files,
                        R.array.Audio185593_track_titles,
                        R.array.Audio185593_track_descriptions,
                        R.array.Audio185593_track_types);
                // The directly built playlist carries the persisted shuffle and repeat modes and
                // this class's name as its owner.
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio185593_track_types,
                        R.array.Audio185593_track_files);
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }
            if (Audio185593_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, adLayout);

        // The display rotation at creation is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Initial colors come from the theme; a later swatch can override them through
        // onToolbarSwatchReady.
        applyThemeColors(NO_COLOR);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys onCreate reads back. The pending item is stored only when non-null, and the
     * scroll offset only when the dialog is showing, read from its live scroll view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        outState.putString(LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(PROGRESS_ACTION_VISIBLE, progressActionPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(I_AM_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
        // expansion and a SAVED status a reload of the saved file, both reporting back by
        // broadcast.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio185593_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Player type is reread each start so preference changes take effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is started at most once per start; the connection callback finishes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev654108.app649972.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev654108.app649972.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver listens for state, now-playing text, position, track change and error
        // broadcasts.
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

        // Ringtone results arrive as RINGTONE_SET or ERROR broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev654108.app649972.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev654108.app649972.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // The playlist manager reports loaded, not loaded, saved, expanded and error through these
        // actions.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev654108.app649972.Audio185593.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev654108.app649972.Audio185593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev654108.app649972.Audio185593.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev654108.app649972.Audio185593.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.mivorio.dev654108.app649972.Audio185593.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Seek bar and buttons are brought in line with the service on every start.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving, or expanding, which
        // saves when it is done.
        if (playlistExpandable) {
            boolean savingOrExpanding = Audio185593_PlaylistManager.isSavingOrExpanding(this);

            if (!savingOrExpanding) {
                savePlaylist();
            }
        }

        // The sync task is cancelled so its loops stop and onPostExecute skips the list refresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The flags are only reset here. onServiceDisconnected is not called for a deliberate
        // unbind, so serviceBound would otherwise stay true. A bind still connecting, or one whose
        // service was lost, is let go as well.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so setTrackTitle and updateSeekBar look the views up again after the next start.
        titleView = null;
        seekBar = null;

        // The spinner is removed from the menu and the pending flag cleared, so it only returns
        // when a new expansion asks for it.
        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running fetch is cancelled and the pending item forgotten so a late result is not tied
        // to this instance.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and asks it to play the playlist's current
            // index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev654108.app649972.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev654108.app649972.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next are sent to it;
                // otherwise only the local selection moves and the list is redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between sequential and shuffle and toasts the new
                // state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // toasting each new state.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
    public void onTrackSelected(int itemIndex) {
        // Negative indexes, such as a row without a position, are ignored.
        if (itemIndex >= 0) {
            playTrack(itemIndex);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid position; each uses the position as its item id and
        // the action as its group id, which onContextItemSelected decodes. The ringtone entry also
        // needs a phone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                if (hasPhoneService()) {
                    menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // List position and player state are saved on every pause so refreshPlaylistView can
        // restore the scroll position.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * With a refresh item the progress layout replaces its icon; without one the request is
     * remembered and onCreateOptionsMenu shows it once the menu exists.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            progressActionPending = false;
        } else {
            progressActionPending = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // The pending flag is cleared either way, so a request made before the menu existed is
        // also dropped.
        progressActionPending = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request code maps to one ringtone type. pendingTrackIndex carries the playlist
        // index chosen in the context menu.
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared on every path, including denial and codes handled by the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the settings screen: if write access was granted, the chain continues
        // with the remembered code and index; if not, the pending request is dropped.
        if (requestCode == REQUEST_ACTION_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 (M) there is no separate write-settings grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Remembers the request, then asks for confirmation; OK opens the system write-settings page
     * for this package, while the negative button or cancelling clears the pending state.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev654108.app649972"));
                                startActivityForResult(intent, REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Remembers the request, then either acts at once when storage permission is already granted,
     * shows a rationale before requesting, or requests directly; the answer comes to
     * onRequestPermissionsResult with the same code.
     */
    private void requestStoragePermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when the button
                                        // is pressed, so it is the one stored above.
                                        ActivityCompat.requestPermissions(Audio185593.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Already granted: the code maps straight to its ringtone type, and the pending state
            // is cleared afterwards.
            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Only a phone type of NONE, such as a device without telephony, returns false; a missing
     * TelephonyManager counts as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Null or empty messages are ignored; the shared toast is created once and its text replaced.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * NO_COLOR takes the active color from the toolbar theme's text color, keeping the previous
     * value when no toolbar theme is set; any other value is used as is. The inactive color is a
     * muted form of the active one from the same theme, or equal to it without a theme.
     */
    private void applyThemeColors(int primaryDarkColor) {
        if (primaryDarkColor == NO_COLOR) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = primaryDarkColor;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Transport buttons and time texts get the active color; the shuffle and repeat indicators
        // start inactive and are recolored per mode by their update methods.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * Stores in the activity's own preferences the first fully visible row, the player state name
     * and the current track index; NO_POSITION, for example an empty list, is stored as 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItemPosition = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Background pass that brings cache records in line with the files on disk and with the
     * service's playback state, and returns whether anything changed so onPostExecute can redraw
     * the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio185593 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null
                    && activity.audioCacheService != null) {
                boolean cacheAvailable = NetworkChecker.isCacheAvailable();
                boolean startQueued = NetworkChecker.isDownloadAllowed();

                if (activity.audioService != null) {
                    Playlist playingPlaylist = activity.audioService.getPlaylist();
                    // When another playlist is playing, playingItem is an empty item, so no row
                    // here counts as playing.
                    boolean ourPlaylistPlaying =
                            activity.playlist.isSameAs(playingPlaylist);
                    AudioItem playingItem =
                            ourPlaylistPlaying
                                    ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean playing = item.isSameItem(playingItem);
                            if (activity.audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // A record marked saved loses that mark when the cache is
                                // unavailable, the uri is empty, or its file is missing; for
                                // example a saved item whose file was deleted becomes unsaved.
                                if (cacheItem.saved
                                        && !(cacheAvailable
                                        && activity.audioCacheService != null
                                        && fromUri != null
                                        && fromUri.length() > 0
                                        && new File(activity.audioCacheService.getItemFilePath(fromUri)).exists())) {
                                    activity.audioCacheService.setItemSaved(fromUri, false);
                                    changed = true;
                                }
                                CacheItem.ItemStatus status = cacheItem.status;
                                // Queued downloads are started only when downloads are allowed and
                                // the item is cacheable and not a live stream.
                                if (startQueued
                                        && status == CacheItem.ItemStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                } else if (status == CacheItem.ItemStatus.PLAYING
                                        || status == CacheItem.ItemStatus.STREAMING) {
                                    if (!ourPlaylistPlaying || !playing) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.ItemStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The playing item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (ourPlaylistPlaying && playing) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.ItemStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.ItemStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.ItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Audio is not bound - look for cached items to release
                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.saved
                                        && !(cacheAvailable
                                        && activity.audioCacheService != null
                                        && fromUri != null
                                        && fromUri.length() > 0
                                        && new File(activity.audioCacheService.getItemFilePath(fromUri)).exists())) {
                                    activity.audioCacheService.setItemSaved(fromUri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    if (activity.audioCacheService != null) {
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and reported a change.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Formats "title (artist, album, year) uri", joining only the parts present; for example title
     * "Intro", artist "Band", album "Live" gives "Intro (Band, Live)". An item without a title
     * uses its uri alone, and the result is always wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem currentItem) {
        String title = "";
        if (currentItem != null) {
            title = currentItem.title;
            if (title != null && title.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            title += album;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else if (haveYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // The uri is appended only for items whose uri can be shared.
                if (currentItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += currentItem.uri;
                }
            } else {
                String fromUri = currentItem.uri;
                if (fromUri != null && fromUri.length() > 0) {
                    title = currentItem.uri;
                } else {
                    title = "";
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev654108.app649972.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev654108.app649972.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev654108.app649972.Audio185593.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                updatePlaylist(true);
            } else if ("com.mivorio.dev654108.app649972.Audio185593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev654108.app649972.Audio185593.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                updatePlaylist(false);
                hideRefreshSpinner();
            } else if ("com.mivorio.dev654108.app649972.Audio185593.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev654108.app649972.Audio185593.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status =
                        intent.getStringExtra("com.mivorio.dev654108.app649972.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // have.
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // A loaded playlist is also saved and refreshes the player controls; an expanded one is not.
        private void updatePlaylist(boolean loaded) {
            // Computed before the playlist field is replaced, so it compares the service with the
            // playlist the activity had before this update.
            boolean needUpdateService = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The manager's current playlist replaces the local one, with the persisted shuffle
            // and repeat modes reapplied to it.
            Playlist refreshedPlaylist = Audio185593_PlaylistManager.getCurrentPlaylist();
            if (refreshedPlaylist != null) {
                playlist = refreshedPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncServicePlaylist(playlist);
                refreshPlaylistView();
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
                // A freshly loaded playlist is saved back and the seek bar refreshed; if the
                // service plays it and is paused, the time starts blinking.
                if (loaded) {
                    savePlaylist();
                }
                if (needUpdateService) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                }
                if (loaded) {
                    updateSeekBar();
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareForSync();
                // When the service's playlist is neither matching nor the same list, the method
                // returns and the service keeps its own playlist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item is the one playing; otherwise the
                    // playing item is looked up in the new list, first as an item and then by uri.
                    // For example a track playing at index 2 that sits at index 5 in the new list
                    // selects 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's player state before being handed to
                // it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing this playlist and play shows otherwise, so exactly one of
        // the two is visible.
        boolean playlistStarted = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playlistStarted) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistStarted) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's playlist.
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev654108.app649972.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString =
                            intent.getStringExtra("com.mivorio.dev654108.app649972.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev654108.app649972.extra.PLAYER_TYPE", 0);
                    AudioService.State state =
                            AudioService.State.valueOf(stateString);
                    switch (state) {
                        // Preparing shows the now-playing text and the pause button, stops
                        // blinking with the time visible, and resets progress to 0:00.
                        case Preparing:
                            AudioService audioService = Audio185593.this.audioService;
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped resets progress, shows play, stops blinking and blanks the title
                        // unless it already shows the no_track placeholder.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing refreshes the seek bar, which restarts the once-a-second
                        // progress updates.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts the blinking time display.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after every state change so row indicators follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev654108.app649972.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates only apply once updateSeekBar has found the seek bar;
                    // onStop clears it.
                    if (seekBar != null) {
                        int seekPosition =
                                intent.getIntExtra("com.mivorio.dev654108.app649972.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev654108.app649972.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText =
                            intent.getStringExtra("com.mivorio.dev654108.app649972.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track placeholder; a non-empty text is blanked
                    // while the service is stopped and the title already shows something other
                    // than the placeholder.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null
                                && audioService.getState() == AudioService.State.Stopped) {
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev654108.app649972.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev654108.app649972.broadcast.ERROR".equals(action)) {
                    String errorMessage =
                            intent.getStringExtra("com.mivorio.dev654108.app649972.extra.ERROR_MESSAGE");
                    // Errors replace the track title.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Bundle keys for the track info request and dialog, written in onSaveInstanceState and read
     * in onCreate.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Managed dialog ids handled by onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 0x02;
    static final int DIALOG_AUDIO_GETTING_TRACK_INFO = 0x03;

    /**
     * Item whose info is being fetched; a non-null value when the progress dialog is prepared
     * starts the fetch, and it is parcelled across recreation.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared in isDifferentHtml to skip fetching a stream uri; volatile makes a write from any
     * thread visible there.
     */
    volatile String lastBadHtml;

    /**
     * Last title set through setTrackTitle, kept even when the view is missing so it can be saved
     * and restored.
     */
    private String statusText;

    private boolean playlistExpandable;
    boolean showingTrackInfo;
    /**
     * The activity's playlist; it can be replaced by the service's instance in onServiceConnected
     * or by the manager's in updatePlaylist.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Views looked up lazily and cleared in onStop or playTrack to force a fresh lookup.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Toggled on each blink tick; decides whether the current-time view is shown or hidden next.
     */
    private boolean titleBlinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private MenuItem refreshMenuItem;
    private boolean progressActionPending;
    private boolean needRefreshAction;

    private boolean retainingInstance;

    /**
     * Created with the activity on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();
    private boolean shareItemVisible = true;

    private int lastRotation = -1;

    /**
     * Opens the info dialog for an item. The work is posted to the main-thread handler, so the
     * method can be called from a fetch callback; it dismisses the progress dialog, builds the
     * title and stream text, clears the other fields and shows the dialog at its top.
     */
    void showTrackInfo(final AudioItem audioItem, final Track track) {
        // The request is cleared first so a cancel of the progress dialog no longer finds a task.
        clearTrackInfoRequest();
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);

                    // Track.empty() is the marker for "no stream metadata". Only real metadata
                    // fills in the listener and bitrate lines.
                    if (track != null && track != Track.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after a blank line; for
                        // example "Radio" and "Tune" give "Radio", an empty line, then "Tune".
                        if (track.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title
                                    + newLine + newLine
                                    + track.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status reads as online; listener counts and bitrate follow,
                        // one per line.
                        trackInfoShoutcast =
                                (track.status != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                        + newLine
                                        + getString(R.string.metadata_current_listeners,
                                        track.currentListeners, track.uniqueListeners) + newLine
                                        + getString(R.string.metadata_peak_listeners,
                                        track.peakListeners) + newLine
                                        + getString(R.string.metadata_max_listeners,
                                        track.maxListeners) + newLine
                                        + getString(R.string.metadata_bitrate,
                                        track.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared so values from a previously shown item do
                    // not reappear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // fields only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentHtml(audioItem.uri);
                }
            });
        }
    }

    private void clearTrackInfoRequest() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * False for a null uri or one equal to lastBadHtml; with lastBadHtml null, every non-null uri
     * counts as different.
     */
    private boolean isDifferentHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Static entry point for helpers outside the activity; it removes the refresh spinner.
     */
    static void dismissProgress(Audio185593 activity) {
        activity.hideRefreshSpinner();
    }

    /**
     * The info fields are new: the fetch is over and the info dialog opens at its top, as in
     * showTrackInfo.
     */
    static void prepareTrackInfo(Audio185593 activity) {
        activity.clearTrackInfoRequest();
        activity.trackInfoScrollY = 0;
    }

    /** While the info dialog is showing, its scroll view follows trackInfoScrollY. */
    static void refreshTrackInfoViews(Audio185593 activity) {
        if (activity.showingTrackInfo && activity.trackInfoView != null) {
            activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, activity.trackInfoScrollY);
        }
    }

    /**
     * Shuffle keeps the current drawable and uses the active color; sequential and any other mode
     * reset the drawable and use the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, shuffling it when turned on, then to the service's
     * playlist, which is reshuffled only when there is no local playlist or hasSameOrder reports a
     * different order. The mode is then shown, persisted and toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        AudioService audioService = this.audioService;
        Playlist servicePlaylist = audioService != null
                ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null
                    || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        // The enum name is persisted so getShuffleMode can restore it with valueOf.
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Preferences win; because getString has a SEQUENTIAL default, the playlist and service
     * fallbacks are reached only when no preferences object is returned. A stored name the enum
     * lacks makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String shuffleName =
                    prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * ONE_TRACK shows the repeat-one icon; ALL_TRACKS the normal icon in the active color; OFF and
     * any other mode the normal icon in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service first, then to the local playlist, the indicator and the
     * preferences, with an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String repeatName =
                    prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Maps the three ringtone types to display names and throws for any other type.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Refuses with a toast when external storage is not mounted, the index gives no item, the item
     * is a live stream, or a ringtone is requested on a device without phone service; otherwise it
     * starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int selectedItemIndex, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(selectedItemIndex)) {
                    selectedItem = playlist.getItem(selectedItemIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(Audio185593.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService()
                                && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio185593.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Audio185593.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev654108.app649972.SetRingtoneService.AUDIO_ITEM",
                                    selectedItem);
                            intent.putExtra("com.mivorio.dev654108.app649972.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev654108.app649972.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio185593.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio185593.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio185593.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * False whenever the service is unbound or there is no playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist = false;
        AudioService audioService = this.audioService;
        if (audioService != null
                && playlist != null) {
            isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
        }
        return isPlayingThisPlaylist;
    }

    /**
     * Asks the manager to load the saved playlist no older than maxAgeMillis; the answer arrives
     * as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev654108.app649972.Audio185593.PlaylistManager.action.LOAD",
                null, this, Audio185593_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev654108.app649972.PlaylistManager.extra.FILENAME", SAVE_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev654108.app649972.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev654108.app649972.Audio185593.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio185593_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = FILE_CACHE_DIR;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The expander-built playlist is stored in the manager before the service starts, so the
        // EXPAND request finds it there.
        Audio185593_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev654108.app649972.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio185593_track_files);
        intent.putExtra("com.mivorio.dev654108.app649972.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio185593_track_titles);
        intent.putExtra("com.mivorio.dev654108.app649972.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio185593_track_descriptions);
        intent.putExtra("com.mivorio.dev654108.app649972.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio185593_track_types);
        intent.putExtra("com.mivorio.dev654108.app649972.PlaylistManager.extra.FILENAME", SAVE_PLAYLIST_FILENAME);
        // The manager is told to save the playlist once expansion finishes, so no separate save is
        // needed.
        intent.putExtra("com.mivorio.dev654108.app649972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * The current playlist is handed to the manager through its static holder before the SAVE
     * request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev654108.app649972.Audio185593.PlaylistManager.action.SAVE",
                null, this, Audio185593_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev654108.app649972.PlaylistManager.extra.FILENAME", SAVE_PLAYLIST_FILENAME);
        Audio185593_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void updateSeekBar() {
        // The seek bar is looked up again on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // It is enabled only while the service plays this playlist; an unprepared service
            // leaves it at 0.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is filled from the service only when titleView is null, as after
                    // onStop or playTrack.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    // A position or duration of -1 is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // The progress updater is scheduled only while playing, one second ahead.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek, and only when the service plays this
                                // playlist; the time text follows the drag either way.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingThisPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Updates the bar and time once a second and reschedules itself only while the service is
     * playing, so pausing ends the chain until updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // A -1 progress is clamped by the SeekBar to its minimum.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Tick action for the blinker: each run flips the current-time view between visible and
     * invisible. The blinker is started on pause and stopped, with the view restored, on the other
     * states.
     */
    private ProgressBlinker blinkTimer = new ProgressBlinker(
            new Runnable() {
                public void run() {
                    if (currentTimeView != null) {
                        if (titleBlinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        titleBlinkVisible = !titleBlinkVisible;
                    }
                }
            });

    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as all three listeners; later
            // calls only swap its playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new AudioListAdapter(
                                this, this, this,
                                playlist, R.layout.audio_list_row_audio185593));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scrolls to the row saved by savePlaybackState, or to 0.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh plays the first track when the service is stopped, or paused on
            // another playlist, and is then consumed.
            if (pendingRefresh && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Selects the position, then plays it only when the adapter returns an item there and the
     * service is bound; the playlist goes to the service without autoplay.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev654108.app649972.extra.TRACK_INDEX", position);
            startService(intent);

            // Cleared so the next updateSeekBar refills the title from the service.
            titleView = null;   // set it up again later

            // When not bound, the same play intent is used to bind; otherwise the seek bar is
            // refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Cleared in onCreate and consumed by onServiceConnected and refreshPlaylistView, which then
     * start the first track.
     */
    private boolean pendingRefresh;
}
