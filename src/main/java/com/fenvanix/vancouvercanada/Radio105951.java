/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService. onCreate either asks Radio105951_PlaylistManager, a started
 * service, to load the saved JSON playlist or builds the playlist straight from resource arrays.
 * The manager answers with local broadcasts that PlaylistManagerReceiver turns into a new
 * playlist, adapter update and service handoff. onStart binds the player and registers the three
 * local receivers, and onStop unbinds and unregisters them, so service callbacks and broadcasts
 * are only handled between those two calls. Player events update the title, time and buttons only
 * while the service's playlist is the same as this screen's. Long-press menus can set a track as a
 * sound after permission checks, share it, or open a track-info dialog filled by background tasks.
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
import android.support.v4.view.MenuItemCompat;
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

public class Radio105951 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Static, so every instance of this activity shares it; isParentReachable asks it whether the
	 * parent screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	/**
	 * Private and never reassigned in this class, so isToolbarEnabled always returns true.
	 */
	private static boolean enabled = true;

	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state and compared with the
	 * no_track string when playback stops, so the placeholder text is not blanked.
	 */
	private String statusText;
	private int toolbarColor;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;
	/**
	 * Set when the refresh progress should show but the options menu does not exist yet;
	 * onCreateOptionsMenu checks it and starts the progress once the item exists.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for playlists
	 * that can be expanded.
	 */
	private boolean refreshNeeded;
	/**
	 * serviceBound is set by the connection callback. serviceBinding is set before bindService and
	 * cleared only in onStop, so onStart never binds twice while a bind is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * True when the resource arrays describe a playlist the manager service must expand. onRestart
	 * and onStop use it to decide whether to reload or save the JSON playlist.
	 */
	private boolean playlistExpandable;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioService audioService;
	private LocalBroadcastManager broadcastManager;

	private View trackInfoView;
	/**
	 * Contents of the track-info dialog (id 2). They are kept in fields so onPrepareDialog can
	 * refill the dialog and onSaveInstanceState can carry them across recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched for the progress dialog (id 3). It is saved as a
	 * parcelable, so after recreation onCreate knows a fetch was running and loads the playlist
	 * with a zero maximum age.
	 */
	AudioItem pendingItem;
	/**
	 * Task started by onPrepareDialog for the item above. It is cancelled when the progress dialog
	 * is cancelled or the activity is destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Holds the value reported by a live-stream query that failed with code -1 or -3. When a later
	 * request's uri equals it, the query is skipped and the dialog opens with empty listener
	 * stats. A successful non-empty result clears it.
	 */
	volatile String lastBadHtml;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * -1 until onCreate fills it from StationNames. Share text falls back to this station's name
	 * when no track text is available.
	 */
	int appNameId = -1;
	private Playlist playlist;
	private CacheRequest pendingCacheRequest;

	/**
	 * True only on a fresh launch that did not come from a notification. It is consumed by
	 * whichever of refreshAdapter and onServiceConnected first sees both a playlist and a bound
	 * service.
	 */
	private boolean autoPlayPending;
	private CacheSyncTask cacheTask;
	private boolean retainingInstance;
	/**
	 * Type (1 ringtone, 2 notification, 3 alarm) and row of a sound request waiting on a
	 * permission step. -1 in both means nothing is pending, and every exit from the permission
	 * flow resets them.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Starting tint for the control icons and time text; applyToolbarColors replaces both values
	 * from the theme or the toolbar swatch.
	 */
	private int themeColor = 0xdfffffff;
	private int themeColorAlt = 0xdfffffff;

	/**
	 * These flags gate which entries onCreateItemContextMenu adds, and onContextItemSelected
	 * checks them again before acting on groups 1 to 4.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Toggled on each blinker tick so the paused time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private ImageButton stopButton;
	/**
	 * Created with the activity, so it posts to the main thread; dialog changes triggered by task
	 * callbacks go through it.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Row to start playing, taken from the launching intent's AutoPlayTrack extra only on a fresh
	 * start. It takes priority over autoPlayPending and is reset to -1 once handled.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service instance, so this activity calls the
			// service directly instead of only sending intents.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

			Radio105951.this.serviceBound = true;

			// Refreshes the controls first, so the screen shows the service's current state before
			// any playlist handoff or autoplay below.
			updatePlaybackUi();

			// A service already paused on this playlist restarts the blinking time display,
			// matching what the Paused broadcast does.
			if (audioService != null && isCurrentPlaylistActive()) {
				AudioService.PlaybackState playbackState = audioService.getState();
				if (playbackState == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			// Handoff rules: a service with no playlist gets this one; a service on the same
			// playlist keeps its own instance, and this screen adopts it so the current index and
			// state agree; a service playing a different playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist pl = audioService.getPlaylist();
				if (pl == null || pl.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(pl)) {
					playlist = pl;

					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();

					if (audioListAdapter != null) {
						audioListAdapter.setPlaylist(pl);
					}
				}

				// Autoplay only starts when the service is stopped, or paused on a different
				// playlist, so it never interrupts audio. For example, a service paused on this
				// same playlist keeps its position and nothing is restarted.
				if (autoPlayTrack >= 0) {
					boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		// Only flips the bound flag; audioService keeps its last reference until onDestroy clears
		// it.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			Radio105951.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Selects the shared cache index file, then makes sure this screen's cache file is
			// loaded.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.ensureLoaded("Radio105951_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Drops any cache request that was waiting for this connection.
			pendingCacheRequest = null;
		}
	};

	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
	 * manager counts as telephony present. It hides the ringtone menu entry and blocks ringtone
	 * setting on such devices.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view to show progress. If the menu has not been created
	 * yet, the request is remembered in refreshPending instead.
	 */
	private void updateRefreshMenuItem()
	{
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * Collapses the progress view if the item exists, and always cancels any remembered request.
	 */
	private void hideRefreshMenuItem()
	{
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshPending = false;
	}

	/**
	 * Builds share text for one item. Title "Song", artist "A", year "1999", no album gives "Song
	 * (A, 1999)". A shareable item then gets a space and its uri appended. An item without a title
	 * uses its uri alone, and a null item gives an empty string.
	 */
	private String describeItem(AudioItem audioItem)
	{
		String s = "";

		if (audioItem != null) {
			String title = audioItem.title;
			if (title == null || title.length() == 0) {
				title = audioItem.uri;
				if (title != null && title.length() > 0) {
					s = audioItem.uri;
				}
			} else {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				String itemDetails = title;

				if (hasArtist || hasAlbum || hasYear) {
					// The opening bracket is only kept in the result when at least one detail
					// follows, because each branch builds itemDetails from displayText.
					String displayText = title + " (";

					if (hasArtist) {
						displayText += artist;

						if (hasAlbum) {
							displayText += ", " + album;
						}

						if (hasYear) {
							displayText += ", " + year;
						}

						itemDetails = displayText;
					} else if (hasAlbum) {
						itemDetails = displayText + album;

						if (hasYear) {
							itemDetails = itemDetails + ", " + year;
						}
					} else if (hasYear) {
						itemDetails = displayText + year;
					}

					itemDetails = itemDetails + ")";
				}

				if (audioItem.isShareable()) {
					if (itemDetails.length() > 0) {
						itemDetails = itemDetails + " ";
					}

					itemDetails = itemDetails + audioItem.uri;
				}

				s = itemDetails;
			}
		}

		// Even an empty description is passed through the listening_to format string.
		return getString(R.string.listening_to, s);
	}

	/**
	 * Requests external-storage permission before setting a ringtone. Type 1, 2 or 3 maps to the
	 * ringtone, notification or alarm type. The type and track are stored so the permission
	 * callback can finish the job.
	 */
	private void saveWithPermission(int type, final int index)
	{
		pendingPermissionType = type;
		pendingTrackIndex = index;

		// Permission is checked first. If it is already granted, the switch below runs at once and
		// the pending values are cleared.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the user must confirm the dialog
			// before the request. Cancelling the dialog or pressing Cancel clears the pending
			// values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int button)
					{
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the type itself (1 to 3), which
								// onRequestPermissionsResult maps back to a ringtone, notification
								// or alarm type.
								ActivityCompat.requestPermissions(Radio105951.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
								break;
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}

			// Same request, made without a rationale. The result arrives in
			// onRequestPermissionsResult with the type as its request code.
			ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			return;
		}

		switch (type) {
			case 1:
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
		}

		// Cleared only on the granted path; the request paths above leave the values set until the
		// result callback clears them.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the manager service to load the saved JSON playlist, passing a maximum age in
	 * milliseconds. onCreate passes 1000*60*60*24 = 86,400,000 ms or 0, and onRestart passes the
	 * same day length. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		String filename = "Radio105951_playlist.json";
		Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105951.PlaylistManager.action.LOAD", null, this, Radio105951_PlaylistManager.class);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Maps the ringtone, notification or alarm type to a label. Any other value throws, so callers
	 * must pass only these types.
	 */
	private String getRingtoneTypeLabel(int type)
	{
		// Alarm is checked before the switch; the result is the same as a third case would give.
		if (type == RingtoneManager.TYPE_ALARM) {
			return getString(R.string.alarm_sound);
		}

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
		}

		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Clears the pending fetch at once, then does all dialog work on the handler so it runs on the
	 * main thread whatever thread the callback used. The progress dialog (id 3) is removed before
	 * the info dialog (id 2) is shown.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ListenerStats shoutcastInfo)
	{
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);

					String shoutcast = "";
					// Compares against the ListenerStats.empty() instance by reference; only a
					// different instance counts as real listener data.
					if (shoutcastInfo != null && shoutcastInfo != ListenerStats.empty()) {
						String lineSeparator = System.getProperty("line.separator");

						// When the stream reports a song, the title becomes the item title, a
						// blank line, then the song title; otherwise it is the item title alone.
						trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle() : audioItem.title;

						// Any non-zero status counts as online.
						String online = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast = online + lineSeparator +
							getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
					}

					trackInfoShoutcast = shoutcast;
					// These are blanked, so onPrepareDialog hides the artist, album and year
					// sections for this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					// Resets the scroll, so a new dialog starts at the top instead of where the
					// last one was left.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					isDifferentHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to both this screen's playlist and the service's playlist, which may be
	 * different objects. It then saves the mode name under PLAYLIST_MODE, the first value
	 * getShuffleMode reads. commit writes it synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The mode goes to the service, the local playlist and preferences. The playlist load paths in
	 * this class set repeat back to OFF and do not read REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons; callers tell them apart by the button argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Shows play or pause, never both. A playing service counts as not playing when its playlist
	 * is not this screen's, so this screen then offers play. The buttons are looked up lazily and
	 * cached.
	 */
	private void updatePlayButtons(boolean playing)
	{
		playing = playing && isCurrentPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise checks the
	 * file at the path the cache service gives for it.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getLocalPath(fileName)).exists();
	}

	/**
	 * True for any non-null value other than the stored failure value, so a null uri never
	 * triggers a stream query.
	 */
	private boolean isDifferentHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Needed before saveWithPermission when settings writes are not allowed. The positive button
	 * opens the system write-settings screen for this package with request code 50, and
	 * onActivityResult resumes the flow from there.
	 */
	private void requestWriteSettingsPermission(int type, final int index)
	{
		pendingPermissionType = type;
		pendingTrackIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int button)
			{
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						Uri uri = Uri.parse("package:com.fenvanix.vancouvercanada");
						intent.setData(uri);
						startActivityForResult(intent, 50);
						break;
					}
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Prepares a freshly loaded playlist before the service receives it. If the service's playlist
	 * neither matches the old local playlist nor is the same as the new one, nothing is handed
	 * over. Otherwise the service's current track is found in the new list and the service's
	 * playback state is copied.
	 */
	private void setPlaylistState(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();

			if (currentPlaylist != null) {
				Playlist.ensureInitialized();

				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Uses the service's index when its item is still the one playing. Otherwise
					// the playing item is searched for in the new list, first by item and then by
					// uri. Example: the playing item sat at 4, and the reloaded list gained a row
					// above it, so indexOf returns 5.
					int index = currentPlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);

							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index that cannot be resolved leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playbackState = audioService.getState();
			}

			// Reached both after the checks above and when the service has no playlist yet, in
			// which case the new playlist is handed over without any state copied.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reuses one Toast, so a quick series of messages replaces the visible text instead of
	 * queueing separate toasts.
	 */
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void applyToolbarColors(int color)
	{
		// -1 means no color was supplied, so the text color of the theme's toolbar style is used;
		// if that style is missing, the previous themeColor stays.
		if (color == -1) {
			int i = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (i != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, i));
			}
		} else {
			themeColor = color;
		}

		// themeColorAlt becomes the theme accent, falling back to themeColor, but only themeColor
		// tints the views below.
		themeColorAlt = themeColor;
		int i = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (i != 0) {
			themeColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, i), themeColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(themeColor);
		}

		TextView curTime = (TextView)findViewById(R.id.time_current);
		if (curTime != null) {
			curTime.setTextColor(themeColor);
		}

		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Setting a sound needs mounted external storage and a non-live track. A ringtone also needs
	 * telephony; notification and alarm sounds do not.
	 */
	private void setAsRingtone(final int index, final int type)
	{
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				// An out-of-range row gives null and the "could not get selected item" toast.
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if (audioItem != null) {
					// Live streams cannot become sounds; the toast names the requested type using
					// getRingtoneTypeLabel.
					if (audioItem.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
						// The actual work runs in SetRingtoneService, which gets the item, the
						// playlist folder and the RingtoneManager type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the time view up lazily, so it works before and after the controls are inflated and
	 * after onStop drops cached views.
	 */
	private void setTimeText(String time)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Moves the local current index, then reads the item through the adapter, so the adapter must
	 * already exist. The service gets this playlist and a play intent with the row index. Nothing
	 * happens while the service is not connected.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = audioListAdapter != null ? (AudioItem)audioListAdapter.getItem(index) : null;

		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", index);

				startService(intent);

				// Dropping the cached title view makes updatePlaybackUi fetch the new now-playing
				// text, since it only sets the title when this field is null.
				trackTitleView = null;

				// If the connection is not up, the play intent doubles as the bind intent, and
				// onServiceConnected refreshes the UI instead.
				if (!serviceBound) {
					serviceBinding = true;

					Radio105951.this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
					return;
				}

				Radio105951.this.updatePlaybackUi();
			}
		}
	}

	private void setTrackTitle(String title)
	{
		// The text is stored even when the view is missing, so it can be saved in the instance
		// state and shown later.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds an empty playlist with this screen's path, id and modes, and places it in the
	 * manager's static slot. The EXPAND intent then passes the resource array ids to fill it, and
	 * the manager is told to save afterwards. The refresh progress shows until the
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist()
	{
		Intent expanderIntent = new Intent("com.fenvanix.vancouvercanada.Radio105951.PlaylistManager.action.EXPAND", null, Radio105951.this.getApplicationContext(), Radio105951_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio105951.this);
		expander.path = "Radio105951/radio_playlist_479404_504518_105951";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = Radio105951.this.getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio105951_PlaylistManager.setLoadedPlaylist(expander.build());

		expanderIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID", R.array.Radio105951_track_files);
		expanderIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio105951_track_titles);
		expanderIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio105951_track_descriptions);
		expanderIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio105951_track_types);
		expanderIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105951_playlist.json");
		expanderIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		Radio105951.this.startService(expanderIntent);
		updateRefreshMenuItem();
	}

	/**
	 * Creates the adapter on the first call and later only swaps its playlist. It restores the
	 * scroll row saved by savePlaybackState and then handles any pending autoplay.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(Radio105951.this, Radio105951.this, Radio105951.this, playlist, R.layout.audio_list_row_radio105951));
		} else {
			AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();

			if (audioListAdapter != null) {
				audioListAdapter.setPlaylist(playlist);
			}
		}

		// Per-activity preferences, separate from the shared audio file used for shuffle and
		// repeat.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Autoplay is consumed here only when the service is already bound; otherwise
		// onServiceConnected handles it.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				// Nothing to start; the flag stays false.
				if (!autoPlayPending) {
					return;
				}

				boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * A named file, so the shuffle and repeat modes can be read by any screen that opens the same
	 * name.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.fenvanix.vancouvercanada.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Priority: the saved preference, then the local playlist, then the service, then SEQUENTIAL.
	 * valueOf throws if the stored name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * The manager reads the playlist from its static slot, so the slot must be set before the SAVE
	 * intent is started.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105951.PlaylistManager.action.SAVE", null, Radio105951.this, Radio105951_PlaylistManager.class);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105951_playlist.json");
		Radio105951_PlaylistManager.setLoadedPlaylist(playlist);
		Radio105951.this.startService(intent);
	}

	/**
	 * Saves the first fully visible row (0 when none is fully visible) and, when there is a
	 * playlist, its playback state and current index. Nothing is saved before the layout manager
	 * exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);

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
	 * True only when the bound service is playing a playlist that isSamePlaylist() as this screen's.
	 * Playback UI and broadcasts are ignored otherwise.
	 */
	private boolean isCurrentPlaylistActive()
	{
		boolean isActive = false;

		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
			isActive = true;
		}

		return isActive;
	}

	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		else
			return true; // no special permission was required for this prior to Marshmallow
	}

	/**
	 * Handles the manager's result broadcasts. Each branch reads the playlist the manager left in
	 * its static slot.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.fenvanix.vancouvercanada.Radio105951.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local playlist is replaced, so it compares the service
				// against the old list. It is true when the service has no playlist and false when
				// the service is not bound.
				boolean playlistIsSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio105951_PlaylistManager.getLoadedPlaylist();

				if (newPlaylist != null) {
					// Repeat is always reset to OFF on load, while shuffle keeps the saved or
					// current mode.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Order matters: the service state is copied into the new list before the
					// adapter shows it, and the list is written back to disk afterwards.
					setPlaylistState(playlist);
					refreshAdapter();
					savePlaylist();

					// A service that was on the old version of this list now plays the reloaded
					// instance; a service on another list was already skipped by setPlaylistState.
					if (playlistIsSame) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isCurrentPlaylistActive()) {
						AudioService.PlaybackState playbackState = audioService.getState();
						if (playbackState == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.fenvanix.vancouvercanada.Radio105951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.fenvanix.vancouvercanada.Radio105951.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistIsSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio105951_PlaylistManager.getLoadedPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistState(playlist);
					refreshAdapter();

					if (playlistIsSame) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshMenuItem();
			} else if ("com.fenvanix.vancouvercanada.Radio105951.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.fenvanix.vancouvercanada.Radio105951.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws for a status name that is not a PlaylistStatus constant. Only an
				// expansion error changes the screen, by stopping the refresh progress.
				String statusValue = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS");

				if (statusValue != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshMenuItem();
							break;
					}
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as a row that is no longer in the adapter, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id selects the action and its item id carries the row, which
	 * onContextItemSelected reads back. Group 6 is track info, groups 1 to 3 are ringtone,
	 * notification and alarm, and group 4 is share.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, matching the check setAsRingtone makes.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Both recognised actions reach empty branches, so these broadcasts change nothing on this
	 * screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio105951_activity_title);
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
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return enabled;
	}

	/**
	 * Request code 50 is the return from the write-settings screen. Permission is checked again
	 * because the user may have left without granting it. If it was granted, the flow continues to
	 * the storage permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
						saveWithPermission(pendingPermissionType, pendingTrackIndex);
					}
				} else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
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
		// Play hands this playlist to the service and plays its current row, or row 0 without a
		// playlist. Pause and stop only send service actions.
		if (view != null) {
			switch (view.getId()) {
				default:
					break;
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;

						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);

						startService(intent);

						getEventName();
						getActivityTitleForAnalytics();
					}

					break;
				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}

					break;
				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}

					break;
				case R.id.prev:
					// Previous and next go through the service only when it plays this playlist.
					// Otherwise only the local current index moves, and the rows are redrawn so
					// the marker shows the new position.
					if (isCurrentPlaylistActive()) {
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

					break;
				case R.id.next:
					if (isCurrentPlaylistActive()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					break;
				case R.id.indicator_shuffle:
					// Toggles between SEQUENTIAL and SHUFFLE based on the saved mode and confirms
					// with a toast.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
				{
					// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Without a playlist it
					// starts from OFF.
					Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

					switch (repeatMode) {
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position set in onCreateItemContextMenu. -1 marks an item not
		// created there.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1:
				// Sound entries need the write-settings permission first and storage permission
				// second. Either path returns true, because the dialogs finish the job later.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
					return true;
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
					return true;
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
					return true;
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String itemInfo = describeItem(audioItem);

							// Falls back to naming the station when the description comes back
							// empty.
							if (itemInfo.length() == 0) {
								itemInfo = getString(R.string.listening_to, StationNames.getName(this, appNameId));
							}

							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", itemInfo);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			default:
			{
				Intent intent;
				switch (item.getGroupId()) {
					// Only stores the item and opens the progress dialog; onPrepareDialog starts
					// the actual fetch.
					case 6:
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);

							if (audioItem != null) {
								audioItem.type.isLive();

								pendingItem = audioItem;
								showDialog(3);
							}
						}

						return true;
					// Downloads the track and plays it when the download finishes. The play intent
					// carries the row, playlist id, manager prefix, title and a pending load
					// intent, so the service can reload this playlist. Each PendingIntent gets its
					// own code from RequestCodes.next(), so earlier ones are not replaced.
					case 11:
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);

							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
								int requestCode = RequestCodes.next();
								Playlist currentPlaylist = playlist;
								String title = audioItem.title;

								Intent playIntent = new Intent("com.fenvanix.vancouvercanada.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", position);
								playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);

								if (currentPlaylist != null) {
									playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_ID", currentPlaylist.id);
								}

								playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_MANAGER_PREFIX", Radio105951_PlaylistManager.getActionPrefix());

								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.fenvanix.vancouvercanada.extra.TITLE", title);
								}

								Intent loadIntent = Radio105951_PlaylistManager.createLoadIntent(this, "Radio105951_playlist.json");
								playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

								PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

								if (autoplayIntent != null) {
									// Uses the bound cache service directly when available,
									// otherwise starts it with an equivalent DOWNLOAD intent.
									if (audioCacheService != null) {
										audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
									} else {
										intent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", true);
										intent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY_INTENT", autoplayIntent);
										startService(intent);
									}

									// Leaves the inner switch for the analytics calls and the
									// final return true. A null PendingIntent falls through to the
									// error toast instead.
									break;
								}

								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}

						return true;
					// Download without autoplay; live or non-downloadable items are ignored.
					case 12:
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);

							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
								String url;

								if (audioCacheService != null) {
									url = audioItem.uri;
									audioCacheService.downloadFile(url);
								} else {
									intent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", false);
									startService(intent);
								}

								return true;
							}
						}

						return true;
					case 13:
						if (playlist != null && audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(position);

							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
								return true;
							}
						}

						return true;
					case 14:
					case 15:
						playTrack(position);
						break;
					// Pause and stop only act when the long-pressed row is the service's current
					// track on this same playlist.
					case 16:
						if (audioService != null) {
							boolean playlistIsSame = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
							boolean trackIsSame = playlist != null && playlist.isCurrentIndex(position);

							if (playlistIsSame && trackIsSame) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);

								Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(serviceIntent);
								return true;
							}
						}

						return true;
					case 17:
						if (audioService != null) {
							boolean playlistIsSame = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
							boolean trackIsSame = playlist != null && playlist.isCurrentIndex(position);

							if (playlistIsSame && trackIsSame) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);

								Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(serviceIntent);
								return true;
							}
						}

						return true;
					// Restarts the row from the beginning: the service position resets when the
					// row is the playing track, and the cached progress for its uri is set to 0
					// either way. The rows are redrawn if anything changed.
					case 18:
					{
						if (audioService != null && playlist != null) {
							boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
							boolean trackIsSame = playlist.isCurrentIndex(position);
							boolean refresh = false;

							if (playlistIsSame && trackIsSame) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);

								audioService.resetPosition();

								if (audioCacheService != null) {
									audioCacheService.setProgress2(playlist.getUri(position), 0);
								}

								refresh = true;
							} else if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getUri(position), 0);

								refresh = true;
							}

							if (refresh) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}

						return true;
					}
					// Removes the cached file, through the bound service or a DELETE intent.
					case 19:
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String url;
								if (audioCacheService != null) {
									url = audioItem.uri;
									audioCacheService.deleteFile(url);
								} else {
									intent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
									startService(intent);
								}

								return true;
							}
						}

						return true;
					default:
						return super.onContextItemSelected(item);
				}

				// Reached only by breaks from the inner switch: a started download-and-play or a
				// play request.
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio105951_activity_title);
		boolean handledPendingTask = false;

		// Inflates the radio controls into the stub. An inflated id of -1 (View.NO_ID) lets the
		// inflated layout keep its own root id.
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.radio_controls);
			controls.setInflatedId(-1);
			View view = controls.inflate();

			if (view == null) {
				controls.setVisibility(View.GONE);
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

		// The RecyclerView is required; later code calls it without null checks.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = StationNames.getDefaultId(this);
		}

		// Restores the dialog, title and refresh state saved in onSaveInstanceState.
		// handledPendingTask records that a track-info fetch was running when the activity was
		// destroyed.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			handledPendingTask = pendingItem != null;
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

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;

		if (intent != null) {
			// The autoplay row is only read on a fresh start, so a rotation does not start the
			// track again.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is not already busy, an expandable playlist is loaded from JSON and any
		// other playlist is built here synchronously from the resource arrays. A restored dialog
		// or fetch passes 0 as the maximum age instead of one day.
		if (!Radio105951_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio105951_track_types, R.array.Radio105951_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist(!showingTrackInfo && !handledPendingTask ? 1000L * 60 * 60 * 24 : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio105951/radio_playlist_479404_504518_105951";
				Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio105951_track_files, R.array.Radio105951_track_titles, R.array.Radio105951_track_descriptions, R.array.Radio105951_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshAdapter();
			}
		} else {
			// A load is already running, so its result arrives through the receiver registered in
			// onStart; only the flags and the refresh progress are restored here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio105951_track_types, R.array.Radio105951_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Radio105951_PlaylistManager.isExpanding(this)) {
				updateRefreshMenuItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies real
		// ones.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
			default:
				break;
			case 2: // track info
				// The inflated view is kept, so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}
				).create();
			case 3: // gathering info to display in a dialog
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling the progress dialog stops the running fetch, so no info dialog
				// appears afterwards.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				return progressDialog;
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced to show as an action with the share icon.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. Progress requested before the
		// menu existed starts now.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				updateRefreshMenuItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Stops a running fetch so its callback does not show a dialog on a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		int i = item.getItemId();
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		switch (i) {
			case R.id.refresh:
			{
				// The scroll row is saved before the playlist is rebuilt, so refreshAdapter can
				// scroll back to it.
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.share:
			{
				String text = "";

				// Prefers the service's now-playing text, unless it is the no_track placeholder,
				// and appends the item's uri when the item can be shared. Without a service track,
				// the local current item is described instead.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();

					if (nowPlaying != null && nowPlaying.length() > 0) {
						if (!nowPlaying.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, nowPlaying);
						}
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareable()) {
						if (text.length() > 0) {
							text = text + " ";
						}

						text = text + audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeItem(playlist.getCurrentItem());
				}

				String itemInfo = text;

				if (itemInfo.length() == 0) {
					itemInfo = getString(R.string.listening_to, StationNames.getName(this, appNameId));
				}

				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", itemInfo);
				startActivity(intent);
			}
			break;
			case R.id.repeat_mode_off:
				// Repeat entries count as handled only when a playlist exists.
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.shuffle_mode_off:
				// The mode is applied, but the item is still reported unhandled, so the superclass
				// handler also sees it.
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			default:
				handled = false;
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saved on every pause, so the scroll row and current track survive even if the activity
		// never gets onSaveInstanceState.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				// Each section's heading, divider and text are shown only for a non-empty value,
				// so a live stream shows just the title, listener stats and description.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artistText != null) {
							artistText.setText(trackInfoArtist);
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

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}

						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog lays out the
								// new text; scrolling earlier would be limited by the old content
								// height.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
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

						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}

				break;
			case 3:
			{
				// Starts the fetch for the item chosen in the context menu or restored after
				// recreation.
				final AudioItem audioItem = pendingItem;

				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						// A live stream is queried for listener stats unless its uri matches the
						// last failed value, in which case the dialog opens at once with empty
						// stats.
						if (isDifferentHtml(audioItem.uri)) {
							pendingItem = audioItem;

							StreamInfoTask2.ResultListener callback = new StreamInfoTask2.ResultListener()
							{
								public final void onResult(ListenerStats info)
								{
									pendingTask = null;
									pendingItem = null;

									// Only a result other than the empty instance clears the
									// failure marker, so an empty answer keeps a remembered
									// failure.
									if (info != ListenerStats.empty()) {
										lastBadHtml = null;
									}

									Radio105951.this.showTrackInfo(audioItem, info);
								}

								public final void onError(String html, int code)
								{
									// Only error codes -1 and -3 are remembered; other errors let
									// the next request try again.
									if (code == -1 || code == -3) {
										lastBadHtml = html;
									}
								}
							};

							StreamInfoTask2 taskStream = new StreamInfoTask2(callback);
							pendingTask = taskStream;
							taskStream.execute(new String[] {audioItem.uri});
						} else {
							showTrackInfo(audioItem, ListenerStats.empty());
						}
					} else {
						pendingItem = audioItem;

						TrackDetailsListener callback = new TrackDetailsListener()
						{
							public final void onTrackInfo(TrackDetails details)
							{
								pendingTask = null;
								pendingItem = null;
								Radio105951.this.showTrackInfo(audioItem, ListenerStats.empty());
							}
						};

						// Asset items are read through a file descriptor under the playlist
						// folder. Folder "music" and uri "a.mp3" give "music/a.mp3". Other
						// non-live items use a stream query.
						if (audioItem.isAsset()) {
							AssetInfoTask fileInfoTask = new AssetInfoTask(callback);
							pendingTask = fileInfoTask;

							try {
								String path = audioItem.uri;
								String folder = playlist != null ? playlist.folder : null;

								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}

								fileInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;

								final AudioItem current = audioItem;
								if (handler != null) {
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog(3);
											showTrackInfo(current, ListenerStats.empty());
										}
									});
								}
							}
						} else {
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							pendingTask = streamTask;
							streamTask.execute(new String[] {audioItem.uri});
						}
					}
				} else {
					// With no item to fetch, the progress dialog is removed through the handler
					// instead of staying on screen.
					if (handler != null) {
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(3);
							}
						});
					}
				}

				break;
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
		// The request code is the type passed by saveWithPermission. The sound is set only when
		// the first permission was granted, and the pending values are cleared whatever the
		// result.
		switch (requestCode) {
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable playlists, returning to the screen rebuilds the list after an earlier
		// expansion or reloads a saved one with a one-day maximum age.
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Radio105951_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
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
		// Set while the activity is being recreated for a configuration change, and reset in
		// onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is read from the live dialog view, so the restored dialog opens at
		// the same place.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playbackSource = PodcastPreferences.getPlayerType(this);

		// Binds once per start. The START intent with player type 3 creates the service if needed,
		// and onServiceConnected finishes the setup.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.fenvanix.vancouvercanada.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The receivers use the local broadcast manager and are created only once per start,
		// matching the unregister calls in onStop.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvanix.vancouvercanada.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.Radio105951.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.vancouvercanada.Radio105951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.vancouvercanada.Radio105951.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.vancouvercanada.Radio105951.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.vancouvercanada.Radio105951.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the controls from a service that was already connected before this start.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Writes the playlist back unless the manager is already saving it.
		if (playlistExpandable && !Radio105951_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The flags are reset together, so the next onStart binds again.
		if (serviceBound) {
			Radio105951.this.unbindService(playerConnection);
			Radio105951.this.serviceBound = false;
			Radio105951.this.serviceBinding = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so they are looked up again on the next start; the null title
		// view also makes updatePlaybackUi reload the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshMenuItem();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor)
	{
		// -1 means the swatch gave no background color, so only the foreground colors are updated.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
		;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reacts to player broadcasts, but ignores every one while the service plays another playlist,
	 * so this screen never shows another list's state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isCurrentPlaylistActive()) {
				return;
			}

			if ("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.STATE");
				intent.getIntExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 0);

				// valueOf needs the STATE extra to name a PlaybackState constant. Playing and
				// Preparing stop the blinking and show the time, Paused starts blinking, and
				// Stopped resets the seek bar and time and blanks the title unless it already
				// shows the no_track text.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Playing:
						updatePlaybackUi();
						updatePlayButtons(true);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayButtons(true);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;
					case Paused:
						updatePlayButtons(false);

						if (blinker != null) {
							blinker.start();
						}

						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						updatePlayButtons(false);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
				}

				// Rows are redrawn after every state change so the list shows the current track's
				// new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			// The time text updates even when no seek bar was found.
			if ("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}

				return;
			}

			if ("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.NOW_PLAYING_TEXT");

				// Empty text shows the no_track placeholder. While stopped, any other title is
				// blanked, matching the Stopped branch above.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}

				setTrackTitle(nowPlaying);
				return;
			}

			if ("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}

			if ("com.fenvanix.vancouvercanada.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}

				return;
			}
		}
	}

	/**
	 * Each tick flips the time view between visible and invisible, giving a blinking time while
	 * paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * The title is fetched only when the cached title view is null, which playTrack and onStop
	 * arrange. A position of -1 shows "0:00". While playing, progressUpdater is scheduled to run
	 * after 1000 ms.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isCurrentPlaylistActive()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPosition = audioService.getPosition();
				String text = seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00";
				setTimeText(text);

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}

			boolean playing = audioService.isPlaying();
			updatePlayButtons(playing);
		}
	}

	/**
	 * Updates the seek bar and time, then posts itself again 1000 ms later while the service is
	 * still playing, so the updates stop on their own at pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}

					boolean playing = audioService.isPlaying();

					if (playing) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}

					boolean playing = audioService.isPlaying();

					if (playing) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Background pass that makes the cache entries for this playlist match the files and the
	 * player. doInBackground returns whether anything changed, and onPostExecute redraws the rows
	 * only when something changed and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio105951 owner;

		@Override
		protected final Object doInBackground(Object[] objects)
		{
			boolean changed = false;

			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean allowCacheAccess = NetworkState.isStorageAvailable();
				boolean allowCaching = NetworkState.isDownloadAllowed();

				if (owner.audioService != null) {
					boolean playlistIsCurrent = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as the
					// comparison item for every row's current-track check.
					AudioItem currentItem = playlistIsCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = owner.playlist.size();

					for (int n = 0; n < itemCount && !isCancelled(); ++n) {
						AudioItem audioItem = owner.playlist.getItem(n);

						if (audioItem != null) {
							String url = audioItem.uri;
							boolean currentTrack = audioItem.isSameAs(currentItem);

							if (owner.audioCacheService.isDownloaded(url)) {
								CacheItem item = owner.audioCacheService.getItem(url); // do not keep reference (could be invalid in another thread)

								// A pinned entry is unpinned when storage is unavailable or its
								// file is gone. An unpinned DOWNLOADED entry is pinned if the file
								// exists and reset to NONE if it does not.
								if (item.pinned) {
									if (!(allowCacheAccess && owner.cachedFileExists(item.fileName))) {
										owner.audioCacheService.setPinned(url, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (allowCacheAccess && owner.cachedFileExists(item.fileName)) {
										owner.audioCacheService.setPinned(url, true);
									} else {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								// Read from the same item fetched before any status change made
								// above in this pass.
								CacheItem.CacheState status = item.state;
								boolean pendingDownload = status == CacheItem.CacheState.QUEUED;
								boolean downloadOnly = status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING;

								// Queued entries start downloading when downloads are allowed.
								// Otherwise PLAYING or STREAMING marks left on tracks that are not
								// playing now are reset to STOPPED.
								if (allowCaching && pendingDownload) {
									if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
										owner.audioCacheService.downloadFile(audioItem.uri);
									}
								} else {
									if (downloadOnly && (!playlistIsCurrent || !currentTrack)) {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The track the service is on gets STREAMING, PLAYING or PAUSED to
							// match the player.
							if (playlistIsCurrent && currentTrack) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}

									changed = true;
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player, only the pinned and file checks run.
					int itemCount = owner.playlist.size();

					for (int n = 0; n < itemCount && !isCancelled(); ++n) {
						AudioItem audioItem = owner.playlist.getItem(n);
						if (audioItem != null) {
							String url = audioItem.uri;

							if (owner.audioCacheService.isDownloaded(url)) {
								CacheItem item = owner.audioCacheService.getItem(url); // do not keep reference (could be invalid in another thread)

								if (item.pinned) {
									if (!(allowCacheAccess && owner.cachedFileExists(item.fileName))) {
										owner.audioCacheService.setPinned(url, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (allowCacheAccess && owner.cachedFileExists(item.fileName)) {
										owner.audioCacheService.setPinned(url, true);
									} else {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			boolean changed = (Boolean)result;
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The receive handler is empty, so instances of this receiver take no action.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			;
		}
	}
}
