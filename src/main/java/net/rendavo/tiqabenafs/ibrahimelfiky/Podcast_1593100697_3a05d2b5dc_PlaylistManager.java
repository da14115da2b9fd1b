/*
 * Runs playlist work one intent at a time on the IntentService worker thread and reports each
 * result through in-process local broadcasts. The work is loading the playlist from a file (with
 * an optional age limit), building an expanded playlist from string-array resources, and saving a
 * playlist to a file. Each step writes its PlaylistStatus both to a field and to shared
 * preferences, so the static helpers can read the current state without a service instance. The
 * loaded or expanded playlist is held in a static field, which is updated before the matching
 * broadcast is sent. A cancel intent is handled on the main thread, where it flags the running
 * file task and expander.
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

/**
 * Loads, expands and saves the playlist on a worker thread and reports the results
 * through local broadcasts. The current status is also kept in shared preferences.
 **/
public class Podcast_1593100697_3a05d2b5dc_PlaylistManager extends IntentService {
	
	/**
	 * Also serves, without its trailing dot, as the name of the shared-preferences file that holds
	 * the status.
	 */
	private static final String ACTION_PREFIX = "net.rendavo.tiqabenafs.ibrahimelfiky.Podcast_1593100697_3a05d2b5dc.PlaylistManager.";
    
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Extra keys used both in request intents and in outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = "net.rendavo.tiqabenafs.ibrahimelfiky.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.rendavo.tiqabenafs.ibrahimelfiky.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RESOURCE_ID = "net.rendavo.tiqabenafs.ibrahimelfiky.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE_ID = "net.rendavo.tiqabenafs.ibrahimelfiky.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "net.rendavo.tiqabenafs.ibrahimelfiky.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "net.rendavo.tiqabenafs.ibrahimelfiky.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.rendavo.tiqabenafs.ibrahimelfiky.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "net.rendavo.tiqabenafs.ibrahimelfiky.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Carries PlaylistStatus.name() in error and not-loaded broadcasts, so a receiver can tell
	 * which stage failed.
	 */
	private static final String EXTRA_STATUS = "net.rendavo.tiqabenafs.ibrahimelfiky.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PREFIX = "net.rendavo.tiqabenafs.ibrahimelfiky.Podcast_1593100697_3a05d2b5dc.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Static, so it outlives this service instance; receivers read it through getLoadedPlaylist()
	 * after a loaded or expanded broadcast.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy and the broadcast helpers read
	 * it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The current load or save task; each load or save replaces it, and the main thread may mark
	 * it CANCELLED.
	 */
	private volatile Playlist.PlaylistFile fileTask;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Once set by a cancel intent, it stays set for this instance, so later loads and expansions
	 * it handles report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Podcast_1593100697_3a05d2b5dc_PlaylistManager() {
        // The name is given to the worker thread.
        super("Podcast_1593100697_3a05d2b5dc_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Local broadcasts reach only receivers inside this app process.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A save in progress is left running; only a pending or running load is marked cancelled
    	// when the service is destroyed.
    	if ((status != PlaylistStatus.SAVING) && (fileTask != null) && (fileTask.isPending() || fileTask.isRunning())) {
    		fileTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
    	super.onDestroy();
    }

    /**
     * Creates an intent that makes this service load the playlist from the given file.
     * <p/>
     * @param context for use in getting resources, etc.
     * @param filename
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit component intent, so it always reaches this service; a max age of 0 turns off
        // the staleness check in loadPlaylist.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1593100697_3a05d2b5dc_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Sends the current status name, plus the filename and playlist id when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The static playlist is set before sending, so a receiver that calls getLoadedPlaylist()
		// sees the new one.
		loadedPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
    }
    
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the running work.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	    	    if (fileTask != null) {
	    	        fileTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
	    	    }
	    	    if (expander != null) {
	    	        expander.cancel();
	    	    }
	            stopSelf();
	        }
		}
		// Every intent, cancel included, is still passed on to be queued; onHandleIntent matches
		// no branch for a cancel, so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
	        final String action = intent.getAction();

	        // Load: an empty or null filename fails at once; otherwise the file is read and the
	        // outcome is sent as loaded, cancelled or not loaded.
	        if (ACTION_LOAD.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // Without the extra, the limit is 24*60*60*1000 = 86,400,000 ms, one day.
	            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);
	            if (filename == null || "".equals(filename)) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            	return;
	            }
	            Playlist playlist = loadPlaylist(filename, maxAge);
	            // Checked after loading, so a cancel that arrives mid-read discards the result,
	            // even a non-null playlist.
	            if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expander != null && expander.isCancelled())) {
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	broadcastError(filename, null);
	            	return;
	            }
	            if (playlist != null) {
	            	broadcastPlaylistLoaded(filename, playlist);
	            }
	            else {
	            	final Intent notLoadedIntent = new Intent();
	            	notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            	notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
	            	notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	            	broadcastManager.sendBroadcast(notLoadedIntent);
	            }
	        } else
	        if (ACTION_EXPAND.equals(action)) {
	        	// Expand: builds a new playlist from four parallel string arrays and copies the
	        	// loaded playlist's id, name and metadata onto it.
	        	setStatus(PlaylistStatus.EXPANDING);
	        	Playlist expandedPlaylist = null;
	        	Playlist playlist = getLoadedPlaylist();
	            if (playlist != null) {
	            	final String playlistId = playlist.id;
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // A missing filename still gives true here, but savePlaylist then rejects the
	                // null name and reports ERROR_SAVING.
	                final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlist.id);
	                }
	                else if (playlist != null) {
		            	final Resources res = getResources();
		            	if (res != null) {
			            	expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
			            	if (expander != null) {
				            	final String[] filesArray = res.getStringArray(filesResId);
				            	final String[] titlesArray = res.getStringArray(titlesResId);
				            	final String[] descriptionsArray = res.getStringArray(descriptionsResId);
				            	final String[] trackTypesArray = res.getStringArray(trackTypesResId);
				            	// The metadata is copied before addTracks, so the built playlist
				            	// keeps the source playlist's url, license, date, title and
				            	// activity class.
				            	expander.url = playlist.url;
				            	expander.licenseUrl = playlist.licenseUrl;
				            	expander.pubdate = playlist.pubdate;
				            	expander.title = playlist.title;
				            	expander.activityClassName = playlist.activityClassName;
			            	    expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
			            	}
		            	}
		            }
		            // Cancellation from onStartCommand wins over a built result, and no save
		            // follows it.
		            if (expander != null && expander.isCancelled())
		            {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);
		            	return;
		            }
		            if (expandedPlaylist != null) {
		            	// Order: the status is set first, then the audio service is told, then the
		            	// broadcast replaces the static playlist, then the optional save runs.
		            	setStatus(PlaylistStatus.EXPANDED);
		            	AudioService.onPlaylistExpanded(expandedPlaylist);
		            	broadcastPlaylistExpanded(expandedPlaylist);
		            	if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
		            }
		            else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, playlistId);
		            }
	            }
	            else {
	            	// Expanding needs a loaded playlist; without one, the error broadcast carries
	            	// neither a filename nor an id.
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
	            }
	        } else
	        if (ACTION_SAVE.equals(action)) {
	        	// savePlaylist sets SAVING again and ends in SAVED or ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            savePlaylist(getLoadedPlaylist(), filename);
	        }
	    }
		
	}

	/**
	 * Loads the playlist from the given local file. Returns null when the file is missing,
	 * older than 'maxAgeMillisecs' (if that is positive), cancelled or unreadable.
	 * @param filename
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		fileTask = new Playlist.PlaylistFile();
	    if (fileTask != null) {
	    	try {
	    		// The time is read before the file is opened, and the file age is measured against
	    		// it.
	    		final long currentTimeMillis = System.currentTimeMillis();
	    		fileTask.open(this, filename);
	    		// A cancel or error during open leaves the status at LOADING and returns null.
	    		if (fileTask.isCancelled() || fileTask.hasError()) return playlist;
	    		
	    		// Example: with a limit of 86,400,000 ms and a file modified 90,000,000 ms ago,
	    		// the age exceeds the limit and the result is STALE. A modification time in the
	    		// future gives a negative age, which is also STALE.
	    		final long fileAgeMillisecs = currentTimeMillis - fileTask.lastModified;
	    		if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
			    	setStatus(PlaylistStatus.STALE);
			    	return playlist;
		    	}
		    	playlist = fileTask.read(this);
		    	setStatus(PlaylistStatus.FRESH);
		    	// The audio service is notified here, before onHandleIntent checks for
		    	// cancellation and broadcasts.
		    	AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
	    }
		return playlist;
	}

	/**
	 * Returns UNKNOWN until any status has been stored; the stored text is turned back into the
	 * enum with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences statusPrefs = context.getSharedPreferences(ACTION_PREFIX.substring(0,ACTION_PREFIX.lastIndexOf(".")), Context.MODE_PRIVATE);
		if (statusPrefs != null && statusPrefs.contains("STATUS")) return PlaylistStatus.valueOf(statusPrefs.getString("STATUS", defaultStatus.name()));
		else return defaultStatus;
	}

	/**
	 * Keeps the field and the preferences in step; every status change in this class goes through
	 * here.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		saveStatus("STATUS", s);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences statusPrefs = getSharedPreferences(ACTION_PREFIX.substring(0,ACTION_PREFIX.lastIndexOf(".")), Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			final SharedPreferences.Editor statusPrefsEditor = statusPrefs.edit();
			if (statusPrefsEditor != null) {
				statusPrefsEditor.putString(key, status.name());
				// commit() writes synchronously, so the stored status is current before the
				// broadcast that follows.
				statusPrefsEditor.commit();
			}
		}
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// Expanding also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// Expanding counts as saving because it may end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Podcast_1593100697_3a05d2b5dc_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The expanded playlist replaces the loaded one before receivers are told.
		loadedPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	    	// Replaces any earlier load task, so later cancels and onDestroy act on this save
	    	// task.
	    	fileTask = new Playlist.PlaylistFile(playlist);
	    	if (fileTask == null) return;
	    	try {
	    		fileTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// The early return keeps a successful save from reaching the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
