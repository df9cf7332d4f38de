/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work from the action string of each start intent. Every status change goes both to
 * a volatile field and to a private SharedPreferences entry, so the static status queries can read
 * it from any ContextWrapper without a service instance. The playlist last loaded or expanded is
 * held in a static field, which EXPAND and SAVE then work on, so a LOAD or a setCurrentPlaylist
 * call must come first. Results go out as local broadcasts, and a CANCEL start command is handled
 * on the main thread in onStartCommand, where it flags whatever work is running.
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
import java.util.concurrent.TimeUnit;

public class Radio105964_PlaylistManager extends IntentService {
    /**
     * loader and expander are replaced on the worker thread and read on the main thread by
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives each service instance and is shared by every instance and by the
     * static accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL start command and never cleared, so any later LOAD or EXPAND handled by
     * this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcasts read it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Returns the loaded playlist only when the load neither failed nor was cancelled and its
     * timestamp is fresh enough; otherwise returns null and leaves the reason in status (a
     * cancelled load leaves the caller's LOADING in place).
     */
    private Playlist loadPlaylist(String filename, long maximumAgeInMilliseconds) {
        Playlist retPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before load runs, so the time spent loading is not counted in the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.timestamp;
                    // A maximum of 0 or less turns the check off. Example: with the one-day
                    // default of 86,400,000 ms and a file stamped 25 hours ago, age is 90,000,000,
                    // so the result is STALE and null. A timestamp in the future gives a negative
                    // age and is also STALE.
                    if (maximumAgeInMilliseconds > 0 && (age < 0 || age > maximumAgeInMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        retPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before this method returns; currentPlaylist is only
                        // replaced later by onHandleIntent.
                        AudioService.onPlaylistLoaded(retPlaylist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return retPlaylist;
    }

    public Radio105964_PlaylistManager() {
        super("Radio105964_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE uses, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio105964_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so the answer reflects the last setStatus of any instance, even
     * after the service has stopped; it is UNKNOWN if nothing was ever written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it writes the playlist through a new loader, then sets SAVED and
     * broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Storing the loader in the shared field lets a CANCEL mark it cancelled, while onDestroy
        // leaves it alone as long as status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction("com.fenvanix.vancouvercanada.Radio105964.PlaylistManager"
                    + ".broadcast" + ".PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME",
                    filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * The field is updated first so that any broadcast built right after carries the new status.
     * commit writes synchronously on the worker thread, so readStatus elsewhere sees the value as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(
                "com.fenvanix.vancouvercanada.Radio105964.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) {
            return;
        }
        // Stored as the enum name and mapped back with valueOf in readStatus, so a stored name
        // that no longer matches a constant makes valueOf throw IllegalArgumentException.
        prefsEditor.putString("STATUS", status.name());
        prefsEditor.commit();
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.fenvanix.vancouvercanada.Radio105964.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN
                    .name()));
        return status;
    }

    /**
     * The STATUS extra comes from the status field, so callers set the failure status before
     * calling this. Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.fenvanix.vancouvercanada.Radio105964.PlaylistManager.broadcast"
                + ".ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null)
            intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME",
                    filename);
        if (playlistId != null)
            intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra" +
                    ".PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Action and broadcast names are this prefix followed by, for example, "action.LOAD" or
     * "broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return "com.fenvanix.vancouvercanada.Radio105964.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager; IntentService runs onCreate before any
        // onHandleIntent, so it is set before first use.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A pending or running load is cancelled unless a save is under way, so a write is not cut
     * short; an unfinished expansion is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending()
                    || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. LOAD intents that lack this
     * extra fall back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent retVal = new Intent("com.fenvanix.vancouvercanada.Radio105964"
                + ".PlaylistManager.action.LOAD", null, context, Radio105964_PlaylistManager
                .class);
        retVal.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME",
                filename);
        retVal.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra" +
                ".MAX_AGE_MILLISECS", 0L);
        return retVal;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.fenvanix.vancouvercanada.Radio105964.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true from here on.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.fenvanix" +
                        ".vancouvercanada.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra("com.fenvanix.vancouvercanada" +
                        ".PlaylistManager.extra.MAX_AGE_MILLISECS", TimeUnit.DAYS.toMillis(1
                ));
                if (filename==null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Any one of the three cancel flags wins, even if the load itself succeeded, and
                // ends in CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander
                        .isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The STATUS extra then tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                // currentPlaylist keeps its old value.
                if (loadedPlaylist == null) {
                    final Intent newIntent = new Intent();
                    newIntent.setAction("com.fenvanix.vancouvercanada.Radio105964" +
                            ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager" +
                            ".extra.STATUS", status.name());
                    newIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager" +
                            ".extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(newIntent);
                    return;
                }
                if (loadedPlaylist != null) {
                    final Intent newIntent = new Intent();
                    newIntent.setAction("com.fenvanix.vancouvercanada.Radio105964" +
                            ".PlaylistManager.broadcast.PLAYLIST_LOADED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so receivers that call getCurrentPlaylist get
                    // the new playlist.
                    Radio105964_PlaylistManager.currentPlaylist = loadedPlaylist;
                    newIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager" +
                            ".extra.FILENAME", filename);
                    newIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager" +
                            ".extra.PLAYLIST_ID", loadedPlaylist.id);
                    broadcastManager.sendBroadcast(newIntent);
                }
            } else if ("com.fenvanix.vancouvercanada.Radio105964.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on this snapshot, so a setCurrentPlaylist call during expansion
                // does not change its input.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistToExpandId = playlist.id;
                Playlist expandedPlaylist = null;
                // Each of the four resource ids defaults to 0 when absent, and getStringArray
                // throws Resources.NotFoundException for an id that does not exist, so callers
                // must supply all four.
                final int filesResId = intent.getIntExtra("com.fenvanix" +
                        ".vancouvercanada.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.fenvanix" +
                        ".vancouvercanada.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descResId = intent.getIntExtra("com.fenvanix" +
                        ".vancouvercanada" +
                        ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int typeResId = intent.getIntExtra("com.fenvanix" +
                        ".vancouvercanada" +
                        ".PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.fenvanix.vancouvercanada" +
                        ".PlaylistManager" +
                        ".extra.FILENAME");
                // An empty filename turns saving off. A missing filename is null, which passes
                // this check but is then rejected by savePlaylist with ERROR_SAVING.
                final boolean saveAfterExpand = !"".equals(filename)
                        && intent.getBooleanExtra("com.fenvanix.vancouvercanada" +
                        ".PlaylistManager" +
                        ".extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else {
                    if (playlist!=null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Held in the field so a CANCEL or onDestroy can stop it. It takes the
                            // playlist's id, name and metadata, then builds from four parallel
                            // resource arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descResId);
                                final String[] trackTypes = resources.getStringArray(typeResId);
                                expander.description = playlist.description;
                                expander.creator = playlist.creator;
                                expander.info = playlist.info;
                                expander.author = playlist.author;
                                expandedPlaylist = expander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                }
                // Cancellation during expansion takes precedence over any playlist that was built.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the snapshot taken before expansion.
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist == null) {
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                        return;
                    }
                    final Intent newIntent = new Intent();
                    newIntent.setAction("com.fenvanix.vancouvercanada.Radio105964" +
                            ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before PLAYLIST_EXPANDED is sent, and any save
                    // follows the broadcast, so PLAYLIST_SAVED arrives after it.
                    Radio105964_PlaylistManager.currentPlaylist = expandedPlaylist;
                    newIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager" +
                            ".extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(newIntent);
                    if (saveAfterExpand) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                }
            } else if ("com.fenvanix.vancouvercanada.Radio105964.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds when this request runs; savePlaylist sets
                // SAVING again or replaces it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Radio105964_PlaylistManager.currentPlaylist, intent
                        .getStringExtra("com.fenvanix.vancouvercanada" +
                                ".PlaylistManager.extra.FILENAME"));
            } else if ("com.fenvanix.vancouvercanada.Radio105964.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, so a CANCEL takes effect at once
     * instead of waiting behind queued work. The intent is still passed to super, which queues it
     * like any other.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.fenvanix.vancouvercanada.Radio105964.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
