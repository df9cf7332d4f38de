/*
 * Runs a radio playlist screen. It builds or loads a list of stations, shows it in a RecyclerView,
 * and sends playback commands to a bound AudioService while the control bar mirrors that service's
 * state. When the track arrays are expandable, the playlist comes from Radio105968_PlaylistManager
 * through LOAD, EXPAND and SAVE intents, and the answers arrive as local broadcasts. Otherwise
 * onCreate builds it from resource arrays. onStart binds and registers receivers and onStop undoes
 * both. The service connection and the playlist-arrival path run the same one-shot auto-play
 * check, so whichever comes second can start playback.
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

public class Radio105968 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Cache index name handed to AudioCacheService.ensureLoaded once the cache service connection
     * is established.
     */
    private static final String CACHE_FILENAME = "Radio105968_cache.dat";
    /**
     * Playlist file the manager loads, saves and writes after expanding. It is also used to build
     * the reload intent that travels with a download-then-play request.
     */
    private static final String PLAYLIST_FILENAME = "Radio105968_playlist.json";
    /**
     * Legacy managed-dialog ids. They go to showDialog, are built in onCreateDialog and are
     * refilled in onPrepareDialog on each show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Bundle keys for onSaveInstanceState and onCreate. Together they let an open or pending
     * track-info dialog, the status line and the refresh spinner survive recreation.
     */
    private static final String STATE_TRACK_INFO_SHOWING = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_PENDING = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_REFRESH = "NeedRefreshAction";
    private static final String STATE_EXPAND = "PlaylistIsExpandable";
    /**
     * These three codes are both the value passed to requestPermissions and the switch key that
     * picks the RingtoneManager type, in ensureStorageAndSetRingtone and in
     * onRequestPermissionsResult.
     */
    private final static int PERMISSIONS_REQUEST_WRITE_SETTINGS_RINGTONE = 1;
    private final static int PERMISSIONS_REQUEST_WRITE_SETTINGS_NOTIFICATION = 2;
    private final static int PERMISSIONS_REQUEST_WRITE_SETTINGS_ALARM = 3;
    /**
     * Request code for the system write-settings screen, read back in onActivityResult. It is kept
     * apart from 1 to 3 so the two permission paths cannot be confused.
     */
    private final static int REQUEST_PERMISSION_CODE = 50;
    /**
     * The first two keys live in the shared "AudioActivity" preferences file; the last three live
     * in this activity's own getPreferences store.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Extra keys understood by the playlist manager service, used when asking it to expand the
     * playlist from resource arrays and to load or save a file.
     */
    private static final String STREAM_FILES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID";
    private static final String STREAM_TITLES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID";
    private static final String STREAM_DESCRIPTIONS_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String STREAM_TRACK_TYPES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String STREAM_FILENAME = "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME";
    private static final String STREAM_SAVE_AFTER_EXPANDING = "com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It is sent as the maximum age for a playlist
     * load. onCreate sends 0 instead when a track-info dialog is being restored.
     */
    private static final int STREAM_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * Static, so every instance of this activity shares one helper for the parent-reachability
     * check.
     */
    static private AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    private static boolean sPlaybackEnabled = true;
    private int mToolbarPrimaryColor;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog's description. onSaveInstanceState captures
     * it and onPrepareDialog restores it.
     */
    int trackInfoScrollY;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks touch
     * dialogs and views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Binding gives direct access to the service. From here the screen stays in sync with it and
     * the pending auto-play is considered.
     */
    private ServiceConnection audioServiceConnection = (new ServiceConnection() {
        // The binder's serviceReference may yield null, so audioService is checked before each
        // use. updatePlaybackViews runs first so the controls reflect whatever the service is
        // already doing.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackViews();

            if (audioService != null) {
                // A paused service on this same playlist makes the elapsed-time view blink.
                if (isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases for syncing playlists. A service with no playlist, or an empty one,
                // gets ours. A service already on the same playlist gives us its instance, so
                // indexes and playback state are shared and the adapter shows it. A different
                // playlist is left alone.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track index from the launching intent takes priority over the plain
                // start-up auto-play. Playback restarts only if the service is stopped, or paused
                // on another playlist. Both flags are cleared either way, so this runs at most
                // once.
                if (autoPlayTrackIndex >= 0) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the flag is reset; audioService keeps its last reference until onDestroy clears it.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    });
    private ServiceConnection cacheServiceConnection = (new ServiceConnection() {
        // selectFile is called before ensureLoaded, so the named file is chosen before the cache
        // index is loaded.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.ensureLoaded(CACHE_FILENAME);
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The pending cache request is dropped with the binding.
            trackInfoLoader = null;
        }
    });
    /**
     * Each timer tick flips the elapsed-time view between visible and invisible. stopBlinking
     * restores VISIBLE so the view never stays hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(trackInfoBlink ? View.VISIBLE : View.INVISIBLE);
                trackInfoBlink = !trackInfoBlink;
            }
        }
    });
    /**
     * Self-rescheduling progress loop. Each run reads the service position, updates the seek bar
     * if present and the elapsed text, and posts itself again after 1000 ms only while the service
     * is playing. Stopping playback therefore ends the loop on its next run.
     */
    private Runnable progressRunnable = (new Runnable() {
        public void run() {
            if (audioService != null) {
                if (progressSeekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means none is known. SeekBar clamps the -1 to its minimum,
                    // and the text shows "0:00".
                    if (pos != -1) {
                        progressSeekBar.setProgress(pos);
                        setElapsedText(TimeFormatter.format(pos));
                    } else {
                        progressSeekBar.setProgress(pos);
                        setElapsedText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Without a seek bar, the loop is posted on the time view instead, so the text
                    // keeps updating.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setElapsedText(TimeFormatter.format(pos));
                    } else {
                        setElapsedText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    });
    /**
     * Track-info fields are filled before DIALOG_TRACK_INFO is shown. onPrepareDialog reads them,
     * and they are saved in the Bundle so a rotated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is Parcelable so a fetch in progress can be restarted
     * after recreation; onCreate treats a restored value as a pending dialog.
     */
    AudioItem pendingItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Last stream URI whose listener lookup failed with code -1 or -3. isNewHtml skips the network
     * lookup for that URI until another URI fails. It is volatile because the failure callback may
     * run off the main thread.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means no station name chosen yet. onCreate replaces it with StationNames.getDefaultId,
     * and the share fallbacks use it.
     */
    int appNameId = -1;
    boolean showingTrackInfo;
    private boolean playlistExpandable;
    /**
     * True only for a fresh start not opened from a notification. It is consumed by the first
     * auto-play check.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    private CacheRequest trackInfoLoader;
    private SeekBar progressSeekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Pending ringtone request. The code is one of 1 to 3 and the track is a list position; -1 in
     * both means none. Every exit of the permission flow, whether granted, refused or cancelled,
     * resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestTrack = -1;
    private Toast toast = null;
    private int currentColor = 0xdfffffff;
    private int contentColor = 0xdfffffff;
    private boolean serviceBound = false;
    /**
     * Set before bindService so a second onStart cannot bind again while the connection callback
     * is still pending. onStop clears it together with serviceBound.
     */
    private boolean serviceBindingRequested = false;
    private boolean cacheBound;
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Set when the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu replays it once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is true when the playlist is
     * expandable, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean trackInfoBlink = false;
    private String statusText;
    private int displayRotation = -1;
    /**
     * Track to play on launch, taken from the "AutoPlayTrack" extra only when there is no saved
     * state. -1 means none.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Lower-casing "Radio" and appending "_event" yields "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the shared and now-playing line. With title "Song", album "A", no artist and year
     * "1999" it yields "Song (A, 1999)". With no album, artist "B" and year "2001" it gives "Song
     * (B, 2001)". An empty title falls back to the bare URI. The result is always wrapped in the
     * listening_to format, with an empty argument for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of album, artist or year
                // is non-empty, so "Song" alone stays "Song".
                if (showAlbum || showArtist || showYear) {
                    title += " (";
                    if (showAlbum) {
                        title += album;
                        if (showArtist) {
                            title += ", " + artist;
                        }
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (showArtist) {
                            title += artist;
                            if (showYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (showYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                // Shareable items get their URI appended after a space, for example "Song (A) "
                // followed by the URI.
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingText = title;
            } else {
                // With no title, the URI alone is used, without the extras or the share suffix.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                    nowPlayingText = title;
                }
            }
        }
        String fullStatus = getString(R.string.listening_to, nowPlayingText);
        return fullStatus;
    }

    /**
     * Records the pending request first, so the permission callbacks know which type and track to
     * resume. Without storage permission it asks directly, using the type as the request code, or
     * first shows the rationale dialog if the platform says to. With permission granted it sets
     * the sound at once and clears the pending request.
     */
    private void ensureStorageAndSetRingtone(final int type, final int trackNumber) {
        permissionRequestCode = type;
        permissionRequestTrack = trackNumber;
        if (ContextCompat.checkSelfPermission(Radio105968.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // permissionRequestCode still equals type here, so
                                        // onRequestPermissionsResult maps the answer back to the
                                        // right ringtone kind.
                                        ActivityCompat.requestPermissions(Radio105968.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // A refusal, or any button other than OK, drops the pending
                                    // request.
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestTrack = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Radio105968.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps each request code to its RingtoneManager type; codes outside 1 to 3 do nothing
            // but are still cleared.
            switch (type) {
                case PERMISSIONS_REQUEST_WRITE_SETTINGS_RINGTONE:
                    setRingtoneFromItem(trackNumber, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_WRITE_SETTINGS_NOTIFICATION:
                    setRingtoneFromItem(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_WRITE_SETTINGS_ALARM:
                    setRingtoneFromItem(trackNumber, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestTrack = -1;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A primary color of -1 means none was supplied, so the control bar keeps its layout
     * background. The body text color still goes to applyThemeColor, which reads the theme itself
     * when that color is -1 too.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor) {
        if (primaryColor != -1) {
            mToolbarPrimaryColor = primaryColor;
            final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(mToolbarPrimaryColor);
            }
        }
        applyThemeColor(bodyTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio105968_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Asks the shared navigation helper whether a parent screen can be reached under the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Handles the return from the system write-settings screen. If writing is now allowed and a
     * request is pending, the ringtone flow resumes through the storage-permission step. Otherwise
     * the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PERMISSION_CODE) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (permissionRequestTrack != -1)) {
                    ensureStorageAndSetRingtone(permissionRequestCode, permissionRequestTrack);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control-bar taps. Previous and next go to the service when it is on this playlist; otherwise
     * they only move this playlist's cursor and redraw the list. Play hands the playlist to the
     * service and starts at the playlist's current index, or at 0 with no playlist. Play, pause
     * and stop do nothing until the service is bound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int controlId = view.getId();
            if (controlId == R.id.prev) {
                if (isCurrentPlaylist()) {
                    // isCurrentPlaylist has already confirmed audioService is non-null.
                    Intent audioServiceIntent = new Intent(audioService.getPreviousAction(), null, Radio105968.this, audioService.getClass());
                    startService(audioServiceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio105968.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (controlId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, Radio105968.this, audioService.getClass());
                    int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    audioServiceIntent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", playIndex);
                    audioServiceIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
                    startService(audioServiceIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (controlId == R.id.pause) {
                if (audioService != null) {
                    Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, Radio105968.this, audioService.getClass());
                    startService(audioServiceIntent);
                }
            } else if (controlId == R.id.stop) {
                if (audioService != null) {
                    Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, Radio105968.this, audioService.getClass());
                    startService(audioServiceIntent);
                }
            } else if (controlId == R.id.next) {
                if (isCurrentPlaylist()) {
                    Intent audioServiceIntent = new Intent(audioService.getNextAction(), null, Radio105968.this, audioService.getClass());
                    startService(audioServiceIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio105968.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (controlId == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and shows the new state as a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (controlId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF. With no playlist
                // the current mode counts as OFF, so the first tap selects ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id carries the list position, and the group id selects the action (see
        // onCreateItemContextMenu). Id -1 goes to the superclass.
        int trackNumber = item.getItemId();
        if (trackNumber != -1) {
            switch (item.getGroupId()) {
                // Only records the item and opens the progress dialog; the actual fetch starts in
                // onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
                case 6:
                    // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNumber);
                        if (audioItem != null) {
                            boolean isLive = audioItem.type.isLive();
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Ringtone: write-settings access comes first (required from Android M), then
                // storage permission, then the service call.
                case 1:
                    // ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetRingtone(PERMISSIONS_REQUEST_WRITE_SETTINGS_RINGTONE, trackNumber);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_SETTINGS_RINGTONE, trackNumber);
                        }
                    }
                    break;
                // Builds the share text for this row. If it comes out empty, the station name is
                // used instead. A missing playlist or item shows an error toast and starts no
                // share.
                case 4:
                    // share
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        int error = -1;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackNumber);
                            if (audioItem != null) {
                                String statusText = buildNowPlayingText(audioItem);
                                if (statusText.length() == 0) {
                                    statusText = getString(R.string.listening_to, StationNames.getName(this, appNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                            } else {
                                error = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            error = R.string.error_no_playlist;
                        }
                        if (error != -1) {
                            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 2:
                    // notification sound
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetRingtone(PERMISSIONS_REQUEST_WRITE_SETTINGS_NOTIFICATION, trackNumber);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_SETTINGS_NOTIFICATION, trackNumber);
                        }
                    }
                    break;
                case 3:
                    // alarm sound
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetRingtone(PERMISSIONS_REQUEST_WRITE_SETTINGS_ALARM, trackNumber);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_SETTINGS_ALARM, trackNumber);
                        }
                    }
                    break;
                // Resets a track's saved position. If the service is currently on this exact
                // track, its playback position is reset as well. The cached progress goes to 0
                // whenever the cache service is bound, and the list redraws only when something
                // changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        boolean hasCurrentTrackAt = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackNumber);
                        if (hasCurrentTrackAt) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(trackNumber), 0);
                            }
                            updated = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(trackNumber), 0);
                                updated = true;
                            }
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Pause and stop act only when the row is the service's current track on this same
                // playlist.
                case 16:
                    // pause
                    if (audioService != null && playlist != null) {
                        boolean hasCurrentTrackAt = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackNumber);
                        if (hasCurrentTrackAt) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, Radio105968.this, audioService.getClass());
                            startService(audioServiceIntent);
                        }
                    }
                    break;
                // Play and resume share one path; playTrack selects the row and starts it.
                case 14:
                case 15:
                    // play / resume
                    playTrack(trackNumber);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 17:
                    // stop
                    if (audioService != null && playlist != null) {
                        boolean hasCurrentTrackAt = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackNumber);
                        if (hasCurrentTrackAt) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, Radio105968.this, audioService.getClass());
                            startService(audioServiceIntent);
                        }
                    }
                    break;
                // Download, then play. A PLAY intent carrying the track index, playlist id,
                // manager action prefix and title is wrapped in a PendingIntent and passed with
                // the download request. That intent also carries a second PendingIntent that
                // reloads the playlist file. Each PendingIntent gets its own code from
                // RequestCodes.next().
                case 11:
                    // download, then play when finished
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNumber);
                        // Live streams and items not marked downloadable are skipped without
                        // feedback.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            int id = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String pendingTitle = audioItem.title;

                            Intent autoPlayIntent = new Intent("com.fenvanix.vancouvercanada.audio.action.PLAY", null,
                                    Radio105968.this, AudioService.class);
                            autoPlayIntent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", trackNumber);
                            autoPlayIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                autoPlayIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio105968_PlaylistManager.getActionPrefix());
                            if ((pendingTitle != null) && (!pendingTitle.isEmpty())) {
                                autoPlayIntent.putExtra("com.fenvanix.vancouvercanada.extra.TITLE", pendingTitle);
                            }
                            Intent autoPlayLoadPlaylistIntent = Radio105968_PlaylistManager.createLoadIntent(Radio105968.this, PLAYLIST_FILENAME);
                            autoPlayIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Radio105968.this, RequestCodes.next(), autoPlayLoadPlaylistIntent, 0));

                            PendingIntent autoplayOnCompleteIntent = PendingIntent.getService(Radio105968.this, id, autoPlayIntent, 0);

                            if (autoplayOnCompleteIntent != null) {
                                // The bound cache service is called directly. Without it, an
                                // intent carries the same URI, autoplay flag and PendingIntent to
                                // the service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, autoplayOnCompleteIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY_INTENT", autoplayOnCompleteIntent);
                                    startService(cacheIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Radio105968.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // queue download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNumber);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback as for
                // download and delete.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackNumber);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 19:
                    // delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNumber);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Unknown groups, and item id -1, go to the superclass.
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio105968_activity_title);

        // Replaces the stub with the radio control layout. NO_ID keeps the id declared in that
        // layout rather than forcing the stub's id onto it.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();
            if (controls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and cached; setPlayPauseVisible reuses the same fields.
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

        // The list uses a fixed-size vertical layout. Its adapter is attached later, in
        // refreshPlaylistView, once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = StationNames.getDefaultId(this);
        }

        // pendingInfo is true when a track-info dialog was showing or a fetch was pending before
        // recreation. In that case the playlist is loaded with a maximum age of 0 instead of one
        // day.
        boolean pendingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_TRACK_INFO_SHOWING);
            lastBadHtml = savedInstanceState.getString(STATE_TRACK_INFO_LAST_BAD_HTML);
            pendingInfo = (showingTrackInfo);
            pendingItem = savedInstanceState.getParcelable(STATE_TRACK_INFO_PENDING);
            if (pendingItem != null) {
                pendingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_EXPAND);
        }

        boolean fromNotification = false;
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // Reading the auto-play extra only without saved state stops a rotation from replaying
            // the launch request.
            autoPlayTrackIndex = (savedInstanceState == null) ? activityIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = (savedInstanceState == null && !fromNotification);
        // If the manager is idle, an expandable playlist is requested by LOAD and arrives through
        // PlaylistManagerReceiver. A fixed one is built here from the four resource arrays and
        // shown immediately. If the manager is busy, the code waits for its broadcast, and the
        // spinner is shown when it is expanding.
        if (!Radio105968_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio105968_track_types, R.array.Radio105968_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistAfter(pendingInfo ? 0 : STREAM_MAX_AGE_MILLISECS);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio105968/radio_playlist_479404_504518_105968";
                builder = builder.withResources(this, R.array.Radio105968_track_files, R.array.Radio105968_track_titles,
                        R.array.Radio105968_track_descriptions, R.array.Radio105968_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Radio105968_track_types, R.array.Radio105968_track_files);
            }
            if (Radio105968_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor read the text color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Indeterminate progress while info is fetched. Cancelling it aborts the task and
            // clears the pending item, but only when a task is actually running.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(Radio105968.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position. OK and cancel both clear showingTrackInfo, so the
                // dialog is not restored later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share is pinned as an action when shareMenuVisible, otherwise removed. Refresh is kept only
     * when needRefreshAction, and if a spinner was requested before the menu existed it is started
     * now. With no refresh action the stored item is cleared so the spinner helpers do nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info task and drops the service reference before the superclass tears
     * down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share text priority: the service's now-playing text, unless it is the no_track text, plus
     * the item URI when shareable. Without a service track, the playlist's current item is used.
     * If still empty, the station name is used. Refresh saves the scroll position, then expands.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Radio105968.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, since refreshPlaylistView scrolls
                // back to it when the new playlist arrives.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String status = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackInfo = audioService.getCurrentItem();
                    if (trackInfo != null && trackInfo.isShareable()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += trackInfo.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        status = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, StationNames.getName(this, appNameId));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(sharingIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, Radio105968.this, audioService.getClass());
                    startService(audioServiceIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the first visible row and, with a playlist, its playback state and current index.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each optional field (artist, album, year, stream details, description) shows its
                // heading, divider and text only when non-empty, and is hidden with GONE
                // otherwise. The title falls back to the track_has_no_title text.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog lays out its
                            // content; scrolling earlier would be clamped to the unmeasured
                            // height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                // Starts the fetch for the recorded item. A live stream whose URI is not the last
                // failed one gets a listener-statistics task; a known-bad URI shows the dialog
                // straight away with empty stats. Other tracks have their tags read from the asset
                // file descriptor or from the remote URI.
                final AudioItem item = pendingItem;
                if (item != null) {
                    boolean isLiveStream = item.type.isLive();

                    if (isLiveStream) {
                        String streamInfoUrl = item.uri;
                        boolean tryStreamInfo = isNewHtml(streamInfoUrl);
                        if (tryStreamInfo) {
                            final StreamInfoTask2.ResultListener streamInfoResult = new StreamInfoTask2.ResultListener() {
                                public void onResult(ListenerStats listenerStats) {
                                    showTrackInfo(item, listenerStats);
                                }

                                public void onError(String url, int code) {
                                    // Only codes -1 and -3 mark the URI, so later requests for it
                                    // skip the lookup.
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = item.uri;
                                    }
                                }
                            };

                            Radio105968.this.pendingItem = item;
                            StreamInfoTask2 task = new StreamInfoTask2(streamInfoResult);
                            pendingTask = task;
                            task.execute(new String[]{streamInfoUrl});

                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        Radio105968.this.pendingItem = item;
                        // Shared by both tag readers. It clears the pending state and removes the
                        // progress dialog first, then shows a toast for null details or fills the
                        // fields and opens the info dialog.
                        final TrackDetailsListener trackInfoResult = new TrackDetailsListener() {
                            public void onTrackInfo(TrackDetails details) {
                                Radio105968.this.pendingTask = null;
                                Radio105968.this.pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                // No details means the tags could not be read.
                                if (details == null) {
                                    showToast(getString(R.string.unable_to_get_track_info));
                                    return;
                                }
                                // An empty tag title falls back to the playlist title, and the
                                // description always comes from the playlist item.
                                trackInfoTitle = details.title.length() > 0 ? details.title : item.title;
                                trackInfoAlbum = details.album;
                                trackInfoArtist = details.artist;
                                trackInfoYear = details.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(trackInfoResult);
                            pendingTask = task;

                            try {
                                // Asset names are relative to the playlist folder: folder "music"
                                // with URI "a.mp3" opens "music/a.mp3", while a null or empty
                                // folder opens "a.mp3".
                                String filename = item.uri;
                                String f = playlist != null ? playlist.folder : null;
                                if (f != null && !"".equals(f)) {
                                    filename = f + "/" + filename;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                        } else {
                            StreamInfoTask task = new StreamInfoTask(trackInfoResult);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No recorded item, for example after a restore with nothing pending, so the
                    // empty progress dialog is dismissed on the next loop pass.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone kind passed by ensureStorageAndSetRingtone. A grant sets
     * the sound for the stored track. The pending request is cleared in all cases, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_SETTINGS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_WRITE_SETTINGS_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_WRITE_SETTINGS_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Returning from the background re-syncs an expandable playlist from the manager's recorded
     * status. EXPANDED asks for a fresh expansion and SAVED reloads the file with the one-day
     * maximum age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        PlaylistStatus playlistStatus;
        if (playlistExpandable) {
            AdManager.refresh();
            playlistStatus = Radio105968_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistAfter(STREAM_MAX_AGE_MILLISECS);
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
        // Marks a configuration change in progress; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(STATE_TRACK_INFO_PENDING, pendingItem);
        }
        outState.putString(STATE_TRACK_INFO_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_TRACK_INFO_SHOWING, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open; otherwise the last
        // stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(STATE_REFRESH, needRefreshAction);
        outState.putBoolean(STATE_EXPAND, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds to the service with a START action and auto-create, unless a bind is already done or
     * requested. The three local receivers are each registered only if not already held, so
     * repeated onStart calls do not stack registrations. updatePlaybackViews then redraws from
     * whatever service is already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindingRequested) {
            serviceBindingRequested = true;
            Intent audioServiceIntent = new Intent("com.fenvanix.vancouvercanada.audio.action.START", null,
                    Radio105968.this, AudioService.class);
            audioServiceIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.vancouvercanada.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.Radio105968.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105968.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105968.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackViews();

    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds, unregisters all three receivers and collapses the refresh
     * spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio105968_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindingRequested = false;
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

        // Dropping the title view makes the next updatePlaybackViews set the title again, since it
        // writes the title only when this field is null.
        trackTitleView = null;
        progressSeekBar = null;

        hideRefreshMenu();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The item id of each entry is the row position and the group id picks the action in
     * onContextItemSelected. The ringtone entry appears only on devices with a phone radio, and
     * the info entry only when the row has an item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasCellular()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * False for null or for the URI that last failed a listener lookup, so a failing stream is not
     * queried again on every request.
     */
    private boolean isNewHtml(String url) {
        boolean result = url != null && !url.equals(lastBadHtml);
        return result;
    }

    /**
     * True only with the cache service bound, a non-empty path, and the mapped local file present
     * on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getLocalPath(path)).exists();
    }

    /**
     * Before Android M no runtime check exists, so writing system settings is treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean writeSettingsGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettingsGranted = Settings.System.canWrite(Radio105968.this);
        }
        return writeSettingsGranted;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no cellular; unknown types, or a missing TelephonyManager,
     * count as cellular.
     */
    private boolean hasCellular() {
        boolean cellular = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_CDMA:
                case TelephonyManager.PHONE_TYPE_GSM:
                case TelephonyManager.PHONE_TYPE_SIP:
                    break;
                case TelephonyManager.PHONE_TYPE_NONE:
                    cellular = false;
                    break;
            }
        }
        return cellular;
    }

    /**
     * Stores the pending request, then asks for confirmation. OK opens the system write-settings
     * page for this package, with the result delivered to onActivityResult under
     * REQUEST_PERMISSION_CODE. Cancel, back, or any other button clears the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int item) {
        permissionRequestCode = requestCode;
        permissionRequestTrack = item;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvanix.vancouvercanada"));
                                startActivityForResult(intent, REQUEST_PERMISSION_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                }
        );
    }

    /**
     * Asks the manager to load the playlist file if it is no older than millisecs. The outcome
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and NOT_LOADED triggers an
     * expansion.
     */
    private void loadPlaylistAfter(long millisecs) {
        Intent playlistManagerIntent = new Intent("com.fenvanix.vancouvercanada.Radio105968.PlaylistManager.action.LOAD", null,
                Radio105968.this, Radio105968_PlaylistManager.class);
        playlistManagerIntent.putExtra(STREAM_FILENAME, PLAYLIST_FILENAME);
        playlistManagerIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);
        startService(playlistManagerIntent);
    }

    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.fenvanix.vancouvercanada.Radio105968.PlaylistManager.action.SAVE", null,
                Radio105968.this, Radio105968_PlaylistManager.class);
        playlistIntent.putExtra(STREAM_FILENAME, PLAYLIST_FILENAME);
        // The playlist is handed over through the manager's static slot before the SAVE intent is
        // sent, so the service finds it when it handles the intent.
        Radio105968_PlaylistManager.setLoadedPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Runs from task callbacks, so all dialog and field work is posted to the main handler. With
     * stats, the title becomes the item title, two line separators, and the current song, for
     * example "Station", blank line, "Song". The details list status, listeners, peak, maximum and
     * bitrate. Without stats, only the item title and description are shown.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats listenerStats) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String details = "";
                    // ListenerStats.empty() is compared by reference, so only that exact instance
                    // counts as no statistics.
                    if (listenerStats != null && listenerStats != ListenerStats.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = listenerStats.getSongTitle().length() > 0 ? item.title + newLine + newLine + listenerStats.getSongTitle() : item.title;
                        details = getString(listenerStats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, listenerStats.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, listenerStats.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, listenerStats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = details;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which can be different
     * objects, then persists it for getPlaylistMode. A toast appears only for a non-empty status,
     * so the menu callers, which pass null, change it silently.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Same pattern as setPlaylistMode, but the service is updated through its setter rather than
     * through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * One listener handles both buttons; callers switch on which to tell OK from Cancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown, and play hidden, only when playback is active and the service is on this
     * playlist; in every other case play is visible.
     */
    private void setPlayPauseVisible(boolean playPauseActive) {
        boolean playActive = playPauseActive && isCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A single Toast is reused, so rapid messages replace the text on screen instead of queuing
     * one toast each. Null or empty text shows nothing.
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
     * -1 means no color was given, so the toolbar theme's text color is used if that theme
     * resolves; otherwise the previous color stays. contentColor is derived as the theme's accent,
     * with currentColor as fallback. Play, pause and stop are tinted with SRC_IN, and both text
     * views recolored.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == -1) {
            int themeAttrRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttrRes != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttrRes));
                currentColor = textColor;
            }
        } else {
            currentColor = textColor;
        }
        contentColor = currentColor;
        int themeAttrRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttrRes != 0) {
            contentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttrRes), currentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track = (TextView) findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(currentColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(currentColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTrackTitle(String title) {
        // Stored even when no view exists yet, so the text can be saved and restored in onCreate.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Checks, in order: external storage mounted, playlist present, index valid, item not a live
     * stream, and a phone radio for the ringtone type only. Each failure shows its own toast. On
     * success the item, playlist folder and type go to SetRingtoneService.
     */
    private void setRingtoneFromItem(int trackNumber, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackNumber)) {
                    item = playlist.getItem(trackNumber);
                }
                if (item != null) {
                    boolean isLiveStream = item.type.isLive();
                    if (isLiveStream) {
                        Toast.makeText(Radio105968.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasCellular() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent setRingtoneIntent = new Intent(Radio105968.this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(Radio105968.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Radio105968.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio105968.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio105968.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        String label = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    private void setElapsedText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor, then takes the item from the adapter, so nothing plays without an
     * adapter or a valid row. Clearing the title view lets the next view update show the new
     * title. If the service is not bound yet, the same PLAY intent is used to bind.
     */
    private void playTrack(int trackNumber) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(trackNumber);
        }

        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, Radio105968.this, audioService.getClass());
                audioServiceIntent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", trackNumber);
                startService(audioServiceIntent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindingRequested = true;
                    bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackViews();
                }
            }
        }
    }

    /**
     * Seeds the manager's static slot with a playlist built from path and modes only, without
     * resource arrays. The intent carries the four array ids and the file name, with
     * save-after-expanding set. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast hides it.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.fenvanix.vancouvercanada.Radio105968.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio105968_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio105968/radio_playlist_479404_504518_105968";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio105968_PlaylistManager.setLoadedPlaylist(builder.build());

        playlistIntent.putExtra(STREAM_FILES_RES_ID, R.array.Radio105968_track_files);
        playlistIntent.putExtra(STREAM_TITLES_RES_ID, R.array.Radio105968_track_titles);
        playlistIntent.putExtra(STREAM_DESCRIPTIONS_RES_ID, R.array.Radio105968_track_descriptions);
        playlistIntent.putExtra(STREAM_TRACK_TYPES_RES_ID, R.array.Radio105968_track_types);
        playlistIntent.putExtra(STREAM_FILENAME, PLAYLIST_FILENAME);
        playlistIntent.putExtra(STREAM_SAVE_AFTER_EXPANDING, true);

        startService(playlistIntent);
        showRefreshMenu();
    }

    /**
     * The first call creates the adapter with this activity as click and menu listener, and later
     * calls swap the playlist into it. The list then scrolls to the row saved by
     * savePlaybackState, or row 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(Radio105968.this, Radio105968.this, Radio105968.this,
                        playlist, R.layout.audio_list_row_radio105968));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = Radio105968.this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (playlist != null && audioService != null) {

                // Here auto-play restarts only when the service is stopped, or is paused on a
                // different playlist. Otherwise what the service is doing is left running. Either
                // way the request is used up.
                if (autoPlayTrackIndex >= 0) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean restart = audioService.isStopped()
                            || (audioService.isPaused() && !isSamePlaylist);
                    if (restart) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean restart = audioService.isStopped()
                            || (audioService.isPaused() && !isSamePlaylist);
                    if (restart) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }
    }

    private android.content.SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.fenvanix.vancouvercanada.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored mode name wins; Enum.valueOf throws if the stored name no longer matches a
     * constant. Otherwise the mode falls back to this playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = getAudioPreferences().getString(PREF_PLAYLIST_MODE, null);
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaybackState() {
        int firstVisible;
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, so 0 is saved instead.
            firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = Radio105968.this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstVisible);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with a bound service and a playlist the service reports as the same; most control
     * and broadcast handling depends on it.
     */
    private boolean isCurrentPlaylist() {
        return (audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Takes over the service's position in a freshly loaded playlist when it shows the same tracks.
    private void setLoadedPlaylistState(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service playlist already matches the current one, the index search is
                // skipped and only the state is copied. A service on an unrelated playlist returns
                // early, leaving both untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item. Otherwise that item is searched for in the loaded list by identity and
                    // then by URI. For example, an item at 3 that moved to 5 gives index 5. An
                    // index of -1 leaves the loaded cursor unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playbackState = audioService.getState();
            }
            // Reached also when the service had no playlist, so the loaded one is always handed
            // over in that case.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    private void startBlinking() {
        // Starts toggling the elapsed-time view; the Paused broadcast and the connection callback
        // use this.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Visibility is restored only when the view exists; a blinking pass that left it INVISIBLE
        // is undone here.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if it is not cached, sets it to 0 and shows "0:00", as used for the
     * Stopped state.
     */
    private void resetProgress() {
        if (progressSeekBar == null) {
            progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressSeekBar != null) {
            progressSeekBar.setProgress(0);
        }
        setElapsedText("0:00");
    }

    /**
     * Does nothing unless the service is on this playlist. With a track loaded, it refreshes the
     * elapsed time and starts the one-second progress loop while playing. The play/pause choice
     * follows isPlaying.
     */
    private void updatePlaybackViews() {
        if (audioService != null && isCurrentPlaylist()) {
            boolean hasTrack = audioService.hasTrack();
            if (hasTrack) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setElapsedText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setElapsedText("0:00");
            }
            boolean controlsVisible = audioService.isPlaying();
            setPlayPauseVisible(controlsVisible);
        }
    }

    /**
     * Broadcasts are ignored unless the service is on this playlist, so another screen's playback
     * does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylist()) {
                return;
            }
            if ("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.STATE");
                intent.getIntExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        resetProgress();
                        setPlayPauseVisible(false);
                        stopBlinking();
                        // The title is blanked when playback stops, unless it already shows the
                        // no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if (progressSeekBar != null) {
                            progressSeekBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        break;
                    case Playing:
                        updatePlaybackViews();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        startBlinking();
                        break;
                }
                // Each state change redraws the list so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressSeekBar != null) {
                    int position = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(position);
                    setElapsedText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
                    setElapsedText(TimeFormatter.format(position));
                }
            } else if ("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String displayText = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track text. If the service is stopped, any other
                // text is blanked unless the title already shows no_track.
                if (displayText == null || displayText.length() == 0) {
                    displayText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        displayText = "";
                    }
                }
                setTrackTitle(displayText);
            } else if ("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvanix.vancouvercanada.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.ERROR_MESSAGE");
                // Error messages replace the title; a broadcast without a message changes nothing.
                if (error != null) {
                    setTrackTitle(error);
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
            } else if ("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the manager's playlist, reset repeat to OFF
     * and reapply the stored shuffle mode. Each then syncs the service position, redraws and hands
     * the playlist over. isSamePlaylist is computed before the swap and is true when the service
     * has no playlist. LOADED also saves and restarts blinking; EXPANDED hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.vancouvercanada.Radio105968.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSamePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isSamePlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio105968_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setLoadedPlaylistState(playlist);

                    refreshPlaylistView();
                    savePlaylist();

                    if (isSamePlaylist) {
                        // isSamePlaylist can be true only when audioService was non-null above.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackViews();
                    if (audioService != null) {
                        if (isCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.fenvanix.vancouvercanada.Radio105968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.fenvanix.vancouvercanada.Radio105968.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isSamePlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio105968_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // No save follows here because the expand request already asked the manager to
                    // save after expanding.
                    setLoadedPlaylistState(playlist);

                    refreshPlaylistView();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshMenu();
            } else if ("com.fenvanix.vancouvercanada.Radio105968.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvanix.vancouvercanada.Radio105968.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // Enum.valueOf throws on an unknown status name. Only an expansion error hides
                    // the spinner; saving and loading errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * With the refresh item present, its action view is expanded to show progress. Otherwise
     * startProgressWhenReady is set so onCreateOptionsMenu starts it later.
     */
    private void showRefreshMenu() {
        boolean needReadyWait;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needReadyWait = false;
        } else {
            needReadyWait = true;
        }
        startProgressWhenReady = needReadyWait;
    }

    /**
     * Also clears the deferred request, so a menu rebuilt later does not start the spinner again.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Background pass that reconciles cache records with the playlist. A pinned entry whose file
     * is gone is unpinned. A downloaded entry is pinned if its file exists, else reset to NONE.
     * With the service present, queued items are downloaded when allowed and stale PLAYING or
     * STREAMING marks become STOPPED. The current track is tagged STREAMING, PLAYING or PAUSED.
     * The loop checks isCancelled on each row.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio105968 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean modified = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheUsable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the empty item is used so no row
                    // counts as current.
                    AudioItem currentTrack = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; (i < playlistSize) && !isCancelled(); ++i) {
                        AudioItem trackInfo = activity.playlist.getItem(i);
                        if (trackInfo != null) {
                            String url = trackInfo.uri;
                            boolean isCurrentTrack = trackInfo.isSameAs(currentTrack);
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheInfo = activity.audioCacheService.getItem(url);
                                if (cacheInfo.pinned) {
                                    boolean isAvailable = cacheUsable && activity.isCachedFileAvailable(cacheInfo.fileName);
                                    if (!isAvailable) {
                                        activity.audioCacheService.setPinned(url, false);
                                        modified = true;
                                    }
                                } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isAvailable = cacheUsable && activity.isCachedFileAvailable(cacheInfo.fileName);
                                    if (isAvailable) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState state = cacheInfo.state;

                                // Queued items are downloaded only when allowed, downloadable and
                                // not live.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (trackInfo.isDownloadable()) {
                                        if (!trackInfo.type.isLive()) {
                                            activity.audioCacheService.downloadFile(trackInfo.uri);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
                                    // A playing or streaming mark on any row other than the
                                    // service's current track is reset to STOPPED.
                                    if (!isSamePlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            if (isSamePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the pin and file-presence checks run; play-state
                    // marks are left as they are.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; (i < playlistSize) && !isCancelled(); ++i) {
                        AudioItem trackInfo = activity.playlist.getItem(i);
                        if (trackInfo != null) {
                            String url = trackInfo.uri;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheInfo = activity.audioCacheService.getItem(url);
                                if (cacheInfo.pinned) {
                                    boolean isAvailable = cacheUsable && activity.isCachedFileAvailable(cacheInfo.fileName);
                                    if (!isAvailable) {
                                        activity.audioCacheService.setPinned(url, false);
                                        modified = true;
                                    }
                                } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isAvailable = cacheUsable && activity.isCachedFileAvailable(cacheInfo.fileName);
                                    if (isAvailable) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            // Reports whether any record changed, so onPostExecute can skip the redraw when
            // nothing did.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            // The list is redrawn only for an uncancelled run that changed records.
            if (!isCancelled() && modified) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
