package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of one playlist with MediaPlayer: a downloaded episode from its cached file,
 * any other episode or stream from its url, an asset from the playlist's audio folder. Screens
 * bind to it to read its state and start it with the actions below; it tells them what it does
 * through local broadcasts. The playlist's state and current index follow the player.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlayerState { Playing, Preparing, Paused, Stopped }

    private static final String P = "net.rendavo.tiqabenafs.ibrahimelfiky.";
    static final String ACTION_PLAY = P + "audio.action.PLAY";
    static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    static final String ACTION_STOP = P + "audio.action.STOP";
    static final String ACTION_NEXT = P + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    private static final String EXTRA_SEEK_TO = P + "extra.SEEK_TO";
    private static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = P + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = P + "extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = P + "extra.CURRENT_ITEM";
    private static final String EXTRA_FILE = P + "extra.FILE";
    private static final String EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = P + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = P + "broadcast.ERROR";

    /**
     * The cache file every screen makes current; downloaded episodes are looked up in it.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /**
     * The instance the playlist managers' static calls reach; set between onCreate and onDestroy.
     */
    private static AudioService running;

    /**
     * Which kind of screen drives the player; the podcast screens set 2.
     */
    public int playerType;
    /**
     * Index of the item loaded in the player, -1 when none.
     */
    public int currentTrackIndex = -1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * The player holds a prepared track, so its position and duration can be read.
     */
    private boolean prepared;
    private boolean playingCachedFile;
    /**
     * Set by a screen that hands over its playlist: the end of a track then moves on by the
     * playlist's repeat mode. Without it playback stops at the end of the track.
     */
    private boolean active;
    /**
     * Where the track being prepared starts, in ms.
     */
    private int startPosition;
    /**
     * A play waiting for its playlist to be loaded: the list's id, the track and where it starts.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private int pendingSeekTo;

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            broadcastPosition(player.getCurrentPosition());
            handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
        }
    };

    /**
     * Called by a playlist manager, on its worker thread, with a list it has just read. A play
     * waiting for that list starts.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (running != null && loaded != null) running.playlistLoaded(loaded);
            }
        });
    }

    /**
     * Called by a playlist manager, on its worker thread, with a list it has just expanded. A
     * service holding that list takes the expanded one, on the item it plays.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (running != null && expanded != null && expanded.isSame(running.playlist)) running.setPlaylist(expanded);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
        if (running == this) running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceTrigger.MANUAL)) {
                load(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                if (playlist.isValidIndex(playlist.getCurrentIndex())) load(playlist.getCurrentIndex(), 0);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A play request naming a playlist the service does not hold has that list's manager load it
     * first; the track plays when onPlaylistLoaded brings it.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            pendingPlaylistId = null;
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    pendingSeekTo = seekTo;
                    return;
                } catch (PendingIntent.CanceledException e) {
                    // reported below
                }
            }
            fail(getString(R.string.error_message, intent.getStringExtra(EXTRA_TITLE)));
            return;
        }
        play(index, seekTo);
    }

    private void playlistLoaded(Playlist loaded) {
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) return;
        pendingPlaylistId = null;
        setPlaylist(loaded);
        play(pendingTrackIndex, pendingSeekTo);
    }

    /**
     * Plays index of the playlist; an invalid index plays the list's current item, or its first.
     * The track already loaded resumes where it was paused.
     */
    private void play(int index, int seekTo) {
        if (playlist == null) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) index = Math.max(playlist.getCurrentIndex(), 0);
        if (!playlist.isValidIndex(index)) return;
        if (index == currentTrackIndex && state != PlayerState.Stopped) {
            if (state == PlayerState.Paused) {
                if (prepared) {
                    startPlayer();
                } else {
                    setState(PlayerState.Preparing);
                }
            }
            return;
        }
        load(index, seekTo);
    }

    /**
     * Loads the item at index into the player and prepares it; onPrepared starts it at seekTo.
     */
    private void load(int index, int seekTo) {
        handler.removeCallbacks(positionTicker);
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
        } else {
            player.reset();
        }
        prepared = false;
        currentItem = playlist.getItem(index);
        currentTrackIndex = index;
        playlist.setCurrentIndex(index);
        startPosition = seekTo;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        setState(PlayerState.Preparing);
        try {
            setDataSource(currentItem);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail(getString(R.string.error_message, getNowPlayingText()));
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        playingCachedFile = false;
        if (item.isAsset()) {
            String folder = playlist.audioFolder;
            String path = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
            try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
        } else {
            String cachedPath = getCachedPath(item);
            playingCachedFile = cachedPath != null;
            player.setDataSource(playingCachedFile ? cachedPath : item.uri);
        }
    }

    /**
     * The local copy of a downloaded episode, or null when the cache has none.
     */
    static String getCachedPath(AudioItem item) {
        if (!item.isRemote()) return null;
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILENAME);
        if (cache == null || !cache.isDownloaded(item.uri)) return null;
        String path = cache.getPath(item.uri);
        return path != null && new File(path).exists() ? path : null;
    }

    private void startPlayer() {
        player.start();
        setState(PlayerState.Playing);
        handler.removeCallbacks(positionTicker);
        handler.postDelayed(positionTicker, POSITION_INTERVAL_MILLIS);
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            handler.removeCallbacks(positionTicker);
            setState(PlayerState.Paused);
            broadcastPosition(player.getCurrentPosition());
        } else if (state == PlayerState.Preparing) {
            // onPrepared then leaves the track paused
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        handler.removeCallbacks(positionTicker);
        if (player != null) player.reset();
        prepared = false;
        pendingPlaylistId = null;
        setState(PlayerState.Stopped);
        stopSelf();
    }

    /**
     * Stops the player and tells the screens why; the state is sent first, so the error is what
     * they show last.
     */
    private void fail(String message) {
        handler.removeCallbacks(positionTicker);
        if (player != null) player.reset();
        prepared = false;
        setState(PlayerState.Stopped);
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startPosition > 0) mp.seekTo(startPosition);
        if (state == PlayerState.Preparing) startPlayer();
    }

    /**
     * The episode ends at position 0, so it starts over next time. An active service then moves
     * on by the repeat mode; otherwise, or when nothing follows, the player stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(positionTicker);
        broadcastPosition(0);
        if (active && playlist != null && playlist.advance(Playlist.AdvanceTrigger.TRACK_END)) {
            load(playlist.getCurrentIndex(), 0);
        } else {
            prepared = false;
            setState(PlayerState.Stopped);
            stopSelf();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_message, getNowPlayingText()));
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (prepared) broadcastPosition(mp.getCurrentPosition());
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null && currentTrackIndex != -1) playlist.state = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        if (currentItem != null) intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcast(intent);
    }

    private void broadcastPosition(int millis) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_FILE, currentItem.uri)
                .putExtra(EXTRA_SEEK_POSITION, millis));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes over a list. When it holds the item in the player, that item becomes its current one
     * and it takes the player's state.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist == playlist) return;
        playlist = newPlaylist;
        currentTrackIndex = newPlaylist == null || currentItem == null ? -1 : newPlaylist.indexOfItem(currentItem);
        if (currentTrackIndex != -1) {
            newPlaylist.setCurrentIndex(currentTrackIndex);
            newPlaylist.state = state;
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    /**
     * The item in the player; AudioItem.empty() when none.
     */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public PlayerState getState() {
        return state;
    }

    /**
     * In ms; -1 when no track is loaded.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * In ms; 0 when no track is loaded.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * Playing or about to play a remote item from its url.
     */
    public boolean isStreaming() {
        return state != PlayerState.Stopped && currentItem != null && currentItem.isRemote() && !playingCachedFile;
    }

    public boolean isTrackLoaded() {
        return prepared;
    }

    public boolean isPlayingCachedFile() {
        return state != PlayerState.Stopped && playingCachedFile;
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null && !currentItem.title.isEmpty()
                ? currentItem.title : getString(R.string.no_track);
    }

    /**
     * Moves the loaded track to millis; a track still preparing starts there.
     */
    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
        } else if (state != PlayerState.Stopped) {
            startPosition = millis;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
