/*
 * Drives AudioService as the screens do. setUp binds it with a START intent, hands it the list
 * Audio429008 builds from its resource arrays, and registers the bundled files and both links with
 * ShadowMediaPlayer as 1000 ms tracks. Tests send action intents through the controller or call
 * the bound instance, then read the local broadcasts it sends. The receiver flattens each
 * broadcast into its action's suffix and the first of its state, now-playing text, error message
 * or seek position. idle advances the main looper and hands back what was heard since the last
 * call, so each assertion sees only what its own step caused.
 */
package com.DJ.Slo.Gelanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** The playback service, driven with the intents and the binder as the screens use them. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String X = "com.DJ.Slo.Gelanggang.extra.";
	private static final String B = "com.DJ.Slo.Gelanggang.broadcast.";
	/**
	 * REMOTE and STREAM are the links the tests register for Audio429008's tracks 1 and 2, a
	 * remote file and a live stream.
	 */
	private static final String REMOTE = "https://example.com/audio/429008/song.mp3";
	private static final String STREAM = "https://radio.example.com/429008/live";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> heard = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			String extra = i.getStringExtra(X + "STATE");
			extra = extra != null ? extra : i.getStringExtra(X + "NOW_PLAYING_TEXT");
			extra = extra != null ? extra : i.getStringExtra(X + "ERROR_MESSAGE");
			// The seek position is read only when present, since a missing int extra would read as
			// 0; the first non-null extra is what the tests compare.
			extra = extra != null ? extra : i.hasExtra(X + "SEEK_POSITION") ? "" + i.getIntExtra(X + "SEEK_POSITION", 0) : null;
			heard.add(i.getAction().substring(B.length()) + (extra != null ? " " + extra : ""));
		}
	};
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist list;
	private int startId;

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		for (String b : "STATE_CHANGED NOW_PLAYING_TEXT_CHANGED POSITION_CHANGED TRACK_CHANGED ERROR".split(" ")) {
			filter.addAction(B + b);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Every bundled file opened by descriptor is "asset"; the web links are registered by name.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		for (String source : new String[] {"asset", REMOTE, STREAM}) {
			// Each source is a 1000 ms track with no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new MediaInfo(1000, 0));
		}
		// A screen binds with START and hands over its list.
		Intent start = new Intent("com.DJ.Slo.Gelanggang.audio.action.START", null, app, AudioService.class)
				.putExtra(X + "PLAYER_TYPE", 0);
		controller = Robolectric.buildService(AudioService.class, start).create();
		// The ServiceBinder's serviceRef gives the bound instance that the tests call directly.
		service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceRef.get();
		list = screenList("429008");
		service.setPlaylist(list);
		service.startPosition = 0;
		// Sets position 0 and no resume, so the first play starts from the top.
		service.setResuming(false);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// playlists is static, so the lists the service gathered are cleared for the next test, as
		// is the cache map one test registers.
		AudioService.playlists.clear();
		AudioCacheService.registerMap("audio_cache.dat", null);
	}

	/** The list a screen builds from its four arrays. */
	private Playlist screenList(String n) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		// The arrays are found by name, as Audio<n>_track_files, _titles, _descriptions and
		// _types.
		expander.name = "Audio" + n + "/playlist_856943_672437_" + n;
		int[] arrays = new int[4];
		String[] kinds = {"files", "titles", "descriptions", "types"};
		for (int k = 0; k < 4; k++) {
			arrays[k] = app.getResources().getIdentifier("Audio" + n + "_track_" + kinds[k], "array", app.getPackageName());
		}
		Playlist.PlaylistExpander tracks = expander.addTracks(app, arrays[0], arrays[1], arrays[2], arrays[3]);
		// The id is the screen's full class name, which the notification's reopen intent targets.
		tracks.id = "com.DJ.Slo.Gelanggang.Audio" + n;
		return tracks.build();
	}

	private List<String> start(Intent intent) {
		controller.withIntent(intent).startCommand(0, ++startId);
		// Idling for zero time runs what the start posted and returns the broadcasts it caused.
		return idle(Duration.ZERO);
	}

	private List<String> send(String action) {
		return start(new Intent(action, null, app, service.getClass()));
	}

	/** The PLAY a row tap sends. */
	private List<String> play(int index) {
		return start(new Intent(service.getPlayAction(), null, app, service.getClass()).putExtra(X + "TRACK_INDEX", index));
	}

	private List<String> idle(Duration time) {
		// Advances the main looper's clock by time, then copies out and clears the broadcasts
		// heard so far.
		shadowOf(Looper.getMainLooper()).idleFor(time);
		List<String> answers = new ArrayList<>(heard);
		heard.clear();
		return answers;
	}

	/** Lets the track in hand play to its end (each lasts 1 s). */
	private List<String> finish() {
		return idle(Duration.ofMillis(1000));
	}

	@Test
	public void playsTheChosenTrackAndShowsItInANotificationThatReopensTheScreen() {
		// A play sends the track change and its title before preparing, then Playing once the
		// track is prepared.
		assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Placeholder tone",
				"STATE_CHANGED Preparing", "STATE_CHANGED Playing"), play(0));
		assertTrue(service.isPlaying());
		assertSame(list.getItem(0), service.getCurrentItem());
		assertEquals("Placeholder tone", service.getNowPlayingText());
		assertEquals(AudioService.PlaybackState.Playing, list.playbackState);
		assertEquals(1000, service.getDuration());
		Notification n = shadowOf(service).getLastForegroundNotification();
		assertEquals("Placeholder tone", shadowOf(n).getContentText());
		// The notification's content intent reopens the screen that the list's id names.
		Intent reopen = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("com.DJ.Slo.Gelanggang.Audio429008", reopen.getComponent().getClassName());
	}

	@Test
	public void aStreamAndARemoteFilePlayFromTheirLinksAndACachedFileFromTheCache() {
		play(2);
		assertTrue(service.isPlaying() && service.isStreaming());
		send(service.getStopAction());
		play(1);
		assertTrue(service.isPlaying() && !service.isStreaming());
		send(service.getStopAction());

		AudioCacheMap cache = new AudioCacheMap(null);
		cache.setPath(REMOTE, "/cache/song.mp3");
		cache.setDownloaded(REMOTE, true);
		AudioCacheService.registerMap("audio_cache.dat", cache);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/cache/song.mp3"), new MediaInfo(1000, 0));
		// With the link now failing, the play below can only succeed from the cached path.
		ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("offline"));
		play(1);
		assertTrue(service.isPlaying());
	}

	@Test
	public void pauseKeepsThePlaceThePlayButtonResumesAndStopEnds() {
		play(0);
		idle(Duration.ofMillis(300));
		assertEquals(Arrays.asList("STATE_CHANGED Paused"), send(service.getPauseAction()));
		// Two seconds of pause don't move the place, so the play button resumes at 300.
		idle(Duration.ofMillis(2000));
		assertTrue(service.isPaused() && service.hasTrack());
		// The play button sends the list's current index.
		assertEquals(Arrays.asList("STATE_CHANGED Playing"), play(list.getCurrentIndex()));
		assertEquals(300, service.getCurrentPosition());

		assertEquals(Arrays.asList("STATE_CHANGED Stopped"), send(service.getStopAction()));
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		// Without a track, the position reads -1.
		assertEquals(-1, service.getCurrentPosition());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void nextAndPreviousMoveOnAndOnlyTheRepeatModesWrap() {
		play(0);
		assertEquals("TRACK_CHANGED", send(service.getNextAction()).get(0));
		assertEquals(1, list.getCurrentIndex());
		send(service.getPreviousAction());
		assertEquals(0, list.getCurrentIndex());
		// Previous on the first track without a repeat mode does nothing and sends nothing.
		assertEquals(Arrays.asList(), send(service.getPreviousAction()));
		assertTrue(service.isPlaying());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS, previous from index 0 wraps to the last of three tracks, index 2.
		send(service.getPreviousAction());
		assertEquals(2, list.getCurrentIndex());
		assertSame(list.getItem(2), service.getCurrentItem());
	}

	@Test
	public void onCompletionTheRepeatModeDecidesWhatPlaysNext() {
		play(1);
		finish();
		assertEquals(2, list.getCurrentIndex());
		// Track 2 is the last; with no repeat mode its end stops the list, and the index stays at
		// 2.
		assertEquals(Arrays.asList("STATE_CHANGED Stopped"), finish());
		assertEquals(2, list.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		play(0);
		// ONE_TRACK replays track 0 when it ends and sends nothing.
		assertEquals(Arrays.asList(), finish());
		assertTrue(service.isPlaying());
		assertEquals(0, list.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(2);
		finish();
		// ALL_TRACKS wraps from the last track back to 0.
		assertEquals(0, list.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void shuffledEachTrackPlaysOnceBeforeTheListStops() {
		list.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
		list.setCurrentIndex(1);
		list.shuffle();
		play(1);
		// The set gathers the index after each finish; three distinct values mean each of the
		// three tracks played, and the next finish stops the list.
		HashSet<Integer> played = new HashSet<>(Arrays.asList(list.getCurrentIndex()));
		finish();
		played.add(list.getCurrentIndex());
		finish();
		played.add(list.getCurrentIndex());
		assertEquals(3, played.size());
		assertEquals(Arrays.asList("STATE_CHANGED Stopped"), finish());
	}

	@Test
	public void seekMovesThePlayerAndTellsTheScreens() {
		play(0);
		service.seekTo(500);
		// seekTo answers with POSITION_CHANGED carrying the new place once the looper runs.
		assertEquals(Arrays.asList("POSITION_CHANGED 500"), idle(Duration.ZERO));
		assertEquals(500, service.getCurrentPosition());
	}

	@Test
	public void anUnplayableItemAnswersErrorAndStops() {
		ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
		play(0);
		assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Remote song",
				"ERROR Unable to play Remote song", "STATE_CHANGED Stopped"), play(1));
		assertTrue(service.isStopped());

		// A stream that fails while playing.
		MediaInfo failing = new MediaInfo(1000, 0);
		// The stream errors 200 ms in, with what 1 and extra 0; idling 300 ms passes that point.
		failing.scheduleErrorAtOffset(200, 1, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), failing);
		play(2);
		assertEquals(Arrays.asList("ERROR Unable to play Live radio", "STATE_CHANGED Stopped"),
				idle(Duration.ofMillis(300)));
	}

	@Test
	public void aPlayNamingAListTheServiceLacksLoadsItThroughTheManagerFirst() throws Exception {
		String file = "Audio429007_playlist.json";
		Playlist saved = screenList("429007");
		// The list is saved to the file that the manager's load intent names.
		new Playlist.PlaylistLoader(saved).save(app, file);
		// The intent a screen's "cache and play" hands to the cache.
		Intent playIntent = new Intent("com.DJ.Slo.Gelanggang.audio.action.PLAY", null, app, AudioService.class)
				.putExtra(X + "TRACK_INDEX", 1).putExtra(X + "PLAYER_TYPE", 0)
				.putExtra(X + "PLAYLIST_ID", saved.id)
				.putExtra(X + "PLAYLIST_MANAGER_PREFIX", Audio429007_PlaylistManager.getPrefix())
				.putExtra(X + "TITLE", "Remote song")
				.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
						Audio429007_PlaylistManager.createLoadIntent(app, file), PendingIntent.FLAG_IMMUTABLE));
		// The service doesn't hold that list yet, so it shows the title from the intent and
		// prepares while the load intent is fired.
		assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Remote song", "STATE_CHANGED Preparing"),
				start(playIntent));

		Intent load = shadowOf(app).getNextStartedService();
		assertEquals(Audio429007_PlaylistManager.ACTION_LOAD, load.getAction());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://example.com/audio/429007/song.mp3"),
				new MediaInfo(1000, 0));
		// Running the manager on the load intent loads the list, after which the service plays
		// index 1 from it.
		Robolectric.buildService(Audio429007_PlaylistManager.class).create().get().onHandleIntent(load);
		idle(Duration.ZERO);
		assertTrue(service.isPlaying());
		assertEquals(saved.id, service.getPlaylist().id);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals("https://example.com/audio/429007/song.mp3", service.getCurrentItem().uri);
		assertNull(shadowOf(app).getNextStartedService());
	}
}
