package com.mivorio.dev654108.app649972;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlaylistTest {
  /**
   * Actions are named P + screen + ".PlaylistManager.action." + name, for example P +
   * "Audio185597.PlaylistManager.action.EXPAND". Extras are named X + key, for example X +
   * "FILENAME".
   */
  private static final String P = "com.mivorio.dev654108.app649972.";
  private static final String X = P + "PlaylistManager.extra.";
  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // The current playlist is set through static methods, so it outlives a test; it is cleared
    // here so one test's list never reaches the next.
    Audio175144_PlaylistManager.setCurrentPlaylist(null);
    Audio185593_PlaylistManager.setCurrentPlaylist(null);
    Audio185597_PlaylistManager.setCurrentPlaylist(null);
    // the screens bind their services: create and bind them as Android does
    System.setProperty("robolectric.bindRealServices", "true");
  }

  @After
  public void tearDown() {
    // System properties are JVM-wide, so the property is cleared to keep it out of later tests in
    // the same run.
    System.clearProperty("robolectric.bindRealServices");
  }

  /** Lets broadcasts arrive and runs each playlist manager intent the screens start, as Android would. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private void settle() throws Exception {
    // Each round handles one started intent, and a handled intent's broadcast can lead the screen
    // to start the next one (LOAD, then EXPAND, then SAVE). The loop ends when none is queued, or
    // after ten rounds.
    for (int round = 0; round < 10; round++) {
      // Idling first lets the previous round's broadcasts reach the screen before the next started
      // intent is taken.
      shadowOf(Looper.getMainLooper()).idle();
      Intent next = shadowOf(app).getNextStartedService();
      if (next == null) {
        return;
      }
      Class<?> type = Class.forName(next.getComponent().getClassName());
      // Taking the intent removes it from the queue, so a started service that is not a playlist
      // manager is dropped without being run.
      if (type.getSimpleName().endsWith("_PlaylistManager")) {
        Robolectric.buildIntentService((Class) type, next).create().handleIntent().destroy();
      }
    }
  }

  private List<String> shownTitles(Activity screen) {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    // The RecyclerView makes rows only after measure and layout, so only rows that fit in 480x1600
    // are counted.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 1600);
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
    }
    return titles;
  }

  /** The manager's broadcasts so far, as "ACTION:STATUS" with the action's last part. */
  private List<String> broadcasts() {
    List<String> sent = new ArrayList<>();
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      if (intent.getAction().contains("PlaylistManager.broadcast.")) {
        String status = intent.getStringExtra(X + "STATUS");
        // This strips everything up to the last dot. For example,
        // "...PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND" gives
        // "PLAYLIST_NOT_LOADED:NOT_FOUND".
        sent.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? ":" + status : ""));
      }
    }
    return sent;
  }

  private static Intent request(Class<?> manager, String screen, String action, String filename) {
    // The intent names the manager class, so it reaches that service whatever the action string
    // says.
    Intent intent = new Intent(P + screen + ".PlaylistManager.action." + action, null, RuntimeEnvironment.getApplication(), manager);
    intent.putExtra(X + "FILENAME", filename);
    return intent;
  }

  /**
   * Each file name serves as its own uri, title and description, all of type asset, under the
   * folder "test/list".
   */
  private Playlist plain(String... files) {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
    expander.assetPath = "test/list";
    String[] types = new String[files.length];
    Arrays.fill(types, "asset");
    return expander.expand(files, files, files, types).build();
  }

  @Test
  public void plainPlaylistIsBuiltFromTheArraysOnTheSpot() throws Exception {
    // This screen's arrays are not expandable, so it builds its list itself and must start no
    // manager.
    assertFalse(Playlist.isExpandable(app, R.array.Audio175144_track_types, R.array.Audio175144_track_files));
    Activity screen = Robolectric.buildActivity(Audio175144.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(Arrays.asList("Tone A", "Tone C", "Tone E", "Live radio"), shownTitles(screen));
    // This drains the whole started-service queue, so any manager started by the screen fails the
    // test.
    for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
      assertFalse("no manager was asked", started.getComponent().getClassName().endsWith("_PlaylistManager"));
    }
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    AudioItem tone = (AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(0);
    AudioItem live = (AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(3);
    assertTrue(tone.isAsset() && !tone.hasShareableUri() && !tone.isCacheable());
    assertTrue(live.type.isLiveStream() && live.hasShareableUri() && !live.isAsset());
  }

  @Test
  public void expandablePlaylistFallsBackFromLoadToExpandAndIsSaved() throws Exception {
    assertTrue(Playlist.isExpandable(app, R.array.Audio185593_track_types, R.array.Audio185593_track_files));
    ActivityController<Audio185593> first = Robolectric.buildActivity(Audio185593.class).setup();
    Activity screen = first.get();
    settle();

    // The first start finds no saved file, so it falls back to expanding, and the expanded list is
    // then saved.
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
    assertEquals(Arrays.asList("Chime", "Low bell", "High bell"), shownTitles(screen));
    assertEquals(PlaylistStatus.SAVED, Audio185593_PlaylistManager.readStatus(screen));
    Playlist expanded = Audio185593_PlaylistManager.getCurrentPlaylist();
    assertEquals("bells/bell_high.wav", expanded.getUri(2));
    assertEquals("Two bells, one low and one high.", expanded.getItem(2).description);
    // the expanded tracks are found under the list's folder, as the player opens them
    app.getAssets().open(expanded.folder + "/" + expanded.getUri(2)).close();
    assertTrue(new File(app.getFilesDir(), "Audio185593_playlist.json").exists());

    // the next start loads the saved file instead of expanding again
    first.pause().stop().destroy();
    settle();
    shadowOf(app).clearBroadcastIntents();
    Activity next = Robolectric.buildActivity(Audio185593.class).setup().get();
    settle();
    assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts());
    assertEquals(Arrays.asList("Chime", "Low bell", "High bell"), shownTitles(next));
  }

  @Test
  public void savedPlaylistLoadsBackWithTheSameTracksAndOrder() throws Exception {
    Intent expand = request(Audio185597_PlaylistManager.class, "Audio185597", "EXPAND", "list.json");
    expand.putExtra(X + "FILES_RES_ID", R.array.Audio185597_track_files);
    expand.putExtra(X + "TITLES_RES_ID", R.array.Audio185597_track_titles);
    expand.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio185597_track_descriptions);
    expand.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio185597_track_types);
    // The current playlist before expanding carries only the asset folder. The check on
    // loaded.folder below expects that folder to survive expand, save and load.
    Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(app);
    placeholder.assetPath = "Audio185597/playlist_649972_654108_185597";
    Audio185597_PlaylistManager.setCurrentPlaylist(placeholder.build());
    Robolectric.buildIntentService(Audio185597_PlaylistManager.class, expand).create().handleIntent();
    Playlist saved = Audio185597_PlaylistManager.getCurrentPlaylist();
    assertEquals("Sharp click", saved.getItem(2).title);
    // The current index and the shuffled order are set before saving, so the load must bring back
    // both. matches compares tracks and current track; hasSameOrder compares the order.
    saved.setCurrentIndex(1);
    saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    saved.shuffle();

    Robolectric.buildIntentService(Audio185597_PlaylistManager.class,
        request(Audio185597_PlaylistManager.class, "Audio185597", "SAVE", "list.json")).create().handleIntent();
    Audio185597_PlaylistManager.setCurrentPlaylist(null);
    Robolectric.buildIntentService(Audio185597_PlaylistManager.class,
        request(Audio185597_PlaylistManager.class, "Audio185597", "LOAD", "list.json")).create().handleIntent();

    assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts());
    // The status read after the load is FRESH, not the SAVED written earlier.
    assertEquals(PlaylistStatus.FRESH, Audio185597_PlaylistManager.readStatus(app));
    Playlist loaded = Audio185597_PlaylistManager.getCurrentPlaylist();
    assertTrue("same tracks, same current track", loaded != saved && loaded.matches(saved));
    assertTrue(loaded.hasSameOrder(saved));
    assertEquals("Audio185597/playlist_649972_654108_185597", loaded.folder);
  }

  @Test
  public void staleMissingBrokenAndCancelledLoadsAreReported() throws Exception {
    Audio175144_PlaylistManager.setCurrentPlaylist(plain("a.wav", "b.wav"));
    Robolectric.buildIntentService(Audio175144_PlaylistManager.class,
        request(Audio175144_PlaylistManager.class, "Audio175144", "SAVE", "old.json")).create().handleIntent();
    // Sleeping 5 ms makes the saved file older than the 1 ms MAX_AGE_MILLISECS below, so that LOAD
    // reports STALE.
    Thread.sleep(5);
    Intent load = request(Audio175144_PlaylistManager.class, "Audio175144", "LOAD", "old.json");
    load.putExtra(X + "MAX_AGE_MILLISECS", 1L);
    Robolectric.buildIntentService(Audio175144_PlaylistManager.class, load).create().handleIntent();
    Robolectric.buildIntentService(Audio175144_PlaylistManager.class,
        request(Audio175144_PlaylistManager.class, "Audio175144", "LOAD", "none.json")).create().handleIntent();
    // The file exists but is cut off after "{\"items\":", so loading it gives ERROR_LOADING rather
    // than NOT_FOUND.
    try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
      out.write("{\"items\":".getBytes("UTF-8"));
    }
    Robolectric.buildIntentService(Audio175144_PlaylistManager.class,
        request(Audio175144_PlaylistManager.class, "Audio175144", "LOAD", "broken.json")).create().handleIntent();
    assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:NOT_FOUND",
        "PLAYLIST_NOT_LOADED:ERROR_LOADING"), broadcasts());
    // The status kept is that of the last load only.
    assertEquals(PlaylistStatus.ERROR_LOADING, Audio175144_PlaylistManager.getStatus(app));

    // a cancel reaches the manager before its queued load runs
    shadowOf(app).clearBroadcastIntents();
    Intent cancel = request(Audio185593_PlaylistManager.class, "Audio185593", "CANCEL", null);
    IntentServiceController<Audio185593_PlaylistManager> manager = Robolectric.buildIntentService(
        Audio185593_PlaylistManager.class, request(Audio185593_PlaylistManager.class, "Audio185593", "LOAD", "old.json")).create();
    // The cancel is delivered through onStartCommand before handleIntent runs the queued LOAD. The
    // load then answers only with CANCELLED_LOADING.
    manager.get().onStartCommand(cancel, 0, 1);
    manager.handleIntent();
    assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), broadcasts());

    // and before its queued expansion: nothing is expanded or saved
    shadowOf(app).clearBroadcastIntents();
    Audio175144_PlaylistManager.setCurrentPlaylist(plain("a.wav"));
    Intent expand = request(Audio175144_PlaylistManager.class, "Audio175144", "EXPAND", "new.json");
    expand.putExtra(X + "SAVE_AFTER_EXPANDING", true);
    IntentServiceController<Audio175144_PlaylistManager> expander =
        Robolectric.buildIntentService(Audio175144_PlaylistManager.class, expand).create();
    // The same order applies for expansion: the cancel arrives before the queued EXPAND runs.
    expander.get().onStartCommand(request(Audio175144_PlaylistManager.class, "Audio175144", "CANCEL", null), 0, 1);
    expander.handleIntent();
    assertEquals("ERROR:CANCELLED_EXPANDING", broadcasts().get(0));
    assertFalse(broadcasts().contains("PLAYLIST_EXPANDED"));
    // SAVE_AFTER_EXPANDING was set, so the missing file shows that the save step was skipped as
    // well.
    assertFalse(new File(app.getFilesDir(), "new.json").exists());
  }

  @Test
  public void expandWithAnUnreadablePlaylistFileReportsAnErrorAndKeepsTheSavedList() throws Exception {
    // the list's folder holds no bells/bells.m3u, as when a playlist file's server answers 404
    Audio185593_PlaylistManager.setCurrentPlaylist(plain("a.wav"));
    Robolectric.buildIntentService(Audio185593_PlaylistManager.class,
        request(Audio185593_PlaylistManager.class, "Audio185593", "SAVE", "kept.json")).create().handleIntent();
    File saved = new File(app.getFilesDir(), "kept.json");
    // These bytes are compared after the failed expand to show that the saved file was not
    // rewritten.
    byte[] before = Files.readAllBytes(saved.toPath());
    Intent expand = request(Audio185593_PlaylistManager.class, "Audio185593", "EXPAND", "kept.json");
    expand.putExtra(X + "FILES_RES_ID", R.array.Audio185593_track_files);
    expand.putExtra(X + "TITLES_RES_ID", R.array.Audio185593_track_titles);
    expand.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio185593_track_descriptions);
    expand.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio185593_track_types);
    expand.putExtra(X + "SAVE_AFTER_EXPANDING", true);
    Robolectric.buildIntentService(Audio185593_PlaylistManager.class, expand).create().handleIntent();

    assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR:ERROR_EXPANDING"), broadcasts());
    assertArrayEquals(before, Files.readAllBytes(saved.toPath()));
    // The current playlist is still the one-track list set at the start.
    assertEquals(1, Audio185593_PlaylistManager.getCurrentPlaylist().size());
  }

  @Test
  public void remotePlaylistFileExpandsIntoItsTracks() throws Exception {
    // Port 0 lets the system pick a free port, which is read back from getAddress.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/lists/radio.pls", exchange -> {
      // The relative song.mp3 resolves against the list's URL, into /lists/, and "/live" resolves
      // against the host root. With Length2=-1 the second entry is expected to be a live stream,
      // which is not cacheable.
      byte[] body = "[playlist]\nFile1=song.mp3\nTitle1=Song\nLength1=120\nFile2=/live\nLength2=-1\n".getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app, "remote", "Remote");
      Playlist list = expander.expand(new String[] {base + "/lists/radio.pls", "a.wav"},
          new String[] {"Radio", "A"}, new String[] {"d", "d"}, new String[] {"playlist", "asset"}).build();

      assertEquals(3, list.size());
      assertEquals(base + "/lists/song.mp3", list.getUri(0));
      assertTrue(list.getItem(0).isCacheable());
      assertEquals(base + "/live", list.getUri(1));
      assertTrue(list.getItem(1).type.isLiveStream() && !list.getItem(1).isCacheable());
      assertEquals("a.wav", list.getUri(2));
      // build returns only after the expansion has finished, so nothing is left running or
      // pending.
      assertFalse(expander.isRunning() || expander.isPending());
      // Empty title and description arrays are accepted; the 404 alone makes the result null.
      assertNull("a playlist file that answers 404 gives no list", new Playlist.PlaylistExpander(app).expand(
          new String[] {base + "/missing.m3u", "a.wav"}, new String[0], new String[0], new String[] {"playlist", "asset"}).build());
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void nextAndPreviousFollowRepeatAndShuffle() {
    Playlist list = plain("a", "b", "c");
    assertTrue(list.moveToNext(Playlist.AdvanceType.MANUAL));
    // Before any move there is no current track, so the first MANUAL move lands on index 0.
    assertEquals("no current track: the first", 0, list.getCurrentIndex());

    list.repeatMode = Playlist.RepeatMode.OFF;
    assertFalse(list.moveToPrevious());
    list.setCurrentIndex(2);
    // On the last track with repeat off, an automatic advance fails and keeps index 2.
    assertFalse(list.moveToNext(Playlist.AdvanceType.AUTOMATIC));
    assertEquals(2, list.getCurrentIndex());

    list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    // ONE_TRACK repeats the track on AUTOMATIC advance only; a MANUAL move goes on and wraps from
    // 2 to 0.
    assertTrue(list.moveToNext(Playlist.AdvanceType.AUTOMATIC));
    assertEquals("a track that ends plays again", 2, list.getCurrentIndex());
    assertTrue(list.moveToNext(Playlist.AdvanceType.MANUAL));
    assertEquals("the user moves on, round to the first", 0, list.getCurrentIndex());

    list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    assertTrue(list.moveToPrevious());
    assertEquals(2, list.getCurrentIndex());

    Playlist copy = plain("a", "b", "c");
    list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    list.setCurrentIndex(1);
    list.shuffle();
    Set<Integer> played = new HashSet<>();
    // Three moves visit each index once; after the third move the index is back at 1, where
    // shuffling began.
    for (int i = 0; i < 3; i++) {
      assertTrue(played.add(list.getCurrentIndex()));
      list.moveToNext(Playlist.AdvanceType.AUTOMATIC);
    }
    assertEquals("all three once, then round to where shuffling began", 1, list.getCurrentIndex());
    assertEquals("tracks keep their indexes", "a", list.getUri(0));
    assertTrue("a shuffled list is still the same list", copy.isSameAs(list));
    assertFalse("but cannot stand in for it", copy.matches(list));
    assertFalse("b leads the shuffled order, a the plain one", copy.hasSameOrder(list));
  }
}
