/*
 * Runs a radio-style playlist screen that lists tracks, drives a separate player service through
 * intents and a bound connection, and reflects the player's state in a small control bar. In
 * onCreate the playlist is built from resource arrays directly, or requested asynchronously from
 * the playlist manager service, whose replies arrive as local broadcasts handled by
 * PlaylistManagerReceiver. The activity's own playlist and the player service's playlist are
 * reconciled in syncPlaylist and in playerConnection, and isPlayingThisPlaylist gates every UI
 * update that comes from the service. onStart binds the service and registers the receivers, and
 * onStop unbinds and unregisters them. Per-track context menus lead to ringtone setting (behind
 * storage and write-settings permissions), sharing, downloading and a two-dialog track info flow.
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

/**
 * Just your basic audio activity.
 */
public class Radio105952 extends AndromoActivity
implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * The keys used for saved preferences values.
     */
    private static final class PrefsKeys {
        /**
         * LIST_INDEX, PLAYER_STATE and CURRENT_TRACK are written by savePosition into the
         * activity-private getPreferences file, while PLAYLIST_MODE and REPEAT_MODE go into the
         * named file returned by getPrefs, so a reader must use the same file as the writer.
         */
        public static final String LIST_INDEX = "listIndex";
        public static final String PLAYER_STATE = "playerState";
        public static final String CURRENT_TRACK = "currentTrack";
        /**
         * The stored value is an enum constant's name(), and getShuffleMode turns it back with
         * valueOf, which throws if the stored name no longer matches a ShuffleMode constant.
         */
        public static final String PLAYLIST_MODE = "PLAYLIST_MODE";
        public static final String REPEAT_MODE = "REPEAT_MODE";
        private PrefsKeys() {}
    }

    /**
     * Keys used for saved instance state.
     */
    private static final class StateKeys {
        /**
         * Each key is written in onSaveInstanceState and read back in onCreate, so both sides
         * always refer to these constants rather than literals.
         */
        public static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
        public static final String LAST_BAD_HTML = "LastBad7Html";
        public static final String PENDING_TRACK = "GettingTrackInfo";
        public static final String TRACK_INFO_TITLE = "TrackInfoTitle";
        public static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
        public static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
        public static final String TRACK_INFO_YEAR = "TrackInfoYear";
        public static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
        public static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
        public static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
        public static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
        public static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
        public static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
        private StateKeys() {}
    }

    /**
     * Request codes used for permission requests and activity results.
     */
    private static final class ArgCodes {
        /**
         * Codes 1 to 3 are used both as permission request codes and to pick the ringtone type
         * again when the result comes back in onRequestPermissionsResult; 50 comes back through
         * onActivityResult after the system write-settings screen, so it must not collide with the
         * first three.
         */
        public static final int RINGTONE_PERMISSION = 1;
        public static final int NOTIFICATION_SOUND_PERMISSION = 2;
        public static final int ALARM_SOUND_PERMISSION = 3;
        public static final int WRITE_SETTINGS_PERMISSION = 50;
        private ArgCodes() {}
    }
    
    /**
     * Context menu menuGroup codes.
     */
    private static final class MenuGroups {
        /**
         * These are the group ids of context menu items, while the item id carries the list
         * position; onContextItemSelected switches on the group. onCreateItemContextMenu in this
         * class adds only the MEDIA_INFO, RINGTONE, NOTIFICATION_SOUND, ALARM_SOUND and SHARE
         * groups, while the selection handler also accepts the download, audio and cache groups.
         */
        public static final int RINGTONE = 1;
        public static final int NOTIFICATION_SOUND = 2;
        public static final int ALARM_SOUND = 3;
        public static final int SHARE = 4;
        public static final int MEDIA_INFO = 6;
        public static final int DOWNLOAD_PAUSE = 11;
        public static final int DOWNLOAD_START = 12;
        public static final int DOWNLOAD_CANCEL = 13;
        public static final int DOWNLOAD_RESTART = 14;
        public static final int DOWNLOAD_CONTINUE = 15;
        public static final int AUDIO_PAUSE = 16;
        public static final int AUDIO_STOP = 17;
        public static final int AUDIO_RESET = 18;
        public static final int CACHE_DELETE = 19;

        private MenuGroups() {}
    }

    /**
     * Values other intents may pass in.
     */
    private static final class ExtraValues {
        /**
         * Read from the launching intent in onCreate only when there is no saved state; a missing
         * extra gives -1, meaning no track to auto-play.
         */
        public static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
        private ExtraValues() {}
    }

    /**
     * Possible saved dialogs.
     */
    private static final class Dialogs {
        /**
         * Ids passed to showDialog, onCreateDialog and onPrepareDialog; GET_TRACK_INFO is the
         * progress dialog shown while details load, and TRACK_INFO is the result dialog it leads
         * to.
         */
        public static final int TRACK_INFO = 2;
        public static final int GET_TRACK_INFO = 3;
        private Dialogs() {}
    }

    // Extra arguments to save in instance data
    private static final String ARG_STATUS_TEXT = "StatusText";

    /**
     * Inflated once in onCreateDialog for TRACK_INFO, filled in onPrepareDialog on every show, and
     * read in onSaveInstanceState to capture the scroll position; it stays null until that dialog
     * is first created.
     */
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Saved instance data
    private Playlist playlist;
    /**
     * Holds the last text given to setTrackTitle even when the title view is missing, so it can be
     * saved and restored and compared against the no_track string in the receiver.
     */
    private String statusText;
    /**
     * True from onTrackInfoReady until the info dialog is dismissed with OK or cancelled;
     * onPrepareDialog fills the dialog only while it is true, and on recreation it also forces
     * loadPlaylist to use a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo fields are the content of the info dialog; they live on the activity, not the
     * dialog, so they survive recreation through the saved state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView, saved in onSaveInstanceState and re-applied by a
     * posted scrollTo in onPrepareDialog; onTrackInfoReady resets it to 0 for fresh details.
     */
    int trackInfoScrollY;
    /**
     * The track whose details are being fetched: set by the MEDIA_INFO menu choice, consumed by
     * onPrepareDialog for GET_TRACK_INFO, and cleared when details are ready, on cancel and in
     * onDestroy. It is saved as a Parcelable so a recreated activity treats the fetch as still in
     * progress.
     */
    AudioItem pendingTrack;

    /**
     * 0xFFFFFFFF is -1 as an int and acts as the not-yet-set marker; onCreate replaces it with
     * StationNames.getDefaultId, and the share actions use it for their fallback text.
     */
    int appNameId = 0xFFFFFFFF;

    // Toolbar stuff
    private static boolean defaultFlag = true;
    /**
     * Background colour for the music controls, taken from the toolbar swatch in
     * onToolbarSwatchReady whenever that swatch colour is not -1.
     */
    private int toolbarColor;
    /**
     * Colour used to tint the play, pause and stop icons and the title and time text;
     * applyToolbarColor replaces this initial value from the swatch or from the toolbar theme.
     */
    private int textColor = 0xDFFFFFFF;
    /**
     * Derived in applyToolbarColor from the toolbar theme's accent colour, with textColor passed
     * to that lookup; it is recomputed on every call.
     */
    private int toolbarTextColor = 0xDFFFFFFF;

    // Playlist expander stuff
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * True when the playlist comes from the playlist manager service rather than being built in
     * onCreate; it is saved across recreation and decides whether onRestart reloads and onStop
     * saves the playlist.
     */
    private boolean playlistExpandable;

    // Options menu stuff
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation is requested before the options menu exists;
     * onCreateOptionsMenu sees it and starts the animation once refreshItem is available.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is set to true whenever the
     * playlist is expandable.
     */
    private boolean needRefresh;
    
    // Music control stuff
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart registers
     * only when the field is null, and onStop unregisters and nulls it, which keeps a second
     * onStart from registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A running cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    
    // Track info stuff
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a stream URL in isDifferentFromLast to decide whether a live stream's
     * statistics should be fetched again; declared volatile so a write from one thread is seen by
     * reads on another, and saved across recreation.
     */
    volatile String lastBadHtml;
    
    // Start/stop flags
    private boolean bindRequested = false;
    /**
     * Requests playing the first track once the player is ready; set only for a fresh launch that
     * did not come from a notification, and cleared after refreshList or onServiceConnected acts
     * on it.
     */
    private boolean autoPlayOnStart;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;

    
    /**
     * Utility method to build a description of a track.
     * Includes artist, album, and year, if known.
     * @param item The item
     * @return A descriptive string
     */
    private String describeTrack(AudioItem item) {
        // Builds "title (artist, album, year)" with only the fields that are present, adds the URI
        // when the item is shareable, and falls back to the bare URI when there is no title. For
        // title "Song", artist "A", no album and year "1999" the text is "Song (A, 1999)".
        String result = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                // Okay, we have something to describe.

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses are added only when at least one extra field exists, and each ", "
                // is written only between fields that are present, so title "Song" with only album
                // "B" gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder sb = new StringBuilder(title);

                    sb.append(" (");
                    if (hasArtist) sb.append(artist);
                    if (hasAlbum) {
                        if (hasArtist) sb.append(", ");
                        sb.append(album);
                    }
                    if (hasYear) {
                        if (hasArtist || hasAlbum) sb.append(", ");
                        sb.append(year);
                    }
                    sb.append(")");

                    title = sb.toString();
                }

                result = title;

                // For a shareable item the link is appended after a space; result is never empty
                // here because a non-empty title was required to reach this branch.
                if (item.isShareable()) {
                    String url = item.uri;

                    if (result.length() > 0) {
                        result = result + " " + url;
                    } else {
                        result = url;
                    }
                }
            } else {
                // We don't have a title, but if we have a url, at least use it.
                String url = item.uri;

                // With no title and no URI, result stays "" and is still passed through the
                // listening_to format below.
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }

        // The assembled text is inserted as the argument of the listening_to string resource, so
        // callers always get the resource text wrapped around it.
        return getString(R.string.listening_to, result);
    }
    
    /**
     * Remember which ringtone action and which list position are waiting on a permission dialog or
     * the system settings screen; -1 means nothing is pending, and every exit path of the flow
     * resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;


    /**
     * Stores the request first because the rationale dialog's OK handler and
     * onRequestPermissionsResult read the pending fields later instead of taking arguments. If
     * storage permission is already granted the action runs at once; otherwise the system prompt
     * is shown, with an explanation dialog before it when the platform says one is needed.
     */
    private void saveWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(
                                  this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // On the granted path the request code picks the RingtoneManager type; an unknown code
        // does nothing but still clears the pending state below.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // We're good to go.
            switch (requestCode) {
            case ArgCodes.RINGTONE_PERMISSION:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case ArgCodes.NOTIFICATION_SOUND_PERMISSION:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ArgCodes.ALARM_SOUND_PERMISSION:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            // Cleared only on the granted path; on the request paths the values must survive until
            // the permission result comes back.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // Need to ask for permission
            final boolean shouldExplain =
                ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // showConfirmDialog gives both buttons the same listener, so the default branch below
            // covers the Cancel button as well as any other button value.
            if (shouldExplain) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        // OK goes on to the real system permission request, reusing the stored
                        // code so onRequestPermissionsResult can map it back to a ringtone type.
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(
                                Radio105952.this, new String[] {
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, pendingRequestCode);
                            break;

                        // Cancel drops the pending action, so a later permission result cannot
                        // apply it to a stale position.
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                // Back or touching outside the dialog also abandons the pending action.
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No rationale needed, so just ask for it.
                ActivityCompat.requestPermissions(
                    this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file with the given max age;
     * the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     * Callers here pass 86400000 (24 hours in milliseconds) or 0.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105952.PlaylistManager.action.LOAD",
                                   null, this, Radio105952_PlaylistManager.class);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME",
                        "Radio105952_playlist.json");
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Clears the task and pending item at once, so a recreation from here on will not start the
     * fetch again, then posts the dialog work to the handler created with the activity, so it runs
     * on that thread's looper whatever thread calls this.
     */
    void onTrackInfoReady(AudioItem item, ListenerStats stats) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            final AudioItem theItem = item;
            final ListenerStats theStats = stats;
            handler.post(new Runnable() { public void run() {
                // removeDialog destroys the managed progress dialog rather than only hiding it, so
                // the next GET_TRACK_INFO is built and prepared afresh, which is what starts a new
                // fetch.
                removeDialog(Dialogs.GET_TRACK_INFO);
                String shoutcast = "";
                // The comparison with ListenerStats.empty() is by reference, so only the exact
                // empty instance, as passed from onPrepareDialog when the URL matches lastBadHtml,
                // skips the statistics section.
                if (theStats != null && theStats != ListenerStats.empty()) {
                    String sep = System.getProperty("line.separator");
                    // When the statistics carry a song title it goes under the item title after a
                    // blank line; with item title "Station" and song "Tune" the dialog title reads
                    // "Station", an empty line, then "Tune".
                    boolean hasName = theStats.getSongTitle().length() > 0;
                    StringBuilder sb;

                    // The title gets the stream name appended, if there is one
                    trackInfoTitle = hasName ? (theItem.title + sep + sep + theStats.getSongTitle())
                                     : theItem.title;
                    // and the shoutcast section lists the listener statistics
                    sb = new StringBuilder()
                        .append(getString(theStats.status != 0
                                          ? R.string.metadata_status_online
                                          : R.string.metadata_status_offline))
                        .append(sep)
                        .append(getString(R.string.metadata_current_listeners,
                                          theStats.currentListeners,
                                          theStats.uniqueListeners))
                        .append(sep)
                        .append(getString(R.string.metadata_peak_listeners,
                                          theStats.peakListeners))
                        .append(sep)
                        .append(getString(R.string.metadata_max_listeners,
                                          theStats.maxListeners));
                    sb.append(sep)
                    .append(getString(R.string.metadata_bitrate,
                                      theStats.bitrate));
                    // Each line comes from a string resource: online or offline depending on a
                    // non-zero status, current with unique listeners, peak, maximum and bitrate,
                    // joined with the platform line separator.
                    shoutcast = sb.toString();
                } else {
                    trackInfoTitle = theItem.title;
                }
                trackInfoShoutcast = shoutcast;
                // Artist, album and year are emptied so values left from an earlier track do not
                // show; onPrepareDialog hides every empty section.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = theItem.description;
                trackInfoScrollY = 0;
                // The flag must be set before showDialog because onPrepareDialog fills the
                // dialog's views only while showingTrackInfo is true.
                showingTrackInfo = true;
                showDialog(Dialogs.TRACK_INFO);
                isDifferentFromLast(theItem.uri);
            }});
        }
    }

    // The three steps of the flow above that the track-info helpers (Radio105952$16, $17) call.
    void resetTrackInfoViews() {
        // Only drops the reference; the task itself is not cancelled here.
        trackInfoTask = null;
    }

    /**
     * Only resets the stored scroll offset; views are not touched until onPrepareDialog runs.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Static, so it takes the activity explicitly; it clears the pending track so a recreation
     * does not restart the fetch.
     */
    static void updateTrackInfoDisplay(Radio105952 activity) {
        activity.pendingTrack = null;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist separately because
     * they can be different objects, then persists the enum name so getShuffleMode picks it up on
     * later launches.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String description) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                String ordering = mode.name();
                editor.putString(PrefsKeys.PLAYLIST_MODE, ordering);
                // commit writes synchronously, so the new mode is on disk before getShuffleMode or
                // expandPlaylist can read it back.
                editor.commit();
            }
        }

        // Menu-driven changes pass null to stay silent, and button-driven changes pass a message
        // to confirm the new mode.
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * The service is told through setRepeatMode while the local playlist field is set directly;
     * the mode name is persisted under REPEAT_MODE in the same preferences file as the shuffle
     * mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String ordering = mode.name();
                editor.putString(PrefsKeys.REPEAT_MODE, ordering);
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Shows a confirmation dialog (OK, Cancel) with a message.
     * @param message The text to show.
     * @param listener The listener which should get the click events.
     * @param cancelListener A listener to respond to the user canceling the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves OK and Cancel, so callers tell them apart by the which
        // argument, and the cancel listener handles back and outside touches, which fire no button
        // click.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows pause only when playback is running and the service is on this activity's playlist, so
     * playing another playlist still shows play here; exactly one of the two buttons is visible,
     * and the views are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false for null and true for any non-null URL when lastBadHtml is null; otherwise it
     * is true only when the URL differs from lastBadHtml.
     */
    private boolean isDifferentFromLast(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Needs the bound cache service to map a cache entry name to a local path; an unbound service
     * or an empty name counts as no file.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
               && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Used when Settings.System.canWrite is false: the user is sent to the system screen for this
     * package's write-settings access, and onActivityResult with WRITE_SETTINGS_PERMISSION resumes
     * the pending action.
     */
    private void requestWriteSettings(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI opens the settings page for this app only; it has to match
                    // the application id for the screen to show the right entry.
                    intent.setData(Uri.parse("package:com.fenvanix.vancouvercanada"));
                    startActivityForResult(intent, ArgCodes.WRITE_SETTINGS_PERMISSION);
                    break;

                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Reconciles a newly loaded playlist with whatever the player service holds. If the service's
     * playlist is the same list as the new one but not already matching the activity's, the new
     * list's current index is set to the track the service is really on, found by item and then by
     * URI, and the playback state is copied. A different playlist in the service makes the method
     * return without handing anything over.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.ensureInitialized();
                // matches compares with the activity's own playlist field; callers assign that
                // field from the argument just before calling, so both refer to the new list.
                if (!oldPlaylist.matches(this.playlist)) {
                    if (!oldPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = oldPlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only if it still points at the
                    // service's current item; for example, index 2 while the playing item sits at
                    // position 5 in the new list is replaced by 5.
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Else we're out of sync
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                // Identity lookup fails when the reloaded list holds new objects,
                                // so the URI is tried next.
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // untouched.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = audioService.getState();
            }

            // Reached when the service had no playlist or shared the same list; the player type
            // value 3 is the same one the play intents here send.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queuing behind it; null and empty messages are ignored.
     */
    private void showToast(String message) {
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

    /**
     * A swatch text colour of -1 means none was supplied, so the toolbar theme's text colour is
     * used when a theme is set, otherwise the previous textColor stays. The result tints the play,
     * pause and stop icons and colours the title and elapsed-time text.
     */
    private void applyToolbarColor(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, themeId);

                swatchTextColor = ThemeUtils.getTextColor(themedContext);
                textColor = swatchTextColor;
            }
        } else {
            textColor = swatchTextColor;
        }
        toolbarTextColor = textColor;

        // The theme is looked up again because the -1 branch above is not always taken, and the
        // accent colour is wanted in both cases.
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, themeId);

            toolbarTextColor = ThemeUtils.getAccentColor(themedContext, textColor);
        }

        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(textColor);

        // Set the text color for the "seek" area
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(textColor);

        //... and the stop button
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony when the type is the phone ringtone. Only then does SetRingtoneService
     * get the item, the playlist folder and the type. getRingtoneTypeName throws for any type
     * other than the three RingtoneManager types used here.
     */
    private void setAsRingtone(int trackIndex, int type) {
        // Make sure external storage is available

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                              getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            // An out-of-range index leaves item null and ends in the could-not-get-item toast
            // rather than an exception.
            if (playlist.isValidIndex(trackIndex)) item = playlist.getItem(trackIndex);
            if (item != null) {
                // perform some validation

                if (item.type.isLive()) {
                    Toast.makeText(this,
                                   getString(R.string.unable_to_set_live_stream,
                                           getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Devices with no phone radio cannot take a call ringtone, but notification and
                // alarm sounds are still allowed on them.
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                                   R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);

                intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this,
                               R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * The time view is found once and cached; onStop does not clear this cache, unlike the title
     * view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(text);
    }
    
    /**
     * Moves the playlist's current index before building the intent so the service receives a
     * playlist already pointing at the chosen track. The item comes from the adapter, so without
     * an adapter or a connected service nothing is started, though the index has already moved.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex)
                         : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // refreshPlaybackUi sets the title only when this cache is null, so clearing it makes
            // the next refresh show the new track's title.
            trackTitleView = null;
            // If not yet bound, binding lets onServiceConnected refresh the UI; otherwise the
            // refresh happens at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Need to refresh the UI
                refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so onSaveInstanceState still has
     * the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;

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
     * Gets the name used for analytics events.
     * @return Event name string
     */
    private static String getEventName() {
        // Lowercases the type name, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist descriptor with the stored shuffle mode, repeat off and the class name
     * as id, publishes it to the manager's static slot, and asks the manager to expand it from the
     * four resource arrays. SAVE_AFTER_EXPANDING asks the manager to write the result to the
     * playlist file, and the reply is PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, both of
     * which stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent Intent = new Intent("com.fenvanix.vancouvercanada.Radio105952.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Radio105952_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio105952/radio_playlist_479404_504518_105952";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // Uses the same id as the playlist built directly in onCreate.
        expander.id = this.getClass().getName();
        Radio105952_PlaylistManager.setCurrentPlaylist(expander.build());

        Intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Radio105952_track_files);
        Intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio105952_track_titles);
        Intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio105952_track_descriptions);
        Intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio105952_track_types);

        Intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME",
                        "Radio105952_playlist.json");

        Intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(Intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the position saved by savePosition. Auto-play needs a connected service; if it is
     * missing, both flags stay set for onServiceConnected to act on.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                                    R.layout.audio_list_row_radio105952));
        } else {
            // Update the playlist.
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt(PrefsKeys.LIST_INDEX, 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null) {
            // An explicit track from the launching intent takes priority and is used once;
            // playback starts only if the service is stopped, or paused on a different playlist,
            // so a running or paused session of this playlist is left alone.
            if (autoPlayTrack >= 0) {
                boolean equal = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !equal)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean equal = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !equal)) {
                    playTrackAt(0);
                }
            } else {
                // With neither request pending, return early; autoPlayOnStart is already false
                // here.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * A named preferences file, separate from the activity-private one behind getPreferences,
     * holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvanix.vancouvercanada.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored mode wins; valueOf never returns null, so the fallbacks (the local playlist, then
     * the service, then SEQUENTIAL) apply only when nothing was stored. A stored name unknown to
     * the enum makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        String savedMode = getPrefs().getString(PrefsKeys.PLAYLIST_MODE, null);
        if (savedMode != null) result = Playlist.ShuffleMode.valueOf(savedMode);

        if (result == null) {
            if (playlist != null) return playlist.shuffleMode;
            if (audioService != null) return audioService.getShuffleMode();
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Saves the first fully visible row, which refreshList scrolls back to; -1 (no fully visible
     * row, for example an empty list) is saved as 0. The playback state name and current index are
     * stored with it when a playlist exists.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) pos = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PrefsKeys.LIST_INDEX, pos);
                    if (playlist != null) {
                        editor.putString(PrefsKeys.PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PrefsKeys.CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    
    /**
     * View caches filled lazily by findViewById; trackTitleView is nulled in onStop and
     * playTrackAt to force a fresh title, and seekBar is assigned only in the Stopped branch of
     * AudioServiceReceiver.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * These flags are private and never reassigned in this class, so sharing stays available and
     * the ringtone, notification and alarm entries stay off.
     */
    private boolean shareEnabled = true;
    private boolean ringtoneEnabled = false;
    private boolean alarmEnabled = false;
    private boolean notificationEnabled = false;
    private boolean shareVisible = true;
    /**
     * Alternates on each blink tick so the elapsed time flashes while paused.
     */
    private boolean blinkOn = false;
    private SeekBar seekBar;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, which is
     * where the posted track-info work runs.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick toggles the time view; the receiver starts the blinker on pause and, when stopping
     * it, forces the view visible because the last tick may have left it hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }});
    
    /**
     * Reads the position every second and shows it; it posts itself again only while the service
     * reports playing, so the loop ends by itself on pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }};


    /**
     * Position to play once the service is ready; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the display rotation in onCreate.
     */
    private int ringtoneIndex = -1;
    /**
     * Connection to the player service. On connect, the activity and the service settle on one
     * playlist, and then any pending auto-play request is considered exactly once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance comes out of the binder's stored reference; the code below
            // checks audioService for null before using it.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null) {
                // When paused on this playlist the elapsed time starts blinking at once instead of
                // waiting for the next state broadcast.
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }
            // The activity should have had a current playlist from the time it was created. The service, however,
            // could have come from a different source.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no or empty playlist simply takes this activity's list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }

                // An explicit track from the launching intent wins over the generic "play first
                // track on start". Both flags are cleared so that a reconnect does not replay.
                // Playback starts only if the service is idle, or paused on a different playlist.
                boolean idle = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (idle) playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (idle) playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The framework calls this when the service's process dies, not after unbindService,
            // so only the flag is reset and onStop handles the normal unbind.
            serviceBound = false;
        }
    };

    /**
     * Tracks whether the cache service connection is live; cacheConnection sets and clears it.
     */
    private boolean cacheBound;

    private CacheRequest serviceHolder;

    /**
     * On connect, the shared cache file is selected before this playlist's cache file is asked to
     * load; on disconnect the holder reference is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.ensureLoaded("Radio105952_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            serviceHolder = null;
        }
    };


    public Radio105952() {
    }

    /**
     * The refresh action view can only be expanded once onCreateOptionsMenu has stored
     * refreshItem; before that the request is parked in refreshPending.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Clears the pending flag even without a menu item, so a later menu creation does not start a
     * stale animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Does nothing unless the service is connected and playing this playlist. The title is taken
     * from the service only when the title cache is null, so it refreshes after onStop or
     * playTrackAt; the one-second progress loop is started only while playing.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int pos = audioService.getPosition();
                    setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                    if (audioService.isPlaying() && timeCurrentView != null) {
                        // Post a delayed Runnable to update the seek slider and update the current position.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The manager reads the playlist from its static slot rather than from the intent, so
     * setCurrentPlaylist must come before startService.
     */
    private void savePlaylist() {
        Intent Intent = new Intent("com.fenvanix.vancouvercanada.Radio105952.PlaylistManager.action.SAVE", null,
                                   this, Radio105952_PlaylistManager.class);
        Intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME",
                        "Radio105952_playlist.json");
        Radio105952_PlaylistManager.setCurrentPlaylist(playlist);
        startService(Intent);
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist, so a
     * different screen's playback cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean b = isPlayingThisPlaylist();

            if (!b) {
                return;
            }

            if ("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.STATE");
                int type = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) blinker.start();
                    break;

                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;

                // Resets progress and, unless the title already shows the no_track text, blanks
                // it.
                case Stopped:
                    if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null) seekBar.setProgress(0);
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))
                       ) {
                        setTrackTitle("");
                    }
                    break;

                // While preparing, the pause button is shown and progress is reset before any
                // position broadcasts arrive.
                case Preparing:
                    if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;

                default:
                    break;
                }
                // The whole list is redrawn so row indicators follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))
                       ) {
                        message = "";
                    }
                }
                setTrackTitle(message);
            } else if ("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED".equals(action)) {
                // not handled
            } else if ("com.fenvanix.vancouvercanada.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitle(message);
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
     * Handles the playlist manager's replies: a loaded or expanded playlist replaces the
     * activity's list, is synced with the player and redrawn, and a failed load falls through to
     * expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvanix.vancouvercanada.Radio105952.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is reassigned, so "same playlist" compares the service
                // with the list shown until now; a service with no playlist also qualifies.
                boolean shouldPlay = audioService != null
                                     && (audioService.getPlaylist() == null
                                         || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat mode is reset to OFF on every load, while shuffle comes from the stored
                // preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Radio105952_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    // The loaded list is written back through the manager with the modes just
                    // applied.
                    savePlaylist();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            } else if ("com.fenvanix.vancouvercanada.Radio105952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved file could be used, so the list is rebuilt from resources, which later
                // triggers PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.fenvanix.vancouvercanada.Radio105952.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldPlay = audioService != null
                                     && (audioService.getPlaylist() == null
                                         || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Radio105952_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.fenvanix.vancouvercanada.Radio105952.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvanix.vancouvercanada.Radio105952.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws on a status string that is not a PlaylistStatus name; only an
                    // expansion error needs handling here, to stop the refresh animation.
                    switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_LOADING:
                        break;

                    case ERROR_SAVING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache entry with network state and player state off the main
     * thread. owner has no constructor parameter, so it must be assigned before execute. The
     * result is a Boolean telling onPostExecute whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio105952 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without a playlist or a bound cache service, nothing is checked and false is
            // returned.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean onWifi = NetworkState.isWifi();
                boolean online = NetworkState.isOnline();

                // Without a player only pinning is adjusted: a pinned entry stays pinned only
                // while on Wi-Fi with its file present, and a downloaded unpinned entry is pinned
                // under the same conditions or else reset to NONE. For example, a DOWNLOADED entry
                // seen off Wi-Fi becomes NONE and marks the list changed.
                if (owner.audioService == null) {
                    AudioItem item;
                    String url;
                    CacheItem cacheItem;
                    int size;

                    size = owner.playlist.size();
                    // Checking isCancelled on each pass lets the cancel in onStop end the loop
                    // early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        item = owner.playlist.getItem(i);

                        if (item != null) {
                            url = item.uri;

                            // First fix up pinning or revert the item's status if needed.

                            if (owner.audioCacheService.isDownloaded(url)) {
                                cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    // see if we should unpin it
                                    if (!(onWifi && owner.cacheFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // might need to pin or change state, or nothing
                                    if (onWifi && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setPinned(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }

                    }
                } else {
                    boolean sameAsPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    CacheItem.CacheState cacheState;
                    AudioItem item;
                    // When the service is on another playlist, an empty item stands in for the
                    // current one so no row matches it.
                    AudioItem mCurrentItem = sameAsPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    String url;
                    CacheItem cacheItem;
                    int size;

                    // update the cache items' save status if needed
                    size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        item = owner.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            boolean sameURL = item.isSameAs(mCurrentItem);

                            if (owner.audioCacheService.isDownloaded(url)) {
                                cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    // See if we should unpin it
                                    if (!(onWifi && owner.cacheFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // might need to pin or change state, or nothing
                                    if (onWifi && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setPinned(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                cacheState = cacheItem.state;
                                // Online, queued downloads are restarted only for downloadable,
                                // non-live items; this does not set changed, since the state is
                                // left to the cache service.
                                if (online && cacheState == CacheItem.CacheState.QUEUED) {
                                    // If we're online, restart queued downloads
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                           && (!sameAsPlaylist || !sameURL)
                                          ) {
                                    // If the current item changed, it's not PLAYING
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused; any other player state skips the
                            // changed flag through continue.
                            if (sameAsPlaylist && sameURL) {
                                // Mirror the player's state on the current item
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue; // not playing or paused
                                }
                                changed = true;
                            }
                        } // item != null
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }


    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each added entry uses the list position as its item id, which onContextItemSelected
        // reads back; the track info entry is offered only when the position resolves to an item.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MenuGroups.MEDIA_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The phone ringtone entry also requires telephony, matching the check in setAsRingtone.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(MenuGroups.RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(MenuGroups.NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(MenuGroups.ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(MenuGroups.SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Radio105952_activity_title); }
    @Override protected String getActivityTypeForAnalytics() { return "Radio"; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override protected boolean isDetailActivity() { return false; }
    /**
     * Asks the shared static NavigationHelper whether the parent screen can be reached, using the
     * "material" argument.
     */
    @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override protected boolean isToolbarEnabled() { return true; }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is connected, this activity has a playlist, and the service
        // holds the same list.
        return (audioService != null) && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so only newer versions
     * need the runtime check.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; PHONE_TYPE_NONE, as on a
        // device without a phone radio, gives false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The decision uses canWriteSettings rather than resultCode, and a granted retry goes back
     * through saveWithPermission so the storage permission step still runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent dataIntent) {
        switch (requestCode) {

        case ArgCodes.WRITE_SETTINGS_PERMISSION:
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // Go ahead and do what we meant to do earlier.
                    saveWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, dataIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop need the connected service; previous and next go through the service
     * only when it plays this playlist and otherwise just move the local index and redraw the
     * list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        switch (v.getId()) {
        case R.id.play:
            if (audioService != null) {
                // The service is given this playlist first, so pressing play after another screen
                // was playing switches playback here; with no playlist the index sent is 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

        case R.id.pause:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case R.id.prev:
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

        case R.id.next:
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

        case R.id.indicator_shuffle:
            // Toggles on the stored mode from getShuffleMode, not on the playlist field, and shows
            // a toast with the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;

        case R.id.indicator_repeat:
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist counts as OFF,
            // so the first press sets ONE_TRACK.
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

            default:
                break;
            }
            break;

        default:
            break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the list position that was set in onCreateItemContextMenu. -1 marks a
        // menu item from elsewhere, which is passed up.
        int itemPos = item.getItemId();

        if (itemPos == -1) {
            // This is not really for us
            return super.onContextItemSelected(item);
        }

        int groupCode = item.getGroupId();

        switch (groupCode) {
        case MenuGroups.RINGTONE:
            // Each ringtone-type entry first needs write-settings access, then storage permission
            // inside saveWithPermission; the enabled flag is checked again because the item id
            // alone does not prove the entry was offered.
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    saveWithPermission(ArgCodes.RINGTONE_PERMISSION, itemPos);
                } else {
                    requestWriteSettings(ArgCodes.RINGTONE_PERMISSION, itemPos);
                }
            }
            break;

        case MenuGroups.NOTIFICATION_SOUND:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    saveWithPermission(ArgCodes.NOTIFICATION_SOUND_PERMISSION, itemPos);
                } else {
                    requestWriteSettings(ArgCodes.NOTIFICATION_SOUND_PERMISSION, itemPos);
                }
            }
            break;

        case MenuGroups.ALARM_SOUND:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    saveWithPermission(ArgCodes.ALARM_SOUND_PERMISSION, itemPos);
                } else {
                    requestWriteSettings(ArgCodes.ALARM_SOUND_PERMISSION, itemPos);
                }
            }
            break;

        case MenuGroups.SHARE:
            if (shareEnabled) {
                // Uses the same text rules as describeTrack; the station-name fallback applies
                // when the described text is empty.
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPos);
                    if (audioItem != null) {
                        String text = describeTrack(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, StationNames.getName(this, appNameId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this,
                                       R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        // Setting pendingTrack before showDialog matters, because onPrepareDialog for
        // GET_TRACK_INFO reads it to start the fetch.
        case MenuGroups.MEDIA_INFO:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemPos);
                if (audioItem != null) {
                    boolean isLive = audioItem.type.isLive();
                    pendingTrack = audioItem;
                    showDialog(Dialogs.GET_TRACK_INFO);
                }
            }
            break;

        // With the cache service bound the download starts directly; otherwise the cache service
        // is started with a DOWNLOAD intent that asks for no auto-play.
        case MenuGroups.DOWNLOAD_START:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemPos);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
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

        // Builds a play intent for this track and playlist, wraps a playlist-load intent and that
        // play intent in PendingIntents, and starts a download with auto-play that hands over the
        // play PendingIntent, so the track plays once available. RequestCodes.next() gives the two
        // PendingIntents distinct request codes, so the system does not treat them as one.
        case MenuGroups.DOWNLOAD_PAUSE:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemPos);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                    int restartCode = RequestCodes.next();
                    Playlist theList = playlist;
                    String itemName = audioItem.title;
                    // Build the intent to play the track once it's available.
                    Intent intent = new Intent("com.fenvanix.vancouvercanada.audio.action.PLAY", null, this,
                                               AudioService.class);
                    intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", itemPos);
                    intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
                    if (theList != null) {
                        intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_ID", theList.id);
                    }
                    intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio105952_PlaylistManager.getActionPrefix());
                    if (itemName != null && !itemName.isEmpty()) {
                        intent.putExtra("com.fenvanix.vancouvercanada.extra.TITLE", itemName);
                    }
                    Intent loadIntent = Radio105952_PlaylistManager.createLoadIntent(this, "Radio105952_playlist.json");
                    PendingIntent receiver = PendingIntent.getService(this, RequestCodes.next(),
                                             loadIntent, 0);
                    intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_LOAD_INTENT", receiver);

                    // Pending intent that plays the track after the download
                    receiver = PendingIntent.getService(this, restartCode, intent, 0);
                    // A null PendingIntent ends with the audio-service error toast and no
                    // download.
                    if (receiver != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, receiver);
                        } else {
                            intent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", true);
                            intent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY_INTENT", receiver);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this,
                                       R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Cancelling needs the bound cache service; without it the selection does nothing.
        case MenuGroups.DOWNLOAD_CANCEL:
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(itemPos);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
            
        // Both choices simply play the track, which resumes or restarts the download through the
        // player.
        case MenuGroups.DOWNLOAD_RESTART:
        case MenuGroups.DOWNLOAD_CONTINUE:
            // The two aren't the same, but the action is.
            playTrackAt(itemPos);
            getEventName();
            getActivityTitleForAnalytics();
            break;


        // Deletes directly when the cache service is bound, otherwise through a DELETE intent to
        // that service.
        case MenuGroups.CACHE_DELETE:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemPos);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteFile(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DELETE", null,
                                                   getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;
        // Acts only when the chosen row is the current track of the playlist the service holds.
        case MenuGroups.AUDIO_PAUSE:
            if (audioService != null && playlist != null) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPos);
                if (isCurrent) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case MenuGroups.AUDIO_STOP:
            if (audioService != null && playlist != null) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPos);
                if (isCurrent) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            break;
                
        // For the current track the player position is reset as well as the cached progress; for
        // another row only the cached progress is zeroed, which needs the cache service, and the
        // list is redrawn if anything changed.
        case MenuGroups.AUDIO_RESET:
            if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPos);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) audioCacheService.setProgress2(playlist.getUri(itemPos), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemPos), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
            }
            break;
        
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Wires the controls and list, restores dialog and menu state from the bundle, reads the
     * launch extras, then obtains the playlist. If the manager is not already loading, an
     * expandable playlist is loaded asynchronously and a fixed one is built here from resources;
     * if it is loading, onCreate only restores the flags and the refresh animation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio105952_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps the id from its own layout file instead of
            // taking one from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();

            if (inflated == null) viewStub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Fills in the station id only while it still holds the not-set marker.
        if (appNameId == 0xFFFFFFFF) appNameId = StationNames.getDefaultId(this);

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(StateKeys.SHOWING_TRACK_INFO);
            // A dialog that was showing or a track still pending counts as a fetch in progress,
            // which selects the 0 max age for loadPlaylist below.
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(StateKeys.LAST_BAD_HTML);

            pendingTrack = (AudioItem)savedInstanceState.getParcelable(StateKeys.PENDING_TRACK);
            if (pendingTrack != null) gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(StateKeys.TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(StateKeys.TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(StateKeys.TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(StateKeys.TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(StateKeys.TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(StateKeys.TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(StateKeys.TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(ARG_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean(StateKeys.START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(StateKeys.NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(StateKeys.PLAYLIST_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent argsIntent = getIntent();

        if (argsIntent != null) {
            // Read only on a fresh launch so a rotation does not replay the requested track.
            autoPlayTrack = (savedInstanceState == null) ? argsIntent.getIntExtra(ExtraValues.AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = argsIntent.getBooleanExtra("fromNotification", false);
        }
        // Recreated activities and launches from the notification do not auto-play.
        autoPlayOnStart = (savedInstanceState == null)
                          && !fromNotification;

        if (!Radio105952_PlaylistManager.isLoading(this)) {
            // Check whether the playlist needs expanding
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio105952_track_types,
                                                       R.array.Radio105952_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The playlist loads asynchronously
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio105952/radio_playlist_479404_504518_105952";
                expander= expander.withResources(this,
                                                  R.array.Radio105952_track_files,
                                                  R.array.Radio105952_track_titles,
                                                  R.array.Radio105952_track_descriptions,
                                                  R.array.Radio105952_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The same id as expandPlaylist uses, so both paths produce lists that can be
                // compared as the same playlist.
                expander.id = this.getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Recomputed only on a fresh launch; after recreation the saved values are kept,
                // and both flags get the same value.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio105952_track_types,
                                                                         R.array.Radio105952_track_files);
            }
            if (Radio105952_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (disp != null) ringtoneIndex = disp.getRotation();

        // -1 selects theme-based colours until onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs are created once per id and reused by showDialog until removeDialog, so the
     * content is filled in onPrepareDialog instead of here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case Dialogs.TRACK_INFO:
            Context context = this;
            LayoutInflater inflater = LayoutInflater.from(context);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int whichButton) {
                    // OK and cancel both end the showing state, which stops the scroll being saved
                    // and the views being filled.
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });

            return builder.create();

        case Dialogs.GET_TRACK_INFO:
            ProgressDialog dlg = new ProgressDialog(this);
            dlg.setMessage(getString(R.string.getting_track_info));
            dlg.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running fetch and removes the dialog so
            // the next request builds and prepares it afresh; it does nothing when no task is set.
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrack = null;
                        removeDialog(Dialogs.GET_TRACK_INFO);
                    }
                }
            });
            return dlg;

        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Keeps the share action always on the toolbar and keeps the refresh action only when
     * needRefresh is set, remembering its item so a parked refresh animation can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            // Remember the item
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            } // else the progress animation hasn't been started yet
        } else {
            refreshItem = null;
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
     * A running track info task is cancelled so it does not deliver to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options not handled here leave result false and are passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                                           audioService.getClass());
                startService(intent);
            }
            result = true;
            break;

        // Always shows the no-current-track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;

        case R.id.refresh:
            // The list position is saved first, so refreshList can scroll back to it when the
            // expanded playlist arrives.
            savePosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            result = true;
            break;

        case R.id.share:
            String text = "";
            // With a loaded track the now-playing text is used unless it is the no_track text,
            // with the URI appended for shareable items; otherwise the playlist's current item is
            // described, and an empty result falls back to the station name.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isShareable()) {
                    String url = audioItem.uri;

                    if (text.length() > 0) {
                        text = text + " " + url;
                    } else {
                        text = url;
                    }
                }
            } else if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = describeTrack(audioItem);
                }
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, StationNames.getName(this, appNameId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            result = true;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;

        default:
            break;
        }

        return result ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Saving here keeps the list position and playback index even if the activity is not resumed
     * again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingConfig = false;
    }

    /**
     * For TRACK_INFO each section (artist, album, year, listener statistics, description) shows
     * its heading, divider and text only when its value is non-empty and is hidden otherwise; the
     * title falls back to a no-title string. For GET_TRACK_INFO this is where the fetch for
     * pendingTrack starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case Dialogs.TRACK_INFO:
           if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                View headView;
                View lineView;

                headView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headView != null) headView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headView != null) headView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                headView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headView != null) headView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headView != null) headView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                headView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headView != null) headView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headView != null) headView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                headView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headView != null) headView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headView != null) headView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                headView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headView != null) headView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Scroll the dialog to the previous position.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog's layout pass, when the
                        // ScrollView knows its content height; it is restored only when there is a
                        // description.
                        if (sv != null) sv.post(new Runnable() {
                            public final void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                } else {
                    if (headView != null) headView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
            break;
            
        case Dialogs.GET_TRACK_INFO:
            if (pendingTrack != null) {
                final AudioItem item = pendingTrack;
                TrackDetailsListener listener;

                // A live stream is queried for listener statistics only when its URL differs from
                // lastBadHtml; otherwise the result dialog opens at once with empty statistics.
                if (item.type.isLive()) {
                    String url = item.uri;
                    if (isDifferentFromLast(url)) {
                        pendingTrack = item;
                        final StreamInfoTask2.ResultListener statsListener = new Radio105952$15(this, item);
                        StreamInfoTask2 streamTask = new StreamInfoTask2(statsListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    } else {
                        onTrackInfoReady(item, ListenerStats.empty());
                    }
                } else {
                    // not live
                    pendingTrack = item;
                    listener = new Radio105952$16(this, item);
                    // Bundled assets are read through a file descriptor; other items are read from
                    // their URI by a stream task.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String itemName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                // The playlist folder is prefixed, so folder "music" and uri
                                // "a.mp3" open "music/a.mp3".
                                itemName = folder + "/" + itemName;
                            }

                            // openFd throws a FileNotFoundException, which is an IOException, for
                            // a missing or compressed asset; the catch clears the fetch state and
                            // posts the failure to the handler.
                            AssetFileDescriptor afd = getAssets().openFd(itemName);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) handler.post(new Radio105952$17(this, item));
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no pending track, for example after a cancelled fetch when the dialog is
                // prepared again, a runnable is posted instead of starting a task.
                if (handler != null) handler.post(new Radio105952$18(this));
            }
            break;
            
        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An empty grant array, which the platform delivers when the request is interrupted, is
     * treated as a denial; the pending action is cleared in every case, unrelated codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case ArgCodes.RINGTONE_PERMISSION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case ArgCodes.NOTIFICATION_SOUND_PERMISSION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case ArgCodes.ALARM_SOUND_PERMISSION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * Only the manager-backed playlist is refreshed: the manager's stored status decides whether
     * to expand again or load the saved file with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio105952_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingTrack is written only when set, which onCreate relies on because getParcelable
        // then returns null.
        if (pendingTrack != null) outState.putParcelable(StateKeys.PENDING_TRACK, pendingTrack);
        outState.putString(StateKeys.LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(StateKeys.SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog is showing;
        // otherwise the key is absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll position
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(StateKeys.TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(StateKeys.TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(StateKeys.TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(StateKeys.TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(StateKeys.TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(StateKeys.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(StateKeys.TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(StateKeys.START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        outState.putBoolean(StateKeys.NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(StateKeys.PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(ARG_STATUS_TEXT, statusText);
    }

    /**
     * bindRequested blocks a second bind between bindService and the connection callback. The
     * three receivers are registered through LocalBroadcastManager, so they hear only broadcasts
     * from inside this app's process.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Do the bind in onStart instead of in onResume
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.fenvanix.vancouvercanada.audio.action.START", null, this,
            		AudioService.class);
            intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.Radio105952.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105952.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105952.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The service may not be connected yet, in which case this does nothing and
        // onServiceConnected refreshes the UI instead.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The manager-backed playlist is saved unless a save is already under way.
        if (playlistExpandable && !Radio105952_PlaylistManager.isSaving(this)) savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views makes the next refresh look them up again and re-read the
        // now-playing title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // A swatch colour of -1 leaves the control bar background unchanged; the text colour is
        // applied either way, with -1 falling back to the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The base class calls this hook to install the layout that holds the music_controls stub
        // and the recycler view looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

}
