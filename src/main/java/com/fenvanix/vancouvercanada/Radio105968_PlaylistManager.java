/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a fuller playlist from string-array resources, and SAVE writes the shared playlist to a file.
 * Actions pass results to each other through the static loadedPlaylist, so EXPAND and SAVE act on
 * whatever the last successful LOAD or EXPAND stored there. Each step records a PlaylistStatus
 * both in a field and in shared preferences, and reports its outcome through local broadcasts
 * whose error intents carry that status. A CANCEL intent is caught in onStartCommand on the main
 * thread and stops the current loader or expander through the shared volatile fields.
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

public class Radio105968_PlaylistManager
extends IntentService {
  /**
   * Shared by every instance and read by other classes through getLoadedPlaylist; LOAD and EXPAND
   * replace it only on success, and SAVE reads it.
   */
  private static Playlist loadedPlaylist;
  /**
   * Written on the worker thread for the current job and read on the main thread by onStartCommand
   * and onDestroy so they can cancel it.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND this instance
   * handles ends as cancelled; a LOAD still reads the file first.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Mirrors the last setStatus call so broadcasts can read the status without going to shared
   * preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio105968_PlaylistManager() {
    super("Radio105968_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105968.PlaylistManager.action.LOAD", null, context, Radio105968_PlaylistManager.class);
    intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", fileName);
    // A max age of 0 turns off the staleness check in loadPlaylist, so the file is used however
    // old it is.
    intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the load is cancelled, fails, finds a stale file, finds no file or hits an
   * I/O error. On cancel the status is left at LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAge) {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader playlistLoader = this.loader;
    Playlist playlist = null;
    if (playlistLoader != null) {
      try {
        // now is taken before the read, so age is measured from when the load started.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        // A cancelled load returns null here; onHandleIntent then sees the loader's cancel flag
        // and records CANCELLED_LOADING.
        if (this.loader.isCancelled()) return playlist;
        if (this.loader.isFailed()) {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          return playlist;
        }
        // Example: now 10,000 and timestamp 4,000 give age 6,000; with maxAge 5,000 the file is
        // STALE, while with maxAge 0 it is used.
        long age = now - this.loader.timestamp;
        // A positive max age rejects files that are older than it or dated in the future
        if (maxAge <= 0 || age >= 0 && age <= maxAge) {
          playlist = this.loader.getPlaylist(this);
          this.setStatus(PlaylistStatus.FRESH);
          // AudioService hears of the playlist before the PLAYLIST_LOADED broadcast, which
          // onHandleIntent sends later.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        this.setStatus(PlaylistStatus.STALE);
        return null;
      }
      catch (FileNotFoundException e) {
        this.setStatus(PlaylistStatus.NOT_FOUND);
        return playlist;
      }
      catch (IOException e) {
        e.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
    }
    return playlist;
  }

  /**
   * Reads the status that setStatus persisted, giving UNKNOWN when none was ever stored; valueOf
   * throws IllegalArgumentException if the stored name is not a PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.fenvanix.vancouvercanada.Radio105968.PlaylistManager", 0);
    if (sharedPreferences == null) return playlistStatus;
    if (!sharedPreferences.contains("STATUS")) return playlistStatus;
    return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
  }

  /**
   * Every action and broadcast name in this class starts with this prefix; extra names use a
   * different prefix without Radio105968.
   */
  public static String getActionPrefix() {
    return "com.fenvanix.vancouvercanada.Radio105968.PlaylistManager.";
  }

  /**
   * Replaces the shared playlist that the next EXPAND or SAVE intent works on.
   */
  static void setLoadedPlaylist(Playlist playlist) {
    Radio105968_PlaylistManager.loadedPlaylist = playlist;
  }

  /**
   * Needs a non-null playlist and a non-empty name; otherwise, or when save throws IOException, it
   * ends as ERROR_SAVING with an ERROR broadcast. The loader field now holds a saving loader,
   * which onDestroy leaves running while the status is SAVING.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if (playlist != null && fileName != null && !"".equals(fileName)) {
      this.setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try {
        this.loader.save(this, fileName);
        this.setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.fenvanix.vancouvercanada.Radio105968.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    this.setStatus(PlaylistStatus.ERROR_SAVING);
    this.broadcastError(fileName, null);
  }

  // The status is also persisted so that other components can query it
  private void setStatus(PlaylistStatus playlistStatus) {
    this.status = playlistStatus;
    SharedPreferences sharedPreferences = this.getSharedPreferences("com.fenvanix.vancouvercanada.Radio105968.PlaylistManager", 0);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("STATUS", playlistStatus.name());
        // commit blocks until the value is written, so the status is stored before any broadcast
        // that follows it.
        editor.commit();
      }
    }
  }

  /**
   * Takes the status from the field, so callers must set the failure status first; receivers tell
   * which action failed from the STATUS extra, and file name and id are added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.fenvanix.vancouvercanada.Radio105968.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * These checks read the persisted status rather than the field, so they need no service instance
   * and reflect the last status written, even one left by an earlier run.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    if (Radio105968_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
      return true;
    }
    return false;
  }

  /**
   * True only for LOADING or EXPANDING; every other status, UNKNOWN included, gives false.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = Radio105968_PlaylistManager.readStatus(contextWrapper);
    if (playlistStatus != PlaylistStatus.LOADING) {
      if (playlistStatus != PlaylistStatus.EXPANDING) return false;
    }
    return true;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = Radio105968_PlaylistManager.readStatus(contextWrapper);
    if (playlistStatus != PlaylistStatus.SAVING) {
      if (playlistStatus != PlaylistStatus.EXPANDING) return false;
    }
    return true;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set up before any intent is handled, since every branch of onHandleIntent broadcasts through
    // it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish
    if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
      // Setting CANCELLED is what isCancelled later reports in loadPlaylist and onHandleIntent.
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.fenvanix.vancouvercanada.Radio105968.PlaylistManager.action.LOAD".equals(action)) {
        // Persisted first so isLoadingOrExpanding reports true for the whole read.
        this.setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME");
        // Without the extra the max age is 86400000 ms, which is 24 hours.
        long maxAge = intent.getLongExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A null or empty name ends as ERROR_LOADING without touching any file.
        if (fileName != null && !"".equals(fileName)) {
          Playlist playlist = this.loadPlaylist(fileName, maxAge);
          // Cancellation is checked after the load returns, from three sources: the service-wide
          // flag, the loader, or an expander left from an earlier EXPAND. Any of them turns the
          // result into CANCELLED_LOADING even when a playlist was read.
          if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
            if (playlist != null) {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.fenvanix.vancouvercanada.Radio105968.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory("android.intent.category.DEFAULT");
              // The static is set before the broadcast so receivers calling getLoadedPlaylist get
              // this playlist.
              Radio105968_PlaylistManager.loadedPlaylist = playlist;
              loadedIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", fileName);
              loadedIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(loadedIntent);
              return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.fenvanix.vancouvercanada.Radio105968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            // STATUS carries whatever loadPlaylist last set, such as NOT_FOUND or STALE.
            notLoadedIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          this.setStatus(PlaylistStatus.CANCELLED_LOADING);
          this.broadcastError(fileName, null);
          return;
        }
        this.setStatus(PlaylistStatus.ERROR_LOADING);
        this.broadcastError(fileName, null);
        return;
      }
      // Works on the shared playlist from an earlier LOAD; with none it ends as ERROR_EXPANDING
      // and the error broadcast carries no id.
      if ("com.fenvanix.vancouvercanada.Radio105968.PlaylistManager.action.EXPAND".equals(action)) {
        this.setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = Radio105968_PlaylistManager.loadedPlaylist;
        if (playlist != null) {
          String playlistId = playlist.id;
          boolean saveAfterExpanding = false;
          // Resource ids default to 0 when their extras are missing.
          int filesResId = intent.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME");
          // A null file name passes this test; savePlaylist then ends as ERROR_SAVING.
          if (!"".equals(fileName) && intent.getBooleanExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
            saveAfterExpanding = true;
          }
          Playlist expandedPlaylist;
          if (this.cancelled) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlist.id);
            expandedPlaylist = null;
          } else if (playlist != null) {
            Resources resources = this.getResources();
            if (resources != null) {
              // Stored in the field before expanding so onStartCommand and onDestroy can cancel it
              // mid-run.
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (this.expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = this.expander;
                // The expander gets the loaded playlist's id and name through its constructor and
                // these four values here.
                playlistExpander.description = playlist.description;
                playlistExpander.author = playlist.author;
                playlistExpander.creator = playlist.creator;
                playlistExpander.info = playlist.info;
                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              } else {
                expandedPlaylist = null;
              }
            } else {
              expandedPlaylist = null;
            }
          } else {
            expandedPlaylist = null;
          }
          // A cancel during expand wins over any built result, so a playlist built before the
          // cancel is dropped and the shared playlist is left as it was.
          if (this.expander != null && this.expander.isCancelled()) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null) {
            this.setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.fenvanix.vancouvercanada.Radio105968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            // Replaced before the broadcast, so receivers and the save that may follow see the
            // expanded playlist.
            Radio105968_PlaylistManager.loadedPlaylist = expandedPlaylist;
            expandedIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
            // Saving runs in the same job after PLAYLIST_EXPANDED is sent, moving the status on to
            // SAVING and then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              this.savePlaylist(expandedPlaylist, fileName);
              return;
            }
          } else {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistId);
          }
          return;
        }
        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        this.broadcastError(null, null);
        return;
      }
      if ("com.fenvanix.vancouvercanada.Radio105968.PlaylistManager.action.SAVE".equals(action)) {
        // With no loaded playlist, savePlaylist ends as ERROR_SAVING.
        this.setStatus(PlaylistStatus.SAVING);
        this.savePlaylist(Radio105968_PlaylistManager.loadedPlaylist, intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME"));
        return;
      }
      "com.fenvanix.vancouvercanada.Radio105968.PlaylistManager.action.CANCEL".equals(action);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Cancellation is handled here because onHandleIntent runs the queued work one intent at a time
    if (intent != null && "com.fenvanix.vancouvercanada.Radio105968.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      this.stopSelf();
    }
    // The CANCEL intent is still handed to super, which queues it; onHandleIntent takes no action
    // for it.
    return super.onStartCommand(intent, flags, startId);
  }
}
