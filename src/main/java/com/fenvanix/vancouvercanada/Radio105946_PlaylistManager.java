/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file, EXPAND rebuilds the current playlist from four string-array resources, and SAVE
 * writes it to a file; EXPAND can also save afterwards. The result is kept in a static field, so a
 * LOAD must succeed (or setCurrentPlaylist be called) before EXPAND or SAVE can work. Each step
 * records a PlaylistStatus in a field and in shared preferences, where the static is* helpers read
 * it, and results go out as local broadcasts.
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

public class Radio105946_PlaylistManager extends IntentService {
    // Actions, broadcasts and extras handled by this service
    public static final String ACTION_LOAD = "com.fenvanix.vancouvercanada.Radio105946.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.fenvanix.vancouvercanada.Radio105946.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.fenvanix.vancouvercanada.Radio105946.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.fenvanix.vancouvercanada.Radio105946.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.fenvanix.vancouvercanada.Radio105946.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.fenvanix.vancouvercanada.Radio105946.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.fenvanix.vancouvercanada.Radio105946.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.fenvanix.vancouvercanada.Radio105946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR =
            "com.fenvanix.vancouvercanada.Radio105946.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String PREFERENCES_NAME = "com.fenvanix.vancouvercanada.Radio105946.PlaylistManager";
    public static final String KEY_STATUS = "STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty, and is shared with the static getter and setter; it is null until a load
     * succeeds or setCurrentPlaylist is called.
     */
    private static Playlist current_playlist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * the handle methods run on the worker thread. playlistLoader is also reused by savePlaylist,
     * so it may hold either a loading or a saving loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so after one CANCEL every later load or expand handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Radio105946_PlaylistManager() {
        super("Radio105946_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so the file's timestamp is
     * ignored.
     */
    static Intent createLoadIntent(Context parent, String filename) {
        Intent loader_Intent = new Intent(ACTION_LOAD, null, parent, Radio105946_PlaylistManager.class);
        loader_Intent.putExtra(EXTRA_FILENAME, filename);
        loader_Intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loader_Intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result and error is sent through this manager, so it must exist before any intent
        // is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onHandleIntent would only see CANCEL after the job in progress had finished, whereas
        // this runs on the main thread while the worker is busy. The intent still goes on to super
        // and is queued, where onHandleIntent ignores it.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(this.playlistLoader != null)
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(this.playlistExpander != null)
                this.playlistExpander.cancel();
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, playlistLoader holds the loader created by savePlaylist, so it is left
        // alone; otherwise a running or pending load is cancelled, as is any running or pending
        // expansion.
        if(this.status != PlaylistStatus.SAVING) {
            if(this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending()))
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending()))
            this.playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if( ACTION_LOAD.equals(action) )
                this.handleLoadPlaylist(intent);
            else if( ACTION_EXPAND.equals(action) )
                this.handleExpandPlaylist(intent);
            else if ( ACTION_SAVE.equals(action) )
                this.handleSavePlaylist(intent);
            else if ( ACTION_CANCEL.equals(action) )
                ;   //for cancelling, it's practically unfeasible to use onHandleIntent; onStartCommand is used, instead
        }
    }

    private void handleLoadPlaylist(Intent intent) {
        // Set first so readStatus callers see the load as under way even if it fails at once.
        this.setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, files older than 86400000 ms (24 hours) count as stale;
        // createLoadIntent passes 0 instead.
        final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

        if(filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
            return;
        }

        Playlist loaded_Playlist = loadPlaylist(filename, max_age_millisecs);

        // Checked after the load returns because CANCEL can arrive while it runs; the expander
        // test also sees an expander left by an earlier EXPAND in this instance.
        if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
                (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
            this.setStatus(PlaylistStatus. CANCELLED_LOADING);
            this.broadcastError(filename, null);
        } else if(loaded_Playlist == null) {
            Intent loaded_Intent = new Intent();
            loaded_Intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            loaded_Intent.addCategory(Intent.CATEGORY_DEFAULT);
            loaded_Intent.putExtra(EXTRA_STATUS, this.status.name());
            loaded_Intent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(loaded_Intent);
        } else if(loaded_Playlist != null) {
            Intent loaded_Intent = new Intent();
            loaded_Intent.setAction(BROADCAST_PLAYLIST_LOADED);
            loaded_Intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast so receivers that call getCurrentPlaylist see the new
            // playlist.
            current_playlist = loaded_Playlist;

            loaded_Intent.putExtra(EXTRA_FILENAME, filename);
            loaded_Intent.putExtra(EXTRA_PLAYLIST_ID, loaded_Playlist.id);
            this.broadcastManager.sendBroadcast(loaded_Intent);
        }
    }

    private void handleExpandPlaylist(Intent intent) {
        this.setStatus(PlaylistStatus.EXPANDING);

        Playlist pl_to_expand, expanded_pl = null;
        // EXPAND works on whatever the last load, expansion or setCurrentPlaylist left in the
        // static field.
        pl_to_expand = Radio105946_PlaylistManager.current_playlist;

        if(pl_to_expand == null) {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
        }

        String pl_to_expand_id = pl_to_expand.id;

        // Ids default to 0, which is no valid resource, so the caller must supply all four array
        // ids for getStringArray to succeed.
        final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // !"".equals(null) is true, so a missing filename with the flag set still tries to save,
        // and savePlaylist then reports ERROR_SAVING.
        boolean save_after_expanding = ( !"".equals(filename) ) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false );

        // A CANCEL already seen by this instance skips building an expander at all.
        if( cancelled ) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, pl_to_expand.id);
        } else if(pl_to_expand != null) {
            final Resources resources = this.getResources();
            if(resources != null) {
                this.playlistExpander =
                        new Playlist.PlaylistExpander(pl_to_expand.id, pl_to_expand.name);
                if(this.playlistExpander != null) {
                    final String[] files = resources.getStringArray(files_res_id);
                    final String[] titles = resources.getStringArray(titles_res_id);
                    final String[] descriptions = resources.getStringArray(descriptions_res_id);
                    final String[] track_types = resources.getStringArray(track_types_res_id);
                    // The built playlist takes id and name from the constructor and this metadata
                    // from the current playlist.
                    this.playlistExpander.description = pl_to_expand.description;
                    this.playlistExpander.author = pl_to_expand.author;
                    this.playlistExpander.creator = pl_to_expand.creator;
                    this.playlistExpander.info = pl_to_expand.info;

                    expanded_pl = this.playlistExpander
                            .expand(files, titles, descriptions, track_types)
                            .build();
                }
            }
        }

        // The expander may have been cancelled from onStartCommand while expand or build was
        // running, so this check comes before the result is used.
        if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, pl_to_expand_id);
        } else if(expanded_pl != null) {
            this.setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the playlist as it was before expansion, since current_playlist is
            // only replaced below.
            AudioService.onPlaylistExpanded(pl_to_expand);

            if(expanded_pl != null) {
                Intent expanded_Intent = new Intent();
                expanded_Intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expanded_Intent.addCategory(Intent.CATEGORY_DEFAULT);
                current_playlist = expanded_pl;

                expanded_Intent.putExtra(EXTRA_PLAYLIST_ID, expanded_pl.id);
                this.broadcastManager.sendBroadcast(expanded_Intent);
            }

            // The save runs inline on this worker thread after the expanded broadcast and sets its
            // own SAVING, SAVED or ERROR_SAVING status.
            if(save_after_expanding) {
                this.savePlaylist(expanded_pl, filename);
            }
        } else {
            // Reached when nothing was built, for example when getResources returned null or a
            // CANCEL skipped the expansion.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, pl_to_expand_id);
        }
    }

    private void handleSavePlaylist(Intent intent) {
        // SAVE writes the static current playlist; with none set, savePlaylist reports
        // ERROR_SAVING.
        this.setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        this.savePlaylist(this.current_playlist, filename);
    }

    /**
     * Every ACTION_ and BROADCAST_ string starts with this prefix; the EXTRA_ keys do not, as they
     * lack the Radio105946 segment.
     */
    public static String getActionPrefix() {
        return "com.fenvanix.vancouvercanada.Radio105946.PlaylistManager.";
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = Radio105946_PlaylistManager.readStatus(context);

        // EXPANDING counts as loading, so this stays true through a follow-up expansion.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = Radio105946_PlaylistManager.readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = Radio105946_PlaylistManager.readStatus(context);

        // EXPANDING also counts as saving, since an EXPAND may end in a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist pl = null;
        PlaylistStatus new_status;
        // Stored in the field before loading so onStartCommand and onDestroy can cancel it
        // mid-load.
        playlistLoader = new Playlist.PlaylistLoader();

        if(playlistLoader == null)
            return pl;

        try {
            // Taken before the load so time spent reading does not add to the file's age.
            long now = System.currentTimeMillis();
            //first load the playlist file
            playlistLoader.load(this, filename);
            if(playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                pl = null;
                // A cancelled load that did not fail leaves the status at LOADING;
                // handleLoadPlaylist detects the cancellation itself.
                if(playlistLoader.isFailed())
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
            } else {
                long age_millisecs = now - playlistLoader.timestamp;
                // A limit of 0 or less skips the check. Otherwise a future timestamp (negative
                // age) or one past the limit is STALE: with the default, a file saved 90000000 ms
                // ago has age 90000000 > 86400000 and is rejected.
                if(max_age_millisecs > 0 &&
                        (age_millisecs < 0 || age_millisecs > max_age_millisecs)) {
                    //won't load the file because it's old
                    pl = null;
                    this.setStatus(PlaylistStatus.STALE);
                } else {
                    //and next populate the playlist
                    pl = playlistLoader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(pl);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException subclasses IOException and is caught first, mapping to
            // NOT_FOUND while other I/O errors map to ERROR_LOADING.
            pl = null;
            new_status = PlaylistStatus.NOT_FOUND;
            this.setStatus(new_status);
        } catch(IOException e) {
            e.printStackTrace();
            pl = null;
            new_status = PlaylistStatus.ERROR_LOADING;
            this.setStatus(new_status);
        }

        return pl;
    }

    private void savePlaylist(Playlist pl_to_save, String new_filename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING before the
        // loader is touched.
        if(pl_to_save == null || new_filename == null || "".equals(new_filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(new_filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Replaces playlistLoader with one wrapping the playlist; while status is SAVING,
        // onDestroy leaves it running.
        this.playlistLoader = new Playlist.PlaylistLoader(pl_to_save);
        if(this.playlistLoader == null)
            return;

        try {
            this.playlistLoader.save(this, new_filename);
            // SAVED is set before the broadcast so receivers reading the status see the finished
            // save.
            this.setStatus(PlaylistStatus.SAVED);
            Intent saved_Intent;
            saved_Intent = new Intent();
            saved_Intent.setAction(BROADCAST_PLAYLIST_SAVED);
            saved_Intent.addCategory(Intent.CATEGORY_DEFAULT);
            saved_Intent.putExtra(EXTRA_FILENAME, new_filename);
            this.broadcastManager.sendBroadcast(saved_Intent);
        } catch(IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(new_filename, null);
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus new_status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        // With no stored key the result is UNKNOWN; a stored string that is not a PlaylistStatus
        // constant name makes valueOf throw IllegalArgumentException.
        if(preferences != null && preferences.contains(KEY_STATUS))
            new_status = PlaylistStatus.valueOf(
                    preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        return new_status;
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds this instance's broadcasts and onDestroy; the preference, written with
        // commit so it is stored before returning, lets readStatus see it from other components.
        this.status = status;
        final SharedPreferences preferences =
                this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if(preferences != null) {
            final android.content.SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String plid_to_expand) {
        Intent nottoload_Intent = new Intent();
        nottoload_Intent.setAction(BROADCAST_ERROR);
        nottoload_Intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status set just before this call lets receivers tell, say, CANCELLED_EXPANDING from
        // ERROR_EXPANDING under the same ERROR action.
        nottoload_Intent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null)
            nottoload_Intent.putExtra(EXTRA_FILENAME, filename);

        if(plid_to_expand != null)
            nottoload_Intent.putExtra(EXTRA_PLAYLIST_ID, plid_to_expand);

        this.broadcastManager.sendBroadcast(nottoload_Intent);
    }

    /**
     * Supplies the playlist a later EXPAND or SAVE works on without a LOAD.
     */
    static void setCurrentPlaylist(Playlist pl) {
        Radio105946_PlaylistManager.current_playlist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return Radio105946_PlaylistManager.current_playlist;
    }
}
