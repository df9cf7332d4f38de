/*
 * Shows a radio playlist as a list, drives an audio playback service and an audio cache service
 * through intents and direct calls, and reflects their state in the controls. The playlist is
 * either built at once from resource arrays or requested from the playlist manager service, which
 * answers with local broadcasts handled by PlaylistManagerReceiver. Each arriving playlist is
 * matched against the service's playlist and pushed into the list adapter. Playback changes flow
 * back through AudioServiceReceiver, which updates the title, time label, play/pause buttons and
 * paused blinking. The player service is bound and all receivers are registered in onStart and
 * released in onStop, and every playback request carries player type 3.
 */
package com.fenvanix.vancouvercanada;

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
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvanix.vancouvercanada.AudioService.PlaybackState;
import com.fenvanix.vancouvercanada.CacheItem.CacheState;
import com.fenvanix.vancouvercanada.Playlist.AdvanceReason;
import com.fenvanix.vancouvercanada.Playlist.PlaylistSource;
import com.fenvanix.vancouvercanada.Playlist.RepeatMode;
import com.fenvanix.vancouvercanada.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio105958 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean sReady = true;
	/**
	 * Starts at -1, meaning not yet resolved; onCreate replaces it with the default station id,
	 * which the share actions use for the fallback text.
	 */
	int appNameId = -1;
	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track index, kept while the
	 * write-settings screen or the storage permission prompt is open; -1 in both means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1, pendingRequestArg = -1;
	private PlayerType sourceType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Defaults used until applyToolbarColor reads the toolbar theme or receives a swatch colour.
	 */
	private int accentColor = 0xDFFFFFFF, tintedColor = 0xDFFFFFFF;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's scroll view, saved only while the dialog is showing and
	 * reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Contents of the track info dialog (id 2); the info tasks and showTrackInfoLater fill them,
	 * and they are saved and restored across recreation.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) shows; it is saved in the
	 * instance state, and onPrepareDialog reads it to start the fetch.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last stream whose stats fetch failed; isNewHtml compares against it to skip
	 * fetching that stream again, and it survives recreation via the saved state.
	 */
	volatile String lastBadHtml;
	/**
	 * playlistExpandable means the playlist comes from the playlist manager (load or expand)
	 * rather than straight from resources; autoPlayFirst asks for track 0 to start once the
	 * service and playlist are both ready.
	 */
	private boolean playlistExpandable, autoPlayFirst, retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * progressStartPending records a refresh animation asked for before the refresh menu item
	 * existed; needRefresh decides whether that menu item is kept at all.
	 */
	private boolean progressStartPending, needRefresh;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheRequest pendingTask;
	private String statusText;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * bindingRequested stops onStart from binding twice while a bind is still in flight; onStop
	 * resets both flags so the next onStart binds again.
	 */
	private boolean serviceBound = false, bindingRequested = false, cacheBound;
	/**
	 * Decide which context menu entries are offered and whether the share action sits in the
	 * toolbar.
	 */
	private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareAllowed = true, shareMenuVisible = true;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Toggled on each blink tick; the time label is shown or hidden according to its value before
	 * the toggle.
	 */
	private boolean labelBlinkVisible = false;
	private SeekBar progressBar;
	private TextView currentTimeView, trackTitleView;
	private ImageButton playButton, pauseButton, stopButton;
	/**
	 * Created while the activity is constructed, so posted runnables run on that thread; info task
	 * results are moved onto it before touching views or dialogs.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	private int lastRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh create; -1
	 * means none, and it is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;
	private int toolbarColor;
	/**
	 * On connect, shares a playlist with the service and carries out any pending autoplay; on
	 * disconnect only the bound flag is cleared.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes a reference to the service object; later steps check audioService
			// for null before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateNowPlaying();
			// A paused session of this playlist is resumed visually by blinking the time label.
			if (audioService != null && isPlayingThisPlaylist()) {
				PlaybackState state = audioService.getState();
				if (state == PlaybackState.Paused) {
					startBlinking();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist is given this one without autoplay, so binding alone
				// never starts sound.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// When the service already holds the same playlist, its instance replaces the
					// local one and goes into the adapter, so the list and the service share one
					// current index and state.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter audioAdapter = (AudioListAdapter)recyclerView.getAdapter();
						if (audioAdapter != null) {
							audioAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// Autoplay starts only when the service is stopped, or is paused on a different
				// playlist; a session paused on this same playlist is left alone. Both autoplay
				// requests are cleared either way, so they run at most once per connection.
				if (autoPlayTrack >= 0) {
					boolean isInSync = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isInSync)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else {
					if (autoPlayFirst) {
						boolean isInSync = playlist.isSamePlaylist(audioService.getPlaylist());
						if (audioService.isStopped() || (audioService.isPaused() && !isInSync)) {
							playTrack(0);
						}
						autoPlayFirst = false;
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The cache file is selected before the per-screen cache data is loaded.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.ensureLoaded("Radio105958_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// A queued cache request cannot survive a lost connection, so it is dropped.
			pendingTask = null;
		}
	};
	/**
	 * Runs on each blink tick while playback is paused, alternating the time label between visible
	 * and invisible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(labelBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				labelBlinkVisible = !labelBlinkVisible;
			}
		}
	});
	/**
	 * Polls the service position once per second. It reschedules itself only while the service is
	 * playing, so a pause or stop ends the loop; a position of -1 means no position and the label
	 * shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				int currentPosition;
				if (progressBar != null) {
					currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						progressBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					} else {
						progressBar.setProgress(currentPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// The repost uses whichever view is present, the seek bar when it exists
						// and otherwise the time label.
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						setTimeText(TimeFormatter.format(currentPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		int viewId;
		if (view != null) {
			viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The service learns the track from this index, so the playlist must be set on
					// it first.
					intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
					startService(intent);
					String eventName = buildEventName();
					String activityTitle = getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between two modes; any mode other than SEQUENTIAL switches to
				// SEQUENTIAL.
				ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					shuffleMode = ShuffleMode.SHUFFLE;
					setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
					setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the mode
				// counts as OFF, so the first tap selects ONE_TRACK.
				RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						{
							repeatMode = RepeatMode.ONE_TRACK;
							setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
							break;
						}
					case ONE_TRACK:
						{
							repeatMode = RepeatMode.ALL_TRACKS;
							setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
							break;
						}
					case ALL_TRACKS:
						{
							repeatMode = RepeatMode.OFF;
							setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
							break;
						}
					default:
						{
							break;
						}
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		String eventName = buildEventName();
		String activityTitle = getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		AudioItem audioItem;
		int trackIndex;
		boolean handledAction = true;
		// The item id is the track index set in onCreateItemContextMenu. -1 is treated as "no track"
		// and goes to the superclass.
		trackIndex = item.getItemId();
		if (trackIndex != -1) {
			// Group ids 1 to 3 are the sound types, 4 share, 6 track info, and 11 to 19 cache and
			// playback actions on the given track.
			switch (item.getGroupId()) {
				case 1:
					{
						// If writing system settings is already allowed, the flow goes on to the
						// storage permission; otherwise the user is first sent to the settings
						// screen, and onActivityResult with request 50 resumes from there.
						if (ringtoneAllowed) {
							if (canWriteSettings()) {
								requestRingtonePermission(1, trackIndex);
							} else {
								requestWriteSettingsPermission(1, trackIndex);
							}
						}
						break;
					}
				case 2:
					{
						if (notificationAllowed) {
							if (canWriteSettings()) {
								requestRingtonePermission(2, trackIndex);
							} else {
								requestWriteSettingsPermission(2, trackIndex);
							}
						}
						break;
					}
				case 3:
					{
						if (alarmAllowed) {
							if (canWriteSettings()) {
								requestRingtonePermission(3, trackIndex);
							} else {
								requestWriteSettingsPermission(3, trackIndex);
							}
						}
						break;
					}
				case 4:
					{
						if (shareAllowed) {
							boolean readyToShare = false;
							Toast toast = null;
							String text = "";
							// The shared text is the now-playing text for the item; the station
							// name text is used when that comes back empty.
							if (playlist != null) {
								audioItem = playlist.getItem(trackIndex);
								if (audioItem != null) {
									text = buildNowPlayingText(audioItem);
									if (text.length() == 0) {
										text = getString(R.string.listening_to, StationNames.getName(this, appNameId));
									}
									intent = new Intent("android.intent.action.SEND");
									intent.setType("text/plain");
									intent.putExtra("android.intent.extra.TEXT", text);
									readyToShare = true;
								} else {
									toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
								}
							} else {
								toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
							}
							if (readyToShare) {
								startActivity(intent);
							} else if (toast != null) {
								toast.show();
							}
						}
						break;
					}
				case 6:
					{
						if (playlist != null) {
							audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								boolean isLive = false;
								if (audioItem.type.isLive()) {
									isLive = true;
								}
								// The progress dialog's preparation (onPrepareDialog, id 3) reads
								// pendingItem and starts the fetch, so it must be set first.
								pendingItem = audioItem;
								showDialog(3);
							}
						}
						break;
					}
				case 11:
					{
						if (playlist == null) {
							break;
						}
						audioItem = playlist.getItem(trackIndex);
						// Only downloadable, non-live items can be downloaded.
						if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLive()) {
							break;
						}
						// Builds a play request that the cache service fires after the download.
						// It carries the track index, playlist id, manager action prefix, optional
						// title and a nested intent that reloads the saved playlist file, so the
						// service can rebuild the playlist without this screen.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent serviceIntent = new Intent("com.fenvanix.vancouvercanada.audio.action.PLAY", null, this, AudioService.class);
						serviceIntent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							serviceIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						serviceIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_MANAGER_PREFIX", Radio105958_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							serviceIntent.putExtra("com.fenvanix.vancouvercanada.extra.TITLE", title);
						}
						String playlistFilename = "Radio105958_playlist.json";
						intent = Radio105958_PlaylistManager.createLoadIntent(this, playlistFilename);
						// Each PendingIntent gets its own request code from RequestCodes.next, so
						// the load and play intents stay distinct.
						PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(), intent, 0);
						serviceIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_LOAD_INTENT", loadIntent);
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
						if (pendingIntent != null) {
							// A bound cache service is called directly; otherwise the download
							// action goes as an intent, which also starts the service.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}
							String eventName = buildEventName();
							String activityTitle = getActivityTitleForAnalytics();
							break;
						}
						// Reached only when no PendingIntent could be created for the play
						// request.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						break;
					}
				case 12:
					{
						if (playlist == null) {
							break;
						}
						audioItem = playlist.getItem(trackIndex);
						if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLive()) {
							break;
						}
						// Same download without autoplay.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
						break;
					}
				case 13:
					{
						// Cancelling needs a bound cache service; there is no intent fallback
						// here.
						if (playlist == null || audioCacheService == null) {
							break;
						}
						audioItem = playlist.getItem(trackIndex);
						if (audioItem == null) {
							break;
						}
						audioCacheService.cancelDownload(audioItem.uri);
						break;
					}
				case 14:
				case 15:
					{
						// Groups 14 and 15 both start the track.
						playTrack(trackIndex);
						String eventName = buildEventName();
						String activityTitle = getActivityTitleForAnalytics();
						break;
					}
				case 16:
					{
						if (audioService == null || playlist == null) {
							break;
						}
						boolean askService = false;
						// Pause and stop act only when the service plays this playlist and the
						// chosen row is its current track.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							askService = true;
						}
						if (!askService) {
							break;
						}
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						break;
					}
				case 17:
					{
						if (audioService == null || playlist == null) {
							break;
						}
						boolean askService = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							askService = true;
						}
						if (!askService) {
							break;
						}
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						break;
					}
				case 18:
					{
						if (audioService == null || playlist == null) {
							break;
						}
						RecyclerView.Adapter adapter = null;
						boolean updateAdapter = false;
						boolean askService = false;
						// For the service's current track the service position is reset too; in
						// both branches the cached progress is set to 0 when the cache service is
						// bound, and only then is the list redrawn.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							askService = true;
						}
						if (askService) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
							}
							updateAdapter = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
							updateAdapter = true;
						}
						if (updateAdapter) {
							adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						break;
					}
				case 19:
					{
						if (playlist == null) {
							break;
						}
						audioItem = playlist.getItem(trackIndex);
						if (audioItem == null) {
							break;
						}
						if (audioCacheService != null) {
							// With no bound cache service, the delete goes as an intent that
							// starts the service.
							audioCacheService.deleteFile(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
							this.startService(cacheIntent);
						}
						break;
					}
				default:
					{
						handledAction = false;
					}
			}
		} else {
			handledAction = false;
		}
		// Unknown groups and a -1 item id go to the superclass.
		if (!handledAction) {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio105958_activity_title);
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 leaves the inflated root with the id from its own layout, which
			// onToolbarSwatchReady later looks up.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1) {
			appNameId = StationNames.getDefaultId(this);
		}
		boolean hasServiceState = false;
		// A saved pendingItem means an info fetch was under way; it marks hasServiceState, which
		// forces a fresh playlist load below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				hasServiceState = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// The launch extras are read only on a fresh create, so a rotation does not replay
			// autoplay.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = (savedInstanceState == null && !fromNotification) ? true : false;
		// If the manager is not already loading, an expandable playlist is requested from it and
		// everything else is built from resources here; if it is loading, the screen just waits
		// for its broadcast.
		if (!Radio105958_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio105958_track_types, R.array.Radio105958_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 86400000 ms is 24 hours, the oldest saved playlist file the manager may accept.
				long maxLoadAge = 86400000L;
				if (showingTrackInfo || hasServiceState) {
					// With the info dialog open or an info fetch pending, the age limit is 0.
					maxLoadAge = 0L;
				}
				loadPlaylist(maxLoadAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio105958/radio_playlist_479404_504518_105958";
				expander = expander.withResources(this, R.array.Radio105958_track_files, R.array.Radio105958_track_titles, R.array.Radio105958_track_descriptions, R.array.Radio105958_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// Only a fresh create recomputes these; after recreation the restored values are
				// kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio105958_track_types, R.array.Radio105958_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio105958_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Makes the volume keys adjust music volume while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		// "window" is the window service name; the rotation is recorded from its default display.
		WindowManager windowManager = (WindowManager)getSystemService("window");
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 tells applyToolbarColor to take the colour from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				{
					LayoutInflater layoutInflater = LayoutInflater.from(this);
					// Kept in a field so onPrepareDialog can fill its children and
					// onSaveInstanceState can read the scroll offset.
					trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle(R.string.track_info_dialog_title);
					alert.setView(trackInfoView);
					alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							// Closing the dialog by OK or cancel clears the flag, so it is not
							// shown again after recreation.
							showingTrackInfo = false;
						}
					});
					alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					});
					dialog = alert.create();
					break;
				}
			case 3:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							// Cancelling stops the running fetch and removes the dialog, so the
							// next request builds a fresh one.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					});
					dialog = progressDialog;
					break;
				}
			default:
				{
					dialog = super.onCreateDialog(id);
				}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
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
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handledAction = true;
		int itemId = menuItem.getItemId();
		switch (itemId) {
			case R.id.goto_current_track:
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					break;
				}
			case R.id.refresh:
				{
					// The list position and playback state are saved before the playlist is
					// rebuilt.
					savePlaybackState();
					refreshPlaylist();
					String eventName = buildEventName();
					String activityTitle = getActivityTitleForAnalytics();
					break;
				}
			case R.id.share:
				{
					String text = "";
					Intent intent = null;
					// The service's now-playing text is preferred, skipped when empty or equal to
					// the no-track text, and the item's URI is appended when shareable; without a
					// service track the playlist's current item is used.
					if (audioService != null && audioService.hasTrack()) {
						String trackDetails = audioService.getNowPlayingText();
						if (trackDetails != null && trackDetails.length() > 0 && !trackDetails.equals(this.getString(R.string.no_track))) {
							text = getString(R.string.listening_to, trackDetails);
						}
						AudioItem item = audioService.getCurrentItem();
						if (item != null && item.isShareable()) {
							if (text.length() > 0) {
								text = text + " ";
							}
							text = text + item.uri;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						text = buildNowPlayingText(audioItem);
					}
					// Falls back to a line naming the station from appNameId.
					if (text.length() == 0) {
						text = getString(R.string.listening_to, StationNames.getName(this, appNameId));
					}
					intent = new Intent("android.intent.action.SEND");
					intent.setType("text/plain");
					intent.putExtra("android.intent.extra.TEXT", text);
					this.startActivity(intent);
					break;
				}
			case R.id.stop:
				{
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
			case R.id.repeat_mode_all:
				{
					if (playlist != null) {
						RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, null);
					} else {
						handledAction = false;
					}
					break;
				}
			case R.id.repeat_mode_off:
				{
					if (playlist != null) {
						RepeatMode repeatMode = RepeatMode.OFF;
						setRepeatMode(repeatMode, null);
					} else {
						handledAction = false;
					}
					break;
				}
			case R.id.repeat_mode_single:
				{
					if (playlist != null) {
						RepeatMode repeatMode = RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, null);
					} else {
						handledAction = false;
					}
					break;
				}
			case R.id.shuffle_mode_off:
				{
					// These two cases set the mode and still pass the item on to the superclass,
					// since handledAction stays false.
					ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
					setPlaylistMode(shuffleMode, null);
					handledAction = false;
					break;
				}
			case R.id.shuffle_mode_on:
				{
					ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
					setPlaylistMode(shuffleMode, null);
					handledAction = false;
					break;
				}
			default:
				{
					handledAction = false;
				}
		}
		if (!handledAction) {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						String titleText;
						// An empty or missing title shows a placeholder string instead.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText = trackInfoTitle;
						} else {
							titleText = getString(R.string.track_has_no_title);
						}
						titleView.setText(titleText);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll happens after the new text is laid out; a
								// direct scrollTo could be clamped to the old content height.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// Live items fetch stream stats unless that URI failed last time; other items read
			// tags from the asset file or from the URL. Without a pending item the dialog is
			// removed.
			final AudioItem item = pendingItem;
			if (item != null) {
				boolean isLive = false;
				if (item.type.isLive()) {
					isLive = true;
				}
				if (isLive) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						StreamInfoTask2 streamInfoTask2 = new StreamInfoTask2(new StreamInfoTask2.ResultListener() {
							// The listener only records the failing stream and leaves all UI work
							// to showTrackInfoLater, which posts to the handler.
							public void onResult(ListenerStats stats) {
								showTrackInfoLater(item, stats);
							}

							public void onError(String url, int code) {
								// A failed fetch marks the stream as bad, so the next info request
								// for the same URI skips the network fetch. The task then reports
								// empty stats.
								lastBadHtml = item.uri;
							}
						});
						// Kept in trackInfoTask so cancelling the progress dialog or destroying
						// the activity can stop it.
						trackInfoTask = streamInfoTask2;
						streamInfoTask2.execute(new String[] {item.uri});
					} else {
						// A stream that failed before skips the network and shows only its title
						// and description.
						showTrackInfoLater(item, ListenerStats.empty());
					}
				} else {
					pendingItem = item;
					TrackDetailsListener listener = new TrackDetailsListener() {
						public void onTrackInfo(TrackDetails details) {
							// No details means the tags could not be read; an empty tag title
							// leaves the item's own title.
							final String title = details == null || details.title.length() == 0 ? item.title : details.title;
							final String album = details == null ? "" : details.album;
							final String artist = details == null ? "" : details.artist;
							final String year = details == null ? "" : details.year;
							// Fetch state is cleared at once, while the dialog fields are set in
							// the posted runnable on the handler's thread.
							pendingItem = null;
							trackInfoTask = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										trackInfoTitle = title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try {
							String assetPath = item.uri;
							// The asset path is prefixed with the playlist folder when one is set,
							// so folder "f" and URI "t.mp3" open "f/t.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
							assetInfoTask.execute(new AssetFileDescriptor[] {assetFileDescriptor});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfoLater(item, ListenerStats.empty());
									}
								});
							}
						}
					} else {
						StreamInfoTask urlTrackInfoTask = new StreamInfoTask(listener);
						trackInfoTask = urlTrackInfoTask;
						urlTrackInfoTask.execute(new String[] {item.uri});
					}
				}
			} else if (handler != null) {
				// Posted, so the removal runs after the current showDialog call has finished.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				{
					// Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound
					// types. The track index comes from pendingRequestArg.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtoneFromTrack(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				}
			case 2:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtoneFromTrack(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				}
			case 3:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtoneFromTrack(pendingRequestArg, RingtoneManager.TYPE_ALARM);
					}
					break;
				}
			default:
				{
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio105958_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAge = 86400000L;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept for a configuration change; onPause clears it
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a running fetch is saved, so onCreate can tell one was under way.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is open;
		// otherwise it is not written and restores as 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollViewParent = trackInfoView.findViewById(R.id.scrollview);
				if (scrollViewParent != null) {
					trackInfoScrollY = scrollViewParent.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		sourceType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindingRequested) {
			bindingRequested = true;
			Intent intent = new Intent("com.fenvanix.vancouvercanada.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// player type go with the bind intent.
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fenvanix.vancouvercanada.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenvanix.vancouvercanada.Radio105958.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.fenvanix.vancouvercanada.Radio105958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fenvanix.vancouvercanada.Radio105958.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fenvanix.vancouvercanada.Radio105958.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fenvanix.vancouvercanada.Radio105958.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		updateNowPlaying();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			boolean isActive = Radio105958_PlaylistManager.isSavingOrExpanding(this);
			if (!isActive) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clearing trackTitleView makes the next updateNowPlaying set the title again.
		trackTitleView = null;
		progressBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A colour of -1 takes the text colour of the toolbar theme, otherwise the given colour is
	 * used. Play, pause and stop are tinted with it and the title and time text take it;
	 * tintedColor is derived from the theme's accent when the theme attribute exists.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
			}
		} else {
			accentColor = color;
		}
		tintedColor = accentColor;
		int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			tintedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), accentColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int background, int foreground) {
		int controlsBackground = background;
		if (controlsBackground != -1) {
			toolbarColor = controlsBackground;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		int controlsForeground = foreground;
		applyToolbarColor(controlsForeground);
	}

	private static String buildEventName() {
		// Lower-cases the name and adds a suffix, giving "radio_event".
		String name = "Radio";
		return name.toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio105958_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared navigation helper whether a parent screen can be reached under the
		// "material" key.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Clears the fetch state at once and posts the dialog update. Stats that are null, or are the
	 * same object ListenerStats.empty() returns, count as no stats and leave the stats section
	 * empty.
	 */
	private void showTrackInfoLater(final AudioItem item, final ListenerStats listenerStats) {
		pendingItem = null;
		trackInfoTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String statsText = "";
					if (listenerStats != null && listenerStats != ListenerStats.empty()) {
						String line = System.getProperty("line.separator");
						String serverNameText = listenerStats.getSongTitle();
						// An empty song title leaves just the item title; otherwise the song title
						// follows after a blank line.
						if (serverNameText.length() > 0) {
							trackInfoTitle = item.title + line + line + listenerStats.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						String onlineText;
						// Any non-zero status counts as online.
						if (listenerStats.status != 0) {
							onlineText = getString(R.string.metadata_status_online);
						} else {
							onlineText = getString(R.string.metadata_status_offline);
						}
						// Stats lines are status, current and unique listeners, peak, maximum and
						// bitrate, joined with the platform line separator.
						statsText = onlineText + line + getString(R.string.metadata_current_listeners,
							listenerStats.currentListeners, listenerStats.uniqueListeners)
							+ line + getString(R.string.metadata_peak_listeners, listenerStats.peakListeners)
							+ line + getString(R.string.metadata_max_listeners, listenerStats.maxListeners)
							+ line + getString(R.string.metadata_bitrate, listenerStats.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = statsText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Builds a title with album, artist and year in brackets, then wraps it in the listening-to
	 * string. For title "T", album "A", no artist and year "Y" it gives "T (A, Y)", and a
	 * shareable item adds a space and its URI. Without a title the URI is used, or an empty
	 * string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				if (hasAlbum || hasArtist || hasYear) {
					title = title + " (";
					if (hasAlbum) {
						title = title + album;
						if (hasArtist) {
							title = title + ", " + artist;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasArtist) {
						title = title + artist;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}
				if (item.isShareable()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
				title = text;
			}
			text = title;
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Asks the playlist manager to load the saved file no older than maxLoadAge ms; it answers
	 * with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylist(long maxLoadAge) {
		String filename = "Radio105958_playlist.json";
		Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105958.PlaylistManager.action.LOAD", null, this, Radio105958_PlaylistManager.class);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadAge);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					requestRingtonePermission(pendingRequestCode, pendingRequestArg);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	/**
	 * The sound type (1 to 3) doubles as the permission request code, so
	 * onRequestPermissionsResult knows which sound to set.
	 */
	private void requestRingtonePermission(int ringtoneType, final int trackIndex) {
		pendingRequestCode = ringtoneType;
		pendingRequestArg = trackIndex;
		final int requestCode = ringtoneType;
		// When the rationale should be shown, the request waits for the user to accept it. If
		// storage is already granted, the sound is set at once and the pending state is cleared.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// The positive button asks with pendingRequestCode, which still holds
							// the type stored above.
							case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(Radio105958.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
									break;
								}
							case DialogInterface.BUTTON_NEGATIVE:
								{
									pendingRequestCode = -1;
									pendingRequestArg = -1;
									break;
								}
							default:
								{
									pendingRequestCode = -1;
									pendingRequestArg = -1;
								}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					{
						setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
						break;
					}
				case 2:
					{
						setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
						break;
					}
				case 3:
					{
						setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
						break;
					}
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	/**
	 * Shows a confirmation; OK opens the system write-settings screen for this package with
	 * request 50, while Cancel or dismissal clears the pending type and track.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, final int trackIndex) {
		pendingRequestCode = ringtoneType;
		pendingRequestArg = trackIndex;
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.fenvanix.vancouvercanada"));
							startActivityForResult(intent, 50);
							break;
						}
					case DialogInterface.BUTTON_NEGATIVE:
						{
							pendingRequestCode = -1;
							pendingRequestArg = -1;
							break;
						}
					default:
						{
							pendingRequestCode = -1;
							pendingRequestArg = -1;
						}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, cancelListener);
	}

	/**
	 * Checks storage, the playlist, the index, whether the item is live, and phone service for
	 * ringtones, then hands the item, folder and type to SetRingtoneService; any failure shows a
	 * single toast instead.
	 */
	private void setRingtoneFromTrack(int i, int ringtoneType) {
		boolean canSet = false;
		// The external storage state must be "mounted". Live streams are refused, and ringtones
		// also need a phone radio.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			Toast toast = null;
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(i)) {
					selectedItem = playlist.getItem(i);
				}
				if (selectedItem != null) {
					boolean isLive = false;
					if (selectedItem.type.isLive()) {
						isLive = true;
					}
					if (!isLive) {
						boolean phoneService = this.hasPhoneService();
						// Notification and alarm sounds are allowed without a phone radio.
						if (phoneService || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							canSet = true;
						} else {
							toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						}
					} else {
						String liveStreamText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						toast = Toast.makeText(this, liveStreamText, Toast.LENGTH_LONG);
					}
					if (canSet) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
				}
			} else {
				toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
			}
			if (toast != null) {
				toast.show();
			}
		} else {
			String toastText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the ringtone, notification and alarm types. Any other type throws.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int id = -1;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				{
					id = R.string.ringtone;
					break;
				}
			case RingtoneManager.TYPE_NOTIFICATION:
				{
					id = R.string.notification_sound;
					break;
				}
			case RingtoneManager.TYPE_ALARM:
				{
					id = R.string.alarm_sound;
					break;
				}
			default:
				{
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
				}
		}
		return getString(id);
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only while playing and the service
	 * holds this playlist.
	 */
	private void updateControls(boolean isPlaying) {
		boolean showPlaying = true;
		if (!isPlaying || !isPlayingThisPlaylist()) {
			showPlaying = false;
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the shown one instead of queueing; empty or
	 * null text is ignored.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to the local and service playlists and stores it under PLAYLIST_MODE, where
	 * getPlaylistMode reads it first.
	 */
	private void setPlaylistMode(ShuffleMode mode, String toastMessage) {
		Playlist servicePlaylist = null;
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Applies the mode through the service and to the local playlist, then stores it under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	// true unless this is the stream whose status page failed last time
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Before API 23 there is no runtime write-settings grant, so it is treated as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button id.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
		// A missing TelephonyManager counts as having phone service.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Sets the local current index, and only when the adapter has an item at that index and the
	 * service reference exists does it hand the playlist to the service and send a play intent.
	 * The intent carries only the index, so the service plays from the playlist just set.
	 */
	private void playTrack(int trackIndex) {
		boolean readyToStart = false;
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter audioAdapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (audioAdapter != null) {
			audioItem = (AudioItem)audioAdapter.getItem(trackIndex);
		}
		if (audioItem != null) {
			readyToStart = true;
		}
		if (readyToStart && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Cleared so the title is rewritten by updateNowPlaying or the next state broadcast.
			trackTitleView = null;
			if (!serviceBound) {
				bindingRequested = true;
				// If not bound, the play intent also serves as the bind intent, and
				// onServiceConnected refreshes the display.
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * Acts only while the service plays this playlist. It rewrites the title only when the view
	 * reference was cleared, shows the position or 0:00, starts the one-second progress loop while
	 * playing and updates the buttons.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}

	private void setTrackTitle(String title) {
		// statusText is saved with the instance state and compared by the receiver to decide when
		// to clear the title.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Restores the label, since the timer may have stopped while it was hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Zeroes the seek bar, looking it up again if onStop cleared it, and shows 0:00.
	 */
	private void resetProgress() {
		if (progressBar == null) {
			progressBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (progressBar != null) {
			progressBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * The saved preference wins; otherwise the local playlist's mode, then the service's, then
	 * SEQUENTIAL. An unknown stored name makes ShuffleMode.valueOf throw IllegalArgumentException.
	 */
	private ShuffleMode getPlaylistMode() {
		String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
		ShuffleMode defaultMode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
		if (defaultMode == null) {
			defaultMode = ShuffleMode.SEQUENTIAL;
			if (playlist != null) {
				defaultMode = playlist.shuffleMode;
			} else if (audioService != null) {
				defaultMode = audioService.getShuffleMode();
			}
		}
		return defaultMode;
	}

	/**
	 * Expands the refresh item's action view when it exists; otherwise it records the request so
	 * onCreateOptionsMenu can start it later.
	 */
	private void startRefreshAnimation() {
		boolean startDeferred = false;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		} else {
			startDeferred = true;
		}
		progressStartPending = startDeferred;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressStartPending = false;
	}

	/**
	 * A named preference file for audio modes, separate from the activity's own preferences that
	 * hold the list position.
	 */
	private SharedPreferences getAudioPrefs() {
		String prefsName = "com.fenvanix.vancouvercanada.AudioActivity";
		return getSharedPreferences(prefsName, MODE_PRIVATE);
	}

	/**
	 * Creates the adapter the first time and otherwise swaps in the playlist, scrolls to the saved
	 * list index, then handles any pending autoplay against the service.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter == null) {
				int viewId = R.layout.audio_list_row_radio105958;
				AudioListAdapter audioAdapter = new AudioListAdapter(this, this, this, playlist, viewId);
				recyclerView.setAdapter(audioAdapter);
			} else {
				AudioListAdapter audioAdapter = (AudioListAdapter)adapter;
				if (audioAdapter != null) {
					audioAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listPosition = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listPosition);
				}
			}
			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isInSync = playlist.isSamePlaylist(servicePlaylist);
					// Autoplay starts only when the service is stopped, or is paused on a
					// different playlist. The flags are cleared either way. Without an autoplay
					// request the method returns before that.
					if (audioService.isStopped() || (audioService.isPaused() && !isInSync)) {
						playTrack(autoPlayTrack);
					}
					// After an explicit track request, autoPlayFirst is also cleared below, so
					// track 0 never starts on top of it.
					autoPlayTrack = -1;
				} else if (autoPlayFirst) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isInSync = playlist.isSamePlaylist(servicePlaylist);
					if (audioService.isStopped() || (audioService.isPaused() && !isInSync)) {
						playTrack(0);
					}
				} else {
					return;
				}
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * Registers an empty playlist with the same path and id in the manager, then asks it to expand
	 * from the resource arrays and save afterwards. The answer comes as PLAYLIST_EXPANDED or as an
	 * ERROR broadcast, and the refresh animation runs until then.
	 */
	private void refreshPlaylist() {
		Intent serviceIntent = new Intent("com.fenvanix.vancouvercanada.Radio105958.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio105958_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio105958/radio_playlist_479404_504518_105958";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.id = this.getClass().getName();
		Playlist emptyPlaylist = expander.build();
		Radio105958_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
		int filesResId = R.array.Radio105958_track_files;
		serviceIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID", filesResId);
		int titlesResId = R.array.Radio105958_track_titles;
		serviceIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
		int descriptionsResId = R.array.Radio105958_track_descriptions;
		serviceIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
		int trackTypesResId = R.array.Radio105958_track_types;
		serviceIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
		String playlistFilename = "Radio105958_playlist.json";
		serviceIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", playlistFilename);
		serviceIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshAnimation();
	}

	/**
	 * The manager saves its current playlist, so that must be set before the service starts.
	 */
	private void savePlaylist() {
		String filename = "Radio105958_playlist.json";
		Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105958.PlaylistManager.action.SAVE", null, this, Radio105958_PlaylistManager.class);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
		Radio105958_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first completely visible row, or 0 when no row is fully visible, plus the
	 * playlist's state name and current index.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == -1) {
				topIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", topIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both references exist and the service's playlist is the same playlist as this
	 * one.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService != null && playlist != null) {
			return playlist.isSamePlaylist(audioService.getPlaylist());
		} else {
			return false;
		}
	}

	// Moves the service's current track position over to the newly loaded playlist and hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service playlist matches the current one, only the playback state is
				// copied. When it is a different playlist altogether, nothing is handed over.
				// Otherwise the current track is found in the new list.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int newIndex = servicePlaylist.getCurrentIndex();
					// The service index is kept if it still points at the service's current item;
					// otherwise the item is searched by identity, then by URI. If the item moved
					// from index 4 to 2, indexOf returns 2.
					if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem searchItem = audioService.getCurrentItem();
						if (searchItem != null) {
							newIndex = newPlaylist.indexOf(searchItem);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(searchItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast while the service is not playing this playlist, and otherwise
	 * updates the title, time, progress and buttons for state, position, text and error
	 * broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean current = isPlayingThisPlaylist();
			if (!current) {
				return;
			}
			if ("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.STATE");
				int playerType = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 0);
				// A missing or unknown state name makes valueOf throw.
				PlaybackState playbackState = PlaybackState.valueOf(state);
				switch (playbackState) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						stopBlinking();
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					case Stopped: {
						resetProgress();
						updateControls(false);
						stopBlinking();
						// The title is cleared on stop unless it is already empty or the no-track
						// text.
						if (statusText == null || statusText.equals(Radio105958.this.getString(R.string.no_track))) {
							break;
						}
						setTrackTitle("");
						break;
					}
					case Playing: {
						updateNowPlaying();
						updateControls(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updateControls(false);
						startBlinking();
						break;
					}
					default: {
						break;
					}
				}
				// Each state change redraws the list so row indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					int position = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track string; while the service is stopped, a title
				// other than that string is cleared instead.
				if (text == null || text.length() == 0) {
					text = Radio105958.this.getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(Radio105958.this.getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.fenvanix.vancouvercanada.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Adopts playlists the manager loads or expands, restarts an expansion when no saved file
	 * loads, and stops the refresh animation on an expansion result or expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean samePlaylistAsService;
			ShuffleMode shuffleMode;
			RepeatMode repeatMode;
			if ("com.fenvanix.vancouvercanada.Radio105958.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				samePlaylistAsService = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// Compared against the playlist held before the replacement below; a service
					// without a playlist also counts as same, so it is given the new one.
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
						samePlaylistAsService = true;
					}
				}
				repeatMode = RepeatMode.OFF;
				shuffleMode = getPlaylistMode();
				Playlist autoPlaylist = Radio105958_PlaylistManager.getCurrentPlaylist();
				if (autoPlaylist != null) {
					// The new playlist gets repeat OFF and the stored shuffle mode, is matched to
					// the service and shown, and on load is saved again.
					playlist = autoPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					savePlaylist();
					if (samePlaylistAsService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					if (audioService != null && isPlayingThisPlaylist()) {
						PlaybackState state = audioService.getState();
						if (state == PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.fenvanix.vancouvercanada.Radio105958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylist();
			} else if ("com.fenvanix.vancouvercanada.Radio105958.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				samePlaylistAsService = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
						samePlaylistAsService = true;
					}
				}
				repeatMode = RepeatMode.OFF;
				shuffleMode = getPlaylistMode();
				Playlist autoPlaylist = Radio105958_PlaylistManager.getCurrentPlaylist();
				if (autoPlaylist != null) {
					playlist = autoPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (samePlaylistAsService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The animation stops even when the manager has no playlist to hand over.
				stopRefreshAnimation();
			} else if ("com.fenvanix.vancouvercanada.Radio105958.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.fenvanix.vancouvercanada.Radio105958.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							{
								break;
							}
						case ERROR_EXPANDING:
							{
								stopRefreshAnimation();
								break;
							}
						default:
							{
								break;
							}
					}
				}
			}
		}
	}

	// Brings the cache state of every playlist item in line with the files on disk and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Activity whose playlist and services the task reads; it must be set before execute.
		 */
		Radio105958 radio;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (radio.playlist != null && radio.audioCacheService != null) {
				// Off Wi-Fi, goodLocalFile stays false, so every pinned item is unpinned and every
				// unpinned DOWNLOADED item is reset to NONE.
				boolean onWifi = NetworkState.isWifi();
				boolean isOnline = NetworkState.isOnline();
				if (radio.audioService != null) {
					boolean sameAs = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					AudioItem currentItem = null;
					if (sameAs) {
						currentItem = radio.audioService.getCurrentItem();
					} else {
						// With the service on another playlist, the comparison uses an empty item
						// instead of the service's current one.
						currentItem = AudioItem.empty();
					}
					int size = radio.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem audioItem = radio.playlist.getItem(i);
						if (audioItem != null) {
							String audioUri = audioItem.uri;
							boolean sameItem = audioItem.isSameAs(currentItem);
							if (radio.audioCacheService.isDownloaded(audioUri)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(audioUri);
								if (cacheItem.pinned) {
									boolean goodLocalFile = false;
									if (onWifi) {
										goodLocalFile = hasGoodLocalFile(cacheItem);
									}
									if (!goodLocalFile) {
										radio.audioCacheService.setPinned(audioUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean goodLocalFile = false;
									if (onWifi) {
										goodLocalFile = hasGoodLocalFile(cacheItem);
									}
									if (goodLocalFile) {
										radio.audioCacheService.setPinned(audioUri, true);
									} else {
										radio.audioCacheService.setItemStatus(audioUri, CacheState.NONE);
									}
									changed = true;
								}
								CacheState cacheState = cacheItem.state;
								// Queued downloads restart only when online and the item is
								// downloadable and not live; a PLAYING or STREAMING mark on any
								// row but the service's current item becomes STOPPED.
								if (isOnline && cacheState == CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
										radio.audioCacheService.downloadFile(audioItem.uri);
									}
								} else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
									if (!sameAs || !sameItem) {
										radio.audioCacheService.setItemStatus(audioUri, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current row mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and untouched otherwise.
							if (sameAs) {
								if (sameItem) {
									if (radio.audioService.isPlaying()) {
										if (radio.audioService.isStreaming()) {
											radio.audioCacheService.setItemStatus(audioUri, CacheState.STREAMING);
										} else {
											radio.audioCacheService.setItemStatus(audioUri, CacheState.PLAYING);
										}
										changed = true;
									} else {
										if (radio.audioService.isPaused()) {
											radio.audioCacheService.setItemStatus(audioUri, CacheState.PAUSED);
											changed = true;
										} else {
											continue;
										}
									}
								}
							}
						}
					}
				} else {
					// Without a player service only the pinned and downloaded checks run.
					int size = radio.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem audioItem = radio.playlist.getItem(i);
						if (audioItem != null) {
							String audioUri = audioItem.uri;
							if (radio.audioCacheService.isDownloaded(audioUri)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(audioUri);
								if (cacheItem.pinned) {
									boolean goodLocalFile = false;
									if (onWifi) {
										goodLocalFile = hasGoodLocalFile(cacheItem);
									}
									if (!goodLocalFile) {
										radio.audioCacheService.setPinned(audioUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean goodLocalFile = false;
									if (onWifi) {
										goodLocalFile = hasGoodLocalFile(cacheItem);
									}
									if (goodLocalFile) {
										radio.audioCacheService.setPinned(audioUri, true);
									} else {
										radio.audioCacheService.setItemStatus(audioUri, CacheState.NONE);
									}
									changed = true;
								} else {
									continue;
								}
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService audioCacheService = radio.audioCacheService;
			}
			return new Boolean(changed);
		}

		/**
		 * True only when the cache service is bound, the item names a file and that file exists at
		 * the cache service's local path.
		 */
		private boolean hasGoodLocalFile(CacheItem cacheItem) {
			return radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
					&& new File(radio.audioCacheService.getLocalPath(cacheItem.fileName)).exists();
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Registered for the ringtone set and error broadcasts, which it receives without further
	 * handling.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else {
				if ("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR".equals(action)) {
				}
			}
		}
	}

}
