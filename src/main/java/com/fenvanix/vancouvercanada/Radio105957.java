/*
 * Runs the radio screen: a RecyclerView of playlist rows with play, pause and stop controls that
 * drive a bound AudioService by sending it action intents. The playlist is either built directly
 * from the Radio105957 resource arrays or, when those arrays need expanding, obtained through
 * Radio105957_PlaylistManager, which is asked through LOAD, EXPAND and SAVE intents, with results
 * taken from the broadcasts that PlaylistManagerReceiver handles. Service binding and all three
 * local receivers are set up in onStart and torn down in onStop, and AudioServiceReceiver keeps
 * the title, time text and play or pause buttons in step with the service only while it plays this
 * playlist. Row context menus lead to sharing, a track info dialog filled by background lookup
 * tasks, cache actions, and setting a track as ringtone, notification or alarm sound after a chain
 * of settings and storage permission checks.
 */
package com.fenvanix.vancouvercanada;

import android.annotation.TargetApi;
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
 * Acts as its own item click and context menu listener: refreshPlaylistView passes this activity
 * to the AudioListAdapter for both, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu.
 */
public class Radio105957 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Station name id used when sharing has no track text; resolved through StationNames in
     * onCreate.
     */
    int appNameId = -1;

    private static boolean enabled = true;

    /**
     * Bound AudioService, taken from the binder in audioConnection and dropped in onDestroy.
     * Binding finishes asynchronously after onStart, so every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection. While it is null, the cache menu actions send DOWNLOAD or
     * DELETE intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop;
     * serviceBinding marks a bind request in flight so onStart does not issue a second bind before
     * the connection arrives, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean serviceBinding = false;
    /**
     * Content view of the track info dialog (id 2), created in onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's description, saved across recreation and reapplied in
     * onPrepareDialog; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The dialog's text sections. An empty or null value hides that section's heading, divider and
     * text; all are saved in onSaveInstanceState and restored in onCreate so the dialog can be
     * rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) because onPrepareDialog
     * reads it to pick the lookup task, and cleared when the result arrives or the progress dialog
     * is cancelled; a saved non-null value tells onCreate that a lookup was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task, held so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL whose stats lookup last failed with code -1 or -3, saved under the key
     * LastBad7Html; isNewBadHtml compares against it to skip repeat lookups.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the resource arrays must be expanded; then the playlist
     * comes from Radio105957_PlaylistManager, is saved in onStop and reloaded in onRestart,
     * otherwise it is built straight from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh start that was not opened from a notification. The first place that
     * finds both playlist and service ready, refreshPlaylistView or onServiceConnected, may start
     * track 0 and then clears it, so this happens once.
     */
    private boolean firstLaunch;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Cache reconciliation task; cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, or null when the menu has not been built or the refresh action was
     * removed; the refresh animation methods act on it only when present.
     */
    private MenuItem refreshMenuItem;
    /**
     * progressWanted records a refresh animation requested before refreshMenuItem existed, so
     * onCreateOptionsMenu starts it later; needRefreshAction keeps the refresh item in the menu.
     * Both are saved across recreation.
     */
    private boolean progressWanted, needRefreshAction;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * True while the track info dialog (id 2) should be on screen; cleared by its OK button or
     * cancel, and saved so onCreate can tell the dialog was open.
     */
    boolean showingTrackInfo;

    /**
     * Palette swatch color set by onToolbarSwatchReady and applied as the music controls
     * background.
     */
    private int toolbarColor;
    /**
     * Starting tint for the controls; applyThemeColor replaces it with the toolbar theme's text
     * color or a color passed in, and derives defaultToolbarColor from it.
     */
    private int defaultColor = 0xdfffffff;
    private int defaultToolbarColor = defaultColor;
    /**
     * Last text written by setTrackTitle. It is saved and restored so the title survives
     * recreation, and compared with the no_track string to decide whether a stop or a new
     * now-playing text blanks the title.
     */
    private String statusText;

    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Reread from PodcastPreferences in every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest cacheServiceInfo;
    /**
     * Pending ringtone request: permissionRequestCode holds the menu group 1, 2 or 3 and
     * permissionRingtoneType holds the playlist position, as requestRingtonePermission stores
     * them. Both are -1 when nothing is pending, and every outcome of a permission or settings
     * dialog resets them.
     */
    private int permissionRequestCode = -1;
    private int permissionRingtoneType = -1;
    /**
     * Single toast reused by showToast, so each new message changes the text of the same Toast
     * instance.
     */
    private Toast toast = null;

    /**
     * These flags gate the ringtone, notification sound and alarm sound context menu items and
     * their handlers; share starts enabled, the other three disabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true the share action is pinned to the toolbar; when false it is removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Visibility flipped on each blink tick of the current time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from lookup listeners run
     * there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch extra AutoPlayTrack, read only on a fresh start; -1 means none.
     * It is consumed once by refreshPlaylistView or onServiceConnected, whichever first has both
     * playlist and service.
     */
    private int autoPlayTrack = -1;

    @Override
    public final void onItemClick(int position) {
        // A negative position names no row, so nothing is played.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the share text for one item: the title, then artist, album and year in parentheses
     * joined by commas, skipping empty parts, then the uri for shareable items, all passed into
     * the listening_to string. For title Song, artist Band and year 1999, no album and a
     * non-shareable item, the inner text is Song (Band, 1999); with no title the uri alone is
     * used, and a null item gives an empty inner text.
     */
    private String buildListeningText(AudioItem audioItem) {
        String listeningText = "";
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
                    listeningText = title + " (";
                    if (hasArtist) {
                        listeningText += artist;
                        if (hasAlbum)
                            listeningText += ", " + album;
                        if (hasYear)
                            listeningText += ", " + year;
                    } else if (hasAlbum) {
                        listeningText += album;
                        if (hasYear)
                            listeningText += ", " + year;
                    } else {
                        if (hasYear)
                            listeningText += year;
                    }
                    listeningText += ")";
                } else
                    listeningText = title;
                // The uri is appended after a space only for shareable items, so Song (Band) is
                // followed by a space and the item's uri.
                if (audioItem.isShareable()) {
                    if (listeningText.length() > 0)
                        listeningText += " ";
                    listeningText += audioItem.uri;
                }
            } else {
                String itemText = audioItem.uri;
                if (itemText != null && itemText.length() > 0) {
                    listeningText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Each added item uses its menu group as the action code and the row position as the item
        // id; onContextItemSelected reads both back. An invalid position or missing playlist
        // leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            // Track info (group 6) is offered only when the row has an item; otherwise a generic
            // header is used.
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        // Ringtone needs telephony as well as the flag; setAsRingtone repeats the telephony check.
        if (ringtoneEnabled && hasTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onCreateItemContextMenu; -1 means the item
        // did not come from a row, so the superclass handles it.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 1: // Ringtone
                // Groups 1 to 3 first need permission to write system settings, asked through the
                // system screen that returns to onActivityResult, and then storage permission; the
                // request methods store the group and position so the chain can resume.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                return true;
            case 2: // Notification Sound
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                return true;
            case 3: // Alarm Sound
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                return true;
            case 4: // Share with...
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = buildListeningText(audioItem);

                            // Always send some text when sharing.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, appNameId));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
            case 6: // Track Info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        // Stored before showDialog(3) because onPrepareDialog reads it to choose
                        // and start the lookup.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11: // Stream and cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Stream and cache: builds a PendingIntent that will ask AudioService to
                        // play this index from this playlist and hands it to the cache download so
                        // playback can follow it. Each PendingIntent gets a fresh code from
                        // RequestCodes.next, because PendingIntents whose intents differ only in
                        // extras are otherwise matched as the same one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent intentToSend = new Intent("com.fenvanix.vancouvercanada.audio.action.PLAY", null, this, AudioService.class);
                        intentToSend.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", position);
                        intentToSend.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            intentToSend.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_ID", currentPlaylist.id);
                        intentToSend.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_MANAGER_PREFIX", Radio105957_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            intentToSend.putExtra("com.fenvanix.vancouvercanada.extra.TITLE", title);
                        // A second PendingIntent, with its own request code, carries the intent
                        // from createLoadIntent for Radio105957_playlist.json along with the play
                        // intent.
                        Intent loadIntent = Radio105957_PlaylistManager.createLoadIntent(this,
                                "Radio105957_playlist.json");
                        intentToSend.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
                                intentToSend, 0);
                        // A null PendingIntent stops the action with an error toast and no
                        // download.
                        if (autoPlayIntent != null) {
                            // Calls the bound cache service directly when available, otherwise
                            // starts AudioCacheService with a DOWNLOAD intent carrying the same
                            // uri, autoplay flag and play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true,
                                        autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            case 12: // Cache Only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Live streams and items that are not downloadable are never cached; the same
                    // test guards Stream and cache above.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intentToSend = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intentToSend.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
                            intentToSend.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", false);
                            startService(intentToSend);
                        }
                    }
                }
                return true;
            case 13: // Cancel Download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14: // Play this episode
            case 15: // Replay this episode
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: // Pause
                // Pause and Stop act only when the service is playing this playlist and the row is
                // its current index, so a menu on another row does nothing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            case 17: // Stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            case 18: // Reset Progress
                if (audioService != null && playlist != null) {
                    boolean needsUpdating = false;
                    // For the current track the service position is reset as well as the cached
                    // progress; for any other row only the cached progress is set to 0, which
                    // needs the cache service. The list is redrawn only if something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        needsUpdating = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        needsUpdating = true;
                    }
                    if (needsUpdating) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19: // Delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent intentToSend = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intentToSend.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
                            startService(intentToSend);
                        }
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio105957_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the return from the system write-settings screen opened by
        // requestWriteSettingsPermission. If writing is now allowed the stored group and position
        // resume the ringtone chain; otherwise the pending request is dropped.
        switch (requestCode) {
            case 50: // write settings manager
                if (canWriteSettings()) {
                    // Both values must still be set; a cancelled dialog resets them to -1, which
                    // ends the chain here.
                    if (permissionRequestCode != -1 && permissionRingtoneType != -1)
                        requestRingtonePermission(permissionRequestCode, permissionRingtoneType);
                } else {
                    permissionRequestCode = -1;
                    permissionRingtoneType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on view id. Play, pause and stop need the bound service; previous and next
        // talk to the service only while it plays this playlist, and otherwise just move this
        // playlist's current index and redraw the list.
        if (view == null)
            return;

        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before playing, so Play can switch it over
                // from another playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intentToSend = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the playlist's current index, or index 0 when there is no playlist.
                intentToSend.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intentToSend.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
                startService(intentToSend);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on getPlaybackShuffleMode, which
            // prefers the stored mode over the local playlist's.
            if (getPlaybackShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no playlist the mode counts
            // as OFF, so the first tap selects ONE_TRACK.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views and the recycler are set up before saved state is read, because restoring the
        // status text and refreshing the playlist both need them.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio105957_activity_title);

        // The controls come from a ViewStub replaced by radio_controls; if inflation yields
        // nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps whatever id the inflated layout's root already has instead of assigning
            // a new one.
            stub.setInflatedId(View.NO_ID);
            View stubResult = stub.inflate();
            if (stubResult == null)
                stub.setVisibility(View.GONE);
        }
        // Buttons are looked up only when not already set and get this activity as click listener;
        // onClick tells them apart by id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when the adapter contents change.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameId stays -1 until the app's name id is looked up here.
        if (appNameId == -1)
            appNameId = StationNames.getDefaultId(this);

        boolean wasShowingInfo = false;
        if (savedInstanceState != null) {
            // wasShowingInfo becomes true if the dialog was open or an info lookup was pending
            // when state was saved; either case loads the playlist with a max age of 0 below.
            showingTrackInfo = wasShowingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                wasShowingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay extra counts only on a fresh start, so recreating the activity does not
            // replay it.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        firstLaunch = savedInstanceState == null && !fromNotification;

        // While the manager is still loading or expanding, no new request is sent and the result
        // comes through PlaylistManagerReceiver. The flags are computed only on a fresh start,
        // since a recreated activity restored them from the bundle, and the refresh animation runs
        // only for an expansion.
        if (Radio105957_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio105957_track_types, R.array.Radio105957_track_files);
            }
            if (Radio105957_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio105957_track_types, R.array.Radio105957_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000. It is passed as the max
                // age of the saved playlist file, and replaced by 0 when the track info dialog was
                // open or loading.
                long maxAgeMsecs = 86400000L;
                if (showingTrackInfo || wasShowingInfo)
                    maxAgeMsecs = 0;
                loadPlaylist(maxAgeMsecs);
            } else {
                // Not expandable: the playlist is built at once from the files, titles,
                // descriptions and types arrays, with the saved shuffle mode, repeat OFF and this
                // class name as its id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio105957/radio_playlist_479404_504518_105957";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Radio105957_track_files,
                        R.array.Radio105957_track_titles,
                        R.array.Radio105957_track_descriptions,
                        R.array.Radio105957_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the content ad.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColor to take the tint from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: id 2 shows track info and id 3 is the indeterminate progress shown
        // while info is fetched; onPrepareDialog fills or starts them each time they are shown.
        switch (id) {
            case 2: // track info
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both the OK button and cancel clear showingTrackInfo so the
                                // dialog is not treated as open on recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3: // track info progress
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress cancels the running task and discards the
                        // managed dialog so the next request builds a new one; with no task it
                        // does nothing further.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the menu and decides which optional actions stay: share is pinned or removed by
        // showShareAction, and refresh is kept only when needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh animation requested before the menu existed starts now that
            // refreshMenuItem is known.
            if (progressWanted) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Show the content ad.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any track info lookup and drops the item and service references before the base
        // class tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result stays true for actions fully handled here; any case that sets it false is also
        // passed to the superclass below.
        boolean result = true;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list scroll and playback state are saved before the refresh replaces the
                // playlist.
                savePlaybackState();
                reloadPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.share:
                // Share text prefers what the service is playing, skipping the no_track
                // placeholder, then appends the uri of the current item when it is shareable; with
                // no service track it falls back to the playlist's current item, and with nothing
                // at all to the station name.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, nowPlayingTitle);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildListeningText(playlist.getCurrentItem());
                }

                // Always send some text when sharing.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, appNameId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    result = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    result = false;
                break;
            // Shuffle items set result false after changing the mode, so the superclass still
            // receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            default:
                result = false;
                break;
        }

        if (!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and playback state are saved each time the screen leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Id 2 fills the info dialog from the trackInfo fields; id 3 starts the lookup whose
        // result later replaces the progress dialog with dialog 2.
        if (id == 2) {
            // Fills the view only while the dialog should be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section below follows the same rule: a non-empty value shows its heading,
                // divider line and text, and an empty or null value hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll is posted to the view's queue so it runs after the text
                        // set above has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Reads the pending item once; the listeners capture this final copy, so later changes
            // to trackInfoItem do not affect them.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    // Only query the stream if its info page has not failed before.
                    if (!isNewBadHtml(audioItem.uri)) {
                        // Without a new lookup, the dialog shows the item's own data with empty
                        // stats.
                        showTrackInfo(audioItem, ListenerStats.empty());
                        return;
                    }
                    trackInfoItem = audioItem;
                    // Live streams use StreamInfoTask2; a result goes through showTrackInfo, and
                    // an error only records the url for the codes below.
                    StreamInfoTask2.ResultListener listener = new StreamInfoTask2.ResultListener() {
                        @Override
                        public void onResult(ListenerStats shoutcastStats) {
                            showTrackInfo(audioItem, shoutcastStats);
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
                    StreamInfoTask2 streamInfoTask = new StreamInfoTask2(listener);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{audioItem.uri});
                } else {
                    trackInfoItem = audioItem;
                    // Assets and other non-live items share one listener that copies the track
                    // details on the main thread.
                    TrackDetailsListener listener = new TrackDetailsListener() {
                        @Override
                        public void onTrackInfo(final TrackDetails info) {
                            // Task and item are cleared at once in the callback; the dialog work
                            // is posted to the main thread through handler.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // setTrackInfo with null stats first resets every section
                                        // from the item itself; the details then override the
                                        // title (only when non-empty), artist, album and year.
                                        setTrackInfo(audioItem, null);
                                        if (info != null) {
                                            if (info.title.length() > 0)
                                                trackInfoTitle = info.title;
                                            trackInfoArtist = info.artist;
                                            trackInfoAlbum = info.album;
                                            trackInfoYear = info.year;
                                        }
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are read through an AssetFileDescriptor; the path is the playlist
                    // folder plus the file name, or the file name alone when there is no folder,
                    // so folder radio and file a.mp3 give radio/a.mp3.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String audioFile = audioItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            String fileUri;
                            if (audioFolder == null || "".equals(audioFolder))
                                fileUri = audioFile;
                            else
                                fileUri = audioFolder + "/" + audioFile;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileUri)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup is abandoned and the
                            // dialog shows the item's own data.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending item the progress dialog is removed on the main thread and the
                // lookup state cleared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            trackInfoItem = null;
                            trackInfoTask = null;
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the menu groups passed to requestPermissions; a grant sets
        // the stored position as ringtone, notification or alarm sound. An empty grantResults
        // array does nothing.
        switch (requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // notification sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // alarm sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared on every outcome, including codes handled by the
        // superclass.
        permissionRequestCode = -1;
        permissionRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status expands again, a
        // SAVED status reloads the file with a one-day max age, and other statuses leave the list
        // alone.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio105957_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMsecs = 86400000L;
                loadPlaylist(maxAgeMsecs);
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
        // retainingInstance stays true from here until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending info item is saved only when set, so onCreate can use its presence to detect
        // an unfinished lookup.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is up; otherwise the
        // key is omitted and onCreate reads 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressWanted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 3; BIND_AUTO_CREATE creates the service if
        // needed, and the connection arrives later in audioConnection.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.fenvanix.vancouvercanada.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null and onStop nulls it after
        // unregistering, so registrations stay paired across start and stop.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED");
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
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.vancouvercanada.Radio105957.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvanix.vancouvercanada.Radio105957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvanix.vancouvercanada.Radio105957.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvanix.vancouvercanada.Radio105957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvanix.vancouvercanada.Radio105957.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls with whatever service reference is held; onServiceConnected calls
        // it again once the binding completes.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        // After the base class stops, an expandable playlist is saved unless the manager is
        // already saving or expanding, then the task, binding and receivers from onStart are
        // released.
        super.onStop();

        // Save playlist if needed.
        if (playlistExpandable && !Radio105957_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding pairs with the bind in onStart; clearing serviceBinding lets the next onStart
        // bind again.
        if (serviceBound) {
            unbindService(audioConnection);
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
        // Cleared so the views are looked up again; a null trackTitleView also makes
        // updatePlaybackUi rewrite the title on the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int colorFromSwatch, int color) {
        // -1 means no swatch color; the controls background changes only for a real swatch, while
        // applyThemeColor runs either way.
        if (colorFromSwatch != -1) {
            toolbarColor = colorFromSwatch;
            LinearLayout mc = (LinearLayout) findViewById(R.id.music_controls);
            if (mc != null) {
                mc.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Layout audio_main supplies the recycler, the music_controls stub and the ad container
        // used in onCreate.
        setContentView(R.layout.audio_main);
    }

    private void applyThemeColor(int color) {
        // -1 takes the text color of the toolbar theme, and if that theme attribute is 0 the
        // previous defaultColor is kept; any other value is used as given. The play, pause and
        // stop icons are tinted with SRC_IN and the title and time texts recolored with the
        // result.
        if (color == -1) {
            int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
                defaultColor = color;
            }
        } else
            defaultColor = color;

        defaultToolbarColor = defaultColor;
        // defaultToolbarColor becomes the themed accent color, with defaultColor passed as the
        // fallback.
        int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            defaultToolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), defaultColor);
        }

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(defaultColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(defaultColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }

    private void setAsRingtone(int position, int type) {
        // Needs mounted external storage, a valid position and a non-live item, and a ringtone
        // also needs telephony; each failure shows a toast naming the sound type. On success the
        // item, playlist folder and type go to SetRingtoneService.
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position))
                    audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @TargetApi(23)
    private boolean canWriteSettings() {
        // Below API 23 there is no separate write-settings grant, so writing counts as allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private static String getAnalyticsEventName() {
        // Always yields radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    private SharedPreferences getSettingsPreferences() {
        // Shared file holding PLAYLIST_MODE and REPEAT_MODE; the activity's own getPreferences
        // file holds listIndex, playerState and currentTrack instead.
        return getSharedPreferences("com.fenvanix.vancouvercanada.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaybackShuffleMode() {
        // The stored mode comes first; without one, the local playlist's mode, then the service's,
        // then SEQUENTIAL. A stored name that matches no ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        String savedMode = getSettingsPreferences().getString("PLAYLIST_MODE", null);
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

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only a reported PHONE_TYPE_NONE
        // returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isNewBadHtml(String html) {
        // True for a non-null url different from lastBadHtml; a null url counts as already bad, so
        // no lookup is started for it.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean isPlayingThisPlaylist() {
        // True when both the service and a playlist exist and the service's playlist
        // isSamePlaylist as this one; most control and broadcast handling depends on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean localFileExists(String fileName) {
        // Needs the cache service to resolve the local path, so it is false while that service is
        // unbound.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks Radio105957_PlaylistManager to LOAD Radio105957_playlist.json with the max age in
        // milliseconds; the outcome is taken from PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105957.PlaylistManager.action.LOAD", null, this, Radio105957_PlaylistManager.class);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105957_playlist.json");
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void playTrack(int position) {
        // Moves the playlist's current index first, then reads the item from the adapter; playback
        // starts only when both that item and the service exist, after the service gets this
        // playlist, player type 3 and autoplay off.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intentToSend = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intentToSend.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", position);
            startService(intentToSend);

            // Dropping trackTitleView makes updatePlaybackUi write the new now-playing title.
            trackTitleView = null;
            // If the service is not bound, binding with the same play intent connects the
            // activity; otherwise the controls are refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intentToSend, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void refreshPlaylistView() {
        // Attaches a new adapter on the first call or swaps the playlist into the existing one,
        // scrolls to the saved first row, then handles one-time autoplay.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio105957));
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row saved by savePlaybackState; 0 when none was
            // saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            // Autoplay runs only with both playlist and service: an explicit AutoPlayTrack wins,
            // otherwise track 0 plays on a first launch, and either way the request is consumed.
            // Without a service it waits for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: play when the service is stopped, or when it is paused
                // on a different playlist; a paused track of this playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                if (!firstLaunch)
                    return;
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist)
                    playTrack(0);
            }
            firstLaunch = false;
        }
    }

    private void reloadPlaylist() {
        // Asks the manager to EXPAND: a template playlist with path, shuffle mode, repeat OFF and
        // this class name as id becomes the manager's current playlist, and the resource array ids
        // say where the tracks come from. SAVE_AFTER_EXPANDING is set, and the PLAYLIST_EXPANDED
        // handler, unlike PLAYLIST_LOADED, does not save again.
        Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105957.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio105957_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio105957/radio_playlist_479404_504518_105957";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio105957_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID", R.array.Radio105957_track_files);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio105957_track_titles);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio105957_track_descriptions);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio105957_track_types);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105957_playlist.json");
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void requestRingtonePermission(int permissionRequestCode, final int type) {
        // The group 1 to 3 is also the request code passed to requestPermissions, so
        // onRequestPermissionsResult can map it back to the sound type. When storage permission is
        // already granted the sound is set at once and the pending values cleared.
        this.permissionRequestCode = permissionRequestCode;
        this.permissionRingtoneType = type;

        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Explain first, then request the permission from the dialog.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio105957.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Radio105957.this.permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Radio105957.this.permissionRequestCode = -1;
                                        Radio105957.this.permissionRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio105957.this.permissionRequestCode = -1;
                                Radio105957.this.permissionRingtoneType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        permissionRequestCode);
            }
        } else {
            // Group 1, 2 or 3 maps to TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; type here is
            // the playlist position.
            switch (permissionRequestCode) {
                case 1:
                    setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.permissionRequestCode = -1;
            this.permissionRingtoneType = -1;
        }
    }

    @TargetApi(23)
    private void requestWriteSettingsPermission(int permissionRequestCode, final int type) {
        // Stores the pending request, then asks the user; OK opens the system write-settings
        // screen for this package with request code 50, while Cancel or dismissing drops the
        // request.
        this.permissionRequestCode = permissionRequestCode;
        this.permissionRingtoneType = type;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String packageName = "com.fenvanix.vancouvercanada";
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + packageName));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio105957.this.permissionRequestCode = -1;
                                Radio105957.this.permissionRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio105957.this.permissionRequestCode = -1;
                        Radio105957.this.permissionRingtoneType = -1;
                    }
                });
    }

    private void setCurrentTimeText(String text) {
        // The view is found lazily and cached; if the layout lacks it the text is skipped.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Applies the mode to the service and the local playlist, persists its name under
        // REPEAT_MODE with a synchronous commit, and shows a toast only when a message is given;
        // menu selections pass null.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Sets the mode on the local playlist and, separately, on the service's playlist, which
        // may be another object; PLAYLIST_MODE stores it for getPlaybackShuffleMode.
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist serviceList = null;
        if (audioService != null)
            serviceList = audioService.getPlaylist();
        if (serviceList != null)
            serviceList.shuffleMode = mode;
        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void setTrackTitle(String text) {
        // statusText records every title written, even when the view is missing, so it can be
        // saved and restored.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonClickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by which; cancelListener handles
        // dismissal by back or outside taps.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String message) {
        // Empty or null messages show nothing.
        if (message == null || message.length() <= 0)
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void setTrackInfo(AudioItem audioItem, ListenerStats stats) {
        // Only real stats fill the stats section: null or the ListenerStats.empty() instance,
        // compared by identity, leave it blank. With song title Blue for an item titled Jazz, the
        // title becomes Jazz, two line separators, then Blue; the stats text lists status, current
        // and unique listeners, peak, max and bitrate, one per line.
        if (stats != null && stats != ListenerStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + stats.getSongTitle() : audioItem.title;
            // Any non-zero status shows the online string; 0 shows offline.
            String stationStatus = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoShoutcast = stationStatus + lineSeparator
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)) + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)) + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here; the non-live listener fills them
        // afterwards from the track details.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private void showTrackInfo(final AudioItem audioItem, final ListenerStats stats) {
        // Clears the lookup state immediately, then on the main thread replaces the progress
        // dialog (id 3) with the filled info dialog (id 2) scrolled to the top.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, stats);
                    Radio105957.this.trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    private String getRingtoneTypeName(int type) {
        // Maps the three RingtoneManager types to their display strings; any other value throws
        // IllegalArgumentException, and the callers here pass only those three.
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    private void updatePlaybackUi() {
        // Acts only while the service plays this playlist. The title is written only when
        // trackTitleView is null, which onStop and playTrack arrange; the time shows the service
        // position, and progressRunnable is scheduled a second later while playing.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 shows 0:00.
                String time = position != -1 ? TimeFormatter.format(position) : "0:00";
                setCurrentTimeText(time);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaybackState() {
        // Saves the first completely visible row, 0 when none is, and with a playlist its playback
        // state name and current index, into the activity's own preferences with a synchronous
        // commit.
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION)
                firstIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        // The playlist is handed over through the manager's static setCurrentPlaylist before the
        // SAVE intent, which carries only the file name.
        Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105957.PlaylistManager.action.SAVE", null, this, Radio105957_PlaylistManager.class);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105957_playlist.json");
        Radio105957_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startRefreshAnimation() {
        // Expands the refresh item's action view when the menu exists; otherwise records
        // progressWanted so onCreateOptionsMenu starts it. When onCreate calls this for an
        // expansion already running, the menu may not be built yet, so only the flag is set.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWanted = false;
        } else {
            progressWanted = true;
        }
    }

    private void stopRefreshAnimation() {
        // Collapses the action view if present and always clears progressWanted, so a pending
        // start is dropped too.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWanted = false;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // playVisible is true only when playing this playlist; then the play button is hidden and
        // pause shown, otherwise the reverse. Buttons are looked up again if their fields are
        // null.
        boolean playVisible = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playVisible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playVisible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void startBlinking() {
        // Starts toggling the time text, as done while paused.
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void stopBlinking() {
        // Stopping restores the time text to visible so it is not left hidden mid-blink.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // The seek bar is looked up lazily and set to 0, and the time text reset.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the service's current track where possible.
     */
    private void syncServicePlaylist(Playlist newList) {
        // Without a service or a new list nothing changes; when the service has no list yet, the
        // new list is set directly.
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.ensureInitialized();
                // At both call sites the playlist field already refers to newList, so a match
                // skips the index work; a list that is not the same playlist is left out of the
                // service entirely.
                if (!oldList.matches(playlist)) {
                    if (!oldList.isSamePlaylist(newList))
                        return;

                    // Find the position of the track that should be playing.
                    int newIndex = oldList.getCurrentIndex();
                    // The old current index is trusted only if its item is still the service's
                    // current item; otherwise the item is searched in the new list, first as an
                    // item and then by uri. A track at old index 4 that sits at index 2 after
                    // expansion is found by indexOf, and 2 is made current.
                    if (newIndex == -1 || !AudioItem.areSame(oldList.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem oldAudioItem = audioService.getCurrentItem();
                        if (oldAudioItem != null) {
                            newIndex = newList.indexOf(oldAudioItem);
                            if (newIndex == -1)
                                newIndex = newList.indexOfUri(oldAudioItem.uri);
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1 or past the new list's end leaves its current index
                    // unchanged.
                    if (newList.isValidIndex(newIndex))
                        newList.setCurrentIndex(newIndex);
                }
                // The new list takes over the service's playback state so the rows show the same
                // state.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Defines callbacks for audio service binding, passed to bindService to
     * monitor the connection state.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through serviceReference; audioService can still be null here
            // if that reference has been cleared.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The controls are refreshed, and blinking starts if the service is paused on this
            // playlist.
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                // If available, use the service's version of the playlist to keep shuffle and track position.
                Playlist serviceList = audioService.getPlaylist();
                // A missing or empty service playlist receives this one; a matching one replaces
                // the local playlist and the adapter's, so both refer to the service's copy; a
                // different playlist is left playing untouched.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // Same one-time autoplay rule as refreshPlaylistView, for when the service
                // connects after the playlist was ready.
                if (autoPlayTrack >= 0) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    firstLaunch = false;
                } else if (firstLaunch) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist)
                        playTrack(0);
                    firstLaunch = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for audio cache service binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Right after connecting, the service is pointed at audio_cache.dat and told to ensure
            // Radio105957_cache.dat is loaded.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.ensureLoaded("Radio105957_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheServiceInfo = null;
        }
    };

    /**
     * Each tick flips the current time text between visible and invisible; stopBlinking forces it
     * back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar, when found, and the time text from the service position every 1000 ms,
     * rescheduling itself only while the service reports playing, so it stops on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        time = TimeFormatter.format(position);
                    } else {
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this playlist, so playback of
            // another playlist does not change these controls.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED".equals(action)) {
                String audioStateName = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.STATE");
                intent.getIntExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(audioStateName);

                // Playing refreshes the controls and stops blinking; Paused shows play and blinks
                // the time; Preparing shows the new title and resets the time to 0:00; Stopped
                // resets the seek bar and blanks the title unless it is the no_track text.
                switch (playbackState) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    int currentPosition = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; a new text while the service is stopped blanks the
                // title instead, unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            } else if ("com.fenvanix.vancouvercanada.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Errors replace the track title; a missing message keeps the current title.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.vancouvercanada.Radio105957.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service only if it has none or already plays this one.
                boolean shouldPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // shouldPlay was computed against the old playlist, before the field is replaced
                // below. The loaded list always gets repeat OFF and the stored shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackShuffleMode();
                Playlist loadedPlaylist = Radio105957_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded list is saved back to the file after the view is refreshed.
                    savePlaylist();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.fenvanix.vancouvercanada.Radio105957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // PLAYLIST_NOT_LOADED falls back to expanding the playlist from the resource
                // arrays.
                reloadPlaylist();
            } else if ("com.fenvanix.vancouvercanada.Radio105957.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED except for the save and the paused-state blink;
                // the refresh animation stops even when no playlist is returned.
                boolean shouldPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackShuffleMode();
                Playlist loadedPlaylist = Radio105957_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.fenvanix.vancouvercanada.Radio105957.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvanix.vancouvercanada.Radio105957.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A local statusText shadows the field. Only ERROR_EXPANDING needs action,
                // stopping the refresh animation; a status name matching no PlaylistStatus
                // constant makes valueOf throw.
                String statusText = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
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
     * Background pass over the playlist of radio that brings each cached track's pin and state
     * flags in line with storage and the player, returning whether anything changed so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio105957 radio;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = radio.playlist;
            boolean changed = false;

            if (currentPlaylist != null && radio.audioCacheService != null) {
                // Two network-state flags: the first decides whether files stay pinned, the second
                // whether QUEUED tracks are downloaded now.
                boolean cacheTracksOnWiFi = NetworkState.isStorageAvailable();
                boolean downloadQueuedOnWifi = NetworkState.isDownloadAllowed();

                if (radio.audioService != null) {
                    boolean isPlayingThisPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is compared instead, so
                    // no row counts as the player's item.
                    AudioItem playerAudioItem = isPlayingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = radio.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String fromUri = audioItem.uri;
                        boolean isPlayerAudioItem = audioItem.isSameAs(playerAudioItem);

                        // Cached tracks: a pinned one is unpinned when storage is unavailable or
                        // its file is gone; an unpinned DOWNLOADED one is pinned if its file is
                        // there and otherwise reset to NONE.
                        if (radio.audioCacheService.isDownloaded(fromUri)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(fromUri);
                            if (cacheItem.pinned) {
                                if (!(cacheTracksOnWiFi && radio.localFileExists(cacheItem.fileName))) {
                                    radio.audioCacheService.setPinned(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheTracksOnWiFi && radio.localFileExists(cacheItem.fileName)) {
                                    radio.audioCacheService.setPinned(fromUri, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // QUEUED tracks start downloading when allowed and the item is
                            // downloadable and not live; PLAYING or STREAMING marks on any track
                            // other than the player's current one become STOPPED.
                            if (downloadQueuedOnWifi && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLive())
                                    radio.audioCacheService.downloadFile(audioItem.uri);
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingThisPlaylist || !isPlayerAudioItem)) {
                                radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The player's current track gets STREAMING or PLAYING while playing,
                        // PAUSED while paused, and is skipped in any other state.
                        if (isPlayingThisPlaylist && isPlayerAudioItem) {
                            CacheItem.CacheState playerState;
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    playerState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playerState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!radio.audioService.isPaused())
                                    continue;
                                playerState = CacheItem.CacheState.PAUSED;
                            }
                            radio.audioCacheService.setItemStatus(fromUri, playerState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the pin reconciliation runs, counting every change.
                    int playlistSize = radio.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String fromUri = audioItem.uri;
                        if (radio.audioCacheService.isDownloaded(fromUri)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(fromUri);
                            if (cacheItem.pinned) {
                                if (cacheTracksOnWiFi && radio.localFileExists(cacheItem.fileName))
                                    continue;
                                radio.audioCacheService.setPinned(fromUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (cacheTracksOnWiFi && radio.localFileExists(cacheItem.fileName)) {
                                    radio.audioCacheService.setPinned(fromUri, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            // The result is boxed as a Boolean for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for an uncancelled run that changed something.
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
