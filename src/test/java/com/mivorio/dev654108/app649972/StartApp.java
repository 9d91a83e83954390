package com.mivorio.dev654108.app649972;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric as Android does: the Application named in the manifest, then the
 * activity the MAIN/LAUNCHER intent resolves to. With -Dscreen=Name (e.g. Audio175144) it then taps
 * the launcher row that opens that screen and starts the screen from the tapped intent. Prints the
 * texts the screen shows and writes a PNG of its window (target/screen-Name.png, or -Dpng=path).
 * Not a test of the app: run it on its own, `mvn -q test -Dtest=StartApp [-Dscreen=Name]`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test
  public void start() throws Exception {
    // Services the screens bind are created and bound for real, from the manifest.
    System.setProperty("robolectric.bindRealServices", "true");
    Application app = RuntimeEnvironment.getApplication();
    System.out.println("application: " + app.getClass().getName());

    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Activity shown = start(launch);
    String screen = System.getProperty("screen", "");
    // When the launcher itself is the named screen, no tap is needed.
    if (!screen.isEmpty() && !shown.getClass().getSimpleName().equals(screen)) {
      shown = start(tap(shown, screen));
    }

    System.out.println("screen: " + shown.getClass().getName());
    View root = shown.getWindow().getDecorView();
    printTexts(root);
    // The decor view has been laid out by setup; a zero width or height would make createBitmap
    // throw.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File png = new File(System.getProperty("png", "target/screen-" + shown.getClass().getSimpleName() + ".png"));
    png.getAbsoluteFile().getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("png: " + png.getAbsolutePath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
  }

  /** Taps the launcher's rows in turn until one starts the named screen; returns that intent. */
  private static Intent tap(Activity launcher, String screen) {
    ListView list = (ListView) launcher.findViewById(R.id.dashboard_list);
    for (int i = 0; i < list.getCount(); i++) {
      // getChildAt takes an index among the visible children, so the adapter position is shifted
      // by the first visible one. A row scrolled out of view gives a null view.
      list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
      // Each tap's started activity is taken off the queue, so a row that opens another screen
      // does not hide the next row's intent.
      Intent started = shadowOf(launcher).getNextStartedActivity();
      if (started != null && started.getComponent() != null
          && started.getComponent().getClassName().endsWith("." + screen)) {
        return started;
      }
    }
    throw new IllegalArgumentException("no launcher row opens " + screen);
  }

  private static Activity start(Intent intent) throws Exception {
    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(type, intent).setup().get();
    settle();
    return activity;
  }

  /**
   * Lets the main looper run and hands each intent service the intents started for it (a playlist
   * manager's LOAD, say), so broadcasts they answer with reach the screen as on a device.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static void settle() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // There are at most 20 rounds. Each one advances the looper clock by 200 ms, so delayed posts
    // run as well as immediate ones.
    for (int round = 0; round < 20; round++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
      Intent next = shadowOf(app).getNextStartedService();
      if (next == null) {
        break;
      }
      // An intent without a component is skipped. One for a service that is not an IntentService
      // is still removed from the queue, but it is not run.
      Class<?> type = next.getComponent() == null ? null : Class.forName(next.getComponent().getClassName());
      if (type != null && IntentService.class.isAssignableFrom(type)) {
        Robolectric.buildIntentService((Class) type, next).create().handleIntent().destroy();
      }
    }
    // A last idle lets the broadcasts of the final service run reach the screen.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
  }

  /** Prints each visible text, and the description of each visible control without text. */
  private static void printTexts(View view) {
    // A hidden view's children are skipped as well.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView) {
      CharSequence text = ((TextView) view).getText();
      if (text != null && text.length() > 0) {
        System.out.println("  " + text);
      }
    } else if (view.getContentDescription() != null && !(view instanceof ViewGroup)) {
      System.out.println("  [" + view.getContentDescription() + "]");
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        printTexts(group.getChildAt(i));
      }
    }
  }
}
