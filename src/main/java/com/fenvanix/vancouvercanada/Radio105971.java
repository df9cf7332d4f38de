/*
 * Runs a radio station screen: a RecyclerView lists the stations of a playlist, a control bar
 * drives a bound AudioService through start intents, and local broadcasts from the audio service,
 * the Radio105971_PlaylistManager service and the ringtone service push state back into the views.
 * The playlist is either built straight from resource arrays or, when it can be expanded, loaded
 * or expanded by the playlist manager, which hands the result over through its static
 * current-playlist slot and a broadcast. The receiver then stores it in the shared playlist field
 * and gives it to the audio service. Autoplay requests from the start intent wait until both the
 * playlist and the service connection exist, whichever comes second. onCreate builds the views and
 * starts the load, onStart binds the service and registers the receivers, and onStop saves,
 * unbinds and unregisters them.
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
 * Receives three kinds of input: clicks on the control bar buttons (View.OnClickListener), row
 * taps from the list adapter (ItemClickListener) and context menu creation for a row
 * (ContextMenuListener). The row number passed by the adapter is used as an index into the shared
 * playlist field throughout.
 */
public class Radio105971 extends AndromoActivity
        implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    private static boolean verbose = true;

    /**
     * Background pass that reconciles the cache record of every playlist item with the real state:
     * whether its file still exists, whether the device is on Wi-Fi, whether downloads are
     * allowed, and whether the audio service is playing that item. doInBackground reports through
     * its Boolean result whether any record was changed, and onPostExecute then redraws the list.
     * The task reads the owning activity's fields from the worker thread, so the activity field
     * must be assigned before execute is called.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Owning screen whose playlist, cacheService, audioService and recyclerView are read by
         * both the worker and the completion step.
         */
        Radio105971 activity;

        @Override
        protected final void onPostExecute(Object resultObj) {
            // doInBackground ends in a single return of a Boolean, so this cast matches every
            // result it can produce.
            Boolean changedObj = (Boolean)resultObj;

            // onStop cancels the task. A cancelled run leaves the list untouched even if some
            // cache records were already changed.
            if  (!isCancelled())
                if (changedObj.booleanValue())
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter =
                                activity.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            // Any row may have changed its cache state, so the whole list is
                            // redrawn rather than single rows.
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] paramsObjArray) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both network flags are read once, so every item in this pass is judged against
                // the same snapshot, even if the connection changes while the loop runs.
                boolean onLan = NetworkState.isWifi();
                boolean mobileData = NetworkState.isDownloadAllowed();

                // With a connected audio service the pass also copies the play state into the
                // cache records. Without one it only reconciles pinned and downloaded items in the
                // else branch below.
                if (activity.audioService != null)
                {
                    // When the service holds some other playlist, AudioItem.empty() stands in for
                    // the playing item, so thisItemPlaying stays false for every row of this list.
                    boolean playingThisList =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = playingThisList ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is tested before each item, so cancelling the task stops the
                    // loop after the item in progress instead of finishing the whole list.
                    for (int i=0; i<count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean thisItemPlaying = item.isSameAs(playingItem);
                            // Only items the cache service reports as downloaded have a cache
                            // record worth reconciling. Other items skip straight to the playback
                            // check below.
                            if (activity.cacheService.isDownloaded(uri))
                            {
                                CacheItem cachedItem = activity.cacheService.getItem(uri);

                                if (cachedItem.pinned)
                                {
                                    // a pinned item whose file is gone is unpinned
                                    if (!(onLan && activity.cachedFileExists(cachedItem.fileName)))
                                    {
                                        activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (onLan && activity.cachedFileExists(cachedItem.fileName))
                                        activity.cacheService.setPinned(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

                                    changed = true;
                                }

                                // The state is taken from the cachedItem read at the top of this
                                // iteration, before the pin or status calls above.
                                CacheItem.CacheState itemState = cachedItem.state;
                                // Queued downloads start only when downloads are allowed, and
                                // never for live sources, which cannot be saved to a file.
                                if (mobileData && itemState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLive())
                                        activity.cacheService.downloadFile(item.uri);
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING) &&
                                        (!playingThisList || !thisItemPlaying))
                                {
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The item the service is actually on gets its live state written
                            // every pass, STREAMING or PLAYING while it plays and PAUSED while
                            // paused. changed is set even when the state was already the same, so
                            // the list is redrawn after each pass during playback.
                            if (playingThisList && thisItemPlaying)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    CacheItem.CacheState state =
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING;

                                    activity.cacheService.setItemStatus(uri, state);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Same walk as above without a service: no play state can be known, so only
                    // pinned and DOWNLOADED items are handled.
                    int count = activity.playlist.size();
                    for (int i=0; i<count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.isDownloaded(uri))
                            {
                                CacheItem cachedItem = activity.cacheService.getItem(uri);
                                // A pinned item whose file is present on Wi-Fi is left alone and
                                // does not count as a change. Any other pinned item is unpinned.
                                if (cachedItem.pinned)
                                {
                                    if (onLan && activity.cachedFileExists(cachedItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(uri, false);
                                }
                                else
                                {
                                    // Unpinned items in any state other than DOWNLOADED are
                                    // skipped, so queued or stopped records stay untouched when no
                                    // service is bound.
                                    if (cachedItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (onLan && activity.cachedFileExists(cachedItem.fileName))
                                        activity.cacheService.setPinned(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService cs = activity.cacheService;
                }
            }

            // The flag is boxed because AsyncTask's raw Object result type carries it to
            // onPostExecute.
            Boolean result = new Boolean(changed);
            return result;
        }
    }

    // state

    private boolean configChanging;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view does not exist yet,
     * saved as "StatusText" in the bundle, and compared with the no_track string to decide whether
     * a stop should clear the title.
     */
    private String statusText;
    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is read from the live view in
     * onSaveInstanceState, restored in onCreate, set to 0 whenever new info is shown, and applied
     * by a posted scrollTo when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * trackInfoTitle and the five fields after it are the section texts of the info dialog.
     * fillTrackInfo sets them, onPrepareDialog shows only the non-empty ones, and the bundle
     * carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is written to
     * the bundle under "GettingTrackInfo" and, when present after recreation, marks the info flow
     * as still in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url recorded by the stats error callback and compared with an item's uri by
     * hasTrackInfoChanged. It survives recreation under the bundle key "LastBad7Html".
     */
    volatile String lastBadHtml;

    // android widgets

    private SeekBar seekBar;

    /**
     * Station list. Its adapter is created lazily by refreshAdapter, so code that reads
     * getAdapter() before the playlist exists gets null.
     */
    protected RecyclerView recyclerView;
    /**
     * Its first fully visible row is saved as "listIndex" by savePlaybackState and scrolled back
     * to by refreshAdapter.
     */
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView trackTitleView;
    private TextView currentTimeView;

    private int toolbarColor;
    /**
     * Stays -1 until onCreate looks up the default through StationNames. It supplies the station
     * name used in share text when no track text is available.
     */
    int appNameId = -1;

    /**
     * Refresh action from the options menu. It is null until onCreateOptionsMenu keeps the item,
     * and it is always null when needRefresh is false.
     */
    private MenuItem refreshItem;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The playlist shared by the list adapter, the cache pass and the audio service. It is
     * replaced whenever the playlist manager broadcasts a loaded or expanded playlist, and when
     * the service already holds the same list the activity adopts the service's instance.
     */
    private Playlist playlist;

    /**
     * Set when an animation was requested before the refresh menu item existed.
     * onCreateOptionsMenu then starts it, and the flag is saved in the bundle so a pending
     * animation survives rotation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    /**
     * True while the info dialog (id 2) is open. The OK button and cancel clear it, and onCreate
     * also reads it to pick the playlist load age.
     */
    boolean trackInfoShowing;

    /**
     * autoPlayFirst and autoPlayTrack are one-shot requests from the start intent. They need both
     * a playlist and a bound service, so onServiceConnected and refreshAdapter each check them and
     * whichever runs with both present consumes them.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;

    /**
     * Player type read from PodcastPreferences in onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;

    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding marks a bindService call
     * already made, so onStart does not bind twice while a connection is pending. onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioCacheService cacheService;
    /**
     * Set by cacheConnection. Many actions fall back to sending intents to AudioCacheService when
     * cacheService is null.
     */
    private boolean cacheBound;

    /**
     * Reconciliation task. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Pending ringtone request code (1 ringtone, 2 notification, 3 alarm) and the row it applies
     * to. Both are -1 when nothing is pending and are kept while the permission dialog, system
     * permission prompt or settings screen is open, because the answers return through separate
     * callbacks.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    private CacheRequest statusHelper;
    /**
     * A single Toast is reused, so a new message replaces the text of the shown one instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Initial values are replaced by applyThemeColors, which onCreate calls before the toolbar
     * colors arrive.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;

    /**
     * These three flags gate both adding the ringtone, notification and alarm entries to a row's
     * context menu and acting on them in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * shareEnabled gates the share entry of the row context menu; shareMenuShown decides whether
     * the options menu keeps its share item.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;

    /**
     * Visibility the blinker applies to the time label on its next tick.
     */
    private boolean timeBlinkOn = false;

    /**
     * Connection to AudioService. On connect it refreshes the controls, restarts the pause blink,
     * reconciles the playlists of activity and service, and runs any pending autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection(){
        @Override
        public final void onServiceConnected(ComponentName componentName,
                                             IBinder binderBase) {
            // The service is taken from the binder's serviceReference; if that yields null, the
            // checks below skip the playlist work and only the flag is set.
            audioService = (AudioService)((ServiceBinder)binderBase).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentTrack())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist =
                        audioService.getPlaylist();

                // A service without a playlist, or with an empty one, is given this screen's list
                // in radio mode (player type 3) with autoplay off.
                if (servicePlaylist == null ||
                        servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    // player type 3 is the radio player
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When the service already holds the same playlist, the activity switches to
                    // the service's instance so both share one object with its current index and
                    // play state, and the adapter is pointed at that instance.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter =
                                (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // This covers the order where the playlist was ready before the service connected.
                // refreshAdapter handles the reverse order with the same rule: play only if the
                // service is stopped, or paused on a different playlist.
                if (autoPlayTrack >= 0) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName uriName) {
            // Only the flag is cleared; the audioService reference is kept and is only set to null
            // in onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection(){
        @Override
        public final void onServiceConnected(ComponentName componentName,
                                             IBinder binderBase) {
            // The cache service is bound elsewhere with this connection. On connect, the shared
            // cache file is selected before the screen-specific state file is loaded, and that
            // order is kept.
            cacheService = (AudioCacheService)((ServiceBinder)binderBase).serviceReference.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.ensureLoaded("Radio105971_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName uriName) {
            cacheBound = false;
            // The status helper depends on the bound cache service, so it is dropped with the
            // connection.
            statusHelper = null;
        }
    };

    /**
     * Toggles the time label's visibility on each tick, which makes the elapsed time blink while
     * playback is paused. timeBlinkOn holds the state to apply on the next tick.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                // The flag flips after each tick, so successive ticks alternate visible and
                // invisible.
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper. Track
     * info callbacks go through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Redraws the seek bar and elapsed time and reposts itself every 1000 ms only while the
     * service reports isPlaying. The loop ends by itself after a pause or stop and is restarted by
     * updatePlaybackUi.
     */
    private Runnable progressUpdater = new Runnable(){
        @Override
         public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; in that case the bar is
                    // set to -1 and the label reads 0:00 instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        // -1 means the previous track's position is still shown
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    // Without a seek bar only the label is updated, and the repost goes through
                    // the label view instead.
                    int position = audioService.getPosition();
                    if (position != -1)
                        setCurrentTimeText(TimeFormatter.format(position));
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Static, so every instance of this screen shares one helper for the isParentReachable check.
     */
    private static AndromoActivity.NavigationHelper parentReachability = new AndromoActivity.NavigationHelper();

    /**
     * Builds share text for an item: the title followed by the non-empty fields among artist,
     * album and year in parentheses, then the uri when the item is shareable, all wrapped in the
     * listening_to string. Example: title "Morning", artist "A", no album, year "Y", shareable uri
     * "u" gives "Morning (A, Y) u" inside the template. An item without a title uses its uri
     * alone, without the shareable check.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String fmt = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean artistSpecified = artist != null && artist.length() > 0;
                boolean albumSpecified = album != null && album.length() > 0;
                boolean yearSpecified = year != null && year.length() > 0;

                // Fields are joined with ", " in the fixed order artist, album, year, and the
                // parentheses are added only when at least one of them is present.
                if (artistSpecified || albumSpecified || yearSpecified)
                {
                    title += " (";
                    if (artistSpecified)
                    {
                        title += artist;

                        if (albumSpecified)
                            title += ", " + album;
                        if (yearSpecified)
                            title += ", " + year;
                    }
                    else if (albumSpecified)
                    {
                        title += album;
                        if (yearSpecified)
                            title += ", " + year;
                    }
                    else if (yearSpecified)
                    {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isShareable()) {
                    fmt = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    fmt = title;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    fmt = item.uri;
            }
        }

        // The template is applied even when fmt is still empty, so a null item produces the
        // template with an empty argument.
        String format = getString(R.string.listening_to, fmt);
        return format;
    }

    /**
     * Before Android M the write-settings permission was not granted at run time, so older
     * versions count as allowed.
     */
    private boolean canWriteSystemSettings() {
        boolean canWriteSettings;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Reports a phone unless the telephony service answers PHONE_TYPE_NONE. When the service is
     * unavailable the default true stands.
     */
    private boolean hasPhoneService()
    {
        boolean havePhone = true;

        TelephonyManager telephony =
            (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephony != null)
        {
            int phoneType = telephony.getPhoneType();
            // value is TelephonyManager.PHONE_TYPE_NONE
            // which is 0
            if (phoneType == 0)
            {
                havePhone = false;
            }
        }

        return havePhone;
    }

    /**
     * Records the request code and track before any dialog, because the permission result and the
     * rationale dialog return later and read these fields back. Codes 1, 2 and 3 map to the
     * RingtoneManager ringtone, notification and alarm types.
     */
    private void handleRingtonePermission(int code, int trackIndex)
    {
        permissionRequestCode = code;
        pendingTrackIndex = trackIndex;

        // Without storage write access, either a rationale dialog is shown first or the system
        // prompt is opened directly. In both cases the answer arrives in
        // onRequestPermissionsResult with this code as the request code.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int buttonId) {
                                switch (buttonId)
                                {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio105971.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;
                                default:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener(){
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        } else {
            // With access already granted the ringtone service starts at once and the pending
            // fields are reset. A code outside 1 to 3 starts nothing but still clears them.
            switch (code)
            {
                case 1:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need for the system "modify settings" access and, on OK, opens that settings
     * screen with request code 50. The code and row stay stored until onActivityResult resumes or
     * clears the flow.
     */
    private void requestWriteSettingsPermission(final int code, final int trackIndex)
    {
        permissionRequestCode = code;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.fenvanix.vancouvercanada");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Codes 1 to 3 map to the ringtone, notification and alarm types and use the row stored before
     * the prompt. An empty grantResults array, as after an interrupted prompt, counts as denial.
     * The pending fields are cleared after the switch in every case, including codes passed to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
    }

    /**
     * Returning from the settings screen with write access now granted re-enters
     * handleRingtonePermission with the stored code and row, which then checks storage access.
     * Without write access the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // 50: returning from the system "modify settings" screen
        if (requestCode == 50) {
            boolean canWrite = canWriteSystemSettings();
            if (canWrite) {
                if (permissionRequestCode != -1 &&
                        pendingTrackIndex != -1) {
                    handleRingtonePermission(permissionRequestCode,
                            pendingTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The same click listener serves both buttons, so it must tell them apart by buttonId. Back or
     * an outside tap goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        AlertDialog dialog = alertBuilder.create();
        dialog.show();
    }

    /**
     * The pause button shows only when playing is true and the service holds this screen's
     * playlist; otherwise the play button shows. Example: another list playing in the service
     * leaves the play button visible here. Buttons are looked up lazily because onStop does not
     * keep views alive.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean playButtonIsPlay = false;
        if (playing) {
            if (isPlayingCurrentTrack())
                playButtonIsPlay = true;
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playButtonIsPlay)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playButtonIsPlay)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for a missing cache service and for a null or empty name, so callers can pass a
     * record's fileName without checking it.
     */
    private boolean cachedFileExists(String filename)
    {
        return cacheService != null && filename != null && filename.length() > 0 &&
                new File(cacheService.getLocalPath(filename)).exists();
    }

    /**
     * True unless the uri is null or equals the url last stored by the stats error callback.
     * Example: after a -1 error for url u, asking again for u shows the stored details with empty
     * stats instead of contacting the server.
     */
    private boolean hasTrackInfoChanged(String uri)
    {
        boolean changed =
            (uri != null && !uri.equals(lastBadHtml))
            ;
        return changed;
    }

    /**
     * Null or empty messages are ignored; the Toast object is created once and then only its text
     * changes.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * An accentColor of -1 means the text color of the toolbar theme is used. Any other value is
     * taken as is. The accent derived from it tints the icons and labels of the control bar. When
     * the theme resource is missing and -1 is passed, themeColor keeps its previous value.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.themeColor =
                        ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            this.themeColor = accentColor;
        }
        this.themeAccentColor = this.themeColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.themeAccentColor =
                    ThemeUtils.getAccentColor(
                            ThemeUtils.getThemedContext(this, resId),
                            themeColor);
        }

        final ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView =
                (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(themeColor);
        }

        TextView currentTimeView =
                (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(themeColor);
        }

        final ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Needs mounted external storage, a playlist and a valid row, in that order; each failing
     * check shows its own long toast. Live stations are refused, and a ringtone, but not a
     * notification or alarm sound, is refused on devices without phone service. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void startRingtoneService(final int trackIndex,
                                      final int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null)
            {
                AudioItem item =
                playlist.isValidIndex(trackIndex) ?
                playlist.getItem(trackIndex) :
                null;

                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        // a live stream cannot be used as a ringtone
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // without a phone, only notification and alarm sounds can be set
                        boolean allowed =
                                hasPhoneService() ||
                                ringtoneType != RingtoneManager.TYPE_RINGTONE;

                        if (allowed)
                        {
                            Intent ringtoneIntent = new Intent(this,
                                    SetRingtoneService.class);

                            ringtoneIntent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            ringtoneIntent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            ringtoneIntent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);

                            startService(ringtoneIntent);
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * The label is looked up only when the cached reference is null, which happens after onStop
     * clears it.
     */
    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView =
            (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Moves the playlist to the row and, if the adapter can return an item there and the service
     * is connected, gives the playlist to the service and sends a play action with the row index.
     * The title view reference is cleared so updatePlaybackUi, which only sets the title when that
     * reference is null, writes the new track's title.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioListAdapter audioAdapter =
            (AudioListAdapter)recyclerView.getAdapter();

        AudioItem selecteditem = null;
        if (audioAdapter != null)
            selecteditem = (AudioItem)audioAdapter.getItem(index);

        if (selecteditem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent =
                    new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX",
                    index);
            startService(intent);

            trackTitleView = null;
            // A play from an unbound state also binds with the same intent, so onServiceConnected
            // will later refresh the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is stored before the view lookup, so the text survives in the bundle even when
     * the title view is not inflated yet.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView =
            (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for
     * anything else, so callers must pass one of them, not the 1 to 3 request codes.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int templateID;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            templateID = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            templateID = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            templateID = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        String templateText = getString(templateID);
        return templateText;
    }

    /**
     * Returns the constant type name lowercased with "_event" appended, which gives "radio_event".
     */
    private static String buildAnalyticsEventName() {
        String analyticsType = "Radio";
        return (analyticsType.toLowerCase() + "_event");
    }

    private static Playlist.RepeatMode repeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Starts an expansion of the station list by the playlist manager. The skeleton playlist,
     * carrying path, source, current shuffle mode, repeat off and this class name as id, goes
     * through the manager's static slot, and the intent carries the resource array ids and the
     * file to save to afterwards. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast,
     * which stops the refresh animation started here.
     */
    private void expandPlaylist()
    {
        Intent intent =
                new Intent("com.fenvanix.vancouvercanada.Radio105971.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Radio105971_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);

        expander.path = "Radio105971/radio_playlist_479404_504518_105971";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Playlist playlist = expander.build();
        // The manager takes the skeleton from its static slot, so it must be set before
        // startService sends the intent.
        Radio105971_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio105971_track_files);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio105971_track_titles);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio105971_track_descriptions);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio105971_track_types);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME",
            "Radio105971_playlist.json");
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist. It
     * then scrolls to the row saved as "listIndex" (0 when none was saved) and, once playlist and
     * service both exist, consumes any pending autoplay request with the same rule as
     * onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio105971);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter radioAdapter = (AudioListAdapter) adapter;
            if (radioAdapter != null) {
                radioAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int firstVisibleItemPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItemPosition);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay runs only when the service is stopped, or paused on a different
                // playlist. A paused session of this same playlist is left for the user to resume.
                // The request is cleared in every case.
                if
                (
                    audioService.isStopped() ||
                    (audioService.isPaused() && !isSame)
                )
                {
                    playTrack(autoPlayTrack);
                }
                // Clearing autoPlayFirst too means an explicit track request wins over starting
                // with the first row.
                autoPlayTrack = -1;

                autoPlayFirst = false;
            }
            else
            {
                if (autoPlayFirst)
                {
                    boolean isSame =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                    if
                    (
                        audioService.isStopped() ||
                        (audioService.isPaused() && !isSame)
                    )
                    {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }
    }

    /**
     * A named preferences file, separate from the activity's own getPreferences file, holding
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.fenvanix.vancouvercanada.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * A stored PLAYLIST_MODE wins; without one, the playlist's mode, then the service's mode, then
     * SEQUENTIAL is used. Shuffle.ShuffleMode.valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    private Playlist.ShuffleMode getPlaybackMode()
    {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION saved as 0, plus the playlist's play
     * state and current index, in the activity's own preferences. Nothing is stored before the
     * layout manager exists, and commit writes synchronously.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Despite the name, only checks that the service holds this screen's playlist, not which track
     * it is on or whether it plays.
     */
    private boolean isPlayingCurrentTrack()
    {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * When the menu item does not exist yet, the request is remembered in refreshAnimating and
     * carried out by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            // the menu item is not ready yet; start once it is
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Handles the playlist manager's answers: a loaded or expanded playlist replaces the screen's
     * playlist, a missing file starts an expansion, and expansion errors stop the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvanix.vancouvercanada.Radio105971.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old list. It is true when the service has no playlist or holds this one, and
                // only then is the service given the new instance.
                boolean playlistSameAsService =
                audioService != null &&
                    (
                        audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)
                    );

                Playlist.RepeatMode repeatMode = repeatModeOff();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist loadedPlaylist = Radio105971_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current track is carried over before refreshAdapter, so the
                    // list first appears with the right row current.
                    syncPlaylistFromService(playlist);

                    refreshAdapter();

                    // A loaded playlist is saved back right away. An expanded one is not, because
                    // the expand request already asked the manager to save after expanding.
                    savePlaylist();

                    if (playlistSameAsService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null)
                    {
                        if (isPlayingCurrentTrack())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinker != null)
                                {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.fenvanix.vancouvercanada.Radio105971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file exists, so the list is built again from its source.
                expandPlaylist();
            } else if ("com.fenvanix.vancouvercanada.Radio105971.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistSameAsService =
                    audioService != null &&
                    (
                        audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)
                    );

                Playlist.RepeatMode repeatMode = repeatModeOff();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist loadedPlaylist = Radio105971_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistFromService(playlist);

                    refreshAdapter();

                    if (playlistSameAsService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The animation stops even when the manager's slot was empty, so the spinner never
                // waits for a second broadcast.
                stopRefreshAnimation();
            } else if ("com.fenvanix.vancouvercanada.Radio105971.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvanix.vancouvercanada.Radio105971.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // PlaylistStatus.valueOf throws on text that is not a constant name. Save and
                    // load errors are taken without any visible change.
                    switch (PlaylistStatus.valueOf(playlistStatus))
                    {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    }
                }
            }
        }
    }

    /**
     * The manager reads the playlist from its static slot, so it is set before the SAVE intent is
     * sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105971.PlaylistManager.action.SAVE",
                null, this, Radio105971_PlaylistManager.class);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME",
                "Radio105971_playlist.json");

        Radio105971_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action =
            intent.getAction();
            if ("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies audio service broadcasts to the controls. Every broadcast is ignored unless the
     * service holds this screen's playlist, so a station from another list cannot change this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action =
                    intent.getAction();

            boolean ofCurrentTrack = isPlayingCurrentTrack();
            if (!ofCurrentTrack) {
                return;
            }

            if ("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra(
                        "com.fenvanix.vancouvercanada.extra.STATE");

                intent.getIntExtra(
                        "com.fenvanix.vancouvercanada.extra.PLAYER_TYPE",
                        0);

                // PlaybackState.valueOf needs a non-null constant name in the STATE extra.
                switch (AudioService.PlaybackState.valueOf(playerState)) {
                    // A stop resets bar and label to zero, shows the play button, ends the blink
                    // with the label left visible, and clears the title unless it already reads
                    // no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar =
                                    (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null) {
                            String noTrack = getString(R.string.no_track);
                            if (!statusText.equals(noTrack)) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi restarts the one-second progress loop, which had ended
                        // when playback last stopped or paused.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        // The blink shows the position stands still; Playing, Preparing and
                        // Stopped each stop it and leave the label visible.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // While the next track prepares, the title switches to the service's text and
                    // the pause button shows, so a tap during buffering pauses instead of starting
                    // again.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        break;
                }
                // Rows show play state, so the whole list is redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(
                            "com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra(
                        "com.fenvanix.vancouvercanada.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text that arrives while the service is
                // stopped is replaced by an empty title, unless the title currently reads
                // no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null) {
                        String noTrack = getString(R.string.no_track);
                        if (!statusText.equals(noTrack)) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.fenvanix.vancouvercanada.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.fenvanix.vancouvercanada.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Only acts when the service holds this screen's playlist. It writes the title only when the
     * title view reference is null, which is why playTrack clears that reference, then sets the
     * time (0:00 for -1 or no track), posts one progress tick when playing and sets the play and
     * pause buttons.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null)
        {
            boolean isSameAs = isPlayingCurrentTrack();
            if (isSameAs)
            {
                if (audioService.hasTrack())
                {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String time = "0:00";
                    // getPosition() returns -1 when there is nothing to report, and that is shown as
                    // 0:00.
                    if (position != -1)
                        time = TimeFormatter.format(position);

                    setCurrentTimeText(time);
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
                boolean isPlaying =
                        audioService.isPlaying();

                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    /**
     * Aligns a freshly loaded playlist with the service. When the service's list is a different
     * playlist, nothing changes and the service keeps its list. When it is the same playlist but
     * not a matching instance, the service's current track is located in the new list and made
     * current there. Example: the service is on row 4, but row 4 of its list no longer holds its
     * current item; that item is found at row 2 of the new list, so the new list's current index
     * becomes 2.
     */
    private void syncPlaylistFromService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // matches is called only after ensureInitialized has run.
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // carry the service's current track over to the loaded playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its own list still has the current
                    // item at that index. Otherwise the item is searched in the new list by
                    // identity and then by uri, and -1 means it is absent.
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the new list's current index as loaded.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The play state is copied whenever the service has a playlist, and the service
                // then takes this list in radio mode, player type 3, even when it had none.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio105971_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
     * A background of -1 leaves the control bar color unchanged. The accent is passed on as is,
     * where -1 means the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controlLayout =
                (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null)
            {
                controlLayout.setBackgroundColor(toolbarColor);
            }

        }
        applyThemeColors(accentColor);
    }

    /**
     * Builds the views, restores saved state, decides on autoplay, then gets the playlist:
     * straight from resource arrays when it cannot be expanded, otherwise from the playlist
     * manager, whose answer comes back by broadcast once onStart has registered the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set from the bundle when an info dialog was open or a fetch was pending; it forces the
        // playlist load below to use a maximum age of zero.
        boolean gettingTrackInfo = false;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(
                R.string.Radio105971_activity_title);

        ViewStub openingTopStub = (ViewStub)findViewById(R.id.music_controls);
        if (openingTopStub != null) {
            openingTopStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID (-1) the inflated layout keeps its own root id instead of taking a
            // new one.
            openingTopStub.setInflatedId(-1);

            View inflated = openingTopStub.inflate();
            if (inflated == null) {
                openingTopStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = StationNames.getDefaultId(this);
        }

        // Each key read here is written by onSaveInstanceState; a missing key yields null, false
        // or 0.
        if (savedInstanceState != null) {
            boolean showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            trackInfoShowing = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(
                    "LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo");

            gettingTrackInfo = showingTrackInfo || trackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString(
                    "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                    "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                    "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                    "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(
                "StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        boolean fromNotification = false;
        if (startIntent != null)
        {
            // The track extra is used only on a fresh start, so a rotation does not restart
            // playback from the intent again.
            autoPlayTrack = (savedInstanceState == null) ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        // Notification launches and recreated screens do not auto-start the first row.
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        // When the manager is already loading, its broadcast will deliver the playlist, so this
        // branch only starts a new load when none is running.
        if (!Radio105971_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Radio105971_track_types,
                    R.array.Radio105971_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;

                // reload immediately while the track info dialog is involved
                long maxAgeMillis = (!trackInfoShowing && !gettingTrackInfo) ? 86400000L : 0L;

                // The answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when the file is
                // missing or older than the limit; 86400000 ms is 24 hours.
                loadPlaylistService(maxAgeMillis);
            }
            else
            {
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.path = "Radio105971/radio_playlist_479404_504518_105971";
                Playlist.PlaylistExpander withResources =
                    builder.withResources(this,
                        R.array.Radio105971_track_files,
                        R.array.Radio105971_track_titles,
                        R.array.Radio105971_track_descriptions,
                        R.array.Radio105971_track_types);

                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getPlaybackMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.id = getClass().getName();

                // A playlist from resources needs no manager round trip, so the adapter is filled
                // right here.
                playlist = withResources.build();

                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Radio105971_track_types,
                    R.array.Radio105971_track_files);

                // On a fresh start during a running load only the flags are set; a recreated
                // screen already restored them from the bundle.
                needRefresh = playlistExpandable;
            }

            if (Radio105971_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout =
            (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).
            getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Default theme colors are applied first; onToolbarSwatchReady applies them again once the
        // toolbar colors are known.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: id 2 shows track info and is built once and refilled by onPrepareDialog, id
     * 3 is the progress dialog whose preparation starts the fetch. The fetch flow removes dialog 3
     * each time, so it is rebuilt for the next request.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id)
        {
            case 2: // track info
                trackInfoView =
                    LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                return builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener(){
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
            case 3: // progress while track info is fetched
                final ProgressDialog trackInfoDialog = new ProgressDialog(this);
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);

                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface arg0)
                    {
                        // The pending item is cleared along with the task, so onSaveInstanceState
                        // no longer records a fetch in progress.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return trackInfoDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * onPrepareDialog runs every time showDialog is called, so case 2 refills the info view from
     * the trackInfo fields and case 3 starts a new fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2 :
                // Each section below, artist, album, year, listener stats and description, is
                // shown with its heading and divider only when its text is non-empty; otherwise
                // all three views are hidden.
                if (trackInfoShowing && trackInfoView != null) {
                    TextView title =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        String tempTitle = trackInfoTitle;
                        if (tempTitle != null && tempTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // the new text; scrolling earlier would be clamped to the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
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
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the info fetch for trackInfoItem. The asset, plain and live cases each leave
            // trackInfoTask set until showTrackInfo clears it.
            case 3 : {
                final AudioItem item = trackInfoItem;
                // With no item to fetch, the progress dialog is removed through a posted call,
                // after this prepare step has returned.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }

                // Live stations ask the server for listener stats unless their url is the one the
                // error callback stored, in which case the stored details are shown with empty
                // stats.
                if (item.type.isLive()) {
                    if (hasTrackInfoChanged(item.uri)) {
                        trackInfoItem = item;

                        StreamInfoTask2.ResultListener callback =
                            new StreamInfoTask2.ResultListener() {
                                @Override
                                public final void onResult(ListenerStats stats) {
                                    showTrackInfo(item, stats);
                                }

                                @Override
                                public final void onError(String url, int code) {
                                    // The url of a server that gives no readable stats page (codes
                                    // -1 and -3) is stored in lastBadHtml, which
                                    // hasTrackInfoChanged later compares with the uri.
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = url;
                                    }
                                }
                            };

                        StreamInfoTask2 task = new StreamInfoTask2(callback);
                        trackInfoTask = task;
                        String[] uris = { item.uri };
                        task.execute(uris);
                    } else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                    return;
                }

                // For a non-live item the callback ignores the details it receives and shows the
                // item's own title and description with empty stats.
                trackInfoItem = item;

                TrackDetailsListener callback =
                    new TrackDetailsListener() {
                        @Override
                        public final void onTrackInfo(TrackDetails details) {

                            showTrackInfo(item, ListenerStats.empty());
                        }
                    };

                // Asset items are read from the app's assets, prefixed by the playlist folder when
                // there is one. Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;

                    try {
                        String filename = item.uri;

                        // asset files may live in the playlist's audio folder
                        String playlistAudioFolder =
                            playlist != null ? playlist.folder : null;

                        if (playlistAudioFolder != null &&
                            !"".equals(playlistAudioFolder)) {
                            filename = playlistAudioFolder + "/" + filename;
                        }

                        AssetFileDescriptor afd =
                            getAssets().openFd(filename);

                        assetTask.execute(new AssetFileDescriptor[]{ afd });
                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    fillTrackInfo(item, ListenerStats.empty());
                                    trackInfoScrollY = 0;
                                    trackInfoShowing = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                    return;
                }

                // Items that are neither live nor assets go through StreamInfoTask with the item's
                // uri.
                StreamInfoTask task = new StreamInfoTask(callback);
                trackInfoTask = task;
                String[] uris = { item.uri };
                task.execute(uris);

                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isReachable(this,
                    "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Every fetch result goes through here. The pending task and item are cleared first, so a
     * later onSaveInstanceState does not record the fetch, then the UI steps run through the
     * handler: drop the progress dialog, fill the fields, reset the scroll, mark the dialog as
     * showing and open it.
     */
    private void showTrackInfo(
        final AudioItem item,
        final ListenerStats stats) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    hasTrackInfoChanged(item.uri);
                }
            });
        }
    }

    /**
     * With real stats, the title gets two line breaks and the current song, and the stats text
     * lists online status (status not 0 means online), current and unique listeners, peak, maximum
     * and bitrate, one per line. Stats are compared by reference with ListenerStats.empty().
     * Artist, album and year are always emptied, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, ListenerStats stats) {
        String shoutcast;
        if (stats != null && stats != ListenerStats.empty()) {
            String newline = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline +
                    stats.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcast =
                getString(stats.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline)
                    + newline +
                getString(R.string.metadata_current_listeners,
                    stats.currentListeners, stats.uniqueListeners)
                    + newline +
                getString(R.string.metadata_peak_listeners,
                    stats.peakListeners)
                    + newline +
                getString(R.string.metadata_max_listeners,
                    stats.maxListeners)
                    + newline +
                getString(R.string.metadata_bitrate,
                    stats.bitrate)
                ;
        } else {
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
     * Asks the playlist manager to load the saved file, treating one older than maxAgeMillis as
     * unusable; 0 forces a rebuild. The receiver turns the answer into a new playlist or an
     * expansion.
     */
    private void loadPlaylistService(long maxAgeMillis)
    {
        Intent intent =
                new Intent("com.fenvanix.vancouvercanada.Radio105971.PlaylistManager.action.LOAD",
                        null, this, Radio105971_PlaylistManager.class);

        String filename = "Radio105971_playlist.json";
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Control bar clicks. Play, pause and stop act only with a connected service. Previous and
     * next go through the service when it holds this playlist, otherwise they just move this
     * list's index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then
     * OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before the play action, so the index sent
                    // below points into the right list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent =
                            new Intent(audioService.getPlayAction(),
                                    null, this, audioService.getClass());

                    // Row 0 is used when there is no playlist; otherwise the playlist's current
                    // index is sent as is.
                    int trackIndex = 0;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();

                    intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX",
                            trackIndex);

                    intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE",
                            3);

                    startService(intent);

                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentTrack()) {
                    Intent intent =
                            new Intent(audioService.getPreviousAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentTrack()) {
                    Intent intent =
                            new Intent(audioService.getNextAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The mode is read through getPlaybackMode, so a saved preference counts even
                // before a playlist exists.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode =
                    playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                }
            }
        }
    }

    /**
     * A negative row, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public final void onItemClick(int rowNum) {
        if (rowNum < 0)
            return;
        playTrack(rowNum);
        buildAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the row number as its item id and a group id for the action, which
     * onContextItemSelected decodes. The info entry appears only for a non-null item; ringtone
     * also needs phone service.
     */
    @Override
    public final void onCreateItemContextMenu(
        ContextMenu menu,
        int rowNum) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(rowNum)) {
            AudioItem item = playlist.getItem(rowNum);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // group 6: show track info
                menu.add(6, rowNum,
                    Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasPhoneService()) {
                    menu.add(1,
                        rowNum, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2,
                    rowNum, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3,
                    rowNum, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4,
                    rowNum, Menu.NONE,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes an entry added by onCreateItemContextMenu: the item id is the row and the group id
     * picks the action. An id of -1 goes to the base class. Groups 1 to 3 first check the system
     * write-settings access, then storage access, through the permission flow.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackNum = menuItem.getItemId();
        if (trackNum == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            // show track info
            if (playlist != null) {
                // The item is stored before showDialog(3), because onPrepareDialog for the
                // progress dialog reads trackInfoItem to start the fetch.
                AudioItem trackInfoItem = playlist.getItem(trackNum);
                if (trackInfoItem != null) {
                    boolean live = trackInfoItem.type.isLive();
                    this.trackInfoItem = trackInfoItem;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent intent = null;
        switch (groupId) {
        case 1: // set ringtone
            if (ringtoneEnabled) {
                if (canWriteSystemSettings()) {
                    handleRingtonePermission(1, trackNum);
                } else {
                    requestWriteSettingsPermission(1, trackNum);
                }
                return true;
            }
            break;
        case 2: // set notification sound
            if (notificationEnabled) {
                if (canWriteSystemSettings()) {
                    handleRingtonePermission(2, trackNum);
                } else {
                    requestWriteSettingsPermission(2, trackNum);
                }
                return true;
            }
            break;
        case 3: // set alarm sound
            if (alarmEnabled) {
                if (canWriteSystemSettings()) {
                    handleRingtonePermission(3, trackNum);
                } else {
                    requestWriteSettingsPermission(3, trackNum);
                }
                return true;
            }
            break;
        case 4: // share
            if (shareEnabled) {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackNum);
                    if (item != null) {
                        // The share text comes from formatNowPlaying, with the station name as the
                        // listening_to argument when it is empty.
                        String message = formatNowPlaying(item);
                        if (message.length() == 0) {
                            String defaultTrackInfo =
                                getString(R.string.listening_to,
                                    StationNames.getName( this,
                                        appNameId));
                            message = defaultTrackInfo;
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    } else {
                        int templateId = R.string.error_could_not_get_selected_item;
                        Toast.makeText(this, templateId,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    int templateId = R.string.error_no_playlist;
                    Toast.makeText(this, templateId,
                        Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
            }
            break;
        // Builds a play request for the row as a PendingIntent for AudioService, carrying playlist
        // id, manager prefix, title and a nested PendingIntent that reloads the playlist file, and
        // passes it with autoplay on to the cache service: through the bound service, or in a
        // DOWNLOAD intent when not bound.
        case 11: { // download, then play
            if (playlist != null) {
                AudioItem trackItem =
                    playlist.getItem(trackNum);
                if
                (
                    trackItem != null &&
                    trackItem.isDownloadable() &&
                    !trackItem.type.isLive()
                ) {
                    // Each PendingIntent gets its own request code from RequestCodes.next(),
                    // because PendingIntents whose intents differ only in extras are otherwise
                    // treated as one and would reuse stale extras.
                    int requestCode = RequestCodes.next();

                    Playlist playlist = this.playlist;
                    String title = trackItem.title;

                    Intent playIntent =
                        new Intent("com.fenvanix.vancouvercanada.audio.action.PLAY",
                            null, this, AudioService.class);

                    playIntent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX",
                        trackNum);
                    playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE",
                        3);

                    if (playlist != null) {
                        playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_ID",
                            playlist.id);
                    }

                    playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio105971_PlaylistManager.getPrefix());

                    if ((title != null) && !title.isEmpty()) {
                        playIntent.putExtra("com.fenvanix.vancouvercanada.extra.TITLE",
                            title);
                    }

                    Intent loadIntent =
                        Radio105971_PlaylistManager.createLoadIntent(this,
                            "Radio105971_playlist.json");

                    playIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this,
                            RequestCodes.next(),
                            loadIntent, 0));

                    PendingIntent requestPending =
                        PendingIntent.getService(this,
                            requestCode,
                            playIntent, 0);

                    if (requestPending != null) {
                        if (cacheService != null) {
                            // The two booleans and the PendingIntent are passed on to the bound
                            // service as they stand.
                            cacheService.download(trackItem.uri, false, true, requestPending);
                        } else {
                            Intent cacheIntent =
                                new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                        AudioCacheService.class);

                            cacheIntent.putExtra(
                                "com.fenvanix.vancouvercanada.extra.FROM_URI",
                                    trackItem.uri);
                            cacheIntent.putExtra(
                                "com.fenvanix.vancouvercanada.extra.AUTOPLAY",
                                    true);
                            cacheIntent.putExtra(
                                "com.fenvanix.vancouvercanada.extra.AUTOPLAY_INTENT",
                                    requestPending);

                            startService(cacheIntent);
                        }
                        buildAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }

                    Toast.makeText(this,
                        R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            break;
        }
        // Plain download without autoplay. Live and non-downloadable rows fall through to the
        // final return true without doing anything.
        case 12: { // download
            if (playlist != null) {
                AudioItem trackItem =
                    playlist.getItem(trackNum);
                if
                (
                    trackItem != null &&
                    trackItem.isDownloadable() &&
                    !trackItem.type.isLive()
                ) {
                    if (cacheService != null) {
                        cacheService.downloadFile(trackItem.uri);
                        return true;
                    }

                    Intent cacheIntent =
                        new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                                AudioCacheService.class);

                    cacheIntent.putExtra(
                        "com.fenvanix.vancouvercanada.extra.FROM_URI",
                            trackItem.uri);
                    cacheIntent.putExtra(
                        "com.fenvanix.vancouvercanada.extra.AUTOPLAY",
                            false);

                    startService(cacheIntent);
                    return true;
                }
            }
            break;
        }
        // Cancelling needs the bound cache service; no intent fallback exists for it.
        case 13: { // cancel download
            if (playlist != null && cacheService != null) {
                AudioItem trackItem =
                    playlist.getItem(trackNum);

                if (trackItem != null) {
                    cacheService.cancelDownload(trackItem.uri);
                    return true;
                }
            }
            break;
        }
        case 14:
        case 15: // play
            playTrack(trackNum);
            buildAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        // Pause and stop act only on the row that is current in the service's copy of this
        // playlist, so a menu on another row cannot pause the station that is playing.
        case 16: // pause
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackNum)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                startService(intent);
                return true;
            }
            break;
        case 17: // stop
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackNum)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(intent);
                return true;
            }
            break;
        // On the current row the service's position is reset as well as the saved progress; on
        // other rows only the cache service's saved progress is set to 0.
        case 18: // restart from the beginning
            if (audioService != null && playlist != null) {
                boolean isPlayable = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackNum)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();

                    if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(trackNum), 0);
                    }
                    isPlayable = true;
                } else if (cacheService != null) {
                    cacheService.setProgress2(playlist.getUri(trackNum), 0);
                    isPlayable = true;
                }
                if (isPlayable) {
                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        case 19: { // delete the cached file
            if (playlist != null) {
                AudioItem trackItem =
                    playlist.getItem(trackNum);

                if (trackItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteFile(trackItem.uri);
                        return true;
                    }

                    Intent cacheIntent =
                        new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DELETE",
                            null, getApplicationContext(),
                            AudioCacheService.class);

                    cacheIntent.putExtra(
                        "com.fenvanix.vancouvercanada.extra.FROM_URI",
                        trackItem.uri);
                    startService(cacheIntent);
                    return true;
                }
            }
            break;
        }
        default:
            return super.onContextItemSelected(menuItem);
        }
        // Groups that break out of the switch, for example a disabled feature or a missing item,
        // still end here and consume the selection.
        return true;
    }

    /**
     * The share item, when kept, is forced into the toolbar with its own icon. The refresh item is
     * kept only for expandable playlists, and a refresh requested before the menu existed starts
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem shareMenuItem =
                menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    /**
     * The shuffle items leave handled false after switching modes, so the base class also gets
     * them. The repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();

            buildAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.share:
            String message = "";

            // Share text prefers the service's now-playing text, unless it is no_track, with the
            // item's uri appended when shareable. Without a track in the service it uses this
            // playlist's current item, and the station name as a last resort.
            if (audioService != null &&
                audioService.hasTrack())
            {
                String parentTitle = audioService.getNowPlayingText();
                if (parentTitle != null && parentTitle.length() > 0 &&
                    !parentTitle.equals(
                        getString(R.string.no_track)))
                {
                    message = getString(R.string.listening_to,
                        parentTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable())
                {
                    if (message.length() > 0)
                        message += " ";

                    message += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                message = formatNowPlaying(playlist.getCurrentItem());
            }

            if (message.length() == 0) {
                message = getString(R.string.listening_to,
                    StationNames.getName(this, appNameId));
            }

            Intent share_intent = new Intent(Intent.ACTION_SEND);
            share_intent.setType("text/plain");
            share_intent.putExtra(Intent.EXTRA_TEXT, message);

            startActivity(share_intent);
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null)
            {
                Intent intent =
                    new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            handled = false;
            setPlaybackMode(Playlist.ShuffleMode.SHUFFLE,
                null);
            break;
        case R.id.shuffle_mode_off:
            handled = false;
            setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL,
                null);
            break;
        case R.id.repeat_mode_off:
            handled = false;
            if (playlist != null) {
                handled =
                    true;
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
            }
            break;
        case R.id.repeat_mode_single:
            handled = false;
            if (playlist != null) {
                handled = true;
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
            }
            break;
        case R.id.repeat_mode_all:
            handled = false;
            if (playlist != null) {
                handled = true;
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
            }
            break;
        default:
            handled = false;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return (true);
            }
        } else {
            return (true);
        }
        return (false);
    }

    /**
     * Coming back to a screen with an expandable playlist: an expanded but unsaved list is
     * rebuilt, and a saved one is reloaded if it is at most 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio105971_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the audio service in radio mode unless a connection exists or is pending, and
     * registers the three local receivers once each, since onStop sets the references back to
     * null. updatePlaybackUi runs here too, for a connection that survived from before.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bindService while the first connection has not been
        // reported yet.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.fenvanix.vancouvercanada.audio.action.START",
                        null, this, AudioService.class);

                intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE",
                    3);

                bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.vancouvercanada.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.fenvanix.vancouvercanada.Radio105971.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105971.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105971.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The list position and play state are saved each time the screen leaves the foreground, so
     * refreshAdapter can restore the scroll later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. "GettingTrackInfo" is written only while a fetch
     * is pending, and the dialog's scroll offset is taken from the live view only while the info
     * dialog is open.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (trackInfoItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                int scrollY = scrollview.getScrollY();
                trackInfoScrollY = scrollY;
                bundle.putInt("TrackInfoScrollY", scrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);

        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout =
            (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * unbinds the audio service, unregisters the receivers and drops cached views, so onStart and
     * the lazy lookups start from a clean state.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Radio105971_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The title view and seek bar are looked up again later; a null title view also makes
        // updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The info fetch is cancelled and its item dropped so no callback can show a dialog on a
     * finished activity.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the mode on the screen's playlist and on the service's playlist, which may be the same
     * object, and stores it as PLAYLIST_MODE, which getPlaybackMode reads first.
     */
    private void setPlaybackMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Passes the mode to the service and the screen's playlist and stores it as REPEAT_MODE in the
     * audio preferences. A null or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Supplies the screen's layout through the base class's setContentView hook.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
