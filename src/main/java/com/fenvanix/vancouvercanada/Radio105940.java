/*
 * Shows one radio playlist as a scrollable list with play, pause and stop controls, and drives
 * playback through a bound AudioService. Commands go to the service as startService intents.
 * State, position, now-playing text and errors come back as local broadcasts, which
 * AudioServiceReceiver applies only when the service holds this screen's playlist. The playlist is
 * either built from resource arrays or loaded, expanded and saved by Radio105940_PlaylistManager,
 * which returns results through its shared static playlist and a broadcast caught by
 * PlaylistManagerReceiver. Long-pressing a row offers track info, sharing, caching and setting the
 * track as a device sound.
 */
package com.fenvanix.vancouvercanada;

import android.Manifest;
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as the adapter's row click and row
 * context-menu listener, so row actions arrive in onItemClick and onCreateItemContextMenu.
 */
public class Radio105940
extends AndromoActivity
implements View.OnClickListener,
           AudioListAdapter.ItemClickListener,
           AudioListAdapter.ContextMenuListener {
	/**
	 * Obtained in onCreate. onStart registers the three receivers on it and onStop unregisters
	 * them, so it must exist before onStart runs.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * -1 means not yet resolved. onCreate replaces it with StationNames.getDefaultId, and the id
	 * then names the station in fallback share text.
	 */
	int appNameId = -1;
	private int toolbarColor;
	/**
	 * Together with pendingTrackIndex, holds the action waiting on a permission answer: 1
	 * ringtone, 2 notification sound, 3 alarm sound, and -1 for none. Both are reset to -1 after
	 * every outcome, whether granted or not.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared against the
	 * no_track string, so a stop does not wipe that message.
	 */
	private String statusText;
	/**
	 * The list shown by the adapter. It may be swapped for the service's own instance in
	 * onServiceConnected, or for a newly loaded one from the playlist manager.
	 */
	private Playlist playlist;
	/**
	 * Set in playerConnection.onServiceConnected and cleared in onDestroy. Every use checks it for
	 * null because commands can arrive before binding completes.
	 */
	private AudioService audioService;
	/**
	 * Set only by cacheConnection. While it is null, cache actions fall back to starting
	 * AudioCacheService with an explicit intent.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheRequest pendingOperation;

	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;

	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType streamQuality = PlayerType.STREAM;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private String trackInfoShoutcast;
	private String trackInfoDescription;
	/**
	 * One Toast reused by showToast, so a new message replaces the text already on screen instead
	 * of queueing behind it.
	 */
	private Toast toast = null;

	// Colors
	private int themeTextColor = -536870913;
	/**
	 * Derived in applyThemeColors from the toolbar theme, falling back to themeTextColor.
	 */
	private int themeAccentColor = -536870913;
	/**
	 * serviceBound becomes true in onServiceConnected. serviceBinding is raised before bindService
	 * so that onStart does not bind a second time while a bind is pending. onStop clears both
	 * after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds. They are checked again in
	 * onContextItemSelected, so an entry does nothing while its flag is off.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	private boolean cacheBound;
	/**
	 * Phase of the blinking time display; blinkTimer flips it on each tick.
	 */
	private boolean trackInfoToggle = false;
	/**
	 * True when the track list needs expanding through the playlist manager. It decides whether
	 * onRestart and onStop load or save the JSON playlist file, and it is kept across recreation.
	 */
	private boolean playlistExpandable;

	/**
	 * Created on the thread that builds the activity, which is the main thread. It is used to post
	 * dialog changes from fetch callbacks back to that thread.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;

	private static boolean enabled = true;
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	/**
	 * Track whose details are being fetched. It is set before showDialog(3) and cleared when the
	 * fetch ends or is cancelled. It is saved as a Parcelable, so a recreated activity still knows
	 * a fetch was pending.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info task, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose stats request failed, so that the same stream is not
	 * queried again. It is volatile so that a write from a callback on another thread is seen by
	 * the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * shouldAutoPlay is true only for a fresh launch not started from a notification, and
	 * autoPlayTrackIndex comes from the AutoPlayTrack extra. Whichever of refreshAdapter or
	 * onServiceConnected first has both a playlist and the service consumes them once and resets
	 * them.
	 */
	private boolean shouldAutoPlay;
	private int     autoPlayTrackIndex = -1;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	// Track information dialog
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog, saved on recreation and reapplied in onPrepareDialog;
	 * each newly fetched track resets it to 0.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * True while the info dialog is up. The dialog's OK button or a cancel clears it, and
	 * onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;

	// RecyclerView related
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null when the refresh item was removed from the menu or the menu has not been built yet.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation requested before refreshMenuItem existed. onCreateOptionsMenu
	 * replays it, and it is saved across recreation.
	 */
	private boolean refreshing;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needsRefresh;
	/**
	 * Raised in onRetainCustomNonConfigurationInstance and lowered in onPause.
	 */
	private boolean retainingInstance;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio105940_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// Category name passed to the analytics layer.
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * Registered in onStart for the ringtone service's set and error actions, and unregistered in
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver () { }

		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.fenvanix.vancouvercanada.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playback broadcasts from AudioService to the controls. STATE_CHANGED,
	 * POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR each have a branch below.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver () { }

		@Override
		public void onReceive (Context context, Intent intent) {
			String message;

			String action = intent.getAction();

			// Checked first, so broadcasts about a playlist started elsewhere never touch this
			// screen's controls or title.
			if (Radio105940.this.isPlaylistPlaying() == false) {
				// We're playing something other than this playlist
				return;
			}

			if ("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.STATE");
				intent.getIntExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 0);

				// valueOf throws NullPointerException when the extra is missing and
				// IllegalArgumentException when it names no constant, so the service must send a
				// PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Playing stops any pause blinking and forces the time visible, since a blink
					// tick may have left it INVISIBLE.
					case Playing:
						Radio105940.this.updatePlaybackUi();
						Radio105940.this.updatePlayPauseButtons(true);

						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						break;
					// Preparing shows the new title and the pause button, and resets progress to
					// zero before the first position broadcast arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						Radio105940.this.updatePlayPauseButtons(true);

						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;
					// Paused brings back the play button and starts blinking the elapsed time
					// until another state stops it.
					case Paused:
						Radio105940.this.updatePlayPauseButtons(false);

						if (blinkTimer != null) {
							blinkTimer.start();
						}

						break;
					case Stopped:
						// onStop drops the seek bar reference, so it is looked up again here
						// before being reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");

						Radio105940.this.updatePlayPauseButtons(false);

						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						// Clears the title on stop unless it already shows the no_track text. For
						// example, "Song A" becomes empty, while the no_track message stays
						// visible.
						if ((statusText != null) &&
						    (statusText.equals(Radio105940.this.getString(R.string.no_track)) == false)) {
							setTrackTitle("");
						}

						break;
				}

				// Rows draw per-track playback state, so every state change redraws the list.
				// recyclerView is set in onCreate and is used here without a null check.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar and the time text follow the same position value. The time is
				// written even when the layout has no seek bar.
				int position = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
				if (seekBar != null) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track. A real text is blanked while the
				// service is stopped, unless the title currently shows no_track, which matches the
				// Stopped branch above.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
						if ((statusText != null) &&
						    (statusText.equals(getString(R.string.no_track)) == false)) {
							text = "";
						}
					}
				}

				setTrackTitle(text);
			} else if ("com.fenvanix.vancouvercanada.broadcast.ERROR".equals(action)) {
				// A missing message is ignored, so the previous title stays.
				message = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's results and installs the playlist the manager published
	 * through getSharedPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver () { }

		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenvanix.vancouvercanada.Radio105940.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// requirePlay becomes true when the service has no playlist or holds the same
				// playlist as this screen. In that case the service is switched to the freshly
				// loaded instance.
				boolean requirePlay = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null) {
						requirePlay = true;
					} else if (audioService.getPlaylist().isSamePlaylist(playlist)) {
						requirePlay = true;
					}
				}

				// Repeat is always reset to OFF on load. Shuffle comes from getPlaybackMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio105940.this.getPlaybackMode();
				// The manager returns its result through this shared static. Null means nothing
				// usable was produced, and the screen keeps its current playlist.
				Playlist loadedPlaylist = Radio105940_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					// Repeat and shuffle are overwritten before syncServicePlaylist, so the
					// service receives the same modes the screen shows.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs before refreshAdapter and savePlaylistFile, so the
					// carried-over current index is the one the list shows and the one written
					// back to the file.
					syncServicePlaylist(playlist);
					refreshAdapter();
					savePlaylistFile();
					if (requirePlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// Brings the controls up to date, and restarts the blink when the service
					// holds this playlist in the Paused state.
					updatePlaybackUi();
					if (audioService != null) {
						if (Radio105940.this.isPlaylistPlaying()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else if ("com.fenvanix.vancouvercanada.Radio105940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the saved file could not be loaded, the list is rebuilt by expanding from
				// the resource arrays. That result arrives later as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.fenvanix.vancouvercanada.Radio105940.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Installs the expanded playlist like PLAYLIST_LOADED, but without saving, because
				// expandPlaylist already asked the manager to save after expanding. It also skips
				// the control refresh.
				boolean requirePlay = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null) {
						requirePlay = true;
					} else if (audioService.getPlaylist().isSamePlaylist(playlist)) {
						requirePlay = true;
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio105940.this.getPlaybackMode();
				Playlist loadedPlaylist = Radio105940_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (requirePlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs even when no shared playlist was published, so the refresh animation ends
				// after every finished expand.
				stopRefreshAnimation();
			} else if ("com.fenvanix.vancouvercanada.Radio105940.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.fenvanix.vancouvercanada.Radio105940.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status names a PlaylistStatus constant. Only a failed expand needs a
				// reaction: ending the refresh animation that expandPlaylist started.
				String statusString = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
						switch (status) {
							case ERROR_EXPANDING:
								stopRefreshAnimation();
								break;
							case ERROR_SAVING:
							case ERROR_LOADING:
							default:
								break;
						}
				}
			}
		}
	}

	/**
	 * Hands loadedPlaylist to the service while keeping the service's place in it. If the service
	 * holds a different logical playlist, it is left alone and the method returns. If it holds an
	 * older copy of this playlist, the current track is located in the new copy and made current
	 * there. The service's playback state is copied onto the new playlist before setPlaylist. When
	 * either the service or loadedPlaylist is null, nothing happens.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if ((this.audioService != null) && (loadedPlaylist != null)) {
			Playlist audioServicePlaylist = this.audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service's playlist matches this.playlist, the index step is skipped and
				// only the state is copied.
				if (!audioServicePlaylist.matches(this.playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// Carry the service's current track over to the loaded playlist.
					int currentTrackIndex = audioServicePlaylist.getCurrentIndex();
					// The service's stored index is trusted only if it is not -1 and still points
					// at the item the service is playing. For example, if index 4 holds track B
					// while the service plays track C, C is searched in the loaded list and, say,
					// found at 2.
					if ((currentTrackIndex == -1) ||
					    !AudioItem.areSame(audioServicePlaylist.getItem(currentTrackIndex), this.audioService.getCurrentItem())) {
						AudioItem audioItem = this.audioService.getCurrentItem();
						if (audioItem != null) {
							currentTrackIndex = loadedPlaylist.indexOf(audioItem);
							if (currentTrackIndex == -1) {
								// Not an exact match in the loaded playlist, but we can look up by URI:
								currentTrackIndex = loadedPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					// An index of -1, or one outside the loaded list, leaves the loaded playlist's
					// own current index unchanged.
					if (loadedPlaylist.isValidIndex(currentTrackIndex)) {
						loadedPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// Copying the state keeps savePlaybackState and the adapter in step with the
				// service.
				loadedPlaylist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(loadedPlaylist);
			this.audioService.playerType = 3;
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's no-position value -1, are dropped before the
		// playlist is touched.
		if (position < 0) { return; }
		this.playTrack(position);
		Radio105940.getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Each menu entry carries the action in its group id and the track position in its item id.
	 * onContextItemSelected decodes both with the same numbers: 1 ringtone, 2 notification, 3
	 * alarm, 4 share, 6 track info.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem audioItem;

		if ((this.playlist == null) || (this.playlist.isValidIndex(position) == false)) {
			// Unknown position.
			return;
		}

		audioItem = this.playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			// Track info is offered only when the position maps to an item.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs telephony. hasTelephony counts a missing TelephonyManager
		// as present.
		if (this.ringtoneAllowed && this.hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (this.notificationAllowed) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (this.alarmAllowed) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (this.shareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the row position. -1 means the entry did not come from a track row, so
		// the superclass handles it.
		int pos = item.getItemId();
		if (pos == -1) {
			return super.onContextItemSelected(item);
		}

		Intent shareIntent = null;
		switch (item.getGroupId()) {
			// Groups 1 to 3 share one path. With write-settings access, they move straight to the
			// storage permission step. Without it, they ask for write settings first, and
			// onActivityResult with code 50 resumes the same type and position.
			case 1:
				if (this.ringtoneAllowed) {
					if (this.canWriteSettings()) {
						this.requestStoragePermission(1, pos);
						return true;
					}
					this.requestWriteSettingsPermission(1, pos);
					return true;
				}
				return true;
			case 2:
				if (this.notificationAllowed) {
					if (this.canWriteSettings()) {
						this.requestStoragePermission(2, pos);
						return true;
					}
					this.requestWriteSettingsPermission(2, pos);
					return true;
				}
				return true;
			case 3:
				if (this.alarmAllowed) {
					if (this.canWriteSettings()) {
						this.requestStoragePermission(3, pos);
						return true;
					}
					this.requestWriteSettingsPermission(3, pos);
					return true;
				}
				return true;
			case 4:
				if (this.shareAllowed == false) {
					return true;
				}

				// No permission needed to share.
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(pos);
					if (audioItem != null) {
						String text = this.buildNowPlayingText(audioItem);

						if (text.length() == 0) {
							text = this.getString(R.string.listening_to, StationNames.getName(this, this.appNameId));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					this.startActivity(shareIntent);
					return true;
				}

				return true;
			// Stores the item and shows the progress dialog. onPrepareDialog for id 3 starts the
			// actual fetch.
			case 6:
				if (this.playlist != null) {
					// Show track info
					AudioItem audioItem = this.playlist.getItem(pos);
					if (audioItem != null) {
						audioItem.type.isLive();
						this.trackInfoItem = audioItem;
						this.showDialog(3);
					}
				}
				return true;
			// Group 12 downloads the track into the cache without playing it, skipping live and
			// non-downloadable items. The bound cache service is called directly when present;
			// otherwise a DOWNLOAD intent with AUTOPLAY false starts the service.
			case 12:
				if (this.playlist != null) {
					/// Download the media to cache
					AudioItem audioItem = this.playlist.getItem(pos);
					if ((audioItem != null) && audioItem.isDownloadable() && (audioItem.type.isLive() == false)) {
						AudioCacheService localAudioCacheService = this.audioCacheService;
						if (localAudioCacheService != null) {
							localAudioCacheService.downloadFile(audioItem.uri);
						} else {
							Intent intent = new Intent ("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", false);
							this.startService(intent);
						}
						return true;
					}
				}
				return true;
			// Cancelling needs the bound cache service. Without a binding, the request is dropped.
			case 13:
				if ((this.playlist != null) && (this.audioCacheService != null)) {
					/// Cancel the download
					AudioItem audioItem = this.playlist.getItem(pos);
					if (audioItem != null) {
						this.audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;
			// Group 11 downloads the track and plays it when the download completes. The cache
			// receives a PendingIntent that starts AudioService with PLAY for this track and
			// playlist, and that intent carries a nested PendingIntent that reloads the playlist
			// file. Each comes from a fresh RequestCodes.next, so the system does not merge these
			// PendingIntents with each other or with earlier ones.
			case 11:
				/// Play and cache media
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(pos);
					if ((audioItem != null) && audioItem.isDownloadable() && (audioItem.type.isLive() == false)) {
						final int requestCode = RequestCodes.next();
						final Playlist currentPlaylist = this.playlist;
						final String title = audioItem.title;

						final Intent startIntent = new Intent("com.fenvanix.vancouvercanada.audio.action.PLAY", null, this, AudioService.class);
						startIntent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", pos);
						startIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							startIntent.putExtra ("com.fenvanix.vancouvercanada.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						startIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_MANAGER_PREFIX", Radio105940_PlaylistManager.getActionPrefix());
						if ((title != null) && (!title.isEmpty())) {
							startIntent.putExtra("com.fenvanix.vancouvercanada.extra.TITLE", title);
						}

						Intent loadIntent = Radio105940_PlaylistManager.createLoadIntent(this, "Radio105940_playlist.json");
						startIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
						// If no PendingIntent is produced, nothing is downloaded and an error
						// toast is shown.
						if (pendingIntent != null) {
							AudioCacheService localAudioCacheService = audioCacheService;
							if (localAudioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
								// Use AudioCacheService:
								Intent intent = new Intent ("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", true);
								intent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY_INTENT", pendingIntent);
								this.startService(intent);
							}
							// Leaves the switch, unlike most branches, so the analytics calls
							// after it run for a started play-and-cache request.
							break;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;
			case 14:
			case 15:
				// Play
				this.playTrack(pos);
				break;
			// Pause and stop (groups 16 and 17) act only when the row is the current track of the
			// playlist the service holds. Other rows are ignored.
			case 16:
				// Pause
				if ((this.audioService != null) && (this.playlist != null)) {
					boolean requirePause = false;
					if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && (this.playlist.isCurrentIndex(pos) == true)) {
						requirePause = true;
					}
					if (requirePause) {
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						Intent intent = new Intent (audioService.getPauseAction(), null, this, audioService.getClass());
						this.startService(intent);
						return true;
					}
				}
				return true;
			case 17:
				// Stop
				if (this.audioService != null && this.playlist != null) {
					boolean requireStop = false;
					if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && (this.playlist.isCurrentIndex(pos) == true)) {
						requireStop = true;
					}
					if (requireStop) {
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						Intent intent = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
						this.startService(intent);
						return true;
					}
				}
				return true;
			// Group 18 resets the player position when the row is the current track. In every
			// case, when the cache service is bound, the cached progress for the URI is set to 0
			// and the list is redrawn.
			case 18:
				// Stop this track if it is the current one and reset its progress
				if ((this.audioService != null) && (this.playlist != null)) {
					boolean requireClear = false;
					boolean requireNotify = false;
					if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && (this.playlist.isCurrentIndex(pos) == true)) {
						requireClear = true;
					}
					if (requireClear) {
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						// Stop the player and clear the current track.
						this.audioService.resetPosition();
						if (this.audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(pos), 0);
						}
						requireNotify = true;
					} else {
						if (this.audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(pos), 0);
							requireNotify = true;
						}
					}
					if (requireNotify) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			// Group 19 deletes the cached file, either directly through the bound service or with
			// a DELETE intent.
			case 19:
				/// Remove from cache
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(pos);
					if (audioItem != null) {
						AudioCacheService localAudioCacheService = this.audioCacheService;
						if (localAudioCacheService != null) {
							localAudioCacheService.deleteFile(audioItem.uri);
						} else {
							// Use AudioCacheService:
							Intent intent = new Intent ("com.fenvanix.vancouvercanada.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
							this.startService(intent);
						}
						return true;
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}

		// Reached only by the cases that break: play-and-cache and play.
		Radio105940.getEventName();
		this.getActivityTitleForAnalytics();

		return true;
	}

	/**
	 * Builds the controls and the list, restores the info dialog and refresh flags from the
	 * bundle, decides on autoplay, and then starts or reuses the playlist load. The stub must be
	 * inflated before the buttons are looked up, because they live in radio_controls.
	 */
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Radio105940_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
			stub.setInflatedId(-1);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		if (this.stopButton == null) {
			this.stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is treated as present from here on; several methods dereference it without
		// a null check.
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.appNameId == -1) {
			this.appNameId = StationNames.getDefaultId(this);
		}

		boolean hasTrackInfo = false;
		if (savedInstanceState != null) {
			// A saved trackInfoItem means a fetch was in flight. That also counts as track info
			// for choosing the reload age below.
			hasTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = hasTrackInfo;

			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null) {
				hasTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// refreshing is restored so onCreateOptionsMenu can restart the animation once the
			// menu exists.
			this.refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent startIntent = this.getIntent();
		if (startIntent != null) {
			// Autoplay data is read only on a fresh launch; after recreation the index stays -1. A
			// launch from a notification never autoplays.
			this.autoPlayTrackIndex = (savedInstanceState == null) ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}
		this.shouldAutoPlay = (savedInstanceState == null) && !fromNotification;

		// If the manager is not already loading, this either loads the saved JSON (for an
		// expandable playlist) or builds the playlist directly. If the manager is already loading,
		// the result arrives later through PlaylistManagerReceiver.
		if (Radio105940_PlaylistManager.isLoading(this) == false) {
			// Check whether the playlist has tracks that need expanding
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio105940_track_types, R.array.Radio105940_track_files);

			if (this.playlistExpandable) {
				this.needsRefresh = true;
				// The saved file may be up to 86400000 ms old, which is 24 × 60 × 60 × 1000, one
				// day; a value of 0 demands a fresh one.
				long maxAgeMillis;
				// Reload right away when track info is shown or being fetched.
				maxAgeMillis = 86400000L;
				if (this.showingTrackInfo || hasTrackInfo) {
					maxAgeMillis = 0L;
				}
				this.loadPlaylistFile(maxAgeMillis);
			} else {
				// A playlist that needs no expanding is built synchronously from the resource
				// arrays and shown at once, with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio105940/radio_playlist_479404_504518_105940";
				expander = expander.withResources(this, R.array.Radio105940_track_files, R.array.Radio105940_track_titles, R.array.Radio105940_track_descriptions, R.array.Radio105940_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = Radio105940.this.getPlaybackMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = this.getClass().getName();
				this.playlist = expander.build();

				refreshAdapter();
			}
		} else {
			// Only a fresh launch recomputes the flags here; after recreation they come from the
			// bundle.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio105940_track_types, R.array.Radio105940_track_files);
				this.needsRefresh = this.playlistExpandable;
			}

			if (Radio105940_PlaylistManager.isExpanding(this)) {
				// Expansion is in progress: show the refresh animation
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to derive the text color from the toolbar theme.
		this.applyThemeColors(-1);
	}

	/**
	 * Cancels any running info fetch and drops the service reference; unbinding has already
	 * happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.trackInfoItem = null;

		this.audioService = null;

		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * When enabled, the share item is always shown as an action. The refresh item is kept only
	 * when needsRefresh is set, and a refresh requested before the menu existed starts its
	 * animation here.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		boolean ret;

		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (this.shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needsRefresh) {
			this.refreshMenuItem = menu.findItem (R.id.refresh);
			if (this.refreshing) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		ret = super.onCreateOptionsMenu(inflater, menu, false);

		return ret;
	}

	/**
	 * handled decides whether the superclass also sees the item. The shuffle cases leave it false,
	 * so they also reach super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean handled = false;

		int id = item.getItemId();
		switch (id) {
			case R.id.refresh:
				{
					// Saves the list position and playback state before the playlist is replaced
					// by the expand.
					this.savePlaybackState();

					this.expandPlaylist();

					Radio105940.getEventName();
					this.getActivityTitleForAnalytics();

					handled = true;

					break;
				}
			case R.id.goto_current_track:
				Toast.makeText(Radio105940.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (this.audioService != null) {
					Intent intent = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
				handled = true;
				break;
			// When the service has a track, the text is its now-playing text (unless empty or
			// no_track), followed by the URI if the track is shareable. Otherwise the playlist's
			// current item is formatted. Any empty result falls back to the station name.
			case R.id.share:
				{
					String text = "";

					if ((this.audioService == null) || (this.audioService.hasTrack() == false)) {
						if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
							AudioItem audioItem = this.playlist.getCurrentItem();
							text = this.buildNowPlayingText(audioItem);
						}
					} else {
						String track = this.audioService.getNowPlayingText();
						if (track != null && track.length() > 0 && !track.equals(this.getString(R.string.no_track))) {
							text = this.getString(R.string.listening_to, track);
						}

						AudioItem currentTrack = this.audioService.getCurrentItem();
						if ((currentTrack != null) && currentTrack.isShareable()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += currentTrack.uri;
						}
					}

					if (text.length() == 0) {
						text = this.getString(R.string.listening_to, StationNames.getName(this, this.appNameId));
					}

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					startActivity(shareIntent);
					handled = true;
					break;
				}
		}

		if (handled == false) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}

		return handled;
	}

	/**
	 * These are managed dialogs: 2 is the track info dialog and 3 is the progress dialog shown
	 * while details load. trackInfoView is kept because onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Radio105940.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						Radio105940.this.showingTrackInfo = false;
					}
				});

				dialog = builder.create();

				break;
			// Cancelling the progress dialog stops the fetch and removes dialog 3, so it is
			// created afresh, with a new listener, next time.
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage (this.getString(R.string.getting_track_info));
				progress.setIndeterminate (true);
				progress.setOnCancelListener (new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (Radio105940.this.trackInfoTask != null) {
							Radio105940.this.trackInfoTask.cancel(true);
							Radio105940.this.trackInfoTask = null;
							Radio105940.this.trackInfoItem = null;
							Radio105940.this.removeDialog(3);
						}
					}
				});
				dialog = progress;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog call. For dialog 2, it fills the info fields, and each optional
	 * field hides its heading, divider and text together when empty. For dialog 3, it starts the
	 * fetch that later replaces the progress dialog with dialog 2.
	 */
	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView textView;
		View view;

		if (id == 2) {
			if (this.showingTrackInfo && (this.trackInfoView != null)) {
				textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
						textView.setText(this.trackInfoTitle);
					} else {
						textView.setText(this.getString(R.string.track_has_no_title));
					}
				}

				view = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if ((this.trackInfoArtist == null) || (this.trackInfoArtist.length() == 0)) {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}

				view = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if ((this.trackInfoAlbum == null) || (this.trackInfoAlbum.length() == 0)) {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}

				view = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if ((this.trackInfoYear == null) || (this.trackInfoYear.length() == 0)) {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}

				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if ((this.trackInfoShoutcast == null) || (this.trackInfoShoutcast.length() == 0)) {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}

				view = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if ((this.trackInfoDescription == null) || (this.trackInfoDescription.length() == 0)) {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so that it runs after the new description text
							// is laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Radio105940.this.trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == 3) {
			final AudioItem audioItem = this.trackInfoItem;
			if (audioItem != null) {
				// Live streams get listener stats; a stream equal to lastBadHtml skips the request
				// and goes straight to showShoutcastInfo with empty stats. Other tracks get tag
				// details, read from the asset file for assets and from the URI otherwise. Every
				// path ends by posting removeDialog(3), followed by dialog 2 or an error toast.
				if (audioItem.type.isLive()) {
					// Shoutcast
					if (isNewBadHtml (audioItem.uri)) {
						this.trackInfoItem = audioItem;
						StreamInfoTask2.ResultListener listener = new StreamInfoTask2.ResultListener() {
							@Override
							public void onResult (ListenerStats stats) {
								Radio105940.this.showShoutcastInfo(audioItem, stats);
							}

							@Override
							public void onError (String url, int code) {
								// The failing URI is remembered so later requests for the same
								// stream do not retry the fetch. The task then reports empty stats.
								Radio105940.this.lastBadHtml = audioItem.uri;
							}
						};

						StreamInfoTask2 streamInfo = new StreamInfoTask2(listener);
						this.trackInfoTask = streamInfo;
						streamInfo.execute(new String[] { audioItem.uri });
					} else {
						this.showShoutcastInfo(audioItem, ListenerStats.empty());
					}
				} else {
					this.trackInfoItem = audioItem;
					TrackDetailsListener listener = new TrackDetailsListener() {
						@Override
						public void onTrackInfo (TrackDetails details) {
							// No details means the tags could not be read.
							if (details == null) {
								this.onError();
							} else {
								// An empty tag title falls back to the playlist title, and the
								// description always comes from the playlist item.
								this.onResult(details.title.length() > 0 ? details.title : audioItem.title, details.album, details.artist, details.year, audioItem.description);
							}
						}

						// Clears the fetch fields at once, then posts the dialog swap through
						// mainHandler so the dialog work runs on the main thread.
						private void onResult (final String title, final String album, final String artist, final String year, final String description) {
							Radio105940.this.trackInfoTask = null;
							Radio105940.this.trackInfoItem = null;
							if (Radio105940.this.mainHandler != null) {
								Radio105940.this.mainHandler.post(new Runnable() {
									@Override
									public void run() {
										Radio105940.this.removeDialog(3);
										Radio105940.this.trackInfoTitle = title;
										Radio105940.this.trackInfoAlbum = album;
										Radio105940.this.trackInfoArtist = artist;
										Radio105940.this.trackInfoYear = year;
										Radio105940.this.trackInfoShoutcast = "";
										Radio105940.this.trackInfoDescription = description;
										Radio105940.this.trackInfoScrollY = 0;
										Radio105940.this.showingTrackInfo = true;
										Radio105940.this.showDialog(2);
									}
								});
							}
						}

						private void onError () {
							Radio105940.this.trackInfoTask = null;
							Radio105940.this.trackInfoItem = null;
							if (Radio105940.this.mainHandler != null) {
								Radio105940.this.mainHandler.post(new Runnable() {
									@Override
									public void run() {
										Radio105940.this.removeDialog(3);
										Toast.makeText(Radio105940.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					};

					if (audioItem.isAsset()) {
						AssetInfoTask assetInfo = new AssetInfoTask(listener);
						this.trackInfoTask = assetInfo;
						AssetFileDescriptor descriptor = null;
						try {
							String fullAssetPath = audioItem.uri;
							// The playlist folder prefixes the asset path. For example, folder
							// "Radio105940" and uri "song.mp3" open "Radio105940/song.mp3"; a null
							// or empty folder leaves the uri as it is.
							if (this.playlist != null && this.playlist.folder != null && !"".equals(this.playlist.folder)) {
								fullAssetPath = this.playlist.folder + "/" + fullAssetPath;
							}
							descriptor = getAssets().openFd(fullAssetPath);
							assetInfo.execute(new AssetFileDescriptor[] { descriptor });
						} catch (IOException e) {
							// A missing or unreadable asset ends like a failed fetch: the fields
							// are cleared, the progress dialog is removed and an error toast is
							// shown.
							e.printStackTrace();

							this.trackInfoTask = null;
							this.trackInfoItem = null;

							if (this.mainHandler != null) {
								Radio105940.this.mainHandler.post(new Runnable() {
									@Override
									public void run() {
										Radio105940.this.removeDialog(3);
										Toast.makeText(Radio105940.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						StreamInfoTask streamInfo = new StreamInfoTask(listener);
						this.trackInfoTask = streamInfo;
						streamInfo.execute(new String[] { audioItem.uri });
					}
				}
			} else {
				// With no pending item, the progress dialog is removed and an error toast is
				// shown.
				if (this.mainHandler != null) {
					this.mainHandler.post(new Runnable() {
						@Override
						public void run() {
							Radio105940.this.removeDialog(3);
							Toast.makeText(Radio105940.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Clears the fetch state, then, on the main handler, swaps the progress dialog for the info
	 * dialog filled from the stats.
	 */
	private void showShoutcastInfo(final AudioItem audioItem, final ListenerStats stats) {
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		if (this.mainHandler != null) {
			this.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					Radio105940.this.removeDialog(3);
					Radio105940.this.setShoutcastTrackInfo(audioItem, stats);
					Radio105940.this.trackInfoScrollY = 0;
					Radio105940.this.showingTrackInfo = true;
					Radio105940.this.showDialog(2);
					Radio105940.this.isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Fills the info fields for a live stream. Real stats put the current song under the track
	 * title, separated by a blank line, and build a five-line block: online or offline (a non-zero
	 * status means online), current and unique listeners, peak, maximum and bitrate. Null or empty
	 * stats give just the title. Artist, album and year are always blanked, so values from an
	 * earlier track do not show.
	 */
	private void setShoutcastTrackInfo(AudioItem audioItem, ListenerStats stats) {
		String shoutcast;
		if ((stats != null) && (stats != ListenerStats.empty())) {
			String separator = System.getProperty("line.separator");
			this.trackInfoTitle = stats.getSongTitle().length() > 0
				? audioItem.title + separator + separator + stats.getSongTitle()
				: audioItem.title;
			shoutcast = new StringBuilder()
				.append(this.getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
				.append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(separator)
				.append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))).append(separator)
				.append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))).append(separator)
				.append(this.getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate))).toString();
		} else {
			this.trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		this.trackInfoShoutcast = shoutcast;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = audioItem.description;
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Saves the list position and playback state whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		this.savePlaybackState();

		this.retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * On return from the stopped state, an expandable playlist is refreshed according to the
	 * manager's last status. EXPANDED expands again, SAVED reloads the file with the one-day
	 * limit, and any other status leaves it as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Expand or reload the playlist depending on its saved status
		if (this.playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio105940_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() { }

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the info dialog contents, the pending fetch item, the refresh flags and the title so
	 * onCreate can rebuild them. The scroll offset is read from the live dialog only while it is
	 * shown.
	 */
	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);

		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && (this.trackInfoView != null)) {
			View view = this.trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				int scrollPosition = view.getScrollY();
				this.trackInfoScrollY = scrollPosition;
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshing);
		outState.putBoolean("NeedRefreshAction", this.needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the service with a START intent and registers the three receivers. Each receiver field
	 * is null-checked, so repeated starts register once, and onStop unregisters and nulls them,
	 * keeping registrations paired.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		Intent intent;

		this.streamQuality = PodcastPreferences.getPlayerType(this);

		if ((this.serviceBound == false) && (this.serviceBinding == false)) {
			this.serviceBinding = true;

			intent = new Intent ("com.fenvanix.vancouvercanada.audio.action.START", null, Radio105940.this, AudioService.class);
			intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
			this.bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvanix.vancouvercanada.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.Radio105940.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.vancouvercanada.Radio105940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.vancouvercanada.Radio105940.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.vancouvercanada.Radio105940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.vancouvercanada.Radio105940.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		this.updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving. It then cancels the cache
	 * sync, unbinds, and unregisters everything onStart set up.
	 */
	@Override
	protected void onStop () {
		super.onStop();

		if (this.playlistExpandable && (Radio105940_PlaylistManager.isSaving(this) == false)) {
			this.savePlaylistFile();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.serviceBound) {
			this.unbindService(playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// updatePlaybackUi rewrites the title only when trackTitleView is null, so dropping it
		// here makes the next onStart refresh the title. Both views are found again on demand.
		this.trackTitleView = null;
		this.seekBar = null;

		this.stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady (int toolbarColor, int accentColor) {
		// -1 means no toolbar color was supplied. The controls keep their background, but the text
		// colors are still recomputed.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColors(accentColor);
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// 50 is the code used when opening the system write-settings page. If access was
			// granted and an action is pending, the flow continues to the storage permission step;
			// otherwise the pending action is dropped.
			case 50:
				if (this.canWriteSettings()) {
					if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
						this.requestStoragePermission(this.pendingPermissionType, pendingTrackIndex);
					}
				} else {
					this.pendingPermissionType = -1;
					this.pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the control buttons. Play hands this playlist to the service and starts its current
	 * index, or 0 without a playlist. Previous and next go to the service when it holds this
	 * playlist; otherwise they only move the local selection and redraw.
	 */
	@Override
	public void onClick(View view) {
		Intent intent;
		Playlist pl;

		if (view == null) {
			return;
		}

		int id = view.getId();

		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;

				intent = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", (pl = this.playlist) == null ? 0 : pl.getCurrentIndex());
				intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
				this.startService(intent);

				Radio105940.getEventName();
				this.getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				Intent serviceIntent = new Intent (audioService.getPauseAction(), null, this, audioService.getClass());
				this.startService(serviceIntent);
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				Intent serviceIntent = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
				this.startService(serviceIntent);
			}
		} else if (id == R.id.prev) {
			if (this.isPlaylistPlaying()) {
				Intent serviceIntent = new Intent (audioService.getPreviousAction(), null, Radio105940.this, audioService.getClass());
				this.startService(serviceIntent);
			} else {
				if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (this.isPlaylistPlaying()) {
				Intent serviceIntent = new Intent (audioService.getNextAction(), null, Radio105940.this, audioService.getClass());
				this.startService(serviceIntent);
			} else {
				if (this.playlist != null) {
					this.playlist.advance (Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE based on getPlaybackMode, which reads the
			// saved setting first.
			if (this.getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			} else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Without a playlist, the cycle
			// starts from OFF.
			switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					return;
				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					return;
				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					return;
			}
		}
	}

	/**
	 * Stores the first fully visible row in the activity's private preferences, or 0 when no row
	 * is fully visible. It also stores the playlist's state name and current index. refreshAdapter
	 * reads listIndex back to restore the scroll.
	 */
	private void savePlaybackState() {
		if (this.layoutManager == null) { return; }

		int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) { index = 0; }

		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (this.playlist != null) {
					editor.putString("playerState", this.playlist.playbackState.name());
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are stored before the caller
				// continues.
				editor.commit ();
			}
		}
	}

	/**
	 * Publishes a playlist built without the resource arrays, with the current shuffle mode,
	 * through the manager's shared static. It then asks the manager to expand it from the arrays
	 * and save it to the JSON file. The result comes back as PLAYLIST_EXPANDED or as an ERROR with
	 * ERROR_EXPANDING, and both stop the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105940.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio105940_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio105940/radio_playlist_479404_504518_105940";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = Radio105940.this.getPlaybackMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();

		// Hand the playlist to the manager.
		Radio105940_PlaylistManager.setSharedPlaylist(expander.build());

		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID", R.array.Radio105940_track_files);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio105940_track_titles);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio105940_track_descriptions);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio105940_track_types);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105940_playlist.json");
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);

		this.startRefreshAnimation();
	}

	/**
	 * Asks the manager to load the JSON file if it is no older than maxAgeMillis. The answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent intent = new Intent ("com.fenvanix.vancouvercanada.Radio105940.PlaylistManager.action.LOAD", null, Radio105940.this, Radio105940_PlaylistManager.class);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105940_playlist.json");
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Creates the adapter the first time and afterwards hands it the current playlist. It then
	 * restores the saved scroll row and consumes any pending autoplay. Autoplay starts only when
	 * the service is stopped, or paused on another playlist. For example, a service paused on this
	 * playlist gives requirePlay true, and playTrack is not called.
	 */
	private void refreshAdapter() {
		if (this.recyclerView == null) { return; }
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new AudioListAdapter(Radio105940.this, this, this, playlist, R.layout.audio_list_row_radio105940));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		SharedPreferences prefs = this.getPreferences (MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}

		if ((this.playlist != null) && (this.audioService != null)) {
			if (this.autoPlayTrackIndex >= 0) {
				boolean requirePlay = this.playlist.isSamePlaylist(audioService.getPlaylist());
				if (this.audioService.isStopped() ||
				    (this.audioService.isPaused() && (requirePlay == false))) {
					this.playTrack(this.autoPlayTrackIndex);
				}
				this.autoPlayTrackIndex = -1;
				this.shouldAutoPlay = false;
			} else if (this.shouldAutoPlay) {
				boolean requirePlay = this.playlist.isSamePlaylist(audioService.getPlaylist());
				if ((this.audioService.isStopped() == true) ||
				    ((this.audioService.isPaused() == true) && (requirePlay == false))) {
					this.playTrack(0);
				}
				this.shouldAutoPlay = false;
			}
		}
	}

	/**
	 * statusText is updated even when the layout has no title view, so the text still survives
	 * recreation.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	private void setTimeText(String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}

	/**
	 * Makes the position current. Nothing is sent unless the adapter maps the position to an item
	 * and the service is available. The service then receives this playlist and a PLAY intent for
	 * the index; if it is not yet bound, the same intent is used to bind.
	 */
	private void playTrack(int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}

		// Get access to the underlying data
		AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
		if ((audioItem != null) && (audioService != null)) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", position);
			this.startService(intent);

			// Makes updatePlaybackUi rewrite the title for the new track.
			this.trackTitleView = null;

			if (this.serviceBound == false) {
				this.serviceBinding = true;
				this.bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				this.updatePlaybackUi();
			}
		}

		return;
	}

	/**
	 * Applies the mode to both the local playlist and the service's playlist, and stores it as
	 * PLAYLIST_MODE, which getPlaybackMode reads first on later loads. A null or empty toast text
	 * shows nothing.
	 */
	private void setShuffleMode (Playlist.ShuffleMode mode, String toast) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
		}

		Playlist pl = this.audioService != null ? audioService.getPlaylist() : null;
		if (pl != null) {
			pl.shuffleMode = mode;
		}

		SharedPreferences prefs = this.getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toast != null) && (toast.length() > 0)) {
			this.showToast(toast);
		}
	}

	/**
	 * Applies the mode through the service and the local playlist, and stores it as REPEAT_MODE.
	 */
	private void setRepeatMode (Playlist.RepeatMode mode, String toast) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		SharedPreferences prefs = this.getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toast != null) && (toast.length() > 0)) {
			this.showToast(toast);
		}
	}

	/**
	 * Holds the shuffle and repeat settings, separate from the file returned by the activity's
	 * getPreferences.
	 */
	private SharedPreferences getAudioPreferences() {
		return this.getSharedPreferences("com.fenvanix.vancouvercanada.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * On connect, takes the service from the binder and reconciles playlists. A service with no
	 * playlist, or an empty one, gets this playlist. A service already on the same playlist lends
	 * its instance to the screen and adapter, so both share one current index and state. Pending
	 * autoplay then follows the same rule as in refreshAdapter.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected (ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			Radio105940.this.updatePlaybackUi();
			if (audioService != null) {
				if (Radio105940.this.isPlaylistPlaying() == true) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist pl = audioService.getPlaylist();
				if ((pl == null) || (pl.size() == 0)) {
					audioService.setPlaylist (playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay (false);
				} else {
					// We are already playing from this playlist.
					if (playlist.isSamePlaylist(pl)) {
						playlist = pl;
						audioService.playerType = 3;
						audioService.setAutoPlay (false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(pl);
						}
					}
				}

				if (autoPlayTrackIndex >= 0) {
					boolean requirePlay = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
					    (audioService.isPaused() && (requirePlay == false))) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					shouldAutoPlay = false;
				} else if (shouldAutoPlay) {
					boolean requirePlay = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
					    (audioService.isPaused() && (requirePlay == false))) {
						playTrack(0);
					}
					shouldAutoPlay = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected (ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, stores the cache service and has it select and load its data files.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected (ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.ensureLoaded ("Radio105940_cache.dat");
		}

		@Override
		public void onServiceDisconnected (ComponentName className) {
			cacheBound = false;
			pendingOperation = null;
		}
	};

	/**
	 * Needs mounted external storage and a valid item. Live streams are refused, and so are
	 * ringtones on devices without telephony. Otherwise SetRingtoneService receives the item, the
	 * playlist folder and the ringtone type. Each refusal is reported by a toast.
	 */
	private void setRingtoneFromTrack(int position, int ringtoneType) {
		int toastDuration = Toast.LENGTH_LONG;

		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			if (this.playlist != null) {
				AudioItem audioItem = (this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null);
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(Radio105940.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), toastDuration).show();
					} else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Radio105940.this, R.string.unable_to_set_ringtone_on_wifi, toastDuration).show();
					} else {
						Intent intent = new Intent (this, SetRingtoneService.class);
						intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
					}
				} else {
					Toast.makeText(Radio105940.this, R.string.error_could_not_get_selected_item, toastDuration).show();
				}
			} else {
				Toast.makeText(Radio105940.this, R.string.error_no_playlist, toastDuration).show();
			}
		} else {
			Toast.makeText(Radio105940.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), toastDuration).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
	 * so only the ringtone, notification and alarm types may be passed.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int labelResource = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				labelResource = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelResource = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelResource = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(labelResource);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Only PHONE_TYPE_NONE reports false; a missing TelephonyManager counts as telephony present.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}
	/**
	 * Write-settings access needs a runtime check from API 23 (M) onward; earlier versions always
	 * report true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return (Settings.System.canWrite(this));
		} else {
			return (true);
		}
	}

	/**
	 * Formats "title (artist, album, year)" using only the parts present. For example, title
	 * "Song", artist "A", no album and year "1999" give "Song (A, 1999)", while a title alone
	 * gives "Song". A shareable item adds a space and its URI, and an item without a title uses
	 * its URI. The result is always wrapped in the listening_to string, even for a null item.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				if (hasArtist || hasAlbum || hasYear) {
					text = title + " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
							if (hasYear) {
								text += ", " + year;
							}
						} else {
							if (hasYear) {
								text += ", " + year;
							}
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else {
						if (hasYear) {
							text += year;
						}
					}
					text += ")";
				} else {
					text = title;
				}

				// Append the item's URI when it is meant to be shared.
				if (item.isShareable()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					text = item.uri;
				}
			}
		}

		text = getString(R.string.listening_to, text);

		return text;
	}

	/**
	 * True whenever the service holds the same playlist as this screen, whatever its playback
	 * state; paused and stopped count too.
	 */
	private boolean isPlaylistPlaying() {
		return (this.audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Records the pending action, then explains why access is needed and opens the system
	 * write-settings page for this package with request code 50. Declining or cancelling clears
	 * the pending action.
	 */
	private void requestWriteSettingsPermission(int permissionType, int position) {
		this.pendingPermissionType = permissionType;
		this.pendingTrackIndex = position;

		this.showPermissionRationale(Radio105940.this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				Intent intent = null;

				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fenvanix.vancouvercanada"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dlg) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * True when url is non-null and differs from the last failed stream. For example, with
	 * lastBadHtml holding stream A, url A gives false and any other url gives true; a null url
	 * gives false.
	 */
	private boolean isNewBadHtml(String url) {
		if (url != null) {
			if (!url.equals(this.lastBadHtml)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The permission type doubles as the request code, so onRequestPermissionsResult maps 1, 2 and
	 * 3 back to ringtone, notification and alarm. If the permission is already granted, the sound
	 * is set at once and the pending action cleared. Otherwise the system prompt follows, after a
	 * rationale dialog when the platform asks for one.
	 */
	private void requestStoragePermission(int permissionType, final int position) {
		this.pendingPermissionType = permissionType;
		this.pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show rationale.
				this.showPermissionRationale(Radio105940.this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio105940.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Radio105940.this.pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// Request permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);
			}
		} else {
			switch (pendingPermissionType) {
				case 1:
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Ignores empty text, and creates the Toast lazily with LENGTH_SHORT.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * Request codes 1 to 3 come from requestStoragePermission. An empty grantResults array, which
	 * the platform sends when the request is interrupted, counts as denied. The pending action is
	 * cleared afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingPermissionType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * A value of -1 derives the text color from the toolbar theme and keeps the previous value if
	 * the theme attribute is absent; any other value is used directly. The accent color comes from
	 * the same theme, with the text color as fallback. Only the text color is applied: as a tint
	 * on play, pause and stop, and as the text color of the title and time.
	 */
	private void applyThemeColors(int colorFromChild) {
		if (colorFromChild == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.themeTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			this.themeTextColor = colorFromChild;
		}

		this.themeAccentColor = this.themeTextColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.themeTextColor);
		}

		ImageView play = (ImageView) this.findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) this.findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.themeTextColor);
		}

		TextView name = (TextView) this.findViewById(R.id.time_current);
		if (name != null) {
			name.setTextColor(this.themeTextColor);
		}

		ImageView stopIcon = (ImageView) this.findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument. Backing out of
	 * the dialog goes to the cancel listener instead.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(Radio105940.this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener);
		dlg.create().show();
	}

	/**
	 * Background pass that reconciles cache entries with the playlist. Pinned items without a
	 * local file are unpinned, and downloaded unpinned items are pinned if their file exists or
	 * reset to NONE. Queued items start downloading on Wi-Fi, and PLAYING, STREAMING and PAUSED
	 * marks follow the service's current track. It returns whether anything changed, so
	 * onPostExecute knows whether to redraw.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio105940 activity;

		@Override
		protected final void onCancelled () {}

		@Override
		protected final Object doInBackground(Object[] param) {
			Playlist playlist = this.activity.playlist;
			boolean hasChanged = false;
			if ((playlist != null) && (this.activity.audioCacheService != null)) {
				// Connectivity is read once per pass. hasLocal below also requires isNetworkUp, so
				// it is false whenever the device is offline.
				boolean isNetworkUp = NetworkState.isOnline();
				boolean isWifiUp = NetworkState.isWifi();
				if (this.activity.audioService != null) {
					boolean isPlaylistPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					AudioItem currentTrack = isPlaylistPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = this.activity.playlist.size();
					// isCancelled is checked on each item, so cancelling the task in onStop ends
					// the loop early.
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = this.activity.playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

							if (this.activity.audioCacheService.isDownloaded(uri) == true) {
								CacheItem item = this.activity.audioCacheService.getItem(uri);
								if (item.pinned) {
									boolean hasLocal = isNetworkUp && this.activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(this.activity.audioCacheService.getLocalPath (item.fileName)).exists();
									if (!hasLocal) {
										// Unpin
										this.activity.audioCacheService.setPinned(uri, false);
										hasChanged = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasLocal = isNetworkUp && this.activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(this.activity.audioCacheService.getLocalPath (item.fileName)).exists();
									if (hasLocal) {
										// Pin
										this.activity.audioCacheService.setPinned(uri, true);
									} else {
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									hasChanged = true;
								}

								CacheItem.CacheState state = item.state;

								// Queued downloads start only on Wi-Fi, and only for downloadable,
								// non-live tracks.
								if (isWifiUp && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && (audioItem.type.isLive() == false)) {
										this.activity.audioCacheService.downloadFile(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								           && ((isPlaylistPlaying == false) || (isCurrentTrack == false))) {
									// A row still marked PLAYING or STREAMING is reset to STOPPED
									// unless it is the current track of the playlist the service
									// holds.
									this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									hasChanged = true;
								}
							}

							// The current track's mark follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused.
							if (isPlaylistPlaying && isCurrentTrack) {
								// Mark as playing.
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										hasChanged = true;
									} else {
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										hasChanged = true;
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									hasChanged = true;
								}
							}
						}
					}
				} else {
					// Without a service, only pinning is reconciled. Rows needing no change are
					// skipped with continue, and every other downloaded row sets hasChanged.
					int count = this.activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = this.activity.playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (this.activity.audioCacheService.isDownloaded(uri)) {
								CacheItem item = this.activity.audioCacheService.getItem(uri);
								boolean hasLocal = isNetworkUp && this.activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(this.activity.audioCacheService.getLocalPath (item.fileName)).exists();
								if (item.pinned) {
									if (hasLocal) {
										continue;
									}
									// Unpin
									this.activity.audioCacheService.setPinned(uri, false);
								} else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (hasLocal) {
										// Pin
										this.activity.audioCacheService.setPinned(uri, true);
									} else {
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								hasChanged = true;
							}
						}
					}
				}
			}

			// Boxed because the raw AsyncTask passes its result to onPostExecute as an Object.
			return new Boolean(hasChanged);
		}

		@Override
		protected final void onPostExecute(Object changed) {
			// A cancelled pass never touches the list.
			if (!isCancelled()) {
				if (((Boolean) changed) == true) {
					if (this.activity.recyclerView != null) {
						RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Runs only when the service holds this playlist. It shows the position, or 0:00 when the
	 * position is -1 or there is no track, schedules progressUpdater one second later while
	 * playing, and sets the play or pause button. The title is refreshed only when trackTitleView
	 * was dropped.
	 */
	private void updatePlaybackUi() {
		if ((this.audioService != null) && this.isPlaylistPlaying()) {
			int position;

			if (this.audioService.hasTrack()) {
				if (this.trackTitleView == null) {
					setTrackTitle(this.audioService.getNowPlayingText());
				}

				position = this.audioService.getPosition();
				if (position != -1) {
					this.setTimeText(TimeFormatter.format(position));
				} else {
					this.setTimeText("0:00");
				}

				if (this.audioService.isPlaying() == true) {
					if (this.currentTimeView != null) {
						this.currentTimeView.postDelayed(this.progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}

			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * The shared playlist is set before the SAVE intent starts, so it is in place when the manager
	 * handles the save.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105940.PlaylistManager.action.SAVE", null, this, Radio105940_PlaylistManager.class);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105940_playlist.json");
		Radio105940_PlaylistManager.setSharedPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * When the menu item does not exist yet, refreshing stays true and onCreateOptionsMenu starts
	 * the animation later.
	 */
	private void startRefreshAnimation() {
		this.refreshing = true;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshing = false;
		}
	}

	/**
	 * Also clears a pending request, so a later menu build does not restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.refreshing = false;
	}

	/**
	 * Each tick toggles the time between visible and invisible. It is started on pause, and
	 * stopped with the time forced visible on play, prepare and stop.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Radio105940.this.currentTimeView != null) {
				Radio105940.this.currentTimeView.setVisibility(Radio105940.this.trackInfoToggle
				                                      ? View.VISIBLE
				                                      : View.INVISIBLE);
				Radio105940.this.trackInfoToggle = !Radio105940.this.trackInfoToggle;
			}
		}
	});

	/**
	 * Reschedules itself every 1000 ms while the service plays, posting on the seek bar if there
	 * is one and otherwise on the time view. A position of -1 writes 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				int playPosition;

				if (Radio105940.this.seekBar != null) {
					playPosition = audioService.getPosition();
					if (playPosition != -1) {
						seekBar.setProgress(playPosition);
						setTimeText(TimeFormatter.format(playPosition));
					} else {
						seekBar.setProgress(playPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying() == true) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					playPosition = audioService.getPosition();
					if (playPosition != -1) {
						setTimeText(TimeFormatter.format(playPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying() == true) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * The pause button shows only while playing and while the service holds this playlist; in
	 * every other case the play button shows instead. Both buttons are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPauseButton = (isPlaying && this.isPlaylistPlaying());
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPauseButton == true) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPauseButton == true) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns the saved PLAYLIST_MODE, else the playlist's shuffle mode, else the service's, else
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
		// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
		// constant.
		String savedMode = this.getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode playbackMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (playbackMode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playbackMode;
	}

	/**
	 * Always yields "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver () {}

		@Override
		public void onReceive (Context context, Intent intent) {
		}
	}
}
