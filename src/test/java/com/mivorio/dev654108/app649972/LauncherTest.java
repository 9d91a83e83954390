/*
 * Checks the app's launcher list. The launch intent must resolve to Launcher, the list must show
 * one title per screen plus a store link, and tapping each entry must start the right screen under
 * its title. SCREENS and TITLES are parallel arrays, so entry i has to match both. Real service
 * binding is switched on before the test and cleared after it, because the playlist screens bind
 * AudioService when set up.
 */
package com.mivorio.dev654108.app649972;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LauncherTest {
  /**
   * The order must match the launcher's rows. The row at index SCREENS.length is the store link.
   */
  private static final Class<?>[] SCREENS = { Audio175144.class, Audio185593.class, Audio185597.class, About56304.class };
  private static final int[] TITLES = { R.string.Audio175144_activity_title, R.string.Audio185593_activity_title,
      R.string.Audio185597_activity_title, R.string.About56304_activity_title };

  @Before
  public void bindServicesForReal() {
    // the playlist screens bind AudioService: create and bind it as Android does
    System.setProperty("robolectric.bindRealServices", "true");
  }

  @After
  public void restore() {
    // Cleared so that later tests in the same JVM do not bind real services.
    System.clearProperty("robolectric.bindRealServices");
  }

  @Test
  public void listsEveryEntryAndEachTapOpensItsScreenOrTheStoreLink() {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    assertEquals(Launcher.class.getName(), launch.getComponent().getClassName());
    Launcher launcher = Robolectric.buildActivity(Launcher.class, launch).setup().get();
    ListView list = (ListView) launcher.findViewById(R.id.dashboard_list);
    // One row per screen, plus the store link row.
    assertEquals(SCREENS.length + 1, list.getCount());

    for (int i = 0; i < SCREENS.length; i++) {
      String title = launcher.getString(TITLES[i]);
      assertEquals(title, list.getItemAtPosition(i));
      // Row position and row id are both passed as i.
      list.performItemClick(list.getChildAt(i), i, i);
      Intent started = shadowOf(launcher).getNextStartedActivity();
      assertEquals(SCREENS[i].getName(), started.getComponent().getClassName());
      // declared in the manifest, and the screen it opens comes up under its own title
      assertNotNull(launcher.getPackageManager().resolveActivity(started, 0));
      // Sets up the screen from the exact intent the launcher started.
      Activity screen = Robolectric.buildActivity(SCREENS[i].asSubclass(Activity.class), started).setup().get();
      assertEquals(title, screen.getTitle().toString());
    }

    String sublink = launcher.getString(R.string.Market123967_sublink);
    assertEquals(launcher.getString(R.string.launcher_store_link), list.getItemAtPosition(SCREENS.length));
    list.performItemClick(list.getChildAt(SCREENS.length), SCREENS.length, SCREENS.length);
    Intent store = shadowOf(launcher).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    // Only the end of the data URI is checked, and the assert message prints the whole URI if it
    // fails.
    assertTrue(store.getDataString(), store.getDataString().endsWith(sublink));
  }
}
