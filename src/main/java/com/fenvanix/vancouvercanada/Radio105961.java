/*
 * Shows one radio playlist in a list and drives AudioService through binding, play, pause and stop
 * Intents, and three local broadcast receivers. The playlist comes from one of two places.
 * onCreate() can build it straight from the track resource arrays. When those resources need
 * expanding, the playlist manager service supplies it, and its LOADED and EXPANDED broadcasts
 * replace the playlist field, sync it into the service through syncServicePlaylist() and redraw
 * the list through refreshPlaylistView(). Auto-play of a requested track or of track 0 waits until
 * both the playlist and the bound service exist, so whichever of the two arrives last triggers it.
 * Track info passes through progress dialog 3, a background task and info dialog 2. Setting a
 * sound may pass through the write-settings screen and the storage permission request before
 * SetRingtoneService, with the request parked in pendingRingtoneType and pendingTrackIndex.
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
 * Activity that lists one radio playlist, binds to AudioService for playback and to the cache
 * service, and reacts to their local broadcasts. Playback controls only act on the service when it
 * holds a playlist that isSamePlaylist() as this one.
 */
public class Radio105961 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable() asks it, with the key "material", whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Set in onCreate(); onStart() registers all three receivers on it and onStop() unregisters
     * them, so they only hear broadcasts sent through the same in-process manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Last text handed to setTrackTitle(), kept even while the title view is missing. It is saved
     * and restored with the instance state, and compared with the no_track string to decide
     * whether a stop or an empty now-playing text should blank the title.
     */
    private String statusText;

    /**
     * Looked up lazily by setTrackTitle(). playTrack() and onStop() set it to null, and
     * updatePlaybackUi() only pulls the service's now-playing text while it is null, so a title
     * already set by a broadcast is not overwritten.
     */
    private TextView trackTitleView;
    /**
     * Looked up lazily by setCurrentTimeText(); the blinker toggles this view, and the progress
     * poller posts on it when there is no seek bar.
     */
    private TextView currentTimeView;
    /**
     * Only resetProgress() looks this view up, and onStop() drops it; while it is null, the poller
     * and POSITION_CHANGED broadcasts update the time text alone.
     */
    private SeekBar seekBar;

    /**
     * Created in onCreate(); refreshPlaylistView() makes its adapter, which is notified whenever
     * playback or cache state changes the rows.
     */
    protected RecyclerView recyclerView;
    /**
     * Used both to restore the saved scroll position and to read the first completely visible row
     * in savePlaylistState().
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Play and pause share one slot: when both exist, updatePlayPauseButtons() keeps exactly one
     * of them visible. onCreate() gives play, pause and stop this activity as click listener.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * True from onServiceConnected() until onStop() unbinds or the connection drops; onStop() only
     * unbinds while it is true.
     */
    private boolean serviceBound = false;
    /**
     * Taken from the binder's serviceReference on connection and set to null in onDestroy().
     * Callers test it for null, directly or through isPlayingThisPlaylist(), before use.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart() creates and registers it once, and onStop()
     * unregisters it and clears the field, so a second onStart() does not register a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Filled by cacheConnection. When it is null, the download and delete commands fall back to
     * starting AudioCacheService with DOWNLOAD or DELETE Intents; cancel and progress reset need
     * the bound instance.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Text for the track info dialog (id 2). setTrackInfo() or the tag listener in
     * onPrepareDialog() fills these before showDialog(2), and onPrepareDialog() copies them into
     * the rows, where a null or empty value hides its row. They are saved in the instance state so
     * a recreated dialog shows the same values.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog(2); onPrepareDialog() fills its rows and onSaveInstanceState()
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description, saved across recreation and re-applied after layout in
     * onPrepareDialog(). Each newly fetched result resets it to 0, so a new track starts at the
     * top.
     */
    int trackInfoScrollY;
    /**
     * URL whose stream stats request last failed. Because the field is volatile, a write from the
     * task's error callback is seen by the next read on any thread. While it equals a live item's
     * URL, that item's stats are not requested and the dialog opens without them.
     */
    volatile String lastBadHtml;
    /**
     * Background fetch feeding dialog 3. It is kept so that cancelling the progress dialog or
     * destroying the activity can cancel it, and it is cleared as soon as a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. It is parcelled into the instance state while set, so the
     * fetch can restart after recreation, and it is cleared once a result, an error or a cancel
     * comes back.
     */
    AudioItem gettingTrackInfoItem;

    /**
     * Same register-once pattern as audioServiceReceiver, for the ringtone service's results.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Last vibrant colour from onToolbarSwatchReady(), applied as the background of the music
     * controls.
     */
    private int toolbarColor;

    /**
     * Station name id for the fallback share text; -1 means unset, and onCreate() fills it from
     * StationNames.getDefaultId().
     */
    private int appNameId = -1;

    /**
     * One Toast reused by showToast(), so consecutive status messages share the same toast.
     */
    private Toast statusToast = null;
    /**
     * Colours for the playback controls; applyThemeColor() replaces these starting values from the
     * toolbar theme or the swatch.
     */
    private int textColor = -536870913;
    private int accentTextColor = -536870913;

    /**
     * Set when bindService() is called and cleared only by onStop() after unbinding, so onStart()
     * does not issue a second bind while one is pending.
     */
    private boolean bindRequested = false;
    /**
     * True when the track resources need expanding by the playlist manager, which then owns
     * loading, expanding and saving the playlist file. onStop() and onRestart() act only in that
     * case. The flag is saved with the instance state.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. The first of
     * onServiceConnected() or refreshPlaylistView() to see both playlist and service clears it
     * after deciding whether to play track 0.
     */
    private boolean startAutoPlay;

    /**
     * True between onRetainCustomNonConfigurationInstance() and the next onPause().
     */
    private boolean retainingInstance;
    /**
     * Sound request parked while a permission dialog or the write-settings screen is up; -1 means
     * none. Each outcome path resets both values to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Whether onCreateOptionsMenu() keeps the Refresh item; set when the playlist is expandable
     * and saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Gate the share context command and the toolbar share item; both start true.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Refresh item found in onCreateOptionsMenu(). It is null when the menu is not built yet or
     * has no Refresh item; the spinner methods expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Spinner request recorded while refreshMenuItem is still null. onCreateOptionsMenu() starts
     * the spinner when it is set, and the request survives recreation through the instance state.
     */
    private boolean startProgressWhenReady;

    /**
     * Phase of the blinker, flipped on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posted Runnables run there; task callbacks
     * post their dialog changes through it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * True while info dialog 2 should be visible. Its OK and cancel handlers clear it, and it is
     * saved so that onCreate() can load the playlist without accepting a cached copy.
     */
    boolean showingTrackInfo;
    /**
     * Cancelled and dropped in onStop().
     */
    private CacheSyncTask cacheTask;

    /**
     * Display rotation recorded in onCreate().
     */
    private int lastRotation = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest cacheStatusHelper;

    /**
     * All three start false, so onCreateItemContextMenu() adds no ringtone, notification or alarm
     * entries, and commands 1 to 3 fall through to break.
     */
    private boolean alarmAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    /**
     * Playlist shown by the list. It is built in onCreate() or replaced by the playlist manager
     * broadcasts, and it may be swapped for the service's own instance when both describe the same
     * playlist.
     */
    private Playlist playlist;
    /**
     * Player type preference, read in onStart().
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Track index from the launching Intent's AutoPlayTrack extra on a fresh start, -1 otherwise.
     * The first auto-play check that has both a playlist and a service consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for AudioService. On connect it refreshes the controls, adopts or seeds
     * the service's playlist, then runs the one-shot auto-play check.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            // A paused service on this playlist is shown by blinking the elapsed time.
            if ((audioService != null) &&
                isPlayingThisPlaylist() &&
                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) &&
                (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // The service may already hold this playlist; if so, use its copy
                if ((servicePlaylist != null) &&
                    (servicePlaylist.size() != 0)) {
                    // Adopting the service's instance means this list and the adapter share the
                    // object the service updates, so its index and state changes are visible here.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Like the other hand-overs in this class, it sets playerType to 3, the
                        // same value sent as the PLAYER_TYPE extra, and calls setAutoPlay(false).
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = ((AudioListAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // A missing or empty service playlist is replaced by this one; a different
                    // non-empty playlist in the service is left untouched.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // One-shot auto-play of the requested track. It only starts when the service is
                // stopped, or paused on another playlist, so running playback is not interrupted.
                // Example: autoPlayTrack 4 with the service paused on this same playlist plays
                // nothing, yet the request is still consumed.
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startAutoPlay = false;
                    // Returning here skips the track-0 auto-play below, since a specific track was
                    // requested.
                    return;
                }

                // Same rule for a fresh launch with no requested track, starting from track 0.
                if (startAutoPlay) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                    startAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy().
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.ensureLoaded("Radio105961_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheStatusHelper = null;
        }
    };

    // Toggles the elapsed time text on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(
        new Runnable() {
            @Override
            public final void run() {
                // Each tick shows the time when blinkVisible is true and hides it otherwise, then
                // flips the flag, so the first tick after a start hides the time if the flag was
                // false. A tick with no time view leaves the flag unchanged.
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Polls the service position once a second. It reschedules itself only while the service
     * reports playing, so the loop ends by itself on pause or stop; updatePlaybackUi() starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the time then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Posted on the seek bar here and on the time view below; a View's
                    // postDelayed() runs the Runnable on the UI thread.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    // Returning keeps the time-view-only branch below from updating a second time.
                    return;
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(formatTime(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the "listening to" share text. A non-empty title is followed by its non-empty details
     * in brackets, and shareable items add the URI. Example: title "Song", no artist, album
     * "Best", year "1999", not shareable gives "Song (Best, 1999)"; with only a year it is "Song
     * (1999)". Without a title the URI alone is used, and with neither the format gets an empty
     * string.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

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
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }

                // The title is non-empty in this branch, so one space always separates it from the
                // URI.
                text = item.isShareable() ?
                    ((title.length() > 0) ? title + " " : title) + item.uri :
                    title;
            }
            else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Parks the request first so that the asynchronous permission result can find the track. The
     * command id 1, 2 or 3 doubles as the permission request code, which
     * onRequestPermissionsResult() switches on. When storage permission is already held, the sound
     * is set at once.
     */
    private void setSoundWithPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Check whether a prior request was denied and the rationale should be shown
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // After an earlier denial the rationale is shown first. OK requests the permission
                // with the parked command id as request code; Cancel, back or a tap outside drops
                // the parked request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio105961.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRingtoneType);
                                    return;

                                default:
                                    // User declined. Do nothing and forget about it.
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    return;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }

            // First request: the system dialog answers through onRequestPermissionsResult().
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                ringtoneType);
            return;
        }

        // Command ids map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm. Any other
        // id does nothing but still clears the parked request.
        switch (ringtoneType) {
            case 1:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting it only if it
     * is at most maxAge milliseconds old. onCreate() passes 0 while track info is shown and one
     * day otherwise. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and NOT_LOADED triggers expandPlaylist().
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105961.PlaylistManager.action.LOAD",
            null,
            this,
            Radio105961_PlaylistManager.class);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME",
            "Radio105961_playlist.json");
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from the stream stats callback. It clears the task bookkeeping at once, then posts
     * the UI work, which swaps progress dialog 3 for info dialog 2 with freshly built text and a
     * scroll offset of 0.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on both this activity's playlist and the service's, which may be the same
     * object, then persists it under PLAYLIST_MODE, which getPlaylistMode() reads before anything
     * else. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = ((audioService != null) ?
            audioService.getPlaylist() :
            null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // Remember the shuffle mode for the next time playback starts
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) &&
            (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter rather than a field, and the activity's
     * playlist and the REPEAT_MODE preference are updated too. commit() writes synchronously
     * before returning.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Remember the repeat mode for the next time playback starts
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) &&
            (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Fills the dialog text for a live stream. With real stats, a non-empty song title is added
     * after a blank line: item title "Station" and song "Tune" give "Station", a blank line, then
     * "Tune". The stats text has five lines: status (0 shows offline, anything else online),
     * current and unique listeners, peak, maximum and bitrate. Null or empty stats use only the
     * item title, and artist, album and year are always blanked so their rows hide.
     */
    private void setTrackInfo(AudioItem item, ListenerStats metadata) {
        String shoutcastText;
        // ListenerStats.empty() is compared by reference and means that no stream metadata was
        // fetched.
        if ((metadata != null) && (metadata != ListenerStats.empty())) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
                item.title + newline + newline + metadata.getSongTitle() :
                item.title;
            shoutcastText = new StringBuilder()
                .append(getString((metadata.status != 0) ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline)).append(newline)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(newline)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(newline)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One listener serves both buttons and tells them apart by its id argument: BUTTON_POSITIVE is
     * OK and anything else counts as a refusal. The cancel listener covers the back key and taps
     * outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The pause button shows only when asked for and the service holds this playlist; play shows
     * otherwise. Missing buttons are looked up lazily and skipped if absent.
     */
    private void updatePlayPauseButtons(boolean showPauseButton) {
        showPauseButton = (showPauseButton && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound cache service or with a null or empty path; otherwise the cache
     * service resolves the path and the file is checked on disk.
     */
    private boolean cacheFileExists(String path) {
        return (cacheService != null) &&
            (path != null) &&
            (path.length() > 0) &&
            new File(cacheService.getLocalPath(path)).exists();
    }

    /**
     * True for any non-null URL other than the one recorded as failing; with nothing recorded,
     * every non-null URL differs.
     */
    private boolean differsFromLastBadHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Parks the request and offers to open the system write-settings screen for this package with
     * request code 50. onActivityResult() rechecks the permission there and resumes through
     * setSoundWithPermission(), which may still ask for storage access. Refusing the dialog drops
     * the parked request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int id) {
                    switch (id) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.fenvanix.vancouvercanada"));
                            startActivityForResult(intent, 50);
                            return;

                        default:
                            // User declined. Do nothing and forget about it.
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            return;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // Brings the service's playlist in line with a newly loaded one, keeping the current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service holds a playlist that
        // neither matches the current one nor isSamePlaylist() as the new one, the service is left
        // alone.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Finds where the service's current track sits in the new list. The service
                    // playlist's own index is trusted while its item is the service's current
                    // item; otherwise the new list is searched by item, then by URI. Example:
                    // index -1 with the service playing an item now at position 2 gives 2; a track
                    // no longer listed gives -1, which is not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // Copies the service's current playback state onto the new playlist before the
                // hand-over.
                newPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service has no playlist, which then receives the new one
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the shared toast with empty text on first use and reuses it afterwards; null or
     * empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * -1 means no colour was supplied. The text colour is then read from the toolbar theme, and if
     * the theme attribute is missing, the previous textColor stays. The accent colour starts as
     * the text colour and is derived from the toolbar theme when there is one. The play, pause and
     * stop icons are tinted, and the title and time text recoloured, with textColor.
     */
    private void applyThemeColor(int titleTextColor) {
        if (titleTextColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                titleTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = titleTextColor;
            }
        }
        else {
            textColor = titleTextColor;
        }

        accentTextColor = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(textColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(textColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-live item, and,
     * for ringtones, a phone service; each failure shows a long toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type;
     * SetRingtoneReceiver listens for its RINGTONE_SET and ERROR actions.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState())) {

            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLive()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Moves the playlist cursor first, so the list reflects the choice even when nothing can be
     * played. Playback needs an adapter item at that index and a service; the playlist is then
     * handed over and a play Intent with TRACK_INDEX is started.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = ((adapter != null) ?
            (AudioItem) adapter.getItem(trackIndex) :
            null);
        if ((selectedItem != null) &&
            (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", trackIndex);

            // Start the service so it keeps running even if the activity unbinds
            startService(intent);

            // Dropping the title view makes the next updatePlaybackUi() pull the service's new
            // now-playing text.
            trackTitleView = null;

            // If not bound yet, it binds with the same Intent; onServiceConnected() then refreshes
            // the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * statusText is stored even when the view is missing, so the title can be restored after
     * recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Every loaded or expanded playlist gets this value, so it starts with repeat off.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Only the three RingtoneManager types are accepted, and any other value throws
     * IllegalArgumentException. Callers therefore pass the RingtoneManager constants, not the 1 to
     * 3 command ids.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int n;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                n = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                n = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                n = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(n);
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a full rebuild of the playlist from the track resource arrays. A playlist built with
     * the path, the shuffle mode, repeat off and this class name as id goes to the manager through
     * setCurrentPlaylist() before the EXPAND Intent. That Intent names the resource arrays and
     * asks for the result to be saved to the playlist file. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandManager = new Intent("com.fenvanix.vancouvercanada.Radio105961.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio105961_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio105961/radio_playlist_479404_504518_105961";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio105961_PlaylistManager.setCurrentPlaylist(expander.build());

        expandManager.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio105961_track_files);
        expandManager.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio105961_track_titles);
        expandManager.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio105961_track_descriptions);
        expandManager.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio105961_track_types);
        expandManager.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME",
            "Radio105961_playlist.json");
        expandManager.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandManager);
        startRefreshSpinner();
    }

    /**
     * On the first call it creates the adapter, with this activity as click and context-menu
     * listener; later calls hand the current playlist to the existing adapter. It then restores
     * the scroll position and, when both playlist and service exist, runs the same one-shot
     * auto-play rule as onServiceConnected().
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_radio105961));
        }
        else {
            AudioListAdapter audioListAdapter = ((AudioListAdapter) recyclerView.getAdapter());
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        // Restore the list position saved in onPause()
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int firstCompletelyVisibleItem = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstCompletelyVisibleItem);
            }
        }

        if ((playlist != null) &&
            (audioService != null)) {

            // A requested track wins over track 0, and either way the request is consumed even if
            // the service was busy.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!startAutoPlay) {
                    // Without a pending auto-play there is nothing more to do.
                    return;
                }

                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            startAutoPlay = false;
        }
    }

    /**
     * Named preference file shared by the shuffle and repeat setters and getPlaylistMode(),
     * separate from the per-activity file that getPreferences() returns.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.fenvanix.vancouvercanada.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Checks the saved preference first, then the activity's playlist, then the service's mode,
     * and falls back to SEQUENTIAL. The stored text must be a ShuffleMode constant name, since
     * valueOf() throws otherwise.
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

    /**
     * Saves the first fully visible row (0 when none is), plus the playlist's playback state name
     * and current index, into this activity's private preferences. Nothing is saved before the
     * layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItem =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItem == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItem = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItem);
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
     * True only when a service and a playlist exist and the service's playlist isSamePlaylist() as
     * this one. updatePlaybackUi(), the play/pause buttons and AudioServiceReceiver are gated on
     * it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) &&
            (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The blinker may stop in its hidden phase, so the time view is forced visible again.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // WRITE_SETTINGS is a special permission that can only be checked from API level 23
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) ||
            (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * so onCreateOptionsMenu() can start it later.
     */
    private void startRefreshSpinner() {
        boolean isPending;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            isPending = false;
        }
        else {
            isPending = true;
        }

        startProgressWhenReady = isPending;
    }

    /**
     * Puts the seek bar, looked up if needed, and the time text back to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = ((SeekBar) findViewById(R.id.seekbar));
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Also cancels any spinner request recorded while the menu was missing.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the title, time and play/pause buttons only while the service holds this playlist.
     * The title is fetched from the service only while the cached view is null, and the
     * once-a-second poller starts when playback is running; without a track the time reads 0:00.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) &&
            isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                setCurrentTimeText((currentPosition != -1) ?
                    TimeFormatter.format(currentPosition) :
                    "0:00");

                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist through the manager's static slot, then asks the manager to
     * write the playlist file.
     */
    private void savePlaylist() {
        Intent saveManager = new Intent("com.fenvanix.vancouvercanada.Radio105961.PlaylistManager.action.SAVE",
             null,
             this,
             Radio105961_PlaylistManager.class);
        saveManager.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME",
             "Radio105961_playlist.json");
        Radio105961_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveManager);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id carries the track position, which onContextItemSelected() reads as
     * commandId. The track info entry appears only for a real item, and each sound entry only when
     * its flag allows; the ringtone entry also needs phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            // The menu group ID is the command ID handled in onContextItemSelected()
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed &&
                hasPhoneService()) {
                menu.add(1,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio105961_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Activity class names, read from a string array resource.
     */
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission(). The
     * result code is not consulted; the permission is rechecked instead. The parked request
     * resumes only if both its values are set, and it is dropped when the permission is still
     * missing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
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

    /**
     * Handles the control strip. Play, pause and stop send Intents to the service class. Previous
     * and next go through the service only while it holds this playlist; otherwise they move the
     * local cursor and redraw the list, or report that there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service and starts its current track,
                    // or track 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                    intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX",
                        ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Flips between SEQUENTIAL and SHUFFLE based on getPlaylistMode(), so a saved
                // preference decides the current state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
                // there is no playlist; each step shows a toast.
                Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track position and the group id is the command. 1 to 3 set sounds,
     * passing through the write-settings screen first when that permission is missing; 4 shares;
     * 11 downloads and then plays, 12 downloads, 13 cancels a download; 14 and 15 play; 16 and 17
     * pause or stop only the current track of this playlist; 18 resets progress; 19 deletes the
     * cached file; group 6 shows track info. Unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int commandId = item.getItemId();
        if (commandId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, commandId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, commandId);
                            return true;
                        }
                        break;

                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, commandId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, commandId);
                            return true;
                        }
                        break;

                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, commandId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, commandId);
                            return true;
                        }
                        break;

                    case 4:
                        if (shareAllowed) {
                            Intent shareIntent = null;

                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(commandId);
                                if (selectedItem != null) {
                                    // The share text is built from the item's title and details,
                                    // falling back to the station name when it is empty.
                                    String shareText = getListeningText(selectedItem);
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to,
                                            StationNames.getName(this, appNameId));
                                    }

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;

                    // Download the track and play it once cached
                    case 11:
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(commandId);
                            if ((selectedItem != null) &&
                                selectedItem.isDownloadable() &&
                                !selectedItem.type.isLive()) {

                                // Fresh request codes keep this PendingIntent and the
                                // playlist-load one distinct, since PendingIntents that differ
                                // only in their extras would otherwise resolve to the same one.
                                int requestCode = RequestCodes.next();
                                Playlist parentPlaylist = playlist;
                                String audioTitle = selectedItem.title;

                                // The play Intent carries the track index, player type 3, the
                                // playlist id, the manager's action prefix, the title when
                                // present, and a PendingIntent that can reload the playlist file.
                                Intent startServiceIntent =
                                    new Intent("com.fenvanix.vancouvercanada.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                startServiceIntent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX",
                                    commandId);
                                startServiceIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
                                if (parentPlaylist != null) {
                                    startServiceIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_ID",
                                        parentPlaylist.id);
                                }
                                startServiceIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio105961_PlaylistManager.getActionPrefix());
                                if ((audioTitle != null) && !audioTitle.isEmpty()) {
                                    startServiceIntent.putExtra("com.fenvanix.vancouvercanada.extra.TITLE",
                                        audioTitle);
                                }

                                Intent loadIntent =
                                    Radio105961_PlaylistManager.createLoadIntent(this,
                                        "Radio105961_playlist.json");
                                startServiceIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));

                                PendingIntent autoPlayIntent =
                                    PendingIntent.getService(this,
                                        requestCode,
                                        startServiceIntent,
                                        0);
                                // With a bound cache service the download is requested directly;
                                // otherwise AudioCacheService is started with a DOWNLOAD Intent
                                // carrying the same auto-play PendingIntent.
                                if (autoPlayIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.download(selectedItem.uri,
                                            false,
                                            true,
                                            autoPlayIntent);
                                    }
                                    else {
                                        Intent cacheServiceIntent =
                                            new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheServiceIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI",
                                            selectedItem.uri);
                                        cacheServiceIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY",
                                            true);
                                        cacheServiceIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                        startService(cacheServiceIntent);
                                    }
                                }
                                else {
                                    Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                    return true;
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                        }
                        break;

                    // Download the track without playing it
                    case 12:
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(commandId);
                            if ((selectedItem != null) &&
                                selectedItem.isDownloadable() &&
                                !selectedItem.type.isLive()) {
                                // Same fallback as command 11, but with AUTOPLAY false and no play
                                // Intent.
                                if (cacheService != null) {
                                    cacheService.downloadFile(selectedItem.uri);
                                    return true;
                                }

                                Intent cacheServiceIntent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI",
                                    selectedItem.uri);
                                cacheServiceIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY",
                                    false);
                                startService(cacheServiceIntent);
                                return true;
                            }
                        }
                        break;

                    // Cancel a download
                    case 13:
                        // Cancelling needs the bound cache service; without it, the command falls
                        // through to break.
                        if ((playlist != null) && (cacheService != null)) {
                            AudioItem selectedItem = playlist.getItem(commandId);
                            if (selectedItem != null) {
                                cacheService.cancelDownload(selectedItem.uri);
                                return true;
                            }
                        }
                        break;

                    case 14:
                    case 15:
                        playTrack(commandId);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;

                    // Pause
                    case 16:
                        // Pause acts only on the service's current track of this playlist; any
                        // other row falls through to break.
                        if ((audioService != null) &&
                            (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(commandId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                            return true;
                        }
                        break;

                    // Stop
                    case 17:
                        if ((audioService != null) &&
                            (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(commandId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                            return true;
                        }
                        break;

                    // Reset the playback progress
                    case 18:
                        // For the service's current track of this playlist, the player position is
                        // reset and the cache progress zeroed when a cache service is bound. For
                        // any other track only the cache progress is zeroed, which needs the bound
                        // cache service. The list is redrawn when something changed.
                        if ((audioService != null) && (playlist != null)) {
                            boolean updated = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(commandId)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.resetPosition();
                                if (cacheService != null) {
                                    cacheService.setProgress2(playlist.getUri(commandId), 0);
                                }
                                updated = true;
                            }
                            else if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(commandId), 0);
                                updated = true;
                            }

                            if (updated) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;

                    // Delete the cached file
                    case 19:
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(commandId);
                            if (selectedItem != null) {
                                // Same bound-or-Intent fallback as the download commands, with the
                                // DELETE action.
                                if (cacheService != null) {
                                    cacheService.deleteFile(selectedItem.uri);
                                    return true;
                                }

                                Intent cacheServiceIntent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI",
                                    selectedItem.uri);
                                startService(cacheServiceIntent);
                                return true;
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            }
            else if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(commandId);
                if (selectedItem != null) {
                    selectedItem.type.isLive();

                    // Retained so the track info can be fetched again after a rotation
                    gettingTrackInfoItem = selectedItem;
                    // Shows progress dialog 3; its onPrepareDialog() starts the fetch for
                    // gettingTrackInfoItem.
                    showDialog(3);
                }
            }
            // Reached after any break in the switch and after group 6, so commands in known groups
            // report handled even when they did nothing.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and the list and restores saved state. It then decides how the playlist
     * arrives: built here from the resource arrays, loaded or expanded by the manager, or awaited
     * from a manager that is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio105961_activity_title);

        // The controls stub is inflated with radio_controls; setInflatedId(NO_ID) lets the
        // inflated root keep its own id.
        ViewStub musicControls = ((ViewStub) findViewById(R.id.music_controls));
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop get this activity as click handler when present; onClick() tells
        // them apart by view id.
        if (playButton == null)
            playButton = ((ImageButton) findViewById(R.id.play));
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = ((ImageButton) findViewById(R.id.stop));
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Fixed size lets the list skip a full relayout of itself when only the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = StationNames.getDefaultId(this);
        }

        boolean showingArchivedTrackInfo = false;
        // Restores what onSaveInstanceState() stored; the keys must match exactly, including
        // "LastBad7Html".
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A track info dialog that was open counts as archived, which later makes onCreate()
            // load the playlist with a maximum age of 0.
            showingArchivedTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem =
                (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                // Forces onPrepareDialog to restart the track info task
                showingArchivedTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is written back to the view at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The spinner, refresh and expandability flags come back, so the menu and the manager
            // logic act as they did before recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra only counts on a fresh start, so recreation does not play the
            // track again.
            autoPlayTrack =
                (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            fromNotification =
                intent.getBooleanExtra("fromNotification", false);
        }

        // A launch from the notification never auto-plays.
        startAutoPlay = (savedInstanceState == null) && !fromNotification;

        // With the manager idle, an expandable playlist is loaded, and expanded if no saved file
        // is accepted. A plain one is built here and shown at once.
        if (!Radio105961_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Radio105961_track_types,
                    R.array.Radio105961_track_files);
            if (playlistExpandable) {
                // The menu will include the Refresh option
                needRefreshAction = true;

                // Accept a saved playlist up to one day old unless track info is being shown
                boolean useCache = !showingTrackInfo &&
                    !showingArchivedTrackInfo;
                loadPlaylist(useCache ? 86400000L : 0L);
            }
            else {
                // Non-expandable tracks are turned into a playlist directly from the four resource
                // arrays, with this class name as id.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.path = "Radio105961/radio_playlist_479404_504518_105961";

                Playlist.PlaylistExpander tracksExpander = expander.withResources(this,
                    R.array.Radio105961_track_files,
                    R.array.Radio105961_track_titles,
                    R.array.Radio105961_track_descriptions,
                    R.array.Radio105961_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getPlaylistMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.id = getClass().getName();
                playlist = tracksExpander.build();

                refreshPlaylistView();
            }
        }
        else {
            // The playlist manager is still loading or expanding; its broadcasts
            // will update this activity when it is done
            if (savedInstanceState == null) {
                // Expandability is only recomputed on a fresh start; after recreation the restored
                // flags stand.
                playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Radio105961_track_types,
                        R.array.Radio105961_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio105961_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 makes applyThemeColor() take the text colour from the toolbar theme until
        // onToolbarSwatchReady() supplies one.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 the spinner shown while the info is fetched. Both
     * ways of leaving dialog 2 clear showingTrackInfo, so saved state no longer records it as
     * open. Cancelling dialog 3 while a task runs cancels the task, forgets the item and removes
     * the dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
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
     * When visible, share is pinned to the toolbar with its icon. Refresh stays only when
     * needRefreshAction is set, and a spinner request made before the menu existed starts now. The
     * superclass's three-argument onCreateOptionsMenu() provides the return value.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Animate the refresh icon if the playlist manager is busy
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info task, interrupting it, and drops references; the service binding
     * itself is released in onStop().
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position before rebuilding the playlist. The repeat items need a
     * playlist. The shuffle items report unhandled, so the superclass also receives them after the
     * mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share prefers the service's now-playing text, whatever playlist the service holds,
            // unless that text is the no_track placeholder, and appends the URI of a shareable
            // current item. Without a track, the playlist's current item is used, and the station
            // name is the last fallback.
            case R.id.share: {
                String shareText = "";

                if ((audioService != null) &&
                    audioService.hasTrack()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if ((audioTitle != null) &&
                        (audioTitle.length() > 0) &&
                        !audioTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, audioTitle);
                    }

                    AudioItem selectedItem = audioService.getCurrentItem();
                    if ((selectedItem != null) &&
                        selectedItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += selectedItem.uri;
                    }
                }
                else if ((playlist != null) &&
                    (playlist.getCurrentIndex() != -1)) {
                    shareText = getListeningText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    null);
                handled = false;
                break;
            // Stops the service whatever playlist it holds.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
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

    /**
     * Saves the list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the background fetch whose
     * result later opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Artist, album, year, stats and description each have a heading, a divider and a text
            // view. Each row shows only when its value is non-empty and is hidden otherwise, so a
            // reused dialog drops rows left from the last track.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead.
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title));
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
                }
                else {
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
                }
                else {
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
                }
                else {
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
                }
                else {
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

                        // Restore the scroll position saved before a rotation
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that the scroll runs after the new text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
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
        }
        else if (id == 3) {
            // Live items fetch listener stats unless their URL is recorded as failing, in which
            // case the dialog opens at once without stats. Other items read tags from an asset
            // file descriptor or from their URI.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (differsFromLastBadHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        StreamInfoTask2 shoutcastTask = new StreamInfoTask2(new StreamInfoTask2.ResultListener() {
                            @Override
                            public void onResult(ListenerStats metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Codes -1 (no stats page) and -3 (unreadable numbers) keep the url,
                                // so its stats are not asked for again.
                                if ((code == -1) || (code == -3)) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        trackInfoTask = shoutcastTask;
                        // The task is kept in trackInfoTask so that cancelling the progress dialog
                        // can stop it.
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // ListenerStats.empty() makes setTrackInfo() skip the stats text.
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }

                gettingTrackInfoItem = item;
                // Shared by the asset and URI tasks. Missing fields become empty strings so their
                // rows hide, and the dialog swap is posted to the UI handler.
                TrackDetailsListener listener = new TrackDetailsListener() {
                    @Override
                    public void onTrackInfo(TrackDetails details) {
                        // No details means the tags could not be read; an empty tag title gives
                        // the item's title.
                        final String title = ((details != null) && (details.title.length() > 0)) ? details.title : item.title;
                        final String album = (details != null) ? details.album : "";
                        final String artist = (details != null) ? details.artist : "";
                        final String year = (details != null) ? details.year : "";
                        // Cleared before posting, so onSaveInstanceState() no longer records a
                        // fetch in progress.
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                // Asset tracks are opened relative to the playlist folder: folder "tracks" and URI
                // "a.mp3" give "tracks/a.mp3", while a null or empty folder uses the URI as it is.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other item has its tags read from its URI.
                StreamInfoTask urlTask = new StreamInfoTask(listener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }

            // With nothing to fetch, the progress dialog is removed after onPrepareDialog()
            // returns.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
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
     * Request codes 1 to 3 are the command ids used by setSoundWithPermission(); on a grant, the
     * parked track gets the matching RingtoneManager type. Whatever the answer, including unknown
     * codes passed to the superclass, the parked request is cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for an expandable playlist: an EXPANDED status expands again, and a SAVED status
     * reloads the file with a one-day limit; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio105961_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores what onCreate() restores. The scroll offset is read from the live dialog only while
     * it is showing; otherwise no offset is written and onCreate() falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Parcelled only while a fetch is in progress.
        if (gettingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo",
                gettingTrackInfoItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with the START action and player type 3 unless a bind is done or
     * pending, and registers the three receivers once. It then refreshes the controls, which does
     * nothing until the service is connected and holds this playlist.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind in onStart() and unbind in onStop()
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent bindIntent =
                new Intent("com.fenvanix.vancouvercanada.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            bindIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
            bindService(bindIntent,
                audioConnection,
                Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // State, now-playing text, position, track and error broadcasts from the audio
            // service, limited to the default category.
            IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.vancouvercanada.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.Radio105961.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105961.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105961.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back to its file unless the manager is busy saving or
        // expanding.
        if (playlistExpandable &&
            !Radio105961_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds only when bound; both flags reset so the next onStart() binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Receivers are removed while stopped; onStart() registers them again and calls
        // updatePlaybackUi() to read the service's current state.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * A vibrant colour of -1 means none and leaves the controls background alone; the title colour
     * goes to applyThemeColor(), where -1 also means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int titleTextColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout musicControls = ((LinearLayout) findViewById(R.id.music_controls));
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts; both are accepted
     * without changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED replace the playlist with the
     * manager's current one, set repeat off and the saved shuffle mode, sync it into the service
     * and redraw the list. LOADED also saves it back, refreshes the controls and restarts blinking
     * when paused, while EXPANDED stops the spinner. NOT_LOADED falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvanix.vancouvercanada.Radio105961.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so it compares the service
                // against the old playlist: the service is updated only if it had none or held
                // this same playlist.
                boolean updateService = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio105961_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if ((audioService != null) &&
                        isPlayingThisPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }

                return;
            }

            if ("com.fenvanix.vancouvercanada.Radio105961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.fenvanix.vancouvercanada.Radio105961.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService =
                      (audioService != null) &&
                      ((audioService.getPlaylist() == null) ||
                       audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio105961_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();

                return;
            }

            if ("com.fenvanix.vancouvercanada.Radio105961.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.fenvanix.vancouvercanada.Radio105961.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusText =
                    intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS");

                if (playlistStatusText != null) {
                    // The STATUS extra must be a PlaylistStatus name; only an expansion error
                    // stops the refresh spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusText);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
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

    /**
     * Updates the controls from AudioService broadcasts, ignoring all of them while the service
     * holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.STATE");
                intent.getIntExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 0);

                // Preparing shows the new title and the pause button with the time reset. Stopped
                // resets progress and clears the title unless it is the no_track text. Playing
                // refreshes everything, and Paused shows play and blinks the time. The list is
                // redrawn after any state change.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The position comes from the SEEK_POSITION extra, 0 when absent; the seek bar moves
            // only once it has been looked up.
            if ("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(formatTime(currentPosition));
                    return;
                }

                int currentPosition = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
                setCurrentTimeText(formatTime(currentPosition));
                return;
            }

            // A missing or empty text becomes the no_track string. While the service is stopped, a
            // real text is blanked unless the current title is already no_track, matching what a
            // Stopped broadcast does.
            if ("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.NOW_PLAYING_TEXT");
                if ((text != null) &&
                    (text.length() != 0)) {
                    if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
                return;
            }

            // A non-null error message replaces the title.
            if ("com.fenvanix.vancouvercanada.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Reconciles the cache state of each playlist item with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute(); doInBackground() reads the activity's playlist and
         * services from the worker thread.
         */
        Radio105961 activity;

        /**
         * Checks each item in order, stopping early when cancelled, and returns whether any cache
         * state changed. With a service, stale PLAYING or STREAMING states become STOPPED, and the
         * current track of this playlist is marked STREAMING, PLAYING or PAUSED. Queued items
         * restart downloading when downloads are allowed. Without a service, only the pin checks
         * run.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean anyUpdates = false;

            Playlist currentPlaylist = activity.playlist;
            if ((currentPlaylist != null) &&
                (activity.cacheService != null)) {

                boolean checkFilesOnDisk = NetworkState.isStorageAvailable();
                boolean maintainQueue = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            if (activity.cacheService.isDownloaded(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                // A pinned download whose file is missing, or cannot be checked
                                // because storage is unavailable, loses its pin. An unpinned
                                // DOWNLOADED item is pinned if its file exists and reset to NONE
                                // otherwise.
                                if (cacheItem.pinned) {
                                    if (!(checkFilesOnDisk && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(itemUri, false);
                                        anyUpdates = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (checkFilesOnDisk && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(itemUri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    anyUpdates = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (maintainQueue &&
                                    (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) &&
                                    (!playingThisPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    anyUpdates = true;
                                }
                            }

                            // Only the service's current track of this playlist gets a live state.
                            // Playing wins over paused, and STREAMING is chosen when the service
                            // reports streaming.
                            if (playingThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    anyUpdates = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    anyUpdates = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;

                            if (activity.cacheService.isDownloaded(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                if (cacheItem.pinned) {
                                    // Same pin rules as above, without any player state.
                                    if (checkFilesOnDisk && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(itemUri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (checkFilesOnDisk && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(itemUri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                anyUpdates = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService localCacheService = activity.cacheService;
            }

            // Boxed because the task is raw-typed; onPostExecute() unboxes it.
            return new Boolean(anyUpdates);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the list only if the task was not cancelled, changed something and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean anyUpdates = (Boolean) result;
            if (!isCancelled() && anyUpdates && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
