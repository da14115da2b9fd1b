/*
 * Displays the preferences from the podcast_preferences XML and keeps each list preference's
 * summary showing its chosen entry. The change listener on the default shared preferences is
 * registered in onResume and removed in onPause, so summaries update only while the fragment is
 * resumed.
 */
package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    /**
     * Called from super.onCreate, once the preference manager exists.
     */
    @Override
    public void onCreatePreferences (Bundle savedInstanceState, String rootKey) {
        if (getPreferenceManager() != null) {
            addPreferencesFromResource (R.xml.podcast_preferences);
            // The cast requires DEFAULT_PLAY_MODE to be defined as a list preference in the XML.
            this.playModePreference = (ListPreference) findPreference ("DEFAULT_PLAY_MODE");
        } else {
            throw new RuntimeException ("This should be called after super.onCreate.");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences (this.getActivity());
        if (sharedPrefs != null) {
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        // The summary is set here once because the change listener fires only for edits made after
        // it is registered.
        super.onResume();
        // Relies on onCreatePreferences having found the DEFAULT_PLAY_MODE preference.
        this.playModePreference.setSummary (this.playModePreference.getEntry ().toString());
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences (this.getActivity());
        if (sharedPrefs != null) {
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key) {
        // A key with no matching preference on this screen gives null, which fails the instanceof
        // test and is ignored; other preference types keep their summaries.
        Preference preference = findPreference (key);
        if (preference instanceof ListPreference) {
            preference.setSummary (((ListPreference) preference).getEntry());
        }
    }
}
