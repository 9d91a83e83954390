/*
 * Tests the ringtone service under Robolectric by building the same start intent the screens send
 * and running its handler directly. Each call reads back the action of the newest broadcast as the
 * service's answer. The test sets a readable track, then an unreadable one. It uses the shadow
 * content resolver's recorded inserts and deletes to show that the failure adds no lasting media
 * entry and keeps the earlier default sound.
 */
package com.mivorio.dev654108.app649972;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SetRingtoneServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /** Runs the service as the screens start it, for a track of the first screen's folder; gives its answer. */
  private String setAsNotificationSound(String uri) {
    Intent intent = new Intent(app, SetRingtoneService.class);
    intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(uri, "Tone", "", AudioItem.TrackType.ASSET));
    intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio175144/playlist_649972_654108_175144");
    intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
    // handleIntent runs the service's work on the test thread, so its broadcast is already
    // recorded when the next line reads it.
    Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    // Broadcasts from earlier calls stay in the list, so only the last one answers this call.
    return sent.get(sent.size() - 1).getAction();
  }

  @Test
  public void aTrackBecomesTheSoundAndOneThatCannotBeReadLeavesNoMediaEntry() {
    ShadowContentResolver media = shadowOf(app.getContentResolver());
    assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, setAsNotificationSound("tone_a.wav"));
    assertEquals(1, media.getInsertStatements().size());
    Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
    // removeId drops the row id from the default sound's URI, leaving the table URI that the
    // insert was recorded against.
    assertEquals("the new entry is the sound", media.getInsertStatements().get(0).getUri(), ContentUris.removeId(sound));

    assertEquals(SetRingtoneService.BROADCAST_ERROR, setAsNotificationSound("tone_gone.wav"));
    // Inserts minus deletes counts the entries still present, so an entry the failed track
    // inserted and then deleted does not count.
    assertEquals("entries left: only the first track's", 1,
        media.getInsertStatements().size() - media.getDeleteStatements().size());
    assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
  }
}
