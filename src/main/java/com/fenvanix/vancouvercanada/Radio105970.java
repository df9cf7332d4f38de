/*
 * Shows a radio station's playlist in a list and drives its playback through a bound audio
 * service, keeping the controls bar, the list rows and the menus in step with that service.
 * onCreate either builds the playlist from resource arrays or asks the playlist manager service to
 * load or expand a saved one, and that result comes back later through local broadcasts. onStart
 * binds the audio service and registers the receivers; onStop saves the playlist, unbinds and
 * unregisters them again. The playlist field is shared with the service: once connected, the
 * activity either hands its playlist over or adopts an equal one, and isPlaybackActive gates
 * nearly every UI update on that equality. Track context menu groups lead to the info dialogs,
 * sharing, cache downloads and setting a track as a sound, the last through a write-settings step
 * and then a storage-permission step.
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

/**
 * Radio activity that lists the playlist tracks and controls their playback.
 */
public class Radio105970 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * The activity helper for navigation in the class hierarchy.
     */
    private static NavigationHelper activityHelper;

    static {
        // Created once per process in the static initializer and shared by every instance of this
        // activity; isParentReachable is the only place here that queries it, passing the activity
        // and a fixed key.
        activityHelper = new NavigationHelper();
    }

    /**
     * Local broadcast manager for communication from other application components.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The list of the playlist tracks.
     */
    protected RecyclerView recyclerView;

    /**
     * A layout manager for the recycler view.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means no station name id has been chosen yet; onCreate replaces it with
     * StationNames.getDefaultId, and both share paths pass it to StationNames.getName to build
     * their fallback text when no track text is available.
     */
    int appNameId = -1;

    /**
     * The current request code for a permission request.
     */
    private int permissionRequestCode = -1;
    /**
     * Despite its name this holds the playlist index of the track the sound request is for, while
     * permissionRequestCode holds the context menu group (1 ringtone, 2 notification, 3 alarm).
     * Both are -1 while no request is pending, and every way out of the permission flow, granted,
     * denied or cancelled, sets them back to -1.
     */
    private int permissionRequestType = -1;

    /**
     * The streaming mode.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Toast object for showing messages in the activity.
     */
    private Toast toast = null;

    /**
     * The start value is overwritten by applyToolbarTheme when a toolbar theme resolves or a
     * swatch supplies a text color; the play, pause and stop icons and the title and time texts
     * are all tinted with whatever value it ends up holding.
     */
    private int toolbarTextColor = -536870913;
    /**
     * Recomputed by applyToolbarTheme on every call, first copied from the text color and then
     * replaced by the theme's accent color when a toolbar theme exists.
     */
    private int toolbarBackgroundColor = -536870913;

    /**
     * Binding state of the audio service.
     */
    private boolean serviceBound = false;
    /**
     * Set the moment bindService is called and cleared only in onStop together with serviceBound;
     * onStart checks both, so a bind whose connection has not arrived yet is not issued a second
     * time.
     */
    private boolean serviceBinding = false;

    /**
     * Feature switches for the track context menu: onCreateItemContextMenu adds an entry only when
     * its flag is true, and onContextItemSelected checks the same flag again before acting, so
     * turning a flag off both hides the entry and disables its handler.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Read only in onCreateOptionsMenu, where true keeps the toolbar share item and pins it to the
     * bar with a share icon, and false removes the item from the menu entirely.
     */
    private boolean shareMenuVisible = true;

    /**
     * Last text passed to setTrackTitle, kept even while no title view exists; it is saved across
     * recreation and compared with the no track string to decide whether a Stopped state or a now
     * playing change clears the title.
     */
    private String statusText;

    /**
     * The refresh menu item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh progress request made before the options menu existed; onCreateOptionsMenu
     * applies it once the refresh item is found, and hideRefreshProgress clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for expandable playlists; onCreateOptionsMenu keeps the refresh item when it is
     * set and removes the item otherwise, so a playlist built from resources never offers a
     * refresh.
     */
    private boolean needRefreshAction;

    /**
     * Toggles to make the current time text blink.
     */
    private boolean titleBlinkState = false;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks and
     * from onPrepareDialog run on the main thread where dialogs and views may be touched.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Stays -1 until onCreate reads the rotation of the default display.
     */
    private int screenRotation = -1;

    /**
     * Used to maintain the state of the playlist.
     */
    private Playlist playlist;
    private Radio105970.CacheSyncTask cacheSyncTask;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; it is consumed once by
     * onServiceConnected or refreshAdapter, whichever first runs with both a playlist and a
     * service, and is never read from the intent after recreation.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True on a fresh start that was not opened from the notification; when no explicit track
     * index was given it makes the first connection play track 0, and it is cleared after that
     * single attempt whether or not playback started.
     */
    private boolean autoPlayOnResume;
    /**
     * Whether the track arrays need the playlist manager to expand them; it decides between
     * loading a saved file and building from resources in onCreate, whether onRestart reloads, and
     * whether onStop asks the manager to save.
     */
    private boolean playlistExpandable;

    /**
     * UI controls and properties.
     */
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Both views are looked up lazily by setTrackTitle and setCurrentTimeText; trackTitleView is
     * reset to null in onStop and after playTrack, which also makes updatePlaybackUi take the
     * title from the service again.
     */
    private TextView trackTitleView, currentTimeView;
    /**
     * Optional seek bar; when it is null the progress runnable and position broadcasts update only
     * the time text, and only the Stopped broadcast tries to look it up again by id.
     */
    private SeekBar progressBar;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, which sets it back
     * to false.
     */
    private boolean retainingInstance;

    /**
     * A reference to the audio service.
     */
    private AudioService audioService;
    /**
     * Set only by cacheServiceConnection; while it is null, the download and delete actions fall
     * back to intents sent to AudioCacheService, and cancelling a download does nothing.
     */
    private AudioCacheService audioCacheService;
    private CacheRequest cacheConnection;

    /**
     * Receiver for events from the audio service.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null exactly while its receiver is registered with the local
     * broadcast manager: onStart creates and registers it, onStop unregisters it and sets the
     * field back to null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Last swatch color received in onToolbarSwatchReady, which also uses it as the background of
     * the controls layout.
     */
    private int toolbarColor;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and kept so onPrepareDialog can fill it
     * and onSaveInstanceState can read its scroll offset; null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is meant to be up: showTrackInfo sets it, the dialog's OK button and
     * cancel clear it, and onPrepareDialog fills the view only while it is true; it is saved so
     * recreation keeps the saved playlist instead of reloading an old one.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info description, saved in onSaveInstanceState, restored by a
     * posted scrollTo after the text is laid out, and reset to 0 for each newly shown track.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track info dialog, filled by setTrackInfo and kept in the bundle so the dialog
     * can be refilled after recreation; each empty or null section is hidden together with its
     * heading and line.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Async task for getting track info.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task; onDestroy and the progress dialog's cancel stop it, and
     * showTrackInfo clears the field when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url of the last stream whose statistics page could not be used; isNewTrackInfoHtml refuses a
     * new request for that same url. Volatile makes a write made on any thread visible to the main
     * thread at its next read.
     */
    volatile String lastBadHtml;

    private boolean cacheServiceBound;
    /**
     * On connect it takes the service object out of the binder's reference and asks it to select
     * and load its cache data files before any cache call is made; on disconnect it clears the
     * bound flag and cacheConnection, while audioCacheService keeps its last value.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio105970.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio105970.this.cacheServiceBound = true;
            Radio105970.this.audioCacheService.selectFile("audio_cache.dat");
            Radio105970.this.audioCacheService.ensureLoaded("Radio105970_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName name) {
            Radio105970.this.cacheServiceBound = false;
            Radio105970.this.cacheConnection = null;
        }
    };

    /**
     * Service connection for the audio service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName name, IBinder binder) {

            // The binder is unwrapped the same way as for the cache service; the UI is refreshed
            // at once so buttons and time reflect a service that is already playing this playlist
            // before any broadcast arrives.
            Radio105970.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio105970.this.serviceBound = true;
            Radio105970.this.updatePlaybackUi();

            // Restart the pause blink when the bound service is already paused on this activity's
            // playlist, so the current time blinks after a rebind as it did before.
            if (Radio105970.this.audioService != null && Radio105970.this.isPlaybackActive() && Radio105970.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Radio105970.this.blinkTimer != null) {
                    Radio105970.this.blinkTimer.start();
                }
            }

            // Hands the playlist to the service only when the service has none. An equal playlist
            // already in the service replaces the local one, so the list and the service share one
            // object and one current index.
            if (Radio105970.this.playlist != null && Radio105970.this.audioService != null) {
                Playlist servicePlaylist = Radio105970.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Every hand-over here sets the same player type and turns auto play off, as
                    // every other place in this class that passes a playlist to the service does.
                    Radio105970.this.audioService.setPlaylist(Radio105970.this.playlist);
                    Radio105970.this.audioService.playerType = 3;
                    Radio105970.this.audioService.setAutoPlay(false);
                } else if (Radio105970.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Radio105970.this.playlist = servicePlaylist;
                    Radio105970.this.audioService.playerType = 3;
                    Radio105970.this.audioService.setAutoPlay(false);
                    // The adapter is switched to the service's object as well; otherwise it would
                    // keep drawing the replaced local playlist and miss index changes made by
                    // playback.
                    AudioListAdapter adapter = (AudioListAdapter) Radio105970.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track index from the launching intent wins over auto play; both flags are
                // cleared after one use so a later rebind does not start playback again.
                if (Radio105970.this.autoPlayTrackIndex >= 0) {
                    // isCurrent compares against the service's playlist after the hand-over above,
                    // so it reflects what the service holds now; a stopped service always starts
                    // the track, a paused one only when it is paused on another playlist.
                    boolean isCurrent = Radio105970.this.playlist.isSamePlaylist(Radio105970.this.audioService.getPlaylist());
                    if (Radio105970.this.audioService.isStopped() || (Radio105970.this.audioService.isPaused() && !isCurrent)) {
                        Radio105970.this.playTrack(Radio105970.this.autoPlayTrackIndex);
                    }
                    Radio105970.this.autoPlayTrackIndex = -1;
                    Radio105970.this.autoPlayOnResume = false;
                } else if (Radio105970.this.autoPlayOnResume) {
                    boolean isCurrent = Radio105970.this.playlist.isSamePlaylist(Radio105970.this.audioService.getPlaylist());
                    if (Radio105970.this.audioService.isStopped() || (Radio105970.this.audioService.isPaused() && !isCurrent)) {
                        Radio105970.this.playTrack(0);
                    }
                    Radio105970.this.autoPlayOnResume = false;
                }
            }
        }


        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its last value until
            // onDestroy sets it to null.
            Radio105970.this.serviceBound = false;
        }
    };

    /**
     * Toggles the visibility of the current time text while playback is paused.
     */
    @SuppressWarnings("Convert2Lambda")
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        // Each tick flips visibility, so the time text shows and hides on alternate ticks while
        // the timer runs.
        public final void run() {
            if (Radio105970.this.currentTimeView != null) {
                // With the start value false the first tick hides the text and the next shows it
                // again; the state is not reset when the timer stops, which is why each stop site
                // forces the text visible afterwards.
                if (Radio105970.this.titleBlinkState) {
                    Radio105970.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio105970.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Radio105970.this.titleBlinkState = !Radio105970.this.titleBlinkState;
            }
        }
    });

    /**
     * Runnable object to update player progress.
     */
    @SuppressWarnings("Convert2Lambda")
    private Runnable progressUpdater = new Runnable() {

        // Re-posts itself every 1000 ms only while the service reports playing, so the loop ends
        // by itself on pause or stop. A position of -1 means there is none and is shown as "0:00".
        public final void run() {
            if (Radio105970.this.audioService != null) {
                int position;
                if (Radio105970.this.progressBar != null) {
                    position = Radio105970.this.audioService.getPosition();
                    // Any position other than -1 is formatted by TimeFormatter; -1 is still passed
                    // to setProgress, and ProgressBar clamps values below its minimum, so the bar
                    // shows its start.
                    if (position != -1) {
                        Radio105970.this.progressBar.setProgress(position);
                        Radio105970.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio105970.this.progressBar.setProgress(position);
                        Radio105970.this.setCurrentTimeText("0:00");
                    }

                    if (Radio105970.this.audioService.isPlaying()) {
                        Radio105970.this.progressBar.postDelayed(Radio105970.this.progressUpdater, 1000L);
                    }
                } else {
                    position = Radio105970.this.audioService.getPosition();
                    if (position != -1) {
                        Radio105970.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio105970.this.setCurrentTimeText("0:00");
                    }

                    if (Radio105970.this.audioService.isPlaying()) {
                        Radio105970.this.currentTimeView.postDelayed(Radio105970.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Negative indexes are ignored; any other index goes to playTrack, which sets the local index
     * and sends a play intent, but does nothing further while the service is not connected or the
     * adapter has no row for it.
     */
    @Override
    public void onItemClick(int index) {
        // Negative indexes come from rows that have no position and are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        buildAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The menu item id carries the playlist index, so onContextItemSelected can find the track
        // again. Group ids select the action: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // A valid index whose item is null still gets the sound and share entries under a generic
        // header, only without the track info entry.
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices with a phone radio; hasTelephony also
        // answers true when no telephony service is returned.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared NavigationHelper whether the parent activity can be reached for this
        // activity under the fixed key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource, which the base class reads through
        // this hook.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The same literal is lowercased separately inside buildAnalyticsEventName, so changing
        // one without the other makes the type and the event name disagree.
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio105970_activity_title);
    }

    @Override
    protected void setContentView() {
        // The layout must contain the ids looked up in onCreate: the music_controls stub, the
        // play, pause and stop buttons and the recycler, which is used without a null check.
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs when the activity starts.
     *
     * @param savedInstanceState The previous instance state bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio105970_activity_title);

        // The stub is replaced by the radio controls layout; NO_ID leaves the inflated root with
        // the id from its own layout, and onToolbarSwatchReady later looks the controls up by
        // music_controls as a LinearLayout.
        ViewStub controlsView = (ViewStub)findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.radio_controls);
            controlsView.setInflatedId(View.NO_ID);
            View v = controlsView.inflate();
            if (v == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only while still null, so an earlier value is kept;
        // updatePlaybackButtons uses the same lazy lookup for play and pause.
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

        // The adapter is not set here; refreshAdapter creates it once a playlist exists, so the
        // list stays empty while an expandable playlist is still loading.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows changing does not change the size of the RecyclerView itself, so layout can skip
        // re-measuring the list on each change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = StationNames.getDefaultId(this);
        }

        // A null bundle means a fresh start, not a recreation after a configuration change; only a
        // fresh start may auto play.
        boolean newInstance = (savedInstanceState == null);

        // Restores the track info dialog fields and menu progress flags written in
        // onSaveInstanceState; keys must match there exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service connects and can supply a
            // fresh one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Only a fresh start reads AutoPlayTrack; after recreation the index is forced to -1,
            // so a rotation never plays the track again, and with no intent the field keeps its
            // initial -1.
            autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Opening from the playback notification must not restart playback, so auto play is off in
        // that case.
        autoPlayOnResume = newInstance && !fromNotification;

        // While the playlist manager is still loading, this block is skipped and the result
        // arrives through PlaylistManagerReceiver instead.
        if (!Radio105970_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio105970_track_types,
                    R.array.Radio105970_track_files);
            if (playlistExpandable) {
                /*
                 * Use a saved playlist that gets expanded.
                 */
                needRefreshAction = true;

                // A max age of 0 keeps the saved playlist whatever its age while the track info
                // dialog is showing or being filled, so the item it refers to stays in the list.
                // Otherwise a saved playlist older than 24 h (86,400,000 ms) is not loaded.
                long savedPlaylistMaxAge = showingTrackInfo //Keep current playlist if track info is showing
                        || pendingTrackItem != null //Keep current playlist if track info is being retrieved
                        ? 0
                        : 24 * 60 * 60 * 1000; //24 hours
                // Until the manager's broadcast arrives the playlist field stays null, so the list
                // has no adapter and the play button hands null to the service; a not-loaded
                // answer makes the receiver call expandPlaylist.
                loadPlaylist(savedPlaylistMaxAge);

            }
            else {
                /*
                 * Fill the list from resources and add it to the adapter.
                 */
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Path and playlist id must match those in expandPlaylist, so both paths build
                // playlists that isSamePlaylist treats as equal.
                expander.path = "Radio105970/radio_playlist_479404_504518_105970";
                Playlist.PlaylistExpander loadedExpander = expander.withResources(this,
                        R.array.Radio105970_track_files,
                        R.array.Radio105970_track_titles,
                        R.array.Radio105970_track_descriptions,
                        R.array.Radio105970_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                // Using the class name as the id gives this playlist the same id on every build,
                // in this branch and in expandPlaylist alike.
                loadedExpander.id = getClass().getName();
                playlist = loadedExpander.build();
                // This runs before onStart binds the service, so audioService is still null here
                // and any auto play waits for onServiceConnected.
                refreshAdapter();
            }
        }
        else {
            // After recreation the saved flags are kept; only a fresh start recomputes whether the
            // playlist is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio105970_track_types,
                        R.array.Radio105970_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Expansion is still running in the service, so the refresh progress is shown again
            // for the new instance.
            if (Radio105970_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in the foreground.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout lAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad container is filled here and filled again by onDelayedAdLoad when the
        // base class signals a later load.
        AdManager.loadContentAd(this, lAd);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the text color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads into the same container as onCreate after the base class's own delayed handling.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels the track info lookup so its callback does not post dialogs to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // With the reference gone, isPlaybackActive answers false, so receivers and the progress
        // runnable that fire afterwards do nothing.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Runs when the activity enters the paused state. Saves the list position and playback state.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll position and playback state on every pause so refreshAdapter can
        // restore it.
        savePlaybackState();
        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when the
        // instance is kept across a configuration change.
        retainingInstance = false;
    }

    /**
     * Callback for restoring the saved state of the activity.
     *
     * @param savedInstanceState The last saved state to which the activity should restore.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Callback for saving the current state of the activity. The base class implementation is
     * executed first to save the states of views.
     *
     * @param outState The bundle in which to save the state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is parcelled so onPrepareDialog for dialog 3 can restart the lookup
        // after recreation.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // Written even when null; getString then gives null back on restore.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll offset is read only while the dialog view exists; otherwise the last stored value
        // is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                // Only written when the scroll view is found; when the key is absent, onCreate
                // restores 0, the default it passes to getInt.
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Runs when the options menu is created.
     *
     * @param menu The options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Keeping the share item pins it to the toolbar with the share icon; otherwise it is
        // removed so it never shows in the overflow either.
        if (shareMenuVisible) {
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
        // The refresh item is kept only for expandable playlists. A progress request made before
        // the menu existed is applied now.
        if (needRefreshAction) {
            // The found item is kept so showRefreshProgress and hideRefreshProgress can expand and
            // collapse its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates with the already inflated menu and false as the last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs when an item in the options menu is selected.
     *
     * @param item The selected menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts false; a case that leaves it false, such as a shuffle change, or a repeat
        // change while there is no playlist, is also passed to the base class after acting.
        boolean handled = false;
        switch (item.getItemId()) {

            // Stop goes through startService with the service's stop action rather than a direct
            // call, the same way as the stop button.
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The list position is saved first so the adapter refresh after the expand scrolls
                // back to it.
                savePlaybackState();

                expandPlaylist();

                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // This item always answers with the no current track message and does not move the
                // list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share text falls back in order: the service's now playing text plus the track url
            // when allowed, then the local current item, then the station name.
            case R.id.share:
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    // The no track placeholder text is not shared.
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, titleText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        // Example: now playing text "Song" on a shareable item with uri u gives
                        // the formatted listening_to text for "Song", a space, then u.
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText returns an already formatted listening_to string, so the
                    // station fallback below applies in this branch only when that string comes
                    // out empty.
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
        }

        if (!handled) {

            // For ids not handled above the base class decides, and its answer is returned as it
            // is.
            boolean parentHandled = super.onOptionsItemSelected(item);
            if (parentHandled) {
                return true;
            }
            else {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs when an item of a track's context menu is selected.
     *
     * @param item The selected menu item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 ids are not from this activity's track menu and go to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // groupId selects the action and itemId is the playlist index that was set as the item id
        // when the menu was built.
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    // Track info for any item type is resolved later in onPrepareDialog for dialog
                    // 3.
                    selectedItem.type.isLive();
                    pendingTrackItem = selectedItem;
                    // showDialog creates the progress dialog once and runs onPrepareDialog on
                    // every show, which is where the lookup for pendingTrackItem starts.
                    showDialog(3);
                }
            }
            return true;
        }

        // Ringtone, notification and alarm need both write settings and storage permission; the
        // write settings check comes first and requestRingtonePermission is reached again from
        // onActivityResult.
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        // requestRingtonePermission receives the group as its request code and the
                        // track index as its type, and the write settings path stores the same
                        // pair.
                        requestRingtonePermission(1, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String nowPlaying = buildNowPlayingText(selectedItem);
                            String shareText = nowPlaying.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getName(this, appNameId))
                                    : nowPlaying;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    // Live streams and items that are not cacheable cannot be downloaded, so these
                    // groups do nothing for them.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                        // Two separate request codes keep the play and load pending intents from
                        // replacing each other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        // The play intent is wrapped in a pending intent that the cache service
                        // fires after the download, starting playback of this track in this
                        // playlist.
                        Intent playIntent = new Intent("com.fenvanix.vancouvercanada.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio105970_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fenvanix.vancouvercanada.extra.TITLE", title);
                        }
                        // The load intent for the saved playlist file is attached to the play
                        // intent as a pending intent with its own request code from
                        // RequestCodes.next.
                        Intent loadIntent = Radio105970_PlaylistManager.createLoadIntent(this,
                                "Radio105970_playlist.json");
                        playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // With flags 0 an existing pending intent matching action, component and
                        // request code is reused with its old extras, so a fresh request code is
                        // what lets this track's extras through.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound the call is direct; otherwise the same
                            // request is sent as a download intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            buildAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                        // Plain download without auto play: a direct call when the cache service
                        // is bound, otherwise a DOWNLOAD intent with AUTOPLAY false and no play
                        // intent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selectedItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; while it is not bound this group does
                // nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                // Both groups play the chosen index the same way as a row tap, including the
                // analytics calls.
                playTrack(itemId);
                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop apply only when the selected row is the current track of the
                // playlist the service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    // Pause, like stop below, goes through a service intent as the buttons do,
                    // after the same player type and auto play reset used when handing over a
                    // playlist.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // The current track is released from the player before its cache entry is
                    // removed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            // setProgress2 is called with the track's uri and 0 in both branches;
                            // the current track additionally has its player position reset first.
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    // The list is redrawn only when a cache entry was actually removed.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            // Deletion uses the direct call when the cache service is bound,
                            // otherwise a DELETE intent carrying the uri.
                            audioCacheService.deleteFile(selectedItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Runs when the options menu is about to be displayed.
     *
     * @param menu The options menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs when restarting the activity after it has been stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists can change in the background while stopped, so only they are
        // reloaded here.
        if (playlistExpandable) {

            // Ads are refreshed only on this expandable path, together with the reload below.
            AdManager.refresh();

            // readStatus gives the manager's last recorded status; any value other than EXPANDED
            // or SAVED leaves the current list untouched.
            PlaylistStatus playlistStatus = Radio105970_PlaylistManager.readStatus(this);
            // An expanded state expands again, and a saved state reloads with the 24 h age limit,
            // so the list matches the manager's latest work.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {

                loadPlaylist(24 * 60 * 60 * 1000);  //24 hours
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAgeMilliseconds Maximum age of a saved playlist to allow loading.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {

        // The answer arrives in PlaylistManagerReceiver, which listens for the loaded and not
        // loaded broadcasts of this station's manager.
        Intent selectedIntent = new Intent("com.fenvanix.vancouvercanada.Radio105970.PlaylistManager.action.LOAD", null,
                this, Radio105970_PlaylistManager.class);
        // File name must match the one used by expandPlaylist and savePlaylist.
        selectedIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105970_playlist" + ".json");
        // Callers pass either 0 or 86,400,000 as a long extra; the manager applies the limit.
        selectedIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(selectedIntent);
    }

    /**
     * Binds the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Re-read from the preferences on every start so a change made while stopped applies on
        // return.
        streamMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding keeps a second bind from starting while the first connection is still
        // pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent selectedIntent = new Intent("com.fenvanix.vancouvercanada.audio.action.START", null,
                    this, AudioService.class);

            // The start intent is only used to bind; BIND_AUTO_CREATE creates the service if
            // needed.
            selectedIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);

            // The connection callback arrives later on the main thread, so code running right
            // after this call still sees the previous audioService value.
            bindService(selectedIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);

        }

        // Receivers are registered once per start and removed in onStop, so each broadcast is
        // handled once.
        if (audioServiceReceiver == null) {
            // Five service broadcasts feed AudioServiceReceiver: state, now playing text,
            // position, track change and error; it reacts to them only while isPlaybackActive
            // holds.
            IntentFilter audioServiceFilter = new IntentFilter("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.fenvanix.vancouvercanada.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneReceiverFilter = new IntentFilter("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET");
            setRingtoneReceiverFilter.addAction("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR");
            setRingtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneReceiverFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.fenvanix.vancouvercanada.Radio105970.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.fenvanix.vancouvercanada.Radio105970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.fenvanix.vancouvercanada.Radio105970.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.fenvanix.vancouvercanada.Radio105970.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.fenvanix.vancouvercanada.Radio105970.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio105970.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // Runs before the new connection arrives, so it acts only when audioService still holds a
        // service playing this playlist.
        updatePlaybackUi();
    }

    /**
     * Runs when the activity is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is not saved while the manager is saving or expanding, so it does not
        // overwrite that work.
        if (playlistExpandable && !Radio105970_PlaylistManager.isSavingOrExpanding(this)) {
            // savePlaylist hands the current playlist to the manager through its static holder
            // before the activity stops.
            savePlaylist();
        }

        // Cancels the cache sync task, whose background work reads the service fields cleared
        // below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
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

        // Cleared so the views are looked up again after restart.
        trackTitleView = null;
        progressBar = null;
        // Any refresh action view is collapsed and the pending progress flag cleared while the
        // activity is stopped.
        hideRefreshProgress();
    }

    /**
     * Creates the managed dialogs: 2 shows the track info, 3 shows progress while the track info
     * is retrieved.
     *
     * @param id The id of the dialog to create.
     */
    @SuppressWarnings("Convert2Lambda")
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            case 2:

                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Both OK and cancel clear showingTrackInfo, so a recreated activity neither
                // refills nor keeps the saved playlist for a dismissed dialog.
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public final void onClick(DialogInterface dialog, int which) {

                                Radio105970.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            public final void onCancel(DialogInterface dialog) {

                                Radio105970.this.showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                // Indeterminate because the lookup reports no progress until it ends.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // Cancelling the progress dialog drops the lookup and removes the dialog so
                    // the next request creates and prepares it again.
                    public final void onCancel(DialogInterface dialog) {

                        // Only a running task is cancelled and the dialog removed; with no task
                        // the cancel just closes the dialog, which stays available for reuse.
                        if (Radio105970.this.trackInfoTask != null) {

                            Radio105970.this.trackInfoTask.cancel(true);

                            Radio105970.this.trackInfoTask = null;
                            Radio105970.this.pendingTrackItem = null;

                            Radio105970.this.removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills the track info dialog, or starts retrieving the track info for the progress dialog.
     *
     * @param id     The id of the dialog to prepare.
     * @param dialog The dialog to prepare before showing.
     */
    @SuppressWarnings("Convert2Lambda")
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 fills each section only when its text is not empty; empty sections hide
        // heading, line and text together.
        if (id == 2 && this.showingTrackInfo && this.trackInfoView != null) {

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // setTrackInfo always sets artist, album and year to empty strings, so after a lookup
            // only title, statistics and description can show; a section whose view ids are not
            // found in the layout is skipped.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView art = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (art != null) {
                    art.setText(trackInfoArtist);
                    art.setVisibility(View.VISIBLE);
                }
            }

            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (art != null) {
                    art.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (album != null) {
                    album.setText(trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            }

            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (album != null) {
                    album.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (year != null) {
                    year.setText(trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            }

            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (year != null) {
                    year.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcast != null) {
                    shoutcast.setText(trackInfoShoutcast);
                    shoutcast.setVisibility(View.VISIBLE);
                }
            }

            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcast != null) {
                    shoutcast.setVisibility(View.GONE);
                }
            }

            View descHeading = trackInfoView.findViewById(R.id.description_heading);
            View descLine = trackInfoView.findViewById(R.id.description_line);
            TextView desc = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descHeading != null) {
                    descHeading.setVisibility(View.VISIBLE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.VISIBLE);
                }
                if (desc != null) {
                    desc.setText(trackInfoDescription);
                    desc.setVisibility(View.VISIBLE);


                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scroll is posted so it runs after the new text has been laid out;
                        // scrollTo before layout would have no effect.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }

                }
            }
            else {
                if (descHeading != null) {
                    descHeading.setVisibility(View.GONE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.GONE);
                }
                if (desc != null) {
                    desc.setVisibility(View.GONE);
                }
            }


        }

        else if (id == 3 && pendingTrackItem != null) {
            // Dialog 3 starts the lookup that fits the item: stream statistics for live streams,
            // asset metadata for asset files, otherwise a channel lookup.
            final AudioItem ti = pendingTrackItem;

            if (ti.type.isLive()) {

                // A stream url equal to the last one that returned bad html is not asked again and
                // shows the item without statistics.
                if (isNewTrackInfoHtml(ti.uri)) {
                    // The item is kept in pendingTrackItem while the task runs, so
                    // onSaveInstanceState parcels it and a recreated progress dialog can start the
                    // lookup again.
                    pendingTrackItem = ti;

                    StreamInfoTask2.ResultListener callback = new Radio105970$15(this, ti);
                    StreamInfoTask2 streamInfoTask = new StreamInfoTask2(callback);
                    this.trackInfoTask = streamInfoTask;

                    // The stream url is the task's only argument; the task is kept so onDestroy or
                    // a cancel can stop it.
                    streamInfoTask.execute(new String[]{ti.uri});
                }

                else {
                    // Skipping the request still opens the dialog; ListenerStats.empty() makes
                    // setTrackInfo fill only the title and description.
                    this.showTrackInfo(ti, ListenerStats.empty());
                }
            }

            else {
                this.pendingTrackItem = ti;
                TrackDetailsListener callback = new Radio105970$16(this, ti);
                if (ti.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String fileName = ti.uri;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder uses "a.mp3" as it is.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset names are relative to the playlist folder when it is set and not
                        // empty.
                        String fullName = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws when the asset is missing or stored compressed, and the
                        // catch then clears the lookup state before anything else runs.
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fullName)});
                    } catch (IOException e) {
                        e.printStackTrace();

                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;

                        if (this.uiHandler != null) {
                            // A runnable built with this activity and the item is posted to the
                            // main handler for the failure case instead of running inside dialog
                            // preparation.
                            this.uiHandler.post(new Radio105970$17(this, ti));
                        }
                    }
                    // The asset task is the only lookup for asset items.
                    return;
                }

                // Items that are neither live nor assets get StreamInfoTask with the item's url
                // and the same details callback used for assets.
                StreamInfoTask channelTrackInfoTask = new StreamInfoTask(callback);
                this.trackInfoTask = channelTrackInfoTask;
                channelTrackInfoTask.execute(new String[]{ti.uri});
            }
        }

        else if (id == 3 && this.uiHandler != null) {
            // No item to look up, so the progress dialog is removed; posting avoids removing it
            // during its own prepare.
            this.uiHandler.post(new Radio105970$18(this));
        }
    }

    /**
     * Closes the progress dialog and shows the track info dialog for the given item.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // Runs from the task callback; the UI work is posted to the main thread handler.
        trackInfoTask = null;
        pendingTrackItem = null;
        // Task and item are cleared before posting, so a recreation in between does not start the
        // lookup a second time.
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is removed rather than dismissed so the next request runs
                    // onPrepareDialog again.
                    removeDialog(3);
                    setTrackInfo(item, stats);
                    // Each newly shown track opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfoHtml(item.uri);
                }
            });
        }
    }

    /**
     * The three steps of showTrackInfo that the track-info callbacks (Radio105970$16, $17) take one by one:
     * release the lookup task, reset the dialog's scroll position, and release the item.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
    }

    void refreshTrackInfo() {
        // Only the scroll offset is reset; the texts stay until setTrackInfo overwrites them.
        trackInfoScrollY = 0;
    }

    void saveTrackInfoState() {
        // With the item cleared, onSaveInstanceState no longer parcels it, so a recreated progress
        // dialog does not restart its lookup.
        pendingTrackItem = null;
    }

    /**
     * Fills the track info texts from the item and, for streams, from the listener statistics.
     */
    private void setTrackInfo(AudioItem item, ListenerStats stats) {
        String shoutcastText;
        // ListenerStats.empty() marks a lookup without statistics, so only title and description
        // are filled.
        if (stats != null && stats != ListenerStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: title "A" and song "B" give "A", an empty line, then "B".
            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + stats.getSongTitle()
                    : item.title;
            // Five lines built from format strings: online when status is non-zero and offline for
            // 0, then current and unique listeners, peak listeners, maximum listeners and bitrate.
            // Example: status 1, current 5, unique 3, peak 9, max 100, bitrate 128 give online,
            // then those numbers line by line.
            shoutcastText = new StringBuilder()
                    .append(getString(stats.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(stats.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(stats.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(stats.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are emptied so the dialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // Description comes straight from the item and may be null, which hides its section.
        trackInfoDescription = item.description;
    }

    /**
     * Returns whether the url differs from the last one that returned bad html.
     */
    private boolean isNewTrackInfoHtml(String url) {
        // Example: with lastBadHtml null, url "u" gives true; a url equal to lastBadHtml gives
        // false; a null url always gives false.
        return url != null && !url.equals(lastBadHtml);
    }


    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int textRgb) {
        // -1 means the swatch has no color and the controls keep their background.
        if (swatchRgb != -1) {
            this.toolbarColor = swatchRgb;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        // The text color is applied even when the swatch had no color.
        this.applyToolbarTheme(textRgb);
    }


    /**
     * Applies the toolbar theme colors to the playback controls.
     *
     * @param textColor The text color of the toolbar, or -1 to take it from the theme.
     */
    private void applyToolbarTheme(int textColor) {
        // Example: -1 with no toolbar theme, a theme id of 0, keeps the text color from before
        // unchanged.
        if (textColor == -1) {
            int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (id != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
                toolbarTextColor = textColor;
            }
        }
        else {
            toolbarTextColor = textColor;
        }
        // The background starts as the text color and is replaced by the theme background when a
        // toolbar theme exists.
        toolbarBackgroundColor = toolbarTextColor;
        int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (id != 0) {
            toolbarBackgroundColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, id), toolbarTextColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color; the title and time texts get the same color.
        ImageView imgView = (ImageView)findViewById(R.id.play);
        if (imgView != null) {
            imgView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView)findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txtView = (TextView)findViewById(R.id.track_title);
        if (txtView != null) {
            txtView.setTextColor(toolbarTextColor);
        }

        txtView = (TextView)findViewById(R.id.time_current);
        if (txtView != null) {
            txtView.setTextColor(toolbarTextColor);
        }

        imgView = (ImageView)findViewById(R.id.stop);
        if (imgView != null) {
            imgView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs when the write settings screen returns.
     *
     * @param requestCode The request code.
     * @param resultCode  The result code.
     * @param data        The intent data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. On success the stored
        // code and track index continue to the storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestType != -1) {
                    // Here permissionRequestCode is the group and permissionRequestType the track
                    // index, the pair requestWriteSettingsPermission stored before opening the
                    // settings screen.
                    requestRingtonePermission(permissionRequestCode, permissionRequestType);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }
        // The base class sees every result, including request code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the selected track as ringtone, notification or alarm sound once the storage
     * permission is granted.
     *
     * @param requestCode  The request code passed in via <var>requestPermissions(String, int)</var>.
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for requested permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types;
        // permissionRequestType holds the track index.
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted, and it is treated the
                // same as a denial.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The stored request is cleared whatever the result, so a later grant cannot act on an old
        // request.
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * Sets the playlist on the list adapter and starts any pending auto play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            // This activity is passed for the context and both listener interfaces it implements;
            // later calls only swap the playlist, so existing rows and scroll are kept.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio105970));
        }
        else {
            AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Restores the scroll position saved by savePlaybackState; 0 when none was saved.
            int pos = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        // The same auto play rules as onServiceConnected; whichever of the two runs first with
        // both playlist and service set consumes the flags.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto play starts only when the service is stopped, or paused on another
                // playlist, so playback of this playlist is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayOnResume = false;
            } else if (autoPlayOnResume) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
                autoPlayOnResume = false;
            }
        }
    }

    /**
     * Example: "Radio" becomes "radio_event".
     */
    private static String buildAnalyticsEventName() {
        String activityType = "Radio";
        String typeName = activityType.toLowerCase();
        return typeName + "_event";
    }

    /**
     * Example: title "T", artist "R", year "Y", no album, gives "T (R, Y)", then the url when the
     * item allows sharing it; a missing title falls back to the url. The result is always wrapped
     * in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null ) {
            if (item.title != null && item.title.length() > 0) {
                boolean hasAlbum = (item.album != null && item.album.length() > 0);
                boolean hasArtist = (item.artist != null && item.artist.length() > 0);
                boolean hasYear = (item.year != null && item.year.length() > 0);
                String titleText = item.title;
                // Details are joined with ", " in the order album, artist, year. Example: only
                // album "A" and year "Y" give "T (A, Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    titleText += " (";
                    if (hasAlbum) {
                        titleText += item.album;
                        if (hasArtist) {
                            titleText += ", " + item.artist;
                        }
                        if (hasYear) {
                            titleText += ", " + item.year;
                        }
                    }
                    else if (hasArtist) {
                        titleText += item.artist;
                        if (hasYear) {
                            titleText += ", " + item.year;
                        }
                    }
                    else if (hasYear) {
                        titleText += item.year;
                    }
                    titleText += ")";
                }
                nowPlaying = titleText;

                if (item.isShareable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }

            else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Receives the results of the set ringtone service. Runs in the main thread.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Runs when an intent is received.
         *
         * @param context The context of the receiver.
         * @param intent  The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Use a local broadcast receiver to get the track changed or state changed intent. This
     * method is run in the main thread so it should not do anything that takes a long time.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Runs when an intent is received.
         *
         * @param context The context of the receiver.
         * @param intent  The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Events from the service are ignored while it plays another playlist.
            if (!isPlaybackActive()) {
                return;
            }

            if ("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.STATE");
                intent.getIntExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or unknown, so the service must
                // always send a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the service's now playing text and the pause button and
                    // resets bar and time to zero; the blink is stopped and the time forced
                    // visible because the blink may have left it hidden.
                    case Preparing:

                        if (audioService != null) {
                            String fileName = audioService.getNowPlayingText();
                            setTrackTitle(fileName);
                        }
                        updatePlaybackButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {

                            blinkTimer.stop();

                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);

                        }
                        setCurrentTimeText("0:00");

                        break;
                    case Stopped:

                        if (progressBar == null) {
                            // Only this branch looks the seek bar up again after onStop has
                            // cleared it.
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);

                        }
                        setCurrentTimeText("0:00");
                        updatePlaybackButtons(false);

                        if (blinkTimer != null && currentTimeView != null) {

                            blinkTimer.stop();

                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is cleared unless it already shows the no track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi restarts the one-second progress loop, which ended on
                        // its own when playback paused or stopped.
                        updatePlaybackUi();
                        updatePlaybackButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {

                            blinkTimer.stop();

                            currentTimeView.setVisibility(View.VISIBLE);
                        }


                        break;
                    case Paused:
                        // Paused shows the play button and starts the time blink; the progress
                        // loop ends itself at its next tick.
                        updatePlaybackButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // Rows are redrawn after every state change so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED".equals(action)) {


                int seekPosition;
                if (progressBar != null) {
                    // A position broadcast updates the bar and time at once instead of waiting for
                    // the next tick; a missing extra reads as 0.
                    seekPosition = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    seekPosition = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }

            else if ("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no track placeholder; while stopped, real text is replaced
                // by an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }

            else if ("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED".equals(action)) {


            }

            else if ("com.fenvanix.vancouvercanada.broadcast.ERROR".equals(action)) {

                String message = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Error text replaces the title and also becomes statusText, so it survives
                    // recreation.
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receiver for events from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * @param context The context of the receiver.
         * @param intent  The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the results of the playlist manager. Runs in the main thread.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Runs when an intent is received.
         *
         * @param context The context of the receiver.
         * @param intent  The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.fenvanix.vancouvercanada.Radio105970.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, since afterwards it would
                // compare against the new one.
                boolean sameAudioPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio105970_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    // Repeat is reset to OFF and shuffle comes from getPlaylistMode on every load.
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // The sync runs before the adapter refresh so the list draws with the
                    // service's current index and state.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // The loaded playlist is written back at once, refreshing the saved file.
                    savePlaylist();
                    if (sameAudioPlaylist) {
                        // The hand-over is limited to a service that had this playlist or none, so
                        // a service playing another playlist is not taken over.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // A rebuilt list under a paused service restarts the time blink, as a rebind
                    // does.
                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            }

            else if ("com.fenvanix.vancouvercanada.Radio105970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved playlist could be loaded, so it is built again from resources.
                expandPlaylist();

            }
            else if ("com.fenvanix.vancouvercanada.Radio105970.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the loaded case but without writing the file back, since the
                // expand request already asked the manager to save.
                boolean sameAudioPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio105970_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (sameAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh progress is hidden whether or not a playlist came back.
                hideRefreshProgress();
            }
            else if ("com.fenvanix.vancouvercanada.Radio105970.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.fenvanix.vancouvercanada.Radio105970.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name tells which manager step failed; only an expand error has a
                // visible effect here, hiding the refresh progress.
                String statusName = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:


                            break;
                        case ERROR_EXPANDING:

                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:


                            break;
                    }
                }
            }
        }
    }

    /**
     * Carries the service's current track and playback state over to a newly loaded playlist
     * and hands that playlist to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Index carry-over runs only when the service's playlist differs from the local
                // one yet has the same identity as the new one.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: service index 4 still holding the playing item keeps 4; if that
                    // item now sits at 7 in the new list, indexOf finds 7; if indexOf and
                    // indexOfUri both miss, -1 leaves the new playlist's own index.
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's index no longer points at its current item, the item is
                    // looked up in the new playlist, first as an item, then by url; -1 leaves the
                    // new index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state so the list shows it.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service ends up with the new playlist in every case except the early return
            // above.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Sets the index on the local playlist first, then needs an adapter row for it and a connected
     * service before handing the playlist over and sending a play intent with the index; without
     * either nothing is sent, though the local index has already changed.
     */
    private void playTrack(int index) {
        AudioItem item = null;

        if (playlist != null) {
            // The index is set locally before the service gets the playlist, so the service starts
            // from it.
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter audioAdapter = (AudioListAdapter)recyclerView.getAdapter();
        if (audioAdapter != null) {
            item = (AudioItem)audioAdapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Clearing the title view makes updatePlaybackUi take the new title from the
                // service instead of keeping the old one.
                trackTitleView = null;

                // When not bound yet, binding with the play intent lets onServiceConnected refresh
                // the UI; otherwise it is refreshed here.
                if (!serviceBound) {
                    serviceBinding = true;

                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }

                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Handle clicks for the playback, repeat and shuffle buttons.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();
        // Play hands the playlist over on every tap, so a service that was playing another
        // playlist switches to this one.
        if (id == R.id.play) {

            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the current index, or 0 when there is no playlist.
                playIntent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                buildAnalyticsEventName();
                getActivityTitleForAnalytics();

            }
        }

        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }

        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {

            // While the service plays this playlist, previous and next go to the service;
            // otherwise only the local index moves and the list is redrawn.
            if (isPlaybackActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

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
            if (isPlaybackActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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

        else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF with a message at
            // each step; with no playlist the mode reads as OFF, so the first tap picks ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            }
        }

        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes, starting from the saved preference.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
    }

    /**
     * Save the current position of the list to the preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION is stored as 0 so the restored scroll is always a valid index.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playlist's state name and current index are stored next to the
                        // scroll index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously so the values exist before a new instance reads
                    // them.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Set the currently playing track text.
     */
    private void setTrackTitle(String newTitle) {
        // statusText is set even when no title view exists, so the text is saved across
        // recreation.
        statusText = newTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Set the current time text.
     */
    private void setCurrentTimeText(String t) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(t);
        }
    }

    /**
     * Shows the pause button while this playlist is playing, otherwise the play button.
     */
    private void updatePlaybackButtons(boolean shouldShow) {
        // The pause button shows only when asked and the service is playing this activity's
        // playlist.
        boolean isPlaying = shouldShow && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            // Play and pause are never visible together: whichever one is not shown is set to
            // GONE.
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Update the UI from player state.
     */
    private void updatePlaybackUi() {
        // Nothing is shown for a service that plays another playlist.
        if (audioService == null || !isPlaybackActive()) {
            return;
        }

        // Without a track the time shows 0:00 and the title is left as it is.
        if (audioService.hasTrack()) {
            // The title is taken from the service only when no title view was looked up yet.
            if (trackTitleView == null) {

                String titleText = audioService.getNowPlayingText();
                setTrackTitle(titleText);
            }
            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {

                setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
            else {
                setCurrentTimeText("0:00");
            }
            // Starts the progress loop; progressUpdater keeps itself running while playing.
            if (audioService.isPlaying() && currentTimeView != null) {


                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            setCurrentTimeText("0:00");
        }
        // Passing isPlaying means a paused service shows the play button.
        updatePlaybackButtons(audioService.isPlaying());
    }

    /**
     * Sets the repeat mode, saves it to the preferences and shows the message if there is one.
     *
     * @param newRepeatMode The new repeat mode.
     * @param message       The message to show. Use null if no message is needed.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
        // The service gets the mode directly and the local playlist field too, since the two may
        // be separate objects.
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        // Repeat and shuffle modes are stored in shared preferences under a fixed name, not in the
        // activity's own preferences.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The stored enum name must be passed to RepeatMode.valueOf by whatever reads it
                // back, so renaming a constant breaks restoring that saved value.
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the shuffle mode, saves it to the preferences and shows the message if there is one.
     *
     * @param newShuffleMode The new shuffle mode.
     * @param message        The message to show. Use null if no message is needed.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newShuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            // The service's playlist may be a different object, so its mode is set too.
            servicePlaylist.shuffleMode = newShuffleMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // getPlaylistMode reads this name back with valueOf, which throws for a name that
                // is no longer a ShuffleMode constant.
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Get the shared preferences for the audio activity.
     */
    private SharedPreferences getAudioPreferences() {
        // A fixed file name, unlike getPreferences, which is keyed by this activity's class and
        // holds the list position.
        return getSharedPreferences("com.fenvanix.vancouvercanada.AudioActivity", MODE_PRIVATE);
    }

    private void setAsRingtone(int requestCode, int ringtoneType) {
        // Ringtones need mounted external storage; requestCode here is the track index.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;

            if (playlist != null) {
                // An out of range index leaves item null and shows the could-not-get-item message.
                if (playlist.isValidIndex(requestCode)) {
                    item = playlist.getItem(requestCode);
                }
                if (item != null) {

                    // Live streams cannot be used as a sound file.
                    if (item.type.isLive()) {

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Type 1 is the ringtone, which needs a phone radio.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }


                    // The service gets the item, the playlist folder and the sound type;
                    // SetRingtoneReceiver listens for its set and error broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);


                } else {

                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            }
            else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Get an appropriate string for the ringtone type parameter passed in.
     *
     * @param ringtoneType The ringtone type to translate.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        // Any other type throws.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Get the shuffle mode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Example: a saved "SHUFFLE" gives SHUFFLE; with nothing saved it falls back to the local
        // playlist's mode, then the service's mode, then SEQUENTIAL.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Receivers, progress updates and button states are gated on this, so a service busy with
     * another playlist leaves this screen untouched.
     */
    private boolean isPlaybackActive() {
        // True only when the service is bound and holds a playlist equal to this activity's.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Display a Toast message at the bottom of the activity.
     *
     * @param msg The message to display.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One Toast is reused so a new message replaces the old one instead of queueing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android M writing system settings needs no runtime grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service counts as having telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the user to allow writing system settings.
     */
    private void requestWriteSettingsPermission(int requestcode, int requesttype) {

        // Stored so onActivityResult can continue after the settings screen returns.
        permissionRequestCode = requestcode;
        permissionRequestType = requesttype;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // This action string is the value of
                                // Settings.ACTION_MANAGE_WRITE_SETTINGS; the result returns to
                                // onActivityResult with request code 50.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package uri opens the write settings page for this app only.
                                intent.setData(Uri.parse("package:com.fenvanix.vancouvercanada"));

                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button and any other choice drop the stored
                                // request.
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                }
        );
    }

    /**
     * Requests the storage permission, then sets the track as ringtone, notification or alarm
     * sound.
     *
     * @param requestcode The request code.
     * @param requesttype The request type.
     */
    private void requestRingtonePermission(int requestcode, int requesttype) {

        // Stored before the check so the dialog callbacks and onRequestPermissionsResult can pick
        // up the group and the track index later.
        permissionRequestCode = requestcode;
        permissionRequestType = requesttype;
        boolean granted = true;
        // On Android versions before M, storage permission is granted at install, so this check
        // passes and the sound is set at once.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

            granted = false;

            // With a rationale, the stored request code is passed on; onRequestPermissionsResult
            // continues the flow.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio105970.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                            }
                        }
                );
            }
            else {
                // Without a rationale the system request runs at once with the group as request
                // code, which onRequestPermissionsResult maps to the sound type.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestcode);
            }
        }

        // Already granted: sets the sound at once and clears the stored request.
        if (granted) {
            // Example: group 2 with track 5 sets track 5 as the notification sound.
            switch (requestcode) {
                case 1:
                    setAsRingtone(requesttype, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(requesttype, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(requesttype, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

    private void hideRefreshProgress() {

        // Collapses the action view that showRefreshProgress expanded.
        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        }
        // Cleared so a rebuilt menu does not start progress again.
        startProgressWhenReady = false;
    }

    /**
     * Show Confirm Dialog
     */
    @SuppressWarnings("SameParameterValue")
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener closeListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and cancel share one listener that tells them apart by its which argument; dismissing
        // with back or an outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, closeListener)
                .setNegativeButton(android.R.string.cancel, closeListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shows the progress on the refresh menu item, or remembers to do so once the menu exists.
     */
    private void showRefreshProgress() {
        // Example: with the menu item present it expands now and the flag becomes false; before
        // the menu exists the flag becomes true.
        boolean showProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showProgress = false;
        }
        // Without a menu item yet, the flag makes onCreateOptionsMenu show the progress later.
        startProgressWhenReady = showProgress;
    }

    /**
     * Asks the playlist manager to expand the playlist from the resources.
     */
    private void expandPlaylist() {
        Intent startPlaylistManager = new Intent("com.fenvanix.vancouvercanada.Radio105970.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio105970_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio105970/radio_playlist_479404_504518_105970";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The placeholder playlist is handed to the manager before the expand request, so it has
        // settings to expand into.
        Radio105970_PlaylistManager.setLastPlaylist(expander.build());

        // The manager receives resource ids, not the arrays themselves, and reads the track data
        // on its own side.
        startPlaylistManager.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID", R.array.Radio105970_track_files);
        startPlaylistManager.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio105970_track_titles);

        startPlaylistManager.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio105970_track_descriptions);
        startPlaylistManager.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio105970_track_types);
        startPlaylistManager.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105970_playlist" + ".json");
        // The manager saves after expanding, so the next start can load the file instead.
        startPlaylistManager.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);


        startService(startPlaylistManager);
        // The refresh progress shows at once; PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
        // it again.
        showRefreshProgress();
    }
    /**
     * Save the playlist to the playlist file.
     */
    private void savePlaylist() {
        Intent startPlaylistManager = new Intent("com.fenvanix.vancouvercanada.Radio105970.PlaylistManager.action.SAVE", null,
                this, Radio105970_PlaylistManager.class);
        startPlaylistManager.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105970_playlist" + ".json");
        // The manager reads the playlist from this static holder, so it is set before the save
        // request.
        Radio105970_PlaylistManager.setLastPlaylist(playlist);
        startService(startPlaylistManager);
    }

    /**
     * Brings the cache states of the playlist items in line with the cached files and the
     * playback state.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Assigned by whoever starts the task; doInBackground reads the activity's fields through
         * it from the background thread.
         */
        Radio105970 activity;

        /**
         * Compares cache entries with files on disk: pinned entries without a file are unpinned,
         * downloaded entries are pinned or reset, queued ones download when auto download is on.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean itemChanged = false;
            String url;
            String destFilename;
            if (list != null && activity.audioCacheService != null) {
                // Both network state answers are read once per run, not per item.
                boolean keepCached = NetworkState.isStorageAvailable();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                boolean samePlaylist;
                AudioItem audioItem;
                // With a bound audio service the loop also updates playback states; the else
                // branch only checks files.
                if (activity.audioService != null) {
                    samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist an empty item is used, so no row matches the current
                    // item.
                    audioItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int countLoop = activity.playlist.size();
                    itemChanged = false;
                    for (int i = 0; i < countLoop; ++i) {
                        // Cancellation is checked per item so onStop can stop the loop early.
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem current = activity.playlist.getItem(i);
                        if (current != null) {
                            url = current.uri;
                            boolean sameItem = current.isSameAs(audioItem);
                            CacheItem cacheItem;
                            boolean fileExists;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                cacheItem = activity.audioCacheService.getItem(url);
                                // Example: a pinned entry whose file is missing, or whose storage
                                // is unavailable, is unpinned; a downloaded unpinned entry with
                                // its file present becomes pinned, and without it returns to NONE.
                                if (cacheItem.pinned) {
                                    fileExists = false;
                                    if (keepCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        destFilename = activity.audioCacheService.getLocalPath(cacheItem.fileName);
                                        if (new File(destFilename).exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setPinned(url, false);
                                        itemChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = false;
                                    if (keepCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        destFilename = activity.audioCacheService.getLocalPath(cacheItem.fileName);
                                        if (new File(destFilename).exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (fileExists) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    itemChanged = true;
                                }

                                // The state comes from the cacheItem fetched before the updates
                                // above, so a change made earlier in this pass is not seen here.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (current.isDownloadable() && !current.type.isLive()) {
                                        activity.audioCacheService.downloadFile(current.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameItem)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    itemChanged = true;
                                }
                            }
                            // The current item's cache state follows the service: streaming,
                            // playing or paused.
                            if (samePlaylist && sameItem) {
                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    itemChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // The same file checks as above, without the auto download and playback state
                    // steps.
                    int countLoop = activity.playlist.size();
                    itemChanged = false;
                    for (int i = 0; i < countLoop; ++i) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem current = activity.playlist.getItem(i);
                        if (current != null) {
                            url = current.uri;
                            CacheItem cacheItem;
                            boolean fileExists;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    fileExists = false;
                                    if (keepCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        destFilename = activity.audioCacheService.getLocalPath(cacheItem.fileName);
                                        if (new File(destFilename).exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setPinned(url, false);
                                        itemChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = false;
                                    if (keepCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        destFilename = activity.audioCacheService.getLocalPath(cacheItem.fileName);
                                        if (new File(destFilename).exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (fileExists) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    itemChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // itemChanged is boxed into the result that onPostExecute casts back to Boolean.
            return itemChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when an entry changed and the task was not cancelled.
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
