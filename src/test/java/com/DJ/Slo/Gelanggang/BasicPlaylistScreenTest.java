package com.DJ.Slo.Gelanggang;

import static android.os.Looper.getMainLooper;
import static com.DJ.Slo.Gelanggang.AppRunner.row;
import static com.DJ.Slo.Gelanggang.AppRunner.rows;
import static com.DJ.Slo.Gelanggang.PlaylistScreenTest.SIX_TRACKS;
import static com.DJ.Slo.Gelanggang.PlaylistScreenTest.shownText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.view.View;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of Audio428487, Audio429010 and Audio429015 (BasicPlaylistScreen), each run from the launcher. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h800dp", shadows = AppRunner.ManagedDialogs.class) // h800dp: tall enough for every row
public class BasicPlaylistScreenTest {
	private static final int[] INFO = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
			R.id.shoutcast_text, R.id.description_text};

	@ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {{"428487"}, {"429010"}, {"429015"}});
	}

	private final String title;
	/** The prefix of the broadcasts of the screen's playlist manager. */
	private final String manager;
	private final AppRunner run = new AppRunner();
	private ActivityController<? extends Activity> controller;
	private BasicPlaylistScreen screen;

	public BasicPlaylistScreenTest(String number) {
		title = "Audio " + number;
		manager = "com.DJ.Slo.Gelanggang.Audio" + number + ".PlaylistManager.broadcast.";
	}

	@Before
	public void openTheScreenFromTheLauncher() throws Exception {
		run.listen(manager + "PLAYLIST_EXPANDED", manager + "PLAYLIST_LOADED", manager + "PLAYLIST_SAVED");
		AppRunner.playable(600000, "asset");
		run.startApp();
		open();
	}

	private void open() throws Exception {
		controller = run.open(title);
		screen = (BasicPlaylistScreen) controller.get();
		run.settle(() -> rows(screen).equals(SIX_TRACKS));
	}

	@After
	public void tearDown() {
		run.close();
	}

	/** Asks for row i's track info; returns the title, artist, album, year, stream and description shown. */
	private List<String> trackInfo(int i) throws Exception {
		run.choose(screen, i, "Track info");
		run.settle(() -> shownText(R.id.title_text) != null);
		List<String> shown = new ArrayList<>();
		for (int id : INFO) shown.add(shownText(id));
		return shown;
	}

	@Test
	public void listsItsTracksThroughItsManager() throws Exception {
		assertEquals(title, screen.getTitle().toString());
		// Nothing was saved: the manager built the list from the screen's arrays, and saved it.
		run.await(manager + "PLAYLIST_EXPANDED");
		run.await(manager + "PLAYLIST_SAVED");
		assertTrue(screen.getFileStreamPath(screen.getClass().getSimpleName() + "_playlist.json").exists());
		controller.close();
		open();
		run.await(manager + "PLAYLIST_LOADED"); // the saved list
		// Up leads back to the launcher.
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aTappedRowPlays() throws Exception {
		AudioService player = run.service(AudioService.class);
		row(screen, 3).performClick();
		run.settle(() -> player.isPlaying());
		assertEquals("Bundled chime", player.getCurrentItem().title);
		run.settle(() -> row(screen, 3).findViewById(R.id.status).getVisibility() == View.VISIBLE);
	}

	@Test
	public void trackInfoShowsTagsOrTheStreamsStatusOrSaysItCannot() throws Exception {
		DataSource asset = DataSource.toDataSource("asset");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		assertEquals(Arrays.asList("Placeholder tone", "Band", "Record", "1999", null, "A short bundled tone"),
				trackInfo(0));

		// A live stream asks its server for its status page.
		String page = run.serve("/7.html", 200, "text/html", "<body>5,1,12,100,4,128,Band - Song</body>".getBytes(), false);
		screen.playlist.getItem(2).uri = page.replace("/7.html", "/;stream");
		List<String> live = trackInfo(2);
		assertEquals("Live radio\n\nBand - Song", live.get(0));
		assertTrue(live.get(4).startsWith("Stream is online\nListeners: 5 (4 unique)"));
		// A page that cannot be read shows the title alone, and is not asked for again (the next one stalls).
		screen.playlist.getItem(5).uri = page.replace("/7.html", "/night");
		for (String answer : new String[] {"<html>Server is down</html>", "1,1,1,1,1,1,Up again"}) {
			run.serve("/7.html", 200, "text/html", answer.getBytes(), answer.startsWith("1"));
			assertEquals(Arrays.asList("Night radio", null, null, null, null), trackInfo(5).subList(0, 5));
		}

		// Recreated just as a fetch delivers, the screen has nothing left to fetch: a toast says so.
		run.choose(screen, 2, "Track info");
		for (run.release(); screen.pendingTrack != null; Thread.sleep(5)) {
			if (!shadowOf(getMainLooper()).isIdle()) shadowOf(getMainLooper()).runOneTask();
		}
		controller.recreate();
		run.settle(() -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()));
	}
}
