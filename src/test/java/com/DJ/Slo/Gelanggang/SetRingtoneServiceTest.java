/*
 * Tests SetRingtoneService by starting it with the extras the screens send and listening on
 * LocalBroadcastManager for its RINGTONE_SET or ERROR reply. Robolectric's ShadowContentResolver
 * records MediaStore inserts and lets a test register the stream that receives an inserted row's
 * bytes. Default sounds are read back through RingtoneManager. The cases are a bundled asset set
 * as each of three sound types, a remote track accepted only once its cached file is marked
 * downloaded, and refusals for a stream, a missing asset and unmounted storage.
 */
package com.DJ.Slo.Gelanggang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

/** SetRingtoneService, started with the intent the screens send; Robolectric's MediaStore and settings stand in. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Prefix of every extra and action; the receiver strips it, so replies compare as
	 * "RINGTONE_SET" or "ERROR".
	 */
	private static final String S = "com.DJ.Slo.Gelanggang.SetRingtoneService.";
	private static final String FOLDER = "Audio429007/playlist_856943_672437_429007";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Replies in arrival order; set() takes exactly one reply per call.
	 */
	private final List<String> heard = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			heard.add(intent.getAction().substring(S.length()));
		}
	};
	private ShadowContentResolver resolver;

	@Before
	public void setUp() {
		// Mounted by default; refusesWhatCannotBeSet unmounts storage for its last case.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		resolver = shadowOf(app.getContentResolver());
		// As the screens register their SetRingtoneReceiver.
		IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
		filter.addAction(S + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// Deletes the saved cache map so a cached remote track does not carry into the next test.
		app.deleteFile(SetRingtoneService.CACHE_FILE);
	}

	/** Starts the service as a screen does, runs its worker dry and returns its answer. */
	private String set(AudioItem item, int type) throws Exception {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(S + "AUDIO_ITEM", item);
		intent.putExtra(S + "AUDIO_FOLDER", FOLDER);
		intent.putExtra(S + "RINGTONE_TYPE", type);
		// startCommand queues the intent for IntentService's worker thread. That thread's looper
		// sits in the private field mServiceLooper, so it is read by reflection and idled to run
		// the job. The main looper is then idled to deliver the reply.
		ServiceController<SetRingtoneService> controller = Robolectric.buildService(SetRingtoneService.class, intent).create();
		controller.startCommand(0, 1);
		Field looper = IntentService.class.getDeclaredField("mServiceLooper");
		looper.setAccessible(true);
		shadowOf((Looper) looper.get(controller.get())).idle();
		shadowOf(Looper.getMainLooper()).idle();
		controller.destroy();
		assertEquals(1, heard.size());
		return heard.remove(0);
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	/** The copy of the next inserted track is written here. */
	private ByteArrayOutputStream nextCopy() {
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		resolver.registerOutputStream(Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"
				+ (resolver.getInsertStatements().size() + 1)), copy);
		return copy;
	}

	@Test
	public void bundledTrackBecomesEachDefaultSound() throws Exception {
		byte[] tone = read(app.getAssets().open(FOLDER + "/tone.wav"));
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM};
		// For each type, the inserted row holds the asset's bytes and sits under that type's
		// directory with a trailing slash. Only that type's flag is true, and the type's default
		// sound becomes row i + 1.
		for (int i = 0; i < 3; i++) {
			ByteArrayOutputStream copy = nextCopy();
			assertEquals("RINGTONE_SET", set(new AudioItem("tone.wav", "Tone", "", AudioItem.SourceType.ASSET), types[i]));
			assertArrayEquals(tone, copy.toByteArray());
			ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(i);
			ContentValues values = insert.getContentValues();
			assertEquals(dirs[i] + "/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
			assertEquals("tone.wav", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
			assertEquals("Tone", values.getAsString(MediaStore.MediaColumns.TITLE));
			for (int f = 0; f < 3; f++) assertEquals(f == i, values.getAsBoolean(flags[f]));
			Uri row = Uri.parse(insert.getUri() + "/" + (i + 1));
			assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
		}
	}

	@Test
	public void remoteTrackIsSetFromItsCachedFileOnly() throws Exception {
		String key = "http://example.com/music/song.mp3";
		AudioItem song = new AudioItem(key, "Song", "", AudioItem.SourceType.REMOTE);
		ByteArrayOutputStream copy = nextCopy();
		// With no saved cache map the remote song is refused; copy stays registered for row 1
		// because nothing is inserted before the successful set.
		assertEquals("ERROR", set(song, RingtoneManager.TYPE_NOTIFICATION));

		// Cached as AudioCacheService leaves it: a downloaded file and the saved cache map.
		AudioCacheMap map = new AudioCacheMap(null);
		File file = new File(map.createPath(key));
		// Files.write does not create directories, so the parent directories are made first.
		file.getParentFile().mkdirs();
		byte[] bytes = {1, 2, 3, 4, 5};
		Files.write(file.toPath(), bytes);
		map.setPath(key, file.getPath());
		AudioCacheSaver.write(app, SetRingtoneService.CACHE_FILE, map);
		// A recorded path that is not marked downloaded is still refused.
		assertEquals("ERROR", set(song, RingtoneManager.TYPE_NOTIFICATION));

		map.setDownloaded(key, true);
		AudioCacheSaver.write(app, SetRingtoneService.CACHE_FILE, map);
		assertTrue(resolver.getInsertStatements().isEmpty());
		assertEquals("RINGTONE_SET", set(song, RingtoneManager.TYPE_NOTIFICATION));
		assertArrayEquals(bytes, copy.toByteArray());
		// The display name is the cached file's name, not the URL's.
		assertEquals(file.getName(), resolver.getInsertStatements().get(0).getContentValues()
				.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
	}

	@Test
	public void refusesWhatCannotBeSet() throws Exception {
		AudioItem stream = new AudioItem("http://example.com/live", "Live", "", AudioItem.SourceType.STREAM);
		assertEquals("ERROR", set(stream, RingtoneManager.TYPE_ALARM));
		AudioItem missing = new AudioItem("missing.wav", "Missing", "", AudioItem.SourceType.ASSET);
		assertEquals("ERROR", set(missing, RingtoneManager.TYPE_ALARM));
		// An asset that exists is still refused once storage is unmounted; none of the three
		// refusals inserts a row or sets the alarm default.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		AudioItem tone = new AudioItem("tone.wav", "Tone", "", AudioItem.SourceType.ASSET);
		assertEquals("ERROR", set(tone, RingtoneManager.TYPE_ALARM));
		assertTrue(resolver.getInsertStatements().isEmpty());
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
