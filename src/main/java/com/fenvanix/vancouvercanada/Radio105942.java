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

public class Radio105942
extends AndromoActivity
implements View.OnClickListener,
AudioListAdapter.ItemClickListener,
AudioListAdapter.ContextMenuListener {
    /**
     * Actions for the intents started on Radio105942_PlaylistManager. loadPlaylist sends LOAD with
     * a file name and a maximum age, refreshPlaylist sends EXPAND with the resource array ids, and
     * savePlaylist sends SAVE after publishing the playlist through setLoadedPlaylist.
     */
    private static final String ACTION_LOAD = "com.fenvanix.vancouvercanada.Radio105942.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.fenvanix.vancouvercanada.Radio105942.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.fenvanix.vancouvercanada.Radio105942.PlaylistManager.action.SAVE";
    /**
     * Replies from the playlist manager, registered in onStart and matched by
     * PlaylistManagerReceiver. These strings have to equal the ones the manager broadcasts, or the
     * screen never learns that a playlist arrived and the refresh spinner keeps turning.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.fenvanix.vancouvercanada.Radio105942.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.fenvanix.vancouvercanada.Radio105942.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvanix.vancouvercanada.Radio105942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvanix.vancouvercanada.Radio105942.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.fenvanix.vancouvercanada.Radio105942.PlaylistManager.broadcast.ERROR";
    /**
     * Broadcasts from the audio service that AudioServiceReceiver handles. They arrive through
     * LocalBroadcastManager, so only senders in this process reach them.
     */
    private static final String BROADCAST_ACTION_STATE_CHANGED = "com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED";
    private static final String BROADCAST_ACTION_POSITION_CHANGED = "com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_ACTION_TRACK_CHANGED = "com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ACTION_ERROR = "com.fenvanix.vancouvercanada.broadcast.ERROR";
    private static final String BROADCAST_ACTION_NOW_PLAYING_TEXT_CHANGED = "com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED";
    /**
     * ACTION_PLAY is the action of the play intent wrapped in a PendingIntent for the
     * download-then-play menu group. ACTION_START is the action of the intent onStart uses to bind
     * the service.
     */
    private static final String ACTION_PLAY = "com.fenvanix.vancouvercanada.audio.action.PLAY";
    private static final String ACTION_START = "com.fenvanix.vancouvercanada.audio.action.START";
    /**
     * Extras added to that delayed play intent: the manager's prefix and a PendingIntent built
     * from createLoadIntent for PLAYLIST_FILENAME.
     */
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.fenvanix.vancouvercanada.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.fenvanix.vancouvercanada.extra.PLAYLIST_LOAD_INTENT";
    /**
     * Path given to every PlaylistExpander built here, in onCreate for a fixed playlist and in
     * refreshPlaylist for an expandable one.
     */
    private static final String PLAYLIST_PATH = "Radio105942/radio_playlist_479404_504518_105942";
    /**
     * Keys in the activity's own preferences from getPreferences(0), written by savePlaybackState:
     * the playlist's current index and its playback state name. KEY_LIST_INDEX below is stored
     * there too and read back by updateAdapter to restore the scroll position.
     */
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYER_STATE = "playerState";
    /**
     * The keys from here through KEY_STATUS_TEXT name entries of the instance-state bundle.
     * onSaveInstanceState writes them and onCreate reads them back, so an open or loading track
     * info dialog, the refresh flags and the status line survive recreation.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_LIST_INDEX = "listIndex";
    /**
     * Keys in the PLAYBACK_PREFS file, each holding an enum constant's name. getPlaylistOrder
     * reads the shuffle mode back with valueOf, so a stored name that is not a ShuffleMode
     * constant would throw there.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Ids of the managed dialogs. showDialog creates each through onCreateDialog the first time
     * and fills it in onPrepareDialog every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code sent with the system write-settings screen; onActivityResult uses it to resume
     * a pending sound request.
     */
    private static final int RETURNCODE_WRITE_SETTINGS_FOR_RINGTONE = 50;
    private static final String PLAYBACK_PREFS = "com.fenvanix.vancouvercanada.AudioActivity";
    /**
     * AUDIO_CACHE_FILENAME is selected in the cache service as soon as that service connects.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String PLAYLIST_FILENAME = "Radio105942_playlist.json";
    private static boolean defaultFlag = true;
    /**
     * Shared by all instances of the class; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when the label is missing, so
     * onSaveInstanceState can store it and onCreate can put it back on the title.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in onServiceConnected and dropped in onDestroy. It is
     * null until the first connection, so nearly every use checks it first.
     */
    private AudioService audioService;
    /**
     * The three receivers are non-null exactly while registered: onStart creates and registers
     * each one only when null, and onStop unregisters and nulls it, which keeps any of them from
     * being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * View inflated for the track info dialog in onCreateDialog. onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog, filled by fillTrackInfo for live items or by the track
     * details callback otherwise, shown by onPrepareDialog and carried across recreation in the
     * bundle. A null or empty value hides that section along with its heading and divider.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown,
     * cleared when the result arrives or the fetch is cancelled, and saved in the bundle so a
     * recreated activity starts the fetch again.
     */
    AudioItem pendingAudioItem;
    /**
     * Running background task for track info, kept so that cancelling the progress dialog or
     * destroying the activity can cancel it.
     */
    TrackInfoTask infoLoader;
    /**
     * Last value recorded by the live stats error callback. isNewBadHtml compares an item's uri
     * with it, and when they are equal onPrepareDialog shows the dialog with empty stats instead
     * of requesting them again.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both the playlist and the service are present,
     * unless the service is already busy with this list. It is set only for a fresh launch that
     * did not come from a notification, and cleared once used.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu; null until onCreateOptionsMenu runs, and kept null when
     * the menu drops the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before the refresh item existed. onCreateOptionsMenu
     * replays the request, and the flag is saved across recreation so a spinner started before
     * rotation comes back.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; it becomes true for expandable playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Playlist shown by this screen. When the service holds the same playlist, onServiceConnected
     * adopts the service's instance, so both sides can end up sharing one object and its current
     * index.
     */
    private Playlist playlist;
    private CacheRequest pendingCacheConnection;
    private SeekBar progressSeekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Id passed to StationNames for the fallback share text. -1 means unset, and onCreate replaces
     * it with the default id.
     */
    int appNameId = -1;
    /**
     * A sound request in progress: the request code 1 to 3 and, despite its name, the track index.
     * Both are -1 when nothing is pending, and they are reset after each outcome: set, refused,
     * cancelled or dismissed.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private Toast toast = null;
    /**
     * Tint and accent colours for the control bar; applyToolbarTheme replaces these initial
     * values.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * serviceBound follows the connection callbacks. serviceBindRequested is set before onStart
     * calls bindService, so a second onStart does not bind again while a connection is pending;
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Options offered in the item context menu and checked again when an item is picked. With
     * these initial values, share is offered and the three sound items are not.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareIconEnabled = true;
    /**
     * Visibility the next blink tick applies to the time label; it flips on every tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, played once the playlist and the service
     * are both ready and then reset. -1 means none, and recreation from a bundle leaves it at -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. On connect it reconciles the two playlists and then runs any
     * pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Takes the service instance from the binder's reference; the null checks that follow
            // cover a reference that yields null.
            Radio105942.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Radio105942.this.serviceBound = true;
            // Shows the current title, time and buttons right away instead of waiting for the next
            // broadcast.
            Radio105942.this.refreshProgress();
            // A service already paused on this playlist gets the blinking time label back, since
            // no new state broadcast arrives to start it.
            if (Radio105942.this.audioService != null && Radio105942.this.isPlayingPlaylist()
                    && Radio105942.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio105942.this.startBlinking();
            }
            // Three cases. A non-empty service playlist that is the same list replaces the local
            // one, so its current index and state carry over. A null or empty one receives the
            // local list. A different non-empty list is left alone and the local list is not
            // handed over.
            if (Radio105942.this.playlist != null && Radio105942.this.audioService != null) {
                Playlist servicePlaylist = Radio105942.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio105942.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio105942.this.playlist = servicePlaylist;
                        Radio105942.this.audioService.playerType = 3;
                        Radio105942.this.audioService.setAutoPlay(false);
                        AudioListAdapter playlistAdapter = (AudioListAdapter) Radio105942.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio105942.this.audioService.setPlaylist(Radio105942.this.playlist);
                    Radio105942.this.audioService.playerType = 3;
                    Radio105942.this.audioService.setAutoPlay(false);
                }
                // An explicit track takes precedence over autoPlayPending; both are cleared and
                // the early return skips the track-0 branch. Playback starts only if the service
                // is stopped, or paused on another list, so a track already running from this list
                // is not restarted.
                if (Radio105942.this.autoPlayTrack >= 0) {
                    boolean sameList = Radio105942.this.playlist.isSamePlaylist(Radio105942.this.audioService.getPlaylist());
                    if (Radio105942.this.audioService.isStopped() || Radio105942.this.audioService.isPaused() && !sameList) {
                        Radio105942.this.playTrack(Radio105942.this.autoPlayTrack);
                    }
                    Radio105942.this.autoPlayTrack = -1;
                    Radio105942.this.autoPlayPending = false;
                    return;
                }
                // Fresh launch with no explicit track: track 0 starts under the same
                // stopped-or-paused-elsewhere rule.
                if (Radio105942.this.autoPlayPending) {
                    boolean sameList = Radio105942.this.playlist.isSamePlaylist(Radio105942.this.audioService.getPlaylist());
                    if (Radio105942.this.audioService.isStopped() || Radio105942.this.audioService.isPaused() && !sameList) {
                        Radio105942.this.playTrack(0);
                    }
                    Radio105942.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio105942.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Takes the cache service from the binder, selects the shared cache file, then asks
            // the service to load this screen's own cache file.
            Radio105942.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Radio105942.this.cacheBound = true;
            Radio105942.this.audioCacheService.selectFile(AUDIO_CACHE_FILENAME);
            Radio105942.this.audioCacheService.ensureLoaded("Radio105942_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio105942.this.cacheBound = false;
            Radio105942.this.pendingCacheConnection = null;
        }
    };
    /**
     * Toggles the time label between visible and invisible on each tick. The paused state
     * uses this to blink the time.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio105942.this.currentTimeView != null) {
                Radio105942.this.currentTimeView.setVisibility(Radio105942.this.titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio105942.this.titleBlinkVisible = !Radio105942.this.titleBlinkVisible;
            }
        }
    });
    /**
     * Ticks once a second. It copies the service position into the seek bar and time label, and
     * posts itself again only while the service reports playing, so the chain ends by itself after
     * a pause or stop. A position of -1 shows as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Radio105942.this.audioService != null) {
                if (Radio105942.this.progressSeekBar != null) {
                    int position = Radio105942.this.audioService.getPosition();
                    if (position != -1) {
                        Radio105942.this.progressSeekBar.setProgress(position);
                        Radio105942.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio105942.this.progressSeekBar.setProgress(position);
                        Radio105942.this.setTimeText("0:00");
                    }
                    if (Radio105942.this.audioService.isPlaying()) {
                        Radio105942.this.progressSeekBar.postDelayed(Radio105942.this.progressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time label is updated, and the next tick is posted
                // on that label.
                int position = Radio105942.this.audioService.getPosition();
                if (position != -1) {
                    Radio105942.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio105942.this.setTimeText("0:00");
                }
                if (Radio105942.this.audioService.isPlaying()) {
                    Radio105942.this.currentTimeView.postDelayed(Radio105942.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the "listening to" share line. With title "Song", artist "A", no album and year
     * "1999" the details become "Song (A, 1999)"; with only album "B" they become "Song (B)"; with
     * none of the three the bare title is used. A shareable item then gets a space and its uri. An
     * item without a title falls back to its uri, and a null item gives an empty argument to the
     * format string.
     */
    private String buildShareText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // title is non-empty on this path, so the length test only decides that a
                // separating space goes before the uri.
                text = audioItem.isShareable() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Called with a request code 1 to 3 and a track index once write-settings access is in place.
     * It stores both first, so the permission answer or the rationale dialog can finish or drop
     * the request.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingRingtoneType = trackIndex;
        // Without storage write access a request is made; with it, the sound is set at once by the
        // switch below.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // The user has denied before, so a rationale dialog runs first. OK asks the system
                // again; cancel, another button or dismissing clears the pending request.
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio105942.this.permissionRequestCode = -1;
                                Radio105942.this.pendingRingtoneType = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio105942.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Radio105942.this.permissionRequestCode);
                                return;
                            default:
                                Radio105942.this.permissionRequestCode = -1;
                                Radio105942.this.pendingRingtoneType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio105942.this.permissionRequestCode = -1;
                        Radio105942.this.pendingRingtoneType = -1;
                    }
                });
                return;
            }
            // The answer arrives in onRequestPermissionsResult under this same code, and the track
            // index is taken from pendingRingtoneType there.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // request codes 1..3 map to ringtone, notification sound and alarm sound
        switch (requestCode) {
            case 1:
                this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The sound was handled directly, so the pending request is cleared.
        this.permissionRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME if it is no older than maxAge
     * milliseconds. The manager answers with a loaded or not-loaded broadcast, and not-loaded
     * starts a full expansion. onCreate and onRestart pass 86400000, one day, and onCreate passes
     * 0 when a track info dialog was involved.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(ACTION_LOAD, null, this, Radio105942_PlaylistManager.class);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Called by the live stats task with its result. The loader fields are cleared at once, while
     * the dialog work is posted to the handler so it runs on the UI thread whichever thread
     * delivers the stats. The progress dialog is removed before the track info dialog is filled
     * and shown, with its scroll offset reset to the top.
     */
    private void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {
        this.infoLoader = null;
        this.pendingAudioItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio105942.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Radio105942.this.fillTrackInfo(audioItem, listenerStats);
                    Radio105942.this.trackInfoScrollY = 0;
                    Radio105942.this.showingTrackInfo = true;
                    Radio105942.this.showDialog(DIALOG_TRACK_INFO);
                    Radio105942.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Writes the shuffle mode into both the screen's playlist and the service's, which may be
     * separate objects, then stores its name synchronously with commit so getPlaylistOrder and
     * later loads pick it up. A null or empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences sharedPreferences = this.getPlaybackPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The service's repeat mode goes through its setter while the local playlist's field is set
     * directly, and the name is stored under KEY_REPEAT_MODE. Playlists adopted by
     * PlaylistManagerReceiver start with repeat off regardless.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = this.getPlaybackPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Fills the dialog fields for a live item. Only null or the very object returned by
     * ListenerStats.empty(), compared by reference, count as no stats. With item title "Station"
     * and song title "Tune" the title becomes "Station", two line separators, then "Tune"; an
     * empty song title leaves just "Station". Artist, album and year are blanked so values from an
     * earlier dialog do not show.
     */
    private void fillTrackInfo(AudioItem audioItem, ListenerStats listenerStats) {
        String shoutcast;
        if (listenerStats != null && listenerStats != ListenerStats.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = listenerStats.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + listenerStats.getSongTitle() : audioItem.title;
            // Status online when status is non-zero, then current and unique listeners, peak,
            // maximum and bitrate, one per line.
            shoutcast = new StringBuilder()
                    .append(this.getString(listenerStats.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(listenerStats.currentListeners), Integer.valueOf(listenerStats.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(listenerStats.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(listenerStats.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate,
                            Integer.valueOf(listenerStats.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     * Dismissing with back or a touch outside goes to the cancel listener instead, so both
     * listeners must reset any pending state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * The pause button shows only when playing and the service is playing this screen's playlist.
     * Otherwise play shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A cache entry counts as available only when the cache service is bound, the stored file name
     * is non-empty and the resolved local file exists.
     */
    private boolean isCachedFileAvailable(String localPath) {
        return this.audioCacheService != null && localPath != null && localPath.length() > 0
                && new File(this.audioCacheService.getLocalPath(localPath)).exists();
    }

    /**
     * True for a non-null uri different from lastBadHtml. With lastBadHtml "u1", the uri "u2"
     * gives true and "u1" gives false; a null uri gives false.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * On API 23+ writing ringtone settings needs the system settings screen. OK opens it for
     * package com.fenvanix.vancouvercanada, and the result returns with code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingRingtoneType = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio105942.this.permissionRequestCode = -1;
                        Radio105942.this.pendingRingtoneType = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.fenvanix.vancouvercanada"));
                        Radio105942.this.startActivityForResult(intent, RETURNCODE_WRITE_SETTINGS_FOR_RINGTONE);
                        return;
                    }
                    default:
                        Radio105942.this.permissionRequestCode = -1;
                        Radio105942.this.pendingRingtoneType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio105942.this.permissionRequestCode = -1;
                Radio105942.this.pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's place in it. Both
     * callers assign the new playlist to this.playlist first, so the matches test compares the
     * service's list with the new one itself. If they do not match and the service holds a
     * different playlist, the method returns without any handover. Otherwise the playback state is
     * copied, and a service with no playlist simply receives the new one.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Recovers the current index. The service playlist's own index is trusted only
                    // if it points at the item the service reports as current; otherwise that item
                    // is looked up in the new list, first as an item and then by uri. With no
                    // current item the index is -1, which isValidIndex rejects, leaving the new
                    // list's index as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Ignores null and empty messages, and creates the shared toast on first use.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Colours the play, pause and stop icons through an SRC_IN filter and sets the title and time
     * text colour. A color of -1 asks for the toolbar theme's text colour; when the theme
     * attribute is missing (0) the previous toolbarThemeColor stays. The accent colour falls back
     * to the main colour unless the theme yields one.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.toolbarThemeColor = color;
            }
        } else {
            this.toolbarThemeColor = color;
        }
        this.toolbarAccentColor = this.toolbarThemeColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.toolbarThemeColor);
        }
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.toolbarThemeColor);
        }
        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.toolbarThemeColor);
        }
        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, an item that
     * is not a live stream, and telephony for the ringtone type. Each failure shows a long toast
     * naming the problem. Otherwise SetRingtoneService is started with the item, the playlist
     * folder and the RingtoneManager type, and the result comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone needs telephony. hasTelephony also returns true when the system
                    // service is missing.
                    if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the time label up on first use; a layout without it just skips the text.
     */
    private void setTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Moves the local playlist to index, then starts playback only when the adapter has an item
     * there and the service is known. The play intent is started before any binding, so the
     * service keeps running as a started service and not only while bound. Clearing trackTitleView
     * makes the following refreshProgress read the now-playing text again, since it sets the title
     * only when that field is null.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter playlistAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            // Without a live binding, the connection callback calls refreshProgress once the
            // service connects.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshProgress();
        }
    }

    /**
     * Stores the text in statusText before looking up the view, so saved state holds it even if
     * the label is missing.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Only the ringtone, notification and alarm types are valid; any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a full rebuild of the playlist from the resource arrays. A skeleton with the path,
     * the saved order, repeat off and this class name as id is published through setLoadedPlaylist
     * before the service starts, and the intent asks the manager to save after expanding. The
     * reply is a PLAYLIST_EXPANDED broadcast; the spinner starts now, or as soon as the menu
     * exists.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent(ACTION_EXPAND, null, this.getApplicationContext(), Radio105942_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = PLAYLIST_PATH;
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getPlaylistOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = this.getClass().getName();
        Radio105942_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID", R.array.Radio105942_track_files);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio105942_track_titles);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio105942_track_descriptions);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio105942_track_types);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshSpinner();
    }

    /**
     * Creates the list adapter on first use and afterwards only swaps its playlist, then scrolls
     * to the row saved by savePlaybackState, 0 when none was saved. Last, it runs a pending
     * auto-play if both playlist and service exist; auto-play still waiting for the service is
     * picked up by onServiceConnected instead.
     */
    private void updateAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio105942));
        } else {
            AudioListAdapter playlistAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences sharedPreferences = this.getPreferences(0);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt(KEY_LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Auto-play runs only if the service is stopped, or paused on a different list. A
                // track already playing from this list is not restarted.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrack(this.autoPlayTrack);
                }
                // Reached for an explicit track whether or not it played, so the request is used
                // up once.
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    private SharedPreferences getPlaybackPrefs() {
        return this.getSharedPreferences(PLAYBACK_PREFS, 0);
    }

    /**
     * Precedence: the saved name in PLAYBACK_PREFS, then the local playlist's mode, then the
     * service's, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        String savedMode = this.getPlaybackPrefs().getString(KEY_PLAYLIST_MODE, null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible and the layout manager
     * reports -1, plus the playlist's state name and current index, in the activity's own
     * preferences. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, firstVisible);
                    if (this.playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, this.playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gate for most UI updates here: true only when the service is known and holds the same
     * playlist as this screen, so another screen's playback does not drive these controls.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Stops the blink timer and makes the label visible again, so it is not left hidden halfway
     * through a blink.
     */
    private void stopBlinking() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so it reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress. With no menu item yet it only
     * records the request in refreshSpinning, which onCreateOptionsMenu replays.
     */
    private void showRefreshSpinner() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.refreshSpinning = pending;
    }

    /**
     * Puts the seek bar at 0 and the label at 0:00, looking the seek bar up on first use.
     */
    private void resetProgress() {
        if (this.progressSeekBar == null) {
            this.progressSeekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.progressSeekBar != null) {
            this.progressSeekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    /**
     * Collapses the action view and clears any deferred request, so onCreateOptionsMenu does not
     * start the spinner again.
     */
    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Does nothing unless the service holds this playlist. It reads the now-playing text only when
     * trackTitleView is null, shows the position or 0:00, and starts the once-a-second ticking
     * when playing. The buttons are updated in both branches.
     */
    private void refreshProgress() {
        if (this.audioService != null && this.isPlayingPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist through setLoadedPlaylist before starting the save; the
     * intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_SAVE, null, this, Radio105942_PlaylistManager.class);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio105942_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        Radio105942.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the track index;
     * onContextItemSelected decodes both. Track info, group 6, is offered only when the item
     * exists, and the ringtone item also needs telephony. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundAllowed) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundAllowed) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio105942_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: if access is now granted and a request is pending, the
     * chain continues with the storage permission step using the stored code and index; otherwise
     * the pending request is dropped. The superclass sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == RETURNCODE_WRITE_SETTINGS_FOR_RINGTONE) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingRingtoneType != -1) {
                    this.requestRingtonePermission(this.permissionRequestCode, this.pendingRingtoneType);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the local playlist to the service and starts it at the current index, or 0
     * without a playlist. Pause and stop send the service's own actions. These buttons do nothing
     * while the service is unknown.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    Radio105942.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else {
                // When the service plays this list, the service moves; otherwise only the local
                // index moves and the rows are redrawn, without starting playback.
                if (id == R.id.prev) {
                    if (this.isPlayingPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (this.isPlayingPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // Toggles between SEQUENTIAL and SHUFFLE based on getPlaylistOrder, so the saved
                // preference decides which state counts as current.
                if (id == R.id.indicator_shuffle) {
                    if (this.getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    return;
                }
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no playlist it starts
                // from OFF.
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Item id -1 goes to the superclass; otherwise the id is the track index and the group picks
     * the action. Inside the inner switch a plain break leads to the analytics calls and true,
     * while break groups jumps straight to the final return true. Within the group switch only the
     * inner default returns the superclass answer.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                groups:
                switch (groupId) {
                    // Sound groups 1 to 3: when settings cannot be written yet, the write-settings
                    // screen comes first and onActivityResult resumes with
                    // requestRingtonePermission. A disallowed group still reports the item as
                    // handled.
                    case 1:
                        if (this.ringtoneAllowed) {
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(1, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationSoundAllowed) {
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(2, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmSoundAllowed) {
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(3, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    // Share: a missing playlist or item shows a toast and no intent is sent.
                    case 4:
                        if (this.shareAllowed) {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String text = this.buildShareText(audioItem);
                                    String shareText = text.length() == 0
                                            ? this.getString(R.string.listening_to, StationNames.getName(this, this.appNameId)) : text;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch (groupId) {
                            // Download then play, for downloadable items that are not live. The
                            // play PendingIntent goes to the cache service with the download,
                            // directly when bound or inside a DOWNLOAD intent with AUTOPLAY true.
                            // Each PendingIntent takes its own request code from
                            // RequestCodes.next, since the system treats PendingIntents with the
                            // same code and equal intents as one.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        int requestCode = RequestCodes.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
                                        playIntent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio105942_PlaylistManager.getPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.fenvanix.vancouvercanada.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Radio105942_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                        playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (pendingIntent != null) {
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD",
                                                    null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY_INTENT", pendingIntent);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            // Download only: the same request without a play intent, with AUTOPLAY
                            // false when sent as an intent.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.downloadFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            // Cancelling a download works only through a bound cache service.
                            case 13:
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        this.audioCacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            case 14:
                            case 15:
                                this.playTrack(itemId);
                                break;
                            // Pause and stop, groups 16 and 17, act only when the service holds
                            // this playlist and the item is its current track.
                            case 16:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            // Resets the stored progress of the item's uri to 0; for the current
                            // track of this playlist the service's position is reset too. Rows
                            // redraw when something changed.
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    boolean changed = false;
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.resetPosition();
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            // Deletes the item's cached file, directly or through a DELETE intent
                            // to the cache service.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DELETE",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        Radio105942.getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLive();
                    this.pendingAudioItem = audioItem;
                    this.showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Order matters: the controls and list are set up before the bundle restore calls
     * setTrackTitle, and the auto-play flags are settled before the playlist is built, because
     * updateAdapter reads them. An expandable playlist is loaded through the manager; a fixed one
     * is built from the resource arrays on the spot. If the manager is already expanding, only the
     * flags and spinner are restored and the EXPANDED broadcast brings the list.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio105942_activity_title);
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = StationNames.getDefaultId(this);
        }
        boolean gettingTrackInfo;
        if (bundle != null) {
            // gettingTrackInfo becomes true when the dialog was open or an item was still being
            // fetched; below it selects a max age of 0.
            gettingTrackInfo = bundle.getBoolean(KEY_SHOWING_TRACK_INFO);
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadHtml = bundle.getString(KEY_LAST_BAD7_HTML);
            this.pendingAudioItem = (AudioItem) bundle.getParcelable(KEY_GETTING_TRACK_INFO);
            if (this.pendingAudioItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString(TRACK_INFO_TITLE);
            this.trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM);
            this.trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST);
            this.trackInfoYear = bundle.getString(TRACK_INFO_YEAR);
            this.trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLL_Y, 0);
            this.statusText = bundle.getString(KEY_STATUS_TEXT);
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshSpinning = bundle.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            this.needRefreshAction = bundle.getBoolean(KEY_NEED_REFRESH_ACTION);
            this.playlistExpandable = bundle.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // Only a fresh launch reads the extra, so recreation does not play the track again.
            this.autoPlayTrack = (bundle == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        this.autoPlayPending = bundle == null && !fromNotification;
        if (!Radio105942_PlaylistManager.isExpanding(this)) {
            // Whether the track types and files call for expansion is decided again on each
            // creation that finds no expansion running.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio105942_track_types, R.array.Radio105942_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is one day normally, and 0 when a track info dialog was open or
                // loading.
                this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = PLAYLIST_PATH;
                playlistExpander = playlistExpander.withResources(this, R.array.Radio105942_track_files,
                        R.array.Radio105942_track_titles, R.array.Radio105942_track_descriptions,
                        R.array.Radio105942_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = this.getPlaylistOrder();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.id = this.getClass().getName();
                this.playlist = playlistExpander.build();
                this.updateAdapter();
            }
        } else {
            if (bundle == null) {
                // After recreation the restored flags are kept; a fresh start derives them from
                // the resource arrays.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio105942_track_types, R.array.Radio105942_track_files);
            }
            if (Radio105942_PlaylistManager.isLoading(this)) {
                this.showRefreshSpinner();
            }
        }
        // The volume keys control playback volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Stores the rotation the activity was created in.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        this.applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs. The track info dialog is built once and refilled by onPrepareDialog each
     * time; OK or cancel clears showingTrackInfo so it is not restored later. Cancelling the
     * progress dialog cancels the running task and removes the dialog, so the next request builds
     * a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio105942.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio105942.this.showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio105942.this.infoLoader != null) {
                            Radio105942.this.infoLoader.cancel(true);
                            Radio105942.this.infoLoader = null;
                            Radio105942.this.pendingAudioItem = null;
                            Radio105942.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Keeps the share item as an always-shown icon or removes it, and keeps the refresh item only
     * when needRefreshAction is set, replaying a spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareIconEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running track info fetch and drops the pending item and the service reference
     * before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (this.infoLoader != null) {
            this.infoLoader.cancel(true);
            this.infoLoader = null;
        }
        this.pendingAudioItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first; the EXPANDED reply runs updateAdapter, which
                // scrolls back to it.
                this.savePlaybackState();
                this.refreshPlaylist();
                Radio105942.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // The three repeat items apply only with a playlist present; otherwise the superclass
            // gets the item.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // With a service track: "listening to" plus the now-playing text unless it is
                // empty or equals no_track, then the uri of a shareable current item. For "Tune"
                // and uri u the result is the formatted line, a space, and u. Without a service
                // track the playlist's current item goes through buildShareText, and an empty
                // result falls back to the station name.
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildShareText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, StationNames.getName(this, this.appNameId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop is sent only when the service is known, but the item counts as handled either
            // way.
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state each time the screen leaves the foreground.
        this.savePlaybackState();
        this.retainedInstance = false;
    }

    /**
     * Track info: each section is shown with its text, or hidden with its heading and divider when
     * empty; a missing title shows track_has_no_title. Progress dialog: starts the fetch for
     * pendingAudioItem and removes itself when there is nothing to fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied through post, after layout, and only
                        // on this path, when a description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio105942.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks a loader by item kind: live streams get listener stats unless their uri equals
            // lastBadHtml, assets are read from a file descriptor, and other items are read by
            // uri.
            final AudioItem audioItem = this.pendingAudioItem;
            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    if (this.isNewBadHtml(audioItem.uri)) {
                        this.pendingAudioItem = audioItem;
                        StreamInfoTask2 statsTask = new StreamInfoTask2(new StreamInfoTask2.ResultListener() {
                            @Override
                            public void onResult(ListenerStats listenerStats) {
                                Radio105942.this.showTrackInfo(audioItem, listenerStats);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Only codes -1 and -3 record the uri as bad.
                                if (code == -1 || code == -3) {
                                    Radio105942.this.lastBadHtml = html;
                                }
                            }
                        });
                        this.infoLoader = statsTask;
                        statsTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // A uri recorded as bad gets the dialog with empty stats, without a new
                    // request.
                    this.showTrackInfo(audioItem, ListenerStats.empty());
                    return;
                }
                this.pendingAudioItem = audioItem;
                TrackDetailsListener trackInfoCallback = new TrackDetailsListener() {
                    @Override
                    public void onTrackInfo(TrackDetails details) {
                        // No details means the tags could not be read: the item's own title is shown.
                        if (details == null) {
                            this.onTrackInfo(null, "", "", "");
                        } else {
                            this.onTrackInfo(details.title, details.artist, details.album, details.year);
                        }
                    }

                    private void onTrackInfo(String title, String artist, String album, String year) {
                        Radio105942.this.infoLoader = null;
                        Radio105942.this.pendingAudioItem = null;
                        Radio105942.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Radio105942.this.trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                        Radio105942.this.trackInfoArtist = artist;
                        Radio105942.this.trackInfoAlbum = album;
                        Radio105942.this.trackInfoYear = year;
                        Radio105942.this.trackInfoShoutcast = "";
                        Radio105942.this.trackInfoDescription = audioItem.description;
                        Radio105942.this.trackInfoScrollY = 0;
                        Radio105942.this.showingTrackInfo = true;
                        Radio105942.this.showDialog(DIALOG_TRACK_INFO);
                    }
                };
                // Asset path: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
                // folder leaves the uri as it is. If the asset cannot be opened, the fields are
                // cleared and the dialog removal is posted.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                    this.infoLoader = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String audioFolder = this.playlist != null ? this.playlist.folder : null;
                        String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException iOException) {
                        iOException.printStackTrace();
                        this.infoLoader = null;
                        this.pendingAudioItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio105942.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask streamTask = new StreamInfoTask(trackInfoCallback);
                this.infoLoader = streamTask;
                streamTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No item to fetch: the removal is posted so it runs after this prepare call returns.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio105942.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 mirror requestRingtonePermission, with 3 meaning the alarm type. The
        // pending fields are always cleared afterwards.
        switch (requestCode) {
            case 1:
                // grantResults is empty when the request was interrupted, so the length is checked
                // before reading the first entry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Back from the stopped state with an expandable list: an EXPANDED status rebuilds from
     * resources, SAVED reloads the file with a one-day max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio105942_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's live scroll offset is read so recreation puts the text back where it was.
     * pendingAudioItem is stored only when set, so onCreate reads null otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingAudioItem != null) {
            bundle.putParcelable(KEY_GETTING_TRACK_INFO, this.pendingAudioItem);
        }
        bundle.putString(KEY_LAST_BAD7_HTML, this.lastBadHtml);
        bundle.putBoolean(KEY_SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        bundle.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR, this.trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        bundle.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, this.refreshSpinning);
        bundle.putBoolean(KEY_NEED_REFRESH_ACTION, this.needRefreshAction);
        bundle.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        bundle.putString(KEY_STATUS_TEXT, this.statusText);
    }

    /**
     * Binds the service with ACTION_START and player type 3; BIND_AUTO_CREATE creates the service
     * if it is not running. Receivers are created and registered only when absent, and
     * refreshProgress then redraws from whatever service reference exists.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
            intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_ACTION_STATE_CHANGED);
            intentFilter.addAction(BROADCAST_ACTION_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(BROADCAST_ACTION_POSITION_CHANGED);
            intentFilter.addAction(BROADCAST_ACTION_TRACK_CHANGED);
            intentFilter.addAction(BROADCAST_ACTION_ERROR);
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            intentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            intentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            intentFilter.addAction(BROADCAST_ERROR);
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        this.refreshProgress();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync task,
     * unbinds, and unregisters each receiver. Dropping trackTitleView and progressSeekBar makes
     * later lookups find the views again and lets refreshProgress rewrite the title.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio105942_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.progressSeekBar = null;
        this.hideRefreshSpinner();
    }

    /**
     * A background of -1 leaves the control bar colour unchanged; the foreground goes to
     * applyToolbarTheme, where -1 means the theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvanix.vancouvercanada.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = false;
            // Whether to hand the list to the service is decided before this.playlist is replaced,
            // by comparing the service's list with the old one; a service without a playlist gets
            // it too.
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                if (Radio105942.this.audioService != null
                        && (Radio105942.this.audioService.getPlaylist() == null || Radio105942.this.audioService.getPlaylist().isSamePlaylist(Radio105942.this.playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio105942.this.getPlaylistOrder();
                Playlist loadedPlaylist = Radio105942_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list gets repeat off and the saved shuffle order, is merged with
                    // the service's place, shown, and saved back to the file.
                    Radio105942.this.playlist = loadedPlaylist;
                    Radio105942.this.playlist.repeatMode = repeatMode;
                    Radio105942.this.playlist.shuffleMode = shuffleMode;
                    Radio105942.this.syncWithServicePlaylist(Radio105942.this.playlist);
                    Radio105942.this.updateAdapter();
                    Radio105942.this.savePlaylist();
                    if (updateService) {
                        Radio105942.this.audioService.setPlaylist(Radio105942.this.playlist);
                        Radio105942.this.audioService.playerType = 3;
                    }
                    Radio105942.this.refreshProgress();
                    if (Radio105942.this.audioService != null && Radio105942.this.isPlayingPlaylist()
                            && Radio105942.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio105942.this.startBlinking();
                    }
                }
                return;
            }
            // Nothing could be loaded, so the list is rebuilt from the resource arrays.
            if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                Radio105942.this.refreshPlaylist();
                return;
            }
            // The same handover as for a load, without a save because the expand request already
            // asked for one. The spinner stops even when no playlist arrived.
            if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                if (Radio105942.this.audioService != null
                        && (Radio105942.this.audioService.getPlaylist() == null || Radio105942.this.audioService.getPlaylist().isSamePlaylist(Radio105942.this.playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio105942.this.getPlaylistOrder();
                Playlist loadedPlaylist = Radio105942_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio105942.this.playlist = loadedPlaylist;
                    Radio105942.this.playlist.repeatMode = repeatMode;
                    Radio105942.this.playlist.shuffleMode = shuffleMode;
                    Radio105942.this.syncWithServicePlaylist(Radio105942.this.playlist);
                    Radio105942.this.updateAdapter();
                    if (updateService) {
                        Radio105942.this.audioService.setPlaylist(Radio105942.this.playlist);
                        Radio105942.this.audioService.playerType = 3;
                    }
                }
                Radio105942.this.hideRefreshSpinner();
                return;
            }
            // Among errors only an expanding error stops the spinner. valueOf throws on a status
            // name that is not a PlaylistStatus constant.
            if (!BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_ERROR.equals(action)) {
                String status = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio105942.this.hideRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's playlist.
            if (!Radio105942.this.isPlayingPlaylist()) {
                return;
            }
            if (BROADCAST_ACTION_STATE_CHANGED.equals(action)) {
                String state = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.STATE");
                intent.getIntExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing sets the title, shows pause, steadies the label and zeroes
                    // progress. Stopped resets progress and clears the title unless it is unset or
                    // already shows no_track. Playing restarts the ticking through
                    // refreshProgress, and Paused starts the blink.
                    case Preparing:
                        if (Radio105942.this.audioService != null) {
                            Radio105942.this.setTrackTitle(Radio105942.this.audioService.getNowPlayingText());
                        }
                        Radio105942.this.updatePlayPauseButtons(true);
                        Radio105942.this.stopBlinking();
                        if (Radio105942.this.progressSeekBar != null) {
                            Radio105942.this.progressSeekBar.setProgress(0);
                        }
                        Radio105942.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio105942.this.resetProgress();
                        Radio105942.this.updatePlayPauseButtons(false);
                        Radio105942.this.stopBlinking();
                        if (Radio105942.this.statusText != null
                                && !Radio105942.this.statusText.equals(Radio105942.this.getString(R.string.no_track))) {
                            Radio105942.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio105942.this.refreshProgress();
                        Radio105942.this.updatePlayPauseButtons(true);
                        Radio105942.this.stopBlinking();
                        break;
                    case Paused:
                        Radio105942.this.updatePlayPauseButtons(false);
                        Radio105942.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so they reflect the new state.
                RecyclerView.Adapter adapter = Radio105942.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // SEEK_POSITION, 0 when absent, moves the bar and the label.
            if (BROADCAST_ACTION_POSITION_CHANGED.equals(action)) {
                if (Radio105942.this.progressSeekBar != null) {
                    int position = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
                    Radio105942.this.progressSeekBar.setProgress(position);
                    Radio105942.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
                Radio105942.this.setTimeText(TimeFormatter.format(position));
                return;
            }
            // Empty or missing text becomes no_track. Non-empty text while the service is stopped
            // blanks the title, unless the title is unset or already shows no_track.
            if (BROADCAST_ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlaying = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Radio105942.this.audioService != null && Radio105942.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio105942.this.statusText != null
                            && !Radio105942.this.statusText.equals(Radio105942.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Radio105942.this.getString(R.string.no_track);
                }
                Radio105942.this.setTrackTitle(nowPlaying);
                return;
            }
            // An error message replaces the title; a track change needs no handling here.
            if (!BROADCAST_ACTION_TRACK_CHANGED.equals(action) && BROADCAST_ACTION_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio105942.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Walks the playlist off the UI thread, reconciling cache entries with the network and
     * playback. Pinned entries lose their pin unless on Wi-Fi with the file present; downloaded
     * unpinned ones get pinned in that case or go back to NONE. With a service, queued entries
     * start downloading when online, entries marked playing or streaming that are not this list's
     * current item go to STOPPED, and the current item gets STREAMING, PLAYING or PAUSED. The
     * result says whether anything changed.
     */
    final class CacheSyncTask
    extends AsyncTask {
        Radio105942 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean wifi = NetworkState.isWifi();
                boolean connected = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // Cancellation is checked before each item, so onStop stops the walk between
                    // items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(wifi && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisList || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the service even when isDownloaded
                            // is false for its uri.
                            if (playingThisList && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A current item that is neither playing nor paused gets
                                        // no status written.
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the pin and downloaded states are reconciled.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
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
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only for an uncancelled run that changed something.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean changed = (Boolean) object;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
