/*
 * Runs the screen for one radio playlist: it shows the tracks in a RecyclerView, drives playback
 * by sending action intents to a bound AudioService, and mirrors the service's state, position and
 * now-playing text from local broadcasts. The playlist is built straight from resource arrays, or,
 * when Playlist.isExpandable says so, it comes from Radio105939_PlaylistManager, which loads,
 * expands and saves it in the background and reports back through PlaylistManagerReceiver. The
 * service binding and the three receivers are set up in onStart and released in onStop.
 * Context-menu items feed the share, track-info dialog and ringtone flows. The ringtone flow
 * passes through the write-settings and storage permission requests before SetRingtoneService is
 * started.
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

/**
 * This activity is registered as the click listener for the control buttons and as the adapter's
 * item-click and context-menu listener, so taps on rows and controls all arrive through onClick,
 * onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio105939
        extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    /**
     * Also read by CacheSyncTask through its radio reference, and by playTrack and the service
     * connection, which cast its adapter to AudioListAdapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. Every use checks it
     * for null because clicks, menu picks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected. serviceBinding marks a bind that has been
     * requested, so onStart does not call bindService a second time while that bind is still in
     * flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Set only by cacheServiceConnection. While it is null, the download and delete menu actions
     * fall back to starting AudioCacheService with an intent instead of calling it directly, and
     * cancel download does nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * The list shown in the RecyclerView. It can be replaced by the service's own instance in
     * onServiceConnected or by the manager's result in PlaylistManagerReceiver, so a reference to
     * it taken earlier may no longer be the one on screen after those events.
     */
    private Playlist playlist;

    /**
     * Holds the refresh action while the options menu shows it. It is null before the menu is
     * created and when the refresh item was removed, which is why startRefreshProgress may have to
     * defer the spinner.
     */
    private MenuItem refreshMenuItem;

    /**
     * Created on first use by showToast and reused after that, with only its text changed.
     */
    private Toast toast = null;

    /**
     * Both colors are overwritten by applyToolbarTheme, either from the color it is given or from
     * the toolbar theme.
     */
    private int textColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /** Set to false to hide context menu items Ringtone, Notification and Alarm Sound. */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * Set to false to hide the Share context menu item.
     */
    private boolean shareAllowed = true;

    /** Set to false to hide the Share options menu item. */
    private boolean shareMenuShown = true;

    /**
     * Visibility that the next blinker tick gives the time view; it flips after each tick, so the
     * time alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Looked up once and reused. updatePlayPauseButtons toggles play and pause so that only one of
     * them is visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Built with the no-argument constructor while the activity is constructed, so it posts to
     * that thread's looper. Dialog changes requested from task callbacks go through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; stays -1 when no display is returned.
     */
    private int rotation = -1;

    /**
     * trackTitleView and seekBar are set to null in onStop and looked up again on next use;
     * setTrackTitle and setTimeText do those lookups themselves.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Scroll offset of the track-info dialog. onSaveInstanceState reads it from the live dialog,
     * onPrepareDialog applies it with a posted scrollTo, and showTrackInfoDialog resets it to 0
     * for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest progressDialog;

    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and set back to null in onStop, so a non-null field means that receiver is
     * currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Last text passed to setTrackTitle. It is saved across recreation, and the Stopped and
     * now-playing handlers compare it with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    /**
     * Track index asked for by the launching intent, or -1 for none. It is consumed once, by
     * onServiceConnected or by refreshPlaylistView, whichever first finds both a playlist and a
     * bound service.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh start that did not come from a notification. It asks for track 0 to be
     * played once and is cleared at the first chance to do so.
     */
    private boolean autoPlayPending;

    /**
     * permissionRequestCode holds the context-menu group (1 ringtone, 2 notification, 3 alarm) and
     * permissionRequestType holds the track index, whatever the names suggest. Both go back to -1
     * once a request finishes or is abandoned.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;

    /**
     * Toolbar swatch color last applied to the controls background.
     */
    private int swatchColor;

    /**
     * True when the playlist goes through the manager service. It decides whether the refresh
     * action is shown, whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Set when the refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
     * starts the spinner when it sees this flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog (id 2) is meant to be on screen; its OK and cancel handlers
     * clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Contents of the track-info dialog, written by setTrackInfo and read by onPrepareDialog. A
     * null or empty value hides its row in the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingItem is the item whose info is being fetched while dialog 3 is up, and pendingTask is
     * that fetch, kept so it can be cancelled. Both are cleared when the result is shown, when the
     * fetch is cancelled and in onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Uri of a live stream whose stats query failed with code -1 or -3. It is written by the stats
     * task's error callback and saved across recreation, so that stream is not queried again.
     */
    volatile String lastBadHtml;

    /**
     * Station label id used by the share actions for fallback text; filled in onCreate when still
     * -1.
     */
    int appLabelId = -1;

    private static boolean firstLaunch_= true;
    /**
     * Static, so shared by every instance; isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.NavigationHelper parentChecker_= new AndromoActivity.NavigationHelper();

    /*-------------------------------------------------------------------------
	 * BEGIN LIFE CYCLE HANDLERS
	 *-----------------------------------------------------------------------*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this app's process; this one manager registers and
        // unregisters every receiver in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio105939_activity_title);

        // Use the music_controls ViewStub to inflate the Radio controls
        ViewStub adcontrols = (ViewStub)findViewById(
                R.id.music_controls);
        if (adcontrols != null) {
            // Swap the stub's layout for the radio controls. With NO_ID the inflated root keeps
            // the id from its own layout. If inflation returns nothing, the stub is hidden.
            adcontrols.setLayoutResource(R.layout.radio_controls);
            adcontrols.setInflatedId(ViewStub.NO_ID);

            View controlsView = adcontrols.inflate();
            if (controlsView == null) {
                adcontrols.setVisibility(View.GONE);
            }
        }

        // More controls init
        if (playButton == null) {
            // The button fields start null on a fresh instance, so each lookup runs here once; a
            // button missing from the layout is simply left without a listener.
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

        // Track list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its items, so changes to the adapter's
        // contents need no relayout of the list container.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the label id as not chosen yet.
        if (appLabelId == -1) {
            appLabelId = StationNames.getDefaultId(this);
        }

        boolean haveTrackInfoData = false;
        // Restores state after recreation. Each key matches one written in onSaveInstanceState,
        // including the literal "LastBad7Html", so a key renamed on one side alone loses its
        // value.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means track info was being fetched before recreation; that
            // later makes the playlist load use a max age of 0.
            if (pendingItem != null) {
                haveTrackInfoData = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Only a non-null saved status is pushed back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh start; after recreation it is
            // forced to -1 so a rotation does not restart playback.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        /* Autoplay the first track on a fresh start that was not triggered
         * from a notification. */
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is already loading, no new request is sent and its broadcast will deliver
        // the playlist. A fresh start still computes playlistExpandable from the resources, and
        // the refresh action is needed exactly when the playlist is expandable.
        if (Radio105939_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio105939_track_types, R.array.Radio105939_track_files);
                needRefreshAction = playlistExpandable;
            }

            // While the manager is expanding, the refresh spinner is shown; startRefreshProgress
            // defers it if the menu is not built yet.
            if (Radio105939_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            /* Check whether the playlist should be expanded before creating it. */

            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio105939_track_types, R.array.Radio105939_track_files);

            // Expandable playlists come from the saved JSON file through the manager. The max age
            // is 0 when track info was showing or being fetched, and one day otherwise: 1000 * 60
            // * 60 * 24 = 86,400,000 ms.
            if (playlistExpandable) {
                needRefreshAction = true;
                // load and expand
                long maxAgeMilliSecs = (showingTrackInfo || haveTrackInfoData) ? 0 : 1000 * 60 * 60 * 24;
                loadPlaylist(maxAgeMilliSecs);
            } else {
                /* Create the playlist from the resources. */
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Path, shuffle mode, repeat mode and id are set the same way as in
                // expandPlaylist; the id is this class's name.
                builder.path = "Radio105939/radio_playlist_479404_504518_105939";
                Playlist.PlaylistExpander expander = builder.withResources(
                        this,
                        R.array.Radio105939_track_files,
                        R.array.Radio105939_track_titles,
                        R.array.Radio105939_track_descriptions,
                        R.array.Radio105939_track_types
                );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                // The playlist is built here on the calling thread, so the list can be filled at
                // once; refreshPlaylistView also runs the autoplay check if the service is already
                // bound.
                playlist = expander.build();
                refreshPlaylistView();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
        // Rotation is taken from the default display of the window service.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to take the tint from the toolbar theme; onToolbarSwatchReady
        // calls it again when a color is reported.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again each time the screen starts.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind only when neither bound nor binding. The intent carries the START action and player
        // type 3; BIND_AUTO_CREATE creates the service if it is not running, and the result
        // arrives in serviceConnection.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            final Intent intent = new Intent("com.fenvanix.vancouvercanada.audio.action.START",
                    null, this, AudioService.class
            );
            intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts go to AudioServiceReceiver, which drops all of them unless the
        // service holds this playlist.
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvanix.vancouvercanada.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, intentFilter);
            }
        }

        // Results of SetRingtoneService are listened for while the screen is started.
        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, intentFilter);
            }
        }

        // The manager's loaded, not-loaded, saved, expanded and error broadcasts are all routed to
        // one PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.fenvanix.vancouvercanada.Radio105939.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvanix.vancouvercanada.Radio105939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvanix.vancouvercanada.Radio105939.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvanix.vancouvercanada.Radio105939.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvanix.vancouvercanada.Radio105939.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, intentFilter);
            }
        }

        // set title, time and play/pause buttons if this playlist is playing
        updatePlaybackUi();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the context-menu groups that setRingtoneWithPermission passed
        // to requestPermissions, and each maps to its RingtoneManager type. An empty or denied
        // result does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    // permissionRequestType holds the track index here, not a ringtone type.
                    setRingtone(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The stored request is cleared for every request code, including the codes handed on to
        // the base class.
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode,
                                     Intent resultIntent) {
        // 50: returning from the write settings screen
        if (requestCode == 50) {
            // Request code 50 matches the one used with ACTION_MANAGE_WRITE_SETTINGS in
            // requestWriteSettingsPermission. If writing is now allowed and a request is still
            // stored, the flow moves on to the storage permission check.
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestType != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionRequestType);
                }
            } else {
                // Permission denied, forget the pending request
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); below that the write-settings check is
     * treated as passed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Overridden with an empty body, so the base class's handling of this hint does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Each time the screen leaves the foreground the list position and playback state are
        // stored, so refreshPlaylistView can scroll back to them.
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is passing through a configuration change before the base class
        // builds the retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return from stopped, managed playlists refresh the ad and reload according to the
     * manager's last status: EXPANDED re-expands, SAVED loads the saved file with a one-day limit
     * of 86,400,000 ms, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio105939_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a fetch is running; onCreate treats its presence
        // as a sign that track info was being fetched.
        if (pendingItem != null) {
            // remember which item we are getting info for
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // remember the track info in case we were showing it
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the key is left out and onCreate reads the default 0.
        if (showingTrackInfo) {
            // remember the scrolled position of the track info
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Managed playlists are sent to the manager for saving unless a save is already running,
        // so two saves are not queued at once.
        if (playlistExpandable) {
            if (!Radio105939_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancelling makes the sync loop stop at its next isCancelled check and keeps
        // onPostExecute from redrawing.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind only when bound, and reset both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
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

        // These views are looked up again on next use by setTrackTitle, setTimeText or the Stopped
        // handler.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and drops any deferred start.
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running track-info fetch and drops the references to the pending item and
        // the service before the base teardown.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /*-------------------------------------------------------------------------
	 * END LIFE CYCLE HANDLERS
	 *-----------------------------------------------------------------------*/

    /*-------------------------------------------------------------------------
     * BEGIN ANDROMO CALLBACKS
     *-----------------------------------------------------------------------*/

    @Override
    protected String getActivityTitleForAnalytics () {
        // The analytics title is the same string as the toolbar title.
        return getString(R.string.Radio105939_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics () {
        return "Radio";
    }

    @Override
    protected void onToolbarSwatchReady (int toolbarSwatch, int toolbarTextColor) {
        // -1 means no swatch color arrived; then only the text tint below is applied.
        if (toolbarSwatch != -1) {
            swatchColor = toolbarSwatch;
            LinearLayout controlsLayout
                    = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarTheme(toolbarTextColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent activities come from the activity_000_classes string array.
        String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
        return parentClasses;
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    @Override
    protected boolean isDetailActivity () {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker_.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        // Content layout of the activity; the radio controls are inflated into its music_controls
        // stub in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The content ad is loaded again into the same container when the base class reports a
        // delayed load.
        AdManager.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /*-------------------------------------------------------------------------
     * END ANDROMO CALLBACKS
     *-----------------------------------------------------------------------*/

    /*-------------------------------------------------------------------------
     * BEGIN BUTTON CLICK HANDLER
     *-----------------------------------------------------------------------*/

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int varId = view.getId();
        // Play hands the activity's playlist to the service first, then asks it to play the
        // playlist's current index, or index 0 when there is no playlist. Nothing happens until
        // the service is bound.
        if (varId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);

                intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (varId == R.id.pause) {
            // Pause and stop are forwarded to the bound service without checking which playlist it
            // holds.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (varId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (varId == R.id.prev) {
            // While the service plays this playlist, previous goes through the service. Otherwise
            // only the local cursor moves and the list redraws to mark the new current row; no
            // audio starts.
            if (isPlayingThisPlaylist()) {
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
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG
                ).show();
            }
        }
        else if (varId == R.id.next) {
            // Same rule as previous: through the service when it plays this playlist, otherwise a
            // MANUAL advance of the local cursor and a redraw.
            if (isPlayingThisPlaylist()) {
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
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG
                ).show();
            }
        }
        else if (varId == R.id.indicator_shuffle) {
            // The toggle starts from the saved preference as read by getPlaylistMode, not from the
            // playlist field, and flips between SEQUENTIAL and SHUFFLE.
            final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                );
            } else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                );
            }
        }
        else if (varId == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. With no playlist
            // the cycle starts from OFF, so the next mode is ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                    );
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                    );
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                    );
                    break;
            }
        }
    }

    /*-------------------------------------------------------------------------
     * END BUTTON CLICK HANDLER
     *-----------------------------------------------------------------------*/

    /*-------------------------------------------------------------------------
     * BEGIN ADAPTER CALLBACKS
     *-----------------------------------------------------------------------*/

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Entries are added only for a valid index. Each entry's group id names the action and its
        // item id carries the track index, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            // A null item still gets a generic header and the permitted actions, but no track-info
            // entry.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // group 6: track info
                menu.add(6, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // groups 1-4: ringtone, notification sound, alarm sound, share
            if (ringtoneAllowed && hasPhone()) {
                menu.add(1, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Item id -1 cannot be a track index, so such items go to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            case 6: { // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // The group id selects the action and the item id is the track index, as
                        // added in onCreateItemContextMenu.
                        audioItem.type.isLive();
                        // Showing dialog 3 makes onPrepareDialog start the fetch for pendingItem.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            // For groups 1 to 3, writing system settings must be allowed first; without it the
            // request is stored and the user is asked to open the system settings screen, and
            // onActivityResult resumes the flow. When the feature flag is off, the break reaches
            // the final return true, so the item still counts as handled.
            case 1: { // ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
            } break;

            case 2: { // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
            } break;

            case 3: { // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
            } break;

            // The share text comes from buildNowPlayingText. A missing playlist or item shows a
            // toast and leaves intent null; the break then still ends in return true.
            case 4: { // share
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            String shareString = buildNowPlayingText(audioItem);

                            // provide some text to share, always
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to,
                                        StationNames.getName(this, appLabelId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareString);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG
                        ).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
            } break;

            /* Audio cache context menu items */
            case 11: { // download and play
                // Download-and-play applies only to downloadable, non-live items. It builds a
                // PendingIntent for AudioService's PLAY action with the track index, player type
                // 3, playlist id, manager prefix and title, plus a nested PendingIntent for the
                // manager's load intent for the saved playlist file, and hands it to the cache
                // service with autoplay on.
                String uri;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLive()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so PendingIntents to the same service are not matched up as one.
                        int autoPlayIntentRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent autoPlayIntent = new Intent(
                                "com.fenvanix.vancouvercanada.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", itemId);
                        autoPlayIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio105939_PlaylistManager.getExtraPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.fenvanix.vancouvercanada.extra.TITLE", title);
                        }
                        Intent autoLoadIntent =
                                Radio105939_PlaylistManager.createLoadIntent(this, "Radio105939_playlist.json");
                        autoPlayIntent.putExtra(
                                "com.fenvanix.vancouvercanada.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this, RequestCodes.next(),
                                        autoLoadIntent, 0)
                        );
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(
                                this, autoPlayIntentRequestCode, autoPlayIntent, 0
                        );
                        // With the cache service bound it is called directly; otherwise the same
                        // request is sent as a DOWNLOAD intent carrying the uri, the autoplay flag
                        // and the PendingIntent.
                        if (autoPlayPendingIntent != null) {
                            uri = audioItem.uri;
                            if (audioCacheService != null) {
                                audioCacheService.download(uri, false, true, autoPlayPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", uri);
                                downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY_INTENT",
                                        autoPlayPendingIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG
                            ).show();
                            return true;
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }

            // Download-only uses the same downloadable, non-live check, with autoplay off and no
            // PendingIntent.
            case 12: { // download file
                String uri;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLive()) {
                        uri = audioItem.uri;
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", uri);
                            downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;
            }

            // Cancelling a download needs the bound cache service; without it the break still
            // returns true.
            case 13: { // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }

            // Groups 14 and 15 both play the chosen track, just as tapping the row does.
            case 14:
            case 15: { // play
                playTrack(itemId);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                return true;
            }

            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track; autoplay is switched off first. For any other row the break still
            // returns true.
            case 16: { // pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            }

            case 17: { // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            }

            // For the current track of the playing playlist, both the service position and the
            // cached progress go back to 0. For any other track only the cached progress does,
            // which needs the cache service. The list then redraws so rows show the new progress.
            case 18: { // reset position
                if (audioService != null && playlist != null) {
                    boolean resetAudioAppState = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(
                                    playlist.getUri(itemId), 0);
                        }
                        resetAudioAppState = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(
                                playlist.getUri(itemId), 0);
                        resetAudioAppState = true;
                    }
                    if (resetAudioAppState) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            // Deletion goes to the bound cache service when there is one, otherwise as a DELETE
            // intent with the uri.
            case 19: { // delete file
                String uri;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        uri = audioItem.uri;
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent(
                                "com.fenvanix.vancouvercanada.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        deleteIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Reached by a break from any group handled above, so every one of those groups reports
        // true.
        return true;
    }

    /*-------------------------------------------------------------------------
     * END ADAPTER CALLBACKS
     *-----------------------------------------------------------------------*/

    /*-------------------------------------------------------------------------
	 * BEGIN MENU HANDLERS
	 *-----------------------------------------------------------------------*/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the toolbar with its icon when shareMenuShown is set, and removed
        // from the menu otherwise.
        if (shareMenuShown) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionItem != null) {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefreshAction is set. Keeping its reference lets
        // startRefreshProgress expand it, and a spinner requested before the menu existed is
        // started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // handled decides whether the base class is asked about the item afterwards.
        boolean handled = false;

        /* Handle item selection */
        switch (itemId) {
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                break;
            }
            // Repeat entries need a playlist; without one they are left for the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null
                    );
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null
                    );
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null
                    );
                }
                break;
            }
            // Shuffle entries do not set handled, so after the mode changes the item is also
            // offered to the base class and its answer is returned.
            case R.id.shuffle_mode_off: {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null
                );
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null
                );
                break;
            }
            // Refresh stores the scroll position first, then asks the manager to rebuild the
            // playlist; the result arrives as PLAYLIST_EXPANDED.
            case R.id.refresh: {
                handled = true;

                savePlaybackState();

				/* Re-expand the playlist */

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.share: {
                handled = true;

                // build the share string
                String shareString = "";

                // When the service has a track, its now-playing text is shared, unless it equals
                // the no_track string, followed by a space and the item's uri if the item is
                // shareable. Without a service track, the playlist's current item is described
                // instead.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareString = getString(
                                R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareString = buildNowPlayingText(playlist.getCurrentItem());
                }

                // provide some text to share, always
                if (shareString.length() == 0) {
                    // Empty share text falls back to the listening_to string with the station
                    // name.
                    shareString = getString(R.string.listening_to, StationNames.getName(this, appLabelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareString);

                startActivity(intent);
                break;
            }
        }

        // Unhandled items return whatever the base class returns.
        if (!handled) {
            boolean result = super.onOptionsItemSelected(item);
            if (result) {
                return true;
            }
            return false;
        }

        return true;
    }

    /*-------------------------------------------------------------------------
	 * END MENU HANDLERS
	 *-----------------------------------------------------------------------*/

    /*-------------------------------------------------------------------------
	 * BEGIN INNER CLASS HANDLERS
	 *-----------------------------------------------------------------------*/

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Called on the main thread for each registered local broadcast. The first check means
         * nothing here changes the screen while the service is busy with another playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts unless this playlist is the one in the service
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The state arrives as the enum constant's name; valueOf throws if the extra is
            // missing or is not a PlaybackState name.
            if ("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.STATE");
                intent.getIntExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops blinking, and
                    // resets progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped looks up the seek bar if needed, resets progress, shows play, stops
                    // blinking, and blanks the title unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing lets updatePlaybackUi refresh the time and schedule the
                    // once-a-second progress updater.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused keeps the time text blinking until another state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // Every state change redraws the list so the row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing; the seek bar moves only when it
                // has been looked up.
                if (seekBar != null) {
                    int newPos = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);
                    String positionStr = TimeFormatter.format(newPos);
                    setTimeText(positionStr);
                } else {
                    int newPos = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
                    String positionStr = TimeFormatter.format(newPos);
                    setTimeText(positionStr);
                }
            }
            else if ("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.fenvanix.vancouvercanada.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string. Non-empty text while the service is
                // stopped and a real title shows is replaced by an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                // update the now playing UI
                setTrackTitle(nowPlayingText);
            } else if ("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.fenvanix.vancouvercanada.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the track title.
                String msg = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.vancouvercanada.Radio105939.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // playing is taken before the playlist field is replaced: it is true when the
                // service has no playlist or still holds the old one, and then the service is
                // given the new instance.
                boolean playing = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                // A loaded playlist starts with repeat OFF and the saved shuffle mode.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Radio105939_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs before the view refresh, so the new playlist's
                    // current index already matches the service when the adapter draws it; it also
                    // hands the playlist to the service.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded playlist is written back through the manager.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused service starts the time blinking again after the swap.
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState()
                            == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.fenvanix.vancouvercanada.Radio105939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With nothing saved to load, the playlist is built again from the resources.
                expandPlaylist();
            }
            else if ("com.fenvanix.vancouvercanada.Radio105939.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same swap as for a loaded playlist, but without saving here.
                boolean playing = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Radio105939_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshProgress();
            }
            else if ("com.fenvanix.vancouvercanada.Radio105939.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.fenvanix.vancouvercanada.Radio105939.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status name is turned back into the enum; only an expanding error changes
                // the screen, by stopping the spinner.
                String playlistStatusName
                        = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                        } break;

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
     * A background pass that reconciles each playlist item's cache entry with the network, the
     * files on disk and the service's playback, and returns whether anything changed so
     * onPostExecute redraws the list once. Everything is read through the radio field, which has
     * to be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio105939 radio;

        @Override
        protected final Object doInBackground(Object[] unusedParam) {
            // Without a playlist or a cache service there is nothing to reconcile, and false means
            // no redraw.
            if (radio.playlist == null || radio.audioCacheService == null) {
                return new Boolean(false);
            }

            // Network state is read once per run, so every item is judged against the same values.
            boolean online = NetworkState.isOnline();
            boolean onWifi = NetworkState.isWifi();
            boolean updatedItem;
            boolean playingOrStreaming;

            // With a service, the playing item is known only when the service holds this playlist;
            // otherwise AudioItem.empty() is compared instead and no item counts as playing.
            if (radio.audioService != null) {
                boolean samePlaylist
                        = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                AudioItem currentPlayingItem
                        = samePlaylist ?
                        radio.audioService.getCurrentItem()
                        : AudioItem.empty();
                int n = radio.playlist.size();
                updatedItem = false;
                // The loop checks isCancelled on each pass, so the cancel in onStop stops it
                // between items.
                for (int i = 0; i < n && !isCancelled(); i++) {
                    AudioItem audioItem
                            = radio.playlist.getItem(i);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        playingOrStreaming = audioItem.isSameAs(currentPlayingItem);
                        if (radio.audioCacheService.isDownloaded(uri)) {
                            CacheItem audioCacheItem = radio.audioCacheService.getItem(uri);
                            // A pinned entry stays pinned only while online with its file present.
                            // Example: a pinned item whose file was deleted is unpinned, and the
                            // list is marked as changed.
                            if (audioCacheItem.pinned) {
                                /* Unpin when offline or the cached file is missing. */
                                if (!(online && radio.cachedFileExists(audioCacheItem.fileName))) {
                                    radio.audioCacheService.setPinned(uri, false);
                                    updatedItem = true;
                                }
                            } else if (audioCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                /* Pin when online and the cached file exists, otherwise reset the state. */
                                if (online && radio.cachedFileExists(audioCacheItem.fileName)) {
                                    radio.audioCacheService.setPinned(uri, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updatedItem = true;
                            }
                            CacheItem.CacheState itemState = audioCacheItem.state;
                            // On Wi-Fi a queued, downloadable, non-live item starts downloading. A
                            // PLAYING or STREAMING mark on a track the service is no longer
                            // playing from this playlist becomes STOPPED.
                            if (onWifi && itemState == CacheItem.CacheState.QUEUED) {
                                /* Kick off the download. */
                                if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                    radio.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if ((itemState == CacheItem.CacheState.PLAYING
                                    || itemState == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !playingOrStreaming)) {
                                /* No longer playing this track, reset the status. */
                                radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                updatedItem = true;
                            }
                        }
                        // The item the service is on is marked STREAMING or PLAYING while playing,
                        // and PAUSED while paused, whether or not it has been downloaded.
                        if (samePlaylist && playingOrStreaming) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                updatedItem = true;
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                updatedItem = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service only pinning is reconciled; playback marks are left as they
                // are.
                int n = radio.playlist.size();
                updatedItem = false;
                for (int i = 0; i < n && !isCancelled(); i++) {
                    AudioItem audioItem
                            = radio.playlist.getItem(i);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (radio.audioCacheService.isDownloaded(uri)) {
                            CacheItem audioCacheItem = radio.audioCacheService.getItem(uri);
                            if (audioCacheItem.pinned) {
                                if (!(online && radio.cachedFileExists(audioCacheItem.fileName))) {
                                    radio.audioCacheService.setPinned(uri, false);
                                    updatedItem = true;
                                }
                            } else if (audioCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (online && radio.cachedFileExists(audioCacheItem.fileName)) {
                                    radio.audioCacheService.setPinned(uri, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updatedItem = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(updatedItem);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The redraw happens only when the task was not cancelled, something changed and the
            // list still exists.
            Boolean updatedItem = (Boolean) result;
            if (!isCancelled() && updatedItem && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*-------------------------------------------------------------------------
     * END INNER CLASS HANDLERS
     *-----------------------------------------------------------------------*/

    /*-------------------------------------------------------------------------
     * BEGIN UI CALLBACK HANDLERS
     *-----------------------------------------------------------------------*/

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Takes the service from the binder's serviceReference and marks it bound, then refreshes
        // the controls and reconciles playlists. An empty or missing service playlist is given
        // ours; a service playlist that is the same playlist replaces ours, so both sides share
        // one instance, and the adapter is pointed at it.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            // update title, time and buttons
            updatePlaybackUi();

            // A service already paused on this playlist starts the time blinking at once.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            /* Hand our playlist to the service, or adopt the service's
             * playlist when it matches ours. */
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Autoplay fires once: the requested track, or else track 0 on a fresh start. It
                // plays only when the service is stopped, or paused on another playlist, so
                // playback already under way here is not cut off. The flags are cleared either
                // way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped()
                            || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Selects the shared cache file first, then makes sure this activity's own cache file
            // is loaded.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.ensureLoaded("Radio105939_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            progressDialog = null;
        }
    };

    /**
     * Each tick flips the time view's visibility. The blinker is started for Paused and stopped
     * for the other states, which also force the view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            /* Blink the time */
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE
                );

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time from the service position, showing 0:00 when the position is
     * -1, and posts itself again 1000 ms later only while the service is playing, so the loop ends
     * by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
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
                        /* Re-run after 1000 milliseconds have passed */
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        /* Re-run after 1000 milliseconds have passed */
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /*-------------------------------------------------------------------------
     * END UI CALLBACK HANDLERS
     *-----------------------------------------------------------------------*/

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the trackInfo fields; for dialog 3 this starts the fetch that
        // will fill them.
        super.onPrepareDialog(id, dialog);
        // 2: track info dialog
        if (id == 2) {
            // There is nothing to fill unless the dialog is meant to show and its view was
            // inflated in onCreateDialog.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            // An empty or null title shows the track_has_no_title string instead.
            TextView tView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (tView != null) {
                tView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            // Artist, album, year, stats and description each show their heading, divider and text
            // only when the value is non-empty, and hide all three otherwise.
            View headerView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            tView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tView != null) {
                    tView.setText(trackInfoArtist);
                    tView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tView != null) {
                    tView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            tView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tView != null) {
                    tView.setText(trackInfoAlbum);
                    tView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tView != null) {
                    tView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            tView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tView != null) {
                    tView.setText(trackInfoYear);
                    tView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tView != null) {
                    tView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            tView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tView != null) {
                    tView.setText(trackInfoShoutcast);
                    tView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tView != null) {
                    tView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            tView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tView != null) {
                    tView.setText(trackInfoDescription);
                    tView.setVisibility(View.VISIBLE);

                    // Scrolling is posted so it runs after the new text is laid out; it applies
                    // the offset saved before recreation, or 0 for a new dialog.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                // restore the scrolled position
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tView != null) {
                    tView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) { // 3: getting track info dialog
            // Dialog 3 needs an item; without one it is removed by a posted call, since the dialog
            // is still being prepared at this moment.
            final AudioItem pendingItemClass = pendingItem;
            if (pendingItemClass == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }
            // Live items query listener statistics, unless their uri equals lastBadHtml. In that
            // case the info dialog opens at once with ListenerStats.empty().
            if (pendingItemClass.type.isLive()) {
                if (isDifferentFromLastHtml(pendingItemClass.uri)) {
                    pendingItem = pendingItemClass;
                    StreamInfoTask2.ResultListener statsListener = new StreamInfoTask2.ResultListener() {
                        @Override
                        public void onResult(ListenerStats stats) {
                            showTrackInfoDialog(pendingItemClass, stats);
                        }

                        @Override
                        public void onError(String url, int code) {
                            // Codes -1 (no stats page) and -3 (unreadable numbers) keep the url, so
                            // its stats are not asked for again.
                            if (code == -1 || code == -3) {
                                lastBadHtml = url;
                            }
                        }
                    };
                    // The task is kept in pendingTask so that cancelling the progress dialog can
                    // cancel it.
                    StreamInfoTask2 task = new StreamInfoTask2(statsListener);
                    this.pendingTask = task;
                    task.execute(pendingItemClass.uri);
                    return;
                }
                showTrackInfoDialog(pendingItemClass, ListenerStats.empty());
                return;
            }

            pendingItem = pendingItemClass;
            // The details passed in are not read; the dialog shows the item's own title and
            // description without stats.
            TrackDetailsListener progressResult = new TrackDetailsListener() {
                @Override
                public void onTrackInfo(TrackDetails details) {
                    showTrackInfoDialog(pendingItemClass, ListenerStats.empty());
                }
            };

            // Assets are opened by path, prefixed with the playlist folder when one is set.
            // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
            if (pendingItemClass.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(progressResult);
                this.pendingTask = task;
                try {
                    String url = pendingItemClass.uri;
                    String playlistFolder = this.playlist != null ? this.playlist.folder : null;
                    if (playlistFolder != null && !"".equals(playlistFolder)) {
                        url = playlistFolder + "/" + url;
                    }
                    task.execute(getAssets().openFd(url));
                } catch (IOException e1) {
                    // If the asset cannot be opened, the pending state is cleared and the dialog
                    // is still shown, without stats, from a posted call.
                    e1.printStackTrace();
                    this.pendingTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showTrackInfoDialog(pendingItemClass,
                                        ListenerStats.empty());
                            }
                        });
                    }
                }
            } else {
                // Other items fetch their details from the uri.
                StreamInfoTask task = new StreamInfoTask(progressResult);
                this.pendingTask = task;
                String url = pendingItemClass.uri;
                task.execute(url);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2: { // track info
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields; both OK and cancel clear
                // showingTrackInfo.
                LayoutInflater inflator = LayoutInflater.from(this);
                trackInfoView = inflator.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int position) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3: { // getting track info
                // An indeterminate progress dialog. Cancelling it cancels the fetch and removes
                // the dialog, so the next showDialog(3) creates it afresh.
                ProgressDialog gettingTrackInfo = new ProgressDialog(this);
                gettingTrackInfo.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfo.setIndeterminate(true);
                gettingTrackInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return gettingTrackInfo;
            }
        }

        return super.onCreateDialog(dialogId);
    }

    /*-------------------------------------------------------------------------
	 * BEGIN SUPPORT METHODS
	 *-----------------------------------------------------------------------*/

    private static String getAnalyticsEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * True only with a bound service, a playlist, and the service holding the same playlist; the
     * receiver, the button states and the autoplay checks all hinge on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * With -1, the text color comes from the toolbar theme; if there is no theme either, textColor
     * keeps its previous value. The accent starts as the text color and takes the theme's accent
     * when one exists. Play, pause, stop, the title and the time are then tinted with textColor.
     */
    private void applyToolbarTheme(int toolbarTextColor) {
        /* Tint the controls with the toolbar text color, or with the
         * color from the toolbar theme when none is given. */
        if (toolbarTextColor == -1) {
            int contentsTintId = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (contentsTintId != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, contentsTintId));
                textColor = toolbarTextColor;
            }
        } else {
            textColor = toolbarTextColor;
        }

        accentColor = textColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeId), textColor);
        }

        ImageView mediaButtonView;

        // Image-only buttons
        mediaButtonView = (ImageView) findViewById(R.id.play);
        if (mediaButtonView != null) {
            mediaButtonView.setColorFilter(
                    textColor, PorterDuff.Mode.SRC_IN);
        }
        mediaButtonView = (ImageView) findViewById(R.id.pause);
        if (mediaButtonView != null) {
            mediaButtonView.setColorFilter(
                    textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(
                    textColor);
        }
        view = (TextView) findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(
                    textColor);
        }

        // Image-only buttons
        mediaButtonView = (ImageView) findViewById(R.id.stop);
        if (mediaButtonView != null) {
            mediaButtonView.setColorFilter(
                    textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Does nothing unless the service holds this playlist. The title is set only while no title
     * view has been looked up, so after onStop or playTrack reset trackTitleView it is filled
     * anew. While playing, the progress updater is scheduled 1000 ms later.
     */
    private void updatePlaybackUi() {
        if (audioService == null) {
            return;
        }

        boolean playing = isPlayingThisPlaylist();
        if (!playing) {
            return;
        }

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
                if (timeCurrentView != null) {
                    // Re-run after 1000 milliseconds have passed
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Stores, in the activity's private preferences, the first fully visible row (0 when none is),
     * plus the playlist's playback state name and current index; commit writes them synchronously.
     */
    private void savePlaybackState() {
        /* Save the current visible index and the current playback */
        if (layoutManager != null) {
            int pos = layoutManager.
                    findFirstCompletelyVisibleItemPosition();
            int listIndex = (pos != RecyclerView.NO_POSITION) ? pos : 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState",
                                playlist.playbackState.name());
                        ed.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Pause shows and play hides only when playing and the service holds this playlist; in every
     * other case play shows and pause hides.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playVisible = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * If the refresh item exists its action view is expanded now; otherwise startProgressWhenReady
     * asks onCreateOptionsMenu to do it later.
     */
    private void startRefreshProgress() {
        boolean needWait = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            needWait = false;
        }
        startProgressWhenReady = needWait;
    }

    /**
     * Collapses the spinner if the item exists and cancels any deferred start.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Returns the listening_to string wrapped round the track text. The title gets any of artist,
     * album and year in brackets: title "Song", artist "A", no album, year "1999" gives "Song (A,
     * 1999)". A shareable item then gets a space and its uri. Without a title the uri alone is
     * used.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                nowPlayingText = title;
                if (audioItem.isShareable()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                String name = audioItem.uri;
                if (name != null && name.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * The manager reads the playlist from its static current-playlist slot, so the slot is set
     * before the SAVE intent starts the service.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.fenvanix.vancouvercanada.Radio105939.PlaylistManager.action.SAVE", null,
                this, Radio105939_PlaylistManager.class);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME",
                "Radio105939_playlist.json");
        Radio105939_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Null or empty text shows nothing; one Toast is created and then reused.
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
     * Applies the mode to the activity's playlist and to the service's, which may be one object,
     * saves it as PLAYLIST_MODE so getPlaylistMode picks it up later, and shows a toast only when
     * a message is given; the menu entries pass null.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String shuffleToastString) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist currentPlaylist
                = audioService != null ? audioService.getPlaylist()
                : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (shuffleToastString != null && shuffleToastString.length() > 0) {
            showToast(shuffleToastString);
        }
    }

    /**
     * The service, the activity's playlist and the REPEAT_MODE preference all get the new mode; a
     * toast shows only when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatToastString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(
                        "REPEAT_MODE",
                        repeatMode.name());
                ed.commit();
            }
        }

        if (repeatToastString != null && repeatToastString.length() > 0) {
            showToast(repeatToastString);
        }
    }

    /**
     * A saved preference wins, and valueOf throws for a name that is not a ShuffleMode constant.
     * With none saved, the playlist's mode is used, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private SharedPreferences getAudioPreferences() {
        // Shared audio preferences, separate from the per-activity preferences used for the list
        // position.
        return getSharedPreferences("com.fenvanix.vancouvercanada.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Creates the adapter on the first call and after that only swaps its playlist, then scrolls
     * to the row saved by savePlaybackState (0 if none).
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio105939
            ));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore the list position
        SharedPreferences prefsState = getPreferences(MODE_PRIVATE);
        if (prefsState != null) {
            int listIndex = prefsState.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // This is the same autoplay as in onServiceConnected, applied when the playlist
            // arrives after the service is bound. Playback starts only if the service is
            // stopped, or is paused on a different playlist.
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
            } else {
                // Neither autoplay request is waiting, so autoPlayPending is left unchanged.
                return;
            }
            // Reached only after one of the two autoplay requests has been handled.
            autoPlayPending = false;
        }
    }

    /* Align a newly loaded playlist's current track and state with the service. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a new playlist. If the service's playlist does not match the
        // current field but is the same playlist, the new one takes the service's current index;
        // when that index no longer points at the service's current item, the item is searched for
        // in the new list, first as an item and then by uri. Example: the service's item sits at 6
        // in the new list, so index 6 is set.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    // A different playlist in the service ends the method early and leaves the
                    // service untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied from the service whenever the service has a
                // playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist, so the new one is handed over in that
            // case too.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise checks for the file at
     * the local path the cache service gives for that name.
     */
    private boolean cachedFileExists(String localPath) {
        return audioCacheService != null && localPath != null && localPath.length() > 0
                && new File(audioCacheService.getLocalPath(localPath)).exists();
    }

    /**
     * Records the text in statusText even when the view is missing, so it survives recreation.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setTimeText(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * Sets the playlist's current index first, then reads the row's item from the adapter; without
     * an item or a service nothing plays. The service gets this playlist and a PLAY intent for the
     * index, and trackTitleView is cleared so updatePlaybackUi sets the title anew. When not
     * bound, the same intent is used to bind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter =
                (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass()
            );
            intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, a
     * non-live item, and telephony for the ringtone type. Each failure shows a toast and stops.
     * Then SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)
                    ),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(
                        trackIndex);
            }
            if (audioItem == null) {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
                ).show();
                return;
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (audioItem.type.isLive()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)
                    ),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

       if (!hasPhone() && ringtoneType
               == RingtoneManager.TYPE_RINGTONE) {
           Toast.makeText(
                   this,
                   R.string.unable_to_set_ringtone_on_wifi,
                   Toast.LENGTH_LONG
           ).show();
           return;
       }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * True when the telephony service is unavailable or the phone type is anything other than
     * PHONE_TYPE_NONE.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyService = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyService == null) {
            return true;
        }

        return telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the group and track index, then needs WRITE_EXTERNAL_STORAGE. When it is missing, the
     * permission is requested, after an explanation dialog if the system says one should be shown,
     * using the group as request code. When it is granted, group 1, 2 or 3 maps to ringtone,
     * notification or alarm and is set now, and the stored request is cleared.
     */
    private void setRingtoneWithPermission(int menuGroupType, int selectedItem)
    {
        permissionRequestCode = menuGroupType;
        permissionRequestType = selectedItem;

        if (ContextCompat.checkSelfPermission(Radio105939.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Radio105939.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button goes on to the request; the negative
                                // button, any other button and cancelling all forget the stored
                                // request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE : {
                                        //request the permission.
                                        ActivityCompat.requestPermissions(
                                                Radio105939.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode
                                        );
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        Radio105939.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        menuGroupType
                );
            }
        } else {
            switch (permissionRequestCode) {
                case 1: {
                    int ringtoneManagerType
                            = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(permissionRequestType, ringtoneManagerType);
                    break;
                }
                case 2: {
                    int ringtoneManagerType
                            = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(permissionRequestType, ringtoneManagerType);
                    break;
                }
                case 3: {
                    int ringtoneManagerType
                            = RingtoneManager.TYPE_ALARM;
                    setRingtone(permissionRequestType, ringtoneManagerType);
                    break;
                }
            }
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

    /**
     * Stores the request, then explains why system settings access is needed. OK opens the
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * from the stored request; any other choice forgets it.
     */
    private void requestWriteSettingsPermission(int menuGroupType, int selectedItem)
    {
        permissionRequestCode = menuGroupType;
        permissionRequestType = selectedItem;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                //request the permission.
                                Intent intent =
                                        new Intent(
                                                Settings.ACTION_MANAGE_WRITE_SETTINGS
                                        );
                                intent.setData(Uri.parse(
                                        "package:com.fenvanix.vancouvercanada"));
                                startActivityForResult(
                                        intent,
                                        50
                                );
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                }
        );
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM : {
                name = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION : {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE : {
                name = getString(R.string.ringtone);
                break;
            }
            default: {
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
            }
        }
        return name;
    }

    /**
     * Asks the manager to load the saved JSON file, passing the max age in milliseconds; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(
                "com.fenvanix.vancouvercanada.Radio105939.PlaylistManager.action.LOAD",
                null, this,
                Radio105939_PlaylistManager.class);

        intent.putExtra(
                "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME",
                "Radio105939_playlist.json"
        );
        intent.putExtra(
                "com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs
        );
        startService(intent);
    }

    /**
     * Places a new playlist with the same path, id and modes as onCreate's into the manager's
     * static slot, then sends the resource array ids, the file name and the save-after-expanding
     * flag. PLAYLIST_EXPANDED delivers the result, and the spinner starts at once.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.fenvanix.vancouvercanada.Radio105939.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio105939_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio105939/radio_playlist_479404_504518_105939";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio105939_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio105939_track_files
        );
        intent.putExtra(
                "com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio105939_track_titles
        );
        intent.putExtra(
                "com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio105939_track_descriptions
        );
        intent.putExtra(
                "com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio105939_track_types
        );
        intent.putExtra(
                "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME",
                "Radio105939_playlist.json"
        );
        intent.putExtra(
                "com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        startService(intent);
        startRefreshProgress();
    }

    /**
     * False for a null uri, so such live items skip the stats query.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the pending fetch at once, then on the handler's looper removes the progress dialog,
     * fills the fields, resets the scroll and shows dialog 2; posting lets task callbacks call
     * this.
     */
    private void showTrackInfoDialog(final AudioItem item, final ListenerStats stats) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, ListenerStats stats) {
        String trackInfo;
        // ListenerStats.empty() is compared by identity and means "no stats", which gives a
        // title-only dialog. Otherwise the stream title, if any, follows the item title after a
        // blank line.
        if (stats != null && stats != ListenerStats.empty()) {
            String streamTitle = stats.getSongTitle();
            String newLine = System.getProperty("line.separator");
            // Example: item title "Morning" and stream title "Song" give "Morning", two line
            // separators, then "Song".
            trackInfoTitle = streamTitle.length() > 0 ?
                    item.title + newLine + newLine + streamTitle
                    :
                    item.title;
            // Any nonzero status counts as online.
            String status = getString(stats.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            String currentListeners = getString(
                    R.string.metadata_current_listeners,
                    stats.currentListeners,
                    stats.uniqueListeners);
            String peakListeners = getString(
                    R.string.metadata_peak_listeners,
                    stats.peakListeners);
            String maxListeners = getString(
                    R.string.metadata_max_listeners,
                    stats.maxListeners);
            String bitrate = getString(
                    R.string.metadata_bitrate,
                    stats.bitrate);
            trackInfo = status
                    + newLine
                    + currentListeners
                    + newLine
                    + peakListeners
                    + newLine
                    + maxListeners
                    + newLine
                    + bitrate;
        } else {
            trackInfoTitle = item.title;
            trackInfo = "";
        }
        // Artist, album and year are set to empty on every call, so their rows hide; the
        // description comes from the item.
        trackInfoShoutcast = trackInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /*-------------------------------------------------------------------------
	 * END SUPPORT METHODS
	 *-----------------------------------------------------------------------*/
}
