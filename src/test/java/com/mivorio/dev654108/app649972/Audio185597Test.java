/*
 * Drives the Audio185597 screen end to end, against an AudioService and an
 * Audio185597_PlaylistManager that the test creates itself. The service's binder is registered so
 * the screen's bind reaches that same instance. deliver() hands each started service intent to
 * whichever of the two services it targets, idling the main looper between steps. The test checks
 * the playlist built from the screen's arrays and plays the first row after registering fake media
 * for its asset. It then opens the track info dialog and finally the error path of dialog 3.
 */
package com.mivorio.dev654108.app649972;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class Audio185597Test {
  private AudioService service;
  private Audio185597_PlaylistManager manager;

  @Test
  public void showsItsOwnTracksPlaysATappedOneAndShowsTrackInfo() throws Exception {
    // Asset tracks reach the player as file descriptors. This transform names each one by its
    // start offset in the apk, so the test can build the same name from openFd and attach media
    // info or metadata to it.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    service = Robolectric.buildService(AudioService.class).create().get();
    manager = Robolectric.buildService(Audio185597_PlaylistManager.class).create().get();
    // Registers the service's binder for its component name, so the screen's bind lands on this
    // service instance and not on a separate one.
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.onBind(null));
    Audio185597 screen = Robolectric.buildActivity(Audio185597.class).setup().get();
    deliver();

    // its playlist comes from its own arrays, the .pls entry expanded by its own manager
    assertEquals(screen.getString(R.string.Audio185597_activity_title), screen.getTitle().toString());
    Playlist list = service.getPlaylist();
    RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
    String[] titles = screen.getResources().getStringArray(R.array.Audio185597_track_titles);
    assertEquals(titles[0], list.getItem(0).title);
    // A size greater than titles.length - 1 means the list holds at least one item per title once
    // the manager has expanded the .pls entry.
    assertTrue(list.size() > titles.length - 1);
    assertEquals(list.size(), rows.getAdapter().getItemCount());
    assertEquals("Audio185597/playlist_649972_654108_185597", list.folder);

    String source;
    // Opens the first track's asset only to learn its start offset. This yields the same data
    // source name that the transform produces when the player opens the track.
    try (AssetFileDescriptor afd = screen.getAssets().openFd(list.folder + "/" + list.getItem(0).uri)) {
      source = "asset@" + afd.getStartOffset();
    }
    // Registers a 30000 ms duration with no preparation delay, so playback can start as soon as
    // the play intent is delivered.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(30000, 0));
    rows.getChildAt(0).performClick();
    deliver();
    assertEquals(AudioService.State.Playing, service.getState());
    assertEquals(titles[0], ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

    // track info on the asset track goes through Audio185597_TrackDetailsListener
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source),
        MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
    // A context item in group 6 with item id 0 asks for info on the first track. The dialog
    // appears only after that work completes, which is why the loop below polls.
    screen.onContextItemSelected(new RoboMenu(screen).add(6, 0, 0, "info"));
    Dialog dialog = null;
    // Polls up to 500 times, 10 ms apart (about 5 seconds), idling the main looper each time. It
    // stops once a shown dialog other than the progress dialog is the latest one.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      dialog = ShadowDialog.getLatestDialog();
      if (dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
        break;
      }
      Thread.sleep(10);
    }
    assertEquals(titles[0], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    assertEquals("Some Artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    dialog.dismiss();

    // nothing to fetch: TrackInfoErrorRunnable closes the progress and says so
    screen.pendingTrackInfoItem = null;
    screen.showDialog(3);
    shadowOf(Looper.getMainLooper()).idle();
    // The idle lets the posted error path run before the toast text is read.
    assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
  }

  /** Hands the intents the screen started to the services, as Android would, until none is left. */
  private void deliver() {
    shadowOf(Looper.getMainLooper()).idle();
    Intent intent;
    // Drains the started service intents one at a time. Handling one intent can start others, so
    // the loop runs until the queue is empty. Intents for any other component are read and
    // dropped.
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
      String target = intent.getComponent().getClassName();
      if (target.equals(AudioService.class.getName())) {
        // Every delivery uses flags 0 and start id 1.
        service.onStartCommand(intent, 0, 1);
      } else if (target.equals(Audio185597_PlaylistManager.class.getName())) {
        // onHandleIntent is called directly on the test thread, so the manager's work finishes
        // before the next idle.
        manager.onHandleIntent(intent);
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
