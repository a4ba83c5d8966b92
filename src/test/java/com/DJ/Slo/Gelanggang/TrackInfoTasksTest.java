/*
 * Exercises the background tasks that fetch track data: MetadataFetchTask against a local
 * HttpServer, and AssetInfoTask and StreamMetadataTask against Robolectric's shadow metadata
 * retriever. A final test checks the toast shown by TrackInfoErrorRunnable. Each test gets a fresh
 * loopback server, and the test sets its status and body fields before running a task. The server
 * logs each request's path and User-Agent. Listeners append whatever they receive to delivered, so
 * the assertions check both the values and the order of callbacks. run() waits for a task's
 * background work and then idles the main looper, so delivery has happened before anything is
 * asserted.
 */
package com.DJ.Slo.Gelanggang;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

	/** A stream server on 127.0.0.1 that answers every request with status and body. */
	private HttpServer server;
	/**
	 * Volatile because the server's handler thread reads these fields while the test thread
	 * changes them between runs.
	 */
	private volatile int status = 200;
	private volatile String body = "";
	/**
	 * One entry per request, in the form "path user-agent", added on the server's thread under a
	 * lock on this list.
	 */
	private final List<String> requests = new ArrayList<>();
	/** What the listeners received, in order. */
	private final List<Object> delivered = new ArrayList<>();

	/**
	 * Errors are stored as "url code" strings, so one list can compare them in order against the
	 * TrackMetadata results.
	 */
	private final MetadataFetchTask.ResultListener streamListener = new MetadataFetchTask.ResultListener() {
		@Override
		public void onResult(TrackMetadata metadata) {
			delivered.add(metadata);
		}

		@Override
		public void onError(String url, int errorCode) {
			delivered.add(url + " " + errorCode);
		}
	};

	private final InfoListener tagListener = new InfoListener() {
		@Override
		public void onTrackInfo(TrackInfo info) {
			delivered.add(info);
		}
	};

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			synchronized (requests) {
				requests.add(exchange.getRequestURI().getPath() + " "
						+ exchange.getRequestHeaders().getFirst("User-Agent"));
			}
			byte[] answer = body.getBytes("UTF-8");
			// The length is the exact UTF-8 byte count. An empty body gives 0, which makes this
			// server send the response chunked.
			exchange.sendResponseHeaders(status, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String streamUri() {
		// The task receives this ";stream.mp3" address, yet the first test expects the request to
		// arrive at /7.html.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	/** Runs the task in the background, then its delivery on the main looper, as the app does. */
	@SafeVarargs
	private static <P> void run(BackgroundTask<P, ?> task, P... params) throws Exception {
		task.execute(params);
		// get() blocks until the background work ends. The idle then runs the result delivery that
		// was posted to the main looper, and without it the listener would not have been called
		// yet.
		task.get();
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * The shadow retriever returns these tags only when the task sets exactly this data source.
	 */
	private static void addTags(DataSource source) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
	}

	private void assertTags() {
		assertEquals(1, delivered.size());
		TrackInfo info = (TrackInfo) delivered.get(0);
		assertEquals(Arrays.asList("Song", "Band", "Record", "1999"),
				Arrays.asList(info.title, info.artist, info.album, info.year));
	}

	@Test
	public void streamStatusComesFromTheServersStatusPage() throws Exception {
		// Six comma-separated numbers and then the title. The expected title "Band - Song, live"
		// shows that commas after the sixth field stay part of the title.
		body = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
				+ "5,1,12,100,4,128,Band - Song, live</body></html>";
		run(new MetadataFetchTask(streamListener), streamUri());

		assertEquals(Arrays.asList("/7.html Mozilla/5.0"), requests);
		assertEquals(1, delivered.size());
		TrackMetadata metadata = (TrackMetadata) delivered.get(0);
		// Field order on the page: current listeners, status, peak, max, unique listeners,
		// bitrate.
		assertEquals(Arrays.asList(5, 1, 12, 100, 4, 128),
				Arrays.asList(metadata.currentListeners, metadata.status, metadata.peakListeners,
						metadata.maxListeners, metadata.uniqueListeners, metadata.bitrate));
		assertEquals("Band - Song, live", metadata.getSongTitle());
	}

	@Test
	public void tagsOfABundledTrack() throws Exception {
		File file = File.createTempFile("track", ".mp3");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The 64 zero bytes only give the descriptor a real file. The tags come from the
			// shadow, keyed by this descriptor with offset 0 and length 64.
			out.write(new byte[64]);
		}
		AssetFileDescriptor asset = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
		addTags(DataSource.toDataSource(asset.getFileDescriptor(), 0, 64));

		run(new AssetInfoTask(tagListener), asset);
		assertTags();
	}

	@Test
	public void tagsOfARemoteTrack() throws Exception {
		String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
		addTags(DataSource.toDataSource(uri));

		run(new StreamMetadataTask(tagListener), uri);
		assertTags();
	}

	/** Each failure reports the uri it was given and its code, then still delivers empty(). */
	@Test
	public void streamErrorsGiveTheirCodeThenEmptyMetadata() throws Exception {
		int closedPort;
		// The port is bound and then released when the socket closes, so nothing listens there and
		// the connection fails, giving code -1.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		String unreachable = "http://127.0.0.1:" + closedPort + "/";
		run(new MetadataFetchTask(streamListener), unreachable);

		// A non-200 status gives code -2.
		status = 503;
		run(new MetadataFetchTask(streamListener), streamUri());

		status = 200;
		// A page with no numeric fields gives -3, as does the non-numeric "many" in the next body.
		body = "<html><body>Server is up</body></html>";
		run(new MetadataFetchTask(streamListener), streamUri());

		body = "5,1,12,many,4,128,Song";
		run(new MetadataFetchTask(streamListener), streamUri());

		// Each failed run delivers its error first and then TrackMetadata.empty(), so four runs
		// give eight entries.
		assertEquals(Arrays.asList(unreachable + " -1", TrackMetadata.empty(),
				streamUri() + " -2", TrackMetadata.empty(),
				streamUri() + " -3", TrackMetadata.empty(),
				streamUri() + " -3", TrackMetadata.empty()), delivered);
		assertEquals("", TrackMetadata.empty().getSongTitle());
	}

	@Test
	public void unreadableTagsGiveNullAndACancelledTaskDeliversNothing() throws Exception {
		String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.mp3";
		// The shadow throws for this source, and the task delivers null instead of a TrackInfo.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri),
				new IllegalArgumentException("no such file"));
		run(new StreamMetadataTask(tagListener), uri);
		assertEquals(1, delivered.size());
		assertNull(delivered.get(0));

		// A screen cancels its task when it goes away, even after the work is done.
		body = "5,1,12,100,4,128,Song";
		MetadataFetchTask task = new MetadataFetchTask(streamListener);
		task.execute(streamUri());
		task.get();
		// The cancel comes after the background work is done but before the looper runs the
		// delivery, so nothing more reaches the listener and the count stays at 1.
		task.cancel(true);
		shadowOf(getMainLooper()).idle();
		assertEquals(1, delivered.size());
		assertTrue(task.isCancelled());
	}

	@Test
	public void trackInfoErrorShowsAToast() {
		// setup() takes the activity through create, start and resume, so it can show a toast.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new TrackInfoErrorRunnable(activity).run();
		assertEquals(activity.getString(R.string.unable_to_get_track_info),
				ShadowToast.getTextOfLatestToast());
	}
}
