/*
 * Runs playlist jobs in the background: loading a playlist from a file, expanding the current
 * playlist from four string-array resources, and saving it back to a file. Callers send command
 * intents, and onHandleIntent runs each job in turn. It keeps the result in a static current
 * playlist and reports the outcome through local broadcasts that carry the file name, the playlist
 * id or the status. Each step is written through setStatus to private preferences, so the static
 * getStatus, isLoading, isExpanding and isSaving can be called from any context. A CANCEL intent
 * is handled in onStartCommand, before it is queued, by flagging the running loader or expander.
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

import static com.fenvanix.vancouvercanada.PlaylistStatus.*;

/**
 * IntentService runs onHandleIntent for one intent at a time on a single worker thread, so LOAD,
 * EXPAND and SAVE never overlap within an instance, while onStartCommand and onDestroy run on the
 * main thread.
 */
public class Radio105949_PlaylistManager extends IntentService {

    /**
     * Every ACTION_ constant below, whether a command or a broadcast, begins with this prefix; the
     * EXTRA_ keys use a different one.
     */
    private static final String ACTION_PREFIX = "com.fenvanix.vancouvercanada.Radio105949.PlaylistManager.";
    private static final String ACTION_LOAD = "com.fenvanix.vancouvercanada.Radio105949.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.fenvanix.vancouvercanada.Radio105949.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.fenvanix.vancouvercanada.Radio105949.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.fenvanix.vancouvercanada.Radio105949.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = "com.fenvanix.vancouvercanada.Radio105949.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.fenvanix.vancouvercanada.Radio105949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.fenvanix.vancouvercanada.Radio105949.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.fenvanix.vancouvercanada.Radio105949.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.fenvanix.vancouvercanada.Radio105949.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFERENCES_NAME = "com.fenvanix.vancouvercanada.Radio105949.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Same string as Intent.CATEGORY_DEFAULT; it is added to every broadcast sent here.
     */
    private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

    /**
     * Static, so it outlives each short-lived service instance; LOAD sets it, EXPAND reads it and
     * replaces it with the expanded copy, and SAVE writes it out.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These three are volatile because the worker thread writes them during a job while
     * onStartCommand and onDestroy read or signal them from the main thread; loader is reused for
     * both loading and saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent, and nothing here resets it, so later intents handled by the
     * same instance also see it.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the NOT_LOADED
     * broadcast read it, so setStatus must come first.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast stays
     * inside the app process.
     */
    private LocalBroadcastManager broadcaster;

    public Radio105949_PlaylistManager() {
        super("Radio105949_PlaylistManager");
    }

