/*
 * Runs playlist loading, expansion and saving as queued work: onHandleIntent takes one request
 * intent at a time on the worker thread and reports each outcome as a local broadcast. Progress is
 * kept in the status field and mirrored into private shared preferences, so the static readStatus
 * helpers can answer from any component. The loaded or expanded playlist lives in the static
 * currentPlaylist, which expand and save read, so a load or expand must come first. Cancel
 * requests skip the queue through onStartCommand.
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

public class Radio105945_PlaylistManager extends IntentService {

    /**
     * Each action is the shared prefix plus a suffix; onHandleIntent and onStartCommand compare
     * incoming actions with these exact strings.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * Name of the private preferences file that holds the last status under STATUS_PREFERENCE_KEY.
     */
    private static final String STATUS_SETTING = "com.fenvanix.vancouvercanada.Radio105945.PlaylistManager";

    private static final String STATUS_PREFERENCE_KEY = "STATUS";



    // Current state of loading, expanding or saving; also stored in shared preferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;    // Default setting

    /**
     * Static, so it outlives a single service instance; load and expand write it, and expand and
     * save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * This flag, the loader and the expander are written by onStartCommand and onDestroy on the
     * main thread and read by the worker thread, so volatile makes a cancel visible to running
     * work.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save, which is replaced on each call, so that
     * cancellation can reach it.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Radio105945_PlaylistManager() {
        super("Radio105945_PlaylistManager");
    }

    /**
     * Returns the playlist only when the load succeeds and passes the age check; cancelled,
     * failed, missing or stale files give null, with the reason left in status for onHandleIntent
     * to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistIo = new Playlist.PlaylistLoader();

        if (playlistIo != null) try {
            // Taken before loading, so the age is measured from when the request started.
            long targetTimestamp = System.currentTimeMillis();
            playlistIo.load(this, filename);
            if (playlistIo.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            // Cancelled and failed loads both return null here; the caller tells them apart
            // through the loader's state and the status.
            if (playlistIo.isCancelled() || playlistIo.isFailed()) return playlist;
            long itemAge = targetTimestamp - playlistIo.timestamp;
            // A maxAgeMillis of zero or less turns the check off. With the one-day default of
            // 86400000, a file stamped 90000000 ms before the start gives itemAge 90000000, which
            // is over the limit, so it is marked STALE and null is returned; a timestamp later
            // than the start gives a negative age and is also STALE.
            if (maxAgeMillis > 0 && (itemAge < 0 || itemAge > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = playlistIo.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent stores it in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so callers with no reference to
     * the service still see progress. It returns UNKNOWN when the key was never written, and
     * valueOf throws IllegalArgumentException for a stored name that is not an enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences playlistSettings;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if ((playlistSettings = context.getSharedPreferences(STATUS_SETTING, Context.MODE_PRIVATE)) != null && playlistSettings.contains(STATUS_PREFERENCE_KEY)) {
            status = PlaylistStatus.valueOf(playlistSettings.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }


    /**
     * Updates the field that broadcasts report and persists the same value with commit, which
     * writes synchronously, so readStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences playlistSettings;
        if ((playlistSettings = getSharedPreferences(STATUS_SETTING, Context.MODE_PRIVATE)) != null) {
            SharedPreferences.Editor editor = playlistSettings.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFERENCE_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so setStatus has to be called before this; the filename
     * and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcastIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) broadcastIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return "com.fenvanix.vancouvercanada.Radio105945.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sets the max age to 0, which turns off the staleness check in loadPlaylist, so the file is
     * accepted however old; an intent that lacks this extra falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent downloadIntent = new Intent(ACTION_LOAD, null, context, Radio105945_PlaylistManager.class);
        downloadIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
        downloadIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return downloadIntent;
    }

    /**
     * Like the other status helpers, this reflects the last persisted value, which stays SAVING or
     * EXPANDING until the next setStatus.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance and used by every broadcast path.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading or expanding still in progress; a running save is left alone
        if (status != PlaylistStatus.SAVING && playlistIo != null && (playlistIo.isRunning() || playlistIo.isPending())) {
            playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets LOADING first and then ends with exactly one of an error, PLAYLIST_LOADED
            // or PLAYLIST_NOT_LOADED broadcast.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                long maxAgeMillis = intent.getLongExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    Playlist loadPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled run reports
                    // CANCELLED_LOADING even when loadPlaylist left another status.
                    if (cancelled || (playlistIo != null && playlistIo.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadPlaylist != null) {
                        if (loadPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = loadPlaylist;
                            broadcastIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    } else {
                        // Reached when loadPlaylist returned null without a cancel; the STATUS
                        // extra tells receivers whether the file was missing, stale or unreadable.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND builds a new playlist from the current one's id, name and metadata plus
                // four string-array resources, then makes it the current playlist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Radio105945_PlaylistManager.getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;

                // Look for the following int and String "extras" from the Intent
                int filesResId = intent.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME");
                // Save the expanded playlist afterwards when asked to and the file name isn't empty
                boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));


                Playlist expandedPlaylist = null;

                // A cancel received before this point skips the build entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else {
                    // Actually do the expansion
                    if (playlist != null && playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                // All four resource ids must name string arrays; getStringArray
                                // throws Resources.NotFoundException for an id that names no
                                // array.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.creator = playlist.creator;
                                expander.info = playlist.info;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Checked first, so a cancelled expansion never replaces currentPlaylist even if
                // build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    // Broadcast the fact that the playlist was expanded.
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one, so a later SAVE writes
                        // it.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs inline on this worker thread, moving the status on from
                    // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds; with nothing loaded, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Radio105945_PlaylistManager.getCurrentPlaylist();
                savePlaylist(playlist, intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME"));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Writes the playlist through a loader that wraps it and sends PLAYLIST_SAVED or an error
     * broadcast. A null playlist or a null or empty filename fails at once; a null filename also
     * arrives from expand when SAVE_AFTER_EXPANDING is set with no FILENAME extra, because the
     * empty-string check there lets null through.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Kept in playlistIo so onStartCommand can mark it cancelled, while onDestroy leaves it
        // alone as long as the status is SAVING.
        playlistIo = new Playlist.PlaylistLoader(playlist);
        if (playlistIo == null) return;

        try {
            playlistIo.save(this, filename);
            // Reached only when save returns without throwing IOException.
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", filename);

            broadcastManager.sendBroadcast(broadcastIntent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are acted on right away instead of waiting in the work queue
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Stays set for this service instance, and onHandleIntent checks it on the worker
            // thread.
            cancelled = true;
            // Stop any loading or expansion that is still running
            if (playlistIo != null) {
                playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }
            // Stops the service, which leads to onDestroy and its own cancellation of the loader
            // and expander.
            stopSelf();
        }

        // The cancel intent still goes to super, which queues it; onHandleIntent then does nothing
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
