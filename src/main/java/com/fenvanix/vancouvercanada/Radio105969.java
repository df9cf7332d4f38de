/*
 * Shows a playlist of radio tracks in a RecyclerView above a play, pause and stop bar, and drives
 * a bound AudioService for playback and a bound AudioCacheService for cached downloads. The
 * playlist is either built at once from track resources or requested from
 * Radio105969_PlaylistManager, which loads a saved JSON file or expands the resources and answers
 * with local broadcasts. PlaylistManagerReceiver adopts each result, syncServicePlaylist hands it
 * to the service, and setupRecycler attaches it to the list and runs any pending auto-play.
 * AudioServiceReceiver keeps the title, time, seek bar and buttons current, but only while the
 * service plays this playlist. Row context menus lead to track-info lookups, sharing, downloads,
 * playback commands and a two-step permission flow for setting sounds. onStart binds and registers
 * receivers, and onStop saves, cancels the cache pass, unbinds and unregisters.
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

import java.io.File;
import java.io.IOException;

public class Radio105969 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
  private static boolean enabled = true;
  /**
   * A single helper shared by every instance of the activity. isParentReachable asks it, with the
   * key "material", whether the parent screen can be reached.
   */
  private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
	
  public class AudioCacheServiceReceiver
  extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Background pass that brings each playlist entry's cache record in line with the network type,
   * the presence of the cached file and the service's current track. It returns true when any
   * record changed, so the list is redrawn only then.
   */
  final class CacheSyncTask
  extends AsyncTask<Object, Integer, Boolean>
  {
    /**
     * The activity that the pass reads and updates. It has to be set before execute, because
     * doInBackground dereferences it on its first line without a null check.
     */
    Radio105969 activity;

    /**
     * Nothing is rolled back on cancel. Records already changed by the pass stay changed, and only
     * the redraw in onPostExecute is skipped.
     */
    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final Boolean doInBackground(Object[] params)
    {
      // Starts false, so a pass that changes nothing, or that is cancelled before its first
      // change, leads to no redraw.
      boolean updated = false;

      if ( activity.playlist != null && activity.audioCacheService != null )
      {
        // Both network checks are read once before the loop. Every track is then judged against
        // the same network state, even if the connection changes during the pass.
        boolean networkIsWifi = NetworkState.isWifi();  // check the network state once for all tracks
        // The value called networkIsCellular comes from isDownloadAllowed. Below it gates only the
        // start of QUEUED downloads, while the pin rules use networkIsWifi.
        boolean networkIsCellular = NetworkState.isDownloadAllowed();

        // With a bound audio service the pass also moves play states between rows. The else branch
        // further down applies only the pin and reset rules.
        if ( activity.audioService != null )
        {
          // Get the current track information (selected item if it is the current track)
          boolean currentTrackIsInPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service is playing some other playlist, an empty item stands in for the
          // current track. No entry of this playlist will match it.
          AudioItem currentTrackItem = currentTrackIsInPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          // Cancellation is checked on every iteration, so cancel(true) from onStop ends the pass
          // between entries rather than after the whole list.
          for ( int index = 0, count = activity.playlist.size(); index < count && ! isCancelled(); index++ )
          {
            // Process each element in the current playlist
            AudioItem el = activity.playlist.getItem(index);
            // A null entry is skipped, so its cache record keeps whatever state it had.
            if ( el != null )
            {
              // Cache item element
              String elFilename = el.uri;
              // Worked out once per entry and reused by both the STOPPED check and the
              // current-track update further down.
              boolean trackIsCurrentTrack = el.isSameAs(currentTrackItem);

              // Check the cache state
              if ( activity.audioCacheService.isDownloaded(elFilename) )
              {
                // Entry exists
                CacheItem item = activity.audioCacheService.getItem(elFilename);

                // Pinned and DOWNLOADED are handled as exclusive branches. A pinned entry is never
                // also re-pinned or reset in the same pass.
                if ( item.pinned )
                {
                  // Unpin the item unless the network is WiFi and the cached file is present
                  if ( ! networkIsWifi || ! activity.isCachedFilePresent(item.fileName) )
                  {
                    // Unpinning marks the row as changed. A pinned entry that is still valid
                    // leaves updated as it was.
                    activity.audioCacheService.setPinned(elFilename, false);
                    updated = true;
                  }
                }

                else if ( item.state == CacheItem.CacheState.DOWNLOADED )
                {
                  // Pin the item if the network is WiFi and the cached file is present, otherwise clear its state
                  if ( networkIsWifi && activity.isCachedFilePresent(item.fileName) )
                  {
                    // Worked case: a DOWNLOADED record on WiFi whose file exists is pinned. The
                    // same record on a cellular link, or with its file deleted, is reset to NONE
                    // instead.
                    activity.audioCacheService.setPinned(elFilename, true);
                  }
                  else
                  {
                    activity.audioCacheService.setItemStatus(elFilename, CacheItem.CacheState.NONE);
                  }
                  // updated is set in both branches, because either a pin or a state change alters
                  // how the row is drawn.
                  updated = true;
                }

                // item.state was read before the changes above. A record reset to NONE in this
                // pass is still treated here by its old state.
                CacheItem.CacheState  elState = item.state;
                // Queued downloads are started only while downloads are allowed, and never for live
                // sources or entries that cannot be downloaded.
                if ( networkIsCellular && elState == CacheItem.CacheState.QUEUED )
                {
                  // Request a download
                  if ( el.isDownloadable() && ! el.type.isLive() )
                  {
                    // downloadFile is called on every pass while the record stays QUEUED. updated
                    // is not set here, so asking for a download alone does not redraw the list.
                    activity.audioCacheService.downloadFile(el.uri);
                  }
                }

                // Mark a playing item as stopped if it is no longer the current track
                else if ( elState == CacheItem.CacheState.PLAYING || elState == CacheItem.CacheState.STREAMING )
                {
                  // A PLAYING or STREAMING record that is no longer the service's current track is
                  // set to STOPPED. Only one row then shows as active.
                  if ( ! currentTrackIsInPlaylist || ! trackIsCurrentTrack )
                  {
                    // Example: track 2 was PLAYING and the service has moved on to track 3. Track
                    // 2 becomes STOPPED here, and track 3 gets its live state in the block below.
                    activity.audioCacheService.setItemStatus(elFilename, CacheItem.CacheState.STOPPED);
                    updated = true;
                  }
                }
              }

              // Handle the currently playing track
              if ( currentTrackIsInPlaylist && trackIsCurrentTrack )
              {
                // A current track that is neither playing nor paused, such as one that is stopped
                // or preparing, keeps its record as it is.
                if ( activity.audioService.isPlaying() )
                {
                  // STREAMING is used instead of PLAYING when the service reports that it is
                  // streaming rather than playing a local file.
                  activity.audioCacheService.setItemStatus(elFilename, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                  updated = true;
                }
                else if ( activity.audioService.isPaused() )
                {
                  activity.audioCacheService.setItemStatus(elFilename, CacheItem.CacheState.PAUSED);
                  updated = true;
                }
              }
            }
          }
        }
        else
        {
          // The service is not available, so playback is not an issue.
          for ( int index = 0, count = activity.playlist.size(); index < count && ! isCancelled(); index++ )
          {
            // Process each element in the current playlist
            AudioItem el = activity.playlist.getItem(index);
            if ( el != null )
            {
              // Cache item element
              String elFilename = el.uri;

              // Check the cache state
              if ( activity.audioCacheService.isDownloaded(elFilename) )
              {
                // Entry exists
                CacheItem item = activity.audioCacheService.getItem(elFilename);

                // The same pin and reset rules as the loop above. Without the audio service no
                // record is moved to STOPPED, PLAYING or PAUSED, and QUEUED downloads are not
                // started.
                if ( item.pinned )
                {
                  // Unpin the item unless the network is WiFi and the cached file is present
                  if ( ! networkIsWifi || ! activity.isCachedFilePresent(item.fileName) )
                  {
                    activity.audioCacheService.setPinned(elFilename, false);
                    updated = true;
                  }
                }

                else if ( item.state == CacheItem.CacheState.DOWNLOADED )
                {
                  // Pin the item if the network is WiFi and the cached file is present, otherwise clear its state
                  if ( networkIsWifi && activity.isCachedFilePresent(item.fileName) )
                  {
                    activity.audioCacheService.setPinned(elFilename, true);
                  }
                  else
                  {
                    activity.audioCacheService.setItemStatus(elFilename, CacheItem.CacheState.NONE);
                  }
                  updated = true;
                }
              }
            }
          }
        }
      }
      else if ( activity.playlist != null )
      {
        // No AudioCacheService
      }

      // This evaluates to false when the playlist or the cache service is missing, so
      // onPostExecute then skips the redraw.
      return Boolean.valueOf(updated);
    }

    /**
     * AsyncTask runs this on the main thread, which is why the adapter is notified here and not in
     * doInBackground.
     */
    @Override
    protected final void onPostExecute(Boolean updated)
    {
      // Skipping after cancellation avoids touching the list once onStop has dropped the task.
      if ( ! isCancelled() && updated )
      {
        if ( activity.recyclerView != null )
        {
          // Update the adapter if necessary
          RecyclerView.Adapter ra = activity.recyclerView.getAdapter();
          if ( ra != null )
          {
            // A full notify redraws every row, because the pass keeps only one flag and not the
            // positions that changed.
            ra.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Registered in onStart and removed in onStop through the LocalBroadcastManager, so manager
   * results sent while the activity is stopped never reach it.
   */
  public class PlaylistManagerReceiver
  extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // The reply to the LOAD request from startPlaylistLoad. The playlist is read from the
      // manager's static current playlist, not from the intent.
      if ( "com.fenvanix.vancouvercanada.Radio105969.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
      {
        // Take the loaded playlist from the playlist manager if there is one
        boolean playing = ( audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) ) );

        // Repeat is always reset to OFF on a loaded playlist, while shuffle comes from
        // getPlaylistShuffle.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistShuffle();

        // playing was worked out before playlist is replaced, so it compares the service's
        // playlist with the one shown until now. It is true when the service has no playlist or is
        // on that one.
        Playlist p = Radio105969_PlaylistManager.getCurrentPlaylist();
        if ( p != null )
        {
          // The activity adopts the manager's playlist object rather than a copy. Later changes to
          // shuffle, repeat or index are therefore seen by the manager too.
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Keep the service's current track and state in the new playlist
          syncServicePlaylist(playlist);

          // Reset the activity
          setupRecycler();

          // Save the new playlist
          savePlaylistFile();

          // The new playlist is only pushed to the service when the service was on this playlist,
          // or had none. A different playlist that is playing is never replaced from here.
          if ( playing )
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          // Refreshes time, title and buttons. It does nothing unless the service is now on this
          // playlist.
          updatePlaybackUi();

          // If the playlist is playing and is paused then blink the time display
          if ( audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
          {
            if ( blinker != null )
            {
              blinker.start();
            }
          }
        }
      }
      else if ( "com.fenvanix.vancouvercanada.Radio105969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
      {
        // Expand the playlist instead
        refreshPlaylist();
      }
      else if ( "com.fenvanix.vancouvercanada.Radio105969.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
      {
        // Take the expanded playlist from the playlist manager if there is one
        boolean playing = ( audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) ) );

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistShuffle();

        // Unlike the LOADED branch, the expanded playlist is not saved from here, because
        // refreshPlaylist already asked the manager to save after expanding. The playback UI is
        // not refreshed here either.
        Playlist p = Radio105969_PlaylistManager.getCurrentPlaylist();
        if ( p != null )
        {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Keep the service's current track and state in the new playlist
          syncServicePlaylist(playlist);

          setupRecycler();

          if ( playing )
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // The refresh indicator is stopped even when the manager returned no playlist, so it
        // cannot spin forever.
        hideRefreshItem();
      }
      else if ( "com.fenvanix.vancouvercanada.Radio105969.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
      {
        // Nothing to be done.
      }
      else if ( "com.fenvanix.vancouvercanada.Radio105969.PlaylistManager.broadcast.ERROR".equals(action) )
      {
        // Stop the update indicator
        String s = intent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS");
        // Without a status extra nothing is done, and the refresh indicator keeps its current
        // state.
        if ( s != null )
        {
          // valueOf throws for a status string that is not a PlaylistStatus name.
          PlaylistStatus status = PlaylistStatus.valueOf(s);
          // ERROR_SAVING and ERROR_LOADING end the switch with no action. Only ERROR_EXPANDING
          // changes anything on screen.
          switch ( status )
          {
            case ERROR_SAVING:
              break;

            case ERROR_LOADING:
              break;

            case ERROR_EXPANDING:
              // Only an expand error stops the refresh indicator, because only refreshPlaylist
              // starts it.
              hideRefreshItem();
              break;
          }
        }
      }
    }
  }

  public class AudioServiceReceiver
  extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Every broadcast from the audio service is ignored while it is playing some other playlist.
      // This keeps another screen's playback from driving these controls.
      if ( ! isPlayingPlaylist() )
      {
        return;
      }

      // Handle the action associated with the broadcast intent
      if ( "com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED".equals(action) )
      {
        if ( seekBar != null )
        {
          // The position comes from the broadcast itself. When the extra is absent, 0 is used and
          // the bar goes back to the start.
          int seekTo = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekTo);
          setTimeText(TimeFormatter.format(seekTo));
        }
        else
        {
          int seekTo = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seekTo));
        }
      }
      else if ( "com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED".equals(action) )
      {
        // valueOf below throws when the STATE extra is absent or is not the name of a
        // PlaybackState, so the service has to send one of those names.
        String state = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.STATE");
        // The player-type extra is read but not used.
        intent.getIntExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 0x00);

        // Update the UI accordingly if this is the playlist
        switch ( AudioService.PlaybackState.valueOf(state) )
        {
          // Preparing is passed to updatePlayPauseButtons as playing, so the pause button shows
          // while the track loads, and the time and bar start again from zero.
          case Preparing:
            if ( audioService != null )
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if ( blinker != null && currentTimeView != null )
            {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if ( seekBar != null )
            {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;

          case Stopped:
            // The seek bar may have been cleared in onStop, so it is looked up again before it is
            // reset.
            if ( seekBar == null )
            {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if ( seekBar != null )
            {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");

            updatePlayPauseButtons(false);
            if ( blinker != null && currentTimeView != null )
            {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // The title is cleared on stop unless it already shows the "no track" text. That text
            // stays visible in that case.
            if ( statusText != null && ! statusText.equals(getString(R.string.no_track)) )
            {
              setTrackTitle("");
            }
            break;

          // Playing goes through updatePlaybackUi, which posts progressRunnable again. That
          // runnable stops posting itself whenever the service is not playing.
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            if ( blinker != null && currentTimeView != null )
            {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;

          // The time display keeps its last value and blinks until a Preparing, Playing or Stopped
          // broadcast stops the timer.
          case Paused:
            updatePlayPauseButtons(false);
            if ( blinker != null )
            {
              blinker.start();
            }
            break;
        }
        // recyclerView is set in onCreate, so it is expected to be non-null by the time broadcasts
        // arrive.
        RecyclerView.Adapter ra = recyclerView.getAdapter();
        if ( ra != null )
        {
          ra.notifyDataSetChanged();
        }
      }
      else if ( "com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
      {
        // Example: the service is stopped and the title still shows an old track. A new non-empty
        // text becomes "" here, so the stopped screen shows no track name.
        String text = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.NOW_PLAYING_TEXT");
        // An empty now-playing text is replaced by the "no track" string.
        if ( text == null || text.length() == 0 )
        {
          text = getString(R.string.no_track);
        }
        else
        {
          // While the service is stopped, any other title is blanked instead of shown.
          if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped )
          {
            if ( statusText != null && ! statusText.equals(getString(R.string.no_track)) )
            {
              text = "";
            }
          }
        }
        setTrackTitle(text);
      }
      else if ( "com.fenvanix.vancouvercanada.broadcast.ERROR".equals(action) )
      {
        // Get the current error description
        String errorMessage = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.ERROR_MESSAGE");
        // The error text takes the place of the track title. It is kept in statusText as well, so
        // onSaveInstanceState carries it across a restart.
        if ( errorMessage != null )
        {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class SetRingtoneReceiver
  extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ( ! "com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET".equals(action) )
      {
        "com.fenvanix.vancouvercanada.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Builds the share text "Listening to …" for a track. For example, a title "Song" with artist
   * "A" and year "1999" gives "Song (A, 1999)". Streams also get their URI appended.
   */
  private String describeItem(AudioItem item)
  {
    String title = "";
    // A null item leaves the title empty, and the result is the "listening to" text with an empty
    // argument.
    if ( item != null )
    {
      title = item.title;
      if ( title != null && title.length() > 0 )
      {
        String artist = item.artist;
        String album  = item.album;
        String year   = item.year;
        boolean  hasArtist = artist != null && artist.length() > 0;
        boolean  hasAlbum  = album  != null && album .length() > 0;
        boolean  hasYear   = year   != null && year  .length() > 0;
        // Example: a title "Song" with only the year "1999" gives "Song (1999)". Artist "A" with
        // year and no album gives "Song (A, 1999)", because the album part is skipped.
        if ( hasArtist || hasAlbum || hasYear )
        {
          // Append the available artist, album and year in parentheses
          String  s = title + " (";
          if ( hasArtist )
          {
            s += artist;
            if ( hasAlbum )
            {
              s += ", " + album;
            }
            if ( hasYear )
            {
              s += ", " + year;
            }
          }
          else if ( hasAlbum )
          {
            s += album;
            if ( hasYear )
            {
              s += ", " + year;
            }
          }
          else // hasYear
          {
            s += year;
          }
          s += ")";
          title = s;
        }
        // Only shareable items get their URI, joined by a space. For example, "Song (A)" becomes
        // "Song (A)", a space, then the URI.
        if ( item.isShareable() )
        {
          if ( title.length() > 0 )
          {
            title += " ";
          }
          title += item.uri;
        }
      }
      else
      {
        // Fall back to the track's URI
        title = "";
        // An item without a title is described by its URI alone. In this branch the URI is used
        // whether or not the item is shareable.
        String s = item.uri;
        if ( s != null && s.length() > 0 )
        {
          title = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, title);
  }

  /**
   * Asks for external storage write permission, then sets the sound. mode 1, 2 and 3 map to
   * ringtone, notification and alarm. The types passed on are the RingtoneManager constants
   * that ringtoneTypeName accepts.
   */
  private void handleStoragePermission(int mode, int viewId)
  {
    // Request permission to access external storage
    pendingPermissionCode = mode;
    // Both values are stored before any check. The dialog listener, onActivityResult and
    // onRequestPermissionsResult read them after this method has returned.
    pendingItemId = viewId;
    if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
    {
      // Permission not granted
      if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
      {
        // Explain why the permission is needed
        showPermissionDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
              switch ( which )
              {
                case DialogInterface.BUTTON_POSITIVE:
                  // The mode doubles as the permission request code, so onRequestPermissionsResult
                  // can tell the three sound types apart.
                  ActivityCompat.requestPermissions(Radio105969.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
                  break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  // Declining clears both pending values, so a later settings return does not
                  // replay the request.
                  pendingPermissionCode = -1;
                  pendingItemId = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
              pendingPermissionCode = -1;
              pendingItemId = -1;
            }
          }
        );
      }
      else
      {
        // No rationale is needed, so the system request is made directly. The pending values are
        // cleared in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, mode);
      }
      // The sound is set later, in onRequestPermissionsResult, once the user has answered the
      // system prompt.
      return;
    }
    else
    {
      // With the permission already held, the sound is set at once and the pending values are
      // cleared.
      switch ( mode )
      {
        // The mode values are the context-menu group ids 1, 2 and 3 handled in
        // onContextItemSelected. Any other mode sets nothing and only clears the pending values.
        case 1:
          setAsRingtone(viewId, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setAsRingtone(viewId, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setAsRingtone(viewId, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionCode = -1;
      pendingItemId = -1;
    }
  }

  /**
   * The sound mode, 1 to 3, that is waiting for a permission answer. -1 means no request is
   * pending.
   */
  private int               pendingPermissionCode = -1;
  /**
   * The list position of the track the pending sound request is for, or -1 when none is pending.
   */
  private int               pendingItemId = -1;

  /**
   * Asks the playlist manager to load the saved playlist file. maxAge is in milliseconds, and 0 is
   * passed when a fresh load is wanted.
   */
  private void startPlaylistLoad(long maxAge)
  {
    // The intent carries the playlist file name and the age limit. PlaylistManagerReceiver handles
    // the LOADED and NOT_LOADED results, and NOT_LOADED falls back to refreshPlaylist.
    Intent intent = new Intent("com.fenvanix.vancouvercanada.Radio105969.PlaylistManager.action.LOAD", null, Radio105969.this, Radio105969_PlaylistManager.class);
    intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105969_playlist.json");
    intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Called from the track-info tasks once their lookup finishes. The dialog is built on the
   * handler's thread, and the pending task is released.
   */
  void showTrackInfo(final AudioItem item, final ListenerStats ls)
  {
    // Release the ASyncTask
    pendingTask = null;
    pendingItem = null;

    // handler is a final field created along with the activity, so this check always passes. The
    // dialog work is posted to the thread that created the activity.
    if ( handler != null )
    {
      // Post a runnable to display the track's information
      handler.post(
        new Runnable()
        {
          @Override
          public final void run()
          {
            // The progress dialog is removed and not merely dismissed, so onCreateDialog builds a
            // fresh one for the next lookup.
            removeDialog(DIALOG_PROGRESS);
            String s = "";
            // Listener statistics are only shown for a live lookup that returned data. The empty
            // instance counts as "no data".
            if ( ls != null && ls != ListenerStats.empty() )
            {
              // Example: title "Song" and stream song title "Live" give "Song", two line breaks,
              // then "Live".
              String eol = System.getProperty("line.separator");
              if ( ls.getSongTitle().length() > 0 )
              {
                infoTitle = item.title + eol + eol + ls.getSongTitle();
              }
              else
              {
                // Nothing to add to the existing track title information
                infoTitle = item.title;
              }
              // Any non-zero online flag counts as online.
              s += getString((ls.status !=0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
              // Each listener figure goes on its own line below the online or offline status line,
              // joined by the platform line separator.
              s += eol + getString(R.string.metadata_current_listeners, Integer.valueOf(ls.currentListeners), Integer.valueOf(ls.uniqueListeners));
              s += eol + getString(R.string.metadata_peak_listeners, Integer.valueOf(ls.peakListeners));
              s += eol + getString(R.string.metadata_max_listeners, Integer.valueOf(ls.maxListeners));
              s += eol + getString(R.string.metadata_bitrate, Integer.valueOf(ls.bitrate));
            }
            else
            {
              // Nothing to add to the existing track title information
              infoTitle = item.title;
            }
            infoShoutcast = s;
            // Artist, album and year are cleared, so the dialog hides those rows and stale values
            // from an earlier track are not shown.
            infoArtist = "";
            infoAlbum = "";
            infoYear = "";
            infoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            // showDialog runs onPrepareDialog, which fills the dialog from the info fields set
            // just above. Those fields therefore have to be set first.
            Radio105969.this.showDialog(DIALOG_TRACK_INFO);
            // The returned value is not used here.
            isNewContent(item.uri);
          }
        }
      );
    }
  }

  /**
   * The three steps of showTrackInfo that the track-info callbacks (Radio105969$16, $17) take one
   * by one: release the lookup task, reset the dialog's scroll
   * position, and release the item.
   */
  void displayTrackInfoAndStartPlayback()
  {
    pendingTask = null;
  }

  void setTrackInfoTitle()
  {
    trackInfoScrollY = 0;
  }

  void cancelLoadingTrackInfo()
  {
    pendingItem = null;
  }

  /**
   * -1 means the app's name id has not been read yet. onCreate fills it in once.
   */
  int appNameId = -1;
  private boolean   cacheBound;
  /**
   * Set by cacheConnection and null until it connects. Each use either checks for null or falls
   * back to sending an intent to AudioCacheService.
   */
  private AudioCacheService audioCacheService;
  /**
   * The vertical scroll of the track-info text. It is saved in onSaveInstanceState, applied after
   * layout in onPrepareDialog, and reset to 0 for each new track.
   */
  int trackInfoScrollY;
  /**
   * The info fields hold the track-info dialog's contents between showTrackInfo and
   * onPrepareDialog, and they are saved across restarts. A null or empty field hides its section
   * of the dialog.
   */
  String infoTitle;
  String infoAlbum;
  String infoArtist;
  String infoYear;
  String infoShoutcast;
  String infoDescription;
  /**
   * Inflated in onCreateDialog. onPrepareDialog and onSaveInstanceState find the dialog's rows and
   * scroll view through it.
   */
  private View      trackInfoView;
  /**
   * The track whose info is being fetched. onPrepareDialog reads it to start the lookup, and it is
   * saved across restarts.
   */
  AudioItem         pendingItem;
  /**
   * The running lookup, kept so that the progress dialog's cancel and onDestroy can cancel it.
   */
  TrackInfoTask     pendingTask;
  /**
   * volatile makes a write from any thread visible to isNewContent. A live URI equal to this value
   * skips the network lookup.
   */
  volatile String   lastBadHtml;
  /**
   * Set in onServiceConnected and cleared in onDestroy. While it is null, most playback actions do
   * nothing.
   */
  private AudioService audioService;
  /**
   * True when the track resources are expanded through the playlist manager. It decides whether
   * the playlist file is saved in onStop and reloaded in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Set on a fresh launch. Whichever of onServiceConnected and setupRecycler first has both a
   * playlist and a service uses it up.
   */
  private boolean autoPlayPending;
  private boolean retainedInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioReceiver;
  /**
   * Holds the refresh item only while the menu keeps the refresh action, and null otherwise.
   * showRefreshItem and hideRefreshItem check it before touching the action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * True when a refresh indicator was asked for before the menu item existed. onCreateOptionsMenu
   * then starts it, and the flag is saved across restarts.
   */
  private boolean progressWhenReady;
  /**
   * Read in onCreateOptionsMenu to decide whether the refresh action stays in the menu.
   */
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog is meant to be open. onPrepareDialog fills the dialog only
   * while it is true, and it is saved across restarts.
   */
  boolean showingTrackInfo;
  /**
   * The list's playlist. After a hand-over it can be the same object that the service and the
   * playlist manager hold, so changes made to it reach them as well.
   */
  private Playlist playlist;
  /**
   * Cancelled and set to null in onStop, before the services are unbound.
   */
  private CacheSyncTask cacheSyncTask;
  private CacheRequest playbackController;
  /**
   * Cleared in onStop. Only the Stopped broadcast looks it up again, so it can stay null, and then
   * only the time text is updated.
   */
  private SeekBar  seekBar;
  /**
   * Looked up lazily in setTimeText. It is also the view through which progressRunnable is posted.
   */
  private TextView currentTimeView;
  /**
   * Looked up lazily by setTrackTitle. Setting it to null makes updatePlaybackUi take the title
   * from the service again.
   */
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private Toast    toast = null;
  /**
   * The default colour is white with alpha 0xdf, used until the theme or toolbar swatch supplies
   * one.
   */
  private int themeColor = 0xdfffffff;
  private int toolbarTextColor = 0xdfffffff;
  /**
   * The primary swatch colour that onToolbarSwatchReady paints behind the playback controls.
   */
  private int toolbarColor;
  /**
   * The sound actions in the context menu are offered only when these flags are true. As set here,
   * ringtone, notification and alarm are off and share is on.
   */
  private boolean ringtoneAllowed = false;
  private boolean serviceBound = false;
  private boolean alarmAllowed = false;
  private boolean notificationAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareVisible = true;
  private boolean bindRequested = false;
  /**
   * The visibility the blink timer applies next. It flips on every tick.
   */
  private boolean blinkVisible = false;
  /**
   * The last title passed to setTrackTitle. It is kept even when no view exists yet, and it is
   * saved across restarts.
   */
  private String statusText;
  private final Handler handler = new Handler();
  /**
   * This is the display rotation at creation, or -1 when no display was returned.
   */
  private int lastRotation = -1;
  /**
   * This is the track index from the AutoPlayTrack extra. -1 means none was given, and it is reset
   * after one use.
   */
  private int autoPlayIndex = -1;

  /**
   * Managed-dialog ids passed to showDialog and removeDialog. onCreateDialog and onPrepareDialog
   * switch on them.
   */
  private static final int DIALOG_PROGRESS   = 3;
  private static final int DIALOG_TRACK_INFO = 2;

  /**
   * The connection to the audio service. On connect, the activity and the service settle on a
   * single shared playlist object and any pending auto-play starts.
   */
  private ServiceConnection bindConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The service object comes from the binder's serviceReference. The null checks below allow
      // for that reference giving back null.
      audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      serviceBound = true;
      updatePlaybackUi();

      if ( audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
      {
        // The playlist is playing and is paused
        if ( blinker != null )
        {
          blinker.start();
        }
      }

      // Without a playlist yet, the exchange and auto-play wait. setupRecycler runs auto-play once
      // the playlist arrives.
      if ( playlist != null && audioService != null )
      {
        Playlist p = audioService.getPlaylist();
        // A non-empty service playlist is adopted only when it is the same playlist. A different
        // one keeps playing, and the activity keeps its own. An empty or absent one is replaced by
        // the activity's playlist.
        if ( p != null && p.size() != 0 )
        {
          // A playlist exists
          if ( playlist.isSamePlaylist(p) )
          {
            // The active playlist is the same as the one in the service, so substitute its copy of the playlist in order to get the current position.
            playlist = p;
            audioService.playerType = 3;
            // Every playlist hand-over here turns off the service's own auto-play. Playback then
            // starts only through playTrack.
            audioService.setAutoPlay(false);
            // The adapter gets the service's playlist object too, so the rows and the service read
            // one current index.
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if ( adapter != null )
            {
              adapter.setPlaylist(p);
            }
          }
        }
        else
        {
          // The service has no playlist so pass it on.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        // An explicit AutoPlayTrack takes precedence over the generic start-at-track-0 behaviour,
        // and both flags are cleared so that neither runs twice.
        if ( autoPlayIndex >= 0 )
        {
          // An initial track has been specified which overrides the saved location
          boolean isLoading = playlist.isSamePlaylist(audioService.getPlaylist());
          // Example: the service is paused on another screen's playlist, so isLoading is false and
          // the requested track starts. Paused on this playlist, the pause is kept and nothing
          // plays.
          if ( audioService.isStopped() || ( audioService.isPaused() && ! isLoading ) )
          {
            playTrack(autoPlayIndex);
          }
          autoPlayIndex = -1;
          autoPlayPending = false;
          // Returning here skips the autoPlayPending block below, whose flag was just cleared.
          return;
        }
        if ( autoPlayPending )
        {
          boolean isLoading = playlist.isSamePlaylist(audioService.getPlaylist());
          if ( audioService.isStopped() || ( audioService.isPaused() && ! isLoading ) )
          {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared. audioService still holds the last service object.
      serviceBound = false;
    }
  };

  private PlayerType playerMode = PlayerType.STREAM;

  /**
   * On connect, the cache service is pointed at its shared data file and this screen's cache file
   * is loaded. The selectFile call comes before ensureLoaded.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      cacheBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.ensureLoaded("Radio105969_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      // Dropping the controller on disconnect means no request is later sent to a service that has
      // gone.
      playbackController = null;
    }
  };

  /**
   * Each tick flips the time display's visibility, so the time blinks while the timer runs.
   */
  private BlinkTimer blinker = new BlinkTimer(
    new Runnable(){
      @Override
      public final void run()
      {
        if ( currentTimeView != null )
        {
          // Example: starting with blinkVisible false, the first tick hides the time and the next
          // tick shows it again.
          currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
          blinkVisible = ! blinkVisible;
        }
      }
    }
  );

  /**
   * Refreshes the seek bar and time display once a second. It re-posts itself only while the
   * service is playing, so it ends by itself on pause or stop.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      if ( audioService != null )
      {
        if ( seekBar != null )
        {
          int position = audioService.getPosition();
          if ( position != -1 )
          {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          }
          else
          {
            // A position of -1 means the service has none, and the time then shows 0:00.
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if ( audioService.isPlaying() )
          {
            // Posting through the seek bar ties the next tick to that view. Once onStop clears
            // seekBar, later ticks post through the time display.
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
        else
        {
          int position = audioService.getPosition();
          if ( position != -1 )
          {
            setTimeText(TimeFormatter.format(position));
          }
          else
          {
            setTimeText("0:00");
          }
          if ( audioService.isPlaying() )
          {
            // In this branch the view used for posting is the time display. If that view is null
            // as well, the call throws.
            currentTimeView.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The menu item id holds the list position of the track, and the group id holds the action. -1
    // marks an item that did not come from the track list.
    int position = item.getItemId();
    if ( position == -1 )
    {
      return super.onContextItemSelected(item);
    }

    // Once the position is real, every action returns true, even when it does nothing because a
    // flag, the playlist or a service is absent.
    int type = item.getGroupId();
    AudioItem audioItem = null;
    switch ( type )
    {
      case 1:
        // Set ringtone
        if ( ringtoneAllowed )
        {
          // The sound actions need write-settings access first, and then external storage
          // permission. Without write-settings, the user is sent to system settings, and
          // onActivityResult resumes the flow.
          if ( canWriteSettings() )
          {
            handleStoragePermission(1, position);
          }
          else
          {
            handleWriteSettingsPermission(1, position);
          }
          return true;
        }
        return true;

      case 2:
        // Set notification sound
        if ( notificationAllowed )
        {
          if ( canWriteSettings() )
          {
            handleStoragePermission(2, position);
          }
          else
          {
            handleWriteSettingsPermission(2, position);
          }
          return true;
        }
        return true;

      case 3:
        // Set alarm
        if ( alarmAllowed )
        {
          if ( canWriteSettings() )
          {
            handleStoragePermission(3, position);
          }
          else
          {
            handleWriteSettingsPermission(3, position);
          }
          return true;
        }
        return true;

      case 4:
        // Share
        if ( shareAllowed )
        {
          Intent intent = null;
          String trackDescription = "";
          if ( playlist != null )
          {
            // The menu item id is used directly as the playlist index, so the list rows and the
            // playlist have to share one order.
            audioItem = playlist.getItem(position);
            if ( audioItem != null )
            {
              trackDescription = describeItem(audioItem);
              if ( trackDescription.length() == 0 )
              {
                // An empty description falls back to the station name.
                trackDescription = getString(R.string.listening_to, StationNames.getName(this, appNameId));
              }

              // ACTION_SEND with type text/plain hands the description to any app that accepts
              // shared text.
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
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
          if ( intent != null )
          {
            startActivity(intent);
            return true;
          }
        }
        return true;

      case 6:
        // Track info
        if ( playlist != null )
        {
          audioItem = playlist.getItem(position);
          if ( audioItem != null )
          {
            // The result of isLive is not used. The progress dialog decides between live and
            // stored lookups in onPrepareDialog.
            audioItem.type.isLive();
            pendingItem = audioItem;
            // Setting pendingItem before showDialog matters, because onPrepareDialog reads it to
            // choose and start the lookup task.
            showDialog(DIALOG_PROGRESS);
          }
        }
        return true;

      case 11:
        // Play
        if ( playlist != null )
        {
          audioItem = playlist.getItem(position);
          // Only stored, downloadable tracks take the download-then-play path. Any other track
          // falls through and does nothing.
          if ( audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLive() )
          {
            // Create an intent to the service which will be used to play the item once it has been downloaded.
            int downloadIntentId = RequestCodes.next();

            // Get play intent
            Playlist p = playlist;
            String title = audioItem.title;

            // TRACK_INDEX is the row position, the same index playTrack sends. The playlist id and
            // the manager's action prefix travel along with the play intent.
            Intent playServiceIntent = new Intent("com.fenvanix.vancouvercanada.audio.action.PLAY", null, this, AudioService.class);
            playServiceIntent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", position);
            playServiceIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
            if ( p != null )
            {
              playServiceIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_ID", p.id);
            }
            playServiceIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_MANAGER_PREFIX", Radio105969_PlaylistManager.getActionPrefix());
            if ( title != null && ! title.isEmpty() )
            {
              // Provide the start-up title to the service to view until the play intent succeeds.
              playServiceIntent.putExtra("com.fenvanix.vancouvercanada.extra.TITLE", title);
            }

            Intent downloadServiceIntent = Radio105969_PlaylistManager.createLoadIntent(this, "Radio105969_playlist.json");
            // The service receives a way to reload this playlist file, so it can rebuild the
            // playlist if it has lost it before playing.
            playServiceIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), downloadServiceIntent, 0));

            // Each PendingIntent gets its own request code from RequestCodes.next(). With flags 0,
            // a repeated code for an equal intent would give back the earlier PendingIntent with
            // its old extras.
            PendingIntent playIntent = PendingIntent.getService(this, downloadIntentId, playServiceIntent, 0);
            if ( playIntent != null )
            {
              // Start the download, which plays the item when done
              if ( audioCacheService != null )
              {
                // This is the bound-service form of the DOWNLOAD intent below, which sets AUTOPLAY
                // to true and carries the same play intent.
                audioCacheService.download(audioItem.uri, false, true, playIntent);
              }
              else
              {
                // Without a bound cache service the request goes out as an intent with the
                // application context, and startService starts the service when needed.
                Intent intent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", true);
                intent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY_INTENT", playIntent);
                startService(intent);
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // break leads to the shared code after the switch, which then returns true.
            break;
          }
        }
        return true;

      case 12:
        // Download
        if ( playlist != null )
        {
          audioItem = playlist.getItem(position);
          if ( audioItem != null )
          {
            if ( audioItem.isDownloadable() && ! audioItem.type.isLive() )
            {
              // Download
              if ( audioCacheService != null )
              {
                // downloadFile is the same call the cache pass makes for QUEUED records.
                audioCacheService.downloadFile(audioItem.uri);
              }
              else
              {
                Intent intent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", false);
                startService(intent);
              }
              return true;
            }
          }
        }
        return true;

      case 13:
        // Cancel download
        if ( playlist != null && audioCacheService != null )
        {
          audioItem = playlist.getItem(position);
          if ( audioItem != null )
          {
            // Cancelling needs the bound cache service. Without it the action does nothing.
            audioCacheService.cancelDownload(audioItem.uri);
            return true;
          }
        }
        return true;

      // Groups 14 and 15 both start playback of the chosen track. They are the only actions that
      // break out to the code after the switch.
      case 14:
      case 15:
        // playTrack sets the current index, hands the playlist to the service and starts playback
        // at this position.
        playTrack(position);
        break;

      case 16:
        // Pause
        if ( audioService != null )
        {
          boolean isPlaying = playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
          // playlist cannot be null here, because isPlaying is already false in that case and the
          // && stops before the call.
          isPlaying = isPlaying && playlist.isCurrentIndex(position);
          // Only the track that is current in this playlist, while the service plays it, can be
          // paused from its menu. Other rows do nothing.
          if ( isPlaying )
          {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        return true;

      case 17:
        // Stop
        if ( audioService != null )
        {
          boolean isPlaying = playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
          isPlaying = isPlaying && playlist.isCurrentIndex(position);
          if ( isPlaying )
          {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        return true;

      case 18:
        // Reset to beginning
        if ( audioService != null && playlist != null )
        {
          boolean done = false;
          boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
          isPlaying = isPlaying && playlist.isCurrentIndex(position);
          if ( isPlaying )
          {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // resetPosition moves the playing track back to its start, and the cached progress
            // below is reset too, so both agree.
            audioService.resetPosition();

            // Set the progress
            if ( audioCacheService != null )
            {
              // The saved playback progress for the track is reset to 0, so the next play starts
              // from the beginning.
              audioCacheService.setProgress2(playlist.getUri(position), 0);
            }
            done = true;
          }
          else
          {
            // Set the progress
            if ( audioCacheService != null )
            {
              // For a track that is not current, only the cached progress is reset, and only with
              // a bound cache service. Otherwise done stays false and the list is not redrawn.
              audioCacheService.setProgress2(playlist.getUri(position), 0);
              done = true;
            }
          }
          if ( done )
          {
            RecyclerView.Adapter ra = recyclerView.getAdapter();
            if ( ra != null )
            {
              ra.notifyDataSetChanged();
              return true;
            }
          }
        }
        return true;

      case 19:
        // Delete
        if ( playlist != null )
        {
          audioItem = playlist.getItem(position);
          if ( audioItem != null )
          {
            // Delete the file
            if ( audioCacheService != null )
            {
              // The bound call and the DELETE intent below are alternatives, and exactly one of
              // them runs.
              audioCacheService.deleteFile(audioItem.uri);
            }
            else
            {
              // Send an intent to the service to delete the file
              Intent intent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
            return true;
          }
        }
        return true;

      default:
        return super.onContextItemSelected(item);
    }
    // The return values of both calls are not used.
    getEventName();
    getActivityTitleForAnalytics();
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Set first, because the receivers registered in onStart go through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio105969_activity_title);

    // The ViewStub is replaced by the radio_controls layout. The button lookups below find their
    // views only after it has been inflated.
    ViewStub controlBarStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlBarStub != null) {
      controlBarStub.setLayoutResource(R.layout.radio_controls);
      // NO_ID keeps the inflated controls' own id.
      controlBarStub.setInflatedId(ViewStub.NO_ID);
      View inflated = controlBarStub.inflate();
      if (inflated == null) {
        controlBarStub.setVisibility(View.GONE);
      }
    }
    // On a new activity the buttons are null, so these lookups always run here. The null checks
    // cover layouts that lack a given button.
    if ( playButton == null )
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if ( playButton != null )
    {
      playButton.setOnClickListener(this);
    }
    if ( pauseButton == null )
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if ( pauseButton != null )
    {
      pauseButton.setOnClickListener(this);
    }
    if ( stopButton == null )
    {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if ( stopButton != null )
    {
      stopButton.setOnClickListener(this);
    }

    // The layout has to contain R.id.recycler. setHasFixedSize below and later getAdapter calls
    // use it without a null check.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Fixed size is set because the list's own bounds do not depend on its content.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if ( appNameId == -1 )
    {
      appNameId = StationNames.getDefaultId(this);
    }

    // needRefresh collects the reasons to load the saved playlist without its one-day age limit.
    boolean needRefresh = false;
    if ( savedInstanceState != null )
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // A restored track-info dialog, or a lookup that was interrupted, means the saved playlist
      // should be reloaded rather than reused.
      needRefresh |= showingTrackInfo;
      // The key "LastBad7Html" must match the one written in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      needRefresh |= pendingItem != null;

      infoTitle = savedInstanceState.getString("TrackInfoTitle");
      infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      infoArtist = savedInstanceState.getString("TrackInfoArtist");
      infoYear = savedInstanceState.getString("TrackInfoYear");
      infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      infoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // Recover the track title if it exists
      statusText = savedInstanceState.getString("StatusText");
      if ( statusText != null )
      {
        setTrackTitle(statusText);
      }

      // These flags bring back the refresh indicator and menu state. playlistExpandable keeps its
      // restored value unless the branches below work it out again.
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Determine if the activity was started for auto-play or from a notification.
    boolean fromNotification = false;
    Intent intent = getIntent();
    if ( intent != null )
    {
      // AutoPlayTrack only counts on a fresh start. After a restore the index is -1, so recreating
      // the activity does not restart a track.
      autoPlayIndex = ( savedInstanceState == null ) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Auto-play from track 0 happens only on a fresh launch, never after a state restore or when
    // opened from the playback notification.
    autoPlayPending = savedInstanceState == null && ! fromNotification;

    // Initialize the playlist
    // If the playlist manager service is not loading, ensure the service is loaded with the default playlist.
    if ( ! Radio105969_PlaylistManager.isLoading(this) )
    {
      // An expandable playlist goes through the manager and arrives later as a broadcast.
      // Otherwise the playlist is built here at once.
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio105969_track_types, R.array.Radio105969_track_files);
      if ( playlistExpandable )
      {
        needRefreshAction = true;

        // Start by attempting to load the saved playlist.
        long maxAge  = 1000 * 60 * 60 * 24;
        // Example: 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. A restored track-info dialog or
        // lookup turns it into 0.
        if ( showingTrackInfo || needRefresh )
        {
          maxAge = 0;
        }

        startPlaylistLoad(maxAge);
      }
      else
      {
        // Build the playlist directly from the track resources
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The key string has to match the one in refreshPlaylist, so both build paths produce the
        // same playlist identity.
        builder.path = "Radio105969/radio_playlist_479404_504518_105969";
        // The four arrays are the same ones refreshPlaylist sends to the manager, so both build
        // paths read the same tracks.
        Playlist.PlaylistExpander trackBuilder = builder.withResources(this, R.array.Radio105969_track_files, R.array.Radio105969_track_titles, R.array.Radio105969_track_descriptions, R.array.Radio105969_track_types);
        trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        trackBuilder.shuffleMode = getPlaylistShuffle();
        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
        // The owner is the class name, which is also sent as PLAYLIST_ID when playing from a
        // download.
        trackBuilder.id = getClass().getName();
        // setupRecycler runs right after this, so auto-play can start here if the service is
        // already bound.
        playlist = trackBuilder.build();

        setupRecycler();
      }
    }
    else
    {
      // The manager is still loading, so its broadcast will deliver the playlist later and none is
      // built here.
      if ( savedInstanceState == null )
      {
        // The expandable flag is only worked out again on a fresh start. After a restore, the
        // saved value is kept.
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio105969_track_types, R.array.Radio105969_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Show the progress indicator while the playlist is expanding
      if ( Radio105969_PlaylistManager.isExpanding(this) )
      {
        showRefreshItem();
      }
    }

    // Set the volume control as the music audio stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Show an advertisement if possible
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    WindowManager  wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if ( display != null )
    {
      lastRotation = display.getRotation();
    }

    // -1 asks applyToolbarColor to take its colours from the theme.
    applyToolbarColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch ( id )
    {
      case DIALOG_PROGRESS:
        {
          // The dialog is indeterminate because the lookup reports no progress, only a result.
          ProgressDialog pd = new ProgressDialog(this);
          pd.setMessage(getString(R.string.getting_track_info));
          pd.setIndeterminate(true);
          pd.setOnCancelListener(
            new DialogInterface.OnCancelListener()
            {
              @Override
              public final void onCancel(DialogInterface dialog)
              {
                // Cancelling only closes the dialog when a lookup task is running. A cancel before
                // the task starts leaves pendingItem set.
                if ( pendingTask != null )
                {
                  pendingTask.cancel(true);
                  pendingTask = null;
                  pendingItem = null;
                  removeDialog(DIALOG_PROGRESS);
                }
              }
            }
          );
          return pd;
        }

      case DIALOG_TRACK_INFO:
        {
          // Inflated with a null parent because the AlertDialog hosts the view. The reference is
          // kept for onPrepareDialog and onSaveInstanceState.
          trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
          AlertDialog dialog = (new AlertDialog.Builder(this))
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok,
              new DialogInterface.OnClickListener()
              {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                  // Both the OK button and a cancel clear the flag, so a later save does not
                  // record the dialog as open.
                  showingTrackInfo = false;
                }
              }
            )
            .setOnCancelListener(
              new DialogInterface.OnCancelListener()
              {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                  showingTrackInfo = false;
                }
              }
            )
            .create();
          return dialog;
        }
    }
    return super.onCreateDialog(id);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater mi = getMenuInflater();
    mi.inflate(R.menu.radio_list_options_menu, menu);

    // Add a 'share' action to the action bar if required
    if ( shareVisible )
    {
      MenuItem share = menu.findItem(R.id.share);
      if ( share != null )
      {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // This second check repeats the one above. It sets the same action flag and also the share
        // icon.
        if ( share != null )
        {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      // Remove the 'share' action from the action bar
      menu.removeItem(R.id.share);
    }

    // Add the refresh action to the action bar if required
    if ( needRefreshAction )
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // A refresh requested before the menu existed is started now.
      if ( progressWhenReady )
      {
        showRefreshItem();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // The false argument is passed on to the base class's menu handling.
    return super.onCreateOptionsMenu(mi, menu, false);
  }

  @Override
  protected void onDestroy()
  {
    // An unfinished track-info lookup is cancelled, so its callback does not run against a
    // destroyed activity.
    if ( pendingTask != null )
    {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    // Dropping the reference stops further service calls from this activity. The binding itself is
    // released in onStop.
    audioService = null;

    super.onDestroy();
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = true;
    int itemId = item.getItemId();
    switch ( itemId )
    {
      // The share text prefers the service's now-playing text whenever the service has a track,
      // even one from another playlist. Otherwise the playlist's current track is described, and
      // the station name is the last fallback.
      case R.id.share:
        {
          String s = "";
          String description = "";
          if ( audioService != null && audioService.hasTrack() )
          {
            description = audioService.getNowPlayingText();
            // The "no track" text is left out, so s stays empty unless a shareable URI follows or
            // the station-name fallback is used.
            if ( description != null && description.length() > 0 && ! description.equals(getString(R.string.no_track)) )
            {
              s = getString(R.string.listening_to, description);
            }
            AudioItem ai = audioService.getCurrentItem();
            if ( ai != null && ai.isShareable() )
            {
              if ( s.length() > 0 )
              {
                s += " ";
              }
              s += ai.uri;
            }
          }
          else if ( playlist != null && playlist.getCurrentIndex() != -1 )
          {
            AudioItem current = playlist.getCurrentItem();

            // Describe the current track
            s = describeItem(current);
          }
          if ( s.length() == 0 )
          {
            s = getString(R.string.listening_to, StationNames.getName(this, appNameId));
          }
          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, s);
          startActivity(intent);
          break;
        }

      case R.id.stop:
        if ( audioService != null )
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.refresh:
        // The list position is saved before the playlist is rebuilt.
        savePlaybackState();
        refreshPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;

      case R.id.goto_current_track:
        // This item only shows a message. The list position does not move.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      // Shuffle and repeat items return handled = false, so the base class still gets to process
      // them after the mode is set.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.repeat_mode_off:
        if ( playlist != null )
        {
          // The repeat items need a playlist. Without one they go to the base class as unhandled.
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else
        {
          handled = false;
        }
        break;

      case R.id.repeat_mode_single:
        if ( playlist != null )
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else
        {
          handled = false;
        }
        break;

      case R.id.repeat_mode_all:
        if ( playlist != null )
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else
        {
          handled = false;
        }
        break;

      default:
        handled = false;
        break;
    }

    if ( ! handled )
    {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    // Save the list position and playback state
    savePlaybackState();

    // Always clear the retain flag
    retainedInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    TextView tv;
    ScrollView sv;
    switch ( id )
    {
      case DIALOG_TRACK_INFO:
        // The dialog contents are only filled while it is meant to be showing and its view has
        // been inflated in onCreateDialog.
        if ( showingTrackInfo && trackInfoView != null )
        {
          tv = (TextView)trackInfoView.findViewById(R.id.title_text);
          if ( tv != null )
          {
            // An empty title shows the "no title" text instead of a blank line.
            tv.setText((infoTitle != null && infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
          // Each optional section hides its heading, divider line and text together when its value
          // is empty.
          if ( infoArtist != null && infoArtist.length() > 0 )
          {
            if ( artistHeading != null )
            {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if ( artistLine != null )
            {
              artistLine.setVisibility(View.VISIBLE);
            }
            if ( artistText != null )
            {
              artistText.setText(infoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if ( artistHeading != null )
            {
              artistHeading.setVisibility(View.GONE);
            }
            if ( artistLine != null )
            {
              artistLine.setVisibility(View.GONE);
            }
            if ( artistText != null )
            {
              artistText.setVisibility(View.GONE);
            }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
          if ( infoAlbum != null && infoAlbum.length() > 0 )
          {
            if ( albumHeading != null )
            {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if ( albumLine != null )
            {
              albumLine.setVisibility(View.VISIBLE);
            }
            if ( albumText != null )
            {
              albumText.setText(infoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if ( albumHeading != null )
            {
              albumHeading.setVisibility(View.GONE);
            }
            if ( albumLine != null )
            {
              albumLine.setVisibility(View.GONE);
            }
            if ( albumText != null )
            {
              albumText.setVisibility(View.GONE);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
          if ( infoYear != null && infoYear.length() > 0 )
          {
            if ( yearHeading != null )
            {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if ( yearLine != null )
            {
              yearLine.setVisibility(View.VISIBLE);
            }
            if ( yearText != null )
            {
              yearText.setText(infoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if ( yearHeading != null )
            {
              yearHeading.setVisibility(View.GONE);
            }
            if ( yearLine != null )
            {
              yearLine.setVisibility(View.GONE);
            }
            if ( yearText != null )
            {
              yearText.setVisibility(View.GONE);
            }
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if ( infoShoutcast != null && infoShoutcast.length() > 0 )
          {
            if ( shoutcastHeading != null )
            {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if ( shoutcastLine != null )
            {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if ( shoutcastText != null )
            {
              shoutcastText.setText(infoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if ( shoutcastHeading != null )
            {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if ( shoutcastLine != null )
            {
              shoutcastLine.setVisibility(View.GONE);
            }
            if ( shoutcastText != null )
            {
              shoutcastText.setVisibility(View.GONE);
            }
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
          if ( infoDescription != null && infoDescription.length() > 0 )
          {
            if ( descriptionHeading != null )
            {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if ( descriptionLine != null )
            {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if ( descriptionText != null )
            {
              descriptionText.setText(infoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              // The saved scroll is applied only when a description exists, because the scroll
              // view is looked up in that branch.
              sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if ( sv != null )
              {
                final ScrollView scrollView = sv;
                // The scroll is posted so that it runs after layout, when the description's height
                // is known. Scrolling before layout would have no effect.
                scrollView.post(
                  new Runnable()
                  {
                    @Override
                    public final void run()
                    {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  }
                );
              }
            }
          }
          else
          {
            if ( descriptionHeading != null )
            {
              descriptionHeading.setVisibility(View.GONE);
            }
            if ( descriptionLine != null )
            {
              descriptionLine.setVisibility(View.GONE);
            }
            if ( descriptionText != null )
            {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;

      case DIALOG_PROGRESS:
        if ( pendingItem != null )
        {
          final AudioItem item = pendingItem;
          // Live sources are queried with StreamInfoTask2. A URI equal to lastBadHtml skips the
          // network query and shows the title alone.
          if ( item.type.isLive() )
          {
            if ( isNewContent(item.uri) )
            {
              // pendingItem is set again to the same item. It stays set until the callback or a
              // cancel clears it.
              pendingItem = item;
              StreamInfoTask2.ResultListener callback = new Radio105969$15(this, item);
              StreamInfoTask2    si = new StreamInfoTask2(callback);
              pendingTask = si;
              si.execute(new String[] { item.uri });
            }
            else
            {
              // The empty stats make showTrackInfo show the title and description without any
              // listener figures.
              ListenerStats ls = ListenerStats.empty();
              showTrackInfo(item, ls);
            }
          }
          else
          {
            pendingItem = item;
            TrackDetailsListener callback = new Radio105969$16(this, item);
            // Stored tracks are read from the app's assets when isAsset is true, and otherwise
            // StreamInfoTask fetches them from the URI.
            if ( item.isAsset() )
            {
              AssetInfoTask aa = new AssetInfoTask(callback);
              pendingTask = aa;
              try
              {
                String path = item.uri;
                // Asset paths are relative to the playlist's folder when there is one, for example
                // "tracks" + "/" + "a.mp3".
                String folder = playlist != null ? playlist.folder : null;
                if ( folder != null && ! "".equals(folder) )
                {
                  path = folder + "/" + path;
                }
                // openFd throws IOException for a missing asset, and also for a compressed one,
                // which leads to the catch below.
                AssetFileDescriptor fd = getAssets().openFd(path);
                aa.execute(new AssetFileDescriptor[] { fd });
              }
              catch ( IOException e )
              {
                // Unable to get the track information.
                e.printStackTrace();
                // If the asset cannot be opened, the pending state is cleared and an error is
                // reported on the handler, so the progress dialog is not left open.
                pendingTask = null;
                pendingItem = null;
                if ( handler != null )
                {
                  handler.post(new Radio105969$17(this, item));
                }
              }
            }
            else
            {
              StreamInfoTask  si = new StreamInfoTask(callback);
              pendingTask = si;
              si.execute(new String[] { item.uri });
            }
          }
        }
        else
        {
          // With no pending item, as after a restore where none was saved, the user is told that
          // info is unavailable.
          if ( handler != null )
          {
            handler.post(new Radio105969$18(this));
          }
        }
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
  {
    // The request codes 1, 2 and 3 are the ones handleStoragePermission passes. A denial or an
    // empty result simply clears the pending values.
    switch ( requestCode )
    {
      case 1:
        // An empty grantResults array, as when the request is interrupted, counts as a denial.
        if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
        {
          // pendingItemId is read here, before it is cleared at the end of the method.
          setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
        {
          setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
        {
          setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending values are cleared on every result, including ones for other request codes.
    pendingPermissionCode = -1;
    pendingItemId = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // Only expandable playlists are refreshed on return. A playlist built from resources is left
    // as it is.
    if ( playlistExpandable )
    {
      AdManager.refresh();

      // On return, an already expanded playlist is re-expanded, while a saved one is reloaded with
      // the one-day limit.
      PlaylistStatus status = Radio105969_PlaylistManager.readStatus(this);
      if ( status == PlaylistStatus.EXPANDED )
      {
        refreshPlaylist();
      }
      else if ( status == PlaylistStatus.SAVED )
      {
        long maxAge  = 1000 * 60 * 60 * 24;
        startPlaylistLoad(maxAge);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // The flag marks a configuration change, and onPause clears it again.
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // With a null pendingItem nothing is written, and onCreate then reads null for that key.
    if ( pendingItem != null )
    {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ( showingTrackInfo && trackInfoView != null )
    {
      // Save the last scroll position
      View v = trackInfoView.findViewById(R.id.scrollview);
      if ( v != null )
      {
        // The scroll offset is read from the live view at save time, so the restored dialog
        // returns to the same spot.
        trackInfoScrollY = v.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", infoTitle);
    outState.putString("TrackInfoAlbum", infoAlbum);
    outState.putString("TrackInfoArtist", infoArtist);
    outState.putString("TrackInfoYear", infoYear);
    outState.putString("TrackInfoShoutcast", infoShoutcast);
    outState.putString("TrackInfoDescription", infoDescription);

    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", Radio105969.this.playlistExpandable);

    // Save the track title if it exists
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    playerMode = PodcastPreferences.getPlayerType(this);
    // bindRequested stops a second bind while an earlier request is still waiting for
    // onServiceConnected.
    if ( ! serviceBound && ! bindRequested )
    {
      bindRequested = true;
      // The bind intent carries the START action and player type 3. BIND_AUTO_CREATE creates the
      // service if it is not running.
      Intent intent = new Intent("com.fenvanix.vancouvercanada.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
      bindService(intent, bindConnection, Context.BIND_AUTO_CREATE);
    }

    // Register a receiver to handle messages from the audio service
    if ( audioReceiver == null )
    {
      IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED");
      filter.addAction("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED");
      filter.addAction("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED");
      filter.addAction("com.fenvanix.vancouvercanada.broadcast.ERROR");
      // LocalBroadcastManager only delivers intents whose categories all match the filter, so the
      // default category is added.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if ( audioReceiver != null )
      {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    // Register a receiver to handle messages from the ringtone service
    if ( ringtoneReceiver == null )
    {
      IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if ( ringtoneReceiver != null )
      {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    // Register a receiver to handle messages from the playlist manager
    if ( playlistReceiver == null )
    {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.fenvanix.vancouvercanada.Radio105969.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.fenvanix.vancouvercanada.Radio105969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.fenvanix.vancouvercanada.Radio105969.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.fenvanix.vancouvercanada.Radio105969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.fenvanix.vancouvercanada.Radio105969.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if ( playlistReceiver != null )
      {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Called last, so the controls show the state of a service bound earlier. A new bind updates
    // them again in onServiceConnected.
    updatePlaybackUi();
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // The playlist file is only written for expandable playlists, and not while the manager is
    // saving it already.
    if ( playlistExpandable )
    {
      // Save the playlist unless the playlist manager is already saving it
      if ( ! Radio105969_PlaylistManager.isSaving(this) )
      {
        savePlaylistFile();
      }
    }

    if ( cacheSyncTask != null )
    {
      // The cache pass is cancelled before unbinding, because it reads both services.
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if ( serviceBound )
    {
      // unbindService is called only while bound, since unbinding a connection that is not
      // registered throws.
      unbindService(bindConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if ( audioReceiver != null )
    {
      // Each receiver is unregistered and set to null, so onStart registers a fresh one next time.
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if ( ringtoneReceiver != null )
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if ( playlistReceiver != null )
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // The cached views are cleared so they are looked up again after the next start.
    trackTitleView = null;
    seekBar = null;
    // hideRefreshItem also clears progressWhenReady, so a refresh shown before the stop is not
    // restarted when the menu is next created.
    hideRefreshItem();
  }

  @Override
  protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
  {
    // Update the primary color of the background for controls only
    int color = primaryColor;
    // -1 means that no primary swatch colour is available, so the controls keep their background.
    if ( color != -1 )
    {
      toolbarColor = color;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if ( layout != null )
      {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    // applyToolbarColor treats -1 as "use the theme". Any other secondary colour is used directly
    // for the buttons and text.
    applyToolbarColor(secondaryColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  public void onClick(View v)
  {
    if ( v == null )
    {
      return;
    }

    switch ( v.getId() )
    {
      case R.id.play:
        if ( audioService != null )
        {
          // Play the currently loaded playlist
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          // The service gets the playlist before the play action, so TRACK_INDEX refers to this
          // playlist.
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // The current index is passed on so that playback resumes at the selected track. Without
          // a playlist, track 0 is sent.
          intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);

          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
        }
        break;

      case R.id.pause:
        if ( audioService != null )
        {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.stop:
        if ( audioService != null )
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.prev:
        // Play the previous track in the playlist
        if ( isPlayingPlaylist() )
        {
          // The audio service is playing this playlist so send an action to the audioService
          Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(i);
        }
        else
        {
          // Select the previous track in the current playlist
          if ( playlist != null )
          {
            // With the service on another playlist, prev only moves the selection in this list,
            // and nothing plays.
            playlist.previous();

            RecyclerView.Adapter ra = recyclerView.getAdapter();
            if ( ra != null )
            {
              ra.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;

      case R.id.next:
        // Play the next track in the playlist
        if ( isPlayingPlaylist() )
        {
          // The audio service is playing this playlist so send an action to the audioService
          Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(i);
        }
        else
        {
          // Select the next track in the current playlist
          if ( playlist != null )
          {
            // advance with MANUAL moves the selection forward, and the list is redrawn to show it.
            playlist.advance(Playlist.AdvanceReason.MANUAL);

            RecyclerView.Adapter ra = recyclerView.getAdapter();
            if ( ra != null )
            {
              ra.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;

      case R.id.indicator_shuffle:
        // The current mode is read from the saved preferences first, so the toggle flips whatever
        // was last stored.
        Playlist.ShuffleMode shuffle = getPlaylistShuffle();
        if ( shuffle == Playlist.ShuffleMode.SEQUENTIAL )
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;

      case R.id.indicator_repeat:
        // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist it
        // starts from OFF.
        Playlist.RepeatMode mode = ( playlist != null ) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch ( mode )
        {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
        break;
    }
  }

  // Builds the context menu for a track in the list.
  @Override
  public final void onCreateItemContextMenu(final ContextMenu menu, int position)
  {
    // The menu is only built for a valid position. Each group id added here is the action code
    // handled in onContextItemSelected.
    if ( playlist != null && playlist.isValidIndex(position) )
    {
      // Add controls to the menu based on the selected track
      AudioItem item = playlist.getItem(position);
      if ( item != null )
      {
        String trackTitle = item.title;
        menu.setHeaderTitle(trackTitle);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);  // Add track info
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ( ringtoneAllowed )
      {
        // Add set ringtone to the context menu only for telephony devices
        if ( hasTelephony() )
        {
          menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
      }
      if ( notificationAllowed )
      {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if ( alarmAllowed )
      {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if ( shareAllowed )
      {
        menu.add(4, position, 0, R.string.audio_context_menu_share);  // Add share
      }
    }
  }

  /**
   * This returns true when no TelephonyManager is available, so such devices are treated as
   * phones.
   */
  private boolean hasTelephony()
  {
    TelephonyManager tm = (TelephonyManager)getSystemService(android.content.Context.TELEPHONY_SERVICE);
    if ( tm != null )
    {
      if ( tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE )
      {
        return true;
      }
      return false;
    }
    // There might not be a TelephonyManager on some platforms
    return true;
  }

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions are ignored, because playTrack would pass them on as an index.
    if ( position < 0 )
    {
      return;
    }

    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Attaches the adapter, or gives the existing one the new playlist, then restores the saved
   * scroll position and runs any pending auto-play.
   */
  private void setupRecycler()
  {
    if ( recyclerView == null )
    {
      return;
    }
    // The adapter is created once and later only given new playlists, so the same adapter object
    // stays on the list across reloads.
    if ( recyclerView.getAdapter() == null )
    {
      recyclerView.setAdapter(new AudioListAdapter(
        this, this, this, playlist,
        R.layout.audio_list_row_radio105969
      ));
    }
    else
    {
      AudioListAdapter ala = (AudioListAdapter)recyclerView.getAdapter();
      if ( ala != null )
      {
        ala.setPlaylist(playlist);
      }
    }

    // Restore the list position
    SharedPreferences prefs = getPreferences(0);
    if ( prefs != null )
    {
      // listIndex is written by savePlaybackState. 0 is used when nothing has been saved.
      int position = prefs.getInt("listIndex", 0);
      if ( layoutManager != null )
      {
        layoutManager.scrollToPosition(position);
      }
    }

    // Start auto-play if requested
    if ( playlist != null && audioService != null )
    {
      if ( autoPlayIndex >= 0 )
      {
        // An AutoPlayTrack is specified so play it if the service is stopped, or paused on another playlist
        boolean isLoading = playlist.isSamePlaylist(audioService.getPlaylist());
        // Auto-play never interrupts a track that is playing. It only starts when the service is
        // stopped, or paused on a different playlist.
        if ( audioService.isStopped() || ( audioService.isPaused() && ! isLoading ) )
        {
          playTrack(autoPlayIndex);
        }
        // The index is cleared even when playback did not start, so a later setupRecycler does not
        // use it again.
        autoPlayIndex = -1;
      }
      else if ( autoPlayPending )
      {
        // No AutoPlayTrack specified so play from the beginning if the service is stopped, or paused on another playlist
        boolean isLoading = playlist.isSamePlaylist(audioService.getPlaylist());
        if ( audioService.isStopped() || ( audioService.isPaused() && ! isLoading ) )
        {
          playTrack(0);
        }
      }
      // The pending flag is cleared after any attempt, whether or not playback started.
      autoPlayPending = false;
    }
  }

  /**
   * Seeds the manager with an empty playlist definition, then asks it to expand from the track
   * resources and save the result. The PLAYLIST_EXPANDED broadcast completes the refresh.
   */
  private void refreshPlaylist()
  {
    Intent  intent = new Intent("com.fenvanix.vancouvercanada.Radio105969.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio105969_PlaylistManager.class);

    // Create a beginning playlist
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Radio105969/radio_playlist_479404_504518_105969";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistShuffle();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();

    // The playlist will be built up from this definition
    Radio105969_PlaylistManager.setCurrentPlaylist(builder.build());

    // Send an intent to expand the playlist
    intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID", R.array.Radio105969_track_files);
    intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio105969_track_titles);
    intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio105969_track_descriptions);
    intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio105969_track_types);
    intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105969_playlist.json");
    // With SAVE_AFTER_EXPANDING set, the expanded playlist is written to the same file that
    // startPlaylistLoad reads.
    intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    // Show the progress indicator and wait for the broadcast
    showRefreshItem();
  }

  // Hands the new playlist to the service, keeping the service's current track and playback state.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // The service's playlist is only replaced when both the service and the new playlist exist.
    // With no service bound, the new playlist stays local until onServiceConnected hands it over.
    if ( audioService != null && newPlaylist != null )
    {
      Playlist current = audioService.getPlaylist();
      if ( current != null )
      {
        Playlist.ensureInitialized();
        // The track-index fix-up below only runs when the service holds a playlist other than the
        // activity's current one. If it holds the same one, only the playback state is copied
        // before the hand-over.
        if ( ! current.matches(playlist) )
        {
          // If the service is playing an unrelated playlist, this returns early. Nothing is handed
          // over, so that other playlist keeps playing untouched.
          if ( ! current.isSamePlaylist(newPlaylist) )
          {
            return;
          }
          // Example: the service is at index 4 and its item at 4 is the service's current item, so
          // 4 is kept. If they differ, the current item is looked up and found at, say, 6 in the
          // new playlist.
          int index = current.getCurrentIndex();
          // The service's own index can point at the wrong entry, or be -1. In that case the
          // current item is looked up in the new playlist, first by item identity and then by URI,
          // so a re-expanded playlist still finds the same track.
          if ( index == -1 || ! AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()) )
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if ( currentItem != null )
            {
              index = newPlaylist.indexOf(currentItem);
              if ( index == -1 )
              {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // A lookup that fails leaves index at -1. isValidIndex filters that out, so the new
          // playlist keeps whatever current index it already had.
          if ( newPlaylist.isValidIndex(index) )
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The state is copied even when no index was fixed up. This lets the list rows show the
        // playing or paused state of the service's track.
        newPlaylist.playbackState = audioService.getState();
      }
      // The hand-over happens when the service's playlist matches the activity's, or is the same
      // playlist as the new one. Only an unrelated playlist returns early above.
      audioService.setPlaylist(newPlaylist);
      // The value 3 is the player type this activity always gives the service, alongside every
      // setPlaylist call here.
      audioService.playerType = 3;
    }
  }

  private void applyToolbarColor(int primaryColor)
  {
    int color = primaryColor;
    // -1 means the colours come from the theme. If the theme has no toolbar style, themeColor
    // keeps its earlier value.
    if ( color == -1 )
    {
      // Apply the colors defined in the theme
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if ( toolbarTheme != 0 )
      {
        color     = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        themeColor = color;
      }
    }
    else
    {
      themeColor = color;
    }
    // toolbarTextColor starts from themeColor and takes the theme's accent colour when a toolbar
    // theme exists.
    toolbarTextColor = themeColor;
    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if ( toolbarTheme != 0 )
    {
      toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
    }

    // Change the color of each button in the playback controls section
    ImageView buttonView = (ImageView)findViewById(R.id.play);
    if ( buttonView != null )
    {
      // SRC_IN paints the icon in the colour while keeping its shape from the icon's alpha.
      buttonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    buttonView = (ImageView)findViewById(R.id.pause);
    if ( buttonView != null )
    {
      buttonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    
    TextView textView = (TextView)findViewById(R.id.track_title);
    if ( textView != null )
    {
      textView.setTextColor(themeColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if ( textView != null )
    {
      textView.setTextColor(themeColor);
    }
    buttonView = (ImageView)findViewById(R.id.stop);
    if ( buttonView != null )
    {
      buttonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private boolean      canWriteSettings()
  {
    boolean canWrite = true;
    // Before Android M, write-settings access is granted at install, so true is returned.
    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
    {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  private String ringtoneTypeName(int type)
  {
    int id;
    switch ( type )
    {
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;

      default:
        // Any type other than the three RingtoneManager constants throws.
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(id);
  }

  private void setAsRingtone(int position, int type)
  {
    // Only a mounted external storage is accepted, which also rules out read-only mounts.
    boolean mExternalStorageWriteable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    if ( ! mExternalStorageWriteable )
    {
      // The external storage is not mounted and may be mounted as read only.
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }

    if ( playlist != null )
    {
      AudioItem item = null;
      // An index outside the playlist leaves item null and leads to the "could not get item"
      // message.
      if ( playlist.isValidIndex(position) )
      {
        item = playlist.getItem(position);
      }
      if ( item != null )
      {
        if ( item.type.isLive() )
        {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
          return;
        }

        // A ringtone cannot be set on a device without telephony. Notification and alarm sounds
        // still can.
        if ( ! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE )
        {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }

        // The service gets the item, the playlist's folder and the type. SetRingtoneReceiver is
        // registered for its RINGTONE_SET and ERROR broadcasts.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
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


  private boolean isNewContent(String uri)
  {
    // A null URI never counts as new. A URI equal to lastBadHtml makes the live lookup be skipped.
    return uri != null && ! uri.equals(lastBadHtml);
  }

  // Checks whether the cache file for the given entry exists on disk.
  private boolean isCachedFilePresent(String fileName)
  {
    // The checks run in order, so an absent cache service or an empty name returns false before
    // any file system access.
    return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getLocalPath(fileName)).exists();
  }

  private static String getEventName()
  {
    // Example: "Radio" in lower case gives "radio_event".
    String s = "Radio";
    return s.toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio105969_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  private void updatePlaybackUi()
  {
    if ( audioService != null && isPlayingPlaylist() )
    {
      if ( audioService.hasTrack() )
      {
        // The title is taken from the service only while the view reference is null, which
        // playTrack and onStop arrange.
        if ( trackTitleView == null )
        {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        if ( position != -1 )
        {
          setTimeText(TimeFormatter.format(position));
        }
        else
        {
          setTimeText("0:00");
        }

        if ( audioService.isPlaying() && currentTimeView != null )
        {
          // The first refresh is posted one second later. progressRunnable then keeps itself going
          // while the service plays.
          currentTimeView.postDelayed(progressRunnable, 1000);
        }
      }
      else
      {
        setTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void  updatePlayPauseButtons(boolean playing)
  {
    // Pause is shown only when something is playing and that something is this playlist.
    boolean playingPlaylist = playing && isPlayingPlaylist();

    // Show the pause button and hide play
    if ( playButton == null )
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if ( playButton != null )
    {
      if ( playingPlaylist )
      {
        // Hide the play button
        playButton.setVisibility(View.GONE);
      }
      else
      {
        // Show the play button
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if ( pauseButton == null )
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if ( pauseButton != null )
    {
      if ( playingPlaylist )
      {
        // Show the pause button
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        // Hide the pause button
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private SharedPreferences  getPrefs()
  {
    // A named file shared under a fixed name, unlike getPreferences(0) in savePlaybackState, which
    // is private to this activity. The shuffle and repeat modes are kept here.
    return getSharedPreferences("com.fenvanix.vancouvercanada.AudioActivity", 0);
  }

  private Playlist.ShuffleMode getPlaylistShuffle()
  {
    Playlist.ShuffleMode mode = null;
    // A stored PLAYLIST_MODE takes priority over the playlist and the service. valueOf throws if
    // the stored text is not the name of a ShuffleMode.
    String saved = getPrefs().getString("PLAYLIST_MODE", null);
    if ( saved != null )
    {
      mode = Playlist.ShuffleMode.valueOf(saved);
    }
    // Example: nothing stored, no playlist and a bound service, so the service's shuffle mode is
    // used.
    if ( mode == null )
    {
      // Get the default from the playlist or the audio service, if possible.
      if ( playlist != null )
      {
        mode = playlist.shuffleMode;
      }
      else if ( audioService != null )
      {
        mode = audioService.getShuffleMode();
      }
      else
      {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private void savePlaybackState()
  {
    if ( layoutManager != null )
    {
      // The first fully visible row is stored, so setupRecycler scrolls back to it.
      int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means that no row is fully visible, and position 0 is stored instead.
      if ( firstVisiblePosition == -1 )
      {
        firstVisiblePosition = 0;
      }

      SharedPreferences prefs = getPreferences(0);
      if ( prefs != null )
      {
        SharedPreferences.Editor ed = prefs.edit();
        if ( ed != null )
        {
          ed.putInt("listIndex", firstVisiblePosition);

          // Save the playlist state
          if ( playlist != null )
          {
            ed.putString("playerState", playlist.playbackState.name());
            ed.putInt("currentTrack", playlist.getCurrentIndex());
          }

          // Apply the change synchronously
          ed.commit();
        }
      }
    }
  }

  private boolean isPlayingPlaylist()
  {
    if ( audioService != null && playlist != null )
    {
      // isSamePlaylist decides the match. A service playlist from another screen gives false, and
      // that result gates most broadcasts and UI updates.
      return playlist.isSamePlaylist(audioService.getPlaylist());
    }
    return false;
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelAction)
  {
    // Both buttons share one listener, which tells them apart by its which argument.
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelAction)
      .create()
      .show();
  }

  private void handleWriteSettingsPermission(final int mode, int viewId)
  {
    // Explain the need and open the system settings screen if the user agrees.
    pendingPermissionCode = mode;
    // The mode and position are kept across the settings screen, so onActivityResult can resume
    // the request.
    pendingItemId = viewId;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          switch ( which )
          {
            case DialogInterface.BUTTON_POSITIVE:
              // Open the settings of this application so the user can grant the permission
              Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The package: URI opens the write-settings page for this app and not a general
              // list.
              intent.setData(Uri.parse("package:" + "com.fenvanix.vancouvercanada"));
              // Request code 50 is the one onActivityResult checks when the user returns from the
              // settings screen.
              startActivityForResult(intent, 50);
              break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingPermissionCode = -1;
              pendingItemId = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          pendingPermissionCode = -1;
          pendingItemId = -1;
        }
      }
    );
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Returning from the write settings screen
    if ( requestCode == 50 )
    {
      // Whether access was granted is read from canWriteSettings, not from resultCode.
      if ( canWriteSettings() )
      {
        // The storage step only resumes if the request was not cancelled in the meantime.
        if ( pendingPermissionCode != -1 && pendingItemId != -1 )
        {
          handleStoragePermission(pendingPermissionCode, pendingItemId);
        }
      }
      else
      {
        pendingPermissionCode = -1;
        pendingItemId = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private void savePlaylistFile()
  {
    Intent  intent = new Intent("com.fenvanix.vancouvercanada.Radio105969.PlaylistManager.action.SAVE", null, Radio105969.this, Radio105969_PlaylistManager.class);
    intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105969_playlist.json");
    // The manager saves whatever playlist it holds, so this one has to be set before the service
    // starts.
    Radio105969_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void showRefreshItem()
  {
    // Remember to start the progress once the menu item exists
    boolean enableAnimation = true;
    // Without a menu item yet, the flag is left set, so onCreateOptionsMenu starts the indicator
    // once the item exists.
    if ( refreshMenuItem != null )
    {
      enableAnimation = false;
      // expandActionView on the refresh item shows the progress indicator, and collapseActionView
      // in hideRefreshItem removes it.
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }
    progressWhenReady = enableAnimation;
  }

  private void hideRefreshItem()
  {
    if ( refreshMenuItem != null )
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  private void setTrackTitle(String title)
  {
    // statusText is set even when no view exists yet, so onSaveInstanceState still has the text.
    statusText = title;
    if ( trackTitleView == null )
    {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if ( trackTitleView != null )
    {
      trackTitleView.setText(title);
    }
  }

  /**
   * The position is the display position of the row. It sets the playlist's current index and is
   * sent as TRACK_INDEX.
   */
  private void playTrack(int itemDisplayPosition)
  {
    if ( playlist != null )
    {
      // Set the playlist to the selected item
      playlist.setCurrentIndex(itemDisplayPosition);
    }

    // Get the current item from the adapter
    RecyclerView.Adapter ra = recyclerView.getAdapter();
    // The item is read through the adapter at the display position. A null adapter or item, or no
    // service, leaves the call doing nothing beyond moving the index.
    AudioItem el = ra != null ? (AudioItem)((AudioListAdapter)ra).getItem(itemDisplayPosition) : null;
    if ( el != null && audioService != null )
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      // Create an intent to service
      Intent playServiceIntent = new Intent(audioService.getPlayAction(), null, Radio105969.this, audioService.getClass());
      playServiceIntent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", itemDisplayPosition);

      startService(playServiceIntent);

      // The title view is cleared, so updatePlaybackUi takes the new track's title from the
      // service.
      trackTitleView = null;

      // If the service is not yet bound, bind it.
      if ( ! serviceBound )
      {
        // The service will be unbound in onStop().
        bindRequested = true;
        // When not yet bound, binding with the play intent lets onServiceConnected finish the UI
        // update.
        bindService(playServiceIntent, bindConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode mode, String extraLabel)
  {
    if ( playlist != null )
    {
      // Shuffle is set on both the local playlist and the service's playlist, and then stored
      // under PLAYLIST_MODE.
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist;
    if ( audioService != null )
    {
      // When the service holds the same object, both assignments change that one playlist. When it
      // holds another playlist, that playlist's shuffle mode changes too.
      servicePlaylist = audioService.getPlaylist();
    }
    else
    {
      servicePlaylist = null;
    }
    if ( servicePlaylist != null )
    {
      servicePlaylist.shuffleMode = mode;
    }

    SharedPreferences prefs = getPrefs();
    if ( prefs != null )
    {
      SharedPreferences.Editor ed = prefs.edit();
      if ( ed != null )
      {
        // mode.name() is the form that getPlaylistShuffle parses back with valueOf.
        ed.putString("PLAYLIST_MODE", mode.name());
        ed.commit();
      }
    }

    if ( extraLabel != null && extraLabel.length() > 0 )
    {
      showToast(extraLabel);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String extraLabel)
  {
    if ( audioService != null )
    {
      // Repeat goes through the service's setRepeatMode, while shuffle sets the field on the
      // service's playlist directly.
      audioService.setRepeatMode(mode);
    }
    if ( playlist != null )
    {
      playlist.repeatMode = mode;
    }

    SharedPreferences prefs = getPrefs();
    if ( prefs != null )
    {
      SharedPreferences.Editor ed = prefs.edit();
      if ( ed != null )
      {
        // Stored next to PLAYLIST_MODE in the same shared preferences. commit writes
        // synchronously.
        ed.putString("REPEAT_MODE", mode.name());
        ed.commit();
      }
    }

    if ( extraLabel != null && extraLabel.length() > 0 )
    {
      showToast(extraLabel);
    }
  }

  private void showToast(String message)
  {
    if ( message == null || message.length() <= 0 )
    {
      return;
    }
    if ( toast == null )
    {
      // A single toast is reused, so quick mode changes replace its text instead of queueing new
      // toasts.
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if ( toast != null )
    {
      toast.setText(message);
      toast.show();
    }
  }

  private void setTimeText(String value)
  {
    if ( currentTimeView == null )
    {
      // Found lazily and then kept, because onStop clears the seek bar and the title view but not
      // this one.
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if ( currentTimeView != null )
    {
      currentTimeView.setText(value);
    }
  }
}
