/*
 * Drives a single podcast episode screen: it shows one track of the loaded playlist and lets the
 * user play, pause, stream, download, cancel, delete, rewind or share it. Between onStart and
 * onStop it binds to AudioService for playback and to AudioCacheService for cached files, download
 * state and saved seek positions. It also registers three local broadcast receivers whose
 * callbacks push player state, position, download progress and cache status into the views. The
 * shown track is held in trackIndex, which comes from saved state, the TRACK_INDEX extra or the
 * service's playlist, and showTrack redraws everything for it. Most actions act on
 * getCurrentUri(), so each broadcast handler first checks its uri against it.
 */
package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Podcast Episode Activity
 */
public class Podcast_1593100697_3a05d2b5dc_Episode extends AndromoActivity {

    /**
     * -1 means the app title index has not been looked up yet; onCreate resolves it once through
     * AppTitles, and showTrack passes it to AppTitles.getTitle.
     */
    int titleIndex = -1;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be opened.
     */
    private static AndromoActivity.AccessChecker parentChecker = new AndromoActivity.AccessChecker();

    // current track info
    private Playlist playlist;
    /**
     * Index of the shown episode in playlist, or -1 when none. Only showTrack assigns it, and only
     * after the playlist returned an item for the index, so a bad index leaves the previous value.
     * onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * In-process broadcast channel. It is fetched in onCreate because onStart registers all three
     * receivers on it and onStop unregisters them.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Not assigned after this initializer, so onCreateOptionsMenu takes the branch that removes
     * the share item from the menu.
     */
    private boolean showShareItem = false;

    // UI elements
    private TextView statusText;
    /**
     * Cached button references. Either may be null when the inflated layout lacks it, so every use
     * checks, and updatePlayPauseButtons looks them up again when they are null.
     */
    private ImageButton playButton, pauseButton;
    private TextView timeTotalText;
    private TextView timeCurrentText;
    /**
     * Filled lazily by getDownloadProgress and shown only while a download of the shown episode
     * reports bytes.
     */
    private ProgressBar downloadProgress;
    /**
     * Holds the episode position in milliseconds. onStop clears it and getSeekBar or
     * updateProgressUi finds the view again; while it is null, progressUpdater stops rescheduling.
     */
    private SeekBar seekBar;
    /**
     * Menu item references stay null until onCreateOptionsMenu runs, so onPrepareOptionsMenu,
     * updateMenuItems and updateGotoTrackItem all guard against null.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Container whose click listener updatePlayPauseButtons swaps between pause and play, so
     * tapping it does the action opposite to the current state.
     */
    private View buttonsView;
    private MenuItem gotoCurrentTrackItem;

    // player service
    private AudioService audioService;
    /**
     * audioServiceBound turns true only after onServiceConnected got a service object, while
     * playerBindPending is set as soon as bindService is called. onStart checks both so it binds
     * once, and onStop unbinds when either is set, even if the connection never arrived.
     */
    private boolean audioServiceBound, playerBindPending;
    private AudioServiceReceiver audioServiceReceiver; // for receiving status updates from the player

    // cache service
    private AudioCacheService audioCacheService;
    /**
     * Same bound and pending pair as for the player, kept for the cache service connection.
     */
    private boolean cacheServiceConnected, cacheBindPending;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Static and not assigned in this class, so it keeps its default false. While it is false the
     * download options-menu entries stay hidden and the context menu skips its two download
     * entries.
     */
    private static boolean downloadEnabled;

    /**
     * Registered in onStart and dropped in onStop; null means not registered, which is how onStart
     * avoids registering twice.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * STREAM until onStart replaces it with PodcastPreferences.getDefaultPlayMode.
     * playCurrentTrack receives it for the play button and context item 15.
     */
    private PlayMode playMode = PlayMode.STREAM;

