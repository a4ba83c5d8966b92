/*
 * Opens a playlist screen from the launcher through AppRunner and uses it as a user would: listing
 * and refreshing, playing with the controls, shuffle and repeat, track info from tags or a
 * stream's status page, setting sounds after the permission steps, sharing, and downloading to the
 * cache. A subclass gives the screen number, its titles and whether a manager keeps its list. From
 * those, the constructor derives the title, remote URI, broadcast prefix and rows used. Setup
 * waits until the row count matches and AudioService holds a playlist, so every test starts with a
 * loaded list.
 */
package com.DJ.Slo.Gelanggang;

import static android.os.Looper.getMainLooper;
import static com.DJ.Slo.Gelanggang.AppRunner.idle;
import static com.DJ.Slo.Gelanggang.AppRunner.row;
import static com.DJ.Slo.Gelanggang.AppRunner.rows;
import static com.DJ.Slo.Gelanggang.AppRunner.select;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs every playlist screen (Audio4290NN, the same screen under other member names) has, each run
 * from the launcher as a user would. A screen's test class names the screen, its tracks and whether a
 * playlist manager keeps and expands its list, and holds the checks of that screen's own faults.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp", shadows = AppRunner.ManagedDialogs.class) // h800dp: tall enough for every row
public abstract class PlaylistScreenTest {
	static final List<String> SIX_TRACKS = Arrays.asList("Placeholder tone", "Remote song", "Live radio",
			"Bundled chime", "Remote extra", "Night radio");
	/**
	 * Three-row screens show only the first three titles of the six-row list.
	 */
	static final List<String> THREE_TRACKS = SIX_TRACKS.subList(0, 3);
	private static final String C = "com.DJ.Slo.Gelanggang.AudioCache.broadcast.";
	private static final String R_SET = "com.DJ.Slo.Gelanggang.SetRingtoneService.RINGTONE_SET";

	final String title;
	final String remote;
	final List<String> tracks;
	/** The prefix of its playlist manager's broadcasts; null where the screen builds its list from its arrays. */
	final String manager;
	/** The rows of the second bundled file, remote file and live stream; the first ones on a screen of three rows. */
	final int chime, extra, night;

	final AppRunner run = new AppRunner();
	ActivityController<? extends Activity> controller;
	Activity screen;
	AudioService player;

	PlaylistScreenTest(String number, List<String> tracks, boolean managed) {
		title = "Audio " + number;
		remote = "https://example.com/audio/" + number + "/song.mp3";
		this.tracks = tracks;
		manager = managed ? "com.DJ.Slo.Gelanggang.Audio" + number + ".PlaylistManager.broadcast." : null;
		// With six tracks, chime, extra and night are rows 3, 4 and 5; with three, they fall back
		// to rows 0, 1 and 2.
		boolean six = tracks.size() == 6;
		chime = six ? 3 : 0;
		extra = six ? 4 : 1;
		night = six ? 5 : 2;
	}

	/** The track whose info the screen is fetching, in the screen's own field. */
	abstract AudioItem pendingTrackInfo();

