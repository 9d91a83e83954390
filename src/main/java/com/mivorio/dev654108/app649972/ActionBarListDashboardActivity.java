/*
 * Abstract base that joins DashboardActivity with list item click handling and adds no code of its
 * own.
 */
package com.mivorio.dev654108.app649972;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity
  extends DashboardActivity
  implements AdapterView.OnItemClickListener
{}
