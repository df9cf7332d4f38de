package com.fenvanix.vancouvercanada;

import android.annotation.SuppressLint;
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
 * A service for loading and expanding the playlist, and saving it
 * to a file.
 */
public class Radio105947_PlaylistManager extends IntentService
{
  /**
   * Key under which setStatus writes the status name and readStatus reads it back, in the
   * preferences file named by Radio105947_ACTION_PLAYLIST_MANAGER_PREFERENCES.
   */
  static final String _STATUS = "STATUS";
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  volatile private Playlist.PlaylistLoader loader;
  volatile private Playlist.PlaylistExpander expander;
  volatile private boolean cancelled;
  private LocalBroadcastManager broadcaster;
  /**
   * Static, so the playlist outlives each service instance; ACTION_EXPAND and ACTION_SAVE work on
   * whatever an earlier load or setPlaylist left here.
   */
  static private Playlist currentPlaylist;

  public Radio105947_PlaylistManager()
  {
    super("Radio105947_PlaylistManager");
  }

  /**
   * Creates an Intent to load the playlist with a certain file name.
   * 
   * @param context The context from which to initialise the Intent
   * @param playlistFileName The playlist to load
   * @return A fully-configured Intent for loading the playlist
   */
  static Intent createLoadIntent(final Context context,
    final String playlistFileName)
  {
    Intent intent = new Intent(Radio105947_ACTION_LOAD, null,
        context, Radio105947_PlaylistManager.class);

    intent
      .putExtra(Radio105947_EXTRA_FILENAME, playlistFileName);
    // A max age of 0 switches off the age check in loadPlaylist, so an explicit load accepts the
    // file however old it is, instead of the one-day default.
    intent.putExtra(Radio105947_EXTRA_MAX_AGE_MILLISECS,
            0l);

    return intent;
  }

  /**
   * Loads the specified playlist from a file.
   * 
   * @param playlistFileName
   *        The complete file path
   * @param maxAgeMilliSecs
   *        The maximum number of milliseconds before the source file
   *        should be assumed to be out of date
   * @return The loaded playlist, or null if it couldn't be loaded or
   *         was too old
   */
  
