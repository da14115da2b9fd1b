package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;

/**
 * List screen of podcast 31270, a launcher screen. Its playlist comes from the track arrays; a
 * feed among them is loaded from the saved file, or expanded and saved, by
 * Podcast31270_PlaylistManager. A tap on an episode opens it on Podcast31270_Episode.
 */
public class Podcast31270 extends AndromoActivity implements EpisodeListAdapter.EpisodeClickListener {

    private static final String P = "net.rendavo.tiqabenafs.ibrahimelfiky.";
    private static final String PLAYLIST_FILE = "Podcast31270_playlist.json";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String BROADCAST = Podcast31270_PlaylistManager.getActionPrefix() + "broadcast.";

    private Playlist playlist;
    private RecyclerView recyclerView;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The PendingIntent that plays trackIndex once its download is done, as the other list
     * screen builds it, but naming this podcast's playlist manager and playlist file.
     */
    static PendingIntent createAutoPlayIntent(Context context, Playlist playlist, int trackIndex, String title,
                                              int requestCode) {
        Intent intent = Podcast_1593100697_3a05d2b5dc.buildPlayIntent(context, playlist, trackIndex, title);
        intent.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Podcast31270_PlaylistManager.getActionPrefix());
        Intent loadIntent = Podcast31270_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE);
        intent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodeGenerator.next(), loadIntent, 0));
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Hears the playlist manager: a loaded or expanded playlist is shown, one not loaded is
     * expanded.
     */
    private class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((BROADCAST + "PLAYLIST_LOADED").equals(action) || (BROADCAST + "PLAYLIST_EXPANDED").equals(action)) {
                playlist = Podcast31270_PlaylistManager.getCurrentPlaylist();
                showPlaylist();
            } else if ((BROADCAST + "PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast31270_activity_title);

        // The shared layout's player buttons are for the other list screen; playback is on the
        // episode screen here.
        ((View) findViewById(R.id.play).getParent()).setVisibility(View.GONE);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // A request already running answers this screen too.
        if (!Podcast31270_PlaylistManager.isLoadingOrExpanding(this)) {
            if (Playlist.isExpandable(this, R.array.Podcast31270_track_types, R.array.Podcast31270_track_files)) {
                // A saved playlist up to one day old is used as it is.
                Intent loadIntent = Podcast31270_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                loadIntent.putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                startService(loadIntent);
            } else {
                playlist = newPlaylistBuilder().addTracks(this, R.array.Podcast31270_track_files,
                        R.array.Podcast31270_track_titles, R.array.Podcast31270_track_descriptions,
                        R.array.Podcast31270_track_types).build();
                showPlaylist();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST + "PLAYLIST_LOADED");
            filter.addAction(BROADCAST + "PLAYLIST_NOT_LOADED");
            filter.addAction(BROADCAST + "PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    private Playlist.PlaylistBuilder newPlaylistBuilder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast31270/podcast_playlist_1";
        builder.activityClassName = P + "Podcast31270_Episode";
        return builder;
    }

    /**
     * Asks the playlist manager to expand the feeds of the track arrays into a new playlist and
     * save it.
     */
    private void expandPlaylist() {
        Podcast31270_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
        Intent expandIntent = new Intent(Podcast31270_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                this, Podcast31270_PlaylistManager.class);
        expandIntent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast31270_track_files);
        expandIntent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast31270_track_titles);
        expandIntent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast31270_track_descriptions);
        expandIntent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast31270_track_types);
        expandIntent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        expandIntent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
    }

    private void showPlaylist() {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeListAdapter(this, this, null, playlist, null,
                    R.layout.podcast_list_row_podcast_1593100697_3a05d2b5dc));
        } else {
            ((EpisodeListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * Opens the episode; the episode screen takes the playlist from the playlist manager.
     */
    @Override
    public void onEpisodeClick(int index) {
        if (index < 0) return;
        Intent intent = new Intent(this, Podcast31270_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast31270_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new ActivityStarter(this, intent));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31270_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
