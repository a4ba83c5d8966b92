/*
 * Exercises AudioCacheMap without the service. merge takes another map's statuses and paths, keeps
 * a downloaded file for which the other map gives no path, and reports through the
 * FileDeleteCallback the file whose path was replaced. createPath hands out unused names in the
 * map's directory, and only real status changes reach the listener.
 */
package com.DJ.Slo.Gelanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The rules the cache jobs rest on: merging maps, making paths, reporting status changes. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

	/**
	 * Makes a real empty file at a fresh path from createPath; createNewFile returning true shows
	 * the path was not already taken.
	 */
	private File file(AudioCacheMap map, String key) throws Exception {
		File file = new File(map.createPath(key));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		return file;
	}

	@Test
	public void mergeTakesTheOtherItemsButKeepsFilesTheyLack() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final List<String> deleted = new ArrayList<>();
		AudioCacheMap loaded = new AudioCacheMap(new AudioCacheMap.FileDeleteCallback() {
			@Override
			public void onFileDeleted(String key, String toPath, boolean success) {
				deleted.add(key + " " + toPath + " " + success);
			}
		});
		File kept = file(loaded, "http://h/kept.mp3");
		loaded.setPath("kept", kept.getPath());
		loaded.setDownloaded("kept", true);
		File replaced = file(loaded, "http://h/old.mp3");
		loaded.setPath("replaced", replaced.getPath());

		AudioCacheMap current = new AudioCacheMap(null);
		current.setStatus("kept", CacheItem.CacheState.PLAYING);
		current.setPath("replaced", "/new.mp3");
		current.setStatus("added", CacheItem.CacheState.QUEUED);
		// current gives kept only a status, gives replaced a new path and gives added a first
		// entry, and the asserts below check each key.
		loaded.merge(current);

		CacheItem item = loaded.getItem("kept");
		assertEquals(CacheItem.CacheState.PLAYING, item.state);
		assertTrue(item.pinned && loaded.isCached("kept"));
		assertEquals(kept.getPath(), loaded.getPath("kept"));
		assertEquals(CacheItem.CacheState.QUEUED, loaded.getStatus("added"));
		assertEquals("/new.mp3", loaded.getPath("replaced"));
		// The deletion is reported later, so the loop idles the main looper every 10 ms for up to
		// 5 s until the callback has run.
		for (long end = System.currentTimeMillis() + 5000; deleted.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("[replaced " + replaced.getPath() + " true]", deleted.toString());
		assertFalse(replaced.exists());
		assertTrue(kept.exists());
	}

	@Test
	public void pathsAreNewFilesInTheCacheFolderAndResolveFromKeyOrStoredPath() throws Exception {
		AudioCacheMap map = new AudioCacheMap(null);
		String key = "http://h/music/My Song.mp3?x=1";
		File first = file(map, key);
		assertEquals(map.getDirectory(), first.getParent());
		// The space in the name became an underscore, and the query was left out of the file name.
		assertTrue(first.getName().endsWith("_My_Song.mp3"));
		String second = map.createPath(key);
		// The first file now exists, so a second call for the same key gives a different, unused
		// path.
		assertNotEquals(first.getPath(), second);
		assertFalse(new File(second).exists());

		// Screens look the file up by the item's stored cachePath (AudioCacheService.getCachePath).
		map.setPath(key, second);
		assertEquals(second, map.getPath(key));
		assertEquals(second, map.getPath(map.getItem(key).cachePath));
		// A path that the map holds for no item resolves to an empty string.
		assertEquals("", map.getPath("/elsewhere.mp3"));
	}

	@Test
	public void onlyStatusChangesAreReported() {
		final List<String> heard = new ArrayList<>();
		AudioCacheMap map = new AudioCacheMap(null);
		map.listener = new CacheBinding.Listener() {
			@Override
			public void onStatusChanged(String key, CacheItem.CacheState state) {
				heard.add(key + " " + state);
			}
		};
		map.setStatus("k", CacheItem.CacheState.QUEUED);
		// The repeated QUEUED, setDownloaded and setProgress send nothing, so only QUEUED and the
		// later DOWNLOADED are heard.
		map.setStatus("k", CacheItem.CacheState.QUEUED);
		map.setDownloaded("k", true);
		map.setProgress("k", 5);
		map.setStatus("k", CacheItem.CacheState.DOWNLOADED);
		assertEquals("[k QUEUED, k DOWNLOADED]", heard.toString());
		// The flag and the state alone don't make isCached true here; unlike kept above, this key
		// has no path to an existing file.
		assertFalse(map.isCached("k"));
	}
}
