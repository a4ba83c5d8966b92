/*
 * Starts each of the nine Audio…_PlaylistManager IntentServices, loaded by class name from the
 * test parameter, and records the local broadcasts they send back. Static setter and getter
 * methods, found by reflection, put a playlist into the manager and read the one it holds. run
 * queues intents on one service instance, drains the service's worker looper and then the main
 * looper, and turns the received broadcasts into strings such as "PLAYLIST_NOT_LOADED STALE". The
 * tests cover expanding and saving, saving then loading, missing, stale and corrupt files, and
 * failed or cancelled work.
 */
package com.DJ.Slo.Gelanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The nine playlist managers, driven with the intents the screens send. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

	/**
	 * Extra keys share this prefix for every manager, while actions and broadcasts carry the
	 * per-screen prefix.
	 */
	private static final String E = "com.DJ.Slo.Gelanggang.PlaylistManager.extra.";
	private static final String FILE = "test_playlist.json";
	/**
	 * One day in milliseconds, used as the max age a screen's load accepts.
	 */
	private static final long DAY = 86400000L;

	@Parameters(name = "Audio{0}")
	public static List<Object[]> managers() {
		List<Object[]> rows = new ArrayList<>();
		for (String n : "428487 429007 429008 429009 429010 429011 429013 429014 429015".split(" ")) {
			rows.add(new Object[] {n});
		}
		return rows;
	}

	private final String n;
	private final String prefix;
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			received.add(intent);
		}
	};
	private Class<? extends IntentService> manager;
	private Method setter, getter;
	/**
	 * Grows across run calls within a test, so each startCommand gets a new start id.
	 */
	private int startId;

	public PlaylistManagersTest(String n) {
		this.n = n;
		this.prefix = "com.DJ.Slo.Gelanggang.Audio" + n + ".PlaylistManager.";
	}

	@Before
	@SuppressWarnings("unchecked")
	public void setUp() throws Exception {
		manager = (Class<? extends IntentService>) Class.forName("com.DJ.Slo.Gelanggang.Audio" + n + "_PlaylistManager");
		// The setter is the static …Playlist method taking one Playlist; the getter is the static
		// one taking nothing and returning Playlist.
		for (Method m : manager.getDeclaredMethods()) {
			if (Modifier.isStatic(m.getModifiers()) && m.getName().endsWith("Playlist")) {
				if (Arrays.equals(m.getParameterTypes(), new Class<?>[] {Playlist.class})) {
					setter = m;
				} else if (m.getParameterTypes().length == 0 && m.getReturnType() == Playlist.class) {
					getter = m;
				}
			}
		}
		IntentFilter filter = new IntentFilter();
		for (String b : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
			filter.addAction(prefix + "broadcast." + b);
		}
		// An intent's categories must all be in the filter, so this lets broadcasts that carry
		// CATEGORY_DEFAULT match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	private int array(String kind) {
		// Looks the array up by name, e.g. Audio429007_track_titles for n 429007 and kind titles;
		// 0 if there is no such array.
		return context.getResources().getIdentifier("Audio" + n + "_track_" + kind, "array", context.getPackageName());
	}

	private Intent intent(String action) {
		return new Intent(prefix + "action." + action, null, context, manager);
	}

	private Intent load(long maxAge) {
		return intent("LOAD").putExtra(E + "FILENAME", FILE).putExtra(E + "MAX_AGE_MILLISECS", maxAge);
	}

	private Intent expand(String typesKind) {
		// typesKind is normally "types"; passing "files" puts file names where the track types
		// belong, which makes the expansion fail.
		return intent("EXPAND").putExtra(E + "FILES_RES_ID", array("files"))
				.putExtra(E + "TITLES_RES_ID", array("titles"))
				.putExtra(E + "DESCRIPTIONS_RES_ID", array("descriptions"))
				.putExtra(E + "TRACK_TYPES_RES_ID", array(typesKind))
				.putExtra(E + "FILENAME", FILE).putExtra(E + "SAVE_AFTER_EXPANDING", true);
	}

	/** The screen's template: a list with no tracks yet. */
	private Playlist.PlaylistExpander template() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.name = "Audio" + n + "/playlist_856943_672437_" + n;
		expander.id = "com.DJ.Slo.Gelanggang.Audio" + n;
		expander.loadType = Playlist.LoadType.AUTOMATIC;
		return expander;
	}

	/** Starts each intent on one service instance and runs its worker and the main looper dry. */
	private List<String> run(Intent... intents) throws Exception {
		ServiceController<? extends IntentService> controller = Robolectric.buildService(manager).create();
		// IntentService keeps its worker looper in a private field; reading it lets the test idle
		// that looper and handle the queued intents at once.
		Field field = IntentService.class.getDeclaredField("mServiceLooper");
		field.setAccessible(true);
		for (Intent intent : intents) {
			// Every intent is queued before the worker runs, so a CANCEL started first is handled
			// ahead of the EXPAND and LOAD after it.
			controller.withIntent(intent).startCommand(0, ++startId);
		}
		shadowOf((Looper) field.get(controller.get())).idle();
		// The replies come through LocalBroadcastManager on the main looper, so that looper is
		// idled after the worker.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> answers = new ArrayList<>();
		for (Intent intent : received) {
			String status = intent.getStringExtra(E + "STATUS");
			// Strips the manager prefix and "broadcast.", so an ERROR broadcast with STATUS
			// ERROR_EXPANDING becomes "ERROR ERROR_EXPANDING".
			answers.add(intent.getAction().substring(prefix.length() + "broadcast.".length())
					+ (status == null ? "" : " " + status));
		}
		received.clear();
		return answers;
	}

	private List<String> uris(Playlist list) {
		List<String> uris = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			uris.add(list.getItemUri(i));
		}
		return uris;
	}

	private Playlist current() throws Exception {
		return (Playlist) getter.invoke(null);
	}

	@Test
	public void expandBuildsTheListFromTheArraysAndSavesIt() throws Exception {
		setter.invoke(null, template().build());
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand("types")));
		Playlist list = current();
		// Arrays that cannot be expanded give 3 tracks instead of 6, and the Bundled chime checks
		// at index 3 are skipped.
		boolean expandable = Playlist.isExpandable(context, array("types"), array("files"));
		assertEquals(expandable ? 6 : 3, list.size());
		assertEquals("com.DJ.Slo.Gelanggang.Audio" + n, list.id);
		// The playback service holds the expanded list, not the template.
		assertSame(list, AudioService.playlists.get(list.id));
		assertEquals("Audio" + n + "/playlist_856943_672437_" + n, list.folder);
		assertEquals("tone.wav", list.getItemUri(0));
		assertTrue(list.getItem(2).source.isStream());
		if (expandable) {
			assertEquals("Bundled chime", list.getItem(3).title);
			assertTrue(list.getItem(3).isAsset());
		}
		assertTrue(context.getFileStreamPath(FILE).exists());
	}

	@Test
	public void saveThenLoadHandsOutWhatWasSaved() throws Exception {
		Playlist saved = template().addTracks(context, array("files"), array("titles"), array("descriptions"),
				array("types")).build();
		setter.invoke(null, saved);
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(intent("SAVE").putExtra(E + "FILENAME", FILE)));
		// Clearing the held list means the playlist read back can only come from the file.
		setter.invoke(null, (Playlist) null);
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load(DAY)));
		Playlist loaded = current();
		assertNotNull(loaded);
		assertTrue(loaded.matches(saved));
		assertEquals(uris(saved), uris(loaded));
		assertSame(loaded, AudioService.playlists.get(saved.id));
	}

	@Test
	public void aMissingStaleOrUnreadableFileIsNotLoaded() throws Exception {
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(load(DAY)));

		Playlist old = template().addTracks(context, array("files"), array("titles"), array("descriptions"),
				array("types")).build();
		// Backdated by a day and a minute, so a load with max age DAY answers STALE.
		old.created = System.currentTimeMillis() - DAY - 60000;
		setter.invoke(null, old);
		run(intent("SAVE").putExtra(E + "FILENAME", FILE));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(load(DAY)));
		// The playback service's load intent accepts any age.
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load(0)));
		// A re-save keeps the expansion time, so the list stays stale.
		run(intent("SAVE").putExtra(E + "FILENAME", FILE));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(load(DAY)));

		FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE);
		// A truncated JSON object cannot be parsed, which answers ERROR_LOADING rather than
		// NOT_FOUND.
		out.write("{\"id\":".getBytes("UTF-8"));
		out.close();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(load(DAY)));
	}

	@Test
	public void failuresAndCancelsAnswerOnceWithTheirStatus() throws Exception {
		setter.invoke(null, template().build());
		// File names where the track types belong: the expansion fails.
		assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), run(expand("files")));
		assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_LOADING"),
				run(intent("CANCEL"), expand("types"), load(0)));
	}
}
