package com.DJ.Slo.Gelanggang;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The playback service. The screens bind it (action START), hand it their list, drive it with the
 * PLAY / PAUSE / STOP / NEXT / PREVIOUS intents and listen to its local broadcasts. It plays a
 * bundled track from the list's asset folder, a remote file from the audio cache when it holds the
 * file (else from its url) and a live stream from its url; on completion it moves on by the list's
 * order and repeat mode. While it has a track it shows a notification that reopens the list's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/** Playback states; their names travel in broadcasts. */
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION = "com.DJ.Slo.Gelanggang.audio.action.";
	private static final String EXTRA = "com.DJ.Slo.Gelanggang.extra.";
	private static final String BROADCAST = "com.DJ.Slo.Gelanggang.broadcast.";
	/** The cache file the screens give AudioCacheService; its map is shared by that name. */
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final String CHANNEL = "audio_playback";

	/**
	 * The lists the managers handed over, by playlist id. An expanded list is kept as its template
	 * (no tracks yet): its tracks are in the playlist file, which the screen's load intent reads.
	 */
	static final Map<String, Playlist> playlists = Collections.synchronizedMap(new HashMap<String, Playlist>());

	/** Called by a playlist manager, on its worker thread, with a list it loaded. */
	public static void onPlaylistLoaded(Playlist playlist) {
		playlists.put(playlist.id, playlist);
	}

	/** Called by a playlist manager, on its worker thread, with the playlist it expanded. */
	public static void onPlaylistExpanded(Playlist playlist) {
		playlists.put(playlist.id, playlist);
	}

	/** Where the next prepared track starts (ms), when resuming. */
	public int startPosition;
	private boolean resuming;
	private Playlist playlist;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private String nowPlayingText = "";
	private int playerType;
	private MediaPlayer player;
	private LocalBroadcastManager broadcastManager;
	/** Waits for the manager that loads a list a PLAY named; null when no list is awaited. */
	private BroadcastReceiver loadReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL, getString(R.string.audio_service_notification_channel),
							NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			final String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			if (id != null && (playlist == null || !id.equals(playlist.id))) {
				final Playlist held = playlists.get(id);
				if (held == null || held.size() == 0) {
					loadAndPlay(intent, id, index);
					return START_NOT_STICKY;
				}
				playlist = held;
			}
			play(index);
		} else if (getPauseAction().equals(action)) {
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			step(true);
		} else if (getPreviousAction().equals(action)) {
			step(false);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		cancelLoad();
		releasePlayer();
		stopForeground(true);
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Keeps the very object: the screen goes on editing it. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	/** The position in ms, -1 without a prepared track. */
	public int getCurrentPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/** The length in ms, -1 without a prepared track. */
	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public void seekTo(int ms) {
		if (hasTrack()) {
			player.seekTo(ms);
			send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
		}
	}

	/** The title line of the track in hand; "" before any. */
	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public Playlist.PlaybackOrder getPlaybackOrder() {
		return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	/** A track is prepared (playing or paused). */
	public boolean hasTrack() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** The track in hand is a live stream. */
	public boolean isStreaming() {
		return currentItem != null && currentItem.source.isStream();
	}

	/** The track last played; null before any. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** Whether the next prepared track starts at startPosition. */
	public void setResuming(boolean resume) {
		resuming = resume;
	}

	/**
	 * Plays track index of the list; -1 stands for the list's current track (or its first). The
	 * track already in hand is resumed when paused and left alone when playing.
	 */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		if (index == -1) {
			index = Math.max(0, playlist.getCurrentIndex());
		}
		final AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		if (item.matches(currentItem) && state != PlaybackState.Stopped) {
			playlist.setCurrentIndex(index);
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		start(index);
	}

	/** A manual next or previous; at the ends OFF stays on the track in hand. */
	private void step(boolean forward) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		final int before = playlist.getCurrentIndex();
		if (forward) {
			playlist.next(Playlist.AdvanceReason.MANUAL);
		} else {
			playlist.previous();
		}
		if (playlist.getCurrentIndex() != before || playlist.repeatMode != Playlist.RepeatMode.OFF) {
			start(playlist.getCurrentIndex());
		}
	}

	/** Prepares track index from its source; it starts when prepared. */
	private void start(int index) {
		cancelLoad();
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		nowPlayingText = !TextUtils.isEmpty(currentItem.title) ? currentItem.title : currentItem.uri;
		send(new Intent(BROADCAST + "TRACK_CHANGED"));
		sendNowPlayingText();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				final String folder = playlist.folder;
				final AssetFileDescriptor afd = getAssets().openFd(
						TextUtils.isEmpty(folder) ? currentItem.uri : folder + "/" + currentItem.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				player.setDataSource(sourceOf(currentItem));
			}
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException e) {
			fail(nowPlayingText);
		}
	}

	/** A remote file the audio cache holds plays from its file; anything else from its uri. */
	private static String sourceOf(AudioItem item) {
		final AudioCacheMap cache = AudioCacheService.getAudioCacheMap(CACHE_FILE);
		if (item.isCacheable() && cache != null && cache.isCached(item.uri)) {
			return cache.getPath(item.uri);
		}
		return item.uri;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (resuming && startPosition > 0) {
			mp.seekTo(startPosition);
		}
		resuming = false;
		startPosition = 0;
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** ONE_TRACK plays the track again; otherwise the list moves on, and OFF stops after its last. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
			mp.start();
			return;
		}
		final int before = playlist.getCurrentIndex();
		playlist.next(Playlist.AdvanceReason.MANUAL);
		if (playlist.getCurrentIndex() == before && playlist.repeatMode == Playlist.RepeatMode.OFF) {
			stop();
		} else {
			start(playlist.getCurrentIndex());
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(nowPlayingText);
		return true;
	}

	/** Answers ERROR and stops. */
	private void fail(String title) {
		send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
				getString(R.string.unable_to_play, title)));
		stop();
	}

	private void stop() {
		cancelLoad();
		releasePlayer();
		if (state != PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
		}
		stopSelf();
	}

	/**
	 * The list a PLAY names is not here: its manager loads it (the PLAY's load intent) and answers
	 * with a broadcast under its prefix; the track then plays from the loaded list.
	 */
	private void loadAndPlay(Intent intent, final String id, final int index) {
		final PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
		final String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
		final String title = intent.getStringExtra(EXTRA + "TITLE");
		cancelLoad();
		releasePlayer();
		currentItem = null;
		if (load == null || prefix == null) {
			fail(title);
			return;
		}
		nowPlayingText = title != null ? title : "";
		sendNowPlayingText();
		setState(PlaybackState.Preparing);
		loadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent answer) {
				cancelLoad();
				final Playlist loaded = playlists.get(id);
				if ((prefix + "broadcast.PLAYLIST_LOADED").equals(answer.getAction())
						&& loaded != null && loaded.size() > 0) {
					playlist = loaded;
					play(index);
				} else {
					fail(title);
				}
			}
		};
		final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(loadReceiver, filter);
		try {
			load.send();
		} catch (PendingIntent.CanceledException e) {
			fail(title);
		}
	}

	private void cancelLoad() {
		if (loadReceiver != null) {
			broadcastManager.unregisterReceiver(loadReceiver);
			loadReceiver = null;
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/** Keeps the list's state, tells the screens, and shows the notification while a track is in hand. */
	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
				.putExtra(EXTRA + "PLAYER_TYPE", playerType));
		if (newState == PlaybackState.Stopped) {
			stopForeground(true);
		} else {
			startForeground(R.id.audio_playback_notification, buildNotification());
		}
	}

	/** The now-playing text; a tap reopens the list's screen (the list's id is its class name). */
	private Notification buildNotification() {
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(nowPlayingText)
				.setOngoing(true)
				.setShowWhen(false);
		if (playlist != null) {
			final Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT
					| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
		}
		return builder.build();
	}

	private void sendNowPlayingText() {
		send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
	}

	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}
}
