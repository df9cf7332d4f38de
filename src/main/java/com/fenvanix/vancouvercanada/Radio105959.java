/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, which
 * it commands with play, pause, stop, previous and next intents. An expandable playlist is loaded
 * or expanded in the background by Radio105959_PlaylistManager, and the result arrives as local
 * broadcasts to PlaylistManagerReceiver. Other playlists are built straight from resource arrays
 * in onCreate. Service broadcasts update the title, time text, seek bar and play/pause buttons,
 * and a blink timer flashes the time while paused. Receivers and the service binding are set up in
 * onStart and released in onStop, and instance state keeps the track info dialog and status text
 * across recreation.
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
import android.graphics.Color;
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

import com.fenvanix.vancouvercanada.Playlist.RepeatMode;
import com.fenvanix.vancouvercanada.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, row-click and row context-menu listener, so the buttons and
 * AudioListAdapter are all given this instance as the callback target.
 */
public class Radio105959 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * A title colour other than white becomes the background of the music control bar. White
	 * leaves that background unchanged. In both cases applyToolbarTheme then recolours the control
	 * icons, and for white it takes the colour from the toolbar theme instead.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleColor, int iconColor) {

		if (titleColor != Color.WHITE)
		{
			this.toolbarColor = titleColor;
			LinearLayout toolbarLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (toolbarLayout != null) {
				toolbarLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarTheme(iconColor);
	}

	@Override
	protected boolean isParentReachable() { return helper.isReachable(this, "material"); }

	@Override
	public String[] getParentClassNamesArray() {

		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }

	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Radio105959_activity_title); }

	private static boolean sFlag = true;
	/**
	 * A static helper shared by all instances of this activity; here it is used for the parent
	 * reachability check with the key "material".
	 */
	private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

	/**
	 * Holds the last non-white title colour passed to onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle. It is kept even when the title view is missing, saved as
	 * "StatusText" and restored in onCreate. The receiver also compares it with the no_track
	 * string to decide whether to blank the title when playback stops.
	 */
	private String statusText;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and cleared in onStop so a background cache sync does not outlive the visible
	 * activity.
	 */
	private CacheSyncTask prefetchTask;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean audioCacheBound;
	private CacheRequest trackInfoLoader;

	/**
	 * The track info dialog view, kept so onPrepareDialog can fill it and onSaveInstanceState can
	 * read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The track info fields are filled before showDialog(2) and copied into the dialog by
	 * onPrepareDialog. They are also saved and restored, so a recreated activity shows the same
	 * text at the same scroll position.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingTrack is the item whose info is being fetched for dialog 3, and pendingTask is the
	 * task doing the fetch. Both are cleared when a result or error arrives, when the progress
	 * dialog is cancelled, and in onDestroy.
	 */
	AudioItem pendingTrack;
	TrackInfoTask pendingTask;

	/**
	 * URI of the last live stream whose info request failed. isNewHtml compares against it so that
	 * URI skips the network request and goes straight to empty stats.
	 */
	volatile String lastBadHtml;
	/**
	 * playlistExpandable decides whether the playlist is saved in onStop and reloaded in
	 * onRestart. autoPlayOnStart is true only for a fresh launch that did not come from a
	 * notification. progressWhenReady records a request to show refresh progress that arrived
	 * before the menu item existed. needRefresh decides whether the refresh menu item is kept at
	 * all.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayOnStart;
	private boolean retainingConfig;
	boolean showingTrackInfo;
	private boolean progressWhenReady;
	private boolean needRefresh;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	private Playlist playlist;

	/**
	 * -1 means no station name id has been resolved yet; onCreate fills in the default from
	 * StationNames.
	 */
	int appNameId = -1;
	/**
	 * A ringtone request held across the permission dialogs and the system settings screen. The
	 * type is 1, 2 or 3 (ringtone, notification, alarm) and is also the permission request code.
	 * -1 in either field means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	private Toast toast = null;
	/**
	 * Replaced by applyToolbarTheme. iconColor tints the play, pause and stop icons and the title
	 * and time text.
	 */
	private int iconColor = 0xdfffffff;
	private int iconTint = 0xdfffffff;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * serviceBound becomes true in onServiceConnected. serviceBinding is set as soon as a bind is
	 * requested, so onStart does not bind a second time while a connection is still on its way.
	 * onStop clears both when it unbinds.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * These flags control which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them. Ringtone, notification and alarm start disabled; share
	 * starts enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	/**
	 * Flipped on each blink timer tick to alternate the time view between visible and invisible.
	 */
	private boolean blinkOn = false;

	/**
	 * Bound to the looper of the thread that constructs the activity. Task callbacks use it to
	 * post dialog updates back to that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index passed by a notification, or -1 for none. It is used once by
	 * refreshPlaylistAdapter or onServiceConnected and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Stores the request first so the asynchronous permission paths can finish it later. If
	 * storage write is already granted, it acts at once: type 1, 2 or 3 maps to TYPE_RINGTONE,
	 * TYPE_NOTIFICATION or TYPE_ALARM, so type 2 for row 4 calls setAsRingtone(4,
	 * TYPE_NOTIFICATION). Otherwise it shows a rationale dialog or asks the system directly, and
	 * onRequestPermissionsResult completes the request.
	 */
	private void requestRingtonePermission(final int type, final int position)
	{
		pendingType = type;
		pendingPosition = position;
		int hasWriteStorage = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasWriteStorage != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingType still equals type here, and it is used as
										// the request code so the result reaches the matching case
										// in onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Radio105959.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingType = -1;
										pendingPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingType = -1;
								pendingPosition = -1;
							}
						}
				);
			} else {

				// The type doubles as the request code, so codes 1 to 3 select the ringtone kind
				// when the result comes back.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);

			}
		} else {
			switch (type) {
				case 1:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Clearing the request after acting on it keeps a later onActivityResult from
			// repeating it.
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON file. maxAge is how old the saved
	 * data may be before it is refreshed; onCreate passes 0 while track info is involved. The
	 * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105959.PlaylistManager.action.LOAD",
				null, this, Radio105959_PlaylistManager.class);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105959_playlist.json");
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Used for live streams. Clearing the pending fields first means a later cancel of the
	 * progress dialog has nothing left to cancel. The dialog work is posted to the handler, which
	 * removes the progress dialog and shows dialog 2 filled from the stats.
	 */
	private void showTrackInfo(final AudioItem track, final ListenerStats stats) {

		pendingTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					String shoutcast = "";
					removeDialog(3);

					// Without stats, only the playlist title is shown and the shoutcast section
					// stays empty, so onPrepareDialog hides it.
					if (stats == null || stats == ListenerStats.empty()) {
						trackInfoTitle = track.title;
					} else {
						String lineSeparator = System.getProperty("line.separator");
						// A non-zero status selects the online text. With a song title, the result
						// is the station title, a blank line, then the song, for example "Station"
						// + separator + separator + "Current Song". The shoutcast block lists
						// status, current and unique listeners, peak, max and bitrate, one per
						// line.
						String status = Radio105959.this.getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						if (stats.getSongTitle().length() > 0) {
							trackInfoTitle = track.title + lineSeparator + lineSeparator + stats.getSongTitle();
						} else {
							trackInfoTitle = track.title;
						}
						shoutcast = status + lineSeparator
								+ Radio105959.this.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator
								+ Radio105959.this.getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator
								+ Radio105959.this.getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator
								+ Radio105959.this.getString(R.string.metadata_bitrate, stats.bitrate);
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;

					Radio105959.this.showingTrackInfo = true;
					// showDialog(2) reuses the dialog if it already exists, and onPrepareDialog
					// copies the fields set above into it.
					Radio105959.this.showDialog(2);

					Radio105959.this.isNewHtml(track.uri);
				}
			});
		}
	}

	/**
	 * Both buttons share one listener that switches on which button was pressed. Back or an
	 * outside touch goes to the cancel listener, so every way out of the dialog reaches one of the
	 * two.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	// Hands the new playlist to the audio service, keeping the service's current track selected when it's in the list.
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens unless both the service and a new list exist. When the service has no
		// list, the new one is handed over as is.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service list already matches the one shown here, the new list's index
				// is left alone. Otherwise the method continues only if the service list is the
				// same playlist, and returns without handing anything over if it is not.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The index is searched for again when the service's index does not point at
					// its current item. The current item is looked up in the new list by identity,
					// then by URI. For example, a track at index 4 of the old list and index 2 of
					// the new one gives setCurrentIndex(2).
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the service's state lets the new list report whether it is playing or
				// paused.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Handles the manager's results. LOADED and EXPANDED install the new list. NOT_LOADED falls
	 * back to expanding from resources. SAVED needs nothing, and ERROR only ends the refresh
	 * progress when expansion failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.fenvanix.vancouvercanada.Radio105959.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// If the audio service is connected and either it doesn't have a playlist yet or it has
				// the same playlist we were editing, then use the newly loaded playlist as well.

				boolean playlistMatches = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				// Repeat is reset to OFF on every load, while shuffle comes from the saved default
				// through getPlaylistMode.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();

				// Get the loaded playlist and add it to the audio service after restoring the shuffle and repeat modes.

				Playlist loadedPlaylist = Radio105959_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The loaded list replaces the current one before the adapter, the manager's
					// save and the service see it, so all three work with the same object.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);

					refreshPlaylistAdapter();

					// Immediately save the playlist with the new loaded settings

					savePlaylist();

					// playlistMatches was computed against the previous list, before it was
					// replaced, so the service is switched to the loaded list only if it had none
					// or had the one being replaced.
					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();

					// If the service is paused on this list after the reload, the time display
					// starts blinking again.
					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.fenvanix.vancouvercanada.Radio105959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved file, the list is rebuilt from resources. expandPlaylist asks the
				// manager to save the result, so the next load finds a file.
				expandPlaylist();
			} else if ("com.fenvanix.vancouvercanada.Radio105959.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// If the audio service is connected and either it doesn't have a playlist yet or it has
				// the same playlist we were editing, then use the newly loaded playlist as well.

				boolean playlistMatches = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				// Same hand-over as for PLAYLIST_LOADED, except that no save is started here;
				// expansion was already requested with save-after-expanding.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();

				// Get the loaded playlist and add it to the audio service after restoring the shuffle and repeat modes.

				Playlist loadedPlaylist = Radio105959_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);

					refreshPlaylistAdapter();

					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Ends the refresh progress whether or not a playlist came back.
				hideRefreshAction();

			} else if ("com.fenvanix.vancouvercanada.Radio105959.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.fenvanix.vancouvercanada.Radio105959.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must name a PlaylistStatus constant, because valueOf throws
					// IllegalArgumentException for any other string.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						case ERROR_SAVING:

							break;
					}
				}
			}
		}
	}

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

	/**
	 * True for any non-null URI other than the last one that failed. For example, after a failure
	 * on stream A, a request for A returns false and a request for B returns true.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * A file counts as present only if the cache service is bound, the name is non-empty, and a
	 * file exists at the path the cache service maps that name to.
	 */
	private boolean isCachedFilePresent(String localPath) {
		return audioCacheService != null && localPath != null && localPath.length() > 0
				&& new File(audioCacheService.getLocalPath(localPath)).exists();
	}

	/**
	 * Builds the text that is shared. Title "Song", no artist, album "Best" and year "2001" give
	 * "Song (Best, 2001)". Title only gives "Song". A shareable item gets " " and its URI
	 * appended. With no title the URI is used alone, and a null item leaves the text empty. The
	 * result is always wrapped in the listening_to string.
	 */
	private String buildListeningToText(AudioItem currentItem) {

		String trackText = "";
		String title = "";
		String artist = "";
		String album = "";
		String year = "";
		boolean haveArtist = false;
		boolean haveAlbum = false;
		boolean haveYear = false;

		if (currentItem != null) {
			title = currentItem.title;
			if (title != null && title.length() > 0) {
				artist = currentItem.artist;
				album = currentItem.album;
				year = currentItem.year;
				haveArtist = (artist != null && artist.length() > 0);
				haveAlbum = (album != null && album.length() > 0);
				haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					trackText = title + " (";
					if (haveArtist) {
						trackText += artist;
						if (haveAlbum) {
							trackText += (", " + album);
						}
						if (haveYear) {
							trackText += (", " + year);
						}
					} else if (haveAlbum) {
						trackText += album;
						if (haveYear) {
							trackText += (", " + year);
						}
					} else if (haveYear) {
						trackText += year;
					}
					trackText += ")";
				} else {
					trackText = title;
				}
				if (currentItem.isShareable()) {
					trackText = (trackText.length() > 0 ? trackText + " " : trackText) + currentItem.uri;
				}
			} else {
				String url = currentItem.uri;
				if (url != null && url.length() > 0) {
					trackText = currentItem.uri;
				}
			}
		}

		return Radio105959.this.getString(R.string.listening_to, trackText);
	}

	/**
	 * Every action is ignored while the service is playing a different list, so another activity's
	 * playback never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.STATE");
				intent.getIntExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 0);

				// The STATE extra must be a PlaybackState name, because valueOf throws on a
				// missing or unknown value.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Stopped:
						// The seek bar may have been cleared in onStop, so it is looked up again
						// before being reset to 0.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// On stop the title is blanked, unless it already shows the no_track text,
						// which is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
				}

				// Rows are redrawn so each row shows the new playback state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED".equals(action)) {
				// The position goes to the seek bar when one is cached, and always to the time
				// text.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While the service is stopped, any other text is
				// blanked unless the title already reads no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED".equals(action)) {
				// N/A for this activity
			} else if ("com.fenvanix.vancouvercanada.broadcast.ERROR".equals(action)) {
				// Errors reported by the service replace the track title; a missing message leaves
				// the title as it was.
				String message = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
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

	/**
	 * White means the colour is taken from the toolbar theme's text colour when the theme
	 * attribute exists; otherwise iconColor keeps its current value. iconTint starts equal to
	 * iconColor and is replaced by the theme's accent lookup. Only iconColor is applied to the
	 * views below.
	 */
	private void applyToolbarTheme(int titleTextColor)
	{
		if (titleTextColor == Color.WHITE) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				titleTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				this.iconColor = titleTextColor;
			}
		} else {
			this.iconColor = titleTextColor;
		}
		this.iconTint = this.iconColor;

		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			this.iconTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.iconColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(this.iconColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(this.iconColor);
		}
		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in order and each failure shows a toast and returns: no mounted external storage,
	 * no playlist, a bad position, a live stream, and a ringtone on a device without a phone. The
	 * copy and the setting are done by SetRingtoneService, whose results return as broadcasts to
	 * SetRingtoneReceiver.
	 */
	private void setAsRingtone(int position, int type)
	{
		final String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			// SD card is not mounted.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;

		if (playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
		}

		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLive()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// hasTelephony treats a missing TelephonyManager as having a phone, so only a reported
		// phone type of NONE blocks ringtones here. Notification and alarm sounds are not
		// affected.
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// Start a service to copy the file and set it as a ringtone.

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * The view is looked up lazily and cached; if the layout has no time view, the call does
	 * nothing.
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
	 * The index is set on the list before the service receives it, so the PLAY intent's
	 * TRACK_INDEX and the list agree. The item is read from the adapter, so nothing is played when
	 * no adapter or service exists.
	 */
	private void playTrack(int position)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached view makes the next updateNowPlaying call setTrackTitle with the
			// service's new text, because it sets the title only when this view is null.
			this.trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				// If the service is not bound yet, the same intent is used to bind;
				// onServiceConnected then refreshes the display instead of updateNowPlaying here.
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as -1 for a row that is no longer in the adapter, are ignored.
		if (position < 0) {
			return;
		}

		// Play the current track

		playTrack(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * The text is stored in statusText even when no view is found, so it is still saved and
	 * restored with the instance state.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position, which
	 * onContextItemSelected reads back as the index. Track info (group 6) is added only for a real
	 * item. Ringtone needs both its flag and a phone.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Gives the label used in the setAsRingtone toasts. Any value other than the three
	 * RingtoneManager types throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
			default: break;
		}

		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Produces "radio_event".
	 */
	private static String getAnalyticsEvent()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * A shell playlist with the resource path, shuffle default, repeat OFF and this class name as
	 * id is handed to the manager before EXPAND starts. The manager fills it from the four
	 * resource arrays and saves it to the JSON file. The intent uses the application context, and
	 * the refresh progress is shown or deferred afterwards.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105959.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Radio105959_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio105959/radio_playlist_479404_504518_105959";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.id = this.getClass().getName();
		Playlist currentPlaylist = expander.build();
		Radio105959_PlaylistManager.setCurrentPlaylist(currentPlaylist);

		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID", R.array.Radio105959_track_files);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio105959_track_titles);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio105959_track_descriptions);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio105959_track_types);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105959_playlist.json");
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		updateRefreshAction();
	}

	/**
	 * The list must be handed to the manager through the static setter before the SAVE intent
	 * starts, because the intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105959.PlaylistManager.action.SAVE",
				null, this, Radio105959_PlaylistManager.class);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105959_playlist.json");
		Radio105959_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the progress shown while info is fetched.
	 * showDialog creates each once and reuses it, so onPrepareDialog refreshes the content every
	 * time. removeDialog(3) drops the progress dialog so the next showDialog(3) builds a fresh one
	 * and prepares it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// Clearing the flag on OK or cancel keeps a later recreation from
								// showing the dialog again.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(DialogInterface dialog)
									{
										showingTrackInfo = false;
									}
								}
						).create();
			}
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling only acts while a fetch is pending. cancel(true) lets the
						// running task be interrupted, and the pending fields are cleared so a
						// late result does not fill the dialog.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});

				return progressDialog;
			}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * For dialog 2, each of the artist, album, year, shoutcast and description sections shows its
	 * heading, divider and text only when its field is non-empty, and is set to GONE otherwise.
	 * For dialog 3, opening the progress dialog starts the fetch for pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
			{
				// Nothing is filled unless the dialog is meant to be showing and its view exists.
				if (this.showingTrackInfo && this.trackInfoView != null) {
					TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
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
					View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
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
					View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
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

					View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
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

					View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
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
							final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting the scroll delays it until the new description has been
								// laid out; scrolling at once could be limited by the old content
								// height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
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
			break;
			case 3:
			{
				// The track is captured in a final local so the callbacks below keep it after the
				// pending fields are cleared.
				final AudioItem track = this.pendingTrack;
				if (track != null) {
					// Live streams ask for listener stats through StreamInfoTask2, unless their
					// URI is the last one that failed, in which case empty stats are shown at
					// once.
					if (track.type.isLive()) {
						if (Radio105959.this.isNewHtml(track.uri)) {
							this.pendingTrack = track;
							StreamInfoTask2.ResultListener listener = new StreamInfoTask2.ResultListener() {

								@Override
								public void onResult(ListenerStats info) {
									Radio105959.this.showTrackInfo(track, info);
								}

								@Override
								public void onError(String url, int code) {
									// Remembering the failing URI lets later requests skip the
									// network call. The value also survives recreation through the
									// "LastBad7Html" key. The task then reports empty stats.
									Radio105959.this.lastBadHtml = track.uri;
								}
							};
							StreamInfoTask2 task = new StreamInfoTask2(listener);
							Radio105959.this.pendingTask = task;
							task.execute(new String[]{track.uri});
						} else {
							Radio105959.this.showTrackInfo(track, ListenerStats.empty());
						}
					} else {
						this.pendingTrack = track;
						// Recorded tracks read their tags. A null result is treated as an error
						// and shows the not-available text.
						TrackDetailsListener listener = new TrackDetailsListener() {

							@Override
							public void onTrackInfo(final TrackDetails info) {
								// No details means the tags could not be read.
								if (info == null) {
									onGetTrackInfoError();
									return;
								}
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run()
										{
											removeDialog(3);
											// The playlist title and the tag title are merged.
											// "Morning Show" and "morning show" are equal ignoring
											// case and show once; different titles show both,
											// separated by a blank line. A missing title on either
											// side uses track_has_no_title.
											String title1 = (track.title != null && track.title.length() > 0) ? track.title : getString(R.string.track_has_no_title);
											String title2 = (info.title != null && info.title.length() > 0) ? info.title : getString(R.string.track_has_no_title);
											String trackTitle = (title1.equalsIgnoreCase(title2)) ? title1 :
													title1 + System.getProperty("line.separator") + System.getProperty("line.separator")+ title2;
											trackInfoTitle = trackTitle;
											trackInfoArtist = (info.artist != null) ? info.artist : "";
											trackInfoAlbum = (info.album != null) ? info.album : "";
											trackInfoYear = (info.year != null) ? info.year : "";
											trackInfoShoutcast = "";
											trackInfoDescription = "";
											// The description section carries the album art
											// disclaimer in place of a description.
											String headerText = String.format(getString(R.string.album_art_disclaimer));
											trackInfoDescription = headerText;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
								// The pending fields are cleared right away, while the dialog
								// update runs later on the handler thread.
								pendingTask = null;
								pendingTrack = null;
							}

							public void onGetTrackInfoError() {
								pendingTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run()
										{
											removeDialog(3);
											showingTrackInfo = false;
											String title = (track.title != null && track.title.length() > 0) ? track.title : getString(R.string.track_has_no_title);
											trackInfoTitle = title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = getString(R.string.track_info_not_available);
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};
						// Asset tracks are read through a file descriptor opened from the app's
						// assets; other tracks go through StreamInfoTask with their URI.
						if (track.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							this.pendingTask = task;
							try {
								String filePath = track.uri;
								String folder = playlist != null ? playlist.folder : null;
								// The asset path joins folder and file. A null or empty folder
								// gives "track.mp3", and folder "music" gives "music/track.mp3".
								String localPath = (folder != null ? ("".equals(folder) ? filePath : folder + "/" + filePath) : filePath);
								AssetFileDescriptor afd = getAssets().openFd(localPath);
								task.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run()
										{
											removeDialog(3);
											showingTrackInfo = false;
											String title = (track.title != null && track.title.length() > 0) ? track.title : getString(R.string.track_has_no_title);
											trackInfoTitle = title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = getString(R.string.track_info_not_available);
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						} else {
							StreamInfoTask task = new StreamInfoTask(listener);
							this.pendingTask = task;
							task.execute(new String[]{track.uri});
						}
					}
				} else {
					// With no pending track, for example after a recreation that restored none,
					// dialog 2 opens with the no-title and not-available texts.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run()
							{
								removeDialog(3);
								trackInfoTitle = getString(R.string.track_has_no_title);
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
								trackInfoShoutcast = "";
								trackInfoDescription = getString(R.string.track_info_not_available);
								showingTrackInfo = true;
								showDialog(2);
							}
						});
					}
				}
			}
			break;
		}
	}

	/**
	 * The adapter is created on the first call and only given the new list after that. The list
	 * then scrolls to the "listIndex" row saved by savePlaybackState. Auto-play decisions need the
	 * service; without it they wait for onServiceConnected, which applies the same rules.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {

			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio105959);
			recyclerView.setAdapter(adapter);

		} else {

			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Now that we have a new playlist, scroll to the last place we were visible in the list.

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play if conditions are right. If autoPlayTrack is valid (>= 0) then
		// use that number. If not, then only automatically play if autoPlayOnStart == true, which will be
		// true when called from the launcher, but not from a notification.

		if (playlist != null) {
			if (audioService != null) {
				boolean playlistsEqual;
				// A track number from a notification wins over the launch flag and is used only
				// once. It is played only when the service is stopped, or paused on a
				// different list, so an active session is not interrupted.
				if (autoPlayTrack >= 0) {
					playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
					// For example, a service paused on another list gets the requested track,
					// while a service paused on this list keeps its session.
					if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (autoPlayOnStart) {
					playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual)) {
						playTrack(0);
					}
				} else {
					// Returning here skips the reset below; autoPlayOnStart is already false in
					// this branch.
					return;
				}
				autoPlayOnStart = false;
			}
		}
	}

	/**
	 * Before API 23 no separate system-settings permission exists, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Reconciles the cache entries for this list's tracks with the files on disk, the network
	 * state and the service's playback. doInBackground returns whether any entry changed, and
	 * onPostExecute redraws the rows only in that case and only if the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio105959 owner;

		@Override
		protected void onCancelled()
		{

		}

		@Override
		protected void onPostExecute(Object result)
		{
			boolean changed = (Boolean)result;
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] params)
		{

			boolean changed = false;

			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean gotWifi = NetworkState.isWifi();
				boolean gotOnline = NetworkState.isOnline();

				int count;
				if (owner.audioService != null) {
					boolean isPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When this list is not the one playing, an empty item stands in for the
					// current track.
					AudioItem currentItem = isPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
					count = owner.playlist.size();
					// The loop checks isCancelled on each pass so onStop can end a long sync
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = owner.playlist.getItem(i);
						if (track != null) {
							String key = track.uri;
							boolean isCurrent = track.isSameAs(currentItem);
							if (owner.audioCacheService.isDownloaded(key)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(key);
								// A pinned entry is unpinned unless Wi-Fi is up and its file
								// exists. An unpinned downloaded entry is pinned when both hold
								// and reset to NONE otherwise.
								if (cacheItem.pinned) {
									if (!(gotWifi && owner.isCachedFilePresent(cacheItem.fileName))) {
										owner.audioCacheService.setPinned(key, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (gotWifi && owner.isCachedFilePresent(cacheItem.fileName)) {
										owner.audioCacheService.setPinned(key, true);
									} else {
										owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;

								// Queued entries start downloading only when online, and only for
								// downloadable tracks that are not live. Entries still marked
								// playing or streaming are set to STOPPED once they are no longer
								// the current track of the playing list.
								if (gotOnline && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLive()) {
										owner.audioCacheService.downloadFile(track.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrent)) {
									owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. In any other state it is left
							// untouched.
							if (isPlaying && isCurrent) {
								AudioCacheService audioCacheService;
								CacheItem.CacheState cacheState;
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										audioCacheService = owner.audioCacheService;
										cacheState = CacheItem.CacheState.STREAMING;
									} else {
										audioCacheService = owner.audioCacheService;
										cacheState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!owner.audioService.isPaused()) {
										continue;
									}
									audioCacheService = owner.audioCacheService;
									cacheState = CacheItem.CacheState.PAUSED;
								}
								audioCacheService.setItemStatus(key, cacheState);
								changed = true;
							}
						}
					}
				} else {

					// Without a bound audio service only the pinning rules above apply, and no
					// playback states are written.
					count = owner.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {

						AudioItem track = owner.playlist.getItem(i);

						if (track != null) {

							String key = track.uri;

							if (owner.audioCacheService.isDownloaded(key)) {

								CacheItem cacheItem = owner.audioCacheService.getItem(key);

								if (cacheItem.pinned) {
									if (gotWifi && owner.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									owner.audioCacheService.setPinned(key, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (gotWifi && owner.isCachedFilePresent(cacheItem.fileName)) {
										owner.audioCacheService.setPinned(key, true);
									} else {
										owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}

			} else if (owner.playlist != null) {
				AudioCacheService audioCache = owner.audioCacheService;
			}

			return new Boolean(changed);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio105959_activity_title);
		// The control bar stub is inflated with radio_controls. If inflation returns null, the
		// stub is hidden.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null) {
			this.stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		// audio_main must provide R.id.recycler, because the next calls use it without a null
		// check.
		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (appNameId == -1) {
			appNameId = StationNames.getDefaultId(this);
		}

		Display display;
		// This local is also set when a track info fetch was pending, so the load below reuses the
		// saved file in that case as well.
		boolean showingTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				showingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// If we were called from a notification, it may have passed a track number indicating
		// which track index should automatically start playing.

		boolean calledFromNotification = false;
		Intent intent = this.getIntent();
		if (intent != null) {
			// The notification's track number is honoured only on a fresh creation, so a rotation
			// does not start the same track again.
			this.autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			calledFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// For example, a launcher start without saved state gives true; a notification start or
		// any recreation gives false.
		this.autoPlayOnStart = (savedInstanceState != null || calledFromNotification) ? false : true;

		// A manager that is loading or expanding means this is a recreation. The playlist
		// then comes from the service connection or from manager broadcasts instead of being
		// rebuilt.
		if (!Radio105959_PlaylistManager.isLoadingOrExpanding(this)) {

			// If the playlist is expandable, load the saved version. If not, build it
			// from the app's resources.

			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio105959_track_types, R.array.Radio105959_track_files);
			if (this.playlistExpandable) {

				// Load the file in the background. While track info is showing, use the current
				// files; otherwise refresh files older than 24 hours.

				needRefresh = true;
				long fileExpirationMillisecs = (!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L;
				loadPlaylist(fileExpirationMillisecs);

			} else {

				// A non-expandable list is built at once from the four resource arrays and shown
				// without going through the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio105959/radio_playlist_479404_504518_105959";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Radio105959_track_files,
						R.array.Radio105959_track_titles,
						R.array.Radio105959_track_descriptions,
						R.array.Radio105959_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = RepeatMode.OFF;
				resourceExpander.id = this.getClass().getName();
				playlist = resourceExpander.build();

				refreshPlaylistAdapter();
			}

		} else {

			// On a first creation the flags are worked out here; after a recreation they were
			// already read from the saved bundle.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio105959_track_types, R.array.Radio105959_track_files);
				needRefresh = this.playlistExpandable;
			}

			// If the playlist manager is currently busy, show the progress action item.

			if (Radio105959_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// "window" is the value of Context.WINDOW_SERVICE.
		display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}

		// Passing white makes the icons use the toolbar theme's colours until onToolbarSwatchReady
		// supplies another colour.
		applyToolbarTheme(Color.WHITE);
	}

	/**
	 * The mode is applied to both this list and the service's list, which may be the same object.
	 * It is then committed under "PLAYLIST_MODE", where getPlaylistMode reads it as the default. A
	 * toast appears only for a non-empty message; the options menu passes null.
	 */
	private void setShuffleMode(ShuffleMode mode, String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		// Save this value as the default.

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service receives the mode through its setter and the local list receives it directly; it
	 * is then committed under "REPEAT_MODE" in the same preferences file.
	 */
	private void setRepeatMode(RepeatMode mode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is promoted to the action bar with its icon, or removed when sharing is hidden.
		if(this.shareVisible) {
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

		// The refresh item is kept only while a refresh is possible. Keeping a reference lets a
		// progress request that arrived before the menu existed (progressWhenReady) be shown now.
		if (this.needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
				updateRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	protected void onDestroy()
	{
		// The fetch is cancelled so its callbacks do not update dialogs of a destroyed activity.
		// The service itself was unbound in onStop.
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingTrack = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		ShuffleMode shuffleMode;
		RepeatMode repeatMode;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// No current track
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			case R.id.refresh:
			{
				// The scroll and playback state are saved before the list is rebuilt, so the new
				// list returns to the same row.
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}
			case R.id.share:
			{
				String trackText = "";

				// A service with a track supplies the live now-playing title. Otherwise the playlist's
				// current item is used, and the station name when nothing else gives text.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						trackText = Radio105959.this.getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable()) {
						if (trackText.length() > 0) {
							trackText = trackText + " ";
						}
						trackText = trackText + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					trackText = buildListeningToText(currentItem);
				}

				// When nothing gave any text, the station name is shared.
				if (trackText.length() == 0) {
					trackText = Radio105959.this.getString(R.string.listening_to, StationNames.getName(this, appNameId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackText);
				startActivity(intent);

				result = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				// The shuffle cases leave result false, so the item is also passed to the
				// superclass after the mode is set.
				shuffleMode = ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				result = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				shuffleMode = ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				result = false;
				break;
			}
			case R.id.repeat_mode_single:
			{
				// The repeat cases act only when a playlist exists; otherwise the superclass
				// receives the item.
				if (playlist != null) {
					repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					result = true;
				} else {
					result = false;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null) {
					repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					result = true;
				} else {
					result = false;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null) {
					repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					result = true;
				} else {
					result = false;
				}
				break;
			}
			case R.id.stop:
			{
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(),
							null, this, this.audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			}
			default:
				result = false;
				break;
		}

		// Unhandled items go to the superclass, and its answer is returned.
		if (!result) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Scroll position and playback state are saved on every pause.
		savePlaybackState();
		this.retainingConfig = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// flag again.
		this.retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 come from requestRingtonePermission and pick the ringtone kind. A denial
		// just drops the request. The pending fields are cleared afterwards for every code.
		switch (requestCode) {
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingType = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed here. An EXPANDED status rebuilds from
		// resources, and a SAVED status reloads from the file.
		if (this.playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio105959_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload the saved playlist, refreshing files older than 24 hours.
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
	public void onSaveInstanceState(Bundle outState)
	{
		// The keys written here match those read in onCreate.
		super.onSaveInstanceState(outState);

		if (this.pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrack);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the open dialog. When it is not showing, no offset is
		// written and onCreate falls back to 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type preference is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The service is bound with a START action and player type 3. serviceBinding keeps a
		// second bind from starting while the first is still connecting.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.fenvanix.vancouvercanada.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once per start. onStop unregisters it and sets
		// it back to null, so the next onStart registers it again.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvanix.vancouvercanada.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.Radio105959.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.vancouvercanada.Radio105959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.vancouvercanada.Radio105959.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.vancouvercanada.Radio105959.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.vancouvercanada.Radio105959.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// If the service's current track comes from this playlist, update the UI to reflect the current status.

		updateNowPlaying();
	}

	/**
	 * Acts only when the service is playing this list. The title is set only when the cached title
	 * view was cleared. A position of -1 shows "0:00". While playing, progressRunnable is
	 * scheduled one second later and then keeps rescheduling itself.
	 */
	private void updateNowPlaying()
	{
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (this.trackTitleView == null) {
					setTrackTitle(this.audioService.getNowPlayingText());
				}

				int position = this.audioService.getPosition();
				String text = position != -1 ? TimeFormatter.format(position) : "0:00";
				setTimeText(text);

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	protected void onStop()
	{
		// The steps run in order: save the playlist, cancel the cache sync, unbind the service,
		// unregister the three receivers, and drop the cached views.
		super.onStop();

		// The playlist is saved only if it came from expandable resources and the manager is
		// neither saving nor expanding.
		if (playlistExpandable && !Radio105959_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (prefetchTask != null) {
			prefetchTask.cancel(true);
			prefetchTask = null;
		}

		// Only serviceBound is checked, so a bind that had not yet connected is left to its
		// connection callback.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The title view and seek bar are cleared so they are looked up again after a restart; a
		// null title view also makes updateNowPlaying set the title again.
		this.trackTitleView = null;

		this.seekBar = null;

		// Hide any refresh control regardless of any settings

		hideRefreshAction();
	}

	/**
	 * The row to restore is the first fully visible one. When none is fully visible (NO_ID, -1),
	 * for example when one row is taller than the list, 0 is stored. The player state and current
	 * index are written too when a playlist exists. Nothing is written without a layout manager.
	 */
	private void savePlaybackState()
	{
		int firstVisiblePosition = View.NO_ID;
		if (this.layoutManager != null) {
			firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == View.NO_ID) {
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// Remember the scroll position

					editor.putInt("listIndex", firstVisiblePosition);

					// Remember the current player state

					if (playlist != null) {
						String playerStateString = playlist.playbackState.name();
						editor.putString("playerState", playerStateString);

						int index = playlist.getCurrentIndex();
						editor.putInt("currentTrack", index);
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound, a playlist exists, and the service holds the same
	 * playlist.
	 */
	private boolean isPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only a reported PHONE_TYPE_NONE returns
	 * false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the refresh item exists, its action view is expanded to show progress. Otherwise the
	 * request is recorded, and onCreateOptionsMenu applies it once the item exists.
	 */
	private void updateRefreshAction()
	{
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.progressWhenReady = false;
		} else {
			this.progressWhenReady = true;
		}
	}

	/**
	 * The progressWhenReady flag is cleared even when no menu item exists, so a later menu
	 * creation does not show stale progress.
	 */
	private void hideRefreshAction()
	{
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressWhenReady = false;
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder must be a ServiceBinder; the service is taken from its reference.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			updateNowPlaying();

			// If the service is paused on this list, the time display starts blinking as soon as
			// the connection is made.
			if (audioService != null && isPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A service without a list, or with an empty one, receives this list with
				// auto-play off, so connecting alone does not start playback.
				if (serviceList == null || serviceList.size() == 0) {
					// The service doesn't have a current track list, so set it to our current
					// one, and don't auto play it.

					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

				} else {
					// The service's list object is adopted so that edits here and playback there
					// share one instance. isSamePlaylist compares identity of the list, not the object.
					if (playlist.isSamePlaylist(serviceList)) {

						// The service has a current track list and it's the same as ours, so use
						// it, but don't auto play it.

						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}

				// The auto-play rules match those in refreshPlaylistAdapter, but here
				// autoPlayOnStart is cleared in both branches. For example, a notification track 3
				// with the service stopped calls playTrack(3).
				if (autoPlayTrack >= 0) {
					boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual)) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; the service reference is kept until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The cache service first selects its shared data file and then loads this activity's
			// own cache file.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			audioCacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.ensureLoaded("Radio105959_cache.dat");

		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioCacheBound = false;
			trackInfoLoader = null;
		}
	};

	// Toggles the current time display while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick toggles the time view, and the blink timer is started only when playback is
		// paused.
		@Override
		public void run()
		{
			if (currentTimeView != null) {
				// Flips visibility on each tick. The blink timer is stopped on play, prepare and
				// stop, and the view is forced visible then.
				currentTimeView.setVisibility(Radio105959.this.blinkOn ? View.VISIBLE : View.INVISIBLE );
				Radio105959.this.blinkOn = !Radio105959.this.blinkOn;
			}
		}
	});

	/**
	 * The pause button shows only when playing is reported and the service holds this list; in
	 * every other case the play button shows. Both views are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (isPlaying && isPlaylistPlaying()) {
			if (playButton == null) {
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (playButton == null) {
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A named preferences file kept apart from getPreferences, which holds the list scroll
	 * position and player state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.fenvanix.vancouvercanada.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved default wins, then this list's mode, then the service's, then SEQUENTIAL. A stored
	 * name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * One Toast is reused, so quick repeated toggles replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String message)
	{
		if (message == null || message.length() <= 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Runs every 1000 ms while the service is playing and stops rescheduling once it is not. With
	 * a seek bar it updates the bar and reposts on the bar; otherwise it updates only the time
	 * text and reposts on the time view. A position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null) {

				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onClick(View v)
	{
		// Clicks with no view are ignored.
		if (v == null) {
			return;
		}

		int id = v.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				// Always start playing the playlist, never other lists
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				// Play starts the current index, or 0 when no playlist exists.
				int index = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", index);
				intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
				startService(intent);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Previous and next go to the service only when it is playing this list; otherwise
			// only the local selection moves and the rows are redrawn.
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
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
		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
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
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle button
			Playlist.ShuffleMode mode = getPlaylistMode();
			// The toggle starts from the saved default, so anything other than SEQUENTIAL switches
			// back to SEQUENTIAL.
			if (mode == ShuffleMode.SEQUENTIAL) {
				mode = ShuffleMode.SHUFFLE;
				setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
			} else {
				mode = ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat button
			RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist it
			// starts from OFF.
			switch (mode) {
				case OFF:
					mode = RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					mode = RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					mode = RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position from onCreateItemContextMenu, and -1 means it carries
		// none, so the superclass handles it.
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1:

				// Set Ringtone

				if (ringtoneAllowed) {
					// The system-settings permission is checked first. requestRingtonePermission
					// then handles storage, and requestWriteSettingsPermission sends the user to
					// the settings screen before continuing.
					if (canWriteSettings()) {
						requestRingtonePermission(1, id);
					} else {
						requestWriteSettingsPermission(1, id);
					}
					return true;
				}
				break;

			case 2:

				// Set Notification Sound

				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, id);
					} else {
						requestWriteSettingsPermission(2, id);
					}
					return true;
				}
				break;

			case 3:

				// Set Alarm Sound

				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, id);
					} else {
						requestWriteSettingsPermission(3, id);
					}
					return true;
				}
				break;

			case 4:

				// Share

				if (shareAllowed) {
					// The selected row, not the current track, is shared; an empty text falls back
					// to the station name.
					String trackText;
					Intent intent = null;
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(id);
						if (currentItem != null) {
							trackText = buildListeningToText(currentItem);
							if (trackText.length() == 0) {
								trackText = Radio105959.this.getString(R.string.listening_to, StationNames.getName(this, appNameId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackText);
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

			case 6:

				// Get Track Info

				if (playlist != null) {
					AudioItem newTrack = playlist.getItem(id);
					if (newTrack != null) {
						// Setting pendingTrack before showDialog(3) matters, because
						// onPrepareDialog starts the fetch for that track.
						newTrack.type.isLive();
						this.pendingTrack = newTrack;
						showDialog(3);
					}
				}
				break;

			case 11:

				// Download to cache and play

				if (playlist != null) {
					AudioItem track = playlist.getItem(id);
					if (track != null && track.isDownloadable() && !track.type.isLive()) {
						// The play request and the load request each get their own request code
						// from RequestCodes.next, so their PendingIntents do not replace each
						// other.
						int playId = RequestCodes.next();
						Playlist tempPlaylist = playlist;
						String tempTitle = track.title;
						Intent intent = new Intent("com.fenvanix.vancouvercanada.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", id);
						intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);

						if (tempPlaylist != null) {
							intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_ID", tempPlaylist.id);
						}

						intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_MANAGER_PREFIX", Radio105959_PlaylistManager.getActionPrefix());
						if (tempTitle != null && !tempTitle.isEmpty()) {
							intent.putExtra("com.fenvanix.vancouvercanada.extra.TITLE", tempTitle);
						}

						// The load PendingIntent travels with the play request, giving the service
						// a way to ask the manager to load this playlist's saved file.
						Intent loadIntent = Radio105959_PlaylistManager.createLoadIntent(this, "Radio105959_playlist.json");
						intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						// The PLAY intent is wrapped in a PendingIntent and passed to the cache
						// download, so playback starts after the download. A bound cache service
						// takes it directly; otherwise a DOWNLOAD intent carries it with AUTOPLAY
						// set.
						PendingIntent pending = PendingIntent.getService(this, playId, intent, 0);
						if (pending != null) {
							if (audioCacheService != null) {
								audioCacheService.download(track.uri, false, true, pending);
							} else {

								Intent downloadIntent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY_INTENT", pending);

								startService(downloadIntent);
							}

							getAnalyticsEvent();
							getActivityTitleForAnalytics();
							return true;
						}

						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;

			case 12:

				// Download to file

				if (playlist != null) {
					AudioItem track = playlist.getItem(id);
					if (track != null && track.isDownloadable() && !track.type.isLive()) {
						// Download only, without playback: through the bound cache service, or
						// through a DOWNLOAD intent with AUTOPLAY false.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(track.uri);
						} else {

							Intent intent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", track.uri);
							intent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", false);

							startService(intent);
						}
						return true;
					}
				}
				break;

			case 13:

				// Cancel Download

				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(id);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
						return true;
					}
				}
				break;

			case 14:
			case 15:

				// Play Locally

			{

				playTrack(id);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				return true;
			}

			case 16:

				// Pause

				if (audioService != null && playlist != null) {
					// Pause, stop and clear act on the service only when it holds this list and
					// the row is its current track.
					boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
					if (playlistsEqual && playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);

						return true;
					}
				}
				break;

			case 17:

				// Stop

				if (audioService != null && playlist != null) {
					boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
					if (playlistsEqual && playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);

						return true;
					}
				}
				break;

			case 18:

				// Clear
			{
				boolean changed = false;

				// The saved progress for the row's URI is reset to 0. For the current track of the
				// playing list, the service position is reset as well. The rows are redrawn when
				// anything changed.
				if (audioService != null && playlist != null) {
					boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
					if (playlistsEqual && playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();

						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(id), 0);
						}

						changed = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(id), 0);
							changed = true;
						}
					}

					if (changed) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			case 19:
			{
				AudioItem track;

				// Delete Cached Data
				if (playlist != null) {
					track = playlist.getItem(id);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(track.uri);
							return true;
						} else {

							Intent intent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", track.uri);
							startService(intent);

							return true;

						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		// Cases that break without returning still report the item as handled.
		return true;
	}

	/**
	 * The request is stored, then the user is asked to open the system settings screen for this
	 * package with request code 50. onActivityResult picks the request up again.
	 */
	private void requestWriteSettingsPermission(int type, int position)
	{
		this.pendingType = type;
		this.pendingPosition = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.fenvanix.vancouvercanada"));
								Radio105959.this.startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingPosition = -1;
					}
				}
		);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On return from the settings screen, a granted permission continues to the storage
		// permission step. Without it, the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingPosition != -1) {
					requestRingtonePermission(pendingType, pendingPosition);
				}
			} else {
				pendingType = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
