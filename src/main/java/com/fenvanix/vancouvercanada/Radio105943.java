/*
 * Shows a radio playlist in a RecyclerView and hands playback to a bound AudioService, mirroring
 * the service's state in the play and pause buttons, the title and the elapsed-time text. Playback
 * events come back as local broadcasts. AudioServiceReceiver ignores them unless the service holds
 * a playlist matching this screen's, and PlaylistManagerReceiver swaps in playlists that the
 * playlist manager service has loaded or expanded. onStart binds the service and registers the
 * receivers; onStop saves the playlist, unbinds and unregisters; onPause stores the scroll
 * position and play state. Long-press menus send tracks to the ringtone, share, cache and
 * track-info paths.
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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu callback, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu below.
 */
public class Radio105943 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Name of the file the playlist manager service loads from and saves to; loadPlaylist,
     * expandPlaylist, savePlaylistToFile and the load intent built for download-and-play all pass
     * it in their FILENAME extra.
     */
    private static final String PLAYLIST_FILENAME = "Radio105943_playlist.json";
    /**
     * Preference key for the shuffle mode's enum name, written by setShuffleMode and read by
     * getCurrentShuffleMode; the stored key is this constant's value, not its field name.
     */
    public static final String SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume the
     * pending ringtone action; it differs from the ringtone request codes 1 to 3 used for runtime
     * permission requests.
     */
    private static final int REQUEST_SYSTEM_SETTING = 50;

    /**
     * Static, so every instance of this screen shares it; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    public Radio105943()
    {
        super();
    }

    private static String getEventName()
    {
        // Lower-cases the activity type and appends a suffix, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio105943_activity_title);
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
        // Parent activity class names come from a string array resource rather than from code.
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
        // Delegates to the shared helper with the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Background pass that reconciles cache-item states with the files on disk; onStop cancels it
     * and clears this reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * View inflated for the track-info dialog (id 2), filled in onPrepareDialog and read for its
     * scroll position in onSaveInstanceState; it stays null until that dialog is first created.
     */
    private View trackInfoView;

    /**
     * Station name id used in the fallback share text; -1 means unset, and onCreate replaces it
     * with the default id.
     */
    int appNameId = -1;

    /**
     * Texts of the track-info dialog, filled by setTrackInfo and saved and restored across
     * recreation so that the dialog can be redrawn without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track-info description. It is captured in onSaveInstanceState,
     * reapplied after layout in onPrepareDialog and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
     * parcel so a recreated activity knows a fetch was under way, and it is cleared when the
     * result arrives or the fetch is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written from the fetch task's error callback and read by isNewUrl on the UI thread, hence
     * volatile; it survives recreation through the saved state.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the playlist manager rather than straight from resource
     * arrays; it decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that does not come from a notification. The first place
     * that has both a playlist and a bound service plays track 0 and then clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the framework asks for a retained non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Toolbar refresh action, kept only when needRefreshAction held at menu creation; expanding
     * its action view is what shows refresh progress.
     */
    private MenuItem refreshItem;
    /**
     * showRefreshProgress records a progress start that was requested before the menu existed.
     * needRefreshAction decides whether the refresh action stays in the menu. Both survive
     * recreation.
     */
    private boolean showRefreshProgress, needRefreshAction;

    /**
     * True while the track-info dialog is on screen; its OK button or a cancel clears it.
     */
    boolean showingTrackInfo;

    /**
     * Playlist this screen shows. It may be replaced by the service's own instance when both are
     * the same playlist, so that index and state changes made by the service appear here as well.
     */
    private Playlist playlist;

    /**
     * Sentinel meaning that no ringtone action is waiting on a permission.
     */
    private static final int DEFAULT_REQUEST_CODE = -1;
    /**
     * Ringtone action waiting on a permission answer (1 ringtone, 2 notification, 3 alarm) and its
     * row; both return to -1 once the answer is handled or refused.
     */
    private int pendingRequestCode = DEFAULT_REQUEST_CODE;
    private int pendingTrackIndex = -1;

    /**
     * The receivers are non-null only between registration in onStart and unregistration in
     * onStop, which is what the null guards in both methods rely on.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private PlayerType playerType = PlayerType.STREAM;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Looked up lazily and cleared in onStop. Code that finds it null updates only the time text.
     */
    private SeekBar seekBar;

    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Buttons are looked up lazily; updateControls keeps exactly one of play and pause visible.
     */
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * Single reusable toast, so that rapid mode changes replace the message instead of stacking
     * toasts.
     */
    private Toast toast = null;
    /**
     * Toolbar swatch colour, which is also applied as the background of the playback controls.
     */
    private int toolbarColor;
    /**
     * ARGB colour for the control icons and texts: translucent white until applyToolbarColor takes
     * a colour from the toolbar theme or swatch.
     */
    private int iconColor = 0xdfffffff;
    private int iconSecondaryColor = iconColor;
    private String statusText; // keep track of status text for use in lifecycle methods

    /**
     * Phase of the paused-time blink, flipped on each tick of blinkTimer.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; the background info fetches use it to show dialogs.
     */
    private final Handler handler = new Handler();

    private AudioService audioService;
    /**
     * audioServiceBinding stops onStart and playTrack from binding again while a bind is pending;
     * onStop resets both flags after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean cacheBound;

    /**
     * Binding callback. It picks up the service, syncs the UI, reconciles the two playlists and
     * then performs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName component, IBinder service)
        {
            // The service object comes out of the binder's reference field; the steps below check
            // it for null before using it.
            audioService = (AudioService) (((ServiceBinder) service).serviceReference.get());
            audioServiceBound = true;
            updatePlaybackUi();

            // resume blinking of the time display if our playlist is paused
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // Reconcile the playlists: give the service ours when it has none, or adopt the
            // service's copy when both are the same playlist, so that the list and the service
            // share one instance.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // service has no playlist, use current one
                    audioService.setPlaylist(playlist);
                    // This screen sets player type 3 every time it hands the service a playlist or
                    // sends it a play request.
                    audioService.playerType = 3;
                    // Auto-play is switched off in the service; whether playback starts is decided
                    // below from autoPlayTrack and autoPlayOnStart.
                    audioService.setAutoPlay(false);
                }
                else {
                    // service has a playlist but is it the current one that we intend to use?
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // use the service's playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // update adapter playlist and playing state
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist); // note: we use service's playlist here
                        }
                    }
                }

                // Auto-play is allowed when the service is stopped, or when it is paused on a
                // different playlist. Because && binds before ||, a pause on this playlist blocks
                // it: paused on another list gives true, paused on this one gives false.
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying;
                // A specific track from the launch intent wins over the generic start at track 0.
                // Both flags are cleared even when playback was not allowed, so the attempt
                // happens only once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName component)
        {
            // Only the bound flag drops here; the service reference is left in place.
            audioServiceBound = false;
        }
    };

    /**
     * Set by cacheServiceConnection; when it is null, callers fall back to intents sent to
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private CacheRequest cacheRequest;
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName component, IBinder service)
        {
            audioCacheService = (AudioCacheService) (((ServiceBinder) service).serviceReference.get());
            cacheBound = true;
            // Points the cache service at its shared data file and makes sure this screen's own
            // cache file is loaded.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.ensureLoaded("Radio105943_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName component)
        {
            cacheBound = false;
            // Drops the pending cache request along with the bound flag; the service reference
            // itself is left in place.
            cacheRequest = null;
        }
    };

    /**
     * Checks WRITE_EXTERNAL_STORAGE and either runs the ringtone action at once or asks for the
     * permission. requestCode 1, 2 or 3 selects ringtone, notification or alarm, and the pending
     * fields carry the choice to onRequestPermissionsResult. When a rationale is due, a confirm
     * dialog comes first: only OK triggers the system request, while Cancel, back or any other
     * button clears the pending action.
     */
    private void setAudioWithPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(Radio105943.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio105943.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode rather than the
                                        // parameter, because this callback runs later, after the
                                        // dialog.
                                        ActivityCompat.requestPermissions(Radio105943.this, new String[]{
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = DEFAULT_REQUEST_CODE;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = DEFAULT_REQUEST_CODE;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        }
        else {
            // Permission is already held: map the request code to its RingtoneManager type. Any
            // other code does nothing.
            int ringtoneType;
            switch (requestCode) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneForTrack(trackIndex, ringtoneType);
                    break;
                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneForTrack(trackIndex, ringtoneType);
                    break;
                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtoneForTrack(trackIndex, ringtoneType);
                    break;
                default:
                    break;
            }
            // The action has been carried out, so clear it; a later result callback then cannot
            // repeat it.
            pendingRequestCode = DEFAULT_REQUEST_CODE;
            pendingTrackIndex = -1;
        }

    }

    /**
     * Checks everything before starting SetRingtoneService: external storage must be mounted, a
     * playlist must exist, the index must be valid, the track must not be live, and phone
     * ringtones need a phone radio. Each failure shows a long toast naming the problem. The
     * service receives the item, the playlist folder and the ringtone type as extras.
     */
    private void setRingtoneForTrack(int trackNum, int ringtoneType)
    {
        // check that have external storage writeable
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // ok to write
            AudioItem item = null;
            if (playlist != null) {
                // An invalid index leaves item null, which leads to the could-not-get-item toast.
                if (playlist.isValidIndex(trackNum)) {
                    item = playlist.getItem(trackNum);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // hasPhoneService counts a missing TelephonyManager as phone service, so
                        // only a device that reports no phone type reaches this refusal.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_ITEM", item);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Handles playback broadcasts from the audio service. Every event is dropped unless the
     * service holds a playlist matching this screen's, so playback of another list cannot change
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return; // a different playlist is playing, so we should ignore notifications of state from a different playlist
            }

            if ("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position extra defaults to 0 when absent, and the time text is
                    // updated whether or not the seek bar is present.
                    int position = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.STATE");
                intent.getIntExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the state extra is null or is not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    case Playing:
                        // While playing, the blink stops and the time is forced visible, so it is
                        // not left hidden partway through a blink.
                        updatePlaybackUi();
                        updateControls(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Paused: show play, hide pause, and start blinking the elapsed time.
                        updateControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        // onStop may have cleared the bar, so look it up again before resetting
                        // it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Clears the title on stop unless it already shows the no-track text, so
                        // the name of a finished track does not linger.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(""); // remove last track name
                        }
                        break;

                    case Preparing:
                        // Preparing counts as playing for the buttons, and the time resets to 0:00
                        // ahead of the new track.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    default:
                        break;
                }
                // notify adapter to change color of current row
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvanix.vancouvercanada.broadcast.ERROR".equals(action)) {
                // The error text replaces the track title; a null message leaves the title as it
                // was.
                String error = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
            else if ("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. When the service is stopped, any new
                // text is blanked unless the title already shows the no-track text, which matches
                // the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = ""; // remove last track name
                    }
                }
                setTrackTitle(text);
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager service. Loaded and expanded playlists replace the current
     * one, keep the user's shuffle choice with repeat off, take over the service's current track
     * and state, and go to the service when it was idle or playing the same list. A not-loaded
     * result starts an expansion instead, and an expansion error stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean wasPlaying = false;

            if ("com.fenvanix.vancouvercanada.Radio105943.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // see whether the service is playing our playlist (or none)
                wasPlaying = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) : false;

                // Repeat is reset to OFF for every loaded playlist, while shuffle comes from
                // getCurrentShuffleMode.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getCurrentShuffleMode();

                Playlist currentPlaylist = Radio105943_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle; // user can override server playlist shuffle setting
                    // transfer current playing state to new playlist
                    transferPlayingState(playlist);
                    updateRecycler();
                    // Only the loaded path writes the playlist back to file; the expanded path has
                    // its save requested by the SAVE_AFTER_EXPANDING extra in expandPlaylist.
                    savePlaylistToFile();

                    // audioService is non-null whenever wasPlaying is true, since wasPlaying is
                    // false without a service.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The list was replaced, so refresh the controls and resume the paused blink,
                    // the same way the bind callback does.
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.fenvanix.vancouvercanada.Radio105943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so build it afresh from resources through the
                // manager.
                expandPlaylist();
            }
            else if ("com.fenvanix.vancouvercanada.Radio105943.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // see whether the service is playing our playlist (or none)
                wasPlaying = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) : false;

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getCurrentShuffleMode();

                Playlist currentPlaylist = Radio105943_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle; // user can override server playlist shuffle setting
                    // transfer current playing state to new playlist
                    transferPlayingState(playlist);
                    updateRecycler();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stopped whether or not a playlist came back, because this expansion request has
                // finished.
                stopRefreshProgress();
            }
            else if ("com.fenvanix.vancouvercanada.Radio105943.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.fenvanix.vancouvercanada.Radio105943.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status name is unknown. Only expansion errors change
                    // the UI here, by stopping the refresh indicator.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that makes each cache item's state agree with the files on
     * disk and with the service's playback, then reports whether anything changed. It takes all
     * its state from the radio field.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services the task reads; doInBackground reads them from a
         * background thread.
         */
        Radio105943 radio;

        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = radio.playlist;
            boolean changed = false;

            // There is nothing to reconcile without both a playlist and the cache service, and the
            // result is then false.
            if (currentPlaylist != null && radio.audioCacheService != null) {

                // Storage availability decides whether cached files count as present; download
                // permission decides whether queued downloads may start.
                boolean cachePermitted = NetworkState.isStorageAvailable();
                boolean downloadPermitted = NetworkState.isDownloadAllowed();

                if (radio.audioService != null) {
                    // playingItem is the service's current item only when the service plays this
                    // playlist; otherwise an empty placeholder item is used in the comparisons.
                    boolean isPlaylistPlaying = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem playingItem = isPlaylistPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    // update cache item state
                    int count = radio.playlist.size();
                    // Checks for cancellation on each pass, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String id = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);

                            // ensure cache state is consistent with presence of the file in cache
                            if (radio.audioCacheService.isDownloaded(id)) {
                                // Pinned items lose their pin when the file is missing or storage
                                // is unavailable. DOWNLOADED items are pinned when the file is
                                // there and reset to NONE when it is not.
                                CacheItem cacheItem = radio.audioCacheService.getItem(id);
                                if (cacheItem.pinned) {
                                    if (!(cachePermitted && radio.isCachedFilePresent(cacheItem.fileName))) {
                                        radio.audioCacheService.setPinned(id, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachePermitted && radio.isCachedFilePresent(cacheItem.fileName)) {
                                        radio.audioCacheService.setPinned(id, true);
                                    }
                                    else {
                                        radio.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Queued items start downloading when downloads are allowed and
                                // the item is downloadable and not live. PLAYING or STREAMING
                                // items that are no longer the one being played become STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadPermitted && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        radio.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistPlaying || !isPlayingItem)) {
                                    radio.audioCacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item now playing gets STREAMING or PLAYING according to the
                            // service's mode, or PAUSED when the service is paused. In any other
                            // service state, continue skips it and leaves changed untouched.
                            if (isPlaylistPlaying && isPlayingItem) {
                                if (radio.audioService.isPlaying()) { // if playing
                                    // update cache item with playback status
                                    if (radio.audioService.isStreaming()) { // if streaming
                                        radio.audioCacheService.setItemStatus(id, CacheItem.CacheState.STREAMING);
                                    }
                                    else { // if local file
                                        radio.audioCacheService.setItemStatus(id, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    radio.audioCacheService.setItemStatus(id, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the pin and file consistency check runs.
                    // Items that are not downloaded, and unpinned items in any state other than
                    // DOWNLOADED, are skipped.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String id = item.uri;
                            if (radio.audioCacheService.isDownloaded(id)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(id);
                                if (cacheItem.pinned) {
                                    if (cachePermitted && radio.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setPinned(id, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachePermitted && radio.isCachedFilePresent(cacheItem.fileName)) {
                                        radio.audioCacheService.setPinned(id, true);
                                    }
                                    else {
                                        radio.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null) {
                // a playlist but no cache service
            }

            // Boxed result handed to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean option = (Boolean) result;
            // Runs on the UI thread; a cancelled task or an unchanged cache leaves the list alone.
            if (!isCancelled() && option.booleanValue() && radio.recyclerView != null) {
                // we may have changed some cache states, so refresh the list
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    // toggles the time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips visibility: starting from blinkOn false, the first tick hides the
            // text and the next one shows it again.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * One-second tick that copies the service's position into the seek bar and the time text. It
     * reposts itself only while the service is playing, so a pause or stop ends the loop. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Without a seek bar the loop reposts on the time view, the same view
                        // updatePlaybackUi uses to start it.
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text as "title (album, artist, year)", dropping any missing part, appends the
     * uri for shareable items, and falls back to the bare uri when there is no title. Example:
     * title Song, no album, artist Band and year 1999 give "Song (Band, 1999)". The result is
     * wrapped in the listening_to string.
     */
    private String nowPlayingText(AudioItem item)
    {
        String s = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    s = title + " (";
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist) {
                            s += ", " + artist;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        s += artist;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                }
                else {
                    s = title;
                }
                // A shareable item gets its uri after a space, so "Song" becomes "Song" followed
                // by a space and the uri.
                if (item.isShareable()) {
                    s = s.length() > 0 ? s + " " : s;
                    s += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    s = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * the MAX_AGE_MILLISECS extra; onCreate passes one day (86400000 ms) or 0. The answer arrives
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105943.PlaylistManager.action.LOAD",
                null, this, Radio105943_PlaylistManager.class);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from the fetch callbacks. It clears the fetch state and posts the dialog swap to the
     * UI thread: close the progress dialog (3), fill the texts, reset the scroll and open the info
     * dialog (2).
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields. With listener statistics, the title gets the current song after a
     * blank line, and a block lists online status, current and unique listeners, peak, maximum and
     * bitrate, one per line. Without them, only the item's title and description are used. Artist,
     * album and year are always blanked, so those rows stay hidden.
     */
    private void setTrackInfo(AudioItem item, ListenerStats metadata)
    {
        String shoutcast;
        if (metadata != null && metadata != ListenerStats.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            // A status of 0 counts as offline; any other value counts as online.
            shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
                    + separator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
                    + separator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
                    + separator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * service's local path for that name.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    // false for the address whose track info failed last time
    private boolean isNewUrl(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Carries the service's current track and playback state over to a playlist that replaces the
     * current one, then hands the new list to the service. If the service's list matches the old
     * list, only the state is copied. If it matches neither the old list nor the new one, the
     * method returns without touching the service.
     */
    private void transferPlayingState(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // A stored index of -1, or one whose item is not the service's current item,
                    // is stale. The new list is then searched for the current item, first by item
                    // and then by uri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An item that was not found (-1) fails isValidIndex, leaving the new list's
                    // own current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service has no playlist, so the new list is handed over in
            // that case too.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The lazy lookup lets receivers and the binding callback call this whether or not the view
     * was cached yet; a missing view is ignored.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws, so
     * callers pass only the three types that setAudioWithPermission maps.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * Stores the text in statusText even when the view is missing, so that it can be saved and
     * restored; onStop and playTrack null trackTitleView to force a fresh lookup.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dispatches the control buttons. Play hands this playlist to the service and asks it to play
     * the list's current index, or 0 without a playlist. Previous and next go to the service only
     * when it holds this playlist; otherwise they just move the local current index and redraw the
     * list. Shuffle toggles between sequential and shuffle, and repeat cycles OFF, one track, all
     * tracks.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent bi = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The index travels in the intent, so the service starts at the row that is
                    // highlighted here.
                    bi.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    bi.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
                    startService(bi);
                    getEventName();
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
                // When the service holds another playlist, skipping leaves that playback alone and
                // moves only this list's selection.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Radio105943.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Radio105943.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // No playlist counts as OFF, so the first tap selects one-track repeat.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to both this list and the service's list, then stores the enum name under
     * SHUFFLE_MODE so that getCurrentShuffleMode and later playlist builds pick it up. A null or
     * empty toast text shows nothing, which the menu items rely on.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toast)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
        }

        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffle;
        }

        // save to general preferences
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE, shuffle.name());
                // commit writes synchronously, so the value is stored before any later read.
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Preference key for the repeat mode's enum name, written by setRepeatMode.
     */
    public static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Works like setShuffleMode, but passes the mode to the service through its setter and stores
     * it under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toast)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeat.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Reuses one toast: setText on the existing toast replaces a message that is still showing.
     */
    private void showToast(String text)
    {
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
     * Shows either play or pause. A playing state is treated as not playing when the service holds
     * another playlist, so this screen shows play while a different list plays.
     */
    private void updateControls(boolean isPlaying)
    {
        if (isPlaying) {
            isPlaying = isCurrentPlaylistPlaying();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Row tap; negative ids, which mean no position, are ignored.
     */
    @Override
    public void onItemClick(int id)
    {
        if (id < 0) {
            return;
        }

        playTrack(id);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the row in the playlist. If the adapter has an item there and the service is bound,
     * it then gives the service this playlist and a play intent for that index. Without a bound
     * service only the selection changes.
     */
    private void playTrack(int row)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(row);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(row) : null;
        if (item != null && audioService != null) {
            // ask service to play the chosen track
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", row);
            startService(intent);

            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;

            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Screen rotation, read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Handles long-press menu picks. The item id carries the row position and the group id the
     * action: 6 track info, 1 to 3 the ringtone types, 4 share, 11 download and play, 12 cache, 13
     * cancel download, 14 and 15 play, 16 pause, 17 stop, 18 reset progress, 19 delete. Each
     * handled group returns true even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemPosition = item.getItemId();

        // -1 marks an item without a row, which is left to the base class.
        if (itemPosition == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == 6) { // track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemPosition);
                if (audioItem != null) {
                    audioItem.type.isLive();
                    trackInfoItem = audioItem;
                    // The fetch starts in onPrepareDialog for id 3, which reads the trackInfoItem
                    // set just above.
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1: // ringtone
                // Ringtone-type actions first need write-settings access. Without it, a dialog
                // leads to the system settings screen, and onActivityResult resumes the action.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(1, itemPosition);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemPosition);
                    }
                }
                return true;

            case 2: // notification
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(2, itemPosition);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemPosition);
                    }
                }
                return true;

            case 3: // alarm
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(3, itemPosition);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemPosition);
                    }
                }
                return true;

            case 4: // share
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null) {
                            String text;
                            text = nowPlayingText(audioItem);
                            // Falls back to the station name when the built text is empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // Builds a play intent for the service carrying the track index, playlist id, manager
            // prefix, title and a pending load intent for the playlist, then asks the cache to
            // download the track with that intent for auto-play. Each PendingIntent gets a fresh
            // request code from RequestCodes.next(), so it is not matched to an earlier one that
            // differs only in its extras.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.fenvanix.vancouvercanada.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", itemPosition);
                        playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio105943_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fenvanix.vancouvercanada.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio105943_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // Without a bound cache service, the same request goes to
                            // AudioCacheService as a DOWNLOAD intent with the autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent intent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", true);
                                intent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            case 12: // cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    // Live streams and items that cannot be downloaded are skipped without a
                    // message.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;

            // Groups 14 and 15 both play the row.
            case 14:
            case 15: // play
                playTrack(itemPosition);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16: // pause
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track; otherwise nothing happens.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            // Resets the saved progress for the row. When the row is playing from this list, the
            // service's position is reset as well; otherwise only the cache's record is. The list
            // is redrawn when something changed.
            case 18: // reset progress
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemPosition), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemPosition), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            // Deletes the cached file, either directly or through a DELETE intent when the cache
            // service is not bound.
            case 19: // delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Below API 23 (M), write-settings access needs no runtime grant, so it counts as granted.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Used both to hide the ringtone menu entry and to refuse phone ringtones in
     * setRingtoneForTrack.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Feature switches for the long-press menu: with these values only sharing is offered, and the
     * ringtone entry would also require phone service. shareVisible controls the toolbar share
     * action.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareAllowed = true, shareVisible = true;

    /**
     * Builds the long-press menu for a valid row: track info first when the row has an item, then
     * the allowed actions. Each entry uses the row position as item id and the action as group id,
     * which onContextItemSelected decodes.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Inflates the controls, wires the buttons and the list, and restores dialog and refresh
     * state. It then obtains the playlist in one of three ways: wait for a load already in
     * progress, ask the manager to load it when the playlist is expandable, or build it straight
     * from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained first, because the receivers registered in onStart use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio105943_activity_title);

        // The controls are inflated into a stub; setting NO_ID keeps the inflated root's own id,
        // which onToolbarSwatchReady later looks up.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID /*-1*/);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = StationNames.getDefaultId(this);
        }

        boolean gettingTrackInfo;
        // Restores the state saved in onSaveInstanceState. A saved trackInfoItem means a fetch was
        // running, which counts as getting track info.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;

            // The key must match the one written in onSaveInstanceState, even though it differs
            // from the field name.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Shows the saved title again; if the title view is still null, only statusText is
                // kept.
                setTrackTitle(statusText);
            }

            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The launch extra is honoured only on a fresh start, so recreating the activity does
            // not replay the track.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }

        // auto-start in onServiceConnected unless restored or arriving from a notification
        autoPlayOnStart = savedInstanceState == null && fromNotification == false;

        // A load already in progress reports back through PlaylistManagerReceiver, so none is
        // started here. On a fresh start the refresh flags are set from whether the playlist is
        // expandable, and the indicator starts if the manager is expanding.
        if (Radio105943_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio105943_track_types, R.array.Radio105943_track_files);
            }

            if (Radio105943_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio105943_track_types, R.array.Radio105943_track_files);
            if (playlistExpandable) {
                needRefreshAction = true; // will show refresh button
                // A fresh load accepts a saved file up to one day old (86400000 ms); while the
                // info dialog is showing or a fetch is pending, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else {
                // A playlist that is not expandable is built synchronously from the resource
                // arrays, with the user's shuffle mode, repeat off and the class name as the
                // playlist id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio105943/radio_playlist_479404_504518_105943";
                expander = expander.withResources(this,
                        R.array.Radio105943_track_files, R.array.Radio105943_track_titles,
                        R.array.Radio105943_track_descriptions, R.array.Radio105943_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getCurrentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                updateRecycler();
            }
        }

        // Volume keys adjust music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take the colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Colours the play, pause and stop icons and the title and time texts. A color of -1 means the
     * text colour of the toolbar theme, and iconColor is kept as it is when there is no theme.
     * iconSecondaryColor becomes the theme accent, falling back to iconColor.
     */
    void applyToolbarColor(int color)
    {
        if (color == -1) {
            int tt_id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (tt_id != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tt_id));
            }
        }
        else {
            iconColor = color;
        }
        iconSecondaryColor = iconColor;
        int tt_id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (tt_id != 0) {
            iconSecondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, tt_id), iconColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(iconColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(iconColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Row requested by the launch intent's AutoPlayTrack extra, or -1 for none; the bind callback
     * or updateRecycler uses it once.
     */
    private int autoPlayTrack = -1;

    /**
     * Stores a playlist built without the resource arrays (path, source, modes, id) as the
     * manager's current playlist. It then asks the manager service to expand it from the resource
     * arrays and save it to PLAYLIST_FILENAME. The result arrives as PLAYLIST_EXPANDED or as an
     * error broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105943.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio105943_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio105943/radio_playlist_479404_504518_105943";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getCurrentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio105943_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID", R.array.Radio105943_track_files);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio105943_track_titles);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio105943_track_descriptions);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio105943_track_types);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Attaches the adapter on first use or points the existing one at the current playlist, and
     * restores the saved scroll row. When the service is already bound, it then performs the same
     * one-time auto-play as the bind callback.
     */
    private void updateRecycler()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio105943));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences(0) is this activity's private preference file, where savePlayerState
        // stores listIndex; row 0 is the default.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no pending start request nothing else happens, and autoPlayOnStart stays as
                // it is.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Named preference file holding the shuffle and repeat modes written here.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.fenvanix.vancouvercanada.AudioActivity", 0);
    }

    /**
     * A saved preference wins. Without one, the current playlist's mode is used, then the
     * service's, then SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode()
    {
        String savedMode = getAppPreferences().getString(SHUFFLE_MODE, null);
        Playlist.ShuffleMode shuffle = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffle == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffle;
    }

    /**
     * Expands the refresh action view to show progress. If the menu is not built yet, it records
     * the request so that onCreateOptionsMenu starts the progress.
     */
    private void startRefreshProgress()
    {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else {
            // no menu item yet: start once the options menu is created
            pending = true;
        }
        showRefreshProgress = pending;
    }

    private void stopRefreshProgress()
    {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        showRefreshProgress = false;
    }

    /**
     * A swatch colour of -1 leaves the controls' background unchanged. The title text colour is
     * passed on, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int primary_color, int title_text_color)
    {
        if (primary_color != -1) {
            toolbarColor = primary_color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(title_text_color);
    }

    /**
     * True only when the service is bound and isSamePlaylist says its playlist matches this one;
     * UI updates driven by the service are gated on it.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Return from the write-settings screen. If access is now granted, the pending action
        // resumes and then checks the storage permission; otherwise the action is dropped.
        if (requestCode == REQUEST_SYSTEM_SETTING) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAudioWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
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
     * Managed dialogs: 2 is the track-info view, and 3 is the indeterminate progress shown while
     * info is fetched. Cancelling 3 cancels the running fetch and removes the dialog, so it is
     * built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case 2:
                // Inflated here and kept in trackInfoView so that onPrepareDialog can fill it each
                // time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows share as an always-visible action when shareVisible is set, and removes it otherwise.
     * Keeps the refresh action only when needRefreshAction is set, and starts any progress that
     * was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                startRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Toolbar actions. Refresh saves the scroll and play state, then re-expands the playlist from
     * resources. Share uses the service's now-playing text plus the current item's uri when
     * shareable, then this list's current item, then the station name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlayerState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // The service's text is used whenever the service has a track, even one from
                // another playlist.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no-track placeholder is skipped, so that placeholder text is not what
                    // gets shared.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = nowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, appNameId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Fills the dialogs just before they show. For dialog 2, each of artist, album, year, listener
     * statistics and description shows its heading, divider and text only when non-empty, and the
     * description also restores the saved scroll. For dialog 3, it starts the right fetch for
     * trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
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
                        // The scroll is posted, so scrollTo runs after layout, when the content
                        // height is known.
                        if (scrollView != null) {
                            // restore the previous scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
            // A live item queries listener statistics unless its address failed before, in which
            // case the dialog opens without statistics. Other items run an asset or URL details
            // task whose callback opens the dialog from the item's own fields.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewUrl(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask2.ResultListener listener = new StreamInfoTask2.ResultListener() {
                            @Override
                            public void onResult(ListenerStats metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Only codes -1 and -3 record the uri as bad.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = html;
                                }
                            }
                        };
                        StreamInfoTask2 metadataTask = new StreamInfoTask2(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }
                trackInfoItem = item;
                TrackDetailsListener listener = new TrackDetailsListener() {
                    @Override
                    public void onTrackInfo(TrackDetails details) {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets sit under the playlist folder when one is set; for example,
                        // folder "radio" and file "a.mp3" give "radio/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // When openFd fails, for a missing or compressed asset, the progress
                        // dialog still closes and the info dialog opens from the item alone.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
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
                StreamInfoTask urlTask = new StreamInfoTask(listener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, only the progress dialog is closed, posted so it runs after
            // the current prepare call.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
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
     * Runtime permission answers for ringtone actions 1 to 3: a grant runs the action for the
     * pending row, and a refusal does nothing. The pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning to a stopped screen with an expandable playlist: an EXPANDED status is expanded
     * again, a SAVED one is reloaded with the one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio105943_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Only sets the flag; the base class's retained object is returned unchanged.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog texts, scroll, fetch item, failed address, refresh flags and title so that
     * onCreate can rebuild the screen; the keys must match the ones onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is saved only while the info dialog is showing; otherwise the restore reads
        // the default 0.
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
        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START action and player type 3, then registers the three
     * local receivers. Each step is guarded, so a second onStart without an onStop neither binds
     * nor registers twice. It finishes by syncing the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;

            Intent intent = new Intent("com.fenvanix.vancouvercanada.audio.action.START", null, Radio105943.this, AudioService.class);
            intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.vancouvercanada.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.Radio105943.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105943.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105943.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Syncs the title, time and buttons from the service when it holds this playlist. The title is
     * taken from the service only if the title view has not been looked up yet, and the progress
     * loop starts when the service is playing.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null) {
            if (isCurrentPlaylistPlaying()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            // Starts the one-second progressUpdater loop, which stops itself once
                            // playback ends.
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else {
                    setTimeText("0:00");
                }
                updateControls(audioService.isPlaying());
            }
        }
    }

    LocalBroadcastManager broadcastManager;

    /**
     * Cancels any track-info fetch so that its callback does not open dialogs on a destroyed
     * activity, then drops the service reference.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the scroll row and play state on every pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlayerState();
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the service and unregisters the three receivers. It then drops the
     * cached views and stops the refresh indicator. onStart redoes the binding and registration.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && Radio105943_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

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

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Hands the playlist to the manager as its current playlist, then asks the manager to write
     * PLAYLIST_FILENAME; a PLAYLIST_SAVED or ERROR broadcast follows.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105943.PlaylistManager.action.SAVE",
                null, this, Radio105943_PlaylistManager.class);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio105943_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when there is none, for updateRecycler, plus the
     * playlist's state name and current index. Nothing is saved before the layout manager exists.
     */
    private void savePlayerState()
    {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    // preserve and restore play state during back button sequence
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
     * Records the pending action and asks the user to open the system write-settings screen for
     * this package. OK opens it for a result; any other button, or a cancel, clears the pending
     * action.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvanix.vancouvercanada"));
                                startActivityForResult(intent, REQUEST_SYSTEM_SETTING);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = DEFAULT_REQUEST_CODE;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = DEFAULT_REQUEST_CODE;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by button id; back presses
     * and outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String string, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(string).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create();
        dialog.show();
    }

    /**
     * The body is empty and does not call the base class, so the base class's leave-hint handling
     * does not run here.
     */
    @Override
    protected void onUserLeaveHint() { }
}