	@Before
	public void openTheScreenFromTheLauncher() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		run.listen(R_SET, C + "DOWNLOADED", C + "DOWNLOADING", C + "DELETED");
		if (manager != null) run.listen(manager + "PLAYLIST_EXPANDED", manager + "PLAYLIST_LOADED", manager + "PLAYLIST_SAVED");
		// 600000 ms is ten minutes, the 10:00 total that the playback test expects for these
		// sources.
		AppRunner.playable(600000, "asset", remote);
		run.startApp();
		controller = run.open(title);
		screen = controller.get();
		player = run.service(AudioService.class);
		// Tests that tap a row need the player to already hold the list, so both conditions are
		// awaited.
		run.settle(() -> rows(screen).size() == tracks.size() && player.getPlaylist() != null);
	}

	@After
	public void tearDown() {
		run.close();
	}

	AudioItem item(int i) {
		// Returns the adapter's own AudioItem, so tests can repoint its uri at the local test
		// server in place.
		return (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(i);
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	void tap(int id) throws Exception {
		screen.findViewById(id).performClick();
		run.settle(() -> true);
	}

	MenuItem option(int id) {
		Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		// Invalidating and idling rebuilds the toolbar menu, so visibility and checked states
		// match the screen's current state when the item is read.
		screen.invalidateOptionsMenu();
		idle();
		return menu.findItem(id);
	}

	/** The text of this view of the dialog showing, where it shows; else null. */
	static String shownText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a showing dialog and a visible view count, so a field the dialog hides, such as the
		// stream status, reads as null.
		View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
		return view != null && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	static void closeDialog() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Asks for row i's track info and waits for the dialog. */
	void trackInfo(int i) throws Exception {
		run.choose(screen, i, "Track info");
		run.settle(() -> shownText(R.id.title_text) != null);
	}

	/** Closes the screen and opens it again from the launcher. */
	void reopen() throws Exception {
		controller.close();
		controller = run.open(title);
		screen = controller.get();
		// With a manager, the rows arrive by broadcast, so reopen waits for PLAYLIST_LOADED before
		// comparing them.
		if (manager != null) run.await(manager + "PLAYLIST_LOADED");
		run.settle(() -> rows(screen).equals(tracks));
	}

	@Test
	public void theLauncherOpensTheScreenAndUpLeadsBack() throws Exception {
		ActionBar bar = ((AppCompatActivity) screen).getSupportActionBar();
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			// The Up arrow is an ImageButton child of the toolbar; clicking each such child avoids
			// depending on its index.
			if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
		}
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		// CLEAR_TOP together with the finishing screen checks that Up returns to the existing
		// launcher.
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void listsItsTracksAndItsManagerKeepsAndRefreshesThem() throws Exception {
		assertEquals(title, screen.getTitle().toString());
		assertEquals(tracks, rows(screen));
		if (manager == null) { // built from its arrays: nothing to refresh
			assertNull(option(R.id.refresh));
			return;
		}
		run.await(manager + "PLAYLIST_SAVED");
		assertTrue(screen.getFileStreamPath(screen.getClass().getSimpleName() + "_playlist.json").exists());

		MenuItem refresh = option(R.id.refresh);
		// Earlier broadcasts are dropped, so the PLAYLIST_EXPANDED awaited next comes from this
		// refresh.
		run.heard.clear();
		select(screen, R.id.refresh);
		// The refresh item's action view stays expanded while the manager expands and collapses
		// when PLAYLIST_EXPANDED arrives.
		assertTrue(refresh.isActionViewExpanded());
		run.await(manager + "PLAYLIST_EXPANDED");
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(tracks, rows(screen));

		reopen(); // it takes the saved list
	}

	@Test
	public void aTappedRowPlaysAndTheControlsDriveIt() throws Exception {
		row(screen, 0).performClick();
		run.settle(() -> player.isPlaying());
		assertEquals("Placeholder tone", text(R.id.track_title));
		assertEquals("10:00", text(R.id.time_total));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.status).getVisibility());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true; 90000 ms shows as 1:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90000, true);
		idle();
		assertEquals("1:30", text(R.id.time_current));
		assertTrue(player.getCurrentPosition() >= 90000);

		tap(R.id.pause);
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		int before = time.getVisibility();
		// While paused, the current time blinks, so after 500 ms its visibility must differ from
		// before.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotEquals(before, time.getVisibility());
		tap(R.id.play);
		assertTrue(player.isPlaying());
		assertEquals(View.VISIBLE, time.getVisibility());

		tap(R.id.next);
		run.settle(() -> player.isPlaying());
		assertEquals("Remote song", text(R.id.track_title));
		tap(R.id.prev);
		run.settle(() -> player.isPlaying());
		assertEquals("Placeholder tone", text(R.id.track_title));

		tap(R.id.stop);
		assertTrue(player.isStopped());
		// Stop rewinds, so the current time goes back to 0:00.
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatFromMenuAndIndicatorsAreKept() throws Exception {
		row(screen, 0).performClick();
		run.settle(() -> player.isPlaying());
		select(screen, R.id.shuffle_mode_on);
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, player.getPlaybackOrder());
		assertTrue(option(R.id.shuffle_mode_on).isChecked());
		tap(R.id.indicator_shuffle);
		// The shuffle indicator toggles the mode that the menu turned on, and a toast names the
		// new state.
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, player.getPlaybackOrder());

		select(screen, R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		// The repeat indicator cycles: one tap from all tracks turns repeat off, and the next
		// repeats one track.
		tap(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		tap(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		// The indicator turned shuffle off, so it is turned on again to check that both settings
		// survive reopening.
		select(screen, R.id.shuffle_mode_on);

		// Opened again, the screen and the list it hands the player keep the settings.
		reopen();
		assertTrue(option(R.id.repeat_mode_single).isChecked());
		assertTrue(option(R.id.shuffle_mode_on).isChecked());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(
				((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, player.getPlaybackOrder());
	}

	@Test
	public void trackInfoShowsTagsOrTheStreamsStatus() throws Exception {
		// Row 0 plays the bundled asset and row 1 the remote URI, so each gets its own tags.
		String[][] tags = {{"asset", "Band", "Record", "1999"}, {remote, "Duo", "Single", "2001"}};
		for (int i = 0; i < 2; i++) {
			DataSource source = DataSource.toDataSource(tags[i][0]);
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, tags[i][1]);
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, tags[i][2]);
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, tags[i][3]);
			trackInfo(i);
			assertEquals(tracks.get(i), shownText(R.id.title_text));
			assertEquals(Arrays.asList(tags[i]).subList(1, 4), Arrays.asList(shownText(R.id.artist_text),
					shownText(R.id.album_text), shownText(R.id.year_text)));
			assertEquals(item(i).description, shownText(R.id.description_text));
			assertNull(shownText(R.id.shoutcast_text));
			closeDialog();
		}

		// A live stream asks its server for its status page: first it answers, then it cannot be read.
		String status = run.serve("/7.html", 200, "text/html", "<body>5,1,12,100,4,128,Band - Song</body>".getBytes(), false);
		item(2).uri = status.replace("/7.html", "/;stream");
		trackInfo(2);
		assertEquals("Live radio\n\nBand - Song", shownText(R.id.title_text));
		assertTrue(shownText(R.id.shoutcast_text).startsWith("Stream is online\nListeners: 5 (4 unique)"));
		assertNull(shownText(R.id.artist_text));
		closeDialog();
		// On a three-row screen, night is row 2, which already points at this server.
		if (night != 2) item(night).uri = status.replace("/7.html", "/night"); // else the same stream
		run.serve("/7.html", 200, "text/html", "<html>Server is down</html>".getBytes(), false);
		trackInfo(night);
		assertEquals(tracks.get(night), shownText(R.id.title_text));
		assertNull(shownText(R.id.shoutcast_text));
		closeDialog();
		// A stream whose page could not be read is not asked again.
		run.serve("/7.html", 200, "text/html", "1,1,1,1,1,1,Up again".getBytes(), true);
		trackInfo(night);
		assertNull(shownText(R.id.shoutcast_text));

		// The screen is recreated just as a fetch delivers: nothing is left to fetch, so a toast says so.
		item(2).uri = status.replace("/7.html", "/other");
		run.choose(screen, 2, "Track info");
		run.release();
		// Runs main-looper tasks one at a time, sleeping while idle as the fetch runs elsewhere,
		// until the screen clears its pending track.
		while (pendingTrackInfo() != null) {
			if (shadowOf(getMainLooper()).isIdle()) Thread.sleep(5);
			else shadowOf(getMainLooper()).runOneTask();
		}
		Bundle state = new Bundle();
		// The state is saved at that moment and a new instance is built from it, so the restored
		// screen has no fetch left and must report that it cannot.
		controller.saveInstanceState(state).pause().stop().destroy();
		try (ActivityController<? extends Activity> again = Robolectric.buildActivity(screen.getClass(), screen.getIntent())) {
			again.setup(state);
			run.settle(() -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	@Test
	public void aBundledTracksInfoFetchRecreatedBeforeItsListIsBackStillShowsItsTags() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		int index = run.menuOf(screen, 0).indexOf("Track info");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		// Rotated while the busy dialog shows, before the fetch delivers: the list is loaded again.
		controller.recreate();
		screen = controller.get();
		run.settle(() -> shownText(R.id.title_text) != null);
		assertEquals(Arrays.asList(tracks.get(0), "Band"), Arrays.asList(shownText(R.id.title_text), shownText(R.id.artist_text)));
	}

	@Test
	public void setsATrackAsEachSoundAfterThePermissionStepsAndSharesIt() throws Exception {
		ShadowAppOpsManager appOps = shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE));
		int uid = android.os.Process.myUid();
		// MODE_ERRORED denies WRITE_SETTINGS, so the first ringtone request opens the settings
		// page for this package.
		appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, uid, screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		run.choose(screen, 0, "Set as ringtone");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.DJ.Slo.Gelanggang", settings.getDataString());
		appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, uid, screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Once allowed, the settings result leads to the storage permission request; its grant is
		// delivered by hand with request code 1.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		assertArrayEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
		shadowOf(screen).grantPermissions(storage);
		screen.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_GRANTED});

		String[] kinds = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int k = 0; k < 3; k++) {
			// Round 0 checks the ringtone request already made for row 0; the notification and
			// alarm rounds use the chime row.
			if (k > 0) run.choose(screen, chime, kinds[k]);
			Intent set = shadowOf(run.app).peekNextStartedService();
			assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
			assertEquals(types[k], set.getIntExtra("com.DJ.Slo.Gelanggang.SetRingtoneService.RINGTONE_TYPE", -1));
			assertEquals(tracks.get(k == 0 ? 0 : chime), ((AudioItem) set.getParcelableExtra(
					"com.DJ.Slo.Gelanggang.SetRingtoneService.AUDIO_ITEM")).title);
			run.await(R_SET);
			assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, types[k]) != null);
		}
		run.choose(screen, 2, "Set as alarm sound");
		// A live stream row is refused with a toast rather than being set.
		assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());

		run.choose(screen, 1, "Share");
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Sharing a row sends its title and URI; sharing from the menu while the bundled tone
		// plays sends the title alone.
		assertEquals("Listening to Remote song " + remote, share.getStringExtra(Intent.EXTRA_TEXT));
		row(screen, 0).performClick();
		run.settle(() -> player.isPlaying());
		select(screen, R.id.share);
		assertEquals("Listening to Placeholder tone",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadsPlaysFromTheCacheDeletesAndCancels() throws Exception {
		byte[] song = new byte[40000];
		// 40000 bytes of 7 give a known body to compare with the cached file.
		Arrays.fill(song, (byte) 7);
		String url = run.serve("/song.mp3", 200, "audio/mpeg", song, false);
		item(1).uri = url;
		// The cache path for this URL is made playable while the URL itself throws, so playback
		// can only succeed from the downloaded file.
		String path = AudioCacheMap.EMPTY.createPath(url);
		AppRunner.playable(600000, path);
		ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("offline"));
		assertFalse(run.menuOf(screen, 1).contains("Delete download"));
		assertFalse(run.menuOf(screen, 2).contains("Download")); // a live stream

		run.choose(screen, 1, "Download and play");
		assertEquals(path, run.await(C + "DOWNLOADED").getStringExtra("com.DJ.Slo.Gelanggang.extra.TO_PATH"));
		assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
		run.settle(() -> player.isPlaying());
		assertEquals(url, player.getCurrentItem().uri);
		List<String> offered = run.menuOf(screen, 1);
		assertTrue(offered.containsAll(Arrays.asList("Pause", "Stop", "Rewind", "Delete download")));
		assertFalse(offered.contains("Download"));

		run.choose(screen, 1, "Stop");
		run.settle(() -> player.isStopped());
		run.choose(screen, 1, "Delete download");
		run.await(C + "DELETED");
		assertFalse(new File(path).exists());
		assertTrue(run.menuOf(screen, 1).contains("Download"));

		// A cached file that goes away is no longer offered from the cache when the screen comes back.
		run.choose(screen, 1, "Download");
		run.await(C + "DOWNLOADED");
		assertTrue(run.menuOf(screen, 1).contains("Delete download") && new File(path).delete());
		// Stopping and restarting makes the screen check its cache again; with a manager, the list
		// is loaded again first.
		controller.pause().stop().restart().resume();
		if (manager != null) run.await(manager + "PLAYLIST_LOADED");
		run.settle(() -> run.menuOf(screen, 1).contains("Download"));
		assertFalse(run.menuOf(screen, 1).contains("Delete download"));

		// The stalled answer keeps the download in progress, leaving time to cancel it.
		item(extra).uri = run.serve("/slow.mp3", 200, "audio/mpeg", song, true);
		run.heard.clear();
		run.choose(screen, extra, "Download");
		String partial = run.await(C + "DOWNLOADING").getStringExtra("com.DJ.Slo.Gelanggang.extra.TO_PATH");
		run.choose(screen, extra, "Cancel download");
		// The services run before the stalled transfer is released, so the cancel is already in
		// place and the cache item can end CANCELLED with its partial file gone.
		run.runServices();
		run.release();
		run.settle(() -> run.service(AudioCacheService.class).getCacheItem(item(extra).uri).state == CacheItem.CacheState.CANCELLED);
		assertFalse(new File(partial).exists());
		assertTrue(run.menuOf(screen, extra).contains("Download"));
	}
}
