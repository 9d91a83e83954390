package com.mivorio.dev654108.app649972;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout through the setContentView() hook, sets up the
 * action bar with the screen's title and an up arrow back to its parent, and hands the theme's
 * colours to the screen once it is built.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
  private static final String TAG = "MivorioActivity";

  /**
   * Answers whether the app is built for a given style; the screens offer the up arrow only with
   * the "material" style.
   */
  public static class ActivityHelper
  {
    public boolean usesStyle(Context context, String style) {
      // Exact, case-sensitive comparison with the R.string.app_style resource.
      return style.equals(context.getString(R.string.app_style));
    }
  }

  /** Sets the screen's layout; called from onCreate. */
  protected void setContentView() {}

  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * The default is false, so a screen gets an up arrow only when it overrides this.
   */
  protected boolean isParentReachable() {
    return false;
  }

  /** Class names of the screens above this one, nearest first; the up arrow opens the first. */
  public String[] getParentClassNamesArray() {
    return new String[0];
  }

  /** A detail screen goes back to the screen that opened it instead of starting its parent. */
  protected boolean isDetailActivity() {
    return false;
  }

  /** True when the screen colours the window itself; otherwise the status bar gets colorPrimaryDark. */
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  protected String getActivityTypeForAnalytics() {
    return getClass().getSimpleName();
  }

  /** Called once the screen is built, with the theme's primary and primary dark colours. */
  protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {}

  protected void setToolbarTitle(int titleId) {
    setTitle(titleId);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout is set right after super.onCreate and before the action bar is read, so a
    // subclass finds its views only after calling super.onCreate.
    setContentView();

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      // Hiding wins: a screen without a toolbar gets no up arrow, even when its parent is
      // reachable.
      if (!isToolbarEnabled()) {
        actionBar.hide();
      } else if (isParentReachable()) {
        actionBar.setDisplayHomeAsUpEnabled(true);
      }
    }

    if (!getHandleCustomWindowColor()) {
      getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // After the screen's own onCreate, so the views it tints exist.
    onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary),
        ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Analytics are not part of this build; the screen view is only logged.
    Log.d(TAG, "screen view: " + getActivityTypeForAnalytics());
  }

  /** Ends a screen's onCreateOptionsMenu; with hideWhenEmpty a menu without visible items is not shown. */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideWhenEmpty) {
    // Returns false, so no menu is shown, when hideWhenEmpty is set and no item is visible.
    return super.onCreateOptionsMenu(menu) && !(hideWhenEmpty && !menu.hasVisibleItems());
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // A detail screen only finishes, returning to whatever screen lies below it on the back
      // stack.
      if (isDetailActivity()) {
        finish();
        return true;
      }
      String[] parents = getParentClassNamesArray();
      // With no parents, the home tap falls through to the default handling.
      if (parents != null && parents.length > 0) {
        Intent intent = new Intent().setClassName(this, parents[0]);
        // CLEAR_TOP brings back a running parent and closes the screens above it, instead of
        // stacking a new copy of the parent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }
}
