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
 * Serves as the click listener for the transport buttons and as the adapter's row-click and
 * context-menu callbacks, so taps and long presses on rows route back into playTrack and the menu
 * handlers in this class.
 */
public class Radio105965 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    /**
     * Row list for the playlist; its adapter is created once by refreshPlaylistView and is read by
     * the receivers, playTrack and CacheSyncTask to look up items and redraw rows.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Elapsed-time label, found lazily by setTimeText; blinkTimer also toggles its visibility
     * while playback is paused, and other states force it back to visible.
     */
    private TextView timeCurrentView;
    /**
     * Looked up when a Stopped state arrives if still null, and cleared in onStop; the progress
     * code updates just the time text while it is null.
     */
    private SeekBar seekBar;

    /**
     * Passed to StationNames.getName to build the fallback share message when a track yields no
     * description.
     */
    int appNameId = -1;

    /**
     * Play and pause swap visibility in updatePlayPauseButtons so only one shows at a time; all
     * three are found in onCreate after the controls stub is inflated.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Text shown by dialog 2. These fields are filled by the track-info callbacks, saved and
     * restored across recreation, and a null or empty value hides that section's heading, divider
     * line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the details scroll view; saved while the dialog is showing,
     * reapplied after layout, and reset to 0 each time new details arrive.
     */
    int trackInfoScrollY;

    /**
     * Item whose info is being fetched for dialog 3; set by the Track Info menu action, saved as a
     * parcelable so a recreated activity treats a lookup as in progress, and cleared when a result
     * arrives or the progress dialog is cancelled.
     */
    AudioItem pendingItem = null;
    /**
     * Background lookup running for pendingItem; cancelled when the progress dialog is cancelled
     * and when the activity is destroyed.
     */
    TrackInfoTask pendingTask = null;
    /**
     * Stream url whose stats lookup last ended with code -1 or -3; a live item with this url skips
     * the stats task and shows empty stats. Marked volatile so a write from the task callback is
     * visible to other threads.
     */
    volatile String lastBadHtml = null;

    /**
     * The activity's own playlist; null until built or loaded, so actions test it first. It is
     * replaced by loaded or expanded lists, and by the service's instance when both are the same
     * playlist.
     */
    private Playlist playlist = null;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Obtained in onCreate; registers the receivers in onStart and unregisters them in onStop.
     */
    private LocalBroadcastManager localBroadcastManager = null;
    private AudioServiceReceiver audioReceiver = null;
    private SetRingtoneReceiver ringtoneReceiver = null;
    private PlaylistManagerReceiver playlistReceiver = null;
    /**
     * One Toast reused by showToast, so quick repeated mode changes replace the shown text instead
     * of queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Foreground tint for the controls; keeps its initial value until applyToolbarTheme resolves a
     * color from a swatch or the toolbar theme.
     */
    private int themeColor = 0xdfffffff;
    /**
     * Accent derived from themeColor through ThemeUtils.getAccentColor; stays equal to themeColor
     * when no toolbar theme resolves.
     */
    private int themeColorAlt = 0xdfffffff;
    /**
     * Background color from the toolbar swatch, painted onto the music_controls container.
     */
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle; compared with the no_track string to decide whether a stop
     * should blank the title, and saved in the instance state.
     */
    private String statusText;
    /**
     * Visibility the blink runnable applies on its next tick; flipped after each tick, so the
     * label alternates.
     */
    private boolean blinkVisible = false;

    /**
     * Player service taken from the binder on connect; null before the first connection and after
     * onDestroy, so callers test it before use.
     */
    private AudioService audioService = null;
    /**
     * True between a connection callback and a disconnect or unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Marks that a bind was already requested, so onStart and playTrack do not bind twice before
     * the connection callback arrives; reset in onStop.
     */
    private boolean serviceBinding = false;
    /**
     * Connection for the player service. On connect it refreshes the controls, reconciles the
     * local and service playlists, and then consumes any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference whose get() yields the running service instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Refreshing before the playlists are reconciled uses whatever list the service
            // already holds to decide isPlaylistActive.
            refreshPlaybackUi();
            // A paused service on this same playlist makes the time label blink, as the Paused
            // broadcast would.
            if ((audioService != null) && isPlaylistActive() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) blinkTimer.start();
            }

            // If the service already holds a non-empty list that is the same playlist, the
            // service's instance is adopted so its index and state win; if it holds none or an
            // empty list it is given ours; a different non-empty list is left untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist tmpList = audioService.getPlaylist();
                if ((tmpList != null) && (tmpList.size() != 0)) {
                    if (playlist.isSamePlaylist(tmpList)) {
                        playlist = tmpList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(tmpList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play may take over the service only when it is stopped, or paused on
                // another list. Example: autoPlayTrack = 2 and the service is paused on this same
                // list, so canAutoPlay is false and nothing starts, yet autoPlayTrack still drops
                // to -1.
                boolean tracksMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !tracksMatch);
                // An explicit track from the launching intent wins over the generic start at track
                // 0; both requests are consumed once whether or not playback started.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * Set by cacheConnection; menu actions that find audioCacheService null fall back to starting
     * AudioCacheService with an intent.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Connection for the cache service. On connect it records the service and selects and loads
     * the two named cache files in that order; on disconnect it also drops pendingCacheTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.ensureLoaded("Radio105965_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * True on a fresh launch that did not come from a notification; consumed by the first
     * reconciliation that has both a playlist and a service, in onServiceConnected or
     * refreshPlaylistView.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the AutoPlayTrack extra on a fresh launch, -1 otherwise; consumed together
     * with autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when a configuration change retains the instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Display rotation recorded in onCreate; stays -1 when no display is returned.
     */
    private int rotation = -1;

    /**
     * Refresh action found in onCreateOptionsMenu; null before the menu is built or when the
     * refresh action is removed, in which case startRefreshAnimation only records the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner should run once the menu exists; onCreateOptionsMenu
     * starts it and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the menu keeps its refresh action; set true for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Whether the resource track list must be expanded through the playlist manager; chooses load,
     * expand and save over building the list directly, and gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Request codes used both for the storage permission request and as the pending action; each
     * maps to one RingtoneManager type in ensureStoragePermission and onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound action when it returns with the permission granted.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Which sound to set and which playlist row, held while permission dialogs and screens are
     * open; -1 means none, and both are reset when a dialog is declined or cancelled and after a
     * permission result.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    /**
     * True while details dialog 2 should be up; cleared by its OK button or cancel, saved across
     * recreation, and read by onCreate to choose the playlist max age.
     */
    boolean showingTrackInfo;

    /**
     * Feature switches for the context menu: ringtone, notification and alarm entries start hidden
     * and the share entry starts shown.
     */
    private static boolean enabled = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Decides in onCreateOptionsMenu whether Share is pinned to the action bar or removed.
     */
    private boolean shareMenuVisible = true;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private CacheRequest pendingCacheTask;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from lookup callbacks run their dialog and field updates there.
     */
    private final Handler handler = new Handler();

    private static AndromoActivity.NavigationHelper navigationHelper =
            new AndromoActivity.NavigationHelper();

    /**
     * Builds the analytics event key by lower-casing the type name and appending a suffix; for
     * "Radio" it yields "radio_event".
     */
    private static String getEventName() {
        StringBuilder event = new StringBuilder();
        String name = "Radio";
        event.append(name.toLowerCase()).append("_event");
        return event.toString();
    }

    /**
     * Mirrors player-service broadcasts into the controls. Each broadcast is ignored unless the
     * service holds this screen's playlist, so another list in the service never changes this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.STATE");
                intent.getIntExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws if the state extra is missing or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing: pull the title from the service, show the pause button, stop
                    // blinking with the label visible, and reset progress to 0:00.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (timeCurrentView != null)) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar is fetched here if missing, so this and later updates can
                        // reset it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) Radio105965.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkTimer != null) && (timeCurrentView != null)) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Blank the title after a stop unless it already shows the no_track
                        // placeholder, which is left visible.
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing: refreshPlaybackUi also schedules progressRunnable, which then
                        // updates the time every second.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (timeCurrentView != null)) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Paused: show play and start blinking the time label.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                }
                // Redraw every row so per-row playback markers follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED".equals(action)) {
                // Position from the service drives both the seek bar and the label; without a seek
                // bar only the label updates.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text is blanked when the
                // service is stopped and the title is not already the placeholder, so a stopped
                // service does not bring back a track name.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.fenvanix.vancouvercanada.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's load, expand and error results to this screen and to the
     * service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.vancouvercanada.Radio105965.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local list is replaced: true when the service has no list or
                // holds the same playlist as the current local one, meaning the service may be
                // given the new list.
                boolean shouldPlay = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // get loaded playlist
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Repeat is reset to OFF while shuffle comes from the saved preference first, then
                // the current list, service or SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                // The manager hands the list over through a static getter, not through the intent.
                Playlist loadedPlaylist = Radio105965_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    // update local playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // update remote playlist
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // savePlaylist gives this list back to the manager and starts a SAVE, so the
                    // saved file carries the modes just applied.
                    savePlaylist();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // Same blink rule as on service connection: a paused service on this playlist
                    // makes the time label blink.
                    if ((audioService != null) && isPlaylistActive() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            } else if ("com.fenvanix.vancouvercanada.Radio105965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list: expand from resources; the result returns later as
                // PLAYLIST_EXPANDED.
                refreshPlaylist();
            } else if ("com.fenvanix.vancouvercanada.Radio105965.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded list, without a save here since refreshPlaylist
                // asks the manager to save after expanding.
                boolean shouldPlay = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // get expanded playlist
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist expandedList = Radio105965_PlaylistManager.getPlaylist();
                if (expandedList != null) {
                    // update local playlist
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // update remote playlist
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not a list came back.
                stopRefreshAnimation();
            } else if ("com.fenvanix.vancouvercanada.Radio105965.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvanix.vancouvercanada.Radio105965.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the refresh spinner; load and save errors change
                // nothing here. valueOf throws if the status names no PlaylistStatus.
                String statusName = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            // do nothing
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's result actions; neither branch changes anything on
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // keeps the service's current track selected when the service is given the new playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A null service or list does nothing. Without a service list, the new list is handed over
        // with no index matching.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list matches the local field, only its playback state is
                // copied. Otherwise a different playlist returns early and the service keeps its
                // own list; for the same playlist the service's current track is located in the
                // new one.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the item being played;
                    // otherwise the item is searched by identity, then by uri. Example: the
                    // service plays item X at index 4 but the expanded list moved X to index 6, so
                    // indexOf yields 6.
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    if ((trackIndex == -1) ||
                            !AudioItem.areSame(currentPlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        // set track index to same title
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index not valid in the new list, such as -1, leaves that list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new list takes the service's playback state so rows render it correctly once
                // handed over.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track Info is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, as judged by isPhoneDevice.
            if (ringtoneAllowed && isPhoneDevice()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6:
                // Track Info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            case 12:
                // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            case 13:
                // cancel download
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                }
                return true;
            case 19:
                // delete local file (remove from local cache)
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            case 14:
            case 15:
                // play
                playTrack(itemId);
                break;
            case 16:
                // pause
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                // stop
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 18:
                // Stop and reset to zero
                {
                    // If this row is the service's current track, the player position resets too;
                    // either way the cached progress for the row's uri is set to 0 when the cache
                    // service is bound. Rows redraw only when one of these happened.
                    boolean handled = false;
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();

                            if (audioCacheService != null) {
                                String fromUri = playlist.getUri(itemId);
                                audioCacheService.setProgress2(fromUri, 0);
                            }
                            handled = true;
                        } else if (audioCacheService != null) {
                            String fromUri = playlist.getUri(itemId);
                            audioCacheService.setProgress2(fromUri, 0);
                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
            case 1:
                // set ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, itemId);
                    }
                }
                return true;
            case 2:
                // set notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, itemId);
                    }
                }
                return true;
            case 3:
                // set alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(PERMISSION_REQUEST_SET_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, itemId);
                    }
                }
                return true;
            case 4:
                // share track link
                if (shareAllowed) {
                    // Shares plain text built from the row's title, album, artist, year and, if
                    // shareable, its uri; a missing item or playlist shows an error toast and
                    // nothing is shared.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String message = buildTrackDescription(audioItem);
                            // An empty description falls back to "listening to" the station name.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, StationNames.getName(this, appNameId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // the two do not resolve to the same PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist filePlaylist = playlist;
                        String title = audioItem.title;          // may be empty string
                        Intent intent = new Intent("com.fenvanix.vancouvercanada.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
                        if (filePlaylist != null) {
                            intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_ID", filePlaylist.id);
                        }
                        intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_MANAGER_PREFIX", Radio105965_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            intent.putExtra("com.fenvanix.vancouvercanada.extra.TITLE", title);
                        }

                        // intent sent to PlaylistManager
                        Intent loadIntent = Radio105965_PlaylistManager.createLoadIntent(this, "Radio105965_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            break;
                        }
                        // Reached only when PendingIntent.getService returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            default:
                // give parent activity a chance to handle the menu command
                return super.onContextItemSelected(item);
        }

        // Reached only by the cases that break out of the switch.
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Makes trackIndex current in the local list, hands the whole list to the service and sends
     * its play action with the index. Nothing is sent unless the adapter has an item at that index
     * and the service is set; if the service is not bound, the same intent is also used to bind.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem playTrack = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (playTrack != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                                null, Radio105965.this, audioService.getClass());
                intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached view makes refreshPlaybackUi read the title from the service
                // again, since it only does so while the view is null.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        // tap anywhere in the track row should start playback
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private TextView trackTitleView;
    /**
     * statusText is updated even when the view is missing, so the saved instance state still keeps
     * the text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Acts only while the service holds this playlist. The title is pulled only while
     * trackTitleView is null, a position of -1 shows 0:00, and while playing progressRunnable is
     * scheduled one second out to start per-second updates.
     */
    private void refreshPlaybackUi() {
        if ((audioService != null) && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int viewId = v.getId();
            if (viewId == R.id.play) {
                // Play resumes at the list's current index, or 0 with no list; the list is handed
                // to the service first so the index refers to it.
                if (audioService != null) {
                    int trackIndex = 0;

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    Intent intent = new Intent(audioService.getPlayAction(),
                                null, Radio105965.this, audioService.getClass());
                    intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Radio105965.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Radio105965.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // With the service on this playlist the service steps back; otherwise only the
                // local index moves and rows redraw, with no playback.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, Radio105965.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Same split as previous: the service advances, or else only the local list
                // advances with reason MANUAL.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, Radio105965.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles on the effective mode from getPlaybackMode, so the saved
                // preference decides the starting point; any mode other than SEQUENTIAL turns
                // shuffle off.
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, starting from the
                // local list's mode or OFF when there is no list.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Writes the shuffle mode to the local list, to the service's list and to preferences under
     * PLAYLIST_MODE. getPlaybackMode reads the preference first, so the choice outlives both
     * lists. A null or empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String playlistMode) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist tmpList = (audioService != null) ? audioService.getPlaylist() : null;
        if (tmpList != null) {
            tmpList.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so a following getPlaybackMode sees the new value.
                editor.commit();
            }
        }

        if ((playlistMode != null) && (playlistMode.length() > 0)) {
            showToast(playlistMode);
        }
    }

    /**
     * Applies repeat to the service, the local list and the REPEAT_MODE preference; a null or
     * empty message skips the toast, as the menu paths use.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String playlistMode) {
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
                editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((playlistMode != null) && (playlistMode.length() > 0)) {
            showToast(playlistMode);
        }
    }

    /**
     * Empty text shows nothing; otherwise the shared toast is created on first use and its text
     * replaced.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(foregroundColor);
    }

    /**
     * A foreground of -1 means resolve the text color of the toolbar_theme attribute; if no theme
     * resolves, themeColor keeps its prior value. The result tints the play, pause and stop icons
     * and colors the title and time text.
     */
    private void applyToolbarTheme(int foregroundColor) {
        if (foregroundColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int toolbarForeground = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                foregroundColor = toolbarForeground;
                themeColor = foregroundColor;
            }
        } else {
            themeColor = foregroundColor;
        }

        themeColorAlt = themeColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            themeColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), themeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets the content view, so findViewById works from here on.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio105965_activity_title);

        // The controls layout is inflated into the stub; NO_ID leaves the inflated root with the
        // id its own layout declares.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                // hide the controls if inflation failed
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons live in the inflated controls, so they are looked up only after inflation.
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

        // recyclerView is used without a null check, so the content layout must provide it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameId keeps -1 as a "not set" marker until the app's name id is looked up.
        if (appNameId == -1) {
            appNameId = StationNames.getDefaultId(this);
        }

        // restore state
        boolean gettingTrackInfo = false;
        // Restores the dialog fields and refresh state saved by onSaveInstanceState; keys must
        // match that method exactly.
        if (savedInstanceState != null) {
            // restore any pending track info dialog
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a lookup was running, which also counts as restoring a
            // track-info dialog.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // restore track title
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the saved title back at once, before the service reconnects.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start; after recreation it is forced to -1
            // so the track is not started again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // If the manager is already loading, its broadcast will deliver the list. Otherwise the
        // list is either loaded through the manager or built here from the resource arrays.
        if (!Radio105965_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio105965_track_types, R.array.Radio105965_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Max age for the saved list: 86400000 ms, that is 24 hours, normally, and 0 when
                // a track-info dialog is being restored.
                long playlistAge = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(playlistAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio105965/radio_playlist_479404_504518_105965";
                // Builds the list from four parallel string arrays of files, titles, descriptions
                // and types; withResources returns the expander that is then configured and built.
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio105965_track_files, R.array.Radio105965_track_titles, R.array.Radio105965_track_descriptions, R.array.Radio105965_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaybackMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes expandability here; after recreation the saved
                // flags stand.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio105965_track_types, R.array.Radio105965_track_files);
            }
            // Resume the spinner if an expansion is in flight; without a menu yet it is deferred
            // through startProgressWhenReady.
            if (Radio105965_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Applies the theme colors before any toolbar swatch arrives.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the adapter once and later swaps lists into it, scrolls to the index stored by
     * savePlaybackState, then runs the same auto-play decision as onServiceConnected, so whichever
     * of list or service arrives last starts playback.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio105965);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Example: autoPlayPending is true, autoPlayTrack is -1 and the service is stopped, so
        // track 0 starts and the pending flag clears.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean tracksMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (         audioService.isStopped() ||
                        (audioService.isPaused() && !tracksMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean tracksMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (         audioService.isStopped() ||
                        (audioService.isPaused() && !tracksMatch)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Seeds the manager with an unexpanded list, then asks it to expand from the four resource
     * arrays and save to the playlist file afterwards. The result returns as PLAYLIST_EXPANDED or
     * an ERROR with ERROR_EXPANDING, and each stops the spinner started here.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105965.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio105965_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio105965/radio_playlist_479404_504518_105965";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // The manager reads the list from its static holder, so it is set before the service is
        // started.
        Radio105965_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID", R.array.Radio105965_track_files);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio105965_track_titles);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio105965_track_descriptions);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio105965_track_types);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105965_playlist.json");
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The manager saves the list held in its static holder, so the current list is placed there
     * before SAVE is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105965.PlaylistManager.action.SAVE", null, this, Radio105965_PlaylistManager.class);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105965_playlist.json");
        Radio105965_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * The result returns as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105965.PlaylistManager.action.LOAD", null, this, Radio105965_PlaylistManager.class);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105965_playlist.json");
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    /**
     * One preferences file holds both the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.fenvanix.vancouvercanada.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of sources: saved preference, local list, service, then SEQUENTIAL. A saved name that
     * matches no ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        String savedMode = getAudioPreferences().getString(PREFS_PLAYLIST_MODE, null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

    /**
     * Stores the first fully visible row, using 0 when none is, plus the local list's state and
     * current index. refreshPlaylistView reads listIndex back to restore the scroll.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True only when a service is set and holds the same playlist as the local one; gates most UI
     * updates and service commands.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Null or empty names count as absent, as does an unbound cache service.
     */
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Each tick flips the time label between visible and invisible. It is started on pause and
     * stopped, with the label forced visible, on other states.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                int visibility = (blinkVisible) ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position once a second and reposts itself only while the service plays, so
     * pausing or stopping ends the loop. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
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
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Before Android M the write-settings permission is granted at install, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Counts as a phone when the telephony service is missing or reports any phone type other than
     * NONE.
     */
    private boolean isPhoneDevice() {
        boolean isPhone = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            isPhone = true;
        }
        return isPhone;
    }

    /**
     * Records the action and row, then asks the user to open the system write-settings screen;
     * onActivityResult continues the chain on return.
     */
    private void requestWriteSettingsPermission(int permissionCode, int itemId) {
        pendingPermissionRequest = permissionCode;
        pendingPermissionType = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package URI opens the settings page for this app rather than
                                // the general list.
                                intent.setData(Uri.parse("package:com.fenvanix.vancouvercanada"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * Records the action and row, then either sets the sound at once if storage permission is
     * held, asks through a rationale dialog, or requests the permission directly;
     * onRequestPermissionsResult finishes the last two paths.
     */
    private void ensureStoragePermission(int permissionCode, int itemId) {
        pendingPermissionRequest = permissionCode;
        pendingPermissionType = itemId;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog requests with pendingPermissionRequest, which still holds
            // permissionCode unless the dialog was dismissed first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio105965.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionCode);
            }
        } else {
            // have permission, go ahead and set the sound
            switch (permissionCode) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The action is done, so nothing is left pending.
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Needs mounted external storage, a playlist, a valid row and a non-live item; a ringtone also
     * needs telephony. Otherwise a toast explains why, and if all hold the work goes to
     * SetRingtoneService.
     */
    private void setRingtone(int itemId, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Radio105965.this, SetRingtoneService.class);
                        intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_ITEM", audioItem);
                        // The folder goes along so the service can locate the item's file.
                        intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio105965_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Type label the base class reports to analytics.
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    //
    // Navigation
    //

    @Override
    protected boolean isParentReachable() {return navigationHelper.isReachable(this, "material");}

    /**
     * Parent activity classes come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {return getResources().getStringArray(R.array.activity_000_classes);}

    @Override
    protected boolean isDetailActivity() {return false;}

    //
    // Ads
    //

    @Override
    public void onDelayedAdLoad() {
        // Ad loading deferred by the base class lands here; the content ad is reloaded into the
        // same container onCreate used.
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: continue to the storage step if granted and an
        // action is still pending, otherwise drop it.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionType != -1)) {
                    ensureStoragePermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            // The scroll offset is captured only while the details dialog is showing; otherwise
            // the last stored value is saved.
            if (trackInfoView != null) {
                View scrollview = trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null) {
                    trackInfoScrollY = scrollview.getScrollY();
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

        // save animation state
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The base class supplies the retained object; this only records that a configuration
        // change is in progress.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll row and track index current for the next
        // refreshPlaylistView.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are revisited. An EXPANDED status runs the expansion again and
        // returns; SAVED reloads with a 24-hour max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio105965_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the player service unless bound or binding, registers the three local receivers, then
     * refreshes the controls from whatever service is already set.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type ride on the binding intent.
            Intent intent = new Intent("com.fenvanix.vancouvercanada.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when null; onStop unregisters and nulls them, so one
        // registration exists per start.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.vancouvercanada.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.Radio105965.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105965.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105965.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * A null url counts as not different, so it never starts a stats lookup.
     */
    private boolean differsFromLastBad(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Dialog 2 shows track details and dialog 3 is the indeterminate progress shown while they
     * load. With showDialog, onCreateDialog runs once per id until removeDialog, and
     * onPrepareDialog runs on every show.
     */
    @Override
    protected Dialog onCreateDialog( int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Dismissing the details clears the flag, so a recreated
                                        // activity will not restore them.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with no lookup running leaves the dialog state as it is.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // Removing the dialog makes the next showDialog(3) build it anew and
                            // run onPrepareDialog again.
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each of the five sections is hidden when its field is null or empty, so only
                // filled fields take space.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String trackTitle = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(trackTitle);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {

                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // Posting defers the scroll until after layout, when the restored
                                // offset can be applied.
                                scrollview.post(new Runnable() {
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // A live item gets listener stats, unless its url last failed; other items get
                // their tags from an asset or a remote stream.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        // Example: if the previous lookup for this url failed with -1, lastBadHtml
                        // equals it, the stats task is skipped and the dialog shows empty stats at
                        // once.
                        if (differsFromLastBad(audioItem.uri)) {
                            pendingItem = audioItem;

                            StreamInfoTask2 statsTask = new StreamInfoTask2(new StreamInfoTask2.ResultListener() {
                                @Override
                                public void onResult(ListenerStats listenerStats) {
                                    showTrackInfoDialog(audioItem, listenerStats);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Codes -1 (no stats page) and -3 (unreadable numbers) keep the
                                    // url, so its stats are not asked for again.
                                    if ((code == -1) || (code == -3)) {
                                        lastBadHtml = url;
                                    }
                                }
                            });
                            pendingTask = statsTask;
                            statsTask.execute(new String[] { audioItem.uri });
                            return;
                        }
                        showTrackInfoDialog(audioItem, ListenerStats.empty());
                        return;
                    }

                    pendingItem = audioItem;
                    TrackDetailsListener listener = new TrackDetailsListener() {
                        @Override
                        public void onTrackInfo(TrackDetails details) {
                            // No details means the tags could not be read.
                            final String title = (details != null) ? details.title : "";
                            // Any missing detail becomes an empty string, which hides that
                            // section.
                            final String album = (details != null) ? details.album : "";
                            final String artist = (details != null) ? details.artist : "";
                            final String year = (details != null) ? details.year : "";
                            // Pending state clears before the dialog work is posted, so a cancel
                            // in between finds no task.
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // The tag title wins; an empty tag title falls back to the
                                        // playlist item's title.
                                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : audioItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Bundled assets are opened from the APK through AssetManager and read in the
                    // background.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String fileName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty folder is prefixed; for example folder "music" and uri
                            // "a.mp3" open "music/a.mp3".
                            if ((folder != null) && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the asset cannot be opened, the dialog shows only the item's own
                            // title and description.
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfoDialog(audioItem, null);
                                    }
                                });
                            }
                        }
                        return;
                    }

                    // Any other non-live item is read from its uri in the background.
                    StreamInfoTask remoteTask = new StreamInfoTask(listener);
                    pendingTask = remoteTask;
                    remoteTask.execute(new String[] { audioItem.uri });
                    return;
                }
                // No pending item, as after a cancel, so the progress dialog is removed; posting
                // lets it happen after this prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }

    }

    /**
     * Builds and shows dialog 2 for a live stream. Null stats and the shared empty stats, compared
     * by identity, show only the title; otherwise the stats block is added and a current song
     * title is appended under the item title.
     */
    private void showTrackInfoDialog(final AudioItem item, final ListenerStats listenerStats) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if ((listenerStats == null) || (listenerStats == ListenerStats.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = (listenerStats.getSongTitle().length() > 0)
                                ? item.title + newLine + newLine + listenerStats.getSongTitle()
                                : item.title;
                        // A non-zero status reads as online; the lines that follow give current
                        // and unique listeners, peak, maximum and bitrate.
                        StringBuilder sb = new StringBuilder(getString((listenerStats.status != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline));
                        sb.append(newLine).append(getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners))
                                .append(newLine).append(getString(R.string.metadata_peak_listeners, listenerStats.peakListeners))
                                .append(newLine).append(getString(R.string.metadata_max_listeners, listenerStats.maxListeners))
                                .append(newLine).append(getString(R.string.metadata_bitrate, listenerStats.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * The same listener serves both buttons and switches on which; a back-press or outside tap
     * goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playingMode) {
        // The pause button shows only while playing this playlist; for example, a playing service
        // on another list still shows play.
        playingMode = playingMode && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingMode) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingMode) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted, set the sound.
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted, set the sound.
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted, set the sound.
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared after any result, including codes handed to the base class.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater mi = getMenuInflater();
        // Share and refresh are adjusted after inflation: share is pinned or removed by
        // shareMenuVisible, refresh kept only when needRefreshAction holds.
        mi.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            // show Share as an action on the action bar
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

        // The item is looked up again on every menu build; a spinner requested before the menu
        // existed starts now.
        refreshMenuItem = null;
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            menu.removeItem(R.id.refresh);
        }

        // The base overload receives the inflater with false as its last argument.
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Without the refresh item the request is stored in startProgressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred start, so a later menu build does not spin.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Builds "listening to" text from a track. Example: title "Song", album "A", no artist, year
     * "1999" gives "Song (A, 1999)"; a shareable item appends a space and its uri, and an empty
     * title falls back to the uri alone.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        String trackDescription = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;
                boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean hasYear = (trackYear != null) && (trackYear.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder sb = new StringBuilder(title).append(" (");
                    if (hasAlbum) {
                        sb.append(trackAlbum);
                        if (hasArtist) {
                            sb.append(", ").append(trackArtist);
                        }
                        if (hasYear) {
                            sb.append(", ").append(trackYear);
                        }
                    } else if (hasArtist) {
                        sb.append(trackArtist);
                        if (hasYear) {
                            sb.append(", ").append(trackYear);
                        }
                    } else if (hasYear) {
                        sb.append(trackYear);
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                trackDescription = audioItem.isShareable()
                        ? ((title.length() > 0) ? title + " " : title) + audioItem.uri
                        : title;
            } else {
                if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                    trackDescription = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;
        Intent intent;
        Playlist.RepeatMode repeatMode;

        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, Radio105965.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one they fall to the base class.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.refresh:
                savePlaybackState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // Prefers the service's now-playing text, skipping the no_track placeholder, plus
                // the current item's uri when shareable. Without a service track it describes the
                // local current item, and empty text falls back to the station name.
                String latestTitle = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String titleString = audioService.getNowPlayingText();
                    if ((titleString != null) && (titleString.length() > 0) &&
                            !titleString.equals(getString(R.string.no_track))) {
                        latestTitle = getString(R.string.listening_to, titleString);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isShareable()) {
                        if (latestTitle.length() > 0) {
                            latestTitle += " ";
                        }
                        latestTitle += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    latestTitle = buildTrackDescription(audioItem);
                }
                if (latestTitle.length() == 0) {
                    latestTitle = getString(R.string.listening_to, StationNames.getName(this, appNameId));
                }

                // create share intent
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, latestTitle);
                startActivity(intent);
                break;
            default:
                // if we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio105965_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding only when bound; both flags reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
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

        // Dropping view references makes the next title and progress updates look them up fresh.
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running lookup so its callback finds no pending state, then drops the
        // service reference.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    // brings the cache state of each playlist item in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owner activity whose playlist and both services the task reads.
         */
        Radio105965 activity;

        /**
         * With the player bound, it reconciles each item's cache entry with the stored files,
         * downloads queued items when online, marks stale playing items STOPPED and sets the
         * current item's state from the player. Without the player only the pin reconciliation
         * runs. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean networkAvailable = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean active = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, a placeholder item stands in as
                    // current.
                    AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; (index < count) && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned entry whose file is missing or whose storage is
                                // unavailable is unpinned. An unpinned DOWNLOADED entry is pinned
                                // if its file exists, otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are downloaded only when online and only if
                                // downloadable and not live.
                                if (networkAvailable && (status == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) &&
                                        (!active || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (active && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                // The current item's state follows the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and left as is
                                // otherwise.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No player: only pins are reconciled; entries that need no change continue
                    // without marking the result changed.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; (index < count) && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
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
            // The result is boxed for the untyped AsyncTask and unboxed in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // Rows redraw only when the task was not cancelled and something changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
