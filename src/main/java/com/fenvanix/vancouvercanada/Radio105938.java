/*
 * Shows one radio playlist in a list with play, pause, stop, previous and next controls, and
 * drives playback by sending intents to a bound AudioService that plays whatever playlist the
 * activity hands it. The playlist is either built at once from bundled resource arrays, or loaded
 * from a stored JSON file or expanded by Radio105938_PlaylistManager, whose results come back as
 * local broadcasts to PlaylistManagerReceiver and are then pushed to the service. Receivers and
 * the service binding are set up in onStart and torn down in onStop, and onServiceConnected
 * reconciles the activity's playlist with the one the service already holds. Long-pressing a row
 * offers sound setting, sharing, track info and cache actions; track info and cache state are
 * backed by background tasks and by AudioCacheService. Dialog contents, the status text and
 * pending flags are carried across recreation through the saved instance bundle.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvanix.vancouvercanada.Playlist.AdvanceReason;
import com.fenvanix.vancouvercanada.Playlist.PlaylistSource;
import com.fenvanix.vancouvercanada.Playlist.RepeatMode;
import com.fenvanix.vancouvercanada.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio105938 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener{
	/**
	 * Ids for the managed-dialog calls showDialog and removeDialog: onCreateDialog builds each
	 * dialog once per creation and onPrepareDialog refills it every time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen, kept apart from the values 1 to 3 that
	 * serve as runtime-permission request codes, so onActivityResult and
	 * onRequestPermissionsResult cannot mix them up.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Each MENU_ value is a context-menu group id, with the row position carried as the item id;
	 * MENU_RINGTONE, MENU_NOTIFICATION and MENU_ALARM also serve as the storage permission request
	 * code, so the permission result knows which sound type to set.
	 */
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD_FOR_OFFLINE = 12;
	private static final int MENU_SET_PIN = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_RESUME = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_DELETE_FROM_CACHE = 18;
	private static final int MENU_DELETE_DOWNLOAD = 19;

	/**
	 * Keys for the saved instance bundle; each key written in onSaveInstanceState is read back
	 * under the same string in onCreate, so a key changed in one place must change in the other.
	 */
	private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
	private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String BUNDLE_TRACK_STATUS_TEXT = "StatusText";

	private static boolean verbose = true;
	/**
	 * Static, so one resolver is shared by every instance of this activity; it answers
	 * isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper parentResolver = new AndromoActivity.NavigationHelper();
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even without a view; stop and now-playing handling
	 * compare it with the no_track string, and it is saved across recreation.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so after onServiceDisconnected it
	 * can still refer to the service; audioServiceBound, not this field, tells whether the binding
	 * is live.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Filled in by cacheConnection; while it is null, the download and delete actions fall back to
	 * sending intents to AudioCacheService instead of calling it directly.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheRefreshTask cacheTask;
	/**
	 * Layout of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Content of the track-info dialog: written by showTrackInfo, the asset fallback or the
	 * track-details listener, read by onPrepareDialog, and saved and restored through the bundle
	 * so the dialog reappears with the same text after recreation.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched; non-null means a lookup is pending, which onPrepareDialog
	 * starts and onSaveInstanceState preserves, and it is cleared once the result is shown or the
	 * progress dialog is cancelled.
	 */
	AudioItem gettingTrackItem;
	/**
	 * Running info task, kept so the progress dialog's cancel and onDestroy can stop it;
	 * showTrackInfo sets it to null before showing results.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Stream URL recorded by the info task's error callback; declared volatile so a write from a
	 * task callback on any thread is seen by later reads on the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the bundled resource arrays describe a playlist that needs expanding; it decides
	 * whether onStop saves the playlist and whether onRestart reloads or expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh start not caused by the playback notification; consumed once, by
	 * onServiceConnected or refreshList, whichever first sees both a playlist and a service.
	 */
	private boolean autoPlayOnStart;
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The options menu's refresh item, or null before the menu exists or when the menu dropped it.
	 */
	private MenuItem refreshItem;
	/**
	 * A spinner request made before refreshItem existed; onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog should be on screen; the dialog's OK and cancel clear it,
	 * and it is saved so the dialog can be refilled after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's playlist; after onServiceConnected or a reconcile it can be the very instance
	 * the service plays, so changes to its modes or index are then seen by the service too.
	 */
	private Playlist playlist;
	private CacheRequest cacheClient;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 until onCreate picks the default station name id used in share fallbacks.
	 */
	int appNameId = -1;
	/**
	 * Sound request waiting on a permission dialog or the write-settings screen: the MENU_ type
	 * and the track position, with -1 meaning nothing is pending; every outcome resets both to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * Created lazily by showToast and reused for every message.
	 */
	private Toast toast = null;
	/**
	 * Starting tint for icons and text; applyToolbarColor, called at the end of onCreate and again
	 * when the toolbar swatch arrives, replaces both values.
	 */
	private int iconColor = -536870913;
	private int dimmedIconColor = -536870913;
	/**
	 * audioServiceBound is true only between onServiceConnected and onStop or a disconnect;
	 * bindRequested marks a bindService call whose callback has not arrived, so onStart and
	 * playTrack do not bind twice.
	 */
	private boolean audioServiceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate both the context-menu entries in onCreateItemContextMenu and the matching
	 * actions in onContextItemSelected, so an entry that is not offered is also not acted on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * shareEnabled governs the row context menu and shareMenuEnabled the toolbar share item.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Next visibility the blink timer applies to the elapsed-time text.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity object is constructed on the main thread, so runnables posted to
	 * it run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
	 * means none, and it is reset to -1 once acted on.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect, keeps the service, refreshes the controls and makes the two playlists agree
	 * before handling any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries the service through serviceReference, so audioService can come
			// back null if that reference is empty; every later step here checks for null.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			audioServiceBound = true;
			syncPlaybackUi();
			// The blink timer restarts only when the service is paused on this activity's own
			// playlist, so elapsed time blinks again after rebinding.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}

			if (playlist != null && audioService != null)
			{
				// Make our playlist match the one the service is already playing
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with a non-empty playlist keeps its own instance whenever it is the
				// same playlist, so the current track and state survive. An empty or missing
				// service playlist is replaced by ours.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						// Every request this activity makes of the service uses player type 3, set
						// here directly on the service as well.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// The adapter is pointed at the service's instance, so row indicators
						// follow the service's current index rather than a stale copy.
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// Our playlist is handed over only in place of an empty or absent one; a
					// different non-empty playlist in the service is left alone here.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// An explicit track from the launching intent wins over auto-play of the first
				// track. Both flags are cleared so a later rebind does not start playback again.
				if (autoPlayTrack >= 0)
				{
					// Example: the service is playing another station's playlist, so
					// isSamePlaylist is false but the service is neither stopped nor paused, and
					// nothing starts; had it been paused on that playlist, this track would start.
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					// Returning here skips the autoPlayOnStart branch, which was just cleared
					// anyway.
					return;
				}
				if (autoPlayOnStart)
				{
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
						playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// selectFile runs before ensureLoaded, naming the shared audio cache file first and
			// then this activity's own cache file.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.ensureLoaded("Radio105938_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// The binder reference is dropped here, but cacheService itself keeps its last value.
			cacheServiceBound = false;
			// cacheClient is dropped together with the binding.
			cacheClient = null;
		}
	};

	// Blinks the elapsed time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Before the controls exist there is no view to blink, so the tick changes nothing,
			// not even the visibility flag.
			if (timeCurrentView != null)
			{
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				// Flipped after applying, so successive ticks alternate between shown and hidden.
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and elapsed time once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// getPosition returns -1 when there is no position; the seek bar still
					// receives that value while the text shows 0:00.
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					// The updater reschedules itself only while playing, so pause or stop ends the
					// loop until syncPlaybackUi posts it again.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
					return;
				}

				// Without a seek bar only the elapsed-time text is updated.
				int position = audioService.getPosition();
				if (position != -1)
					setTimeText(TimeFormatter.format(position));
				else
					setTimeText("0:00");
				if (audioService.isPlaying())
					timeCurrentView.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			// Nothing to do
		}

	}

	/**
	 * Registered in onStart for the state, position, now-playing text, track change and error
	 * broadcasts from AudioService and unregistered in onStop, so it runs only while the activity
	 * is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// If we're not playing a playlist, then we can ignore these broadcasts
			if (!isPlayingPlaylist())
				return;

			// Each state case resets what the previous state may have left behind, such as a
			// blinking, hidden time text, before the list is redrawn below.
			if ("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.STATE");
				intent.getIntExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 0);
				// valueOf throws when the state extra is missing or unknown, so the sender must
				// always include a valid PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					// The seek bar is looked up here again because onStop drops the cached
					// reference.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
						{
							if (timeCurrentView != null)
							{
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						// The title is cleared on stop only when it does not already show the "no
						// track" text, which keeps that placeholder visible.
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
							setTrackTitle("");
						break;

					// Preparing already shows the pause button and a zeroed position before any
					// audio plays.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null)
						{
							if (timeCurrentView != null)
							{
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					// syncPlaybackUi also restarts the once-a-second position updater.
					case Playing:
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null)
						{
							if (timeCurrentView != null)
							{
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;

					// Pause leaves the position text as it is and starts blinking it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
				}

				// The list is refreshed after every state change so that per-row play and pause
				// indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position comes from the SEEK_POSITION extra, and a missing extra counts as
				// position 0, so the bar and text then drop to the start.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.NOW_PLAYING_TEXT");
				// A missing or empty now-playing text becomes the "no track" string. A non-empty
				// text that arrives while the service is stopped blanks the title, unless the
				// title already shows "no track".
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null)
				{
					if (audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
							nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.fenvanix.vancouvercanada.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title, and statusText keeps it so it survives
				// recreation.
				String errorMessage = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Registered in onStart so the sound-setting service's result broadcasts are received; neither
	 * result changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Nothing to do
			}
			else if ("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR".equals(action))
			{
				// Nothing to do
			}
		}
	}
	
	/**
	 * Receives the playlist manager's load, expand, save and error broadcasts; load and expand
	 * results replace the activity's playlist with the manager's static current playlist and push
	 * it to the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The flag below is computed before playlist is replaced, so it tells whether the
			// service was on the old playlist; a service without any playlist counts as playing
			// it.
			if ("com.fenvanix.vancouvercanada.Radio105938.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Did we load the playlist being played by the service? If so, we should make
				// ours match it.
				boolean isPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				
				// Loaded playlists always start with repeat off and the current shuffle mode.
				// Whatever modes the stored file held are overwritten.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				// The manager passes the result through a static field rather than in the
				// broadcast; null leaves the current playlist untouched.
				Playlist newPlaylist = Radio105938_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is reconciled before the list is redrawn, so rows show the
					// service's current index from the first frame.
					applyPlaylistToService(playlist);
					refreshList();
					// The loaded playlist is written straight back, so the stored copy carries the
					// modes applied above.
					savePlaylist();
					if (isPlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// Once the service may hold the new instance, the controls and title are
					// refreshed from it.
					syncPlaybackUi();
					
					if (audioService != null && isPlayingPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}

				}
			}
			else if ("com.fenvanix.vancouvercanada.Radio105938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Automatically expand the playlist
				expandPlaylist();
			}
			else if ("com.fenvanix.vancouvercanada.Radio105938.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Did we load the playlist being played by the service? If so, we should make
				// ours match it.
				boolean isPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				// Same reconcile as for a load, but nothing is saved here, because the expand
				// intent already asked the manager to save.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio105938_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					refreshList();
					if (isPlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Expansion finishes the refresh, so the spinner stops whether or not a playlist
				// came back.
				stopRefreshProgress();
			}
			else if ("com.fenvanix.vancouvercanada.Radio105938.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fenvanix.vancouvercanada.Radio105938.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Status name sent with the ERROR broadcast.
				String statusName = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws on an unknown status name. Only a failed expansion needs UI
					// cleanup, because it is the only case that started the refresh spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
					case ERROR_LOADING:
						break;

					case ERROR_SAVING:
						break;

					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					}
				}
			}
		}
	}


	/**
	 * Builds "title (album, artist, year)", adding only the parts that are present and then the
	 * URI for remote items. For example, title "Song", album empty, artist "Band", year "1999"
	 * gives "Song (Band, 1999)". With no title, only the URI is used. The result is always wrapped
	 * in the listening_to string, so it is never empty even when the item is null.
	 */
	private String buildShareText(AudioItem audioItem)
	{
		// Stays empty when the item is null or has neither a title nor a URI, so the result is
		// then listening_to formatted with an empty string.
		String textToShare = "";
		
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
							title += ", " + artist;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
						title += year;
					title += ")";
				}
				
				// Items that can be shared by link get their URL appended
				if (audioItem.isShareable())
				{
					// In this branch title is non-empty, so a space always separates it from the
					// URI.
					if (title.length() > 0)
						title += " "; // separate title from URL
					title += audioItem.uri;
				}
				
				textToShare = title;
			}
			else
			{
				String itemUrl = audioItem.uri;
				if (itemUrl != null && itemUrl.length() > 0)
					textToShare = audioItem.uri;
			}
		}
		
		return getString(R.string.listening_to, textToShare);
	}

	/**
	 * The MENU_ type doubles as the permission request code, which onRequestPermissionsResult
	 * switches on to pick the sound type; when permission is already held, the sound is set right
	 * away.
	 */
	private void requestStoragePermission(int permissionType, int track)
	{
		// Save off data to be used during the callback for the permission check
		pendingPermissionType = permissionType;
		pendingPermissionTrack = track;
		
		// Only WRITE_EXTERNAL_STORAGE is checked here; write-settings access was settled before
		// this call by onContextItemSelected or onActivityResult.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								// The positive button requests with pendingPermissionType, which
								// equals the permissionType stored at the top.
								case DialogInterface.BUTTON_POSITIVE:
									// Ok, Fine. Make the request.
									ActivityCompat.requestPermissions(Radio105938.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// No thanks. Do nothing.
									pendingPermissionType = -1;
									pendingPermissionTrack = -1;
									break;
							}
						}
				}, new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
			}
			else
			{
				// Make the initial request for the permission
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);
			}
		}
		else
		{
			// Permission already granted, so go ahead and do what we already had to wait for permission for.
			switch (permissionType)
			{
				// pendingPermissionTrack equals the track argument stored at the top of this
				// method.
				case MENU_RINGTONE:
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
					break;
				
				case MENU_NOTIFICATION:
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
					break;
				
				case MENU_ALARM:
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The pending request is cleared after it runs so a later callback cannot repeat it.
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}
	
	/**
	 * A max age of 0 forces the stored playlist to count as stale. onCreate passes one day
	 * (86,400,000 ms) for a normal start.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
		// PlaylistManagerReceiver; onRestart also passes one day when reloading a saved playlist.
		Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105938.PlaylistManager.action.LOAD", null, this, Radio105938_PlaylistManager.class);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105938_playlist.json");
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Can be called from a background task listener, so all dialog and field work is posted to the
	 * UI thread through the handler.
	 */
	private void showTrackInfo(final AudioItem audioItemParam, final ListenerStats state)
	{
		// The task reference and pending item are cleared first, so cancelling the progress dialog
		// afterwards does nothing.
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
				{
					public void run()
					{
						// Dismiss getting track info dialog
						removeDialog(DIALOG_GET_TRACK_INFO);
						
						String shoutcast;
						// An empty ListenerStats means no server stats: the title is shown alone
						// and the stats section stays hidden because trackShoutcast is empty.
						if (state != null && state != ListenerStats.empty())
						{
							// Example: title "Station" and song title "News" give trackTitle
							// "Station", two line separators, then "News"; an empty song title
							// leaves the item title alone.
							String newline = System.getProperty("line.separator");
							
							// SHOUTcast server
							trackTitle = audioItemParam.title;
							if (state.getSongTitle().length() > 0)
								trackTitle += newline + newline + state.getSongTitle();
							
							// One line each for online status, current and unique listeners, peak,
							// maximum and bitrate, joined with the platform line separator.
							shoutcast = getString(state.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
									getString(R.string.metadata_current_listeners, state.currentListeners, state.uniqueListeners) + newline +
									getString(R.string.metadata_peak_listeners, state.peakListeners) + newline +
									getString(R.string.metadata_max_listeners, state.maxListeners) + newline + 
									getString(R.string.metadata_bitrate, state.bitrate);
						}
						else
						{
							// No SHOUTcast server
							trackTitle = audioItemParam.title;
							shoutcast = "";
						}
						// Every field is overwritten, so nothing from a previous dialog lingers;
						// artist, album and year stay empty because the stats carry only a song
						// title.
						trackShoutcast = shoutcast;
						trackArtist = "";
						trackAlbum = "";
						trackYear = "";
						trackDescription = audioItemParam.description;
						// A new result always opens scrolled to the top.
						trackInfoScrollY = 0;
						
						// Show track info
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						isNewBadHtml(audioItemParam.uri);
					}
				});
		}
	}

	/**
	 * The repeat mode is applied to the service and the playlist, then persisted under REPEAT_MODE
	 * in the shared audio preferences. A null or empty message shows no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
	{
		// The service gets the mode directly, while the playlist field covers the case where the
		// service is not bound yet.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the stored value is in place before the toast
				// appears.
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	
	/**
	 * Both the activity's playlist and the service's playlist get the mode, because they may be
	 * separate instances. It is persisted under PLAYLIST_MODE.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage)
	{
		// Audio player
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		
		// Audio service
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		// When the service holds the same instance as playlist, this second assignment changes
		// nothing further.
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;
		
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// getPlaylistMode reads this value first, so it wins over the playlist's own mode
				// on the next load or toggle.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one click listener that tells them apart by its which argument; the
		// cancel listener covers dismissal by the back key or an outside touch.
		new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}
	
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only while the service is playing this activity's playlist.
		// Playback of any other playlist shows the play button.
		isPlaying = (isPlaying && isPlayingPlaylist());
		// Looked up lazily and cached, so this also works when called before or without the
		// lookups in onCreate finding the controls.
		if (playButton == null)
		{
			// Get play button
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
		{
			// Get pause button
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The path is resolved through the cache service, so this is false whenever the cache service
	 * is not bound, even if the file exists.
	 */
	private boolean cachedFileExists(String url)
	{
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getLocalPath(url)).exists();
	}
	
	/**
	 * True for any URL other than the last one remembered in lastBadHtml. A null URL is never new.
	 */
	private boolean isNewBadHtml(String newUrl)
	{
		return (newUrl != null && newUrl.equals(lastBadHtml) == false);
	}

	/**
	 * Looks the view up on first use and caches it; with no time view the text is dropped.
	 */
	private void setTimeText(String timeText)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(timeText);
	}
	
	/**
	 * Unlike the storage permission, this always explains first, because granting happens in a
	 * separate system screen that returns through onActivityResult.
	 */
	private void requestWriteSettings(int permissionType, int track)
	{
		// Save off data to be used during the callback for the permission check
		pendingPermissionType = permissionType;
		pendingPermissionTrack = track;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// Ok, Fine. Make the request.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the system "modify system settings" screen for this package. The
						// result comes back in onActivityResult with REQUEST_WRITE_SETTINGS.
						intent.setData(Uri.parse("package:com.fenvanix.vancouvercanada"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// No thanks. Do nothing.
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
	}
	
	// Makes the service use the newly loaded playlist, keeping the current track when it is the same playlist
	private void applyPlaylistToService(Playlist newPlaylist)
	{
		// Does nothing when there is no service. The service's current track index is carried over
		// only when the service holds the same playlist in a different instance.
		if (audioService != null && newPlaylist != null)
		{
			// Without a service playlist, the new one is simply handed over below.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				// When the service already holds the very instance shown here, the index is left
				// alone. Only the player state is copied.
				if (!servicePlaylist.matches(playlist))
				{
					// A different playlist in the service is left untouched. The new playlist is
					// not handed over at all.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// Example: the service's index 2 still points at a track but the service is
					// now playing a different item, so that item is looked up in the new list,
					// found say at 5, and 5 becomes the new current index.
					int index = servicePlaylist.getCurrentIndex();
					// If the service playlist's index no longer points at the item actually
					// playing, the playing item is found in the new list by identity, then by URI.
					// -1 means it is not found, and the index is not applied.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					// An index the new playlist does not hold, including -1, leaves its current
					// index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new playlist carries the service's playback state so row indicators stay
				// correct before the next state broadcast.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached whenever the service exists and either holds no playlist, matches the
			// activity's playlist, or holds the same playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	private void showToast(String message)
	{
		// Null or empty messages are ignored, which is how callers ask for no toast.
		if (message != null && message.length() > 0)
		{
			// One Toast is reused so rapid messages replace each other instead of queueing.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no swatch color, so the icon tint comes from the toolbar theme's text color; any
	 * other value is used as the tint directly. Example: a white body text color tints play,
	 * pause, stop, the title and the time white.
	 */
	private void applyToolbarColor(int toolbarSwatchColor)
	{
		int theme = 0;

		// Determine color of icons based on background color
		if (toolbarSwatchColor == -1)
		{
			// Determine icon color
			theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else
			iconColor = toolbarSwatchColor;
		
		// The dimmed colour defaults to the full icon colour when no toolbar theme can dim it.
		dimmedIconColor = iconColor;
		// The theme is looked up again because the first lookup ran only in the -1 case.
		theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			dimmedIconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), iconColor);
		}


		// Update stuff that depends on toolbar background knowledge
		ImageView image = (ImageView)findViewById(R.id.play);
		// SRC_IN keeps each icon's shape from its alpha and replaces its color with the tint.
		if (image != null)
			image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		
		image = (ImageView)findViewById(R.id.pause);
		if (image != null)
			image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(iconColor);
		
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(iconColor);
		
		image = (ImageView)findViewById(R.id.stop);
		if (image != null)
			image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * Runs after both permissions are settled, from requestStoragePermission or
	 * onRequestPermissionsResult; every failure ends in a long toast rather than an exception.
	 */
	private void setAsSound(int track, int ringtoneType)
	{
		// Setting a sound needs mounted external storage. Live streams cannot be used because they
		// have no fixed file.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				// An out-of-range track gives a null item and the "could not get selected item"
				// toast, not an exception.
				AudioItem audioItem = (playlist.isValidIndex(track) ? playlist.getItem(track) : null);
				if (audioItem != null)
				{
					if (audioItem.type.isLive())
					{
						Toast.makeText(Radio105938.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						// Ringtones can only be set on devices with phone support
						if (!isNotGsm() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							// Reached only when isNotGsm is false, which means a telephony manager
							// exists and reports PHONE_TYPE_NONE.
							Toast.makeText(Radio105938.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// Store as ringtone
							Intent intent = new Intent(Radio105938.this, SetRingtoneService.class);
							// The service receives the item itself, the playlist's folder and the
							// RingtoneManager type; its outcome arrives as a broadcast to
							// SetRingtoneReceiver.
							intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
					Toast.makeText(Radio105938.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(Radio105938.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(Radio105938.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	private void setTrackTitle(String text)
	{
		// statusText is stored even when the view is missing, so it can be saved across
		// recreation.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * The index is applied before the adapter lookup, and the service always receives this
	 * activity's playlist, so playing a row also moves the service away from any other playlist.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		// The adapter, not the playlist, supplies the item, so a track index the adapter cannot
		// resolve quietly does nothing, even though the playlist's current index was already moved
		// on the line above.
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);
		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			
				// Action and class come from the bound service, so the request reaches the running
				// service; TRACK_INDEX tells it which row to play.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				
				// Clearing the cached title view makes syncPlaybackUi push the service's
				// now-playing text again, because it only sets the title when this view is null.
				trackTitleView = null;
				
				// When the service is not yet bound, binding is requested here. The UI then syncs
				// later from onServiceConnected instead of right away.
				if (audioServiceBound == false)
				{
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
					syncPlaybackUi();
			}
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its localized name for the sound toasts.
	 */
	private String getSoundTypeName(int type)
	{
		String typeName;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			// Only the three RingtoneManager types are accepted. Any other value is a programming
			// error.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}
	
	private static String eventName()
	{
		// Always returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Builds a fresh playlist from the bundled arrays through the manager; the result arrives as
	 * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both stop the spinner.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105938.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio105938_PlaylistManager.class);
		// The expander is handed to the playlist manager through a static setter before the
		// service starts, so the service reads it when it handles EXPAND.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		// Same path and id as the non-expandable build in onCreate, so both ways of building give
		// a playlist with the same identity.
		playlistExpander.path = "Radio105938/radio_playlist_479404_504518_105938";
		playlistExpander.source = PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = RepeatMode.OFF;
		playlistExpander.id = getClass().getName();
		Radio105938_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		// Only resource ids travel in the intent; the manager reads the four arrays itself.
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID", R.array.Radio105938_track_files);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio105938_track_titles);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio105938_track_descriptions);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio105938_track_types);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105938_playlist.json");
		// After expansion the manager saves the playlist to the same JSON file that loadPlaylist
		// reads.
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner may start before the options menu exists. In that case
		// startProgressWhenReady defers it.
		startRefreshProgress();
	}
	
	/**
	 * Called after every new playlist; it keeps one adapter, restores the saved scroll position
	 * and, once a service is bound, runs any pending auto-play.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;
		
		if (recyclerView.getAdapter() == null)
		{
			// The adapter is created once. Later calls only swap its playlist so the scroll state
			// survives.
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio105938));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		// Restore the list position
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null)
		{
			// listIndex is written by savePlaybackState; with nothing stored the list starts at
			// row 0.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		
		// Example: a fresh launch with AutoPlayTrack 3 plays track 3 only if the service is
		// stopped or paused on another playlist; either way autoPlayTrack drops to -1 and
		// autoPlayOnStart to false.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is idle, or paused on a different
				// playlist. This avoids restarting a track the user paused here.
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// Returns without clearing autoPlayOnStart, so a later refresh once the service is
				// bound can still auto-play.
				if (!autoPlayOnStart)
					return;
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
					playTrack(0);
			}
			autoPlayOnStart = false;
		}
	}
	
	private SharedPreferences getAudioPrefs()
	{
		// A fixed preferences file, separate from the getPreferences file that holds the list
		// position, stores the repeat and shuffle modes.
		return getSharedPreferences("com.fenvanix.vancouvercanada.AudioActivity", 0);
	}
	
	/**
	 * Priority order: stored PLAYLIST_MODE, then the activity playlist's mode, then the service's,
	 * then SEQUENTIAL. Example: nothing stored and no playlist yet but a bound service in SHUFFLE
	 * gives SHUFFLE.
	 */
	private ShuffleMode getPlaylistMode()
	{
		ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPrefs();
		String modeName = (prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null);
		// valueOf throws if the stored name is not a ShuffleMode constant.
		if (modeName != null)
			mode = ShuffleMode.valueOf(modeName);
		if (mode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	private void savePlaybackState()
	{
		// Nothing is saved before the list has a layout manager.
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, for example an empty list, so 0 is stored.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	private boolean isPlayingPlaylist()
	{
		// Comparison is by playlist identity as decided by isSamePlaylist, not by object instance.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean canWriteSettings()
	{
		// Before API 23 the WRITE_SETTINGS permission is granted at install time, so no runtime
		// check is needed.
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		return true;
	}
	
	/**
	 * True when no telephony manager is available or the reported phone type is anything but
	 * PHONE_TYPE_NONE, and false only for a device that reports no phone.
	 */
	private boolean isNotGsm()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private void startRefreshProgress()
	{
		// Without a menu item yet, the request is remembered and replayed from
		// onCreateOptionsMenu.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}
	
	/**
	 * Clears the deferred request too, so a menu created later does not start a spinner for a
	 * refresh that has finished.
	 */
	private void stopRefreshProgress()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}
	
	private void syncPlaybackUi()
	{
		// Does nothing unless the service is playing this activity's playlist. The once-a-second
		// updater is scheduled only while actually playing.
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null)
					timeCurrentView.postDelayed(progressUpdater, 1000L);
			}
			else
				setTimeText("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	private void savePlaylist()
	{
		Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105938.PlaylistManager.action.SAVE", null, this, Radio105938_PlaylistManager.class);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105938_playlist.json");
		// The playlist is passed through a static field on the manager, not in the intent, so it
		// must be set before startService.
		Radio105938_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	@Override
	public void onItemClick(int position)
	{
		// Negative positions come from invalid clicks and are ignored.
		if (position < 0)
			return;
		
		playTrack(position);
		
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Entries are built only for valid positions; each uses its action as group id and the row
	 * position as item id, which onContextItemSelected reads back.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);

				// The header shows the item's title, and track info is offered only when the item
				// exists.
				menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			// Context entries appear only for enabled features. Track info is offered only when
			// the item exists.
			if (ringtoneEnabled && isNotGsm())
				menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio105938_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activities come from a resource array of class names.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Passes the "material" string as it stands.
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Second half of a two-step permission chain. Example: choosing ringtone on row 4 without
	 * write-settings access calls requestWriteSettings(1, 4); after the user returns from the
	 * settings screen with access granted, this calls requestStoragePermission(1, 4), which ends
	 * in setAsSound(4, TYPE_RINGTONE).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQUEST_WRITE_SETTINGS:
			// Check if it's granted
			if (canWriteSettings())
			{
				// It's granted, so check if we know what to do when it gets granted.
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
					requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
			}
			else
			{
				// It's not granted, so forget it.
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
			break;
			
		default:
			break;
		}
		// super still runs for every request code, this one included.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The play button always hands the service this activity's playlist, so it
					// also takes over from any other playlist the service was on.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play resumes the playlist's current index, or 0 when there is no playlist.
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", trackIndex);
					// Unlike playTrack, this sends the player type as an extra and neither rebinds
					// nor resets the cached title view.
					intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
					startService(intent);
					
					eventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					// Pause and stop go to whatever the service is playing, even when it is not
					// this playlist.
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// With the service on another playlist, previous and next move only the local
				// selection and do not start playback.
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(Radio105938.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(Radio105938.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Any mode other than SEQUENTIAL counts as on, so one press turns shuffle off from
				// it.
				if (getPlaylistMode() == ShuffleMode.SEQUENTIAL)
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no playlist the mode
				// counts as OFF, so the press selects ONE_TRACK and still updates the service and
				// preferences.
				RepeatMode mode = (playlist != null ? playlist.repeatMode : RepeatMode.OFF);
				switch (mode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Context menu items carry the track position as their item id and the action as their
		// group id.
		int position = item.getItemId();
		// AdapterView.INVALID_POSITION is -1; such an item falls through to super.
		if (position != AdapterView.INVALID_POSITION)
		{
			switch (item.getGroupId())
			{
			case MENU_RINGTONE:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(MENU_RINGTONE, position);
						return true;
					}
					else
					{
						requestWriteSettings(MENU_RINGTONE, position);
						return true;
					}
				}
				// A disabled entry breaks out of the switch and still returns true at the end, so
				// the selection is consumed without any action.
				break;
				
			case MENU_NOTIFICATION:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(MENU_NOTIFICATION, position);
						return true;
					}
					else
					{
						requestWriteSettings(MENU_NOTIFICATION, position);
						return true;
					}
				}
				break;
				
			case MENU_ALARM:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(MENU_ALARM, position);
						return true;
					}
					else
					{
						requestWriteSettings(MENU_ALARM, position);
						return true;
					}
				}
				break;
				
			case MENU_SHARE:
			{
				if (shareEnabled)
				{
					// 0 means there is no error to show.
					int errorMessageId = 0;
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String textToShare = buildShareText(audioItem);
							// buildShareText always wraps its result in listening_to, so the
							// app-name fallback here applies only if that string formats to empty.
							if (textToShare.length() == 0)
								textToShare = getString(R.string.listening_to, StationNames.getName(this, appNameId));
							// Plain-text ACTION_SEND lets the user pick any app that accepts
							// shared text.
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
						}
						else
							errorMessageId = R.string.error_could_not_get_selected_item;
					}
					else
						errorMessageId = R.string.error_no_playlist;
					
					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
					else if (errorMessageId != 0)
						Toast.makeText(Radio105938.this, errorMessageId, Toast.LENGTH_LONG).show();
				}
				break;
			}
			
			case MENU_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioItem.type.isLive();
						
						// Show getting track info dialog
						gettingTrackItem = audioItem;
						// showDialog triggers onPrepareDialog, which starts the lookup for
						// gettingTrackItem.
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				return true;
					
			// Downloads a non-live item and plays it afterwards through a PendingIntent handed to
			// the download.
			case MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLive() == false)
					{
						// The two PendingIntents get distinct request codes so neither overwrites
						// the other's extras.
						int serviceRequestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						
						// Intent that starts playback once the download completes
						Intent serviceIntent = new Intent("com.fenvanix.vancouvercanada.audio.action.PLAY", null, this, AudioService.class);
						// The intent names the row, player type, playlist id and manager prefix,
						// plus the title when present, so AudioService can play the row without
						// this activity.
						serviceIntent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", position);
						serviceIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
							serviceIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_ID", currentPlaylist.id);
						serviceIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_MANAGER_PREFIX", Radio105938_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
							serviceIntent.putExtra("com.fenvanix.vancouvercanada.extra.TITLE", title);
						Intent loadIntent = Radio105938_PlaylistManager.createLoadIntent(this, "Radio105938_playlist.json");
						// The service gets a way to reload this playlist from its file, because
						// the activity may be gone when the download finishes.
						serviceIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						// getService can return null, which ends in the unable-to-start toast
						// below.
						PendingIntent playerIntent = PendingIntent.getService(this, serviceRequestCode, serviceIntent, 0);
						if (playerIntent != null)
						{
							if (cacheService != null)
							{
								// With the cache service bound it is called directly; otherwise
								// the same download is sent as an intent, which starts the
								// service.
								cacheService.download(audioItem.uri, false, true, playerIntent);
							}
							else
							{
								// Download the file
								Intent intent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", true);
								intent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY_INTENT", playerIntent);
								startService(intent);
							}
							
							eventName();
							getActivityTitleForAnalytics();
							return true;
						}
						else
						{
							Toast.makeText(Radio105938.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				// Also reached when the item is missing, live or not downloadable, so those cases
				// are consumed silently.
				return true;
				
			// Caches the file without playing it; the intent fallback sets AUTOPLAY to false.
			case MENU_DOWNLOAD_FOR_OFFLINE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLive() == false)
					{
						if (cacheService != null)
						{
							cacheService.downloadFile(audioItem.uri);
						}
						else
						{
							// Download the file
							Intent intent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;

			// This entry cancels any download running for the row's URI; without a bound cache
			// service nothing happens and the event is still consumed.
			case MENU_SET_PIN:
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
				
			// Play and resume both go through playTrack at this row.
			case MENU_PLAY:
			case MENU_RESUME:
				playTrack(position);
				
				eventName();
				getActivityTitleForAnalytics();
				return true;
				
			case MENU_PAUSE:
				// Acts only on the row the service is currently on in this same playlist; any
				// other row is consumed without action.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
				
			case MENU_STOP:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
				
			// Both paths call setProgress2 with 0 for the row's URI; when the row is the current
			// one, the player position is reset first.
			case MENU_DELETE_FROM_CACHE:
				if (audioService != null && playlist != null)
				{
					boolean removed = false;
					// Deleting the entry for the track now playing stops playback first, so the
					// player does not keep reading a removed file.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						// Stop playing the track
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						// Without a cache service the current row still has its position reset and
						// counts as removed.
						if (cacheService != null)
							cacheService.setProgress2(playlist.getUri(position), 0);
						removed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress2(playlist.getUri(position), 0);
						removed = true;
					}
					
					if (removed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
				
			case MENU_DELETE_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteFile(audioItem.uri);
							return true;
						}
						else
						{
							// Without a bound cache service the delete goes as a DELETE intent,
							// which also starts the service.
							Intent intent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
							startService(intent);
							return true;
						}
					}
				}
				break;
				
			// Group ids outside this menu are left to the base class.
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Fetched before onStart, which registers all three receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Update toolbar title
		setToolbarTitle(R.string.Radio105938_activity_title);
		
		// The controls are inflated into a ViewStub before any button lookup, since the play,
		// pause and stop buttons live in that layout.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.radio_controls);
			// -1 keeps the inflated layout's own id, which other code looks up with findViewById.
			musicControls.setInflatedId(-1);
			View inflatedView = musicControls.inflate();
			// A failed inflate hides the stub so no empty space remains.
			if (inflatedView == null)
				musicControls.setVisibility(View.GONE);
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
		{
			// Get pause button
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
		{
			// Get stop button
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		
		// The layout manager is kept in a field because refreshList and savePlaybackState scroll
		// and read through it.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app's name, for the share text
		if (appNameId == -1)
		{
			appNameId = StationNames.getDefaultId(this);
		}
		
		// Only a pending track-info lookup in the saved state sets this, which forces a fresh load
		// below.
		boolean isRestart = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO, false);
			lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
			// getParcelable returns null when the key is absent, which is how a save without a
			// pending lookup comes back.
			gettingTrackItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
			// A saved pending item means a track-info lookup was in progress. Treated as a
			// restart, it loads the playlist with a max age of 0.
			if (gettingTrackItem != null)
				isRestart = true;
			trackTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			trackAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			trackShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLLY, 0);
			// Restoring the title through setTrackTitle keeps an error message visible after
			// rotation.
			statusText = savedInstanceState.getString(BUNDLE_TRACK_STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);
			
			startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
		}
		
		// The activity may have been re-created by clicking the playback notification
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// Only a fresh start reads AutoPlayTrack, so rotating does not replay the launched
			// track.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		
		// Set the flag that says we should start playing the first track when the playlist is ready,
		// but only if starting fresh (so we don't play when rotating between portrait and landscape)
		// and we're not doing it due to a click on the notification (because we don't want to
		// restart the track either)
		autoPlayOnStart = (savedInstanceState == null && fromNotification == false);
		
		// See if a playlist load or expand is in progress
		if (Radio105938_PlaylistManager.isLoadingOrExpanding(this))
		{
			// While a load or expand is running, the current playlist is kept until its broadcast
			// arrives. Expandability is recomputed only on a fresh start, because saved state
			// already holds it.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio105938_track_types, R.array.Radio105938_track_files);
			}
			
			// Show the refresh menu item so we can display its progress button
			if (Radio105938_PlaylistManager.isExpanding(this))
				startRefreshProgress();
			
			// Don't overwrite the existing playlist (if any) until the load/expand succeeds and we
			// get a broadcast with the new one
		}
		else
		{
			// Determine if the playlist can be expanded.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio105938_track_types, R.array.Radio105938_track_files);

			// Example: a normal fresh start loads with a one-day max age; if the track-info dialog
			// was showing or a lookup was pending, a max age of 0 is passed instead.
			if (playlistExpandable)
			{
				// Expansion will happen after load fails, either after the UI starts or after restart completes
				needRefreshAction = true;
				
				// Try to load the playlist
				loadPlaylist(!showingTrackInfo && !isRestart ? 86400000L : 0L);
			}
			else
			{
				// Non-expandable playlists are built directly from the bundled resource arrays,
				// with no background service.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				// The playlist exists at once here, but no service is bound yet, so refreshList
				// only fills the list and auto-play waits for onServiceConnected.
				playlistExpander.path = "Radio105938/radio_playlist_479404_504518_105938";
				Playlist.PlaylistExpander loadedExpander = playlistExpander.withResources(this, R.array.Radio105938_track_files, R.array.Radio105938_track_titles, R.array.Radio105938_track_descriptions, R.array.Radio105938_track_types);
				loadedExpander.source = PlaylistSource.AUTOMATIC;
				loadedExpander.shuffleMode = getPlaylistMode();
				loadedExpander.repeatMode = RepeatMode.OFF;
				loadedExpander.id = getClass().getName();
				playlist = loadedExpander.build();

				// Populate list
				refreshList();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show the ad
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		
		// Save off the current rotation
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			// Recorded once here.
			lastRotation = display.getRotation();
		}

		// Apply default toolbar color that allows us to read the title and buttons
		applyToolbarColor(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Inflated once per dialog creation; the same view is reused until removeDialog
				// discards the dialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// Clearing the flag stops onSaveInstanceState from bringing the dialog
							// back.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			
			case DIALOG_GET_TRACK_INFO:
			{
				// Indeterminate because the lookup reports no progress.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling only clears state when a task is running. The dialog is
						// removed, not just dismissed, so onPrepareDialog runs fresh next time.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}
			
			default:
				return super.onCreateDialog(id);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		MenuItem item;
		// The share item is forced onto the toolbar as an icon when enabled, and removed
		// otherwise.
		if (shareMenuEnabled)
		{
			item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		// The refresh item exists only for expandable playlists. Its reference is kept so the
		// spinner can be started or stopped later.
		if (needRefreshAction == true)
		{
			// A spinner requested before the menu existed starts now.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		// Loads into the same ad layout as onCreate.
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}
	
	@Override
	protected void onDestroy()
	{
		// cancel(true) may interrupt the task thread; the pending item is dropped whether or not a
		// task was running.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		
		// Unbinding already happened in onStop; this only drops the reference.
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId())
		{
		// Menu actions
		case R.id.share:
		{
			String textToShare = "";
			// Preference order: the service's now-playing text, then the selected row's share
			// text, then the station name. Example: now-playing "Morning Show" on a shareable item
			// gives listening_to with "Morning Show", then a space and the item's URI.
			if (audioService != null && audioService.hasTrack())
			{
				String trackName = audioService.getNowPlayingText();
				// The no_track placeholder is never shared as a title.
				if (trackName != null && trackName.length() > 0 && trackName.equals(getString(R.string.no_track)) == false)
					textToShare = getString(R.string.listening_to, trackName);
				
				// If playing from a URL, then include the URL too
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isShareable())
				{
					if (textToShare.length() > 0)
						textToShare += " ";
					textToShare += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				// Not playing yet, so get name of selected item
				AudioItem audioItem = playlist.getCurrentItem();
				textToShare = buildShareText(audioItem);
			}
			
			// Reached when nothing is playing and no row is selected, or the playing item gave
			// neither text nor URI.
			if (textToShare.length() == 0)
				textToShare = getString(R.string.listening_to, StationNames.getName(this, appNameId));
			
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
			startActivity(intent);
	
			handled = true;
			break;
		}
			
		case R.id.goto_current_track:
		{
			// Always answers with the no-current-track toast.
			Toast.makeText(Radio105938.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
			
		case R.id.refresh:
		{
			// The scroll position is saved before expanding so refreshList can restore it once the
			// new playlist arrives.
			savePlaybackState();
			expandPlaylist();
			eventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
			
		case R.id.shuffle_mode_off:
			// handled stays false for the shuffle items, so the event also goes on to super.
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
			
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
			
		// Repeat items are handled only with a playlist; otherwise super gets them.
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
			
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			// Counted as handled even without a service.
			handled = true;
			break;
		}
		
		if (handled == false)
			return super.onOptionsItemSelected(item);
		
		return true;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Saved on every pause so refreshList can scroll back to the same row.
		savePlaybackState();
		
		configChanging = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Fields left empty hide their heading, divider and text, so the dialog shows only
				// the known metadata.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView;
					View headingView, underlineView;
					
					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						// An empty title shows the track_has_no_title text instead of a blank
						// line.
						if (trackTitle == null || trackTitle.length() == 0)
							textView.setText(getString(R.string.track_has_no_title));
						else
							textView.setText(trackTitle);
					}
					
					// Artist, album, year, stats and description each follow one rule: empty hides
					// heading, rule and text together, and content shows all three.
					headingView = trackInfoView.findViewById(R.id.artist_heading);
					underlineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist == null || trackArtist.length() <= 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (underlineView != null)
							underlineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (underlineView != null)
							underlineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					
					headingView = trackInfoView.findViewById(R.id.album_heading);
					underlineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum == null || trackAlbum.length() <= 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (underlineView != null)
							underlineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (underlineView != null)
							underlineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					
					headingView = trackInfoView.findViewById(R.id.year_heading);
					underlineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackYear == null || trackYear.length() <= 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (underlineView != null)
							underlineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (underlineView != null)
							underlineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					underlineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast == null || trackShoutcast.length() <= 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (underlineView != null)
							underlineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (underlineView != null)
							underlineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					
					headingView = trackInfoView.findViewById(R.id.description_heading);
					underlineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackDescription == null || trackDescription.length() <= 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (underlineView != null)
							underlineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (underlineView != null)
							underlineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackDescription);
							textView.setVisibility(View.VISIBLE);
							
							// Restore scroll position
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after the dialog lays out its text;
							// scrolling earlier would find no content height to scroll into.
							if (scrollView != null)
								scrollView.post(new Runnable() { public void run() { scrollView.scrollTo(0, trackInfoScrollY); } });
						}
					}
				}
				break;
			}
				
			case DIALOG_GET_TRACK_INFO:
			{
				// A null pending item means the lookup was cancelled or already finished, so the
				// progress dialog is removed on the next loop pass.
				if (gettingTrackItem != null)
				{
					final AudioItem audioItem = gettingTrackItem;
					// Live streams ask the stream server for listener statistics; other items have
					// their tags read.
					boolean isLive = audioItem.type.isLive();
					
					if (isLive)
					{
						// A live stream URL already remembered in lastBadHtml skips the network
						// query and shows basic info at once.
						if (isNewBadHtml(audioItem.uri))
						{
							// Get track info from the SHOUTcast server
							gettingTrackItem = audioItem;
							// onResult shows the statistics dialog, while onError only records the
							// URL.
							StreamInfoTask2.ResultListener listener = new StreamInfoTask2.ResultListener()
							{
								public void onResult(ListenerStats state)
								{
									showTrackInfo(audioItem, state);
								}

								public void onError(String url, int code)
								{
									// Only the codes -1 and -3 remember the URL as one without a status page.
									if (code == -1 || code == -3)
										lastBadHtml = url;
								}
							};
							// Stored before execute so the progress dialog's cancel can stop it.
							StreamInfoTask2 myTask = new StreamInfoTask2(listener);
							trackInfoTask = myTask;
							myTask.execute(audioItem.uri);
						}
						else
							showTrackInfo(audioItem, ListenerStats.empty());
					}
					else
					{
						gettingTrackItem = audioItem;
						// Serves both asset and stream tag lookups; null info means no tags were
						// read.
						TrackDetailsListener listener = new TrackDetailsListener()
						{
							public void onTrackInfo(TrackDetails info)
							{
								// With no tags read, the item's own fields are shown.
								trackTitle = (info == null ? audioItem.title : info.title.length() > 0 ? info.title : getString(R.string.track_has_no_title));
								// Example: tags with title "" and artist "X" give the
								// track_has_no_title text and artist "X"; null info falls back to
								// the item's own title, artist, album and year.
								trackArtist = (info == null ? audioItem.artist : info.artist);
								trackAlbum = (info == null ? audioItem.album : info.album);
								trackYear = (info == null ? audioItem.year : info.year);
								trackShoutcast = "";
								trackDescription = audioItem.description;
								
								// Dismiss getting track info dialog
								removeDialog(DIALOG_GET_TRACK_INFO);
								
								// Show track info
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						};
						
						// Bundled assets are read through a file descriptor; every other non-live
						// item has its tags read from its URI by StreamInfoTask.
						if (audioItem.isAsset())
						{
							// Use a background task to read the metadata of the bundled asset
							AssetInfoTask myTask = new AssetInfoTask(listener);
							trackInfoTask = myTask;
							
							try
							{
								// Create input stream from the asset
								String fileUri = audioItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Assets live under the playlist's audio folder when one is set,
								// for example folder "music" and uri "a.mp3" give "music/a.mp3".
								if (folder != null && "".equals(folder) == false)
									fileUri = folder + "/" + fileUri;
								// Use the fully qualified asset name
								AssetFileDescriptor fd = getAssets().openFd(fileUri);
								// The task receives the descriptor itself, opened here on the UI
								// thread.
								myTask.execute(fd);
							}
							catch (IOException ex)
							{
								// openFd throws IOException for a missing asset or one stored
								// compressed, which leads to the name-based fallback below.
								ex.printStackTrace();

								trackInfoTask = null;
								gettingTrackItem = null;
								if (handler != null)
								{
									// Posted so the dialog swap happens after showDialog, which
									// called this method, has returned.
									handler.post(new Runnable()
										{
											public void run()
											{
												removeDialog(DIALOG_GET_TRACK_INFO);
												
												// Get title from asset name
												File assetFile = new File(audioItem.uri);
												// Example: uri "music/track.ogg" gives the name
												// "track.ogg", then the title "track".
												String assetName = assetFile.getName();
												// If the asset cannot be opened, its file name
												// without the extension becomes the title. A leading
												// dot, at index 0, is kept as part of the name.
												int extensionIndex = assetName.lastIndexOf(".");
												if (extensionIndex > 0)
													assetName = assetName.substring(0, extensionIndex);
												trackTitle = assetName;
												trackAlbum = "";
												trackArtist = "";
												trackYear = "";
												trackShoutcast = "";
												trackDescription = "";
												
												// Show track info
												showingTrackInfo = true;
												showDialog(DIALOG_TRACK_INFO);
											}
									});
								}
							}
						}
						else
						{
							StreamInfoTask uriTask = new StreamInfoTask(listener);
							trackInfoTask = uriTask;
							uriTask.execute(audioItem.uri);
						}
					}
				}
				else
				{
					// Removal is posted because this method runs inside showDialog.
					if (handler != null)
					{
						handler.post(new Runnable()
							{
								public void run()
								{
									removeDialog(DIALOG_GET_TRACK_INFO);
								}
						});
					}
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes here are the MENU_ sound types that requestStoragePermission used.
		switch (requestCode)
		{
			case MENU_RINGTONE:
			{
				// Note: if request is cancelled, the results array is empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted, do the storage-related task you need to do.
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case MENU_NOTIFICATION:
			{
				// Note: if request is cancelled, the results array is empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted, do the storage-related task you need to do.
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case MENU_ALARM:
			{
				// Note: if request is cancelled, the results array is empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted, do the storage-related task you need to do.
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				// Other request codes belong to the base class.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending data is cleared on every result, granted or not, so a request is never acted on
		// twice.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdManager.refresh();
			
			// A status other than EXPANDED or SAVED leaves the playlist as it is.
			PlaylistStatus status = Radio105938_PlaylistManager.getStatus(this);
			// On return to the activity, an expanded but unsaved playlist is expanded again, and a
			// saved one is reloaded when stale.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the activity is kept across a configuration change; onPause clears it again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// The pending item is stored only when present, so a restore without it reads null.
		if (gettingTrackItem != null)
		{
			outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, gettingTrackItem);
		}
		// lastBadHtml survives recreation so a remembered stream URL is still skipped.
		outState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
		
		outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			// Save scroll position
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// The scroll is read from the live view because trackInfoScrollY changes only when
				// the dialog is prepared or saved.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(BUNDLE_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		outState.putString(BUNDLE_TRACK_INFO_TITLE, trackTitle);
		outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackAlbum);
		outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackArtist);
		outState.putString(BUNDLE_TRACK_INFO_YEAR, trackYear);
		outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackShoutcast);
		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackDescription);
		
		// The refresh flags are restored before the menu is rebuilt, so the refresh item and a
		// running spinner come back.
		outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		
		// Save off the status text, which might contain an error message.
		outState.putString(BUNDLE_TRACK_STATUS_TEXT, statusText);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// The player type is read on every start, so a preference change takes effect on return.
		streamMode = PodcastPreferences.getPlayerType(this);
		
		// bindRequested stops onStart and playTrack from binding twice before the connection
		// callback arrives.
		if (audioServiceBound == false && bindRequested == false)
		{
			// Create binding to service that lets us send intents to it to manage playback
			bindRequested = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the START action carries
			// player type 3 like every other request.
			Intent intent = new Intent("com.fenvanix.vancouvercanada.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only when its field is null, and onStop
		// unregisters it and sets the field back to null, so at most one of each is registered.
		if (audioReceiver == null)
		{
			// Create and register receiver that is notified when service state changes
			IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvanix.vancouvercanada.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.Radio105938.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.vancouvercanada.Radio105938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.vancouvercanada.Radio105938.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.vancouvercanada.Radio105938.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.vancouvercanada.Radio105938.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Brings the controls up to date with a service bound earlier; with a new binding this
		// does nothing until onServiceConnected.
		syncPlaybackUi();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Don't overwrite the stored playlist while it's being saved or expanded.
		if (playlistExpandable && !Radio105938_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		// A running cache refresh is cancelled so it does not report back after the activity is
		// hidden.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (audioServiceBound)
		{
			// Disconnect from service (but don't stop the service/player).
			unbindService(audioConnection);
			// Both flags are reset together so the next onStart binds again.
			audioServiceBound = false;
			bindRequested = false;
		}
		
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		// Collapses the spinner, since the playlist receiver that would stop it stays unregistered
		// until the next start.
		stopRefreshProgress();
	}

	/**
	 * The controls background takes swatchColor unless it is -1, and the icons and text take
	 * bodyTextColor through applyToolbarColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor)
	{
		// -1 means no swatch, and the controls keep their current background.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		
		// Determine best color for text/icons
		applyToolbarColor(bodyTextColor);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
		// Intentionally empty
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// Brings the cache state of the playlist items in line with the files on disk and the player state
	final class CacheRefreshTask extends AsyncTask
	{
		/**
		 * Runs on a background thread and reads the activity's playlist, cacheService and
		 * audioService directly; it returns true when any cache entry changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if (playlist != null && cacheService != null)
			{
				// Both checks are taken once, before the loop, and apply to every item.
				boolean storageReadable = NetworkState.isStorageAvailable();
				boolean networkAvailable = NetworkState.isOnline();
				if (audioService != null)
				{
					// isPlaying means the service is on this playlist, not that audio is sounding.
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					// With the service on another playlist, comparisons run against
					// AudioItem.empty() instead of the service's item.
					AudioItem currentItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;
					// Cancellation is checked before each item, so a cancelled task stops part-way
					// and keeps the changes made so far.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (cacheService.isDownloaded(uri))
							{
								// isDownloaded is taken to mean getItem returns an entry for the
								// same URI.
								CacheItem cacheItem = cacheService.getItem(uri);
								// A file marked available but no longer readable on disk is marked
								// unavailable. A downloaded entry whose flag is off is either
								// revived or reset to NONE.
								if (cacheItem.pinned)
								{
									// Example: a pinned entry whose file was deleted is unpinned;
									// with storage unreadable it is unpinned too, even if the file
									// exists.
									if (!(storageReadable && cachedFileExists(cacheItem.fileName)))
									{
										cacheService.setPinned(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageReadable && cachedFileExists(cacheItem.fileName))
										cacheService.setPinned(uri, true);
									else
										cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
								// The state is read from the entry fetched before the updates
								// above.
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads are restarted only with a network connection,
								// and never for live streams.
								if (networkAvailable && state == CacheItem.CacheState.QUEUED)
								{
									// A queued non-live, downloadable item downloads again once
									// online; a queued live stream never does.
									if (audioItem.isDownloadable() && !audioItem.type.isLive())
										cacheService.downloadFile(audioItem.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrent))
								{
									// Only the current item of this playlist may stay PLAYING or
									// STREAMING; any other such entry is set to STOPPED.
									cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED when paused, and no change when
							// stopped.
							if (isPlaying && isCurrent)
							{
								CacheItem.CacheState newState;
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
										newState = CacheItem.CacheState.STREAMING;
									else
										newState = CacheItem.CacheState.PLAYING;
								}
								else
								{
									// A current item that is neither playing nor paused keeps its
									// cache state.
									if (!audioService.isPaused())
										continue;
									newState = CacheItem.CacheState.PAUSED;
								}
								cacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the pinned flags are reconciled, with no playback
					// state.
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (cacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.pinned)
								{
									// A pinned entry with a readable file needs no change.
									if (storageReadable && cachedFileExists(cacheItem.fileName))
										continue;
									cacheService.setPinned(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (storageReadable && cachedFileExists(cacheItem.fileName))
										cacheService.setPinned(uri, true);
									else
										cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = cacheService;
			}
			// changed is false whenever no cache service was bound.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Runs on the UI thread with the value from doInBackground.
			Boolean changed = (Boolean)result;
			// The list is redrawn only when a state changed and the task was not cancelled.
			if (!isCancelled() && changed && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
