package android.support.v7.preference;

import android.support.v4.app.Fragment;

/**
 * Stand-in for the support library's PreferenceFragmentCompat (preference-v7 is not served here):
 * a plain Fragment base with none of the preference screen behaviour, only what
 * MivorioPreferencesFragment needs to compile.
 */
public abstract class PreferenceFragmentCompat extends Fragment {
}
