/*
 * PreferenceFragmentCompat subclass that adds one public final method with an empty body.
 */
package com.mivorio.dev654108.app649972;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat
{
  public final void a() {}
}
