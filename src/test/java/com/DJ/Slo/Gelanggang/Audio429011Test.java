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
import android.support.v7.app.AlertDialog;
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
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the screen Audio429011, each run from the launcher as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp", shadows = AppRunner.ManagedDialogs.class) // h800dp: tall enough for every row
public class Audio429011Test {
	private static final String M = "com.DJ.Slo.Gelanggang.Audio429011.PlaylistManager.broadcast.";
	private static final String C = "com.DJ.Slo.Gelanggang.AudioCache.broadcast.";
	private static final String R_SET = "com.DJ.Slo.Gelanggang.SetRingtoneService.RINGTONE_SET";
	private static final String REMOTE = "https://example.com/audio/429011/song.mp3";
	private static final List<String> TRACKS = Arrays.asList("Placeholder tone", "Remote song", "Live radio",
			"Bundled chime", "Remote extra", "Night radio");

	private final AppRunner run = new AppRunner();
	private ActivityController<? extends Activity> controller;
	private Activity screen;
	private AudioService player;

	@Before
	public void openTheScreenFromTheLauncher() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		run.listen(M + "PLAYLIST_EXPANDED", M + "PLAYLIST_LOADED", M + "PLAYLIST_SAVED", R_SET,
				C + "DOWNLOADED", C + "DOWNLOADING", C + "DELETED");
		AppRunner.playable(600000, "asset", REMOTE);
		run.startApp();
		controller = run.open("Audio 429011");
		screen = controller.get();
		player = run.service(AudioService.class);
		run.settle(() -> rows(screen).size() == TRACKS.size());
	}

	@After
	public void tearDown() {
		run.close();
	}

	private AudioItem item(int i) {
		return (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(i);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void tap(int id) throws Exception {
		screen.findViewById(id).performClick();
		run.settle(() -> true);
	}

	private MenuItem option(int id) {
		Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		screen.invalidateOptionsMenu();
		idle();
		return menu.findItem(id);
	}

	private static String shownText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
		return view != null && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	/** Asks for row i's track info, waits for the dialog and returns its title. */
	private String trackInfo(int i) throws Exception {
		run.choose(screen, i, "Track info");
		run.settle(() -> shownText(R.id.title_text) != null);
		return shownText(R.id.title_text);
	}

	private void reopen() throws Exception {
		controller.close();
		screen = run.open("Audio 429011").get();
		run.await(M + "PLAYLIST_LOADED");
		run.settle(() -> rows(screen).equals(TRACKS));
	}

	@Test
	public void listsItsTracksThroughItsManagerRefreshesThemAndLeadsUpToTheLauncher() throws Exception {
		assertEquals("Audio 429011", screen.getTitle().toString());
		assertEquals(TRACKS, rows(screen));
		run.await(M + "PLAYLIST_SAVED");
		assertTrue(screen.getFileStreamPath("Audio429011_playlist.json").exists());

		MenuItem refresh = option(R.id.refresh);
		run.heard.clear();
		select(screen, R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		run.await(M + "PLAYLIST_EXPANDED");
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(TRACKS, rows(screen));

		reopen(); // the saved list
		Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
		}
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aTappedRowPlaysAndTheControlsDriveIt() throws Exception {
		row(screen, 0).performClick();
		run.settle(() -> player.isPlaying());
		assertEquals("Placeholder tone", text(R.id.track_title));
		assertEquals("10:00", text(R.id.time_total));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90000, true);
		idle();
		assertEquals("1:30", text(R.id.time_current));
		assertTrue(player.getCurrentPosition() >= 90000);

		tap(R.id.pause);
		assertTrue(player.isPaused());
		View time = screen.findViewById(R.id.time_current);
		int before = time.getVisibility();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotEquals(before, time.getVisibility());
		tap(R.id.play);
		assertTrue(player.isPlaying());
		assertEquals(View.VISIBLE, time.getVisibility());

		tap(R.id.next);
		run.settle(() -> player.isPlaying() && "Remote song".equals(text(R.id.track_title)));
		tap(R.id.prev);
		run.settle(() -> player.isPlaying() && "Placeholder tone".equals(text(R.id.track_title)));

		tap(R.id.stop);
		assertTrue(player.isStopped());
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
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, player.getPlaybackOrder());

		select(screen, R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		tap(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		tap(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		select(screen, R.id.shuffle_mode_on);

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
		// Bundled and remote files show their tags, not a stream's status.
		String[][] tags = {{"asset", "Band", "Record", "1999"}, {REMOTE, "Duo", "Single", "2001"}};
		for (int i = 0; i < 2; i++) {
			DataSource source = DataSource.toDataSource(tags[i][0]);
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, tags[i][1]);
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, tags[i][2]);
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, tags[i][3]);
			assertEquals(TRACKS.get(i), trackInfo(i));
			assertEquals(Arrays.asList(tags[i]).subList(1, 4), Arrays.asList(shownText(R.id.artist_text),
					shownText(R.id.album_text), shownText(R.id.year_text)));
			assertEquals(item(i).description, shownText(R.id.description_text));
			assertNull(shownText(R.id.shoutcast_text));
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}

		String status = run.serve("/7.html", 200, "text/html", "<body>5,1,12,100,4,128,Band - Song</body>".getBytes(), false);
		item(2).uri = status.replace("/7.html", "/;stream");
		assertEquals("Live radio\n\nBand - Song", trackInfo(2));
		assertTrue(shownText(R.id.shoutcast_text).startsWith("Stream is online\nListeners: 5 (4 unique)"));
		assertNull(shownText(R.id.artist_text));
		item(5).uri = status.replace("/7.html", "/night");
		run.serve("/7.html", 200, "text/html", "<html>Server is down</html>".getBytes(), false);
		assertEquals("Night radio", trackInfo(5));
		assertNull(shownText(R.id.shoutcast_text));
		// A stream whose page could not be read is not asked again.
		run.serve("/7.html", 200, "text/html", "1,1,1,1,1,1,Up again".getBytes(), true);
		trackInfo(5);
		assertNull(shownText(R.id.shoutcast_text));

		// The screen is recreated just as a fetch delivers: nothing is left to fetch, so a toast says so.
		run.choose(screen, 2, "Track info");
		run.release();
		while (((Audio429011) screen).pendingTrackItem != null) {
			if (shadowOf(getMainLooper()).isIdle()) Thread.sleep(5);
			else shadowOf(getMainLooper()).runOneTask();
		}
		Bundle state = new Bundle();
		controller.saveInstanceState(state).pause().stop().destroy();
		try (ActivityController<Audio429011> again = Robolectric.buildActivity(Audio429011.class, screen.getIntent())) {
			again.setup(state);
			run.settle(() -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	@Test
	public void setsATrackAsEachSoundAfterThePermissionStepsAndSharesIt() throws Exception {
		ShadowAppOpsManager appOps = shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE));
		int uid = android.os.Process.myUid();
		appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, uid, screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		run.choose(screen, 0, "Set as ringtone");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.DJ.Slo.Gelanggang", settings.getDataString());
		appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, uid, screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		assertArrayEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
		shadowOf(screen).grantPermissions(storage);
		screen.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_GRANTED});

		String[] kinds = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int k = 0; k < 3; k++) {
			if (k > 0) run.choose(screen, 3, kinds[k]);
			Intent set = shadowOf(run.app).peekNextStartedService();
			assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
			assertEquals(types[k], set.getIntExtra("com.DJ.Slo.Gelanggang.SetRingtoneService.RINGTONE_TYPE", -1));
			assertEquals(TRACKS.get(k == 0 ? 0 : 3), ((AudioItem) set.getParcelableExtra(
					"com.DJ.Slo.Gelanggang.SetRingtoneService.AUDIO_ITEM")).title);
			run.await(R_SET);
		}
		run.choose(screen, 2, "Set as alarm sound");
		assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());

		run.choose(screen, 1, "Share");
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Remote song " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
		row(screen, 0).performClick();
		run.settle(() -> player.isPlaying());
		select(screen, R.id.share);
		assertEquals("Listening to Placeholder tone",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadsPlaysFromTheCacheDeletesAndCancels() throws Exception {
		byte[] song = new byte[40000];
		String url = run.serve("/song.mp3", 200, "audio/mpeg", song, false);
		item(1).uri = url;
		String path = AudioCacheMap.EMPTY.createPath(url);
		AppRunner.playable(600000, path);
		ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("offline"));
		assertFalse(run.menuOf(screen, 1).contains("Delete download"));

		run.choose(screen, 1, "Download and play");
		assertEquals(path, run.await(C + "DOWNLOADED").getStringExtra("com.DJ.Slo.Gelanggang.extra.TO_PATH"));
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
		controller.pause().stop().restart().resume();
		run.await(M + "PLAYLIST_LOADED");
		run.settle(() -> run.menuOf(screen, 1).contains("Download"));
		assertFalse(run.menuOf(screen, 1).contains("Delete download"));

		item(4).uri = run.serve("/slow.mp3", 200, "audio/mpeg", song, true);
		run.heard.clear();
		run.choose(screen, 4, "Download");
		String partial = run.await(C + "DOWNLOADING").getStringExtra("com.DJ.Slo.Gelanggang.extra.TO_PATH");
		run.choose(screen, 4, "Cancel download");
		run.runServices();
		run.release();
		run.settle(() -> run.service(AudioCacheService.class).getCacheItem(item(4).uri).state == CacheItem.CacheState.CANCELLED);
		assertFalse(new File(partial).exists());
		assertTrue(run.menuOf(screen, 4).contains("Download"));
	}
}
