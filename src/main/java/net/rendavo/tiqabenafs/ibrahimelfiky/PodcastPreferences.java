/*
 * Shows the podcast settings screen. It inflates a layout, places the preferences fragment in its
 * content area, and sets up the toolbar as an action bar with an up arrow that closes the screen.
 * The static getDefaultPlayMode reads the play-mode setting the fragment edits.
 */
package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Reads the DEFAULT_PLAY_MODE key that the fragment's list preference stores, using STREAM
     * when it is unset. A stored value must be a PlayMode constant name for valueOf to accept it.
     */
    public static PlayMode getDefaultPlayMode (Context context) {
        PlayMode mode = PlayMode.STREAM;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences (context);
        if (defaultSharedPreferences != null) {
            mode = PlayMode.valueOf (defaultSharedPreferences.getString ("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }
        return mode;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // replace swaps out any fragment already in the container, so a recreated activity shows a
        // single preferences fragment.
        getSupportFragmentManager ().beginTransaction ().replace (R.id.podcast_pref_content, new PodcastPreferencesFragment ()).commit ();

        this.toolbar = findViewById(R.id.toolbar);
        if (this.toolbar != null) {
            this.setSupportActionBar (this.toolbar);
        }
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowHomeEnabled (false);
            actionBar.setDisplayShowCustomEnabled (false);
            actionBar.setDisplayHomeAsUpEnabled (true);
            actionBar.setDisplayShowTitleEnabled (true);
            actionBar.setTitle (R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // The up arrow enabled below arrives as android.R.id.home and finishes the screen; the
        // item is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected (item);
    }

    @Override
    public void onResume () {
        super.onResume ();
    }

    @Override
    public void onStart () {
        super.onStart();
    }

    @Override
    public void onStop () {
        super.onStop();
        AdManager.onActivityStopped (this);
    }
}
