/*
 * Shows a radio playlist in a list and mirrors the audio playback service in play, pause and stop
 * buttons, a title line and a time display. Playlist loading and expansion are handed to a
 * playlist manager service by intent. Its results come back as local broadcasts to
 * PlaylistManagerReceiver, which replaces the playlist field, passes it to the audio service and
 * refreshes the adapter. Playback broadcasts go through AudioServiceReceiver, which acts only
 * while the service plays this activity's playlist. onStart binds the audio service and registers
 * the receivers, and onStop saves state, unbinds and unregisters them, so broadcast-driven updates
 * happen only between those two calls. Per-track context menus dispatch to play, share, download,
 * ringtone assignment (behind a write-settings step and a storage-permission step) and a
 * track-info dialog filled by background tasks.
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
import android.content.res.Resources;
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

/**
 * The adapter reports row taps through onItemClick and long presses through
 * onCreateItemContextMenu, and the control buttons report through onClick, so this one object
 * receives every user action on the screen.
 */
public class Radio105964 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	
	private static boolean enabled = true;
	/**
	 * Static, so one helper is shared by every instance; isParentReachable asks it whether the
	 * parent screen can be navigated to.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	
	/**
	 * Builds share text for one item: the title, followed by "(artist, album, year)" holding only
	 * the parts that are non-empty, followed by the uri when the item is shareable. Every result,
	 * even for a null item, is passed through the listening_to string resource.
	 */
	private String describeItem(AudioItem audioItem)
	{
		String itemDescription = "";
		
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				
				// Parentheses are added only when at least one detail exists. For example, title
				// "Song" with an empty artist, album "A" and year "1999" becomes "Song (A, 1999)";
				// a title with no details stays bare.
				if (haveArtist || haveAlbum || haveYear) {
					String details = title + " (";
					if (haveArtist) {
						details += artist;
						if (haveAlbum) {
							details += ", " + album;
						}
						if (haveYear) {
							details += ", " + year;
						}
					}
					else if (haveAlbum) {
						details += album;
						if (haveYear) {
							details += ", " + year;
						}
					}
					else if (haveYear) {
						details += year;
					}
					title = details + ")";
				}
				// A shareable item also gets its uri after a single space, so "Song (A, 1999)"
				// becomes "Song (A, 1999) " followed by the uri. An item with no title falls to
				// the branch below and uses the uri alone.
				if (audioItem.isShareable()) {
					itemDescription = (title.length() > 0 ? title + " " : title) + audioItem.uri;
				}
				else {
					itemDescription = title;
				}
			}
			else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					itemDescription = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, itemDescription);
	}
	
	/**
	 * -1 means the station name id has not been resolved yet; onCreate fills in the default from
	 * StationNames, and the share paths use it when no track text is available.
	 */
	int appNameId = -1;
	/**
	 * The pending ringtone request survives the permission dialogs and the settings screen in
	 * these two fields. The code is one of the three sound menu groups and is also used as the
	 * request code for requestPermissions; the item is the playlist position. -1 in either field
	 * means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestItem = -1;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Read from preferences each time onStart runs.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private LocalBroadcastManager localBroadcastManager;
	private Toast toast = null;
	private String statusText;
	private int accentColor = -536870913;
	private int accentColorDark = -536870913;
	private int toolbarColor;
	/**
	 * audioBound becomes true only in onServiceConnected; audioBinding is set as soon as
	 * bindService is called, so onStart does not bind a second time while a connection is still on
	 * its way. onStop clears both.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	private AudioService audioService;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private CacheRequest mediaCallback;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private PlaylistCacheTask cacheTask;
	/**
	 * Fixed to true, so onCreateOptionsMenu always keeps the share action on the toolbar.
	 */
	private boolean shareMenuVisible = true;
	// Current visibility of the blinking time display.
	private boolean toggleVisible = false;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private View trackInfoView;
	/**
	 * Track-info dialog contents, kept in fields so onSaveInstanceState can store them and
	 * onPrepareDialog can fill the dialog again after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
	/**
	 * Item whose details are being fetched while the progress dialog is shown; showTrackInfo, a
	 * failed asset open or cancelling the dialog clears it. It is saved as a parcelable so the
	 * fetch can restart after recreation.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose stats request failed with code -1 or -3; isNewHtml
	 * compares against it so that stream is not queried again, and it is kept across recreation.
	 */
	volatile String lastBadHtml;
	
	boolean showingTrackInfo;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it may
	 * touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
	 * then shows it. Also saved in instance state.
	 */
	private boolean refreshProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshMenuItem;
	private boolean retainedInstance;
	/**
	 * Track to start once both the playlist and the service are ready, taken from the
	 * AutoPlayTrack extra on a fresh launch only; -1 means none. Whichever of onServiceConnected
	 * or refreshPlaylistAdapter runs with both available consumes it.
	 */
	private int autoPlayIndex = -1;
	/**
	 * True on a fresh launch that did not come from a notification; it asks for the first track to
	 * be played once, and is cleared after that attempt.
	 */
	private boolean autoPlayOnStart;
	private boolean playlistExpandable;
	
	/**
	 * A shuffle mode saved in preferences wins. Without one, the mode of the current playlist,
	 * then the service's mode, then SEQUENTIAL is used. Only setShuffleMode writes the preference,
	 * with mode.name(), so the stored value round-trips through valueOf.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	/**
	 * Most UI updates are gated on this check, so a service playing some other playlist never
	 * changes this screen.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * statusText is stored even when the view is not found, so onSaveInstanceState can keep it and
	 * onCreate can apply it again. The view is looked up lazily because onStop and playTrackAt
	 * drop the cached reference.
	 */
	private void setTrackTitleText(String text)
	{
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	private void setCurrentTimeText(String text)
	{
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	/**
	 * Marks the position as current in the local playlist, then asks the service to play it with a
	 * play intent that carries the index. The service must already be known: audioService stays
	 * set after onStop unbinds, so when it is no longer bound the same intent is used to bind
	 * again, and the UI refresh then happens in onServiceConnected.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The adapter is asked for the item, so a position the adapter cannot resolve plays
		// nothing even though the playlist index has already moved.
		AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (audioAdapter == null ? null : (AudioItem) audioAdapter.getItem(position));
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			final Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			play.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", position);
			startService(play);
			// Dropping the cached view makes refreshPlaybackUi take the title from the service's
			// now-playing text again.
			trackTitleView = null;
			if (!audioBound) {
				audioBinding = true;
				bindService(play, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}
	
	/**
	 * Always yields "radio_event".
	 */
	private static String getAnalyticsEvent()
	{
		return "Radio".toLowerCase() + "_event";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	/**
	 * True only for a non-null uri that differs from the last one whose stats request failed.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		final int resourceID = R.string.Radio105964_activity_title;
		return getString(resourceID);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}
	
	// Context menu groups
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION_SOUND = 2;
	private static final int MENU_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;
	/**
	 * onContextItemSelected picks the action by group id, and the item id carries the playlist
	 * position. Groups 1 to 3 are also reused as runtime-permission request codes.
	 */
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_DOWNLOAD = 11;
	private static final int MENU_DOWNLOAD_ONLY = 12;
	private static final int MENU_DELETE_FILE = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_PLAY_ALT = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_PIN_TRACK = 18;
	private static final int MENU_DELETE_TRACK = 19;
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * Registered with the local broadcast manager in onStart for five actions and unregistered in
	 * onStop. Every broadcast is dropped unless the bound service is playing this activity's
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if (!isPlayingThisPlaylist()) {
				return;
			}
			
			// The player type extra is read but has no effect; only the state name drives the
			// switch. The name goes through PlaybackState.valueOf, so the sender must use one of
			// its constant names.
			if ("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.STATE");
				intent.getIntExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
					// Paused shows the play button and starts blinking the time display until
					// playback resumes or stops.
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					// Playing refreshes the title and time, which also restarts the one-second
					// progress updater, shows pause, and stops the blinking.
					case Playing:
						isCacheRefreshEnabled();
						isProgressEnabled();
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinker();
						break;
					case Stopped:
						// Stopped resets the seek bar and time to zero and clears the title line,
						// unless the title already shows the no-track text.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinker();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					// Preparing shows the service's now-playing text at once and shows the pause
					// button, so the user can cancel before sound starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinker();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}
				// Rows are redrawn after any state change so the adapter can mark the playing row.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is moved only if a reference to it is already cached; otherwise
				// only the time text follows the position.
				if (seekBar != null) {
					final int progress = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(formatTime(progress));
				}
				else {
					isProgressEnabled();
					final int progress = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
					setCurrentTimeText(formatTime(progress));
				}
			}
			else if ("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingEnabled();
				final String text = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.NOW_PLAYING_TEXT");
				String status;
				// Empty text shows the no-track string. Non-empty text is blanked while the
				// service is stopped and the title shows something other than the no-track string.
				if (text == null || text.length() == 0) {
					status = getString(R.string.no_track);
				}
				else {
					status = text;
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						status = "";
					}
				}
				setTrackTitleText(status);
			}
			else if ("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update here.
			}
			else if ("com.fenvanix.vancouvercanada.broadcast.ERROR".equals(action)) {
				// Errors replace the title line; a missing message leaves the line as it was.
				String errorMessage = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}
	
	/**
	 * The binder carries a reference to the service; its get() result may be null, which is why
	 * later steps check audioService again.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			final ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			audioBound = true;
			
			isProgressEnabled();
			refreshPlaybackUi();
			
			// On reconnecting to a service that is paused on this playlist, the time display
			// resumes blinking.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}
			
			// When the service already holds a non-empty copy of the same playlist, that copy is
			// adopted so its index and state win. When the service holds nothing, this activity's
			// playlist is pushed to it. A service playing a different non-empty playlist is left
			// alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// The service already plays this playlist, so use its copy.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();
						
						AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
						if (audioAdapter != null) {
							audioAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
				}
				isCacheEnabled();
				// A requested track starts only if the service is stopped, or paused on another
				// playlist, so playback in progress is never interrupted. Example: launched with
				// AutoPlayTrack 4 while the service is stopped, track 4 plays and both autoplay
				// fields are reset.
				if (autoPlayIndex >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrackAt(autoPlayIndex);
					}
					autoPlayIndex = -1;
					autoPlayOnStart = false;
					// Returning here means an explicit autoplay index always takes priority over
					// playing the first track.
					return;
				}
				if (autoPlayOnStart) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrackAt(0);
					}
					autoPlayOnStart = false;
				}
			}
		}
		
		// Only the bound flag is cleared; audioService keeps pointing at the last service, so
		// later calls still reach it.
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			audioBound = false;
		}
	};
	
	/**
	 * On connect it keeps the cache service, selects the shared cache file and loads this
	 * activity's own cache data before anything reads item states.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.ensureLoaded("Radio105964_cache.dat");
			isCacheEnabled();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// Any pending cache request is dropped together with the connection.
			mediaCallback = null;
			isCacheEnabled();
		}
	};
	
	// Blinks the time display while playback is paused.
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run()
		{
			// Each tick flips the visibility, so the display alternates between shown and hidden
			// at the timer's rate; nothing changes before the view has been looked up.
			if (timeCurrentView != null) {
				if (toggleVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				toggleVisible = !toggleVisible;
			}
		}
	});
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheEnabled();
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if ("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Yay! It worked!
			}
			else if ("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR".equals(action)) {
				// Darn. something went wrong...
			}
		}
	}
	
	/**
	 * Receives the results of the LOAD, EXPAND and SAVE requests this activity sends to the
	 * playlist manager, between onStart and onStop.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if ("com.fenvanix.vancouvercanada.Radio105964.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is decided before the playlist field is replaced, because isSamePlaylist must
				// compare against the old list.
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The manager hands the playlist over through a static holder rather than in the
				// intent. Repeat is forced OFF, and shuffle comes from the saved preference.
				Playlist loadedPlaylist = Radio105964_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service's copy is reconciled before the adapter is refreshed, so the
					// playing index carries over. The loaded list is then written back through the
					// manager.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					savePlaylist();
					// The service is switched to the new copy only if it had no playlist or was
					// playing this one, as decided before the field was replaced.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheRefreshEnabled();
					isProgressEnabled();
					refreshPlaybackUi();
					// A service paused on this playlist makes the time display blink again after
					// the reload.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
					isCacheEnabled();
				}
			}
			else if ("com.fenvanix.vancouvercanada.Radio105964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If no saved playlist could be loaded, it is rebuilt from the bundled resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.fenvanix.vancouvercanada.Radio105964.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once saved.
			}
			else if ("com.fenvanix.vancouvercanada.Radio105964.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as after a load, except nothing is saved here, because the expand
				// request already asked the manager to save. The refresh spinner is hidden in
				// either case.
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio105964_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheEnabled();
				}
				hideRefreshProgress();
			}
			else if ("com.fenvanix.vancouvercanada.Radio105964.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status string is parsed with valueOf, so it must name a PlaylistStatus
				// constant. Only an expansion error needs handling here, and it only hides the
				// refresh spinner.
				final String status = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS");
				if (status != null) {
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						default:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							return;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}
	
	// Keeps the service's playback position when it gets the new copy of the playlist.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(playlist)) {
					// A service playing another playlist is left untouched and is not handed the
					// new one.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only if it still points at its current
					// item. Otherwise the current item is searched for in the new list, first as
					// an item and then by uri; for example, a track re-ordered from index 2 to
					// index 5 is found again at 5.
					int playIndex = servicePlaylist.getCurrentIndex();
					if (playIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							playIndex = newPlaylist.indexOf(audioItem);
							if (playIndex == -1) {
								playIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else {
							playIndex = -1;
						}
					}
					// An index the new list cannot hold leaves its current index unchanged.
					if (newPlaylist.isValidIndex(playIndex)) {
						newPlaylist.setCurrentIndex(playIndex);
					}
				}
				// The service's state is copied so savePlaylistState stores what the service is
				// actually doing.
				newPlaylist.playbackState = audioService.getState();
			}
			// Also reached when the service had no playlist, which gives it this one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Records the pending request first, because the answer may come back later through a dialog,
	 * onRequestPermissionsResult or onActivityResult. With storage permission already granted it
	 * sets the sound at once; otherwise it asks, showing an explanation first when the platform
	 * says one is due.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int index)
	{
		permissionRequestCode = ringtoneType;
		permissionRequestItem = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which)
					{
						// Only the positive button goes on to the system request; any other button
						// clears the pending request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio105964.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							default:
								permissionRequestCode = -1;
								permissionRequestItem = -1;
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionRequestItem = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionRequestItem = -1;
					}
				});
			}
			else {
				// The menu group is used as the request code, so onRequestPermissionsResult can
				// tell which kind of sound to set.
				ActivityCompat.requestPermissions(this, new
						String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		}
		else {
			switch (ringtoneType) {
				case MENU_RINGTONE:
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case MENU_NOTIFICATION_SOUND:
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MENU_ALARM_SOUND:
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			permissionRequestItem = -1;
		}
	}
	
	/**
	 * Below API 23 (Marshmallow) no separate grant exists for writing system settings, so writing
	 * is treated as allowed there.
	 */
	private boolean canWriteSettings()
	{
		// Check for WRITE_SETTINGS
		final boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(Radio105964.this);
		}
		else {
			canWrite = true; // Pre-Marshmallow, always
		}
		return canWrite;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			// 50 is the request code requestWriteSettingsPermission uses for the settings screen.
			// On return the grant is checked again instead of reading resultCode.
			case 50:
				// Returning from the write settings screen
				if (canWriteSettings()) {
					// The stored request is resumed, and it next passes through the
					// storage-permission step.
					if (permissionRequestCode != -1 && permissionRequestItem != -1) {
						setRingtoneWithPermission(permissionRequestCode, permissionRequestItem);
					}
				}
				else {
					permissionRequestCode = -1;
					permissionRequestItem = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Stores the pending request and, if the user agrees, opens the system screen where this
	 * package can be allowed to modify settings, expecting the answer in onActivityResult with
	 * code 50.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int index)
	{
		permissionRequestCode = ringtoneType;
		permissionRequestItem = index;
		// Ask the user if they want to go to the prefs screen to authorise us to change settings
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which)
			{
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Launch settings, allowing user to modify settings permission
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fenvanix.vancouvercanada"));
						startActivityForResult(intent, 50);
						break;
					default:
						permissionRequestCode = -1;
						permissionRequestItem = -1;
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						permissionRequestItem = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionRequestItem = -1;
			}
		});
	}
	
	/**
	 * The request code is the menu group, which selects the sound type, and the position comes
	 * from the stored request. An empty result array means the request was cancelled. The pending
	 * request is cleared for every code, including codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case MENU_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionRequestItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MENU_NOTIFICATION_SOUND:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionRequestItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_ALARM_SOUND:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionRequestItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionRequestItem = -1;
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument.
		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id holds the playlist position; -1 is handed straight to the superclass.
		final int position = item.getItemId();
		
		if (position != -1) {
			switch (item.getGroupId()) {
				// Only records the item and opens the progress dialog. onPrepareDialog for that
				// dialog starts the actual fetch.
				case MENU_TRACK_INFO:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLive();
							pendingTrackItem = audioItem;
							showDialog(3); // progress
						}
					}
					break;
				case MENU_RINGTONE:
					// Each sound type is offered only when its flag is on. Without write-settings
					// access the settings screen comes first; the storage permission is handled
					// after that.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(MENU_RINGTONE, position);
						}
						else {
							requestWriteSettingsPermission(MENU_RINGTONE, position);
						}
						return true;
					}
					break;
				case MENU_NOTIFICATION_SOUND:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(MENU_NOTIFICATION_SOUND, position);
						}
						else {
							requestWriteSettingsPermission(MENU_NOTIFICATION_SOUND, position);
						}
						return true;
					}
					break;
				case MENU_ALARM_SOUND:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(MENU_ALARM_SOUND, position);
						}
						else {
							requestWriteSettingsPermission(MENU_ALARM_SOUND, position);
						}
						return true;
					}
					break;
				case MENU_SHARE:
					if (shareEnabled) {
						Intent share = null;
						
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String itemDescription = describeItem(audioItem);
								
								// When no description could be built, the station name is shared
								// instead.
								if (itemDescription.length() == 0) {
									itemDescription = getString(R.string.listening_to, StationNames.getName(this, appNameId));
								}
								share = new Intent(Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, itemDescription);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (share != null) {
							startActivity(share);
							return true;
						}
					}
					break;
				case MENU_PLAY:
				case MENU_PLAY_ALT:
					playTrackAt(position);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					return true;
				case MENU_PAUSE:
					// Pause and stop act only on the row the service is currently playing from
					// this playlist; for other rows nothing is sent.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pause);
					}
					break;
				case MENU_STOP:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stop);
					}
					break;
				// Rewinds the track to zero: through the service when it is the current track, and
				// in the cache's stored progress whenever the cache service is bound. Rows are
				// redrawn only if something was reset.
				case MENU_PIN_TRACK:
					if (audioService != null && playlist != null) {
						boolean needNotify = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getUri(position), 0);
							}
							needNotify = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(position), 0);
							needNotify = true;
						}
						if (needNotify) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Downloads the track and arranges for it to play when the download finishes. The
				// PendingIntent replays it through AudioService with its index, playlist id,
				// manager prefix, title and a second PendingIntent that reloads the saved playlist
				// file. Separate request codes from RequestCodes.next keep the two PendingIntents
				// from being merged, since their request codes are part of how the system tells
				// PendingIntents apart.
				case MENU_DOWNLOAD:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							// Download the track and play it once cached.
							final int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String itemTitle = audioItem.title;
							
							final Intent listenAgain = new Intent("com.fenvanix.vancouvercanada.audio.action.PLAY", null, this, AudioService.class);
							listenAgain.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", position);
							listenAgain.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								listenAgain.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							listenAgain.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_MANAGER_PREFIX", Radio105964_PlaylistManager.getActionPrefix());
							if (itemTitle != null && !itemTitle.isEmpty()) {
								listenAgain.putExtra("com.fenvanix.vancouvercanada.extra.TITLE", itemTitle);
							}
							Intent loadIntent = Radio105964_PlaylistManager.createLoadIntent(this, "Radio105964_playlist.json");
							listenAgain.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							final PendingIntent callbackIntent = PendingIntent.getService(this, requestCode, listenAgain, 0);
							if (callbackIntent != null) {
								// A bound cache service takes the request directly; otherwise the
								// same data goes to the cache service in a start intent.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, callbackIntent);
								}
								else {
									final Intent download = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									download.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
									download.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", true);
									download.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY_INTENT", callbackIntent);
									startService(download);
								}
							}
							else {
								Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
								toast.show();
								return true;
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
							return true;
						}
					}
					break;
				// Downloads without the play callback; live streams and non-downloadable items are
				// ignored.
				case MENU_DOWNLOAD_ONLY:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri);
							}
							else {
								final Intent download = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
								download.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", false);
								startService(download);
							}
						}
					}
					break;
				case MENU_DELETE_FILE:
					// Only a bound cache service handles this group; it cancels the item's
					// download by uri.
					if (playlist != null && audioCacheService != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case MENU_DELETE_TRACK:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Deletes the cached file through the bound service, or through a
							// start intent when the service is not bound.
							if (audioCacheService != null) {
								audioCacheService.deleteFile(audioItem.uri);
							}
							else {
								final Intent delete = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								delete.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
								startService(delete);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		}
		else {
			return super.onContextItemSelected(item);
		}
		// Groups that break out of the switch still report the item as handled.
		return true;
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, final int position)
	{
		// Builds a menu only for a valid row. The item's title becomes the header and track info
		// is offered, while the sound and share entries follow their flags; the ringtone entry
		// also needs telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Puts an empty playlist with the resource path and modes into the manager's static holder,
	 * then asks the manager to fill it from the resource arrays and save it afterwards. The
	 * refresh spinner stays up until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist()
	{
		final Intent expandIntent = new Intent("com.fenvanix.vancouvercanada.Radio105964.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio105964_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio105964/radio_playlist_479404_504518_105964";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// The class name is the playlist id, so playlists built here and in onCreate carry the
		// same id.
		builder.id = getClass().getName();
		Radio105964_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID", R.array.Radio105964_track_files);
		expandIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio105964_track_titles);
		expandIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio105964_track_descriptions);
		expandIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio105964_track_types);
		expandIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105964_playlist.json");
		expandIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshProgress();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio105964_activity_title);
		// The controls are inflated into the stub; if inflation yields no view, the area is
		// hidden.
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.radio_controls);
			controlStub.setInflatedId(-1);
			if (controlStub.inflate() == null) {
				controlStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the list skip re-measuring itself when row contents change.
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appNameId == -1) {
			appNameId = StationNames.getDefaultId(this);
		}
		
		boolean alreadyLoadedHtml = false;
		
		// Restores the track-info dialog, title line and refresh flags. The keys must match those
		// written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was in progress counts as already loaded, which makes the playlist load
			// below accept cached data of any age.
			if (pendingTrackItem != null) {
				alreadyLoadedHtml = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		final Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// Autoplay comes from the launching intent only on a fresh start, never after
			// recreation.
			autoPlayIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnStart = (savedInstanceState == null && !fromNotification);
		
		// While the manager is idle, an expandable playlist is loaded from its saved file with a
		// maximum age of 86400000 ms (24 hours), or 0 while track info is shown or pending. A
		// fixed playlist is built straight from the resources.
		if (!Radio105964_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio105964_track_types, R.array.Radio105964_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				startPlaylistLoad(!showingTrackInfo && !alreadyLoadedHtml ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio105964/radio_playlist_479404_504518_105964";
				Playlist.PlaylistExpander loaded = builder
					.withResources(this, R.array.Radio105964_track_files, R.array.Radio105964_track_titles, R.array.Radio105964_track_descriptions, R.array.Radio105964_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			// While the manager is busy, its result arrives by broadcast once onStart has
			// registered the receiver; only the spinner is restored here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio105964_track_types, R.array.Radio105964_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio105964_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// Volume keys adjust the music stream while this screen has focus.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		// -1 asks applyToolbarColors to take the text color from the toolbar theme.
		applyToolbarColors(-1);
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// -1 means no swatch, so only the text colors are applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
			if (controlBar != null) {
				controlBar.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}
	
	/**
	 * The accent comes from the argument or, for -1, from the toolbar theme's text color; it tints
	 * the play, pause and stop icons and both text lines. accentColorDark is derived from the
	 * theme but is not applied to any view here.
	 */
	private void applyToolbarColors(int toolbarTextColor)
	{
		if (toolbarTextColor == -1) {
			final int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else {
			accentColor = toolbarTextColor;
		}
		accentColorDark = accentColor;
		final int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			accentColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), accentColor);
		}
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitleText = (TextView) findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(accentColor);
		}
		final TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(accentColor);
		}
		button = (ImageView) findViewById(R.id.stop);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// After returning to the activity, an expanded playlist is rebuilt from the resources and
		// a saved one is reloaded with the 24-hour limit.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio105964_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	private static String formatTime(int time)
	{
		return TimeFormatter.format(time);
	}
	
	/**
	 * Called from the task callbacks. It clears the fetch state at once and posts the dialog swap
	 * to the main handler: the progress dialog is removed and the info dialog is shown.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats)
	{
		trackInfoTask = null;
		pendingTrackItem = null; // finished getting info
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run()
				{
					removeDialog(3);
					// No stats, or the empty() sentinel, gives a title-only dialog.
					if (listenerStats == null || listenerStats == ListenerStats.empty()) {
						trackTitle = audioItem.title;
						trackShoutcast = "";
					}
					else {
						final String lineSep = System.getProperty("line.separator");
						// A non-empty song title is appended after a blank line, for example
						// "Station" then "Artist - Song".
						if (listenerStats.getSongTitle().length() > 0) {
							trackTitle = audioItem.title + lineSep + lineSep + listenerStats.getSongTitle();
						}
						else {
							trackTitle = audioItem.title;
						}
						// A status of 0 reads as offline and any other value as online, followed
						// by lines with current and unique listeners, peak, maximum and bitrate.
						trackShoutcast = getString(listenerStats.status == 0 ? R.string.metadata_status_offline
							: R.string.metadata_status_online) +
							lineSep + getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners) + lineSep +
							getString(R.string.metadata_peak_listeners, listenerStats.peakListeners) + lineSep +
							getString(R.string.metadata_max_listeners, listenerStats.maxListeners) + lineSep +
							getString(R.string.metadata_bitrate, listenerStats.bitrate);
					}
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each section's heading, rule and text are shown only when its field is
				// non-empty, and hidden with GONE otherwise, so empty sections take no space.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						titleTextView.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
					}
					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Restore the scroll position once the layout has settled.
								scrollView.post(new Runnable() {
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Preparing the progress dialog starts the fetch, so each showDialog with this id
			// starts a new fetch for pendingTrackItem.
			case 3: {
				final AudioItem audioItem = pendingTrackItem;
				if (audioItem != null) {
					// A live stream is queried for listener stats unless its last request failed;
					// a failed stream goes straight to the title-only dialog.
					if (audioItem.type.isLive()) {
						if (isNewHtml(audioItem.uri)) {
							pendingTrackItem = audioItem;
							StreamInfoTask2 streamTask = new StreamInfoTask2(new StreamInfoTask2.ResultListener() {
								@Override
								public void onResult(ListenerStats listenerStats)
								{
									showTrackInfo(audioItem, listenerStats);
								}

								@Override
								public void onError(String url, int code)
								{
									// Codes -1 (no stats page) and -3 (unreadable numbers) keep
									// the url, so its stats are not asked for again.
									if (code == -1 || code == -3) {
										lastBadHtml = url;
									}
								}
							});
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{audioItem.uri});
						}
						else {
							showTrackInfo(audioItem, ListenerStats.empty());
						}
					}
					else {
						// Other items are read by an asset task or a stream task. Both report
						// through the same callback, which shows the dialog without stats.
						pendingTrackItem = audioItem;
						final TrackDetailsListener callback = new TrackDetailsListener() {
							@Override
							public void onTrackInfo(TrackDetails details)
							{
								showTrackInfo(audioItem, ListenerStats.empty());
							}
						};
						if (audioItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try {
								// Asset uris are relative to the playlist's folder; for example,
								// folder "music" and uri "a.mp3" open "music/a.mp3".
								String trackUrl = audioItem.uri;
								String trackFolder = playlist != null ? playlist.folder : null;
								if (trackFolder != null && !"".equals(trackFolder)) {
									trackUrl = trackFolder + "/" + trackUrl;
								}
								AssetFileDescriptor trackAssetFD = getAssets().openFd(trackUrl);
								assetTask.execute(new AssetFileDescriptor[]{trackAssetFD});
							}
							catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null; // finished getting info
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run()
										{
											removeDialog(3);
											showTrackInfo(audioItem, ListenerStats.empty());
										}
									});
								}
							}
						}
						else {
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{audioItem.uri});
						}
					}
				}
				else {
					// With no item pending, the progress dialog is simply dismissed.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run()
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
	protected void onPause()
	{
		super.onPause();
		// Saves the scroll position and playback index each time the activity leaves the
		// foreground.
		savePlaylistState();
		retainedInstance = false;
	}
	
	/**
	 * Shows the service's position and re-posts itself every 1000 ms while the service is playing,
	 * so the loop ends on its own when playback stops. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run()
		{
			if (audioService == null) {
				return;
			}
			else if (seekBar != null) {
				final int progress = audioService.getPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTimeText(formatTime(progress));
				}
				else {
					seekBar.setProgress(progress);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				isProgressEnabled();
				final int progress = audioService.getPosition();
				if (progress != -1) {
					setCurrentTimeText(formatTime(progress));
				}
				else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	
	@Override
	public void onClick(View v)
	{
		if (v != null) {
			final int id = v.getId();
			// Play hands the current playlist to the service and sends the playlist's current
			// index, or 0 without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					play.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
					play.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
					startService(play);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pause);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}
			}
			else if (id == R.id.prev) {
				// Previous and next go to the service when it plays this playlist; otherwise they
				// only move the local index and redraw the rows.
				if (isPlayingThisPlaylist()) {
					Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prev);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(next);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggle shuffle / sequential
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycle through repeat mode: off, loop track, repeat list
				final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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
	 * Applies the mode to both the local copy and the service's copy, then commits it
	 * synchronously under PLAYLIST_MODE, where getPlaylistMode reads it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, final String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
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
	 * Sets the mode on the service and the local playlist and commits it under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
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
	
	/**
	 * One Toast is reused, so quick toggles replace the text instead of queueing messages.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	// Fixed feature switches for this activity.
	private static boolean isCacheRefreshEnabled()
	{
		return false;
	}
	
	private static boolean isProgressEnabled()
	{
		return true;
	}
	
	private static boolean isNowPlayingEnabled()
	{
		return true;
	}
	
	private static boolean isCacheEnabled()
	{
		return false;
	}
	
	/**
	 * True only when the cache service is bound, the name is non-empty and the file at the cache's
	 * local path exists.
	 */
	private boolean isDownloaded(String fileName)
	{
		return (audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getLocalPath(fileName)).exists());
	}
	
	private void stopBlinker()
	{
		// Stops the blinker and makes sure the time display is left visible, not stuck hidden.
		if (progressBlinker != null && timeCurrentView != null) {
			progressBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Reconciles the cache service's record for each playlist item with the files on disk and the
	 * service's playback state, and returns whether rows need redrawing. Its activity field must
	 * be assigned before execute, because doInBackground reads it.
	 */
	final class PlaylistCacheTask extends AsyncTask
	{
		Radio105964 activity;
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean needRefresh = false;
			
			if (currentPlaylist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService audioCacheService = activity.audioCacheService;
				}
				return new Boolean(needRefresh);
			}
			boolean storageAvailable = NetworkState.isStorageAvailable();
			boolean networkAvailable = NetworkState.isOnline();
			
			// Without a playback service, a pinned item stays pinned only if storage is available
			// and its file exists, or else it is unpinned. A downloaded, unpinned item is pinned
			// if its file exists, or else its state is reset to NONE.
			if (activity.audioService == null) {
				final int playlistSize = activity.playlist.size();
				for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
					AudioItem item = activity.playlist.getItem(i);
					
					if (item == null) {
						continue;
					}
					String uri = item.uri;
					if (!activity.audioCacheService.isDownloaded(uri)) {
						continue;
					}
					CacheItem cacheItem = activity.audioCacheService.getItem(uri);
					if (cacheItem.pinned) {
						if (storageAvailable && activity.isDownloaded(cacheItem.fileName)) {
							continue;
						}
						activity.audioCacheService.setPinned(uri, false);
					}
					else {
						if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
							continue;
						}
						if (storageAvailable && activity.isDownloaded(cacheItem.fileName)) {
							activity.audioCacheService.setPinned(uri, true);
						}
						else {
							activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
						}
					}
					needRefresh = true;
				}
			}
			else {
				// With a service, the same pinning rules apply. Queued items start downloading
				// when online, stale PLAYING or STREAMING states become STOPPED, and the current
				// item gets its state from the service. When another playlist is playing,
				// currentItem is AudioItem.empty(), and isCurrent is only acted on together with
				// isPlaying.
				final boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
				final int playlistSize = activity.playlist.size();
				for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
					AudioItem item = activity.playlist.getItem(i);
					
					if (item == null) {
						continue;
					}
					String uri = item.uri;
					boolean isCurrent = item.isSameAs(currentItem);
					if (activity.audioCacheService.isDownloaded(uri)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(uri);
						if (cacheItem.pinned) {
							boolean keep = (storageAvailable && activity.isDownloaded(cacheItem.fileName));
							if (!keep) {
								activity.audioCacheService.setPinned(uri, false);
								needRefresh = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean keep = (storageAvailable && activity.isDownloaded(cacheItem.fileName));
							if (keep) {
								activity.audioCacheService.setPinned(uri, true);
							}
							else {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}
							needRefresh = true;
						}
						CacheItem.CacheState itemStatus = cacheItem.state;
						if (networkAvailable && itemStatus == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && !item.type.isLive()) {
								activity.audioCacheService.downloadFile(item.uri);
							}
						}
						else if ((itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrent)) {
							activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
							needRefresh = true;
						}
					}
					if (isPlaying && isCurrent) {
						CacheItem.CacheState itemStatus;
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								itemStatus = CacheItem.CacheState.STREAMING;
							}
							else {
								itemStatus = CacheItem.CacheState.PLAYING;
							}
						}
						else if (activity.audioService.isPaused()) {
							itemStatus = CacheItem.CacheState.PAUSED;
						}
						else {
							continue; // no need to update
						}
						activity.audioCacheService.setItemStatus(uri, itemStatus);
						needRefresh = true;
					}
				}
			}
			return new Boolean(needRefresh);
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Object o)
		{
			Boolean needRefresh = (Boolean) o;
			// A cancelled run never touches the list.
			if (!isCancelled() && needRefresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Checks, in this order, that external storage is mounted, that a playlist exists, that the
	 * index is valid, that the track is not live, and that a ringtone has telephony. Each failure
	 * shows its own toast. It then passes the item, folder and type to SetRingtoneService.
	 */
	private void setAsRingtone(final int current, final int type)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// external storage cannot be written, so leave.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = null;
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		else if (playlist.isValidIndex(current)) {
			audioItem = playlist.getItem(current);
		}
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem.type.isLive()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		
		Intent fileIntent = new Intent(this, SetRingtoneService.class);
		fileIntent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_ITEM", audioItem);
		fileIntent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		fileIntent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_TYPE", type);
		startService(fileIntent);
	}
	
	/**
	 * Only the three RingtoneManager types used in this class are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		final int typeStringId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeStringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeStringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeStringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeStringId);
	}
	
	/**
	 * Creates the adapter on first use, with this activity as all three listeners, and otherwise
	 * swaps in the new playlist. The saved scroll position is then restored. The autoplay rules
	 * from onServiceConnected are applied here too, for when the playlist arrives after the
	 * service.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView
				.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio105964));
		}
		else {
			AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
			if (audioAdapter != null) {
				audioAdapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrackAt(autoPlayIndex);
				}
				autoPlayIndex = -1;
			}
			else {
				// Nothing to play and nothing to reset when neither autoplay request is pending.
				if (!autoPlayOnStart) {
					return;
				}
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrackAt(0);
				}
			}
			autoPlayOnStart = false;
		}
	}
	
	private void refreshPlaybackUi()
	{
		// Does nothing unless the service plays this playlist. The title is reset only when no
		// title view is cached, and the progress loop restarts only while playing.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitleText(audioService.getNowPlayingText());
				}
				final int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? formatTime(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	private void updatePlayPauseButtons(boolean mightBePlaying)
	{
		// Play and pause swap places, so exactly one of them is visible, and pause shows only
		// while this playlist is the one playing.
		boolean playing = mightBePlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read from the live view at save time, so rotation keeps
		// the reading position.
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
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	private void savePlaylistState()
	{
		if (layoutManager != null) {
			// -1 means no row is fully visible, which is stored as 0.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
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
	 * Hands the playlist over through the manager's static holder, then asks the manager to write
	 * it; success is broadcast as PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		final Intent saveIntent = new Intent("com.fenvanix.vancouvercanada.Radio105964.PlaylistManager.action.SAVE", null, this, Radio105964_PlaylistManager.class);
		saveIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105964_playlist.json");
		Radio105964_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	/**
	 * The manager reports PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when it cannot use the saved
	 * file.
	 */
	private void startPlaylistLoad(final long maxCacheAge)
	{
		final Intent loadIntent = new Intent("com.fenvanix.vancouvercanada.Radio105964.PlaylistManager.action.LOAD", null, this, Radio105964_PlaylistManager.class);
		loadIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105964_playlist.json");
		loadIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
		startService(loadIntent);
	}
	
	private SharedPreferences getPrefs()
	{
		// This shared store keeps the shuffle and repeat modes, separate from the per-activity
		// preferences that hold the list position and playback index.
		return getSharedPreferences("com.fenvanix.vancouvercanada.AudioActivity", Context.MODE_PRIVATE);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	private boolean hasTelephony()
	{
		TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony service is treated as having telephony; only PHONE_TYPE_NONE counts
		// as none.
		return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		streamMode = PodcastPreferences.getPlayerType(this);
		// Binds with a START intent for player type 3 unless a connection exists or is already
		// pending.
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			final Intent startIntent = new Intent("com.fenvanix.vancouvercanada.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.fenvanix.vancouvercanada.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter("com.fenvanix.vancouvercanada.Radio105964.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.fenvanix.vancouvercanada.Radio105964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.fenvanix.vancouvercanada.Radio105964.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.fenvanix.vancouvercanada.Radio105964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.fenvanix.vancouvercanada.Radio105964.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
			}
		}
		// Updates the controls at once if the service is already known; otherwise
		// onServiceConnected does it.
		refreshPlaybackUi();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is saved only while the manager is not already saving or expanding.
		if (playlistExpandable && !Radio105964_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (audioBound) {
			// After unbinding, audioService still points at the last service; the receivers are
			// dropped so no broadcast reaches a stopped activity.
			unbindService(audioServiceConnection);
			audioBound = false;
			audioBinding = false;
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
		// Cached views are dropped so the next lookups find them again after the activity
		// restarts.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}
	
	private void showRefreshProgress()
	{
		// Expanding the refresh item's action view shows the spinner; without the item, the
		// request is kept for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressPending = false;
		}
		else {
			// Show it once the refresh menu item exists.
			refreshProgressPending = true;
		}
	}
	
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressPending = false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists, and a spinner requested earlier
		// is shown as soon as the item is available.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean status = false;
		Playlist.RepeatMode repeatMode;
		// The shuffle cases leave status false, so the superclass is also consulted for them.
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				status = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				status = true;
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			case R.id.share: {
				status = true;
				String itemDescription = "";
				
				// With a track loaded, the share text is the now-playing line plus the uri when
				// shareable; otherwise the current playlist item is described, and finally the
				// station name is used.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						itemDescription = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareable()) {
						if (itemDescription.length() > 0) {
							itemDescription += " ";
						}
						itemDescription += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					itemDescription = describeItem(playlist.getCurrentItem());
				}
				if (itemDescription.length() == 0) {
					itemDescription = getString(R.string.listening_to, StationNames.getName(this, appNameId));
				}
				final Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, itemDescription);
				startActivity(share);
				break;
			}
			case R.id.repeat_mode_off:
				repeatMode = Playlist.RepeatMode.OFF;
				status = playlist != null;
				if (status) {
					setRepeatMode(repeatMode, null);
				}
				break;
			case R.id.repeat_mode_single:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				status = playlist != null;
				if (status) {
					setRepeatMode(repeatMode, null);
				}
				break;
			case R.id.repeat_mode_all:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				status = playlist != null;
				if (status) {
					setRepeatMode(repeatMode, null);
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.stop:
				status = true;
				if (audioService != null) {
					final Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}
				break;
			default:
				break;
		}
		if (status) {
			return true;
		}
		else if (super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
			case 2:
				final LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its fields. Either closing the dialog with OK or
				// cancelling it clears showingTrackInfo.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int i)
							{
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
			case 3: {
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the running fetch and clears its
						// state, so no info dialog follows.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}
	
	@Override
	public final void onItemClick(final int position)
	{
		// Negative positions from the adapter are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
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
		// The fetch is cancelled so its callback cannot post dialogs for a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
}
