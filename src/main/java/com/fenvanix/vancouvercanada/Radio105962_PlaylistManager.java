/*
 * Handles load, expand, save and cancel requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in shared preferences under "STATUS", so the static isLoading, isSaving and
 * isExpanding queries can read progress from any context. The most recently loaded or expanded
 * playlist is kept in a static field. Expanding uses it as a template, and a save request writes
 * it out. A cancel request is caught in onStartCommand before it is queued. onDestroy cancels an
 * unfinished expander, and an unfinished loader unless the status is SAVING.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a worker
 * thread and broadcasts the results locally.
 */
public class Radio105962_PlaylistManager extends IntentService {
    
    // keep a reference to the latest playlist
    private static Playlist lastLoadedPlaylist;

    // keep track of and broadcast the status of tasks
    private volatile Playlist.PlaylistLoader loader;
    /**
     * These fields are volatile because onStartCommand and onDestroy read or change them on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status given to setStatus; broadcastError and the not-loaded
     * broadcast send its name, so the status must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only ever set to true, by a cancel intent, so each later load or expand handled by this
     * service instance reports cancellation.
     */
    private volatile boolean cancelled;

    private static final String ACTION_LOAD = "com.fenvanix.vancouvercanada.Radio105962.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.fenvanix.vancouvercanada.Radio105962.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.fenvanix.vancouvercanada.Radio105962.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.fenvanix.vancouvercanada.Radio105962.PlaylistManager.action.CANCEL";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // extras: EXTRA_FILENAME, EXTRA_PLAYLIST_ID
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    // extras: EXTRA_STATUS, EXTRA_FILENAME
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    // extra: EXTRA_FILENAME
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // extra: EXTRA_PLAYLIST_ID
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    // extra: EXTRA_STATUS
    // extra: EXTRA_FILENAME (optional)
    // extra: EXTRA_PLAYLIST_ID (optional)
    public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The name given to IntentService labels its worker thread.
     */
    public Radio105962_PlaylistManager() {
        super("Radio105962_PlaylistManager");
    }

