/*
 * Runs one radio screen: a list of stations or tracks with play, pause and stop controls, kept in
 * step with a background AudioService. onStart binds to the service and registers three local
 * broadcast receivers, and onStop unbinds and unregisters them. In between, state, position, title
 * and error broadcasts drive the title, time, seek bar and play/pause buttons. The playlist is
 * either built directly from resource arrays or, when it is expandable, loaded or expanded by
 * Radio105950_PlaylistManager through intents, with the result returned as a broadcast. A long
 * press on a row opens a context menu for track details, setting a ringtone, notification or alarm
 * sound, sharing, and cache actions. Sound requests carry a pending request code and track index
 * across the write-settings screen and the storage permission dialog.
 */
package com.fenvanix.vancouvercanada;

import android.Manifest.permission;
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

public class Radio105950 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreate only on a fresh start that did not come from a notification. It is cleared
     * after the first auto-play attempt in onServiceConnected or refreshPlaylistAdapter, so the
     * first track plays at most once per creation.
     */
    private boolean autoPlayOnStart;
    /**
     * Null until playerConnection connects and again after onDestroy; every use in this class
     * checks for null first because the list can be shown before the binding completes.
     */
    private AudioService audioService;
    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance when both are the same playlist, and then the screen and the service share one
     * object.
     */
    private Playlist playlist;
    /**
     * Chooses the loading path: true sends the playlist through the manager service (load, expand,
     * save), false builds it in place from resource arrays. It is saved and restored with the
     * instance state.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu item; true only for expandable playlists, and onCreateOptionsMenu
     * removes the item otherwise.
     */
    private boolean needRefreshAction;
    /**
     * progressWhenReady records that the refresh spinner was requested before the menu item
     * existed, so onCreateOptionsMenu can show it later. retainingConfig becomes true in
     * onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean progressWhenReady, retainingConfig;
    private CacheRequest cacheServiceProxy;
    /**
     * audioCacheBound and audioCacheService are set by cacheConnection. Every cache action falls
     * back to sending an intent to AudioCacheService when the reference is null.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    /**
     * -1 means no request is pending. These two fields survive the trip through the write-settings
     * screen and the permission dialog, so the result callbacks know which sound type to set and
     * for which row.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Null before the menu is created or when the refresh item was removed; both spinner helpers
     * check it.
     */
    private MenuItem refreshMenuItem;
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and which of
     * those entries onContextItemSelected acts on.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Created once and reused by showToast, so a new message replaces the text of the toast on
     * screen instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * The last text given to setTrackTitle. It is saved in the instance state and compared against
     * the no_track string before the title is blanked.
     */
    private String statusText;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Both colors start from this fixed value until applyToolbarColors replaces them with a theme
     * or swatch color.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    /**
     * Bound to this activity in onCreate and used to register and unregister every broadcast
     * receiver below.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * serviceBound is true between onServiceConnected and onStop. serviceBinding is true from the
     * bind request until onStop, so onStart never binds twice while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Flipped on every blink tick, so the time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed; it posts dialog work for the track-info flow back
     * onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int screenRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, read only on a fresh creation; -1 means none. It
     * is consumed once, whether or not the track actually plays.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Receives the AudioService binding requested in onStart and playTrack, and settles which
     * playlist the service holds and whether to auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The service comes out of the binder's reference, so audioService can still be null
            // after this line; the later blocks check for that.
            ServiceBinder b = (ServiceBinder)binder;
            audioService = (AudioService)b.serviceReference.get();
            serviceBound = true;
            // Redraws the controls first, so the time and the play/pause buttons match whatever
            // the service is already doing before any new playback starts.
            refreshPlaybackUi();
            // When the service is paused on this playlist, the time display starts blinking at
            // once, just as it would after a Paused broadcast.
            if (null != audioService && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist p = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this screen's playlist
                // without auto-play, so later play requests have something to index into.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist); //audioService could not play because there was no playlist set
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(p)) {
                    playlist = p;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(p);
                }
                // A requested track plays only when the service is stopped, or is paused on
                // another playlist, so reopening the screen never interrupts playback that is
                // already going. Example: AutoPlayTrack=2 while the service is playing; nothing
                // starts, and the index is still reset to -1.
                if (autoPlayTrackIndex >= 0) {
                    boolean playThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playThisPlaylist)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    boolean playThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playThisPlaylist)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding for the audio cache service. On connect it selects the shared cache file and then
     * loads this screen's cache data file; on disconnect it drops the bound flag and the proxy.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            final ServiceBinder b = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)b.serviceReference.get();
            audioCacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.ensureLoaded("Radio105950_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            audioCacheBound = false;
            cacheServiceProxy = null;
        }
    };

    /**
     * Each tick flips the current-time view. Playing, Stopped and Preparing broadcasts stop the
     * timer and make the view visible again, so it never stays hidden after a pause ends.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // timeCurrentView is looked up lazily in setCurrentTimeText, so it may still be null
            // when the first tick fires.
            if (null != timeCurrentView) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    //region AndromoActivity methods
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio105950_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the contentAdLayout container once the superclass signals that
        // delayed ad loading should happen.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen is reachable only if the shared navigation helper finds it for the
        // "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    //endregion

    //region Activity methods
    @Override
    protected void onToolbarSwatchReady(final int vibrant, final int muted) {
        // -1 means no vibrant color was found; the control bar keeps its background. The muted
        // value is still passed on, and applyToolbarColors falls back to the theme text color when
        // it is -1 too.
        if (vibrant != -1) {
            toolbarColor = vibrant;
            final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (null != musicControls) musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(muted);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = super.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing on, the share item always sits in the toolbar with its own icon; otherwise
        // it is removed from the menu.
        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh is possible. If a spinner was requested
        // before this menu existed (progressWhenReady), it is shown now that the item can hold it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) showRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeat;
        final int id = item.getItemId();
        switch (id) {
            case R.id.share: {
                // The share text comes from the service's now-playing title, skipped when it is
                // the no_track placeholder, plus the item URI when the item is shareable. Example:
                // title "Song" with a non-shareable item gives listening_to("Song").
                StringBuilder sb = new StringBuilder();
                if (null != audioService && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (null != title && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        sb.append(getString(R.string.listening_to, title));
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isShareable()) {
                        if (sb.length() > 0) sb.append(" ");
                        sb.append(ai.uri);
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    String listeningText = buildListeningText(currentItem);
                    sb.append(listeningText);
                }
                // Nothing collected means the station name is shared instead, through the same
                // listening_to string.
                String listeningText = sb.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, appNameId)) : sb.toString();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (null != audioService) {
                    // The stop is sent as an intent with the service's own stop action, rather
                    // than as a direct call, so it goes through the service's start-command path.
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // This item always answers with the no-current-track message on this screen.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The shuffle cases leave handled false, so after the mode is set and saved the item
            // is also passed to the superclass.
            case R.id.shuffle_mode_off: {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat changes need a loaded playlist; without one, handled stays false and the
                // superclass gets the item.
                if (null != playlist) {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (null != playlist) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (null != playlist) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the playlist is expanded again, so
                // refreshPlaylistAdapter can scroll back to it when the new playlist arrives.
                savePlaybackState();
                reloadPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }

        if (!handled) return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Back from the system write-settings screen: if the permission is now granted, the saved
        // sound request continues to the storage permission step; otherwise the pending request is
        // dropped. The superclass still receives every result.
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken first, because the receivers registered later in onStart depend on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio105950_activity_title);

        // The control bar stub is filled with radio_controls. NO_ID leaves the inflated root with
        // the id from its own layout, so later lookups of music_controls find the inflated bar.
        final ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);

            View v = viewStub.inflate();
            if (v == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons exist only after the stub is inflated; each is looked up once, and only the
        // ones the layout has get this screen as their click listener.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // Fixed size lets the RecyclerView skip re-measuring itself when items change; the list is
        // vertical through a LinearLayoutManager.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app's name id as not looked up yet.
        if (appNameId == -1) {
            appNameId = StationNames.getDefaultId(this);
        }

        // Both default to false for a fresh start. On recreation they tell whether the track-info
        // dialog was open or still loading, which matters for the playlist max age below.
        boolean showingTrackInfo, isLoadingTrackInfo;
        showingTrackInfo = isLoadingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            // Restored so a stream whose lookup already failed is not queried again after a
            // rotation.
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            // A saved pending track means track info was still loading when the screen was torn
            // down.
            pendingTrack = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            isLoadingTrackInfo = pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The last status line is written back into the title view straight away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(SHOW_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Auto-play only on a fresh start that was not launched from a notification.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack is honoured only when savedInstanceState is null, so recreating the
            // screen after a rotation does not start the track again.
            autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is not busy, this screen decides how to get its playlist; when it is
        // already loading or expanding, only the flags and the spinner are restored and the result
        // arrives later as a broadcast.
        if (!Radio105950_PlaylistManager.isLoadingOrExpanding(this)) {
            // The track types and file arrays decide whether the playlist has to be expanded.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio105950_track_types, R.array.Radio105950_track_files);
            if (!playlistExpandable) {
                // not expandable; build the playlist from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The class name becomes the playlist id, the same id reloadPlaylist uses, so the
                // direct and the expanded playlists share one id.
                expander.path = "Radio105950/radio_playlist_479404_504518_105950";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio105950_track_files,
                        R.array.Radio105950_track_titles, R.array.Radio105950_track_descriptions,
                        R.array.Radio105950_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from the saved preference; repeat always starts OFF.
                tracks.shuffleMode = getPlaybackOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistAdapter();

            } else {
                needRefreshAction = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. When the track-info dialog was
                // showing or loading, 0 is passed instead.
                long maxAge = showingTrackInfo || isLoadingTrackInfo ? 0 : 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge); // max age for the files: 24 hours
            }
        } else {
            // On a fresh start the flags are not in a bundle, so they are worked out again from
            // the resource arrays.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio105950_track_types, R.array.Radio105950_track_files);
                needRefreshAction = playlistExpandable;
            }
            // This may only set progressWhenReady, because the menu is usually not created yet.
            if (Radio105950_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Null-checked because getDefaultDisplay can return null.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
        // -1 takes the colors from the toolbar theme before any swatch is ready.
        applyToolbarColors(-1);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending track is stored only while info is loading; onCreate uses its presence to
        // know whether loading was in progress.
        if (pendingTrack != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrack);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // Save user interface state here
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live dialog view only while it is showing;
            // otherwise the last stored trackInfoScrollY is left out of the bundle.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SHOW_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // The request code picks the sound type: REQUEST_CODE_READ_EXTERNAL_STORAGE sets a
        // ringtone, REQUEST_CODE_WRITE_EXTERNAL_STORAGE a notification sound,
        // REQUEST_CODE_ALARM_EXTERNAL_STORAGE an alarm sound, each for pendingTrackIndex.
        switch (requestCode) {
            case REQUEST_CODE_READ_EXTERNAL_STORAGE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM_EXTERNAL_STORAGE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // others are handled by the superclass
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every result, including codes passed on to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;

    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        streamType = PodcastPreferences.getPlayerType(this);

        // The bind is guarded by both flags, so a start that follows a bind still in progress does
        // not bind twice. The intent carries the START action and player type 3.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.fenvanix.vancouvercanada.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so every start registers exactly one receiver of each kind.
        if (audioServiceReceiver == null) {
            // The player receiver hears state, now-playing text, position, track and error
            // broadcasts.
            final IntentFilter intentFilter = new IntentFilter("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvanix.vancouvercanada.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // The ringtone receiver hears the success and error results of SetRingtoneService.
        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // The playlist receiver hears loaded, not-loaded, saved, expanded and error results from
        // this screen's playlist manager.
        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.fenvanix.vancouvercanada.Radio105950.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvanix.vancouvercanada.Radio105950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvanix.vancouvercanada.Radio105950.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvanix.vancouvercanada.Radio105950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvanix.vancouvercanada.Radio105950.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Before the service is bound this draws nothing; onServiceConnected calls it again.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: EXPANDED triggers a new expansion,
        // SAVED loads the saved file with a one-day max age, and any other status leaves the list
        // as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio105950_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position, playback state and current index are written on every pause, so a
        // later refreshPlaylistAdapter can scroll back.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so two
        // operations on the same file do not overlap.
        if (playlistExpandable && !Radio105950_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling with true allows the running cache sync to be interrupted; the field is
        // nulled so nothing refers to a finished task.
        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // cleanup player connection
        if (serviceBound) {
            unbindService(playerConnection);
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

        // Dropping the cached views forces setTrackTitle and the Stopped branch to look them up
        // again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action view and clears progressWhenReady.
        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // An info lookup still running is cancelled so its callback does not act on a destroyed
        // screen.
        if (null != pendingInfoTask) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        Intent shareIntent;
        // Context-menu entries are added with the row position as item id and the action as group
        // id (see onCreateItemContextMenu), so both are decoded here.
        final int position = item.getItemId();
        if (-1 == position) return super.onContextItemSelected(item);
        final int group = item.getGroupId();
        // Group 6 (view details) is handled in the else branch; all other groups go through this
        // switch.
        if (6 != group) {
            switch (group) {
                default: {
                    return super.onContextItemSelected(item);
                }
                case 1: { //RINGTONE
                    // Setting a sound needs write-settings access first. Without it, a dialog
                    // leads to the system screen and onActivityResult continues; with it, the flow
                    // goes straight to the storage permission check. The item counts as handled
                    // even when the feature is off.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_READ_EXTERNAL_STORAGE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_READ_EXTERNAL_STORAGE, position);
                        }
                    }
                    return true;
                }
                case 2: { //NOTIFICATION
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE, position);
                        }
                    }
                    return true;
                }
                case 3: { //ALARM
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_ALARM_EXTERNAL_STORAGE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_ALARM_EXTERNAL_STORAGE, position);
                        }
                    }
                    return true;
                }
                case 4: { //SHARE
                    // Any share failure shows a toast and breaks out of the switch, which still
                    // returns true at the end.
                    if (canShare) {
                        String listeningText = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                listeningText = buildListeningText(audioItem);
                                // A zero-length text falls back to the station name.
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, StationNames.getName(this, appNameId));
                                }

                                shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                                shareIntent.setType("text/plain");
                                startActivity(shareIntent);
                                return true;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case 11: { //PLAY LATER
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        // Play-later accepts only downloadable items that are not live streams.
                        if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            // Each PendingIntent below gets a fresh request code from
                            // RequestCodes.next(), so it is not matched with, and does not
                            // overwrite, an earlier PendingIntent built from an equal intent.
                            int ppiCode = RequestCodes.next();
                            Playlist p = playlist;
                            String title = audioItem.title;
                            // The play intent names the track by position, the playlist id and the
                            // manager's preference name, so the service can find the track once
                            // the download finishes.
                            Intent playIntent = new Intent("com.fenvanix.vancouvercanada.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
                            if (p != null) {
                                playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_ID", p.id);
                            }
                            playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio105950_PlaylistManager.getPrefsName());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.fenvanix.vancouvercanada.extra.TITLE", title);
                            }
                            // A second PendingIntent loads the saved playlist file, so the service
                            // can rebuild the playlist before it plays.
                            Intent loadIntent = Radio105950_PlaylistManager.createLoadIntent(this, "Radio105950_playlist.json");
                            playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent service = PendingIntent.getService(this, ppiCode, playIntent, 0);
                            if (service != null) {
                                // The bound cache service downloads directly with the play
                                // PendingIntent; without a binding, a DOWNLOAD intent carries the
                                // URI, the autoplay flag and the same PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, service);
                                } else {
                                    Intent downloadIntent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY_INTENT", service);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            // Reached only when getService yields null; the failure is reported
                            // and the item still counts as handled.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                }
                case 12: { //SAVE FOR LATER
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        // Save-for-later uses the same downloadable, non-live rule, but nothing
                        // plays when the download ends.
                        if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: { //CANCEL SAVE FOR LATER
                    // Cancelling a download works only through the bound cache service; without a
                    // binding nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (null != audioItem) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14: //PLAY
                // Groups 14 and 15 both start the selected row.
                case 15: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: { //CONTEXT MENU PAUSE
                    if (audioService == null || playlist == null) break;
                    // Pause acts only when the row is the current track of the playlist the
                    // service holds; any other row just falls through to return true.
                    boolean pause = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (pause) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                }
                case 17: { //CONTEXT MENU STOP
                    if (audioService == null || playlist == null) break;
                    // Same rule as pause, using the service's stop action.
                    boolean stop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (stop) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                }
                case 18: { //MARK AS NEW
                    if (audioService == null || playlist == null) break;
                    // Mark-as-new resets the stored progress to 0. For the track the service
                    // currently holds, the service position is reset as well. Either way the list
                    // is redrawn so the row shows its new state.
                    boolean stop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    boolean done = false;
                    if (stop) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        done = true;
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        done = true;
                    }
                    if (done) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                    break;
                }
                case 19: { //DELETE FROM DOWNLOADS
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (null != audioItem) {
                            // The bound cache service deletes the file directly; otherwise a
                            // DELETE intent is sent for the item URI.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                }
            }
        } else { //VIEW DETAILS
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLive();
                    // The row is remembered as the pending track, and the progress dialog is
                    // shown; onPrepareDialog starts the lookup for it.
                    pendingTrack = audioItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and removes the dialog,
                // so it is rebuilt next time.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (null != pendingInfoTask) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so a later recreation does
                        // not reopen the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // Show info about the track.
                //Title
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                String title = trackInfoTitle;
                if (text != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    if (title == null || title.length() <= 0) {
                        text.setText(getString(R.string.track_has_no_title));
                    } else {
                        text.setText(title);
                    }
                }

                //Artist
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, separator line and text together when it
                // has content, and hides all three otherwise, so no empty section is left.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                //Album
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                //Year
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                //Shoutcast
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                //Description
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out the
                        // description; a scroll applied before layout would have no content height
                        // to move through.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (DIALOG_PROGRESS == id) {
            if (null != pendingTrack) {
                final AudioItem item = pendingTrack;
                // Live items ask the stream for listener statistics, unless their URI equals
                // lastBadHtml; in that case the dialog opens straight away with empty stats.
                if (item.type.isLive()) {
                    boolean canGetStreamInfo = isDifferentFromLastBad(item.uri);
                    if (canGetStreamInfo) {
                        pendingTrack = item;
                        StreamInfoTask2.ResultListener callback = new StreamInfoTask2.ResultListener() {
                            @Override
                            public void onResult(final ListenerStats stats) {
                                showTrackInfo(item, stats);
                            }

                            @Override
                            public void onError(final String html, final int code) {
                                // Error codes -1 and -3 store the returned text in lastBadHtml,
                                // which isDifferentFromLastBad compares against the next item URI.
                                if (code == -1 || code == -3) lastBadHtml = html;
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(callback);
                        pendingInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    pendingTrack = item;
                    // For non-live items the callback opens the dialog with empty stats; the title
                    // and description come from the item itself.
                    TrackDetailsListener callback = new TrackDetailsListener() {
                        @Override
                        public void onTrackInfo(final TrackDetails details) {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingInfoTask = task;
                        try {
                            String fileName = item.uri;
                            // Asset paths get the playlist folder as a prefix when one is set.
                            // Example: folder "f" and URI "a.mp3" open "f/a.mp3".
                            String albumFolder = playlist != null ? playlist.folder : null;
                            if (albumFolder != null && !"".equals(albumFolder)) {
                                fileName = albumFolder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ListenerStats.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending track, for example after the lookup was already consumed, the
                // progress dialog is removed by a posted call once preparation returns.
                if (null != handler) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    //endregion

    //region AudioListAdapter.ItemClickListener method
    @Override
    public final void onItemClick(final int position) {
        // Negative positions are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    //endregion

    //region AudioListAdapter.ContextMenuListener method
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Entries are added only for a valid row. The group ids used here (6 details, 1 ringtone,
        // 2 notification, 3 alarm, 4 share) are the ones onContextItemSelected switches on, and
        // the item id is the row position.
        if (null != playlist && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                MenuItem menuItem = menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a telephony-capable device.
            if (canSetRingtone && hasTelephony()) {
                MenuItem menuItem = menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                MenuItem menuItem = menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarm) {
                MenuItem menuItem = menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                MenuItem menuItem = menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    //endregion

    //region View.OnClickListener methods
    @Override
    public void onClick(final View view) {
        if (null == view) return;
        final int id = view.getId();

        if (id == R.id.play) {
            if (null != audioService) {

                // Play hands the service this playlist and starts at its current index, or at 0
                // when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = null != playlist ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);

                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (null != audioService) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (null != audioService) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service only while it plays this playlist;
            // otherwise only the local selection moves and the list is redrawn.
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (null != playlist) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (null != playlist) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the saved order, so it flips what the user last chose even before a
            // playlist is loaded.
            Playlist.ShuffleMode order = getPlaybackOrder();
            if (order.equals(Playlist.ShuffleMode.SEQUENTIAL)) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Each tap moves from the playlist's current repeat mode to the next one.
            Playlist.RepeatMode mode = null != playlist ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF: {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, message);
                    break;
                }
                case ONE_TRACK: {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    String message = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, message);
                    break;
                }
                case ALL_TRACKS: {
                    mode = Playlist.RepeatMode.OFF;
                    String message = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, message);
                    break;
                }
            }
        }
    }
    //endregion

    //region Private helpers
    //region Event handlers
    private void applyToolbarColors(final int color) {
        // -1 takes the primary color from the toolbar theme's text color when the theme attribute
        // resolves, and otherwise keeps the previous value. Any other value is used as the primary
        // color directly.
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            primaryColor = color;
        }
        // The secondary color starts as the primary and is replaced by the theme's accent derived
        // from the primary when the theme resolves.
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }
        // The play, pause and stop icons and both text lines are tinted with the primary color;
        // SRC_IN keeps each icon's shape and replaces its color.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (null != play) play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (null != pause) pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView view = (TextView)findViewById(R.id.track_title);
        if (null != view) view.setTextColor(primaryColor);
        view = (TextView)findViewById(R.id.time_current);
        if (null != view) view.setTextColor(primaryColor);
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (null != stop) stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the results of the playlist manager's load, expand and error broadcasts to this
     * screen and to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.fenvanix.vancouvercanada.Radio105950.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service takes the new playlist only
                // if it has none, or if it holds the same playlist as the one about to be
                // replaced.
                boolean playThisPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                final Playlist p = Radio105950_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // The loaded playlist always starts with repeat OFF and the saved shuffle
                    // order, then goes to the service, the list and back to the manager to be
                    // saved.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (playThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // As in onServiceConnected, a paused service on this playlist starts the time
                    // display blinking.
                    if (null != audioService && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            } else if ("com.fenvanix.vancouvercanada.Radio105950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt by expanding the resource
                // arrays.
                reloadPlaylist();
            } else if ("com.fenvanix.vancouvercanada.Radio105950.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded playlist, without a save here; reloadPlaylist
                // already asked the manager to save after expanding.
                boolean playThisPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist p = Radio105950_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (playThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshSpinner();
            } else if ("com.fenvanix.vancouvercanada.Radio105950.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                //nothing in particular to do
            } else if ("com.fenvanix.vancouvercanada.Radio105950.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be the name of a PlaylistStatus constant; a missing extra
                // ends handling, and only an expanding error hides the spinner.
                String statusString = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS");
                if (null == statusString) return;
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        //nothing in particular to do
                        break;
                    case ERROR_EXPANDING: {
                        hideRefreshSpinner();
                        break;
                    }
                    default: {
                        //nothing to do
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET".equals(action)) {
                //nothing in particular to do for the moment...
            } else if ("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR".equals(action)) {
                //nothing in particular to do for the moment...
            }
        }
    }

    /**
     * Turns player broadcasts into changes to the title, time, seek bar and play/pause buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();
            // Broadcasts about any other playlist are ignored, so another screen's playback does
            // not change these controls.
            if (!isPlayingThisPlaylist()) return;

            if ("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED".equals(action)) {
                final String stringState = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.STATE");
                intent.getIntExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stringState);
                switch (state) {
                    case Paused: {
                        // Paused shows the play button and starts the time display blinking.
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) blinkTimer.start();

                        break;
                    }
                    case Playing: {
                        // Playing redraws the playback UI, which also schedules the progress
                        // updater, shows pause and stops the blinking.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                    case Stopped: {
                        // Stopped resets the seek bar and time to zero, and blanks the title
                        // unless it already shows the no-track placeholder.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            // Preparing shows the service's title and the pause button and resets
                            // the time, before the first position broadcast arrives.
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);


                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    default:
                        break;
                }
                // After every state change the list is redrawn so the rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();
            } else if ("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Positions arrive in milliseconds and are formatted by TimeFormatter; without
                    // a seek bar only the time text changes.
                    int pos = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    int millis = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(millis));
                }
            } else if ("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String text = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.NOW_PLAYING_TEXT");
                String filteredText = text;
                // An empty title shows the no-track placeholder. While the service is stopped, a
                // new title is shown blank unless the current status is the placeholder.
                if (filteredText == null || filteredText.length() == 0) {
                    filteredText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        filteredText = "";
                    }
                }
                setTrackTitle(filteredText);
            } else if ("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED".equals(action)) {
                //nothing in particular to do
            } else if ("com.fenvanix.vancouvercanada.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.ERROR_MESSAGE");
                // Errors without a message leave the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Keys under which onSaveInstanceState stores the screen state and onCreate reads it back.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SHOW_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    /**
     * Dialog ids for showDialog and request codes for permissions and the write-settings screen.
     */
    private static final int DIALOG_PROGRESS = 3;
    private static final int REQUEST_CODE_READ_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 2;
    private static final int REQUEST_CODE_ALARM_EXTERNAL_STORAGE = 3;
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * -1 until onCreate looks up the default station name id.
     */
    int appNameId = -1;
    /**
     * Scroll offset of the track-info dialog, saved so a recreated dialog opens at the same place.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose details are being fetched; null when no lookup is running.
     */
    AudioItem pendingTrack;
    /**
     * The running info lookup; cancelled by the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Declared volatile, so a value written on any thread is seen by the thread that reads it
     * next.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is open; saved so a recreated screen can tell that it was
     * open.
     */
    boolean showingTrackInfo;
    /**
     * The content view of the track-info dialog, created in onCreateDialog.
     */
    private View trackInfoView;

    /**
     * Asks the manager service to load the saved playlist file, accepting it only when it is no
     * older than maxAgeMillis; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105950.PlaylistManager.action.LOAD", null,
                this, Radio105950_PlaylistManager.class);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105950_playlist.json");
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void reloadPlaylist() {
        Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105950.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio105950_PlaylistManager.class);

        // The manager is first given a playlist built from the path and modes alone, with the same
        // id as in onCreate. The intent then passes the four resource array ids for it to expand,
        // and asks it to save the result to the playlist file.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio105950/radio_playlist_479404_504518_105950";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio105950_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID", R.array.Radio105950_track_files);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio105950_track_titles);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio105950_track_descriptions);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio105950_track_types);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105950_playlist.json");
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an expanding error arrives.
        showRefreshSpinner();
    }

    private void refreshPlaylistAdapter() {
        if (null == recyclerView) return;
        // The first call creates the adapter with this screen as its item-click and context-menu
        // listener; later calls only swap in the current playlist.
        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio105950));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (null != adapter) adapter.setPlaylist(playlist);
        }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            // Scrolls back to the first fully visible row recorded by savePlaybackState; 0 when
            // none was stored.
            int index = prefs.getInt("listIndex", 0);
            if (null != layoutManager) layoutManager.scrollToPosition(index);
        }

        // Auto-play is tried only once both the playlist and the service exist, under the same
        // stopped-or-paused-elsewhere rule as onServiceConnected.
        if (null != playlist && null != audioService) {
            if (autoPlayTrackIndex >= 0) { // scheduled automatic track selection
                boolean playThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playThisPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayOnStart) {
                boolean playThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing scheduled, the method ends here and the flags are left as they are.
                return;
            }
            autoPlayOnStart = false; // auto playing just once per creation of activity
        }
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its current track.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                // A service playlist that matches the current one needs no index work. A different
                // one is carried over only if it is the same playlist; otherwise the service keeps
                // what it holds and nothing is handed over.
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's own index is kept if it still points at the service's current
                    // item. Otherwise the item is searched in the new playlist, first as an item
                    // and then by URI. Example: the playing item sat at index 4 and is now at 5;
                    // the new playlist gets index 5.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                // The new playlist also takes over the service's playback state before it replaces
                // the old one.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Returns the saved shuffle preference. Without one, it falls back to the playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getAudioPreferences();
        final String saved = null != prefs ? prefs.getString("PLAYLIST_MODE", null) : null;
        // A saved value must be the name of a ShuffleMode constant.
        if (null != saved) mode = Playlist.ShuffleMode.valueOf(saved);
        if (null == mode) {
            if (null != playlist) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies the shuffle order to the screen's playlist and the service's playlist, saves it
     * under PLAYLIST_MODE, and shows the message if one is given.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getPlaybackOrder reads the new order straight
                // after.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets repeat on the service and the screen's playlist, saves it under REPEAT_MODE, and shows
     * the message if one is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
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

    private void savePlaybackState() {
        int currentListItemIndex;
        if (null != layoutManager) {
            // The first fully visible row is saved; -1, when no row is fully visible, becomes 0.
            currentListItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentListItemIndex == -1) currentListItemIndex = 0;
        } else {
            // Nothing is saved before the list exists.
            return;
        }
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null == prefs) return;
        final SharedPreferences.Editor editPrefs = prefs.edit();
        if (null == editPrefs) return;

        editPrefs.putInt("listIndex", currentListItemIndex);
        if (null != playlist) {
            // With a playlist, its playback state name and current index are stored as well.
            editPrefs.putString("playerState", playlist.playbackState.name());
            editPrefs.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editPrefs.commit();
    }

    private SharedPreferences getAudioPreferences() {
        // A shared preference file that holds the shuffle and repeat choices.
        return getSharedPreferences("com.fenvanix.vancouvercanada.AudioActivity", MODE_PRIVATE);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both exist and the service holds the same playlist as this screen.
        return null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean write = true;
        // Before API 23 there is no runtime write-settings check, so writing counts as allowed.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            write = Settings.System.canWrite(this);
        }
        return write;
    }

    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no telephony; a missing
        // manager counts as telephony.
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    private void showRefreshSpinner() {
        boolean needResume = true;
        // With the menu item present the action view is expanded now; otherwise progressWhenReady
        // asks onCreateOptionsMenu to do it later.
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needResume = false;
        }
        progressWhenReady = needResume;
    }

    private void hideRefreshSpinner() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also clears any deferred request, so a later menu creation does not show a stale
        // spinner.
        progressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // Draws nothing unless the service plays this playlist.
        if (null != audioService && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is written only when the view is not cached yet, which is after onStop
                // or playTrack cleared it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                // Position -1 shows 0:00.
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // While playing, the progress updater is scheduled one second later, and
                        // it then reschedules itself.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105950.PlaylistManager.action.SAVE", null,
                this, Radio105950_PlaylistManager.class);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105950_playlist.json");
        // The manager reads the playlist through this static setter, so it is set before the SAVE
        // intent is started.
        Radio105950_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isDifferentFromLastBad(final String url) {
        // Null URLs count as not different, so no lookup starts for them.
        if (url != null && !url.equals(lastBadHtml)) return true;
        return false;
    }

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // The request is stored before the dialog opens, so onActivityResult can continue it after
        // the settings screen.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the system write-settings page for this package; the result
                        // returns with REQUEST_CODE_MANAGE_WRITE_SETTINGS.
                        intent.setData(Uri.parse("package:com.fenvanix.vancouvercanada"));
                        startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        // Declining or dismissing the dialog drops the pending request.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; the cancel
        // listener covers back or outside taps.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(final String text) {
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

    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        // Stored first so the rationale dialog and onRequestPermissionsResult can use them.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // All three sound types ask for WRITE_EXTERNAL_STORAGE; the request code only records
        // which type to set afterwards.
        if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses pendingRequestCode rather than the argument, so the value
                                // stored above is the one passed to the permission request.
                                ActivityCompat.requestPermissions(Radio105950.this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // With permission already granted the sound is set right away and the pending request
            // is cleared.
            switch (requestCode) {
                case REQUEST_CODE_READ_EXTERNAL_STORAGE: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_CODE_ALARM_EXTERNAL_STORAGE: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setCurrentTimeText(final String duration) {
        // The time view is looked up only once and then reused.
        if (null == timeCurrentView) timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (null != timeCurrentView) timeCurrentView.setText(duration);
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button shows only while playing this playlist; every other case shows play.
        final boolean show = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void playTrack(final int index) {
        // The selection moves even if playback cannot start below.
        if (null != playlist) playlist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // The track is read from the adapter; without an item or a service nothing is sent to the
        // service.
        final AudioItem cur = null != adapter ? (AudioItem)adapter.getItem(index) : null;
        if (null == cur || null == audioService) return;
        // The service always gets this screen's playlist, without auto-play, before the play
        // intent names the index.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", index);

        startService(intent);
        // Clearing the cached title view makes refreshPlaybackUi write the new title.
        trackTitleView = null;
        // Without a binding, the same intent is used to bind, and onServiceConnected then redraws;
        // otherwise the UI is redrawn now.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    private void setTrackTitle(final String title) {
        // Stored before the view update, so the status survives even when the view is missing.
        statusText = title;
        if (null == trackTitleView) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (null != trackTitleView) trackTitleView.setText(title);
    }

    private void setTrackAsSound(final int trackIndex, final int ringtoneType) {
        String state = Environment.getExternalStorageState();

        // Needs mounted external storage; otherwise a toast names the sound type that could not be
        // set.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (null != playlist) {
                final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (null != item) {
                    // Live streams are refused, and a ringtone is refused on a device without
                    // telephony.
                    if (item.type.isLive()) { // streams can not be set as ringtone etc.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService gets the item, the playlist folder and the
                    // RingtoneManager type, and reports back through RINGTONE_SET or ERROR
                    // broadcasts.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(final int ringtoneType) {
        int resId = 0;
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resId);
    }

    private static String getEventName() {
        // "Radio" lowercased plus the suffix gives "radio_event".
        String title = "Radio";
        return title.toLowerCase() + "_event";
    }

    /**
     * Updates the time, and the seek bar when it exists, from the service position, then
     * reschedules itself every 1000 ms while the service keeps playing. Once playback stops it
     * does not reschedule.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (null != audioService) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // Position -1 shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (album, artist, year)", leaving out empty parts, and adds the URI for
     * remote items. For example, title "T" with artist "A" gives "T (A)". With no title, the URI
     * alone is used.
     */
    private String buildListeningText(final AudioItem item) {
        String name = "";
        if (null != item) {
            String title = item.title;
            if (null != title && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = null != album && album.length() > 0;
                boolean hasArtist = null != artist && artist.length() > 0;
                boolean hasYear = null != year && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    // More examples: album "B", artist "A", year "Y" gives "T (B, A, Y)"; year "Y"
                    // alone gives "T (Y)". The result is always wrapped in the listening_to
                    // string.
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            title = title + year;
                        }
                    }
                    title = title + ")";
                }
                name = title;
                if (item.isShareable()) {
                    if (name.length() > 0) name = name + " ";
                    name = name + item.uri;
                }
            } else {
                // An item with neither title nor URI leaves the name empty, so the string is
                // formatted with "".
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    name = item.uri;
                }
            }
        }

        String listeningToText = getString(R.string.listening_to, name);
        return listeningToText;
    }

    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // Clearing the pending state first lets onPrepareDialog know no lookup is running.
        pendingInfoTask = null;
        pendingTrack = null;
        if (null != handler) {
            // The dialog work is posted through the handler, so it runs on the handler's thread
            // whichever thread delivered the result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    String statusString = "";
                    // Stats that are null or the same object as ListenerStats.empty() show the
                    // item title alone.
                    if (stats == null || stats == ListenerStats.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String newline = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            // A known song title is added under the item title after a blank line.
                            trackInfoTitle = item.title + newline + newline + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder statusBuilder = new StringBuilder();
                        // The status block reads online when status is non-zero and offline
                        // otherwise, followed by current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        statusBuilder.append(getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(newline)
                                .append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)).append(newline)
                                .append(getString(R.string.metadata_peak_listeners, stats.peakListeners)).append(newline)
                                .append(getString(R.string.metadata_max_listeners, stats.maxListeners)).append(newline)
                                .append(getString(R.string.metadata_bitrate, stats.bitrate));
                        statusString = statusBuilder.toString();
                    }
                    trackInfoShoutcast = statusString;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections;
                    // only the title, stats and description show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }
    //endregion

    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * The screen whose playlist and services the task reads.
         */
        Radio105950 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;

            final Playlist p = activity.playlist;
            // Work happens only with a playlist and a cache service; storage availability and
            // download permission are read once per pass.
            if (p != null && activity.audioCacheService != null) {
                boolean allowCaching = NetworkState.isStorageAvailable();
                boolean saveForLater = NetworkState.isDownloadAllowed();
                boolean isPlaying;
                if (activity.audioService != null) {
                    isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, items are compared with AudioItem.empty(),
                    // so no row counts as the playing track.
                    AudioItem ai = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int limit = activity.playlist.size();
                    // The loop checks isCancelled on every item, so a cancel from onStop ends the
                    // pass early.
                    for (int i = 0; i < limit && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (null == item) continue;
                        String fileName = item.uri;
                        boolean isPlayingTrack = item.isSameAs(ai);
                        boolean hasCacheEntry = activity.audioCacheService.isDownloaded(fileName);
                        if (hasCacheEntry) {
                            CacheItem entry = activity.audioCacheService.getItem(fileName);
                            // A pinned entry stays pinned only while caching is allowed and its
                            // local file exists; otherwise it is unpinned.
                            if (entry.pinned) {
                                boolean cached = false;
                                if (allowCaching && activity.audioCacheService != null && entry.fileName != null && entry.fileName.length() > 0) {
                                    String moduleFileName = activity.audioCacheService.getLocalPath(entry.fileName);
                                    File f = new File(moduleFileName);
                                    if (f.exists()) {
                                        cached = true;
                                    }
                                }
                                if (!cached) {
                                    activity.audioCacheService.setPinned(fileName, false);
                                    changed = true;
                                }
                            } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cached = false;
                                if (allowCaching && activity.audioCacheService != null && entry.fileName != null && entry.fileName.length() > 0) {
                                    String moduleFileName = activity.audioCacheService.getLocalPath(entry.fileName);
                                    File f = new File(moduleFileName);
                                    if (f.exists()) {
                                        cached = true;
                                    }
                                }
                                if (cached) {
                                    activity.audioCacheService.setPinned(fileName, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = entry.state;
                            // Queued entries start downloading when downloads are allowed and the
                            // item is downloadable and not live.
                            if (saveForLater && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    !(isPlaying && isPlayingTrack)) {
                                activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The playing track is marked STREAMING or PLAYING while audio runs, and
                        // PAUSED while paused.
                        if (isPlaying && isPlayingTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pinned and downloaded checks run; no playback
                    // states are touched.
                    int limit = activity.playlist.size();
                    for (int i = 0; i < limit && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (null == item) continue;
                        String fileName = item.uri;
                        boolean hasCacheEntry = activity.audioCacheService.isDownloaded(fileName);
                        if (hasCacheEntry) {
                            CacheItem entry = activity.audioCacheService.getItem(fileName);
                            if (entry.pinned) {
                                boolean cached = false;
                                if (allowCaching && activity.audioCacheService != null && entry.fileName != null && entry.fileName.length() > 0) {
                                    String moduleFileName = activity.audioCacheService.getLocalPath(entry.fileName);
                                    File f = new File(moduleFileName);
                                    if (f.exists()) {
                                        cached = true;
                                    }
                                }
                                if (!cached) {
                                    activity.audioCacheService.setPinned(fileName, false);
                                    changed = true;
                                }
                            } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cached = false;
                                if (allowCaching && activity.audioCacheService != null && entry.fileName != null && entry.fileName.length() > 0) {
                                    String moduleFileName = activity.audioCacheService.getLocalPath(entry.fileName);
                                    File f = new File(moduleFileName);
                                    if (f.exists()) {
                                        cached = true;
                                    }
                                }
                                if (cached) {
                                    activity.audioCacheService.setPinned(fileName, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            // The list is redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && changed) {
                if (null != activity.recyclerView) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (null != adapter) adapter.notifyDataSetChanged();
                }
            }
        }

    }
}