    /**
     * Passing a max age of 0 turns the staleness check in loadPlaylist off, whereas an intent
     * without this extra gets the 24-hour default (86400000 ms) in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String name) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio105949_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, name);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, or hits an I/O error; the matching
     * status is stored before returning, except when the loader reports cancellation.
     */
    private Playlist loadPlaylist(String path, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        // This local shadows the status field, so the catch blocks change nothing visible until
        // setStatus below stores and persists it.
        PlaylistStatus status;
        try {
            final long start = System.currentTimeMillis();
            loader.load(this, path);
            // When the loader reports a cancellation, no status is stored here; onHandleIntent
            // sees loader.isCancelled() and records CANCELLED_LOADING instead.
            if (loader.isCancelled() || loader.isFailed()) {
                if (!loader.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // Measured from when loading began, e.g. start 10,000 and timestamp 9,000 give age
            // 1,000, which with maxAge 500 is STALE, while a timestamp of 11,000 gives age -1,000,
            // also STALE.
            final long age = start - loader.timestamp;
            if (maxAge > 0 && (age < 0 || age > maxAge)) {// a timestamp in the future also counts as stale
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            result = loader.getPlaylist(this);
            // FRESH is stored before AudioService is told; onHandleIntent then makes the result
            // the current playlist and broadcasts it.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
            return result;
        } catch (FileNotFoundException e) {
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(status);
        return result;
    }

    /**
     * Reads the value persisted by setStatus, which always stores an enum name(), so valueOf gets
     * a constant's name back; with no stored value the result is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty path is rejected with ERROR_SAVING and an error broadcast
     * before anything is written; on success, SAVING, then SAVED, is stored and PLAYLIST_SAVED
     * carries the path.
     */
    private void savePlaylist(Playlist playlist, String path) {
        if (playlist == null || path == null || "".equals(path)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field is replaced by one wrapping the playlist, so onDestroy and a CANCEL now
        // act on this save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, path);
            setStatus(PlaylistStatus.SAVED);
            Intent message = new Intent();
            message.setAction(ACTION_PLAYLIST_SAVED);
            message.addCategory(CATEGORY_DEFAULT);
            message.putExtra(EXTRA_FILENAME, path);
            broadcaster.sendBroadcast(message);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_SAVING);
            broadcastError(path, null);
        }
    }

    /**
     * Writes with commit(), which is synchronous, so a static getStatus call made right after sees
     * the new value from any context.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers store the failing status with setStatus
     * just before calling this; path and id are added only when non-null.
     */
    private void broadcastError(String path, String playlist_id) {
        Intent message = new Intent();
        message.setAction(ACTION_ERROR);
        message.addCategory(CATEGORY_DEFAULT);
        message.putExtra(EXTRA_STATUS, status.name());
        if (path != null) {
            message.putExtra(EXTRA_FILENAME, path);
        }
        if (playlist_id != null) {
            message.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcaster.sendBroadcast(message);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus state = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand may end
        // with a save.
        return state == LOADING || state == EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus state = getStatus(context);
        return state == SAVING || state == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, a running loader is left alone so the write can finish;
        // otherwise a running or pending loader is told to cancel.
        if (status != SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {// loader is either reading or writing
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;// signal for async task to cancel
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();// signal for async task to cancel
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            final String filename;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so even a bad request passes
                // through this state before ending in ERROR_LOADING.
                setStatus(LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, max_age);
                    // Any cancel signal wins, including one that arrives after loadPlaylist has
                    // returned a playlist; that playlist is then not made current.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent message = new Intent();
                                message.setAction(ACTION_PLAYLIST_LOADED);
                                message.addCategory(CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                message.putExtra(EXTRA_FILENAME, filename);
                                message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(message);
                            }
                        } else {
                            // Reached for NOT_FOUND, STALE or ERROR_LOADING, as stored by
                            // loadPlaylist, and the broadcast carries that status.
                            final Intent message = new Intent();
                            message.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            message.addCategory(CATEGORY_DEFAULT);
                            message.putExtra(EXTRA_STATUS, status.name());
                            message.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(message);
                        }
                    }
                } else {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // EXPAND works on the playlist left by an earlier LOAD; without one, it fails at
                // once with ERROR_EXPANDING and an error broadcast that has no extras beyond the
                // status.
                final Playlist playlist = getCurrentPlaylist();
                final String playlist_id = playlist != null ? playlist.id : null;
                if (playlist == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist expanded;
                    // All four resource ids must be supplied, because the default of 0 is not a
                    // valid resource for getStringArray.
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns saving off, but a missing (null) one still reads
                    // the flag, and savePlaylist then records ERROR_SAVING.
                    final boolean save_after_expanding = "".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expanded = null;
                    } else {
                        if (playlist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // The expander is built from id and name only, so description,
                                // author, creator and info are copied from the current playlist
                                // below.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    final String[] files = res.getStringArray(files_res_id);
                                    final String[] titles = res.getStringArray(titles_res_id);
                                    final String[] descriptions = res.getStringArray(descriptions_res_id);
                                    final String[] track_types = res.getStringArray(track_types_res_id);
                                    final Playlist.PlaylistExpander activeExpander = expander;
                                    activeExpander.description = playlist.description;
                                    activeExpander.author = playlist.author;
                                    activeExpander.creator = playlist.creator;
                                    activeExpander.info = playlist.info;
                                    expanded = activeExpander.expand(
                                            files,
                                            titles,
                                            descriptions,
                                            track_types).build();
                                } else {
                                    expanded = null;
                                }
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }

                    }
                    // A cancel can arrive while expand runs; it wins over a built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else {
                        if (expanded != null) {
                            // On success, EXPANDED is stored, the expanded copy becomes the
                            // current playlist, and its id is broadcast; an optional save then
                            // moves the status on to SAVING and SAVED or ERROR_SAVING.
                            setStatus(EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (expanded != null) {
                                final Intent message = new Intent();
                                message.setAction(ACTION_PLAYLIST_EXPANDED);
                                message.addCategory(CATEGORY_DEFAULT);
                                setCurrentPlaylist(expanded);
                                message.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcaster.sendBroadcast(message);
                            }
                            if (save_after_expanding) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(ERROR_EXPANDING);
                            broadcastError(null, playlist_id);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored twice, here and again inside savePlaylist, unless the playlist
                // or path is rejected first.
                setStatus(SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String path = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, path);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread when the intent arrives, before it waits in the queue, so a
        // CANCEL takes effect while a job is still running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then signals any loader or expander that is
                // still pending or running.
                stopSelf();
            }
        }
        // The super call still queues the CANCEL intent, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
