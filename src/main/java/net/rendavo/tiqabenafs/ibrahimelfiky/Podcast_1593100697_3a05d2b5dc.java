/*
 * Runs a podcast episode screen: a RecyclerView of playlist items, with playback done by a bound
 * AudioService and downloads and cache status kept by a bound AudioCacheService. The playlist is
 * either built from the track array resources in onCreate or obtained through the playlist manager
 * service. That service's PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace the playlist
 * field, sync it to the audio service and refresh the adapter. onStart binds both services and
 * registers four local receivers, and onStop releases all of them, so the two must stay paired.
 * Per-episode context menus drive playback, downloads, sharing, sound settings and a track info
 * dialog.
 */
package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Takes the player buttons through onClick, and row taps and row context menus through the two
 * adapter listener interfaces. refreshAdapter passes this activity to the EpisodeListAdapter
 * constructor in those roles.
 */
public class Podcast_1593100697_3a05d2b5dc extends AndromoActivity implements View.OnClickListener, EpisodeListAdapter.EpisodeClickListener, EpisodeListAdapter.EpisodeMenuListener {

	// Handle device access restrictions
	private static AndromoActivity.AccessChecker accessChecker = new AndromoActivity.AccessChecker();

	/**
	 * Static, so one value serves every instance of this activity. onCreateEpisodeContextMenu adds
	 * the download and download-and-play items only while it is true.
	 */
	private static boolean downloadOptionsEnabled;

	/**
	 * These three codes go out as runtime permission request codes and are carried in
	 * permissionRequestCode across the write-settings step. When the grant arrives, the code picks
	 * the RingtoneManager sound type to set.
	 */
	private static final int RINGTONE_REQUEST_CODE = 1;
	private static final int NOTIFICATION_REQUEST_CODE = 2;
	private static final int ALARM_REQUEST_CODE = 3;
	/**
	 * Distinct from the three permission codes because it comes back through onActivityResult from
	 * the system write-settings screen, not through onRequestPermissionsResult.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

	/**
	 * Context menu group ids. onContextItemSelected switches on the group to pick the action, and
	 * every item is added with the playlist index as its item id, so the id doubles as the track
	 * position.
	 */
	private static final int CONTEXT_RINGTONE_GROUP = 1;
	private static final int CONTEXT_NOTIFICATION_GROUP = 2;
	private static final int CONTEXT_ALARM_GROUP = 3;
	private static final int CONTEXT_SHARE_GROUP = 4;
	private static final int CONTEXT_VIEW_TRACK_INFO_GROUP = 6;

	/**
	 * Playback and cache group ids start at 11 so they stay apart from the sound and share groups
	 * above. Pause, stop and rewind act only when the index is the audio service's current track
	 * of this playlist.
	 */
	private static final int CONTEXT_DOWNLOAD_AND_PLAY_GROUP = 11;
	private static final int CONTEXT_DOWNLOAD_GROUP = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD_GROUP = 13;
	private static final int CONTEXT_STREAM_GROUP = 14;
	private static final int CONTEXT_PLAY_GROUP = 15;
	private static final int CONTEXT_PAUSE_GROUP = 16;
	private static final int CONTEXT_STOP_GROUP = 17;
	private static final int CONTEXT_REWIND_GROUP = 18;
	private static final int CONTEXT_DELETE_GROUP = 19;

	/**
	 * Ids for the managed dialog API. showDialog leads to onCreateDialog the first time and to
	 * onPrepareDialog on every show. The wait dialog's prepare step starts the fetch, and the
	 * result later opens DIALOG_TRACK_INFO.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_TRACK_INFO_WAIT = 3;

	/**
	 * Last text given to setTrackTitle, whether a now-playing text or an error. It is saved as
	 * "StatusText" and re-applied in onCreate, so the title line survives recreation.
	 */
	private String statusText;

	/**
	 * cacheBinding and serviceBindRequested are set before the connection arrives, so a second
	 * onStart or playItemAt does not bind again while one is pending. onStop releases the binding,
	 * connected or still pending, and resets them.
	 */
	private boolean cacheBinding;
	/**
	 * True only between cacheConnection's onServiceConnected and either its onServiceDisconnected
	 * or onStop. onStart reloads the cache file instead of binding again while it is set.
	 */
	private boolean cacheConnected;
	private boolean serviceBindRequested = false;
	/**
	 * Set by audioConnection on connect and cleared on disconnect or in onStop. playItemAt binds
	 * only while it is false.
	 */
	private boolean serviceBound = false;

	/**
	 * Each receiver field is non-null exactly while that receiver is registered. onStart creates
	 * and registers only null ones, and onStop unregisters and nulls them, so repeated starts
	 * never register a receiver twice.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioReceiver;

	/**
	 * Holds the most recently started sync task. Cache connect, audio connect and the cache LOADED
	 * broadcast each start a new one, and onStop cancels the one held here.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Inflated once in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills its sections,
	 * and onSaveInstanceState reads its scroll view's offset.
	 */
	private View trackInfoView;

	/**
	 * Vertical scroll offset of the info dialog's scroll view. It is captured on save, restored
	 * from the bundle, and applied after layout in onPrepareDialog; showTrackInfo resets it to 0
	 * so a new dialog opens at the top.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the info dialog. showTrackInfo sets title, trackShoutcast and description and
	 * empties artist, album and year, so those three sections are hidden. All six are written to
	 * and read from the instance state bundle.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * Item whose info is being fetched. It is set when track info is chosen from the context menu,
	 * and cleared by showTrackInfo, by cancelling the wait dialog, by an asset open failure and by
	 * onDestroy. It is saved as "GettingTrackInfo", and a non-null restored value makes onCreate
	 * treat a fetch as pending.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task, cancelled with interruption when the wait dialog is cancelled or the
	 * activity is destroyed.
	 */
	PendingTrackTask pendingTask;

	// Stream URL compared against before fetching track info again
	volatile String lastBadStreamUrl;

	/**
	 * onCreate sets it false. When true, refreshAdapter or the audio connection plays track 0 and
	 * then clears it.
	 */
	private boolean autoPlayOnLoad;
	/**
	 * True when the playlist comes through the playlist manager's load and expand actions rather
	 * than being built in place. It decides whether onStop saves the list and whether onRestart
	 * reloads it, and it is kept in the instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu. When false, onCreateOptionsMenu removes the item
	 * and refreshItem stays null.
	 */
	private boolean refreshActionNeeded;
	/**
	 * Set true when a configuration change retains the instance, and set false again in the next
	 * onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Saves and restores the list scroll position through the "listIndex" preference.
	 */
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * True while the info dialog should be on screen. OK and cancel clear it, and it is saved, so
	 * recreation knows to reopen the dialog and onPrepareDialog fills it only while set.
	 */
	boolean showingTrackInfo;
	/**
	 * -1 means not read yet; onCreate then fills it from AppTitles.getColor. It is also passed to
	 * AppTitles.getAppName for the share fallback text.
	 */
	int themeColor = -1;

	/**
	 * Current playlist. It is replaced when a loaded or expanded playlist arrives, and by the
	 * service's own instance when the audio service connects holding the same playlist.
	 */
	private Playlist playlist;
	private AudioCacheController cacheSnapshot;
	/**
	 * Both service references come from the binder on connect and are null until then. Most
	 * methods null-check them, because user actions can arrive before the bindings complete.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * -1 in either field means no sound-setting request is pending. Together they carry the chosen
	 * sound type and track index through the rationale dialog, the write-settings screen and the
	 * permission result.
	 */
	private int permissionRequestCode = -1;
	private int permissionPosition = -1;
	/**
	 * Re-read from the podcast preferences on each onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Set to null in onStop. The position receiver and progressUpdater skip their work while it is
	 * null.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * One Toast, created lazily and reused by setRepeatMode, so quick repeated taps replace the
	 * shown text instead of queueing several toasts.
	 */
	private Toast toast = null;
	private int lastPlayerMask = -536870913;
	private int lastRingtoneMask = -536870913;
	private int toolbarColor;

