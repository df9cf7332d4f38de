/*
 * Drives a radio playlist screen: it lists tracks in a RecyclerView, binds to AudioService to play
 * them, and mirrors the service's state in a play/pause/stop bar through local broadcasts. The
 * playlist is either built at once from string-array resources or, when Playlist.isExpandable says
 * so, loaded and expanded by Radio105949_PlaylistManager, whose PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED broadcasts swap in the new Playlist and hand it to the service through
 * syncServicePlaylist. Binding and receiver registration happen in onStart and are undone in
 * onStop, so the receivers react only while the activity is started. Context-menu actions set
 * ringtones after a write-settings and storage permission chain, share text, drive
 * AudioCacheService downloads and open a track-info dialog filled by background tasks. The fields
 * playlist, audioService and audioCacheService are shared by all these paths and each may be null,
 * so many methods check them first.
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

import com.fenvanix.vancouvercanada.Playlist.AdvanceReason;
import com.fenvanix.vancouvercanada.Playlist.RepeatMode;
import com.fenvanix.vancouvercanada.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control-bar buttons wired in onCreate, and
 * refreshPlaylistAdapter passes it to AudioListAdapter for row clicks (onItemClick) and row
 * context menus (onCreateItemContextMenu).
 */
public class Radio105949 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{


    private static boolean enabled = true;
    /**
     * Background colour from onToolbarSwatchReady, applied to the music_controls bar; it is set
     * only when the swatch colour is not -1.
     */
    private int toolbarColor;



    /**
     * Handles AudioService's local broadcasts for state, position, now-playing text, track change
     * and error, as registered in onStart. Every event is dropped unless the service is playing
     * this activity's playlist, so playback of another list leaves this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            // The playlist check comes before any action is looked at, so even error text from
            // another list's playback is not shown here.
            if ( !isPlayingThisPlaylist() ) return;
            if ( "com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED".equals( action ) )
            {
                String stateStr = intent.getStringExtra( "com.fenvanix.vancouvercanada.extra.STATE" );
                intent.getIntExtra( "com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 0 );
                // Enum valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing, so the sender has to put a
                // PlaybackState name in every STATE_CHANGED broadcast.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateStr );
                switch ( state )
                {
                    // A new track is loading: its title is read from the service, the pause button
                    // is shown, the paused-state blinking is stopped with the time left visible,
                    // and both the seek bar and the time text go back to zero.
                    case Preparing:
                        if ( audioService != null )
                        {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }
                        updatePlayPauseButtons( true );
                        if ( blinker != null && currentTimeView != null )
                        {
                            blinker.stop();
                            currentTimeView.setVisibility( View.VISIBLE );
                        }
                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTimeText( "0:00" );
                        break;
                    case Stopped:
                        // onStop drops the seek bar reference, so it is looked up again before
                        // being reset here.
                        if ( seekBar == null )
                        {
                            seekBar = (SeekBar) findViewById( R.id.seekbar );
                        }
                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTimeText( "0:00" );
                        updatePlayPauseButtons( false );
                        if ( blinker != null && currentTimeView != null )
                        {
                            blinker.stop();
                            currentTimeView.setVisibility( View.VISIBLE );
                        }
                        // The title is blanked on stop unless it already shows the no_track
                        // string; for example a stopped track titled "Song" clears to "", while
                        // no_track stays on screen.
                        if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                        {
                            setTrackTitle( "" );
                        }
                        break;
                    // updatePlaybackUi refreshes the time text and posts progressRunnable, which
                    // then polls the position each second while the service is playing.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons( true );
                        if ( blinker != null && currentTimeView != null )
                        {
                            blinker.stop();
                            currentTimeView.setVisibility( View.VISIBLE );
                        }
                        break;
                    // Paused shows the play button and starts blinking the time view; the blinking
                    // runs until a Preparing, Stopped or Playing event stops it and leaves the
                    // time visible.
                    case Paused:
                        updatePlayPauseButtons( false );
                        if ( blinker != null )
                        {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The whole list is redrawn after every STATE_CHANGED event, including states that
                // fall to the default case.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED".equals( action ) )
            {
                // Both branches read the same SEEK_POSITION extra, which defaults to 0; without a
                // seek bar only the time text changes. A position of 65 with a formatter that
                // prints minutes and seconds would read as the text TimeFormatter gives for 65.
                if ( seekBar != null )
                {
                    int progress = intent.getIntExtra( "com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( progress );
                    setCurrentTimeText( TimeFormatter.format( progress ) );
                }
                else
                {
                    int position = intent.getIntExtra( "com.fenvanix.vancouvercanada.extra.SEEK_POSITION", 0 );
                    setCurrentTimeText( TimeFormatter.format( position ) );
                }
            }
            else if ( "com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String text = intent.getStringExtra( "com.fenvanix.vancouvercanada.extra.NOW_PLAYING_TEXT" );
                // A missing or empty text falls back to no_track. A real text is blanked when the
                // service reports Stopped and the current title is something other than no_track,
                // matching the Stopped handling above.
                if ( text == null || text.length() == 0 )
                {
                    text = getString( R.string.no_track );
                }
                else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped )
                {
                    if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                    {
                        text = "";
                    }
                }
                setTrackTitle( text );
            }
            else if ( "com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED".equals( action ) )
            {
            }
            else if ( "com.fenvanix.vancouvercanada.broadcast.ERROR".equals( action ) )
            {
                // A broadcast without a message keeps whatever title is showing.
                String errorMessage = intent.getStringExtra( "com.fenvanix.vancouvercanada.extra.ERROR_MESSAGE" );
                if ( errorMessage != null )
                {
                    setTrackTitle( errorMessage );
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // do nothing
        }
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts for as long as onStart's
     * registration lasts; onStop unregisters it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
            }
            else if ( "com.fenvanix.vancouvercanada.SetRingtoneService.ERROR".equals( action ) )
            {
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. A LOAD request answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED; the latter starts expandPlaylist, whose result comes back as
     * PLAYLIST_EXPANDED, which is also where the refresh progress stops.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.fenvanix.vancouvercanada.Radio105949.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Worked out before playlist is replaced: the service is given the new list when
                // it has no playlist or is already on this activity's list, so a different list
                // playing in the service is left alone.
                boolean playWhenReady = audioService != null && ( audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist( playlist ) );

                // The new list keeps the shuffle mode from getPlaylistMode, while its repeat mode
                // is set to OFF.
                RepeatMode oldRepeat = RepeatMode.OFF;
                ShuffleMode oldShuffle = getPlaylistMode();
                // The loaded Playlist is read from the manager's static holder; the broadcast
                // intent itself carries no playlist.
                Playlist newPlaylist = Radio105949_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    // syncServicePlaylist runs before the adapter refresh, so the new list already
                    // has the service's current index and playback state when its rows are drawn.
                    syncServicePlaylist( playlist );
                    refreshPlaylistAdapter();
                    // Writes the loaded list back through the manager's SAVE action; the reply is
                    // PLAYLIST_SAVED or ERROR.
                    savePlaylist();
                    if ( playWhenReady )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // updatePlaybackUi does not start the blinker, so a paused service gets the
                    // blinking time restarted here.
                    if ( audioService != null && isPlayingThisPlaylist() )
                    {
                        AudioService.PlaybackState state = audioService.getState();
                        if ( state == AudioService.PlaybackState.Paused )
                        {
                            if ( blinker != null )
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ( "com.fenvanix.vancouvercanada.Radio105949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // The saved playlist could not be used, so the list is rebuilt from the track
                // resources.
                expandPlaylist();
            }
            else if ( "com.fenvanix.vancouvercanada.Radio105949.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // Same hand-over as PLAYLIST_LOADED but without savePlaylist or updatePlaybackUi;
                // expandPlaylist already asked the manager to save after expanding through
                // SAVE_AFTER_EXPANDING.
                final boolean playWhenReady = audioService != null && ( audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist( playlist ) );

                RepeatMode oldRepeat = RepeatMode.OFF;
                ShuffleMode oldShuffle = getPlaylistMode();
                Playlist newPlaylist = Radio105949_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncServicePlaylist( playlist );
                    refreshPlaylistAdapter();
                    if ( playWhenReady )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                }
                // Runs outside the null check, so the refresh progress stops even when the manager
                // has no playlist to give.
                stopRefreshProgress();
            }
            else if ( "com.fenvanix.vancouvercanada.Radio105949.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
                // nothing to do really
            }
            else if ( "com.fenvanix.vancouvercanada.Radio105949.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                // Only an expansion error changes the screen, by stopping the progress that
                // expandPlaylist started; load and save errors leave it as is.
                // PlaylistStatus.valueOf throws if the STATUS extra holds an unknown name.
                String statusStr = intent.getStringExtra( "com.fenvanix.vancouvercanada.PlaylistManager.extra.STATUS" );
                if ( statusStr != null )
                {
                    PlaylistStatus status = PlaylistStatus.valueOf( statusStr );
                    switch ( status )
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Last text given to setTrackTitle; it is saved as StatusText for recreation and compared with
     * no_track when the service stops.
     */
    private String statusText;

    /**
     * Static, so every instance of this activity shares it; isParentReachable is the one caller
     * here.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Filled by cacheServiceConnection and null until it connects; while null, the cache context
     * actions start AudioCacheService with DOWNLOAD or DELETE intents instead of calling it.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;
    /**
     * onStop cancels this task and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the track-info dialog, filled by showTrackInfo or the
     * TrackDetailsListener and saved in onSaveInstanceState, so a recreated activity can show the
     * dialog with the same text and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is open; saved as GettingTrackInfo
     * and cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; onDestroy and the cancel listener of dialog 3 cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set from the stats task's error callback for codes -1 and -3 and read by isNewBadHtml; kept
     * across recreation under LastBad7Html. The volatile keyword makes a write from one thread
     * visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources ask for manager-based loading; it decides whether onStop saves
     * the list, whether onRestart reloads it and whether the refresh action exists.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification; the first connection callback
     * or adapter refresh that finds a playlist and a service plays track 0 if allowed, then clears
     * it.
     */
    private boolean autoPlayPending;
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The options-menu refresh item whose action view is expanded to show progress; null before
     * the menu is built or when the action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made while the menu item did not exist yet, so
     * onCreateOptionsMenu can start it; also saved across recreation.
     */
    private boolean progressRefreshing;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog should be on screen; cleared by its OK button or cancel and
     * saved as ShowingTrackInfo.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheRequest infoDialogTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Stays -1 until onCreate asks StationNames.getDefaultId; the station name it selects is the
     * share text fallback.
     */
    int appNameResId = -1;
    /**
     * A ringtone request waiting on permission dialogs or the settings screen: code 1, 2 or 3
     * picks ringtone, notification or alarm, and the type field holds the playlist position. Both
     * at -1 mean nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * One Toast created on first use by showToast and reused, with its text replaced on each call.
     */
    private Toast toast = null;

