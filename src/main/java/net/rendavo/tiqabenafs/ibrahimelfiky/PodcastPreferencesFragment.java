package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Listens for preference changes only while resumed, so list summaries track their current values.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    /**
     * Must run after super.onCreate; otherwise it throws.
     */
    @Override
    public final void a() {
        if (this.a != null) {
            PreferenceScreen newPreferenceScreen = this.a.a (d_3, b());
            PreferenceManager mPreferenceManager = this.a;
            boolean screenChanged = false;
            if (newPreferenceScreen != mPreferenceManager.c) {
                if (mPreferenceManager.c != null) {
                    mPreferenceManager.c.l();
                }
                mPreferenceManager.c = newPreferenceScreen;
                screenChanged = true;
            }
            if (screenChanged && newPreferenceScreen != null) {
                this.b = true;
                if (this.c && !this.e.hasMessages(1)) {
                    this.e.obtainMessage(1).sendToTarget();
                }
            }
            // Uses the same DEFAULT_PLAY_MODE key that getDefaultPlayMode reads. The cast requires
            // that preference to be a ListPreference.
            this.playModePreference = (ListPreference) b().c ("DEFAULT_PLAY_MODE");
        } else {
            throw new RuntimeException ("This should be called after super.onCreate.");
        }
    }

    @Override
    public void onPause() {
        // Unregisters here, matching the registration in onResume.
        super.onPause();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences (this.getActivity());
        if (sharedPrefs != null) {
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on a() having found the DEFAULT_PLAY_MODE preference.
        this.playModePreference.a ((CharSequence) this.playModePreference.f ().toString());
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences (this.getActivity());
        if (sharedPrefs != null) {
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String s) {
        // A key not on this screen gives null, which fails instanceof and is ignored. Only list
        // preferences are updated.
        Preference preference = this.a (s);
        if (preference instanceof ListPreference) {
            preference.a (((ListPreference) preference).f());
        }
    }
}
