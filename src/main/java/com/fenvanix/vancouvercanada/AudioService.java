package com.fenvanix.vancouvercanada;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of a playlist with MediaPlayer: started with the PLAY, PAUSE, STOP, NEXT and PREVIOUS
 * actions, bound by the station activities, and telling them what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PLAY = "com.fenvanix.vancouvercanada.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.fenvanix.vancouvercanada.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.fenvanix.vancouvercanada.audio.action.STOP";
	private static final String ACTION_NEXT = "com.fenvanix.vancouvercanada.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.fenvanix.vancouvercanada.audio.action.PREVIOUS";
	private static final String CHANNEL_ID = "audio";
	private static final int NOTIFICATION_ID = 1;
	/**
	 * The position is broadcast once a second while playing.
	 */
	private static final int POSITION_INTERVAL_MILLIS = 1000;

	/** The last playlist that a manager loaded fresh, for the live instance to pick up. */
	static volatile Playlist loadedPlaylist;
	/** The live instance; set and read on the main thread only. */
	private static AudioService instance;

	/** The player type the activities give with every hand-over (3, the radio player). */
	int playerType;

	private Playlist playlist;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private String nowPlayingText = "";
	private boolean streaming;
	/** Whether the service may start playback by itself, when a playlist it asked for arrives. */
	private boolean autoPlay = true;
	/**
	 * Set by a PLAY whose playlist is still loading, and cleared when that load is taken.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private MediaPlayer player;
	private Handler handler;
	private LocalBroadcastManager broadcastManager;

	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			Intent intent = broadcast("com.fenvanix.vancouvercanada.broadcast.POSITION_CHANGED");
			intent.putExtra("com.fenvanix.vancouvercanada.extra.SEEK_POSITION", getPosition());
			broadcastManager.sendBroadcast(intent);
			handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
		}
	};

	/** Called by a playlist manager on its worker thread after a fresh load. */
	public static void onPlaylistLoaded(Playlist playlist) {
		// Stored before posting so the main thread reads the newest load. volatile makes the write
		// visible there.
		loadedPlaylist = playlist;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// With no live instance nothing is handed over; the playlist stays here for a
				// later PLAY.
				if (instance != null) {
					instance.takeLoadedPlaylist();
				}
			}
		});
	}

	/** Called by a playlist manager with the playlist as it was before a successful expand. */
	public static void onPlaylistExpanded(Playlist playlist) {
		// Cleared only when this is still the latest load, so a newer load is kept.
		if (loadedPlaylist == playlist) {
			loadedPlaylist = null;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Cleared in onDestroy only while it still points at this instance.
		instance = this;
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Notification channels exist only from Android O on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, from a restart by the system, does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			skip(false);
		} else if (ACTION_PREVIOUS.equals(action)) {
			skip(true);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stop();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	/** Holds the very object given, so that its clients and the service share one current index. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			// The new playlist takes the current state at once, so its rows show the mark before
			// the next change.
			playlist.playbackState = state;
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : null;
	}

	public PlaybackState getState() {
		return state;
	}

	/** Playing, or preparing to play. */
	public boolean isPlaying() {
		return state == PlaybackState.Playing || state == PlaybackState.Preparing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Playing from the network rather than from a local file or an asset. */
	public boolean isStreaming() {
		return streaming;
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** The position in the current track in milliseconds, or -1 when there is none. */
	public int getPosition() {
		// Preparing and Stopped give -1. Only Playing and Paused read the player.
		return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
	}

	/** Stops the current track, so that it starts from the beginning when played again. */
	public void resetPosition() {
		stop();
	}

	/**
	 * A PLAY that names a playlist the service does not hold (the activity that asked may be gone) loads it
	 * with the intent it carries and plays the track when the manager hands the playlist over.
	 */
	private void play(Intent intent) {
		int index = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.TRACK_INDEX", -1);
		// A PLAY without a player type keeps the last one.
		playerType = intent.getIntExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", playerType);
		String playlistId = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.PLAYLIST_ID");
		String title = intent.getStringExtra("com.fenvanix.vancouvercanada.extra.TITLE");
		if (title != null) {
			setNowPlayingText(title);
		}
		// A switch is needed only for a named playlist other than the held one. A PLAY with no id
		// plays from the held playlist.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			Playlist loaded = loadedPlaylist;
			// A fresh load with the same id is taken at once, without loading again.
			if (loaded == null || !playlistId.equals(loaded.id)) {
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				// autoPlay is forced on so that takeLoadedPlaylist starts the pending track.
				autoPlay = true;
				PendingIntent loadIntent = intent.getParcelableExtra(
						"com.fenvanix.vancouvercanada.extra.PLAYLIST_LOAD_INTENT");
				if (loadIntent != null) {
					try {
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						e.printStackTrace();
					}
				}
				// Playback waits for onPlaylistLoaded, with the index kept in pendingTrackIndex.
				return;
			}
			setPlaylist(loaded);
		}
		play(index);
	}

	private void takeLoadedPlaylist() {
		Playlist loaded = loadedPlaylist;
		// Only the load a pending PLAY asked for starts playback. It starts once, since the
		// pending id is then cleared.
		if (loaded != null && autoPlay && pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
			pendingPlaylistId = null;
			setPlaylist(loaded);
			play(pendingTrackIndex);
		}
	}

	/** Resumes the track at index when it is the paused one, leaves it when it is playing or preparing, else starts it. */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			// An out-of-range index plays the current track, or the first one when none is current
			// (-1 becomes 0).
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		boolean current = AudioItem.areSame(item, currentItem);
		if (current && state == PlaybackState.Paused) {
			player.start();
			setState(PlaybackState.Playing);
		} else if (!current) {
			startTrack(index);
		}
	}

	/** A pause while the track is still preparing stops it, so that a buffering stream can be given up. */
	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		} else if (state == PlaybackState.Preparing) {
			stop();
		}
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		nowPlayingText = "";
		// Passing true also removes the notification.
		stopForeground(true);
		setState(PlaybackState.Stopped);
	}

	/** NEXT and PREVIOUS; where the playlist cannot move (at an end, repeat off), a playing track plays on. */
	private void skip(boolean back) {
		if (playlist == null) {
			return;
		}
		int before = playlist.getCurrentIndex();
		if (back) {
			playlist.previous();
		} else {
			playlist.advance(Playlist.AdvanceReason.MANUAL);
		}
		// A stopped service starts the track even when the index did not move.
		if (playlist.getCurrentIndex() != before || state == PlaybackState.Stopped) {
			startTrack(playlist.getCurrentIndex());
		}
	}

	private void startTrack(int index) {
		// The old player goes before the index moves, so none of its callbacks reach the new
		// track.
		releasePlayer();
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			// An index with no item stops playback instead of leaving a released player behind.
			stop();
			return;
		}
		currentItem = item;
		streaming = !item.isAsset() && !item.uri.startsWith("/");
		setNowPlayingText(item.title);
		// TRACK_CHANGED goes out before preparation, so listeners see the new item even if it then
		// fails.
		broadcastManager.sendBroadcast(broadcast("com.fenvanix.vancouvercanada.broadcast.TRACK_CHANGED"));
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// The partial wake lock keeps the CPU running with the screen off. It needs the WAKE_LOCK
		// permission.
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		try {
			if (item.isAsset()) {
				// Assets are read from the playlist's folder when it has one.
				String path = playlist.folder != null && playlist.folder.length() > 0
						? playlist.folder + "/" + item.uri : item.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The descriptor may be closed once setDataSource returns; the player keeps its
				// own reference.
				fd.close();
			} else if (streaming) {
				player.setDataSource(this, Uri.parse(item.uri));
			} else {
				// a cached file, by its local path
				player.setDataSource(item.uri);
			}
			// The state becomes Preparing before prepareAsync so that a PAUSE during buffering
			// stops the track.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** Moves on by the playlist's repeat and shuffle rules, and stops after the last track when repeat is off. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist == null) {
			stop();
			return;
		}
		int before = playlist.getCurrentIndex();
		playlist.advance(Playlist.AdvanceReason.COMPLETED);
		// advance may leave the index unchanged. With repeat on the same track restarts, with
		// repeat off playback stops.
		boolean repeat = playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK
				|| playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS;
		if (playlist.getCurrentIndex() != before || repeat) {
			startTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so onCompletion does not follow.
		return true;
	}

	/** Stops, then tells the error, so that the message stays on the activity's title. */
	private void fail() {
		// The title is read before stop() clears nowPlayingText.
		String title = nowPlayingText;
		stop();
		Intent intent = broadcast("com.fenvanix.vancouvercanada.broadcast.ERROR");
		intent.putExtra("com.fenvanix.vancouvercanada.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, title));
		broadcastManager.sendBroadcast(intent);
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		// At most one updater is queued, and it is posted only in Playing, so pausing ends the
		// position broadcasts.
		handler.removeCallbacks(positionUpdater);
		if (newState == PlaybackState.Playing) {
			handler.post(positionUpdater);
		}
		if (newState != PlaybackState.Stopped) {
			// Stopped is left out because stop() has already left the foreground; calling here
			// would bring the notification back.
			startForeground(NOTIFICATION_ID, buildNotification());
		}
		Intent intent = broadcast("com.fenvanix.vancouvercanada.broadcast.STATE_CHANGED");
		intent.putExtra("com.fenvanix.vancouvercanada.extra.STATE", newState.name());
		intent.putExtra("com.fenvanix.vancouvercanada.extra.PLAYER_TYPE", playerType);
		broadcastManager.sendBroadcast(intent);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text != null ? text : "";
		Intent intent = broadcast("com.fenvanix.vancouvercanada.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.fenvanix.vancouvercanada.extra.NOW_PLAYING_TEXT", nowPlayingText);
		broadcastManager.sendBroadcast(intent);
	}

	/** The playback notification; a tap opens the playlist's owner activity, which then does not auto-play. */
	private android.app.Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(nowPlayingText)
				.setOnlyAlertOnce(true)
				.setOngoing(true);
		if (playlist != null && playlist.id != null) {
			// playlist.id serves as the class name of the activity to open.
			Intent intent = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
			// Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent, whose extras are
			// replaced each time.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	private static Intent broadcast(String action) {
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
		// to match.
		return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
	}
}
