/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a LocalBroadcastManager broadcast. onHandleIntent chooses the work
 * by intent action. Loading reads a file through Playlist.PlaylistLoader and checks its age.
 * Expanding builds a new playlist from the static currentPlaylist plus four string-array
 * resources. Saving writes currentPlaylist to a file. Each step records its PlaylistStatus both in
 * a volatile field and in shared preferences, so other components can poll progress through the
 * static getStatus and is* helpers; a CANCEL intent is caught on the main thread in onStartCommand
 * and marks the in-flight loader or expander cancelled.
 */
package com.fenvanix.vancouvercanada;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio105943_PlaylistManager extends IntentService
{
    /**
     * Preferences file whose PREF_STATUS entry holds the last status name; getStatus and setStatus
     * both depend on this exact name.
     */
    private static final String PREFS_NAME =
            "com.fenvanix.vancouvercanada.Radio105943.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Sent only through LocalBroadcastManager, so receivers must register with the same local
     * manager, not with the Context.
     */
    public static final String BROADCAST_LOADED =
            "com.fenvanix.vancouvercanada.Radio105943.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED =
            "com.fenvanix.vancouvercanada.Radio105943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED =
            "com.fenvanix.vancouvercanada.Radio105943.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED =
            "com.fenvanix.vancouvercanada.Radio105943.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.fenvanix.vancouvercanada.Radio105943.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME =
            "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME";
    /**
     * Long milliseconds; a value of 0 or less turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS";
    private static final String ACTION_LOAD =
            "com.fenvanix.vancouvercanada.Radio105943.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.fenvanix.vancouvercanada.Radio105943.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.fenvanix.vancouvercanada.Radio105943.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.fenvanix.vancouvercanada.Radio105943.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILES_RES_ID =
            "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives any one service instance within the process; ACTION_EXPAND and
     * ACTION_SAVE read it, and a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes this on the worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only in onStartCommand for a CANCEL intent; a new instance starts false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Replaced for every load or save request; volatile so a main-thread cancel reaches the
     * instance the worker is using now.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The name labels the worker thread; UNKNOWN is set only in memory, so the persisted status is
     * left as it was.
     */
    public Radio105943_PlaylistManager()
    {
        super("Radio105943_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0L makes loadPlaylist skip the age check; a load intent without this extra gets
     * the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio105943_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when it is stale, missing, unreadable or cancelled;
     * every case except cancellation sets a status here, and the caller handles cancellation.
     * Example: with maxAge 86400000 and a file timestamp 90000000 ms before the request, age
     * exceeds maxAge, so the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load so age is measured from when the request started, not from
                // when reading finished.
                long now = System.currentTimeMillis();
                loader.load(Radio105943_PlaylistManager.this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // check playlist age, and treat it as stale if it's too old
                    long age = (now - loader.timestamp);
                    if ((maxAge > 0)) {
                        // A negative age, meaning a timestamp later than now, also counts as
                        // stale.
                        if ((age < 0) || (age > maxAge)) {
                            playlist = null;
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    // FRESH is stored and AudioService is told before onHandleIntent sends the
                    // LOADED broadcast.
                    playlist = loader.getPlaylist(Radio105943_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works without a running service; it returns UNKNOWN when
     * nothing is stored, and valueOf throws IllegalArgumentException if the stored text is not a
     * constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPrefsName()
    {
        return "com.fenvanix.vancouvercanada.Radio105943.PlaylistManager.";
    }

    /**
     * No synchronization; a later EXPAND or SAVE request uses whatever was set last.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename, or a null playlist, yields ERROR_SAVING and an error broadcast
     * without writing anything. Otherwise the playlist is wrapped in a new loader stored in the
     * shared field, which is why onDestroy checks SAVING before cancelling that loader.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if ((filename == null) || ("".equals(filename)) || (playlist == null))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(Radio105943_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so a getStatus call right after sees the new value; this
     * blocking is acceptable because callers run on the worker thread.
     */
    private void setStatus(final PlaylistStatus s)
    {
        status = s;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so setStatus must run first for receivers to learn the
     * cause; filename and id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(final ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled; every broadcast method relies on it being
        // non-null.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // don't attempt to interrupt save activity
        if (status == PlaylistStatus.SAVING)
        {
        }
        else if (loader != null)
        {
            if (loader.isPending() || loader.isRunning())
            {
                // The loader is cancelled by writing its state field directly, unlike the
                // expander, which has a cancel method.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Intents are handled one at a time in arrival order on a worker thread.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age: one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An empty or missing filename gives an ERROR broadcast, not NOT_LOADED.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns and takes priority over any
                    // loaded playlist, which is then discarded.
                    if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // get this playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        // The status extra holds STALE, NOT_FOUND or ERROR_LOADING as set in
                        // loadPlaylist, so a receiver can tell why nothing loaded.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToUse = currentPlaylist;
                if (playlistToUse != null) {
                    final String playlistId = playlistToUse.id;
                    // Each id must name a string-array resource; without the extra it is 0, which
                    // names no resource.
                    final int resFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist still runs and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist result = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToUse.id);
                    } else {
                        if (playlistToUse != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(playlistToUse.id, playlistToUse.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(resFiles);
                                    String[] titles = resources.getStringArray(resTitles);
                                    String[] descriptions = resources.getStringArray(resDescriptions);
                                    String[] trackTypes = resources.getStringArray(resTrackTypes);
                                    // set before calling expand()
                                    expander.description = playlistToUse.description;
                                    expander.author = playlistToUse.author;
                                    expander.creator = playlistToUse.creator;
                                    expander.info = playlistToUse.info;
                                    result = expander.expand(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // Cancellation during expand is checked before the result is used, so a
                    // cancelled expansion's result is discarded.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist from before expansion, while
                        // currentPlaylist and the broadcast get the expanded result.
                        AudioService.onPlaylistExpanded(playlistToUse);
                        if (result != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // before SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist may still replace SAVING with ERROR_SAVING when the filename or
                // current playlist is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued. A CANCEL intent is still passed to
     * super, so it also reaches onHandleIntent, which matches no action and does nothing; unlike
     * onDestroy, this cancels the loader even while saving.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
