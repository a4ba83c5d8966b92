/*
 * Tests Playlist under Robolectric: how the cursor moves under each repeat mode and under shuffle,
 * how entries typed "playlist" expand into the tracks an .m3u lists, how a running expansion is
 * cancelled, and how a playlist round-trips through a file and a Parcel. Before each test a local
 * HTTP server starts. It answers any path ending in .m3u with a fixed two-track list and any other
 * path with a 404. The slow.m3u path holds its reply open on the release latch. list() builds a
 * fixed four-item playlist typed remote, remote, stream, asset.
 */
package com.DJ.Slo.Gelanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the managers' jobs rest on: the cursor, expanding .m3u entries, the playlist file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Stays at one so the slow.m3u handler blocks after its first line; the cancel test and
	 * stopServer count it down, and the handler gives up after 10 seconds regardless.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and base is built from the port actually bound;
		// a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String body = "#EXTM3U\n#EXTINF:120,First\nsongs/one.mp3\n#EXTINF:-1,Radio\nhttps://radio.example.com/live\n";
			// A length of 0 sends a chunked body of any length; the status depends only on the
			// suffix, so the "gone" entry gets a 404 but still the same body.
			exchange.sendResponseHeaders(path.endsWith(".m3u") ? 200 : 404, 0);
			OutputStream out = exchange.getResponseBody();
			// Sends the header line and flushes so the expander is already reading when it stalls;
			// after release the full list follows, so "#EXTM3U" appears twice.
			if (path.endsWith("slow.m3u")) {
				out.write("#EXTM3U\n".getBytes("UTF-8"));
				out.flush();
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// Restores the interrupt flag that catching the exception cleared.
					Thread.currentThread().interrupt();
				}
			}
			out.write(body.getBytes("UTF-8"));
			out.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer() {
		// Frees a handler still blocked on slow.m3u so it does not wait out its 10-second timeout.
		release.countDown();
		server.stop(0);
	}

	private static Playlist.PlaylistExpander expander() {
		return new Playlist.PlaylistExpander("test.Screen", "Test/playlist");
	}

	private static Playlist list(Playlist.RepeatMode repeat, Playlist.PlaybackOrder order) {
		Playlist list = expander().expand(new String[] {"a", "b", "c", "d"}, new String[] {"A", "B", "C", "D"},
				new String[] {"", "", "", ""}, new String[] {"remote", "remote", "stream", "asset"}).build();
		list.repeatMode = repeat;
		list.playbackOrder = order;
		return list;
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist off = list(Playlist.RepeatMode.OFF, Playlist.PlaybackOrder.SEQUENTIAL);
		off.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, off.getCurrentIndex());
		off.previous();
		assertEquals(0, off.getCurrentIndex());
		// OFF clamps at the end: from 3, the last of four items, next stays at 3 while previous
		// still steps back to 2.
		off.setCurrentIndex(3);
		off.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(3, off.getCurrentIndex());
		off.previous();
		assertEquals(2, off.getCurrentIndex());

		// ONE_TRACK wraps on a manual next just as ALL_TRACKS does: from 3 it goes to 0, and
		// previous goes back to 3.
		for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ALL_TRACKS,
				Playlist.RepeatMode.ONE_TRACK}) {
			Playlist repeat = list(mode, Playlist.PlaybackOrder.SEQUENTIAL);
			repeat.setCurrentIndex(3);
			repeat.next(Playlist.AdvanceReason.MANUAL);
			assertEquals(0, repeat.getCurrentIndex());
			repeat.previous();
			assertEquals(3, repeat.getCurrentIndex());
		}
	}

	@Test
	public void shuffledOrderStartsAtTheCurrentTrackAndVisitsEachOnce() {
		Playlist all = list(Playlist.RepeatMode.ALL_TRACKS, Playlist.PlaybackOrder.SHUFFLE);
		// Shuffling after choosing index 2 puts track 2 first in the order, so three nexts reach
		// the other three tracks and the set holds all 4.
		all.setCurrentIndex(2);
		all.shuffle();
		Set<Integer> seen = new HashSet<>();
		seen.add(all.getCurrentIndex());
		for (int i = 0; i < 3; i++) {
			all.next(Playlist.AdvanceReason.MANUAL);
			seen.add(all.getCurrentIndex());
		}
		assertEquals(4, seen.size());
		int last = all.getCurrentIndex();
		// ALL_TRACKS wraps the shuffled order back to its first track, 2, and previous returns to
		// the last one.
		all.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, all.getCurrentIndex());
		all.previous();
		assertEquals(last, all.getCurrentIndex());

		Playlist off = list(Playlist.RepeatMode.OFF, Playlist.PlaybackOrder.SHUFFLE);
		off.setCurrentIndex(1);
		off.shuffle();
		// Under OFF, three nexts reach the end of the order and a fourth stays there; of four
		// previouses, the fourth clamps at the start, which is track 1.
		for (int i = 0; i < 3; i++) {
			off.next(Playlist.AdvanceReason.MANUAL);
		}
		int end = off.getCurrentIndex();
		off.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(end, off.getCurrentIndex());
		for (int i = 0; i < 4; i++) {
			off.previous();
		}
		assertEquals(1, off.getCurrentIndex());
	}

	@Test
	public void playlistEntriesExpandIntoTheTracksTheyList() throws Exception {
		assertTrue(Playlist.isExpandable(context, R.array.Audio429007_track_types, R.array.Audio429007_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Audio429008_track_types, R.array.Audio429008_track_files));

		Playlist.PlaylistExpander bundled = new Playlist.PlaylistExpander(context);
		bundled.name = "Audio429007/playlist_856943_672437_429007";
		Playlist shipped = bundled.addTracks(context, R.array.Audio429007_track_files, R.array.Audio429007_track_titles,
				R.array.Audio429007_track_descriptions, R.array.Audio429007_track_types).build();
		assertEquals("chime.wav", shipped.getItemUri(3));
		assertTrue(shipped.getItem(3).isAsset());
		assertTrue(shipped.getItem(4).isCacheable());
		assertEquals("Night radio", shipped.getItem(5).title);
		assertTrue(shipped.getItem(5).source.isStream());

		// Two items become 3: the asset, then the .m3u's tracks. songs/one.mp3 resolves against
		// the list's own URL to base + lists/songs/one.mp3, its title comes from #EXTINF, and the
		// playlist entry's description passes to it. The -1 length entry becomes a stream.
		Playlist remote = expander().expand(new String[] {"x.wav", base + "lists/more.m3u"}, new String[] {"X", "M"},
				new String[] {"", "From the server"}, new String[] {"asset", "playlist"}).build();
		assertEquals(3, remote.size());
		assertEquals(base + "lists/songs/one.mp3", remote.getItemUri(1));
		assertEquals("First", remote.getItem(1).title);
		assertEquals("From the server", remote.getItem(1).description);
		assertTrue(remote.getItem(1).isCacheable());
		assertTrue(remote.getItem(2).source.isStream());

		// A playlist URL answering 404 leaves no tracks, so build() returns null.
		assertNull(expander().expand(new String[] {base + "gone"}, new String[] {"G"}, new String[] {""},
				new String[] {"playlist"}).build());
	}

	@Test
	public void cancelStopsARunningExpansion() throws Exception {
		final Playlist.PlaylistExpander slow = expander();
		Thread worker = new Thread(() -> slow.expand(new String[] {base + "slow.m3u"}, new String[] {"S"},
				new String[] {""}, new String[] {"playlist"}));
		worker.start();
		// Polls until expand has begun, so cancel lands while the worker waits on slow.m3u, not
		// before it starts.
		while (!slow.isRunning()) {
			Thread.sleep(5);
		}
		slow.cancel();
		// Released only after cancel, so the blocked read can return and the worker sees the flag;
		// join waits at most 10 seconds.
		release.countDown();
		worker.join(10000);
		assertFalse(slow.isRunning());
		assertTrue(slow.isCancelled());
		assertNull(slow.build());
	}

	@Test
	public void theFileAndAParcelReadBackWhatWasSaved() throws Exception {
		// Non-default repeat, order, index, artist and created time, so the round trip has each of
		// them to check.
		Playlist saved = list(Playlist.RepeatMode.ONE_TRACK, Playlist.PlaybackOrder.SHUFFLE);
		saved.setCurrentIndex(2);
		saved.getItem(1).artist = "Artist";
		saved.created = 12345L;
		new Playlist.PlaylistLoader(saved).save(context, "p.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "p.json");
		// The created time is read back into loader.timestamp.
		assertEquals(12345L, loader.timestamp);
		Playlist loaded = loader.getPlaylist(context);
		assertTrue(loaded.matches(saved));
		assertEquals("Test/playlist", loaded.folder);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, loaded.playbackOrder);
		assertEquals(2, loaded.getCurrentIndex());
		for (int i = 0; i < saved.size(); i++) {
			assertTrue(loaded.getItem(i).matches(saved.getItem(i)));
			assertEquals(saved.getItem(i).source, loaded.getItem(i).source);
		}
		assertEquals("Artist", loaded.getItem(1).artist);

		Parcel parcel = Parcel.obtain();
		saved.getItem(1).writeToParcel(parcel, 0);
		// Rewinds to the start before reading, since writing leaves the position at the end; item
		// 1 was typed "remote", so its source reads back as REMOTE.
		parcel.setDataPosition(0);
		AudioItem item = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(item.matches(saved.getItem(1)));
		assertEquals("Artist", item.artist);
		assertEquals(AudioItem.SourceType.REMOTE, item.source);
	}
}
