package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON: plays the items of a playlist with MediaPlayer. To be written.
 */
public class AudioService extends Service {

    public enum PlayerState { Playing, Preparing, Paused, Stopped }

    static final String ACTION_PLAY = "net.rendavo.tiqabenafs.ibrahimelfiky.audio.action.PLAY";
    static final String ACTION_PAUSE = "net.rendavo.tiqabenafs.ibrahimelfiky.audio.action.PAUSE";
    static final String ACTION_STOP = "net.rendavo.tiqabenafs.ibrahimelfiky.audio.action.STOP";
    static final String ACTION_NEXT = "net.rendavo.tiqabenafs.ibrahimelfiky.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "net.rendavo.tiqabenafs.ibrahimelfiky.audio.action.PREVIOUS";

    /**
     * Which kind of screen drives the player; the podcast screens set 2.
     */
    public int playerType;
    /**
     * Index of the item loaded in the player, -1 when none.
     */
    public int currentTrackIndex = -1;

    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    public Playlist getPlaylist() { return playlist; }

    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    public void setActive(boolean active) { }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) { }

    public Playlist.PlaybackOrder getPlaybackOrder() { return Playlist.PlaybackOrder.SEQUENTIAL; }

    public AudioItem getCurrentItem() { return null; }

    public PlayerState getState() { return state; }

    public int getPosition() { return -1; }

    public int getDuration() { return 0; }

    public boolean isPlaying() { return state == PlayerState.Playing; }

    public boolean isPaused() { return state == PlayerState.Paused; }

    public boolean isStopped() { return state == PlayerState.Stopped; }

    public boolean isStreaming() { return false; }

    public boolean isTrackLoaded() { return false; }

    public boolean isPlayingCachedFile() { return false; }

    public String getNowPlayingText() { return getString(R.string.no_track); }

    public void seekTo(int millis) { }

    public String getPlayAction() { return ACTION_PLAY; }

    public String getPauseAction() { return ACTION_PAUSE; }

    public String getStopAction() { return ACTION_STOP; }

    public String getNextAction() { return ACTION_NEXT; }

    public String getPreviousAction() { return ACTION_PREVIOUS; }
}