    // ui state
    private final Handler handler = new Handler();
    /**
     * Last toolbar swatch background, copied onto the controls bar and the header by
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Tint for the control icons and the time, status, track and date labels. applyColorTheme
     * overwrites it, and keeps this value when no toolbar theme resolves.
     */
    private int accentColor = 0xdfffffff;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1593100697_3a05d2b5dc_activity_title);

        // The controls live in a ViewStub that is filled with episode_controls. Setting the
        // inflated id to NO_ID keeps the id declared on the inflated root instead of giving it the
        // stub's id. If inflation yields nothing, the stub is hidden.
        ViewStub stubView = findViewById(R.id.music_controls);
        if (stubView != null) {
            stubView.setLayoutResource(R.layout.episode_controls);
            stubView.setInflatedId(View.NO_ID);
            if (stubView.inflate() == null) {
                stubView.setVisibility(View.GONE);
            }
        }

        // Play and pause get click listeners and also register for the context menu, so a long
        // press opens the menu built in onCreateContextMenu.
        playButton = findViewById(R.id.play);
        if (playButton!= null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        // The surrounding button area only gets the context menu here; updatePlayPauseButtons
        // chooses its click listener later.
        buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved once per instance, since titleIndex starts at -1 and nothing resets it.
        if (titleIndex == -1) titleIndex = AppTitles.getIndex(this, "net.rendavo.tiqabenafs.ibrahimelfiky.Podcast_1593100697_3a05d2b5dc");

        // A recreated screen restores the track saved by onSaveInstanceState. showTrack runs here
        // only if a playlist is already set; otherwise onStart loads the playlist and shows the
        // restored index, because it prefers this.trackIndex over the intent extra.
        if (savedInstanceState != null)  {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Fresh-start path: the TRACK_INDEX extra names the track, and the playlist is taken from
        // the playlist manager before showTrack reads it. The local trackIndex hides the field,
        // and showTrack writes the field itself.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1593100697_3a05d2b5dc_PlaylistManager.getLoadedPlaylist();
                showTrack(trackIndex);
            }
        }

        // Loads the banner into the content ad container; onDelayedAdLoad repeats the same call.
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        // Hardware volume keys then adjust the music stream, which is the stream playback uses,
        // even while nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyColorTheme to derive the accent colour from the toolbar theme.
        // onToolbarSwatchReady later repaints with the swatch's text colour.
        applyColorTheme(-1);
    }


    @Override
    public void onNewIntent(Intent intent)
    {
        // setIntent makes the new intent the one onStart reads for TRACK_INDEX while trackIndex is
        // still -1.
        if(intent == null) return;
        setIntent(intent);

        // The loaded playlist replaces the current one only when the manager has one, so a null
        // result keeps the playlist already shown.
        final Playlist loadedPlaylist = Podcast_1593100697_3a05d2b5dc_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
            playlist = loadedPlaylist;
        }

        final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

        // -1 means the intent named no track, and the shown track stays.
        if (trackIndex != -1) {
            showTrack(trackIndex);
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Runs the banner load again once the base class signals that delayed ads may load.
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        // References to the toggled items are saved so later state changes can show or hide them
        // without rebuilding the menu.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // save some useful menu item references
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When showShareItem is set, the share item shows as an action with its icon. Otherwise it
        // is removed and never appears in the overflow.
        if (showShareItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
        // The go-to item shows only when the service's playlist is the same as this one, that
        // playlist has a current track, and that track differs from the shown one. Example: shown
        // track 2 and current index 5 gives visible; current 2 or -1 gives hidden.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                final boolean playlistIsPlaying = playlist.isSame(audioService.getPlaylist());
                final int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(playlistIsPlaying && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            }
            else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Download items depend on cache state. isNetworkSource is true for a remote episode not
        // yet in the cache. Download then needs a status that isDownloadable accepts, and cancel
        // needs QUEUED or DOWNLOADING.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            final String currentFilename = getCurrentUri();
            final AudioItem audioItem = playlist.getItem(trackIndex);
            final boolean isNetworkSource = audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(currentFilename);
            if (downloadItem != null) {
                downloadItem.setVisible(isNetworkSource && isDownloadable(currentFilename));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isNetworkSource && isQueuedOrDownloading(currentFilename));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(isNetworkSource && audioCacheService.isDownloaded(getCurrentUri()));
            }
        }
        else {
            // Without downloads enabled, a cache service or a playlist, all three items are
            // hidden.
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) {
            case R.id.goto_current_track:
            {
                String toastText = null;
                // Jumps to the playlist's own current index, which need not match the service's
                // index. A toast explains why nothing happened when there is no playlist or no
                // current track.
                if (playlist != null) {
                    final int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    }
                    else {
                        toastText = getString(R.string.no_current_track);
                    }
                }
                else {
                    toastText = getString(R.string.error_no_playlist);
                }
                if (toastText != null) {
                    Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                }
                return true;
            }

            case R.id.share:
            {
                // The share text is the title, then a parenthesised list of whichever of artist,
                // album and date are non-empty, then the uri. Example: title T and album B with no
                // artist or date gives "T (B) uri"; adding artist A gives "T (A, B) uri". A date
                // that DateParser cannot parse is left out.
                String text = "";
                String activityTitle = getTitle().toString();
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        final String title = audioItem.title;
                        final String artist = audioItem.artist;
                        final String album = audioItem.album;
                        final String date = audioItem.date;
                        final boolean hasArtist = artist != null && artist.length() > 0;
                        final boolean hasAlbum = album != null && album.length() > 0;
                        final boolean hasDate = date != null && date.length() > 0;
                        text = title;
                        if (hasArtist || hasAlbum || hasDate) {
                            text += " (";
                            if (hasArtist) {
                                text += artist;
                                if (hasAlbum) {
                                    text += ", " + album;
                                }
                                if (hasDate) {
                                    // Dates are shown as an abbreviated calendar date in the
                                    // device's locale, not as the raw feed string.
                                    final Date pubDate = DateParser.parse(date);
                                    if (pubDate != null) {
                                        text += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                text += album;
                                if (hasDate) {
                                    final Date pubDate = DateParser.parse(date);
                                    if (pubDate != null) {
                                        text += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate) {
                                final Date pubDate = DateParser.parse(date);
                                if (pubDate != null) {
                                    text += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            text += ")";
                        }
                        text += " " + audioItem.uri;
                    }
                    // With a playlist, the episode text replaces the activity title inside the
                    // listening_to message.
                    activityTitle = text;
                }
                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));
                startActivity(intent);
                return true;
            }

            case R.id.rewind:
                // Rewind acts only when the service holds this playlist. It seeks the player to 0
                // and clears the saved position of the playlist's current item. The seek bar is
                // reset only when the shown track is the one playing, so another track's bar is
                // left alone.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem audioItem = playlist.getCurrentItem(); // get the current audio item
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.stop:
                // Stop goes through an intent with the STOP action rather than a direct call, so
                // it works whether or not the binding is live.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.download:
                // A bound cache service downloads directly. Otherwise the DOWNLOAD action starts
                // the service with the uri and autoplay off, so the command still goes out before
                // binding completes.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                }
                else {
                    Intent intent = new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                // Cancelling needs the bound service; with no connection the item does nothing.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case R.id.delete:
                // Delete follows the same direct-or-intent pattern as download, using the DELETE
                // action.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                }
                else {
                    Intent intent = new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;


            case R.id.preferences:
                // Play mode changes made there take effect on the next onStart, which reads the
                // default play mode again.
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Items use ids 11 to 19, matched in onContextItemSelected, and addMenuItemIfMissing skips
        // an id already present, so no entry appears twice. Without both a cache service and a
        // playlist, only the header is set.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // First branch: a remote episode not yet downloaded gets download, cancel, stream,
            // pause and stop entries, as far as cache and player state allow.
            if (audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(getCurrentUri())) {
                if (downloadEnabled) {
                    if (isDownloadable(getCurrentUri())) {
                        addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                    }
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                final CacheItem.CacheStatus cacheStatus = getCacheStatus(getCurrentUri());
                // Stream is offered only when the cache status is none of STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED, for example NONE, QUEUED or CANCELLED.
                if (cacheStatus != CacheItem.CacheStatus.STREAMING && cacheStatus != CacheItem.CacheStatus.DOWNLOADING && cacheStatus != CacheItem.CacheStatus.DOWNLOADED && cacheStatus != CacheItem.CacheStatus.PLAYING && cacheStatus != CacheItem.CacheStatus.PAUSED) {
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                }
                // isPlayingCurrentTrack is false whenever audioService is null, and && stops
                // there, so isPlaying is called only on a live service.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) { // stop when playing or paused (seek position)
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else if (audioService == null) {
                // With no player, isPlayingCurrentTrack returns false, so the negation is true,
                // the || stops there, and only Play is added.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else {
                // Local, asset or downloaded episodes with a bound player: Play when the shown
                // track is not playing, Pause and Stop when it is the live track.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) { // stop when playing or paused (seek position)
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // A positive seek bar position means a saved or current position exists, so Rewind is
            // offered.
            if (seekBar != null && seekBar.getProgress() > 0) { // if a position has been saved
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is offered for any episode whose uri the cache reports as downloaded.
            if (audioCacheService.isDownloaded(getCurrentUri())) {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            // Download and play: a play PendingIntent for this track goes to the cache service,
            // which starts playback after the download. A fresh request code from
            // RequestCodeGenerator keeps the PendingIntent from matching and replacing an earlier
            // one.
            case 11: // download and play
            {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        final int requestCode = RequestCodeGenerator.next();
                        final PendingIntent playIntent = Podcast_1593100697_3a05d2b5dc.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            // The bound path passes autoplay true with the play intent; the
                            // unbound path carries the same values as extras on a DOWNLOAD intent.
                            audioCacheService.downloadFile(getCurrentUri(), false, true, playIntent);
                        }
                        else {
                            final Intent startServiceIntent = new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            startServiceIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FROM_URI", getCurrentUri());
                            startServiceIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.AUTOPLAY", true); // play file after download completes
                            startServiceIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.AUTOPLAY_INTENT", playIntent); // specify how to play the file
                            startService(startServiceIntent);
                        }
                        // break leaves the switch for the analytics call below; when no item is
                        // found, the case returns true directly.
                        break;
                    }
                }
            }
            return true;

            case 12: // download
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                }
                else {
                    Intent intent = new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.AUTOPLAY", false); // don't play file after download
                    startService(intent);
                }
                return true;

            case 13: // cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case 14: // stream
                // Stream forces STREAM whatever the preferred play mode is, while Play uses the
                // preference.
                playCurrentTrack(PlayMode.STREAM);
                break;

            case 15: // play
                playCurrentTrack(playMode);
                break;

            case 16: // pause
                // Pause applies only when the service is on the shown track of this playlist.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;

            case 17: // stop
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18: // rewind
                // Same rewind steps as the options menu item.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem audioItem = playlist.getCurrentItem(); // get the current audio item
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case 19: // delete
                // Same delete pattern as the options menu item.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                }
                else {
                    Intent intent = new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached only by the cases that break: 11 when an item exists, 14 and 15.
        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Pairs with onCreate, which reads "Track" back; -1 is stored when no track is shown.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // -1 means the swatch has no background. The bars then keep their colour, but the text
        // colour is still applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            // The inflated controls root and the episode header are found as LinearLayouts and
            // take the toolbar background, so they match the toolbar.
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }

            linearLayout = findViewById(R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        // When textColor is -1, applyColorTheme falls back to the toolbar theme's text colour.
        applyColorTheme(textColor);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The playlist comes from the manager when none is held, for example on first start or
        // after onCreate restored only the index.
        if (playlist == null) {
            playlist = Podcast_1593100697_3a05d2b5dc_PlaylistManager.getLoadedPlaylist();
        }

        // An index already held wins over the intent's TRACK_INDEX, so rotating or returning to
        // the screen keeps the episode the user had.
        int trackIndex = -1; // the track to show
        if (playlist != null) {
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                }
            }
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Read again on each start so a change made in the preferences screen takes effect.
        playMode = PodcastPreferences.getDefaultPlayMode(this); // get the current play mode

        // The player binding sends the START action with player type 2. playerBindPending blocks a
        // second bind until onStop clears it.
        if (!audioServiceBound && !playerBindPending) {
            playerBindPending = true; // avoid binding more than once
            Intent intent = new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT raises its priority while bound.
        if (!cacheServiceConnected && !cacheBindPending) {
            cacheBindPending = true;
            Intent intent = new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceConnected && audioCacheService != null) {
            // When already connected, the two cache files are selected and loaded again, as
            // onServiceConnected does for a new connection.
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadCache("Podcast_1593100697_3a05d2b5dc_cache.dat");
        }

        // Each receiver is created and registered only if its field is null. onStop unregisters
        // and nulls all three, so start/stop cycles keep registrations balanced.
        if (audioServiceReceiver == null) {
            // Player broadcasts for state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
            final IntentFilter filter = new IntentFilter("net.rendavo.tiqabenafs.ibrahimelfiky.broadcast.STATE_CHANGED");
            filter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.broadcast.POSITION_CHANGED");
            filter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.broadcast.TRACK_CHANGED");
            filter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            // Download progress, completion, cancel and error from the file downloader.
            final IntentFilter filter = new IntentFilter("net.rendavo.tiqabenafs.ibrahimelfiky.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            // Cache service broadcasts about downloads, cache loading, deletes, errors and per-uri
            // status changes.
            final IntentFilter filter = new IntentFilter("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.DELETED");
            filter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.ERROR");
            filter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.LOADED");
            filter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Usually returns early here because the service binding completes later;
        // onServiceConnected calls it again.
        updateProgressUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saved before unbinding, while audioCacheService still refers to the service.
        AudioCacheService.saveCache(this, audioCacheService);

        // Unbinds when bound or merely pending, so a bind that never completed is still released.
        // The flags and reference are reset so onStart binds again.
        if (audioServiceBound || playerBindPending) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            playerBindPending = false;
            audioService = null;
        }

        if (cacheServiceConnected || cacheBindPending) {
            unbindService(cacheServiceConnection);
            cacheServiceConnected = false;
            cacheBindPending = false;
            audioCacheService = null;
        }

        // Unregistering and nulling each receiver lets onStart register fresh ones next time.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cleared so the lazy getters and updateProgressUi look the views up again, and so
        // progressUpdater stops rescheduling.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isAccessible(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1593100697_3a05d2b5dc_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private void applyColorTheme(int color)
    {
        // -1 means no explicit colour: the accent comes from the text colour of the theme named by
        // the toolbar_theme attribute. A zero resource id leaves accentColor unchanged.
        if (color == -1) {
            // derive the colour from the toolbar theme, if one is set
            final int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            accentColor = color;
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            // SRC_IN paints the icon in accentColor while keeping its alpha shape.
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // The labels take the same colour, so text and icons match on the toolbar-coloured bars.
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }

        TextView statusText = findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(accentColor);
        }

        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }

        TextView trackText = findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(accentColor);
        }

        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(accentColor);
        }
    }

    private TextView getStatusText()
    {
        // Lazy lookup cached in the field; onStop nulls statusText so the next call searches
        // again.
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        return statusText;
    }

    private TextView getTimeTotalText()
    {
        if (timeTotalText == null) {
            timeTotalText = findViewById(R.id.time_total);
        }
        return timeTotalText;
    }

    private ProgressBar getDownloadProgress()
    {
        // Same lazy lookup as the other cached views; a null result is looked up again on every
        // call.
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        return downloadProgress;
    }

    private SeekBar getSeekBar()
    {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private TextView getTimeCurrentText()
    {
        if (timeCurrentText == null) {
            timeCurrentText = findViewById(R.id.time_current);
        }
        return timeCurrentText;
    }

    /**
     * Phase of the current-time blink; the blink timer flips it on each tick.
     */
    private boolean blinkVisible;

    private void startBlink()
    {
        // Blinking needs timeCurrentText already fetched through getTimeCurrentText, since the
        // field is used directly. The label is forced visible as the timer starts.
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlink()
    {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    private void resetProgress()
    {
        // The bar and the current-time label both return to the start position.
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Tick action for the blink: it shows or hides the current-time label according to
     * blinkVisible and then flips it, so two ticks make one blink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            // Polls once a second while the player runs, moving the bar only when the service's
            // track is the shown one. It reschedules itself whenever the service is playing, and
            // stops when playback stops, the player unbinds or seekBar is nulled.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) { // audio is playing or paused (seeking)
                final boolean isCurrentPlaylist = playlist != null && playlist.isSame(audioService.getPlaylist());
                final boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
                if (isCurrentTrack) {
                    int position = audioService.getPosition();
                    // A position of zero or less is shown as 0:00.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatTime(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // set screen widgets to reflect current state of playlist & audio service
    private void updateProgressUi()
    {
        // Fetched fresh rather than through getSeekBar, so a replaced view is picked up. The
        // method needs both the bar and the player and returns otherwise, without touching the
        // buttons.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar == null || audioService == null) {
            return;
        }

        final boolean isCurrentPlaylist = playlist != null && playlist.isSame(audioService.getPlaylist());
        final boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;

        // Live track: the bar's max is the player's duration and the position comes from the
        // service; the once-a-second updater starts only while playing.
        if (audioService.isTrackLoaded() && isCurrentTrack) { // audio loaded and it's the current track
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTime(FormatUtils.formatTime(position));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            final int totalDurationMs = audioService.getDuration();
            // Example: a duration of 0 or less shows "0:00" as the total instead of a formatted
            // value.
            final String durationString = totalDurationMs > 0 ? FormatUtils.formatTime(totalDurationMs) : "0:00";
            setTotalTime(durationString);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            // Shown track not live in the player: the position saved for its uri in the cache is
            // shown, or 0 when there is none or no cache service.
            AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioCacheService != null && audioItem != null) {
                int progress = audioCacheService.getProgress(audioItem.uri);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(FormatUtils.formatTime(progress));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else {
                seekBar.setProgress(0);
            }
        }

        // Installed on every call. A user drag seeks the player only when the shown track is live,
        // but it always updates the label and the cache's saved position, so a later play starts
        // from the dragged point through getSeekPosition.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser && audioService != null) {
                    final boolean isCurrentPlaylist = playlist != null && playlist.isSame(audioService.getPlaylist());
                    final boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
                    if (isCurrentTrack) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(FormatUtils.formatTime(progress));
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentUri(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // Pause shows only when the player is playing and on the shown track.
        updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
    }

    /**
     * Single listener instances are reused so updatePlayPauseButtons can swap them on buttonsView.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * A play click plays the shown track in the preferred play mode.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            playCurrentTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Forwards to pausePlayback, which ignores the click unless the shown track is the
            // live one.
            pausePlayback();
        }
    }

    // set play & pause buttons to reflect current state of audio service
    private void updatePlayPauseButtons(boolean playing)
    {
        // Views are looked up again when null. playing true shows pause, hides play and makes a
        // tap on buttonsView pause; false does the reverse.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

                                                                     
    private void playCurrentTrack(PlayMode playMode)
    {
        // Needs a playlist and a valid index; otherwise nothing happens.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

        if (audioService != null) { // not expecting null, but just in case...
            // The playlist is handed to the service and marked with player type 2 before the PLAY
            // intent, so TRACK_INDEX refers to this playlist.
            audioService.setPlaylist(playlist); // update the audio service with the new playlist
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        final AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
            // Local and asset items play at once from the seek bar's position, which is also saved
            // as the item's progress.
            if (audioItem.isLocal() || audioItem.isAsset()) { // if playing a local file or a downloaded file
                Intent intent = new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                intent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.TRACK_INDEX", trackIndex); // play requested track
                intent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.PLAYER_TYPE", 2);
                final int seekTo = getSeekPosition(); // start playing from last saved position
                intent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.SEEK_TO", seekTo);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(audioItem.uri, seekTo);
                }
                setStatusText(CacheItem.CacheStatus.PLAYING);
                startAudioService(intent);
            }
            else if (audioItem.isLocalMedia()) { // no need to cache local media
            }
            else if (audioItem.isRemote()) { // network media
                // Remote items need the cache service to know whether a local copy exists; without
                // it a toast reports that the cache cannot be reached.
                if (audioCacheService != null) {
                    if (audioCacheService.isDownloaded(audioItem.uri)) { // if file is downloaded in local storage
                        Intent intent = new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                        intent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.TRACK_INDEX", trackIndex); // play requested track
                        intent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.PLAYER_TYPE", 2);
                        final int seekTo = getSeekPosition(); // start playing from last saved position
                        intent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(audioItem.uri, seekTo);
                        // Status reads STREAMING only if the service is already on this uri and
                        // streaming; otherwise PLAYING.
                        setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                        startAudioService(intent);
                    }
                    else {
                        final String uri = audioItem.uri;
                        // STREAM mode plays from the network at once and saves the start position.
                        // The status reads PLAYING only if the service is already on this uri
                        // playing a cached file.
                        if (playMode == PlayMode.STREAM) {
                            Intent intent = new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                            intent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.TRACK_INDEX", trackIndex); // play requested track
                            intent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.PLAYER_TYPE", 2);
                            final int seekTo = getSeekPosition(); // start playing from last saved position
                            intent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(audioItem.uri, seekTo);
                            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                            startAudioService(intent);
                        }
                        else { // not streaming: download the file first
                            if (isDownloadable(audioItem.uri)) { // NOT queued, downloading, downloaded or playing
                                if (uri != null && uri.length() > 0) {
                                    // Storage is checked before the download, which writes to
                                    // storage; if it is not ready, a toast explains.
                                    if (ConnectivityChecker.isStorageReady()) {
                                        // The current bar position is saved first so it is kept as
                                        // the episode's progress.
                                        audioCacheService.setProgress(audioItem.uri, getSeekPosition());
                                        // The play intent makes the cache service play the episode once it
                                        // is downloaded. downloadFile returns false when it cannot start,
                                        // and the user sees a toast instead of silent failure.
                                        if (!audioCacheService.downloadFile(uri, false, true, Podcast_1593100697_3a05d2b5dc.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, RequestCodeGenerator.next()))) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private int getSeekPosition()
    {
        // Position in milliseconds as held by the bar, or 0 when the bar is missing. Example:
        // showTrack gives a 90 second episode a max of 90000, so a bar at 45000 resumes halfway.
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void pausePlayback()
    {
        // Pause needs both a player and a playlist.
        if (audioService == null || playlist == null) return;

        final boolean isPlaylistPlaying = playlist.isSame(audioService.getPlaylist());
        final boolean isCurrentTrack = isPlaylistPlaying && audioService.currentTrackIndex == trackIndex;

        if (isPlaylistPlaying && isCurrentTrack) { // if audio service is playing the current track
            // The cache entry is marked PAUSED before the PAUSE intent goes out, so status readers
            // see it without waiting for the player's broadcast.
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
            }
            Intent intent = new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private void startAudioService(Intent intent)
    {
        // Started first so the service keeps running beyond the binding. It binds only if not yet
        // bound, setting the pending flag so onStart does not bind again; when already bound, the
        // UI is refreshed at once.
        startService(intent);
        if (!audioServiceBound) {
            playerBindPending = true; // avoid binding more than once
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        else {
            updateProgressUi();
        }
    }

    private boolean isPlayingCurrentTrack()
    {
        // True only when the service holds this playlist and its track index equals the shown one.
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    private boolean isCurrentTrack()
    {
        // Uses the playlist's own current index rather than asking the service.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isPlaylistPlaying()
    {
        // True when the service holds this playlist, whatever track it is on.
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    private boolean isQueuedOrDownloading(final String uri)
    {
        // An unbound cache gives false, so no cancel entries are offered.
        if (audioCacheService == null) return false;
        final CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(uri);
        return cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isDownloading(final String uri)
    {
        // Used by updateMenuItems for the cancel item; QUEUED does not count here.
        if (audioCacheService == null) return false;
        final CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(uri);
        return cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isDownloadable(final String uri)
    {
        // Downloadable means any status except QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, so
        // NONE, STREAMING, PAUSED, CANCELLED and ERROR all allow a download. The result is false
        // without a cache service.
        if (audioCacheService == null) return false;
        final CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(uri);
        return cacheStatus != CacheItem.CacheStatus.QUEUED &&
                cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                cacheStatus != CacheItem.CacheStatus.PLAYING;
    }

    private CacheItem.CacheStatus getCacheStatus(final String uri)
    {
        // Without a cache service the status reads NONE.
        if (audioCacheService != null) {
            return audioCacheService.getStatus(uri);
        }
        return CacheItem.CacheStatus.NONE;
    }

    private boolean isCurrentFile(String filename)
    {
        // Empty names never match, so the "" that getCurrentUri returns when nothing is shown
        // cannot match an empty broadcast extra.
        return filename != null && filename.length() > 0 && filename.equals(getCurrentUri());
    }

    private static void addMenuItemIfMissing(ContextMenu menu, int menuId, int textId)
    {
        // Group and order are 0; the id check keeps repeated calls from adding duplicates.
        if (menu.findItem(menuId) == null) {
            menu.add(0, menuId, 0, textId);
        }
    }

    private void updateMenuItems()
    {
        // update records whether any visibility changed, so supportInvalidateOptionsMenu runs only
        // on real changes.
        boolean update = false;

        if (audioCacheService != null && playlist != null) {
            final String currentFilename = getCurrentUri();
            final AudioItem audioItem = playlist.getItem(trackIndex);
            final boolean isNetworkSource = audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(currentFilename);
            if (downloadItem != null) {
                final boolean wasVisible = downloadItem.isVisible();
                final boolean isVisible = isNetworkSource && isDownloadable(currentFilename);
                if (wasVisible != isVisible) {
                    downloadItem.setVisible(isVisible);
                    update = true;
                }
            }
            if (cancelDownloadItem != null) {
                final boolean wasVisible = cancelDownloadItem.isVisible();
                // Here cancel follows DOWNLOADING only, while onPrepareOptionsMenu, which runs
                // after the invalidate, also counts QUEUED.
                final boolean isVisible = isNetworkSource && isDownloading(currentFilename);
                if (wasVisible != isVisible) {
                    cancelDownloadItem.setVisible(isVisible);
                    update = true;
                }
            }
            if (deleteItem != null) {
                final boolean wasVisible = deleteItem.isVisible();
                final boolean isVisible = isNetworkSource && audioCacheService != null && audioCacheService.isDownloaded(getCurrentUri());
                if (wasVisible != isVisible) {
                    deleteItem.setVisible(isVisible);
                    update = true;
                }
            }
        }
        else {
            // Without a cache service or a playlist, every visible item is hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                update = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                update = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                update = true;
            }
        }

        if (update) {
            supportInvalidateOptionsMenu();
        }
    }

    private void updateGotoTrackItem()
    {
        if (gotoCurrentTrackItem != null) {
            final boolean wasVisible = gotoCurrentTrackItem.isVisible();
            // Visible when a player is bound, a track is shown, the service holds this playlist,
            // and the playlist's current index is not the shown track. The menu is invalidated
            // only when visibility changes.
            final boolean isVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
            if (wasVisible != isVisible) {
                gotoCurrentTrackItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void showTrack(int trackIndex)
    {
        // A missing playlist, or an index with no item, returns before trackIndex changes, so the
        // previous track stays.
        if (playlist == null) return;
        final AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) return;

        this.trackIndex = trackIndex;

        final String title = audioItem.title;
        final String description = audioItem.description;
        // artist is a fixed empty string, so the artist heading, line and text are hidden below.
        final String artist = "";
        final String publicationDate = audioItem.date;

        String dateString = "";
        // A date DateParser can read is shown as an abbreviated span relative to now, at minute
        // resolution; one it cannot read is shown as given.
        if (publicationDate != null && publicationDate.length() > 0) {
            Date pubDate = DateParser.parse(publicationDate);
            Date now = new Date();
            if (pubDate != null) {
                dateString = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else {
                dateString = publicationDate; // if parsing of the date failed, show the date as is
            }
        }

        TextView textView = findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(title);
        }

        textView = findViewById(R.id.track_text);
        // The track label is one-based: index 0 of a 10-item playlist passes 1 and 10 to the
        // x_of_y string.
        if (this.trackIndex != -1 && playlist != null) {
            final String trackNumber = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (textView != null) {
                textView.setText(trackNumber);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        textView = findViewById(R.id.date_text);
        if (dateString != null && dateString.length() > 0) {
            if (textView != null) {
                textView.setText(dateString);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        textView = findViewById(R.id.description_text);
        if (textView != null) {
            // A null description shows the no_description text; an empty one shows empty.
            textView.setText(description == null ? getString(R.string.no_description) : description);
        }

        TextView artistHeading = findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = findViewById(R.id.artist_text);
        if (artist != null && artist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        // Status, download bar, saved position and duration are refreshed for the new uri; the
        // download bar stays only while that uri is DOWNLOADING.
        updateStatusFor(audioItem.uri);

        if (getCacheStatus(audioItem.uri) != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        restoreCachedProgress(audioItem.uri);

        // AudioItem duration is in seconds and the bar max in milliseconds, so 1800 becomes
        // 1800000. Zero or less leaves the previous total and max.
        final int totalDuration = audioItem.duration;
        if (totalDuration > 0) {
            setTotalTime(FormatUtils.formatSeconds(totalDuration));
            if (getSeekBar() != null) {
                seekBar.setMax(totalDuration * 1000);
            }
        }

        // Menus and play controls are brought in line last, after trackIndex and the views are
        // set.
        updateGotoTrackItem();
        updateMenuItems();
        syncWithService();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(AppTitles.getTitle(this, titleIndex)).append(")");
    }

    private void setStatusText(CacheItem.CacheStatus cacheStatus)
    {
        final TextView textView = getStatusText();
        if (textView != null) {
            // STOPPED and READY clear the label; every other status shows its display text.
            if (cacheStatus == CacheItem.CacheStatus.STOPPED || cacheStatus == CacheItem.CacheStatus.READY) {
                textView.setText("");
            }
            else {
                textView.setText(cacheStatus.getDisplayText(this));
            }
        }
    }

    private void setStatusMessage(String statusMessage)
    {
        // Free text for messages without a CacheStatus, such as buffering, byte counts or errors;
        // the next setStatusText overwrites it.
        final TextView textView = getStatusText();
        if (textView != null) {
            textView.setText(statusMessage);
        }
    }

    private void setTotalTime(String time)
    {
        final TextView timeTotalText = getTimeTotalText();
        if (timeTotalText != null) {
            timeTotalText.setText(time);
        }
    }

    private void setCurrentTime(String time)
    {
        final TextView textView = getTimeCurrentText();
        if (textView != null) {
            textView.setText(time);
        }
    }

    private void hideDownloadProgress()
    {
        final ProgressBar progressBar = getDownloadProgress();
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void syncWithService()
    {
        if (audioService == null) return;

        // The play and pause buttons follow isPlaying for whatever the service plays, because this
        // runs before the current-track check.
        updatePlayPauseButtons(audioService.isPlaying());
        // The service's state is shown only while it is on this track, so another track's state
        // does not clear this one's saved progress and status.
        if (!isPlayingCurrentTrack()) return;

        final AudioService.PlayerState playerState = audioService.getState();

        // Playing refreshes progress, blinks, and prefers a known cache status over PLAYING.
        // Paused stops blinking. Preparing shows buffering for a remote item not in the cache.
        // Stopped resets the bar.
        if (playerState == AudioService.PlayerState.Playing) {
            updateProgressUi();
            startBlink();
            setStatusText(resolveStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
        }
        else if (playerState == AudioService.PlayerState.Paused) {
            stopBlink();
            setStatusText(CacheItem.CacheStatus.PAUSED);
        }
        else if (playerState == AudioService.PlayerState.Preparing) {
            startBlink();
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
        else if (playerState == AudioService.PlayerState.Stopped) {
            resetProgress();
            startBlink();
            setStatusText(resolveStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
        }
    }

    private CacheItem.CacheStatus resolveStatus(String currentUri, CacheItem.CacheStatus fallback)
    {
        // The cache status wins unless it is NONE. Example: a downloaded episode that is playing
        // shows DOWNLOADED, while an uncached one shows the fallback PLAYING.
        final CacheItem.CacheStatus cacheStatus = audioCacheService != null ? audioCacheService.getStatus(currentUri) : CacheItem.CacheStatus.NONE;
        return cacheStatus != CacheItem.CacheStatus.NONE ? cacheStatus : fallback;
    }

    private void updateStatusFor(String uri)
    {
        // Without a cache service the label is left unchanged.
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getStatus(uri));
        }
    }

    private String getCurrentUri()
    {
        // Returns an empty string when there is no playlist or item; isCurrentFile and the
        // broadcast checks treat that as matching nothing.
        if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    private void restoreCachedProgress(String uri)
    {
        // Only positive saved values move the bar, so a zero or missing entry leaves it as it was.
        if (audioCacheService != null) {
            int cachedProgress = audioCacheService.getProgress(uri);
            if (cachedProgress > 0 && getSeekBar() != null) {
                seekBar.setProgress(cachedProgress);
                setCurrentTime(FormatUtils.formatTime(cachedProgress));
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("net.rendavo.tiqabenafs.ibrahimelfiky.broadcast.STATE_CHANGED".equals(action)) {
                final String stateExtra = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.STATE");
                final int playerType = intent.getIntExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.PLAYER_TYPE", 0);
                final AudioItem audioItem = intent.getParcelableExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.CURRENT_ITEM");
                // A state change counts for this screen only when it comes from player type 2, the
                // playlist's current index is the track shown here, and the broadcast item matches
                // that playlist item. Any other case means the player is busy with something else,
                // so the controls fall back to a non-playing look at this track's saved position.
                if (!(playerType == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex && audioItem.isSame(playlist.getCurrentItem()))) {
                    // The bar is zeroed first, then the saved position for the shown uri is
                    // restored if positive.
                    resetProgress();
                    restoreCachedProgress(getCurrentUri());
                    updatePlayPauseButtons(false);
                    startBlink();
                } else {
                    // stateExtra must name a PlayerState constant; valueOf throws for null or
                    // unknown names.
                    updatePlayPauseButtons(AudioService.PlayerState.valueOf(stateExtra) == AudioService.PlayerState.Playing);

                    if (AudioService.PlayerState.valueOf(stateExtra) == AudioService.PlayerState.Playing) {
                        updateProgressUi();
                        startBlink();
                        setStatusText(resolveStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
                    } else if (AudioService.PlayerState.valueOf(stateExtra) == AudioService.PlayerState.Paused) {
                        stopBlink();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (AudioService.PlayerState.valueOf(stateExtra) == AudioService.PlayerState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    } else if (AudioService.PlayerState.valueOf(stateExtra) == AudioService.PlayerState.Stopped) {
                        resetProgress();
                        startBlink();
                        setStatusText(resolveStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
                    }

                    // Only Playing recomputes the go-to item visibility.
                    if (AudioService.PlayerState.valueOf(stateExtra) == AudioService.PlayerState.Playing) {
                        updateGotoTrackItem();
                    }
                }
            }
            else if ("net.rendavo.tiqabenafs.ibrahimelfiky.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only to the shown uri: the bar and label move, and the
                // cache records the position.
                final String filename = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FILE");
                if (isCurrentFile(filename)) {
                    final int seekPosition = intent.getIntExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(FormatUtils.formatTime(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filename, seekPosition);
                    }
                }
            }
            else if ("net.rendavo.tiqabenafs.ibrahimelfiky.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("net.rendavo.tiqabenafs.ibrahimelfiky.broadcast.TRACK_CHANGED".equals(action)) {
                // A change to a different index moves the screen to that track. The local variable
                // hides the field, so the comparison uses the outer field explicitly.
                final int trackIndex = intent.getIntExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast_1593100697_3a05d2b5dc_Episode.this.trackIndex) {
                    showTrack(trackIndex);
                }
            }
            else if ("net.rendavo.tiqabenafs.ibrahimelfiky.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    // Errors are shown only while a player is bound.
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The binder carries a reference to the service; a null result leaves the connection
            // unmarked.
            final ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.reference.get();
            if (audioService == null) return;
            audioServiceBound = true;
            // Progress is drawn first, then the two playlists are reconciled.
            updateProgressUi();
            if (playlist != null) {
                final Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // Same playlist: adopt the service's object so the current index is up to
                    // date. Different playlist: replace it only when the service is not preparing,
                    // playing or paused, so other playback is not interrupted. Empty or null
                    // service playlist: replace it.
                    if (playlist.isSame(currentPlaylist)) {
                        playlist = currentPlaylist; // make sure the local version is up-to-date
                    }
                    else {
                        if (currentPlaylist.state != AudioService.PlayerState.Preparing && currentPlaylist.state != AudioService.PlayerState.Playing && currentPlaylist.state != AudioService.PlayerState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Invalidated so onPrepareOptionsMenu recomputes the go-to item now that the
                // service is known.
                supportInvalidateOptionsMenu();

                // Paused on the shown track: blinking stops so the position reads steadily.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.PlayerState.Paused) {
                    final AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null && audioItem.isSame(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            }
            else {
                // With no playlist yet, the service's is adopted when it is non-empty, was set
                // with player type 2 and names this activity class; its current track is then
                // shown.
                final Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.playerType == 2) {
                    final String className = Podcast_1593100697_3a05d2b5dc_Episode.this.getClass().getName();
                    if (className.equals(currentPlaylist.activityClassName) || className.contains(currentPlaylist.activityName)) {
                        playlist = currentPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Connection lost: the service is forgotten, so later checks treat the player as
            // absent until it reconnects.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            final ServiceBinder serviceBinder = (ServiceBinder) service;
            // cacheServiceConnected is set even if the reference is null.
            audioCacheService = (AudioCacheService) serviceBinder.reference.get();
            cacheServiceConnected = true;
            if (audioCacheService != null) {
                // Selects and loads the two cache files, then shows the shown uri's status. Its
                // saved position is restored only when the player is not on this track, so a live
                // position is not overwritten.
                audioCacheService.setCurrentFilename("audio_cache.dat");
                audioCacheService.loadCache("Podcast_1593100697_3a05d2b5dc_cache.dat");
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateStatusFor(audioItem.uri);
                        if (audioService == null || !playlist.isSame(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex) { // if not the current track
                            restoreCachedProgress(audioItem.uri);
                        }
                    }
                    // Menus refresh once cache state is known.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("net.rendavo.tiqabenafs.ibrahimelfiky.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FROM_URI");
                // Only broadcasts for the shown uri count. With a known total, a byte-count
                // message and the bar are shown, and the bar hides once progress reaches the
                // total; with a total of 0, only the bytes so far are reported.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    final long progress = intent.getLongExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.TOTAL_BYTES", 0);
                    if (total > 0) {
                        setStatusMessage(FormatUtils.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        ProgressBar progressBar = getDownloadProgress();
                        // Both longs go through the same conversion, so max and progress stay on
                        // one scale for the int-based ProgressBar.
                        int progressAsInt = FormatUtils.toProgressValue(progress);
                        int totalAsInt = FormatUtils.toProgressValue(total);
                        if (progressBar != null) {
                            progressBar.setMax(totalAsInt);
                            progressBar.setProgress(progressAsInt);
                            progressBar.setVisibility(progressAsInt < totalAsInt ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        setStatusMessage(FormatUtils.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            }
            else if ("net.rendavo.tiqabenafs.ibrahimelfiky.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // A cancelled download sets the status, hides the bar and updates the menus.
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("net.rendavo.tiqabenafs.ibrahimelfiky.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    final String errorMessage = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.ERROR_MESSAGE");
                    // A non-empty error message is shown in the error_message format; otherwise
                    // the generic ERROR status is shown.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FILENAME");
                // LOADED counts only for the two cache files this screen loads.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1593100697_3a05d2b5dc_cache.dat"))) {
                    updateMenuItems();
                }
            }
            else if ("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FROM_URI");
                // When a download starts, only the menus change for the shown uri.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            }
            else if ("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    // Downloaded or already cached: progress is hidden, menus and status are
                    // updated, and DOWNLOADED is stored in the cache.
                    setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                    final CacheItem.CacheStatus status = CacheItem.CacheStatus.DOWNLOADED;
                    if (audioCacheService != null && playlist != null) {
                        // -1 marks "no player bound to this track". In that case only the status is
                        // stored, and the saved position is kept.
                        int progress = -1;
                        // isPlayingCurrentTrack guarantees audioService is non-null before
                        // getPosition is called.
                        if (isPlayingCurrentTrack()) {
                            progress = audioService.getPosition();
                        }
                        if (progress != -1) {
                            audioCacheService.setProgressWithStatus(fromUri, progress, status);
                        }
                        else {
                            audioCacheService.setStatus(fromUri, status);
                        }
                    }
                }
            }
            else if ("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // The deleted message shows for 4500 ms; then the runnable restores the status
                    // from the player or the cache and refreshes the menus, and a toast also
                    // confirms.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run()
                            {
                                // Player state wins: playing or paused shows that status;
                                // otherwise the cache's status for the shown uri is shown.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    }
                                    else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                }
                                else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus(getCurrentUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast_1593100697_3a05d2b5dc_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    final String errorMessage = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if ("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.STATUS_CHANGE".equals(action))  {
                // Status changes carry the uri in the FILE extra, not FROM_URI, and the STATUS
                // extra must name a CacheStatus constant for valueOf.
                String fromUri = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    final String statusExtra = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.STATUS");
                    if (statusExtra != null) {
                        setStatusText(CacheItem.CacheStatus.valueOf(statusExtra));
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
