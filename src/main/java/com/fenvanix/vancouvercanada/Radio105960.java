/*
 * Drives a radio station screen: it lists the station's playlist in a RecyclerView, binds to
 * AudioService for playback, and exchanges intents and local broadcasts with
 * Radio105960_PlaylistManager to load, expand and save that playlist. onCreate either asks the
 * manager to load the saved playlist file or builds one directly from resource arrays. onStart
 * binds the service and registers three local receivers, and onStop undoes both. Manager
 * broadcasts replace the playlist field and pass it on through syncPlaylistWithService, while
 * service broadcasts drive the title, progress and play/pause views. Context menu items carry the
 * row position as item id and the action as group id, and start track info lookups, sound saving,
 * sharing and cache actions.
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
 * Serves as click listener for the control buttons and, because refreshAdapter passes this
 * activity to AudioListAdapter as its listeners, also receives row clicks in onItemClick and
 * builds row context menus in onCreateItemContextMenu.
 */
public class Radio105960 extends AndromoActivity implements View.OnClickListener,
                AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean         isRelease           = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it
     * whether the parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.NavigationHelper playbackHelper = new AndromoActivity.NavigationHelper();
    /**
     * Stays -1 until onCreate replaces it with StationNames.getDefaultId; share actions use it to
     * name the station when no track text is available.
     */
    int                            appNameId         = -1;

    /**
     * Set by onToolbarSwatchReady and painted onto the music_controls layout background.
     */
    private int    toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved under "StatusText" so a recreated activity
     * shows the same title, and the Stopped handling compares it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;

    /**
     * The playlist the adapter shows. Manager broadcasts replace it, and onServiceConnected swaps
     * in the service's own object when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Save type (1 ringtone, 2 notification, 3 alarm) waiting on a permission prompt; -1 means
     * nothing pending. It doubles as the permission request code.
     */
    private int pendingPermissionRequest = -1;
    /**
     * List position of the row to save while a permission prompt is open; -1 when none.
     */
    private int pendingPermissionArg = -1;
    /**
     * Row from the "AutoPlayTrack" intent extra on a fresh start, -1 otherwise; refreshAdapter or
     * onServiceConnected consumes it once.
     */
    private int autoPlayTrack = -1;
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * Bound service instance; null until onServiceConnected and again after onDestroy, so every
     * use is guarded by a null check.
     */
    private AudioService audioService;
    /**
     * Reused by showToast so a new message replaces the text of the toast already on screen.
     */
    private Toast toast = null;

    /**
     * Starting colors that applyToolbarColors replaces whenever a theme or swatch color is
     * available.
     */
    private int textColor = -536870913;
    private int accentTextColor = -536870913;

    /**
     * Filled by cacheServiceConnection; the cache menu actions call it directly when present and
     * otherwise fall back to service intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect; serviceBinding
     * marks a bind request in flight, so onStart never issues a second bind before the first one
     * connects.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Views are found lazily and cached; onStop drops trackTitleView and seekBar so the next start
     * finds them again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;

    /**
     * These flags gate both the context menu entries and their handling in onContextItemSelected;
     * a disabled option is neither shown nor acted on.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    private TextView trackTitleView;

    // Blink the progress time when pausing
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted work runs on the activity's thread; task callbacks use
     * it to show and remove dialogs.
     */
    private final Handler uiHandler = new Handler();

    private SeekBar seekBar;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Inflated by onCreateDialog for dialog 2 and filled on every onPrepareDialog;
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    private int lastRotation = -1;
    /**
     * True while the track info dialog is open; OK and cancel clear it, and it is saved as
     * "ShowingTrackInfo" so the dialog's content is kept across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description in dialog 2, saved on recreation and restored by a posted
     * scrollTo; showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set true when the playlist can
     * be expanded from resources.
     */
    private boolean needRefreshAction;
    /**
     * Texts for dialog 2, filled by setTrackInfo and carried through saved state so the dialog can
     * be rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. onPrepareDialog for dialog 3 reads it to start the fetch,
     * and it is saved as "GettingTrackInfo" so a recreated activity fetches again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose stats fetch reported an error. isSameAsPlayback checks it
     * so that stream is not fetched again, and it is saved under "LastBad7Html". Declared volatile
     * so writes from another thread become visible.
     */
    volatile String lastBadHtml;
    /**
     * True when refresh progress was requested before the menu item existed; onCreateOptionsMenu
     * then applies it. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshProgressShown;
    private CacheRequest pendingInfoLoader;
    /**
     * Whether the playlist comes from expandable resources; this chooses loading over direct
     * building in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh start not opened from a notification; makes the first row play once the
     * service is available and stopped.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    private MenuItem refreshMenuItem;

    /**
     * Non-null means registered with broadcastManager; onStart creates and registers each receiver
     * once and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;

    /**
     * Each tick flips the time view between visible and invisible, so the progress time flashes
     * while paused; stopBlinking stops the timer and leaves the view visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * <p>
     * Creates a now playing entry within the "Listening to...' format to share.
     * </p>
     *
     * @param audioItem The audio item to share.
     * @return The entry as a single string
     */
    private String formatNowPlaying(AudioItem audioItem) {
        // Starts empty; when the item is null, or has neither title nor uri, the empty string is
        // still passed to the listening_to format.
        String str = "";

        if (audioItem != null) {
            String title = audioItem.title;
            String uri = audioItem.uri;

            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                str = title;

                // The bracket lists whichever of album, artist and year are present, comma
                // separated. Example: title "Song", no album, artist "Band", year "1999" gives
                // "Song (Band, 1999)"; with all three empty no brackets are added.
                if (hasAlbum || hasArtist || hasYear) {
                    str += " (";

                    if (hasAlbum) {
                        str += album;

                        if (hasArtist) {
                            str += ", " + artist;
                        }

                        if (hasYear) {
                            str += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        str += artist;

                        if (hasYear) {
                            str += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        str += year;
                    }

                    str += ")";
                }

                // Shareable items get their uri appended after a space, so the example becomes
                // "Song (Band, 1999) " followed by the uri.
                if (audioItem.isShareable()) {
                    if (str.length() > 0) {
                        str += " ";
                    }

                    str += uri;
                }
            }
            else if (uri != null && uri.length() > 0) {
                // Without a title, the uri alone fills the text, whether or not the item is
                // shareable.
                str = audioItem.uri;
            }
        }

        return getString(com.fenvanix.vancouvercanada.R.string.listening_to, str);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        return playbackHelper.isReachable(this, "material");
    }

    /**
     * Loads the playlist from a JSON file.
     * @param maxAge The maximum age in milliseconds that is passed to the playlist manager.
     */
    private void loadPlaylist(long maxAge) {
        // The manager service reads Radio105960_playlist.json in the background and answers with a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver; NOT_LOADED
        // leads to expandPlaylist. onCreate passes 86400000 ms, one day, as the maximum age, or 0
        // while track info is showing or pending.
        Intent findIntent = new Intent("com.fenvanix.vancouvercanada.Radio105960.PlaylistManager.action.LOAD", null,
                this, Radio105960_PlaylistManager.class);

        findIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME",
                "Radio105960_playlist.json");
        findIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(findIntent);
    }

    private void saveWithPermission(int type, int arg) {
        // Stored before any prompt because the permission answer arrives later, in the dialog
        // callback or onRequestPermissionsResult, which read these fields rather than the
        // arguments.
        pendingPermissionRequest = type;
        pendingPermissionArg = arg;

        // Without storage permission, either a rationale dialog comes first or the system prompt
        // opens at once; the request code equals type so onRequestPermissionsResult can map 1, 2
        // and 3 back to the sound kind.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(com.fenvanix.vancouvercanada.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field, not type, since this callback runs after
                                        // saveWithPermission has returned.
                                        ActivityCompat.requestPermissions(Radio105960.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    // Cancel, any other button and dismissal all forget the
                                    // pending save, so a later permission result saves nothing
                                    // stale.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Permission already held: types 1, 2 and 3 save the row as ringtone, notification or
            // alarm sound; any other type saves nothing, and the pending state is cleared in both
            // cases.
            switch (type) {
                case 1:
                    saveAsRingtone(arg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    saveAsRingtone(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    saveAsRingtone(arg, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionArg = -1;
        }
    }

    private void requestWriteSettingsPermission(int type, int arg) {
        // Called when the app may not write system settings. The positive button opens the system
        // write-settings screen for this package with request code 50, and the pending fields stay
        // set so onActivityResult can resume the save; the other button and dismissal clear them.
        pendingPermissionRequest = type;
        pendingPermissionArg = arg;

        showPermissionDialog(getString(com.fenvanix.vancouvercanada.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

                                intent.setData(Uri.parse("package:com.fenvanix.vancouvercanada"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
                });
    }

    /**
     * <p>
     * Shows the toast.
     * </p>
     *
     * @param str The text message.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            // The toast is made once with empty text and then only retargeted; null or empty
            // messages show nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener handler,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One handler serves both buttons, so callers tell them apart by the which argument;
        // dismissing by back or outside touch goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * <p>
     * Sets up the toolbar colors.
     * </p>
     *
     * @param defaultColor The default color, or -1 to take it from the toolbar theme.
     */
    private void applyToolbarColors(int defaultColor) {
        // -1 means use the text color of the toolbar theme; if that theme attribute is missing
        // (resource id 0), textColor keeps its previous value.
        if (defaultColor == -1) {
            int toolbarThemeId =
                    ThemeUtils.getThemeResId(this, com.fenvanix.vancouvercanada.R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                defaultColor = textColor;
            }
        }
        else {
            textColor = defaultColor;
        }

        // The accent starts as the text color and is replaced by the toolbar theme's accent when
        // that theme exists, with textColor as the fallback passed in.
        accentTextColor = textColor;

        int toolbarThemeId = ThemeUtils.getThemeResId(this,
                com.fenvanix.vancouvercanada.R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            accentTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId),
                    textColor);
        }

        // Local views shadow the cached fields, so tinting here fills no cache; each control may
        // be absent from the inflated layout, hence the null checks.
        ImageView playButton = (ImageView)findViewById(com.fenvanix.vancouvercanada.R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(com.fenvanix.vancouvercanada.R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = ((TextView)findViewById(com.fenvanix.vancouvercanada.R.id.track_title));

        if (trackTitleView != null) {
            trackTitleView.setTextColor(textColor);
        }

        TextView timeCurrentView = (TextView)findViewById(com.fenvanix.vancouvercanada.R.id.time_current);

        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(textColor);
        }

        ImageView stopButton = (ImageView)findViewById(com.fenvanix.vancouvercanada.R.id.stop);

        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Saves the selected file as a ringtone, notification or alarm sound.
     *
     * @param position          The list position to save as a ringtone.
     * @param ringtoneManagerType The RingtoneManager type to set.
     */
    private void saveAsRingtone(int position, int ringtoneManagerType) {
        // Checks run in order: storage mounted, playlist present, valid position, item not live,
        // and for ringtones a phone radio. Each failure shows a long toast, and only when all pass
        // does SetRingtoneService start with the item, the playlist folder and the type; its
        // result arrives at SetRingtoneReceiver.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    // Live items are refused with a message naming the sound type.
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(
                                com.fenvanix.vancouvercanada.R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneManagerType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneRadio() &&
                            ringtoneManagerType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                com.fenvanix.vancouvercanada.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneManagerType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                            com.fenvanix.vancouvercanada.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, com.fenvanix.vancouvercanada.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(com.fenvanix.vancouvercanada.R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneManagerType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * <p>
     * Sets the progress time text view's text.
     * </p>
     *
     * @param str The text to set.
     */
    private void setTimeText(String str) {
        // The view is found once and cached; onStop clears trackTitleView and seekBar but not this
        // field.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(com.fenvanix.vancouvercanada.R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(str);
        }
    }

    /**
     * <p>
     * Plays the selected item.
     * </p>
     *
     * @param position The list position to play.
     */
    private void playTrack(int position) {
        // The local playlist is moved to the row first, so the service receives a playlist already
        // pointing at the track it is asked to play.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is taken from the adapter, and nothing starts unless both that item and the
        // bound service exist.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(position);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // startService delivers the play command carrying TRACK_INDEX even while bound, so the
            // service acts on it at once.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi set the title again, because
            // it only calls setTrackTitle when this field is null.
            trackTitleView = null;

            // When not yet bound the same intent also binds, and onServiceConnected refreshes the
            // UI once the connection exists.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * <p>
     * Sets the track title.
     * </p>
     *
     * @param title The current title.
     */
    private void setTrackTitle(String title) {
        // statusText is kept even when the view cannot be found, so saved state and the Stopped
        // check still see the latest title.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = ((TextView)findViewById(com.fenvanix.vancouvercanada.R.id.track_title));
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        // The activity's playlist and the service's playlist may be separate objects, so both
        // receive the mode; the name is then stored under PLAYLIST_MODE, where getPlaylistMode
        // reads it on later loads and expansions.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }

        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        // The service is updated through its setter, then the local playlist, and the name is
        // stored under REPEAT_MODE; PlaylistManagerReceiver still sets repeat to OFF on each load
        // or expansion.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the track info dialog for the given item once the info has been fetched.
     */
    private void showTrackInfo(final AudioItem audioItem, final ListenerStats stats) {
        // Clearing these first means a later cancel of the progress dialog finds no task to cancel
        // and no item to refetch.
        pendingTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            // Order matters inside the posted block: the progress dialog 3 is removed, the text
            // fields are filled, and only then does showDialog(2) trigger onPrepareDialog, which
            // reads those fields.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isSameAsPlayback(audioItem.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem audioItem, ListenerStats stats) {
        String shoutcastInfo;

        // Stats count as present only when they are a different object from ListenerStats.empty();
        // that instance, or null, leaves the shoutcast section empty.
        if (stats != null && stats != ListenerStats.empty()) {
            String separator = System.getProperty("line.separator");

            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + stats.getSongTitle()
                    : audioItem.title;
            // Builds five lines joined by the system line separator: online or offline (any
            // non-zero status is online), current with unique listeners, peak, maximum, and
            // bitrate.
            shoutcastInfo = new StringBuilder()
                    .append(getString(stats.status != 0
                            ? com.fenvanix.vancouvercanada.R.string.metadata_status_online
                            : com.fenvanix.vancouvercanada.R.string.metadata_status_offline)).append(separator)
                    .append(getString(com.fenvanix.vancouvercanada.R.string.metadata_current_listeners,
                            Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)))
                    .append(separator)
                    .append(getString(com.fenvanix.vancouvercanada.R.string.metadata_peak_listeners,
                            Integer.valueOf(stats.peakListeners))).append(separator)
                    .append(getString(com.fenvanix.vancouvercanada.R.string.metadata_max_listeners,
                            Integer.valueOf(stats.maxListeners))).append(separator)
                    .append(getString(com.fenvanix.vancouvercanada.R.string.metadata_bitrate,
                            Integer.valueOf(stats.bitrate))).toString();
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always cleared here, so onPrepareDialog hides those three
        // sections for every item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * <p>
     * Returns true if the given address isn't the one that last failed to
     * give track info.
     * </p>
     *
     * @param html The stream address.
     * @return True if it's OK to go ahead with using it, false if not.
     */
    private boolean isSameAsPlayback(String html) {
        // Any non-null uri other than lastBadHtml passes; while lastBadHtml is null every non-null
        // uri passes. Example: with lastBadHtml "a", the input "a" gives false and "b" gives true.
        return html != null && !html.equals(this.lastBadHtml);
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Needs the bound cache service and a non-empty name, then checks that the mapped local
        // path exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Hands the newly loaded playlist to the audio service, keeping the current
     * track if the service plays the same playlist.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without both a bound service and a new playlist; when the service holds
        // no playlist, the new one is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {
                Playlist.ensureInitialized();

                // matches compares the service's playlist with the activity's field; when they
                // match, only the playback state is copied across before the hand-over.
                if (!audioPlaylist.matches(playlist)) {
                    // If the service plays a different playlist altogether, this return skips
                    // setPlaylist and leaves the service untouched.
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int audioItemIndex = audioPlaylist.getCurrentIndex();

                    // When the service's own index does not point at its current item, that item
                    // is found again in the new list, first with indexOf and then by uri; with no
                    // current item the index stays -1.
                    if (audioItemIndex == -1 ||
                            !AudioItem.areSame(audioPlaylist.getItem(audioItemIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            audioItemIndex = newPlaylist.indexOf(audioItem);

                            if (audioItemIndex == -1) {
                                audioItemIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            audioItemIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(audioItemIndex)) {
                        newPlaylist.setCurrentIndex(audioItemIndex);
                    }
                }

                // The new playlist takes over the service's playback state, so rows show the
                // playing or paused track correctly.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private String getRingtoneTypeName(int ringtoneManagerType) {
        String ringtoneTypeName = "";

        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException, so callers must pass one of them.
        switch (ringtoneManagerType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(com.fenvanix.vancouvercanada.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(com.fenvanix.vancouvercanada.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(com.fenvanix.vancouvercanada.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneManagerType);
        }

        return ringtoneTypeName;
    }

    private static String getEventName() {
        // Builds "radio_event" from its parts.
        return "Radio".toLowerCase() + "_" + "event";
    }

    /**
     * <p>
     * Asks the playlist manager to expand the playlist from the track resources
     * and save it afterwards.
     * </p>
     */
    private void expandPlaylist() {
        // Describes the playlist (path, automatic source, stored shuffle mode, repeat OFF, class
        // name as id) and stores it as the manager's current playlist before sending EXPAND. The
        // extras name the resource arrays of files, titles, descriptions and types, and ask the
        // manager to save the result to Radio105960_playlist.json. The answer arrives as
        // PLAYLIST_EXPANDED or an ERROR broadcast.
        Intent findIntent = new Intent("com.fenvanix.vancouvercanada.Radio105960.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio105960_PlaylistManager.class);
        String filename = "radio_playlist_479404_504518_105960";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio105960/" + filename;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio105960_PlaylistManager.setCurrentPlaylist(expander.build());
        findIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID",
                com.fenvanix.vancouvercanada.R.array.Radio105960_track_files);
        findIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID",
                com.fenvanix.vancouvercanada.R.array.Radio105960_track_titles);
        findIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.fenvanix.vancouvercanada.R.array.Radio105960_track_descriptions);
        findIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.fenvanix.vancouvercanada.R.array.Radio105960_track_types);
        findIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME",
                "Radio105960_playlist.json");
        findIntent.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(findIntent);

        // Shows the refresh action view now, or records the request for onCreateOptionsMenu;
        // PLAYLIST_EXPANDED or ERROR_EXPANDING hides it again.
        updateRefreshItem();
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its listeners; later calls only
        // swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    com.fenvanix.vancouvercanada.R.layout.audio_list_row_radio105960));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the list position saved by savePlaybackState under listIndex, or the top when
        // none is saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int scrollTo = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollTo);
            }
        }

        // Auto-play needs both playlist and service. An explicit AutoPlayTrack wins over
        // autoPlayPending, and playback starts only when the service is stopped, or paused on
        // another playlist, so a session already running, or paused on this playlist, is kept.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean isPlaylist = playlist.isSamePlaylist(audioPlaylist);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // Consumed whether or not playback started, so a later refresh never replays it.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean isPlaylist = playlist.isSamePlaylist(audioPlaylist);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // Neither request is pending, so there is nothing to clear.
                return;
            }

            // Reached after either auto-play branch, so both requests are spent together.
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPrefs() {
        // Holds PLAYLIST_MODE and REPEAT_MODE; separate from getPreferences, which holds the list
        // position and playback state.
        return getSharedPreferences("com.fenvanix.vancouvercanada.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // A stored name wins. Without one, the mode comes from the local playlist, then the
        // service, then SEQUENTIAL. Enum valueOf throws IllegalArgumentException for a stored name
        // that is not a constant.
        String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * <p>
     * Updates the play/pause button appearance based on whether the service is playing.
     * </p>
     *
     * @param isPlaying True if playing, false otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while the service holds this activity's playlist and plays; playing
        // another playlist still shows play. When both buttons exist exactly one of them is
        // visible.
        boolean show = isPlaying;

        if (show) {
            show = isPlayingThisPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.fenvanix.vancouvercanada.R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(show ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.fenvanix.vancouvercanada.R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, using 0 when the layout manager reports -1
            // because no row is fully visible, together with the playlist's state name and current
            // index; nothing is saved while layoutManager is null.
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (currentIndex == -1) {
                currentIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * <p>
     * Gets whether the system version is M or newer and if the app can write
     * ringtones.
     * </p>
     *
     * @return Returns true if either the system version isn't M or newer or if the app
     * has permission to write system settings.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    private boolean hasPhoneRadio() {
        // Defaults to true when no TelephonyManager is available; only a reported PHONE_TYPE_NONE
        // counts as no phone radio.
        boolean hasPhoneRadio = true;
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();

            hasPhoneRadio = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhoneRadio;
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds the same playlist per isSamePlaylist, whether it is
        // playing, paused or stopped; the receiver and the prev and next buttons rely on this
        // check.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    private void stopBlinking() {
        // Does nothing until timeCurrentView has been found; otherwise it stops the timer and
        // leaves the view visible, whichever phase it was in.
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // Zeroes the seek bar and the time text, as on a Stopped broadcast.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(com.fenvanix.vancouvercanada.R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    private void updateRefreshItem() {
        // With the menu item present its action view is expanded at once; otherwise
        // refreshProgressShown records the request so onCreateOptionsMenu can apply it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressShown = false;
        }
        else {
            refreshProgressShown = true;
        }
    }

    private void hideRefreshProgress() {
        // Clears the recorded request in both cases, so a later menu rebuild does not expand the
        // action view again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshProgressShown = false;
    }

    private void updatePlaybackUi() {
        // Acts only while the service holds this activity's playlist; otherwise the controls keep
        // their current state.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // A position of -1 means none is known, and 0:00 is shown instead.
                int seekPosition = audioService.getPosition();

                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

                // Starts the one-second progressUpdater loop, which keeps reposting itself while
                // the service plays.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.fenvanix.vancouvercanada.R.string.Radio105960_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(com.fenvanix.vancouvercanada.R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names of the parent screens come from the activity_000_classes string array.
        return getResources().getStringArray(com.fenvanix.vancouvercanada.R.array.activity_000_classes);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(com.fenvanix.vancouvercanada.R.menu.radio_list_options_menu, menu);

        // When enabled, share is forced into the action bar with its icon; otherwise the item is
        // removed from the menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(com.fenvanix.vancouvercanada.R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.fenvanix.vancouvercanada.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.fenvanix.vancouvercanada.R.id.share);
        }

        // Refresh is kept only for expandable playlists, and a progress request made before the
        // menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.fenvanix.vancouvercanada.R.id.refresh);

            if (refreshProgressShown) {
                updateRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(com.fenvanix.vancouvercanada.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the list position, set by menu.add in onCreateItemContextMenu. The group id
        // selects the action.
        int position = item.getItemId();

        // An item id of -1 is not a row position, so the base class handles such items.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Group 6 stores the row's item and opens progress dialog 3; onPrepareDialog for that
        // dialog starts the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    audioItem.type.isLive();
                    this.pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }

            return true;
        }

        // Groups 1 to 3 first need permission to write system settings, then storage permission;
        // the group number doubles as the save type and the permission request code.
        switch (groupId) {
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        saveWithPermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }

                    return true;
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }

                    return true;
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }

                    return true;
                }
                break;
            case 4:
                // Share builds the listening text for the tapped row, falling back to the station
                // name when it is empty; a missing playlist or item shows a long toast instead.
                if (showShareOption) {
                    Intent intent = null;
                    int errorMessageId = 0;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String message = formatNowPlaying(audioItem);

                            if (message.length() == 0) {
                                message = getString(com.fenvanix.vancouvercanada.R.string.listening_to,
                                        StationNames.getName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            errorMessageId =
                                    com.fenvanix.vancouvercanada.R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMessageId = com.fenvanix.vancouvercanada.R.string.error_no_playlist;
                    }

                    if (errorMessageId != 0) {
                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 11: {
                // Download the item and play it once it is cached
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Each PendingIntent gets its own request code so it is not merged with
                        // another one built from a matching intent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String titleText = audioItem.title;
                        // The play command carries the row, the playlist id, the manager prefix,
                        // the title when present, and a nested PendingIntent that reloads the
                        // playlist file; the cache service fires it once the download finishes.
                        Intent intent = new Intent("com.fenvanix.vancouvercanada.audio.action.PLAY", null, this,
                                AudioService.class);

                        intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", position);
                        intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio105960_PlaylistManager.getPrefix());

                        if (titleText != null && !titleText.isEmpty()) {
                            intent.putExtra("com.fenvanix.vancouvercanada.extra.TITLE", titleText);
                        }

                        Intent plIntent = Radio105960_PlaylistManager.createLoadIntent(this,
                                "Radio105960_playlist.json");

                        intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), plIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, intent, 0);

                        if (pendingIntent == null) {
                            Toast.makeText(this,
                                    com.fenvanix.vancouvercanada.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the same request
                        // travels as a DOWNLOAD intent with AUTOPLAY set.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false,
                                    true, pendingIntent);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(cacheIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            case 12: {
                // Group 12 downloads the file without playing it, directly or through a DOWNLOAD
                // intent with AUTOPLAY false.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }

                        Intent cacheIntent = new Intent(
                                "com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);

                        cacheIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.fenvanix.vancouvercanada.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            }
            case 13: {
                // Group 13 cancels a download and needs the bound cache service; without it the
                // method still returns true at the end.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row.
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Group 16 pauses only when the tapped row is the current item of the playlist the
                // service holds; group 17 below stops under the same rule.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                    return true;
                }
                break;
            }
            case 18: {
                // Group 18 resets the saved position. For the current row of the service's
                // playlist both the player position and the cached progress go to 0; for any other
                // row only the cached progress is reset, which needs the cache service.
                if (audioService != null && playlist != null) {
                    boolean result = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }

                        result = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        result = true;
                    }

                    // Rows are redrawn so they show the reset position.
                    if (result) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: {
                // Group 19 deletes the cached file, directly or through a DELETE intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                            return true;
                        }

                        Intent cacheIntent = new Intent(
                                "com.fenvanix.vancouvercanada.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);

                        cacheIntent.putExtra("com.fenvanix.vancouvercanada.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Cases that break without acting still report the item as consumed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled false hands the item to the base class as well; the shuffle items set false, so
        // super runs after the mode has changed.
        boolean result = true;
        boolean handled = false;

        switch (item.getItemId()) {
            case com.fenvanix.vancouvercanada.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }

                handled = true;
                break;
            case com.fenvanix.vancouvercanada.R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case com.fenvanix.vancouvercanada.R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case com.fenvanix.vancouvercanada.R.id.repeat_mode_off: {
                // Repeat items count as handled only with a playlist; without one the base class
                // receives them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }
            case com.fenvanix.vancouvercanada.R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }
            case com.fenvanix.vancouvercanada.R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }
            case com.fenvanix.vancouvercanada.R.id.share: {
                String message = "";

                // While the service has a track, its now-playing text (ignoring the no_track
                // placeholder) plus the current item's uri if shareable is used; otherwise the
                // playlist's current item is formatted. Example: text "Song" with a shareable item
                // gives the listening_to text of "Song" followed by a space and the uri.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(com.fenvanix.vancouvercanada.R.string.no_track))) {
                        message = getString(com.fenvanix.vancouvercanada.R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isShareable()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += audioItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = formatNowPlaying(playlist.getCurrentItem());
                    }
                }

                // Every path ends with some text: an empty message becomes the station name in the
                // listening_to format.
                if (message.length() == 0) {
                    message = getString(com.fenvanix.vancouvercanada.R.string.listening_to,
                            StationNames.getName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;
                break;
            }
            case com.fenvanix.vancouvercanada.R.id.refresh: {
                // The list position and playback state are saved before the playlist is rebuilt
                // from resources.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case com.fenvanix.vancouvercanada.R.id.goto_current_track: {
                // This screen always answers with the no_current_track message.
                Toast.makeText(this, com.fenvanix.vancouvercanada.R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default: {
                break;
            }
        }

        if (!handled) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
        // Each entry uses the action as group id and the row position as item id, which
        // onContextItemSelected decodes; invalid positions get no menu at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);
            String title = "";

            if (audioItem != null) {
                title = audioItem.title;
                menu.setHeaderTitle(title);

                menu.add(6, position,
                        Menu.NONE, com.fenvanix.vancouvercanada.R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(com.fenvanix.vancouvercanada.R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, the same rule saveAsRingtone enforces.
            if (showRingtoneOption && hasPhoneRadio()) {
                menu.add(1, position, Menu.NONE,
                        com.fenvanix.vancouvercanada.R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(2, position, Menu.NONE,
                        com.fenvanix.vancouvercanada.R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(3, position, Menu.NONE,
                        com.fenvanix.vancouvercanada.R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(4, position, Menu.NONE,
                        com.fenvanix.vancouvercanada.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates the track info dialog and the progress dialog shown while fetching it.
     *
     * @param id The dialog ID.
     * @return The created dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 2 shows track info and keeps its view in trackInfoView for onPrepareDialog; OK or
        // cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling
        // it cancels the running task and removes the dialog so it is built fresh the next time.
        switch(id) {
            case 2: {
                trackInfoView =
                        LayoutInflater.from(this).
                                inflate(com.fenvanix.vancouvercanada.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(com.fenvanix.vancouvercanada.R.string.track_info_dialog_title).
                        setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }
            case 3: {
                ProgressDialog d = new ProgressDialog(this);

                d.setMessage(getString(com.fenvanix.vancouvercanada.R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = d;

                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled each time it is shown: each of five sections (artist, album, year,
        // shoutcast, description) shows its heading, line and text only when its string is
        // non-empty, and the title falls back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view;

                view = (TextView) trackInfoView.
                        findViewById(com.fenvanix.vancouvercanada.R.id.title_text);

                if (view != null) {
                    view.setText((trackInfoTitle != null &&
                                    trackInfoTitle.length() > 0) ?
                                    trackInfoTitle :
                                    getString(com.fenvanix.vancouvercanada.R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(com.fenvanix.vancouvercanada.R.id.artist_heading);
                View line = trackInfoView.findViewById(com.fenvanix.vancouvercanada.R.id.artist_line);

                view = (TextView) trackInfoView.findViewById(com.fenvanix.vancouvercanada.R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(com.fenvanix.vancouvercanada.R.id.album_heading);
                line = trackInfoView.findViewById(com.fenvanix.vancouvercanada.R.id.album_line);
                view = (TextView) trackInfoView.findViewById(com.fenvanix.vancouvercanada.R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(com.fenvanix.vancouvercanada.R.id.year_heading);
                line = trackInfoView.findViewById(com.fenvanix.vancouvercanada.R.id.year_line);

                view = (TextView) trackInfoView.findViewById(com.fenvanix.vancouvercanada.R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(com.fenvanix.vancouvercanada.R.id.shoutcast_heading);
                line = trackInfoView.findViewById(com.fenvanix.vancouvercanada.R.id.shoutcast_line);

                view = (TextView) trackInfoView.findViewById(com.fenvanix.vancouvercanada.R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading =
                        trackInfoView.findViewById(com.fenvanix.vancouvercanada.R.id.description_heading);
                line = trackInfoView.findViewById(com.fenvanix.vancouvercanada.R.id.description_line);

                view = (TextView) trackInfoView.findViewById(com.fenvanix.vancouvercanada.R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(com.fenvanix.vancouvercanada.R.id.scrollview);

                        if (scrollView != null) {
                            // Restoring the scroll is posted so it runs after layout, once the
                            // description's height is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts a fetch for pendingTrackInfoItem every time it is prepared,
            // including after the activity is recreated.
            final AudioItem audioItem = pendingTrackInfoItem;

            // Without an item the progress dialog removes itself through a posted call.
            if (audioItem == null) {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            else if (audioItem.type.isLive()) {
                // Live items fetch listener stats with StreamInfoTask2, unless their uri failed
                // before; then dialog 2 opens at once with empty stats.
                if (isSameAsPlayback(audioItem.uri)) {
                    pendingTrackInfoItem = audioItem;

                    StreamInfoTask2.ResultListener listener = new StreamInfoTask2.ResultListener() {
                        @Override
                        public void onResult(ListenerStats stats) {
                            showTrackInfo(audioItem, stats);
                        }

                        @Override
                        public void onError(String url, int code) {
                            // A failed fetch marks this address as failed, so later requests for it
                            // skip the fetch. The task then reports empty stats.
                            lastBadHtml = audioItem.uri;
                        }
                    };

                    StreamInfoTask2 sit2 = new StreamInfoTask2(listener);
                    pendingTask = sit2;
                    sit2.execute(new String[]{audioItem.uri});
                }
                else {
                    showTrackInfo(audioItem, ListenerStats.empty());
                }
            }
            else {
                // For files the listener ignores the fetched details and shows the playlist item's
                // own fields with empty stats.
                pendingTrackInfoItem = audioItem;

                TrackDetailsListener listener = new TrackDetailsListener() {
                    @Override
                    public void onTrackInfo(TrackDetails details) {
                        showTrackInfo(audioItem, ListenerStats.empty());
                    }
                };

                // Assets are opened by file descriptor, prefixed with the playlist folder when
                // set, for example folder "music" and uri "a.mp3" give "music/a.mp3". If opening
                // fails, the pending fields are cleared and the progress dialog is removed.
                if (audioItem.isAsset()) {
                    AssetInfoTask ait = new AssetInfoTask(listener);
                    pendingTask = ait;

                    try {
                        String audioUrl = audioItem.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;

                        if (audioFolder != null && !"".equals(audioFolder)) {
                            audioUrl = audioFolder + "/" + audioUrl;
                        }

                        ait.execute(new AssetFileDescriptor[]{getAssets().openFd(audioUrl)});
                    } catch (IOException e) {
                        e.printStackTrace();

                        pendingTask = null;
                        pendingTrackInfoItem = null;

                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                }
                else {
                    // Other non-live items are fetched from their uri by StreamInfoTask.
                    StreamInfoTask nt = new StreamInfoTask(listener);
                    pendingTask = nt;
                    nt.execute(new String[]{audioItem.uri});
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the write-settings screen: with the permission granted the stored save
        // resumes, and may still ask for storage permission; without it the pending save is
        // forgotten.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 &&
                        pendingPermissionArg != -1) {
                    saveWithPermission(pendingPermissionRequest, pendingPermissionArg);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // True while track info is shown or still being fetched
        boolean trackInfoPending;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.fenvanix.vancouvercanada.R.string.Radio105960_activity_title);

        // Fills the music_controls stub with radio_controls; NO_ID leaves the inflated root with
        // the id it has in its own layout.
        ViewStub stub = (ViewStub)findViewById(com.fenvanix.vancouvercanada.R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(com.fenvanix.vancouvercanada.R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.fenvanix.vancouvercanada.R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.fenvanix.vancouvercanada.R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(com.fenvanix.vancouvercanada.R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = ((RecyclerView) findViewById(com.fenvanix.vancouvercanada.R.id.recycler));
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = StationNames.getDefaultId(this);
        }

        // Restores the track info fields; a saved pendingTrackInfoItem means a fetch was running,
        // which also counts as pending.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts the saved title back on screen straight away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            // AutoPlayTrack applies only on a fresh start, so a rotation never restarts playback,
            // and starts from a notification do not auto-play the first row.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // If the manager is idle, an expandable playlist is loaded from its saved file (one day
        // maximum age, or 0 while track info is open or pending); otherwise the playlist is built
        // from the resource arrays here and shown at once.
        if (!Radio105960_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.fenvanix.vancouvercanada.R.array.Radio105960_track_types,
                    com.fenvanix.vancouvercanada.R.array.Radio105960_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long cacheLength = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;

                loadPlaylist(cacheLength);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                String filename = "radio_playlist_479404_504518_105960";

                expander.path = "Radio105960/" + filename;

                Playlist.PlaylistExpander loaded = expander.withResources(this,
                        com.fenvanix.vancouvercanada.R.array.Radio105960_track_files,
                        com.fenvanix.vancouvercanada.R.array.Radio105960_track_titles,
                        com.fenvanix.vancouvercanada.R.array.Radio105960_track_descriptions,
                        com.fenvanix.vancouvercanada.R.array.Radio105960_track_types);

                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();

                refreshAdapter();
            }
        }
        else {
            // The manager is busy and its broadcast will deliver the playlist; only the refresh
            // flags are set on a fresh start, and an ongoing expansion shows progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.fenvanix.vancouvercanada.R.array.Radio105960_track_types,
                        com.fenvanix.vancouvercanada.R.array.Radio105960_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio105960_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(com.fenvanix.vancouvercanada.R.id.contentAdLayout));

        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();

        if (display != null) {
            // Records the display rotation at creation.
            lastRotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(com.fenvanix.vancouvercanada.R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so its callback cannot open dialogs on a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and playback state whenever the screen leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Codes 1 to 3 are the save types from saveWithPermission; on grant the stored row is
        // saved as the matching sound. The pending fields are cleared whatever the answer.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from the stopped state, an expandable playlist is expanded again if the
        // manager last reported EXPANDED, or reloaded with a one-day maximum age if it reported
        // SAVED.
        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio105960_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle saveInstanceState) {
        super.onRestoreInstanceState(saveInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.fenvanix.vancouvercanada.R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The keys must match those read in onCreate, including "LastBad7Html".
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);

        // Binding with the START action and BIND_AUTO_CREATE creates the service if needed;
        // serviceBinding blocks a second bind before onServiceConnected arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.fenvanix.vancouvercanada.audio.action.START", null, this,
                    AudioService.class);

            intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
        // process reach them.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED");

            filter.addAction("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.vancouvercanada.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.fenvanix.vancouvercanada.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fenvanix.vancouvercanada.Radio105960.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.fenvanix.vancouvercanada.Radio105960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105960.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105960.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.vancouvercanada.Radio105960.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls for a service that may already be bound from an earlier start.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist on the way out, unless the manager is already saving or
        // expanding it.
        if (this.playlistExpandable && !Radio105960_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again, and refresh progress is
        // collapsed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int swatchTextColor) {
        // A background of -1 leaves the controls' color unchanged; the text color is passed on,
        // where -1 means take it from the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout layout = (LinearLayout)findViewById(com.fenvanix.vancouvercanada.R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void savePlaylistFile() {
        // The intent carries only the filename; the playlist object is handed over through the
        // manager's setCurrentPlaylist before SAVE is sent.
        Intent i = new Intent("com.fenvanix.vancouvercanada.Radio105960.PlaylistManager.action.SAVE", null, this,
                Radio105960_PlaylistManager.class);

        i.putExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME", "Radio105960_playlist.json");
        Radio105960_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == com.fenvanix.vancouvercanada.R.id.play) {
                // Play hands the local playlist to the service and resumes at its current index,
                // or at 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    intent.putExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == com.fenvanix.vancouvercanada.R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == com.fenvanix.vancouvercanada.R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == com.fenvanix.vancouvercanada.R.id.prev) {
                // Previous and next go to the service while it holds this playlist; otherwise only
                // the local playlist's position moves and the rows are redrawn.
                boolean playlistIsPlaylist = isPlayingThisPlaylist();

                if (playlistIsPlaylist) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, com.fenvanix.vancouvercanada.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            }
            else if (id == com.fenvanix.vancouvercanada.R.id.next) {
                boolean playlistIsPlaylist = isPlayingThisPlaylist();

                if (playlistIsPlaylist) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, com.fenvanix.vancouvercanada.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            }
            else if (id == com.fenvanix.vancouvercanada.R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, toasting the
                // new state.
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(com.fenvanix.vancouvercanada.R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(com.fenvanix.vancouvercanada.R.string.audio_shuffle_is_off));
                }

            }
            else if (id == com.fenvanix.vancouvercanada.R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing
                // playlist as OFF, so the first tap then selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(com.fenvanix.vancouvercanada.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(com.fenvanix.vancouvercanada.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(com.fenvanix.vancouvercanada.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick (int position){
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * A task to update the UI in intervals of 1 second based on the
     * current playback position.
     */
    private Runnable progressUpdater = (new Runnable() {
        @Override
        public void run() {
            // Reposts itself each second while the service plays, through the seek bar when
            // present and otherwise through the time view, and stops once playback stops. A -1
            // position sets the bar to -1 and shows 0:00.
            if (audioService != null) {
                boolean shouldUpdate;

                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    shouldUpdate = audioService.isPlaying();

                    if (shouldUpdate) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    shouldUpdate = audioService.isPlaying();

                    if (shouldUpdate) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    });

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All broadcasts are ignored while the service holds another playlist.
            boolean playlistIsPlaylist = isPlayingThisPlaylist();

            if (!playlistIsPlaylist) {
                return;
            }

            if ("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.STATE");

                intent.getIntExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws when STATE is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);

                // Preparing shows the new title and zero progress; Playing refreshes the full UI;
                // Paused shows play and blinks the time; Stopped resets progress and shows play.
                // Only Paused leaves the blinking running.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A stopped title is blanked unless it already reads no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(com.fenvanix.vancouvercanada.R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the playing row's look follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Uses the position carried by the broadcast, 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. When the service is stopped and the title is not
                // already no_track, the new text is blanked instead, matching the Stopped
                // handling.
                if (text == null || text.length() == 0) {
                    text = getString(com.fenvanix.vancouvercanada.R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(com.fenvanix.vancouvercanada.R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED".equals(action)) {
                // the now playing text is updated by its own broadcast
            }
            else if ("com.fenvanix.vancouvercanada.broadcast.ERROR".equals(action)) {
                // Service errors replace the title with the message.
                String message = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvanix.vancouvercanada.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingThisPlaylist = false;

            // isPlayingThisPlaylist is worked out before playlist is replaced: it is true when the
            // service has no playlist or the same one as the old local playlist, and in that case
            // the service then receives the new object.
            if ("com.fenvanix.vancouvercanada.Radio105960.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    isPlayingThisPlaylist =
                            audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio105960_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat is reset to OFF on every load. Shuffle is taken from getPlaylistMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    // The loaded playlist is written straight back, now carrying the overridden
                    // modes.
                    savePlaylistFile();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Blinking resumes if the service sits paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.fenvanix.vancouvercanada.Radio105960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved file could be loaded, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.fenvanix.vancouvercanada.Radio105960.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Handled like a load, except nothing is saved here, since the manager was asked
                // to save after expanding, and refresh progress is hidden.
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    isPlayingThisPlaylist =
                            audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio105960_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshAdapter();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.fenvanix.vancouvercanada.Radio105960.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do
            }
            else if ("com.fenvanix.vancouvercanada.Radio105960.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR_EXPANDING changes the screen, by hiding the refresh progress.
                String statusName = intent.
                        getStringExtra("com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the cached
     * files and the current playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before the task runs; the background loop reads the activity's playlist and
         * services through it.
         */
        Radio105960 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // With the service bound, each downloaded item is checked: pinned items lose the pin
            // when storage is gone or the file is missing; unpinned DOWNLOADED items are pinned if
            // the file exists or reset to NONE; QUEUED items start downloading when online;
            // PLAYING or STREAMING items that are not current become STOPPED.
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageMounted = NetworkState.isStorageAvailable();
                boolean networkAvailable = NetworkState.isOnline();

                if (activity.audioService != null) {
                    boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the comparison item is
                    // AudioItem.empty().
                    AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    changed = false;

                    // The loop ends early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.pinned) {
                                    if (!(storageMounted && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageMounted && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) && (!isPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left unchanged otherwise.
                            if (isPlaylist && isCurrent) {
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the pin and file checks run; items already
                    // consistent are skipped with continue and do not set changed.
                    int count = activity.playlist.size();

                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.pinned) {
                                    if (storageMounted && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageMounted && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Tells onPostExecute whether rows need redrawing.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // A service already holding a non-empty copy of the same playlist is adopted, so
            // activity and service share one object and one current index; otherwise the
            // activity's playlist is given to the service.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();

                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter =
                                (AudioListAdapter)recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Same auto-play rule as refreshAdapter; here both requests are cleared after the
                // first bind that reaches them.
                if (autoPlayTrack >= 0) {
                    boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isPlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once bound, the cache service selects audio_cache.dat and loads
            // Radio105960_cache.dat.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.ensureLoaded("Radio105960_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingInfoLoader = null;
        }
    };
}
