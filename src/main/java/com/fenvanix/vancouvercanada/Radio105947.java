/*
 * Radio playlist screen that shows a list of audio tracks, drives playback through a bound
 * AudioService, and keeps the list, the controls and the track title in step with the service. The
 * playlist is either built directly from resource arrays or, when those arrays describe an
 * expandable list, produced by Radio105947_PlaylistManager. That manager loads it from or expands
 * it into a JSON file and reports back through local broadcasts that replace the playlist field
 * and hand it to the service. onStart binds the service and registers three local receivers, and
 * onStop saves the playlist, unbinds and unregisters them. Playback commands travel as intents
 * started against the service class, while isPlayingPlaylist gates every UI update on the service
 * holding the same list. Per-track context actions cover track info, sound assignment through a
 * two-step permission flow, sharing, and cache download, play, delete and progress reset.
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

public class Radio105947 extends AndromoActivity implements
        View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    /**
     * Shared by all instances of this activity and used only by isParentReachable to test whether
     * the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	private int toolbarColor;

	/**
	 * True when the track resource arrays must be expanded by the playlist manager, in which case
	 * the playlist arrives asynchronously through PlaylistManagerReceiver. It is kept in the saved
	 * state and decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate only on a fresh launch not opened from a notification, and consumed by
	 * whichever of onServiceConnected or refreshAdapter first runs with both a playlist and a
	 * bound service, which then plays track 0 if the service is idle.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true when the system asks to retain state across a configuration change and reset to
	 * false in onPause.
	 */
	private boolean retainingInstance;

	private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track info dialog (id 2), kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view, saved across recreation and zeroed each
     * time new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by setTrackInfo, rendered by onPrepareDialog, and saved
     * and restored under matching bundle keys so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; non-null means a
     * fetch is in flight and it is saved so the fetch restarts after recreation.
     */
    AudioItem pendingInfoItem;
    /**
     * Running info fetch, cancelled from the progress dialog's cancel listener and from onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * isNewHtml reports a URI as not new when it equals this value, and onPrepareDialog then shows
     * the info dialog without fetching; it is saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	/**
	 * Toolbar refresh item, present only when refreshNeeded kept it in the menu; null until
	 * onCreateOptionsMenu runs or after the item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a request to start the refresh animation made before refreshItem existed, so
	 * onCreateOptionsMenu can replay it.
	 */
	private boolean progressPending;
    /**
     * Decides whether the refresh item stays in the options menu; set when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog is meant to be visible; both of its buttons and cancelling clear
     * it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Station id used for the share fallback text; -1 until onCreate fills it with the default id.
     */
    int appNameId = -1;
    /**
     * Pending ringtone request kept across permission dialogs and the settings screen: the type is
     * 1, 2 or 3 and the track is a playlist index, with -1 in either meaning no request.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

	private Playlist playlist;
	private CacheRequest cacheLoader;

	private SeekBar seekBar;
	private TextView currentTimeView;
    private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the text of the
     * same toast instead of creating another.
     */
    private Toast toast = null;

    private int controlColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * True from onServiceConnected until onStop unbinds or the connection is lost.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService has been called but no connection has arrived yet, so onStart does not
     * bind a second time; onStop clears it with serviceBound.
     */
    private boolean serviceBindingPending = false;
    private boolean cacheBound;

    /**
     * With these three false, onCreateItemContextMenu adds no ringtone, notification or alarm
     * entries and onContextItemSelected ignores those groups.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Last text put into the track title view, kept even when the view is missing so it can be
     * saved and applied again after recreation.
     */
    private String statusText;
    /**
     * Visibility phase of the elapsed-time text during blinking; the blinker flips it on each
     * tick.
     */
    private boolean textBlinkOn = false;
	private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 if no display was available.
     */
    private int displayRotation = -1;
	/**
	 * Track index requested by the launch intent's "AutoPlayTrack" extra on a fresh start, or -1;
	 * cleared once a connection or adapter refresh has acted on it.
	 */
	private int autoPlayTrack = -1;

    /**
	 * The service that controls audio playback.
	 */
    private AudioService audioService;

    /**
     * Receives the AudioService binding, then reconciles the activity's playlist with the one the
     * service already holds and performs any auto-play the launch asked for.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is a ServiceBinder whose serviceReference yields the service; the code
            // below checks audioService for null before each use.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateNowPlaying();

            // When the service is already paused on this playlist, the elapsed time starts
            // blinking at once so the paused state shows without waiting for a broadcast.
            if ((audioService != null) && isPlayingPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    startBlinking();
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no tracks is given this playlist without starting playback, so
                // the next play command already has a list.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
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

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play runs only if the service is stopped, or paused on a different list.
                // For example, launching with AutoPlayTrack 2 while this same list is paused plays
                // nothing, but the request is still cleared so it cannot fire later.
                if (autoPlayTrack >= 0)
                {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                {
                    // Without a requested track, a fresh launch plays the first track under the
                    // same idle condition, then clears the flag so later connections do not play
                    // again.
                    if (autoPlayPending)
                    {
                        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                        {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference, so code that checks
            // audioService alone still sees it.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service that tracks downloaded files; on connect it first selects
     * the shared cache file and then loads this activity's own cache file, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.ensureLoaded("Radio105947_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Drops the cache request along with the binding.
            cacheLoader = null;
        }
    };

	/**
	 * Each tick flips the elapsed-time text between visible and invisible; stopBlinking ends the
	 * cycle and forces it visible so it is never left hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(textBlinkOn ? View.VISIBLE : View.INVISIBLE);
				textBlinkOn = !textBlinkOn;
			}
		}
	});

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // Rescheduling happens only while the service reports playing, so the loop ends by
            // itself after a pause or stop. A position of -1 means the service has no position;
            // the bar is given -1 and the time shows "0:00".
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                int position = audioService.getPosition();

                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }

                return;
            }

            int position = audioService.getPosition();

            if (position != -1)
            {
                setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying())
            {
                currentTimeView.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Dispatches the context menu according to which menu item was selected.
     *
     * @param menuItem The selected menu item
     * @return True if the menu item was handled in this method, false if not
     */
	@Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        Intent intent;
		// Each context-menu item carries the track index as its item id and the action as its
		// group id. See onCreateItemContextMenu.
		int trackIndex = menuItem.getItemId();

        // An item id of RecyclerView.NO_POSITION (-1) is not one of the per-track items.
        if (trackIndex == RecyclerView.NO_POSITION)
        {
            return super.onContextItemSelected(menuItem);
        }

		switch (menuItem.getGroupId())
        {
            // Track info
            case 6:
                // The item is only stored here; showing dialog 3 makes onPrepareDialog start the
                // fetch for pendingInfoItem.
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(trackIndex);

                    if (ai != null)
                    {
                        ai.type.isLive();

                        pendingInfoItem = ai;

                        showDialog(3);
                    }
                }

                return true;

            // Ringtone
            case 1:
                // Setting a system sound first needs permission to write system settings; without
                // it the request is parked and the system settings screen is offered, and
                // onActivityResult resumes it.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }

                return true;

            // Notification sound
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }

                return true;

            // Alarm sound
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }

                return true;

            // Share
            case 4:
                if (shareAllowed)
                {
                    intent = null;

                    if (playlist != null)
                    {
                        AudioItem ai = playlist.getItem(trackIndex);

                        if (ai != null)
                        {
                            // If the built text is empty, the station name is shared instead.
                            String shareString = describeItem(ai);

                            if (shareString.length() == 0)
                            {
                                shareString = getString(
                                        R.string.listening_to,
                                        StationNames.getName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareString);
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }

                return true;

            // Download and play
            case 11:
            {
                // Download-and-play queues a download whose completion fires a prepared PLAY
                // intent, so playback starts only once the file is local. Items that cannot be
                // downloaded and live streams are skipped.
                if (playlist == null)
                {
                    return true;
                }

                AudioItem item = playlist.getItem(trackIndex);

                if ((item == null) || !item.isDownloadable() || item.type.isLive())
                {
                    return true;
                }

                // Each PendingIntent gets its own code from RequestCodes.next(), so the system
                // does not treat it as one already issued and reuse its old extras under flags 0.
                int requestCode = RequestCodes.next();
                Playlist playlist = this.playlist;
                String title = item.title;

                // The PLAY intent carries everything the service needs to rebuild state: the track
                // index, player type, playlist id, the manager's action prefix, the title when it
                // is not empty, and a PendingIntent that reloads the playlist JSON.
                intent = new Intent(
                        "com.fenvanix.vancouvercanada.audio.action.PLAY",
                        null, this, AudioService.class);
                intent.putExtra(
                        "com.fenvanix.vancouvercanada.extra.TRACK_INDEX",
                        trackIndex);
                intent.putExtra(
                        "com.fenvanix.vancouvercanada.extra.PLAYER_TYPE",
                        3);

                if (playlist != null)
                {
                    intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_ID", playlist.id);
                }

                intent.putExtra(
                        "com.fenvanix.vancouvercanada.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio105947_PlaylistManager.Radio105947ActionPrefix());

                if ((title != null) && !title.isEmpty())
                {
                    intent.putExtra(
                            "com.fenvanix.vancouvercanada.extra.TITLE", title);
                }

                Intent loadIntent = Radio105947_PlaylistManager.createLoadIntent(this,
                        "Radio105947_playlist.json");

                intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                        intent, 0);

                if (pendingIntent == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    return true;
                }

                // With the cache service bound the download is requested directly; otherwise the
                // service is started with a DOWNLOAD intent that carries the same autoplay
                // PendingIntent.
                if (audioCacheService != null)
                {
                    audioCacheService.download(item.uri, false, true,
                            pendingIntent);
                }
                else
                {
                    Intent bgIntent = new Intent(
                            "com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);

                    bgIntent.putExtra(
                            "com.fenvanix.vancouvercanada.extra.FROM_URI",
                            item.uri);
                    bgIntent.putExtra(
                            "com.fenvanix.vancouvercanada.extra.AUTOPLAY", true);
                    bgIntent.putExtra(
                            "com.fenvanix.vancouvercanada.extra.AUTOPLAY_INTENT",
                            pendingIntent);

                    startService(bgIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Download only
            case 12:
            {
                // Download-only uses the same filters as download-and-play and asks for no
                // playback afterwards.
                if (playlist == null)
                {
                    return true;
                }

                AudioItem item = playlist.getItem(trackIndex);

                if ((item == null) || !item.isDownloadable() || item.type.isLive())
                {
                    return true;
                }

                if (audioCacheService != null)
                {
                    audioCacheService.downloadFile(item.uri);
                }
                else
                {
                    intent = new Intent(
                            "com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra(
                            "com.fenvanix.vancouvercanada.extra.FROM_URI",
                            item.uri);
                    intent.putExtra(
                            "com.fenvanix.vancouvercanada.extra.AUTOPLAY", false);

                    startService(intent);
                }

                return true;
            }

            // Cancel download
            case 13:
            {
                // Cancelling needs a bound cache service; unlike download and delete there is no
                // intent to fall back on.
                if ((playlist == null) || (audioCacheService == null))
                {
                    return true;
                }

                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem == null)
                {
                    return true;
                }

                audioCacheService.cancelDownload(audioItem.uri);

                return true;
            }

            case 14:
            case 15:
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();

                return true;

            // Pause
            case 16:
            {
                if ((audioService == null) || (playlist == null))
                {
                    return true;
                }

                // Pause, stop and reset act on the service only when it holds this playlist and
                // the chosen row is the current track. For example, with track 4 playing, pausing
                // row 2 does nothing.
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex);

                if (isCurrent)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    startService(pauseIntent);
                }

                return true;
            }

            // Stop
            case 17:
            {
                if ((audioService == null) || (playlist == null))
                {
                    return true;
                }

                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex);

                if (isCurrent)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(stopIntent);
                }

                return true;
            }

            // Reset progress
            case 18:
            {
                if ((audioService == null) || (playlist == null))
                {
                    return true;
                }

                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex);

                // rv records whether any progress was reset, and the list is redrawn only then so
                // the row's progress display updates.
                boolean rv = false;

                // For the current track the service's position is reset as well as the stored
                // progress; for any other track only the stored progress for its URI is set to 0,
                // and only when the cache service is bound.
                if (isCurrent)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();

                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                    }

                    rv = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                    rv = true;
                }

                if (rv)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                return true;
            }

            // Delete
            case 19:
            {
                if (playlist == null)
                {
                    return true;
                }

                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem == null)
                {
                    return true;
                }

                // A bound cache service deletes the file directly; otherwise a DELETE intent
                // carries the URI to it.
                if (audioCacheService != null)
                {
                    audioCacheService.deleteFile(audioItem.uri);
                }
                else
                {
                    intent = new Intent(
                            "com.fenvanix.vancouvercanada.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra(
                            "com.fenvanix.vancouvercanada.extra.FROM_URI",
                            audioItem.uri);

                    startService(intent);
                }

                return true;
            }

            default:
                return super.onContextItemSelected(menuItem);
		}
	}

    @Override
    public final void onItemClick(int trackIndex)
    {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (trackIndex < 0)
        {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

	@Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        // Each item's group id names the action and its item id is the track index, matching the
        // switch in onContextItemSelected. The track info entry is added only when the item can be
        // read, while the others depend only on the permission flags.
        if ((playlist != null) && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone needs telephony, so that entry is also hidden on devices whose phone type
            // is none.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio105947_activity_title);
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
        // Parent screens are listed in the activity_000_classes string array.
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
        // Checks reachability of the parent with the "material" key through the shared helper.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handles the result of a request to change system settings.
     *
     * @param requestCode The request code of the settings request
     * @param resultCode  The result code
     * @param data        The result data
     */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
            Intent data)
    {
        // Request code 50 is the one requestWriteSettingsPermission uses when it opens the system
        // write-settings screen.
        if (requestCode == 50)
        {
            // Granted: the parked request continues into setRingtoneWithPermission, which may
            // still have to ask for storage permission. Refused: the parked request is dropped.
            if (canWriteSettings())
            {
                if ((pendingRequestType != -1) && (pendingRequestTrack != -1))
                {
                    setRingtoneWithPermission(pendingRequestType, pendingRequestTrack);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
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
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        int id = v.getId();

        if (id == R.id.play)
        {
            // Play gives the service this playlist and starts at the playlist's current index, or
            // at 0 when there is no playlist.
            if (audioService == null)
            {
                return;
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());

            playIntent.putExtra(
                    "com.fenvanix.vancouvercanada.extra.TRACK_INDEX",
                    playlist != null
                            ? playlist.getCurrentIndex()
                            : 0);

            playIntent.putExtra(
                    "com.fenvanix.vancouvercanada.extra.PLAYER_TYPE",
                    3);

            startService(playIntent);

            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.pause)
        {
            if (audioService == null)
            {
                return;
            }

            Intent pauseIntent = new Intent(
                    audioService.getPauseAction(),
                    null, this, audioService.getClass());

            startService(pauseIntent);
        }
        else if (id == R.id.stop)
        {
            if (audioService == null)
            {
                return;
            }

            Intent stopIntent = new Intent(
                    audioService.getStopAction(),
                    null, this, audioService.getClass());

            startService(stopIntent);
        }
        else if (id == R.id.prev)
        {
            // When the service plays this list, previous and next are sent to it; otherwise only
            // the list's cursor moves and the list is redrawn, so the highlight changes without
            // starting playback.
            if (isPlayingPlaylist())
            {
                Intent prevIntent = new Intent(
                        audioService.getPreviousAction(),
                        null, this, audioService.getClass());

                startService(prevIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                Intent nextIntent = new Intent(
                        audioService.getNextAction(),
                        null, this, audioService.getClass());

                startService(nextIntent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The current mode comes from getShuffleMode, so the saved preference wins over the
            // playlist's own field when deciding which way to toggle.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
            // mode counts as OFF, so the first press asks for ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (mode)
            {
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
            }
        }
    }

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio105947_activity_title);

        // The control bar is a ViewStub filled with radio_controls; with the inflated id set to
        // NO_ID the inflated root keeps its own id from the layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View controls = stub.inflate();

            if (controls == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and cached; a missing button is skipped and looked up again
        // later by updatePlayControls.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize means the list's own size does not depend on how many items the adapter
        // holds.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
        {
            appNameId = StationNames.getDefaultId(this);
        }

        // Becomes true when a track info fetch was interrupted by recreation, which changes the
        // age limit passed to the playlist load below.
        boolean gettingInfo = false;

    	// Restores the info dialog text, the title and the refresh flags that onSaveInstanceState
    	// wrote under the same keys.
    	if (savedInstanceState != null)
    	{
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
    		pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingInfoItem != null)
            {
                gettingInfo = true;
            }

    		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

    		progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}

        boolean fromNotification = false;

        Intent intent = getIntent();

        if (intent != null)
        {
            // The launch extra is honoured only on a fresh start, so recreation after rotation
            // does not play the track again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A launch from the notification never auto-plays, since the user is returning to what is
        // already playing.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // When the manager is not already loading, the list is either loaded from the JSON file
        // (expandable) or built directly from resource arrays.
        if (!Radio105947_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio105947_track_types,
                    R.array.Radio105947_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;
                // The age limit is one day in milliseconds (24 × 60 × 60 × 1000 = 86400000); while
                // an info dialog is showing or being fetched, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !gettingInfo
                        ? 86400000L
                        : 0L);
            }
            else
            {
                // The non-expandable list is assembled from the file, title, description and type
                // arrays, using the saved shuffle mode with repeat off and the class name as the
                // list id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio105947/radio_playlist_479404_504518_105947";

                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        this,
                        R.array.Radio105947_track_files,
                        R.array.Radio105947_track_titles,
                        R.array.Radio105947_track_descriptions,
                        R.array.Radio105947_track_types);

                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();

                refreshAdapter();
            }
        }
        else
        {
            // When the manager is already loading, for example after recreation during a load, the
            // flags are recomputed only on a fresh start because otherwise they came from the
            // bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio105947_track_types,
                        R.array.Radio105947_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio105947_PlaylistManager.isExpanding(this))
            {
                // refreshItem is still null here, so this only sets progressPending and the
                // animation starts once the menu exists.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowMgr = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display disp = windowMgr.getDefaultDisplay();

        if (disp != null)
        {
            displayRotation = disp.getRotation();
        }

        // -1 asks applyControlColors to use the toolbar theme's text color.
        applyControlColors(-1);
    }

	@Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // Track info
            case 2:
                LayoutInflater trackInfoInflater = LayoutInflater.from(this);

                trackInfoView = trackInfoInflater.inflate(
                        R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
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
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            // Getting track info
            case 3:
				ProgressDialog dialog = new ProgressDialog(this);

				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);

				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);

							infoTask = null;
							pendingInfoItem = null;
                            removeDialog(3);
						}
					}
				});

				return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is always shown as a toolbar action when visible; otherwise it is removed from the
        // menu.
        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists, and a pending animation request is
        // started now that refreshItem exists.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending)
            {
                startRefreshAnimation();
            }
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

        // Loads the content ad again into the same layout once the delayed load is signalled.
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
    	// Stops any running info fetch so its callback does not reach a destroyed activity.
    	if (infoTask != null)
    	{
    		infoTask.cancel(true);

    		infoTask = null;
    	}

    	pendingInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean rv = false;

		switch (item.getItemId())
		{
            case R.id.refresh:
                // The scroll position and current track are saved before the list is replaced by
                // the refresh.
                savePosition();
                refreshPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                rv = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                rv = true;
                break;

            case R.id.share:
            {
                String description = "";

                // When the service has a track, its now-playing text is shared, plus the item's
                // URI when the item is shareable; the "no track" placeholder text is never shared
                // as a title.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String currentTitle = audioService.getNowPlayingText();

                    if ((currentTitle != null) && (currentTitle.length() > 0)
                            && !currentTitle.equals(getString(R.string.no_track)))
                    {
                        description = getString(
                                R.string.listening_to,
                                currentTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.isShareable())
                    {
                        if (description.length() > 0)
                        {
                            description += " ";
                        }

                        description += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem current = playlist.getCurrentItem();

                    description = describeItem(current);
                }

                if (description.length() == 0)
                {
                    description = getString(R.string.listening_to, StationNames.getName(this, appNameId));
                }

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);

                rv = true;
				break;
            }

            // These cases leave rv false, so the item is also passed to the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;

            // Repeat menu choices apply only with a playlist present; otherwise the superclass
            // gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    rv = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    rv = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    rv = true;
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(stopIntent);
                }

                rv = true;

                break;
		}

		if (!rv)
		{
			rv = super.onOptionsItemSelected(item);
		}

		return rv;
	}

	@Override
	protected void onPause()
    {
    	super.onPause();

    	// Saving here keeps the list position and current track even if the activity is later
    	// killed.
    	savePosition();

        retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
    {
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			// Refills the info dialog each time it is shown. Each section's heading, line and text
			// are shown only when its string is non-empty and removed with GONE otherwise.
			// setTrackInfo stores empty artist, album and year, so those sections are hidden for
			// data it produced.
			case 2:
				if (!showingTrackInfo || (trackInfoView == null))
				{
					return;
				}

				TextView showInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (showInfoTitleView != null)
				{
					// A missing title falls back to the "track has no title" string.
					showInfoTitleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
									? trackInfoTitle
									: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the view lays out the new text;
						// the offset is the one saved in onSaveInstanceState, or 0 after
						// showTrackInfo.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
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
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}

				break;

			// Starts the info fetch for pendingInfoItem. Because managed dialogs are prepared
			// again when restored, a fetch interrupted by recreation starts over from the restored
			// item.
			case 3:
                final AudioItem ai = pendingInfoItem;

				if (ai != null)
				{
					// For a live stream whose URI matches lastBadHtml, no fetch is made and the
					// dialog opens with empty listener stats.
					if (ai.type.isLive())
					{
						if (!isNewHtml(ai.uri))
						{
							showTrackInfo(ai, ListenerStats.empty());

							return;
						}

						pendingInfoItem = ai;

						StreamInfoTask2.ResultListener callback = new Radio105947$15(this, ai);

						StreamInfoTask2 streamInfoTask = new StreamInfoTask2(callback);

						infoTask = streamInfoTask;

						streamInfoTask.execute(ai.uri);
					}
					else
					{
						pendingInfoItem = ai;

						TrackDetailsListener callback = new Radio105947$16(this, ai);

						// Bundled asset files are read through a file descriptor. A playlist
						// folder "music" and URI "a.mp3" give the path "music/a.mp3".
						if (ai.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);

							infoTask = assetInfoTask;

							try
							{
								String assetPath = ai.uri;
								String folder = playlist != null ? playlist.folder : null;

								if ((folder != null) && !"".equals(folder))
								{
									assetPath = folder + "/" + assetPath;
								}

								assetInfoTask.execute(getAssets().openFd(assetPath));
							}
							catch (IOException e)
							{
								e.printStackTrace();

								infoTask = null;
								pendingInfoItem = null;

								if (handler != null)
								{
					    			handler.post(new Radio105947$17(this, ai));
								}
							}
						}
						else
						{
							// Remote, non-live tracks are read from their URI.
							StreamInfoTask trackInfoTask = new StreamInfoTask(callback);

							infoTask = trackInfoTask;

							trackInfoTask.execute(ai.uri);
						}
					}
				}
				else if (handler != null)
				{
	    			handler.post(new Radio105947$18(this));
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
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            // The permission request code is the ringtone type (1, 2 or 3) passed by
            // setRingtoneWithPermission, so each maps back to its RingtoneManager type; a denial
            // does nothing.
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The parked request is cleared whatever the outcome, including request codes handled by
        // the superclass.
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

	@Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable lists, coming back checks the manager's status: an expanded list is
        // expanded again, and a saved one is reloaded with the one-day age limit.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio105947_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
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
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onSaveInstanceState(Bundle outState)
    {
		// Saves the same keys that onCreate reads back.
		super.onSaveInstanceState(outState);

		if (pendingInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}

        outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored offset is kept.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is read again on every start.
        streamType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if it is not running; the START action and player
        // type travel in the binding intent.
        if (!serviceBound && !serviceBindingPending)
        {
            serviceBindingPending = true;

            Intent intent = new Intent(
                    "com.fenvanix.vancouvercanada.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra(
                    "com.fenvanix.vancouvercanada.extra.PLAYER_TYPE",
                    3);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if not already present, and onStop unregisters it and
        // sets it back to null. LocalBroadcastManager delivers only broadcasts sent through it
        // inside this process.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioIntentFilter = new IntentFilter(
                    "com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED");

            audioIntentFilter.addAction("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.fenvanix.vancouvercanada.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneIntentFilter = new IntentFilter(
                    "com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET");

            ringtoneIntentFilter.addAction("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter managerFilter = new IntentFilter(
                    "com.fenvanix.vancouvercanada.Radio105947.PlaylistManager.broadcast.PLAYLIST_LOADED");

            managerFilter.addAction("com.fenvanix.vancouvercanada.Radio105947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.fenvanix.vancouvercanada.Radio105947.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.fenvanix.vancouvercanada.Radio105947.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.fenvanix.vancouvercanada.Radio105947.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }

        // Refreshes the controls at once in case the service is already bound.
        updateNowPlaying();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved only for expandable lists and only when the manager is not busy.
        if (playlistExpandable
                && !Radio105947_PlaylistManager.isBusy(this))
        {
            savePlaylist();
        }

        // Stops the cache sync between items, since its loop checks isCancelled.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindingPending = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again; updateNowPlaying sets the title
        // again when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
    * Updates the colors of the music controls to match the toolbar swatch.
    */
    @Override
    protected void onToolbarSwatchReady(int color, int contentColor)
    {
        // -1 means no swatch color, so only the control colors are updated.
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlLayout != null)
            {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyControlColors(contentColor);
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

	/**
	 * Sets the track at the given position as a sound of the given kind,
	 * first asking for storage permission if it has not been granted.
	 *
	 * @param ringtoneType The kind of request (1 ringtone, 2 notification, 3 alarm)
	 * @param trackIndex The position of the track in the playlist
	 */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex)
	{
        // The request is parked first so the permission callbacks can finish it for the same
        // track.
        pendingRequestType = ringtoneType;
        pendingRequestTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)
        {
            // When the system advises a rationale, the confirm dialog explains it first and its
            // positive button asks for permission; any other outcome drops the parked request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio105947.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestType);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        dialogClickListener, cancelListener);
            }
            else
            {
                // The request code is the ringtone type, which onRequestPermissionsResult maps
                // back to a sound type.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }

            return;
        }

        // Type 1 becomes a ringtone, 2 a notification sound and 3 an alarm sound; the request is
        // then cleared.
        switch (ringtoneType)
        {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestType = -1;
        pendingRequestTrack = -1;
	}

    /**
     * Maps a RingtoneManager type to its label string; other types throw IllegalArgumentException,
     * and the callers in this class pass only these three types.
     */
    private String getSoundLabel(int type)
    {
        int labelId = 0;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelId);
    }

	/**
	 * True only when the service is bound and holds a list equal to this one. The receiver, the
	 * controls and the prev and next buttons all depend on it.
	 */
	private boolean isPlayingPlaylist()
    {
        return (audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Sets the repeat mode both in the service and in the activity's
     * copy of the playlist.
     *
     * @param repeatMode The new repeat mode
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
	{
		// The mode goes to the service, the local list and the "REPEAT_MODE" preference; the toast
		// shows only for a non-empty message, so the menu path passes null to stay silent.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences values = getPrefs();

		if (values != null)
		{
			SharedPreferences.Editor prefsEditor = values.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE",
                        repeatMode.name());
                prefsEditor.commit();
			}
		}

        if ((toast != null) && (toast.length() > 0))
        {
            showToast(toast);
        }
	}

    /**
     * Sets the shuffle mode both in the activity's copy of the playlist
     * and in the service's playlist.
     *
     * @param mode The new shuffle mode
     */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
	{
		// The mode is set on both lists, since the activity's list and the service's list may be
		// different objects, and it is stored under "PLAYLIST_MODE" for getShuffleMode to read
		// back.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

        Playlist servicePlaylist = audioService != null
                ? audioService.getPlaylist()
                : null;

		if (servicePlaylist != null)
		{
            servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences sharedPreferences = getPrefs();

		if (sharedPreferences != null)
		{
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
			}
		}

        if ((toast != null) && (toast.length() > 0))
        {
            showToast(toast);
        }
	}

    private void showToast(String text)
    {
        // Empty or null text shows nothing.
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The same listener serves both buttons; it tells them apart by the button code it receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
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
     * Null is never new. Otherwise a URI is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html)
    {
        if (html == null)
        {
            return false;
        }

        return !html.equals(lastBadHtml);
    }

    private boolean hasLocalFile(String fileName)
    {
        // False unless the cache service is bound and the name is non-empty; otherwise it checks
        // whether the file exists at the cache service's local path for that name.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    private void loadPlaylist(long updateCheckMillis)
    {
        // The manager loads the named JSON file with the given age limit and answers with a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent loadIntent = new Intent("com.fenvanix.vancouvercanada.Radio105947.PlaylistManager.action.LOAD",
                null, this, Radio105947_PlaylistManager.class);

        loadIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME",
                "Radio105947_playlist.json");
        loadIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS",
                updateCheckMillis);

        startService(loadIntent);
    }

    /**
     * Called with fetched results. The dialog work is posted to the handler created with the
     * activity, so it runs on that thread.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats)
    {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null)
        {
            // The order matters: the progress dialog goes first, the fields are filled and
            // showingTrackInfo is set before showDialog(2), because onPrepareDialog fills the view
            // only while that flag is true.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, ListenerStats stats)
    {
        String shoutcastInfo;

        // The stats are compared by reference with ListenerStats.empty(). With stats, the title
        // gains two line separators and the song title when one is present: "Jazz" and song "Blue"
        // give "Jazz", a blank line, then "Blue".
        if ((stats != null) && (stats != ListenerStats.empty()))
        {
            String separator = System.getProperty("line.separator");

            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + separator + separator + stats.getSongTitle()
                    : item.title;

            // The stream block has five lines: online or offline status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            shoutcastInfo = new StringBuilder()
                    .append(getString(stats.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(stats.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(stats.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(stats.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void requestWriteSettingsPermission(int ringtoneType, int trackType)
    {
        // The second argument is stored as the pending track index. A positive answer opens the
        // system write-settings screen for this package with request code 50, which
        // onActivityResult handles; any other answer drops the request.
        pendingRequestType = ringtoneType;
        pendingRequestTrack = trackType;

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvanix.vancouvercanada"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                dialogClickListener, cancelListener);
    }

    /**
     * Hands a freshly loaded playlist to the audio service, carrying over the
     * current track from the service's playlist when both describe the same list.
     */
    private void restoreAudioPlaylist(Playlist newPlaylist)
    {
        // Nothing is handed over without both a service and a new list. Index matching runs only
        // when the service's list does not match the activity's current one, and it stops early if
        // the service's list describes a different list altogether.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();

                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's stored index is kept only if it still points at the item the
                    // service is actually playing. Otherwise the item is looked up in the new
                    // playlist, first by identity and then by URI. An index of -1 means no match,
                    // and isValidIndex then leaves the new playlist's current track unchanged.
                    if ((index == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state so list rows show the right
                // play status.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Loaded and expanded playlists always start with repeat off.
     */
    private static Playlist.RepeatMode repeatModeOff()
    {
        return Playlist.RepeatMode.OFF;
    }

    private boolean canWriteSettings()
    {
        // From API 23 writing system settings needs a runtime grant checked by
        // Settings.System.canWrite; earlier releases grant it at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony; only a phone type of none returns
        // false.
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds the "listening to" text. For example, a title T with artist A and year Y and no
     * album gives "T (A, Y)". Link items append their URI. With no title, the URI is used alone,
     * and with neither, an empty string goes into the template.
     */
    private String describeItem(AudioItem item)
    {
        String audioTitle = "";

        if (item != null)
        {
            if ((item.title != null) && (item.title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && artist.length() > 0;
                boolean hasAlbum = (album != null) && album.length() > 0;
                boolean hasYear = (year != null) && year.length() > 0;

                audioTitle = item.title;

                // The parenthesised part lists whichever of artist, album and year are present,
                // comma-separated. For example, album B and year 1999 with no artist give "T (B,
                // 1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    audioTitle += " (";

                    if (hasArtist)
                    {
                        audioTitle += artist;

                        if (hasAlbum)
                        {
                            audioTitle += ", " + album;
                        }

                        if (hasYear)
                        {
                            audioTitle += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        audioTitle += album;

                        if (hasYear)
                        {
                            audioTitle += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        audioTitle += year;
                    }

                    audioTitle += ")";
                }

                if (item.isShareable())
                {
                    if (audioTitle.length() > 0)
                    {
                        audioTitle += " ";
                    }

                    audioTitle += item.uri;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0))
            {
                audioTitle = item.uri;
            }
        }

        return getString(R.string.listening_to, audioTitle);
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even if the view cannot be found, so the text still survives
        // recreation.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void savePlaylist()
    {
        // The list is handed to the manager through its static setter before the SAVE intent
        // starts, so the service can find it when it handles the request.
        Intent saveIntent = new Intent("com.fenvanix.vancouvercanada.Radio105947.PlaylistManager.action.SAVE",
                null, this, Radio105947_PlaylistManager.class);

        saveIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME",
                "Radio105947_playlist.json");
        Radio105947_PlaylistManager.setPlaylist(playlist);

        startService(saveIntent);
    }

    private void savePosition()
    {
        if (layoutManager == null)
        {
            return;
        }

        // The first fully visible row is stored, or 0 when none is; refreshAdapter scrolls back to
        // it. The playback state and current track are stored only with a playlist.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (index == RecyclerView.NO_POSITION)
        {
            index = 0;
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor prefsEditor = preferences.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putInt("listIndex", index);

                if (playlist != null)
                {
                    prefsEditor.putString("playerState", playlist.playbackState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                prefsEditor.commit();
            }
        }
    }

    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter with this activity as item click and context menu
        // listener; later calls only swap in the new list.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio105947));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // Performs the same launch auto-play as onServiceConnected, whichever of the two runs
        // first with both the list and the service present.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }

                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private void startRefreshAnimation()
    {
		// Without a menu item yet, the request is remembered in progressPending and replayed by
		// onCreateOptionsMenu.
		if (refreshItem != null)
		{
			MenuItem workingItem = refreshItem;

			android.support.v4.view.MenuItemCompat.expandActionView(workingItem);

			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void stopRefreshAnimation()
    {
		// progressPending is cleared even when there is no menu item, so a stopped refresh is
		// never started later.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		progressPending = false;
	}

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private void stopBlinking()
    {
        // The time view is forced visible after stopping, since blinking may have left it hidden.
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private SharedPreferences getPrefs()
    {
        // Shuffle and repeat preferences live in this named file, separate from the activity's own
        // preferences used by savePosition.
        return getSharedPreferences("com.fenvanix.vancouvercanada.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // The saved preference wins, and valueOf throws if it holds a name that is not a
        // ShuffleMode. Without it the order is the local list, then the service, then SEQUENTIAL.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }

            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Background check that brings cache entries in line with the network, local files and the
     * service's playback. It returns whether anything changed, and onPostExecute redraws the list
     * only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio105947 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updated = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // Both network checks are taken once, before the loop.
                boolean connected = NetworkState.isOnline();
                boolean wifiEnabled = NetworkState.isWifi();

                if (activity.audioService != null)
                {
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // For another list an empty item is used, but every later test of
                    // isCurrentItem is combined with isCurrent, so its value then has no effect.
                    AudioItem currentItem = (isCurrent
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty());

                    int size = activity.playlist.size();

                    for (int i = 0; (i < size) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                        {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (activity.audioCacheService.isDownloaded(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // A pinned download is unpinned when offline or its file is missing.
                            // An unpinned DOWNLOADED entry is pinned when online with the file
                            // present, and reset to NONE otherwise.
                            if (cacheItem.pinned)
                            {
                                if (!connected || !activity.hasLocalFile(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setPinned(uri, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (connected && activity.hasLocalFile(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setPinned(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                updated = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued entries start downloading only on Wi-Fi and only for
                            // downloadable, non-live items.
                            if (wifiEnabled && (state == CacheItem.CacheState.QUEUED))
                            {
                                if (item.isDownloadable() && !item.type.isLive())
                                {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                            {
                                // An entry still marked PLAYING or STREAMING that is not the
                                // service's current item is set to STOPPED.
                                if (!isCurrent || !isCurrentItem)
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // The current item's state follows the service: STREAMING or PLAYING while
                        // playing, PAUSED when paused, and left as is otherwise.
                        if (isCurrent && isCurrentItem)
                        {
                            CacheItem.CacheState newState;

                            if (activity.audioService.isPlaying())
                            {
                                newState = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                {
                                    continue;
                                }

                                newState = CacheItem.CacheState.PAUSED;
                            }

                            activity.audioCacheService.setItemStatus(uri, newState);
                            updated = true;
                        }
                    }
                }
                else
                {
                    // Without a service only pinning is reconciled, with the same rules as above.
                    int size = activity.playlist.size();

                    for (int i = 0; (i < size) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                        {
                            continue;
                        }

                        String uri = item.uri;

                        if (activity.audioCacheService.isDownloaded(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            if (cacheItem.pinned)
                            {
                                if (connected && activity.hasLocalFile(cacheItem.fileName))
                                {
                                    continue;
                                }

                                activity.audioCacheService.setPinned(uri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }

                                if (connected && activity.hasLocalFile(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setPinned(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            updated = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean) result;

            // The result is ignored after cancellation, so a list torn down in onStop is not
            // redrawn.
            if (!isCancelled() && updated && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * This BroadcastReceiver receives messages from the SetRingtoneService telling
     * us the status of a request to turn a playlist track into a ringtone.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.fenvanix.vancouvercanada.SetRingtoneService.ERROR".equals(action);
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
     * This BroadcastReceiver picks up notifications from the AudioService that the
     * service state has changed, current selection has changed, timer position
     * has changed, or the service has encountered an error.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this same list, so another list's
            // playback does not change this screen.
            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateName = intent.getStringExtra(
                        "com.fenvanix.vancouvercanada.extra.STATE");

                intent.getIntExtra(
                        "com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 0);

                // The state extra holds a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // zeroes the progress.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayControls(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // Stopped resets progress, shows play and blanks the title unless it already
                    // shows the "no track" text.
                    case Stopped:
                        resetProgress();

                        updatePlayControls(false);
                        stopBlinking();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;

                    // Playing refreshes title and time, which also starts the once-a-second
                    // progress loop.
                    case Playing:
                        updateNowPlaying();
                        updatePlayControls(true);
                        stopBlinking();

                        break;

                    case Paused:
                        updatePlayControls(false);
                        startBlinking();

                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so row play indicators match.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra(
                        "com.fenvanix.vancouvercanada.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the "no track" string. Text arriving while the service is
                // stopped blanks the title instead, unless the title already shows "no track".
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.fenvanix.vancouvercanada.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra(
                        "com.fenvanix.vancouvercanada.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private void updateNowPlaying()
    {
        // Does nothing unless the service holds this list. The title is set only when the cached
        // view was dropped, as after onStop or playTrack, and the progress loop is started only
        // while playing.
        if ((audioService != null) && isPlayingPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String positionText = position != -1
                        ? TimeFormatter.format(position)
                        : "0:00";

                setCurrentTime(positionText);

                if (audioService.isPlaying() && (currentTimeView != null))
                {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
            else
            {
                setCurrentTime("0:00");
            }

            updatePlayControls(audioService.isPlaying());
        }
    }

    private void updatePlayControls(boolean playing)
    {
        // Pause is shown only when playing this same list; play and pause are never both visible.
        playing = playing && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	private void playTrack(int index)
	{
        // The list's cursor moves even when playback cannot start, so the highlight follows the
        // tap.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        AudioItem item = adapter != null
                ? (AudioItem) adapter.getItem(index)
                : null;

        // The service is given the list and a PLAY intent with the index. Clearing trackTitleView
        // makes updateNowPlaying set the title again, and when unbound the same intent is used to
        // bind.
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", index);

            startService(intent);

            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBindingPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlaying();
            }
		}
	}

    private static String getEventName()
    {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void applyControlColors(int color)
    {
        // -1 asks for the toolbar theme's text color; if that theme cannot be resolved, the
        // previous controlColor is kept.
        if (color == -1)
        {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeResId != 0)
            {
                Context theme = ThemeUtils.getThemedContext(this, themeResId);

                color = ThemeUtils.getTextColor(theme);
                controlColor = color;
            }
        }
        else
        {
            controlColor = color;
        }

        accentColor = controlColor;

        // The accent is the theme's accent color, with controlColor as the fallback passed to it.
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeResId != 0)
        {
            Context theme = ThemeUtils.getThemedContext(this, themeResId);

            accentColor = ThemeUtils.getAccentColor(theme, controlColor);
        }

        // Icons are tinted with SRC_IN so only their shape takes the control color; the title and
        // time text take it directly.
        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null)
        {
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null)
        {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null)
        {
            trackTitle.setTextColor(controlColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);

        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(controlColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);

        if (stop != null)
        {
            stop.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the given track in the playlist as the given type of
     * sound (ringtone, notification sound, or alarm).
     *
     * @param position The playlist index of the track to be set as the sound
     * @param ringtoneType The type of sound to set
     */
    private void setAsSound(int position, int ringtoneType)
	{
        String state = Environment.getExternalStorageState();

        // Needs mounted external storage; otherwise a toast names the kind of sound that could not
        // be set.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                if (item != null)
                {
                    // Live streams cannot become sounds, and a ringtone is refused on devices
                    // without telephony.
                    if (item.type.isLive())
                    {
                        Toast.makeText(
                                Radio105947.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(Radio105947.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, the playlist folder and the sound type go to SetRingtoneService,
                    // which reports back through the RINGTONE_SET or ERROR broadcast.
                    Intent intent = new Intent(Radio105947.this, SetRingtoneService.class);

                    intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                }
                else
                {
                    Toast.makeText(Radio105947.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Radio105947.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundLabel(ringtoneType));

            Toast.makeText(Radio105947.this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String time)
    {
        // The view is looked up lazily and cached; with no time view, the text is dropped.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void refreshPlaylist()
	{
		// The base list with its settings is passed to the manager through its static setter, and
		// the EXPAND intent carries the resource array ids, the file name and the save-after flag.
		// The reply is PLAYLIST_EXPANDED or an ERROR broadcast, both of which stop the animation.
		Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105947.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio105947_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio105947/radio_playlist_479404_504518_105947";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio105947_PlaylistManager.setPlaylist(expander.build());

		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio105947_track_files);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio105947_track_titles);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio105947_track_descriptions);
		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio105947_track_types);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME",
                "Radio105947_playlist.json");

		intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

    /**
     * Handles start/completion of a playlist update.  Updates the UI.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenvanix.vancouvercanada.Radio105947.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist field is replaced: true when the service has no
                // list or holds the current one, meaning it should follow the new list.
                boolean servicePlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = repeatModeOff();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio105947_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null)
                {
                    // The loaded list is adopted with repeat off and the saved shuffle mode,
                    // handed to the service with its current track carried over, shown, and saved
                    // back.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    restoreAudioPlaylist(playlist);

                    refreshAdapter();

                    savePlaylist();

                    if (servicePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if ((audioService != null) && isPlayingPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.fenvanix.vancouvercanada.Radio105947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved list could be loaded, it is rebuilt by expanding the resource
                // arrays.
                refreshPlaylist();
            }
            else if ("com.fenvanix.vancouvercanada.Radio105947.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a load, except there is no save here because the expand request
                // already asked the manager to save, and the refresh animation ends.
                boolean servicePlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                            || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = repeatModeOff();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio105947_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    restoreAudioPlaylist(playlist);

                    refreshAdapter();

                    if (servicePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.fenvanix.vancouvercanada.Radio105947.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.fenvanix.vancouvercanada.Radio105947.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusValue = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS");

                if (statusValue != null)
                {
                    // valueOf throws IllegalArgumentException if the status extra is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

                    // Only an expansion error affects the screen, by ending the refresh animation.
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
