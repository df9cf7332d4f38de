/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * Radio105946_PlaylistManager loads, expands and saves an expandable playlist in the background
 * and reports back through local broadcasts. Control goes out as start intents and direct service
 * calls, and comes back through three receivers that onStart registers and onStop removes:
 * AudioServiceReceiver updates the buttons, seek bar, time label and title, and
 * PlaylistManagerReceiver swaps in the playlists the manager produces. The playlist field is
 * shared with the player, and playerConnection and refreshList each consume any pending autoplay
 * once both the playlist and the service are known. Track details are fetched by background tasks
 * that start when progress dialog 3 is prepared, and the results are shown in dialog 2, with their
 * text kept across rotation in the saved instance state.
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

import com.fenvanix.vancouvercanada.CacheItem.CacheState;
import com.fenvanix.vancouvercanada.Playlist.AdvanceReason;
import com.fenvanix.vancouvercanada.Playlist.PlaylistSource;
import com.fenvanix.vancouvercanada.Playlist.RepeatMode;
import com.fenvanix.vancouvercanada.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity implements the adapter's click and context-menu callbacks itself, so the
 * AudioListAdapter built in refreshList sends row taps and long presses straight back to
 * onItemClick and onCreateItemContextMenu.
 */
public class Radio105946 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Obtained in onCreate and used to register and unregister the receivers in onStart and
     * onStop; every service broadcast this activity listens for arrives through it rather than
     * through the system-wide broadcast path.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Kept public to subclasses; refreshList installs the adapter on it, and many handlers redraw
     * rows through its adapter after changing playlist or cache state.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver and cleared in onStop, so it
     * can be null while playback runs; progressUpdater and the POSITION_CHANGED handler then
     * update only the time text.
     */
    private SeekBar seekBar;
    /**
     * Filled lazily by setCurrentTimeText; blinker toggles its visibility and progressUpdater
     * posts on it when no seek bar is known.
     */
    private TextView currentTimeView;

    /**
     * Registered in onStart and unregistered in onStop; null means not registered, which is the
     * test both methods use to avoid registering twice or unregistering nothing.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    // Playlist manager.
    private PlaylistManagerReceiver  playlistManagerReceiver;
    /**
     * The model the adapter shows; it can be replaced by the service's own instance in
     * playerConnection or by the manager's loaded or expanded instance, so the player and the
     * adapter may hold this same object.
     */
    private Playlist         playlist;
    /**
     * Set only when the options menu is built with the refresh action; while it is null,
     * startRefreshAnimation records progressStartPending instead of animating.
     */
    private MenuItem         refreshMenuItem;
    /**
     * True when the track resources allow expansion through the playlist manager; it decides
     * whether onStop saves and onRestart reloads, and it survives rotation through the saved
     * state.
     */
    private boolean          playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; the first autoplay
     * attempt in playerConnection or refreshList clears it whether or not it plays.
     */
    private boolean          shouldAutoPlay;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable.
     */
    private boolean          needRefreshAction;
    /**
     * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu starts
     * it once the item exists, and the flag is saved across rotation.
     */
    private boolean          progressStartPending;
    /**
     * The last text given to setTrackTitle, including an empty string; saved in the bundle so
     * onCreate can put the same title back.
     */
    private String           statusText;
    /**
     * -1 until onCreate fills in the default station id; the share paths use it to name the
     * station when no track text is available.
     */
    int              appNameId = -1;

    /**
     * The running background lookup for the track-info dialog; the progress dialog's cancel
     * listener, onDestroy and the result callbacks clear or cancel it.
     */
    TrackInfoTask     trackInfoTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills its text views
     * and onSaveInstanceState reads the scroll offset from it.
     */
    private View      trackInfoView;
    /**
     * The item whose details are being fetched; while it is non-null a lookup counts as pending,
     * so it is parcelled into the saved state and restored in onCreate.
     */
    AudioItem         trackInfoItem;
    /**
     * Text pieces shown by dialog 2; a null or empty piece hides its heading, divider line and
     * text view in onPrepareDialog, and all of them are saved and restored across rotation.
     */
    String            trackInfoTitle;
    String            trackInfoArtist;
    String            trackInfoAlbum;
    String            trackInfoYear;
    String            trackInfoShoutcast;
    String            trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and reapplied
     * after the description text is set.
     */
    int              trackInfoScrollY;
    /**
     * True while dialog 2 is open; its OK button and cancel listener clear it, and a true value on
     * restart makes onCreate load the playlist with a zero age limit.
     */
    boolean           showingTrackInfo;
    /**
     * Saved under the bundle key LastBad7Html so a rotation keeps the remembered URL.
     */
    volatile String   lastBadHtml; // Prevent URLs that don't work from repeated attempts.

    // Media controls.
    private ImageButton playButton;
    /**
     * Play and pause share one slot: updatePlayPauseButtons shows exactly one of them when both
     * views exist.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Registered in onStart and unregistered in onStop; a null value means no registration is
     * active.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Taken from the binder's serviceReference in playerConnection; onStop resets only the bound
     * flags and onDestroy clears this field, so code throughout tests it for null rather than
     * testing serviceBound.
     */
    private AudioService audioService;
    /**
     * Set when a bind is requested; together with serviceBound it keeps onStart from asking for a
     * second bind, and onStop resets it after unbinding.
     */
    private boolean      serviceBinding;
    /**
     * The ringtone action (1 ringtone, 2 notification, 3 alarm) and playlist index waiting for a
     * permission answer; -1 in both means nothing is pending, and the grant, deny and cancel paths
     * set both back to -1.
     */
    private int         pendingPermissionType = -1;
    private int         pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType preferredStreamType = PlayerType.STREAM;

    /**
     * Set when cacheConnection connects; while it is null the context-menu download, delete and
     * autoplay actions fall back to start intents for AudioCacheService.
     */
    private AudioCacheService  audioCacheService;
    private CacheRequest       cacheTask;
    /**
     * One Toast is reused so quick successive mode changes replace the shown text instead of
     * queueing several toasts.
     */
    private Toast              toast;
    /**
     * ARGB tint for the control icons and labels, starting as white with alpha 0xdf until
     * applyToolbarColor replaces it.
     */
    private int               primaryColor = 0xdfffffff;
    /**
     * Background colour of the controls bar, taken from the toolbar swatch when one is reported.
     */
    private int               toolbarColor;
    /**
     * Derived from primaryColor and the toolbar theme in applyToolbarColor.
     */
    private int               accentColor = 0xdfffffff;
    private boolean           serviceBound;
    private boolean           cacheServiceBound;
    /**
     * The ringtone, notification and alarm flags start false and the share flags start true; they
     * decide which context-menu entries appear and whether the matching action runs.
     */
    private boolean           ringtoneEnabled;
    private boolean           notificationEnabled;
    private boolean           alarmEnabled;
    private boolean           shareEnabled = true;
    private boolean           shareMenuEnabled = true;
    /**
     * Flipped on every blinker tick, so the label alternates between visible and invisible while
     * playback is paused.
     */
    private boolean           blinkVisible; // For the current-time label
    /**
     * Cancelled and cleared in onStop so a sync does not keep running against a stopped activity.
     */
    private CacheSyncTask     cacheSyncTask;
    /**
     * Created with the activity on the main thread, so the runnables posted to it by the
     * track-info code run there and may touch dialogs and views.
     */
    private final Handler             handler = new Handler();
    /**
     * Set true in onRetainCustomNonConfigurationInstance when a configuration change begins and
     * cleared in onPause.
     */
    private boolean           configChanging;
    /**
     * Track index from the launching intent's AutoPlayTrack extra on a fresh start, or -1 for
     * none; the first autoplay attempt consumes it.
     */
    private int               autoPlayTrackIndex = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int               lastRotation = -1;
    private static boolean    sEnabled = true;

    /**
     * One shared helper answers isParentReachable for every instance of this activity.
     */
    private static NavigationHelper sParentChecker = new NavigationHelper();

    /**
     * Lowercases the fixed label and appends the suffix, so the result is radio_event.
     */
    private static String getAnalyticsEventName()
    {
        String className = "Radio";

        return className.toLowerCase() + "_event";
    }

    /**
     * Builds the shareable now-playing line from an item: title, then a parenthesised list of
     * whichever of artist, album and year are present, then the URI for shareable items. For
     * example title Song, artist Band, no album and year 1999 gives Song (Band, 1999). The text
     * always passes through the listening_to format string, even when the inner text is empty or
     * the item is null.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String  title = item.title;

            // A missing title drops artist, album and year as well; the raw URI alone is used, and
            // the shareable-URI suffix is not added on this path.
            if (title == null || title.length() <= 0)
            {
                String  uri = item.uri;

                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
            else
            {
                String  artist = item.artist;
                String  album = item.album;
                String  year = item.year;
                boolean haveArtist;
                boolean haveAlbum;
                boolean haveYear;

                text = title;
                haveArtist = (artist != null && artist.length() > 0);
                haveAlbum = (album != null && album.length() > 0);
                haveYear = (year != null && year.length() > 0);

                // Only present fields are joined with commas, so no empty slot or dangling comma
                // appears; with only an album the text is Song (Album).
                if (haveArtist || haveAlbum || haveYear)
                {
                    text += " (";

                    if (haveArtist)
                    {
                        text += artist;

                        if (haveAlbum)
                        {
                            text += ", " + album;
                        }

                        if (haveYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        text += album;

                        if (haveYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else
                    {
                        text += year;
                    }

                    text += ")";
                }

                // The URI is appended after a space only for items that report themselves
                // shareable; the leading space is skipped if the text is still empty.
                if (item.isShareable())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now held and a request is pending, the
     * request resumes at the storage permission step; otherwise the pending state is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                {
                    applyRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second permission step for setting a sound, needing external storage write access. The type
     * and track are stored first so the asynchronous answer can find the item, and the type
     * doubles as the permission request code, which is why onRequestPermissionsResult switches on
     * 1, 2 and 3. With access already granted the type maps straight to a RingtoneManager constant
     * and the sound is set at once.
     */
    private void applyRingtoneWithPermission(int type, int track)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, the request waits until the user accepts
            // the confirm dialog; refusing or cancelling it clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field at click time, which
                                // still holds the type stored above.
                                ActivityCompat.requestPermissions(Radio105946.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // A type outside 1 to 3 matches no case and does nothing, but the pending state below
            // is still cleared.
            switch (type) {
            case 1:     setRingtoneFromItem(track, RingtoneManager.TYPE_RINGTONE); break;
            case 2:     setRingtoneFromItem(track, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3:     setRingtoneFromItem(track, RingtoneManager.TYPE_ALARM); break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored JSON playlist, giving a maximum age in
     * milliseconds for the stored copy: onCreate passes 0 when the info dialog was showing and one
     * day (24 * 60 * 60 * 1000 = 86,400,000) otherwise. The outcome returns as a PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliSecs)
    {
        Intent intent;

        intent = new Intent("com.fenvanix.vancouvercanada.Radio105946.PlaylistManager.action.LOAD", null,
                                      this, Radio105946_PlaylistManager.class);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME",
                        "Radio105946_playlist.json");
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live-stream item from its optional listener stats, then
     * replaces progress dialog 3 with info dialog 2. The work is posted to the main-thread handler
     * so it can be called from task callbacks, and the pending task and item are cleared first so
     * the lookup no longer appears in saved state.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Radio105946.this.removeDialog(3);

                    String  shoutcast = "";

                    // Null stats, or the empty stats value used for a remembered bad URL, give
                    // just the item title and no stats section.
                    if (stats == null || stats == ListenerStats.empty())
                    {
                        Radio105946.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    else
                    {
                        // Lines are joined with the platform line separator; when the stream
                        // reports a song, the title becomes the item title, a blank line, then
                        // that song title.
                        String  d = System.getProperty("line.separator");
                        String  metadata = stats.getSongTitle();

                        if (metadata.length() <= 0)
                        {
                            Radio105946.this.trackInfoTitle = item.title;
                        }
                        else
                        {
                            Radio105946.this.trackInfoTitle = item.title + d + d + stats.getSongTitle();
                        }

                        // A non-zero status reads as online; the stats block lists status, current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        shoutcast = Radio105946.this.getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + d;
                        shoutcast += Radio105946.this.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + d;
                        shoutcast += Radio105946.this.getString(R.string.metadata_peak_listeners, stats.peakListeners) + d;
                        shoutcast += Radio105946.this.getString(R.string.metadata_max_listeners, stats.maxListeners) + d;
                        shoutcast += Radio105946.this.getString(R.string.metadata_bitrate, stats.bitrate);
                    }

                    Radio105946.this.trackInfoShoutcast = shoutcast;
                    // Streams have no artist, album or year here, so those are blanked and their
                    // sections hide in onPrepareDialog.
                    Radio105946.this.trackInfoArtist = "";
                    Radio105946.this.trackInfoAlbum = "";
                    Radio105946.this.trackInfoYear = "";
                    Radio105946.this.trackInfoDescription = item.description;
                    Radio105946.this.trackInfoScrollY = 0;
                    Radio105946.this.showingTrackInfo = true;
                    Radio105946.this.showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the URL is non-null and differs from the last URL whose lookup was remembered as
     * failing; a null URL counts as not new, so no lookup is started for it.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Both buttons report to the same listener, so callers switch on the which value; a back press
     * or an outside touch goes to cancelListener instead, which each caller uses to clear its
     * pending state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder     builder;
        AlertDialog             dialog;

        builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener);

        builder.setOnCancelListener(cancelListener);

        dialog = builder.create();
        dialog.show();
    }

    /**
     * The pause button shows only when the service reports playing and holds this activity's
     * playlist; every other case shows play. Both views are looked up lazily and cached in their
     * fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean     show;

        show = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (show)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (show)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * First permission step on systems where changing system settings needs user approval.
     * Confirming opens the system manage-write-settings screen for this package with request code
     * 50, whose result returns in onActivityResult; the type and track are stored first because
     * they are the only link back to the chosen row.
     */
    private void requestWriteSettingsPermission(int type, int track)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

                        intent.setData(Uri.parse("package:com.fenvanix.vancouvercanada"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    /**
     * Shows a short toast through the shared Toast; null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means no swatch colour was supplied: the toolbar theme's text colour is used
     * when the theme attribute resolves, otherwise primaryColor keeps its current value.
     * primaryColor then tints the play, pause and stop icons and the title and time labels.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1)
        {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeResId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = color;
        }

        // accentColor falls back to primaryColor when the toolbar theme does not resolve.
        accentColor = primaryColor;

        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeResId != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null)
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        v = (ImageView) findViewById(R.id.pause);
        if (v != null)
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null)
            t.setTextColor(primaryColor);

        t = (TextView) findViewById(R.id.time_current);
        if (t != null)
            t.setTextColor(primaryColor);

        v = (ImageView) findViewById(R.id.stop);
        if (v != null)
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Binding callbacks for AudioCacheService: on connect the service instance is taken from the
     * binder, pointed at its data file and asked to load this activity's cache file; on disconnect
     * only the flag and the cache task are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder)
            {
                ServiceBinder   b;

                b = (ServiceBinder) binder;
                audioCacheService = (AudioCacheService) b.serviceReference.get();
                cacheServiceBound = true;
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.ensureLoaded("Radio105946_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                cacheServiceBound = false;
                cacheTask = null;
            }
        };

    /**
     * Binding callbacks for AudioService, reached after bindService in onStart or playTrackAt. On
     * connect the now-playing display is refreshed, a paused player restarts the time blink, the
     * playlists are reconciled with the service, and any pending autoplay is consumed.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder)
            {
                ServiceBinder   b;

                b = (ServiceBinder) binder;
                audioService = (AudioService) b.serviceReference.get();
                serviceBound = true;
                updateNowPlayingUi();

                if (audioService != null)
                {
                    if (isPlayingThisPlaylist())
                    {
                        AudioService.PlaybackState  state = audioService.getState();

                        if (state == AudioService.PlaybackState.Paused)
                        {
                            // A player already paused on this playlist blinks the time label,
                            // matching what the Paused broadcast would do.
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }

                if (playlist != null && audioService != null)
                {
                    Playlist    asp;

                    // Before we reuse our own playlist, preserve the playing state.

                    asp = audioService.getPlaylist();

                    // An idle service with no tracks takes this playlist without starting
                    // playback.
                    if (asp == null || asp.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSamePlaylist(asp))
                    {
                        // Adopt the service's playlist.

                        playlist = asp;

                        // The service keeps its own instance of the same playlist, adopted here so
                        // the current index and state stay with the player; a different playlist
                        // in the service is left as it is.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter  adapter;

                        // The adapter is switched to the adopted instance so the rows show the
                        // player's current index and state.
                        adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(asp);
                        }
                    }

                    // Autoplay fires only when the player is stopped, or paused on another
                    // playlist; a player paused on this playlist stays paused. The request is
                    // consumed either way, so a later reconnect does not replay it.
                    if (autoPlayTrackIndex >= 0)
                    {
                        boolean          playThis = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !playThis))
                        {
                            playTrackAt(autoPlayTrackIndex);
                        }
                        autoPlayTrackIndex = -1;
                        shouldAutoPlay = false;
                    }
                    else if (shouldAutoPlay)
                    {
                        // Same rule as above, starting at the first track.
                        boolean          playThis = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !playThis))
                        {
                            playTrackAt(0);
                        }
                        shouldAutoPlay = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0)
            {
                // Only the flag is reset; audioService keeps its reference.
                serviceBound = false;
            }
        };

    /**
     * Sets the current index on this playlist, then, when the adapter has an item at that index
     * and the service is known, hands the playlist to the service and sends a play intent carrying
     * the track index. When the service is not bound the same intent is also used to bind, and the
     * connection callback finishes the display update.
     */
    private void playTrackAt(int index)
    {
        AudioListAdapter      adapter;
        AudioItem           item;

        // The index is set even when no item or service is found, so the list still marks the
        // chosen row.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        adapter = (AudioListAdapter) recyclerView.getAdapter();
        item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (item != null)
        {
            if (audioService != null)
            {
                Intent      intent;

                // Play the track.

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", index);

                startService(intent);

                // Clearing the cached title view makes the next updateNowPlayingUi copy the
                // service's now-playing text into the title.
                trackTitleView = null;

                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    updateNowPlayingUi();
                }
            }
        }
    }

    private void savePlaylist()
    {
        Intent                intent;

        intent = new Intent("com.fenvanix.vancouvercanada.Radio105946.PlaylistManager.action.SAVE", null,
                            this, Radio105946_PlaylistManager.class);

        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME",
                        "Radio105946_playlist.json");

        Radio105946_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Builds the controls and list, restores saved state, and chooses where the playlist comes
     * from: an expandable playlist is loaded by the manager service and arrives later by
     * broadcast, a fixed one is built here from resource arrays and shown at once, and nothing new
     * is started while the manager is already loading. Binding to the player is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio105946_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With -1 as the inflated id, the inflated controls keep the id from their own layout.
            stub.setInflatedId(-1);

            View controls = stub.inflate();

            if (controls == null)
                stub.setVisibility(View.GONE);
        }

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

        // The layout does not change size with its content.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only filled when still unset.
        if (appNameId == -1)
        {
            appNameId = StationNames.getDefaultId(this);
        }

        // This local also becomes true when a lookup was pending, which chooses the zero-age
        // reload below, while the field keeps only the saved dialog flag.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // The key matches the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status text is shown straight away so the title does not flash empty
            // before the service reports.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        boolean cameFromNotification = false;

        if (intent != null)
        {
            // See if we were passed the track index to play. A restored instance does not replay it.
            autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            // A launch from a notification never autoplays, because it only reopens the screen for
            // playback that is already under way.
            cameFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay is wanted only on a fresh start that did not come from a notification.
        shouldAutoPlay = (savedInstanceState == null && cameFromNotification == false);

        // When the manager is not already loading, the playlist is either requested from it or
        // built here.
        if (!Radio105946_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio105946_track_types, R.array.Radio105946_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // A showing info dialog forces a zero age limit; any other start accepts a stored
                // copy up to one day old.
                if (showingTrackInfo)
                {
                    loadPlaylist(0);
                }
                else
                {
                    loadPlaylist(24 * 60 * 60 * 1000);
                }
            }
            else
            {
                Playlist.PlaylistExpander   builder;

                // A non-expandable list is built here from the four parallel resource arrays, with
                // repeat off, the stored shuffle mode and this class's name as its id.
                builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio105946/radio_playlist_479404_504518_105946";
                builder = builder.withResources(this, R.array.Radio105946_track_files,
                                      R.array.Radio105946_track_titles,
                                      R.array.Radio105946_track_descriptions,
                                      R.array.Radio105946_track_types);
                builder.source = PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = RepeatMode.OFF;
                builder.id = this.getClass().getName();

                playlist = builder.build();
                // refreshList also runs the autoplay check, which only acts if the service is
                // already known.
                refreshList();
            }
        }
        else
        {
            // While the manager is busy, expandability is recomputed only on a fresh start,
            // because a restored instance already read it from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio105946_track_types, R.array.Radio105946_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion restarts the refresh animation, or marks it pending until the
            // menu exists.
            if (Radio105946_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 applies the theme colour before any toolbar swatch arrives.
        applyToolbarColor(-1);
    }

    /**
     * Rereads the player preference, binds to AudioService unless bound or binding, registers each
     * of the three local receivers that is not yet registered, and refreshes the now-playing
     * display; onStop undoes each of these steps.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        preferredStreamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent      intent;

            intent = new Intent("com.fenvanix.vancouvercanada.audio.action.START", null,
                                this, AudioService.class);

            // The player type extra is 3, the same value this activity writes into
            // audioService.playerType.
            intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter                filter;

            filter = new IntentFilter("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.vancouvercanada.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter                filter;

            filter = new IntentFilter("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter                filter;

            filter = new IntentFilter("com.fenvanix.vancouvercanada.Radio105946.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105946.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105946.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105946.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds, unregisters the receivers and drops cached views so they are looked up again after
     * a restart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Radio105946_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only an actual binding is undone; both flags are reset so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The title view and seek bar are looked up again on demand after the activity restarts.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a pending track-info lookup and drops the service reference before the activity goes
     * away.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Request codes 1 to 3 are the ringtone types passed as request codes by
     * applyRingtoneWithPermission; a grant sets the stored track with the matching RingtoneManager
     * type and a denial does nothing. Pending state is cleared after every request code, including
     * codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Loads the content ad into the same layout once a delayed ad load is signalled.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, layout);
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION (-1), is ignored; any other row starts
     * playing.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrackAt(position);

        getAnalyticsEventName();

        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id carries the playlist index and its group id the action, so
     * onContextItemSelected can recover both. Group 6 is track info, 1 ringtone, 2 notification
     * sound, 3 alarm sound and 4 share; an index without an item gets a generic header and no info
     * entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index)
    {
        AudioItem             item;

        if (playlist == null)
            return;

        if (!playlist.isValidIndex(index))
            return;

        item = playlist.getItem(index);

        if (item != null)
        {
            contextMenu.setHeaderTitle(item.title);

            contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled)
        {
            // The ringtone entry is offered only on a device with telephony, since a ringtone
            // needs a phone.
            if (isCellularPhone())
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
            contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    /**
     * Recovers the action from the group id and the track from the item id; an id of -1 goes to
     * super. Group 6 opens progress dialog 3, whose onPrepareDialog starts the lookup; the other
     * groups are handled in the switch below, and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int                groupId;
        int                playlistIndex;
        AudioItem          playlistItem;

        playlistIndex = item.getItemId();

        if (playlistIndex == -1)
            return super.onContextItemSelected(item);

        groupId = item.getGroupId();

        if (groupId != 6)
        {
            Intent      intent = null;

            switch (groupId)
            {
                // Ringtone, notification and alarm share a two-step chain: approval to write
                // system settings first, then the storage permission.
                case 1:

                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            applyRingtoneWithPermission(1, playlistIndex);
                        }
                        else
                            requestWriteSettingsPermission(1, playlistIndex);
                    }

                    break;

                case 2:

                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            applyRingtoneWithPermission(2, playlistIndex);
                        }
                        else
                            requestWriteSettingsPermission(2, playlistIndex);
                    }

                    break;

                case 3:

                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            applyRingtoneWithPermission(3, playlistIndex);
                        }
                        else
                            requestWriteSettingsPermission(3, playlistIndex);
                    }

                    break;

                case 4:

                    if (shareEnabled)
                    {
                        if (playlist == null)
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            AudioItem       selected = playlist.getItem(playlistIndex);

                            if (selected == null)
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                String name = formatNowPlaying(selected);
                                String text = name;

                                // When the formatted text comes out empty, the share names the
                                // station instead.
                                if (text.length() == 0)
                                {
                                    String title = StationNames.getName(this, appNameId);

                                    text = getString(R.string.listening_to, title);
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }

                    break;

                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15:

                    playTrackAt(playlistIndex);

                    getAnalyticsEventName();

                    getActivityTitleForAnalytics();
                    break;

                // Download-then-play for a downloadable, non-live item: builds a PLAY intent for
                // AudioService with track index, player type, playlist id, manager prefix,
                // optional title and a PendingIntent that reloads the stored playlist, and hands
                // it to the cache service as the autoplay callback.
                case 11:

                    if (playlist != null)
                    {
                        playlistItem = playlist.getItem(playlistIndex);

                        if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLive())
                        {
                            PendingIntent                 autoplayIntent;
                            int                           requestCode;
                            Playlist                      activePlaylist;
                            Intent                        callbackIntent;
                            Intent                        loadIntent;

                            // Each PendingIntent gets its own code from RequestCodes.next(); the
                            // system treats PendingIntents whose intents differ only in extras as
                            // the same one, so separate codes keep them apart.
                            requestCode = RequestCodes.next();
                            activePlaylist = playlist;

                            final String   title = playlistItem.title;
                            final String     uri = playlistItem.uri;

                            callbackIntent = new Intent("com.fenvanix.vancouvercanada.audio.action.PLAY", null,
                                                        this,
                                                        AudioService.class);

                            callbackIntent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", playlistIndex);
                            callbackIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);

                            if (activePlaylist != null)
                                callbackIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_ID", activePlaylist.id);

                            callbackIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Radio105946_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                                callbackIntent.putExtra("com.fenvanix.vancouvercanada.extra.TITLE", title);

                            loadIntent = Radio105946_PlaylistManager.createLoadIntent(this,
                                                                             "Radio105946_playlist.json");
                            callbackIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                                         RequestCodes.next(), loadIntent, 0));
                            autoplayIntent = PendingIntent.getService(this, requestCode,
                                                        callbackIntent, 0);
                            if (autoplayIntent != null)
                            {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // start intent carries the URI, the autoplay flag and the
                                // callback.
                                if (audioCacheService != null)
                                    audioCacheService.download(uri, false, true, autoplayIntent);
                                else
                                {
                                    Intent downloadIntent;

                                    downloadIntent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD", null,
                                                                getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", uri);
                                    downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }

                                getAnalyticsEventName();

                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;

                case 13:

                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if (playlist != null && audioCacheService != null)
                    {
                        playlistItem = playlist.getItem(playlistIndex);

                        if (playlistItem != null)
                        {
                            audioCacheService.cancelDownload(playlistItem.uri);
                        }
                    }

                    break;

                // Download without autoplay, under the same downloadable and non-live checks as
                // group 11.
                case 12:

                    if (playlist != null)
                    {
                        playlistItem = playlist.getItem(playlistIndex);

                        if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(playlistItem.uri);
                            }
                            else
                            {
                                Intent                   downloadIntent;

                                downloadIntent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD", null,
                                                            getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", playlistItem.uri);
                                downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }

                    break;

                // Removes the cached file for the row's URI, through the bound service or a DELETE
                // start intent.
                case 19:

                    if (playlist != null)
                    {
                        playlistItem = playlist.getItem(playlistIndex);

                        if (playlistItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteFile(playlistItem.uri);
                            }
                            else
                            {
                                Intent                   removeIntent;

                                removeIntent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DELETE", null,
                                                          getApplicationContext(), AudioCacheService.class);
                                removeIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", playlistItem.uri);
                                startService(removeIntent);
                            }
                        }
                    }

                    break;

                case 16:
                {
                    // Only when this playlist is the player's current playlist.

                    boolean       pause;

                    pause = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    // The row must also be the current index, so pausing any other row does
                    // nothing.
                    pause = pause && playlist.isCurrentIndex(playlistIndex);

                    if (pause)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                // Stop follows the same rule as pause: the player must hold this playlist and the
                // row must be its current track.
                case 17:
                {
                    boolean       stop;

                    stop = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    stop = stop && playlist.isCurrentIndex(playlistIndex);

                    if (stop)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                // Resets the saved position of a track. For the player's current track the
                // player's position is reset too; the cache's stored progress for the URI is set
                // to 0 whenever the cache service is bound, and the rows are redrawn after either
                // change.
                case 18:
                {
                    boolean          newTrack;
                    boolean          changedSavedPos = false;

                    if (audioService != null && playlist != null)
                    {
                        newTrack = (playlist.isSamePlaylist(audioService.getPlaylist()));
                        newTrack = newTrack && playlist.isCurrentIndex(playlistIndex);

                        if (newTrack)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress2(playlist.getUri(playlistIndex), 0);
                            }

                            changedSavedPos = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(playlistIndex), 0);
                            changedSavedPos = true;
                        }

                        if (changedSavedPos)
                        {
                            RecyclerView.Adapter      adapter;

                            adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else if (playlist != null)
        {
            AudioItem             trackInfoTarget;

            // Track info is only opened for an index that yields an item.
            trackInfoTarget = playlist.getItem(playlistIndex);

            if (trackInfoTarget != null)
            {
                trackInfoTarget.type.isLive();
                trackInfoItem = trackInfoTarget;
                // showDialog creates dialog 3 once through onCreateDialog and calls
                // onPrepareDialog on every show, which is where the lookup starts.
                showDialog(3);
            }
        }

        return true;
    }

    /**
     * Saves list position and player state each time the activity leaves the foreground, and
     * clears the configuration-change flag.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();

        configChanging = false;
    }

    /**
     * Writes to this activity's private preferences the first fully visible row, 0 when there is
     * none, and, when a playlist exists, its playback state name and current index. refreshList
     * reads listIndex back to restore the scroll position, and commit writes synchronously.
     */
    private void savePlaylistState()
    {
        // Preserve the list position and the player state.

        if (layoutManager != null)
        {
            int     pos;

            pos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (pos == RecyclerView.NO_POSITION)
                pos = 0;

            SharedPreferences pref = getPreferences(MODE_PRIVATE);

            if (pref != null)
            {
                SharedPreferences.Editor     edit = pref.edit();

                if (edit != null)
                {
                    edit.putInt("listIndex", pos);

                    if (playlist != null)
                    {

                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * Runs on every showDialog, so dialog 2 is repainted from the current track-info fields and
     * dialog 3 starts a fresh lookup each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        // Each section (title, artist, album, year, stats, description) is filled from its field;
        // the optional sections show their heading, divider and text only when the text is
        // non-empty.
        case 2:
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView      tv;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (tv != null)
                {
                    // A missing title shows a placeholder string instead of a blank line.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                    {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                    else
                    {
                        tv.setText(trackInfoTitle);
                    }
                }

                View      artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View      artistLine = trackInfoView.findViewById(R.id.artist_line);

                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                View      albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View      albumLine = trackInfoView.findViewById(R.id.album_line);

                tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                View      yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View      yearLine = trackInfoView.findViewById(R.id.year_line);

                tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear == null || trackInfoYear.length() <= 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                View      shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View      shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                View      descHeading = trackInfoView.findViewById(R.id.description_heading);
                View      descLine = trackInfoView.findViewById(R.id.description_line);

                tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
                {
                    if (descHeading != null)
                        descHeading.setVisibility(View.GONE);
                    if (descLine != null)
                        descLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                else
                {
                    if (descHeading != null)
                        descHeading.setVisibility(View.VISIBLE);
                    if (descLine != null)
                        descLine.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        String content = trackInfoDescription;

                        tv.setText(content);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView  scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // The scroll restore is posted so it runs after the new text has been
                            // laid out; ScrollView clamps scrollTo to the current content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }

            break;

        case 3:
            // Copied into a final local so the callbacks below capture this exact item even if the
            // field changes.
            final AudioItem         trackInfoTarget = trackInfoItem;

            if (trackInfoTarget != null)
            {
                // Live streams get listener stats through StreamInfoTask2 unless their URL was
                // remembered as failing.
                if (trackInfoTarget.type.isLive())
                {
                    // Get track info for a stream.

                    if (isNewHtml(trackInfoTarget.uri))
                    {
                        trackInfoItem = trackInfoTarget;
                        StreamInfoTask2.ResultListener callback = new StreamInfoTask2.ResultListener()
                        {
                            @Override
                            public void onResult(ListenerStats result)
                            {
                                showTrackInfo(trackInfoTarget, result);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // Only the codes -3 and -1 keep the URL as the last bad one; other codes are ignored.
                                if (code == -3 || code == -1)
                                    lastBadHtml = url;
                            }
                        };
                        StreamInfoTask2 task2 = new StreamInfoTask2(callback);
                        trackInfoTask = task2;
                        task2.execute(trackInfoTarget.uri);
                    }
                    else
                    {
                        // Bad URL, don't do another request.

                        ListenerStats stats;

                        // The empty stats make showTrackInfo show only the title and description.
                        stats = ListenerStats.empty();
                        showTrackInfo(trackInfoTarget, stats);
                    }
                }
                else
                {
                    // Other items get artist, album and year through a TrackDetailsListener
                    // callback.
                    StreamInfoTask task3;

                    trackInfoItem = trackInfoTarget;
                    TrackDetailsListener callback = new TrackDetailsListener()
                    {
                        @Override
                        public void onTrackInfo(TrackDetails details)
                        {

                            // The callback clears the pending lookup and replaces dialog 3 with
                            // dialog 2; for null details each field falls back to the item's own
                            // value.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);

                            trackInfoTitle = (details != null) ? details.title : trackInfoTarget.title;
                            trackInfoArtist = (details != null) ? details.artist : trackInfoTarget.artist;
                            trackInfoAlbum = (details != null) ? details.album : trackInfoTarget.album;
                            trackInfoYear = (details != null) ? details.year : trackInfoTarget.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = trackInfoTarget.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    // Bundled assets are read through an asset file descriptor rather than over
                    // the network.
                    if (trackInfoTarget.isAsset())
                    {
                        // Handle metadata for local assets.

                        AssetInfoTask     task;
                        String               filename;

                        task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        try
                        {
                            AssetFileDescriptor   fd;

                            filename = trackInfoTarget.uri;

                            // A non-empty playlist folder prefixes the asset path: folder music
                            // and uri a.mp3 open music/a.mp3.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                filename = playlist.folder + "/" + filename;

                            fd = getAssets().openFd(filename);
                            task.execute(fd);
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the dialog still appears with the
                            // item's own title and description and no stats.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            // Update the UI on the main thread.

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(trackInfoTarget, null);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Remaining items pass their URI to StreamInfoTask.
                        task3 = new StreamInfoTask(callback);
                        trackInfoTask = task3;
                        task3.execute(trackInfoTarget.uri);
                    }
                }
            }
            else if (handler != null)
            {
                // With no pending item, the progress dialog is removed after this prepare call
                // returns.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Dialog 2 inflates the info layout and keeps it in trackInfoView for onPrepareDialog, with OK
     * and cancel both clearing showingTrackInfo. Dialog 3 is an indeterminate progress dialog
     * whose cancel stops the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                Radio105946.this.showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Radio105946.this.showingTrackInfo = false;
                            }
                        }
                    )
                    .create();
            }

        case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling acts only while a lookup is tracked; otherwise the dialog
                            // just closes.
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                Radio105946.this.removeDialog(3);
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
     * Stores everything onCreate reads back. The scroll offset is taken live from the dialog view
     * only while the info dialog shows; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // Only a pending lookup stores its item, so a restore with the key present restarts from
        // that item.
        if (trackInfoItem != null)
            state.putParcelable("GettingTrackInfo", trackInfoItem);

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View      trackInfoDialog;

                trackInfoDialog = trackInfoView.findViewById(R.id.scrollview);

                if (trackInfoDialog != null)
                {
                    trackInfoScrollY = trackInfoDialog.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressStartPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Inflate the menu. This adds items to the action bar if it is present.
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        // The inflated menu is trimmed below: share and refresh are removed when disabled.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // An enabled share action is always shown in the toolbar with the share icon.
        if (shareMenuEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    int resId = R.drawable.ic_share_black_24dp;

                    menuItem.setIcon(resId);
                }
            }
        }
        else menu.removeItem(R.id.share);

        // The refresh item is kept only when the playlist can be refreshed, and a refresh
        // requested before the menu existed starts animating now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressStartPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class overload with the same inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items left with handled false go on to super after their local action; the shuffle entries
     * do this.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean     handled = false;
        
        // Handle item selection.
        switch (item.getItemId())
        {
        // Saves the scroll position, then asks the manager to rebuild the playlist.
        case R.id.refresh:
            savePlaylistState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.goto_current_track:

            // Reports that there is no current track to jump to.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            
            break;

        case R.id.shuffle_mode_on:

            setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false;

            break;

        case R.id.shuffle_mode_off:

            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;

            break;
        
        case R.id.repeat_mode_off:
        case R.id.repeat_mode_single:
        case R.id.repeat_mode_all:

            // Without a playlist the repeat entries change nothing and go to super.
            if (playlist != null)
            {
                RepeatMode  mode;
        
                if (item.getItemId() == R.id.repeat_mode_off)
                    mode = RepeatMode.OFF;
                else if (item.getItemId() == R.id.repeat_mode_single)
                    mode = RepeatMode.ONE_TRACK;
                else
                    mode = RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                handled = true;
            }

            break;

        case R.id.stop:

            if (audioService != null)
            {
                Intent    intent;

                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            handled = true;

            break;

        // Prefers the service's now-playing text unless it equals the no_track string, then
        // appends the current item's URI if shareable; without a service track it formats this
        // playlist's current item. If the text is still empty, the station name is shared instead.
        case R.id.share:
            Intent    shareIntent;
            String    title;
            String    text;

            text = "";

            if (audioService != null && audioService.hasTrack())
            {
                title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, title);
                }

                AudioItem   trackInfo = audioService.getCurrentItem();

                if (trackInfo != null)
                    if (trackInfo.isShareable())
                    {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + trackInfo.uri;
                    }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                text = formatNowPlaying(playlist.getCurrentItem());
            }

            if (text.length() == 0)
            {
                title = StationNames.getName(this, appNameId);

                text = getString(R.string.listening_to, title);
            }

            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

            startActivity(shareIntent);

            handled = true;
            break;
        }

        if (!handled)
            return super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        String      desc;

        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            desc = getString(R.string.ringtone);
            break;
        
        case RingtoneManager.TYPE_NOTIFICATION:
            desc = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            desc = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return desc;
    }

    /**
     * Before API 23 (M) there is no runtime approval for writing system settings, so the answer is
     * true.
     */
    private boolean canWriteSettings()
    {
        boolean     canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    /**
     * A missing TelephonyManager also counts as a phone; only a device that reports
     * PHONE_TYPE_NONE counts as not cellular.
     */
    private boolean isCellularPhone()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            return true;
        }

        return false;
    }

    /**
     * Requires mounted external storage, a playlist and an item at the index; live streams are
     * refused, and a device without telephony accepts only notification and alarm types. The work
     * itself goes to SetRingtoneService with the item, the playlist folder and the type, and each
     * failed check shows its own toast.
     */
    private void setRingtoneFromItem(int index, int type)
    {
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            AudioItem       item;

            item = null;

            if (playlist != null)
            {   
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }

                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (isCellularPhone() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    // Hands the newly loaded playlist to the player, keeping its current track.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing is handed over while the service is unknown or there is no new playlist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist    p;

            p = audioService.getPlaylist();

            if (p != null)
            {
                Playlist.ensureInitialized();

                // When the service's playlist already matches the current one, no index is
                // remapped; otherwise only a service playlist of the same identity as the new one
                // is remapped, and a different playlist returns without any hand-over.
                if (!p.matches(playlist))
                {
                    int          track;
                    AudioItem    activeTrack;

                    if (!p.isSamePlaylist(newPlaylist))
                        return;

                    track = p.getCurrentIndex();

                    // A missing or stale index is replaced by searching the new list for the
                    // player's item, first by item then by URI; for example if index 4 no longer
                    // holds the playing song it is found elsewhere, and if not found -1 leaves the
                    // index unchanged.
                    if (track == -1 || !AudioItem.areSame(p.getItem(track), audioService.getCurrentItem()))
                    {
                        // Find the currently playing track in the new playlist.

                        activeTrack = audioService.getCurrentItem();

                        if (activeTrack != null)
                        {
                            track = newPlaylist.indexOf(activeTrack);

                            if (track == -1)
                            {
                                track = newPlaylist.indexOfUri(activeTrack.uri);
                            }
                        }
                        else
                            track = -1;
                    }

                    if (newPlaylist.isValidIndex(track))
                    {
                        newPlaylist.setCurrentIndex(track);
                    }
                }

                // The player's state is copied so the rows show it.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Listens for the RINGTONE_SET and ERROR results of SetRingtoneService while the activity is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String     action;

            action = intent.getAction();

            if (!"com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.fenvanix.vancouvercanada.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces this one with
     * repeat off and the stored shuffle mode, is synced to the player and shown; a failed load
     * starts an expansion; an expansion, or an expansion error, stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String     action;

            action = intent.getAction();

            if ("com.fenvanix.vancouvercanada.Radio105946.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before the playlist field is replaced, so it compares against the old
                // playlist: true when the player has no playlist or holds the previous one.
                boolean      adoptFromService = 
                                     (audioService != null &&
                                      (audioService.getPlaylist() == null ||
                                       audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode   repeat;
                ShuffleMode        shuffle;
                Playlist           pl;

                repeat = RepeatMode.OFF;
                shuffle = getPlaylistMode();
                pl = Radio105946_PlaylistManager.getCurrentPlaylist();

                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshList();
                    // The loaded copy is written back through the manager.
                    savePlaylist();

                    if (adoptFromService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            AudioService.PlaybackState  ps = audioService.getState();

                            if (ps == AudioService.PlaybackState.Paused)
                            {
                                if (blinker != null)
                                {
                                    blinker.start();
                                }
                            }
                        }
                    }

                }
            }
            else if ("com.fenvanix.vancouvercanada.Radio105946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to a fresh expansion.
                expandPlaylist();
            }
            else if ("com.fenvanix.vancouvercanada.Radio105946.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean      adoptFromService = 
                                 (audioService != null &&
                                 (audioService.getPlaylist() == null ||
                                  audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode   repeat;
                ShuffleMode        shuffle;
                Playlist           pl;

                repeat = RepeatMode.OFF;
                shuffle = getPlaylistMode();
                pl = Radio105946_PlaylistManager.getCurrentPlaylist();

                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (adoptFromService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.fenvanix.vancouvercanada.Radio105946.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.fenvanix.vancouvercanada.Radio105946.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String     status;
                PlaylistStatus s;

                status = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // An unknown status name makes valueOf throw IllegalArgumentException.
                    s = PlaylistStatus.valueOf(status);

                    switch (s)
                    {
                    case ERROR_EXPANDING:    stopRefreshAnimation(); break;
                    case ERROR_SAVING:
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
     * For expandable playlists, refreshes ads and reads the manager's last status: EXPANDED starts
     * another expansion and SAVED reloads, accepting a copy up to one day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio105946_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Builds a template playlist with this activity's path, source, modes and id, publishes it
     * through the manager's static slot, and sends EXPAND with the four resource array ids, the
     * file name and a request to save afterwards. The result returns as PLAYLIST_EXPANDED or
     * ERROR, and the refresh animation runs until then.
     */
    private void expandPlaylist()
    {
        // Expand the playlist in the playlist manager service.

        Intent        intent;

        intent = new Intent("com.fenvanix.vancouvercanada.Radio105946.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio105946_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio105946/radio_playlist_479404_504518_105946";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Playlist p = builder.build();

        Radio105946_PlaylistManager.setCurrentPlaylist(p);

        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID", R.array.Radio105946_track_files);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio105946_track_titles);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio105946_track_descriptions);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio105946_track_types);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME",
                        "Radio105946_playlist.json");
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio105946_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, then
     * restores the saved scroll row and consumes pending autoplay under the same rule as
     * playerConnection. Autoplay here needs the service to be known already, so whichever of this
     * method and the connection callback first sees both the playlist and the service performs it.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter == null)
            {
                int     theme = R.layout.audio_list_row_radio105946;

                adapter = new AudioListAdapter(
                                    this,                       // Activity.
                                    this,                          // ItemClickListener.
                                    this,                           // ContextMenuListener.
                                    playlist,                   // Model
                                    theme);                        // Row layout.

                recyclerView.setAdapter(adapter);
            }
            else
            {
                AudioListAdapter      streamAdapter = (AudioListAdapter) adapter;

                if (streamAdapter != null)
                {
                    streamAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences pref = getPreferences(MODE_PRIVATE);

            if (pref != null)
            {
                int     firstItemPos;

                // With nothing saved the list starts at row 0.
                firstItemPos = pref.getInt("listIndex", 0);

                if (layoutManager != null)
                    layoutManager.scrollToPosition(firstItemPos);
            }

            if (playlist != null && audioService != null)
            {
                // Handle AutoPlay.

                if (autoPlayTrackIndex >= 0)
                {
                    Playlist        activePlaylist;
                    boolean          playThis;

                    activePlaylist = audioService.getPlaylist();
                    playThis = playlist.isSamePlaylist(activePlaylist);
                    playThis = (audioService.isStopped() || (audioService.isPaused() && !playThis));

                    if (playThis)
                    {
                        playTrackAt(autoPlayTrackIndex);
                    }

                    autoPlayTrackIndex = -1;
                    shouldAutoPlay = false;
                }
                else if (shouldAutoPlay)
                {
                    Playlist        activePlaylist;
                    boolean          playThis;

                    activePlaylist = audioService.getPlaylist();
                    playThis = playlist.isSamePlaylist(activePlaylist);
                    playThis = (audioService.isStopped() || (audioService.isPaused() && !playThis));

                    if (playThis)
                    {
                        playTrackAt(0);
                    }

                    shouldAutoPlay = false;
                }
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * A title colour of -1 leaves the controls bar background unchanged; the content colour goes
     * to applyToolbarColor, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int contentTextColor)
    {
        if (titleTextColor != -1)
        {
            toolbarColor = titleTextColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(contentTextColor);
    }

    @Override
    protected boolean isParentReachable()
    {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Without the menu item yet the request is only recorded, and onCreateOptionsMenu starts it
     * later.
     */
    private void startRefreshAnimation()
    {
        progressStartPending = (refreshMenuItem == null);

        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }
    
    /**
     * Clears any pending request, so a menu built afterwards does not start the animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressStartPending = false;
    }

    /**
     * Marks a configuration change so the activity can tell a rotation from a real stop until the
     * next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True when the service and this playlist exist and the service holds the same playlist;
     * whether it is actually playing is not checked.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean     thisPlaylist;

        thisPlaylist = (audioService != null && playlist != null);

        if (thisPlaylist)
        {
            Playlist    p;
                
            p = audioService.getPlaylist();
            thisPlaylist = (playlist.isSamePlaylist(p));
        }

        return thisPlaylist;
    }

    /**
     * Play hands this playlist to the player with its current index, or 0 without a playlist;
     * pause and stop only forward to the service. Previous and next go to the player when it holds
     * this playlist, otherwise they just move this playlist's index and redraw the rows.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {   
                    Intent    intent;
    
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();

                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent    intent;
    
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent    intent;
    
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {   
                    Intent    intent;
    
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    RecyclerView.Adapter    adapter;

                    playlist.previous();
                    adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {   
                    Intent    intent;
    
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    RecyclerView.Adapter    adapter;

                    playlist.advance(AdvanceReason.MANUAL);
                    adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                ShuffleMode        mode;

                // A tap toggles between the current mode and the other one.
                if (getPlaylistMode() == ShuffleMode.SEQUENTIAL)
                {
                    mode = ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    mode = ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap advances from the current mode to the next one.
                RepeatMode  mode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each new mode
                // in a toast.
                switch (mode)
                {
                case OFF:

                    mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:

                    mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:

                    mode = RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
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

    /**
     * One preference store, keyed by a fixed name, holds the shuffle and repeat settings shared by
     * player screens.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.fenvanix.vancouvercanada.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved mode is used when present. Otherwise the playlist's, then the service's mode, then
     * SEQUENTIAL.
     */
    private ShuffleMode getPlaylistMode()
    {
        ShuffleMode   defaultMode = null;
        SharedPreferences pref = getPlayerPreferences();
        // A stored name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        String        savedMode = (pref != null) ? pref.getString("PLAYLIST_MODE", null) : null;

        if (savedMode != null)
            defaultMode = ShuffleMode.valueOf(savedMode);

        if (defaultMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            else if (audioService != null)
                return audioService.getShuffleMode();
            else
            {
                // Use the default.

                defaultMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return defaultMode;
    }

    /**
     * Applies the mode to both this playlist and the service's playlist, which may be the same
     * object, then stores it under PLAYLIST_MODE, which getPlaylistMode prefers over either
     * playlist.
     */
    private void setShuffleMode(ShuffleMode mode, String message)
    {
        Playlist    servicePlaylist;

        if (playlist != null)
            playlist.shuffleMode = mode;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences pref = getPlayerPreferences();

        if (pref != null)
        {
            SharedPreferences.Editor     edit = pref.edit();

            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Repeat goes through the service's setter and this playlist's field, and is stored under
     * REPEAT_MODE; loaded and expanded playlists are reset to OFF by PlaylistManagerReceiver.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences pref = getPlayerPreferences();

        if (pref != null)
        {
            SharedPreferences.Editor     edit = pref.edit();

            if (edit != null)
            {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Ignores every broadcast unless the player holds this playlist. STATE_CHANGED updates the
     * buttons, blink, seek bar and title for the new state and redraws the rows; POSITION_CHANGED
     * moves the seek bar and time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED".equals(action))
            {
                String    state;
                
                state = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.STATE");
                intent.getIntExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 0);

                // A missing or unknown state name makes valueOf throw.
                AudioService.PlaybackState  ps = AudioService.PlaybackState.valueOf(state);

                switch (ps)
                {
                // While paused the time label blinks.
                case Paused:

                    updatePlayPauseButtons(false);

                    if (blinker != null)
                    {
                        blinker.start();
                    }

                    break;

                case Playing:

                    updateNowPlayingUi();

                    updatePlayPauseButtons(true);

                    if (blinker != null && currentTimeView != null)
                    {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    break;

                // Preparing shows the pause button at once and resets the seek bar and time to
                // 0:00 for the new track.
                case Preparing:

                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);

                    if (blinker != null && currentTimeView != null)
                    {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");

                    break;

                // Stopping resets progress and clears the title unless it already shows the
                // no_track placeholder.
                case Stopped:

                    if (seekBar == null)
                    {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);

                    if (blinker != null && currentTimeView != null)
                    {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }

                    break;

                default:
                    break;
                }

                // Update the UI status.

                RecyclerView.Adapter  adapter;

                adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED".equals(action))
            {
                // Without a seek bar only the time text follows the position.
                if (seekBar != null)
                {
                    int position =
                        intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position =
                        intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String      title;

                title = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; while the player is stopped, a real
                // title is blanked instead, so a stopped player shows an empty title rather than
                // the last track.
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        title = "";
                }

                setTrackTitle(title);
            }
            else if ("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.fenvanix.vancouvercanada.broadcast.ERROR".equals(action))
            {
                String      errorText;

                errorText = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.ERROR_MESSAGE");

                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Cached title label; when it is null the next updateNowPlayingUi copies the service's text
     * into it, which is why playTrackAt and onStop clear it.
     */
    private TextView trackTitleView;

    /**
     * statusText is recorded even when the view is missing, so the saved state still carries the
     * title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Acts only when the player holds this playlist. The time shows the player position, or 0:00
     * at -1 or with no track, and a playing player schedules progressUpdater one second later.
     */
    private void updateNowPlayingUi()
    {
        boolean       thisPlaylist;

        if (audioService != null)
        {
            thisPlaylist = isPlayingThisPlaylist();

            if (thisPlaylist)
            {
                if (audioService.hasTrack())
                {
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1)
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    else
                        setCurrentTimeText("0:00");

                    if (audioService.isPlaying())
                    {
                        if (currentTimeView != null)
                            currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    setCurrentTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Looks the label up once and caches it; nothing happens when the layout has no time label.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Each tick toggles the time label; the Paused handling starts it, and the Playing, Preparing
     * and Stopped handling stop it and make the label visible again.
     */
    private BlinkTimer  blinker = new BlinkTimer(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // Blink the current-time label.

                                                if (currentTimeView != null)
                                                {
                                                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                                                    blinkVisible = !blinkVisible;
                                                }
                                            }
                                        });

    /* Helper task for synchronizing track list with cache. */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, because doInBackground and onPostExecute reach the playlist,
         * services and list through it.
         */
        Radio105946 activity;

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Redraws the rows only when the sync reports a change and was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean    changed = (Boolean) result;

            if (!isCancelled() && changed == true)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter    adapter;

                    adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();

                    }
                }
            }
        }

        /**
         * Reconciles each playlist item's cache record with its local file and with the player,
         * stopping early on cancel. Pinned records lose the pin unless the local file is
         * confirmed; plain DOWNLOADED records are pinned when the file is confirmed and reset to
         * NONE otherwise. Queued downloads start when online, and playing or streaming marks are
         * corrected against the player's current item.
         */
        @Override
        protected Object doInBackground(Object... params)
        {
            boolean      dataChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean    onWifi = NetworkState.isWifi();
                boolean    connected = NetworkState.isOnline();

                if (activity.audioService != null)
                {   
                    boolean    onActivePlaylist = (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()));
                    AudioItem  currentItem;

                    // Off the active playlist currentItem stays the empty item, so isCurrent
                    // compares every item against that placeholder.
                    currentItem = AudioItem.empty();

                    if (onActivePlaylist)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }

                    int      i;
                    int      numItems;

                    numItems = activity.playlist.size();

                    for (i = 0; i < numItems; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem        item;

                        item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String     uri = item.uri;
                            boolean      isCurrent = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isDownloaded(uri))
                            {
                                CacheItem  ai;

                                ai = activity.audioCacheService.getItem(uri);

                                if (ai.pinned)
                                {
                                    boolean      localFileExists;

                                    localFileExists = false;

                                    if (onWifi && activity.audioCacheService != null)
                                    {
                                        if (ai.fileName != null && ai.fileName.length() > 0)
                                        {
                                            String   path = activity.audioCacheService.getLocalPath(ai.fileName);

                                            localFileExists = (new File(path)).exists();
                                        }
                                    }

                                    if (!localFileExists)
                                    {
                                        activity.audioCacheService.setPinned(uri, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (ai.state == CacheState.DOWNLOADED)
                                {
                                    boolean        localFileExists = false;

                                    if (onWifi && activity.audioCacheService != null)
                                    {
                                        if (ai.fileName != null && ai.fileName.length() > 0)
                                        {
                                            String     path = activity.audioCacheService.getLocalPath(ai.fileName);

                                            localFileExists = (new File(path)).exists();
                                        }
                                    }

                                    if (localFileExists)
                                    {
                                        activity.audioCacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                    }

                                    dataChanged = true;
                                }

                                CacheState      status = ai.state;

                                // Being online starts queued downloads for items that are
                                // downloadable and not live.
                                if (connected && status == CacheState.QUEUED)
                                {
                                    // If we're on the internet, start any queued downloads.

                                    if (item.isDownloadable() && !item.type.isLive())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (status == CacheState.PLAYING || status == CacheState.STREAMING)
                                {
                                    // A record still marked playing or streaming for a track the
                                    // player is not on is set to STOPPED.
                                    if (!onActivePlaylist || !isCurrent)
                                    {
                                        // The track is not actually playing.

                                        activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }

                            }

                            if (onActivePlaylist && isCurrent)
                            {
                                // This is the current track, check its actual status in the player.

                                if (activity.audioService.isPlaying())
                                {
                                    // The player's current track is marked STREAMING or PLAYING by
                                    // how the player is reading it, or PAUSED when paused.
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.PLAYING);
                                    }

                                    dataChanged = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }

                }
                else        // No player: only check the downloaded files.
                {
                    // Without a player only the pin and downloaded-file checks run.
                    int      i;
                    int      numItems;

                    numItems = activity.playlist.size();

                    for (i = 0; i < numItems; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem        item;

                        item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String     uri = item.uri;

                            if (activity.audioCacheService.isDownloaded(uri))
                            {
                                CacheItem  ai;

                                ai = activity.audioCacheService.getItem(uri);

                                if (ai.pinned)
                                {
                                    boolean      localFileExists;

                                    localFileExists = false;

                                    if (onWifi && activity.audioCacheService != null)
                                    {
                                        if (ai.fileName != null && ai.fileName.length() > 0)
                                        {
                                            String   path = activity.audioCacheService.getLocalPath(ai.fileName);

                                            localFileExists = (new File(path)).exists();
                                        }
                                    }

                                    if (!localFileExists)
                                    {
                                        activity.audioCacheService.setPinned(uri, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (ai.state == CacheState.DOWNLOADED)
                                {
                                    boolean        localFileExists = false;

                                    if (onWifi && activity.audioCacheService != null)
                                    {
                                        if (ai.fileName != null && ai.fileName.length() > 0)
                                        {
                                            String     path = activity.audioCacheService.getLocalPath(ai.fileName);

                                            localFileExists = (new File(path)).exists();
                                        }
                                    }

                                    if (localFileExists)
                                    {
                                        activity.audioCacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                    }

                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
            }

            // The Boolean tells onPostExecute whether any record changed.
            return new Boolean(dataChanged);
        }
    }

    /**
     * Reposts itself every second while the player is playing, a one-second refresh loop that ends
     * at the first tick after playback stops. It posts on the seek bar when one is known and on
     * the time label otherwise, and a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {   
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int      currentPosition;

                    currentPosition = audioService.getPosition();

                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int      currentPosition;

                    currentPosition = audioService.getPosition();

                    if (currentPosition != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else setCurrentTimeText("0:00");

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
