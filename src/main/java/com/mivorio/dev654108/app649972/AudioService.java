package com.mivorio.dev654108.app649972;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.IOException;

/**
 * Plays the playlist it is given with a MediaPlayer: asset tracks from the playlist's asset
 * folder, other tracks from their URI. Screens bind to it to read its state and start it with the
 * play, pause, stop, previous and next actions; every change is broadcast so they can follow.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/** Player states, sent by name in the STATE extra. */
	public enum State {
		Stopped, Preparing, Playing, Paused
	}

	public static final String ACTION_START = "com.mivorio.dev654108.app649972.audio.action.START";
	public static final String ACTION_PLAY = "com.mivorio.dev654108.app649972.audio.action.PLAY";
	public static final String ACTION_PAUSE = "com.mivorio.dev654108.app649972.audio.action.PAUSE";
	public static final String ACTION_STOP = "com.mivorio.dev654108.app649972.audio.action.STOP";
	public static final String ACTION_PREVIOUS = "com.mivorio.dev654108.app649972.audio.action.PREVIOUS";
	public static final String ACTION_NEXT = "com.mivorio.dev654108.app649972.audio.action.NEXT";

	public static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev654108.app649972.broadcast.STATE_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev654108.app649972.broadcast.POSITION_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev654108.app649972.broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev654108.app649972.broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev654108.app649972.broadcast.ERROR";

	public static final String EXTRA_TRACK_INDEX = "com.mivorio.dev654108.app649972.extra.TRACK_INDEX";
	public static final String EXTRA_STATE = "com.mivorio.dev654108.app649972.extra.STATE";
	public static final String EXTRA_SEEK_POSITION = "com.mivorio.dev654108.app649972.extra.SEEK_POSITION";
	public static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev654108.app649972.extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev654108.app649972.extra.ERROR_MESSAGE";

	private static final String TAG = "AudioService";

	/** Where the next prepared track starts, in milliseconds; used once, then back to 0. */
	public int resumePosition = 0;

	/** When set, a playlist handed over starts playing at its current index. */
	private boolean autoPlay = false;

	/**
	 * Made when the service is constructed, on the main thread, so posted runnables run there.
	 */
	private final Handler handler = new Handler();
	private Playlist playlist;
	private MediaPlayer player;
	private State state = State.Stopped;
	private boolean prepared = false;
	/**
	 * -1 until the first track. Compared with the asked index so that Play resumes only the paused
	 * track.
	 */
	private int currentIndex = -1;
	private AudioItem currentItem;
	private String nowPlayingText = "";

	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<AudioService>(AudioService.this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// Without the extra, plays the playlist's current index, or 0 when there is no
			// playlist.
			final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
			// Play on the paused track goes on from where it paused; any other track starts anew.
			if (state == State.Paused && prepared && playlist != null && index == currentIndex
					&& AudioItem.areSame(playlist.getItem(index), currentItem)) {
				player.start();
				setState(State.Playing);
			} else {
				playTrack(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			// Ignored while Preparing; the track then starts once it is prepared.
			if (state == State.Playing) {
				player.pause();
				setState(State.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			// When there is no earlier track, playback is left as it is.
			if (playlist != null && playlist.moveToPrevious()) {
				playTrack(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.moveToNext(Playlist.AdvanceType.MANUAL)) {
				playTrack(playlist.getCurrentIndex());
			}
		}
		// Not restarted with a null intent after being killed; a null intent is still handled
		// above.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(final Playlist newPlaylist) {
		playlist = newPlaylist;
		if (autoPlay && newPlaylist != null && newPlaylist.size() > 0) {
			// Posted, so a caller that turns auto-play off right after handing over the list
			// keeps it from starting.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Both are checked again, since either may change before this runs. A newer
					// list is not started by an older post.
					if (autoPlay && playlist == newPlaylist) {
						playTrack(newPlaylist.getCurrentIndex());
					}
				}
			});
		}
	}

	public void setAutoPlay(final boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/** True while a track is prepared in the player, playing or paused. */
	public boolean isPrepared() {
		return prepared;
	}

	/** True when the current track comes over the network rather than from the app or device. */
	public boolean isStreaming() {
		// URLUtil.isNetworkUrl counts http and https.
		return currentItem != null && URLUtil.isNetworkUrl(currentItem.uri);
	}

	/** The track the player holds, or null before the first one. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** Position in milliseconds, or -1 when no track is prepared. */
	public int getCurrentPosition() {
		// The player is used only while prepared, because releasePlayer clears prepared.
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** Duration in milliseconds, or -1 when no track is prepared. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(final int millis) {
		// A seek before preparing is dropped. To start a track part way, set resumePosition
		// instead.
		if (prepared) {
			player.seekTo(millis);
			final Intent broadcast = new Intent(BROADCAST_POSITION_CHANGED);
			broadcast.putExtra(EXTRA_SEEK_POSITION, millis);
			sendBroadcast(broadcast);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(final Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Prepares the track at index (the first one when index is not in the list) and plays it once
	 * prepared.
	 */
	private void playTrack(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			// An index outside the list, such as -1 on a fresh list, falls back to the first
			// track.
			index = 0;
		}
		// The old player is released first. Its late callbacks then fail the mp != player checks.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentIndex = index;
		currentItem = playlist.getItem(index);
		// With no title, the uri is shown.
		nowPlayingText = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
		setState(State.Preparing);
		broadcastNowPlayingText();
		final Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
		trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
		sendBroadcast(trackChanged);

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				String assetName = currentItem.uri;
				final String folder = playlist.folder;
				if (folder != null && folder.length() > 0) {
					// For example, folder "rock" and uri "a.mp3" give the asset "rock/a.mp3".
					assetName = folder + "/" + assetName;
				}
				final AssetFileDescriptor afd = getAssets().openFd(assetName);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// MediaPlayer leaves closing the descriptor to the caller once setDataSource
				// returns.
				afd.close();
			} else {
				player.setDataSource(currentItem.uri);
			}
			// Returns at once. Playback starts in onPrepared, or fail runs from onError.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "Unable to open " + currentItem.uri, e);
			fail();
		}
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		// Callbacks from a player already replaced or released are ignored.
		if (mp != player) {
			return;
		}
		prepared = true;
		// Used once: 30000 seeks to 30 s, then the value resets so the next track starts from 0.
		if (resumePosition > 0) {
			mp.seekTo(resumePosition);
			resumePosition = 0;
		}
		mp.start();
		setState(State.Playing);
	}

	/**
	 * At a track's end the playlist moves on as its repeat mode says; when it has no track to
	 * move to, playback stops.
	 */
	@Override
	public void onCompletion(final MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		if (playlist != null && playlist.moveToNext(Playlist.AdvanceType.AUTOMATIC)) {
			playTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra) {
		if (mp == player) {
			fail();
		}
		// True marks the error handled, so onCompletion is not called for it.
		return true;
	}

	private void stop() {
		releasePlayer();
		setState(State.Stopped);
		nowPlayingText = "";
		broadcastNowPlayingText();
		// Runs after release. The service stays up while screens are still bound to it.
		stopSelf();
	}

	/** The current track cannot be played: the player stops and the screens get the message. */
	private void fail() {
		// Unlike stop, this keeps nowPlayingText and does not call stopSelf.
		final String message = getString(R.string.audio_unable_to_play, nowPlayingText);
		releasePlayer();
		setState(State.Stopped);
		final Intent broadcast = new Intent(BROADCAST_ERROR);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(broadcast);
	}

	private void releasePlayer() {
		// Cleared first, so getters stop calling the player.
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/** Sets the state, keeps the playlist's copy of it in step and broadcasts it. */
	private void setState(final State newState) {
		state = newState;
		if (playlist != null) {
			// Keeps the playlist's copy equal to state.
			playlist.playerState = newState;
		}
		final Intent broadcast = new Intent(BROADCAST_STATE_CHANGED);
		broadcast.putExtra(EXTRA_STATE, newState.name());
		sendBroadcast(broadcast);
	}

	private void broadcastNowPlayingText() {
		final Intent broadcast = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		broadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		sendBroadcast(broadcast);
	}
}
