/*
 * Runs a radio screen that builds a playlist of audio items, shows it in a RecyclerView and drives
 * playback through a bound AudioService. The playlist is built straight from resource arrays, or,
 * when those arrays need expanding, comes from Radio105954_PlaylistManager, which loads a saved
 * JSON copy or expands and saves a new one and answers by local broadcast. The activity's playlist
 * field and the service's playlist are reconciled whenever either side arrives, and service
 * broadcasts drive the title, time text and play/pause buttons. onCreate starts the playlist work,
 * onStart binds and registers receivers, and onStop unbinds and unregisters them.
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
 * Serves as the click listener for the control buttons and as the row-tap and row context-menu
 * listener for the AudioListAdapter it creates. All three paths end in methods of this activity
 * that share the playlist and audioService fields.
 */
public class Radio105954 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    private static boolean logEnabled = true;

    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    protected RecyclerView playlistView;

    /**
     * True only between onServiceConnected and either onStop or a disconnect. audioService itself
     * is cleared only in onDestroy, so most code tests audioService for null rather than this
     * flag.
     */
    private boolean audioBound;
    private AudioService audioService;

    private LocalBroadcastManager localBroadcast;
    /**
     * Each of the three receivers doubles as a registration marker. It is non-null only while
     * registered with localBroadcast, from onStart to onStop, which keeps onStart from registering
     * it twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Looked up lazily by onCreate and updatePlayPauseButtons; after updatePlayPauseButtons runs,
     * exactly one of playButton and pauseButton is visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Re-found by id in resetProgress and dropped in onStop. While it is null, the progress code
     * only updates the time text.
     */
    private SeekBar progressBar;

    private TextView currentTimeView;
    private TextView trackTitleView;

    private View trackInfoView;

    /**
     * Whether the track arrays need the playlist manager to expand them. It selects the load, save
     * and refresh paths in onCreate, onRestart and onStop, and it survives recreation under
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;

    /**
     * Non-null only when the menu was built with needRefreshAction set; the refresh animation
     * expands and collapses this item's action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and compared against the no_track string to decide whether a stopped player
     * clears the title.
     */
    private String statusText;

    /**
     * Whether the options menu keeps its refresh item; it is set when the playlist is expandable
     * and restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * Requests playing track 0 once, on a fresh launch that did not come from the notification. It
     * is cleared by updatePlaylistView or onServiceConnected, whichever first sees both a playlist
     * and a service.
     */
    private boolean autoPlayPending;
    /**
     * Set when the refresh animation is requested before the menu item exists. onCreateOptionsMenu
     * replays the request, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared again in onPause.
     */
    private boolean configChanging;

    protected LinearLayoutManager layoutManager;

    /**
     * Background colour from the toolbar swatch, applied to the music controls container.
     */
    private int toolbarColor;
    /**
     * ARGB starting values, kept until applyThemeColor resolves a colour from the toolbar theme or
     * the swatch.
     */
    private int themeColor = 0xdfffffff;
    private int themeDarkColor = 0xdfffffff;

    /**
     * Holds a ringtone request across the write-settings screen and the storage permission prompt.
     * pendingRequestCode holds type 1 (ringtone), 2 (notification) or 3 (alarm), and pendingItemId
     * holds the playlist index; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * Station name id used in share text; -1 until onCreate asks StationNames for the default.
     */
    int appNameId = -1;

    /**
     * Switches for the row context menu; as set here, only the share entry is added.
     * showShareAction decides whether the toolbar keeps the share action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Flipped on each tick of progressBlinker so the time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts onto the main thread; the track-info callbacks use it
     * to touch dialogs from task results.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 when absent. It takes
     * precedence over autoPlayPending and is read only on a fresh creation.
     */
    private int autoPlayTrack = -1;

    /**
     * When the menu is not built yet, the request is remembered in startProgressWhenReady, and
     * onCreateOptionsMenu calls this again once refreshMenuItem exists.
     */
    private void startRefreshAnimation() {
        boolean delayedStart = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            delayedStart = true;
        }

        startProgressWhenReady = delayedStart;
    }

    /**
     * Clearing startProgressWhenReady keeps a later menu rebuild from restarting the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private static String getEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist slot rather than
     * through the intent, so the slot must be filled before startService. The manager writes the
     * JSON file named in the extra and answers with a PLAYLIST_SAVED broadcast, which the receiver
     * ignores.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105954.PlaylistManager.action.SAVE",
                null,
                Radio105954.this,
                Radio105954_PlaylistManager.class);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105954_playlist.json");
        Radio105954_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAge is in milliseconds. onCreate passes 86400000, which is 24 hours, unless track info
     * was showing or pending, and onRestart passes the same value. The answer comes back as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105954.PlaylistManager.action.LOAD",
                null,
                Radio105954.this,
                Radio105954_PlaylistManager.class);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105954_playlist.json");
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Seeds the manager's static slot with an expander-built playlist carrying the path, automatic
     * source, saved shuffle mode, repeat OFF and this class name as id. It then passes the four
     * resource array ids so the service can expand them and save the result. The animation started
     * at the end is stopped by PLAYLIST_EXPANDED or by an ERROR broadcast with ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105954.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio105954_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio105954/radio_playlist_479404_504518_105954";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();

        // Must come before startService so the service finds this playlist in the slot when it
        // handles the intent.
        Radio105954_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio105954_track_files);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio105954_track_titles);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio105954_track_descriptions);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio105954_track_types);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105954_playlist.json");
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so the list keeps
     * its layout manager and rows. Each call scrolls the saved "listIndex" row into view.
     */
    private void updatePlaylistView() {
        if (playlistView == null) {
            return;
        }

        // The adapter gets this activity as both item-click and context-menu listener, together
        // with this screen's row layout.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio105954));
        } else {
            final AudioListAdapter audioAdapter = (AudioListAdapter) playlistView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

        /* Restore view position. */
        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            final int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // A track named by the intent wins over plain auto-play. For example, with
            // autoPlayTrack 2 and the service stopped, track 2 starts; with the service paused on
            // this same list, nothing starts. Either way both flags are cleared, so auto-play is
            // tried at most once.
            if (autoPlayTrack >= 0) {
                final boolean playingSameList = playlist.isSamePlaylist(audioService.getPlaylist());

                // Playback starts when the service is stopped, or when it is paused on a different
                // list; a pause on this same list is left alone so the user's paused position
                // survives.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingSameList)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                final boolean playingSameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingSameList)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }


    /**
     * A shared preferences file under a fixed name holds REPEAT_MODE and PLAYLIST_MODE.
     * getPreferences(MODE_PRIVATE) elsewhere is this activity's own file, holding listIndex,
     * playerState and currentTrack.
     */
    private SharedPreferences getPlaybackPreferences() {
        return getSharedPreferences("com.fenvanix.vancouvercanada.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first completely visible row as "listIndex", or 0 when no row is fully visible
     * (-1 from the layout manager), plus the playlist's playback state name and current index.
     * Nothing is written before the layout manager exists. commit writes synchronously.
     */
    private void savePlaybackPosition() {
        int index = 0;

        /* Save the view position. */
        if (layoutManager != null) {
            final int lastVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastVisibleIndex != -1) {
                index = lastVisibleIndex;
            }
            final SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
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
     * The view is looked up once and cached; without a time_current view the text is dropped.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is set before the view check, so saved state and the receivers see the text even
     * when the view cannot be found.
     */
    private void setTrackTitle(final String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * False until the service is bound and a playlist exists; sameness is decided by
     * Playlist.isSamePlaylist, not by object identity.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && this.playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return false;
    }

    /**
     * These four methods return fixed values and act as switches for this screen: no seek bar, a
     * time text, and no cache.
     */
    private static boolean isHCorNewer() {
        return true;
    }

    private static boolean hasSeekBar() {
        return false;
    }

    private static boolean hasTimeText() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Always OFF, so every loaded or expanded playlist starts with repeat off, whatever
     * REPEAT_MODE holds.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * From API 23 (M), writing system settings, which setting a ringtone needs, requires the
     * special grant checked by Settings.System.canWrite; older releases grant it with the app.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Any phone type other than PHONE_TYPE_NONE counts as telephony, and so does a missing
     * TelephonyManager. The result hides the ringtone entry and refuses ringtones on devices
     * without it.
     */
    private boolean hasTelephony() {
        // Determine if the device has telephone hardware.
        boolean hasTelephony = true;

        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * First stage of the ringtone flow, used when the write-settings grant is missing. OK opens
     * the system screen for this package with request code 50, and onActivityResult resumes with
     * the stored type and item. Cancel, any other button and back all clear the pending pair.
     */
    private void requestWriteSettingsPermission(final int type, final int item) {
        pendingRequestCode = type;
        pendingItemId = item;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // showConfirmDialog gives both buttons this one listener, so the button is
                        // told apart by which.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvanix.vancouvercanada"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Second stage: storage permission. The ringtone type doubles as the permission request code,
     * so onRequestPermissionsResult maps codes 1, 2 and 3 back to ringtone, notification and
     * alarm. When the permission is already granted, it acts at once and clears the pending pair.
     */
    private void requestRingtonePermission(final int type, final int item) {
        pendingRequestCode = type;
        pendingItemId = item;

        int result = ContextCompat.checkSelfPermission(Radio105954.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (result != PackageManager.PERMISSION_GRANTED) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio105954.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the field rather than type because the click comes
                                        // later; the field still holds type unless a newer request
                                        // replaced it.
                                        ActivityCompat.requestPermissions(Radio105954.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
                return;
            } else {
                // With no rationale needed, the system prompt opens directly, and its answer
                // arrives in onRequestPermissionsResult with type as the request code.
                ActivityCompat.requestPermissions(Radio105954.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                return;
            }
        } else {
            // Any type other than 1, 2 or 3 sets nothing but still clears the pending pair below.
            switch (type) {
                case 1:
                    setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Joins the non-empty tags into one bracket after the title. Example: title "Song", artist
     * "A", no album and year "1999" give "Song (A, 1999)"; album "B" and year "1999" alone give
     * "Song (B, 1999)". A shareable item adds a space and its uri. An empty title falls back to
     * the bare uri, and a null item to an empty string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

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
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                text = title;
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Applied even to an empty text, so callers never get the item text without the
        // listening_to wrapping.
        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * Checks in this order, each failure showing a long toast and returning: external storage
     * mounted, playlist present, index valid, item not live, and telephony present when the type
     * is RINGTONE. It then hands the item, playlist folder and type to SetRingtoneService, whose
     * result broadcasts go to SetRingtoneReceiver.
     */
    private void setAsRingtone(final int itemId, final int type) {
        AudioItem item = null;

        String errorMessage = null;

        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            errorMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // An invalid index leaves item null and ends in the could-not-get-selected-item toast.
            if (playlist.isValidIndex(itemId)) {
                item = playlist.getItem(itemId);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (item != null) {
            if (item.type.isLive()) {
                errorMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            final Intent intent = new Intent(this, SetRingtoneService.class);

            intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_FOLDER",
                    this.playlist.folder);
            intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_TYPE", type);

            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Applies the mode to the bound service, the local playlist and the shared preferences, each
     * guarded separately, so the choice is still stored with no service or playlist. A null or
     * empty message, as the menu passes, skips the toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        final SharedPreferences settings = getPlaybackPreferences();
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Only the three RingtoneManager type constants are mapped; any other value throws
     * IllegalArgumentException. Every caller here passes one of the three.
     */
    private String getRingtoneTypeName(final int type) {
        final int resId;

        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Precedence is the saved PLAYLIST_MODE name, then the local playlist's mode, then the bound
     * service's, then SEQUENTIAL. For example, with no saved name, no playlist and a service
     * reporting SHUFFLE, the result is SHUFFLE. A stored name that is not a constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getPlaybackPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Writes the mode into both the local playlist and the service's playlist object, which after
     * reconciliation may be the same object. It then stores the mode under PLAYLIST_MODE for
     * getShuffleMode.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        final Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        final SharedPreferences settings = getPlaybackPreferences();
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * One listener serves both buttons, while back or an outside touch goes to cancelListener;
     * every caller uses that listener to clear its pending state.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Radio105954.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Clearing trackInfoTask and pendingItem first stops onSaveInstanceState from storing the item
     * for another fetch. The dialog work is posted to handler, which removes progress dialog 3 and
     * shows info dialog 2 scrolled to the top.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStreamUrl(item.uri);
                }
            });
        }
    }

    /**
     * stats counts only when it is non-null and not the ListenerStats.empty() instance, compared
     * by reference. A non-empty song title is then appended after two line separators, as in
     * "Station\n\nTune". trackShoutcast lists online or offline status (status non-zero means
     * online), listeners, peak, maximum and bitrate. Artist, album and year are reset, so callers
     * that know them must set them afterwards.
     */
    private void setTrackInfo(final AudioItem item, final ListenerStats stats) {
        final String shoutcastText;
        if (stats != null && stats != ListenerStats.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            trackTitle = stats.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + stats.getSongTitle()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(stats.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(stats.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(stats.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(stats.bitrate))).toString();
        } else {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /* Whether the stream URL differs from the one whose status page last failed. */
    private boolean isNewStreamUrl(final String url) {
        // A null url counts as not new, so no stats request is made for it. lastBadHtml is
        // volatile, so a value written from a task callback thread is seen here.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isCachedFilePresent(final String path) {
        // Needs the cache service bound and a non-empty path, which the service maps to a local
        // file. It is called from CacheSyncTask's background thread.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getLocalPath(path)).exists();
    }

    /* Brings the new playlist in line with the one the audio service is playing. */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // With no service list, the new list is handed over directly. If the service list differs
        // from the activity's list and is not the same playlist as the new one, the service is
        // left untouched. Otherwise the current position carries over. The service's index is kept
        // when its item matches the service's current item; else that item is searched in the new
        // list, first by item, then by uri. Example: the service is on index 4 and that item is
        // now at 2, so the new list gets index 2.
        if (audioService != null && newPlaylist != null) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or past the end leaves the new list's own index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the new list reports playing or paused
                // correctly before it replaces the service's list.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Forces the time text back to visible, since a blink tick may have left it invisible.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Resets the progress bar if one exists and shows "0:00".
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio105954_activity_title);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // With inflated id NO_ID, the inflated layout keeps its own root id instead of taking
            // the stub's.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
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

        playlistView = (RecyclerView) findViewById(R.id.recycler);

        // Tells the RecyclerView that adapter content changes do not change its own size.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = StationNames.getDefaultId(this);
        }

        boolean trackInfoPending;

        /* Restore state. */
        if (savedInstanceState != null) {
            // Track info counts as pending if the dialog was open or an item was mid-fetch; this
            // selects the zero max age for the load below.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_7_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        /* Restore intent values. */
        boolean fromNotification = false;

        final Intent intent = getIntent();
        if (intent != null) {
            // The intent's track is read only on a fresh creation, so recreating the activity
            // after a rotation does not start it again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch from the notification sets false, so opening the screen that way
        // does not restart playback.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        /* Load or expand playlist. */
        if (!Radio105954_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio105954_track_types,
                    R.array.Radio105954_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A zero max age is passed whenever track info was showing or pending; otherwise
                // the age is 86400000 ms, which is 24 hours.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio105954/radio_playlist_479404_504518_105954";
                final Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio105954_track_files,
                        R.array.Radio105954_track_titles,
                        R.array.Radio105954_track_descriptions,
                        R.array.Radio105954_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = this.getClass().getName();
                playlist = resourceExpander.build();
                updatePlaylistView();
            }
        } else {
            // After a recreation these flags already came from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio105954_track_types,
                        R.array.Radio105954_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio105954_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the colour from the toolbar theme.
        applyThemeColor(-1);
    }       // onCreate


    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            final Intent intent = new Intent("com.fenvanix.vancouvercanada.audio.action.START", null, this,
                    AudioService.class);
            // Player type 3 is the value this screen passes everywhere it talks to the service.
            intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.vancouvercanada.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.Radio105954.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105954.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105954.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105954.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Does nothing until the service is bound; onServiceConnected calls it again.
        updateProgressDisplay();
    }       // onStart


    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio105954_PlaylistManager.getStoredStatus(this);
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
    protected void onResume() {
        super.onResume();
    }       // onResume


    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();

        configChanging = false;
    }       // onPause


    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio105954_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        progressBar = null;

        stopRefreshAnimation();
    }       // onStop


    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }       // onDestroy

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // A non-null pendingItem means a fetch was running; restoring it makes onCreate treat
        // track info as pending.
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(KEY_LAST_7_BAD_HTML, lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleTextColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(titleTextColor);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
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
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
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

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title text.
                    titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, line and text are shown together when its value is
                // non-empty and hidden together otherwise. The same pattern repeats for album,
                // year, trackShoutcast and description.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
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

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The scroll offset is restored only when a description is shown.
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
        } else if (id == 3) {
            // Live items with a new URL get listener stats from StreamInfoTask2, and live items
            // whose URL already failed go straight to the dialog with empty stats. Other items get
            // tag details, from AssetInfoTask for assets and from StreamInfoTask otherwise. With
            // no pending item, the progress dialog is removed.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewStreamUrl(item.uri)) {
                        pendingItem = item;
                        final StreamInfoTask2 streamTask = new StreamInfoTask2(new StreamInfoTask2.ResultListener() {
                            @Override
                            public void onResult(final ListenerStats stats) {
                                showTrackInfo(item, stats);
                            }

                            @Override
                            public void onError(final String url, final int code) {
                                // Codes -1 (no stats page) and -3 (unreadable numbers) keep the
                                // url, so its stats are not asked for again.
                                if (code == -1 || code == -3) {
                                    // Other error codes leave lastBadHtml unchanged, so the next
                                    // request for this URL tries again.
                                    lastBadHtml = url;
                                }
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }

                pendingItem = item;
                // The callback posts its work to handler. setTrackInfo resets artist, album and
                // year before the fetched values are applied, so that order must stay; a null info
                // leaves them empty.
                final TrackDetailsListener infoListener = new TrackDetailsListener() {
                    @Override
                    public void onTrackInfo(final TrackDetails info) {
                        trackInfoTask = null;
                        pendingItem = null;
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                setTrackInfo(item, null);
                                if (info != null) {
                                    trackArtist = info.artist;
                                    trackAlbum = info.album;
                                    trackYear = info.year;
                                }
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    trackInfoTask = assetTask;
                    try {
                        final String fileName = item.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened still shows the info dialog, with only
                        // the item's own title and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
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
                final StreamInfoTask remoteTask = new StreamInfoTask(infoListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // The removal is posted rather than done inside onPrepareDialog.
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
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
                startRefreshAnimation();
            }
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

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Text priority: the service's now-playing text, unless it is the no_track string,
            // plus the uri of a shareable current item; else the local playlist's current item;
            // else the station name in the listening_to format.
            case R.id.share:
                String title = "";
                final Intent intent;
                if (audioService != null && audioService.hasTrack()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, StationNames.getName(this, appNameId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;

            case R.id.refresh:
                // Saving first stores the current row, which updatePlaylistView scrolls back to
                // when the expanded list arrives.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // The shuffle items leave handled false, so super.onOptionsItemSelected also receives
            // them after the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat items act only when a playlist exists; without one they also go to the
            // base class.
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

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
        }

        if (handled) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        } else {
            return false;
        }
    }       // onOptionsItemSelected


    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {
            final AudioItem item = playlist.getItem(itemId);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                        itemId,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1,
                        itemId,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2,
                        itemId,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3,
                        itemId,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4,
                        itemId,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }       // onCreateTrackContextMenu


    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        AudioItem audioItem;

        // Showing dialog 3 is enough, because onPrepareDialog starts the fetch for pendingItem.
        if (groupId == 6) {
            if (playlist != null) {
                audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLive();

                    pendingItem = audioItem;

                    showDialog(3);
                }
            }
            return true;
        }

        boolean logEvent = false;

        switch (groupId) {
            // Each ringtone kind first needs the write-settings grant and then storage permission.
            // Both paths record the pending pair, and the entry counts as handled even while
            // waiting.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }

                    return true;
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }

                    return true;
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }

                    return true;
                }
                break;

            // The station name is used only when buildNowPlayingText returns an empty string.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            final String text = buildNowPlayingText(audioItem);
                            final String shareText = text.length() == 0
                                    ? getString(R.string.listening_to,
                                    StationNames.getName(this, appNameId)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Group 11 downloads a non-live item and plays it when done. The play PendingIntent
            // carries the index, player type 3, playlist id, manager prefix and title, plus a
            // nested PendingIntent that reloads the playlist JSON. Each PendingIntent is made with
            // its own RequestCodes.next() call, since PendingIntents with equal request codes and
            // matching intents are shared.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        final int playPendingId = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        final Intent playPending = new Intent("com.fenvanix.vancouvercanada.audio.action.PLAY",
                                null, this, AudioService.class);
                        playPending.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", itemId);
                        playPending.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playPending.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playPending.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio105954_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playPending.putExtra("com.fenvanix.vancouvercanada.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio105954_PlaylistManager.buildLoadIntent(this,
                                "Radio105954_playlist.json");
                        playPending.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, playPendingId,
                                playPending, 0);

                        if (playPendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise
                            // AudioCacheService is started with the same uri and play intent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri,
                                        false,        // pinned
                                        true,         // autoplay
                                        playPendingIntent);
                            } else {
                                final Intent downloadIntent =
                                        new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            // Group 12 downloads without auto-play, through the bound cache service or by starting
            // AudioCacheService.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        final Intent downloadIntent =
                                new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                        downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            // Group 13 cancels a download and needs the bound cache service.
            case 13:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(itemId);
                logEvent = true;
                break;

            // Groups 16 and 17 pause or stop only when the row is the current track of the list
            // the service is playing, and they turn off service auto-play first.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            // Group 18 rewinds. For the current track of the playing list, the service position
            // and cached progress reset; for other rows only cached progress resets, which needs
            // the cache service. The list then redraws.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refreshed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        refreshed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(itemId), 0);
                        refreshed = true;
                    }

                    if (refreshed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Group 19 deletes the cached file, through the bound service or by starting
            // AudioCacheService with the delete action.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                            return true;
                        }
                        final Intent deleteIntent =
                                new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                        deleteIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }           // onContextItemSelected

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 asks for the toolbar theme's text colour; if that theme cannot be resolved, the previous
     * themeColor stays, starting from the 0xdfffffff default. themeDarkColor takes the theme's
     * accent, with themeColor as fallback. SRC_IN tints keep each icon's shape and replace its
     * colour.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        themeDarkColor = themeColor;
        final int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            themeDarkColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId),
                    themeColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(themeColor);
        }
        final TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(themeColor);
        }
        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }    // applyThemeColor

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio105954_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }       // onDelayedAdLoad

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Receives the playlist manager's answers. For LOADED and EXPANDED, sameList is decided before
     * the field is replaced: it is true when the service has no list or plays the activity's old
     * one. The new list gets repeat OFF and the saved shuffle mode, is synced with the service and
     * shown. LOADED also saves the list back and restarts the progress display and blink.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,
                              final Intent intent) {
            final String action = intent.getAction();

            boolean sameList = false;

            if ("com.fenvanix.vancouvercanada.Radio105954.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio105954.this.playlist))) {
                    sameList = true;
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();

                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Radio105954_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();
                    savePlaylist();

                    // When the service had no list or the old one, it is handed the new object so
                    // both share index and state.
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    hasSeekBar();
                    hasTimeText();
                    updateProgressDisplay();

                    // A paused service playing this list starts the blink right away.
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }

                    isCacheEnabled();
                }

                return;
            }

            // With no usable saved copy, the list is expanded from the resource arrays, which also
            // saves the result.
            if ("com.fenvanix.vancouvercanada.Radio105954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.fenvanix.vancouvercanada.Radio105954.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio105954.this.playlist))) {
                    sameList = true;
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();

                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist expandedPlaylist = Radio105954_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCacheEnabled();
                }

                // Stops the animation even when the manager delivered no playlist.
                stopRefreshAnimation();

                return;
            }

            // The first test is implied by the second, so only ERROR enters and SAVED is ignored.
            // Only ERROR_EXPANDING has an effect, stopping the refresh animation; a status name
            // that is not a constant makes valueOf throw.
            if (!"com.fenvanix.vancouvercanada.Radio105954.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvanix.vancouvercanada.Radio105954.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }       // onReceive
    }           // class PlaylistManagerReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,
                              final Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Drops every broadcast unless audioService is playing this activity's list. STATE_CHANGED
     * switches the buttons, title, time and blink, then redraws the rows. POSITION_CHANGED updates
     * the time, NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR shows its message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,
                              final Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.STATE");
                intent.getIntExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 0);

                // valueOf throws when the state extra is missing or is not a constant name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    // Stopping clears a real title but keeps the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Restarts the once-a-second progressUpdater loop, which ends itself whenever
                    // the service is not playing.
                    case Playing:
                        hasSeekBar();
                        hasTimeText();
                        updateProgressDisplay();

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;

                    // Pause makes the time text blink until Preparing, Playing or Stopped calls
                    // stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();

                        break;

                    default:
                        break;
                }

                // Update adapters to show correct playing track.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // The position extra defaults to 0 and is shown through TimeFormatter.
            if ("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int seekPosition =
                            intent.getIntExtra(
                                    "com.fenvanix.vancouvercanada.extra.SEEK_POSITION",
                                    0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(getTimeText(seekPosition));
                    return;
                }

                hasTimeText();
                final int seekPosition =
                        intent.getIntExtra(
                                "com.fenvanix.vancouvercanada.extra.SEEK_POSITION",
                                0);
                setCurrentTimeText(getTimeText(seekPosition));
                return;
            }

            if ("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isHCorNewer();
                String title = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    // Keep the status line empty while stopped.
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    // A missing or empty text shows the no_track string.
                    title = getString(R.string.no_track);
                }

                setTrackTitle(title);
                return;
            }

            // The first test is implied by the second, so only ERROR enters; TRACK_CHANGED passes
            // through here with no action.
            if (!"com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvanix.vancouvercanada.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }           // class AudioServiceReceiver


    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvanix.vancouvercanada.SetRingtoneService.ERROR".equals(action);
            }
        }
    }           // class SetRingtoneReceiver

    /**
     * Contents of the track info dialog. They are filled by setTrackInfo and the tag callback,
     * read in onPrepareDialog, and saved and restored under string keys so an open dialog survives
     * recreation.
     */
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and applied after
     * layout; 0 shows the top.
     */
    int trackInfoScrollY;

    /**
     * The item whose info is being fetched, non-null only while the progress dialog's task runs
     * and saved under KEY_GETTING_TRACK_INFO. trackInfoTask is kept so the task can be cancelled
     * from the dialog or from onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL whose stats page last failed with code -1 or -3; saved under KEY_LAST_7_BAD_HTML.
     */
    volatile String lastBadHtml;
    protected final static String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    protected final static String KEY_LAST_7_BAD_HTML = "LastBad7Html";

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        Playlist.ShuffleMode shuffleMode;

        int id = view.getId();

        switch (id) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    final int playerTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", playerTrack);
                    intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio105954.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio105954.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
            case R.id.indicator_shuffle:
                shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF. Without a playlist it
                // starts from OFF, so the first tap selects ONE_TRACK.
                final Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
                break;
        }
    }

    /**
     * The local index is set first so the adapter marks the row. The item is taken from the
     * adapter, so nothing plays before the adapter exists. When the service is not bound, the play
     * intent is also used to bind, and updateProgressDisplay then runs from onServiceConnected
     * instead.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final AudioListAdapter audioAdapter = (AudioListAdapter) playlistView.getAdapter();
        final AudioItem item = audioAdapter != null ? (AudioItem) audioAdapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // A track started from the list turns off the service's own auto-play.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next updateProgressDisplay rewrite the
            // title from the service.
            trackTitleView = null;
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateProgressDisplay();
        }
    }

    /**
     * On connect, the activity adopts the service's list when that list is non-empty and the same
     * playlist, so both share one object. An empty or missing service list receives the activity's
     * list, and a different non-empty list is left alone. The auto-play flags are then consumed
     * with the same rules as in updatePlaylistView.
     */
    private ServiceConnection audioConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(
                        ComponentName name,
                        IBinder service) {
                    audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                    audioBound = true;

                    hasTimeText();
                    updateProgressDisplay();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }

                    if ((playlist != null) && (audioService != null)) {
                        final Playlist serviceList = audioService.getPlaylist();
                        if (serviceList != null && serviceList.size() != 0) {
                            if (playlist.isSamePlaylist(serviceList)) {
                                playlist = serviceList;

                                audioService.playerType = 3;
                                // isCacheEnabled() is fixed at false, so service auto-play is
                                // turned off.
                                audioService.setAutoPlay(isCacheEnabled());
                                isCacheEnabled();

                                AudioListAdapter audioAdapter = (AudioListAdapter) playlistView.getAdapter();
                                if (audioAdapter != null) {
                                    audioAdapter.setPlaylist(serviceList);
                                }
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            audioService.setAutoPlay(isCacheEnabled());
                        }

                        isCacheEnabled();

                        // Runs only when a playlist exists; without one, the flags wait for
                        // updatePlaylistView.
                        if (autoPlayTrack >= 0) {
                            final boolean playingSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (audioService.isStopped() ||
                                    (audioService.isPaused() && !playingSameList)) {
                                playTrack(autoPlayTrack);
                            }
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                            return;
                        }

                        if (autoPlayPending) {
                            final boolean playingSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (audioService.isStopped() ||
                                    (audioService.isPaused() && !playingSameList)) {
                                playTrack(0);
                            }
                            autoPlayPending = false;
                        }
                    }
                }                   // onServiceConnected

                @Override
                public final void onServiceDisconnected(
                        ComponentName name) {
                    // Only the flag changes; audioService keeps its reference until onDestroy.
                    audioBound = false;
                }                   // onServiceDisconnected
            };


    /**
     * Once connected, download, cancel, delete and progress actions go through cacheService. While
     * it is null, those menu actions start AudioCacheService or do nothing.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(
                        ComponentName componentName,
                        IBinder service) {
                    cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                    cacheBound = true;

                    cacheService.selectFile("audio_cache.dat");
                    cacheService.ensureLoaded("Radio105954_cache.dat");

                    isCacheEnabled();
                }

                @Override
                public final void onServiceDisconnected(
                        ComponentName componentName) {
                    cacheBound = false;
                    playlistLoader = null;
                    isCacheEnabled();
                }
            };


    /**
     * Each tick toggles the time text between visible and invisible. It is started for a paused
     * player and stopped by stopBlinking.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position, where -1 means none and shows as "0:00". While the service
     * reports playing, it reposts itself every 1000 ms on the view it updates. Once playback stops
     * the chain ends, and a later Playing broadcast or updateProgressDisplay starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int seekPosition;
                if (progressBar != null) {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        progressBar.setProgress(seekPosition);
                        setCurrentTimeText(getTimeText(seekPosition));
                    } else {
                        progressBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                hasTimeText();
                seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTimeText(getTimeText(seekPosition));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Formats the position through TimeFormatter.
     */
    private static String getTimeText(final int time) {
        return TimeFormatter.format(time);
    }

    /**
     * Acts only when the service plays this list. It rewrites the title only when no title view is
     * cached, shows the position, starts the progressUpdater loop while playing, and sets the
     * buttons.
     */
    private void updateProgressDisplay() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int seek = audioService.getPosition();
                setCurrentTimeText(seek != -1 ? getTimeText(seek) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(final boolean isPlayingThisPlaylist) {
        // The caller's flag is combined with isPlayingThisPlaylist(), so playback of another list
        // always shows the play button.
        final boolean isPlaying = isPlayingThisPlaylist && isPlayingThisPlaylist();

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
     * Set when bindService is called and cleared in onStop, so a second onStart before the
     * connection arrives does not bind twice.
     */
    private boolean audioBindRequested = false;

    /**
     * Replaced in onStart by PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The activity's list. After reconciliation it may be the very object the service plays, so
     * mode and index changes here reach the service.
     */
    private Playlist playlist;
    private CacheRequest playlistLoader;

    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;

    /**
     * One Toast is reused, so rapid taps replace its text instead of queuing several toasts.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /* Brings the cache states of the playlist items in line with the files and the player. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Loops over every item, checking isCancelled on each pass so cancel(true) in onStop ends
         * it early, and returns whether any cache state changed. Nothing is done while the cache
         * service is unbound.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                final boolean storageAvailable = NetworkState.isStorageAvailable();
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();
                // With the audio service bound, a pinned item loses its pin when storage or file
                // is missing. An unpinned DOWNLOADED item is pinned when its file exists and reset
                // to NONE otherwise. QUEUED items start downloading when downloads are allowed,
                // and PLAYING or STREAMING marks on any non-current item become STOPPED.
                if (audioService != null) {
                    final boolean playingSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty(), and
                    // the playingSameList checks below keep every item from being treated as
                    // current.
                    final AudioItem currentItem = playingSameList ? audioService.getCurrentItem() : AudioItem.empty();
                    final int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (cacheService.isDownloaded(url)) {
                                final CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && isCachedFilePresent(cacheItem.fileName))) {
                                        cacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
                                        cacheService.setPinned(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingSameList || !isCurrent)) {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item then gets STREAMING or PLAYING while playing,
                            // PAUSED while paused, and no change otherwise.
                            if (playingSameList && isCurrent) {
                                CacheItem.CacheState playState = null;
                                if (audioService.isPlaying()) {
                                    playState = audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else if (audioService.isPaused()) {
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                if (playState != null) {
                                    cacheService.setItemStatus(url, playState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the pin checks run. Example: an unpinned
                    // item in state QUEUED is skipped, while a pinned item whose file is gone is
                    // unpinned and counts as a change.
                    final int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (cacheService.isDownloaded(url)) {
                                final CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setPinned(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
                                        cacheService.setPinned(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            // Boxed, because this AsyncTask passes its result as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the rows redraw only when something changed and the task
            // was not cancelled.
            final Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && playlistView != null) {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
