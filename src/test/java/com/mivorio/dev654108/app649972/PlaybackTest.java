/*
 * Drives the two playlist screens, Audio175144 and Audio185593, against a real AudioService
 * instance. It covers row taps, play controls, seeking, menus, share, refresh, the end of a track
 * and a failed open. open() creates the service and a playlist manager, registers the service's
 * binder so each screen's bind reaches it, sets up the screen, and registers 30 second media for
 * every playlist item. deliver() then hands each started service intent to the service or the
 * manager. Most tests loop over both screens and call open() once per screen, which replaces the
 * service and manager each time.
 */
package com.mivorio.dev654108.app649972;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlaybackTest {
  /**
   * The duration given to every fake track. The seek bar's max is checked against it, and
   * endTrack() advances the clock past it.
   */
  private static final int TRACK_MILLIS = 30000;
  /**
   * The screens that the looping tests go through.
   */
  private static final Class<?>[] SCREENS = { Audio175144.class, Audio185593.class };

  private AudioService service;
  private Audio185593_PlaylistManager manager;

  @Before
  public void nameAssetMedia() {
    // asset tracks reach the player as file descriptors: name them by their place in the apk
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
  }

  @Test
  public void listShowsThePlaylistAndATapPlaysThatTrack() throws IOException {
    for (Class<?> screen : SCREENS) {
      Activity activity = open(screen).get();
      Playlist list = service.getPlaylist();
      RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
      assertEquals(list.size(), rows.getAdapter().getItemCount());
      for (int i = 0; i < rows.getChildCount(); i++) {
        assertEquals(list.getItem(i).title, text(rows.getChildAt(i), R.id.row_title));
      }

      // Taps row 1 rather than row 0, so the index checks below can tell the tapped row from the
      // first.
      rows.getChildAt(1).performClick();
      deliver();
      assertEquals(AudioService.State.Playing, service.getState());
      assertEquals(1, list.getCurrentIndex());
      assertEquals(list.getItem(1).title, text(activity, R.id.track_title));
      assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
      assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
      // The current marker is VISIBLE on the playing row and INVISIBLE on the others, so those
      // rows keep its space.
      assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.row_current_marker).getVisibility());
      assertEquals(View.INVISIBLE, rows.getChildAt(0).findViewById(R.id.row_current_marker).getVisibility());
      // Stops playback before the next screen's open() replaces the service.
      stopPlayer();
    }
  }

  @Test
  public void controlsDriveTheServiceAndTheScreenFollows() throws IOException {
    for (Class<?> screen : SCREENS) {
      Activity activity = open(screen).get();
      Playlist list = service.getPlaylist();
      ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
      deliver();

      click(activity, R.id.pause);
      assertEquals(AudioService.State.Paused, service.getState());
      assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
      click(activity, R.id.play);
      assertEquals(AudioService.State.Playing, service.getState());
      // Play resumes the same track, so the index stays 0.
      assertEquals(0, list.getCurrentIndex());

      click(activity, R.id.next);
      assertEquals(list.getItem(1).title, text(activity, R.id.track_title));
      click(activity, R.id.prev);
      assertEquals(list.getItem(0).title, text(activity, R.id.track_title));
      assertEquals(AudioService.State.Playing, service.getState());

      SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
      assertEquals(TRACK_MILLIS, seekBar.getMax());
      // Calls the listener directly with fromUser true, as a drag would. 15000 ms then shows as
      // 0:15.
      shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 15000, true);
      idle();
      assertEquals(15000, service.getCurrentPosition());
      assertEquals("0:15", text(activity, R.id.time_current));

      // Stop is an options menu item, not a button.
      shadowOf(activity).clickMenuItem(R.id.stop);
      deliver();
      assertEquals(AudioService.State.Stopped, service.getState());
      assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
      assertEquals("0:00", text(activity, R.id.time_current));
      assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }
  }

  @Test
  public void shuffleAndRepeatChangeModeIndicatorAndToastAndSurviveARestart() throws IOException {
    for (Class<?> screen : SCREENS) {
      // Clears the saved modes so each screen starts with repeat and shuffle off; otherwise the
      // previous iteration's saved modes would carry over.
      RuntimeEnvironment.getApplication().getSharedPreferences("com.mivorio.dev654108.app649972.AudioActivity", 0)
          .edit().clear().commit();
      ActivityController<?> controller = open(screen);
      Activity activity = (Activity) controller.get();
      ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
      ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
      // The shuffle indicator's filter while off is kept as the reference for off on both
      // indicators.
      ColorFilter off = shuffle.getColorFilter();

      // One tap on the repeat indicator goes from off to ONE_TRACK and swaps in the repeat-one
      // icon.
      click(activity, R.id.indicator_repeat);
      assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
      assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
      assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
      click(activity, R.id.indicator_shuffle);
      assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
      assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
      assertNotEquals(off, shuffle.getColorFilter());

      shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
      assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
      assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
      assertNotEquals(off, repeat.getColorFilter());
      shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
      assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
      assertEquals(off, shuffle.getColorFilter());

      // Tears the screen down. The reopened screen gets a fresh service, yet still shows
      // ALL_TRACKS and SEQUENTIAL, so those modes must come from saved state.
      controller.pause().stop().destroy();
      activity = open(screen).get();
      repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
      assertNotEquals(off, repeat.getColorFilter());
      Menu menu = shadowOf(activity).getOptionsMenu();
      // Calls onPrepareOptionsMenu explicitly so the check marks reflect the restored modes.
      activity.onPrepareOptionsMenu(menu);
      assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
      assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
      assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
    }
  }

  @Test
  public void shareSendsTheScreensTextAndGoToCurrentTrackShowsItsToast() throws IOException {
    for (Class<?> screen : SCREENS) {
      Activity activity = open(screen).get();
      Playlist list = service.getPlaylist();
      ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
      deliver();
      shadowOf(activity).clickMenuItem(R.id.share);
      // Sharing from the options menu names the current track's title.
      assertEquals(activity.getString(R.string.listening_to, list.getItem(0).title), sharedText(activity));

      // the context menu opens on a long press and its share entry names the pressed track
      int last = list.size() - 1;
      // Looks the row up by adapter position so that the long press lands on the last item.
      View row = ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(last);
      assertTrue(row.performLongClick());
      // Item id is the pressed position and group id 4 picks the share entry, as the share text
      // checked below shows.
      RoboMenuItem share = new RoboMenuItem(last);
      share.setGroupId(4);
      activity.onContextItemSelected(share);
      AudioItem item = list.getItem(last);
      // The uri is appended after a space only when the item reports a shareable uri.
      String expected = item.title + (item.hasShareableUri() ? " " + item.uri : "");
      assertEquals(activity.getString(R.string.listening_to, expected), sharedText(activity));

      shadowOf(activity).clickMenuItem(R.id.goto_current_track);
      assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
      stopPlayer();
    }
  }

  @Test
  public void refreshOnAnExpandablePlaylistShowsTheSpinnerUntilTheManagerAnswers() throws IOException {
    Activity activity = open(Audio185593.class).get();
    Menu menu = shadowOf(activity).getOptionsMenu();
    // Before a refresh the item has no action view, so no spinner is shown.
    assertNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));

    shadowOf(activity).clickMenuItem(R.id.refresh);
    // peek leaves the intent queued, so deliver() below still hands it to the manager.
    Intent expand = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
    assertEquals("com.mivorio.dev654108.app649972.Audio185593.PlaylistManager.action.EXPAND", expand.getAction());
    // While the expand is pending, the refresh item carries an action view that serves as the
    // spinner.
    assertNotNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));

    deliver();
    assertNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
    // After the manager's expansion the list holds 3 items.
    assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
  }

  @Test
  public void atATracksEndThePlayerMovesOnAsTheRepeatModeSays() throws IOException {
    Activity activity = open(Audio175144.class).get();
    Playlist list = service.getPlaylist();
    RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
    rows.getChildAt(2).performClick();
    deliver();
    // Repeat mode is set directly on the playlist, bypassing the screen.
    list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    // ONE_TRACK replays index 2 once it ends.
    endTrack();
    assertEquals(2, list.getCurrentIndex());
    assertEquals(AudioService.State.Playing, service.getState());

    list.repeatMode = Playlist.RepeatMode.OFF;
    rows.getChildAt(1).performClick();
    deliver();
    // With repeat OFF, index 1 is not the last, so playback moves on to index 2.
    endTrack();
    assertEquals(2, list.getCurrentIndex());
    assertEquals(AudioService.State.Playing, service.getState());

    list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    rows.getChildAt(last(list)).performClick();
    deliver();
    // ALL_TRACKS wraps from the last track back to index 0.
    endTrack();
    assertEquals(0, list.getCurrentIndex());

    list.repeatMode = Playlist.RepeatMode.OFF;
    rows.getChildAt(last(list)).performClick();
    deliver();
    endTrack();
    // With repeat OFF at the last track, playback stops and the title falls back to no_track.
    assertEquals(AudioService.State.Stopped, service.getState());
    assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
  }

  @Test
  public void aTrackThePlayerCannotOpenStopsAndShowsTheError() throws IOException {
    Activity activity = open(Audio175144.class).get();
    Playlist list = service.getPlaylist();
    AudioItem stream = list.getItem(last(list));
    // Any open of the last item's uri throws IOException. The service ends Stopped, the title
    // shows the error, and the duration reads -1.
    ShadowMediaPlayer.addException(DataSource.toDataSource(stream.uri), new IOException("offline"));
    ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(last(list)).performClick();
    deliver();
    assertEquals(AudioService.State.Stopped, service.getState());
    assertEquals(activity.getString(R.string.audio_unable_to_play, stream.title), text(activity, R.id.track_title));
    assertEquals(-1, service.getDuration());
  }

  @Test
  public void aScreenStoppedBeforeThePlayerConnectsLetsGoAndBindsAgainWhenStarted() throws IOException {
    for (Class<?> screen : SCREENS) {
      ActivityController<? extends Activity> controller = open(screen);
      // Pause and stop, then restart and start, begin a new bind. Stopping again before the looper
      // delivers the connection leaves no bound connection at all.
      controller.pause().stop();
      controller.restart().start();
      // stopped again before the new connection arrives
      controller.stop();
      assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
      // A full restart binds again, and exactly one connection remains after delivery.
      controller.restart().start().resume();
      deliver();
      assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
      ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildAt(1).performClick();
      deliver();
      assertEquals(AudioService.State.Playing, service.getState());
      controller.pause().stop().destroy();
      stopPlayer();
    }
  }

  @Test
  public void timeFormatterRules() {
    // Negative times show as 0:00. Hours appear only from 3600000 ms on, with the minutes then
    // padded to two digits; for example, 36061000 ms is 10:01:01.
    assertEquals("0:00", TimeFormatter.format(0));
    assertEquals("0:00", TimeFormatter.format(-1));
    assertEquals("0:59", TimeFormatter.format(59999));
    assertEquals("1:01", TimeFormatter.format(61000));
    assertEquals("59:59", TimeFormatter.format(3599000));
    assertEquals("1:00:00", TimeFormatter.format(3600000));
    assertEquals("10:01:01", TimeFormatter.format(36061000));
  }

  /** Starts the screen, lets it bind and get its list, and gives the player media for each track. */
  private ActivityController<? extends Activity> open(Class<?> screen) throws IOException {
    // the screen binds AudioService and starts it with its actions: both reach one real service
    service = Robolectric.buildService(AudioService.class).create().get();
    manager = Robolectric.buildService(Audio185593_PlaylistManager.class).create().get();
    // Bind requests for AudioService resolve to this instance's binder.
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.onBind(null));
    ActivityController<? extends Activity> controller =
        Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup();
    // Delivers the screen's starting intents, so the playlist is loaded before it is read below.
    deliver();
    Playlist list = service.getPlaylist();
    for (int i = 0; i < list.size(); i++) {
      AudioItem item = list.getItem(i);
      DataSource source = DataSource.toDataSource(item.uri);
      // Asset items play through file descriptors, so their media is registered under the offset
      // name from nameAssetMedia's transform. Other items use their uri as is.
      if (item.isAsset()) {
        try (AssetFileDescriptor afd = controller.get().getAssets().openFd(list.folder + "/" + item.uri)) {
          source = DataSource.toDataSource("asset@" + afd.getStartOffset());
        }
      }
      // Skips sources that already have media, since open() runs once per screen and the same
      // sources come up again.
      if (ShadowMediaPlayer.getMediaInfo(source) == null) {
        ShadowMediaPlayer.addMediaInfo(source, new MediaInfo(TRACK_MILLIS, 0));
      }
    }
    return controller;
  }

  /** Hands the intents the screen started to the services, as Android would, until none is left. */
  private void deliver() {
    idle();
    Intent intent;
    // Drains the started service intents until none is left, because handling one can start
    // others. Intents for any other component are dropped.
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
      String target = intent.getComponent().getClassName();
      if (target.equals(AudioService.class.getName())) {
        service.onStartCommand(intent, 0, 1);
      } else if (target.equals(Audio185593_PlaylistManager.class.getName())) {
        manager.onHandleIntent(intent);
      }
      idle();
    }
  }

  private void click(Activity activity, int id) {
    activity.findViewById(id).performClick();
    deliver();
  }

  private void stopPlayer() {
    // Sends the service its own stop action directly, without going through any screen.
    service.onStartCommand(new Intent(service.getStopAction()), 0, 1);
    idle();
  }

  private void endTrack() {
    // Advances the main looper clock 1 ms past the track length so the fake player reaches the
    // end, then delivers whatever intents follow.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 1));
    deliver();
  }

  private static int last(Playlist list) {
    return list.size() - 1;
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String sharedText(Activity activity) {
    // Takes the next started activity and requires it to be an ACTION_SEND before reading its
    // text.
    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    return sent.getStringExtra(Intent.EXTRA_TEXT);
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }
}