	/**
	 * Records a spinner request made before refreshItem exists. onCreateOptionsMenu starts the
	 * spinner once it finds the item, and the flag is saved so the request survives recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * The ringtone, notification and alarm context actions go ahead only while their flag is true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * shareEnabled gates the per-row share item and its handler. showShareAction keeps the
	 * options-menu share item as an always-shown action button instead of removing it.
	 */
	private boolean shareEnabled = false;
	private boolean showShareAction = false;
	private boolean timeBlinkVisible = false;
	/**
	 * Refresh menu item. It is null before the menu is created or when refresh is not needed,
	 * which is why the spinner methods check it.
	 */
	private MenuItem refreshItem;
	/**
	 * Advance mode given to every playlist this activity builds, both the in-place list and the
	 * placeholder handed to the expand action.
	 */
	private static final Playlist.AdvanceMode ADVANCE_MODE = Playlist.AdvanceMode.MANUAL;

	/**
	 * Created on the thread that constructs the activity, so runnables posted here run on the main
	 * thread. showTrackInfo and the info fetch failure paths rely on this to touch dialogs.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index to play once both the playlist and the audio service are ready, taken from the
	 * "AutoPlayTrack" extra. -1 means none, and it is reset to -1 after the first use.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Each tick shows the time view if timeBlinkVisible is set and hides it otherwise, then flips
	 * the flag. Starting from false, tick one hides the view and sets the flag true, and tick two
	 * shows it and sets it false.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Keeps the list in step with the cache service's broadcasts. It is registered only between
	 * onStart and onStop.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

				// Do a simple refresh of the list whenever the cache status changes.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// The adapter reads status from the cache controller when it binds rows, so a full
				// rebind shows the new states.
				if (adapter != null) adapter.notifyDataSetChanged();

			} else if ("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				String fromUri = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(fromUri);
					}
				}

			} else if ("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.DELETED".equals(action)) {

				String fromUri = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// indexOfUri returns -1 for uris outside this playlist, so deletions made for
					// other screens stay silent.
					if(playlist != null && playlist.indexOfUri(fromUri) != -1) {
						Toast.makeText(Podcast_1593100697_3a05d2b5dc.this,R.string.downloaded_file_deleted,Toast.LENGTH_LONG).show();
					}
				}

			} else if ("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.LOADED".equals(action)) {

				String cacheFilename = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FILENAME");
				// Only the cache file names this activity sets in cacheConnection and onStart are
				// handled; loads of other files are ignored. A fresh sync task then checks the
				// loaded entries against the files on disk.
				if (cacheFilename != null && (cacheFilename.equals("audio_cache.dat")
						|| cacheFilename.equals("Podcast_1593100697_3a05d2b5dc_cache.dat"))) {

					cacheTask = new CacheSyncTask();
					if (cacheTask != null) {
						cacheTask.execute();
					}

					// Now that we have the cache data after a refresh, load it in to the adapter
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}

			} else if ("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.CANCELLED".equals(action)) {

				// Unused

			} else if ("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.ERROR".equals(action)) {

				String errorMsg = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.ERROR_MESSAGE");
				// Missing or empty error texts are dropped rather than shown as a blank toast.
				if (errorMsg != null && errorMsg.length() > 0) {
					Toast.makeText(Podcast_1593100697_3a05d2b5dc.this, errorMsg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Relays playback state, position, now-playing text and errors from the audio service to this
	 * screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// isPlaylistPlaying is true only when the bound service holds this same playlist.
			// Playback belonging to another screen therefore never moves this screen's list, seek
			// bar or title.
			if (!isPlaylistPlaying()) return;

			if ("net.rendavo.tiqabenafs.ibrahimelfiky.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.STATE");
				intent.getIntExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.PLAYER_TYPE", 0);

				// Refresh the list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();

			} else if ("net.rendavo.tiqabenafs.ibrahimelfiky.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					// The seek position goes straight into the seek bar and into
					// FormatUtils.formatTime, so it must use the same unit as the bar's range.
					int pos = intent.getIntExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);

					String time = FormatUtils.formatTime(pos);
					// Looked up lazily and cached. A later lookup finds the view again if the
					// field was cleared.
					if (currentTimeView == null)
						currentTimeView = findViewById(R.id.time_current);
					if (currentTimeView != null) currentTimeView.setText(time);
				}

			} else if ("net.rendavo.tiqabenafs.ibrahimelfiky.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// audioService is non-null here, because isPlaylistPlaying already required it.
				setTrackTitle(audioService.getNowPlayingText());
			} else if ("net.rendavo.tiqabenafs.ibrahimelfiky.broadcast.TRACK_CHANGED".equals(action)) {

			} else if("net.rendavo.tiqabenafs.ibrahimelfiky.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.ERROR_MESSAGE");
				// The error text takes the title line's place and is stored in statusText, so it
				// stays after a rotation.
				if (errorText != null) setTrackTitle(errorText);
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"net.rendavo.tiqabenafs.ibrahimelfiky.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.rendavo.tiqabenafs.ibrahimelfiky.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlist manager results. Loaded and expanded playlists arrive through the manager's
	 * static loaded-playlist slot, not through the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.rendavo.tiqabenafs.ibrahimelfiky.Podcast_1593100697_3a05d2b5dc.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// If the audio service has no playlist or the same playlist, it gets the
				// incoming playlist as well.
				boolean audioServicePlaying = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist()
							.isSame(playlist)) {
						audioServicePlaying = true;
					}
				}

				// Repeat mode is forced to OFF and the order comes from getPlaybackOrder, so a
				// loaded playlist never keeps the repeat setting stored with it.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

				Playlist incomingList = Podcast_1593100697_3a05d2b5dc_PlaylistManager.getLoadedPlaylist();
				if (incomingList != null) {
					playlist = incomingList;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;

					// Sync this up to the audio service
					syncPlaylist(playlist);

					// Refresh the list and save the loaded playlist
					refreshAdapter();
					// A loaded playlist is written back at once. The expanded branch does not
					// save, because expandPlaylist asks the manager to save after expanding.
					savePlaylist();

					if (audioServicePlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Makes onPrepareOptionsMenu recompute whether go-to-current-track is visible
					// for the new playlist.
					supportInvalidateOptionsMenu();
				}

			} else if ("net.rendavo.tiqabenafs.ibrahimelfiky.Podcast_1593100697_3a05d2b5dc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// Playlist could not be loaded. Just expand it, which should also save it.
				expandPlaylist();

			} else if ("net.rendavo.tiqabenafs.ibrahimelfiky.Podcast_1593100697_3a05d2b5dc.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same check as the loaded branch, made before the playlist field is replaced.
				boolean audioServicePlaying = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist()
							.isSame(playlist)) {
						audioServicePlaying = true;
					}
				}

				// Get settings to restore w/ merged playlist
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

				Playlist incomingList = Podcast_1593100697_3a05d2b5dc_PlaylistManager.getLoadedPlaylist();
				if (incomingList != null) {
					playlist = incomingList;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;

					// Sync this up to the audio service
					syncPlaylist(playlist);

					// Refresh the playlist
					refreshAdapter();

					if (audioServicePlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// The spinner stops even when no playlist came back, so a finished expansion never
				// leaves it running.
				stopRefreshSpinner();

			} else if ("net.rendavo.tiqabenafs.ibrahimelfiky.Podcast_1593100697_3a05d2b5dc.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

				// Playlist was saved. Nothing to do

			} else if ("net.rendavo.tiqabenafs.ibrahimelfiky.Podcast_1593100697_3a05d2b5dc.PlaylistManager.broadcast.ERROR".equals(action)) {

				String statusStr = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws IllegalArgumentException if the extra is not the name of a
					// PlaylistStatus constant. Only ERROR_EXPANDING has handling, which stops the
					// spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							// Expanding failed. Stop the refresh spinner.
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}

			}
		}
	}

	/**
	 * Wraps buildPlayIntent in a service PendingIntent. PendingIntents that differ only in extras
	 * match each other, so callers pass a fresh RequestCodeGenerator code to keep each
	 * download-and-play intent separate.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title,
												int requestCode) {
		return PendingIntent.getService(context, requestCode,
				buildPlayIntent(context, playlist, trackIndex, title), 0);
	}

	/**
	 * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id
	 * when there is a playlist, the manager's action prefix and a non-empty title. It also nests a
	 * PendingIntent for the manager's load of this screen's playlist json file.
	 */
	static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent startIntent = new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.audio.action.PLAY", null, context,
				AudioService.class);
		startIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.TRACK_INDEX", trackIndex);
		startIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.PLAYER_TYPE", 2);
		if(playlist != null) {
			startIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.PLAYLIST_ID", playlist.id);
		}
		startIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast_1593100697_3a05d2b5dc_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			startIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.TITLE", title);
		}
		Intent loadIntent = Podcast_1593100697_3a05d2b5dc_PlaylistManager.createLoadIntent(context,
				"Podcast_1593100697_3a05d2b5dc_playlist.json");
		// The nested load intent draws its own request code, so it does not match an earlier load
		// PendingIntent.
		PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodeGenerator.next(), loadIntent, 0);
		startIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
		return startIntent;
	}

	/**
	 * Builds share text from title, artist, album and date, wrapped in the listening_to string.
	 * Title "Ep 1", artist "Ann", album "Show" and uri "e1.mp3" give "Ep 1 (Ann, Show) e1.mp3".
	 * With only a date, the date alone sits in the brackets. With no title, the uri alone is used.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String str = "";
		if (audioItem != null) {
			String label = audioItem.title;
			if (label != null && label.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String date = audioItem.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;

				if (hasArtist || hasAlbum || hasDate) {
					label += " (";
					if (hasArtist) {
						label += artist;
						if (hasAlbum) {
							label += ", " + album;
						}
						if (hasDate) {
							// Dates are parsed by DateParser and shown abbreviated with no time,
							// following the device's locale.
							Date baseDate = DateParser.parse(date);
							label += ", " + DateUtils.formatDateTime(this, baseDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						label += album;
						if (hasDate) {
							Date baseDate = DateParser.parse(date);
							label += ", " + DateUtils.formatDateTime(this, baseDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasDate) {
						Date baseDate = DateParser.parse(date);
						label += DateUtils.formatDateTime(this, baseDate.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					label += ")";
				}
				// label starts with the non-empty title, so a space always separates it from the
				// uri.
				if (label.length() > 0) {
					label += " ";
				}
				str = label;
				str += audioItem.uri;
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				str = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, str);
	}

	/**
	 * Asks for external storage write access and then sets the sound. With the permission already
	 * held, it sets the sound at once and clears the pending fields. Otherwise it returns, and
	 * onRequestPermissionsResult finishes the job or the dialog's negative or cancel path clears
	 * the fields.
	 */
	private void requestStorageThenSet(int requestCode, int position) {
		// Always save these off, because we will not want to request again if the permission is granted.
		permissionRequestCode = requestCode;
		permissionPosition = position;

		// requestCode is one of the three sound codes, and the switch below maps it to the
		// RingtoneManager type.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String message = getString(R.string.file_save_permission_request);
				showChoiceDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission
								ActivityCompat.requestPermissions(Podcast_1593100697_3a05d2b5dc.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							case DialogInterface.BUTTON_NEUTRAL:
							default:
								permissionRequestCode = -1;
								permissionPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionPosition = -1;
					}
				});

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
			return;
		}

		// Permission has already been granted
		switch (requestCode) {
			case RINGTONE_REQUEST_CODE:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_REQUEST_CODE:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_REQUEST_CODE:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		permissionRequestCode = -1;
		permissionPosition = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist json file. The max age is 0 or
	 * one day in milliseconds, depending on the caller.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent loadIntent = new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.Podcast_1593100697_3a05d2b5dc.PlaylistManager.action.LOAD",
				null, this, Podcast_1593100697_3a05d2b5dc_PlaylistManager.class);
		loadIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.PlaylistManager.extra.FILENAME",
				"Podcast_1593100697_3a05d2b5dc_playlist.json");
		loadIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * OK and Cancel share one listener, which switches on the button constant. Back or a tap
	 * outside goes to cancelListener instead, so callers reset their state in both.
	 */
	private void showChoiceDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();

		dialog.show();
	}

	/**
	 * Can be called off the main thread, so the dialog work is posted to handler. The pending
	 * fields are cleared first, so a cancel arriving after the result has no task left to cancel.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_TRACK_INFO_WAIT);

					String shoutcast;
					// StreamInfo.empty() is compared by identity, so only that shared instance or
					// null skips the stream lines.
					if (streamInfo == null || streamInfo == StreamInfo.empty()) {
						shoutcast = "";
						trackTitle = audioItem.title;
					} else {
						String lineSpace = System.getProperty("line.separator");

						if (streamInfo.getSongTitle().length() > 0) {

							// With a song title the dialog title reads, for example, "Ep 1", two
							// line separators, then the song title. Without one it is just the
							// item title.
							trackTitle = audioItem.title + lineSpace + lineSpace + streamInfo.getSongTitle();

						} else {

							trackTitle = audioItem.title;
						}

						shoutcast = "";
						// A non-zero status reads as online. Listeners, peak, maximum and bitrate
						// follow, one per line, through formatted string resources.
						shoutcast += (streamInfo.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						shoutcast += lineSpace;
						shoutcast += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
						shoutcast += lineSpace;
						shoutcast += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
						shoutcast += lineSpace;
						shoutcast += getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
						shoutcast += lineSpace;
						shoutcast += getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}

					trackShoutcast = shoutcast;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					// Only description comes from the item; artist, album and year stay empty, so
					// onPrepareDialog hides those sections.
					trackDescription = audioItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewStreamUrl(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Ends the request: the fetch and its item are dropped, as showTrackInfo does first.
	 */
	static void finishTrackInfoRequest(Podcast_1593100697_3a05d2b5dc activity) {
		activity.pendingTask = null;
		activity.pendingItem = null;
	}

	/**
	 * A new info dialog starts at the top.
	 */
	static void prepareTrackInfoDialog(Podcast_1593100697_3a05d2b5dc activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Makes the filled texts the info dialog's contents: onPrepareDialog shows them, and
	 * recreation reopens the dialog, only while showingTrackInfo is set.
	 */
	static void applyTrackInfo(Podcast_1593100697_3a05d2b5dc activity) {
		activity.showingTrackInfo = true;
	}

	/**
	 * False for a null url or one equal to lastBadStreamUrl. With lastBadStreamUrl "a", "b" gives
	 * true and "a" gives false, and then the info dialog opens without scraping.
	 */
	private boolean isNewStreamUrl(String url) {
		return url != null && !url.equals(lastBadStreamUrl);
	}

	/**
	 * Needs the bound cache service to map a cache filename to a local path. An unbound service, a
	 * null name or an empty name gives false, as does a missing file.
	 */
	private boolean isCachedFileAvailable(String filename) {
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getLocalPath(filename)).exists();
	}

	/**
	 * Means the bound service holds this playlist, not that audio is sounding; a paused or stopped
	 * service still counts.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
	}

	/**
	 * Applies the mode to the service and the playlist, then stores its name under "REPEAT_MODE".
	 * commit writes synchronously before the toast is shown, and a null or empty announcement
	 * skips the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String announcement) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;

		// Save the setting
		SharedPreferences sharedPrefs = getSharedPreferences("net.rendavo.tiqabenafs.ibrahimelfiky.SoundBoardActivity",
				MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (announcement != null && announcement.length() > 0) {
			if (announcement != null && announcement.length() > 0) {
				if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(announcement);
					toast.show();
				}
			}
		}
	}

	/**
	 * Hands newPlaylist to the audio service. When the service holds a different playlist that is
	 * not the same list, it returns without handing anything over, so that playback is left alone.
	 * When the lists are the same but unequal, the current track is carried over before the
	 * handover. The service's player state is copied into newPlaylist whenever the service already
	 * had a playlist.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				// isEqualTo is checked against the playlist field. Both callers pass that field,
				// so an equal list skips the index carry-over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSame(newPlaylist)) {
						return;
					}
					// Carry the current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is kept when it still points at its current item.
					// Otherwise the current item is looked up in the new list, first as an item
					// and then by uri. With service index -1 and its current item at position 4 of
					// the new list, the new current index becomes 4.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOfItem(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Second route for sound setting, taken when the app may not write system settings. OK opens
	 * the system screen for this package, and onActivityResult picks up with the storage step.
	 */
	private void requestWriteSettingsThenSet(final int requestCode, int index) {
		// Always save these off, because we will not want to request again if the permission is
		// granted.
		permissionRequestCode = requestCode;
		permissionPosition = index;

		String message = getString(R.string.write_settings_permission_request);
		showChoiceDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						// The result comes back in onActivityResult()
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:net.rendavo.tiqabenafs.ibrahimelfiky"));
						startActivityForResult(settingsIntent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					case DialogInterface.BUTTON_NEUTRAL:
					default:
						permissionRequestCode = -1;
						permissionPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionPosition = -1;
			}
		});
	}

	/**
	 * Stores the text in statusText so onSaveInstanceState keeps it. The title view is looked up
	 * lazily, because playItemAt and onStop clear the cached reference.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Marks the index current on the playlist even when nothing can play yet. Playback starts only
	 * with both an adapter item at that index and a bound service. The start intent carries the
	 * stored seek position when the cache service has one of 0 or more, so playback resumes where
	 * it stopped.
	 */
	private void playItemAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// Manually trigger playback
		EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter == null ? null : adapter.getItem(index);

		if (audioItem != null && audioService != null) {

			// Make sure the audio service has the latest playlist
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			// The service is given this playlist and set active before the play intent, so the
			// intent's track index refers to this list.
			audioService.setActive(true);

			Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			startIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.TRACK_INDEX", index);

			// Resume from the stored seek position, if there is one
			if (cacheService != null) {
				int seekPosition = cacheService.getProgress(audioItem.uri);
				if (seekPosition >= 0) {
					startIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.SEEK_TO", seekPosition);
				}
			}

			startService(startIntent);

			trackTitleView = null;
			// Binding again only when not bound gives this screen service callbacks after playback
			// starts. The play itself was already sent by startService.
			if(!serviceBound) {
				// Bind the audioConnection service only when needed
				serviceBindRequested = true;
				bindService(startIntent,audioConnection,BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks run in this order: storage mounted, playlist present, index valid, item not a stream,
	 * and telephony for ringtones. The first that fails shows a toast and stops. Passing all of
	 * them hands the item, audio folder and type to SetRingtoneService, which reports through the
	 * RINGTONE_SET and ERROR broadcasts.
	 */
	private void setAsSound(int index, int ringtoneType)
	{
		if (!isExternalStorageMounted()) {
			String nameStr = getSoundTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, nameStr),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(index)) {
				audioItem = playlist.getItem(index);
			}

			if (audioItem != null) {

				if (audioItem.type.isStream()) {
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					return;
				}

				// Ringtones can't be set on devices without phone service
				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				// Start a service call
				Intent audioIntent = new Intent(this, SetRingtoneService.class);
				audioIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.SetRingtoneService.AUDIO_ITEM", audioItem);
				audioIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
				audioIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(audioIntent);

			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names. Any other value throws
	 * IllegalArgumentException; callers pass only those three.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		String nameStr = "";
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameStr = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameStr = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				nameStr = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return nameStr;
	}

	/**
	 * Yields "podcast_event".
	 */
	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Puts an empty playlist, built with this screen's name, modes and episode activity class,
	 * into the manager's static slot. It then starts the EXPAND action with the four track array
	 * resource ids and saving enabled. The spinner starts here, and the PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.Podcast_1593100697_3a05d2b5dc.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast_1593100697_3a05d2b5dc_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Podcast_1593100697_3a05d2b5dc/podcast_playlist_1";
		builder.advanceMode = ADVANCE_MODE;
		builder.playbackOrder = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "net.rendavo.tiqabenafs.ibrahimelfiky.Podcast_1593100697_3a05d2b5dc_Episode";

		Podcast_1593100697_3a05d2b5dc_PlaylistManager.setLoadedPlaylist(builder.build());

		expandIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1593100697_3a05d2b5dc_track_files);
		expandIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1593100697_3a05d2b5dc_track_titles);
		expandIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1593100697_3a05d2b5dc_track_descriptions);
		expandIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1593100697_3a05d2b5dc_track_types);

		expandIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.PlaylistManager.extra.FILENAME", "Podcast_1593100697_3a05d2b5dc_playlist.json");
		expandIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use; later calls swap in the current playlist and, when bound,
	 * the cache controller. It then restores the scroll position. An index from autoPlayTrack, or
	 * track 0 when autoPlayOnLoad is set, plays only if the service is stopped, or is paused while
	 * holding another playlist.
	 */
	private void refreshAdapter() {

		if(recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new EpisodeListAdapter(this, this,
					this, playlist, cacheService, R.layout.podcast_list_row_podcast_1593100697_3a05d2b5dc));
		} else {
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCacheController(cacheService);
				}
			}
		}
		restoreListScroll();

		if (playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				// Manually trigger playback on the specified track.
				boolean isPlaylistPlaying = playlist.isSame(audioService.getPlaylist());
				// && binds tighter than ||. A service paused on this playlist is left paused,
				// while one paused on another playlist switches to this one.
				if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying) {
					playItemAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayOnLoad) {
				// Manually trigger playback on the first track.
				boolean isPlaylistPlaying = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying) {
					playItemAt(0);
				}
			}
			// Cleared whenever both playlist and service exist, even when nothing was played, so a
			// later refresh does not start playback.
			autoPlayOnLoad = false;
		}
	}

	private Playlist.PlaybackOrder getPlaybackOrder() {
		Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
		if (playbackOrder == null) {
			if (playlist != null) {
				playbackOrder = playlist.playbackOrder;
			} else if (audioService != null) {
				playbackOrder = audioService.getPlaybackOrder();
			} else {
				playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return playbackOrder;
	}

	/**
	 * Reads "listIndex" from this activity's private preferences, defaulting to 0, and scrolls the
	 * list there.
	 */
	private void restoreListScroll() {
		// Restore the list scroll position
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row as "listIndex", using 0 when none is fully visible
	 * (NO_POSITION). With a playlist it also stores the player state name and current track.
	 * commit writes synchronously.
	 */
	private void saveListState() {
		if (layoutManager != null) {

			// Save the list scroll position
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			// Store the scroll position and the player state
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Before Android M no runtime grant exists for writing settings, so it returns true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE, as on a device
	 * without phone service, gives false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null ||telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only MEDIA_MOUNTED passes, so read-only or removed storage gives false.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise it sets
	 * progressWhenReady so onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshSpinner() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Puts the current playlist in the manager's static slot and starts the SAVE action on this
	 * screen's json file. The PLAYLIST_SAVED reply needs no handling.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.Podcast_1593100697_3a05d2b5dc.PlaylistManager.action.SAVE",
				null, this, Podcast_1593100697_3a05d2b5dc_PlaylistManager.class);
		saveIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.PlaylistManager.extra.FILENAME",
				"Podcast_1593100697_3a05d2b5dc_playlist.json");
		Podcast_1593100697_3a05d2b5dc_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Cache service binding, made in onStart and released in onStop.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
			cacheConnected = true;

			// Current filename and loaded file are set in this order on each connect. The
			// resulting LOADED broadcast starts one more sync.
			cacheService.setCurrentFilename("audio_cache.dat");
			cacheService.loadCache("Podcast_1593100697_3a05d2b5dc_cache.dat");

			// A cache connection arriving while the service plays this playlist re-marks the
			// service active.
			if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) ) {
				audioService.setActive(true);
			}

			EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheController(cacheService);
			}

			// Checks cache entries against files and playback as soon as the controller is
			// available.
			cacheTask = new CacheSyncTask();
			if (cacheTask != null) {
				cacheTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheConnected = false;
			cacheSnapshot = null;
			// The adapter stops reading from a service that is gone.
			EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheController(null);
			}
		}
	};

	/**
	 * Audio service binding, requested by onStart or playItemAt.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).reference.get();
			serviceBound = true;
			// With no playlist yet, only the menu is refreshed. Playlist handling happens later in
			// the playlist receiver through syncPlaylist.
			if (playlist == null || audioService == null) {
				supportInvalidateOptionsMenu();
				return;
			}

			// Sync controls here from the audio service
			Playlist audioServicePlaylist = audioService.getPlaylist();
			boolean haveCachedPlaylist = (audioServicePlaylist != null
					&& audioServicePlaylist.size() != 0);

			// A service holding a non-empty playlist keeps it. When that list is the same as this
			// one, the screen adopts the service's instance along with its current index and
			// state. A service with no or an empty playlist receives this one.
			if (haveCachedPlaylist) {
				// Take over the service's playlist if it matches this one
				if (playlist.isSame(audioServicePlaylist)) {
					playlist = audioServicePlaylist;
					audioService.playerType = 2;
					audioService.setActive(true);

					// Force an update to the UI to match the service
					EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(audioServicePlaylist);
				}

			} else {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			cacheTask = new CacheSyncTask();
			if (cacheTask != null) {
				cacheTask.execute();
			}

			// Unlike refreshAdapter, this path plays the requested track without checking the
			// service state. Both flags are consumed so the request runs once.
			if (autoPlayTrack >= 0) {
				playItemAt(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayOnLoad = false;
			} else if (autoPlayOnLoad) {
				playItemAt(0);
				autoPlayOnLoad = false;
			}

			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Copies the service position into the seek bar and time text, reposting itself every 1000 ms
	 * while the service plays and stopping once it does not. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {

			if (audioService == null || seekBar == null) return;

			int pos = audioService.getPosition();
			if (pos != -1) {

				seekBar.setProgress(pos);
				String time = FormatUtils.formatTime(pos);
				if (currentTimeView == null) {
					currentTimeView = findViewById(R.id.time_current);
				}
				if (currentTimeView != null) {
					currentTimeView.setText(time);
				}

			} else {

				seekBar.setProgress(pos);
				String time = "0:00";
				if (currentTimeView == null) {
					currentTimeView = findViewById(R.id.time_current);
				}
				if (currentTimeView != null) {
					currentTimeView.setText(time);
				}
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Reconciles each cache entry of the playlist with the files on disk and with the audio
	 * service's playback state, off the main thread. It returns a Boolean saying whether anything
	 * changed, and onPostExecute rebinds the list only then.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object ... dummy)
		{
			// onStop and onDestroy clear the fields on the main thread while this loop runs, so it
			// works with the services as they are when it starts.
			final AudioCacheService cacheService = Podcast_1593100697_3a05d2b5dc.this.cacheService;
			final AudioService audioService = Podcast_1593100697_3a05d2b5dc.this.audioService;
			boolean changed = false;

			if (playlist != null && cacheService != null) {

				// Storage and network readiness are read once per pass and apply to every entry.
				boolean storageReady = ConnectivityChecker.isStorageReady();
				boolean canDownload = ConnectivityChecker.canDownload();
				if (audioService != null) {
					// Determine if an item is currently playing. This can only be true if the audio
					// service is attached and references the same playlist.
					boolean hasCurrentAudioItem = playlist.isSame(audioService.getPlaylist());
					// When the service holds another playlist, no item counts as current, because
					// the playing and paused status updates further down also require
					// hasCurrentAudioItem.
					AudioItem currentAudioItem = hasCurrentAudioItem ? audioService.getCurrentItem() : AudioItem.empty();

					int size = playlist.size();
					for (int i=0; i < size; i++) {
						// Allow the process to be cancelled in the middle of loop
						if (isCancelled()) break;

						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null)
							continue;

						String url = audioItem.uri;
						boolean hasCurrentItem = audioItem.isSame(currentAudioItem);
						if (cacheService.isInCache(url)) {
							CacheItem cacheItem = cacheService.getItem(url);
							// Local entries are only marked unavailable, when storage is not ready
							// or the file is missing. Remote DOWNLOADED entries become available
							// if their file exists and revert to NONE if it does not, so a removed
							// file becomes downloadable again.
							if (cacheItem.isLocal) {
								// Local file
								if (!(storageReady && isCachedFileAvailable(cacheItem.filename))) {
									cacheService.setAvailable(url, false);
									changed = true;
								}
							} else {
								// Remote file
								if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (storageReady && isCachedFileAvailable(cacheItem.filename)) {
										cacheService.setAvailable(url, true);
									} else {
										cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
							}

							CacheItem.CacheStatus status = cacheItem.status;
							// QUEUED entries start downloading only with network access and only
							// for remote items that are not streams. The cache call's second
							// argument is false, as in the context menu download.
							if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
								if (audioItem.isRemote() && !audioItem.type.isStream()) {
									cacheService.download(audioItem.uri, false);
								}
							} else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
								// A PLAYING or STREAMING mark on a track that is not the service's
								// current one is turned to STOPPED. Say item 2 is still marked
								// PLAYING while item 1 streams: item 2 becomes STOPPED, item 1
								// becomes STREAMING, and the pass reports a change.
								if (!hasCurrentAudioItem || !hasCurrentItem) {
									// Force to stop
									cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
						}

						if (hasCurrentAudioItem && hasCurrentItem) {
							if (audioService.isPlaying()) {
								cacheService.setStatus(url, audioService.isStreaming()
										? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
								changed = true;
							} else if (audioService.isPaused()) {
								cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
								changed = true;
							}
						}
					}

				} else {
					// Without the audio service only the local availability is checked

					int size = playlist.size();
					// With no audio service only availability is checked. The continue statements
					// skip entries needing no update, so only real updates set changed.
					for (int i=0; i < size; i++) {
						// Allow the process to be cancelled in the middle of loop
						if(isCancelled()) break;

						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null)
							continue;

						String url = audioItem.uri;
						if (cacheService.isInCache(url)) {
							CacheItem item = cacheService.getItem(url);
							if (item.isLocal) {
								if (!(storageReady && isCachedFileAvailable(item.filename))) {
									cacheService.setAvailable(url, false);
								} else {
									continue;
								}
							} else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
								if (storageReady && isCachedFileAvailable(item.filename)) {
									cacheService.setAvailable(url, true);
								} else {
									cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
								}
							} else {
								continue;
							}
							changed = true;
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = cacheService;
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// doInBackground returns a Boolean on every path, so the cast holds. A cancelled task
			// skips the refresh.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Builds an episode's menu; each item carries the index as its id. Without a bound cache
	 * service only the header and share are offered. A remote item that is not downloaded gets
	 * download, stream and transport items, and a local or downloaded one gets play, transport and
	 * delete items. For example, a remote episode with status NONE and downloads enabled offers
	 * download and play, download and stream, plus rewind if it has stored progress.
	 */
	@Override
	public final void onCreateEpisodeContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {

			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (cacheService != null) {

				if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal() && !cacheService.isDownloaded(audioItem.uri)) {
					if (downloadOptionsEnabled) {
						boolean haveItemCachedLocally = true;
						if (cacheService != null) {
							CacheItem.CacheStatus status = cacheService.getStatus(audioItem.uri);
							// QUEUED, DOWNLOADING, DOWNLOADED and PLAYING count as already cached
							// or on the way, so no download item is offered for them.
							if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
									&& status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) {
								haveItemCachedLocally = false;
							}
						}

						if (!haveItemCachedLocally) {

							// Download and play is left out while the item streams; plain download
							// is still offered.
							if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(CONTEXT_DOWNLOAD_AND_PLAY_GROUP, index, Menu.NONE,
										R.string.audio_context_menu_download_and_play);
							}

							menu.add(CONTEXT_DOWNLOAD_GROUP, index, Menu.NONE,
									R.string.audio_context_menu_download);
						}
					}

					boolean isCurrentlyDownloading = false;
					if (cacheService != null) {
						CacheItem.CacheStatus status = cacheService.getStatus(audioItem.uri);
						isCurrentlyDownloading = (status == CacheItem.CacheStatus.DOWNLOADING);
					}

					if (isCurrentlyDownloading) {
						// Offer to cancel the current download
						menu.add(CONTEXT_CANCEL_DOWNLOAD_GROUP, index, Menu.NONE,
								R.string.audio_context_menu_cancel_download);
					}

					boolean canStream = false;
					if (cacheService != null) {
						CacheItem.CacheStatus status = cacheService.getStatus(audioItem.uri);
						// Stream is offered unless the item already streams, downloads, is
						// downloaded or plays.
						if (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) {
							canStream = true;
						}
					}

					if (canStream) {
						menu.add(CONTEXT_STREAM_GROUP, index, Menu.NONE, R.string.audio_context_menu_stream);
					}

					boolean isCurrentTrack = audioService != null
							&& playlist.isSame(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					if (isCurrentTrack && audioService.isPlaying()) {
						// Offer to pause the current track
						menu.add(CONTEXT_PAUSE_GROUP, index, Menu.NONE, R.string.audio_context_menu_pause);
					}
					// Stop is offered for the service's current track while playing or paused, and
					// rewind only once its position is past 0. Other tracks get rewind only when
					// the cache service has stored progress above 0.
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						// Offer to stop the current track
						menu.add(CONTEXT_STOP_GROUP, index, Menu.NONE, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							// Offer to rewind the current track
							menu.add(CONTEXT_REWIND_GROUP, index, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(audioItem.uri) > 0) {
						menu.add(CONTEXT_REWIND_GROUP, index, Menu.NONE, R.string.audio_context_menu_rewind);
					}

				} else {

					boolean isCurrentTrack = audioService != null
							&& playlist.isSame(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					// This branch reads the state copied into the playlist, not a live query of
					// the service.
					AudioService.PlayerState playerState = playlist.state;

					// Play is offered unless this is the current track and already playing, so a
					// paused current track offers play again.
					if (!isCurrentTrack || playerState != AudioService.PlayerState.Playing) {
						menu.add(CONTEXT_PLAY_GROUP, index, Menu.NONE, R.string.audio_context_menu_play);
					}

					if (isCurrentTrack) {
						// Pause covers Preparing too, so a track still loading can be paused.
						if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing) {
							menu.add(CONTEXT_PAUSE_GROUP, index, Menu.NONE, R.string.audio_context_menu_pause);
						}
						if(playerState != AudioService.PlayerState.Stopped) {
							menu.add(CONTEXT_STOP_GROUP, index, Menu.NONE, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(CONTEXT_REWIND_GROUP, index, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(audioItem.uri) > 0) {
						menu.add(CONTEXT_REWIND_GROUP, index, Menu.NONE, R.string.audio_context_menu_rewind);
					}

					// Support deleting local files
					if (audioItem != null && cacheService.isDownloaded(audioItem.uri)) {
						menu.add(CONTEXT_DELETE_GROUP, index, Menu.NONE, R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareEnabled) {
				menu.add(CONTEXT_SHARE_GROUP, index, Menu.NONE, R.string.audio_context_menu_share);
			}

		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1593100697_3a05d2b5dc_activity_title);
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

	/**
	 * Access to this activity is checked through the shared static checker with the key
	 * "material".
	 */
	@Override
	protected boolean isParentReachable() {
		// Handle restricted access to this activity
		return accessChecker.isAccessible(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The settings screen's resultCode is not used; the grant is read again through
	 * canWriteSettings. A grant with a pending request moves on to the storage permission step,
	 * and a refusal clears the pending request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionPosition != -1) {
					// We have permission to complete the file save now. Advance to next stage
					requestStorageThenSet(permissionRequestCode, permissionPosition);
				}

			} else {
				// Reset the request codes
				permissionRequestCode = -1;
				permissionPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player bar buttons. Play, pause and stop need a bound service. Play hands over
	 * this playlist and sends the current index, or 0 when there is no playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			Intent serviceIntent = null;
			if (id == R.id.play) {
				if (audioService != null) {

					// Make sure the audio service has the latest playlist
					audioService.setPlaylist(playlist);

					audioService.playerType = 2;

					serviceIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					serviceIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.PLAYER_TYPE", 2);
					startService(serviceIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}

			} else if (id == R.id.pause) {
				if (audioService != null) {
					serviceIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}

			} else if (id == R.id.stop) {
				if (audioService != null) {
					serviceIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}

			} else if (id == R.id.prev) {
				// When the service holds this playlist, previous is sent to it. Otherwise only the
				// playlist's current index moves and the list is rebound; nothing plays.
				if (isPlaylistPlaying()) {
					// Main track is playing. Send the intent
					serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);

				} else {
					// Update the track here to make it look like it is working
					if (playlist != null) {
						playlist.previous();

						// Refresh the list
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();

					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					// Main track is playing. Send the intent
					serviceIntent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);

				} else {
					// Update the track here to make it look like it is working
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceTrigger.MANUAL);

						// Refresh the list
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();

					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (id == R.id.indicator_shuffle) {

				if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
					Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}

			} else if (id == R.id.indicator_repeat) {

				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF, announcing each step in a
				// toast. With no playlist the current mode counts as OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * An item id of -1 is not an episode index and goes to the superclass. Every handled group
	 * returns true, even when a guard skipped the action. The track info group stores the item and
	 * opens the wait dialog, and that dialog's prepare step starts the fetch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id != -1) {

			int groupId = item.getGroupId();
			Intent serviceIntent = null;
			if (groupId != CONTEXT_VIEW_TRACK_INFO_GROUP) {
				switch (groupId) {
					case CONTEXT_PLAY_GROUP:
					case CONTEXT_STREAM_GROUP:

						playItemAt(id);

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						break;

					case CONTEXT_PAUSE_GROUP:

						if (audioService != null && playlist != null) {
							// Pause, stop and rewind act on the service only for the current track
							// of this playlist, so a stale menu cannot pause another screen's
							// audio.
							boolean isCurrentTrack = playlist.isSame(audioService.getPlaylist())
									&& playlist.isCurrentIndex(id);
							if (isCurrentTrack) {
								audioService.playerType = 2;
								audioService.setActive(true);

								serviceIntent = new Intent(audioService.getPauseAction(), null, this,
										audioService.getClass());
								startService(serviceIntent);
							}
						}

						break;

					case CONTEXT_STOP_GROUP:

						if (audioService != null && playlist != null) {
							boolean isCurrentTrack = playlist.isSame(audioService.getPlaylist())
									&& playlist.isCurrentIndex(id);
							if (isCurrentTrack) {
								audioService.playerType = 2;
								audioService.setActive(true);

								serviceIntent = new Intent(audioService.getStopAction(), null, this,
										audioService.getClass());

								startService(serviceIntent);
							}
						}

						break;

					case CONTEXT_REWIND_GROUP:

						// Rewinding the current track seeks to 0 and clears its stored progress.
						// Any other track only has its stored progress cleared, so its next play
						// starts at the beginning.
						boolean playlistHasChanged = false;
						if (audioService != null && playlist != null) {
							boolean isCurrentTrack = playlist.isSame(audioService.getPlaylist())
									&& playlist.isCurrentIndex(id);
							if (isCurrentTrack) {
								audioService.playerType = 2;
								audioService.setActive(true);

								audioService.seekTo(0);
								if (cacheService != null) {
									cacheService.setProgress(playlist.getUri(id), 0);
								}

								playlistHasChanged = true;
							} else if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(id), 0);
								playlistHasChanged = true;
							}

							if (playlistHasChanged) {
								// Manually refresh the list
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							}
						}

						break;

					case CONTEXT_DELETE_GROUP:

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								// A bound service deletes directly. Otherwise a DELETE intent with
								// the uri starts the cache service.
								if (cacheService != null) {
									cacheService.deleteCachedFile(audioItem.uri);
								} else {
									serviceIntent = new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FROM_URI", audioItem.uri);
									startService(serviceIntent);
								}
							}
						}

						break;

					case CONTEXT_DOWNLOAD_AND_PLAY_GROUP:

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null && audioItem.isRemote() && !audioItem.type.isStream()) {
								// The fresh request code keeps this play PendingIntent from
								// matching earlier ones. The cache service receives it to start
								// playback once the file is in.
								int requestCode = RequestCodeGenerator.next();
								PendingIntent playIntent = buildPlayPendingIntent(this, playlist, id,
										audioItem.title, requestCode);
								if (playIntent != null) {
									if (cacheService != null) {
										cacheService.downloadFile(audioItem.uri, false, true, playIntent);

									} else {
										serviceIntent = new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										serviceIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FROM_URI", audioItem.uri);
										serviceIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.AUTOPLAY", true);
										serviceIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.AUTOPLAY_INTENT", playIntent);
										startService(serviceIntent);
									}

									getAnalyticsEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}

						break;

					case CONTEXT_DOWNLOAD_GROUP:

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null && audioItem.isRemote() && !audioItem.type.isStream()) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false);
								} else {
									serviceIntent = new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FROM_URI", audioItem.uri);
									serviceIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.AUTOPLAY", false);
									startService(serviceIntent);
								}
							}
						}

						break;

					case CONTEXT_CANCEL_DOWNLOAD_GROUP:

						if (playlist != null && cacheService != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.uri);
							}
						}

						break;

					case CONTEXT_RINGTONE_GROUP:

						// All three sound actions go through the same chain: when settings may be
						// written, the storage check follows; otherwise the write-settings screen
						// comes first.
						if (ringtoneAllowed) {
							if (canWriteSettings()) {
								requestStorageThenSet(RINGTONE_REQUEST_CODE, id);
							} else {
								requestWriteSettingsThenSet(RINGTONE_REQUEST_CODE, id);
							}
						}

						break;

					case CONTEXT_NOTIFICATION_GROUP:

						if (notificationAllowed) {
							if (canWriteSettings()) {
								requestStorageThenSet(NOTIFICATION_REQUEST_CODE, id);
							} else {
								requestWriteSettingsThenSet(NOTIFICATION_REQUEST_CODE, id);
							}
						}

						break;

					case CONTEXT_ALARM_GROUP:

						if (alarmAllowed) {
							if (canWriteSettings()) {
								requestStorageThenSet(ALARM_REQUEST_CODE, id);
							} else {
								requestWriteSettingsThenSet(ALARM_REQUEST_CODE, id);
							}
						}

						break;

					case CONTEXT_SHARE_GROUP:

						if (shareEnabled) {

							Intent shareIntent = null;
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(id);
								if (audioItem != null) {
									String trackLabel = buildTrackLabel(audioItem);
									// Fallback for an empty label: "listening to" with the app's
									// name.
									if (trackLabel.length() == 0) {
										String appName = AppTitles.getAppName(this, themeColor);
										trackLabel = getString(R.string.listening_to, appName);
									}

									shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (shareIntent != null) startActivity(shareIntent);
						}
						break;

					default:
						return super.onContextItemSelected(item);
				}

			} else if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if(audioItem != null) {
					pendingItem = audioItem;
					showDialog(DIALOG_TRACK_INFO_WAIT);
				}
			}

			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the list, then restores the dialog, status and refresh flags from the bundle and
	 * reads the auto-play extra. It then picks a playlist source: a load through the manager for
	 * expandable lists, or a list built from the track arrays for the rest. It does neither when
	 * the manager is already loading, in which case the loaded broadcast brings the playlist
	 * later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create and assign the broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1593100697_3a05d2b5dc_activity_title);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) themeColor = AppTitles.getColor(this);

		// Get the restored instance state
		boolean fetchingTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// "LastBad7Html" is the key used for lastBadStreamUrl, matching onSaveInstanceState.
			lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			fetchingTrackInfo = (pendingItem != null);
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			fetchingTrackInfo = false;
		}

		// Receive intent data
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Initially no playlists are auto-loading
		autoPlayOnLoad = false;

		// Load the playlist here unless the playlist manager is already loading it
		if (!Podcast_1593100697_3a05d2b5dc_PlaylistManager.isLoading(this)) {

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast_1593100697_3a05d2b5dc_track_types, R.array.Podcast_1593100697_3a05d2b5dc_track_files);
			if (playlistExpandable) {
				// Request expansion immediately
				refreshActionNeeded = true;
				long maxAge;

				// Max age is 0 whenever the saved state shows the info dialog open or a fetch
				// pending; otherwise it is one day in milliseconds.
				if (showingTrackInfo || fetchingTrackInfo) {
					maxAge = 0;
				} else {
					// One day
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				startPlaylistLoad(maxAge);

			} else {

				// Build the playlist from the track array resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Podcast_1593100697_3a05d2b5dc/podcast_playlist_1";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Podcast_1593100697_3a05d2b5dc_track_files,
						R.array.Podcast_1593100697_3a05d2b5dc_track_titles,
						R.array.Podcast_1593100697_3a05d2b5dc_track_descriptions,
						R.array.Podcast_1593100697_3a05d2b5dc_track_types);
				tracksBuilder.advanceMode = ADVANCE_MODE;
				tracksBuilder.playbackOrder = getPlaybackOrder();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.activityClassName = "net.rendavo.tiqabenafs.ibrahimelfiky.Podcast_1593100697_3a05d2b5dc_Episode";
				// A built list has no load broadcast coming, so the adapter is filled right away.
				playlist = tracksBuilder.build();

				// For non-expandable lists there is no loading task, so populate the list now
				refreshAdapter();
			}

		} else {

			// After recreation the two flags come from the bundle, so they are recomputed only on
			// a fresh start.
			if (savedInstanceState == null) {
				refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1593100697_3a05d2b5dc_track_types,
						R.array.Podcast_1593100697_3a05d2b5dc_track_files);
			}

			// Make sure the expand playlist progress spinner shows if we are waiting on data
			if (Podcast_1593100697_3a05d2b5dc_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show an ad, if this activity is configured for ads
		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

		// The current display rotation is recorded for this instance.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Managed dialogs are created once per id and reused, while onPrepareDialog runs on each show.
	 * Cancelling the wait dialog cancels and forgets the running task, if there is one. The info
	 * dialog's OK and cancel clear showingTrackInfo so a later recreation does not reopen it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO_WAIT:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {

							pendingTask.cancel(true);

							pendingTask = null;
							pendingItem = null;

							removeDialog(DIALOG_TRACK_INFO_WAIT);
						}
					}
				});
				break;

			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				// Inflated with a null parent because the AlertDialog supplies the container.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				AlertDialog trackInfoDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

				dialog = trackInfoDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item stays as an always-shown action only with showShareAction; otherwise it is
	 * removed. The refresh item is kept only when refreshActionNeeded is set, and then a deferred
	 * spinner request starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareAction) {
			// Make sure this action is available as an action bar button if we need it
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshActionNeeded) {
			refreshItem = menu.findItem(R.id.refresh);

			// Start the spinner if it was requested before the menu existed
			if (progressWhenReady) startRefreshSpinner();

		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Bindings and receivers were already released in onStop. This drops the info task, its item
	 * and the service reference.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Options menu actions. A non-null startIntent is launched at the end and marks the item
	 * handled, and anything left unhandled goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = true;

		Intent startIntent = null;
		switch (item.getItemId()) {

			case R.id.goto_current_track:
				// Same condition as onPrepareOptionsMenu. The playlist goes into the manager's
				// slot for the episode screen before the intent is launched at the end.
				boolean isPlaylistPlaying = playlist != null && audioService != null && playlist.isSame(audioService.getPlaylist());
				int index = playlist== null ? -1 : playlist.getCurrentIndex();
				if (isPlaylistPlaying && index != -1) {
					startIntent = new Intent(this, Podcast_1593100697_3a05d2b5dc_Episode.class);
					startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startIntent.putExtra("TRACK_INDEX", index);
					Podcast_1593100697_3a05d2b5dc_PlaylistManager.setLoadedPlaylist(playlist);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.share:
				String trackLabel = "";
				// Share text prefers the service's now-playing text, left out when it equals the
				// no_track string, followed by the current item's uri. Without a loaded track it
				// uses the playlist's current item through buildTrackLabel, and finally the app
				// name.
				if (audioService != null && audioService.isTrackLoaded()) {

					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						trackLabel = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (trackLabel.length() > 0) {
							trackLabel += " ";
						}
						trackLabel += audioItem.uri;
					}

				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackLabel = buildTrackLabel(playlist.getCurrentItem());
				}

				if (trackLabel.length() == 0) {
					String appName = AppTitles.getAppName(this, themeColor);
					trackLabel = getString(R.string.listening_to, appName);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);

				startActivity(shareIntent);
				break;

			case R.id.preferences:
				startIntent = new Intent(this, PodcastPreferences.class);
				break;

			case R.id.shuffle_mode_off: {
				Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
				// Both shuffle items report unhandled, so they pass to the superclass.
				isHandled = false;
				break;
			}

			case R.id.shuffle_mode_on: {
				Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
				isHandled = false;
				break;
			}

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					isHandled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					isHandled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					isHandled = false;
				}
				break;

			case R.id.refresh:
				// The scroll position is saved first because the expanded list replaces the
				// adapter data, and refreshAdapter restores the scroll from preferences.
				saveListState();

				// Request expansion
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;

			default:
				isHandled = false;
				break;

		}

		if (startIntent != null) {
			startActivity(startIntent);
			isHandled = true;
		}

		// Call through to the super class if we have not been handled
		return isHandled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saving on every pause keeps scroll and player state current even if the process is ended
		// in the background.
		saveListState();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, each of five sections shows its heading, divider line and text only
	 * when its text is non-empty and is GONE otherwise. The title falls back to
	 * track_has_no_title. For the wait dialog, it starts the fetch that suits pendingItem: stream
	 * scrape, asset read or local file read.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {

				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText((trackTitle != null && trackTitle.length() > 0)
							? trackTitle : getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text has been laid out;
							// scrolling earlier would be clamped to the old content height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

			}
		} else if (id == DIALOG_TRACK_INFO_WAIT) {
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				// A stream whose uri equals lastBadStreamUrl opens the dialog with empty stream
				// info instead of scraping again.
				if (audioItem.type.isStream()) {
					// Streams (remote)
					if (isNewStreamUrl(audioItem.uri)) {
						pendingItem = audioItem;
						// A null result records the uri, so reopening the dialog does not
						// scrape it again. lastBadStreamUrl is also saved with the instance
						// state.
						PendingTrackTask.Callback callback = new StreamInfoLoader(audioItem.uri,
								new TrackInfoMetadataListener(this, audioItem));

						StreamScraperTask task = new StreamScraperTask(callback);
						pendingTask = task;
						task.execute(new String[]{audioItem.uri});

					} else {
						showTrackInfo(audioItem, StreamInfo.empty());
					}

				} else {
					pendingItem = audioItem;
					PendingTrackTask.Callback callback = new PendingTrackTask.Callback() {
						@Override
						public void onResult(StreamInfo streamInfo) {
							// The info tasks deliver no tags, so none are handed on and the
							// artist, album and year rows stay hidden.
							new TrackInfoResultCallback(Podcast_1593100697_3a05d2b5dc.this, audioItem)
									.onTrackInfoLoaded(null);
						}
					};

					if (audioItem.isAsset()) {
						// Pre-packaged assets
						AssetInfoTask task = new AssetInfoTask(callback);
						this.pendingTask = task;
						try {
							String filename = audioItem.uri;
							// Assets live under the playlist's audio folder when one is set.
							// Folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
							String audioFolder = playlist.audioFolder;
							if (audioFolder != null && !"".equals(audioFolder)) {
								filename = audioFolder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[] {afd});

						} catch (IOException exc) {

							// When the asset cannot be opened, the pending state is cleared and
							// the dialog is shown from the item alone on the next main-thread
							// pass.
							exc.printStackTrace();
							pendingTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(this, audioItem));
							}
						}
					} else {
						// Other files
						LocalInfoTask task = new LocalInfoTask(callback);
						this.pendingTask = task;
						task.execute(new String[]{audioItem.uri});
					}
				}

			} else {
				// Nothing to fetch, so the wait dialog is closed on the next main-thread pass
				// and a toast says so.
				if (handler != null) {
					handler.post(new TrackInfoFailedRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			// Go-to-current-track is visible only when the service holds this playlist and it has
			// a current index.
			boolean isPlaylistPlaying = playlist != null && audioService != null && playlist.isSame(audioService.getPlaylist());
			int index = playlist== null ? -1 : playlist.getCurrentIndex();
			item.setVisible(isPlaylistPlaying && index != -1);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only the first grant result is read, and the track index comes from the saved
	 * permissionPosition. The pending fields are cleared whatever the outcome, so a refusal needs
	 * a new menu choice to ask again.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Always reset these regardless of what the results show
		permissionRequestCode = -1;
		permissionPosition = -1;
	}

	/**
	 * Applies only to expandable lists. An EXPANDED status expands again; SAVED reloads the file
	 * with a one-day max age; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Podcast_1593100697_3a05d2b5dc_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The flag marks this stop as part of a configuration change, and onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * pendingItem is written only when set, so a restored getParcelable gives null when no fetch
	 * was pending. The dialog's scroll offset is read from the live view only while the dialog
	 * shows; otherwise the last stored offset is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadStreamUrl);

		// Save the information window state and scroll position
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText",statusText);
	}

	/**
	 * Binds the audio service with a START intent unless bound or already pending. It starts the
	 * cache service before binding to it, so the service stays up after this screen unbinds.
	 * BIND_ABOVE_CLIENT ranks the cache service above this activity in importance. An already
	 * connected cache reloads its file instead.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Read the play mode preference
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the audio service
		if(!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent startIntent = new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}

		// Start the cache service and bind to it
		if (!cacheConnected && !cacheBinding) {
			cacheBinding = true;

			Intent startIntent = new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			bindService(startIntent, cacheConnection,
					BIND_AUTO_CREATE | BIND_ABOVE_CLIENT);

		} else if (cacheConnected && cacheService != null) {

			// Re-load the cache file
			cacheService.setCurrentFilename("audio_cache.dat");
			cacheService.loadCache("Podcast_1593100697_3a05d2b5dc_cache.dat");
		}

		// Register the receivers
		if (cacheReceiver == null) {
			IntentFilter cacheServiceFilter = new IntentFilter("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.DOWNLOADED");
			cacheServiceFilter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.STATUS_CHANGE");
			cacheServiceFilter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheServiceFilter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.DELETED");
			cacheServiceFilter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.LOADED");
			cacheServiceFilter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.CANCELLED");
			cacheServiceFilter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.ERROR");
			cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, cacheServiceFilter);
			}
		}

		if (audioReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("net.rendavo.tiqabenafs.ibrahimelfiky.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, audioServiceFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("net.rendavo.tiqabenafs.ibrahimelfiky.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistServiceFilter = new IntentFilter("net.rendavo.tiqabenafs.ibrahimelfiky.Podcast_1593100697_3a05d2b5dc.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistServiceFilter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.Podcast_1593100697_3a05d2b5dc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistServiceFilter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.Podcast_1593100697_3a05d2b5dc.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistServiceFilter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.Podcast_1593100697_3a05d2b5dc.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistServiceFilter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.Podcast_1593100697_3a05d2b5dc.PlaylistManager.broadcast.ERROR");
			playlistServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistServiceFilter);
			}
		}
	}

	/**
	 * Undoes onStart. It saves an expandable list unless the manager is already saving, cancels
	 * the sync task and unbinds the audio service, connected or pending. It detaches the cache
	 * controller from the adapter before saving the cache and unbinding it, then unregisters the
	 * receivers and drops cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save the list
		if (playlistExpandable && !Podcast_1593100697_3a05d2b5dc_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Clean up the task
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Disconnect the audio service here, or drop a binding still pending
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheController(null);
		}
		// Runs while cacheService is still set, since the unbind below clears it.
		AudioCacheService.saveCache(this, cacheService);

		// Disconnect the cache service here, or drop a binding still pending
		if (cacheConnected || cacheBinding) {
			unbindService(cacheConnection);
			cacheConnected = false;
			cacheBinding = false;
			cacheService = null;
		}

		// Unregister the receivers
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Null out the track view.
		trackTitleView = null;
		seekBar = null;

		// If refresh was running, stop it.
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		// -1 means no swatch colour, and the previous toolbar colour is kept.
		if (swatchColor != -1) toolbarColor = swatchColor;
	}

	/**
	 * Negative indices are ignored. The playlist is passed to the episode screen through the
	 * manager's slot along with TRACK_INDEX. The start itself goes to AdManager.showInterstitial
	 * inside an ActivityStarter.
	 */
	@Override
	public final void onEpisodeClick(int index) {
		if(index < 0) return;
		Intent intent = new Intent(this, Podcast_1593100697_3a05d2b5dc_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		Podcast_1593100697_3a05d2b5dc_PlaylistManager.setLoadedPlaylist(playlist);
		AdManager.showInterstitial(this, new ActivityStarter(this, intent));
	}
}
