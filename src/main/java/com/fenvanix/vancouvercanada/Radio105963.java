/*
 * Shows a radio playlist and drives playback by binding to AudioService, while AudioCacheService
 * tracks downloaded copies of its tracks. The playlist comes from one of two places. A static list
 * is built from string-array resources, or, for an expandable list, a playlist manager service
 * loads, expands and saves it and reports back through local broadcasts that
 * PlaylistManagerReceiver handles. The activity's `playlist` and the service's playlist are
 * reconciled whenever either side changes, and most UI updates are gated on `isPlaylistPlaying()`.
 * onStart binds the player and registers the three receivers, and onStop saves the playlist,
 * unbinds and unregisters them. Context menu actions cover track info dialogs, sharing, setting a
 * ringtone after the needed permissions, and cache downloads.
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
 * Implements the adapter's click and context-menu callbacks itself, so rows report their position
 * straight back here. onItemClick plays the row, and onCreateItemContextMenu builds menu entries
 * that encode the row position as the item id.
 */
public class Radio105963 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /** The analytics category name for this activity. */
    private static final String ANALYTICS_CATEGORY_NAME = "Radio";

    /**
     * Prefix for this activity's persisted files, giving "Radio105963_playlist.json" for the
     * playlist and "Radio105963_cache.dat" for the cache database.
     */
    private static final String MANAGER_PREFIX = "Radio105963_";

    /**
     * Title shown in place of the now-playing text when the service reports new text while stopped
     * and the current title is not the no-track placeholder.
     */
    private static final String STAGNANT_TITLE = "";

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is passed as the maximum age
     * when loading the saved playlist on create and on restart.
     */
    private static final long AUTO_REFRESH_INTERVAL_MILLISECONDS = 24L * 60L * 60L * 1000L;

    // Saved instance state keys.
    private static final String SAVED_INSTANCE_STATE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Despite the name, this key stores the pending AudioItem as a Parcelable, not a boolean. Its
     * presence on restore means a track info fetch was in progress.
     */
    private static final String SAVED_INSTANCE_STATE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Stores lastTrackInfoHtml, the last stream URL whose listener stats could not be read, so the
     * stats are not requested again after recreation.
     */
    private static final String SAVED_INSTANCE_STATE_KEY_LAST_HTML = "LastBad7Html";
    private static final String SAVED_INSTANCE_STATE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_INSTANCE_STATE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_INSTANCE_STATE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_INSTANCE_STATE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_INSTANCE_STATE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_INSTANCE_STATE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Vertical scroll offset of the track info description. It is saved only while the dialog is
     * showing and restored with a default of 0.
     */
    private static final String SAVED_INSTANCE_STATE_KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    /**
     * The next three keys keep the refresh action, its pending progress display and expandability
     * across recreation. onCreate uses them instead of asking the playlist manager again.
     */
    private static final String SAVED_INSTANCE_STATE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_INSTANCE_STATE_KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SAVED_INSTANCE_STATE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_INSTANCE_STATE_KEY_STATUS_TEXT = "StatusText";

    // Database files
    private static final String PLAYLIST_DATABASE_FILE_NAME = MANAGER_PREFIX + "playlist.json";
    /**
     * Database file handed to the cache service in cacheConnection after selectFile has been
     * called.
     */
    private static final String CACHE_DATABASE_FILE_NAME = MANAGER_PREFIX + "cache.dat";

    // Dialog ids
    private static final int DIALOG_TRACK_INFO_ID = 2;
    /**
     * Managed dialog ids used with showDialog and removeDialog. onCreateDialog builds the dialogs
     * and onPrepareDialog fills them or starts the fetch.
     */
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    // Context menu groups
    private static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
    /**
     * Group ids name the action of a context menu entry, while the entry's item id carries the
     * playlist position. Groups 11 to 19 are handled in onContextItemSelected but are not added
     * here.
     */
    private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ID_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;

    // Permission request codes
    private static final int REQUEST_CODE_RINGTONE_PERMISSION = 1;
    /**
     * Request codes 1 to 3 also serve as the pending request kind kept in
     * pendingPermissionRequest, which setRingtoneWhenPermitted maps to a RingtoneManager type.
     * Code 50 identifies the write-settings screen result in onActivityResult.
     */
    private static final int REQUEST_CODE_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_CODE_ALARM_PERMISSION = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    private static boolean enabled = true;

    /**
     * Static and shared by every instance of this activity. isParentReachable asks it whether the
     * parent can be navigated to.
     */
    private static AndromoActivity.NavigationHelper parentReachability = new AndromoActivity.NavigationHelper();

    /**
     * Contents of the track info dialog. They are filled by showTrackInfo or by the track details
     * listener, saved and restored with instance state, and read by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    // Saved state
    private int pendingPermissionRequest = -1;
    /**
     * Mirrors the text last given to setTrackTitle. It is saved across recreation and compared
     * with the no-track text when playback stops.
     */
    private String statusText;

    /**
     * Set when the player connection is established and cleared only in onDestroy.
     * onServiceDisconnected and onStop leave it as it is.
     */
    private AudioService audioService;

    // Following are cached references to commonly used views
    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayout;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Track information retrieved from server
    AudioItem pendingTrack;
    /**
     * Background task fetching track info or stream stats. It is cancelled when the progress
     * dialog is cancelled and in onDestroy, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;

    /**
     * Stays -1 until onCreate assigns the default station name id. The share actions use it as a
     * fallback label.
     */
    int appNameId = -1;

    /**
     * Volatile because StreamInfoTask2's error callback writes it and UI code reads it.
     * isTrackInfoChanged compares a stream URL against it.
     */
    volatile String lastTrackInfoHtml;

    /**
     * The activity's working playlist. It is replaced by the manager's playlist on load or expand,
     * or by the service's own instance when onServiceConnected finds they are the same playlist.
     */
    private Playlist playlist;

    private CacheRequest playbackController;

    // These get set if the user tries to set the ringtone and permission is not granted. The information is used when the
    // system call completes.
    private int pendingRingtoneType = -1;

    // Player type from the podcast preferences
    private PlayerType playerType = PlayerType.STREAM;

    // This toast is used to display friendly error messages. It is created on demand.
    private Toast toast = null;

    // Colors applied to the player controls
    private int toolbarColor;
    /**
     * Starting values until applyColorTheme overwrites both colors, which onCreate does at once.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarThemeAccent = -536870913;

    // UI update variables
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Refresh menu item whose action view shows progress. It is non-null only after
     * onCreateOptionsMenu has run with needRefreshAction set.
     */
    private MenuItem refreshItem;

    // Controller state variables
    private boolean blinkState = false;

    /**
     * serviceBindRequested stops onStart from binding a second time before the connection callback
     * sets serviceBound. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;

    // Context menu options
    private boolean ringtoneAllowed = false;
    /**
     * Only shareAllowed starts true, and nothing in this class changes these flags, so the context
     * menu offers track info and share. The ringtone, notification and alarm entries are not
     * added.
     */
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    // Scheduled progress update
    private final Handler handler = new Handler();

    // Display rotation when the activity was created
    private int displayRotation = -1;

    // Auto play behavior
    private int autoPlayTrack = -1;
    private boolean autoPlayOnStart;

    /**
     * Set just before a configuration change retains state, and reset in onPause.
     */
    private boolean configurationChanging;
    private boolean playlistExpandable;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    private AudioServiceReceiver audioReceiver;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cache reconciliation task. It is cancelled and cleared in onStop.
     */
    private Radio105963.CacheSyncTask syncTask;

    // View to be updated when track info arrives from server
    private View trackInfoView;

    // Connection to the audio playback service
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference. The result is null-checked
            // below before use.
            ServiceBinder b = (ServiceBinder) service;
            audioService = (AudioService) b.serviceReference.get();
            serviceBound = true;
            // Draws the controls only if the service already plays this activity's playlist;
            // otherwise updatePlaybackUi does nothing.
            updatePlaybackUi();

            // Start the blinker if the service is playing a playlist and it is paused.
            if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the playlist exists then it might need to be synced with the loaded playlist after the service
            // connects.
            if ((playlist != null) && (audioService != null)) {
                Playlist p = audioService.getPlaylist();
                if ((p != null) && (p.size() != 0)) {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter ada = (AudioListAdapter) playlistView.getAdapter();
                        if (ada != null) {
                            ada.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so a paused track from this playlist is not restarted. For example,
                // with autoPlayTrack 2 and the service paused on the same playlist, nothing plays
                // and both flags are cleared.
                if (autoPlayTrack >= 0) {
                    boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService keeps its last reference here; only the bound flag changes.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder b = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) b.serviceReference.get();
            cacheBound = true;
            // The cache file is selected before ensureLoaded reads this activity's cache database.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.ensureLoaded(CACHE_DATABASE_FILE_NAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Also drops the playback controller along with the cache binding.
            playbackController = null;
        }
    };

    /**
     * Runs only while the service is paused on this playlist; the STATE_CHANGED handler starts and
     * stops it. Each tick hides or shows the current time text so the paused position flashes.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Re-posts itself one second later for as long as the service reports playing, and stops
     * scheduling once playback stops. A position of -1 means none is known, so the text shows
     * 0:00. It posts on the seek bar when one is cached and on the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int p = audioService.getPosition();
                    if (p != -1) {
                        seekBar.setProgress(p);
                        setCurrentTimeText(TimeFormatter.format(p));
                    } else {
                        seekBar.setProgress(p);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int p = audioService.getPosition();
                    if (p != -1) {
                        setCurrentTimeText(TimeFormatter.format(p));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns the "listening to" text for an item.
     */
    private String buildTrackLabel(AudioItem item) {
        // Builds the label as "title (album, artist, year)" and keeps only the parts that are
        // present. For example, title "Song", no album, artist "Band" and year "1999" give "Song
        // (Band, 1999)". A shareable item gets a space and its URI appended. An item without a
        // title falls back to its URI, and everything is wrapped in the listening_to format.
        String trackText = "";
        if (item != null) {
            String trackName = item.title;
            if ((trackName != null) && (trackName.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    String combined = trackName + " (";
                    if (hasAlbum) {
                        combined += album;
                        if (hasArtist) {
                            combined += ", " + artist;
                        }
                        if (hasYear) {
                            combined += ", " + year;
                        }
                    } else if (hasArtist) {
                        combined += artist;
                        if (hasYear) {
                            combined += ", " + year;
                        }
                    } else if (hasYear) {
                        combined += year;
                    }
                    trackName = combined + ")";
                }

                // Append the source if it can be shared
                if (item.isShareable()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
                trackText = trackName;
            } else {
                String filename = item.uri;
                if ((filename != null) && (filename.length() > 0)) {
                    trackText = item.uri;
                }
            }
        }
        // A null item or one with neither title nor URI still returns the listening_to format,
        // filled with an empty track text.
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Records the request kind and row position first, so each later path can resume or clear
     * them. It then checks storage write permission. When permission is missing it either explains
     * the request in a confirm dialog or asks at once, and the outcome arrives in
     * onRequestPermissionsResult.
     */
    private void setRingtoneWhenPermitted(final int type, final int position) {
        pendingPermissionRequest = type;
        pendingRingtoneType = position;

        // Get file write permission if needed.
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining or cancelling clears both pending values, so a later
                            // permission result or settings return does nothing.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingPermissionRequest = -1;
                                    pendingRingtoneType = -1;
                                } break;
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // Uses the stored request kind as the request code, so
                                    // onRequestPermissionsResult knows which ringtone type to set.
                                    ActivityCompat.requestPermissions(Radio105963.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                } break;
                                default: {
                                    pendingPermissionRequest = -1;
                                    pendingRingtoneType = -1;
                                } break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingRingtoneType = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            // This maps the request kind to the ringtone type passed on to SetRingtoneService.
            // getRingtoneTypeLabel accepts only these three types.
            switch (type) {
                case REQUEST_CODE_RINGTONE_PERMISSION: {
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                } break;
                case REQUEST_CODE_NOTIFICATION_PERMISSION: {
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                } break;
                case REQUEST_CODE_ALARM_PERMISSION: {
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                } break;
            }
            // Permission was already granted, so the work is done and the pending values are
            // cleared at once.
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        // Results arrive as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts to
        // PlaylistManagerReceiver. A load that fails leads to a rebuild from resources.
        Intent i = new Intent("com.fenvanix.vancouvercanada.Radio105963.PlaylistManager.action.LOAD", null, this, Radio105963_PlaylistManager.class);
        i.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", PLAYLIST_DATABASE_FILE_NAME);
        i.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(i);
    }

    /**
     * Clears the task and pending track first, so a save during the post does not record a fetch
     * in progress. The dialog work is posted to the main-thread handler. The progress dialog is
     * removed before the info dialog is shown, with artist, album and year blanked because stream
     * stats do not supply them.
     */
    private void showTrackInfo(final AudioItem track, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    String shoutcast;
                    // The reference comparison means only the exact instance returned by
                    // ListenerStats.empty() counts as empty.
                    if ((stats != null) && (stats != ListenerStats.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        // When the server reports a song title, it goes below the track title
                        // after a blank line. For example, "Station" and "Now Song" give
                        // "Station", an empty line, then "Now Song".
                        trackInfoTitle = (stats.getSongTitle().length() > 0) ?
                            (track.title + lineSeparator + lineSeparator + stats.getSongTitle()) :
                            track.title;
                        // A status of 0 selects the offline text. The remaining lines format
                        // listener counts, peak, maximum and bitrate, one per line.
                        shoutcast = getString(stats.status == 0 ?
                            R.string.metadata_status_offline :
                            R.string.metadata_status_online) + lineSeparator +
                            getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isTrackInfoChanged(track.uri);
                }
            });
        }
    }

    // Save confirmation dialog
    private void showConfirmDialog(String s, DialogInterface.OnClickListener l, DialogInterface.OnCancelListener cl) {
        // The same listener serves both buttons and tells them apart by the `which` value it
        // receives. Cancelling goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, l).setNegativeButton(android.R.string.cancel, l).setOnCancelListener(cl).create().show();
    }

    // Updates track play and pause to show the correct one for current state.
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playback is running and the service's playlist is this
        // activity's. Otherwise the play button shows. The buttons are looked up lazily, so
        // missing views are skipped.
        isPlaying = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns true only for a non-null URL that differs from the last recorded one, and false for
     * null. onPrepareDialog uses this to skip the stats request for a stream whose stats already
     * failed with a recorded error.
     */
    private boolean isTrackInfoChanged(String html) {
        boolean changed = false;
        if (html != null) {
            boolean same = html.equals(lastTrackInfoHtml);
            if (!same) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * One Toast is created on first use and then reused, so each new message replaces the text of
     * the same toast. Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Requests write permission to complete ringtone selection. If and when the permission is granted the framework
     * will call {@link #onActivityResult} after which the selection process will be continued.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        // Stores the pending request before showing the prompt, because the result only returns
        // through onActivityResult with request code 50.
        pendingPermissionRequest = type;
        pendingRingtoneType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingPermissionRequest = -1;
                            pendingRingtoneType = -1;
                        } break;
                        case DialogInterface.BUTTON_POSITIVE: {
                            // Open settings activity so user can grant permission
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // Opens the write-settings page for this app's own package.
                            intent.setData(Uri.parse("package:com.fenvanix.vancouvercanada"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        } break;
                        default: {
                            pendingPermissionRequest = -1;
                            pendingRingtoneType = -1;
                        } break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingRingtoneType = -1;
                }
            });
    }

    // Hands the given playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                // The receivers assign `playlist` before calling this, so `matches` compares the
                // service's playlist against the new list. When they match, the index work is
                // skipped and only the playback state is copied.
                if (!current.matches(playlist)) {
                    // A different playlist in the service is left untouched, and the method
                    // returns before setPlaylist.
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when it still points at the item being played.
                    // Otherwise it finds that item in the new list, first as the same item and
                    // then by URI. For example, if the current track moved from row 3 to row 5,
                    // indexOf returns 5 and row 5 becomes current.
                    int index = current.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state into the new playlist, so rows show the right playing
                // or paused state after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, under "listIndex" in this activity's
     * own preferences, along with the playlist's state name and current index.
     * updatePlaylistAdapter scrolls back to this row. commit writes the preferences before
     * returning.
     */
    private void savePlaybackPosition() {
        if (playlistLayout != null) {
            int firstVisibleItemPosition = playlistLayout.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt("listIndex", firstVisibleItemPosition);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Sets the order on both the activity's and the service's playlist objects and persists it
     * under "PLAYLIST_MODE" in the shared audio preferences, where getPlayOrderMode reads it
     * first. The menu paths pass null, so they show no toast.
     */
    private void setPlayOrder(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        // Also update the playlist held by the service
        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
        }

        // Save the new mode
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        // Show a toast so the user knows something happened
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, the service is told through setRepeatMode rather than by setting a field.
     * The mode is stored under "REPEAT_MODE", but a freshly loaded or expanded playlist starts
     * with repeat OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        // Send the message to the audio service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save the new mode
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        // Show a toast so the user knows something happened
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Static and taking the activity explicitly so CacheSyncTask can call it from the background.
     * Returns true only when the cache service is bound, the name is non-empty and a file exists
     * at the cache's local path for it.
     */
    private static boolean isCachedFile(Radio105963 activity, String filename) {
        boolean cached = ((activity.audioCacheService != null) && (filename != null) && (filename.length() > 0));
        if (cached) {
            File f = new File(activity.audioCacheService.getLocalPath(filename));
            cached = f.exists();
        }
        return cached;
    }

    /**
     * The checks run in order: external storage mounted, a playlist present, a valid row, not a
     * live stream, and a cellular radio when the type is ringtone. Each failure shows its own
     * toast. Success hands the item, its folder and the type to SetRingtoneService.
     */
    private void startSetRingtone(int position, int ringtoneType) {

        // Make sure the external storage is mounted
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(i);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view on first use and keeps it; a missing view is ignored.
     */
    private void setCurrentTimeText(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    // Assign foreground color to views using player
    private void applyColorTheme(int textColor) {
        // A text color of -1 means the toolbar swatch had none. The toolbar theme's text color is
        // used then, and the previous color stays when no toolbar theme is set. The accent is
        // derived from the toolbar theme with this color as fallback.
        if (textColor == -1) {

            // Use the toolbar theme's color when no swatch color is known
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            toolbarThemeColor = textColor;
        }

        toolbarThemeAccent = toolbarThemeColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarThemeAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), toolbarThemeColor);
        }

        // Tints the play, pause and stop icons and colors the title and time texts with the same
        // color.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView v = (TextView) findViewById(R.id.track_title);
        if (v != null) {
            v.setTextColor(toolbarThemeColor);
        }
        v = (TextView) findViewById(R.id.time_current);
        if (v != null) {
            v.setTextColor(toolbarThemeColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Gives "radio_event" for the "Radio" category.
     */
    private static String getAnalyticsEventName() {
        return ANALYTICS_CATEGORY_NAME.toLowerCase() + "_event";
    }

    // Updates track label
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Marks the row current, then plays only if the adapter has an item there and the service is
     * bound. The playlist goes to the service before the play intent carrying TRACK_INDEX is sent.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter ada = (AudioListAdapter) playlistView.getAdapter();
        AudioItem item = (ada != null) ? (AudioItem) ada.getItem(position) : null;
        if ((item != null) && (audioService != null)) {

            // Send the new playlist to the service before starting the new playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", position);
            startService(i);

            // Clearing the cached title view makes updatePlaybackUi fetch the service's
            // now-playing text again, since it sets the title only when this view is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                // Binding with the play intent connects the service when no connection exists, and
                // onServiceConnected then draws the controls.
                bindService(i, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Accepts only the ringtone, notification and alarm types. Any other value throws.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
            } break;
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
            } break;
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
            } break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        // Throws IllegalArgumentException for any other type, so callers must pass one of the
        // three RingtoneManager constants.
        return getString(resId);
    }

    /**
     * Publishes a playlist shell with the same path, source and id as the static build in
     * onCreate. It then asks the manager to expand it from the track resource arrays and save it
     * afterwards. Completion arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and both hide the
     * progress shown here.
     */
    private void refreshPlaylistFromResources() {
        Intent i = new Intent("com.fenvanix.vancouvercanada.Radio105963.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio105963_PlaylistManager.class);

        // Configure all the parameters needed to create a valid playlist.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Radio105963/radio_playlist_479404_504518_105963";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getPlayOrderMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.id = getClass().getName();
        Radio105963_PlaylistManager.setCurrentPlaylist(pe.build());

        // Pass resource arguments to intent to be processed by the playlist manager
        i.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID", R.array.Radio105963_track_files);
        i.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio105963_track_titles);
        i.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio105963_track_descriptions);
        i.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio105963_track_types);
        i.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", PLAYLIST_DATABASE_FILE_NAME);

        // Save the playlist once it has been expanded.
        i.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the playlist manager service
        startService(i);

        // Visualize playlist expanding in progress
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps in the current playlist. It
     * scrolls to the row saved by savePlaybackPosition and then runs the same auto-play rule as
     * onServiceConnected. It returns early when neither auto-play request is pending, and clears
     * autoPlayOnStart once handled.
     */
    private void updatePlaylistAdapter() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio105963));
        } else {
            AudioListAdapter ada = (AudioListAdapter) playlistView.getAdapter();
            if (ada != null) {
                ada.setPlaylist(playlist);
            }
        }

        // Restore last list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (playlistLayout != null) {
                playlistLayout.scrollToPosition(listIndex);
            }
        }

        // Start playback as needed
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && !match) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayOnStart) {
                return;
            } else {
                boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !match) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * A preferences file kept apart from getPreferences. It holds the shuffle and repeat modes,
     * while the list position lives in the activity's own preferences.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.fenvanix.vancouvercanada.AudioActivity", Context.MODE_PRIVATE);
    }

    // Play order used for this activity's playlists
    private Playlist.ShuffleMode getPlayOrderMode() {
        // A saved name wins; Enum.valueOf throws if the stored name is not a ShuffleMode. Without
        // one, the playlist's mode is used, then the service's, then SEQUENTIAL.
        String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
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
     * Looks only at playlist identity, not at whether audio is running. Most service-driven UI
     * updates require this to be true, so a service playing another playlist leaves these controls
     * alone.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSystemSettings() {
        // Below API 23 there is no separate write-settings grant to check, so the method returns
        // true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;

    }

    /**
     * Assumes a radio when TelephonyManager is unavailable, and reports none only for
     * PHONE_TYPE_NONE. This hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasCellularRadio() {
        boolean haveRadio = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            haveRadio = false;
        }
        return haveRadio;
    }

    /**
     * When the menu does not exist yet, the request is remembered in startProgressWhenReady.
     * onCreateOptionsMenu then shows the progress, and the flag survives recreation.
     */
    private void showRefreshAction() {

        // The refresh item may not exist yet if the activity hasn't been fully constructed.
        boolean no_refresh_action = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            no_refresh_action = false;
        }
        startProgressWhenReady = no_refresh_action;
    }

    /**
     * Clears the remembered request too, so a menu rebuilt later does not show progress again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this playlist. The title is taken from the service
     * only when the title view is not yet cached. While playing, it schedules progressUpdater one
     * second later. The buttons are refreshed either way.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        String s = audioService.getNowPlayingText();
                        setTrackTitle(s);
                    }
                    int p = audioService.getPosition();
                    if (p != -1) {
                        setCurrentTimeText(TimeFormatter.format(p));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist is published to the manager before the SAVE request is sent, so the request
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.fenvanix.vancouvercanada.Radio105963.PlaylistManager.action.SAVE", null, this, Radio105963_PlaylistManager.class);
        i.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", PLAYLIST_DATABASE_FILE_NAME);
        Radio105963_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    // Client needs to handle item click
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasCellularRadio()) {
                menu.add(CONTEXT_MENU_GROUP_ID_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(CONTEXT_MENU_GROUP_ID_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(CONTEXT_MENU_GROUP_ID_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_GROUP_ID_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio105963_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_CATEGORY_NAME;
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
        // The "material" argument goes to the shared NavigationHelper unchanged.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Processes the result of the write settings permission request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSystemSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingRingtoneType != -1)) {
                    setRingtoneWhenPermitted(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the playlist to the service and starts from the playlist's current index,
            // or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
                    startService(i);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service.
                // Otherwise only the activity's own cursor moves and the rows are redrawn to show
                // the new current row, without starting playback.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = playlistView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = playlistView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and any other mode: sequential turns shuffle on, and
                // anything else turns it off.
                Playlist.ShuffleMode shuffleMode = getPlayOrderMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, and a
                // missing playlist counts as OFF. For example, tapping twice from OFF ends on
                // ALL_TRACKS.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    } break;
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    } break;
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    } break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        boolean trackEvent = false;
        // Context menu items carry the playlist position as their item id and the action as their
        // group id. Groups 11–19 are not added by onCreateItemContextMenu here.
        int position = item.getItemId();
        if (position != -1) {
            int id = item.getGroupId();
            switch (id) {
                // Each ringtone-type action first needs write-settings access, through the
                // settings screen, and then storage permission, through setRingtoneWhenPermitted.
                // Both remember the row position.
                case CONTEXT_MENU_GROUP_ID_RINGTONE: {
                    if (ringtoneAllowed) {
                        if (canWriteSystemSettings()) {
                            setRingtoneWhenPermitted(REQUEST_CODE_RINGTONE_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_RINGTONE_PERMISSION, position);
                        }
                    }
                } break;
                case CONTEXT_MENU_GROUP_ID_NOTIFICATION: {
                    if (notificationSoundAllowed) {
                        if (canWriteSystemSettings()) {
                            setRingtoneWhenPermitted(REQUEST_CODE_NOTIFICATION_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_PERMISSION, position);
                        }
                    }
                } break;
                case CONTEXT_MENU_GROUP_ID_ALARM: {
                    if (alarmSoundAllowed) {
                        if (canWriteSystemSettings()) {
                            setRingtoneWhenPermitted(REQUEST_CODE_ALARM_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_ALARM_PERMISSION, position);
                        }
                    }
                } break;
                // Only records the track and shows the progress dialog. onPrepareDialog for that
                // dialog starts the actual fetch.
                case CONTEXT_MENU_GROUP_ID_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            track.type.isLive();
                            pendingTrack = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                } break;
                case CONTEXT_MENU_GROUP_ID_SHARE: {
                    Intent i = null;
                    if (shareAllowed) {
                        int errorId = 0;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                // Shares the formatted label for the tapped row. The station-name
                                // fallback applies when the label comes back empty.
                                String msg = buildTrackLabel(track);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to,
                                        StationNames.getName(this, appNameId));
                                }
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                                i = shareIntent;
                            } else {
                                errorId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorId = R.string.error_no_playlist;
                        }
                        if (i != null) {
                            startActivity(i);
                        } else {
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }
                    }
                } break;
                // Downloads the track and plays it when ready. A PendingIntent for the play
                // request is handed to the cache service, along with a nested PendingIntent that
                // reloads this playlist. Two separate RequestCodes.next() values keep the two
                // PendingIntents from being treated as the same one.
                case 11: {
                    // Download the track into the cache and play it once it is ready
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if ((track != null) && track.isDownloadable() && !track.type.isLive()) {
                            int requestCode = RequestCodes.next();
                            Playlist p = playlist;
                            String title = track.title;
                            Intent playIntent = new Intent("com.fenvanix.vancouvercanada.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
                            if (p != null) {
                                playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_ID", p.id);
                            }
                            playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_MANAGER_PREFIX", Radio105963_PlaylistManager.getPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.fenvanix.vancouvercanada.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio105963_PlaylistManager.createLoadIntent(this, PLAYLIST_DATABASE_FILE_NAME);
                            playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service downloads directly. Otherwise a DOWNLOAD
                                // intent starts the service with the autoplay PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri, false, true, playPendingIntent);
                                } else {
                                    Intent i = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", track.uri);
                                    i.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", true);
                                    i.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(i);
                                }
                                trackEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } break;
                // Queues the download without playing. Live and non-downloadable tracks are
                // skipped.
                case 12: {
                    // Queue the track for download
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if ((track != null) && track.isDownloadable() && !track.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(track.uri);
                            } else {
                                // Use service start so queue is not lost when application exits
                                Intent i = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", track.uri);
                                i.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                } break;
                case 13: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                } break;
                // Both groups simply play the row.
                case 14:
                case 15: {
                    playTrack(position);
                    trackEvent = true;
                } break;
                // Pause and stop apply only when the row is the service's current track in this
                // same playlist; other rows are ignored.
                case 16: {
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                } break;
                case 17: {
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                } break;
                // Rewinds the row's saved progress to 0. For the service's current track the
                // player position is reset as well. Rows are redrawn only if something was
                // changed.
                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter ada = playlistView.getAdapter();
                            if (ada != null) {
                                ada.notifyDataSetChanged();
                            }
                        }
                    }
                } break;
                case 19: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(track.uri);
                            } else {
                                Intent i = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", track.uri);
                                startService(i);
                            }
                        }
                    }
                } break;
                default: {
                    handled = super.onContextItemSelected(item);
                } break;
            }
            if (trackEvent) {
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else {
            // Entries without a row position belong to the superclass.
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set activity title to match selected item
        setToolbarTitle(R.string.Radio105963_activity_title);

        // Inflate the player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID keeps the inflated root's own layout id instead of the stub's. A failed
            // inflation hides the stub.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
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
        // playlistView is dereferenced without a check elsewhere, so the layout must contain
        // R.id.recycler.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        playlistLayout = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayout);
        // appNameId is -1 until assigned, and then falls back to the app's name id.
        if (appNameId == -1) {
            appNameId = StationNames.getDefaultId(this);
        }

        // Restore saved instance state
        boolean gettingTrackInfo;
        // gettingTrackInfo starts as the saved "showing" flag and becomes true when a pending
        // track was saved. It only decides the playlist load age below.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastTrackInfoHtml = savedInstanceState.getString(SAVED_INSTANCE_STATE_KEY_LAST_HTML);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(SAVED_INSTANCE_STATE_KEY_GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_INSTANCE_STATE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_INSTANCE_STATE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_INSTANCE_STATE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_INSTANCE_STATE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_INSTANCE_STATE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_INSTANCE_STATE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_INSTANCE_STATE_KEY_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(SAVED_INSTANCE_STATE_KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }

        // Get track to auto play if passed via intent
        boolean autoPlayFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Launch extras apply only to a fresh start, so recreation after rotation does not
            // replay a track. A start from a notification suppresses the automatic play of track
            // 0.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            autoPlayFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = (savedInstanceState == null) && !autoPlayFromNotification;

        // When the manager is already loading, for example a load started before recreation, no
        // second load is started; its broadcast will deliver the result.
        if (!Radio105963_PlaylistManager.isLoading(this)) {

            // Either load the saved playlist or build a static list from resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio105963_track_types, R.array.Radio105963_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes a maximum age of 0 instead of one day while a track info dialog is
                // showing or being fetched.
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? AUTO_REFRESH_INTERVAL_MILLISECONDS : 0);
            } else {

                // Create playlist
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Radio105963/radio_playlist_479404_504518_105963";
                // A static playlist is built here from the resource arrays and shown at once, with
                // no manager round trip.
                Playlist.PlaylistExpander loaded = pe.withResources(this, R.array.Radio105963_track_files, R.array.Radio105963_track_titles,
                    R.array.Radio105963_track_descriptions, R.array.Radio105963_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlayOrderMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();

                // Add items to the view
                updatePlaylistAdapter();
            }
        } else {
            // Restored state already holds these flags; they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio105963_track_types, R.array.Radio105963_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Visualize playlist refresh already in progress
            if (Radio105963_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Make sure volume controls control music stream by default
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // Track initial display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set default theme color
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO_ID: {
                LayoutInflater i = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills it each time
                // the dialog is shown.
                trackInfoView = i.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);
                b.setTitle(R.string.track_info_dialog_title);
                b.setView(trackInfoView);
                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so the dialog is neither saved nor
                        // refilled afterwards.
                        showingTrackInfo = false;
                    }
                });
                b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = b.create();
            } break;
            case DIALOG_GETTING_TRACK_INFO_ID: {
                ProgressDialog trackInfoProgress = new ProgressDialog(this);
                trackInfoProgress.setMessage(getString(R.string.getting_track_info));
                trackInfoProgress.setIndeterminate(true);
                trackInfoProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancels only when a task is running. removeDialog discards the managed
                        // dialog, so the next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });
                dialog = trackInfoProgress;
            } break;
            default: {
                dialog = super.onCreateDialog(id);
            } break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is forced into the toolbar with its icon when visible, and removed from the menu
        // otherwise.
        if (shareVisible) {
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

        // Only keep the refresh action when the playlist can be refreshed
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    protected void onDestroy() {

        // Stop any background tasks
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            } break;
            case R.id.refresh: {
                // Saves the scroll position before the expand, so updatePlaylistAdapter can
                // restore it when the expanded playlist arrives.
                savePlaybackPosition();
                refreshPlaylistFromResources();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            } break;
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } break;
            case R.id.share: {

                // Build text to send with the intent
                String msg = "";
                // Uses the service's now-playing text unless it is empty or the no-track
                // placeholder, and adds the URI for a shareable item. Without a track in the
                // service, the playlist's current row is used, then the station name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if ((track != null) && (track.length() > 0) && !track.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, track);
                    }

                    // Append the source if it can be shared.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isShareable()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    msg = buildTrackLabel(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, StationNames.getName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
            } break;
            // The repeat entries count as handled only when a playlist exists; otherwise the
            // superclass gets the item.
            case R.id.repeat_mode_all: {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
            } break;
            case R.id.repeat_mode_off: {
                repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
            } break;
            case R.id.repeat_mode_single: {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
            } break;
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlayOrder(shuffleMode, null);
                // Shuffle entries change the mode but still report unhandled, so the superclass
                // also sees the item.
                handled = false;
            } break;
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlayOrder(shuffleMode, null);
                handled = false;
            } break;
            default: {
                handled = false;
            } break;
        }
        if (!handled && super.onOptionsItemSelected(item)) {
            handled = true;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position on every pause, so a return restores the scroll.
        savePlaybackPosition();
        configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO_ID: {
                // Fills the dialog only while it is meant to be showing and its view exists.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    return;
                }
                TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (t != null) {
                    t.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist
                View lineHeader = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                t = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown together when the value is
                // non-empty and hidden together otherwise.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (lineHeader != null) {
                        lineHeader.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoArtist);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (lineHeader != null) {
                        lineHeader.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }

                // Album
                lineHeader = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                t = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (lineHeader != null) {
                        lineHeader.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoAlbum);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (lineHeader != null) {
                        lineHeader.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }

                // Year
                lineHeader = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                t = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (lineHeader != null) {
                        lineHeader.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoYear);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (lineHeader != null) {
                        lineHeader.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                lineHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (lineHeader != null) {
                        lineHeader.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoShoutcast);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (lineHeader != null) {
                        lineHeader.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }

                // Description
                lineHeader = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                t = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (lineHeader != null) {
                        lineHeader.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoDescription);
                        t.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView sv = scrollView;
                            // Posted so the saved offset is applied after the description has been
                            // laid out in the scroll view.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (lineHeader != null) {
                        lineHeader.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }
            } break;
            // Runs every time the progress dialog is prepared, including when a saved managed
            // dialog is rebuilt after recreation. The pendingTrack restored in onCreate then
            // restarts the fetch.
            case DIALOG_GETTING_TRACK_INFO_ID: {
                final AudioItem track = pendingTrack;
                if (track != null) {
                    if (track.type.isLive()) {

                        // Live streams report listener statistics from the stream server
                        if (isTrackInfoChanged(track.uri)) {
                            pendingTrack = track;
                            StreamInfoTask2.ResultListener statsListener = new StreamInfoTask2.ResultListener() {
                                @Override
                                public void onResult(ListenerStats stats) {
                                    showTrackInfo(track, stats);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Codes -1 (no stats page) and -3 (unreadable numbers) keep the
                                    // url, so its stats are not asked for again.
                                    if ((code == -1) || (code == -3)) {
                                        lastTrackInfoHtml = url;
                                    }
                                }
                            };
                            StreamInfoTask2 task = new StreamInfoTask2(statsListener);
                            trackInfoTask = task;
                            task.execute(new String[]{track.uri});
                            return;
                        }
                        showTrackInfo(track, ListenerStats.empty());
                        return;
                    }
                    pendingTrack = track;
                    TrackDetailsListener infoListener = new TrackDetailsListener() {
                        @Override
                        public void onTrackInfo(TrackDetails details) {
                            // No details means the tags could not be read.
                            final String title = (details != null) ? details.title : "";
                            final String album = (details != null) ? details.album : "";
                            final String artist = (details != null) ? details.artist : "";
                            final String year = (details != null) ? details.year : "";
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : track.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = track.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO_ID);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are opened from the APK, under the playlist folder when one is
                    // set. For example, folder "f" and URI "a.mp3" give "f/a.mp3". An IOException
                    // clears the fetch and removes the progress dialog.
                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoListener);
                        trackInfoTask = task;
                        try {
                            String filename = track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + filename : filename;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(infoListener);
                        trackInfoTask = task;
                        task.execute(new String[]{track.uri});
                    }
                } else {
                    // No pending track means there is nothing to fetch, so the progress dialog is
                    // removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                            }
                        });
                    }
                }
            } break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean prepared = false;
        prepared = super.onPrepareOptionsMenu(menu);
        return prepared;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE_PERMISSION: {

                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case REQUEST_CODE_NOTIFICATION_PERMISSION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case REQUEST_CODE_ALARM_PERMISSION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. An EXPANDED status triggers a new expand, a
        // SAVED status reloads with the one-day age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio105963_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(AUTO_REFRESH_INTERVAL_MILLISECONDS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the configuration change before the framework retains state for the new instance.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending track is written only while a fetch is in progress; its presence is what
        // onCreate checks.
        if (pendingTrack != null) {
            outState.putParcelable(SAVED_INSTANCE_STATE_KEY_GETTING_TRACK_INFO, pendingTrack);
        }
        outState.putString(SAVED_INSTANCE_STATE_KEY_LAST_HTML, lastTrackInfoHtml);
        outState.putBoolean(SAVED_INSTANCE_STATE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // Save scroll position if showing dialog
        if (showingTrackInfo && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(SAVED_INSTANCE_STATE_KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_INSTANCE_STATE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_INSTANCE_STATE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_INSTANCE_STATE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_INSTANCE_STATE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_INSTANCE_STATE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_INSTANCE_STATE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_INSTANCE_STATE_KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(SAVED_INSTANCE_STATE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_INSTANCE_STATE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_INSTANCE_STATE_KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Get player type from preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start cycle, with the flag guarding the gap until the connection callback
        // runs.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.fenvanix.vancouvercanada.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // clears it, so registrations stay balanced.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvanix.vancouvercanada.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.vancouvercanada.Radio105963.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvanix.vancouvercanada.Radio105963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvanix.vancouvercanada.Radio105963.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvanix.vancouvercanada.Radio105963.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvanix.vancouvercanada.Radio105963.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // On the first start audioService is still null and this does nothing until
        // onServiceConnected. Later starts reuse the reference kept from earlier.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist when leaving activity
        if (playlistExpandable && !Radio105963_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Disconnect from the service
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping cached views makes the next updatePlaybackUi look them up again and refresh the
        // title from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means no swatch color, so the control bar keeps its background, while
        // the text color still goes through applyColorTheme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fenvanix.vancouvercanada.Radio105963.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // If current playlist played is the same as loaded playlist then let AudioService know it should
                // update stored playlist state.
                boolean updateNeeded = (audioService != null) ?
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)) :
                    false;

                // Repeat mode is always reset to OFF when the playlist is loaded.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlayOrderMode();
                final Playlist p = Radio105963_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // The manager's playlist replaces the activity's with repeat reset and the
                    // saved shuffle order. The service is then synced, the rows redrawn with
                    // possible auto-play, and the playlist saved.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    savePlaylist();
                    // Replaces the service's playlist outright when it had none or held the old
                    // instance, even if syncServicePlaylist already handed it over.
                    if (updateNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refresh the player controls
                    updatePlaybackUi();

                    // Start the blinker if the service is playing a playlist and it is paused.
                    if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.fenvanix.vancouvercanada.Radio105963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // The saved playlist could not be loaded, so rebuild it from resources
                refreshPlaylistFromResources();
            } else if ("com.fenvanix.vancouvercanada.Radio105963.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // If current playlist played is the same as loaded playlist then let AudioService know it should
                // update stored playlist state.
                boolean updateNeeded = (audioService != null) ?
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)) :
                        false;

                // Repeat mode is always reset to OFF when the playlist is loaded.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Same as PLAYLIST_LOADED but without a save, since the expand request already
                // asked the manager to save, and the refresh progress is hidden afterwards.
                final Playlist.ShuffleMode shuffleMode = getPlayOrderMode();
                final Playlist p = Radio105963_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    if (updateNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Make sure the toolbar progress is gone after an expand completes
                hideRefreshAction();
            } else if ("com.fenvanix.vancouvercanada.Radio105963.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvanix.vancouvercanada.Radio105963.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // The status name is parsed with valueOf, which throws for a name that is not
                    // a PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_LOADING: {
                        } break;
                        case ERROR_EXPANDING: {

                            // Make sure the toolbar progress is gone after an expand failure
                            hideRefreshAction();
                        } break;
                        case ERROR_SAVING: {
                        } break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's playlist.
            if (isPlaylistPlaying()) {
                if ("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED".equals(action)) {
                    String s = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.STATE");
                    intent.getIntExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                    switch (state) {
                        case Stopped: {
                            // Stopping resets the seek bar and time, stops the blink with the time
                            // left visible, and clears the title unless it already shows the
                            // no-track text.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        } break;
                        // Preparing shows the new now-playing text and the pause button before
                        // audio starts.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                        } break;
                        case Playing: {
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        } break;
                        // Paused flashes the current time through the blinker, and Stopped,
                        // Preparing and Playing all stop it.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                        } break;
                    }

                    // Update the visible state of rows each time playback state changes
                    RecyclerView.Adapter a = playlistView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else if ("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra counts as position 0.
                        int position = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String track = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no-track placeholder. While stopped, new text replaces
                    // a real title with STAGNANT_TITLE instead of showing it.
                    if ((track == null) || (track.length() == 0)) {
                        track = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                track = STAGNANT_TITLE;
                            }
                        }
                    }
                    setTrackTitle(track);
                } else if ("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.fenvanix.vancouvercanada.broadcast.ERROR".equals(action)) {
                    String s = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.ERROR_MESSAGE");
                    if (s != null) {
                        setTrackTitle(s);
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with the service's playback state, off
     * the main thread. `activity` must be set before execute. The result reports whether anything
     * changed, so onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio105963 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            Playlist p = activity.playlist;
            if ((p != null) && (activity.audioCacheService != null)) {
                // Network and Wi-Fi state are read once per run and used for every row.
                boolean netAvailable = NetworkState.isOnline();
                boolean onWifi = NetworkState.isWifi();

                // Update cache item states to agree with what is in the file system cache.
                if (activity.audioService != null) {
                    // When the service plays another playlist, no row is treated as current: the
                    // sentinel empty item is used, and the current-track branches also require
                    // checkCurrentTrack.
                    boolean checkCurrentTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem track = checkCurrentTrack ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();
                    int count = activity.playlist.size();
                    // Stops early once cancelled, which onStop does.
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean currentTrack = item.isSameAs(track);
                            if (activity.audioCacheService.isDownloaded(filename)) {
                                CacheItem cached = activity.audioCacheService.getItem(filename);
                                // A pinned entry is unpinned when offline or when its file is
                                // gone. A downloaded, unpinned entry is pinned if online with its
                                // file present, and reset to NONE otherwise.
                                if (cached.pinned) {
                                    if (!netAvailable || !isCachedFile(activity, cached.fileName)) {
                                        activity.audioCacheService.setPinned(filename, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (netAvailable && isCachedFile(activity, cached.fileName)) {
                                        activity.audioCacheService.setPinned(filename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState s = cached.state;
                                // On Wi-Fi, queued downloads are requested again. Rows still
                                // marked playing or streaming that are not the service's current
                                // track are set to STOPPED.
                                if (onWifi && (s == CacheItem.CacheState.QUEUED)) {
                                    // Re-queue downloads that were waiting for a Wi-Fi connection
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((s == CacheItem.CacheState.PLAYING) || (s == CacheItem.CacheState.STREAMING)) {
                                    if (!checkCurrentTrack || !currentTrack) {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track is marked STREAMING, PLAYING or PAUSED
                            // from the live player state, whether or not it was downloaded.
                            if (checkCurrentTrack && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the pin and download reconciliation runs,
                    // with the same rules as above.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (activity.audioCacheService.isDownloaded(filename)) {
                                CacheItem cached = activity.audioCacheService.getItem(filename);
                                if (cached.pinned) {
                                    if (!netAvailable || !isCachedFile(activity, cached.fileName)) {
                                        activity.audioCacheService.setPinned(filename, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (netAvailable && isCachedFile(activity, cached.fileName)) {
                                        activity.audioCacheService.setPinned(filename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService acs = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean b = (Boolean) result;
            // Rows are redrawn only for a run that was not cancelled and changed at least one
            // entry.
            if (!isCancelled() && b.booleanValue()) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter ada = activity.playlistView.getAdapter();
                    if (ada != null) {
                        ada.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
