package com.mivorio.dev654108.app649972;

import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Dashboard base: a screen that shows a list of entries, one row each. A subclass that is an
 * AdapterView.OnItemClickListener gets the taps on the rows.
 */
public abstract class DashboardActivity extends MivorioActivity
{
  protected ListView listView;

  /** The rows' texts, in order. */
  protected abstract String[] getEntries();

  protected void setContentView() {
    setContentView(R.layout.dashboard);
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // super.onCreate has already set the dashboard layout through the setContentView() hook, so
    // the list view can be found here.
    listView = (ListView) findViewById(R.id.dashboard_list);
    listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getEntries()));
    // Row taps are wired only when the subclass implements the listener; otherwise the rows do
    // nothing.
    if (this instanceof AdapterView.OnItemClickListener) {
      listView.setOnItemClickListener((AdapterView.OnItemClickListener) this);
    }
  }
}
