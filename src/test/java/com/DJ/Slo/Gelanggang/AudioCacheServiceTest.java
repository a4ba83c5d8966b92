/*
 * Drives AudioCacheService as the system and the screens would. Intents passed to startService are
 * picked up by runStartedServices and delivered to one ServiceController per class, while the
 * local broadcasts the service sends collect in heard until await claims them one at a time. A
 * local HttpServer answers every path with the 20000-byte SONG in two writes, except /missing,
 * which gets 404. /page is labelled text/html, and /slow stalls after the first write until the
 * latch is released. settle pumps the main looper and the started services until a condition
 * holds, and tearDown releases the stall, stops the server and clears what outlives the test.
 */
package com.DJ.Slo.Gelanggang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** The audio cache jobs, run against a small HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * These are prefixes: E for intent extras, and A for the service's actions and broadcasts, to
	 * which "action." or "broadcast." is added.
	 */
	private static final String E = "com.DJ.Slo.Gelanggang.extra.";
	private static final String A = "com.DJ.Slo.Gelanggang.AudioCache.";
	/**
	 * setUp fills it with each index cast to a byte; at 20000 bytes it is longer than the 8192
	 * bytes the server writes first.
	 */
	private static final byte[] SONG = new byte[20000];

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * heard and accepts are copy-on-write because await removes from heard while looping over it,
	 * and the server thread adds to accepts.
	 */
	private final List<Intent> heard = new CopyOnWriteArrayList<>();
	private final List<Intent> others = new ArrayList<>();
	private final List<String> accepts = new CopyOnWriteArrayList<>();
	/**
	 * Holds one controller per service class name, so repeated starts reach the same instance.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Responses for /slow wait on this after their first 8192 bytes until a test or tearDown
	 * counts it down, or until 10 s pass.
	 */
	private final CountDownLatch stall = new CountDownLatch(1);
	private HttpServer server;
	private int startId;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			heard.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) i;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String a : new String[] {"DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "DELETED", "ERROR",
				"LOADED", "SAVED", "STATUS_CHANGE"}) {
			filter.addAction(A + "broadcast." + a);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		stall.countDown();
		server.stop(0);
		// LocalBroadcastManager outlives the test: its receivers go with the services.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for (ServiceController<? extends Service> c : running.values()) c.destroy();
		// registerMap is static and outlives the test, so null is registered for both file names
		// the tests use.
		for (String f : new String[] {"audio_cache.dat", "Audio429007_cache.dat"}) AudioCacheService.registerMap(f, null);
	}

	private void serve(HttpExchange exchange) throws java.io.IOException {
		String path = exchange.getRequestURI().getPath();
		// The Accept header is recorded as text, and as "null" when the request had none.
		accepts.add(String.valueOf(exchange.getRequestHeaders().getFirst("Accept")));
		boolean html = path.startsWith("/page");
		exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
		if (path.startsWith("/missing")) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		// The full length is declared, then the first 8192 bytes are flushed so the client sees a
		// download in progress before /slow stalls.
		exchange.sendResponseHeaders(200, SONG.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(SONG, 0, 8192);
			out.flush();
			if (path.startsWith("/slow")) stall.await(10, TimeUnit.SECONDS);
			out.write(SONG, 8192, SONG.length - 8192);
		} catch (InterruptedException e) {
			throw new java.io.IOException(e);
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Runs the cache's started services as the system would; the playback service is only noted. */
	@SuppressWarnings("unchecked")
	private void runStartedServices() throws Exception {
		// Takes the started-service intents one by one until none are queued, including any
		// started by the services run here.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			String name = i.getComponent().getClassName();
			ServiceController<? extends Service> c = running.get(name);
			if (c == null) {
				// The playback service is not run; its intents are kept in others so the autoplay
				// intent can be checked.
				if (name.equals(AudioService.class.getName())) {
					others.add(i);
					continue;
				}
				c = Robolectric.buildService((Class<Service>) Class.forName(name), i).create();
				running.put(name, c);
			}
			// Each start gets the next start id, numbered as the system would number them.
			c.withIntent(i).startCommand(0, ++startId);
		}
	}

	/** Lets the app work until done holds, up to 10 s. */
	private void settle(BooleanSupplier done) throws Exception {
		// Each round idles the main looper, which delivers broadcasts and posted work, then runs
		// newly started services; after 10 s the wait fails with "timed out".
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
		}
	}

	/** The first broadcast heard with this action. */
	private Intent await(String action) throws Exception {
		Intent[] found = new Intent[1];
		settle(() -> {
			for (Intent i : heard) {
				// The match is removed from heard, so a later await for the same action waits for
				// the next broadcast; found is an array because the lambda cannot assign a local
				// variable.
				if (i.getAction().equals(A + "broadcast." + action) && heard.remove(i)) found[0] = i;
				if (found[0] != null) return true;
			}
			return false;
		});
		return found[0];
	}

	private AudioCacheService cacheService() throws Exception {
		runStartedServices();
		// Expects the service to have been started by an intent already; any pending starts run
		// first.
		return (AudioCacheService) running.get(AudioCacheService.class.getName()).get();
	}

	/** The service bound as a screen binds it. */
	private AudioCacheService bind() {
		ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
		running.put(AudioCacheService.class.getName(), c);
		// onBind returns a ServiceBinder whose serviceRef gives the instance, and keeping its
		// controller in running makes later intents reach the same instance.
		ServiceBinder<?> binder = (ServiceBinder<?>) c.get().onBind(new Intent(app, AudioCacheService.class));
		return (AudioCacheService) binder.serviceRef.get();
	}

	/** The intents a screen sends to the cache service (Audio429007, menu groups 11, 12 and 19). */
	private void send(String action, String uri, PendingIntent autoplay) {
		Intent intent = new Intent(A + "action." + action, null, app, AudioCacheService.class);
		intent.putExtra(E + "FROM_URI", uri);
		// The autoplay extras go in only when a PendingIntent is given.
		if (autoplay != null) {
			intent.putExtra(E + "AUTOPLAY", true);
			intent.putExtra(E + "AUTOPLAY_INTENT", autoplay);
		}
		app.startService(intent);
	}

	private String download(String uri) throws Exception {
		send("DOWNLOAD", uri, null);
		Intent done = await("DOWNLOADED");
		assertEquals(uri, done.getStringExtra(E + "FROM_URI"));
		return done.getStringExtra(E + "TO_PATH");
	}

	@Test
	public void downloadsIntoTheCacheThenAutoplaysAndFindsItCached() throws Exception {
		Intent play = new Intent("com.DJ.Slo.Gelanggang.audio.action.PLAY").setClassName(app, "com.DJ.Slo.Gelanggang.AudioService");
		// Once the file is saved, the service fires this intent, which runStartedServices notes in
		// others instead of running.
		PendingIntent autoplay = PendingIntent.getService(app, 7, play, PendingIntent.FLAG_IMMUTABLE);
		String uri = url("/music/song.mp3");
		send("DOWNLOAD", uri, autoplay);
		Intent done = await("DOWNLOADED");
		String path = done.getStringExtra(E + "TO_PATH");
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
		assertTrue(path.startsWith(AudioCacheMap.EMPTY.getDirectory()) && path.endsWith("_song.mp3"));
		// The one request asked for audio content.
		assertEquals("audio/*", accepts.get(0));
		assertEquals("com.DJ.Slo.Gelanggang.audio.action.PLAY", others.get(0).getAction());
		AudioCacheService service = cacheService();
		assertTrue(service.isCached(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
		assertTrue(shadowOf(service).isForegroundStopped());

		// Already there: answered at once, and no download notification is put up again.
		send("DOWNLOAD", uri, null);
		Intent cached = await("ALREADY_IN_CACHE");
		assertEquals(path, cached.getStringExtra(E + "TO_PATH"));
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals(1, accepts.size());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		AudioCacheService service = bind();
		String uri = url("/slow.mp3");
		// /slow stalls after its first 8192 bytes, so the download is still running when
		// DOWNLOADING is heard and the cancel comes.
		assertTrue(service.enqueueDownload(uri));
		String path = await("DOWNLOADING").getStringExtra(E + "TO_PATH");
		service.cancelDownload(uri);
		// Any intents the cancel starts are run before the stall is released.
		runStartedServices();
		stall.countDown();
		// Earlier STATUS_CHANGE broadcasts, each for this link, are skipped until one reports
		// CANCELLED.
		for (Intent change; !"CANCELLED".equals((change = await("STATUS_CHANGE")).getStringExtra(E + "STATUS")); ) {
			assertEquals(uri, change.getStringExtra(E + "FILE"));
		}
		assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
		assertFalse(new File(path).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aDownloadForTheFileSwitchedFromIsRecordedThere() throws Exception {
		AudioCacheService service = bind();
		service.setCacheFile("Audio429007_cache.dat");
		String uri = url("/slow.mp3");
		assertTrue(service.enqueueDownload(uri));
		await("DOWNLOADING");
		// The file is switched mid-download, yet the finished item must still land in the file
		// that was current when it was queued.
		service.setCacheFile("audio_cache.dat");
		stall.countDown();
		String path = await("DOWNLOADED").getStringExtra(E + "TO_PATH");
		AudioCacheMap recorded = AudioCacheLoader.read(app, "Audio429007_cache.dat");
		assertTrue(recorded.isCached(uri));
		assertEquals(path, recorded.getPath(uri));
		// The map now in use does not track the link.
		assertFalse(service.isTracked(uri));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String uri = url("/a.mp3");
		String path = download(uri);
		send("DELETE", uri, null);
		Intent deleted = await("DELETED");
		assertEquals(uri, deleted.getStringExtra(E + "FROM_URI"));
		assertEquals(path, deleted.getStringExtra(E + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(cacheService().isCached(uri));
		assertTrue(cacheService().isTracked(uri));
	}

	@Test
	public void savesLoadsAndMergesCacheFiles() throws Exception {
		AudioCacheService first = bind();
		first.setItemStatus("k0", CacheItem.CacheState.PAUSED);
		first.setCacheFile("audio_cache.dat");
		// setCacheFile on a file not yet written answers ERROR, yet k0, set beforehand, is still
		// tracked.
		await("ERROR"); // no such file yet
		assertTrue("items gathered before the first file are kept", first.isTracked("k0"));

		AudioCacheMap old = new AudioCacheMap(null);
		old.setPath("k1", "/cache/k1.mp3");
		old.setDownloaded("k1", true);
		old.setStatus("k1", CacheItem.CacheState.DOWNLOADED);
		AudioCacheSaver.write(app, "Audio429007_cache.dat", old);
		first.loadAndMerge("Audio429007_cache.dat");
		assertEquals("Audio429007_cache.dat", await("LOADED").getStringExtra(E + "FILENAME"));
		assertTrue(first.isTracked("k0") && first.isCached("k1"));
		// After the merge the service removes the loaded file, and settle waits until it is gone.
		settle(() -> !app.getFileStreamPath("Audio429007_cache.dat").exists());

		app.startService(new Intent(A + "action.SAVE_CACHE", null, app, AudioCacheService.class));
		assertEquals("audio_cache.dat", await("SAVED").getStringExtra(E + "FILENAME"));
		// The first service is destroyed, its remaining starts are run and the registered map is
		// cleared, so the second service must read audio_cache.dat from disk.
		running.remove(AudioCacheService.class.getName()).destroy();
		runStartedServices();
		AudioCacheService.registerMap("audio_cache.dat", null);

		AudioCacheService second = bind();
		second.setCacheFile("audio_cache.dat");
		assertEquals("audio_cache.dat", await("LOADED").getStringExtra(E + "FILENAME"));
		// k1 from the merged file and k0 from before any file both came back, so the save held
		// both of them.
		assertEquals("/cache/k1.mp3", second.getCachePath("k1"));
		assertEquals(CacheItem.CacheState.PAUSED, second.getCacheItem("k0").state);
		app.startService(new Intent(A + "action.LOAD_CACHE", null, app, AudioCacheService.class));
		assertEquals("audio_cache.dat", await("LOADED").getStringExtra(E + "FILENAME"));
		assertTrue(second.isCached("k1"));
	}

	@Test
	public void failingDownloadsAnswerError() throws Exception {
		for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
			String uri = url(path);
			send("DOWNLOAD", uri, null);
			Intent error = await("ERROR");
			assertEquals(uri, error.getStringExtra(E + "FILE"));
			String message = error.getStringExtra(E + "ERROR_MESSAGE");
			// /missing answers 404, while /page answers 200 but as text/html, which the message
			// names.
			assertTrue(message, message.contains(path.equals("/page.mp3") ? "text/html" : "404"));
			AudioCacheService service = cacheService();
			assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
			// The item is in ERROR, and nothing is left at its cache path.
			assertFalse(new File(service.getCacheItem(uri).cachePath).exists());
		}
		// Without a network nothing is queued or started.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(cacheService().enqueueDownload(url("/b.mp3")));
		assertNull(shadowOf(app).getNextStartedService());
		// The service still leaves the foreground.
		assertTrue(shadowOf(cacheService()).isForegroundStopped());
	}

	@Test
	public void aChangeMadeWhileSavingIsSavedNextTime() throws Exception {
		AudioCacheService service = bind();
		service.setCacheFile("audio_cache.dat");
		await("ERROR"); // no such file yet
		service.setItemStatus("k0", CacheItem.CacheState.PAUSED);
		app.startService(new Intent(A + "action.SAVE_CACHE", null, app, AudioCacheService.class));
		runStartedServices();
		// The saver has started; its reply is handled only when the main looper runs.
		service.setItemStatus("k0", CacheItem.CacheState.STOPPED);
		await("SAVED");
		// The second save, asked to write only if changed, still writes: STOPPED was set after the
		// first save began, and the file read back holds it.
		app.startService(new Intent(A + "action.SAVE_CACHE", null, app, AudioCacheService.class)
				.putExtra(E + "ONLY_IF_CHANGED", true));
		await("SAVED");
		assertEquals(CacheItem.CacheState.STOPPED, AudioCacheLoader.read(app, "audio_cache.dat").getStatus("k0"));
	}
}
