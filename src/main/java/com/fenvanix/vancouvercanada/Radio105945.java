/*
 * Runs a radio station list screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, previous and next commands to a bound AudioService as intents. Playback
 * state comes back as local broadcasts, which the inner receivers turn into seek bar, time, title
 * and button updates. Playlist manager broadcasts replace the shared playlist field after a load
 * or expand. The service binding and the receivers are set up in onStart and released in onStop,
 * so broadcast-driven updates only happen between those calls. Track info is fetched by background
 * tasks behind a progress dialog and then shown in a second dialog. Ringtone, notification and
 * alarm requests go through permission flows that keep the pending request in two fields.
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

import com.fenvanix.vancouvercanada.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and as the row click and row context menu
 * listener for the list adapter, so list rows and buttons both end in the handlers below.
 */
public class Radio105945 extends AndromoActivity implements View.OnClickListener,
	AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * BroadcastReceiver that is registered as an observer for AudioService broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * LocalBroadcastManager delivers on the main thread, so this method can touch views
		 * directly. Each recognised action leads to one kind of UI update.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// If another playlist is playing just ignore these events
			if ( !isPlayingThisPlaylist() )
				return;

			if ( "com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED".equals(action) )
			{
				String stateStr = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.STATE");
				intent.getIntExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 0);
				// The broadcast must carry a STATE extra that names a PlaybackState constant; a
				// missing or unknown name makes valueOf throw instead of being ignored.
				switch ( AudioService.PlaybackState.valueOf(stateStr) )
				{
				case Stopped:
					// The seek bar is looked up again here because onStop sets the field to null,
					// and a Stopped event can arrive before anything else restores it.
					if ( seekBar == null )
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if ( seekBar != null )
						seekBar.setProgress(0);
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					// Stopping the blinker alone could leave the time text in its hidden half of a
					// blink, so it is forced visible again.
					if ( blinker != null && timeView != null )
					{
						blinker.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					// When the title already shows the "no track" placeholder it is kept; any
					// other title is blanked when playback stops.
					if ( statusText != null && !statusText.equals(getString(R.string.no_track)) )
						setTrackTitle("");
					break;
				case Preparing:
					if ( audioService != null )
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					if ( blinker != null && timeView != null )
					{
						blinker.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					if ( seekBar != null )
						seekBar.setProgress(0);
					setTimeText("0:00");
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					if ( blinker != null && timeView != null )
					{
						blinker.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					break;
				// Paused is the only state that starts the blinker, so the elapsed time flashes
				// while paused; the other three states stop it.
				case Paused:
					updatePlayPauseButtons(false);
					if ( blinker != null )
						blinker.start();
					break;
				}
				// Every state change redraws the whole list so that each row can reflect the new
				// playback state. This relies on recyclerView having been set in onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else if ( "com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED".equals(action) )
			{
				if ( seekBar != null )
				{
					// The position extra defaults to 0 and is used both as the seek bar progress
					// and, through TimeFormatter, as the time label, so both share the same unit.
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
			else if ( "com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
			{
				String titleStr = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.NOW_PLAYING_TEXT");
				// A null or empty title falls back to the "no track" string. When the service is
				// stopped, a real title is replaced by an empty one, unless the screen currently
				// shows the placeholder or has no status text yet.
				if ( titleStr == null || titleStr.length() == 0 )
					titleStr = getString(R.string.no_track);
				else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped )
				{
					if ( statusText != null && !statusText.equals(getString(R.string.no_track)) )
						titleStr = "";
				}
				setTrackTitle(titleStr);
			}
			else if ( "com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED".equals(action) )
			{
			}
			else if ( "com.fenvanix.vancouvercanada.broadcast.ERROR".equals(action) )
			{
				// An error with no message leaves the current title unchanged.
				String errorStr = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.ERROR_MESSAGE");
				if ( errorStr != null )
					setTrackTitle(errorStr);
			}
		}
	}

	/**
	 * BroadcastReceiver that is registered as an observer for PlaylistManager broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The actions carry the manager's per-screen prefix, so broadcasts from other screens'
			// playlist managers do not match any branch.
			String action = intent.getAction();

			if ( "com.fenvanix.vancouvercanada.Radio105945.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
			{
				// If the audio service has no playlist or is playing this playlist, then we need to make sure it is
				// playing the new Playlist
				boolean isCurrentPlaylist = (audioService != null) &&
									   ((audioService.getPlaylist() == null) ||
									   audioService.getPlaylist().isSamePlaylist(playlist));

				// The repeat and shuffle modes are captured before the playlist is replaced. The
				// loaded playlist then gets repeat OFF and the saved shuffle preference, not
				// whatever modes it was stored with.
				Playlist.RepeatMode repeatMode = getRepeatModeOff();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// The loaded playlist is read from the manager's static holder, not from the
				// intent; a null value leaves this screen's playlist untouched.
				Playlist newPlaylistVal = Radio105945_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylistVal != null )
				{
					playlist = newPlaylistVal;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service's current track position is carried into the new playlist before
					// the list is redrawn and the playlist is saved, so the highlighted row and
					// the saved file both match what is playing.
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					// isCurrentPlaylist was computed against the old playlist field before it was
					// replaced. A service that had no playlist, or had this one, is switched to
					// the new object.
					if ( isCurrentPlaylist )
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					// updatePlaybackUi does not start the blinker, so a service that is already
					// paused on this playlist needs it started here.
					if ( (audioService != null) &&
						 isPlayingThisPlaylist() &&
						 (audioService.getState() == AudioService.PlaybackState.Paused) )
					{
						if ( blinker != null )
							blinker.start();
					}
				}
			}
			else if ( "com.fenvanix.vancouvercanada.Radio105945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
			{
				// Expand playlist
				reloadPlaylist();
			}
			else if ( "com.fenvanix.vancouvercanada.Radio105945.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
			{
				// If the audio service has no playlist or is playing this playlist, then we need to make sure it is
				// playing the new Playlist
				boolean isCurrentPlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatModeOff();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylistVal = Radio105945_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylistVal != null )
				{
					playlist = newPlaylistVal;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					if ( isCurrentPlaylist )
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			}
			else if ( "com.fenvanix.vancouvercanada.Radio105945.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
			{
			}
			else if ( "com.fenvanix.vancouvercanada.Radio105945.PlaylistManager.broadcast.ERROR".equals(action) )
			{
				// The status extra key uses a different prefix from the action names. valueOf
				// throws on a status name that is not a PlaylistStatus constant.
				String statusErrorString = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS");
				if ( statusErrorString != null )
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusErrorString);
					switch ( status )
					{
					// Only an expansion error needs UI work, because only expansion starts the
					// refresh spinner.
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					}
				}
			}
		}
	}

	/**
	 * BroadcastReceiver for AudioCacheService broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ( "com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET".equals(action) )
			{
			}
			else if ( "com.fenvanix.vancouvercanada.SetRingtoneService.ERROR".equals(action) )
			{
			}
		}
	}

	// private interface
	private static boolean enabled = true;
	/**
	 * One static helper is shared by all instances; isParentReachable asks it whether the parent
	 * screen can be navigated to.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info dialog's text. onSaveInstanceState writes it and
	 * onPrepareDialog restores it, so the dialog reopens at the same place after the activity is
	 * recreated.
	 */
	int trackInfoScrollY;
	/**
	 * setTrackInfo fills these six strings, onPrepareDialog reads them, and they are saved in the
	 * bundle so the dialog can be rebuilt without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null while the progress dialog is open,
	 * cleared when results arrive or the fetch is cancelled, and saved so a recreated activity can
	 * restart the fetch.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;

	/**
	 * Last stream URL whose status lookup failed with code -1 or -3. isNewTrackHtml compares
	 * against it so the status lookup is not repeated for that stream.
	 */
	volatile String lastBadHtml;

	/**
	 * Restored from the bundle, and also decides whether onStop saves the playlist and onRestart
	 * reloads it.
	 */
	private boolean playlistExpandable;		// True if the playlist has station tracks that should be expanded from a table
	/**
	 * Set on a fresh launch that did not come from a notification; onServiceConnected or
	 * refreshList uses it once to start track 0, then clears it.
	 */
	private boolean autoPlay;
	private boolean retainedInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Holds the refresh menu item only while the menu has one. refreshSpinning records a spin
	 * request made before the menu existed, so onCreateOptionsMenu can start it later.
	 */
	private MenuItem refreshItem;
	private boolean refreshSpinning;
	private boolean refreshNeeded;		// True if playlist has station tracks, meaning it can be refreshed

	// Track displayed dialogs
	boolean showingTrackInfo;

	// Properties related to audio service.
	private Playlist playlist;
	private CacheRequest cacheHelper;
	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;

	/**
	 * These are null whenever they are unregistered. onStart registers only null ones, which
	 * prevents double registration across repeated onStart calls.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Runtime permission request codes. They are also stored in pendingRequestCode, where their
	 * value picks ringtone, notification or alarm as the target.
	 */
	final private static int RINGTONE_PERMISSION_REQUEST = 1;
	final private static int NOTIFICATION_PERMISSION_REQUEST = 2;
	final private static int ALARM_PERMISSION_REQUEST = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending ringtone request.
	 */
	final private static int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Ids passed to showDialog: one for the finished track-info dialog and one for the progress
	 * dialog shown while info is fetched.
	 */
	final private static int SHOWING_TRACK_INFO_DIALOG = 2;
	final private static int IMPORTING_CATALOG_URL_DIALOG = 3;

	/**
	 * Context menu group ids. onContextItemSelected chooses the action by group, while the item id
	 * carries the list position of the row.
	 */
	final private static int MENU_GROUP_RINGTONE = 1;
	final private static int MENU_GROUP_NOTIFICATION = 2;
	final private static int MENU_GROUP_ALARM = 3;
	final private static int MENU_GROUP_SHARE = 4;
	final private static int MENU_GROUP_TRACK_INFO = 6;
	final private static int MENU_GROUP_DOWNLOAD = 11;
	final private static int MENU_GROUP_DOWNLOAD_ALL = 12;
	final private static int MENU_GROUP_STOP_DOWNLOAD = 13;
	final private static int MENU_GROUP_SCROLL_TRACK = 14;
	final private static int MENU_GROUP_NONE = 15;
	final private static int MENU_GROUP_PAUSE = 16;
	final private static int MENU_GROUP_STOP = 17;
	final private static int MENU_GROUP_CLEAR = 18;
	final private static int MENU_GROUP_REMOVE = 19;

	/**
	 * serviceStarting keeps onStart from binding again while a bind is already pending. onStop
	 * resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private AudioService audioService;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Capability flags that decide which entries onCreateItemContextMenu adds and which context
	 * actions run.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareAction = true;

	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	private CacheSyncTask cacheSyncTask;
	/**
	 * -1 means no station name id has been resolved yet; onCreate fills in the default, which the
	 * share text fallbacks then use.
	 */
	int appNameId = -1;
	/**
	 * Mirrors the text last put in the title view. It is saved across recreation, and the
	 * receivers compare it with the "no track" string.
	 */
	private String statusText;
	private int toolbarColor;
	private int themeColor = -536870913;
	private int accentColor = -536870913;
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * -1 in both means no ringtone request is pending. The first field holds a permission request
	 * code and the second holds the list position of the chosen track.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	/**
	 * One Toast is reused, so quick successive messages replace each other instead of queueing.
	 */
	private Toast toast = null;
	private int lastRotation = -1;
	/**
	 * List position to auto-play, taken from the launching intent; -1 means none.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder must be a ServiceBinder. Its reference can yield null, which the checks
			// below allow for.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			if ( audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
			{
				if ( blinker != null )
					blinker.start();
			}
			// If the service already plays this same playlist, its object is adopted so that the
			// list and the service share one playlist. If the service has no playlist or an empty
			// one, this screen's playlist is handed over.
			if ( playlist != null && audioService != null )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ( servicePlaylist != null && servicePlaylist.size() != 0 )
				{
					if ( playlist.isSamePlaylist(servicePlaylist) )
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if ( adapter != null )
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// A requested track takes priority over plain autoPlay and ends the method. Since
				// && binds tighter than ||, playback starts when the service is stopped, or when
				// it is paused on another playlist. A service paused on this same playlist is left
				// for the user to resume.
				if ( autoPlayTrack >= 0 )
				{
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist )
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlay = false;
					return;
				}
				if ( autoPlay )
				{
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist )
						playTrack(0);
					autoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// The platform calls this only when the connection is lost, not on unbindService. The
			// audioService reference is kept as it is.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Selects the cache's data file and makes sure it is loaded before the cache service
			// is used by the download and removal actions.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.ensureLoaded("Radio105945_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheHelper = null;
		}
	};

	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the time label between visible and invisible; blinkVisible records
			// which half comes next.
			if ( timeView != null )
			{
				timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and time text once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The updater reschedules itself only while the service reports playing, so it stops
			// by itself after a pause or stop. It posts to the seek bar when there is one, and
			// otherwise to the time label.
			if ( audioService != null )
			{
				if ( seekBar != null )
				{
					int position = audioService.getPosition();
					// A position of -1 means none is known. Its time text becomes 0:00, and the
					// progress bar clamps the -1 to its minimum.
					if ( position != -1 )
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if ( audioService.isPlaying() )
						seekBar.postDelayed(Radio105945.this.progressUpdater, 1000L);
					return;
				}
				int position = audioService.getPosition();
				if ( position != -1 )
					setTimeText(TimeFormatter.format(position));
				else
					setTimeText("0:00");
				// The time label was looked up by setTimeText just above and is assumed present
				// when no seek bar exists.
				if ( audioService.isPlaying() )
					timeView.postDelayed(Radio105945.this.progressUpdater, 1000L);
			}
		}
	};

	@Override
	public void onItemClick(int positionClicked)
	{
		// Negative positions, such as the RecyclerView no-position value, are ignored.
		if ( positionClicked < 0 )
			return;

		playTrack(positionClicked);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// The row position becomes the item id of every entry, so onContextItemSelected can
		// recover the row from the chosen item.
		if ( playlist == null )
			return;
		if ( !playlist.isValidIndex(position) )
			return;
		AudioItem item = playlist.getItem(position);
		if ( item != null )
		{
			menu.setHeaderTitle(item.title);
			menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		// The ringtone entry also needs the device to have telephony, unlike the notification and
		// alarm entries.
		if ( canSetRingtone && hasTelephony() )
			menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		if ( canSetNotification )
			menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		if ( canSetAlarm )
			menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		if ( canShare )
			menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio105945_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the system write-settings screen: the result code is ignored and the
		// permission is checked directly. The pending request resumes if it was granted, and is
		// dropped otherwise.
		switch ( requestCode )
		{
		case WRITE_SETTINGS_REQUEST:
			if ( canWriteSettings() )
			{
				if ( pendingRequestCode != -1 && pendingRequestType != -1 )
					checkPermissionAndSetRingtone(pendingRequestCode, pendingRequestType);
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestType = -1;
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
		if ( view != null )
		{
			switch ( view.getId() )
			{
			case R.id.play:
				if ( audioService != null )
				{
					// The playlist is handed to the service before the play intent is sent, so the
					// track index in the extra refers to this screen's playlist. Without a
					// playlist, index 0 is sent.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
					startService(intent);

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if ( audioService != null )
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				break;
			case R.id.stop:
				if ( audioService != null )
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;
			case R.id.prev:
				// When the service is on another playlist, previous and next only move this
				// playlist's cursor and redraw the list; nothing starts playing.
				if ( isPlayingThisPlaylist() )
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else
				{
					if ( playlist != null )
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if ( isPlayingThisPlaylist() )
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else
				{
					if ( playlist != null )
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// The toggle reads the mode saved in preferences, not the playlist field, so it
				// follows what the last toggle stored.
				if ( getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL )
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;
			case R.id.indicator_repeat:
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A null
				// playlist counts as OFF, so the first tap gives ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch ( repeatMode )
				{
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				}
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Menu item ids hold list positions, so an id of -1 marks an item not built by
		// onCreateItemContextMenu and is passed to the base class.
		int position = item.getItemId();
		if ( position == -1 )
			return super.onContextItemSelected(item);

		boolean	handled = true;
		switch ( item.getGroupId() )
		{
		case MENU_GROUP_TRACK_INFO:
			if ( playlist != null )
			{
				AudioItem pendingItemVal = playlist.getItem(position);
				if ( pendingItemVal != null )
				{
					pendingItemVal.type.isLive();
					// Only the item is stored and the progress dialog opened; onPrepareDialog
					// starts the actual fetch from pendingItem.
					pendingItem = pendingItemVal;
					showDialog(IMPORTING_CATALOG_URL_DIALOG);
				}
			}
			break;
		case MENU_GROUP_RINGTONE:
			if ( canSetRingtone )
			{
				// Write-settings access is needed first. Without it, the system settings screen is
				// opened, and onActivityResult later continues into the storage permission check.
				if ( canWriteSettings() )
					checkPermissionAndSetRingtone(RINGTONE_PERMISSION_REQUEST, position);
				else	// open the write settings manager for this app
					requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, position);
			}
			break;
		case MENU_GROUP_NOTIFICATION:
			if ( canSetNotification )
			{
				if ( canWriteSettings() )
					checkPermissionAndSetRingtone(NOTIFICATION_PERMISSION_REQUEST, position);
				else	// open the write settings manager for this app
					requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, position);
			}
			break;
		case MENU_GROUP_ALARM:
			if ( canSetAlarm )
			{
				if ( canWriteSettings() )
					checkPermissionAndSetRingtone(ALARM_PERMISSION_REQUEST, position);
				else	// open the write settings manager for this app
					requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, position);
			}
			break;
		case MENU_GROUP_SHARE:
			if ( canShare )
			{
				Intent intent = null;
				String trackText = "";
				if ( this.playlist != null )
				{
					AudioItem trackItem = this.playlist.getItem(position);
					if ( trackItem != null )
					{
						trackText = buildTrackText(trackItem);
						// Defensive fallback to a station-name message when the built text is
						// empty.
						if ( trackText.length() == 0 )
							trackText = getString(R.string.listening_to, StationNames.getName(this, appNameId));

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, trackText);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if ( intent != null )
					startActivity(intent);
			}
			break;
		case MENU_GROUP_SCROLL_TRACK:
		case MENU_GROUP_NONE:
			playTrack(position);

			analyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case MENU_GROUP_PAUSE:
			if ( (this.audioService != null) && (this.playlist != null) )
			{
				// Pause, stop and clear only act on the row that is the service's current track
				// within this same playlist.
				if ( this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position) )
				{
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
			}
			break;
		case MENU_GROUP_STOP:
			if ( (this.audioService != null) && (this.playlist != null) )
			{
				if ( this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position) )
				{
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
			}
			break;
		case MENU_GROUP_CLEAR:
			if ( this.audioService != null && this.playlist != null )
			{
				boolean handle = false;
				// If menu is for the track that is playing
				if ( this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position) )
				{
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					this.audioService.resetPosition();
					handle = true;
				}
				if ( this.audioCacheService != null )
				{
					// Cache progress for the row's URI is reset to 0 even when it is not the
					// current track. The list is redrawn only if the service or the cache was
					// changed.
					this.audioCacheService.setProgress2(this.playlist.getUri(position), 0);
					handle = true;
				}
				if ( handle )
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
			}
			break;
		case MENU_GROUP_DOWNLOAD:
			if ( this.playlist != null )
			{
				AudioItem pauseUponDownloadItem = this.playlist.getItem(position);
				if ( pauseUponDownloadItem != null && pauseUponDownloadItem.isDownloadable() && !pauseUponDownloadItem.type.isLive() )
				{
					// The download carries a pending PLAY intent for this row, so the cache
					// service can start playback when the download ends. A second intent reloads
					// the playlist file. Each uses its own fresh request code, because
					// PendingIntents with equal intents and equal codes would be merged into one.
					int pendingIntentRequestCode = RequestCodes.next();
					Playlist pausePendingPlaylist = this.playlist;
					String title = pauseUponDownloadItem.title;

					Intent intent = new Intent("com.fenvanix.vancouvercanada.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", position);
					intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
					if ( pausePendingPlaylist != null )
						intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_ID", pausePendingPlaylist.id);
					intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_MANAGER_PREFIX", Radio105945_PlaylistManager.getActionPrefix());
					if ( title != null && !title.isEmpty() )
						intent.putExtra("com.fenvanix.vancouvercanada.extra.TITLE", title);
					Intent iload = Radio105945_PlaylistManager.createLoadIntent(this, "Radio105945_playlist.json");
					intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), iload, 0));
					PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentRequestCode, intent, 0);
					if ( pendingIntent != null )
					{
						if ( audioCacheService != null )
							audioCacheService.download(pauseUponDownloadItem.uri, false, true, pendingIntent);
						else
						{
							// Without a bound cache service, the same download is requested by
							// intent, with the autoplay flag and the pending play intent as
							// extras.
							intent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", pauseUponDownloadItem.uri);
							intent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", true);
							intent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						break;
					}

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;
		case MENU_GROUP_DOWNLOAD_ALL:
			if ( this.playlist != null )
			{
				AudioItem pauseUponDownloadItem = this.playlist.getItem(position);
				// Despite the group name, only this row's item is queued, without autoplay. Live
				// and non-downloadable items are skipped.
				if ( pauseUponDownloadItem != null && pauseUponDownloadItem.isDownloadable() && !pauseUponDownloadItem.type.isLive() )
				{
					if ( audioCacheService != null )
						audioCacheService.downloadFile(pauseUponDownloadItem.uri);
					else
					{
						Intent intent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", pauseUponDownloadItem.uri);
						intent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case MENU_GROUP_STOP_DOWNLOAD:
			if ( this.playlist != null && this.audioCacheService != null )
			{
				AudioItem pauseUponDownloadItem = this.playlist.getItem(position);
				if ( pauseUponDownloadItem != null )
					this.audioCacheService.cancelDownload(pauseUponDownloadItem.uri);
			}
			break;
		case MENU_GROUP_REMOVE:
			if ( this.playlist != null )
			{
				AudioItem deleteItem = this.playlist.getItem(position);
				if ( deleteItem != null )
				{
					if ( this.audioCacheService != null )
						audioCacheService.deleteFile(deleteItem.uri);
					else
					{
						Intent intent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", deleteItem.uri);
						startService(intent);
					}
				}
			}
			break;
		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		boolean repeatTask = false;

		setToolbarTitle(R.string.Radio105945_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if ( stub != null )
		{
			// The controls stub must be inflated before the play, pause and stop buttons are
			// looked up, because they live in the inflated layout.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if ( stub.inflate() == null )
				stub.setVisibility(View.GONE);
		}

		if ( playButton == null )
			playButton = (ImageButton)findViewById(R.id.play);
		if ( playButton != null )
			playButton.setOnClickListener(this);
		if ( pauseButton == null )
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if ( pauseButton != null )
			pauseButton.setOnClickListener(this);
		if ( stopButton == null )
			stopButton = (ImageButton)findViewById(R.id.stop);
		if ( stopButton != null )
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if ( appNameId == -1 )
			appNameId = StationNames.getDefaultId(this);

    	// The keys read here must match those written in onSaveInstanceState, including the
    	// spelling "LastBad7Html".
    	if ( savedInstanceState != null )
    	{
    		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    		repeatTask = showingTrackInfo;

    		// A saved pending item means a fetch was cut short by recreation, so the playlist is
    		// reloaded with the short max age below.
    		lastBadHtml = savedInstanceState.getString("LastBad7Html");

    		pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
    		if ( pendingItem != null )
				repeatTask = true;

    		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    		statusText = savedInstanceState.getString("StatusText");
    		if ( statusText != null )
    			setTrackTitle(statusText);

    		refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}
    	Intent intent = getIntent();
    	boolean fromNotification = false;
    	if ( intent != null )
    	{
    		// The auto-play track is read only on a fresh launch, so recreating the activity does
    		// not restart playback.
    		autoPlayTrack = ( savedInstanceState == null ) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
    		fromNotification = intent.getBooleanExtra("fromNotification", false);
    	}

    	autoPlay = savedInstanceState == null && !fromNotification;
		// When the manager is already loading or expanding, no new load is started. Only the flags
		// are restored, and the spinner runs if an expansion is under way; the resulting broadcast
		// supplies the playlist.
		if ( !Radio105945_PlaylistManager.isLoadingOrExpanding(this) )
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio105945_track_types, R.array.Radio105945_track_files);
			if ( playlistExpandable )
			{
				refreshNeeded = true;
				// Max age 0 is passed when a track-info dialog or fetch is being restored, and
				// 86400000 ms, or 24 hours, otherwise.
				loadPlaylist(showingTrackInfo || repeatTask ? 0 : 86400000L);
			}
			else
			{
				// A non-expandable playlist is built right away from the resource arrays and the
				// asset path, with no playlist manager involved, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio105945/radio_playlist_479404_504518_105945";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio105945_track_files, R.array.Radio105945_track_titles, R.array.Radio105945_track_descriptions, R.array.Radio105945_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = this.getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		}
		else
		{
			if ( savedInstanceState == null )
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio105945_track_types, R.array.Radio105945_track_files);
				refreshNeeded = playlistExpandable;
			}
			if ( Radio105945_PlaylistManager.isExpanding(this) )
				startRefreshAnimation();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Remember the current display rotation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null )
			lastRotation = display.getRotation();

		// The -1 makes applyToolbarTheme take its color from the toolbar theme until
		// onToolbarSwatchReady supplies a swatch color.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch ( id )
		{
		case SHOWING_TRACK_INFO_DIALOG:
		{
			LayoutInflater factory = LayoutInflater.from(this);
			// The inflated view is kept in a field so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			Dialog dialog = new AlertDialog.Builder(this)
    			.setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    // Both closing the dialog with OK and cancelling it clear showingTrackInfo, so
                    // a later recreation does not reopen it.
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    	/* User clicked OK so do some stuff */
                    	showingTrackInfo = false;
                    }
                })
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
					.create();
			return dialog;
		}
		case IMPORTING_CATALOG_URL_DIALOG:
		{
			ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
				@Override
				public void onCancel(DialogInterface dialog)
				{
		            // As soon as we hide the dialog, cancel the thread.
					if ( trackInfoTask != null )
					{
						// Cancelling the progress dialog also cancels the fetch and clears
						// pendingItem, so no result arrives later and a recreation does not
						// restart the fetch.
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(IMPORTING_CATALOG_URL_DIALOG);
					}
				}
            });
            return dialog;
		}
		}
		return super.onCreateDialog(id);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.radio_list_options_menu, menu);

		if ( showShareAction )
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if ( shareItem != null )
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if ( shareItem != null )
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

    	// The refresh item is kept only for refreshable playlists. A spin requested earlier,
    	// through refreshSpinning, starts now that the item exists.
    	if ( refreshNeeded )
    	{
    		refreshItem = menu.findItem(R.id.refresh);
            if ( refreshSpinning )
            	startRefreshAnimation();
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
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

    @Override
	protected void onDestroy()
	{
		// The running info fetch is cancelled here, so its result does not try to open dialogs on
		// a destroyed activity.
		if ( trackInfoTask != null )
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	 }

	// This method is called when the user selects an Option in the Menu
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
 		boolean handled = true;
    	switch (item.getItemId())
    	{
    	case R.id.goto_current_track:
    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		break;
    	case R.id.refresh:
    		// The scroll position is saved before expansion, because refreshList later restores
    		// the list to the saved listIndex.
    		savePlaylistPosition();
    		reloadPlaylist();
    		analyticsEventName();
    		getActivityTitleForAnalytics();
    		break;
    	case R.id.shuffle_mode_on:
    		// The shuffle items are also passed on to the base handler, because handled is set to
    		// false.
    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    		handled = false;
    		break;
    	case R.id.shuffle_mode_off:
    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    		handled = false;
    		break;
    	case R.id.repeat_mode_all:
    		if ( playlist != null )
    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
    		else
    			handled = false;
    		break;
    	case R.id.repeat_mode_single:
    		if ( playlist != null )
    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
    		else
    			handled = false;
    		break;
    	case R.id.repeat_mode_off:
    		if ( playlist != null )
    			setRepeatMode(Playlist.RepeatMode.OFF, null);
    		else
    			handled = false;
    		break;
    	case R.id.stop:
    		if ( audioService != null )
    			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    		break;
    	case R.id.share:
    		String trackText = "";
    		// Share text is built from the service's now-playing text and shareable URI when it
    		// has a track. Otherwise it comes from this playlist's current item, and if that
    		// yields nothing, the station name is used.
    		if ( this.audioService != null && this.audioService.hasTrack() )
    		{
    			String name = this.audioService.getNowPlayingText();
    			if ( name != null && name.length() > 0 && !name.equals(getString(R.string.no_track)) )
    				trackText = getString(R.string.listening_to, name);
    			AudioItem filenameItem = this.audioService.getCurrentItem();
    			if ( filenameItem != null && filenameItem.isShareable() )
    			{
    				if ( trackText.length() > 0 )
    					trackText += " ";
    				trackText += filenameItem.uri;
    			}
    		}
    		else if ( this.playlist != null && this.playlist.getCurrentIndex() != -1 )
    		{
    			AudioItem trackItem = this.playlist.getCurrentItem();
    			trackText = buildTrackText(trackItem);
    		}
    		if ( trackText.length() == 0 )
				trackText = getString(R.string.listening_to, StationNames.getName(this, appNameId));

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, trackText);
			startActivity(intent);
    		break;
		default:
			handled = false;
			break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
    {
        super.onPause();
		// Saves the first fully visible row and the playback state whenever the screen leaves the
		// foreground.
		savePlaylistPosition();
		retainedInstance = false;
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch ( id )
		{
		case IMPORTING_CATALOG_URL_DIALOG:
		{
			final AudioItem item = this.pendingItem;
			if ( item != null )
			{
				// Live items get stream status stats unless their URL is the last one with no
				// status page. Non-live items are read from a bundled asset or from their stream
				// URL.
				if ( item.type.isLive() )
				{
					if ( this.isNewTrackHtml(item.uri) )
					{
						this.pendingItem = item;
						StreamInfoTask2.ResultListener trackCallback = new StreamInfoTask2.ResultListener()
						{
							@Override
							public void onResult(ListenerStats stats)
							{
								showTrackInfo(item, stats);
							}

							@Override
							public void onError(String url, int code)
							{
								// Only the codes -1 and -3 mark the stream as one without a status page.
								if ( code == -1 || code == -3 )
									lastBadHtml = url;
							}
						};
						StreamInfoTask2 shoutcastTask = new StreamInfoTask2(trackCallback);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{ item.uri });
					}
					else
						showTrackInfo(item, ListenerStats.empty());
				}
				else
				{
					this.pendingItem = item;
					TrackDetailsListener trackCallback = new TrackDetailsListener()
					{
						@Override
						public void onTrackInfo(TrackDetails details)
						{
							showTrackInfo(item, ListenerStats.empty());
						}
					};
					if ( item.isAsset() )
					{
						AssetInfoTask assetTask = new AssetInfoTask(trackCallback);
						trackInfoTask = assetTask;
						try
						{
							String path = item.uri;
		            	    final String assetFolder = playlist != null ? playlist.folder : null;
		            	    // Asset paths are relative to the playlist folder. For example, folder
		            	    // "Radio" and uri "a.mp3" open "Radio/a.mp3".
		            	    if ( assetFolder != null && !"".equals(assetFolder) )
		        	    		path = assetFolder + "/" + path;
				        	assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							this.pendingItem = null;
							// On a failed asset open, the state is cleared and the progress dialog
							// is removed in a later handler run, outside this prepare call.
							if ( this.handler != null )
							{
								this.handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(IMPORTING_CATALOG_URL_DIALOG);
									}
								});
							}
						}
					}
					else
					{
						StreamInfoTask streamTask = new StreamInfoTask(trackCallback);
						trackInfoTask = streamTask;
			        	streamTask.execute(new String[]{ item.uri });
					}
				}
			}
			else
			{
				// Nothing is pending, for example after a recreation that arrived with no item, so
				// the progress dialog is closed instead of waiting forever.
				if ( this.handler != null )
				{
					this.handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(IMPORTING_CATALOG_URL_DIALOG);
						}
					});
				}
			}
			break;
		}
		case SHOWING_TRACK_INFO_DIALOG:
			if ( showingTrackInfo && trackInfoView != null )
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if ( titleText != null )
					titleText.setText( (trackInfoTitle != null && trackInfoTitle.length() > 0)
										? trackInfoTitle : getString(R.string.track_has_no_title));
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each optional section hides its heading, divider and text together when its
				// value is null or empty, and shows all three when there is text.
				if ( trackInfoArtist == null || trackInfoArtist.length() == 0 )
				{
					if ( artistHeading != null )
						artistHeading.setVisibility(View.GONE);
					if ( artistLine != null )
						artistLine.setVisibility(View.GONE);
					if ( artistText != null )
						artistText.setVisibility(View.GONE);
				}
				else
				{
					if ( artistHeading != null )
						artistHeading.setVisibility(View.VISIBLE);
					if ( artistLine != null )
						artistLine.setVisibility(View.VISIBLE);
					if ( artistText != null )
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ( trackInfoAlbum == null || trackInfoAlbum.length() == 0 )
				{
					if ( albumHeading != null )
						albumHeading.setVisibility(View.GONE);
					if ( albumLine != null )
						albumLine.setVisibility(View.GONE);
					if ( albumText != null )
						albumText.setVisibility(View.GONE);
				}
				else
				{
					if ( albumHeading != null )
						albumHeading.setVisibility(View.VISIBLE);
					if ( albumLine != null )
						albumLine.setVisibility(View.VISIBLE);
					if ( albumText != null )
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ( trackInfoYear == null || trackInfoYear.length() == 0 )
				{
					if ( yearHeading != null )
						yearHeading.setVisibility(View.GONE);
					if ( yearLine != null )
						yearLine.setVisibility(View.GONE);
					if ( yearText != null )
						yearText.setVisibility(View.GONE);
				}
				else
				{
					if ( yearHeading != null )
						yearHeading.setVisibility(View.VISIBLE);
					if ( yearLine != null )
						yearLine.setVisibility(View.VISIBLE);
					if ( yearText != null )
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ( trackInfoShoutcast == null || trackInfoShoutcast.length() == 0 )
				{
					if ( shoutcastHeading != null )
						shoutcastHeading.setVisibility(View.GONE);
					if ( shoutcastLine != null )
						shoutcastLine.setVisibility(View.GONE);
					if ( shoutcastText != null )
						shoutcastText.setVisibility(View.GONE);
				}
				else
				{
					if ( shoutcastHeading != null )
						shoutcastHeading.setVisibility(View.VISIBLE);
					if ( shoutcastLine != null )
						shoutcastLine.setVisibility(View.VISIBLE);
					if ( shoutcastText != null )
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ( trackInfoDescription == null || trackInfoDescription.length() == 0 )
				{
					if ( descriptionHeading != null )
						descriptionHeading.setVisibility(View.GONE);
					if ( descriptionLine != null )
						descriptionLine.setVisibility(View.GONE);
					if ( descriptionText != null )
						descriptionText.setVisibility(View.GONE);
				}
				else
				{
					if ( descriptionHeading != null )
						descriptionHeading.setVisibility(View.VISIBLE);
					if ( descriptionLine != null )
						descriptionLine.setVisibility(View.VISIBLE);
					if ( descriptionText != null )
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			    		if ( scrollView != null )
			    		{
							// Posting the scroll delays it until after layout; scrolling before
							// the text is measured would have no effect.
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
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void setContentView()
	{
    	setContentView(R.layout.audio_main);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch ( requestCode )
		{
			case RINGTONE_PERMISSION_REQUEST:
				// If request is cancelled, the result arrays are empty.
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
					setRingtone(this.pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_PERMISSION_REQUEST:
				// If request is cancelled, the result arrays are empty.
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
					setRingtone(this.pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_PERMISSION_REQUEST:
				// If request is cancelled, the result arrays are empty.
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
					setRingtone(this.pendingRequestType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		}
		// The pending request is cleared whether permission was granted, denied or cancelled, and
		// also for codes handled by the base class.
		this.pendingRequestCode = -1;
		this.pendingRequestType = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		if ( playlistExpandable )
		{
			AdManager.refresh();
			// On return to the screen, the manager's saved status decides what happens: an
			// expanded playlist is expanded again, and a saved one is reloaded if it is no older
			// than 24 hours.
			PlaylistStatus status = Radio105945_PlaylistManager.readStatus(this);
			if ( status == PlaylistStatus.EXPANDED )
			{
				reloadPlaylist();
				return;
			}
			if ( status == PlaylistStatus.SAVED )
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
		// Marks that the activity is being recreated with retained state; onPause clears the mark.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if ( pendingItem != null )
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if ( scrollView != null )
			{
				// The scroll offset is read only while the dialog is shown; otherwise the last
				// stored value is written below.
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
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Reads the player type preference on each start.
		playbackMode = PodcastPreferences.getPlayerType(this);
		if ( !serviceBound && !serviceStarting )
		{
			serviceStarting = true;
			// BIND_AUTO_CREATE creates the service if needed. onServiceConnected then syncs the
			// playlist and handles auto-play.
			Intent intent = new Intent("com.fenvanix.vancouvercanada.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if ( audioReceiver == null )
		{
			IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvanix.vancouvercanada.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null )
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if ( setRingtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null )
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if ( playlistReceiver == null )
		{
			IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.Radio105945.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.vancouvercanada.Radio105945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.vancouvercanada.Radio105945.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.vancouvercanada.Radio105945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.vancouvercanada.Radio105945.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null )
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is saved only when the manager is not already saving or expanding, so the
		// two requests do not overlap.
		if ( playlistExpandable && !Radio105945_PlaylistManager.isSavingOrExpanding(this) )
			savePlaylist();
		if ( cacheSyncTask != null )
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if ( serviceBound )
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if ( audioReceiver != null )
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if ( setRingtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if ( playlistReceiver != null )
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached title view and seek bar are dropped so that they are looked up again after
		// restart. updatePlaybackUi also relies on a null titleView to refresh the title.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// A swatch color of -1 leaves the controls background unchanged, but the text color is
		// still applied.
		if ( swatchColor != -1 )
		{
			toolbarColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if ( controlsLayout != null )
				controlsLayout.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private static Playlist.RepeatMode getRepeatModeOff()
	{
		return Playlist.RepeatMode.OFF;
	}

	private static String analyticsEventName()
	{
		// Always returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	// Builds the "listening to" share text for a track
	private String buildTrackText(AudioItem item)
	{
		// Worked example: title "Song", album "Best", year "1999" and no artist give "Song (Best,
		// 1999)". A shareable item then gets " " and its URI appended, and the whole text goes
		// into the listening_to string. An item with no title uses its URI instead.
		String text = "";
		if ( item != null )
		{
			String title = item.title;
			if ( title != null && title.length() > 0 )
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if ( hasArtist || hasAlbum || hasYear )
				{
					// Artist, album and year are appended in brackets, skipping missing parts. For example,
					// "Song (Artist, Album, 1999)", "Song (Album, 1999)" or "Song (1999)".
					String details = title + " (";
					if ( hasArtist )
					{
						details = details + artist;
						if ( hasAlbum )
							details = details + ", " + album;
						if ( hasYear )
							details = details + ", " + year;
					}
					else if ( !hasAlbum )
					{
						if ( hasYear )
							details = details + year;
					}
					else
					{
						details = details + album;
						if ( hasYear )
							details = details + ", " + year;
					}
					title = details + ")";
				}
				text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				String path = item.uri;
				if ( path != null && path.length() > 0 )
					text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	private void checkPermissionAndSetRingtone(int requestCode, int position)
	{
		// The request is stored first, so the asynchronous paths (the rationale dialog and the
		// permission result) know which type and row to act on.
		this.pendingRequestCode = requestCode;
		this.pendingRequestType = position;
		if ( ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED )
		{
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE") )
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch ( which )
							{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio105945.this,
									new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingRequestType = -1;
						}
					});
				return;
			}
			// With no rationale needed, the system permission prompt is shown directly;
			// onRequestPermissionsResult finishes the request.
			ActivityCompat.requestPermissions(this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			return;
		}
		// Storage permission is already held, so the ringtone is set right away and the pending
		// request is cleared.
		switch ( requestCode )
		{
		case RINGTONE_PERMISSION_REQUEST:
			setRingtone(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case NOTIFICATION_PERMISSION_REQUEST:
			setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case ALARM_PERMISSION_REQUEST:
			setRingtone(position, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		this.pendingRequestCode = -1;
		this.pendingRequestType = -1;
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// The playlist manager service loads the named file, accepting it only within the given
		// age. Its result comes back as the LOADED or NOT_LOADED broadcast.
		Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105945.PlaylistManager.action.LOAD", null, this, Radio105945_PlaylistManager.class);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105945_playlist.json");
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void showTrackInfo(final AudioItem item, final ListenerStats stats)
	{
		// Fetch state is cleared immediately, while the dialog work is posted to the handler, so a
		// callback from any thread runs the dialog calls on the main thread.
		trackInfoTask = null;
		pendingItem = null;
		if ( handler != null )
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(IMPORTING_CATALOG_URL_DIALOG);
					setTrackInfo(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SHOWING_TRACK_INFO_DIALOG);
					isNewTrackHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, ListenerStats stats)
	{
		String shoutcastText;
		// empty() is a shared value compared by identity, meaning no stats were fetched.
		if ( stats != null && stats != ListenerStats.empty() )
		{
			String lineSeparator = System.getProperty("line.separator");
			// A stream song title is put under the item title after two line separators; for
			// example, "Station", a blank line, then "Artist - Tune". Artist, album and year are
			// always cleared for this dialog.
			trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
				.append(getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, stats.peakListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, stats.maxListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, stats.bitrate)).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// The mode is applied to both this playlist and the service's playlist, which may be
		// different objects. It is then stored under PLAYLIST_MODE, which getPlaylistMode reads
		// first.
		if ( playlist != null )
			playlist.shuffleMode = shuffleMode;
		Playlist servicePlaylist;
		if ( audioService != null )
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if ( servicePlaylist != null )
			servicePlaylist.shuffleMode = shuffleMode;
		SharedPreferences preferences = getAudioPreferences();
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the next getPlaylistMode call already sees the
				// new value.
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 )
			showToast(message);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Repeat mode goes to the service and to this playlist, and is stored under REPEAT_MODE.
		if ( audioService != null )
			audioService.setRepeatMode(repeatMode);
		if ( playlist != null )
			playlist.repeatMode = repeatMode;
		SharedPreferences preferences = getAudioPreferences();
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 )
			showToast(message);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons, and callers tell them apart by the which
		// argument. Dismissal without a button goes to the cancel listener.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button is shown only when the service is playing this playlist. In every other
		// case the play button is shown.
		boolean showPause = playing && isPlayingThisPlaylist();
		if ( playButton == null )
			playButton = (ImageButton)findViewById(R.id.play);
		if ( playButton != null )
		{
			if ( showPause )
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if ( pauseButton == null )
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if ( pauseButton != null )
		{
			if ( showPause )
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean cacheFileExists(String path)
	{
		// The file is checked at the cache service's local path, so the result is false whenever
		// the cache service is not bound.
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getLocalPath(path)).exists();
	}

	private boolean isNewTrackHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		this.pendingRequestCode = requestCode;
		this.pendingRequestType = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch ( which )
					{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Opens the system write-settings screen for this package. The result
						// comes back to onActivityResult under WRITE_SETTINGS_REQUEST.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.fenvanix.vancouvercanada"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						break;
					}
					default:
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingRequestType = -1;
				}
			});
	}

	// Make sure the service is playing the current Playlist object and has the right position in it.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// When the service plays the same playlist in an older object, the current track is
		// carried over. The old index is used if it still points at the service's item; otherwise
		// the item is looked up in the new playlist, first by equality and then by URI, and
		// applied if valid. A different playlist in the service returns early and is not replaced.
		if ( audioService != null && newPlaylist != null )
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if ( oldPlaylist != null )
			{
				Playlist.ensureInitialized();
				if ( !oldPlaylist.matches(playlist) )
				{
					if ( !oldPlaylist.isSamePlaylist(newPlaylist) )
						return;
					int oldTrackIndex = oldPlaylist.getCurrentIndex();
					if ( oldTrackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldTrackIndex), audioService.getCurrentItem()) )
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null )
						{
							oldTrackIndex = newPlaylist.indexOf(currentItem);
							if ( oldTrackIndex == -1 )
								oldTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							oldTrackIndex = -1;
					}
					if ( newPlaylist.isValidIndex(oldTrackIndex) )
						newPlaylist.setCurrentIndex(oldTrackIndex);
				}
				// The service's playback state is copied so the new object reports the same state,
				// for example Paused, before the service is given it.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showToast(String message)
	{
		if ( message != null && message.length() > 0 )
		{
			if ( toast == null )
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if ( toast != null )
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyToolbarTheme(int color)
	{
		// -1 means no explicit color, so the text color comes from the toolbar theme. If that
		// theme is missing, the previous themeColor is kept.
		if ( color == -1 )
		{
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if ( themeResId != 0 )
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				themeColor = color;
			}
		}
		else
			themeColor = color;
		accentColor = themeColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if ( themeResId != 0 )
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
		ImageView playView = (ImageView)findViewById(R.id.play);
		if ( playView != null )
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if ( pauseView != null )
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if ( trackTitle != null )
			trackTitle.setTextColor(themeColor);
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if ( timeCurrent != null )
			timeCurrent.setTextColor(themeColor);
		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if ( stopView != null )
			stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}

	private void setRingtone(int position, int type)
	{
		// Checks run in this order: external storage mounted, playlist present, valid row, not a
		// live stream, and telephony present for ringtones. Each failed check shows its own toast
		// and stops.
		if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) )
		{
			if ( playlist != null )
			{
				AudioItem item;
				if ( playlist.isValidIndex(position) )
					item = playlist.getItem(position);
				else
					item = null;
				if ( item != null )
				{
					if ( item.type.isLive() )
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if ( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE )
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The item, the playlist asset folder and the ringtone type go to
					// SetRingtoneService, which reports back through the RINGTONE_SET or ERROR
					// broadcasts.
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
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private void setTimeText(String text)
	{
		if ( timeView == null )
			timeView = (TextView)findViewById(R.id.time_current);
		if ( timeView != null )
			timeView.setText(text);
	}

	private void playTrack(int position)
	{
		// The playlist cursor moves even when nothing is played, for example when there is no
		// adapter or no service yet.
		if ( playlist != null )
			playlist.setCurrentIndex(position);
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		if ( (adapter != null ? (AudioItem)adapter.getItem(position) : null) != null && audioService != null )
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", position);
			startService(intent);
			titleView = null;
			// If not yet bound, the same play intent is used to bind, and updatePlaybackUi is left
			// for onServiceConnected.
			if ( !serviceBound )
			{
				serviceStarting = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setTrackTitle(String title)
	{
		// The text is stored even when no title view exists, so it can be saved and restored.
		statusText = title;
		if ( titleView == null )
			titleView = (TextView)findViewById(R.id.track_title);
		if ( titleView != null )
			titleView.setText(title);
	}

	private String getRingtoneTypeName(int type)
	{
		int resId;
		// Alarm, ringtone and notification map to their names; any other type throws.
		if ( type != RingtoneManager.TYPE_ALARM )
		{
			switch ( type )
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

	private void reloadPlaylist()
	{
		// The manager is seeded with a skeleton playlist built from the asset path. The intent
		// then asks it to expand from the resource arrays and save the result, and the spinner
		// starts until an EXPANDED or error broadcast.
		Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105945.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio105945_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio105945/radio_playlist_479404_504518_105945";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio105945_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID", R.array.Radio105945_track_files);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio105945_track_titles);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio105945_track_descriptions);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio105945_track_types);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105945_playlist.json");
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void refreshList()
	{
		if ( recyclerView == null )
			return;
		// The adapter is created once, with this activity as its click and menu listener. Later
		// calls only swap in the current playlist.
		if ( recyclerView.getAdapter() == null )
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio105945));
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if ( adapter != null )
				adapter.setPlaylist(playlist);
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if ( preferences != null )
		{
			// Restores the scroll position written by savePlaylistPosition, defaulting to the top.
			int listIndex = preferences.getInt("listIndex", 0);
			if ( layoutManager != null )
				layoutManager.scrollToPosition(listIndex);
		}
		if ( playlist != null && audioService != null )
		{
			if ( autoPlayTrack >= 0 )
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Same auto-play rule as onServiceConnected. Whichever runs first with both the
				// playlist and the service available consumes the request.
				if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist )
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				if ( !autoPlay )
					return;
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist )
					playTrack(0);
			}
			autoPlay = false;
		}
	}

	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.fenvanix.vancouvercanada.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		// The stored preference wins, and valueOf throws on an unknown stored name. With no
		// preference, the playlist's mode is used, then the service's, then SEQUENTIAL.
		String modeName = getAudioPreferences().getString("PLAYLIST_MODE", null);
		if ( modeName != null )
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		if ( shuffleMode == null )
		{
			if ( playlist != null )
				return playlist.shuffleMode;
			if ( audioService != null )
				return audioService.getShuffleMode();
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void savePlaylistPosition()
	{
		if ( layoutManager != null )
		{
			// With no fully visible row, -1 is stored as 0 so that scrollToPosition gets a valid
			// index.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( firstVisible == -1 )
				firstVisible = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if ( preferences != null )
			{
				SharedPreferences.Editor editor = preferences.edit();
				if ( editor != null )
				{
					editor.putInt("listIndex", firstVisible);
					if ( playlist != null )
					{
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
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before API 23 this access is granted at install time, so the check always passes there.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			return Settings.System.canWrite(this);
		return true;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing telephony service counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshAnimation()
	{
		// Without a menu item yet, the spin is only recorded, and onCreateOptionsMenu starts it.
		if ( refreshItem != null )
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
		else
			refreshSpinning = true;
	}

	private void stopRefreshAnimation()
	{
		if ( refreshItem != null )
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		refreshSpinning = false;
	}

	private void updatePlaybackUi()
	{
		// Nothing changes while the service is on another playlist. The title is set only when the
		// title view was dropped, by onStop or playTrack, so broadcast titles are not overwritten
		// each time.
		if ( audioService != null && isPlayingThisPlaylist() )
		{
			if ( audioService.hasTrack() )
			{
				if ( titleView == null )
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				// Schedules the once-a-second updater when playback is running; the updater then
				// keeps rescheduling itself.
				if ( audioService.isPlaying() && timeView != null )
					timeView.postDelayed(progressUpdater, 1000L);
			}
			else
				setTimeText("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105945.PlaylistManager.action.SAVE", null, this, Radio105945_PlaylistManager.class);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105945_playlist.json");
		// The playlist goes to the manager through its static holder, because the SAVE intent
		// carries only the file name.
		Radio105945_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Brings the cache state of every playlist item in line with the files and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Works on the full playlist, checking cancellation before each item. Pinned items whose
		 * file is gone are unpinned. Downloaded items are pinned if their file exists, and
		 * otherwise reset to NONE. Queued items start downloading when the device is online.
		 * Returns whether any cache entry changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = playlist;
			boolean changed = false;
			if ( currentPlaylist != null && audioCacheService != null )
			{
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean networkAvailable = NetworkState.isOnline();
				if ( audioService != null )
				{
					boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;
					for ( int i = 0; i < count && !isCancelled(); i++ )
					{
						AudioItem trackItem = playlist.getItem(i);
						if ( trackItem != null )
						{
							String path = trackItem.uri;
							boolean isCurrent = trackItem.isSameAs(currentItem);
							if ( audioCacheService.isDownloaded(path) )
							{
								CacheItem cacheItem = audioCacheService.getItem(path);
								if ( cacheItem.pinned )
								{
									// The pinned flag is only kept while storage is available and
									// the cached file is still on disk.
									if ( !(storageAvailable && cacheFileExists(cacheItem.fileName)) )
									{
										audioCacheService.setPinned(path, false);
										changed = true;
									}
								}
								else if ( cacheItem.state == CacheState.DOWNLOADED )
								{
									if ( storageAvailable && cacheFileExists(cacheItem.fileName) )
										audioCacheService.setPinned(path, true);
									else
										audioCacheService.setItemStatus(path, CacheState.NONE);
									changed = true;
								}
								CacheState state = cacheItem.state;
								if ( networkAvailable && state == CacheState.QUEUED )
								{
									if ( trackItem.isDownloadable() && !trackItem.type.isLive() )
										audioCacheService.downloadFile(trackItem.uri);
								}
								else if ( (state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isThisPlaylist || !isCurrent) )
								{
									audioCacheService.setItemStatus(path, CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track gets STREAMING or PLAYING while it plays and
							// PAUSED while paused. When stopped, its state is left as it is.
							if ( isThisPlaylist && isCurrent )
							{
								CacheState newState;
								if ( audioService.isPlaying() )
								{
									if ( audioService.isStreaming() )
										newState = CacheState.STREAMING;
									else
										newState = CacheState.PLAYING;
								}
								else
								{
									if ( !audioService.isPaused() )
										continue;
									newState = CacheState.PAUSED;
								}
								audioCacheService.setItemStatus(path, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service, only pinning and file presence are reconciled;
					// playback states are not touched.
					int count = playlist.size();
					changed = false;
					for ( int i = 0; i < count && !isCancelled(); i++ )
					{
						AudioItem trackItem = playlist.getItem(i);
						if ( trackItem != null )
						{
							String path = trackItem.uri;
							if ( audioCacheService.isDownloaded(path) )
							{
								CacheItem cacheItem = audioCacheService.getItem(path);
								if ( cacheItem.pinned )
								{
									if ( storageAvailable && cacheFileExists(cacheItem.fileName) )
										continue;
									audioCacheService.setPinned(path, false);
								}
								else
								{
									if ( cacheItem.state != CacheState.DOWNLOADED )
										continue;
									if ( storageAvailable && cacheFileExists(cacheItem.fileName) )
										audioCacheService.setPinned(path, true);
									else
										audioCacheService.setItemStatus(path, CacheState.NONE);
								}
								changed = true;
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
			// The list is redrawn only when something changed and the task was not cancelled.
			Boolean changed = (Boolean)result;
			if ( !isCancelled() && changed && recyclerView != null )
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}
	}
}
