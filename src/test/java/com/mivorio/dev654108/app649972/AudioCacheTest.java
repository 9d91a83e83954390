/*
 * Exercises the audio cache through AudioCacheService's start intents and binder, against a local
 * HTTP server. setUp starts a server with three routes: a plain audio body, an HTML page, and a
 * slow stream held open by a latch. It also registers a receiver that records every cache
 * broadcast and creates the service. Tests send action intents with send(), then
 * runStartedServices() runs the FileDownloader, AudioCacheSaver or AudioCacheLoader jobs the
 * service started. Assertions read the recorded broadcasts through statuses() and last(), and read
 * the service's cache state directly.
 */
package com.mivorio.dev654108.app649972;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import com.mivorio.dev654108.app649972.CacheItem.ItemStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The audio cache jobs, driven through AudioCacheService's intents and binder. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioCacheTest {
  /**
   * Prefix shared by actions, broadcast actions and extra keys; for example, P + "extra.FILE" is
   * the uri key in status broadcasts.
   */
  private static final String P = "com.mivorio.dev654108.app649972.";
  /**
   * The downloaded file must hold exactly these bytes, as the first test compares them byte for
   * byte.
   */
  private static final byte[] AUDIO = "ID3 not really an mp3 but audio bytes".getBytes();

  private final List<Intent> broadcasts = new ArrayList<>();
  /**
   * served opens when the slow route is first hit, and release lets that route finish its body.
   * tearDown also opens release, so a handler still waiting does not hang.
   */
  private final CountDownLatch served = new CountDownLatch(1), release = new CountDownLatch(1);
  private HttpServer server;
  private String base;
  private Application app;
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService cache;

  @Before
  public void setUp() throws IOException {
    // Port 0 lets the system pick a free port, and base is built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/a.mp3", ex -> answer(ex, "audio/mpeg", AUDIO));
    server.createContext("/page.mp3", ex -> answer(ex, "text/html; charset=utf-8", "<html></html>".getBytes()));
    server.createContext("/slow.mp3", ex -> {
      served.countDown();
      ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
      // A length of 0 sends the body chunked, so the client keeps reading until the handler closes
      // the stream.
      ex.sendResponseHeaders(200, 0);
      try (OutputStream out = ex.getResponseBody()) {
        out.write(new byte[100]);
        out.flush();
        // Holds the response open after 100 bytes so a download can be cancelled mid-stream. It
        // waits at most 10 seconds.
        release.await(10, TimeUnit.SECONDS);
        out.write(new byte[200000]);
      } catch (IOException | InterruptedException ignored) {
        // the client hung up after the cancel
      }
    });
    // A cached pool lets the slow handler block on its latch without stalling other requests.
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();

    app = RuntimeEnvironment.getApplication();
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
      filter.addAction(P + "AudioCache.broadcast." + action);
    }
    // An intent that names the default category only matches a filter that lists that category
    // too.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // Records broadcasts in arrival order; statuses() and last() scan this list.
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter, Context.RECEIVER_NOT_EXPORTED);

    // The service is only created here. Each command reaches it later through send().
    controller = Robolectric.buildService(AudioCacheService.class).create();
    // as the screens get it: through the binder
    cache = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
  }

  @After
  public void tearDown() {
    // Opens the latch before stopping, so a slow handler still waiting can return.
    release.countDown();
    server.stop(0);
  }

  private static void answer(HttpExchange ex, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    // Sends the exact body length, so the client sees a fixed-length response.
    ex.sendResponseHeaders(200, body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void send(String action, String extra, String value) {
    // The explicit component routes the intent to AudioCacheService. AUTOPLAY is set on every
    // command, so the first test can check that it is carried into the DOWNLOADED broadcast.
    Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
    intent.putExtra(P + "extra." + extra, value);
    intent.putExtra(P + "extra.AUTOPLAY", true);
    // Every command uses start id 1. The idle then delivers any broadcasts the service posted to
    // the main looper.
    controller.withIntent(intent).startCommand(0, 1);
    idle();
  }

  /** Runs the services the cache service started, handing each its intent as Android would (parcelled). */
  private void runStartedServices() {
    // Each started intent is written to a Parcel and read back, so its extras go through
    // parcelling as they would between processes.
    for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
      Parcel parcel = Parcel.obtain();
      started.writeToParcel(parcel, 0);
      parcel.setDataPosition(0);
      Intent delivered = Intent.CREATOR.createFromParcel(parcel);
      parcel.recycle();
      // Sets a class loader on the delivered intent so that Parcelable extras of the app's
      // classes, such as AudioCacheMap, can be read back.
      delivered.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
      @SuppressWarnings("unchecked")
      Class<? extends IntentService> type = (Class<? extends IntentService>) classOf(started);
      // Builds a fresh service of the started class for each intent and calls onHandleIntent
      // directly. The job therefore runs synchronously on the test thread, not on IntentService's
      // worker.
      IntentService service = Robolectric.buildService(type, delivered).create().get();
      // Any service that is not a downloader or a saver is cast to AudioCacheLoader.
      if (service instanceof FileDownloader) {
        ((FileDownloader) service).onHandleIntent(delivered);
      } else if (service instanceof AudioCacheSaver) {
        ((AudioCacheSaver) service).onHandleIntent(delivered);
      } else {
        ((AudioCacheLoader) service).onHandleIntent(delivered);
      }
      // Idles after each job so its broadcasts arrive before the next started intent is read.
      idle();
    }
  }

  private static Class<?> classOf(Intent intent) {
    try {
      return Class.forName(intent.getComponent().getClassName());
    } catch (ClassNotFoundException e) {
      // A class name that cannot be loaded fails the test at once.
      throw new AssertionError(e);
    }
  }

  /**
   * Collects the STATUS_CHANGE statuses for one uri in broadcast order, for example QUEUED,
   * DOWNLOADING, DOWNLOADED.
   */
  private List<String> statuses(String uri) {
    List<String> result = new ArrayList<>();
    for (Intent b : broadcasts) {
      if (b.getAction().endsWith("STATUS_CHANGE") && uri.equals(b.getStringExtra(P + "extra.FILE"))) {
        result.add(b.getStringExtra(P + "extra.STATUS"));
      }
    }
    return result;
  }

  /**
   * Returns the latest broadcast with the given action, or null if there is none.
   */
  private Intent last(String action) {
    Intent found = null;
    for (Intent b : broadcasts) {
      if (b.getAction().equals(P + "AudioCache.broadcast." + action)) {
        found = b;
      }
    }
    return found;
  }

  /**
   * Polls up to 1000 times, 10 ms apart (about 10 seconds), idling the looper so posted work can
   * run. It then asserts the condition, so a timeout fails the test.
   */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      idle();
    }
    assertTrue(condition.getAsBoolean());
  }

  @Test
  public void downloadFillsTheCacheThenASecondDownloadReusesTheFile() throws IOException {
    String uri = base + "/a.mp3";
    send("DOWNLOAD", "FROM_URI", uri);
    // The status is already QUEUED right after the command, before any job has run.
    assertEquals(ItemStatus.QUEUED, cache.getItemStatus(uri));
    runStartedServices();

    assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
    Intent downloaded = last("DOWNLOADED");
    String path = downloaded.getStringExtra(P + "extra.TO_PATH");
    assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
    assertTrue(downloaded.getBooleanExtra(P + "extra.AUTOPLAY", false));
    // The file lands directly inside the cache directory.
    assertEquals(new File(cache.getCachePath()), new File(path).getParentFile());
    assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
    assertTrue(cache.getCacheItem(uri).saved);

    broadcasts.clear();
    send("DOWNLOAD", "FROM_URI", uri);
    // A second download of a cached uri starts no job. It answers with ALREADY_IN_CACHE, carrying
    // the same path, and leaves the item READY.
    assertNull("no second download", shadowOf(app).getNextStartedService());
    assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
    assertEquals(ItemStatus.READY, cache.getItemStatus(uri));
  }

  @Test
  public void anHtmlAnswerIsRefusedAndEndsInError() {
    String uri = base + "/page.mp3";
    send("DOWNLOAD", "FROM_URI", uri);
    runStartedServices();

    // The text/html content type makes the download fail: no file is left behind and the uri is
    // not cached.
    assertEquals(ItemStatus.ERROR, cache.getItemStatus(uri));
    assertEquals(List.of("QUEUED", "DOWNLOADING", "ERROR"), statuses(uri));
    assertFalse(new File(cache.getItemFilePath(uri)).exists());
    assertFalse(cache.isCached(uri));
  }

  @Test
  public void deleteRemovesTheFileAndADownloadCanBeCancelled() throws Exception {
    String uri = base + "/a.mp3";
    send("DOWNLOAD", "FROM_URI", uri);
    runStartedServices();
    File file = new File(cache.getItemFilePath(uri));
    assertTrue(file.exists());

    // Runs AsyncTask work inline, so the delete finishes during send().
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    send("DELETE", "FROM_URI", uri);
    assertFalse(file.exists());
    assertEquals(file.getPath(), last("DELETED").getStringExtra(P + "extra.TO_PATH"));
    assertFalse(cache.isCached(uri));

    // a slow download, run on FileDownloader's own worker thread, cancelled half way
    String slow = base + "/slow.mp3";
    send("DOWNLOAD", "FROM_URI", slow);
    Intent download = shadowOf(app).getNextStartedService();
    // This time the downloader is started with onStartCommand, so IntentService runs the job on
    // its own worker thread while the test waits.
    ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
    downloader.get().onStartCommand(download, 0, 1);
    // served opening shows that the request reached the server. The poll after it then waits for
    // the status to become DOWNLOADING.
    assertTrue(served.await(10, TimeUnit.SECONDS));
    await(() -> cache.getItemStatus(slow) == ItemStatus.DOWNLOADING);

    // cancelDownload starts another intent to the downloader. Delivering it as start id 2 must
    // make the service stop itself.
    cache.cancelDownload(slow);
    downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
    assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
    downloader.destroy(); // what stopSelf leads to on a device
    // Releasing the held body means the worker thread is no longer blocked waiting on the server.
    release.countDown();
    File partial = new File(cache.getItemFilePath(slow));
    await(() -> cache.getItemStatus(slow) == ItemStatus.CANCELLED && !partial.exists());
    // Gives the worker 200 ms more, so a late DOWNLOADED status would show up in the checks below.
    Thread.sleep(200);
    idle();
    assertEquals(ItemStatus.CANCELLED, cache.getItemStatus(slow));
    assertFalse(statuses(slow).contains("DOWNLOADED"));
    assertFalse(cache.isCached(slow));

    // a delete still running when the service is destroyed finishes and is reported
    send("DOWNLOAD", "FROM_URI", uri);
    runStartedServices();
    List<Runnable> running = new ArrayList<>();
    // Queues AsyncTask work instead of running it, so this delete is still pending when the
    // service is destroyed.
    ShadowPausedAsyncTask.overrideExecutor(running::add);
    send("DELETE", "FROM_URI", uri);
    controller.destroy();
    running.forEach(Runnable::run);
    idle();
    assertFalse(file.exists());
    // Two DELETED broadcasts in all: the first delete, and this one, which ran after destroy.
    assertEquals(2, broadcasts.stream().filter(b -> b.getAction().endsWith(".DELETED")).count());
  }

  @Test
  public void savedCacheComesBackWhenLoadedAndOpenCacheSwitchesAfterSaving() {
    String uri = base + "/a.mp3";
    send("DOWNLOAD", "FROM_URI", uri);
    runStartedServices();
    String path = cache.getItemFilePath(uri);
    // An entry not backed by any download, used to check that item values survive saving and
    // loading.
    cache.setItemValue(base + "/b.mp3", 42);

    send("SAVE_CACHE", "FILENAME", "a.dat");
    runStartedServices();
    assertEquals("a.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));

    // a cache file not saved yet loads empty
    send("LOAD_CACHE", "FILENAME", "b.dat");
    runStartedServices();
    assertEquals("b.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
    // Loading the empty b.dat replaces the in-memory cache, so the downloaded uri is gone.
    assertFalse(cache.containsItem(uri));
    cache.setItemValue(base + "/c.mp3", 7);

    // switching saves b.dat first, then loads a.dat
    cache.openCache("a.dat");
    // openCache only starts the jobs; running them here performs the save and the load.
    runStartedServices();
    assertEquals("b.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));
    assertEquals("a.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
    assertTrue(cache.isCached(uri));
    assertEquals(path, cache.getItemFilePath(uri));
    // The reloaded item's status reads DOWNLOADED.
    assertEquals(ItemStatus.DOWNLOADED, cache.getItemStatus(uri));
    assertEquals(42, cache.getCacheItem(base + "/b.mp3").value);
    assertFalse(cache.containsItem(base + "/c.mp3"));

    // the loaded cache still reports its changes
    cache.setItemStatus(uri, ItemStatus.PLAYING);
    // The idle delivers the STATUS_CHANGE broadcast posted for the change.
    idle();
    assertEquals("PLAYING", statuses(uri).get(statuses(uri).size() - 1));

    send("LOAD_CACHE", "FILENAME", "b.dat");
    runStartedServices();
    // c.mp3 existed only in b.dat when it was saved during the switch, so loading b.dat brings
    // back its value of 7.
    assertEquals(7, cache.getCacheItem(base + "/c.mp3").value);
  }
}
