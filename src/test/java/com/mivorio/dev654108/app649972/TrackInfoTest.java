/*
 * Tests the playlist screens' track-info dialog against a loopback HTTP server that each test
 * starts and stops. The server answers /7.html with a settable status and body and every other
 * path with 404. It counts each request and can hold requests on a latch. The helpers build
 * screens, run their playlist-manager services so the lists load, and ask for info by setting the
 * pending item and showing dialog 3. They then poll the main looper until the info dialog appears.
 * The cases cover asset tags, recreation while a list loads, stream status parsing, remembered bad
 * pages and cancelling the fetch.
 */
package com.mivorio.dev654108.app649972;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TrackInfoTest {
  private static final String NL = System.getProperty("line.separator");
  private HttpServer server;
  /**
   * Counts every request, 404s included. Tests compare it before and after to prove that no new
   * fetch happened.
   */
  private final AtomicInteger hits = new AtomicInteger();
  /**
   * Applies only to /7.html. Other paths always get 404.
   */
  private volatile int status = 200;
  private volatile String sevenHtml = "";
  /**
   * Starts at zero so requests pass straight through. A test swaps in a latch of one to keep a
   * request open.
   */
  private volatile CountDownLatch hold = new CountDownLatch(0);

  @Before
  public void startServer() throws Exception {
    // the playlist screens bind AudioService: create and bind it as Android does
    System.setProperty("robolectric.bindRealServices", "true");
    // Port 0 lets the system pick a free port, which streamUrl reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      hits.incrementAndGet();
      try {
        hold.await();
      } catch (InterruptedException ignored) {
      }
      boolean seven = exchange.getRequestURI().getPath().equals("/7.html");
      byte[] body = (seven ? sevenHtml : "").getBytes("UTF-8");
      // A length of -1 tells HttpServer to send no body, so an empty page goes out with headers
      // only.
      exchange.sendResponseHeaders(seven ? status : 404, body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }

  @After
  public void stopServer() {
    // Cleared so the property set before the test does not carry over to later tests in the same
    // JVM.
    System.clearProperty("robolectric.bindRealServices");
    // Releases any held request so its handler thread is not left waiting when the server stops.
    hold.countDown();
    server.stop(0);
  }

  private String streamUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
  }

  private static Activity[] screens() {
    return new Activity[] { Robolectric.buildActivity(Audio175144.class).setup().get(),
        Robolectric.buildActivity(Audio185593.class).setup().get() };
  }

  /** What the context menu's track-info entry does with an item the playlist holds. */
  private static void request(Activity screen, AudioItem item) {
    if (screen instanceof Audio175144) {
      ((Audio175144) screen).pendingTrackInfoItem = item;
    } else {
      ((Audio185593) screen).pendingTrackInfoItem = item;
    }
    // Dialog 3 is the progress dialog that starts the fetch. The cancellation test finds a
    // ProgressDialog after this call, and id 2 is the info dialog.
    screen.showDialog(3);
  }

  private static AudioItem pending(Activity screen) {
    return screen instanceof Audio175144 ? ((Audio175144) screen).pendingTrackInfoItem : ((Audio185593) screen).pendingTrackInfoItem;
  }

  private static String lastBadHtml(Activity screen) {
    return screen instanceof Audio175144 ? ((Audio175144) screen).lastBadHtml : ((Audio185593) screen).lastBadHtml;
  }

  private static void waitFor(BooleanSupplier done) throws InterruptedException {
    // At most 500 rounds of 10 ms, about five seconds. Each round idles the main looper so results
    // posted from the background fetch are delivered.
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    // Checks once more so a timeout fails with a message instead of returning quietly.
    assertTrue("timed out", done.getAsBoolean());
  }

  /** Waits for the info dialog and returns it. */
  private static Dialog infoDialog() throws InterruptedException {
    // Excludes ProgressDialog so the progress shown during the fetch is not mistaken for the info
    // dialog.
    waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
        && ShadowDialog.getLatestDialog().isShowing());
    return ShadowDialog.getLatestDialog();
  }

  private static String text(Dialog dialog, int id) {
    View view = dialog.findViewById(id);
    // Returns null for any view that is not VISIBLE, so a null assertion means the section is
    // hidden.
    return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
  }

  @Test
  public void assetTrackShowsItsTagsAndHidesEmptySections() throws Exception {
    // Maps every asset file descriptor to the key "asset track", so the metadata below is found
    // whichever asset the screen opens.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset track");
    DataSource track = DataSource.toDataSource("asset track");
    ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
    ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Some Album");
    ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    Activity[] screens = screens();
    loadPlaylists();
    for (Activity screen : screens) {
      int index = firstAssetIndex(screen);
      AudioItem item = playlistItem(screen, index);
      // The item id carries the playlist index, the way the context menu's info entry passes the
      // chosen row.
      screen.onContextItemSelected(new RoboMenu(screen).add(6, index, 0, "info"));
      Dialog dialog = infoDialog();
      assertEquals(item.title, text(dialog, R.id.title_text));
      assertEquals("Some Artist", text(dialog, R.id.artist_text));
      assertEquals("Some Album", text(dialog, R.id.album_text));
      assertEquals("1999", text(dialog, R.id.year_text));
      // An empty description is expected to hide its section, not show a blank line.
      assertEquals(item.description.isEmpty() ? null : item.description, text(dialog, R.id.description_text));
      assertNull(text(dialog, R.id.shoutcast_text));
      assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
      // the fetch is over: nothing is left to fetch again when the screen is recreated
      assertNull(pending(screen));
    }
  }

  @Test
  public void aScreenRecreatedWhileItsPlaylistLoadsStillShowsTheTrackInfoItWasFetching() throws Exception {
    for (Class<? extends Activity> type : Arrays.asList(Audio175144.class, Audio185593.class, Audio185597.class)) {
      ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
      loadPlaylists();
      Activity screen = controller.get();
      int index = firstAssetIndex(screen);
      AudioItem item = playlistItem(screen, index);
      screen.onContextItemSelected(new RoboMenu(screen).add(6, index, 0, "info"));
      // its playlist manager is loading the list again when the screen comes back
      screen.getSharedPreferences("com.mivorio.dev654108.app649972." + type.getSimpleName() + ".PlaylistManager", 0)
          .edit().putString("STATUS", "LOADING").commit();
      // Recreated with STATUS already set to LOADING, so the new screen finds its playlist still
      // loading.
      controller.recreate();
      // as Android restores the open progress dialog: created and prepared again
      controller.get().showDialog(3);
      // A title matching the item shows that the pending request survived the recreation.
      assertEquals(item.title, text(infoDialog(), R.id.title_text));
    }
  }

  @Test
  public void liveStreamShowsSongTitleAndListenerLines() throws Exception {
    // Traced through the assertions: 12 current, the 1 giving "Stream is online", 30 peak, 100
    // max, 9 unique, 128 kbps. Everything after the sixth comma is the song title, including its
    // own comma.
    sevenHtml = "<html><body>12,1,30,100,9,128,Some Song, live</body></html>";
    for (Activity screen : screens()) {
      request(screen, new AudioItem(streamUrl(), "Radio", "A station", AudioItem.TrackType.LIVE_STREAM));
      Dialog dialog = infoDialog();
      // The song title follows the item's title after two line separators.
      assertEquals("Radio" + NL + NL + "Some Song, live", text(dialog, R.id.title_text));
      assertEquals("Stream is online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 30" + NL
          + "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
      assertEquals("A station", text(dialog, R.id.description_text));
      assertNull(text(dialog, R.id.artist_text));
    }
  }

  @Test
  public void badMetadataIsRememberedAndThenTheItemsOwnInfoShowsWithoutFetching() throws Exception {
    // A page with no status line, then null for an empty 404 response.
    String[] pages = { "<html><body>no status here</body></html>", null };
    for (String page : pages) {
      // -1: a 7.html that cannot be read; -3: no status page at all
      sevenHtml = page == null ? "" : page;
      status = page == null ? 404 : 200;
      for (Activity screen : screens()) {
        AudioItem item = new AudioItem(streamUrl(), "Radio", "A station", AudioItem.TrackType.LIVE_STREAM);
        request(screen, item);
        Dialog dialog = infoDialog();
        // After a failed parse the screen records the stream URL as its last bad page.
        assertEquals(streamUrl(), lastBadHtml(screen));
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        dialog.dismiss();
        // The count taken here must be unchanged after the second request. That proves the item's
        // own info was shown without fetching.
        int fetched = hits.get();
        request(screen, item);
        dialog = infoDialog();
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals("A station", text(dialog, R.id.description_text));
        assertEquals(fetched, hits.get());
      }
    }
    // a stream that cannot be reached may answer later: it is not remembered
    server.stop(0);
    for (Activity screen : screens()) {
      request(screen, new AudioItem(streamUrl(), "Radio", "A station", AudioItem.TrackType.LIVE_STREAM));
      assertEquals("Radio", text(infoDialog(), R.id.title_text));
      assertNull(lastBadHtml(screen));
    }
  }

  @Test
  public void cancellingTheProgressCancelsTheFetchAndNothingToFetchIsAnError() throws Exception {
    sevenHtml = "<html><body>12,1,30,100,9,128,Some Song</body></html>";
    for (Activity screen : screens()) {
      // A fresh latch for each screen keeps the request open, so the progress dialog is still
      // showing when it is cancelled.
      hold = new CountDownLatch(1);
      int before = hits.get();
      request(screen, new AudioItem(streamUrl(), "Radio", "A station", AudioItem.TrackType.LIVE_STREAM));
      // Waits until the server has the request, so the cancel lands mid-fetch.
      waitFor(() -> hits.get() > before);
      Dialog progress = ShadowDialog.getLatestDialog();
      assertTrue(progress instanceof ProgressDialog);
      progress.cancel();
      shadowOf(Looper.getMainLooper()).idle();
      assertNull(shadowOf(screen).getDialogById(3));
      // Releasing the latch lets the response arrive after the cancel. The sleep and idle give it
      // time to show an info dialog (id 2) if it were going to.
      hold.countDown();
      Thread.sleep(300);
      shadowOf(Looper.getMainLooper()).idle();
      assertNull(shadowOf(screen).getDialogById(2));

      // the progress dialog with no fetch behind it is removed and says so
      screen.showDialog(3);
      shadowOf(Looper.getMainLooper()).idle();
      assertNull(shadowOf(screen).getDialogById(3));
      assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
  }

  /** Runs the playlist manager intents the screens start, as Android would, so each screen gets its list. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static void loadPlaylists() throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    // Drains the started services one by one. Any service whose name does not end in
    // _PlaylistManager is taken off the queue and not run.
    for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
      Class type = Class.forName(next.getComponent().getClassName());
      if (type.getSimpleName().endsWith("_PlaylistManager")) {
        Robolectric.buildIntentService(type, next).create().handleIntent().destroy();
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static int firstAssetIndex(Activity screen) throws Exception {
    // Returns the first index whose item is an asset. The loop has no bound of its own.
    for (int i = 0; ; i++) {
      if (playlistItem(screen, i).isAsset()) {
        return i;
      }
    }
  }

  private static AudioItem playlistItem(Activity screen, int index) throws Exception {
    // getDeclaredField sees only fields declared on the screen's own class, not inherited ones.
    java.lang.reflect.Field field = screen.getClass().getDeclaredField("playlist");
    field.setAccessible(true);
    return ((Playlist) field.get(screen)).getItem(index);
  }
}