    // convenience method
    static Intent createLoadIntent(Context context, String path) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null, // no URI
                context,
                Radio105962_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, path);
        // Passing 0 turns off the staleness check in loadPlaylist; an intent without this extra
        // gets the 24 hour default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // zero means ignore age
        return intent;
    }

    /**
     * Returns the playlist only when the load succeeds and is young enough. Otherwise it returns
     * null with the reason left in status as NOT_FOUND, ERROR_LOADING or STALE, or left at LOADING
     * when the loader was cancelled, so that onHandleIntent can report the cancellation.
     */
    private Playlist loadPlaylist(String path, long maxAgeInMillis) {
        // load the given playlist file and record the resulting status
        Playlist playlist = null;

        // Kept in the field so a cancel in onStartCommand or onDestroy can reach the loader while
        // load is still running.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;

        try {
            // The time is taken before loading, so the time the load itself takes does not count
            // toward the age.
            long now = System.currentTimeMillis();
            loader.load(this, path);
            // A cancelled load returns null with no status change, while a failed one records
            // ERROR_LOADING.
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // Example: timestamp 90,000,000 ms before now against a max age of 86,400,000 (24
            // h) gives STALE. A negative age means the file time is ahead of now and also counts
            // as stale.
            long age = now - loader.timestamp;
            // a max age of zero or less means the age is ignored
            if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist; // file is too old
            }
            // Only a fresh playlist is built from the loader and handed to AudioService before
            // being returned.
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so its catch must come first to
            // report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    // reads the last stored status from the shared preferences
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Falls back to UNKNOWN when nothing is stored; a stored string that is not a
        // PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same private preferences file and "STATUS" key that setStatus writes, so any context in
        // the app sees the service's latest status.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.fenvanix.vancouvercanada.Radio105962.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return "com.fenvanix.vancouvercanada.Radio105962.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        lastLoadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast.
     * Otherwise the method sets SAVING and writes the file, then either sets SAVED and broadcasts
     * ACTION_PLAYLIST_SAVED or, on IOException, records ERROR_SAVING and broadcasts an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // without a playlist or a filename, report an error instead of saving
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The playlist is wrapped in a loader stored in the field; onDestroy leaves it alone while
        // the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent statusReceiver = new Intent();
            statusReceiver.setAction(ACTION_PLAYLIST_SAVED);
            statusReceiver.addCategory(Intent.CATEGORY_DEFAULT);
            statusReceiver.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(statusReceiver);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call made right after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.fenvanix.vancouvercanada.Radio105962.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id are added only when non-null, so receivers must treat both
     * extras as optional.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent statusReceiver = new Intent();
        statusReceiver.setAction(ACTION_ERROR);
        statusReceiver.addCategory(Intent.CATEGORY_DEFAULT);
        statusReceiver.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            statusReceiver.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            statusReceiver.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(statusReceiver);
    }

    static Playlist getCurrentPlaylist() {
        return lastLoadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel any tasks
        if (status != PlaylistStatus.SAVING) { // saving is not cancelled
            // An unfinished loader is marked cancelled only when no save is in progress; an
            // unfinished expander is cancelled whatever the status.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) { // load a specific playlist
            setStatus(PlaylistStatus.LOADING);
            String path = intent.getStringExtra(EXTRA_FILENAME); // playlist filename
            // An intent without the extra gets 24 * 60 * 60 * 1000 = 86,400,000 ms;
            // createLoadIntent always passes 0, which turns the age check off.
            long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // default to 24 hours
            if (path == null || "".equals(path)) {
                // A null or empty path is reported as ERROR_LOADING without creating a loader.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(path, null);
                return;
            }

            // load the playlist
            Playlist playlist = loadPlaylist(path, maxAgeInMillis);

            // if we've been cancelled, report it and stop
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                // Cancellation wins over a result: even a loaded playlist is then neither stored
                // nor broadcast, and the status becomes CANCELLED_LOADING.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(path, null);
                return;
            }

            // broadcast a status update
            if (playlist != null) {
                // loaded playlist successfully
                if (playlist != null) {
                    Intent statusReceiver = new Intent();
                    statusReceiver.setAction(ACTION_PLAYLIST_LOADED);
                    statusReceiver.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is updated before the broadcast, so receivers that call
                    // getCurrentPlaylist get the new one.
                    lastLoadedPlaylist = playlist;
                    statusReceiver.putExtra(EXTRA_FILENAME, path);
                    statusReceiver.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(statusReceiver);
                }
            }
            else { // didn't load playlist
                Intent statusReceiver = new Intent();
                statusReceiver.setAction(ACTION_PLAYLIST_NOT_LOADED);
                statusReceiver.addCategory(Intent.CATEGORY_DEFAULT);
                // status still holds the reason set in loadPlaylist, such as STALE or NOT_FOUND.
                statusReceiver.putExtra(EXTRA_STATUS, status.name());
                statusReceiver.putExtra(EXTRA_FILENAME, path);
                broadcastManager.sendBroadcast(statusReceiver);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            // EXPANDING is recorded first, so isLoading and isSaving return true for the whole
            // expansion.
            setStatus(PlaylistStatus.EXPANDING);
            // build a playlist by expanding a template
            Playlist templatePlaylist = lastLoadedPlaylist;
            String templateId = "";
            String playlistPath = "";
            int filesId = 0;
            int titlesId = 0;
            int descriptionsId = 0;
            int trackTypesId = 0;
            boolean saveAfterExpanding = false;
            Playlist expandedPlaylist = null;
            Resources res = null;

            if (templatePlaylist != null) {
                templateId = templatePlaylist.id;
                filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                playlistPath = intent.getStringExtra(EXTRA_FILENAME);
                // A null path passes this test, so a save can still be requested and savePlaylist
                // then reports ERROR_SAVING; only an empty path suppresses saving.
                if (!"".equals(playlistPath)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, templatePlaylist.id);
                } else if (templatePlaylist == null
                        || (res = getResources()) == null) {
                    expandedPlaylist = null;
                } else { // build the playlist
                    // Stored in the field so a cancel intent can stop it while expand runs.
                    expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.name);
                    if (expander != null) {
                        // All four array ids must be supplied, because getStringArray throws
                        // Resources.NotFoundException for an id that names no array, such as the
                        // default 0.
                        String[] files = res.getStringArray(filesId);
                        String[] titles = res.getStringArray(titlesId);
                        String[] descriptions = res.getStringArray(descriptionsId);
                        String[] trackTypes = res.getStringArray(trackTypesId);
                        expander.author = templatePlaylist.author;
                        expander.creator = templatePlaylist.creator;
                        expander.description = templatePlaylist.description;
                        expander.info = templatePlaylist.info;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }

                // did we get cancelled?
                if (expander != null && expander.isCancelled()) {
                    // A cancelled expander discards its result, so no EXPANDED status, broadcast
                    // or save follows.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, templateId);
                    return;
                }


                // alert the world to your success
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(templatePlaylist);

                    // alert the world to your success
                    if (expandedPlaylist != null) {
                        // generated playlist successfully
                        Intent statusReceiver = new Intent();
                        statusReceiver.setAction(ACTION_PLAYLIST_EXPANDED);
                        statusReceiver.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the template as the current playlist, so
                        // a later expand or save starts from it.
                        lastLoadedPlaylist = expandedPlaylist;
                        statusReceiver.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(statusReceiver);
                    }

                    // save the file, if requested
                    if (saveAfterExpanding) {
                        // The save runs after the EXPANDED broadcast and adds its own SAVED or
                        // error status and broadcast.
                        savePlaylist(expandedPlaylist, playlistPath);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, templateId);
                }

            } else { // no templatePlaylist
                // Expanding needs a playlist from an earlier load, expand or setCurrentPlaylist;
                // without one, the error broadcast carries neither filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ACTION_SAVE.equals(action)) { // save the currently loaded playlist to a file
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; with none, savePlaylist records ERROR_SAVING.
            Playlist playlist = lastLoadedPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            
            savePlaylist(playlist, filename);
            
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy with an earlier intent. The cancel intent itself is still
        // queued and does nothing in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // set the cancelled flag, then cancel the loader and expander if they exist
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            // Once the service stops, onDestroy also cancels any expander that is still pending or
            // running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
