/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the last loaded or expanded playlist in a static field that the rest of the app
 * shares. Each request moves a PlaylistStatus forward through setStatus, which also writes it to
 * private shared preferences, so the static is* queries can read progress without a service
 * instance. Results go out as local broadcasts whose actions and extras all use the ACTION_PREFIX
 * or package-name key scheme. EXPAND needs a playlist already set by LOAD or setCurrentPlaylist,
 * and SAVE writes whatever playlist is current. CANCEL is acted on in onStartCommand on the main
 * thread, where it sets flags that the worker checks after each step.
 */
package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast31270_PlaylistManager extends IntentService {
    /**
     * Shared across instances and read elsewhere through getCurrentPlaylist; it is replaced only
     * after a load or expand that was not cancelled.
     */
    private static Playlist currentPlaylist;
    private static String ACTION_PREFIX;
    private LocalBroadcastManager broadcastManager;
    /**
     * These four fields are volatile because the worker thread writes them while onStartCommand
     * and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status;
    /**
     * Set only by a CANCEL intent; the load and expand branches test it to report
     * CANCELLED_LOADING or CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    static {
        ACTION_PREFIX               =   "net.rendavo.tiqabenafs.ibrahimelfiky.Podcast31270.PlaylistManager.";
    }

    /**
     * Builds an explicit LOAD intent for this service. The max-age extra is 0, which loadPlaylist
     * treats as no age limit, so any readable file is used; without this extra, onHandleIntent
     * would fall back to one day.
     */
    static Intent createLoadIntent (Context context, String playlistFileName) {
        Intent loadIntent = new Intent (Podcast31270_PlaylistManager.ACTION_PREFIX + "action.LOAD",
                null, context, Podcast31270_PlaylistManager.class);
        loadIntent.putExtra (Podcast31270_PlaylistManager.class.getPackage().getName() +
                        ".PlaylistManager.extra.FILENAME", playlistFileName);
        loadIntent.putExtra (Podcast31270_PlaylistManager.class.getPackage().getName() +
                ".PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return (loadIntent);
    }

    public static String getActionPrefix () {
        return (Podcast31270_PlaylistManager.ACTION_PREFIX);
    }

    /**
     * Opens the file, treats it as stale when maxAge is positive and its age falls outside
     * 0..maxAge, and otherwise reads it and hands it to AudioService. Returns null for stale,
     * missing, unreadable, cancelled or errored files; in the last two cases no status is set, so
     * the caller's LOADING stays.
     */
    private Playlist loadPlaylist (String playlistFileName, long maxAge) {
        Playlist resultPlaylist = null;
        loader = new Playlist.PlaylistFile();
        boolean stale = false;
        if (loader != null) {
            try {
                // Get the time so the file's age can be checked
                long now = System.currentTimeMillis();

                // Try to load the playlist from a file
                loader.open (this, playlistFileName);

                if (!loader.isCancelled() && !loader.hasError()) {
                    // Example: with maxAge 86400000 (one day) and a file modified 90000000 ms
                    // before now, age 90000000 is greater than maxAge, so the file is stale and is
                    // not read. A negative age, from a modification time later than now, is stale
                    // too.
                    long age = now - loader.lastModified;
                    if (maxAge > 0) {
                        if ((age < 0) || (age > maxAge)) {
                            stale = true;
                        }
                    }
                    if (!stale) {
                        resultPlaylist = loader.read (this);
                        this.setStatus (PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded (resultPlaylist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnf) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gets NOT_FOUND instead of ERROR_LOADING.
                this.setStatus (PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (resultPlaylist);
    }

    /**
     * Reads the status last stored by setStatus from the same preference file and key, so any
     * ContextWrapper can check progress. Returns UNKNOWN when nothing has been stored; the stored
     * text must be a PlaylistStatus constant name, as saveStatus writes it, for valueOf to accept
     * it.
     */
    static PlaylistStatus getStatus (ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistManagerPrefs = contextWrapper.getSharedPreferences (Podcast31270_PlaylistManager.class.getPackage().getName() +
                ".Podcast31270.PlaylistManager", MODE_PRIVATE);
        if (playlistManagerPrefs != null) {
            if (playlistManagerPrefs.contains ("STATUS")) {
                String sStatus = playlistManagerPrefs.getString ("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf (sStatus);
            }
        }
        return (result);
    }

    private void broadcastPlaylistSaved (String playlistFileName) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction (Podcast31270_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        bcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra (Podcast31270_PlaylistManager.class.getPackage().getName() +
                ".PlaylistManager.extra.FILENAME", playlistFileName);
        broadcastManager.sendBroadcast (bcastIntent);
    }

    /**
     * Receivers learn the kind of failure from the status extra, so setStatus must run before this
     * is called.
     */
    private void broadcastError (String playlistFileName, String playlistId) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction (Podcast31270_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Status is always put in the intent
        bcastIntent.putExtra (Podcast31270_PlaylistManager.class.getPackage().getName() +
                ".PlaylistManager.extra.STATUS", status.name());

        // Other stuff only if it's not null
        if (playlistFileName != null) {
            bcastIntent.putExtra (Podcast31270_PlaylistManager.class.getPackage().getName() +
                    ".PlaylistManager.extra.FILENAME", playlistFileName);
        }
        if (playlistId != null) {
            bcastIntent.putExtra (Podcast31270_PlaylistManager.class.getPackage().getName() +
                    ".PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast (bcastIntent);
    }

    /**
     * commit writes synchronously, so the status is stored before the next step or broadcast runs.
     */
    private void saveStatus (String key, PlaylistStatus status) {
        SharedPreferences playlistManagerPrefs = getSharedPreferences (Podcast31270_PlaylistManager.class.getPackage().getName() +
                ".Podcast31270.PlaylistManager", MODE_PRIVATE);
        if (playlistManagerPrefs != null) {
            SharedPreferences.Editor editor = playlistManagerPrefs.edit();
            if (editor != null) {
                editor.putString (key, status.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist (Playlist playlist) {
        Podcast31270_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING. Otherwise it moves from
     * SAVING to SAVED or ERROR_SAVING and broadcasts PLAYLIST_SAVED or ERROR. Both the SAVE action
     * and an EXPAND that saves afterwards use it.
     */
    private void savePlaylist (Playlist playlist, String fileName) {
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            /*
             * VERY bad situation: we cant save due to bad data
             */
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        } else {
            /*
             * Good situation: we good to save the play list
             */
            this.setStatus (PlaylistStatus.SAVING);
            // Storing the file object in loader lets onDestroy see it; onDestroy leaves it alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistFile (playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    /*
                     * Here, we try to save a splendid play list
                     */
                    loader.save (this, fileName);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(fileName);
                } catch (IOException ioe) {
                    /*
                     * We tried to, but failed!
                     */
                    ioe.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the stored copy stay in step.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        this.saveStatus ("STATUS", this.status);
    }

    static Playlist getCurrentPlaylist() {
        return (Podcast31270_PlaylistManager.currentPlaylist);
    }

    /**
     * These read the stored status, so a value such as EXPANDING is reported until some later
     * setStatus call overwrites it, whether or not an instance is running.
     */
    static boolean isExpanding (ContextWrapper contextWrapper) {
        return (Podcast31270_PlaylistManager.getStatus (contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding (ContextWrapper contextWrapper) {
        PlaylistStatus status = Podcast31270_PlaylistManager.getStatus (contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding (ContextWrapper contextWrapper) {
        PlaylistStatus status = Podcast31270_PlaylistManager.getStatus (contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * The name is used for the IntentService worker thread. UNKNOWN is only held in memory here
     * and is not stored until the first setStatus.
     */
    public Podcast31270_PlaylistManager () {
        super ("Podcast31270_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The broadcast manager is fetched here because the service's context is attached by the time
     * onCreate runs; every broadcast helper depends on it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Obtain the broadcast manager
        this.broadcastManager = LocalBroadcastManager.getInstance (this);
    }

    @Override
    public void onDestroy() {
        // A load in progress, pending or running, is marked CANCELLED, which the load path checks
        // afterwards. A save in progress keeps its loader untouched, while an active expander is
        // always cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Only the exact prefixed action strings are handled; any other action is ignored.
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                this.setStatus (PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra (Podcast31270_PlaylistManager.class.getPackage().getName() +
                        ".PlaylistManager.extra.FILENAME");
                // When the extra is absent the default is 24*60*60*1000 = 86400000 ms, one day.
                // createLoadIntent always sets it to 0, which turns the age check off.
                long maxAge = intent.getLongExtra (Podcast31270_PlaylistManager.class.getPackage().getName() +
                                                                ".PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
                if ((playlistFileName == null) || ("".equals(playlistFileName))) {
                    this.setStatus (PlaylistStatus.ERROR_LOADING);
                    this.broadcastError (playlistFileName, null);
                } else {
                    Playlist newlyLoadedPlaylist = this.loadPlaylist (playlistFileName, maxAge);
                    // Cancellation is checked after the load and overrides its result. The
                    // playlist is then neither made current nor announced as loaded, although
                    // loadPlaylist may already have passed it to AudioService.
                    if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || (this.expander != null) && (this.expander.isCancelled())) {
                        this.setStatus (PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError (playlistFileName, null);
                    } else {
                        // A null result carries whatever status loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, or LOADING when the file was cancelled or
                        // reported an error, so receivers can tell why.
                        if (newlyLoadedPlaylist == null) {
                            Intent loadFailedIntent = new Intent();
                            loadFailedIntent.setAction (Podcast31270_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                            loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadFailedIntent.putExtra (Podcast31270_PlaylistManager.class.getPackage().getName() +
                                    ".PlaylistManager.extra.STATUS", this.status.name());
                            loadFailedIntent.putExtra (Podcast31270_PlaylistManager.class.getPackage().getName() +
                                                    ".PlaylistManager.extra.FILENAME", playlistFileName);
                            this.broadcastManager.sendBroadcast(loadFailedIntent);
                        } else {
                            if (newlyLoadedPlaylist != null) {
                                Intent loadSucceededIntent = new Intent();
                                loadSucceededIntent.setAction (Podcast31270_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                                loadSucceededIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static current playlist is replaced before the broadcast, so
                                // receivers that call getCurrentPlaylist get the new one.
                                Podcast31270_PlaylistManager.currentPlaylist = newlyLoadedPlaylist;
                                loadSucceededIntent.putExtra (Podcast31270_PlaylistManager.class.getPackage().getName() +
                                                        ".PlaylistManager.extra.FILENAME", playlistFileName);
                                loadSucceededIntent.putExtra (Podcast31270_PlaylistManager.class.getPackage().getName() +
                                                        ".PlaylistManager.extra.PLAYLIST_ID", newlyLoadedPlaylist.id);
                                this.broadcastManager.sendBroadcast(loadSucceededIntent);
                            }
                        }
                    }
                }
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                // Expansion builds a new playlist with the current playlist's id and name, plus
                // tracks from four string-array resources whose ids come in the intent.
                this.setStatus (PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = Podcast31270_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist == null) {
                    // Nothing to expand
                    this.setStatus (PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                // The id is kept now so that cancel and error broadcasts can still name the
                // playlist.
                String currentPlaylistId = currentPlaylist.id;
                int filesResId = intent.getIntExtra (Podcast31270_PlaylistManager.class.getPackage().getName() +
                                ".PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra (Podcast31270_PlaylistManager.class.getPackage().getName() +
                        ".PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra (Podcast31270_PlaylistManager.class.getPackage().getName() +
                        ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra (Podcast31270_PlaylistManager.class.getPackage().getName() +
                        ".PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String destinationFile = intent.getStringExtra (Podcast31270_PlaylistManager.class.getPackage().getName() +
                        ".PlaylistManager.extra.FILENAME");
                // Saving needs the flag and a destination that is not empty. A null destination
                // passes this test and then fails in savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(destinationFile)) && (intent.getBooleanExtra (Podcast31270_PlaylistManager.class.getPackage().getName() +
                                                    ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                Playlist expandedPlaylist = null;
                if ((this.cancelled)) {
                    this.setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                } else {
                    if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistBuilder (currentPlaylist.id, currentPlaylist.name);
                            if (this.expander != null) {
                                // Each resource id defaults to 0 when its extra is missing, so an
                                // EXPAND intent has to carry all four.
                                String fileNames[] = resources.getStringArray (filesResId);
                                String titles[] = resources.getStringArray (titlesResId);
                                String descriptions[] = resources.getStringArray (descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                // The description, image, author, link and episode screen carry
                                // over from the current playlist to the expanded one.
                                this.expander.description = currentPlaylist.description;
                                this.expander.imageUrl = currentPlaylist.imageUrl;
                                this.expander.author = currentPlaylist.author;
                                this.expander.link = currentPlaylist.link;
                                this.expander.activityClassName = currentPlaylist.activityClassName;
                                expandedPlaylist = expander.addTracks (fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // An expander cancelled by onStartCommand or onDestroy overrides a playlist that
                // was already built; that playlist is then neither made current nor saved.
                if ((this.expander != null) && (this.expander.isCancelled())) {
                    this.setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylistId);
                } else {
                    if (expandedPlaylist != null) {
                        // The status becomes EXPANDED before any save, so a save that follows
                        // moves it on to SAVING and then to SAVED or ERROR_SAVING.
                        this.setStatus (PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist; currentPlaylist is
                        // replaced just below.
                        AudioService.onPlaylistExpanded (expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(Podcast31270_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Podcast31270_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(Podcast31270_PlaylistManager.class.getPackage().getName() +
                                    ".PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            this.savePlaylist (expandedPlaylist, destinationFile);
                        }
                    } else {
                        this.setStatus (PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, currentPlaylist==null? null: currentPlaylistId);
                    }
                }
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                // Saves whatever playlist is current. If none has been loaded, expanded or set
                // yet, savePlaylist reports ERROR_SAVING.
                this.setStatus (PlaylistStatus.SAVING);
                String destinationFile = intent.getStringExtra (Podcast31270_PlaylistManager.class.getPackage().getName() +
                        ".PlaylistManager.extra.FILENAME");
                this.savePlaylist (Podcast31270_PlaylistManager.getCurrentPlaylist(), destinationFile);
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }

        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Runs on the main thread for each start request, so CANCEL takes effect while the worker
        // is still busy with an earlier request. After stopSelf, onDestroy cancels whatever is
        // still active. The CANCEL intent is still queued through super, and onHandleIntent does
        // nothing with it.
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand (intent, flags, startId);
    }
}
