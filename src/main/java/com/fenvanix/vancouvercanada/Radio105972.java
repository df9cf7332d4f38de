/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService, while loading, expanding and saving the list go through
 * Radio105972_PlaylistManager, which answers with local broadcasts. Unless the manager is already
 * loading, onCreate either asks it for the list or builds the list straight from resource arrays;
 * PlaylistManagerReceiver then installs each received list, reconciles it with the service's list
 * and refreshes the adapter. onStart binds the service and registers three local receivers, and
 * onStop unbinds and unregisters them, so those two calls must stay paired. Context-menu items
 * carry the action in their group id and the playlist index in their item id. Track info uses two
 * managed dialogs whose text lives in the trackInfo fields, which are written to and read back
 * from the saved instance state.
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

//
// Radio station list. A receiver listens to broadcasts from the AudioService and updates the UI accordingly.
//
public class Radio105972 extends AndromoActivity implements
                                                View.OnClickListener,
                                                AudioListAdapter.ItemClickListener,
                                                AudioListAdapter.ContextMenuListener
	{
	// Permission check codes
	static private final int RC_SET_RINGTONE = 1;
	static private final int RC_SET_NOTIFICATION_SOUND = 2;
	static private final int RC_SET_ALARM_SOUND = 3;
	/**
	 * The three sound request codes come back as requestCode in onRequestPermissionsResult and
	 * select the RingtoneManager type there, while RC_WRITE_SETTINGS_PERMISSION comes back through
	 * onActivityResult from the system settings screen; the values must stay distinct from one
	 * another.
	 */
	static private final int RC_WRITE_SETTINGS_PERMISSION = 50;

	// Dialog ids
	static private final int DIALOG_DISPLAY_TRACK_INFO = 2;
	/**
	 * These ids go to showDialog and removeDialog and are switched on in onCreateDialog and
	 * onPrepareDialog; they are kept apart from the permission request codes, so sharing the value
	 * 2 with RC_SET_NOTIFICATION_SOUND causes no clash.
	 */
	static private final int DIALOG_GETTING_TRACK_INFO = 3;

	static private boolean defaultEnabled = true;

	/**
	 * Static, so every instance of this screen shares one helper; isParentReachable is where it is
	 * used.
	 */
	static private AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	private int toolbarSwatchColor;
	/**
	 * Mirrors the text last passed to setTrackTitle; it is saved as "StatusText" so the title
	 * survives recreation, and the service receiver compares it with the no_track string to decide
	 * whether to blank the title.
	 */
	private String statusText;

	/**
	 * Null until playerConnection connects and again after onDestroy; nearly every caller tests it
	 * first, and several menu actions fall back to doing nothing or to changing only the playlist
	 * when it is null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;              // our local receiver
	private boolean cacheServiceBound;                              // true if bound to the audio cache service
	/**
	 * Set only by cacheServiceConnection; while it is null, the download and delete actions in
	 * onContextItemSelected send intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;                // our local receiver
	private PlaylistManagerReceiver playlistManagerReceiver;        // our local receiver
	/**
	 * Obtained in onCreate before onStart registers the receivers with it, so the receivers only
	 * see broadcasts sent within this process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;                            // synchronizes cache and playlist

	// We store track info in case we need to re-display the dialog (orientation change, for example)
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog; onSaveInstanceState reads it from the
	 * scroll view, onPrepareDialog restores it after layout, and each new info fetch resets it to
	 * 0.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem currentItem;                  // the item for which we're fetching track info
	TrackInfoTask infoFetchTask;            // our track info download async task
	volatile String lastBadHtml;            // URL to the most recently bad HTML page, for which we couldn't get any track info

	/**
	 * True when the list has to be loaded or expanded by the manager service rather than built
	 * from resources; onStop saves the list and onRestart reloads it only when this is set.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;            // if set, the first track is played once the service is connected

	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Captured in onCreateOptionsMenu; it is null before the menu exists or when the refresh item
	 * was removed, in which case showRefreshItem records the request in progressRunning instead.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressRunning;        // true means the progress should be shown once the refresh item exists
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set for
	 * expandable lists and saved across recreation as "NeedRefreshAction".
	 */
	private boolean needRefresh;

	// track information dialog is showing?
	boolean showingTrackInfo;

	/**
	 * The list the adapter shows; when the service already holds the same list, onServiceConnected
	 * replaces this with the service's own instance so that changes to index and playback state
	 * are seen by both.
	 */
	private Playlist playlist;
	private CacheRequest cacheConnectionHolder;

	// Music playback members
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 means not yet looked up; onCreate resolves it, and the share actions pass it to
	 * StationNames.getName when no track text is available.
	 */
	int appNameId = -1;
	private int pendingRequestCode = -1;                // RC_SET_RINGTONE, RC_SET_NOTIFICATION_SOUND or RC_SET_ALARM_SOUND, or -1 if none
	private int pendingRingtoneType = -1;               // index of the playlist item waiting to be set as a sound
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Created on first use by showToast and then reused, so a new message replaces the text of the
	 * same toast instead of creating another one.
	 */
	private Toast toast = null;
	/**
	 * Replaced by applyToolbarColor; this initial value survives only if that method receives -1
	 * and no toolbar theme resource is found.
	 */
	private int toolbarColor = -536870913;
	private int toolbarTextColor = -536870913;
	private boolean serviceBound = false;               // true if bound to the audio service
	private boolean serviceBindPending = false;         // true if we called bindService() but got no connection yet

	// Options for which context menu items are enabled
	private boolean ringtoneEnabled = false;
	/**
	 * Each flag decides both whether onCreateItemContextMenu adds its entry and whether
	 * onContextItemSelected acts on it, so with these false the ringtone, notification and alarm
	 * entries are neither offered nor handled.
	 */
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareContextEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on each blinker tick; the value before the flip decides the label's visibility on
	 * that tick.
	 */
	private boolean progressLabelVisible = false;

	/**
	 * Created by the thread that constructs the activity, the main thread, so runnables posted
	 * from the fetch task callbacks touch dialogs and views on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Recorded once in onCreate from the default display.
	 */
	private int displayRotation = -1;
	private int autoPlayTrack = -1; // track to play when we connect, set from Intent extra

	//
	// Connection to the audio service
	//
	private ServiceConnection playerConnection = new ServiceConnection()
		{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
			{
			// We've bound to the service, cast the IBinder and get our AudioService instance
			ServiceBinder binder = (ServiceBinder) service;
			// The binder exposes the service through serviceReference; the result of get() is
			// stored as it is, which is why the steps below still test audioService for null.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// Brings the title, time and play/pause buttons in line with the service before the
			// playlist is handled, so the controls reflect a track the service was already
			// playing.
			refreshPlayerUi();

			// If the playlist is paused, make sure we start blinking the progress label
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				if (progressBlinker != null)
					progressBlinker.start();

			// If we have a playlist, initialize the service with it (or set auto-play)
			if (playlist != null && audioService != null)
				{
				// If the service has no playlist, set ours. Otherwise, if the playlists
				// are the same, set our playlist instance to be the service's
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list or an empty one receives ours; a service holding the same
				// list keeps it and this screen adopts the service's instance; a service holding
				// some other list keeps it unless the autoplay below starts one of this list's
				// tracks.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
					{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					}
				else if (playlist.isSamePlaylist(servicePlaylist))
					{
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					// The adapter still points at the old instance, so it is switched too, or its
					// rows would not follow the service's current index.
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
					}

				// If we have a track to autoplay, do it (and forget about the default autoplay)
				if (autoPlayTrack >= 0)
					{
					// Autoplay only starts when the service is stopped, or paused on another list;
					// a service paused on track 4 of this same list keeps track 4 and the
					// requested track is dropped. Both flags are cleared either way, so autoplay
					// is tried once, here or in refreshAdapter, whichever first has both a
					// playlist and a service.
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !sameList))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					}
				// Otherwise, autoplay the first song if the 'pending' flag is set
				else if (autoPlayPending)
					{
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !sameList))
						playTrack(0);
					autoPlayPending = false;
					}
				}
			}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
			{
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
			}
		};

	//
	// Connection to the audio cache service
	//
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
		{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
			{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			// On every connection the shared cache file is selected first, and then this screen's
			// own cache file is loaded.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.ensureLoaded("Radio105972_cache.dat");
			}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
			{
			cacheServiceBound = false;
			cacheConnectionHolder = null;
			}
		};

	/**
	 * Flashes the time label while the service is paused on this list: onServiceConnected, the
	 * loaded-playlist handler and the Paused broadcast start it, and the Preparing, Stopped and
	 * Playing broadcasts stop it and force the label back to VISIBLE, since a tick may have left
	 * it hidden.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(
		new Runnable()
			{
			@Override
			public void run()
				{
				if (currentTimeView != null)
					{
					// Alternately show / hide the progress label
					currentTimeView.setVisibility(progressLabelVisible ? View.VISIBLE : View.INVISIBLE);
					progressLabelVisible = !progressLabelVisible;
					}
				}
			});
	/**
	 * Refreshes the seek bar and time label from the service and reposts itself after 1000 ms for
	 * as long as the service reports playing, so the loop ends by itself at a pause or stop;
	 * refreshPlayerUi starts it.
	 */
	private Runnable progressUpdater = new Runnable()
		{
		@Override
		public void run()
			{
			if (audioService != null)
				{
				if (seekBar != null)
					{
					// Position is -1 when unknown
					int position = audioService.getPosition();
					// The service reports -1 for an unknown position; the bar then receives -1 as
					// its progress and the label shows "0:00".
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

					// If we're still playing, keep updating the seekbar in 1 second
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
					}

				// No seekbar: only update the time label
				else
					{
					// Same steps for layouts without a seek bar; setTimeText has looked up
					// currentTimeView by now, and the repost is made on that view.
					int position = audioService.getPosition();
					if (position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");

					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		};

	// -------------
	// Audio methods
	// -------------

	//
	// Builds the 'listening to' share text for an item
	//
	private String listeningToText(AudioItem item)
		{
		// The text is the title followed by whichever of artist, album and year are non-empty,
		// joined by ", " in parentheses: title "Song", no artist, album "Live", year "1999" gives
		// "Song (Live, 1999)". A shareable item gets its uri appended after a space, an item
		// without a title falls back to its uri, and a null item leaves the text empty before it
		// is wrapped in the listening_to string.
		String text = "";
		if (item != null)
			{
			String title = item.title;
			if (title != null && title.length() > 0)
				{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
					{
					String details = title + " (";
					if (hasArtist)
						{
						details += artist;
						if (hasAlbum)
							details += ", " + album;
						if (hasYear)
							details += ", " + year;
						}
					else if (hasAlbum)
						{
						details += album;
						if (hasYear)
							details += ", " + year;
						}
					else if (hasYear)
						details += year;
					title = details + ")";
					}
				if (item.isShareable())
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				else
					text = title;
				}
			else
				{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					text = item.uri;
				}
			}
		return getString(R.string.listening_to, text);
		}

	//
	// Called from the ringtone, notification sound and alarm sound context menu items
	//
	private void requestStoragePermission(int requestCode, int index)
		{
		// Stored before any check so that the retry dialog and onRequestPermissionsResult can
		// recover the request and the item index later.
		pendingRequestCode = requestCode;
		pendingRingtoneType = index;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// If the permission is already granted, the sound is set at once and the pending pair
		// cleared; otherwise the request goes to the system dialog, preceded by a rationale dialog
		// when Android says one should be shown.
		if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)
			{
			switch (requestCode)
				{
				case Radio105972.RC_SET_RINGTONE:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case Radio105972.RC_SET_NOTIFICATION_SOUND:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case Radio105972.RC_SET_ALARM_SOUND:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
			}
		else
			{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
				{
				String msg = getString(R.string.file_save_permission_request);
				showRetryDialog(msg,
					new DialogInterface.OnClickListener()
						{
						@Override
						public void onClick(DialogInterface dialog, int button)
							{
							switch (button)
								{
								case DialogInterface.BUTTON_POSITIVE: // Retry
									// Retry asks again with the stored code, so the answer reaches
									// onRequestPermissionsResult under the same case as the
									// original menu choice.
									ActivityCompat.requestPermissions(Radio105972.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:// Cancel
								default:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
								}
							}
						},
					new DialogInterface.OnCancelListener()
						{
						@Override
						public void onCancel(DialogInterface dialogInterface)
							{
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							}
						});
				}
			else
				{
				// The answer arrives in onRequestPermissionsResult, which reads
				// pendingRingtoneType for the index and then clears both pending fields.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
				}
			}
		}

	//
	// Asks for the permission to load a playlist, with a maximum age
	//
	private void loadPlaylist(long maxAge)
		{
		// Asks the manager service to load the saved JSON list, subject to maxAge in milliseconds
		// (onCreate and onRestart pass 86400000, which is 24 hours); the outcome comes back as a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
		Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105972.PlaylistManager.action.LOAD", null, this, Radio105972_PlaylistManager.class);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105972_playlist.json");
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
		}

	//
	// Shows the track info dialog for a stream
	//
	private void showTrackInfo(final AudioItem item, final ListenerStats stats)
		{
		// The fetch is over, so the task and item references are dropped at once; the dialog work
		// is posted to handler because this is called from the fetch callbacks as well as from
		// onPrepareDialog.
		infoFetchTask = null;
		currentItem = null;
		if (handler != null)
			{
			handler.post(new Runnable()
				{
				@Override
				public void run()
					{
					// The progress dialog is removed rather than just dismissed, so the activity
					// stops managing it and does not restore it after recreation.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setStreamTrackInfo(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_DISPLAY_TRACK_INFO);
					isNewBadHtml(item.uri);
					}
				});
			}
		}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
		{
		// The mode goes to both this screen's list and the service's list, which may be the same
		// object, and is stored under PLAYLIST_MODE, where getShuffleMode looks first; menu items
		// pass a null message to change it without a toast.
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
				{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
				}
			}
		if (message != null && message.length() > 0)
			showToast(message);
		}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
		{
		// The service receives the mode through its setter, and it is stored under REPEAT_MODE;
		// note that PlaylistManagerReceiver resets each received list to OFF.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
				{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
				}
			}
		if (message != null && message.length() > 0)
			showToast(message);
		}

	//
	// Fills the track info strings for a stream
	//
	private void setStreamTrackInfo(AudioItem item, ListenerStats stats)
		{
		String shoutcastStatus;
		// ListenerStats.empty() is compared by identity, so only that instance counts as "no
		// stats"; onPrepareDialog passes it when the stream's page was the last bad one.
		if (stats != null && stats != ListenerStats.empty())
			{
			String separator = System.getProperty("line.separator");
			// With a song title, the dialog title becomes the station title, a blank line and the
			// song, so "Station" and "Song" end up two lines apart.
			if (stats.getSongTitle().length() > 0)
				trackInfoTitle = item.title + separator + separator + stats.getSongTitle();
			else
				trackInfoTitle = item.title;
			// A non-zero status is reported as online.
			shoutcastStatus = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ separator
					+ getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
					+ separator
					+ getString(R.string.metadata_peak_listeners, stats.peakListeners)
					+ separator
					+ getString(R.string.metadata_max_listeners, stats.maxListeners)
					+ separator
					+ getString(R.string.metadata_bitrate, stats.bitrate);
			}
		else
			{
			trackInfoTitle = item.title;
			shoutcastStatus = "";
			}
		trackInfoShoutcast = shoutcastStatus;
		// Artist, album and year are emptied so that onPrepareDialog hides those rows instead of
		// showing values left over from an earlier file's info.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
		}

	private void showRetryDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
		{
		// Both buttons share one listener, which tells them apart by the button constant;
		// dismissing with Back goes to the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
		}

	//
	// Updates the play/pause buttons
	//
	private void updatePlayPauseButtons(boolean playing)
		{
		// A playing service counts only if it plays this list, so playback started from another
		// screen leaves the Play button showing here; when both views exist, exactly one of Play
		// and Pause ends up visible.
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
			}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
			}
		}

	//
	// True if the cached file at the given path exists
	//
	private boolean localFileExists(String path)
		{
		// Resolves the cache's file name to a local path through the cache service and checks that
		// the file exists; the result is false with no cache service or an empty name.
		return audioCacheService != null && path != null && path.length() > 0
			&& new File(audioCacheService.getLocalPath(path)).exists();
		}

	//
	// True if the URI isn't the most recent one for which we got a bad HTML page
	//
	private boolean isNewBadHtml(String uri)
		{
		// True means the uri is worth fetching; a null uri, or one equal to lastBadHtml, returns
		// false, and onPrepareDialog then skips the network fetch.
		return uri != null && !uri.equals(lastBadHtml);
		}

	//
	// Asks the user to let us write the system settings
	//
	private void requestWriteSettingsPermission(int requestCode, int index)
		{
		// Stored first because the settings screen returns through onActivityResult, which needs
		// the code and index to continue with requestStoragePermission.
		pendingRequestCode = requestCode;
		pendingRingtoneType = index;
		String msg = getString(R.string.write_settings_permission_request);
		showRetryDialog(msg,
			new DialogInterface.OnClickListener()
				{
				@Override
				public void onClick(DialogInterface dialog, int button)
					{
					switch (button)
						{
						case DialogInterface.BUTTON_POSITIVE: // Retry
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// Opens the system screen for modifying system settings, scoped to
							// this package; the result arrives in onActivityResult under
							// RC_WRITE_SETTINGS_PERMISSION.
							intent.setData(Uri.parse("package:com.fenvanix.vancouvercanada"));
							startActivityForResult(intent, RC_WRITE_SETTINGS_PERMISSION);
							break;
						case DialogInterface.BUTTON_NEGATIVE:// Cancel
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				},
			new DialogInterface.OnCancelListener()
				{
				@Override
				public void onCancel(DialogInterface dialogInterface)
					{
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
					}
				});
		}

	//
	// Hands a freshly loaded playlist to the service, keeping the service's current track
	//
	private void syncServicePlaylist(Playlist newPlaylist)
		{
		// Gives a freshly received list the service's current position before the service gets it.
		// If the service holds no list, the new one is set as it is; if it holds an unrelated
		// list, the method returns and the service is untouched; otherwise the index is carried
		// over and the playback state copied.
		if (audioService != null && newPlaylist != null)
			{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
				{
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(playlist))
					{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// Same list, so figure out the new index of the service's current track
					int index = servicePlaylist.getCurrentIndex();
					// The stored index is kept only if it still points at the service's current
					// item; otherwise that item is looked up in the new list, first as an item and
					// then by uri. If the service plays item X at index 2 and the new list has one
					// entry inserted above it, indexOf finds 3 and the new list's current index
					// becomes 3; an item found nowhere leaves -1, which isValidIndex rejects.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
						{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
							{
							index = newPlaylist.indexOf(serviceItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(serviceItem.uri);
							}
						else
							index = -1;
						}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
					}
				// Copies the service's Playing, Paused or other state, so rows drawn from the new
				// list show it.
				newPlaylist.playbackState = audioService.getState();
				}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
			}
		}

	private void showToast(String message)
		{
		if (message != null && message.length() > 0)
			{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
				{
				toast.setText(message);
				toast.show();
				}
			}
		}

	//
	// Tints the player controls; -1 uses the toolbar theme's text color
	//
	private void applyToolbarColor(int color)
		{
		// -1 asks for the toolbar theme's text color; when no toolbar theme exists, toolbarColor
		// keeps its previous value.
		if (color == -1)
			{
			int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeRes != 0)
				{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
				toolbarColor = color;
				}
			}
		else
			toolbarColor = color;

		// toolbarTextColor is derived from toolbarColor through the theme's accent, but only
		// toolbarColor is applied to the controls below.
		toolbarTextColor = toolbarColor;
		int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeRes != 0)
			toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), toolbarColor);

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(toolbarColor);
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(toolbarColor);
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
			stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

	//
	// Sets the item at the index as ringtone, notification sound or alarm sound
	//
	private void setAsSound(int index, int type)
		{
		// The checks run in order, and each failure shows a long toast and returns: external
		// storage mounted, playlist present, valid index, not a live stream and, for ringtones, a
		// phone-capable device. An out-of-range index gives a null item and the "could not get
		// selected item" toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
			if (playlist != null)
				{
				AudioItem item;
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				else
					item = null;
				if (item != null)
					{
					if (item.type.isLive())
						{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
						}
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
						{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
						}
					// The actual write is done by SetRingtoneService from the item, the playlist
					// folder and the sound type; its RINGTONE_SET and ERROR broadcasts are the
					// ones SetRingtoneReceiver is registered for.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
					}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
				}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
			}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}

	//
	// Updates the 'current time position' display
	//
	private void setTimeText(String text)
		{
		// Looked up lazily because the controls come from the ViewStub inflated in onCreate, then
		// cached for the progress updater.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
		}

	//
	// Plays the track at the given index through the service
	//
	private void playTrack(int index)
		{
		// The chosen index is set on the list before the list is handed to the service, so the
		// service's list and the TRACK_INDEX extra agree.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		// Nothing happens unless the adapter has an item at this index and the service is
		// connected.
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
			{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view makes the next refreshPlayerUi set the title from the
			// service's now-playing text, because it only does so when trackTitleView is null.
			trackTitleView = null;
			// Without a binding, the play intent has already started the service; binding here
			// lets onServiceConnected run the UI refresh, which is why the method returns early.
			if (!serviceBound)
				{
				serviceBindPending = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
				}
			refreshPlayerUi();
			}
		}

	private void setTrackTitle(String title)
		{
		// Kept in statusText as well, so the title can be saved, restored and compared by the
		// service receiver even without a view.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
		}

	private String getSoundTypeName(int type)
		{
		int resId;
		// Maps the three RingtoneManager types to their display names; any other value throws
		// IllegalArgumentException, and the callers here pass only those three.
		if (type != RingtoneManager.TYPE_ALARM)
			{
			switch (type)
				{
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
				}
			}
		else
			resId = R.string.alarm_sound;
		return getString(resId);
		}

	//
	// For Analytics, returns the event name for the user interface action
	//
	private static String analyticsEventName()
		{
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
		}

	private void refreshPlaylist()
		{
		Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105972.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio105972_PlaylistManager.class);
		// Publishes a skeleton list (path, source, shuffle from preferences, repeat OFF, id from
		// the class name) as the manager's current list, then asks the manager to expand it from
		// the four resource arrays and save it to the same JSON file that loadPlaylist reads.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio105972/radio_playlist_479404_504518_105972";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.id = getClass().getName();
		Radio105972_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID", R.array.Radio105972_track_files);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio105972_track_titles);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio105972_track_descriptions);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio105972_track_types);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105972_playlist.json");
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
		// PlaylistManagerReceiver.
		showRefreshItem();
		}

	private void refreshAdapter()
		{
		if (recyclerView == null)
			return;

		// The adapter is created once, with this activity as its click and menu listener; later
		// calls only swap the playlist into it.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio105972));
		else
			{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
			}

		// Restore the list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// Scrolls back to the top row that savePlaybackState stored under "listIndex", or to 0
		// when nothing was saved.
		if (prefs != null)
			{
			int topRow = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(topRow);
			}

		// Autoplay needs both the list and the service; if the service is not connected yet,
		// onServiceConnected applies the same rule later with the same flags.
		if (playlist != null && audioService != null)
			{
			// If we've been asked to play a specific track, do that now
			if (autoPlayTrack >= 0)
				{
				// Autoplay only takes over when the service is stopped, or paused on a different
				// list. A service paused on this same list keeps its track.
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				}

			// Otherwise we autoplay the first song if the 'pending' flag is set
			else
				{
				if (!autoPlayPending)
					return;

				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
					playTrack(0);
				}
			// Cleared after either branch, so a later adapter refresh, such as one after an
			// expand, does not start playback again.
			autoPlayPending = false;
			}
		}

	private SharedPreferences getPrefs()
		{
		// A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, unlike getPreferences,
		// which is private to this activity and holds the list position and playback state.
		return getSharedPreferences("com.fenvanix.vancouvercanada.AudioActivity", Context.MODE_PRIVATE);
		}

	private Playlist.ShuffleMode getShuffleMode()
		{
		SharedPreferences prefs = getPrefs();
		// The order of precedence is the saved preference, then this screen's list, then the
		// service, then SEQUENTIAL. valueOf throws on a name that is not a ShuffleMode constant;
		// setShuffleMode, the writer shown here, stores name().
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null)
			{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else
				{
				if (audioService != null)
					shuffleMode = audioService.getShuffleMode();
				else
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		return shuffleMode;
		}

	private void savePlaybackState()
		{
		if (layoutManager != null)
			{
			// The first fully visible row is stored; NO_POSITION, as with an empty list, is saved
			// as 0 so that refreshAdapter receives a valid row.
			int topRow = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topRow == RecyclerView.NO_POSITION)
				topRow = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
				{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
					{
					editor.putInt("listIndex", topRow);
					if (playlist != null)
						{
						// Playback state and current index are saved next to the list position.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
						}
					editor.commit();
					}
				}
			}
		}

	private boolean isPlayingThisPlaylist()
		{
		// This gate ties the screen's controls and broadcast handling to its own list; it is false
		// whenever the service or the list is missing.
		if (audioService != null && playlist != null)
			{
			Playlist servicePlaylist = audioService.getPlaylist();
			return playlist.isSamePlaylist(servicePlaylist);
			}
		else
			return false;
		}

	private boolean canWriteSettings()
		{
		// Below Android 6.0 no runtime permission is needed to write settings, so it counts as
		// granted.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
			return true;
		else
			return Settings.System.canWrite(this);
		}

	private boolean hasPhoneService()
		{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE, as on a
		// Wi-Fi-only tablet, returns false and blocks the ringtone entry.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

	//
	// Show the action item spinner
	//
	private void showRefreshItem()
		{
		// When the menu does not exist yet, progressRunning remembers the request and
		// onCreateOptionsMenu expands the item once it is created.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		progressRunning = (refreshMenuItem == null);
		}

	//
	// Hide the action item spinner
	//
	private void hideRefreshItem()
		{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressRunning = false;
		}

	private void refreshPlayerUi()
		{
		// Refresh our UI elements from the service
		if (audioService != null && isPlayingThisPlaylist())
			{
			// Runs only while the service plays this list. The title is written only while
			// trackTitleView is unset, for example after onStop or playTrack cleared it;
			// afterwards NOW_PLAYING_TEXT_CHANGED broadcasts keep it current. While playing,
			// progressUpdater is posted on the time label one second later.
			if (audioService.hasTrack())
				{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				if (position != -1)
					setTimeText(TimeFormatter.format(position));
				else
					setTimeText("0:00");
				if (audioService.isPlaying())
					if (currentTimeView != null)
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			else
				setTimeText("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
			}
		}

	private void savePlaylist()
		{
		Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105972.PlaylistManager.action.SAVE", null, this, Radio105972_PlaylistManager.class);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105972_playlist.json");
		// The list is handed over through the manager's static current playlist before the SAVE
		// intent, since the intent carries only the file name.
		Radio105972_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
		}

	// -----------------------
	// List adapter interface
	// -----------------------

	@Override
	public void onItemClick(int index)
		{
		// Negative indices, such as NO_POSITION, are ignored.
		if (index < 0)
			return;

		playTrack(index);
		analyticsEventName();
		getActivityTitleForAnalytics();
		}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
		{
		// The menu group carries the action and the item id carries the playlist index, which
		// onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
		// sound, 4 share.
		if (playlist != null && playlist.isValidIndex(index))
			{
			AudioItem item = playlist.getItem(index);

			// If we have an item, use its title. Otherwise, provide a generic title
			if (item != null)
				{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry also needs a phone-capable device, matching the check in
			// setAsSound.
			if (ringtoneEnabled && hasPhoneService())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationSoundEnabled)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmSoundEnabled)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareContextEnabled)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}

	@Override
	protected String getActivityTitleForAnalytics()
		{
		return getString(R.string.Radio105972_activity_title);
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
		// Uses the shared static helper with the "material" key.
		return navigationHelper.isReachable(this, "material");
		}

	@Override
	protected boolean isToolbarEnabled()
		{
		return true;
		}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		// Returning from the settings screen resumes the request at the storage-permission step
		// with the stored code and index, or drops it when writing settings is still refused;
		// super.onActivityResult runs for every request code.
		switch (requestCode)
			{
			case RC_WRITE_SETTINGS_PERMISSION:
				{
				// If we can now manipulate the settings, retry with our stored index
				if (canWriteSettings())
					{
					if (pendingRequestCode != -1 && pendingRingtoneType != -1)
						requestStoragePermission(pendingRequestCode, pendingRingtoneType);
					}
				else
					{
					// We won't retry, settings still can't be written
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
					}
				}
			}

		super.onActivityResult(requestCode, resultCode, data);
		}

    @Override
     public void onBackPressed()
     	{
     	super.onBackPressed();
     	}

	@Override
	public void onClick(View view)
		{
		if (view == null)
			return;

		int id = view.getId();
		// Play hands this screen's list to the service and starts its current track, or track 0
		// when there is no list; it needs a connected service.
		if (id == R.id.play)
			{
			if (audioService != null)
				{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
				startService(intent);

				analyticsEventName();
				getActivityTitleForAnalytics();
				}
			}

		else if (id == R.id.pause)
			{
			if (audioService != null)
				{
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
			// If we're operating on the playlist that the service also has, send the
			// command to the service. Otherwise operate on the playlist only
			if (isPlayingThisPlaylist())
				{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
				}
			else
				{
				if (playlist != null)
					{
					// Without the service on this list, only the list's index moves, and the
					// adapter is redrawn so the highlighted row follows.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

		else if (id == R.id.next)
			{
			// If we're operating on the playlist that the service also has, send the
			// command to the service. Otherwise operate on the playlist only
			if (isPlayingThisPlaylist())
				{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
				}
			else
				{
				if (playlist != null)
					{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

		// The shuffle and repeat indicators
		else if (id == R.id.indicator_shuffle)
			{
			// Toggle the shuffle mode
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		else if (id == R.id.indicator_repeat)
			{
			// Cycle the repeat mode
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
				{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no list the cycle
				// starts from OFF, so the first tap selects ONE_TRACK.
				case OFF:
					{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
					}
				case ONE_TRACK:
					{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
					}
				case ALL_TRACKS:
					{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
					}
				}
			}
		}

	@Override
	public boolean onContextItemSelected(MenuItem item)
		{
		Intent intent = null;
		int index = item.getItemId();
		// An item id of -1 carries no playlist index, so such items go to the superclass.
		if (index == -1)
			return super.onContextItemSelected(item);

		// The menu group identifies the action, the item id the playlist index
		switch (item.getGroupId())
			{
			case 1:
				{
				// Sound actions need write-settings access first; requestWriteSettingsPermission
				// leads through onActivityResult back to requestStoragePermission, which then
				// calls setAsSound.
				if (ringtoneEnabled)
					{
					if (canWriteSettings())
						requestStoragePermission(RC_SET_RINGTONE, index);
					else
						requestWriteSettingsPermission(RC_SET_RINGTONE, index);
					}
				break;
				}

			case 2:
				{
				if (notificationSoundEnabled)
					{
					if (canWriteSettings())
						requestStoragePermission(RC_SET_NOTIFICATION_SOUND, index);
					else
						requestWriteSettingsPermission(RC_SET_NOTIFICATION_SOUND, index);
					}
				break;
				}

			case 3:
				{
				if (alarmSoundEnabled)
					{
					if (canWriteSettings())
						requestStoragePermission(RC_SET_ALARM_SOUND, index);
					else
						requestWriteSettingsPermission(RC_SET_ALARM_SOUND, index);
					}
				break;
				}

			case 4:
				{
				if (shareContextEnabled)
					{
					// Share the playlist item for which we (long) clicked
					if (playlist != null)
						{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
							{
							String text = listeningToText(audioItem);
							// listeningToText returns the listening_to string around the item
							// text; the station name is used when that result is empty.
							if (text.length() == 0)
								text = getString(R.string.listening_to, StationNames.getName(this, appNameId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
							}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					// Launch the sharing options menu
					if (intent != null)
						startActivity(intent);
					}
				break;
				}

			case 6:
				{
				// Track info
				if (playlist != null)
					{
					AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null)
						{
						playlistItem.type.isLive();
						currentItem = playlistItem;
						// Only the progress dialog is shown here; onPrepareDialog starts the
						// actual fetch for currentItem.
						showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				break;
				}

			case 11:
				{
				// Download the item, then play it
				if (playlist != null)
					{
					AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLive())
						{
						// Distinct request codes from RequestCodes.next() keep these
						// PendingIntents from being merged with earlier ones, since Android reuses
						// a PendingIntent for an equal intent with the same request code.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = playlistItem.title;
						// The play intent carries what the service needs to resume this list after
						// the download: track index, player type, list id, the manager's action
						// prefix, the title, and a PendingIntent that reloads the saved JSON list.
						Intent playIntent = new Intent("com.fenvanix.vancouvercanada.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
							playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_MANAGER_PREFIX", Radio105972_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.fenvanix.vancouvercanada.extra.TITLE", title);
						Intent loadIntent = Radio105972_PlaylistManager.createLoadIntent(this, "Radio105972_playlist.json");
						playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null)
							{
							// The cache service fires autoplayIntent when the download ends;
							// without a connection, the same request goes out as a DOWNLOAD intent
							// with AUTOPLAY set.
							if (audioCacheService != null)
								audioCacheService.download(playlistItem.uri, false, true, autoplayIntent);
							else
								{
								intent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", playlistItem.uri);
								intent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", true);
								intent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(intent);
								}
							analyticsEventName();
							getActivityTitleForAnalytics();
							return true;
							}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				break;
				}

			case 12:
				{
				// Download
				if (playlist != null)
					{
					AudioItem playlistItem = playlist.getItem(index);
					// Download-only counterpart of group 11, also limited to downloadable items
					// that are not live.
					if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLive())
						{
						if (audioCacheService != null)
							audioCacheService.downloadFile(playlistItem.uri);
						else
							{
							intent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", playlistItem.uri);
							intent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", false);
							startService(intent);
							}
						}
					}
				break;
				}

			case 13:
				{
				// Cancel the download
				if (playlist != null && audioCacheService != null)
					{
					AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null)
						audioCacheService.cancelDownload(playlistItem.uri);
					}
				break;
				}

			case 14:
			case 15:
				{
				playTrack(index);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
				}

			case 16:
				{
				// Pause, only for the playlist the service is playing
				if (audioService != null && playlist != null)
					{
					// Acts only when the service plays this list and the item is its current
					// track; a pause or stop chosen on any other row does nothing.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						}
					}
				break;
				}

			case 17:
				{
				// Stop, only for the playlist the service is playing
				if (audioService != null && playlist != null)
					{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						}
					}
				break;
				}

			case 18:
				{
				// Rewind
				if (audioService != null && playlist != null)
					{
					boolean needUpdate = false;
					// For the service's current track the playback position is reset and, with a
					// cache service, the cached progress set to 0; for any other row only the
					// cached progress is cleared, which needs the cache service. The list is
					// redrawn only when something changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();

						if (audioCacheService != null)
							audioCacheService.setProgress2(playlist.getUri(index), 0);
						needUpdate = true;
						}
					else if (audioCacheService != null)
						{
						audioCacheService.setProgress2(playlist.getUri(index), 0);
						needUpdate = true;
						}
					if (needUpdate)
						{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
						}
					}
				break;
				}

			case 19:
				{
				// Delete the cached file
				if (playlist != null)
					{
					AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null)
						{
						// Delete uses the connected cache service or, without a connection, a
						// DELETE intent carrying the item's uri.
						if (audioCacheService != null)
							audioCacheService.deleteFile(playlistItem.uri);
						else
							{
							intent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", playlistItem.uri);
							startService(intent);
							}
						}
					}
				break;
				}

			default:
				return super.onContextItemSelected(item);
			}

		// Every handled group reports true, whether or not it could act.
		return true;
		}

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio105972_activity_title);

		// Create the radio controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
			{
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id its own layout gives it instead of being
			// given a new one.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
			}

		// Make sure the controls' click handler is enabled
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		// The buttons are looked up only after the stub is inflated, since they belong to the
		// inflated controls layout.
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Improve performance, since we know changes in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means unset. Only then is the app's name id looked up.
		if (appNameId == -1)
			appNameId = StationNames.getDefaultId(this);

		// Was track info showing?
		boolean haveTrackInfo = false;
		if (savedInstanceState != null)
			{
			// The restored flags decide below whether the playlist age limit applies; a saved
			// currentItem means a track info fetch was running when the activity was destroyed.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			haveTrackInfo = showingTrackInfo;
			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// We could have a currentItem
			currentItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (currentItem != null)
				haveTrackInfo = true;

			// And cached track information
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			// Restore the scroll position
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore playlist track title
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			// Visual state
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
			{
			// The AutoPlayTrack extra is honoured only on a fresh start, so a recreation does not
			// restart that track.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
			}

		// We autoplay the first track when first instantiated, but not when being re-created
		// from savedInstanceState, and not when being called from a notification
		if (savedInstanceState != null || fromNotification)
			autoPlayPending = false;
		else
			autoPlayPending = true;

		// Unless the manager is loading already, load the list if it can be expanded, otherwise take the bundled list
		if (!Radio105972_PlaylistManager.isLoading(this))
			{
			// Expandability is decided from the track type and file arrays; an expandable list
			// goes through the manager, and any other list is built at once from the four arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio105972_track_types, R.array.Radio105972_track_files);
			if (playlistExpandable)
				{
				needRefresh = true;

				// If we're restoring track info, don't limit the playlist age
				long maxAge;
				if (showingTrackInfo || haveTrackInfo)
					maxAge = 0L;
				else
					maxAge = 86400000L;
				// The value 86400000 ms is 24 hours, the same limit onRestart uses.
				loadPlaylist(maxAge);
				}
			else
				{
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Radio105972/radio_playlist_479404_504518_105972";
				playlistExpander = playlistExpander.withResources(this, R.array.Radio105972_track_files, R.array.Radio105972_track_titles,
					R.array.Radio105972_track_descriptions, R.array.Radio105972_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.id = getClass().getName();
				// Built with the same path, source, modes and id values as refreshPlaylist's
				// skeleton list, then shown at once.
				playlist = playlistExpander.build();
				refreshAdapter();
				}
			}

		// The manager is loading already: its broadcast brings the list
		else
			{
			if (savedInstanceState == null)
				{
				// On a fresh start the flags are recomputed; after recreation the saved values are
				// kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio105972_track_types, R.array.Radio105972_track_files);
				needRefresh = playlistExpandable;
				}

			// Resumes the spinner if an expand is still running.
			if (Radio105972_PlaylistManager.isExpanding(this))
				showRefreshItem();
			}

		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// -1 makes applyToolbarColor use the toolbar theme's color until onToolbarSwatchReady
		// supplies another.
		applyToolbarColor(-1);
		}

	// Track information dialog
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id)
		{
		// Called once per id by the managed-dialog mechanism; the content is filled later in
		// onPrepareDialog, which runs on every showDialog. The display dialog's OK and cancel
		// clear showingTrackInfo so it is not reopened after recreation, and cancelling the
		// progress dialog aborts the running fetch.
		Dialog dialog;
		switch (id)
			{
			case DIALOG_DISPLAY_TRACK_INFO:
				{
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
							@Override
							public void onClick(DialogInterface dialog, int which)
								{
								showingTrackInfo = false;
								}
							})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
							@Override
							public void onCancel(DialogInterface dialogInterface)
								{
								showingTrackInfo = false;
								}
							});
				dialog = builder.create();
				break;
				}

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
					@Override
					public void onCancel(DialogInterface dialog)
						{
						if (infoFetchTask != null)
							{
							// cancel(true) also interrupts the task's thread, and removing the
							// dialog lets the next request build a new one.
							infoFetchTask.cancel(true);
							infoFetchTask = null;
							currentItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
				return progressDialog;

			default:
				dialog = super.onCreateDialog(id);
			}
		return dialog;
		}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is shown as an action with its icon; with sharing disabled it is removed.
		if (shareMenuEnabled)
			{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
				{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
					{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}
		else
			menu.removeItem(R.id.share);

		// The refresh item stays only for expandable lists; capturing it here lets a spinner
		// requested earlier through progressRunning start now.
		if (needRefresh)
			{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning)
				showRefreshItem();
			}
		else
			{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
			}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
		}

	@Override
	public void onDelayedAdLoad()
		{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		}

	@Override
	protected void onDestroy()
		{
		// Cleanup
		if (infoFetchTask != null)
			{
			// A running fetch is cancelled so its callbacks do not post dialog work for a
			// destroyed activity.
			infoFetchTask.cancel(true);
			infoFetchTask = null;
			}
		currentItem = null;
		audioService = null;
		super.onDestroy();
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		boolean result = false;
		switch (item.getItemId())
			{
			case R.id.goto_current_track:
				{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
				}

			case R.id.refresh:
				{
				// The visible row is saved first, so refreshAdapter can restore it once the
				// expanded list arrives.
				savePlaybackState();
				refreshPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
				}

			case R.id.repeat_mode_all:
				if (playlist != null)
					{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
					}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
					{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
					}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
					{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
					}
				break;

			case R.id.share:
				{
				// Get our currently playing item
				String playingText = "";
				// Sharing prefers the service's now-playing text, skipping the no_track
				// placeholder and appending the uri of a shareable current item; without a service
				// track it uses the current item of this screen's list, and the station name when
				// everything else is empty.
				if (audioService != null && audioService.hasTrack())
					{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0)
						{
						if (!trackTitle.equals(getString(R.string.no_track)))
							playingText = getString(R.string.listening_to, trackTitle);
						}

					// For a remote item, append its URI
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
						if (audioItem.isShareable())
							{
							if (playingText.length() > 0)
								playingText += " ";
							playingText += audioItem.uri;
							}
					}
				else
					{
					if (playlist != null && playlist.getCurrentIndex() != -1)
						{
						AudioItem playlistItem = playlist.getCurrentItem();
						playingText = listeningToText(playlistItem);
						}
					}
				if (playingText.length() == 0)
					playingText = getString(R.string.listening_to, StationNames.getName(this, appNameId));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, playingText);
				startActivity(intent);
				result = true;
				break;
				}

			case R.id.shuffle_mode_off:
				// The shuffle entries leave result false, so super.onOptionsItemSelected also
				// receives them and its answer is returned.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null)
					{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					}

				result = true;
				break;
			}

		if (!result)
			{
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
			}
		else
			return true;
		}

	@Override
	protected void onPause()
		{
		// After the superclass, the list position and playback state are saved each time the
		// screen leaves the foreground.
		super.onPause();

		// Save playback state
		savePlaybackState();
		retainingInstance = false;
		}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
		{
		super.onPrepareDialog(id, dialog);

		// Prepare dialog to be shown: set its content
		if (id == DIALOG_DISPLAY_TRACK_INFO)
			{
			// Each optional section (artist, album, year, stream status, description) shows its
			// heading, divider and text only when its string is non-empty and hides all three
			// otherwise, because the same dialog is reused and would keep sections from an earlier
			// track.
			if (showingTrackInfo)
				{
				if (trackInfoView != null)
					{
					// Title is always set
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
						{
						String title = trackInfoTitle;
						if (title == null || title.length() <= 0)
							title = getString(R.string.track_has_no_title);
						textView.setText(title);
						}

					// Only populate artist, album and release year if we have some
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
							{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
						}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
							{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
						}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
							{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
						}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
							{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
						}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
							{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Restore the stored scroll position once laid out
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							// Posting waits for layout, since the scroll view cannot reach the
							// stored offset before it knows its content height; the restore only
							// happens when a description is present.
							if (scrollView != null)
								scrollView.post(new Runnable()
									{
									@Override
									public void run()
										{
										scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
							}
						}
					else
						{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
						}
					}
				}
			}

		// Start fetching the track info for the progress dialog
		else if (id == DIALOG_GETTING_TRACK_INFO)
			{
			if (currentItem != null)
				{
				final AudioItem item = currentItem;
				// Live streams fetch listener statistics with StreamInfoTask2 unless the uri is
				// the last one that returned an unusable page, in which case the dialog opens at
				// once with empty stats.
				if (item.type.isLive())
					{
					boolean useOld = !isNewBadHtml(item.uri);

					if (!useOld)
						{
						currentItem = item;
						final StreamInfoTask2.ResultListener streamListener = new StreamInfoTask2.ResultListener()
							{
							@Override
							public void onResult(ListenerStats stats)
								{
								showTrackInfo(item, stats);
								}

							@Override
							public void onError(String url, int code)
								{
								// Remembers the URI of an unusable page (codes -1 and -3), so
								// reopening the dialog for it does not fetch again.
								if (code == -1 || code == -3)
									lastBadHtml = url;
								}
							};

						StreamInfoTask2 streamTask = new StreamInfoTask2(streamListener);
						infoFetchTask = streamTask;
						streamTask.execute(item.uri);
						}
					else
						{
						ListenerStats emptyStats = ListenerStats.empty();
						showTrackInfo(item, emptyStats);
						}
					}

				// Get the metadata of a file
				else
					{
					currentItem = item;

					// For files the listener fills the dialog from the item's own title, album,
					// artist, year and description, after removing the progress dialog on the
					// handler's thread.
					final TrackDetailsListener trackInfoListener = new TrackDetailsListener()
						{
						@Override
						public void onTrackInfo(TrackDetails details)
							{
							infoFetchTask = null;
							currentItem = null;

							if (handler != null)
								{
								handler.post(new Runnable()
									{
									@Override
									public void run()
										{
										removeDialog(DIALOG_GETTING_TRACK_INFO);

										trackInfoTitle = item.title;
										trackInfoAlbum = item.album;
										trackInfoArtist = item.artist;
										trackInfoYear = item.year;

										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;

										// Open dialog
										showDialog(DIALOG_DISPLAY_TRACK_INFO);
										}
									});
								}
							}
						};

					if (item.isAsset())
						{
						AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
						infoFetchTask = assetTask;

						try {
							String origin = item.uri;

							// Assets may be stored in the playlist's folder
							String assetFolder = playlist != null ? playlist.folder : null;
							// Assets may sit under the playlist folder: folder "music" and uri
							// "a.mp3" open "music/a.mp3", while a null or empty folder opens
							// "a.mp3".
							String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + origin : origin;

							AssetFileDescriptor descriptor = getAssets().openFd(path);
							assetTask.execute(descriptor);
						}
						catch (IOException ioe) {
							// When the asset cannot be opened, the progress dialog is removed and
							// a toast shown instead of leaving the spinner up.
							ioe.printStackTrace();
							infoFetchTask = null;
							currentItem = null;

							if (handler != null)
								{
								handler.post(new Runnable()
									{
									@Override
									public void run()
										{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(Radio105972.this, R.string.no_info_for_media, Toast.LENGTH_LONG).show();
										}
									});
								}
						}
						return;
						}

					// Files that are not assets are read by uri with StreamInfoTask.
					StreamInfoTask fileTask = new StreamInfoTask(trackInfoListener);
					infoFetchTask = fileTask;
					fileTask.execute(item.uri);
					}
				}
			else
				{
				// No item to get info for
				if (handler != null)
					{
					// With no item, the progress dialog is removed and the toast is shown in a
					// second post.
					handler.post(new Runnable()
						{
						@Override
						public void run()
							{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							handler.post(new Runnable()
								{
								@Override
								public void run()
									{
									Toast.makeText(Radio105972.this,R.string.no_info_for_media, Toast.LENGTH_LONG).show();
									}
								});
							}
						});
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
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
		{
		// Cancelled requests arrive with empty arrays and denials fail the check; in both cases
		// nothing is set. Afterwards the pending pair is cleared for every code, including codes
		// passed to the superclass.
		switch (requestCode)
			{
			case RC_SET_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					// Permission granted; set our sound
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				break;

			case RC_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					// Permission granted; set our sound
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case RC_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					// Permission granted; set our sound
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}

		// No longer pending
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
		}

	@Override
	protected void onRestart()
		{
		super.onRestart();

		// Only expandable lists are re-checked: an EXPANDED status re-runs the expansion and a
		// SAVED status reloads the file with the 24-hour limit; other statuses change nothing.
		if (playlistExpandable)
			{
			AdManager.refresh();

			// In case this playlist was expanding, we may now be able to refresh it
			PlaylistStatus status = Radio105972_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				refreshPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
		}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
		{
		super.onSaveInstanceState(savedInstanceState);

		// A saved item tells onCreate that a fetch was running, so it loads the list with maxAge 0
		// and the dialog can be reopened.
		if (currentItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", currentItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// If we're showing track info and have a view, store its scroll position
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read only while the dialog shows; otherwise the key is absent and
		// onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
			{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
				{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}

		// Store our cached text items in case we have to re-display on resume
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Store visual state
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
		// These keys are read back by onCreate under the same names.
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
		}

	@Override
	protected void onStart()
		{
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);

		// Create / bind to the audio service
		if (!serviceBound && !serviceBindPending)
			{
			// Both flags guard against a second bindService while the first is still waiting for
			// onServiceConnected.
			serviceBindPending = true;
			Intent bindIntent = new Intent("com.fenvanix.vancouvercanada.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}

		// Broadcast receiver: register for state updates from the audio service
		if (audioServiceReceiver == null)
			{
			// Receivers are registered only when null, and onStop unregisters and nulls them, so
			// each start registers each receiver once.
			IntentFilter intentFilter = new IntentFilter("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fenvanix.vancouvercanada.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}

		// Broadcast receiver: set ringtone
		if (setRingtoneReceiver == null)
			{
			IntentFilter intentFilter = new IntentFilter("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}

		// Broadcast receiver: playlist manager
		if (playlistManagerReceiver == null)
			{
			IntentFilter intentFilter = new IntentFilter("com.fenvanix.vancouvercanada.Radio105972.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.fenvanix.vancouvercanada.Radio105972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fenvanix.vancouvercanada.Radio105972.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fenvanix.vancouvercanada.Radio105972.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fenvanix.vancouvercanada.Radio105972.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}

		// If the service is already connected this refreshes the controls right away; otherwise
		// onServiceConnected does it.
		refreshPlayerUi();
		}

	@Override
	protected void onStop()
		{
		super.onStop();

		// Save the playlist unless it's still being expanded
		if (playlistExpandable)
			{
			// Saved unless an expand is running, since the expand request already asks the manager
			// to save afterwards.
			if (!Radio105972_PlaylistManager.isExpanding(this))
				savePlaylist();
			}

		if (cacheSyncTask != null)
			{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
			}

		if (serviceBound)
			{
			// Unbinds only after a completed connection; the flags are reset so the next onStart
			// binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindPending = false;
			}

		// Unregister the local receivers
		if (audioServiceReceiver != null)
			{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
			}

		if (setRingtoneReceiver != null)
			{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
			}

		if (playlistManagerReceiver != null)
			{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
			}

		// Null out volatile view references
		trackTitleView = null;
		// The seek bar is dropped along with the title view, so both are looked up again; with
		// trackTitleView unset, the next refreshPlayerUi writes the service's title again.
		seekBar = null;

		// End the refresh item animation
		hideRefreshItem();
		}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int baseColor)
		{
		// -1 means there is no swatch, and the controls' background is then left as it is, while
		// baseColor still goes to applyToolbarColor, where -1 selects the theme color.
		if (swatchColor != -1)
			{
			toolbarSwatchColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarSwatchColor);
			}

		applyToolbarColor(baseColor);
		}

	@Override
	protected void onUserLeaveHint()
		{
		}

	@Override
	protected void setContentView()
		{
		setContentView(R.layout.audio_main);
		}

    // ------------
    // Inner Classes
    // ------------

    public class SetRingtoneReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();
            if (!"com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.fenvanix.vancouvercanada.SetRingtoneService.ERROR".equals(action);
            }
        }

	public class PlaylistManagerReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			// LOADED and EXPANDED install the manager's current playlist the same way; LOADED also
			// saves it back, EXPANDED also stops the spinner, NOT_LOADED falls back to expanding
			// from resources, and among the error statuses only ERROR_EXPANDING changes the
			// screen.
			String action = intent.getAction();
			boolean wasPlaying;

			if ("com.fenvanix.vancouvercanada.Radio105972.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
				{
				// If we have a service, store whether it plays our playlist (or none)
				wasPlaying = false;
				// Whether the service should take the new list is decided against the old list
				// before it is replaced: a service with no list, or with the same list, counts as
				// playing ours.
				if (audioService != null)
					{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
						wasPlaying = true;
					}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist receivedPlaylist = Radio105972_PlaylistManager.getCurrentPlaylist();
				if (receivedPlaylist != null)
					{
					playlist = receivedPlaylist;
					// Repeat is reset to OFF and shuffle taken from getShuffleMode on every
					// received list.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Runs before the adapter refresh and the hand-over, so the list already
					// carries the service's current index and state.
					syncServicePlaylist(playlist);

					refreshAdapter();
					savePlaylist();

					if (wasPlaying)
						{
						// wasPlaying can only be true with a service, so audioService is non-null
						// here.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						}

					// Refresh the player UI with the newly updated playlist
					refreshPlayerUi();

					// Update the blinker for the controls
					if (audioService != null)
						{
						// A list received while paused restarts the blinking label.
						if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
							if (progressBlinker != null)
								progressBlinker.start();
						}
					}
				}

			else if ("com.fenvanix.vancouvercanada.Radio105972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
				refreshPlaylist();
				}

			else if ("com.fenvanix.vancouvercanada.Radio105972.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				{
				}

			else if ("com.fenvanix.vancouvercanada.Radio105972.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
				{
				wasPlaying = false;
				if (audioService != null)
					{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
						wasPlaying = true;
					}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist receivedPlaylist = Radio105972_PlaylistManager.getCurrentPlaylist();
				if (receivedPlaylist != null)
					{
					playlist = receivedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();

					if (wasPlaying)
						{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						}
					}

				hideRefreshItem();
				}

			else if ("com.fenvanix.vancouvercanada.Radio105972.PlaylistManager.broadcast.ERROR".equals(action))
				{
				String statusString = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS");
				if (statusString != null)
					{
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
						{
						case ERROR_SAVING:
							{
							break;
							}
						case ERROR_EXPANDING:
							{
							hideRefreshItem();
							break;
							}
						case ERROR_LOADING:
							{
							break;
							}
						}
					}
				}
			}
		}

    public class AudioCacheServiceReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            }
        }

    //
    // Receives updates from the audio service
    //
    public class AudioServiceReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            // Broadcasts are dropped unless the service plays this screen's list, so another
            // list's playback leaves the controls alone.
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED".equals(action))
                {
                String stateString = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.STATE");
                intent.getIntExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 0);
                // The state extra is the name of a PlaybackState constant; every state change ends
                // with a full adapter redraw so the rows show the new state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                    {
                        case Preparing:
                            {
                            // Preparing already shows the Pause button and resets the position to
                            // 0:00 before playback starts.
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);

                            // Stop the progress label blinking
                            if (progressBlinker != null && currentTimeView != null)
                                {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                                }

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setTimeText("0:00");
                            break;
                            }

                        case Stopped:
                            {
                            // Reset the position
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            // The seek bar is looked up here when missing; the title is blanked
                            // afterwards unless it already shows the no_track placeholder.
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setTimeText("0:00");

                            updatePlayPauseButtons(false);
                            if (progressBlinker != null && currentTimeView != null)
                                {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                                }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                            }

                        case Playing:
                            {
                            refreshPlayerUi();

                            // Pause button
                            updatePlayPauseButtons(true);

                            // Stop the progress label blinking
                            if (progressBlinker != null && currentTimeView != null)
                                {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                                }
                            break;
                            }

                        case Paused:
                            {
                            // Play button
                            updatePlayPauseButtons(false);

                            // Start the progress label blinking
                            if (progressBlinker != null)
                                progressBlinker.start();
                            break;
                            }

                        default:
                            break;
                        }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                }

            else if ("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED".equals(action))
                {
                if (seekBar != null)
                    {
                    // The position extra defaults to 0 when absent.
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
                // An empty text becomes the no_track placeholder. For example, while stopped with
                // the title "Song A" still shown, an incoming "Song B" blanks the title instead of
                // showing "Song B".
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else
                    {
                    // While stopped, don't show the text unless no track is shown
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }

                setTrackTitle(nowPlayingText);
                }

            else if ("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED".equals(action))
                {
                }

            else if ("com.fenvanix.vancouvercanada.broadcast.ERROR".equals(action))
            	{
            	// Errors from the service are shown in the title line.
            	String message = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.ERROR_MESSAGE");
            	if (message != null)
            		setTrackTitle(message);
            	}
            }
        }

	/**
	 * Reconciles the cache service's per-item states with the playlist and, when connected, with
	 * the player on a worker thread, and redraws the list on the main thread only if anything
	 * changed. The loops check isCancelled, so cancel(true) from onStop ends them early; all state
	 * is read through the activity field.
	 */
	final class CacheSyncTask extends AsyncTask
	    {
	    Radio105972 activity;

	    // Reconcile cached items with the playlist and the player state
	    @Override
	    protected final Object doInBackground(Object[] params)
	        {
	        boolean ret = false;
	        if (activity.playlist != null && activity.audioCacheService != null)
	            {
	            // Being on Wi-Fi decides whether files may be pinned; being online decides whether
	            // queued downloads start.
	            boolean canMoveFiles = NetworkState.isWifi();
	            boolean isOnline = NetworkState.isOnline();

	            if (activity.audioService != null)
	                {
	                // Only a service playing this list takes part; otherwise serviceItem is an
	                // empty item, so no playlist entry is treated as the service's.
	                boolean haveService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
	                AudioItem serviceItem;
	                if (haveService)
	                    serviceItem = activity.audioService.getCurrentItem();
	                else
	                    serviceItem = AudioItem.empty();

	                int size = activity.playlist.size();
	                boolean updateList = false;
	                for (int i = 0; i < size && !isCancelled(); ++i)
	                    {
	                    AudioItem item = activity.playlist.getItem(i);
	                    if (item != null)
	                        {
	                        String uri = item.uri;
	                        boolean matchesService = item.isSameAs(serviceItem);
	                        if (activity.audioCacheService.isDownloaded(uri))
	                            {
	                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
	                            // Pinned items stay pinned only on Wi-Fi with the local file
	                            // present; unpinned items in the DOWNLOADED state are pinned under
	                            // that same condition and otherwise reset to NONE.
	                            if (cacheItem.pinned)
	                                {
	                                if (!(canMoveFiles && activity.localFileExists(cacheItem.fileName)))
	                                    {
	                                    activity.audioCacheService.setPinned(uri, false);
	                                    updateList = true;
	                                    }
	                                }
	                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
	                                {
	                                if (canMoveFiles && activity.localFileExists(cacheItem.fileName))
	                                    activity.audioCacheService.setPinned(uri, true);
	                                else
	                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
	                                updateList = true;
	                                }

	                            CacheItem.CacheState state = cacheItem.state;
	                            // Only entries the cache reports as downloaded reach these checks:
	                            // queued ones start downloading when online and downloadable, and
	                            // playing or streaming ones that are not the service's current
	                            // item are marked STOPPED.
	                            if (isOnline && state == CacheItem.CacheState.QUEUED)
	                                {
	                                if (item.isDownloadable() && !item.type.isLive())
	                                    activity.audioCacheService.downloadFile(item.uri);
	                                }

	                            // Playing or streaming items that the service isn't playing are stopped
	                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
	                                && (!haveService || !matchesService))
	                                {
	                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
	                                updateList = true;
	                                }
	                            }

	                        // Mirror the service state on its current track
	                        if (haveService && matchesService)
	                            {
	                            // The service's current item gets STREAMING or PLAYING while
	                            // playing and PAUSED while paused; any other service state leaves
	                            // its entry unchanged.
	                            if (activity.audioService.isPlaying())
	                                {
	                                if (activity.audioService.isStreaming())
	                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
	                                else
	                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
	                                updateList = true;
	                                }
	                            else if (activity.audioService.isPaused())
	                                {
	                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
	                                updateList = true;
	                                }
	                            }
	                        }
	                    }

	                ret = updateList;
	                }

	            else
	                {
	                int size = activity.playlist.size();
	                boolean updateList = false;
	                for (int i = 0; i < size && !isCancelled(); ++i)
	                    {
	                    AudioItem item = activity.playlist.getItem(i);
	                    if (item != null)
	                        {
	                        String uri = item.uri;

	                        if (activity.audioCacheService.isDownloaded(uri))
	                            {
	                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
	                            if (cacheItem.pinned)
	                                {
	                                // Without a service only the pinning rule runs; continue skips
	                                // entries that need no change, so updateList stays false for
	                                // them.
	                                if (!(canMoveFiles && activity.localFileExists(cacheItem.fileName)))
	                                    activity.audioCacheService.setPinned(uri, false);
	                                else
	                                    continue;
	                                }
	                            else
	                                {
	                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
	                                    continue;
	                                if (canMoveFiles && activity.localFileExists(cacheItem.fileName))
	                                    activity.audioCacheService.setPinned(uri, true);
	                                else
	                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
	                                }
	                            updateList = true;
	                            }
	                        }
	                    }

	                ret = updateList;
	                }
	            }
	        else if (activity.playlist != null)
	            {
	            AudioCacheService cacheService = activity.audioCacheService;
	            }

		    // The boxed result reaches onPostExecute, which unboxes it.
		    return new Boolean(ret);
            }

	    @Override
	    protected final void onCancelled()
	        {
	        }

	    @Override
	    protected final void onPostExecute(Object ign)
	        {
            Boolean result = (Boolean) ign;
	        // A cancelled task leaves the list as it is; a true result redraws it through the
	        // adapter.
	        if (!isCancelled())
	            {
	            if (result && activity.recyclerView != null)
	                {
	                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	                if (adapter != null)
	                    adapter.notifyDataSetChanged();
	                }
	            }
	        }
	    }
	}
