/*
 * Robolectric tests for the About56304 screen and the Market123967 store link. Each test runs the
 * code and then reads what the shadow application recorded: the next started activity, or the
 * latest toast.
 */
package com.mivorio.dev654108.app649972;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AboutAndMarketTest {
  private static final String STORE_PATH = "details?id=com.mivorio.dev654108.app649972";

  private final Application app = RuntimeEnvironment.getApplication();

  private About56304 startAbout() {
    return Robolectric.buildActivity(About56304.class).setup().get();
  }

  /**
   * Takes the next activity start recorded by the shadow application, or returns null when nothing
   * was started.
   */
  private Intent nextStarted() {
    return shadowOf(app).getNextStartedActivity();
  }

  /**
   * The texts must be shown and visible. Each of the four social buttons is expected to be GONE,
   * and the website button must open its URL with ACTION_VIEW.
   */
  @Test
  public void aboutShowsItsFilledTextsAndOnlyTheButtonsWithAUrl() {
    About56304 about = startAbout();
    TextView name = (TextView) about.findViewById(R.id.name);
    assertEquals(View.VISIBLE, name.getVisibility());
    assertEquals(about.getString(R.string.About56304_name), name.getText().toString());
    assertEquals(View.VISIBLE, about.findViewById(R.id.title).getVisibility());
    // the description is HTML: its markup is rendered, not shown
    TextView description = (TextView) about.findViewById(R.id.description);
    assertEquals(View.VISIBLE, description.getVisibility());
    // The check is on the start of the visible text, so the test passes only if the HTML markup is
    // rendered rather than shown.
    assertTrue(description.getText().toString().startsWith("Mivorio plays"));

    assertEquals(View.VISIBLE, about.findViewById(R.id.buttonLayout).getVisibility());
    int[] emptyUrlButtons = { R.id.aboutUsFacebook, R.id.aboutUsTwitter, R.id.aboutUsLinkedIn, R.id.aboutUsGooglePlus };
    for (int id : emptyUrlButtons) {
      assertEquals(View.GONE, about.findViewById(id).getVisibility());
    }
    View website = about.findViewById(R.id.aboutUsWebsite);
    assertEquals(View.VISIBLE, website.getVisibility());

    website.performClick();
    Intent opened = nextStarted();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals(Uri.parse(about.getString(R.string.About56304_website)), opened.getData());
  }

  @Test
  public void aboutReportsALinkNoAppOpens() {
    About56304 about = startAbout();
    // With checkActivities on, the shadow only starts intents that some activity resolves, and
    // none is registered here, so each openUrl must report its failure.
    shadowOf(app).checkActivities(true);

    // a store link goes through MarketLinks.openMarketUrl: neither it nor its web page opens
    String market = "market://details?id=com.example.none";
    about.openUrl(market);
    // The failure message is formatted with the store URL itself.
    assertEquals(about.getString(R.string.failed_to_open_url, market), ShadowToast.getTextOfLatestToast());

    about.openUrl("http://example.com/page");
    assertEquals(about.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
    // Neither link may leave a started activity behind.
    assertNull(nextStarted());
  }

  @Test
  public void upArrowReturnsToTheLauncher() {
    About56304 about = startAbout();
    ActionBar actionBar = about.getSupportActionBar();
    // The up arrow is shown only when DISPLAY_HOME_AS_UP is set in the action bar's display
    // options.
    assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

    shadowOf(about).clickMenuItem(android.R.id.home);
    // The expected target is the first class name in the activity_000_classes array, and the
    // screen must finish after starting it.
    String launcher = about.getResources().getStringArray(R.array.activity_000_classes)[0];
    assertEquals(launcher, shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    assertTrue(about.isFinishing());
  }

  @Test
  public void storeLinkOpensOnEachDeviceBranch() {
    // Each row gives a manufacturer and the store URI it must open; the assert message names the
    // row that failed.
    String[][] cases = {
        { "Google", "market://" + STORE_PATH },
        { "samsung", "samsungapps://ProductDetail/com.mivorio.dev654108.app649972" },
        { "Amazon", "amzn://apps/android?p=com.mivorio.dev654108.app649972" } };
    for (String[] c : cases) {
      // setManufacturer changes Build.MANUFACTURER, which selects the store branch.
      ShadowBuild.setManufacturer(c[0]);
      new Market123967().runIntent(app);
      Intent opened = nextStarted();
      assertEquals(c[0], Uri.parse(c[1]), opened.getData());
      // started from the application context, so in a task of its own
      assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
  }

  @Test
  public void storeLinkFallsBackToTheWebPageWhenNoStoreAppIsInstalled() {
    ShadowBuild.setManufacturer("Google");
    shadowOf(app).checkActivities(true);
    Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + STORE_PATH));
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "com.example.browser";
    browser.activityInfo.name = "com.example.browser.Browser";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);

    new Market123967().runIntent(app);
    assertEquals(web.getData(), nextStarted().getData());
  }

  @Test
  public void amazonWithoutAnItemIdShowsAMessage() {
    ShadowBuild.setManufacturer("Amazon");
    // A developer sublink has no item id, so on Amazon nothing starts and a toast is shown
    // instead.
    new Market123967().runIntent(withSublink("developer?id=Mivorio"));
    assertNull(nextStarted());
    assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
  }

  /** A context whose application resources give another store path. */
  private Context withSublink(final String sublink) {
    // The Resources copy answers only the Market123967_sublink id with the given sublink and
    // passes every other id through.
    Resources base = app.getResources();
    final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
      @Override
      public String getString(int id) {
        return id == R.string.Market123967_sublink ? sublink : super.getString(id);
      }
    };
    // Two wrappers are needed. The inner one serves the changed resources, and the outer one
    // returns the inner one from getApplicationContext, so code that reads the store path through
    // the application context sees the sublink.
    final Context appContext = new ContextWrapper(app) {
      @Override
      public Resources getResources() {
        return resources;
      }
    };
    return new ContextWrapper(app) {
      @Override
      public Context getApplicationContext() {
        return appContext;
      }
    };
  }
}