    /**
     * Both start with a fixed value and are replaced by applyToolbarColors, which onCreate calls
     * with -1.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * serviceBinding stops onStart from issuing a second bindService while one is in flight;
     * onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the ringtone, notification, alarm and share context entries; each entry
     * checks its switch both when the menu is built and again when it is chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * On connect the activity either adopts the service's playlist object, when it is the same
     * list, keeping the service's index and state, or pushes its own list to the service, and then
     * runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            ServiceBinder binder = (ServiceBinder)service;
            // The connected service comes out of the binder's serviceReference; the checks below
            // allow audioService to be null after this.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if ( audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused )
            {
                if ( blinker != null )
                {
                    blinker.start();
                }
            }
            if ( playlist != null && audioService != null )
            {
                Playlist serviceList = audioService.getPlaylist();
                // A service playlist that is null or empty counts as none, so this activity's list
                // is pushed to the service.
                if ( serviceList != null && serviceList.size() != 0 )
                {
                    // Adopting serviceList makes the activity and the service hold one Playlist
                    // object, so index and mode changes from either side are seen by both.
                    if ( playlist.isSamePlaylist( serviceList ) )
                    {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false );
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.setPlaylist( serviceList );
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false );
                }

                // A track index from the launching intent takes precedence over autoPlayPending,
                // and both are cleared here once the check has run. Example: the service is paused
                // on another list and the intent asked for track 4, so playTrack(4) switches the
                // service to this list.
                if ( autoPlayTrack >= 0 )
                {
                    boolean playlistMatch = playlist.isSamePlaylist( audioService.getPlaylist() );
                    if ( audioService.isStopped() ||
                        ( audioService.isPaused() && !playlistMatch ) )
                    {
                        playTrack( autoPlayTrack );
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                else if ( autoPlayPending )
                {
                    boolean playlistMatch = playlist.isSamePlaylist( audioService.getPlaylist() );
                    if ( audioService.isStopped() ||
                        ( audioService.isPaused() && !playlistMatch ) )
                    {
                        playTrack( 0 );
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy drops
        // it.
        @Override
        public void onServiceDisconnected( ComponentName arg0 )
        {
            serviceBound = false;
        }
    };

    /**
     * On connect it selects audio_cache.dat and loads Radio105949_cache.dat on the cache service;
     * on disconnect it drops the info-dialog request as well as the bound flag.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile( "audio_cache.dat" );
            audioCacheService.ensureLoaded( "Radio105949_cache.dat" );
        }

        @Override
        public void onServiceDisconnected( ComponentName arg0 )
        {
            cacheBound = false;
            infoDialogTask = null;
        }
    };

    /**
     * Toggles the time view between visible and invisible on each tick to mark a paused track; the
     * receivers start it on Paused and stop it with the view made visible on Preparing, Playing
     * and Stopped.
     */
    private BlinkTimer blinker = new BlinkTimer( new Runnable()
    {
        @Override
        public void run()
        {
            if ( currentTimeView != null )
            {
                if ( titleBlinkVisible )
                {
                    currentTimeView.setVisibility( View.VISIBLE );
                }
                else
                {
                    currentTimeView.setVisibility( View.INVISIBLE );
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    } );

    private boolean titleBlinkVisible = false;
    /**
     * Created with the thread that builds the activity, so Runnables posted to it touch dialogs
     * and views on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra on a fresh start, else -1; used
     * once by whichever auto-play check runs first.
     */
    private int autoPlayTrack = -1;

    /**
     * Reads the service position, shows it on the seek bar and time text, and posts itself again
     * after 1000 ms while the service is playing; the chain ends at the first run that finds
     * playback stopped. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    int duration = audioService.getPosition();
                    if ( duration != -1 )
                    {
                        seekBar.setProgress( duration );
                        setCurrentTimeText( TimeFormatter.format( duration ) );
                    }
                    else
                    {
                        seekBar.setProgress( duration );
                        setCurrentTimeText( "0:00" );
                    }
                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressRunnable, 1000 );
                    }
                }
                else
                {
                    int duration = audioService.getPosition();
                    if ( duration != -1 )
                    {
                        setCurrentTimeText( TimeFormatter.format( duration ) );
                    }
                    else
                    {
                        setCurrentTimeText( "0:00" );
                    }
                    if ( audioService.isPlaying() )
                    {
                        currentTimeView.postDelayed( progressRunnable, 1000 );
                    }
                }
            }
        }
    };

    /**
     * Builds share text: the title, then whichever of artist, album and year exist inside
     * parentheses, then the URI when the item is shareable. Example: title "Song", artist "A", no
     * album, year "1999", shareable URI "u" gives "Song (A, 1999) u" inside the listening_to
     * string.
     */
    private String buildListeningText( AudioItem item )
    {
        String listeningText = "";
        if ( item != null )
        {
            String title = item.title;
            String artist;
            String album;
            String year;
            boolean hasTitle = ( title != null && title.length() > 0 );
            if ( hasTitle )
            {
                artist = item.artist;
                album = item.album;
                year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Without artist, album and year no parentheses are added; with only an album it
                // reads "Song (Album)".
                if ( hasArtist || hasAlbum || hasYear )
                {
                    title += " (";
                    if ( hasArtist )
                    {
                        title += artist;
                        if ( hasAlbum )
                        {
                            title += ", " + album;
                            if ( hasYear )
                            {
                                title += ", " + year;
                            }
                        }
                        else if ( hasYear )
                        {
                            title += ", " + year;
                        }
                    }
                    else if ( hasAlbum )
                    {
                        title += album;
                        if ( hasYear )
                        {
                            title += ", " + year;
                        }
                    }
                    else if ( hasYear )
                    {
                        title += year;
                    }
                    title += ")";
                }
                // A single space separates the text from the URI only when some text comes before
                // it.
                if ( item.isShareable() )
                {
                    if ( title.length() > 0 ) title += " ";
                    title += item.uri;
                }
            }
            else
            {
                // A track without a title shares its URI, or "" when that is empty too; the
                // shareable check does not apply on this branch.
                String location = item.uri;
                if ( location != null && location.length() > 0 )
                {
                    title = item.uri;
                }
                else title = "";
            }
            listeningText = title;
        }
        return getString( R.string.listening_to, listeningText );
    }

    /**
     * Final permission step before a ringtone is set: the request is stored, and with
     * WRITE_EXTERNAL_STORAGE granted setItemAsRingtone runs at once; otherwise the permission is
     * requested, first through an OK/Cancel explanation when the platform asks for a rationale.
     * The answer comes back in onRequestPermissionsResult with the same code.
     */
    private void ensureStoragePermission( final int requestCode, final int requestType )
    {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;
        int permissionCheck = ContextCompat.checkSelfPermission( this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE );
        if ( permissionCheck != PackageManager.PERMISSION_GRANTED )
        {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                showPermissionDialog( getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick( DialogInterface dialog, int which )
                                {
                                    switch ( which )
                                    {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // Uses pendingRequestCode, not the captured
                                            // requestCode; they differ only if another request
                                            // replaced the stored one while the dialog was open.
                                            ActivityCompat.requestPermissions( Radio105949.this,
                                                new String[]{ Manifest.permission
                                                    .WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode );
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                        default:
                                            pendingRequestCode = -1;
                                            pendingRequestType = -1;
                                            break;
                                    }
                                }
                            },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        } );
            }
            else
            {
                ActivityCompat.requestPermissions( Radio105949.this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode );
            }
        }
        else
        {
            // Code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM, and
            // requestType is the row position; any other code runs nothing but still clears the
            // pending request.
            switch ( requestCode )
            {
                case 1:
                    setItemAsRingtone( requestType, RingtoneManager.TYPE_RINGTONE );
                    break;
                case 2:
                    setItemAsRingtone( requestType, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                case 3:
                    setItemAsRingtone( requestType, RingtoneManager.TYPE_ALARM );
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * First step when the app cannot write system settings: a dialog explains the need, and OK
     * opens the system write-settings screen for this package with request code 50.
     * onActivityResult checks canWriteSettings again and moves on to ensureStoragePermission;
     * Cancel or dismissal drops the request.
     */
    private void ensureWriteSettingsPermission( final int requestCode, final int requestType )
    {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;
        showPermissionDialog( getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        switch ( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package: URI makes the settings screen open on this app's
                                // own entry.
                                Intent intent = new Intent( Settings
                                        .ACTION_MANAGE_WRITE_SETTINGS );
                                intent.setData( Uri.parse( "package:com.fenvanix.vancouvercanada" ) );
                                startActivityForResult( intent, 50 );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                } );
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the age limit as
     * MAX_AGE_MILLISECS; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate
     * passes 0 while the info dialog is shown or being restored, onCreate and onRestart otherwise
     * pass 86400000 (24 hours).
     */
    private void loadPlaylist( long maxAgeMillis )
    {
        Intent intent = new Intent( "com.fenvanix.vancouvercanada.Radio105949.PlaylistManager.action.LOAD", null,
                this, Radio105949_PlaylistManager.class );
        intent.putExtra( "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME",
                "Radio105949_playlist.json" );
        intent.putExtra( "com.fenvanix.vancouvercanada.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService( intent );
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; cancelling the
     * dialog goes to cancelListener instead.
     */
    private void showPermissionDialog( String message, DialogInterface.OnClickListener
            buttonListener, DialogInterface.OnCancelListener cancelListener )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, buttonListener )
                .setNegativeButton( android.R.string.cancel, buttonListener )
                .setOnCancelListener( cancelListener );

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Stores the first fully visible row, or 0 when none is, under listIndex for
     * refreshPlaylistAdapter to scroll back to, plus the playlist's state name and current index.
     * Nothing is written before the layout manager exists, and commit writes synchronously.
     */
    private void savePlaybackState()
    {
        if ( layoutManager != null )
        {
            // findFirstCompletelyVisibleItemPosition gives -1 (RecyclerView.NO_POSITION) when no
            // row is fully visible, such as an empty list.
            int actualIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( actualIndex == -1 ) actualIndex = 0;
            SharedPreferences pref = getPreferences( MODE_PRIVATE );
            if ( pref != null )
            {
                SharedPreferences.Editor ed = pref.edit();
                if ( ed != null )
                {
                    ed.putInt( "listIndex", actualIndex );
                    if ( playlist != null )
                    {
                        ed.putString( "playerState", playlist.playbackState.name() );
                        int index = playlist.getCurrentIndex();
                        ed.putInt( "currentTrack", index );
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * False when either the service or the playlist is missing; otherwise the result of
     * playlist.isSamePlaylist against the service's list. Most playback UI updates in this class
     * are gated on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean ret = false;
        if ( audioService != null && playlist != null )
        {
            ret = playlist.isSamePlaylist( audioService.getPlaylist() );
        }
        return ret;
    }

    /**
     * Collapses the refresh action view and clears the pending progress flag, so a later
     * onCreateOptionsMenu does not start it again.
     */
    private void stopRefreshProgress()
    {
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
        }
        progressRefreshing = false;
    }

    /**
     * Expands the refresh action view. Before the menu exists it sets progressRefreshing so
     * onCreateOptionsMenu starts progress once the item is found; with the item present the flag
     * is cleared.
     */
    private void startRefreshProgress()
    {
        boolean forceStart = false;
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
        }
        else
        {
            forceStart = true;
        }
        progressRefreshing = forceStart;
    }

    /**
     * Before API 23 (M) there is no runtime write-settings grant, so the result stays true.
     */
    private boolean canWriteSettings()
    {
        boolean ret = true;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            ret = Settings.System.canWrite( this );
        }
        return ret;
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise any phone type other than
     * PHONE_TYPE_NONE does. setItemAsRingtone refuses TYPE_RINGTONE on non-phones and the ringtone
     * menu entry is hidden there.
     */
    private boolean isPhone()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the info dialog for a live stream with optional listener stats. The work is posted to
     * the handler so a task callback can call it; it removes progress dialog 3, fills the
     * trackInfo fields and shows dialog 2, which onPrepareDialog renders.
     */
    private void showTrackInfo( final AudioItem track, final ListenerStats listenerStats )
    {
        // The fetch state is cleared right away rather than in the posted Runnable, so a cancel of
        // dialog 3 before it runs finds no task to cancel.
        trackInfoTask = null;
        pendingTrackItem = null;
        if ( handler != null )
        {
            handler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog( 3 ); // no longer need to be shown
                    String shoutTitle = track.title;
                    String shoutcast = "";
                    // The comparison with ListenerStats.empty() is by reference (!=), so only the
                    // object that call returns is treated like null.
                    if ( listenerStats != null && listenerStats != ListenerStats.empty() )
                    {
                        // With stats, a non-empty song title is added after a blank line, e.g.
                        // "Station" becomes "Station", two line separators, then the song; the
                        // stats text puts status, current and unique listeners, peak, maximum and
                        // bitrate on separate lines.
                        String newLine = System.getProperty( "line.separator" );
                        String summary = listenerStats.getSongTitle();
                        if ( summary.length() > 0 )
                        {
                            shoutTitle = track.title + newLine + newLine + summary;
                        }
                        shoutcast =
                                getString( listenerStats.status == 0
                                        ? R.string.metadata_status_offline
                                        : R.string.metadata_status_online ) +
                                        newLine +
                                        getString( R.string.metadata_current_listeners,
                                                listenerStats.currentListeners,
                                                listenerStats.uniqueListeners ) + newLine +
                                        getString( R.string.metadata_peak_listeners,
                                                listenerStats.peakListeners ) + newLine +
                                        getString( R.string.metadata_max_listeners,
                                                listenerStats.maxListeners ) + newLine +
                                        getString( R.string.metadata_bitrate,
                                                listenerStats.bitrate );
                    }
                    else // if uninitialized ListenerStats, then just treat it as null
                    {
                        shoutTitle = track.title;
                        shoutcast = "";
                    }
                    String trackName = shoutTitle;
                    trackInfoTitle = trackName;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( 2 );
                    String trackLocation = track.uri;
                    isNewBadHtml( trackLocation );
                }
            } );
        }
    }

    /**
     * True for a non-null location that differs from lastBadHtml; dialog 3 uses it to decide
     * whether to query stream stats again or show the track without them.
     */
    private boolean isNewBadHtml( String trackLocation )
    {
        return trackLocation != null && !trackLocation.equals( lastBadHtml );
    }

    // Hands the freshly loaded playlist to the audio service, carrying over the current track
    // position when the service already plays the same playlist.
    private void syncServicePlaylist( Playlist newPlaylist )
    {
        if ( audioService != null && newPlaylist != null )
        {
            Playlist serviceList = audioService.getPlaylist();
            if ( serviceList != null )
            {
                Playlist.ensureInitialized();
                // matches is checked against the activity's current playlist field, not
                // newPlaylist; when they match, the index step is skipped and only the service's
                // playback state is copied over.
                if ( !serviceList.matches( playlist ) )
                {
                    // A service on an unrelated list keeps it: the method returns before
                    // newPlaylist is handed to the service.
                    if ( !serviceList.isSamePlaylist( newPlaylist ) )
                    {
                        return;
                    }
                    // Keeps the service list's index while it still points at the item being
                    // played. Otherwise the playing item is looked up in newPlaylist, first as an
                    // item and then by URI. Example: the service plays X, listed at 2 before and
                    // at 5 in the new list, so the new list's index becomes 5.
                    int newIndex = serviceList.getCurrentIndex();
                    if ( newIndex == -1 || !AudioItem.areSame( serviceList.getItem( newIndex ),
                            audioService.getCurrentItem() ) )
                    {
                        AudioItem serviceListPos = audioService.getCurrentItem();
                        if ( serviceListPos != null )
                        {
                            newIndex = newPlaylist.indexOf( serviceListPos );
                            if ( newIndex == -1 )
                            {
                                newIndex = newPlaylist.indexOfUri( serviceListPos.uri );
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }
                    // An index of -1 or past the end of newPlaylist leaves its current index as it
                    // was.
                    if ( newPlaylist.isValidIndex( newIndex ) )
                    {
                        newPlaylist.setCurrentIndex( newIndex );
                    }
                }
                // The new list takes the service's Playing, Paused or Stopped state, which
                // savePlaybackState later stores.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist( newPlaylist );
            audioService.playerType = 3;
        }
    }

    /**
     * Tints the play, pause and stop icons and colours the title and time text. A textColor of -1
     * means the toolbar theme's text colour; when the theme attribute is missing the previous
     * toolbarTextColor is kept.
     */
    private void applyToolbarColors( int textColor )
    {
        if ( textColor == -1 )
        {
            int theme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
            if ( theme != 0 )
            {
                textColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext( this, theme ) );
                toolbarTextColor = textColor;
            }
        }
        else
        {
            toolbarTextColor = textColor;
        }
        // The accent colour comes from the toolbar theme with the text colour as its fallback
        // argument, and equals the text colour when the attribute is missing.
        toolbarAccentColor = toolbarTextColor;
        int theme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
        if ( theme != 0 )
        {
            toolbarAccentColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext( this, theme ), toolbarTextColor );
        }
        ImageView play = (ImageView) findViewById( R.id.play );
        if ( play != null )
        {
            play.setColorFilter( toolbarTextColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView pause = (ImageView) findViewById( R.id.pause );
        if ( pause != null )
        {
            pause.setColorFilter( toolbarTextColor, PorterDuff.Mode.SRC_IN );
        }
        TextView trackTitle = (TextView) findViewById( R.id.track_title );
        if ( trackTitle != null )
        {
            trackTitle.setTextColor( toolbarTextColor );
        }
        TextView currentTime = (TextView) findViewById( R.id.time_current );
        if ( currentTime != null )
        {
            currentTime.setTextColor( toolbarTextColor );
        }
        ImageView stop = (ImageView) findViewById( R.id.stop );
        if ( stop != null )
        {
            stop.setColorFilter( toolbarTextColor, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not live and, for TYPE_RINGTONE, the device is a phone; the first failing check
     * shows a long toast. On success SetRingtoneService gets the item, the playlist folder and the
     * type.
     */
    private void setItemAsRingtone( int index, int ringtoneType )
    {
        if ( !Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
        {
            String ringtoneName = getRingtoneTypeLabel( ringtoneType );
            Toast.makeText( this, getString( R.string
                            .unable_to_set_no_external_storage,
                    ringtoneName ),
                Toast.LENGTH_LONG ).show();
        }
        else
        {
            if ( playlist != null )
            {
                AudioItem track = playlist.isValidIndex( index )
                        ? playlist.getItem( index ) : null;
                if ( track != null )
                {
                    if ( track.type.isLive() )
                    {
                        String ringtoneName = getRingtoneTypeLabel( ringtoneType );
                        Toast.makeText( this,
                                getString( R.string.unable_to_set_live_stream, ringtoneName ),
                                Toast.LENGTH_LONG ).show();
                    }
                    else if ( isPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE )
                    {
                        // The folder is passed with the item because item URIs can be relative to
                        // it, as onPrepareDialog shows when it joins folder and URI for assets.
                        Intent intent = new Intent( this, SetRingtoneService.class );
                        intent.putExtra( "com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_ITEM", track );
                        intent.putExtra( "com.fenvanix.vancouvercanada.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder );
                        intent.putExtra( "com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType );
                        startService( intent );
                    }
                    else
                    {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG ).show();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG ).show();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
    }

    /**
     * The view is looked up lazily and cached; if the layout has no time view the text is dropped
     * without error.
     */
    private void setCurrentTimeText( String timeText )
    {
        if ( currentTimeView == null )
        {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }
        if ( currentTimeView != null )
        {
            currentTimeView.setText( timeText );
        }
    }

    /**
     * Moves the playlist to the index, gives the list to the service and sends the play action
     * with TRACK_INDEX through startService, so the service runs beyond the binding. When not yet
     * bound it also binds with that intent, and the connection callback refreshes the UI. Without
     * a service or an adapter item nothing plays, though the index has already moved.
     */
    private void playTrack( int index )
    {
        if ( playlist != null )
        {
            playlist.setCurrentIndex( index );
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem( index ) : null;
        if ( item != null && audioService != null )
        {
            audioService.setPlaylist( playlist );
            audioService.playerType = 3;
            audioService.setAutoPlay( false );
            Intent intent = new Intent( audioService.getPlayAction(), null, this,
                    audioService.getClass() );
            intent.putExtra( "com.fenvanix.vancouvercanada.extra.TRACK_INDEX", index );
            startService( intent );
            // Clearing the cached title view makes updatePlaybackUi reload the now-playing text,
            // since it restores the title only when this view is null.
            trackTitleView = null;
            // Binding here covers a play request made before onStart's bind has completed or after
            // onStop unbound.
            if ( !serviceBound )
            {
                serviceBinding = true;
                bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Records the text in statusText even when no title view exists, so it survives recreation and
     * is shown once the view is found.
     */
    private void setTrackTitle( String trackTitle )
    {
        statusText = trackTitle;
        if ( trackTitleView == null )
        {
            trackTitleView = (TextView) findViewById( R.id.track_title );
        }
        if ( trackTitleView != null )
        {
            trackTitleView.setText( trackTitle );
        }
    }

    /**
     * Any type other than the three RingtoneManager constants throws IllegalArgumentException; the
     * callers here pass only those three.
     */
    private String getRingtoneTypeLabel( int ringtoneType )
    {
        int id = R.string.ringtone;
        switch ( ringtoneType )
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Produces "radio_event" by lowercasing the fixed prefix and appending "_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) from a row no longer in the
     * adapter, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Rebuilds the playlist from the track string arrays: a PlaylistExpander with this activity's
     * class name as id and the saved shuffle mode is built and parked in the manager's static
     * holder, then EXPAND names the four arrays and the JSON file and asks for a save afterwards.
     * The refresh progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent( "com.fenvanix.vancouvercanada.Radio105949.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio105949_PlaylistManager.class );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.path = "Radio105949/radio_playlist_479404_504518_105949";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.id = getClass().getName();
        // The holder must be filled before startService, since the manager works on the playlist
        // it finds there.
        Radio105949_PlaylistManager.setCurrentPlaylist( expander.build() );
        intent.putExtra( "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio105949_track_files );
        intent.putExtra( "com.fenvanix.vancouvercanada.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio105949_track_titles );
        intent.putExtra( "com.fenvanix.vancouvercanada.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio105949_track_descriptions );
        intent.putExtra( "com.fenvanix.vancouvercanada.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio105949_track_types );
        intent.putExtra( "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME",
                "Radio105949_playlist.json" );
        intent.putExtra( "com.fenvanix.vancouvercanada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );
        startRefreshProgress();
    }

    /**
     * Asks the shared navigation helper whether the parent screen can be reached, with the
     * "material" style name.
     */
    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable( this, "material" );
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    /**
     * A background of -1 keeps the layout's own colour for the control bar, while a text colour of
     * -1 is resolved from the theme by applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady( int backgroundColor, int textColor )
    {
        if ( backgroundColor != -1 )
        {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById( R.id.music_controls );
            if ( controls != null )
            {
                controls.setBackgroundColor( toolbarColor );
            }
        }
        applyToolbarColors( textColor );
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Radio105949_activity_title );
    }

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    /**
     * Creates the AudioListAdapter on first use or swaps its playlist, then scrolls to the row
     * saved by savePlaybackState. With a service present it also runs pending auto-play, like the
     * connection callback: the service may connect before or after the playlist arrives, and
     * whichever comes second finds both ready.
     */
    private void refreshPlaylistAdapter()
    {
        if ( recyclerView == null ) return;

        if ( recyclerView.getAdapter() == null )
        {
            // The three this arguments give the adapter this activity in each role it takes:
            // context, row click listener and context-menu listener.
            recyclerView.setAdapter( new AudioListAdapter(
                this, this, this, playlist, R.layout.audio_list_row_radio105949 ) );
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if ( adapter != null )
            {
                adapter.setPlaylist( playlist );
            }
        }

        // listIndex defaults to 0, so without saved state the list starts at the top.
        SharedPreferences pref = getPreferences( MODE_PRIVATE );
        if ( pref != null )
        {
            int index = pref.getInt( "listIndex", 0 );
            if ( layoutManager != null )
            {
                layoutManager.scrollToPosition( index );
            }
        }

        if ( playlist != null && audioService != null )
        {
            if ( autoPlayTrack >= 0 )
            {
                boolean playlistMatch = playlist.isSamePlaylist( audioService.getPlaylist() );
                // Auto-play starts only when the service is stopped, or paused on another playlist,
                // so a track paused on this list is not restarted.
                if ( audioService.isStopped() ||
                    ( audioService.isPaused() && !playlistMatch ) )
                {
                    playTrack( autoPlayTrack );
                }
                autoPlayTrack = -1;
            }
            else if ( autoPlayPending )
            {
                boolean playlistMatch = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped() ||
                    ( audioService.isPaused() && !playlistMatch ) )
                {
                    playTrack( 0 );
                }
            }
            else
            {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, separate from the activity's getPreferences file, holding
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences( "com.fenvanix.vancouvercanada.AudioActivity", MODE_PRIVATE );
    }

    /**
     * The saved PLAYLIST_MODE wins; without it the current playlist's mode is used, then the
     * service's, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private ShuffleMode getPlaylistMode()
    {
        String savedMode = getAudioPreferences().getString( "PLAYLIST_MODE", null );
        ShuffleMode mode = savedMode != null ? ShuffleMode.valueOf( savedMode ) : null;
        if ( mode == null )
        {
            if ( playlist != null )
            {
                return playlist.shuffleMode;
            }
            if ( audioService != null )
            {
                return audioService.getShuffleMode();
            }
            mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Sets the mode on the activity's playlist and on the service's, which may be one object after
     * the connection callback adopted it, and saves the name so getPlaylistMode returns it for
     * later builds.
     */
    private void setShuffleMode( ShuffleMode mode, String toastText )
    {
        if ( playlist != null )
        {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if ( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences pref = getAudioPreferences();
        if ( pref != null )
        {
            SharedPreferences.Editor editor = pref.edit();
            if ( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", mode.name() );
                editor.commit();
            }
        }
        if ( toastText != null && toastText.length() > 0 )
        {
            showToast( toastText );
        }
    }

    /**
     * Repeat goes to the service through setRepeatMode, to the activity's playlist directly, and
     * to REPEAT_MODE in the audio preferences.
     */
    private void setRepeatMode( RepeatMode mode, String toastText )
    {
        if ( audioService != null )
        {
            audioService.setRepeatMode( mode );
        }
        if ( playlist != null )
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences pref = getAudioPreferences();
        if ( pref != null )
        {
            SharedPreferences.Editor editor = pref.edit();
            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", mode.name() );
                editor.commit();
            }
        }
        if ( toastText != null && toastText.length() > 0 )
        {
            showToast( toastText );
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the single reused Toast is given the new text
     * and shown.
     */
    private void showToast( String toastText )
    {
        if ( toastText != null && toastText.length() > 0 )
        {
            if (toast == null )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if ( toast != null )
            {
                toast.setText( toastText );
                toast.show();
            }
        }
    }

    /**
     * Acts only when the service plays this list. With a track, the time text comes from the
     * service position (-1 shows 0:00) and progressRunnable is posted while playing; without one
     * the time reads 0:00. The play/pause buttons follow isPlaying either way.
     */
    private void updatePlaybackUi()
    {
        if ( audioService != null && isPlayingThisPlaylist() )
        {
            if ( audioService.hasTrack() )
            {
                // Only a cleared title view is refreshed, so a title already on screen, such as an
                // error message, is not overwritten here.
                if ( trackTitleView == null )
                {
                    // restore track playback view, as necessary
                    setTrackTitle( audioService.getNowPlayingText() );
                }
                int position = audioService.getPosition();
                setCurrentTimeText( position != -1 ? TimeFormatter.format( position ) : "0:00" );
                if ( audioService.isPlaying() && currentTimeView != null )
                {
                    currentTimeView.postDelayed( progressRunnable, 1000 );
                }
            }
            else
            {
                setCurrentTimeText( "0:00" );
            }
            updatePlayPauseButtons( audioService.isPlaying() );
        }
    }

    /**
     * Shows exactly one of the play and pause buttons: pause while this list is playing, play
     * otherwise. Both are looked up lazily and skipped if missing from the layout.
     */
    private void updatePlayPauseButtons( boolean playing )
    {
        // The flag is combined with isPlayingThisPlaylist, so playback of another list shows the
        // play button on this screen.
        playing = playing && isPlayingThisPlaylist();
        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            if ( playing )
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            if ( playing )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Request 50 is the write-settings screen opened by ensureWriteSettingsPermission. If the
     * grant is now present, the stored ringtone request moves on to the storage step; otherwise it
     * is dropped. Every request, 50 included, is also passed to super.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        if ( requestCode == 50 )
        {
            if ( canWriteSettings() )
            {
                if ( pendingRequestCode != -1 && pendingRequestType != -1 )
                {
                    ensureStoragePermission( pendingRequestCode, pendingRequestType );
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Control-bar and indicator taps. Play gives the list to the service and starts the playlist's
     * current index (0 without a list); pause and stop send the service's own actions. Previous
     * and next go to the service when it plays this list; otherwise they only move the local index
     * and redraw the rows.
     */
    @Override
    public void onClick( View view )
    {
        if ( view == null ) return;
        int id = view.getId();
        if ( id == R.id.play )
        {
            if ( audioService != null )
            {
                audioService.setPlaylist( playlist );
                audioService.playerType = 3;
                Intent intent = new Intent( audioService.getPlayAction(), null, this,
                        audioService.getClass() );
                intent.putExtra( "com.fenvanix.vancouvercanada.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0 );
                intent.putExtra( "com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3 );
                startService( intent );
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if ( id == R.id.pause )
        {
            if ( audioService != null )
            {
                Intent intent = new Intent( audioService.getPauseAction(), null, this,
                        audioService.getClass() );
                startService( intent );
            }
        }
        else if ( id == R.id.stop )
        {
            if ( audioService != null )
            {
                Intent intent = new Intent( audioService.getStopAction(), null, this,
                        audioService.getClass() );
                startService( intent );
            }
        }
        else if ( id == R.id.prev )
        {
            // Without this list in the service, the step changes only the playlist's index, so the
            // next play starts from the newly selected row.
            if ( isPlayingThisPlaylist() )
            {
                Intent intent = new Intent( audioService.getPreviousAction(), null, this,
                        audioService.getClass() );
                startService( intent );
            }
            else if ( playlist != null )
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else if ( id == R.id.next )
        {
            if ( isPlayingThisPlaylist() )
            {
                Intent intent = new Intent( audioService.getNextAction(), null, this,
                        audioService.getClass() );
                startService( intent );
            }
            else if ( playlist != null )
            {
                playlist.advance( AdvanceReason.MANUAL );
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else if ( id == R.id.indicator_shuffle )
        {
            // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode from getPlaylistMode
            // and confirms with a toast.
            if (getPlaylistMode() == ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode( ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
            }
            else
            {
                setShuffleMode( ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
            }
        }
        else if ( id == R.id.indicator_repeat )
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example a list on ONE_TRACK
            // moves to ALL_TRACKS. Without a playlist the current mode counts as OFF, so the tap
            // selects ONE_TRACK.
            RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
            switch ( repeatMode )
            {
                case ONE_TRACK:
                    setRepeatMode( RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                    break;
                case ALL_TRACKS:
                    setRepeatMode( RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                    break;
                case OFF:
                    setRepeatMode( RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Every entry uses the group id for the action and the item id for the row position, which
     * onContextItemSelected reads back. Nothing is added for an invalid position, and track info
     * (group 6) needs a non-null item.
     */
    @Override
    public void onCreateItemContextMenu( ContextMenu menu, int position )
    {
        if ( playlist != null && playlist.isValidIndex( position ) )
        {
            AudioItem item = playlist.getItem( position );
            if ( item != null )
            {
                menu.setHeaderTitle( item.title );
                menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
            }
            else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }
            // The ringtone entry also needs a phone, the same test setItemAsRingtone applies
            // later.
            if ( ringtoneEnabled && isPhone() )
            {
                menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
            }
            if ( notificationSoundEnabled )
            {
                menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
            }
            if ( alarmSoundEnabled )
            {
                menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
            }
            if ( shareEnabled )
            {
                menu.add( 4, position, 0, R.string.audio_context_menu_share );
            }
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        // The item id carries the track position and the group id carries the action, as set in
        // onCreateItemContextMenu.
        int position = item.getItemId();
        // An item id of -1 is not taken as a row, so such selections go straight to super.
        if ( position == -1 )
        {
            return super.onContextItemSelected( item );
        }
        // Groups 1 to 4 and 6 are added by onCreateItemContextMenu; groups 11 to 19 come from menus
        // built elsewhere.
        int menuId = item.getGroupId();
        switch ( menuId )
        {
            case 1: // ringtone
                // Starts the permission chain: without the write-settings grant, the settings
                // screen comes first; otherwise the storage check. The code 1, 2 or 3 picks the
                // ringtone type and the position is carried as the request type.
                if ( ringtoneEnabled )
                {
                    if ( canWriteSettings() )
                    {
                        ensureStoragePermission( 1, position );
                    }
                    else
                    {
                        ensureWriteSettingsPermission( 1, position );
                    }
                    return true;
                }
                // A disabled entry breaks to the final return true, so the selection is still
                // reported as handled.
                break;
            case 2: // notification sound
                if ( notificationSoundEnabled )
                {
                    if ( canWriteSettings() )
                    {
                        ensureStoragePermission( 2, position );
                    }
                    else
                    {
                        ensureWriteSettingsPermission( 2, position );
                    }
                    return true;
                }
                break;
            case 3: // alarm sound
                if ( alarmSoundEnabled )
                {
                    if ( canWriteSettings() )
                    {
                        ensureStoragePermission( 3, position );
                    }
                    else
                    {
                        ensureWriteSettingsPermission( 3, position );
                    }
                    return true;
                }
                break;
            case 4: // share
                if ( shareEnabled )
                {
                    // Shares the chosen row as text/plain through ACTION_SEND; a failed lookup
                    // shows a toast, leaves intent null and ends at the final return true.
                    Intent intent = null;
                    if ( playlist != null )
                    {
                        AudioItem track = playlist.getItem( position );
                        if ( track != null )
                        {
                            String listeningText = buildListeningText( track );
                            // An empty text falls back to the station name chosen by appNameResId.
                            if ( listeningText.length() == 0 )
                            {
                                String serviceTitle = StationNames.getName( this, appNameResId );
                                listeningText = getString( R.string.listening_to, serviceTitle );
                            }
                            intent = new Intent( Intent.ACTION_SEND );
                            intent.setType( "text/plain" );
                            intent.putExtra( Intent.EXTRA_TEXT, listeningText );
                        }
                        else
                        {
                            Toast.makeText( this, R.string
                                    .error_could_not_get_selected_item,
                                Toast.LENGTH_LONG ).show();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                    if ( intent != null )
                    {
                        startActivity( intent );
                        return true;
                    }
                }
                break;
            case 6: // track info
                if ( playlist != null )
                {
                    AudioItem track = playlist.getItem( position );
                    if ( track != null )
                    {
                        track.type.isLive();
                        // The track is stored and progress dialog 3 shown; onPrepareDialog for id
                        // 3 then starts the fetch, which ends by showing dialog 2.
                        pendingTrackItem = track;
                        showDialog( 3 );
                    }
                }
                break;
            case 11: // download and play
                if ( playlist != null )
                {
                    AudioItem track = playlist.getItem( position );
                    if ( track != null && track.isDownloadable() && !track.type.isLive() )
                    {
                        // With flag 0, a PendingIntent that matches an existing one keeps the old
                        // extras, and extras do not count in that match; a fresh request code per
                        // call keeps each row's play intent and track index separate.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent toPlay = new Intent( "com.fenvanix.vancouvercanada.audio.action.PLAY",
                                null, this, AudioService.class );
                        toPlay.putExtra( "com.fenvanix.vancouvercanada.extra.TRACK_INDEX", position );
                        toPlay.putExtra( "com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3 );
                        if ( currentPlaylist != null )
                        {
                            toPlay.putExtra( "com.fenvanix.vancouvercanada.extra.PLAYLIST_ID",
                                    currentPlaylist.id );
                        }
                        toPlay.putExtra( "com.fenvanix.vancouvercanada.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio105949_PlaylistManager.getActionPrefix() );
                        if ( title != null && !title.isEmpty() )
                        {
                            toPlay.putExtra( "com.fenvanix.vancouvercanada.extra.TITLE", title );
                        }
                        Intent loadPlaylistIntent = Radio105949_PlaylistManager.createLoadIntent( this,
                                "Radio105949_playlist.json" );
                        // The nested PendingIntent carries a LOAD request for the saved JSON
                        // playlist to AudioService together with the play request.
                        toPlay.putExtra( "com.fenvanix.vancouvercanada.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService( this, RequestCodes.next(), loadPlaylistIntent, 0 ) );
                        PendingIntent playIntent = PendingIntent.getService( this, requestCode, toPlay, 0 );
                        if ( playIntent == null )
                        {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG ).show();
                            return true;
                        }
                        // A bound cache service downloads directly with the play intent; otherwise
                        // AudioCacheService is started with DOWNLOAD, the URI, AUTOPLAY true and
                        // the same play intent.
                        if ( audioCacheService != null )
                        {
                            audioCacheService.download( track.uri, false, true, playIntent );
                        }
                        else
                        {
                            Intent fromURIIntent = new Intent( "com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class );
                            fromURIIntent.putExtra( "com.fenvanix.vancouvercanada.extra.FROM_URI",
                                    track.uri );
                            fromURIIntent.putExtra( "com.fenvanix.vancouvercanada.extra.AUTOPLAY", true );
                            fromURIIntent.putExtra( "com.fenvanix.vancouvercanada.extra.AUTOPLAY_INTENT",
                                    playIntent );
                            startService( fromURIIntent );
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case 12: // queue download
                if ( playlist != null )
                {
                    AudioItem queuedItem = playlist.getItem( position );
                    // Queuing needs a downloadable, non-live item and downloads without autoplay,
                    // either through the bound service or through a DOWNLOAD intent with AUTOPLAY
                    // false.
                    if ( queuedItem != null && queuedItem.isDownloadable() && !queuedItem.type.isLive() )
                    {
                        if ( audioCacheService != null )
                        {
                            audioCacheService.downloadFile( queuedItem.uri );
                            return true;
                        }
                        Intent fromURIIntent = new Intent( "com.fenvanix.vancouvercanada.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class );
                        fromURIIntent.putExtra( "com.fenvanix.vancouvercanada.extra.FROM_URI",
                                queuedItem.uri );
                        fromURIIntent.putExtra( "com.fenvanix.vancouvercanada.extra.AUTOPLAY", false );
                        startService( fromURIIntent );
                        return true;
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs the bound cache service; without it the selection breaks to the
                // final return true with nothing done.
                if ( playlist != null && audioCacheService != null )
                {
                    AudioItem unqueuedItem = playlist.getItem( position );
                    if ( unqueuedItem != null )
                    {
                        audioCacheService.cancelDownload( unqueuedItem.uri );
                        return true;
                    }
                }
                break;
            case 14: // play track now
            case 15: // download + play track now
                // Both entries play the row through playTrack, exactly as a row tap would.
                playTrack( position );
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: // pause track now
                // Pause and stop apply only when the row is the current track of the list the
                // service is playing; for any other row the selection is consumed without effect.
                if ( audioService != null && playlist != null
                        && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false );
                    Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this,
                            audioService.getClass() );
                    startService( pauseIntent );
                    return true;
                }
                break;
            case 17: // stop track now
                if ( audioService != null && playlist != null
                        && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false );
                    Intent stopIntent = new Intent( audioService.getStopAction(), null, this,
                            audioService.getClass() );
                    startService( stopIntent );
                    return true;
                }
                break;
            case 18: // stream instead
                // Resets the cached progress for the row's URI to 0 through setProgress2; when the
                // row is the service's current track the service position is also reset. The list
                // redraws whenever something changed.
                if ( audioService != null && playlist != null )
                {
                    boolean refresh = false;
                    boolean activeTrack = playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                            playlist.isCurrentIndex( position );
                    if (activeTrack)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        if ( audioCacheService != null )
                        {
                            audioCacheService.setProgress2( playlist.getUri( position ), 0 );
                        }
                        refresh = true;

                    }
                    else if ( audioCacheService != null )
                    {
                        audioCacheService.setProgress2( playlist.getUri( position ), 0 );
                        refresh = true;
                    }

                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete from cache
                if ( playlist != null )
                {
                    // Deletes the row's cached file through the bound cache service, or through a
                    // DELETE intent when it is not bound.
                    AudioItem track = playlist.getItem( position );
                    if ( track != null )
                    {
                        if ( audioCacheService != null )
                        {
                            audioCacheService.deleteFile( track.uri );
                            return true;
                        }
                        Intent fromURIIntent = new Intent( "com.fenvanix.vancouvercanada.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class );
                        fromURIIntent.putExtra( "com.fenvanix.vancouvercanada.extra.FROM_URI",
                                track.uri );
                        startService( fromURIIntent );
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected( item );
        }
        return true;
    }

    /**
     * Inflates radio_controls into the music_controls stub, wires the buttons, sets up the list,
     * restores dialog and refresh state from the bundle, reads auto-play from the launching
     * intent, and gets a playlist: from the manager when expandable, which answers later by
     * broadcast, or from resources right away. Binding to the service waits for onStart.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        broadcastManager = LocalBroadcastManager.getInstance( this );
        setToolbarTitle( R.string.Radio105949_activity_title );
        ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
        if ( stub != null )
        {
            stub.setLayoutResource( R.layout.radio_controls );
            // View.NO_ID keeps the inflated layout's own id instead of giving it the stub's id.
            stub.setInflatedId( View.NO_ID );
            if ( stub.inflate() == null )
            {
                stub.setVisibility( View.GONE );
            }
        }
        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            playButton.setOnClickListener( this );
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }
        if ( stopButton == null )
        {
            stopButton = (ImageButton) findViewById( R.id.stop );
        }
        if ( stopButton != null )
        {
            stopButton.setOnClickListener( this );
        }
        recyclerView = (RecyclerView)findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );
        if ( appNameResId == -1 ) {
            appNameResId = StationNames.getDefaultId( this );
        }

        // True when a recreated activity must bring back the info dialog or a pending info fetch;
        // it forces a load age of 0 below.
        boolean restoringTrackInfo;
        if ( savedInstanceState != null )
        {
            restoringTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( pendingTrackItem != null )
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null )
            {
                setTrackTitle( statusText );
            }
            progressRefreshing = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }
        else
        {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();

        boolean fromNotification = false;
        if ( intent != null )
        {
            // AutoPlayTrack is read only on a fresh start, so recreation does not start playback a
            // second time; a notification launch also switches off the play-track-0 fallback.
            autoPlayTrack = ( savedInstanceState == null ) ? intent.getIntExtra( "AutoPlayTrack", -1 ) : -1;
            fromNotification = intent.getBooleanExtra( "fromNotification", false );
        }

        // Example: a plain first launch sets this to true, so track 0 plays once the service and
        // playlist are both ready and the service is stopped.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is already loading, its broadcast will deliver the playlist, so only
        // the expandability, refresh action and refresh progress are set up here.
        if ( !Radio105949_PlaylistManager.isLoading( this ) )
        {
            playlistExpandable = Playlist.isExpandable( this,
                R.array.Radio105949_track_types, R.array.Radio105949_track_files );
            if ( playlistExpandable )
            {
                needRefreshAction = true;
                // A max age of 0 while the info dialog is on screen or being restored; 86400000
                // (24 hours) otherwise.
                long millisecondsOld = ( showingTrackInfo || restoringTrackInfo ) ? 0 : 86400000L;
                loadPlaylist( millisecondsOld );
            }
            else
            {
                // A non-expandable list is built at once from the four string arrays and shown
                // without waiting for the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.path = "Radio105949/radio_playlist_479404_504518_105949";
                expander = expander.withResources( this,
                    R.array.Radio105949_track_files,
                    R.array.Radio105949_track_titles,
                    R.array.Radio105949_track_descriptions,
                    R.array.Radio105949_track_types );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        }
        else
        {
            // A recreated activity already restored these flags from the bundle, so only a fresh
            // start works them out again.
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable( this,
                    R.array.Radio105949_track_types, R.array.Radio105949_track_files );
                needRefreshAction = playlistExpandable;
            }
            if ( Radio105949_PlaylistManager.isExpanding( this ) )
            {
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys control the music stream on this screen.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        LinearLayout adLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
        AdManager.loadContentAd( this, adLayout );

        // The rotation is read once into lastRotation from the default display.
        WindowManager wm = (WindowManager)getSystemService( WINDOW_SERVICE );
        Display display = wm.getDefaultDisplay();
        if ( display != null )
        {
            int rotation = display.getRotation();
            lastRotation = rotation;
        }

        // -1 asks applyToolbarColors for the toolbar theme's text colour until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors( -1 );
    }

    /**
     * Share is pinned to the action bar when enabled and removed otherwise. The refresh item stays
     * only when needRefreshAction is set, and a progress request made before the menu existed
     * starts now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.radio_list_options_menu, menu );
        if ( shareMenuEnabled )
        {
            MenuItem shareItem = menu.findItem( R.id.share );
            if ( shareItem != null )
            {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( shareItem != null )
                {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }
        // Removing the item also nulls refreshMenuItem, so startRefreshProgress later only records
        // the request.
        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( progressRefreshing )
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }
        return super.onCreateOptionsMenu( menuInflater, menu, false );
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
    }

    /**
     * Cancels a running info fetch and drops the service reference, which onServiceDisconnected
     * leaves in place.
     */
    @Override
    protected void onDestroy()
    {
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves scroll and playback state, then expands again from resources. Repeat items
     * need a playlist. Share builds text from the service's now-playing text when it has a track,
     * else from the playlist's current item, with the station name as a last resort. Shuffle items
     * set the mode but report unhandled, so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled;
        switch ( item.getItemId() )
        {
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                handled = true;
                break;
            // Saving first keeps the scroll row that refreshPlaylistAdapter restores when the
            // expanded list comes back.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null )
                {
                    setRepeatMode( RepeatMode.ALL_TRACKS, null );
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if ( playlist != null )
                {
                    setRepeatMode( RepeatMode.OFF, null );
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null )
                {
                    setRepeatMode( RepeatMode.ONE_TRACK, null );
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
            {
                String listeningText = "";
                // Example: now-playing text "Song" and a shareable current item with URI "u" give
                // listening_to("Song") followed by " u"; the no_track text is not shared as a
                // title.
                if ( audioService != null && audioService.hasTrack() )
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ( trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals( getString( R.string.no_track ) ) )
                    {
                        listeningText = getString( R.string.listening_to, trackTitle );
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ( currentItem != null && currentItem.isShareable() )
                    {
                        if ( listeningText.length() > 0 )
                        {
                            listeningText = listeningText + " ";
                        }
                        listeningText = listeningText + currentItem.uri;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 )
                {
                    listeningText = buildListeningText( playlist.getCurrentItem() );
                }
                // Empty text, for example no service track and no current index, falls back to
                // listening_to with the station name.
                String shareText = listeningText.length() == 0
                        ? getString( R.string.listening_to, StationNames.getName( this, appNameResId ) )
                        : listeningText;
                Intent intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, shareText );
                startActivity( intent );
                handled = true;
                break;
            }
            // Unlike the shuffle indicator tap, these menu items change the mode without a toast.
            case R.id.shuffle_mode_off:
                setShuffleMode( ShuffleMode.SEQUENTIAL, null );
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode( ShuffleMode.SHUFFLE, null );
                handled = false;
                break;
            case R.id.stop:
                if ( audioService != null )
                {
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if ( !handled )
        {
            return super.onOptionsItemSelected( item );
        }
        return true;
    }

    /**
     * Binds to AudioService with a START intent and BIND_AUTO_CREATE unless already bound or
     * binding, and registers the three local receivers. Each receiver is created only when null
     * and onStop nulls it, so registration is not doubled across start/stop cycles.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playbackType = PodcastPreferences.getPlayerType( this );

        // serviceBinding stays true until onStop, so a playTrack call in the meantime does not
        // bind again.
        if ( !serviceBound && !serviceBinding )
        {
            serviceBinding = true;
            // start the service as a BoundService
            Intent intent = new Intent( "com.fenvanix.vancouvercanada.audio.action.START", null, this,
                    AudioService.class );
            intent.putExtra( "com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", 3 );
            bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
        }

        // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
        if ( audioServiceReceiver == null )
        {
            // register this activity as an events listener
            IntentFilter audioFilter = new IntentFilter( "com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED" );
            audioFilter.addAction( "com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            audioFilter.addAction( "com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED" );
            audioFilter.addAction( "com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED" );
            audioFilter.addAction( "com.fenvanix.vancouvercanada.broadcast.ERROR" );
            audioFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
            {
                broadcastManager.registerReceiver( audioServiceReceiver, audioFilter );
            }
        }

        if ( setRingtoneReceiver == null )
        {
            // register this activity as an events listener
            IntentFilter setRingtoneFilter = new IntentFilter( "com.fenvanix.vancouvercanada.SetRingtoneService.RINGTONE_SET" );
            setRingtoneFilter.addAction( "com.fenvanix.vancouvercanada.SetRingtoneService.ERROR" );
            setRingtoneFilter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null )
            {
                broadcastManager.registerReceiver( setRingtoneReceiver, setRingtoneFilter );
            }
        }

        if ( playlistManagerReceiver == null )
        {
            // register this activity as an events listener
            IntentFilter playlistManagerFilter = new IntentFilter( "com.fenvanix.vancouvercanada.Radio105949.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            playlistManagerFilter.addAction( "com.fenvanix.vancouvercanada.Radio105949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            playlistManagerFilter.addAction( "com.fenvanix.vancouvercanada.Radio105949.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            playlistManagerFilter.addAction( "com.fenvanix.vancouvercanada.Radio105949.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            playlistManagerFilter.addAction( "com.fenvanix.vancouvercanada.Radio105949.PlaylistManager.broadcast.ERROR" );
            playlistManagerFilter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null )
            {
                broadcastManager.registerReceiver( playlistManagerReceiver, playlistManagerFilter );
            }
        }

        // Runs before the service may have connected; onServiceConnected calls updatePlaybackUi
        // again when it does.
        updatePlaybackUi();
    }

    /**
     * Dialog 2 is the track-info dialog around trackInfoView; OK or cancel clears showingTrackInfo
     * so recreation does not reopen it. Dialog 3 is an indeterminate progress dialog whose cancel
     * stops the fetch. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        AlertDialog.Builder builder;
        switch ( id )
        {
            case 2:
                trackInfoView = LayoutInflater.from( this )
                    .inflate( R.layout.audio_track_info, null );
                builder = new AlertDialog.Builder( this )
                    .setTitle( R.string.track_info_dialog_title )
                    .setView( trackInfoView )
                    .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            // Only the flag is cleared; the dialog stays managed and is filled
                            // again by onPrepareDialog the next time it is shown.
                            showingTrackInfo = false;
                        }
                    } )
                    .setOnCancelListener( new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel( DialogInterface dialog )
                        {
                            showingTrackInfo = false;
                        }
                    } );
                return builder.create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog( this );
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                // removeDialog discards the managed dialog, so the next
                                // showDialog(3) builds a fresh one and runs onPrepareDialog again.
                                if ( trackInfoTask != null )
                                {
                                    trackInfoTask.cancel( true );
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog( 3 );
                                }
                            }
                        } );
                return progressDialog;
        }
        return super.onCreateDialog( id );
    }

    /**
     * Runs each time a managed dialog is shown. For 2 it fills trackInfoView from the trackInfo
     * fields, hiding the heading, divider and text of every empty section and restoring the saved
     * scroll. For 3 it starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );
        if ( id == 2 )
        {
            if ( showingTrackInfo && trackInfoView != null )
            {
                TextView trackInfoTitleText = (TextView) trackInfoView.findViewById( R.id.title_text );
                if ( trackInfoTitleText != null )
                {
                    // An empty or missing title shows the track_has_no_title string.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString( R.string.track_has_no_title );
                    trackInfoTitleText.setText( title );
                }
                View trackInfoArtistHeading = trackInfoView.findViewById( R.id.artist_heading );
                View trackInfoArtistLine = trackInfoView.findViewById( R.id.artist_line );
                TextView trackInfoArtistText = (TextView) trackInfoView.findViewById( R.id.artist_text );
                // The same show-or-hide pattern repeats for artist, album, year, stream stats and
                // description: a null or empty value hides the heading, line and text views
                // together.
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                {
                    if ( trackInfoArtistHeading != null )
                    {
                        trackInfoArtistHeading.setVisibility( View.VISIBLE );
                    }
                    if ( trackInfoArtistLine != null )
                    {
                        trackInfoArtistLine.setVisibility( View.VISIBLE );
                    }
                    if ( trackInfoArtistText != null )
                    {
                        trackInfoArtistText.setText( trackInfoArtist );
                        trackInfoArtistText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( trackInfoArtistHeading != null )
                    {
                        trackInfoArtistHeading.setVisibility( View.GONE );
                    }
                    if ( trackInfoArtistLine != null )
                    {
                        trackInfoArtistLine.setVisibility( View.GONE );
                    }
                    if ( trackInfoArtistText != null )
                    {
                        trackInfoArtistText.setVisibility( View.GONE );
                    }
                }
                View trackInfoAlbumHeading = trackInfoView.findViewById( R.id.album_heading );
                View trackInfoAlbumLine = trackInfoView.findViewById( R.id.album_line );
                TextView trackInfoAlbumText = (TextView) trackInfoView.findViewById( R.id.album_text );
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                {
                    if ( trackInfoAlbumHeading != null )
                    {
                        trackInfoAlbumHeading.setVisibility( View.VISIBLE );
                    }
                    if ( trackInfoAlbumLine != null )
                    {
                        trackInfoAlbumLine.setVisibility( View.VISIBLE );
                    }
                    if ( trackInfoAlbumText != null )
                    {
                        trackInfoAlbumText.setText( trackInfoAlbum );
                        trackInfoAlbumText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( trackInfoAlbumHeading != null )
                    {
                        trackInfoAlbumHeading.setVisibility( View.GONE );
                    }
                    if ( trackInfoAlbumLine != null )
                    {
                        trackInfoAlbumLine.setVisibility( View.GONE );
                    }
                    if ( trackInfoAlbumText != null )
                    {
                        trackInfoAlbumText.setVisibility( View.GONE );
                    }
                }
                View trackInfoYearHeading = trackInfoView.findViewById( R.id.year_heading );
                View trackInfoYearLine = trackInfoView.findViewById( R.id.year_line );
                TextView trackInfoYearText = (TextView) trackInfoView.findViewById( R.id.year_text );
                if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                {
                    if ( trackInfoYearHeading != null )
                    {
                        trackInfoYearHeading.setVisibility( View.VISIBLE );
                    }
                    if ( trackInfoYearLine != null )
                    {
                        trackInfoYearLine.setVisibility( View.VISIBLE );
                    }
                    if ( trackInfoYearText != null )
                    {
                        trackInfoYearText.setText( trackInfoYear );
                        trackInfoYearText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( trackInfoYearHeading != null )
                    {
                        trackInfoYearHeading.setVisibility( View.GONE );
                    }
                    if ( trackInfoYearLine != null )
                    {
                        trackInfoYearLine.setVisibility( View.GONE );
                    }
                    if ( trackInfoYearText != null )
                    {
                        trackInfoYearText.setVisibility( View.GONE );
                    }
                }
                View trackInfoShoutcastHeading = trackInfoView.findViewById( R.id
                    .shoutcast_heading );
                View trackInfoShoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                TextView trackInfoShoutcastText = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if ( trackInfoShoutcastHeading != null )
                    {
                        trackInfoShoutcastHeading.setVisibility( View.VISIBLE );
                    }
                    if ( trackInfoShoutcastLine != null )
                    {
                        trackInfoShoutcastLine.setVisibility( View.VISIBLE );
                    }
                    if ( trackInfoShoutcastText != null )
                    {
                        trackInfoShoutcastText.setText( trackInfoShoutcast );
                        trackInfoShoutcastText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( trackInfoShoutcastHeading != null )
                    {
                        trackInfoShoutcastHeading.setVisibility( View.GONE );
                    }
                    if ( trackInfoShoutcastLine != null )
                    {
                        trackInfoShoutcastLine.setVisibility( View.GONE );
                    }
                    if ( trackInfoShoutcastText != null )
                    {
                        trackInfoShoutcastText.setVisibility( View.GONE );
                    }
                }
                View trackInfoDescriptionHeading = trackInfoView.findViewById( R.id
                    .description_heading );
                View trackInfoDescriptionLine = trackInfoView.findViewById( R.id.description_line );
                TextView trackInfoDescriptionText = (TextView) trackInfoView.findViewById( R.id
                    .description_text );
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                {
                    if ( trackInfoDescriptionHeading != null )
                    {
                        trackInfoDescriptionHeading.setVisibility( View.VISIBLE );
                    }
                    if ( trackInfoDescriptionLine != null )
                    {
                        trackInfoDescriptionLine.setVisibility( View.VISIBLE );
                    }
                    if ( trackInfoDescriptionText != null )
                    {
                        trackInfoDescriptionText.setText( trackInfoDescription );
                        trackInfoDescriptionText.setVisibility( View.VISIBLE );
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        if ( scroll != null )
                        {
                            // Posted so the scroll runs after layout, when the description's
                            // height is known and the saved offset can be reached.
                            scroll.post( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroll.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                    }
                }
                else
                {
                    if ( trackInfoDescriptionHeading != null )
                    {
                        trackInfoDescriptionHeading.setVisibility( View.GONE );
                    }
                    if ( trackInfoDescriptionLine != null )
                    {
                        trackInfoDescriptionLine.setVisibility( View.GONE );
                    }
                    if ( trackInfoDescriptionText != null )
                    {
                        trackInfoDescriptionText.setVisibility( View.GONE );
                    }
                }
            }
        }
        else if ( id == 3 )
        {
            // Live streams skip the stats query when this location last failed and show the dialog
            // without stats; otherwise StreamInfoTask2 queries the stream and showTrackInfo
            // receives the result.
            final AudioItem pending = pendingTrackItem;
            if ( pending != null )
            {
                if ( pending.type.isLive() )
                {
                    String location = pending.uri;
                    // isNewBadHtml is false for a null location too, which also takes this
                    // no-stats path.
                    if ( !isNewBadHtml( location ) )
                    {
                        showTrackInfo( pending, ListenerStats.empty() );
                    }
                    else
                    {
                        pendingTrackItem = pending;
                        StreamInfoTask2 streamInfoTask =
                            new StreamInfoTask2( new StreamInfoTask2.ResultListener()
                            {
                                @Override
                                public void onResult( ListenerStats listenerStats )
                                {
                                    showTrackInfo( pending, listenerStats );
                                }

                                @Override
                                public void onError( String html, int code )
                                {
                                    // Error codes -1 and -3 store the html argument in lastBadHtml
                                    // for isNewBadHtml's later comparisons.
                                    if ( code == -1 || code == -3 )
                                    {
                                        lastBadHtml = html;
                                    }
                                }
                            } );
                        trackInfoTask = streamInfoTask;
                        StreamInfoTask2 listenerTask = (StreamInfoTask2)trackInfoTask;
                        if ( listenerTask != null )
                        {
                            String[] urlList = { pending.uri };
                            listenerTask.execute( urlList );
                        }
                    }
                }
                else
                {
                    // Other tracks read tag details: AssetInfoTask for bundled assets and
                    // StreamInfoTask for anything else. Both report to trackInfoListener, which
                    // uses the playlist title and description when details are null.
                    pendingTrackItem = pending;
                    TrackDetailsListener trackInfoListener = new TrackDetailsListener()
                    {
                        @Override
                        public void onTrackInfo( TrackDetails details )
                        {
                            if ( details == null )
                            {
                                onTrackInfoQueryError();
                                return;
                            }
                            // An empty tag title falls back to the playlist title, while empty
                            // artist, album and year just hide their sections.
                            trackInfoTitle = details.title.length() > 0 ? details.title : pending.title;
                            trackInfoArtist = details.artist;
                            trackInfoAlbum = details.album;
                            trackInfoYear = details.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = pending.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            removeDialog( 3 );
                            showDialog( 2 );
                            trackInfoTask = null;
                            pendingTrackItem = null;
                        }

                        public void onTrackInfoQueryError()
                        {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if ( handler != null )
                            {
                                handler.post( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog( 3 );
                                        trackInfoTitle = pending.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = pending.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog( 2 );
                                    }
                                } );
                            }
                        }
                    };
                    // An asset name is joined to the playlist folder when one is set, e.g. folder
                    // "f" and URI "a.mp3" open "f/a.mp3".
                    if ( pending.isAsset() )
                    {
                        AssetInfoTask assetTask = new AssetInfoTask( trackInfoListener );
                        trackInfoTask = assetTask;
                        try
                        {
                            String fileName = pending.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if ( folder != null && !"".equals( folder ) )
                            {
                                fileName = folder + "/" + fileName;
                            }
                            // AssetManager.openFd throws IOException when the asset is missing or
                            // stored compressed, which leads to the fallback dialog in the catch
                            // block.
                            AssetFileDescriptor descriptor = getAssets().openFd( fileName );
                            assetTask.execute( new AssetFileDescriptor[]{ descriptor } );
                        }
                        catch ( IOException ex )
                        {
                            ex.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if ( handler != null )
                            {
                                handler.post( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog( 3 );
                                        trackInfoTitle = pending.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = pending.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog( 2 );
                                    }
                                } );
                            }
                        }
                    }
                    else
                    {
                        // The URI goes to the task as its only parameter; results arrive through
                        // trackInfoListener.
                        StreamInfoTask streamTask = new StreamInfoTask( trackInfoListener );
                        trackInfoTask = streamTask;
                        streamTask.execute( new String[]{ pending.uri } );
                    }
                }
            }
            else
            {
                // Without a pending track, the progress dialog is removed on a later turn of the
                // handler rather than inside its own prepare call.
                if ( handler != null )
                {
                    handler.post( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog( 3 );
                        }
                    } );
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Matches the request codes 1 to 3 from ensureStoragePermission; a grant runs
     * setItemAsRingtone with the stored row position for the matching type. A denial, an empty
     * result or any other code leads to no ringtone.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        switch ( requestCode )
        {
            case 1:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setItemAsRingtone( pendingRequestType, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            case 2:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setItemAsRingtone( pendingRequestType, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            case 3:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setItemAsRingtone( pendingRequestType, RingtoneManager.TYPE_ALARM );
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
        // Every result, granted or not, clears the pending request, so a later settings-screen
        // return does not replay it.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * For expandable playlists, refreshes ads and re-syncs with the manager: EXPANDED status runs
     * the expansion again, SAVED reloads the JSON with an 86400000 max age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if ( playlistExpandable )
        {
            AdManager.refresh();
            PlaylistStatus status = Radio105949_PlaylistManager.getStatus( this );
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED )
            {
                loadPlaylist( 86400000L );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saving here keeps the scroll row and playback index for the next refreshPlaylistAdapter, and
     * configChanging is reset.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Saves what onCreate reads back: the pending fetch, the info-dialog text and its live scroll
     * offset, the refresh flags, expandability and the title text.
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        if ( pendingTrackItem != null )
        {
            outState.putParcelable( "GettingTrackInfo", pendingTrackItem );
        }
        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        // The scroll offset is read from the view only while the dialog is showing; otherwise the
        // field is left alone and not written to the bundle.
        if ( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );
        outState.putBoolean( "StartProgressWhenActionReady", progressRefreshing );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // A save already running in the manager is not started twice.
        if ( playlistExpandable && !Radio105949_PlaylistManager.isSaving( this ) )
        {
            savePlaylist();
        }
        if ( cacheSyncTask != null )
        {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }
        if ( serviceBound )
        {
            unbindService( audioServiceConnection );
            serviceBound = false;
            serviceBinding = false;
        }
        if ( audioServiceReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }
        if ( setRingtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }
        if ( playlistManagerReceiver != null )
        {
            broadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Marks a configuration change in progress; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Parks the current playlist in the manager's static holder and starts SAVE for the JSON file;
     * the manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent( "com.fenvanix.vancouvercanada.Radio105949.PlaylistManager.action.SAVE", null,
                this, Radio105949_PlaylistManager.class );
        intent.putExtra( "com.fenvanix.vancouvercanada.PlaylistManager.extra.FILENAME",
                "Radio105949_playlist.json" );
        Radio105949_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    /**
     * Background pass that reconciles cache entries with network and playback state, then redraws
     * the list when anything changed. It reads the activity's fields through radio from the worker
     * thread, and isCancelled ends the loops early.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist and services the pass works on; doInBackground reads it
         * before any null check.
         */
        Radio105949 radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground( Object[] params )
        {
            boolean modified = false;
            // Nothing runs without both a playlist and a cache service; the result is then false.
            if ( radio.playlist != null && radio.audioCacheService != null ) {
                boolean isWifi = NetworkState.isWifi();
                boolean isOnline = NetworkState.isOnline();
                if ( radio.audioService != null ) {
                    boolean onPlaylist = radio.playlist.isSamePlaylist( radio.audioService.getPlaylist() );
                    AudioItem currentItem = onPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = radio.playlist.size();
                    // Each row is checked against the cache; only rows the cache reports as
                    // downloaded have their pin and state adjusted.
                    for (int pos = 0; pos < size && !isCancelled(); ++pos) {
                        AudioItem item = radio.playlist.getItem(pos);
                        if (item != null) {
                            String location = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            boolean exists = false;
                            if (radio.audioCacheService.isDownloaded(location)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(location);
                                // A pinned entry stays pinned only when on Wi-Fi with a non-empty
                                // file name whose local file exists; otherwise it is unpinned and
                                // the list marked modified.
                                if (cacheItem.pinned)
                                {
                                    exists = isWifi && (radio.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File( radio.audioCacheService.getLocalPath( cacheItem.fileName )).exists());
                                    if (!exists) // unpin the track
                                    {
                                        radio.audioCacheService.setPinned(location, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    exists = isWifi && (radio.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File( radio.audioCacheService.getLocalPath( cacheItem.fileName )).exists());
                                    if ( exists )
                                    {
                                        radio.audioCacheService.setPinned( location, true );
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setItemStatus( location, CacheItem.CacheState.NONE );
                                    }
                                    modified = true;
                                }
                                // The state is read from the cacheItem fetched before the pin
                                // changes above, so those changes do not affect this branch.
                                CacheItem.CacheState state = cacheItem.state;
                                if ( isOnline && state == CacheItem.CacheState.QUEUED ) {
                                    if ( item.isDownloadable() && !item.type.isLive() ) {
                                        radio.audioCacheService.downloadFile( item.uri );
                                    }
                                } else  if ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) {
                                    if ( !onPlaylist || !isCurrentItem ) {
                                        radio.audioCacheService.setItemStatus( location,
                                            CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current item gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; a stopped service leaves its cache
                            // state as is.
                            if ( onPlaylist && isCurrentItem ) {
                                if ( radio.audioService.isPlaying() ) {
                                    if ( radio.audioService.isStreaming() ) {
                                        radio.audioCacheService.setItemStatus( location,
                                            CacheItem.CacheState.STREAMING );
                                    }
                                    else {
                                        radio.audioCacheService.setItemStatus( location,
                                            CacheItem.CacheState.PLAYING );
                                    }
                                    modified = true;
                                }
                                else if ( radio.audioService.isPaused() ) {
                                    radio.audioCacheService.setItemStatus( location,
                                        CacheItem.CacheState.PAUSED );
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else { // since no audio service is running, just check if we need to pin anything
                    // Same pin checks as above, without the queued-download and playback-state
                    // steps.
                    int size = radio.playlist.size();
                    for (int pos = 0; pos < size && !isCancelled(); ++pos) {
                        AudioItem item = radio.playlist.getItem(pos);
                        if (item != null) {
                            String location = item.uri;
                            boolean exists = false;
                            if (radio.audioCacheService.isDownloaded(location)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(location);
                                if ( cacheItem.pinned ) {
                                    exists = isWifi && (radio.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File( radio.audioCacheService.getLocalPath( cacheItem.fileName )).exists());
                                    if ( !exists ) {
                                        radio.audioCacheService.setPinned( location, false );
                                        modified = true;
                                    }
                                }
                                else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    exists = isWifi && (radio.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File( radio.audioCacheService.getLocalPath( cacheItem.fileName )).exists());
                                    if (exists) {
                                        radio.audioCacheService.setPinned(location, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean( modified );
        }

        /**
         * Runs on the main thread; redraws every row only when the task was not cancelled and the
         * pass reported a change.
         */
        @Override
        protected final void onPostExecute( Object result )
        {
            Boolean value = (Boolean)result;
            if ( !isCancelled() && value.booleanValue() == true )
            {
                if ( radio.recyclerView != null )
                {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
