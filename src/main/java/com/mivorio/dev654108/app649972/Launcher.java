package com.mivorio.dev654108.app649972;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * The app's start screen (MAIN/LAUNCHER): the three playlist screens, About and the store link,
 * a tap on a row opening it.
 */
public class Launcher extends ActionBarListDashboardActivity
{
  /** Screens opened by the rows, in the order of R.array.launcher_entries; the next row is the store link. */
  static final Class<?>[] SCREENS = { Audio175144.class, Audio185593.class, Audio185597.class, About56304.class };

  protected String[] getEntries() {
    return getResources().getStringArray(R.array.launcher_entries);
  }

  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Positions past the end of SCREENS open the store, so R.array.launcher_entries must list the
    // screens in the order of SCREENS, followed by the store row.
    if (position < SCREENS.length) {
      startActivity(new Intent(this, SCREENS[position]));
    } else {
      new Market123967().runIntent(this);
    }
  }
}