  private Playlist loadPlaylist(
          final String playlistFileName, final long maxAgeMilliSecs)
  {
    Playlist playlist = null;

    // Kept in a field so onStartCommand and onDestroy can mark this loader cancelled while load()
    // runs on the worker thread.
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // The time is taken before loading, so a slow load does not make the file look older than
        // it was when the request started.
        long currentTimeMilliSecs = System.currentTimeMillis();

        loader.load(this, playlistFileName);

        // A cancelled load falls through with playlist still null and the status left at
        // LOADING; a failed one is marked ERROR_LOADING.
        if (! loader.isCancelled() && ! loader.isFailed())
        {
          // A negative age means the file timestamp lies after the time taken above; it counts as
          // stale unless the age check is off.
          long fileAgeMilliSecs = currentTimeMilliSecs - loader.timestamp;
          // A max age of zero or below accepts any file. Otherwise the age must fall in
          // 0..maxAgeMilliSecs, e.g. a file 90,000,000 ms old fails the 86,400,000 ms default.
          if (! (0l < maxAgeMilliSecs)
            || ((fileAgeMilliSecs >= 0) && (fileAgeMilliSecs <= maxAgeMilliSecs)))
          {

            playlist = loader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            // The playlist file that's been loaded is too old.

            setStatus(PlaylistStatus.STALE);
            playlist = null;
          }
        }
        else if (loader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        // A missing file is reported separately from other read errors, so callers can tell
        // "nothing saved yet" from "could not read".
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Reads the playlist's status from its shared preferences file.
   * 
   * @param context The context from which to query the preferences
   * @return The playlist's status at the time of the latest update
   */
  static PlaylistStatus readStatus(final ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context
        .getSharedPreferences(Radio105947_ACTION_PLAYLIST_MANAGER_PREFERENCES,
          Context.MODE_PRIVATE);

    if (null != preferences)
    {
      // The stored name must match a PlaylistStatus constant, or valueOf throws
      // IllegalArgumentException.
      if (preferences.contains(_STATUS))
      {
        status =
            PlaylistStatus.valueOf(preferences.getString(_STATUS,
                PlaylistStatus.UNKNOWN.name()));
      }
    }

    return status;
  }

  /**
   * The name of a preference file for storing playlist-related data.
   */
  static final String Radio105947_ACTION_PLAYLIST_MANAGER_PREFERENCES =
          "com.fenvanix.vancouvercanada.Radio105947.PlaylistManager";

  /**
   * Returns the action prefix.
   * @return The action prefix tag for intents
   */
  static public String Radio105947ActionPrefix()
  {
    final String ACTION_PREFIX =
          "com.fenvanix.vancouvercanada.Radio105947.PlaylistManager.";

    return ACTION_PREFIX;
  }

  /**
   * Sets the current playlist to the given value.
   * @param playlist The playlist to become the current one
   */
  static void setPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Must stay above the action constants below, because static fields are set up in the order they
   * appear.
   */
  static private final String ACTION_PREFIX = Radio105947ActionPrefix();
  private static final String Radio105947_ACTION_LOAD = ACTION_PREFIX
      + "action.LOAD";

  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String EXTRA_PREFIX =
      "com.fenvanix.vancouvercanada.PlaylistManager.extra.";

  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
      + "FILES_RES_ID";

  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
      + "TITLES_RES_ID";

  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
      + "DESCRIPTIONS_RES_ID";

  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
      + "TRACK_TYPES_RES_ID";

  private static final String Radio105947_EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
      + "MAX_AGE_MILLISECS";

  private static final String Radio105947_EXTRA_FILENAME = EXTRA_PREFIX
      + "FILENAME";

  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
      + "SAVE_AFTER_EXPANDING";

  private static final String EXTRA_STATUS = EXTRA_PREFIX
      + "STATUS";

  private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX
      + "broadcast.PLAYLIST_LOADED";

  private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX
      + "broadcast.PLAYLIST_SAVED";

  private static final String ACTION_ERROR =
          ACTION_PREFIX + "broadcast.ERROR";

  /**
   * The default maximum number of milliseconds since the playlist was last
   * loaded, beyond which it needs to be re-loaded automatically.
   */
  private static final long MAX_AGE_DEFAULT_MILLISECS = 1000l * 60l * 60l * 24l;

  private static final String ACTION_PLAYLIST_NOT_LOADED =
          ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  private static final String ACTION_PLAYLIST_EXPANDED =
          ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  @Override
  public void onCreate()
  {
    super.onCreate();

    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While saving, the loader is doing the writing, so it is left running to finish the file when
    // the service is destroyed.
    if (PlaylistStatus.SAVING != status)
    {
      if (null != loader)
      {
        if (loader.isPending() || loader.isRunning())
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }

    if ((null != expander) &&
        (expander.isPending() || expander.isRunning()))
    {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (null != intent)
    {
      final String action = intent.getAction();

      if (Radio105947_ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);

        final String playlistFileName =
            intent.getStringExtra(Radio105947_EXTRA_FILENAME);

        // createLoadIntent always sets 0 here, so the default applies only to intents built
        // elsewhere.
        final long maxAgeMilliSecs =
            intent.getLongExtra(Radio105947_EXTRA_MAX_AGE_MILLISECS, 
              MAX_AGE_DEFAULT_MILLISECS);

        if ((playlistFileName == null) || ("".equals(playlistFileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFileName, null);
        }
        else
        {
          Playlist playlist =
              loadPlaylist(playlistFileName, maxAgeMilliSecs);

          // Any cancel flag seen after loading turns the result into CANCELLED_LOADING, even when
          // a playlist was read.
          if ((!cancelled)
            && ((null == loader) || (! loader.isCancelled()))
            && ((null == expander) || (! expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                final Intent playlistLoadedIntent = new Intent();

                playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist is published before the broadcast, so receivers calling
                // getPlaylist() see it.
                Radio105947_PlaylistManager.currentPlaylist = playlist;
                playlistLoadedIntent.putExtra(Radio105947_EXTRA_FILENAME,
                  playlistFileName);
                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(playlistLoadedIntent);
              }
            }
            else
            {
              final Intent errorIntent = new Intent();

              errorIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status set inside loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING) tells
              // receivers why nothing loaded.
              errorIntent.putExtra(EXTRA_STATUS, status.name());
              errorIntent.putExtra(Radio105947_EXTRA_FILENAME, playlistFileName);
              broadcaster.sendBroadcast(errorIntent);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFileName, null);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // Note that a successful load is absolutely required, or
        // else there's nothing to expand.
        //
        // We also need to know the Android resource IDs of string arrays
        // that contain the playlists' files, titles, descriptions and
        // track types.
        //
        // Optionally, we may have a filename and a flag to indicate
        // whether the expanded file should be saved once it's been
        // expanded.

        Playlist oldPlaylist = currentPlaylist;

        if (oldPlaylist != null)
        {
          Playlist playlist = null;
          final String playlistId = oldPlaylist.id;

          final int playlistFilesResId =
            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int playlistTitlesResId =
            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int playlistDescriptionsResId =
            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int playlistTrackTypesResId = 
            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String playlistFileName = 
            intent.getStringExtra(Radio105947_EXTRA_FILENAME);
          // A null file name passes this test; savePlaylist turns it into ERROR_SAVING.
          final boolean saveAfterExpanding = 
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) &&
            (! "".equals(playlistFileName));

          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (oldPlaylist != null)
          {
            final Resources res = getResources();

            if (res != null)
            {
              expander =
                new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
              if (expander != null)
              {
                // Extras default to 0, which is not a valid resource ID, so getStringArray throws
                // Resources.NotFoundException when any ID is missing.
                final String[] files =
                  res.getStringArray(playlistFilesResId);
                final String[] titleTemplates =
                  res.getStringArray(playlistTitlesResId);
                final String[] descriptionTemplates =
                  res.getStringArray(playlistDescriptionsResId);
                final String[] trackTypes =
                  res.getStringArray(playlistTrackTypesResId);

                // The expander takes the header fields (description, author, creator, info)
                // from the current playlist.
                expander.description = oldPlaylist.description;
                expander.author = oldPlaylist.author;
                expander.creator = oldPlaylist.creator;
                expander.info = oldPlaylist.info;
                playlist = expander.expand(files, titleTemplates,
                    descriptionTemplates, trackTypes).build();
              }
            }
          }

          if ((null != expander) && expander.isCancelled())        
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);

            // Receives the playlist as it was before expansion; the expanded one replaces
            // currentPlaylist just below.
            AudioService.onPlaylistExpanded(oldPlaylist);

            if (playlist != null)
            {
              final Intent playlistLoadedIntent = new Intent();

              playlistLoadedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
              playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              Radio105947_PlaylistManager.currentPlaylist = playlist;
              playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(playlistLoadedIntent);
            }

            if (saveAfterExpanding)
            {
              savePlaylist(playlist, playlistFileName);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // savePlaylist sets SAVING again itself; this earlier call also covers the case where it
        // rejects its input at once.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(Radio105947_PlaylistManager.currentPlaylist, 
          intent.getStringExtra(Radio105947_EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancelling is handled in onStartCommand().
      }
    }
  }

  /**
   * Saves the playlist to the specified location.
   * @param playlist The playlist to be saved
   * @param playlistFileName The name of the file in which to save the playlist
   */
  private void savePlaylist(Playlist playlist, final String playlistFileName)
  {
    if ((playlist != null) && (playlistFileName != null) && (! "".equals(playlistFileName)))
    {
      setStatus(PlaylistStatus.SAVING);

      // Replaces any earlier loader, so a later cancel or onDestroy acts on this save, which
      // onDestroy leaves running while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
      {
        return;
      }
      else
      {
        try
        {
          loader.save(this, playlistFileName);
          setStatus(PlaylistStatus.SAVED);

          final Intent savedIntent = new Intent();

          savedIntent.setAction(ACTION_PLAYLIST_SAVED);
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra(Radio105947_EXTRA_FILENAME, playlistFileName);
          broadcaster.sendBroadcast(savedIntent);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(playlistFileName, null);
        }
      }
    }
    else
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistFileName, null);
    }
  }

  /**
   * Sets the playlist's status to one of the options defined in the status
   * enumeration type.
   * 
   * @param status The new status
   */
  @SuppressLint("CommitPrefEdits")
  private void setStatus(final PlaylistStatus status)
  {
    this.status = status;

    SharedPreferences preferences = getSharedPreferences(
        Radio105947_ACTION_PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);

    if (null != preferences)
    {
      SharedPreferences.Editor editor = preferences.edit();

      if (null != editor)
      {
        editor.putString(_STATUS, status.name());

        // commit() writes synchronously, so readStatus in another component sees the new value as
        // soon as this returns.
        editor.commit();
      }
    }
  }

  /**
   * Broadcasts an error that occurred while the service was running.
   * @param fileName The name of the file which was the source of the
   *        problem
   * @param errorSource The ID of the playlist which was the source of the
   *        problem
   */
  private void broadcastError(final String fileName, final String errorSource)
  {
    final Intent errorIntent = new Intent();

    errorIntent.setAction(ACTION_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends the status field as it stands now, so callers must set the status before broadcasting.
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null)
    {
      errorIntent.putExtra(Radio105947_EXTRA_FILENAME, fileName);
    }
    if (errorSource != null)
    {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, errorSource);
    }
    broadcaster.sendBroadcast(errorIntent);
  }

  @Override
  public int onStartCommand(Intent intent, final int flags, final int startId)
  {
    // Runs on the main thread, before the intent is queued, so a cancel reaches the loader and
    // expander while onHandleIntent is still busy.
    if (null != intent)
    {
      final String action = intent.getAction();

      if (ACTION_CANCEL.equals(action))
      {
        // Stays set for this service instance; every later load or expand in it reports a
        // cancellation.
        cancelled = true;
        if (loader != null)
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null)
        {
          expander.cancel();
        }

        stopSelf();
      }
    }

    // Cancel intents are still passed on and reach onHandleIntent, which ignores them.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns the current playlist.
   * 
   * @return The currently-loaded playlist
   */
  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Indicates whether the playlist manager is currently expanding the playlist.
   * 
   * @param context A context for querying shared preferences
   * @return A boolean to say whether the episodes are currently being expanded
   */
  static boolean isExpanding(final ContextWrapper context)
  {
    return (PlaylistStatus.EXPANDING == readStatus(context));
  }

  /**
   * Indicates whether the playlist manager is currently loading the playlist.
   * 
   * @param context A context for querying shared preferences
   * @return A boolean to say whether the episodes are currently
   *         being loaded or expanded
   */
  static boolean isLoading(final ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);

    // Expanding also counts as loading here.
    return (PlaylistStatus.LOADING == status) ||
           (PlaylistStatus.EXPANDING == status);
  }

  /**
   * Indicates whether the playlist manager is currently saving the playlist.
   * 
   * @param context A context for querying shared preferences
   * @return A boolean to say whether the episodes are currently
   *         being saved or expanded
   */
  static boolean isBusy(final ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);

    return (PlaylistStatus.SAVING == status) ||
           (PlaylistStatus.EXPANDING == status);
  }
}
