/*
 * Shows one podcast episode and drives its playback and download from a detail screen. It keeps
 * the episode's place in a shared playlist, binds to the audio service and the cache service in
 * onStart and unbinds in onStop, and hears their state through three local broadcast receivers.
 * Each action either calls a bound service or sends it an intent. Every service event comes back
 * through the receivers, or through the connection callbacks, and updates the seek bar, the time
 * texts, the status line and the menus. The displayed track is set only through showTrack, and
 * most checks compare the service's playlist and track index against it.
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
import android.support.v4.content.LocalBroadcastManager;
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

public class Podcast31270_Episode extends AndromoActivity {
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.AccessChecker parentChecker = new AndromoActivity.AccessChecker();
	/**
	 * Index into the app title list. It stays -1 until onCreate looks it up, and showTrack passes
	 * it to AppTitles.
	 */
	int titleIndex = -1;
	/**
	 * Position of the shown episode in playlist, or -1 when none is shown. It changes only in
	 * showTrack after the item is found, and it is saved under the "Track" key.
	 */
	private int trackIndex = -1;
	private LocalBroadcastManager broadcastManager;
	/**
	 * May be swapped for the audio service's own instance when the two are the same playlist, so
	 * that the current index and state seen here are the service's.
	 */
	private Playlist playlist;

	/**
	 * When false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean shareEnabled = false;

	/**
	 * Gates the download entries in both the context menu and the options menu.
	 */
	private static boolean downloadsEnabled;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Set from the podcast preferences on every onStart. The play button and context item 15 pass
	 * it to playTrack.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Runs the delayed status refresh that follows a deleted-file broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * The pending flags are set before bindService returns. They stop onStart from binding twice,
	 * and they let onStop unbind a connection whose callback has not yet arrived.
	 */
	private boolean audioServiceConnected;
	private boolean cacheBound;
	private boolean audioBindPending;
	private boolean cacheBindPending;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private int toolbarColor;
	/**
	 * Starting tint, used until applyAccentColor replaces it with a swatch or theme colour.
	 */
	private int accentColor = 0xdfffffff;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * One instance of each listener is reused. updatePlayPauseButtons swaps them on the buttons
	 * area, while each button keeps its own.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * The visibility that the next blink tick applies.
	 */
	private boolean blinkVisible;
	// Toggles the current time text on each tick while blinking
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Each tick applies the stored visibility and then flips it, so the time text is shown on
		// every other tick.
		public void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * When the audio service connects, this reconciles its playlist with the one shown here.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.reference.get();
			// If the binder yields no service, the connection flag stays false and nothing is
			// reconciled.
			if (audioService == null) {
				return;
			}
			audioServiceConnected = true;
			updateSeekBar();
			if (playlist != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					// The playlist is the same, so this screen adopts the service's instance and
					// follows its index and state.
					if (playlist.isSame(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
					} else {
						// For a different playlist, it is handed over only while the service is
						// not preparing, playing or paused, so playback from another playlist
						// carries on.
						if (audioServicePlaylist.state != AudioService.PlayerState.Preparing && audioServicePlaylist.state != AudioService.PlayerState.Playing && audioServicePlaylist.state != AudioService.PlayerState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				} else {
					// The service has no playlist or an empty one, so this screen's playlist is
					// given to it under player type 2.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// The menu is rebuilt so that the go-to-track and download items reflect the newly
				// connected service.
				supportInvalidateOptionsMenu();
				// On reattaching to this track while it is paused, the time text blinks again as
				// it did before the screen left.
				if (audioService != null &&
					playlist.getCurrentIndex() == trackIndex &&
					audioService.getState() == AudioService.PlayerState.Paused) {
					AudioItem playlistItem = playlist.getCurrentItem();
					if (playlistItem != null && playlistItem.isSame(audioService.getCurrentItem())) {
						startBlinking();
					}
				}
			} else {
				// When no playlist is loaded yet, the service's playlist is adopted only if it was
				// set under player type 2 by this activity class, matched by full class name or by
				// a contained activity name.
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() > 0 && audioService.playerType == 2) {
					String myActivityClassName = Podcast31270_Episode.this.getClass().getName();
					if (myActivityClassName.equals(audioServicePlaylist.activityClassName) || myActivityClassName.contains(audioServicePlaylist.activityName)) {
						playlist = audioServicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			audioServiceConnected = false;
			audioService = null;
		}
	};

	/**
	 * Once the cache service connects, it loads the cache files and refreshes this track's status,
	 * saved position and download menu.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.reference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// The current filename is set before loadCache, and onStart repeats the same two
				// calls in the same order.
				audioCacheService.setCurrentFilename("audio_cache.dat");
				audioCacheService.loadCache("Podcast31270_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						// Saved progress is applied only when the service is not on this track.
						// Otherwise updateSeekBar and the broadcasts supply the live position.
						boolean serviceOnThisTrack = audioService != null && playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if (!serviceOnThisTrack) {
							restoreProgress(item.uri);
						}
					}
					updateDownloadMenu();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Returns NONE while the cache service is unbound, so callers treat an unbound cache like an
	 * unknown URI.
	 */
	private CacheItem.CacheStatus getCacheStatus(String uri) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(uri);
		} else {
			return CacheItem.CacheStatus.NONE;
		}
	}

	/**
	 * Applies only a positive saved position, in the same units as the seek bar. A stored 0 leaves
	 * the bar and the time text as they are.
	 */
	private void restoreProgress(String uri) {
		if (audioCacheService != null) {
			int savedProgress = audioCacheService.getProgress(uri);
			if (savedProgress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(savedProgress);
					setCurrentTimeText(FormatUtils.formatTime(savedProgress));
				}
			}
		}
	}

	/**
	 * A known cache status wins over the playback status. For example, a downloaded episode that
	 * starts playing shows DOWNLOADED rather than PLAYING, and an unknown one (NONE) shows
	 * PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus intendedStatus) {
		CacheItem.CacheStatus currentStatus = getCacheStatus(uri);
		if (currentStatus != CacheItem.CacheStatus.NONE) {
			return currentStatus;
		}
		return intendedStatus;
	}

	// Paused playback lets the current time blink
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Leaves the time text visible, so stopping between ticks never leaves it hidden. Nothing is
	 * done before the time view is looked up.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the bar up lazily because onStop clears the field.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Shows exactly one of play or pause. It also points the buttons area's click at the matching
	 * action, so a tap anywhere on it toggles.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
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
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * A value of -1 asks for the toolbar theme's text colour. If that theme attribute resolves to
	 * 0, the previous accentColor is kept and still applied.
	 */
	private void applyAccentColor(int newAccentColor) {
		if (newAccentColor == -1) {
			int toolbarThemeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				newAccentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
				accentColor = newAccentColor;
			}
		} else {
			accentColor = newAccentColor;
		}
		ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			// SRC_IN tints the icon shapes with the accent colour and keeps their transparency.
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(accentColor);
		}
		TextView statusView = findViewById(R.id.status_text);
		if (statusView != null) {
			statusView.setTextColor(accentColor);
		}
		TextView totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(accentColor);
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

	/**
	 * Uses live values when the service has a track loaded on this episode, and the cache's saved
	 * progress otherwise. It then installs the seek listener and sets the play or pause button.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean serviceOnThisTrack = playlist != null && playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
			if (audioService.isTrackLoaded() && serviceOnThisTrack) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(FormatUtils.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				setTotalTimeText(duration > 0 ? FormatUtils.formatTime(duration) : "0:00");
				if (audioService.isPlaying()) {
					// This starts a one-second polling loop. progressUpdater reposts itself only
					// while the service is playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && item != null) {
					int savedProgress = audioCacheService.getProgress(item.uri);
					if (savedProgress > 0) {
						seekBar.setProgress(savedProgress);
						setCurrentTimeText(FormatUtils.formatTime(savedProgress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					// With no cache or no item, the bar is zeroed but the time text is left
					// unchanged.
					seekBar.setProgress(0);
				}
			}
			// The listener is reinstalled on each call and acts only on user drags. Off this track
			// it only stores the dragged position, which the next playTrack reads back through
			// getSeekProgress as its seek target.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean stillOnThisTrack = playlist != null && playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if (stillOnThisTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(FormatUtils.formatTime(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// The pause button appears only when the service is playing this very track, not
			// another track of the same playlist.
			boolean isThisTrackPlaying = audioService.isPlaying() && serviceOnThisTrack;
			updatePlayPauseButtons(isThisTrackPlaying);
		}
	}

	/**
	 * Polls the service once a second while it is playing and mirrors the position on this track's
	 * bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar == null || audioService == null) {
				return;
			}
			// A paused service still gets one final position update, but no repost, so the loop
			// ends until updateSeekBar starts it again.
			if (audioService.isPlaying() || audioService.isPaused()) {
				boolean serviceOnThisTrack = playlist != null && playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
				if (serviceOnThisTrack) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(FormatUtils.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * True when the service holds this playlist, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
	}

	/**
	 * Stricter than isPlaylistActive: the service's own track index must also equal the shown
	 * track.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Uses only the playlist's current index and needs no bound service.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Compares against the shown track's URI, not the service's. Null or empty input never
	 * matches, even when no track is shown and getCurrentUri returns "".
	 */
	private boolean isNowPlaying(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

	/**
	 * Returns "" rather than null when no track is shown, so callers can compare its result with
	 * equals.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * False while the cache is unbound. True for every status outside queued, downloading,
	 * downloaded and playing, such as NONE or CANCELLED.
	 */
	private boolean canDownload(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
		return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
	}

	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
		return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
	}

	private boolean isDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
		return status == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * Sets the download, cancel and delete items to match the shown track. The menu is invalidated
	 * only when a visibility actually changed, which avoids needless rebuilds.
	 */
	private void updateDownloadMenu() {
		boolean menuChanged = false;
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			// hasUrl means the track is remote and not yet in the cache.
			boolean hasUrl = item != null && item.isRemote() && !audioCacheService.isDownloaded(uri);
			menuChanged = false;
			if (downloadItem != null) {
				boolean currentlyVisible = downloadItem.isVisible();
				boolean shouldShow = hasUrl && canDownload(uri);
				if (currentlyVisible != shouldShow) {
					downloadItem.setVisible(shouldShow);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean currentlyVisible = cancelDownloadItem.isVisible();
				boolean shouldShow = hasUrl && isDownloading(uri);
				if (currentlyVisible != shouldShow) {
					cancelDownloadItem.setVisible(shouldShow);
					menuChanged = true;
				}
			}
			if (deleteItem != null) {
				boolean currentlyVisible = deleteItem.isVisible();
				boolean shouldShow = hasUrl && audioCacheService.isDownloaded(getCurrentUri());
				if (currentlyVisible != shouldShow) {
					deleteItem.setVisible(shouldShow);
					menuChanged = true;
				}
			}
		} else {
			if (downloadItem != null) {
				boolean currentlyVisible = downloadItem.isVisible();
				if (currentlyVisible) {
					downloadItem.setVisible(false);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean currentlyVisible = cancelDownloadItem.isVisible();
				if (currentlyVisible) {
					cancelDownloadItem.setVisible(false);
					menuChanged = true;
				}
			}
			if (deleteItem != null) {
				boolean currentlyVisible = deleteItem.isVisible();
				if (currentlyVisible) {
					deleteItem.setVisible(false);
					menuChanged = true;
				}
			}
		}
		if (menuChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Visible when the service holds this playlist and the playlist's current index is not the
	 * shown track, so the user can jump to what is playing.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean shouldShow = false;
			boolean currentlyVisible = gotoTrackItem.isVisible();
			if (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack()) {
				shouldShow = true;
			}
			if (currentlyVisible != shouldShow) {
				gotoTrackItem.setVisible(shouldShow);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updateCacheStatus(String uri) {
		if (audioCacheService != null) {
			showCacheStatus(audioCacheService.getStatus(uri));
		}
	}

	/**
	 * Play and pause follow the service's playing flag even when it is on another track, before
	 * the track check below.
	 */
	private void syncPlaybackState() {
		if (audioService == null) {
			return;
		}
		updatePlayPauseButtons(audioService.isPlaying());
		// The service's state is shown only while it is on this track, so another track's state
		// does not clear this one's saved progress and status.
		if (!isCurrentTrackActive()) {
			return;
		}
		AudioService.PlayerState state = audioService.getState();
		if (state == AudioService.PlayerState.Playing) {
			updateSeekBar();
			stopBlinking();
			showCacheStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
		} else if (state == AudioService.PlayerState.Paused) {
			startBlinking();
			showCacheStatus(CacheItem.CacheStatus.PAUSED);
		} else if (state == AudioService.PlayerState.Stopped) {
			resetProgress();
			stopBlinking();
			showCacheStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
		} else if (state == AudioService.PlayerState.Preparing) {
			stopBlinking();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				// Buffering is shown only for a remote episode with no downloaded copy, because a
				// downloaded or local file needs no buffering.
				if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
					showStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Picks one of four routes for the shown track: local or asset playback, a cached remote file,
	 * streaming, or downloading with auto-play. Each route first stores the bar's position as the
	 * track's saved progress, so playback or a later play resumes there.
	 */
	private void playTrack(PlayMode playMode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		if (audioService != null) {
			// The playlist is handed to the service before any PLAY intent, so the TRACK_INDEX
			// extra points into this playlist.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		if (item.isLocal() || item.isAsset()) {
			Intent intent = new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.PLAYER_TYPE", 2);
			int seekTo = getSeekProgress();
			intent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.SEEK_TO", seekTo);
			if (audioCacheService != null) {
				audioCacheService.setProgress(item.uri, seekTo);
			}
			showCacheStatus(CacheItem.CacheStatus.PLAYING);
			startAudioService(intent);
		} else if (!item.type.isStream()) {
			if (item.isRemote()) {
				if (audioCacheService == null) {
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					return;
				}
				if (audioCacheService.isDownloaded(item.uri)) {
					Intent intent = new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekProgress();
					intent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.SEEK_TO", seekTo);
					audioCacheService.setProgress(item.uri, seekTo);
					CacheItem.CacheStatus desiredStatus = CacheItem.CacheStatus.PLAYING;
					if (audioService != null) {
						AudioItem currentPlayingItem = audioService.getCurrentItem();
						boolean sameTrackPlaying = isNowPlaying(currentPlayingItem.uri);
						// If the service is already streaming this same episode, the status stays
						// STREAMING even though a cached copy now exists.
						if (sameTrackPlaying && audioService.isStreaming()) {
							desiredStatus = CacheItem.CacheStatus.STREAMING;
						} else {
							desiredStatus = CacheItem.CacheStatus.PLAYING;
						}
					}
					showCacheStatus(desiredStatus);
					startAudioService(intent);
				} else if (playMode == PlayMode.STREAM) {
					Intent streamIntent = new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					streamIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.TRACK_INDEX", trackIndex);
					streamIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekProgress();
					streamIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.SEEK_TO", seekTo);
					audioCacheService.setProgress(item.uri, seekTo);
					CacheItem.CacheStatus desiredStatus = CacheItem.CacheStatus.STREAMING;
					if (audioService != null) {
						AudioItem currentPlayingItem = audioService.getCurrentItem();
						boolean sameTrackPlaying = isNowPlaying(currentPlayingItem.uri);
						// The reverse case: if the service already plays a cached copy of this
						// episode, the status shows PLAYING rather than STREAMING.
						if (sameTrackPlaying && audioService.isPlayingCachedFile()) {
							desiredStatus = CacheItem.CacheStatus.PLAYING;
						} else {
							desiredStatus = CacheItem.CacheStatus.STREAMING;
						}
					}
					showCacheStatus(desiredStatus);
					startAudioService(streamIntent);
				} else if (canDownload(item.uri)) {
					String uri = item.uri;
					if (uri != null && uri.length() > 0) {
						boolean externalStorageAvailable = ConnectivityChecker.isStorageReady();
						if (externalStorageAvailable) {
							int seekTo = getSeekProgress();
							audioCacheService.setProgress(item.uri, seekTo);
							// In download mode, the play intent asks the cache service to play the
							// episode once it is downloaded. A false return is reported to the user.
							boolean downloadStarted = audioCacheService.downloadFile(uri, false, true, Podcast31270.createAutoPlayIntent(this, playlist, trackIndex, item.title, RequestCodeGenerator.next()));
							if (!downloadStarted) {
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Starting the service before binding keeps it running after this screen unbinds in onStop. If
	 * the service is already connected, only the seek bar is refreshed.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!audioServiceConnected) {
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Returns 0 when there is no bar, so playback starts from the beginning.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Clears only the display. The cache keeps the track's saved progress.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Does nothing unless the service is on this track. The PAUSED status is written to the cache
	 * before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean serviceOnThisTrack = playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
			if (serviceOnThisTrack) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
				}
				Intent intent = new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * STOPPED and READY show an empty status line. Every other status shows its display text.
	 */
	private void showCacheStatus(CacheItem.CacheStatus status) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getDisplayText(this));
			}
		}
	}

	private void showStatusMessage(String message) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Makes index the shown track and fills the title, track number, date, description, cache
	 * status, progress and duration. An index with no item leaves everything unchanged.
	 */
	private void showTrack(int index) {
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		this.trackIndex = index;
		String title = item.title;
		String description = item.description;
		String date = "";
		if (item.date != null && item.date.length() > 0) {
			Date episodeDate = DateParser.parse(item.date);
			Date now = new Date();
			if (episodeDate != null) {
				// The date is shown relative to now with minute resolution. A date that DateParser
				// cannot parse is shown as given.
				date = DateUtils.getRelativeTimeSpanString(episodeDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				date = item.date;
			}
		}
		TextView titleText = findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}
		TextView trackText = findViewById(R.id.track_text);
		if (this.trackIndex != -1 && playlist != null) {
			// Shown 1-based: trackIndex 0 in a 12-item playlist passes 1 and 12 to the x_of_y
			// string.
			int current = this.trackIndex + 1;
			int total = playlist.size();
			String trackNumber = getString(R.string.x_of_y, current, total);
			if (trackText != null) {
				trackText.setText(trackNumber);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}
		TextView dateText = findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (dateText != null) {
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		}
		TextView descriptionText = findViewById(R.id.description_text);
		if (descriptionText != null) {
			// Only a null description gets the placeholder. An empty one is shown empty.
			if (description == null) {
				description = getString(R.string.no_description);
			}
			descriptionText.setText(description);
		}
		TextView artistHeading = findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = findViewById(R.id.artist_text);
		if ("".length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText("");
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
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
		// Status and saved progress are applied first, and syncPlaybackState runs last so live
		// service state overrides them.
		String uri = item.uri;
		updateCacheStatus(uri);
		CacheItem.CacheStatus cacheStatus = getCacheStatus(uri);
		// The download bar stays visible only while this URI is downloading.
		if (cacheStatus != CacheItem.CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}
		restoreProgress(uri);
		// item.duration is formatted as seconds and multiplied by 1000 for the bar, so the bar
		// counts milliseconds. For example, 90 gives "1:30"-style text and a max of 90000. A
		// duration of 0 or less keeps the previous max and total.
		if (item.duration > 0) {
			setTotalTimeText(FormatUtils.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
		updateGotoTrackItem();
		updateDownloadMenu();
		syncPlaybackState();
		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(AppTitles.getTitle(this, titleIndex)).append(")");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast31270_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent screens come from an array resource of class names.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is checked by the shared checker under the key "material".
		return parentChecker.isAccessible(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles context items 11 to 19, which onCreateContextMenu adds. When the cache service is
	 * unbound, downloads and deletes are sent to it as intents, which start it instead.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 11:
			if (playlist != null) {
				AudioItem menuItemAudio = playlist.getItem(trackIndex);
				if (menuItemAudio != null) {
					int requestCode = RequestCodeGenerator.next();
					String title = menuItemAudio.title;
					// A fresh request code is used for each auto-play PendingIntent, so separate
					// requests do not share one.
					PendingIntent autoPlayIntent = Podcast31270.createAutoPlayIntent(this, playlist, trackIndex, title, requestCode);
					if (audioCacheService != null) {
						audioCacheService.downloadFile(getCurrentUri(), false, true, autoPlayIntent);
					} else {
						Intent downloadIntent = new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FROM_URI", getCurrentUri());
						downloadIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.AUTOPLAY", true);
						downloadIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.AUTOPLAY_INTENT", autoPlayIntent);
						startService(downloadIntent);
					}
					break;
				}
			}
			return true;
		case 12:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false);
			} else {
				Intent intent = new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FROM_URI", getCurrentUri());
				intent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case 13:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			return true;
		case 14:
			// Item 14 always streams, whatever the preferred play mode, while item 15 follows the
			// preference.
			playTrack(PlayMode.STREAM);
			break;
		case 15:
			playTrack(playMode);
			break;
		case 16:
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			return true;
		case 17:
			if (isPlaylistActive()) {
				Intent stopIntent = new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;
		case 18:
			if (isPlaylistActive()) {
				// Seeks whatever track the service is on in this playlist. Saved progress resets
				// for the playlist's current item, and the bar resets only when that item is the
				// shown track.
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentTrack = playlist.getCurrentItem();
					if (currentTrack != null) {
						audioCacheService.setProgress(currentTrack.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case 19:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentUri());
			} else {
				Intent intent = new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast31270_activity_title);
		ViewStub controlsStub = findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID, the inflated controls keep the id they have in their own layout.
			controlsStub.setInflatedId(ViewStub.NO_ID);
			View inflatedControls = controlsStub.inflate();
			if (inflatedControls == null)
				controlsStub.setVisibility(View.GONE);
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// The context menu opens on a long press of play, pause or the buttons area.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		if (titleIndex == -1) {
			titleIndex = AppTitles.getIndex(this, "net.rendavo.tiqabenafs.ibrahimelfiky.Podcast31270");
		}
		int loadedTrackIndex = -1;
		if (savedInstanceState != null) {
			// A bundle without the key yields 0, the first track.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				loadedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast31270_PlaylistManager.getCurrentPlaylist();
				showTrack(loadedTrackIndex);
			}
		}
		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
		// While this screen is in front, the volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyAccentColor(-1);
	}

	/**
	 * Skips ids that are already present, so an item is never listed twice.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleId);
		}
	}

	/**
	 * Builds the context menu only when the cache service is bound and a playlist exists. A
	 * remote, undownloaded track gets download, cancel, stream, pause and stop choices; other
	 * tracks get play, pause and stop; rewind and delete are added last.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentUri())) {
				if (downloadsEnabled && canDownload(getCurrentUri())) {
					addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				String uri = getCurrentUri();
				CacheItem.CacheStatus uriStatus;
				// Streaming is offered unless the URI is already streaming, downloading,
				// downloaded, playing or paused.
				boolean canStream = audioCacheService != null && (uriStatus = audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.STREAMING && uriStatus != CacheItem.CacheStatus.DOWNLOADING && uriStatus != CacheItem.CacheStatus.DOWNLOADED && uriStatus != CacheItem.CacheStatus.PLAYING && uriStatus != CacheItem.CacheStatus.PAUSED;
				if (canStream) {
					addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			} else if (audioService == null) {
				// Here audioService is null, so isCurrentTrackActive is false and isPlaying is
				// never reached. Play is always added.
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			// Rewind is offered only when the bar shows a position past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isDownloaded(getCurrentUri())) {
				addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Keeps references to the go-to, download, cancel and delete items so that later updates can
	 * toggle them without looking them up again.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Takes the playlist manager's current playlist, if any. An intent without a TRACK_INDEX extra
	 * keeps the shown track.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast31270_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int loadedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (loadedTrackIndex != -1) {
				showTrack(loadedTrackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Shares text built from the title, then optional artist, album and date in parentheses,
		// then the URI. For example, artist A and album B give "T (A, B) uri", which is passed to
		// the listening_to string.
		if (id == R.id.share) {
			String title = getTitle().toString();
			if (playlist != null) {
				AudioItem currentTrack = playlist.getItem(trackIndex);
				if (currentTrack != null) {
					title = currentTrack.title;
					String artist = currentTrack.artist;
					String album = currentTrack.album;
					String date = currentTrack.date;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = date != null && date.length() > 0;
					if (hasArtist || hasAlbum || hasDate) {
						title += " (";
						if (hasArtist) {
							title += artist;
							if (hasAlbum) {
								title += ", " + album;
							}
							if (hasDate) {
								Date published = DateParser.parse(date);
								if (published != null) {
									title += ", " + DateUtils.formatDateTime(this, published.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							title += album;
							if (hasDate) {
								Date published = DateParser.parse(date);
								if (published != null) {
									title += ", " + DateUtils.formatDateTime(this, published.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							Date published = DateParser.parse(date);
							if (published != null) {
								title += DateUtils.formatDateTime(this, published.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						title += ")";
					}
					title += " ";
					title += currentTrack.uri;
				} else {
					// A playlist with no item at trackIndex shares an empty title. With no
					// playlist, the activity title is used.
					title = "";
				}
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
			startActivity(intent);
			return true;
		} else if (id == R.id.goto_current_track) {
			// Shows the playlist's current track. A toast explains when there is no playlist or no
			// current index.
			int errorMessageId = -1;
			int pos;
			if (playlist != null) {
				pos = playlist.getCurrentIndex();
				if (pos != -1) {
					showTrack(pos);
					return true;
				} else {
					errorMessageId = R.string.no_current_track;
				}
			} else {
				errorMessageId = R.string.error_no_playlist;
			}
			Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
			return true;
		} else if (id == R.id.preferences) {
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		} else if (id == R.id.rewind) {
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentTrack = playlist.getCurrentItem();
					if (currentTrack != null) {
						audioCacheService.setProgress(currentTrack.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		} else if (id == R.id.stop) {
			if (isPlaylistActive()) {
				Intent intent = new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		} else if (id == R.id.download) {
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false);
			} else {
				Intent intent = new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FROM_URI", getCurrentUri());
				intent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		} else if (id == R.id.cancel_download) {
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			return true;
		} else if (id == R.id.delete) {
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentUri());
			} else {
				Intent intent = new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Recomputes the go-to and download items every time the menu is prepared. Go-to uses the
	 * playlist's current index, unlike updateGotoTrackItem, which also checks the playlist's
	 * state.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
				int playingIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(samePlaylist && playingIndex != -1 && playingIndex != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		// The download items show only when downloads are enabled, the cache is bound and a
		// playlist exists. Otherwise all three are hidden.
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean hasUrl = item != null && item.isRemote() && !audioCacheService.isDownloaded(uri);
			if (downloadItem != null) {
				downloadItem.setVisible(hasUrl && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(hasUrl && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(hasUrl && audioCacheService.isDownloaded(getCurrentUri()));
			}
		} else {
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads the index back under the same "Track" key.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Loads the playlist and shows a track, refreshes the play mode, binds both services if they
	 * are not bound or pending, and registers the three receivers once each. It finishes by
	 * refreshing the seek bar.
	 */
	@Override
	public void onStart() {
		super.onStart();
		int loadedTrackIndex = -1;
		if (playlist == null) {
			playlist = Podcast31270_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					loadedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (loadedTrackIndex != -1) {
						showTrack(loadedTrackIndex);
					}
				}
			}
		}
		// Re-read on every start, so a preference changed in the settings screen takes effect on
		// return.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!audioServiceConnected && !audioBindPending) {
			audioBindPending = true;
			Intent audioIntent = new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioIntent.putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			Intent cacheIntent = new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it outlives this binding.
			// BIND_IMPORTANT raises its priority while it is bound.
			startService(cacheIntent);
			bindService(cacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFilename("audio_cache.dat");
			audioCacheService.loadCache("Podcast31270_cache.dat");
		}
		if (audioServiceReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("net.rendavo.tiqabenafs.ibrahimelfiky.broadcast.STATE_CHANGED");
			statusIntentFilter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusIntentFilter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.broadcast.POSITION_CHANGED");
			statusIntentFilter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.broadcast.TRACK_CHANGED");
			statusIntentFilter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("net.rendavo.tiqabenafs.ibrahimelfiky.FileDownloader.broadcast.DOWNLOADED");
			statusIntentFilter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.FileDownloader.broadcast.PROGRESS");
			statusIntentFilter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.FileDownloader.broadcast.CANCELLED");
			statusIntentFilter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.FileDownloader.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, statusIntentFilter);
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.DOWNLOADED");
			statusIntentFilter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.STATUS_CHANGE");
			statusIntentFilter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.ALREADY_IN_CACHE");
			statusIntentFilter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.DELETED");
			statusIntentFilter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.CANCELLED");
			statusIntentFilter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.ERROR");
			statusIntentFilter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.LOADED");
			statusIntentFilter.addAction("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.DOWNLOADING");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
				broadcastManager.registerReceiver(audioCacheServiceReceiver, statusIntentFilter);
		}
		updateSeekBar();
	}

	/**
	 * Saves the cache while the service instance is still held, then unbinds both services and
	 * unregisters every receiver. onStart undoes each step.
	 */
	@Override
	public void onStop() {
		super.onStop();
		AudioCacheService.saveCache(this, audioCacheService);
		if (audioServiceConnected || audioBindPending) {
			unbindService(audioConnection);
			audioServiceConnected = false;
			audioBindPending = false;
			audioService = null;
		}
		if (cacheBound || cacheBindPending) {
			unbindService(audioCacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}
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
		// These views are cleared so that the lazy getters look them up again after a restart.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
		// A toolbar colour of -1 leaves the backgrounds alone. The accent colour is still applied,
		// and -1 there falls back to the theme.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
			LinearLayout headerLayout = findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyAccentColor(accentColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Plays in the preferred mode read in onStart.
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Applies audio service broadcasts: state changes, position ticks, track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.rendavo.tiqabenafs.ibrahimelfiky.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.STATE");
				int playerType = intent.getIntExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.CURRENT_ITEM");
				// The state applies here only for player type 2, while the playlist's current
				// index is this track and the broadcast item matches it. Any other state broadcast
				// resets the controls to a stopped look at this track's saved position.
				if (playerType == 2 &&
					playlist != null &&
					item != null &&
					playlist.getCurrentIndex() == trackIndex &&
					item.isSame(playlist.getCurrentItem())) {
					// stateString must be the name of a PlayerState constant.
					AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
					boolean isPlaying = state == AudioService.PlayerState.Playing;
					updatePlayPauseButtons(isPlaying);
					CacheItem.CacheStatus cacheStatus;
					if (state == AudioService.PlayerState.Playing) {
						updateSeekBar();
						stopBlinking();
						cacheStatus = CacheItem.CacheStatus.PLAYING;
						showCacheStatus(resolveCacheStatus(getCurrentUri(), cacheStatus));
					} else if (state == AudioService.PlayerState.Paused) {
						startBlinking();
						cacheStatus = CacheItem.CacheStatus.PAUSED;
						showCacheStatus(cacheStatus);
					} else if (state == AudioService.PlayerState.Stopped) {
						resetProgress();
						stopBlinking();
						cacheStatus = CacheItem.CacheStatus.STOPPED;
						showCacheStatus(resolveCacheStatus(getCurrentUri(), cacheStatus));
					} else if (state == AudioService.PlayerState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null && currentItem.isRemote()) {
								boolean neverCached = audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri);
								if (neverCached) {
									showStatusMessage(getString(R.string.buffering));
								}
							}
						}
						// Preparing returns early, so the go-to item is left as it is until the
						// track plays.
						return;
					}
					if (isPlaying) {
						updateGotoTrackItem();
					}
				} else {
					// The bar is first zeroed and then set to the saved position when one above 0
					// exists, so the screen looks stopped at the resume point.
					resetProgress();
					restoreProgress(getCurrentUri());
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			} else if ("net.rendavo.tiqabenafs.ibrahimelfiky.broadcast.POSITION_CHANGED".equals(action)) {
				String filename = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FILE");
				// Positions are applied and saved only for the shown track's URI.
				if (isNowPlaying(filename)) {
					int position = intent.getIntExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(FormatUtils.formatTime(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(filename, position);
					}
				}
			} else if ("net.rendavo.tiqabenafs.ibrahimelfiky.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// the episode screen shows no now-playing text
			} else if ("net.rendavo.tiqabenafs.ibrahimelfiky.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = intent.getIntExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.TRACK_INDEX", -1);
				// This local trackIndex shadows the field. When the service moves to another
				// index, the screen follows it.
				if (trackIndex != Podcast31270_Episode.this.trackIndex) {
					showTrack(trackIndex);
				}
			} else if ("net.rendavo.tiqabenafs.ibrahimelfiky.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					showCacheStatus(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Applies cache service broadcasts about the shown track's download, deletion, status and
	 * loaded cache files.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FILENAME");
				// Reacts only to the two cache files this screen loads in the cache connection and
				// in onStart.
				if (filename != null &&
					(filename.equals("audio_cache.dat") ||
					filename.equals("Podcast31270_cache.dat"))) {
					updateDownloadMenu();
				}
			} else if ("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateDownloadMenu();
				}
			} else if ("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					   "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					hideDownloadProgress();
					updateDownloadMenu();
					showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
					if (audioCacheService != null && playlist != null) {
						// -1 stands for an audio service that is unbound or on another track. In
						// that case only the DOWNLOADED status is stored, without a position.
						int position = isCurrentTrackActive() ? audioService.getPosition() : -1;
						if (position != -1) {
							audioCacheService.setProgressWithStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
						} else {
							audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// The deleted message stays for 4500 ms, then the status returns to the
					// playback state or the cache's status for this URI.
					showStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheItem.CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheItem.CacheStatus.PAUSED);
									} else if (audioCacheService != null) {
										showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
									}
								} else if (audioCacheService != null) {
									showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
								}
								updateDownloadMenu();
							}
						}, 4500);
					}
					Toast.makeText(Podcast31270_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);
					updateDownloadMenu();
				}
			} else if ("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheItem.CacheStatus.ERROR);
					}
					updateDownloadMenu();
				}
			} else if ("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filename = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FILE");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
					String statusString = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.STATUS");
					if (statusString != null) {
						// statusString must name a CacheStatus constant.
						showCacheStatus(CacheItem.CacheStatus.valueOf(statusString));
						updateDownloadMenu();
					}
				}
			}
		}
	}

	/**
	 * Applies file downloader broadcasts for the shown track: progress, cancellation and errors.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.rendavo.tiqabenafs.ibrahimelfiky.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					long received = intent.getLongExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.TOTAL_BYTES", 0);
					// A positive total gives a progress text and bar. Both counts pass through
					// toProgressValue, so max and progress share one scale. The bar hides once
					// progress reaches max. Without a total, only the received size is shown and
					// the bar is left unchanged.
					if (totalBytes > 0) {
						String progressText = FormatUtils.formatProgress(context, received, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						showStatusMessage(progressText);
						int progress = FormatUtils.toProgressValue(received);
						int max = FormatUtils.toProgressValue(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							if (progress < max) {
								downloadProgress.setVisibility(View.VISIBLE);
							} else {
								downloadProgress.setVisibility(View.GONE);
							}
						}
					} else {
						String progressText = FormatUtils.formatBytes(context, received, context.getString(R.string.downloading_x_bytesize));
						showStatusMessage(progressText);
					}
					updateDownloadMenu();
				}
			} else if ("net.rendavo.tiqabenafs.ibrahimelfiky.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenu();
				}
			} else if ("net.rendavo.tiqabenafs.ibrahimelfiky.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheItem.CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateDownloadMenu();
				}
			}
		}
	}
}
