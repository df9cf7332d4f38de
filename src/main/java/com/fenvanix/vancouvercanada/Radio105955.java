/*
 * Runs one radio station's playlist screen: it gets a Playlist, shows it in a RecyclerView through
 * AudioListAdapter, and controls a bound AudioService by sending it play, pause, stop, previous
 * and next intents. Expandable playlists are loaded, expanded and saved by
 * Radio105955_PlaylistManager, whose local broadcasts replace the playlist field, pass it to the
 * service and redraw the list. Service broadcasts update the title, time text, seek bar and
 * play/pause buttons, but only while the service plays a list that isSamePlaylist with this
 * screen's. The service binding and all three receivers are set up in onStart and removed in
 * onStop, so audioService may be null whenever a handler runs. Context-menu entries set ringtones
 * after a write-settings check and then a storage-permission check, share text, show a track info
 * dialog filled by background tasks, or manage cached downloads.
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
 * Acts as the click listener for the transport buttons and, through AudioListAdapter's listener
 * interfaces, for row taps and row context menus. All three listener roles are handed to the
 * adapter in refreshList.
 */
public class Radio105955
        extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    private static boolean initialized = false;
    /**
     * The static block runs once when the class is loaded, so the flag is true before any instance
     * exists.
     */
    static
    {
        initialized = true;
    }

    /**
     * One helper is shared by every instance. isParentReachable asks it whether the parent screen
     * can be reached, passing the fixed key "material".
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * -1 means no rotation has been read yet. onCreate replaces it with the default display's
     * rotation when a display is available.
     */
    private int lastRotation = -1;

    /**
     * -1 means the station has not been chosen. onCreate replaces it with
     * StationNames.getDefaultId, and the share paths use it to build the "listening to" fallback
     * text.
     */
    int appNameId = -1;
    private int toolbarColor;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, read only on a fresh create. -1
     * means there is nothing to auto-play. The value is consumed and reset to -1 by refreshList or
     * onServiceConnected, whichever first has both a playlist and a bound service.
     */
    private int autoPlayTrack = -1;

    /**
     * Reloaded from PodcastPreferences at every onStart. The service intents in this class send
     * their own player type extra.
     */
    private PlayerType playerType = PlayerType.STREAM;


    /**
     * The list of tracks. onCreate looks it up, and its adapter is created once by refreshList and
     * then only given new playlists.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Toolbar refresh item. It is kept only while needRefreshAction is true and is null otherwise.
     * When it is null, showRefreshMenuItem records the request in startProgressWhenReady so that
     * onCreateOptionsMenu can replay it once the menu exists.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when the refresh progress was asked for before the options menu was built. It is saved
     * across recreation under "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * True only for expandable playlists. onCreateOptionsMenu removes the refresh item when it is
     * false.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable for this station's track type and file arrays. It decides
     * whether the list comes from the manager service (load, expand, save on stop, reload on
     * restart) or is built in place in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It lets track 0 start
     * once, as soon as the playlist and the service are both ready, without replaying after
     * rotation or restarting music the notification already controls.
     */
    private boolean autoPlayPending;

    /**
     * The list on screen. It is replaced by manager broadcasts, and in onServiceConnected by the
     * service's own object when the two lists match, so the service's current index and state
     * carry over.
     */
    private Playlist playlist;

    @Override
    public void onItemClick(int itemIndex)
    {
        // The adapter can report a negative index for a tap that matched no row. Such taps are
        // dropped before playTrack, which would otherwise set an invalid current index.
        if (itemIndex < 0)
        {
            return;
        }

        playTrack(itemIndex);

        String eventName = getEventName();
        String activityType = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
    {
        // Rows outside the playlist get no menu at all. A valid index whose item is null still
        // gets the generic header and the permission-gated entries.
        if (playlist != null && playlist.isValidIndex(itemIndex))
        {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // Group 6 later stores the item in infoItem and shows progress dialog 3.
                // onPrepareDialog then starts the lookup.
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone needs a phone radio, so the entry is left out when hasTelephony reports
            // PHONE_TYPE_NONE, even if ringtones are allowed. With the field defaults set below,
            // share is the only one of these four entries added.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Builds the share text for one item. The title comes first, then any of album, artist and
     * year in that order inside parentheses, separated by ", ". A shareable item's uri is added
     * last after a space. Example: title "Song", album "A", no artist, year "1999" gives "Song (A,
     * 1999)". An item with no title uses its uri alone. The name is always passed through the
     * listening_to format string, so a null item still produces formatted text with an empty name.
     */
    private String describeTrack(AudioItem item)
    {
        String name = "";

        if (item != null)
        {
            name = item.title;

            if (name != null && name.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one of the three parts is non-empty, so
                // a bare title stays without "()".
                if (hasAlbum || hasArtist || hasYear)
                {
                    name = name + " (";

                    if (hasAlbum)
                    {
                        name = name + album;

                        if (hasArtist)
                        {
                            name = name + ", " + artist;
                        }

                        if (hasYear)
                        {
                            name = name + ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        name = name + artist;

                        if (hasYear)
                        {
                            name = name + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        name = name + year;
                    }

                    name = name + ")";
                }

                // Only a shareable item appends its address. The space keeps the uri from running
                // into the closing parenthesis or the title.
                if (item.isShareable())
                {
                    if (name.length() > 0)
                    {
                        name = name + " ";
                    }
                    name = name + item.uri;
                }
            }
            else
            {
                // A null or empty title falls back to the uri. When both are missing, the name
                // stays empty.
                name = "";

                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    name = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, name);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio105955_activity_title);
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
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string-array resource rather than from code, so
        // navigation targets can change without editing this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared static helper, keyed with the fixed string
        // "material".
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    /**
     * Pending save-as-sound request. The code is 1 for ringtone, 2 for notification and 3 for
     * alarm, matching the context-menu groups, and -1 means none. Both fields outlive the trip to
     * the write-settings screen so that onActivityResult can retry with them. Every outcome resets
     * them to -1, whether granted, denied, cancelled or run directly. They are not saved in the
     * instance-state bundle.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist row that the pending request applies to. It is -1 when no request is pending.
     */
    private int permissionItemIndex = -1;

    /**
     * Second step of setting a sound, run after write-settings access is confirmed. It records the
     * type and row first, because the dialog and permission callbacks read them from the fields.
     * With storage permission already granted it calls setAsRingtone at once. Otherwise it asks,
     * either after a rationale dialog or directly, using the type as the request code, so
     * onRequestPermissionsResult receives 1, 2 or 3.
     */
    private void requestSaveAndSetPermission(final int type, final int itemIndex)
    {
        permissionRequestCode = type;
        permissionItemIndex = itemIndex;

        int permissionCheck =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale is shown only when the system reports that the user has already
            // refused once. The real request then waits for OK in the confirm dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener showPermissionClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code equals the type, so the result callback can map
                                // it back to a RingtoneManager type.
                                ActivityCompat.requestPermissions(Radio105955.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel and any other button drop the pending request, so a later
                            // permission result cannot apply to a stale row.
                            default:
                                // ignored
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog with back or an outside touch counts as a refusal and
                // clears the pending request the same way.
                DialogInterface.OnCancelListener showPermissionCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // ignored
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                };

                String msg =
                        getString(R.string.file_save_permission_request);

                showConfirmDialog(msg, showPermissionClickListener, showPermissionCancelListener);
                // next step is callback to onRequestPermissionsResult
            }
            else
            {
                // The direct request also uses the type as its code, so both paths end in the same
                // onRequestPermissionsResult cases.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                // next step is callback to onRequestPermissionsResult
            }
        }
        else
        {
            // permission already granted

            switch (type)
            {
                // Context-menu group numbers map to RingtoneManager types: 1 to ringtone, 2 to
                // notification, 3 to alarm. Any other value does nothing here but still clears the
                // pending state below.
                case 1:
                    setAsRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The request finished synchronously, so nothing is left pending.
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code that requestWriteSettingsPermission passes when it opens the
        // system write-settings screen.
        if (requestCode == 50)
        // returning from the write settings screen opened by requestWriteSettingsPermission()
        {
            // The result code is not used, because the settings screen does not report a grant.
            // The permission is checked again instead, and if it is still missing the request is
            // dropped.
            if (canWriteSettings() == false)
            {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
            else
            {
                // permission granted, call requestSaveAndSetPermission() again with same parameters

                if (permissionRequestCode != -1 && permissionItemIndex != -1)
                {
                    // Retrying with the stored values moves on to the storage-permission step.
                    // That step overwrites the same fields and clears them when done.
                    requestSaveAndSetPermission(permissionRequestCode, permissionItemIndex);
                }
            }
        }

        // The superclass runs for every request code, including 50, after the local handling.
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        int id = v.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // The playlist is handed over before the play intent, so the service starts a
                // track from this screen's list rather than whatever it held before.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent serviceIntent =
                        new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());

                // With no playlist the service is asked for track 0. Otherwise the list's current
                // index is sent, which may be -1 when nothing is selected.
                int currentTrack = 0;
                if (playlist != null)
                {
                    currentTrack = playlist.getCurrentIndex();
                }

                serviceIntent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", currentTrack);
                serviceIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);

                String eventName = getEventName();
                String activityType = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent serviceIntent =
                        new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());

                startService(serviceIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent serviceIntent =
                        new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());

                startService(serviceIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next go to the service only when it plays this list. Otherwise they
            // move the local selection, which the adapter redraws, and nothing starts playing.
            if (isPlayingThisPlaylist())
            {
                Intent serviceIntent =
                        new Intent(audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass());

                startService(serviceIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent serviceIntent =
                        new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());

                startService(serviceIntent);
            }
            else if (playlist != null)
            {
                // MANUAL marks the step as user-initiated for Playlist.advance, separate from
                // advancing automatically at the end of a track.
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The toggle flips between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL
            // becomes SEQUENTIAL. The mode read here may come from preferences, the list or the
            // service, as getPlaylistShuffleMode decides.
            Playlist.ShuffleMode shuffle = getPlaylistShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no
            // playlist the mode counts as OFF, so a tap picks ONE_TRACK, which is still sent to
            // the service and saved in preferences.
            Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeat)
            {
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

                default:
                    // ignored
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // Ringtone, notification and alarm follow the same two-stage flow. Without
            // write-settings access the user is first sent to the system screen, and
            // onActivityResult resumes with requestSaveAndSetPermission. With access it goes
            // straight to the storage-permission step.
            case 1:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestSaveAndSetPermission(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestSaveAndSetPermission(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestSaveAndSetPermission(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4:
                if (shareAllowed)
                {
                    // Share sends plain text made by describeTrack. A missing item or playlist
                    // shows a toast instead, and no chooser is started.
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem intentAudioItem = playlist.getItem(index);
                        if (intentAudioItem != null)
                        {
                            String intentTitle = describeTrack(intentAudioItem);
                            // The fallback names the station from appNameId when the track gives
                            // no text.
                            if (intentTitle.length() == 0)
                            {
                                intentTitle = getString(R.string.listening_to, StationNames.getName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, intentTitle);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                // Group 6 only records the item and opens progress dialog 3. onPrepareDialog(3)
                // starts the background lookup using infoItem, so infoItem must be set before
                // showDialog.
                if (playlist != null)
                {
                    AudioItem infoAudioItem = playlist.getItem(index);
                    if (infoAudioItem != null)
                    {
                        boolean isStreamingItem = infoAudioItem.type.isLive();

                        infoItem = infoAudioItem;
                        showDialog(3);
                    }
                }
                break;

            // Download-and-play: builds a service PendingIntent that plays this row once the
            // download finishes. It carries the row index, player type 3, the playlist id, the
            // manager's action prefix, the title when present, and a nested PendingIntent that
            // reloads the saved playlist JSON. Live items are skipped because a stream cannot be
            // downloaded.
            case 11:
                // Download and play
                if (playlist != null)
                {
                    AudioItem intentAudioItem = playlist.getItem(index);

                    if (intentAudioItem != null && intentAudioItem.isDownloadable())
                    {
                        if (!intentAudioItem.type.isLive())
                        {
                            PendingIntent playIntent = null;
                            // Each PendingIntent gets its own code from RequestCodes.next. Extras
                            // are not part of PendingIntent matching, so distinct codes keep one
                            // row's play intent from matching an earlier one with other extras.
                            // With flags 0, a match would return the existing PendingIntent
                            // unchanged.
                            int requestCode = RequestCodes.next();
                            Playlist trackList = playlist;
                            String title = intentAudioItem.title;

                            Intent resultIntent =
                                    new Intent("com.fenvanix.vancouvercanada.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class);
                            resultIntent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", index);
                            resultIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
                            if (trackList != null)
                            {
                                resultIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_ID", trackList.id);
                            }
                            resultIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio105955_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                resultIntent.putExtra("com.fenvanix.vancouvercanada.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio105955_PlaylistManager.createLoadIntent(this, "Radio105955_playlist.json");
                            PendingIntent loadPending = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            resultIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_LOAD_INTENT", loadPending);

                            playIntent = PendingIntent.getService(this, requestCode, resultIntent, 0);

                            if (playIntent != null)
                            {
                                // When the cache service is bound it is called directly. Otherwise
                                // the same request goes out as a DOWNLOAD intent with the autoplay
                                // flag and the play PendingIntent as extras.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(intentAudioItem.uri, false, true, playIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", intentAudioItem.uri);
                                    downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
                                }

                                String eventName = getEventName();
                                String activityType = getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Download only: the same path as group 11, but with autoplay false and no
            // PendingIntent.
            case 12:
                // Download
                if (playlist != null)
                {
                    AudioItem intentAudioItem = playlist.getItem(index);

                    if (intentAudioItem != null && intentAudioItem.isDownloadable())
                    {
                        if (!intentAudioItem.type.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(intentAudioItem.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", intentAudioItem.uri);
                                downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;

            case 13:
                // Remove download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem intentAudioItem = playlist.getItem(index);
                    if (intentAudioItem != null)
                    {
                        audioCacheService.cancelDownload(intentAudioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 fall through to the same play-this-row action.
            case 14:
                // Play
            case 15:
            {
                playTrack(index);

                String eventName = getEventName();
                String activityType = getActivityTitleForAnalytics();
            }
            break;

            case 16:
                // Pause
                if (audioService != null && playlist != null)
                {
                    boolean isPlayingSelectedTrack = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        // playlist contents match currently playing list
                        if (playlist.isCurrentIndex(index))
                        {
                            isPlayingSelectedTrack = true;
                        }
                    }

                    if (isPlayingSelectedTrack)
                    {
                        // service is playing the selected track
                        audioService.playerType = 3;
                        // Auto-play is turned off before the pause intent is sent.
                        audioService.setAutoPlay(false);

                        Intent serviceIntent =
                                new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());

                        startService(serviceIntent);
                    }
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null)
                {
                    boolean isPlayingSelectedTrack = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        // playlist contents match currently playing list
                        if (playlist.isCurrentIndex(index))
                        {
                            isPlayingSelectedTrack = true;
                        }
                    }

                    if (isPlayingSelectedTrack)
                    {
                        // service is playing the selected track
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent serviceIntent =
                                new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());

                        startService(serviceIntent);
                    }
                }
                break;

            case 18:
                // Remove
                if (audioService != null && playlist != null)
                {
                    boolean refreshList = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    // service is playing the selected track
                    {
                        // stop service
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        // reset position
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }

                        refreshList = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);

                        refreshList = true;
                    }

                    if (refreshList)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete download
                if (playlist != null)
                {
                    AudioItem intentAudioItem = playlist.getItem(index);

                    if (intentAudioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFile(intentAudioItem.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.fenvanix.vancouvercanada.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", intentAudioItem.uri);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        localBroadcastManager = LocalBroadcastManager.getInstance(this);


        setToolbarTitle(R.string.Radio105955_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // NO_ID lets the inflated root keep the id from radio_controls. onToolbarSwatchReady
            // later looks it up as R.id.music_controls.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }


        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // The station id is resolved once per instance. The fallback share text depends on it.
        if (appNameId == -1)
        {
            appNameId = StationNames.getDefaultId(this);
        }

        // true while restoring a track info dialog or a pending track info request
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // The key spelling "LastBad7Html" must match onSaveInstanceState, or the failed-stream
            // memory is lost on rotation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            infoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null)
            {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The scroll offset defaults to 0 when the dialog was not open, so a new dialog starts
            // at the top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Putting back the last title right away avoids an empty title line until the next
                // service broadcast.
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null)
        {
            // Read only on a fresh create, so rotating the screen does not replay the launch's
            // auto-play request.
            autoPlayTrack =
                    (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            fromNotification =
                    intent.getBooleanExtra("fromNotification", false);
        }

        // Off on recreation and when opened from a notification, so returning to playback already
        // under way does not restart at track 0.
        autoPlayPending = savedInstanceState == null && !fromNotification;


        // If the manager is already loading or expanding, its broadcast will deliver the list, so
        // no second request is made. Otherwise the source is chosen now.
        if (!Radio105955_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio105955_track_types,
                    R.array.Radio105955_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // One day is 1000*60*60*24 = 86,400,000 ms. That fits in an int before the value
                // is widened to long.
                long maxAge;
                if (showingTrackInfo || gettingTrackInfo)
                {
                    maxAge = 0;
                }
                else
                {
                    // at most once a day
                    maxAge = 1000 * 60 * 60 * 24;
                }

                // Playlist will be loaded in a service
                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable list is built synchronously from the resource arrays, so
                // refreshList can attach the adapter during onCreate with no service round trip.
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                playlistExpander.path =
                        "Radio105955/radio_playlist_479404_504518_105955";
                playlistExpander = playlistExpander.withResources(
                        this,
                        R.array.Radio105955_track_files,
                        R.array.Radio105955_track_titles,
                        R.array.Radio105955_track_descriptions,
                        R.array.Radio105955_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistShuffleMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the class name, the same id expandPlaylist gives its template, so
                // lists built on either path carry the same id.
                playlistExpander.id =
                        Radio105955.this.getClass().getName();
                playlist = playlistExpander.build();

                refreshList();
            }
        }
        else
        {
            // While the manager is busy, a fresh create recomputes both flags. A restore keeps the
            // values read from the bundle above.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Radio105955_track_types,
                                R.array.Radio105955_track_files);
            }

            // Playlist service is running

            if (Radio105955_PlaylistManager.isExpanding(this))
            {
                // show refresh icon while expanding
                showRefreshMenuItem();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // initialize ads
        AdManager.loadContentAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to take the text color from the toolbar theme. Until
        // onToolbarSwatchReady supplies one, there is no palette color yet.
        applyThemeColor(-1);
    }


    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        AlertDialog.Builder builder = null;

        switch (id)
        {
            case 2:
            {
                builder = new AlertDialog.Builder(this);

                LayoutInflater inflater = LayoutInflater.from(this);
                infoDialogView = inflater.inflate(
                        R.layout.audio_track_info,
                        null
                );
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(infoDialogView);
                DialogInterface.OnClickListener showTrackInfoClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Clearing the flag when the dialog is dismissed keeps onSaveInstanceState
                        // from bringing it back after rotation.
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener showTrackCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };

                builder.setPositiveButton(android.R.string.ok, showTrackInfoClickListener);
                builder.setOnCancelListener(showTrackCancelListener);

                dialog = builder.create();
            }
            break;

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running task and drops infoItem.
                // removeDialog discards the cached dialog, so the next showDialog(3) builds a
                // fresh one and onPrepareDialog(3) starts a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            boolean cancelled = infoTask.cancel(true);

                            infoTask = null;
                            infoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
            }
            break;

            default:
            {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                showRefreshMenuItem();
            }
        }
        else
        {
            // Nulling the field makes showRefreshMenuItem defer through startProgressWhenReady
            // instead of touching a removed item.
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        boolean rc = super.onCreateOptionsMenu(inflater, menu, false);

        return rc;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // initialize ads
        AdManager.loadContentAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );
    }

    @Override
    protected void onDestroy()
    {
        // cancel(true) interrupts the lookup, so its result callbacks do not touch the finished
        // activity's dialogs. The service reference is dropped, but the binding itself is released
        // in onStop.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                // Shuffle changes from the menu pass a null message, so no toast appears. The
                // button path in onClick passes one.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.share:
                String statusText = "";

                // Share text prefers the service's live title, skipping the "no track"
                // placeholder. If the service has no track, it uses the selected row. If both
                // give nothing, it uses the station name.
                if (audioService != null &&
                        audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                    {
                        statusText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable())
                    {
                        if (statusText.length() > 0)
                        {
                            statusText = statusText + " ";
                        }
                        statusText = statusText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                // track selected in list
                {
                    // With no live track, the text comes from the row selected in the list, built
                    // by describeTrack.
                    statusText = describeTrack(playlist.getCurrentItem());
                }

                if (statusText.length() == 0)
                {
                    statusText = getString(R.string.listening_to, StationNames.getName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, statusText);

                startActivity(intent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent =
                            new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                    startService(serviceIntent);
                }

                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expandPlaylist, whose result will replace
                // the list, so refreshList can scroll back to it.
                savePosition();
                expandPlaylist();

                String eventName = getEventName();
                String activityType = getActivityTitleForAnalytics();

                handled = true;
                break;

            default:
                // ignored
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The first fully visible row is stored on each pause, and refreshList restores it.
        // retainingInstance is cleared here after being set during a configuration change.
        savePosition();

        retainingInstance = false;
    }

    // This method is called immediately before the dialog window is shown on
    // the screen.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // Nothing is filled when the dialog is not meant to be showing or its view was
                // never inflated.
                if (!showingTrackInfo || infoDialogView == null)
                {
                    break;
                }

                TextView titleView = (TextView) infoDialogView.
                        findViewById(R.id.title_text);
                if (titleView != null)
                {
                    String trackTitleString = getString(R.string.track_has_no_title);

                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        trackTitleString = trackInfoTitle;
                    }
                    titleView.setText(trackTitleString);
                }

                View artistHeadingView = infoDialogView.findViewById(R.id.artist_heading);
                View artistLineView = infoDialogView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) infoDialogView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = infoDialogView.findViewById(R.id.album_heading);
                View albumLineView = infoDialogView.findViewById(R.id.album_line);
                TextView albumView = (TextView) infoDialogView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null)
                    {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = infoDialogView.findViewById(R.id.year_heading);
                View yearLineView = infoDialogView.findViewById(R.id.year_line);
                TextView yearView = (TextView) infoDialogView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null)
                    {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = infoDialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = infoDialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = infoDialogView.findViewById(R.id.description_heading);
                View descriptionLineView = infoDialogView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) infoDialogView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied through post, so it runs after the
                        // dialog has laid out the new description text.
                        final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
            break;

            case 3:
            {
                // The item is copied to a final local because the listeners below run later, after
                // infoItem may have been cleared.
                final AudioItem trackItem = infoItem;
                if (trackItem != null)
                {
                    // Live streams get listener stats from StreamInfoTask2. A stream whose uri
                    // matches lastBadHtml skips the network and shows empty stats at once, so the
                    // progress dialog still closes.
                    if (trackItem.type.isLive())
                    {
                        if (hasNewTrackInfo(trackItem.uri))
                        {
                            infoItem = trackItem;

                            StreamInfoTask2.ResultListener statsListener = new StreamInfoTask2.ResultListener()
                            {
                                @Override
                                public void onResult(ListenerStats stats)
                                {
                                    showTrackInfo(trackItem, stats);
                                }

                                @Override
                                public void onError(String url, int code)
                                {
                                    if (code == -1 || code == -3)
                                    {
                                        // A stats page that is missing or unreadable records the
                                        // uri as failing, so later requests for the same stream
                                        // skip the network call.
                                        lastBadHtml = url;
                                    }
                                }
                            };

                            StreamInfoTask2 statsTask = new StreamInfoTask2(statsListener);
                            infoTask = statsTask;
                            statsTask.execute(new String[]{trackItem.uri});
                        }
                        else
                        {
                            // return empty stats so we can show something
                            showTrackInfo(trackItem, ListenerStats.empty());
                        }
                        break;
                    }

                    infoItem = trackItem;

                    // Receives tags read from an asset or a remote file. The task and item are
                    // cleared first, then the UI work is posted to handler, which runs it on the
                    // main thread that created it.
                    TrackDetailsListener infoListener = new TrackDetailsListener()
                    {
                        @Override
                        public void onTrackInfo(TrackDetails details)
                        {
                            // No details means the tags could not be read: the item's own title is
                            // shown.
                            final String title = details != null ? details.title : null;
                            // With null details the tags are blank and the title is null, so the
                            // item's own title is shown below.
                            final String album = details != null ? details.album : "";
                            final String artist = details != null ? details.artist : "";
                            final String year = details != null ? details.year : "";
                            infoTask = null;
                            infoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);

                                        trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        // File tags have no stream stats, so that section is
                                        // emptied. The description always comes from the playlist
                                        // item.
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;

                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Asset tracks are opened from the app's assets through an
                    // AssetFileDescriptor. Other non-live tracks are read from their uri by
                    // StreamInfoTask.
                    if (trackItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        infoTask = assetTask;
                        try
                        {
                            String audioFileName =
                                    trackItem.uri;

                            String audioFolderPath = playlist != null ? playlist.folder : null;

                            String fileSpec;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3". A null
                            // or empty folder uses the uri alone.
                            if (audioFolderPath != null && !"".equals(audioFolderPath))
                            {
                                fileSpec = audioFolderPath + "/" + audioFileName;
                            }
                            else
                            {
                                fileSpec = audioFileName;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileSpec)});
                        }
                        catch (IOException ex)
                        {
                            // When the asset cannot be opened, the dialog still appears.
                            // showTrackInfo with null stats shows just the item's title and
                            // description.
                            ex.printStackTrace();

                            infoTask = null;
                            infoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(trackItem, null);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                    }
                }
                else
                {
                    // With no pending item, for example after a cancel, the progress dialog is
                    // only removed.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }

            break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean rc = super.onPrepareOptionsMenu(menu);

        return rc;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // The system can return empty arrays when the request is interrupted, so the
                // length is checked before reading index 0.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio105955_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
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

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (infoItem != null)
        {
            outState.putParcelable("GettingTrackInfo",
                    infoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (infoDialogView != null)
            {
                View scrollView = infoDialogView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();

                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction",
                needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        // not bound to service yet, start binder
        {
            serviceBinding = true;

            Intent binderIntent =
                    new Intent("com.fenvanix.vancouvercanada.audio.action.START",
                            null,
                            this,
                            AudioService.class);
            binderIntent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
            bindService(binderIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.vancouvercanada.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.Radio105955.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105955.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105955.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects this does nothing. onServiceConnected calls it again.
        updateNowPlaying();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.fenvanix.vancouvercanada.Radio105955.PlaylistManager.action.SAVE",
                null,
                this,
                Radio105955_PlaylistManager.class);
        intent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105955_playlist.json");
        Radio105955_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onStop()
    {
        // Saving happens only for expandable lists and only when the manager is not already saving
        // or expanding, so a save does not race a running expansion.
        super.onStop();

        if (playlistExpandable)
        {
            if (!Radio105955_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }


        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }


        // The cached views are dropped, so the next setTrackTitle or start looks them up again.
        // updateNowPlaying sets the title only while trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshMenuItem();
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor)
    {
        // -1 means no swatch color. The controls' background is kept and only the text color is
        // applied.
        if (rgb != -1)
        {
            toolbarColor = rgb;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null)
            {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private void showTrackInfo(final AudioItem item, final ListenerStats stats)
    {
        infoTask = null;
        infoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String statsString = "";

                    // Stats are compared by reference with the object ListenerStats.empty()
                    // returns. That object, like null, gives only the bare title.
                    if (stats != null &&
                            stats != ListenerStats.empty())
                    {
                        String linefeed = System.getProperty("line.separator");

                        trackInfoTitle = item.title;
                        if (stats.getSongTitle().length() > 0)
                        {
                            trackInfoTitle =
                                    trackInfoTitle +
                                            linefeed + linefeed +
                                            stats.getSongTitle();
                        }

                        statsString =
                                getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        +
                                        linefeed
                                        +
                                        getString(R.string.metadata_current_listeners,
                                                stats.currentListeners,
                                                stats.uniqueListeners)
                                        +
                                        linefeed
                                        +
                                        getString(R.string.metadata_peak_listeners,
                                                stats.peakListeners)
                                        +
                                        linefeed
                                        +
                                        getString(R.string.metadata_max_listeners,
                                                stats.maxListeners)
                                        +
                                        linefeed
                                        +
                                        getString(R.string.metadata_bitrate,
                                                stats.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = statsString;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    hasNewTrackInfo(item.uri);
                }
            });
        }
    }

    private boolean hasNewTrackInfo(String url)
    {
        boolean hasNew = false;
        if (url != null)
        {
            if (!url.equals(lastBadHtml))
            {
                hasNew = true;
            }
        }

        return hasNew;
    }

    //
    // user prefs
    /////////////////////////////////////////////////////////////////
    private boolean ringtoneAllowed = false;
    /**
     * The permission flags are checked twice: when the context menu is built and again when an
     * entry is chosen.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Controls only the toolbar share action. shareAllowed controls the row menu entry.
     */
    private boolean shareEnabled = true;

    /**
     * Text shown in dialog 2. It is filled by showTrackInfo or the tag listener and saved and
     * restored across recreation, so the dialog can reopen with the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment dialog 2 is shown until it is dismissed. onCreate uses it to force a
     * fresh playlist load, and onPrepareDialog skips filling when it is false.
     */
    boolean showingTrackInfo;


    /**
     * Item whose details are being fetched. It is non-null only between showDialog(3) and the
     * result. It is saved as a parcelable so a recreated activity can restart the lookup.
     */
    AudioItem infoItem;
    TrackInfoTask infoTask;
    /**
     * Uri of the last stream whose stats request failed with code -1 or -3. It is persisted under
     * "LastBad7Html". Being volatile, a write from whichever thread runs the error callback is
     * visible to later reads.
     */
    volatile String lastBadHtml;
    private View infoDialogView;

    /**
     * The Handler is created while the activity is constructed, so it posts to the main thread's
     * looper.
     */
    private final Handler handler = new Handler();


    private void requestWriteSettingsPermission(final int type, final int itemIndex)
    {
        permissionRequestCode = type;
        permissionItemIndex = itemIndex;

        DialogInterface.OnClickListener permissionClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                switch (whichButton)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.fenvanix.vancouvercanada"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // ignored
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener permissionCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // ignored
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        };

        String msg =
                getString(R.string.write_settings_permission_request);

        showConfirmDialog(msg, permissionClickListener, permissionCancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    //
    // audio service
    /////////////////////////////////////////////////////////////////
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;


    private SetRingtoneReceiver ringtoneReceiver;


    private PlaylistManagerReceiver playlistReceiver;

    private void showToastMessage(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColor(int titleTextColorValue)
    {
        if (titleTextColorValue == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                int primaryTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));

                textColor = primaryTextColor;
            }
        }
        else
        {
            textColor = titleTextColorValue;
        }

        textColorSecondary = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            textColorSecondary = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(textColor);
        }

        TextView positionView = (TextView) findViewById(R.id.time_current);
        if (positionView != null)
        {
            positionView.setTextColor(textColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

    }

    //
    // ringtone
    /////////////////////////////////////////////////////////////////
    private void setAsRingtone(int itemIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        boolean mediaIsMounted = Environment.MEDIA_MOUNTED.equals(state);

        if (mediaIsMounted)
        {
            AudioItem selectedItem = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(itemIndex))
                {
                    selectedItem = playlist.getItem(itemIndex);
                }

                if (selectedItem != null)
                {
                    if (selectedItem.type.isLive())
                    {
                        // can't save streams
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (hasTelephony() || !(ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            serviceIntent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasTelephony()
    {
        boolean telephonySupported = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                telephonySupported = false;
            }
        }
        return telephonySupported;
    }

    //
    // refresh menu item
    /////////////////////////////////////////////////////////////////
    private void hideRefreshMenuItem()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void showRefreshMenuItem()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    //
    // audio
    /////////////////////////////////////////////////////////////////
    private Playlist.ShuffleMode getPlaylistShuffleMode()
    {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode trackListShuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (trackListShuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
        }

        if (trackListShuffleMode == null)
        {
            trackListShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return trackListShuffleMode;
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.fenvanix.vancouvercanada.Radio105955.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Radio105955_PlaylistManager.class
        );

        Playlist.PlaylistExpander playlistExpander =
                new Playlist.PlaylistExpander(this);
        playlistExpander.path =
                "Radio105955/radio_playlist_479404_504518_105955";

        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id =
                Radio105955.this.getClass().getName();
        Radio105955_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra(
                "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio105955_track_files
        );

        intent.putExtra(
                "com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio105955_track_titles
        );

        intent.putExtra(
                "com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio105955_track_descriptions
        );

        intent.putExtra(
                "com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio105955_track_types
        );

        intent.putExtra(
                "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME",
                "Radio105955_playlist.json"
        );

        intent.putExtra(
                "com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );

        startService(intent);

        showRefreshMenuItem();
    }

    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent loadIntent =
                new Intent(
                        "com.fenvanix.vancouvercanada.Radio105955.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Radio105955_PlaylistManager.class
                );
        loadIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105955_playlist.json");
        loadIntent.putExtra(
                "com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);

        startService(loadIntent);
    }

    // Toast text
    /////////////////////////////////////////////////////////////////
    private Toast toast = null;

    private int textColor = 0xdfffffff;
    private int textColorSecondary = 0xdfffffff;

    //
    // playlist
    /////////////////////////////////////////////////////////////////

    private SharedPreferences getPrefs()
    {
        // Named preferences hold the shuffle and repeat modes. The per-activity getPreferences
        // file holds the list position and track state.
        return getSharedPreferences("com.fenvanix.vancouvercanada.AudioActivity",
                MODE_PRIVATE);
    }

    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            AudioListAdapter adapter = new AudioListAdapter(
                    this,    // context
                    this,    // click listener
                    this,    // context menu listener
                    playlist,
                    R.layout.audio_list_row_radio105955
            );
            recyclerView.setAdapter(adapter);
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            int listIndex = sharedPreferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            // Auto-play starts only when the service is stopped, or paused on another list. It
            // never interrupts playback and never restarts a paused track of this list. The
            // request is consumed either way.
            if (autoPlayTrack >= 0)
            {
                boolean playlistMatchesCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatchesCurrent))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean playlistMatchesCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatchesCurrent))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
        {
            audioItem = (AudioItem) ((AudioListAdapter) adapter).getItem(index);
        }

        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent serviceIntent =
                        new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());

                serviceIntent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", index);
                startService(serviceIntent);

                trackTitleView = null;

                // When no binding exists yet, binding with the same play intent makes sure the
                // activity receives the connection callback.
                if (!serviceBound)
                {
                    serviceBinding = true;

                    bindService(serviceIntent, audioConnection,
                            Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateNowPlaying();
                }
            }
        }
    }

    private void savePosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            // Use instance preferences to save the position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null)
        {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }

        // save
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToastMessage(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // save
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToastMessage(message);
        }
    }

    //
    // widgets
    /////////////////////////////////////////////////////////////////
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Current phase of the blinking time text. Each tick of progressBlinker flips it.
     */
    private boolean progressVisible = false;

    /**
     * Last text passed to setTrackTitle. It is saved to the bundle and compared with the no_track
     * string to decide whether a stopped state may blank it.
     */
    private String statusText;

    private String getRingtoneTypeName(int type)
    {
        String name = null;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private static String getEventName()
    {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void setTimeText(String timeString)
    {
        // The time view is looked up lazily, so this works after onStop or before the controls are
        // inflated. Nothing happens when the view does not exist.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }


    private SeekBar seekBar;

    private TextView trackTitleView;
    private TextView currentTimeView;


    private CacheSyncTask cacheTask;

    private CacheRequest mediaCache;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Reconciles cached-download state with the files on storage and with the service's playback
     * state, off the main thread. owner must be set before execute, because doInBackground reads
     * everything through it. It returns whether any status changed, and onPostExecute redraws the
     * list only then and only when not cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio105955 owner;

        @Override
        protected final Object doInBackground(Object[] parameters)
        {
            boolean changed = false;

            if (owner.playlist == null || owner.audioCacheService == null)
            {
                if (owner.playlist != null)
                {
                    AudioCacheService cacheService = owner.audioCacheService;
                }

                return Boolean.valueOf(changed);
            }

            // When storage cannot be checked, every existence test below is false. Pinned items
            // are then unpinned, and downloaded items are reset to NONE.
            boolean canCheckCard = NetworkState.isStorageAvailable();
            boolean autoDownload = NetworkState.isDownloadAllowed();


            if (owner.audioService != null)
            {
                boolean playlistMatchesCurrent = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

                // When the service plays another list, an empty item stands in for its current
                // track.
                AudioItem currentItem =
                        playlistMatchesCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();

                int size = owner.playlist.size();
                for (int i = 0; i < size; i++)
                {
                    if (isCancelled())
                    {
                        break;
                    }

                    AudioItem item = owner.playlist.getItem(i);
                    if (item == null)
                    {
                        continue;
                    }

                    String uri = item.uri;

                    boolean isCurrent = item.isSameAs(currentItem);

                    if (owner.audioCacheService.isDownloaded(uri))
                    {
                        CacheItem remoteItem = owner.audioCacheService.getItem(uri);
                        // The pinned flag is treated as "file should exist". Pinned entries whose
                        // file is gone are unpinned. Unpinned DOWNLOADED entries are pinned if
                        // their file exists or reset to NONE if it does not.
                        boolean fileExists = remoteItem.pinned;

                        if (fileExists)
                        {
                            boolean exists =
                                    (canCheckCard &&
                                            owner.cachedFileExists(remoteItem.fileName));
                            if (!exists)
                            {
                                // was removed, let's unpin it
                                owner.audioCacheService.setPinned(uri, false);

                                changed = true;
                            }
                        }
                        else if (remoteItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            boolean exists =
                                    (canCheckCard &&
                                            owner.cachedFileExists(remoteItem.fileName));

                            if (exists)
                            {
                                // pin it
                                owner.audioCacheService.setPinned(uri, true);
                            }
                            else
                            {
                                // File was removed, reset the status.
                                owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }

                            // status changed
                            changed = true;
                        }

                        CacheItem.CacheState status = remoteItem.state;
                        // Queued entries are downloaded only when downloads are allowed, the item
                        // is downloadable and it is not live.
                        if (autoDownload && status == CacheItem.CacheState.QUEUED)
                        {
                            if (item.isDownloadable())
                            {
                                if (!item.type.isLive())
                                {
                                    owner.audioCacheService.downloadFile(item.uri);
                                }
                            }
                        }
                        else if ((status == CacheItem.CacheState.PLAYING ||
                                status == CacheItem.CacheState.STREAMING))
                        {
                            // A PLAYING or STREAMING entry that is not the service's current track
                            // was left over from earlier playback and is reset to STOPPED.
                            if (!playlistMatchesCurrent || !isCurrent)
                            // didn't finish or pause properly, let's reset
                            {
                                owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);

                                changed = true;
                            }
                        }
                    }

                    // The current item's status follows the service: STREAMING or PLAYING while
                    // playing, PAUSED while paused. Other service states leave the status as it
                    // is.
                    if (playlistMatchesCurrent && isCurrent)
                    // show playing, streaming or paused state of the current item
                    {
                        CacheItem.CacheState state = CacheItem.CacheState.NONE;

                        if (owner.audioService.isPlaying())
                        {
                            if (owner.audioService.isStreaming())
                            {
                                state = CacheItem.CacheState.STREAMING;
                            }
                            else
                            {
                                state = CacheItem.CacheState.PLAYING;
                            }

                            owner.audioCacheService.setItemStatus(uri, state);

                            changed = true;
                        }
                        else if (owner.audioService.isPaused())
                        {
                            state = CacheItem.CacheState.PAUSED;

                            owner.audioCacheService.setItemStatus(uri, state);

                            changed = true;
                        }
                    }
                }
            }
            else
            // owner.audioService == null
            {
                // Without the service only the pin and file reconciliation runs. Playback states
                // are left untouched.
                int size = owner.playlist.size();
                for (int i = 0; i < size; i++)
                {
                    if (isCancelled())
                    {
                        break;
                    }

                    AudioItem item = owner.playlist.getItem(i);
                    if (item != null)
                    {
                        String uri = item.uri;

                        if (owner.audioCacheService.isDownloaded(uri))
                        {
                            CacheItem remoteItem = owner.audioCacheService.getItem(uri);
                            boolean fileExists = remoteItem.pinned;

                            if (fileExists)
                            {
                                boolean exists =
                                        (canCheckCard &&
                                                owner.cachedFileExists(remoteItem.fileName));
                                if (!exists)
                                {
                                    // was removed, let's unpin it
                                    owner.audioCacheService.setPinned(uri, false);

                                    changed = true;
                                }
                            }
                            else if (remoteItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean exists =
                                        (canCheckCard &&
                                                owner.cachedFileExists(remoteItem.fileName));

                                if (exists)
                                {
                                    // pin it
                                    owner.audioCacheService.setPinned(uri, true);
                                }
                                else
                                {
                                    // File was removed, reset the status.
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                // status changed
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object object)
        {
            // The result is always a Boolean from doInBackground, so the cast holds. Cancellation
            // skips the redraw.
            boolean changed = ((Boolean) object).booleanValue();
            if (!isCancelled())
            {
                if (changed && owner.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        CacheSyncTask()
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent serviceIntent)
        {
            String action = serviceIntent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = serviceIntent.getStringExtra(
                        "com.fenvanix.vancouvercanada.extra.STATE");
                int playerType = serviceIntent.getIntExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 0);

                // A missing or unknown state string makes valueOf throw, so the service must
                // always send a PlaybackState name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);

                switch (newState)
                {
                    case Playing:
                        updateNowPlaying();

                        updatePlayPauseButtons(true);

                        // The time view stops blinking and is forced visible during playback,
                        // because a stop can land in the hidden phase.
                        if (progressBlinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (progressBlinker != null)
                        {
                            // Paused state makes the elapsed time blink until the next Playing,
                            // Preparing or Stopped.
                            progressBlinker.start();
                        }
                        break;

                    case Preparing:
                    {
                        // While preparing, the service's now-playing text is shown right away and
                        // the position is reset to 0:00.
                        if (audioService != null)
                        {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayPauseButtons(true);

                        if (progressBlinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        // The seek bar is looked up lazily because onStop nulls it.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (progressBlinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // A stopped state blanks the title unless it already shows the no_track
                        // string.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default:
                        // ignored
                        break;
                }

                // The list is redrawn after every state change so the rows can show the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A position extra that is missing reads as 0, which shows "0:00".
                    int position = serviceIntent.getIntExtra(
                            "com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = serviceIntent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = serviceIntent.getStringExtra("com.fenvanix.vancouvercanada.extra.NOW_PLAYING_TEXT");
                // An empty text is replaced by the no_track string. A non-empty text that arrives
                // while the service is stopped and the title does not read no_track becomes "", so
                // a stopped screen is not given a stale title.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                // if not playing, don't change stopped status text
                {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    // not showing 'No Track'
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.fenvanix.vancouvercanada.broadcast.ERROR".equals(action))
            {
                String message = serviceIntent.getStringExtra(
                        "com.fenvanix.vancouvercanada.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Hands a newly loaded or expanded playlist to the audio service,
    // keeping the current track when the service was playing the same list.
    private void syncServicePlaylist(Playlist newList)
    {
        if (audioService != null && newList != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.ensureInitialized();
                // Comparison is against the activity's previous list field, which the callers have
                // already replaced with newList. This block only runs when the service's list
                // is another object than it.
                if (!currentPlaylist.matches(playlist))
                {
                    if (!currentPlaylist.isSamePlaylist(newList))
                    {
                        return;
                    }

                    // The service's current index is reused only when it still points at the
                    // service's current item. Otherwise the item is looked up in newList by
                    // equality, then by uri. An index that stays -1 or is out of range leaves
                    // newList's own index unchanged.
                    int currentItemIndex = currentPlaylist.getCurrentIndex();
                    if (currentItemIndex == -1 ||
                            !AudioItem.areSame(currentPlaylist.getItem(currentItemIndex),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentItemIndex = newList.indexOf(currentItem);
                            if (currentItemIndex == -1)
                            // use a more relaxed equal test
                            {
                                currentItemIndex = newList.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentItemIndex = -1;
                        }
                    }

                    if (newList.isValidIndex(currentItemIndex))
                    {
                        newList.setCurrentIndex(currentItemIndex);
                    }
                }

                // The new list copies the service's playback state, so the rows can show it after
                // the swap.
                newList.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent serviceIntent)
        {
            String action = serviceIntent.getAction();

            if ("com.fenvanix.vancouvercanada.Radio105955.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean playlistIsSame = false;
                if (audioService != null)
                {
                    // Computed before the playlist field is replaced, so it compares the service's
                    // list with the old one. It is true when the service has no list or had this
                    // screen's list. It is only true with a bound service, which keeps the
                    // setPlaylist call below from running without one.
                    playlistIsSame = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                Playlist newList = Radio105955_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // The loaded list is written back through the manager with the shuffle and
                    // repeat modes just applied.
                    savePlaylist();

                    if (playlistIsSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (progressBlinker != null)
                            {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.fenvanix.vancouvercanada.Radio105955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            // load failed, expand
            {
                expandPlaylist();
            }
            else if ("com.fenvanix.vancouvercanada.Radio105955.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            // expanded, show
            {
                boolean playlistIsSame = false;
                if (audioService != null)
                {
                    playlistIsSame = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                Playlist newList = Radio105955_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playlistIsSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshMenuItem();
            }
            else if ("com.fenvanix.vancouvercanada.Radio105955.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.fenvanix.vancouvercanada.Radio105955.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString =
                        serviceIntent.getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    // Only ERROR_EXPANDING changes the screen, by ending the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
                            break;

                        default:
                            // ignored
                            break;
                    }
                }
            }
        }
    }

    //
    // broadcast receiver
    /////////////////////////////////////////////////////////////////
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent serviceIntent)
        {
            String action = serviceIntent.getAction();

            if ("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Each tick flips the time text between visible and invisible. It is started on Paused and
     * stopped on Playing, Preparing and Stopped, each of which also forces the text visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Runs every second while the service plays. It shows the position, or "0:00" when the
     * position is -1, and reposts itself on the seek bar or time view. It stops rescheduling once
     * the service is no longer playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    //
    // audio service
    /////////////////////////////////////////////////////////////////
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound;
    /**
     * True from bindService until onStop. It stops onStart from binding again while a connection
     * is pending.
     */
    private boolean serviceBinding;
    private ServiceConnection audioConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder)
        {
            // get service
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updateNowPlaying();

            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (progressBlinker != null)
                    {
                        progressBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                boolean needRefreshPlaylist = false;

                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(currentPlaylist))
                    {
                        // use the service's playlist, which keeps the current position
                        needRefreshPlaylist = true;
                        // The adapter is switched to the service's list below, so rows and service
                        // share one object.
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                if (needRefreshPlaylist)
                {
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // Same rule as in refreshList. Whichever of the two first runs with both a
                // playlist and the service consumes the auto-play request.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.ensureLoaded("Radio105955_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flags are reset. audioCacheService keeps its last reference.
            cacheBound = false;
            mediaCache = null;
        }
    };

    private void updateNowPlaying()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        boolean playingThisPlaylist = false;

        if (audioService != null && playlist != null)
        {
            playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return playingThisPlaylist;
    }

    private void updatePlayPauseButtons(boolean playerIsPlaying)
    {
        boolean playing = false;

        if (playerIsPlaying && isPlayingThisPlaylist())
        {
            playing = true;
        }

        // play
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // pause
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
}
