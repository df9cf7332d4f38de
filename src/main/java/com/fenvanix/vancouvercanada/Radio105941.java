/*
 * Shows a fixed radio playlist in a RecyclerView and drives a bound playback service from buttons,
 * a row context menu and an options menu. onCreate either builds the playlist from resource arrays
 * or asks the playlist manager service to load or expand it, and PlaylistManagerReceiver installs
 * the result. onStart binds the playback service and registers three local receivers, and onStop
 * undoes both. playbackConnection reconciles the service's playlist with this one and runs
 * one-shot auto-play. Track info, ringtone and share actions keep their state in the pending
 * fields across dialogs, permission prompts and recreation.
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

import java.io.File;
import java.io.IOException;

public class Radio105941 extends AndromoActivity
  implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
  private static boolean radioControlsEnabled = true;
  /**
   * Shared by every instance; isParentReachable asks it whether the parent screen can be reached.
   */
  private static NavigationHelper parentChecker = new NavigationHelper();
  /**
   * Background color from the last toolbar swatch, painted onto the music controls bar in
   * onToolbarSwatchReady.
   */
  private int toolbarColor;
  /**
   * Text last passed to setTrackTitle. It is kept even when the title view is missing, so
   * onSaveInstanceState can restore it. The receivers compare it with the no_track string before
   * blanking the title.
   */
  private String statusText;
  /**
   * Set in playbackConnection from the binder's serviceReference and cleared in onDestroy. It
   * stays null until the bind completes, so handlers test it before use.
   */
  private AudioService audioService;
  /**
   * Non-null only while registered, between onStart and onStop, so onStart registers at most once
   * and onStop unregisters at most once.
   */
  private AudioServiceReceiver audioReceiver;
  private boolean audioCacheBound;
  /**
   * Filled by cacheConnection. While it is null, the row download and delete actions fall back to
   * start intents on AudioCacheService.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Created in onCreate. The playback, ringtone and playlist receivers are registered and
   * unregistered through it.
   */
  private LocalBroadcastManager localBroadcaster;
  /**
   * Background cache reconciliation, cancelled and dropped in onStop.
   */
  private Radio105941.CacheSyncTask cacheTask;
  /**
   * Root view of track info dialog 2. It is inflated in onCreateDialog and read by onPrepareDialog
   * and onSaveInstanceState.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the dialog's scroll view. It is saved while the dialog shows, reset
   * to 0 for each new result, and reapplied by a posted scrollTo in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * The six trackInfo strings back the sections of the track info dialog. A null or empty value
   * hides that section's heading, divider and text, except the title, which falls back to the
   * track_has_no_title text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. It survives recreation as the GettingTrackInfo parcelable,
   * so showing dialog 3 again lets onPrepareDialog restart the fetch.
   */
  AudioItem pendingItem;
  /**
   * Task fetching track info. It is cancelled when the progress dialog is cancelled or the
   * activity is destroyed, and nulled as soon as a result arrives.
   */
  TrackInfoTask pendingTask;
  /**
   * URL whose stats request last failed with code -1 or -3; hasNewHtml then skips a new request
   * for it. The stats task listener writes it, which is why it is volatile.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource track list needs the playlist manager to expand it. It makes onCreate
   * load rather than build directly, makes onStop save the playlist and makes onRestart reload it.
   */
  private boolean playlistExpandable;
  /**
   * One-shot request to play row 0 once both the playlist and the service exist. It is set only on
   * a fresh launch that did not come from a notification.
   */
  private boolean autoPlayOnStart;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh menu item whose action view is expanded while a refresh is running. It is null when
   * the menu is not built yet or the item was removed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Deferred request to show refresh progress, recorded when the menu item did not exist yet.
   * onCreateOptionsMenu replays it, and it is saved across recreation.
   */
  private boolean progressActive;
  /**
   * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
   */
  private boolean refreshNeeded;
  /**
   * True while the track info dialog is on screen; its OK button and cancel clear it.
   */
  boolean trackInfoShowing;
  private Playlist playlist;
  private CacheRequest infoTask;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * String id passed to StationNames for the share fallback text. It stays -1 until onCreate
   * fetches the default from StationNames.
   */
  int appNameId = -1;
  /**
   * Menu group (1 ringtone, 2 notification, 3 alarm) and row index, kept across a permission or
   * settings round trip. A value of -1 means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingPermissionIndex = -1;
  /**
   * Player type read from PodcastPreferences in each onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Text and accent colors for the controls bar; applyToolbarTheme replaces both.
   */
  private int textColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * serviceBound is true from onServiceConnected until onStop or disconnection. serviceBinding
   * marks a bind in flight, so onStart does not bind twice.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Decide which ringtone, notification, alarm and share entries onCreateItemContextMenu adds and
   * onContextItemSelected acts on.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  /**
   * When false, onCreateOptionsMenu removes the share item.
   */
  private boolean shareVisible = true;
  /**
   * Visibility that the next blink tick applies to the elapsed time view.
   */
  private boolean blinkVisible = false;
  /**
   * Created together with the activity, so runnables posted to it from task callbacks run on the
   * main thread's queue.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation captured in onCreate.
   */
  private int rotation = -1;
  /**
   * Row index from the AutoPlayTrack launch extra, read only on a fresh launch. A value of -1
   * means none, and the field is cleared once used.
   */
  private int autoPlayTrack = -1;
  /**
   * Receives the playback service. On connect it refreshes the controls, aligns the service's
   * playlist with this one and performs any pending auto-play.
   */
  private ServiceConnection playbackConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder exposes the service through serviceReference. The result can be null, which the
      // later null tests allow for.
      Radio105941.this.audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
      Radio105941.this.serviceBound = true;
      Radio105941.this.updateFromService();
      // Resumes blinking the elapsed time when reconnecting to a service that is paused on this
      // playlist.
      if ((Radio105941.this.audioService != null) && (Radio105941.this.isPlayingThisPlaylist()) && (Radio105941.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
        Radio105941.this.startBlinking();
      }
      // Without a loaded playlist the auto-play flags stay set. setupAdapter acts on them once
      // PlaylistManagerReceiver installs the playlist.
      if ((Radio105941.this.playlist == null) || (Radio105941.this.audioService == null)) {
        return;
      }
      Playlist servicePlaylist = Radio105941.this.audioService.getPlaylist();
      // A service with no tracks takes this playlist, with auto-play off so it does not start by
      // itself.
      if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
        Radio105941.this.audioService.setPlaylist(Radio105941.this.playlist);
        Radio105941.this.audioService.playerType = 3;
        Radio105941.this.audioService.setAutoPlay(false);
      }
      else if (Radio105941.this.playlist.isSamePlaylist(servicePlaylist))
      {
        // The service already holds the same playlist, so this activity adopts the service's
        // instance. Both then share one current index and state, and the adapter is switched to
        // that instance.
        Radio105941.this.playlist = servicePlaylist;
        Radio105941.this.audioService.playerType = 3;
        Radio105941.this.audioService.setAutoPlay(false);
        AudioListAdapter adapter = (AudioListAdapter)Radio105941.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(servicePlaylist);
        }
      }
      // An explicit AutoPlayTrack wins over autoPlayOnStart, and both are cleared so auto-play
      // happens at most once. Example: AutoPlayTrack 2 with the service stopped plays row 2. With
      // the service playing anything, nothing starts, and the flags are still cleared.
      if (Radio105941.this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = Radio105941.this.playlist.isSamePlaylist(Radio105941.this.audioService.getPlaylist());
        if ((Radio105941.this.audioService.isStopped()) || ((Radio105941.this.audioService.isPaused()) && (!samePlaylist))) {
          Radio105941.this.playTrack(Radio105941.this.autoPlayTrack);
        }
        Radio105941.this.autoPlayTrack = -1;
        Radio105941.this.autoPlayOnStart = false;
      }
      else if (Radio105941.this.autoPlayOnStart)
      {
        boolean samePlaylist = Radio105941.this.playlist.isSamePlaylist(Radio105941.this.audioService.getPlaylist());
        // Playback starts only when the service is stopped, or paused on a different playlist.
        if ((Radio105941.this.audioService.isStopped()) || ((Radio105941.this.audioService.isPaused()) && (!samePlaylist))) {
          Radio105941.this.playTrack(0);
        }
        Radio105941.this.autoPlayOnStart = false;
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      Radio105941.this.serviceBound = false;
    }
  };
  /**
   * Receives the cache service and calls selectFile and ensureLoaded on it with two cache file
   * names. On disconnect the bound flag and infoTask are dropped.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      Radio105941.this.audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
      Radio105941.this.audioCacheBound = true;
      Radio105941.this.audioCacheService.selectFile("audio_cache.dat");
      Radio105941.this.audioCacheService.ensureLoaded("Radio105941_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      Radio105941.this.audioCacheBound = false;
      Radio105941.this.infoTask = null;
    }
  };
  // Toggles the elapsed time view on and off while playback is paused.
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public void run()
    {
      if (Radio105941.this.timeCurrentView != null)
      {
        // Each tick applies blinkVisible and then flips it, so successive ticks alternate
        // INVISIBLE and VISIBLE. stopBlinking forces VISIBLE, so the time is not left hidden after
        // a stop.
        TextView timeView = Radio105941.this.timeCurrentView;
        int visibility = View.VISIBLE;
        if (!Radio105941.this.blinkVisible) {
          visibility = View.INVISIBLE;
        }
        timeView.setVisibility(visibility);
        Radio105941.this.blinkVisible = (!Radio105941.this.blinkVisible);
      }
    }
  });
  /**
   * Updates the seek bar and elapsed time from the service and reposts itself every 1000 ms while
   * the service is playing. The first tick that finds it not playing ends the chain.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      if (Radio105941.this.audioService != null)
      {
        if (Radio105941.this.seekBar != null)
        {
          int position = Radio105941.this.audioService.getPosition();
          // A position of -1 displays as 0:00; any other value goes through TimeFormatter.format.
          if (position != -1)
          {
            Radio105941.this.seekBar.setProgress(position);
            Radio105941.this.setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            Radio105941.this.seekBar.setProgress(position);
            Radio105941.this.setCurrentTime("0:00");
          }
          if (Radio105941.this.audioService.isPlaying()) {
            // The repost is anchored on whichever view exists: the seek bar here, the time view in
            // the branch below.
            Radio105941.this.seekBar.postDelayed(Radio105941.this.progressRunnable, 1000L);
          }
        }
        else
        {
          int position = Radio105941.this.audioService.getPosition();
          if (position != -1) {
            Radio105941.this.setCurrentTime(TimeFormatter.format(position));
          } else {
            Radio105941.this.setCurrentTime("0:00");
          }
          if (Radio105941.this.audioService.isPlaying()) {
            Radio105941.this.timeCurrentView.postDelayed(Radio105941.this.progressRunnable, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds share text for an item: the title with a parenthesised detail list, then the URI for
   * shareable items, all wrapped in the listening_to string. Examples: title Song, artist A and
   * year 1999 give Song (A, 1999). Album B and year 1999 give Song (B, 1999). Year alone gives
   * Song (1999).
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String result = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear) {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // The title is non-empty here, so a shareable item always gets a space between the title
        // and its URI.
        result = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        // With no title the text falls back to the bare URI, or to an empty string when the URI is
        // missing too. Either way it is still wrapped in listening_to.
        String url = item.uri;
        if ((url != null) && (url.length() > 0)) {
          result = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, result);
  }

  /**
   * Stores the request so it can be replayed after the permission or settings answer. group is
   * the menu group (1 ringtone, 2 notification, 3 alarm) and doubles as the permission request
   * code; index is the playlist index.
   */
  private void requestSetRingtone(int group, int index)
  {
    this.pendingRequestCode = group;
    this.pendingPermissionIndex = index;
    // Setting a sound needs write access to external storage. Without it, the request is handed to
    // the permission flow and finished in onRequestPermissionsResult.
    String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
    // A result other than PERMISSION_GRANTED means storage write access is still missing.
    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
    {
      // When the system says a rationale is due, the user first sees an explanation. OK leads to
      // the system prompt; cancel or dismissal clears the pending values.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // Only OK goes on to the system permission request, which keeps the pending values for
            // onRequestPermissionsResult.
            switch (which)
            {
              default:
                Radio105941.this.pendingRequestCode = -1;
                Radio105941.this.pendingPermissionIndex = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio105941.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio105941.this.pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                Radio105941.this.pendingRequestCode = -1;
                Radio105941.this.pendingPermissionIndex = -1;
              }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            Radio105941.this.pendingRequestCode = -1;
            Radio105941.this.pendingPermissionIndex = -1;
          }
        });
        return;
      }
      // The menu group doubles as the request code, so onRequestPermissionsResult knows which
      // sound type to set.
      ActivityCompat.requestPermissions(this, new String[]{permission}, group);
      return;
    }
    // Groups 1, 2 and 3 map to the ringtone, notification and alarm types.
    switch (group)
    {
      case 2:
        setRingtoneFor(index, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtoneFor(index, RingtoneManager.TYPE_ALARM);
        break;
      case 1:
        setRingtoneFor(index, RingtoneManager.TYPE_RINGTONE);
      }
    // The request was handled directly, so nothing remains pending.
    this.pendingRequestCode = -1;
    this.pendingPermissionIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist and passes maxAgeMillis
   * through unchanged. PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * answer.
   */
  private void startPlaylistLoad(long maxAgeMillis)
  {
    Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105941.PlaylistManager.action.LOAD", null, this, Radio105941_PlaylistManager.class);
    intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105941_playlist.json");
    intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Receives the listener stats of a live stream. It clears the pending fetch and posts the UI
   * work, so the dialog changes run on the handler's queue.
   */
  private void onTrackInfoLoaded(final AudioItem item, final ListenerStats listenerStats)
  {
    this.pendingTask = null;
    this.pendingItem = null;
    if (this.handler == null) {
      return;
    }
    this.handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        // Closes the progress dialog before opening the info dialog. removeDialog also makes the
        // progress dialog be created afresh next time.
        Radio105941.this.removeDialog(3);
        Radio105941.this.setTrackInfo(item, listenerStats);
        Radio105941.this.trackInfoScrollY = 0;
        Radio105941.this.trackInfoShowing = true;
        Radio105941.this.showDialog(2);
        Radio105941.this.hasNewHtml(item.uri);
      }
    });
  }

  /**
   * Fills the dialog fields for a live stream. With stats, the title gains the stream's current
   * song after a blank line, and the stats text lists status, current and unique listeners, peak,
   * maximum and bitrate on separate lines. Artist, album and year are always cleared, so those
   * sections stay hidden.
   */
  private void setTrackInfo(AudioItem item, ListenerStats listenerStats)
  {
    String shoutcastText;
    // ListenerStats.empty() is compared by reference, so only that exact instance counts as having
    // no stats.
    if ((listenerStats != null) && (listenerStats != ListenerStats.empty()))
    {
      String newLine = System.getProperty("line.separator");
      this.trackInfoTitle = (listenerStats.getSongTitle().length() > 0 ? item.title + newLine + newLine + listenerStats.getSongTitle() : item.title);
      StringBuilder stats = new StringBuilder();
      // A status of 0 reads as offline; any other value reads as online.
      stats.append(getString(listenerStats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
      stats.append(newLine);
      stats.append(getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners));
      stats.append(newLine);
      stats.append(getString(R.string.metadata_peak_listeners, listenerStats.peakListeners));
      stats.append(newLine);
      stats.append(getString(R.string.metadata_max_listeners, listenerStats.maxListeners));
      stats.append(newLine);
      stats.append(getString(R.string.metadata_bitrate, listenerStats.bitrate));
      shoutcastText = stats.toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcastText = "";
    }
    this.trackInfoShoutcast = shoutcastText;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Applies the mode to this playlist and to the service's playlist, which may be separate
   * objects. It then saves the mode name under PLAYLIST_MODE, where getPlaylistShuffleMode looks
   * first. commit writes synchronously, and a null or empty message shows no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (this.playlist != null) {
      this.playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist = null;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences prefs = getPlayerPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Same pattern as setShuffleMode, for repeat. The service is told through setRepeatMode, the
   * local playlist field is set, and the name is saved under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getPlayerPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * One listener serves both buttons, so it has to switch on the button id. The cancel listener
   * covers back presses and outside taps.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Shows pause only when playing is true and the service holds this activity's playlist;
   * otherwise play is shown. Both buttons are looked up lazily.
   */
  private void updateControls(boolean playing)
  {
    boolean showPause = playing;
    if (playing) {
      showPause = isPlayingThisPlaylist();
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    // Play and pause are always shown opposite each other.
    int visibility;
    if (this.playButton != null) {
      if (showPause)
      {
        visibility = View.GONE;
      }
      else
      {
        visibility = View.VISIBLE;
      }
      this.playButton.setVisibility(visibility);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True when the cache service is bound and the cached file for fileName exists at its local
   * path. A null or empty name gives false without touching the disk.
   */
  private boolean isCachedFileAvailable(String fileName)
  {
    return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.audioCacheService.getLocalPath(fileName)).exists());
  }

  /**
   * False for a null URL or for the URL last recorded as failing. In that case live items go
   * straight to the info dialog with empty stats.
   */
  private boolean hasNewHtml(String url)
  {
    return (url != null) && (!url.equals(this.lastBadHtml));
  }

  /**
   * Explains first, then opens the system screen that lets this app's package modify system
   * settings, using request code 50. onActivityResult rechecks canWriteSettings and resumes
   * requestSetRingtone with the pending group and row.
   */
  private void requestWriteSettings(int group, int index)
  {
    this.pendingRequestCode = group;
    this.pendingPermissionIndex = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        default:
          Radio105941.this.pendingRequestCode = -1;
          Radio105941.this.pendingPermissionIndex = -1;
          break;
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.fenvanix.vancouvercanada"));
          Radio105941.this.startActivityForResult(intent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
          Radio105941.this.pendingRequestCode = -1;
          Radio105941.this.pendingPermissionIndex = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        Radio105941.this.pendingRequestCode = -1;
        Radio105941.this.pendingPermissionIndex = -1;
      }
    });
  }

  // Hands the given playlist to the service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      // Only a service that already holds a playlist needs reconciling; otherwise the new playlist
      // is handed over as it is.
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.ensureInitialized();
        // When the service's list differs from the activity's but is the same playlist as
        // newPlaylist, the service's current track is carried over. A service holding an unrelated
        // playlist is left alone.
        if (!servicePlaylist.matches(this.playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only if it still points at the service's current item.
          // Otherwise the item is looked up in newPlaylist, first by item and then by URI.
          // Example: the item sat at index 4 but the reloaded list holds it at 2, so indexOf gives
          // 2.
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index that was not found (-1) or is out of range leaves newPlaylist's own current
          // index.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The playback state is copied even when the lists match, so the rows show the service's
        // state.
        newPlaylist.playbackState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  /**
   * Reuses one Toast, so quick successive messages replace each other instead of queueing.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * A color of -1 means no swatch color: the text color comes from the toolbar_theme attribute, or
   * stays unchanged when the theme has none. The accent color falls back to the text color. The
   * result tints the play, pause and stop icons and colors the title and elapsed time.
   */
  private void applyToolbarTheme(int color)
  {
    int themeResId;
    if (color == -1)
    {
      themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
      }
    }
    else
    {
      this.textColor = color;
    }
    this.secondaryColor = this.textColor;
    themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.textColor);
    }
    ImageView icon = (ImageView)findViewById(R.id.play);
    if (icon != null) {
      icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    icon = (ImageView)findViewById(R.id.pause);
    if (icon != null) {
      icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView label = (TextView)findViewById(R.id.track_title);
    if (label != null) {
      label.setTextColor(this.textColor);
    }
    label = (TextView)findViewById(R.id.time_current);
    if (label != null) {
      label.setTextColor(this.textColor);
    }
    icon = (ImageView)findViewById(R.id.stop);
    if (icon == null) {
      return;
    }
    icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * ringtoneType is a RingtoneManager type (ringtone, notification or alarm), as used by
   * getRingtoneTypeName.
   */
  private void setRingtoneFor(int index, int ringtoneType)
  {
    // The checks run in order: external storage mounted, playlist present, row valid, not a live
    // stream and, for a ringtone, a phone radio present. Each failure shows its own long toast and
    // stops.
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem item = null;
        if (this.playlist.isValidIndex(index)) {
          item = this.playlist.getItem(index);
        }
        if (item != null)
        {
          if (item.type.isLive())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!hasCellularPhone()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // SetRingtoneService receives the item, the playlist folder and the sound type.
          // SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR broadcasts.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  /**
   * Finds the elapsed time view lazily; if the layout has none, the call does nothing.
   */
  private void setCurrentTime(String time)
  {
    if (this.timeCurrentView == null) {
      this.timeCurrentView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.timeCurrentView != null) {
      this.timeCurrentView.setText(time);
    }
  }

  /**
   * Selects the row on the playlist and hands the playlist to the service with auto-play off. It
   * then starts the service's play action with TRACK_INDEX. When the adapter has no item there or
   * no service is bound, only the row selection changes.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
    if ((item != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping titleView makes updateFromService look the view up again and refresh the title,
      // because it sets the title only when titleView is null.
      this.titleView = null;
      // If not yet bound, binding with the same intent lets onServiceConnected refresh the
      // controls.
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        updateFromService();
      }
      return;
    }
  }

  /**
   * statusText is updated even when the view is missing, so the text survives into saved state.
   */
  private void setTrackTitle(String title)
  {
    this.statusText = title;
    if (this.titleView == null) {
      this.titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.titleView != null) {
      this.titleView.setText(title);
    }
  }

  /**
   * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
   */
  private String getRingtoneTypeName(int paramInt)
  {
    switch (paramInt)
    {
    case RingtoneManager.TYPE_ALARM: 
      paramInt = R.string.alarm_sound;
      break;
    case RingtoneManager.TYPE_NOTIFICATION: 
      paramInt = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_RINGTONE: 
      paramInt = R.string.ringtone;
      break;
    default: 
      throw new IllegalArgumentException("Invalid type: " + paramInt);
    }
    return getString(paramInt);
  }

  /**
   * Lowercases Radio and appends _event, which yields radio_event.
   */
  private static String getEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Requests a fresh expansion of the resource track arrays. A playlist with the same path, id and
   * modes that onCreate uses is first stored in the manager's static slot. The manager is told to
   * save after expanding, and the refresh progress shown here stays until the receiver sees
   * PLAYLIST_EXPANDED or an expansion error.
   */
  private void refreshPlaylist()
  {
    Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105941.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio105941_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio105941/radio_playlist_479404_504518_105941";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio105941_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID", R.array.Radio105941_track_files);
    intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio105941_track_titles);
    intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio105941_track_descriptions);
    intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio105941_track_types);
    intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105941_playlist.json");
    intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * Creates the adapter on first use, with this activity as click and context menu listener; later
   * calls only swap its playlist. It then restores the scroll row saved by savePlayerState. Once
   * both playlist and service exist it performs the one-shot auto-play; while the service is
   * unbound, the flags wait for onServiceConnected.
   */
  private void setupAdapter()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio105941));
    }
    else
    {
      AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    // getPreferences(0) is this activity's private preferences file; listIndex defaults to row 0.
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
    if ((this.playlist != null) && (this.audioService != null)) {
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        // Playback starts only when the service is stopped, or paused on a different playlist.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.autoPlayOnStart) {
          return;
        }
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
      }
      // Cleared after either branch, so auto-play on start runs at most once per launch.
      this.autoPlayOnStart = false;
    }
  }

  /**
   * Mode 0 is MODE_PRIVATE; this file holds the saved shuffle and repeat mode names.
   */
  private SharedPreferences getPlayerPrefs()
  {
    return getSharedPreferences("com.fenvanix.vancouvercanada.AudioActivity", 0);
  }

  /**
   * The lookup order is the saved PLAYLIST_MODE name, then this playlist's mode, then the
   * service's, then SEQUENTIAL. A saved name that matches no constant makes valueOf throw.
   */
  private Playlist.ShuffleMode getPlaylistShuffleMode()
  {
    String savedMode = getPlayerPrefs().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode result = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if (result == null)
    {
      if (this.playlist != null) {
        result = this.playlist.shuffleMode;
      }
      else if (this.audioService != null) {
        result = this.audioService.getShuffleMode();
      }
      else {
        result = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return result;
  }

  /**
   * Saves the first fully visible row, or 0 when no row is fully visible. When a playlist exists,
   * it also saves the playlist's playback state name and current index.
   */
  private void savePlayerState()
  {
    if (this.layoutManager == null) {
      return;
    }
    int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
    if (listIndex == -1) {
      listIndex = 0;
    }
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putInt("listIndex", listIndex);
        if (this.playlist != null)
        {
          editor.putString("playerState", this.playlist.playbackState.name());
          editor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * True only when the bound service's playlist is the same playlist as this one. The receivers
   * and controls use it to ignore playback of other playlists.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  /**
   * Stops the blink timer and leaves the time visible. It does nothing until the time view has
   * been found.
   */
  private void stopBlinking()
  {
    if ((this.blinker != null) && (this.timeCurrentView != null))
    {
      this.blinker.stop();
      this.timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * From API 23, writing system settings needs a user grant; earlier versions allow it.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasCellularPhone()
  {
    // A missing telephony manager counts as having a phone.
    TelephonyManager telephony = (TelephonyManager)getSystemService("phone");
    return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * If the menu item exists, its action view is expanded now. Otherwise progressActive records the
   * request for onCreateOptionsMenu.
   */
  private void showRefreshAction()
  {
    boolean startLater = true;
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      startLater = false;
    }
    this.progressActive = startLater;
  }

  /**
   * Zeroes the seek bar, looking it up lazily, and shows 0:00.
   */
  private void resetProgress()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Collapses the refresh action view and drops any deferred progress request.
   */
  private void hideRefreshAction()
  {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.progressActive = false;
  }

  /**
   * Mirrors the service into the controls while it plays this playlist. It sets the title (only
   * when titleView is unset), the elapsed time, the once-per-second progress loop while playing,
   * and the play and pause buttons. A service without a track shows 0:00.
   */
  private void updateFromService()
  {
    if ((this.audioService != null) && (isPlayingThisPlaylist()))
    {
      int position;
      if (this.audioService.hasTrack())
      {
        if (this.titleView == null) {
          setTrackTitle(this.audioService.getNowPlayingText());
        }
        position = this.audioService.getPosition();
        if (position != -1) {
          setCurrentTime(TimeFormatter.format(position));
        } else {
          setCurrentTime("0:00");
        }
        if ((this.audioService.isPlaying()) && (this.timeCurrentView != null)) {
          this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
        }
      }
      else
      {
        setCurrentTime("0:00");
      }
      updateControls(this.audioService.isPlaying());
    }
  }

  /**
   * The manager reads the playlist from its static slot, so setCurrentPlaylist has to come before
   * startService.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105941.PlaylistManager.action.SAVE", null, this, Radio105941_PlaylistManager.class);
    intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105941_playlist.json");
    Radio105941_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  private void startBlinking()
  {
    if (this.blinker != null) {
      this.blinker.start();
    }
  }

  @Override
  public void onItemClick(int position)
  {
    // Negative positions are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's item id is the row position and its group id names the action, which
   * onContextItemSelected switches on. The track info entry needs a non-null item, and the
   * ringtone entry also needs a phone radio.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem item = this.playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneAllowed) && (hasCellularPhone())) {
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
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio105941_activity_title);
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
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request 50 comes from requestWriteSettings. If the grant was given, the stored ringtone
    // request resumes; otherwise it is dropped. super still receives every result.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingPermissionIndex != -1)) {
          requestSetRingtone(this.pendingRequestCode, this.pendingPermissionIndex);
        }
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingPermissionIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Buttons send intents to the bound service; with no service bound, play, pause and stop do
   * nothing.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    Intent intent;
    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        // Play hands this playlist to the service first and starts at its current row, or at row 0
        // without a playlist.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (this.audioService != null)
      {
        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.stop)
    {
      if (this.audioService != null)
      {
        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(intent);
      }
    }
    else
    {
      if (id == R.id.prev)
      {
        // Previous and next go through the service only when it plays this playlist. Otherwise
        // they just move the playlist's current row locally and redraw the list.
        if (isPlayingThisPlaylist())
        {
          intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
        else
        {
          if (this.playlist != null)
          {
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter == null) {
              return;
            }
            adapter.notifyDataSetChanged();
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
        else
        {
          if (this.playlist != null)
          {
            this.playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter == null) {
              return;
            }
            adapter.notifyDataSetChanged();
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, so it also works
        // before a playlist exists.
        if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing playlist as
        // OFF.
        Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode)
        {
        case OFF: 
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK: 
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS: 
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        }
      }
    }
  }

  /**
   * Every recognised group returns true, either directly or through the return after the switch,
   * even when its action did nothing. Unknown groups and item id -1 go to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int position = item.getItemId();
    if (position != -1)
    {
      // The group id selects the action; the groups match those added in onCreateItemContextMenu plus
      // the other row actions.
      int group = item.getGroupId();
      switch (group)
      {
      // Track info: storing pendingItem and showing progress dialog 3 makes onPrepareDialog start
      // the fetch.
      case 6: 
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(position);
          if (audioItem != null)
          {
            // The result of isLive is unused; the dialog step picks stream or file lookup
            // itself.
            audioItem.type.isLive();
            this.pendingItem = audioItem;
            showDialog(3);
          }
        }
        break;
      // Resets the row's saved progress to 0 in the cache service. When the row is the service's
      // current track on this playlist, the service position is reset too. The list is redrawn
      // only when something changed.
      case 18: 
        if ((this.audioService != null) && (this.playlist != null))
        {
          boolean updated = false;
          if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
          {
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            this.audioService.resetPosition();
            if (this.audioCacheService != null)
            {
              String key = this.playlist.getUri(position);
              this.audioCacheService.setProgress2(key, 0);
            }
            updated = true;
          }
          else if (this.audioCacheService != null)
          {
            String key = this.playlist.getUri(position);
            this.audioCacheService.setProgress2(key, 0);
            updated = true;
          }
          if (updated)
          {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      // Pause here, and stop in group 17, act only when the row is the current track of the
      // service playing this playlist.
      case 16: 
        if ((this.audioService != null) && (this.playlist != null) && 
          (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(pauseIntent);
          return true;
        }
        break;
      // Groups 14 and 15 both play the row.
      case 15: 
      case 14: 
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      // Cancels the row's download; this needs the cache service to be bound.
      case 13: 
        if ((this.playlist != null) && (this.audioCacheService != null))
        {
          AudioItem audioItem = this.playlist.getItem(position);
          if (audioItem != null)
          {
            this.audioCacheService.cancelDownload(audioItem.uri);
            return true;
          }
        }
        break;
      case 17: 
        if ((this.audioService != null) && (this.playlist != null) && 
          (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(stopIntent);
          return true;
        }
        break;
      // Ringtone, notification and alarm: without permission to write settings, the settings
      // screen comes first. requestSetRingtone then handles the storage permission.
      case 1: 
        if (this.ringtoneAllowed)
        {
          if (canWriteSettings()) {
            requestSetRingtone(1, position);
          } else {
            requestWriteSettings(1, position);
          }
          return true;
        }
        break;
      case 2: 
        if (this.notificationAllowed)
        {
          if (canWriteSettings()) {
            requestSetRingtone(2, position);
          } else {
            requestWriteSettings(2, position);
          }
          return true;
        }
        break;
      case 3: 
        if (this.alarmAllowed)
        {
          if (canWriteSettings()) {
            requestSetRingtone(3, position);
          } else {
            requestWriteSettings(3, position);
          }
          return true;
        }
        break;
      // Share uses the row's text, falling back to listening_to with the station name when that
      // text is empty.
      case 4: 
        if (!this.shareAllowed) {
          break;
        }
        Intent shareIntent = null;
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(position);
          if (audioItem != null)
          {
            String nowPlaying = buildNowPlayingText(audioItem);
            String shareText = nowPlaying.length() != 0 ? nowPlaying : getString(R.string.listening_to, StationNames.getName(this, this.appNameId));
            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (shareIntent != null)
        {
          startActivity(shareIntent);
          return true;
        }
        break;
      // Downloads a downloadable, non-live row through the bound cache service. When the service
      // is unbound, it starts AudioCacheService with auto-play off instead.
      case 12: 
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(position);
          if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLive()))
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.downloadFile(audioItem.uri);
            }
            else
            {
              Intent downloadIntent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
            return true;
          }
        }
        break;
      // Deletes the row's cached file, either directly or through a DELETE intent.
      case 19: 
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(position);
          if (audioItem != null)
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.deleteFile(audioItem.uri);
            }
            else
            {
              Intent deleteIntent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
              startService(deleteIntent);
            }
            return true;
          }
        }
        break;
      // Download then play: a play PendingIntent for AudioService carries the row, player type,
      // playlist id, manager action prefix and title. It also carries a nested PendingIntent that
      // reloads the playlist JSON. The play PendingIntent is handed to the cache service together
      // with the download request.
      case 11: 
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(position);
          if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLive()))
          {
            // Fresh request codes keep these PendingIntents from matching ones made for other
            // rows. Play intents differ only in extras, so with flags 0 the system would otherwise
            // reuse an earlier one with its old extras.
            int playRequestCode = RequestCodes.next();
            Playlist list = this.playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.fenvanix.vancouvercanada.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
            if (list != null) {
              playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_ID", list.id);
            }
            playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_MANAGER_PREFIX", Radio105941_PlaylistManager.getActionPrefix());
            if ((title != null) && (!title.isEmpty())) {
              playIntent.putExtra("com.fenvanix.vancouvercanada.extra.TITLE", title);
            }
            Intent loadIntent = Radio105941_PlaylistManager.createLoadIntent(this, "Radio105941_playlist.json");
            int loadRequestCode = RequestCodes.next();
            PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
            playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
            PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
            if (playPendingIntent != null)
            {
              if (this.audioCacheService != null)
              {
                this.audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
              }
              else
              {
                Intent downloadIntent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(downloadIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
              return true;
            }
            // A null play PendingIntent shows an error, but the item still counts as handled.
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        break;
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
    this.localBroadcaster = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio105941_activity_title);
    // The controls stub is filled with radio_controls; if inflation returns null, the stub is
    // hidden.
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
      controlsStub.setInflatedId(-1);
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    if (this.stopButton == null) {
      this.stopButton = ((ImageButton)findViewById(R.id.stop));
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }
    // setHasFixedSize tells RecyclerView that its own size does not depend on the adapter
    // contents, so item changes need no relayout of the list itself.
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appNameId == -1) {
      this.appNameId = StationNames.getDefaultId(this);
    }
    boolean restoringTrackInfo;
    // Recreation restores the dialog fields, title, refresh flags and any in-flight info item. A
    // restored pendingItem counts as restoring track info, so the playlist load below uses a max
    // age of 0.
    if (savedInstanceState != null)
    {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.trackInfoShowing = restoringTrackInfo;
      // These keys must match the ones written in onSaveInstanceState, including LastBad7Html.
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingItem != null) {
        restoringTrackInfo = true;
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
      this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    boolean fromNotification;
    if (intent != null)
    {
      // AutoPlayTrack is read only on a fresh launch, so recreation does not replay it; a launch
      // from a notification still honours it.
      this.autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    else
    {
      fromNotification = false;
    }
    // autoPlayOnStart is set only on a fresh launch that did not come from a notification.
    this.autoPlayOnStart = ((savedInstanceState == null) && (!fromNotification));
    // When the manager is not already loading, an expandable list is loaded from its saved JSON
    // with a max age of 86400000 ms (24 h). The max age is 0 when a track info dialog is showing
    // or being restored. A plain list is built from the resource arrays and shown at once.
    if (!Radio105941_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio105941_track_types, R.array.Radio105941_track_files);
      if (this.playlistExpandable)
      {
        this.refreshNeeded = true;
        startPlaylistLoad((!this.trackInfoShowing) && (!restoringTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio105941/radio_playlist_479404_504518_105941";
        Playlist.PlaylistExpander withTracks = expander.withResources(this, R.array.Radio105941_track_files, R.array.Radio105941_track_titles, R.array.Radio105941_track_descriptions, R.array.Radio105941_track_types);
        withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
        withTracks.shuffleMode = getPlaylistShuffleMode();
        withTracks.repeatMode = Playlist.RepeatMode.OFF;
        withTracks.id = getClass().getName();
        this.playlist = withTracks.build();
        setupAdapter();
      }
    }
    else
    {
      // A load is already running. On a fresh launch only the flags are recomputed, and refresh
      // progress shows if the manager is expanding.
      if (savedInstanceState == null) {
        this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio105941_track_types, R.array.Radio105941_track_files);
      }
      if (Radio105941_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // The volume keys control music volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.rotation = display.getRotation();
    }
    // -1 takes colors from the theme until onToolbarSwatchReady supplies a swatch.
    applyToolbarTheme(-1);
  }

  /**
   * Managed dialogs. Dialog 2 shows track info, and its OK button and cancel clear
   * trackInfoShowing. Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch.
   * Their content is set in onPrepareDialog, which runs before each show.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          Radio105941.this.trackInfoShowing = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          Radio105941.this.trackInfoShowing = false;
        }
      }
      ).create();
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          // Cancelling clears the pending fetch and removes the dialog, so it is rebuilt the next
          // time it is shown.
          if (Radio105941.this.pendingTask != null)
          {
            Radio105941.this.pendingTask.cancel(true);
            Radio105941.this.pendingTask = null;
            Radio105941.this.pendingItem = null;
            Radio105941.this.removeDialog(3);
          }
        }
      });
      return progressDialog;
    }
    return super.onCreateDialog(id);
  }

  /**
   * Share is pinned as an action when shareVisible is set, and removed otherwise. The refresh item
   * stays only when refreshNeeded is set, and a deferred progress request is replayed once the
   * item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    MenuItem shareItem;
    if (this.shareVisible)
    {
      shareItem = menu.findItem(R.id.share);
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
    {
      menu.removeItem(R.id.share);
    }
    if (this.refreshNeeded)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressActive) {
        showRefreshAction();
      }
    }
    else
    {
      this.refreshMenuItem = null;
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

  /**
   * Cancels any info fetch and drops the service reference; unbinding already happened in onStop.
   */
  @Override
  protected void onDestroy()
  {
    if (this.pendingTask != null)
    {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Share builds its text from the service's now-playing text, unless that text is the no_track
   * string, and adds the current item's URI when it is shareable. Without a service track it uses
   * the playlist's current row, and finally the station name.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    // Only shows the no_current_track toast.
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh: 
      savePlayerState();
      refreshPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share: 
      String text = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String title = this.audioService.getNowPlayingText();
        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, title);
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isShareable()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        AudioItem currentItem = this.playlist.getCurrentItem();
        text = buildNowPlayingText(currentItem);
      }
      String shareText = text.length() != 0 ? text : getString(R.string.listening_to, StationNames.getName(this, this.appNameId));
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);
      handled = true;
      break;
    // The shuffle items are not marked handled, so they also reach super.onOptionsItemSelected.
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop: 
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    default: 
      handled = false;
    }
    if (handled) {
      return true;
    }
    if (!super.onOptionsItemSelected(item)) {
      return false;
    }
    return true;
  }

  /**
   * Saves the scroll row and playback state on every pause, so setupAdapter can restore them.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePlayerState();
    this.retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 sets the title, or the track_has_no_title text when the title is empty. It shows
    // each of the artist, album, year, stats and description sections only when that field is
    // non-empty.
    if (id == 2)
    {
      if ((!this.trackInfoShowing) || (this.trackInfoView == null)) {
        return;
      }
      TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
      if (titleText != null) {
        titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
      }
      View heading = this.trackInfoView.findViewById(R.id.artist_heading);
      View line = this.trackInfoView.findViewById(R.id.artist_line);
      TextView valueText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
      if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
      {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (valueText != null)
        {
          valueText.setText(this.trackInfoArtist);
          valueText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (valueText != null) {
          valueText.setVisibility(View.GONE);
        }
      }
      heading = this.trackInfoView.findViewById(R.id.album_heading);
      line = this.trackInfoView.findViewById(R.id.album_line);
      valueText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
      if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
      {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (valueText != null)
        {
          valueText.setText(this.trackInfoAlbum);
          valueText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (valueText != null) {
          valueText.setVisibility(View.GONE);
        }
      }
      heading = this.trackInfoView.findViewById(R.id.year_heading);
      line = this.trackInfoView.findViewById(R.id.year_line);
      valueText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
      if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
      {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (valueText != null)
        {
          valueText.setText(this.trackInfoYear);
          valueText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (valueText != null) {
          valueText.setVisibility(View.GONE);
        }
      }
      heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      line = this.trackInfoView.findViewById(R.id.shoutcast_line);
      valueText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
      if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
      {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (valueText != null)
        {
          valueText.setText(this.trackInfoShoutcast);
          valueText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (valueText != null) {
          valueText.setVisibility(View.GONE);
        }
      }
      heading = this.trackInfoView.findViewById(R.id.description_heading);
      line = this.trackInfoView.findViewById(R.id.description_line);
      valueText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
      if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
      {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (valueText != null)
        {
          valueText.setText(this.trackInfoDescription);
          valueText.setVisibility(View.VISIBLE);
          // The scroll is posted, so it runs after the description text has been laid out.
          final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable()
            {
              @Override
              public void run()
              {
                scrollView.scrollTo(0, Radio105941.this.trackInfoScrollY);
              }
            });
          }
        }
      }
      else
      {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (valueText != null) {
          valueText.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3)
    {
      // Dialog 3 starts the fetch for pendingItem. Live streams request listener stats unless
      // hasNewHtml rejects the URL, in which case the info dialog opens with empty stats. Other
      // items read tags from a bundled asset or from the remote URI. With no item, the progress
      // dialog is simply removed.
      final AudioItem item = this.pendingItem;
      if (item != null)
      {
        if (item.type.isLive())
        {
          if (hasNewHtml(item.uri))
          {
            this.pendingItem = item;
            StreamInfoTask2.ResultListener statsListener = new StreamInfoTask2.ResultListener()
            {
              @Override
              public void onResult(ListenerStats listenerStats)
              {
                Radio105941.this.onTrackInfoLoaded(item, listenerStats);
              }

              @Override
              public void onError(String html, int code)
              {
                // Only codes -1 and -3 record the URL as bad.
                if ((code == -1) || (code == -3)) {
                  Radio105941.this.lastBadHtml = html;
                }
              }
            };
            StreamInfoTask2 statsTask = new StreamInfoTask2(statsListener);
            this.pendingTask = statsTask;
            // The task is kept in pendingTask, so cancelling dialog 3 can stop it.
            statsTask.execute(new String[]{ item.uri });
            return;
          }
          onTrackInfoLoaded(item, ListenerStats.empty());
          return;
        }
        this.pendingItem = item;
        TrackDetailsListener detailsListener = new TrackDetailsListener()
        {
          @Override
          public void onTrackInfo(TrackDetails details)
          {
            // No details means the tags could not be read: the item's own title is shown.
            if (details == null) {
              onTrackInfo(item.title, "", "", "");
            } else {
              // An empty tag title falls back to the item title; artist, album and year pass
              // through as read.
              onTrackInfo(details.title.length() > 0 ? details.title : item.title, details.artist, details.album, details.year);
            }
          }

          // Same flow as onTrackInfoLoaded, for tagged files: clear the pending fetch, then on the
          // handler replace the progress dialog with dialog 2. Dialog 2 shows the title, artist,
          // album, year and the item's description.
          private void onTrackInfo(final String title, final String artist, final String album, final String year)
          {
            Radio105941.this.pendingTask = null;
            Radio105941.this.pendingItem = null;
            if (Radio105941.this.handler == null) {
              return;
            }
            Radio105941.this.handler.post(new Runnable()
            {
              @Override
              public void run()
              {
                Radio105941.this.removeDialog(3);
                Radio105941.this.trackInfoTitle = title;
                Radio105941.this.trackInfoArtist = artist;
                Radio105941.this.trackInfoAlbum = album;
                Radio105941.this.trackInfoYear = year;
                Radio105941.this.trackInfoShoutcast = "";
                Radio105941.this.trackInfoDescription = item.description;
                Radio105941.this.trackInfoScrollY = 0;
                Radio105941.this.trackInfoShowing = true;
                Radio105941.this.showDialog(2);
              }
            });
          }
        };
        // Assets live under the playlist folder when one is set. Example: folder tracks and file
        // a.mp3 open tracks/a.mp3, while a null or empty folder opens a.mp3.
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(detailsListener);
          this.pendingTask = assetTask;
          try
          {
            String fileName = item.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + fileName : fileName;
            assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
            return;
          }
          catch (IOException e)
          {
            // An unreadable asset still opens dialog 2, showing only the title and the
            // description.
            e.printStackTrace();
            this.pendingTask = null;
            this.pendingItem = null;
            if (this.handler != null) {
              this.handler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  Radio105941.this.removeDialog(3);
                  Radio105941.this.setTrackInfo(item, null);
                  Radio105941.this.trackInfoScrollY = 0;
                  Radio105941.this.trackInfoShowing = true;
                  Radio105941.this.showDialog(2);
                }
              });
            }
            return;
          }
        }
        // Items that are not assets are read from their URI.
        StreamInfoTask remoteTask = new StreamInfoTask(detailsListener);
        this.pendingTask = remoteTask;
        remoteTask.execute(new String[]{ item.uri });
        return;
      }
      // Nothing to fetch: just close the progress dialog.
      if (this.handler != null) {
        this.handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            Radio105941.this.removeDialog(3);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1, 2 and 3 are the menu groups from requestSetRingtone and map to ringtone,
   * notification and alarm. A grant sets the sound for the stored row, and every outcome clears
   * the pending values.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 2: 
      // An empty result array means the request was cancelled.
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtoneFor(this.pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtoneFor(this.pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtoneFor(this.pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    this.pendingRequestCode = -1;
    this.pendingPermissionIndex = -1;
  }

  /**
   * Returning to an expandable playlist: status EXPANDED runs the expansion again, and SAVED
   * reloads the JSON with a 24 h max age. Other statuses do nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Radio105941_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(86400000L);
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

  /**
   * Marks that a configuration change is under way; onPause resets the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Stores the fields that onCreate reads back, under the same keys. The scroll offset is read
   * from the live view only while the info dialog shows.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
    if ((this.trackInfoShowing) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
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
    outState.putBoolean("StartProgressWhenActionReady", this.progressActive);
    outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds the playback service with the START action unless it is bound or binding, and registers
   * the playback, ringtone and playlist receivers once. It then syncs the controls, which does
   * nothing until the service is connected.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    // Read again on each start, so a changed preference applies.
    this.streamType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      Intent intent = new Intent("com.fenvanix.vancouvercanada.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
      bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED");
      filter.addAction("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED");
      filter.addAction("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED");
      filter.addAction("com.fenvanix.vancouvercanada.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) {
        this.localBroadcaster.registerReceiver(this.audioReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.localBroadcaster.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.Radio105941.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.fenvanix.vancouvercanada.Radio105941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.fenvanix.vancouvercanada.Radio105941.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.fenvanix.vancouvercanada.Radio105941.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.fenvanix.vancouvercanada.Radio105941.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.localBroadcaster.registerReceiver(this.playlistReceiver, filter);
      }
    }
    updateFromService();
  }

  /**
   * Saves an expandable playlist unless a save is already running, cancels the cache task, unbinds
   * and unregisters the three receivers. It also forgets the cached views, so they are looked up
   * again on return.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Radio105941_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }
    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    if (this.serviceBound)
    {
      unbindService(this.playbackConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.audioReceiver != null)
    {
      this.localBroadcaster.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.localBroadcaster.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.localBroadcaster.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    this.titleView = null;
    this.seekBar = null;
    hideRefreshAction();
  }

  /**
   * A swatch color of -1 leaves the controls background unchanged. The text color goes to
   * applyToolbarTheme, where -1 means theme colors.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
  {
    if (swatchColor != -1)
    {
      this.toolbarColor = swatchColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarTheme(swatchTextColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.fenvanix.vancouvercanada.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Applies playlist manager results. A loaded or expanded playlist replaces this one, a failed
   * load triggers an expansion, and an expansion error hides refresh progress.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      int adoptPlaylist = 0;
      // adoptPlaylist marks that the service should adopt the new playlist: it has none or holds the
      // same list.
      if ("com.fenvanix.vancouvercanada.Radio105941.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Whether the service adopts the list is decided before this.playlist is replaced, because
        // the check compares against the old list. A service without a playlist also adopts it.
        if ((Radio105941.this.audioService != null) && ((Radio105941.this.audioService.getPlaylist() == null) || (Radio105941.this.audioService.getPlaylist().isSamePlaylist(Radio105941.this.playlist)))) {
          adoptPlaylist = 1;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio105941.this.getPlaylistShuffleMode();
        // The manager hands the playlist over through its static slot. Repeat is reset to OFF, and
        // shuffle comes from the saved preference.
        Playlist loaded = Radio105941_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          Radio105941.this.playlist = loaded;
          Radio105941.this.playlist.repeatMode = repeatMode;
          Radio105941.this.playlist.shuffleMode = shuffleMode;
          Radio105941.this.syncServicePlaylist(Radio105941.this.playlist);
          Radio105941.this.setupAdapter();
          Radio105941.this.savePlaylist();
          if (adoptPlaylist != 0)
          {
            Radio105941.this.audioService.setPlaylist(Radio105941.this.playlist);
            Radio105941.this.audioService.playerType = 3;
          }
          Radio105941.this.updateFromService();
          if ((Radio105941.this.audioService != null) && (Radio105941.this.isPlayingThisPlaylist()) && (Radio105941.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
            Radio105941.this.startBlinking();
          }
        }
        return;
      }
      if ("com.fenvanix.vancouvercanada.Radio105941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved playlist could be loaded, so the resource arrays are expanded instead.
        Radio105941.this.refreshPlaylist();
        return;
      }
      // Expansion follows the load path without saving here, because refreshPlaylist already asked
      // the manager to save after expanding. Refresh progress is hidden in every case.
      if ("com.fenvanix.vancouvercanada.Radio105941.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Radio105941.this.audioService != null) && ((Radio105941.this.audioService.getPlaylist() == null) || (Radio105941.this.audioService.getPlaylist().isSamePlaylist(Radio105941.this.playlist)))) {
          adoptPlaylist = 1;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio105941.this.getPlaylistShuffleMode();
        Playlist loaded = Radio105941_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          Radio105941.this.playlist = loaded;
          Radio105941.this.playlist.repeatMode = repeatMode;
          Radio105941.this.playlist.shuffleMode = shuffleMode;
          Radio105941.this.syncServicePlaylist(Radio105941.this.playlist);
          Radio105941.this.setupAdapter();
          if (adoptPlaylist != 0)
          {
            Radio105941.this.audioService.setPlaylist(Radio105941.this.playlist);
            Radio105941.this.audioService.playerType = 3;
          }
        }
        Radio105941.this.hideRefreshAction();
        return;
      }
      // An ERROR broadcast carries a PlaylistStatus name, and only ERROR_EXPANDING acts, by hiding
      // refresh progress. PLAYLIST_SAVED needs nothing.
      if ((!"com.fenvanix.vancouvercanada.Radio105941.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.fenvanix.vancouvercanada.Radio105941.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusName = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
          case ERROR_SAVING: 
          case ERROR_LOADING: 
            break;
          case ERROR_EXPANDING: 
            Radio105941.this.hideRefreshAction();
            return;
          default: 
            return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  /**
   * Shows playback broadcasts in the controls, but only while the service plays this playlist.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    public AudioServiceReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Radio105941.this.isPlayingThisPlaylist()) {
        return;
      }
      if ("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.STATE");
        intent.getIntExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlaybackState constant, or valueOf throws. Every state
        // change also redraws the list, so the rows show the new state.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        // Preparing shows the new title, switches to pause, stops blinking and zeroes the
        // progress.
        case Preparing: 
          if (Radio105941.this.audioService != null) {
            Radio105941.this.setTrackTitle(Radio105941.this.audioService.getNowPlayingText());
          }
          Radio105941.this.updateControls(true);
          Radio105941.this.stopBlinking();
          if (Radio105941.this.seekBar != null) {
            Radio105941.this.seekBar.setProgress(0);
          }
          Radio105941.this.setCurrentTime("0:00");
          break;
        case Stopped: 
          Radio105941.this.resetProgress();
          Radio105941.this.updateControls(false);
          Radio105941.this.stopBlinking();
          // Stopping blanks the title unless it already shows the no_track text.
          if ((Radio105941.this.statusText != null) && (!Radio105941.this.statusText.equals(Radio105941.this.getString(R.string.no_track)))) {
            Radio105941.this.setTrackTitle("");
          }
          break;
        case Playing: 
          Radio105941.this.updateFromService();
          Radio105941.this.updateControls(true);
          Radio105941.this.stopBlinking();
          break;
        // Paused shows play and blinks the elapsed time.
        case Paused: 
          Radio105941.this.updateControls(false);
          Radio105941.this.startBlinking();
          break;
        default: 
          break;
        }
        RecyclerView.Adapter adapter = Radio105941.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED".equals(action))
      {
        int position;
        if (Radio105941.this.seekBar != null)
        {
          // SEEK_POSITION defaults to 0 when the extra is absent.
          position = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
          Radio105941.this.seekBar.setProgress(position);
          Radio105941.this.setCurrentTime(TimeFormatter.format(position));
        }
        else
        {
          position = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
          Radio105941.this.setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track string. Non-empty text is blanked when the service is
        // stopped and the title is not already no_track, so a stopped player keeps an empty title.
        if ((text != null) && (text.length() != 0))
        {
          if ((Radio105941.this.audioService != null) && (Radio105941.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Radio105941.this.statusText != null) && (!Radio105941.this.statusText.equals(Radio105941.this.getString(R.string.no_track)))) {
            text = "";
          }
        }
        else
        {
          text = Radio105941.this.getString(R.string.no_track);
        }
        Radio105941.this.setTrackTitle(text);
        return;
      }
      // ERROR broadcasts show their message in the title; TRACK_CHANGED needs nothing here.
      if ((!"com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED".equals(action)) && ("com.fenvanix.vancouvercanada.broadcast.ERROR".equals(action)))
      {
        String message = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.ERROR_MESSAGE");
        if (message != null) {
          Radio105941.this.setTrackTitle(message);
        }
      }
    }
  }

  // Reconciles the cache state of every playlist item with the files on disk and the playback state.
  final class CacheSyncTask
    extends AsyncTask
  {
    /**
     * The activity whose playlist and services the task reads; it has to be set before the task
     * runs.
     */
    Radio105941 radio;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist list = this.radio.playlist;
      boolean changed = false;
      if ((list != null) && (this.radio.audioCacheService != null))
      {
        // Pinning is allowed only on Wi-Fi, and downloadAllowed controls whether queued downloads
        // start.
        boolean pinAllowed = NetworkState.isWifi();
        boolean downloadAllowed = NetworkState.isDownloadAllowed();
        if (this.radio.audioService != null)
        {
          // With the service on another playlist, items are compared against AudioItem.empty() for
          // the current-item test.
          boolean playingThisList = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
          AudioItem currentItem = playingThisList ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.radio.playlist.size();
          for (int j = 0; (j < count) && (!isCancelled()); j++)
          {
            AudioItem audioItem = this.radio.playlist.getItem(j);
            if (audioItem == null) {
              continue;
            }
            String uri = audioItem.uri;
            boolean isCurrent = audioItem.isSameAs(currentItem);
            if (this.radio.audioCacheService.isDownloaded(uri))
            {
              CacheItem cacheItem = this.radio.audioCacheService.getItem(uri);
              // A pinned entry loses its pin unless the device is on Wi-Fi and its file is
              // present. An unpinned DOWNLOADED entry is pinned when both hold and reset to NONE
              // otherwise. Example: off Wi-Fi, a downloaded unpinned entry becomes NONE.
              if (cacheItem.pinned)
              {
                if (!(pinAllowed && this.radio.isCachedFileAvailable(cacheItem.fileName)))
                {
                  this.radio.audioCacheService.setPinned(uri, false);
                  changed = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                if (pinAllowed && this.radio.isCachedFileAvailable(cacheItem.fileName)) {
                  this.radio.audioCacheService.setPinned(uri, true);
                } else {
                  this.radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
              // state is the value read before any change above. Queued entries start downloading
              // when allowed, and a PLAYING or STREAMING entry that is not the service's current
              // item becomes STOPPED.
              CacheItem.CacheState state = cacheItem.state;
              if ((downloadAllowed) && (state == CacheItem.CacheState.QUEUED))
              {
                if ((audioItem.isDownloadable()) && (!audioItem.type.isLive())) {
                  this.radio.audioCacheService.downloadFile(audioItem.uri);
                }
              }
              else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!playingThisList) || (!isCurrent)))
              {
                this.radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
            // The service's current item on this playlist is marked STREAMING, PLAYING or PAUSED
            // to match the service. In any other service state it is left unchanged.
            if ((playingThisList) && (isCurrent))
            {
              if (this.radio.audioService.isPlaying())
              {
                if (this.radio.audioService.isStreaming()) {
                  this.radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                } else {
                  this.radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                }
              }
              else
              {
                if (!this.radio.audioService.isPaused()) {
                  continue;
                }
                this.radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
              }
              changed = true;
            }
          }
        }
        else
        {
          // Without the playback service, only the pin rules run.
          int count = this.radio.playlist.size();
          for (int k = 0; (k < count) && (!isCancelled()); k++)
          {
            AudioItem audioItem = this.radio.playlist.getItem(k);
            if (audioItem == null) {
              continue;
            }
            String uri = audioItem.uri;
            if (this.radio.audioCacheService.isDownloaded(uri))
            {
              CacheItem cacheItem = this.radio.audioCacheService.getItem(uri);
              if (cacheItem.pinned)
              {
                if (pinAllowed && this.radio.isCachedFileAvailable(cacheItem.fileName)) {
                  continue;
                }
                this.radio.audioCacheService.setPinned(uri, false);
              }
              else
              {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (pinAllowed && this.radio.isCachedFileAvailable(cacheItem.fileName)) {
                  this.radio.audioCacheService.setPinned(uri, true);
                } else {
                  this.radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
              }
              changed = true;
            }
          }
        }
      }
      else if (this.radio.playlist != null)
      {
        AudioCacheService localAudioCacheService = this.radio.audioCacheService;
      }
      // The Boolean tells onPostExecute whether to redraw.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {}

    /**
     * Redraws the list only if the task was not cancelled, something changed and the list still
     * exists.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      if ((!isCancelled()) && (changed.booleanValue()) && (this.radio.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
