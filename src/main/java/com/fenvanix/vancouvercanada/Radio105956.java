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
 * The activity is its own click listener for the play, pause and stop buttons and also the
 * item-click and context-menu listener for the list; updatePlaylistAdapter passes this three times
 * when it creates the AudioListAdapter.
 */
public class Radio105956 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Set only in playerConnection.onServiceConnected and cleared in onDestroy. Binding is
     * asynchronous, so nearly every method null-checks it before sending actions or reading state.
     */
    private AudioService audioService;
    /**
     * Non-null only between registration in onStart and unregistration in onStop; the null check
     * doubles as the registered flag, so onStart never registers a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Filled by cacheConnection. When it is null, the context-menu cache actions fall back to
     * sending intents to AudioCacheService, and CacheSyncTask skips its reconciliation.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so its background loop stops early and its result does not
     * refresh a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for the info dialog; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView; reset to 0 for each new result, saved on
     * rotation and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the content of the info dialog. They are written by
     * applyTrackMetadata or the TrackDetailsListener, saved under matching keys in
     * onSaveInstanceState and read back in onCreate, so the dialog can be shown again after the
     * activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before showDialog(3), cleared when a result arrives,
     * when fetching fails or when the progress dialog is cancelled. It is saved as
     * GettingTrackInfo so a fetch in flight is restarted after recreation.
     */
    AudioItem pendingTrack;
    /**
     * The running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Volatile because it is written from the stats task's error callback and read on the UI
     * thread by isNewHtml; holding a stream URI here stops its stats from being requested again.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded by the playlist manager service; it gates
     * saving the playlist in onStop and reloading it in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch not opened from a notification. It is consumed once, by
     * playerConnection or updatePlaylistAdapter, whichever runs when both the playlist and the
     * service are present.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * refreshMenuItem exists only after onCreateOptionsMenu keeps the refresh entry.
     * refreshSpinning records a spinner request made before the menu existed so
     * onCreateOptionsMenu can replay it, and needRefresh decides whether the refresh entry is kept
     * at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needRefresh;
    /**
     * True while the info dialog is meant to be open; the dialog's OK and cancel listeners clear
     * it, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's copy of the playlist; playerConnection may swap it for the service's own
     * instance when both are the same playlist.
     */
    private Playlist playlist;
    private CacheRequest cacheRequest;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private String statusText;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate looks up the default id; used to build the fallback share text when no
     * track text is available.
     */
    int appNameId = -1;
    private static boolean enabled = true;
    private static AndromoActivity.NavigationHelper themeHelper = new AndromoActivity.NavigationHelper();
    /**
     * Track type and row waiting for a permission round-trip, -1 when none. The type also serves
     * as the requestPermissions request code, so onRequestPermissionsResult cases 1, 2 and 3 match
     * the context-menu groups for ringtone, notification and alarm.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast so each new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * textColor and accentColor are overwritten by applyColorTheme in onCreate and again when the
     * toolbar swatch is ready.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * playerBinding marks a bindService call whose connection has not arrived yet, so onStart does
     * not bind twice; onStop clears both flags after unbinding.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean timeBlinkVisible = false;
    /**
     * A Handler created with no arguments uses the Looper of the constructing thread, the main
     * thread for an activity, so runnables posted from task callbacks touch dialogs and views on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none; it takes
     * precedence over autoPlayOnStart.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService once bound. After refreshing the controls it reconciles playlists:
     * if the service already holds a non-empty playlist that is the same playlist as this one, the
     * activity adopts the service's instance so both share one current index and state; otherwise
     * the activity's playlist is handed to the service. Pending auto-play is consumed here when
     * the playlist already exists; otherwise updatePlaylistAdapter consumes it once the playlist
     * arrives.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the running service; get() can yield null, which
            // is why the following steps check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            playerBound = true;
            updatePlaybackUi();
            // A paused service that is playing this playlist restarts the blinking time display,
            // matching what AudioServiceReceiver does on a Paused broadcast.
            if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startTimeBlink();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's object means later index and mode changes made by
                        // either side are seen by both, and the adapter is pointed at the same
                        // instance.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no playlist or an empty one, so it takes the activity's,
                    // with auto-play switched off so nothing starts until asked.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // The track plays when the service is stopped, or when it is paused on a different
                // playlist (&& binds tighter than ||); a playing service, or one paused on this
                // playlist, is left alone. Example: launched with AutoPlayTrack 2 and a stopped
                // service, index 2 starts. Both flags are cleared either way, and the return skips
                // the start-from-zero branch below.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                // Same stopped-or-paused-elsewhere rule, but starting from index 0.
                if (autoPlayOnStart) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference, so a null
            // check alone does not tell whether the service is connected.
            playerBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // From here on the context-menu download, cancel and delete actions and CacheSyncTask
            // call the cache service directly instead of sending intents.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.ensureLoaded("Radio105956_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRequest = null;
        }
    };
    // Toggles the time display on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // Visibility follows the flag and the flag is flipped afterwards, so successive
                // ticks of the BlinkTimer alternate shown and hidden; stopTimeBlink makes the time
                // visible again when blinking ends.
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Polls the service and reposts itself after 1000 ms only while the service reports playing,
     * so the loop ends by itself after pause or stop. A position of -1 means none and shows as
     * 0:00. Without a seek bar only the time text changes and the repost goes through the time
     * view.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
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
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text as "title (artist, album, year) uri". Absent parts
     * are left out, and the URI is added only when shareable. For example, title "A" with only
     * album "B" and no shareable URI gives "A (B)". With no title, the URI alone is used,
     * and with neither, an empty string is passed to the listening_to format.
     */
    private String formatNowPlaying(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isShareable()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the pending type and row first, because the permission dialogs and callbacks finish
     * the job later. Three outcomes: show a rationale dialog, ask the system directly, or act at
     * once when storage write permission is already granted. Example: type 2 with permission
     * granted calls setTrackAsMedia(index, TYPE_NOTIFICATION) and clears the pending values.
     */
    private void setMediaWithPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Any button other than the positive one clears the pending request.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The stored type is the request code, so onRequestPermissionsResult
                            // knows which sound type to set when the answer arrives.
                            ActivityCompat.requestPermissions(Radio105956.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                            return;
                        }
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale is due (for instance on the first request), so the system prompt is
            // shown straight away with the type as request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Maps the context-menu group number to the RingtoneManager type; any other number sets
        // nothing but still clears the pending values.
        switch (type) {
            default:
                break;
            case 3:
                setTrackAsMedia(index, RingtoneManager.TYPE_ALARM);
                break;
            case 2:
                setTrackAsMedia(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 1:
                setTrackAsMedia(index, RingtoneManager.TYPE_RINGTONE);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver; the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105956.PlaylistManager.action.LOAD", null, this, Radio105956_PlaylistManager.class);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105956_playlist.json");
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Result path for live streams. Task bookkeeping is cleared at once, and the dialog work is
     * posted to the handler because the stats callback may arrive off the UI thread. Null or the
     * shared empty stats show just the item title; otherwise the song title is added after a blank
     * line, e.g. item "Morning" and song "Track" give "Morning", blank line, "Track", and a
     * five-line status, listeners, peak, maximum and bitrate block fills the stats section.
     */
    private void applyTrackMetadata(final AudioItem item, final ListenerStats stats) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed so the next
                    // showDialog(3) builds a new one and prepares it again.
                    removeDialog(3);
                    if ((stats == null) || (stats == ListenerStats.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + newLine + newLine + stats.getSongTitle() : item.title;
                        trackInfoShoutcast = (getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine + getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine + getString(R.string.metadata_bitrate, stats.bitrate));
                    }
                    // Live streams carry no artist, album or year, so those sections end up hidden
                    // in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts the dialog at the top instead of at the previous track's
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist (these may be the
     * same object), then stores its name under PLAYLIST_MODE so getPlaylistMode returns it on
     * later launches. The menu passes null for the toast and the shuffle indicator passes a
     * message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        Playlist list = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            list = audioService.getPlaylist();
        }
        if (list != null) {
            list.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Like setShuffleMode, but the service is changed through its own setter and the name is
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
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
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Both buttons use okListener, which tells them apart by the which argument; dismissing with
     * back or outside touch goes to cancelListener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while playing and the service is playing this playlist; in every
     * other case the play button shows. Button views are looked up lazily and cached in fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean enablePause = (isPlaying) && (isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(enablePause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(enablePause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False while the cache service is unbound or the name is null or empty; otherwise it checks
     * the file at the cache service's local path.
     */
    private boolean isCachedFilePresent(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    /**
     * False for null and for the URI whose stats last failed, which makes onPrepareDialog show
     * empty stats instead of starting another request.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * Stores the pending type and row, then explains the need for the write-settings permission.
     * Accepting opens the system screen for this app's package with request code 50;
     * onActivityResult checks again and resumes through setMediaWithPermission. Declining or
     * cancelling clears the pending values.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.fenvanix.vancouvercanada"));
                    startActivityForResult(intent, 50);
                    return;
                }
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded list to the service. If the service holds no playlist, the list is
     * given directly. If the service's playlist differs from the activity's but is the same
     * playlist as the new list, the current track is carried over: the service's index is kept
     * when that entry is the item being played, else the item is looked up in the new list, by
     * item and then by URI. Example: the service plays the item at index 4 of its copy, and the
     * new list has it at 6, so index 6 becomes current.
     */
    private void syncServicePlaylist(Playlist list) {
        if ((audioService != null) && (list != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    // The service is playing a different playlist, so it is left untouched.
                    if (!servicePlaylist.isSamePlaylist(list)) {
                        return;
                    }
                    int track = servicePlaylist.getCurrentIndex();
                    if ((track == -1) || !AudioItem.areSame(servicePlaylist.getItem(track), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            track = list.indexOf(currentItem);
                            if (track == -1) {
                                track = list.indexOfUri(currentItem.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    if (list.isValidIndex(track)) {
                        list.setCurrentIndex(track);
                    }
                }
                // The new list takes the service's playback state so rows render playing or paused
                // correctly.
                list.playbackState = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.playerType = 3;
        }
    }

    /**
     * Null and empty messages are ignored; the Toast is created once with empty text and its text
     * replaced for each message.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * An argument of -1 means derive the text color from the toolbar theme; if that theme
     * attribute is missing, the previous textColor stays. The accent falls back to the text color
     * when no theme is found. Play, pause and stop icons are tinted with SRC_IN, so their shapes
     * are kept and only their color changes.
     */
    private void applyColorTheme(int textColor) {
        if (textColor == -1) {
            int cur = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (cur != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, cur));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }
        accentColor = this.textColor;
        int cTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (cTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, cTheme), this.textColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.textColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.textColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid row, not a live
     * stream, and for ringtones a phone radio. Only then is SetRingtoneService started with the
     * item, the playlist folder and the RingtoneManager type; every failed check shows a long
     * toast. The type is one of the three constants accepted by getMediaTypeName.
     */
    private void setTrackAsMedia(int index, int mediaType) {
        AudioItem item = null;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeName(mediaType)), Toast.LENGTH_LONG).show();
                    } else if ((!hasPhoneService()) && (mediaType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_TYPE", mediaType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(mediaType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up lazily and caches it; onStop does not clear this cache.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Moves the activity's cursor, then reads the item through the adapter, so nothing plays when
     * the adapter or row is missing or the service is not yet bound. The play action is sent with
     * startService so playback continues after the activity unbinds, and the service is bound if
     * it is not already.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi look it up again and set the
            // new track's title, since it sets the title only when this field is null.
            trackTitleView = null;
            if (!playerBound) {
                playerBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is saved across recreation and compared with the no_track string by the broadcast
     * receiver.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only the ringtone, notification and alarm types are valid. Any other value throws.
     */
    private String getMediaTypeName(int mediaType) {
        switch (mediaType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + mediaType);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }
    }

    /**
     * Yields "radio_event" from the lowercased activity type.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist skeleton with the same path, id and modes as onCreate, places it in the
     * manager's static slot, then asks the manager to expand the track resource arrays and save
     * the result to the JSON file. The refresh spinner runs until a PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105956.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio105956_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio105956/radio_playlist_479404_504518_105956";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist list = expander.build();
        Radio105956_PlaylistManager.setCurrentPlaylist(list);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID", R.array.Radio105956_track_files);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio105956_track_titles);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio105956_track_descriptions);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio105956_track_types);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105956_playlist.json");
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * First call creates the adapter with this activity as its three listeners; later calls swap
     * the playlist in. The list scrolls to the row saved by savePlaybackPosition, defaulting to 0.
     * Then the same auto-play rule as in playerConnection runs, so whichever of the two sees both
     * playlist and service first consumes the pending auto-play.
     */
    private void updatePlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio105956));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no auto-play pending the method returns here; autoPlayOnStart is cleared
                // below only after an attempt.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Named shared preferences holding the shuffle and repeat modes, separate from the
     * activity-private getPreferences file that holds list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvanix.vancouvercanada.AudioActivity", 0);
    }

    /**
     * A stored mode wins, then the activity's playlist, then the service, then SEQUENTIAL. Enum
     * valueOf throws IllegalArgumentException if the stored name no longer matches a constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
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
     * Saves the first fully visible row, or 0 when none is fully visible (-1), which
     * updatePlaylistAdapter scrolls back to; with a playlist, its playback state name and current
     * index are saved too.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Identity check used to gate playback UI updates and broadcast handling, so controls reflect
     * this screen only while the service plays this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * From API 23 writing system settings is a runtime grant checked here; earlier versions grant
     * it at install time.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device reports PHONE_TYPE_NONE when it has no telephony, and ringtones cannot be set
     * then. A missing TelephonyManager is treated as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService("phone");
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With the menu item present the action view is expanded now; otherwise the request is
     * remembered and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Restores visibility because blinking may stop during the hidden phase; nothing happens while
     * the time view has not been looked up.
     */
    private void stopTimeBlink() {
        if ((blinker != null) && (timeCurrentView != null)) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up lazily, then zeroes both the bar and the time text.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Acts only while the service plays this playlist. With a track loaded it sets the title (when
     * the title view is not cached), shows the position, or 0:00 for -1, and starts the one-second
     * progress loop if playing; without a track only 0:00 is shown. The play and pause buttons are
     * updated in both cases.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && (isPlayingThisPlaylist())) {
            String time;
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    time = TimeFormatter.format(position);
                } else {
                    time = "0:00";
                }
                setTimeText(time);
                if ((audioService.isPlaying()) && (timeCurrentView != null)) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is passed through the manager's static slot before the SAVE action starts,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105956.PlaylistManager.action.SAVE", null, this, Radio105956_PlaylistManager.class);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105956_playlist.json");
        Radio105956_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
     * resultCode is not used; the permission is read again, and if granted the pending type and
     * row continue through setMediaWithPermission, otherwise they are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    setMediaWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Dispatches by view id through nested checks; ids not listed are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int itemId = view.getId();
            if (itemId != R.id.play) {
                if (itemId != R.id.pause) {
                    if (itemId != R.id.stop) {
                        if (itemId != R.id.prev) {
                            if (itemId != R.id.next) {
                                if (itemId != R.id.indicator_shuffle) {
                                    if (itemId != R.id.indicator_repeat) {
                                        return;
                                    }
                                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                                    // read from the activity's playlist (OFF without one), each
                                    // step with a toast.
                                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                                        default:
                                            return;
                                        case OFF:
                                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                            return;
                                        case ONE_TRACK:
                                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                            return;
                                        case ALL_TRACKS:
                                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                            return;
                                    }
                                }
                                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on
                                // getPlaylistMode, so a stored preference decides the starting
                                // point.
                                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                    return;
                                }
                                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                return;
                            }
                            // When the service plays this playlist the next action goes to the
                            // service; otherwise only the activity's cursor moves, as a manual
                            // advance, and the rows are redrawn to show the new current track.
                            if (isPlayingThisPlaylist()) {
                                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                                return;
                            }
                            if (playlist != null) {
                                playlist.advance(Playlist.AdvanceReason.MANUAL);
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                return;
                            }
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Same split as next: forward to the service, or step the activity's
                        // cursor back and redraw the rows.
                        if (isPlayingThisPlaylist()) {
                            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                            return;
                        } else {
                            if (playlist != null) {
                                playlist.previous();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                return;
                            }
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // Pause and stop are forwarded to the service whichever playlist it is
                    // playing; without a bound service the click does nothing.
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return;
                    }
                } else if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (audioService != null) {
                // Play hands the activity's playlist to the service and starts its current index,
                // or 0 with no playlist, so a cursor moved with prev and next while idle decides
                // what plays.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the row position, which
     * onContextItemSelected reads back as itemId. Info is offered only when the row has an item,
     * and ringtone only on devices with a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids pick the action and itemId is the row. Sound types check write-settings access
     * first, then storage. Several cache actions call the cache service when bound and otherwise
     * send an intent with the item's URI. Groups 11, 14 and 15 break out of the switch to the
     * analytics calls at the end; every other handled group returns true directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            case 4:
                if (shareContextEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = formatNowPlaying(audioItem);
                            // Falls back to the station name when the built text is empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, appNameId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        // Storing the item before showDialog(3) is required: onPrepareDialog reads
                        // pendingTrack to choose and start the info task.
                        this.pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLive())) {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // it is not matched with an earlier one for the same service and replaced.
                        int requestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = audioItem.title;
                        // The play intent names the track index, player type, playlist id, manager
                        // action prefix and title, so the audio service can start this track after
                        // the download without the activity.
                        Intent playIntent = new Intent("com.fenvanix.vancouvercanada.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
                        if (list != null) {
                            playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_MANAGER_PREFIX", Radio105956_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.fenvanix.vancouvercanada.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio105956_PlaylistManager.createLoadIntent(this, "Radio105956_playlist.json");
                        // The play intent also carries a PendingIntent for the manager's load
                        // intent for the saved JSON playlist, with its own request code.
                        playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is handed the play PendingIntent directly;
                        // otherwise the URI, AUTOPLAY true and the same PendingIntent travel as
                        // extras on a DOWNLOAD intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Bundle extras = new Bundle();
                            extras.putString("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
                            extras.putBoolean("com.fenvanix.vancouvercanada.extra.AUTOPLAY", true);
                            extras.putParcelable("com.fenvanix.vancouvercanada.extra.AUTOPLAY_INTENT", pendingIntent);
                            Intent downloadIntent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtras(extras);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLive())) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            // Download only: AUTOPLAY is false and no play intent is attached.
                            Bundle extras = new Bundle();
                            extras.putString("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
                            extras.putBoolean("com.fenvanix.vancouvercanada.extra.AUTOPLAY", false);
                            Intent downloadIntent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtras(extras);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrackAt(itemId);
                break;
            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing, so a context menu on another row cannot pause unrelated
                // playback.
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case 18:
                // Resets the row's progress: the service position is rewound only when the row is
                // the current track of the playlist being played, and the cache service's stored
                // progress is zeroed whenever it is bound. Rows are redrawn only when something
                // changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        changed = true;
                    }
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
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only by groups 11, 14 and 15, which break out of the switch.
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio105956_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Sets up the screen in order: controls stub, button listeners, list, saved state, auto-play
     * flags, then the playlist. The playlist step depends on whether the manager is already
     * loading: if not, an expandable playlist is requested from the manager and any other is built
     * at once from resource arrays; if it is, only the flags are set and the spinner is shown
     * while expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio105956_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 leaves the inflated layout's own id in place, so lookups by
            // R.id.music_controls still reach it in onToolbarSwatchReady.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        // Fixed size lets the RecyclerView skip a full relayout when the adapter contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = StationNames.getDefaultId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Restored keys must match those written in onSaveInstanceState, including this one's
            // exact spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in flight counts as restoring track info, which changes the load
            // age below.
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Only a saved non-null status is written back to the title view, keeping the layout's
            // default text otherwise.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The AutoPlayTrack extra is read only on first creation, so a rotation does not play
            // the track again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Recreation and notification launches keep current playback instead of auto-playing from
        // the top.
        autoPlayOnStart = (savedInstanceState == null) && (!fromNotification);

        if (!Radio105956_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio105956_track_types, R.array.Radio105956_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // 86400000 ms is one day. While the info dialog is shown or being fetched, 0 is
                // passed instead.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio105956/radio_playlist_479404_504518_105956";
                // withResources fills the tracks from the four parallel resource arrays of files,
                // titles, descriptions and types.
                Playlist.PlaylistExpander withTracks = expander.withResources(this, R.array.Radio105956_track_files, R.array.Radio105956_track_titles, R.array.Radio105956_track_descriptions, R.array.Radio105956_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = getClass().getName();
                playlist = withTracks.build();
                updatePlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on first creation are the flags recomputed; after recreation the saved
                // values above stand.
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio105956_track_types, R.array.Radio105956_track_files);
            }
            if (Radio105956_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is recorded at creation time.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyColorTheme derive colors from the toolbar theme; onToolbarSwatchReady
        // applies the swatch colors later.
        applyColorTheme(-1);
    }

    /**
     * Id 2 builds the info dialog around a freshly inflated view kept in trackInfoView; its OK and
     * cancel clear showingTrackInfo. Id 3 has an empty case and leaves the switch to build an
     * indeterminate progress dialog, whose preparation in onPrepareDialog starts the fetch.
     * Cancelling it cancels the task and removes the dialog, so the next request builds and
     * prepares it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default:
                return super.onCreateDialog(id);
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
        }
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                if (metadataTask != null) {
                    metadataTask.cancel(true);
                    metadataTask = null;
                    pendingTrack = null;
                    removeDialog(3);
                }
            }
        });
        return progressDialog;
    }

    /**
     * The share entry is forced into the action bar when enabled, else removed. The refresh entry
     * exists only when needRefresh is set, and a spinner request made before the menu existed is
     * started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (!needRefresh) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch so its callback does not post dialog work for a destroyed activity,
     * and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Entries that set handled return true; the rest, including both shuffle entries, go on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // With a loaded track the text is listening_to with the now-playing text, unless that
            // equals the no_track placeholder, followed by the URI when shareable. Otherwise the
            // activity's current item is formatted by formatNowPlaying. Empty text falls back to
            // the station name.
            case R.id.share:
                String text = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isShareable())) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = formatNowPlaying(currentItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, appNameId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The scroll position is saved before expanding so the rebuilt list can return to it.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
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
    protected void onPause() {
        super.onPause();
        // Saving the list position and player state in onPause persists them each time the
        // activity leaves the foreground.
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Id 2 fills each section from the trackInfo* fields, showing heading, rule and text together
     * when the value is non-empty and hiding all three otherwise; the title falls back to
     * track_has_no_title. Id 3 starts fetching for pendingTrack: live streams go to
     * StreamInfoTask2 unless their URI last failed, assets to AssetInfoTask, anything else to
     * StreamInfoTask; with no pending track the progress dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text is laid out;
                            // scrolling before layout would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
            }
        } else if (id == 3) {
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                if (track.type.isLive()) {
                    if (isNewHtml(track.uri)) {
                        this.pendingTrack = track;
                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new StreamInfoTask2.ResultListener() {
                            @Override
                            public final void onResult(ListenerStats stats) {
                                applyTrackMetadata(track, stats);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // Codes -1 (no stats page) and -3 (unreadable numbers) keep the
                                // url, so its stats are not asked for again.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{track.uri});
                        return;
                    }
                    // A URI whose stats failed before skips the request and shows the title with
                    // no stats block.
                    applyTrackMetadata(track, ListenerStats.empty());
                    return;
                }
                this.pendingTrack = track;
                TrackDetailsListener listener = new TrackDetailsListener() {
                    @Override
                    public final void onTrackInfo(TrackDetails details) {
                        // No details means the tags could not be read: the item's own title is
                        // shown.
                        final String title = details != null ? details.title : null;
                        // Missing details leave album, artist and year empty, which hides those
                        // sections.
                        final String album = details != null ? details.album : "";
                        final String artist = details != null ? details.artist : "";
                        final String year = details != null ? details.year : "";
                        metadataTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            // The tag task may call back off the UI thread, so dialog changes are
                            // posted to the handler.
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = (title != null) && (title.length() > 0) ? title : track.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = track.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (track.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    metadataTask = assetInfoTask;
                    try {
                        String uri = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path joins the playlist folder and the item URI: folder
                        // "music" with "a.mp3" gives "music/a.mp3", and an empty or missing folder
                        // leaves "a.mp3".
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch is abandoned and the progress
                        // dialog removed; no info dialog is shown.
                        e.printStackTrace();
                        metadataTask = null;
                        this.pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask fileInfoTask = new StreamInfoTask(listener);
                metadataTask = fileInfoTask;
                fileInfoTask.execute(new String[]{track.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type set by setMediaWithPermission; only the first grant
     * result is checked. Pending values are cleared whatever the answer, including for codes
     * handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsMedia(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsMedia(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsMedia(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return: EXPANDED status re-expands from
     * resources, SAVED reloads the JSON with a one-day age limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus readStatus = Radio105956_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is reset in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back. The info dialog's scroll offset is taken from the
     * live view only while that dialog is showing; otherwise the key is absent and onCreate uses
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START action unless bound or binding, then registers the three
     * receivers with LocalBroadcastManager, which delivers only broadcasts sent inside this
     * process. The final refresh does nothing while audioService is null; the connection callback
     * refreshes once bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if ((!playerBound) && (!playerBinding)) {
            playerBinding = true;
            Intent intent = new Intent("com.fenvanix.vancouvercanada.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.fenvanix.vancouvercanada.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET");
            audioFilter.addAction("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, audioFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.fenvanix.vancouvercanada.Radio105956.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenvanix.vancouvercanada.Radio105956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenvanix.vancouvercanada.Radio105956.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenvanix.vancouvercanada.Radio105956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenvanix.vancouvercanada.Radio105956.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving. The sync task is
     * cancelled, the player unbound, receivers unregistered, and cached title and seek bar views
     * dropped so they are looked up again after restart. Stopping the spinner also clears
     * refreshSpinning.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if ((playlistExpandable) && (!Radio105956_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A text color of -1 means the swatch has none, so the controls background is left as is; the
     * secondary color goes to applyColorTheme, where -1 makes it derive colors from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int textColor, int secondaryTextColor) {
        if (textColor != -1) {
            toolbarColor = textColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(secondaryTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Playback broadcasts are ignored unless the service plays this playlist. STATE_CHANGED
     * updates buttons, blinking, title and seek bar per state and then redraws the rows so they
     * show the new state. Position and now-playing broadcasts update the time and title, ERROR
     * shows its message in the title line, and TRACK_CHANGED changes nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.STATE");
                intent.getIntExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 0);
                // The state extra must hold a PlaybackState constant name; Enum valueOf throws for
                // null or an unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A stopped player clears the title unless it already shows the no_track
                        // placeholder.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0 and shows as 0:00.
                    int position = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; while stopped, a real title is
                // blanked so the Stopped handling is not undone.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.fenvanix.vancouvercanada.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Reacts to playlist manager results. LOADED and EXPANDED install the manager's current
     * playlist with repeat OFF and the stored shuffle mode, sync it to the service and refresh the
     * adapter; LOADED also saves it and refreshes the playback UI, EXPANDED stops the spinner.
     * NOT_LOADED falls back to expanding from resources, and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist list;
            boolean resume;
            Playlist.RepeatMode rmode;
            Playlist.ShuffleMode smode;

            String action = intent.getAction();
            if ("com.fenvanix.vancouvercanada.Radio105956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                resume = false;

                // Whether to resume is decided before the playlist field is replaced, because it
                // compares the service's playlist with the old one: true when the service has none
                // or is on the same playlist.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    resume = true;
                }
                rmode = Playlist.RepeatMode.OFF;
                smode = getPlaylistMode();
                list = Radio105956_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    // Repeat is set to OFF for every loaded list, while shuffle comes from the
                    // stored preference.
                    playlist = list;
                    playlist.repeatMode = rmode;
                    playlist.shuffleMode = smode;
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    savePlaylist();
                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startTimeBlink();
                    }
                }
                return;
            }
            if ("com.fenvanix.vancouvercanada.Radio105956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.fenvanix.vancouvercanada.Radio105956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                resume = false;

                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    resume = true;
                }
                rmode = Playlist.RepeatMode.OFF;
                smode = getPlaylistMode();
                list = Radio105956_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = rmode;
                    playlist.shuffleMode = smode;
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if ("com.fenvanix.vancouvercanada.Radio105956.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.fenvanix.vancouvercanada.Radio105956.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvanix.vancouvercanada.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-item state with files on storage and
     * with what the service is playing, returning whether anything changed; onPostExecute then
     * redraws the rows. It reads the activity's fields directly and checks isCancelled in each
     * loop so cancelling in onStop ends it early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio105956 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if ((list != null) && (activity.audioCacheService != null)) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is not playing this list, a placeholder item is compared
                    // instead of the service's current item.
                    AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int m = 0; (m < count) && !isCancelled(); m++) {
                        AudioItem audioItem = activity.playlist.getItem(m);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Pinned items lose the pin when storage is unavailable or the
                                // file is gone. Unpinned DOWNLOADED items are pinned when the file
                                // is present, else reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items start downloading only when downloads are allowed
                                // and the item is downloadable and not live.
                                if ((downloadAllowed) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((audioItem.isDownloadable()) && (!audioItem.type.isLive())) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!playingThisList) || (!isCurrent))) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state it is left as
                            // is and not counted as a change.
                            if ((playingThisList) && (isCurrent)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the pin and file reconciliation runs.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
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
                AudioCacheService localAudioCacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
