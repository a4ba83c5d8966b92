package com.DJ.Slo.Gelanggang;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file by key (the track uri). The cached files live in getDirectory().
 * Methods are synchronized: the loader, saver and updater services use maps on their worker
 * threads, the screens from their sync tasks.
 */
public class AudioCacheMap {

    /** Told when the map deletes a cached file that an item no longer points to. */
    public interface FileDeleteCallback {
        void onFileDeleted(String key, String toPath, boolean success);
    }

    /** Shared; never changed. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public CacheBinding.Listener listener;
    public FileDeleteCallback deleteCallback;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(FileDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** The key has a downloaded file. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned && item.cachePath.length() > 0;
    }

    /**
     * The path of the key's cached file. Screens also pass an item's stored cachePath (through
     * AudioCacheService.getCachePath): a path that an item of this map holds stands for itself.
     * "" for anything else.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item != null) return item.cachePath;
        if (key != null && key.length() > 0) {
            for (CacheItem other : items.values()) {
                if (key.equals(other.cachePath)) return key;
            }
        }
        return "";
    }

    /** A file that the item pointed to before is deleted. */
    public void setPath(String key, String path) {
        CacheItem item;
        synchronized (this) {
            item = item(key).copy();
            item.cachePath = (path != null) ? path : "";
        }
        replace(key, item);
    }

    /** The app's external cache folder, "audio" in it. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.DJ.Slo.Gelanggang/cache/audio").getAbsolutePath();
    }

    /** A path in getDirectory() where no file is yet, named after the uri's last segment. */
    public String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = (name == null || name.length() == 0) ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        String prefix = Integer.toHexString(key.hashCode());
        File file = new File(getDirectory(), prefix + "_" + name);
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), prefix + "_" + i + "_" + name);
        }
        return file.getAbsolutePath();
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).pinned = downloaded;
    }

    /** The listener hears of the change, outside the lock; setting the same state is no change. */
    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = item(key);
            if (item.state == state) return;
            item.state = state;
        }
        CacheBinding.Listener l = listener;
        if (l != null) l.onStatusChanged(key, state);
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /** A copy of the key's item, or CacheItem.empty(). */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    /**
     * Folds other's items into this map; other's item wins, but one without a path keeps this
     * map's file and its downloaded flag. A file of this map that other's item replaces is deleted.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        synchronized (other) {
            theirs = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
            CacheItem item = e.getValue().copy();
            synchronized (this) {
                CacheItem mine = items.get(e.getKey());
                if (mine != null && item.cachePath.length() == 0) {
                    item.cachePath = mine.cachePath;
                    item.pinned = mine.pinned;
                }
            }
            replace(e.getKey(), item);
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Puts item under key, and deletes the file of the item it replaces when its path differs. */
    private void replace(final String key, CacheItem item) {
        CacheItem old;
        synchronized (this) {
            old = items.put(key, item);
        }
        final String oldPath = (old != null) ? old.cachePath : "";
        if (oldPath.length() > 0 && !oldPath.equals(item.cachePath) && new File(oldPath).exists()) {
            new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public void onComplete(boolean success) {
                    FileDeleteCallback cb = deleteCallback;
                    if (cb != null) cb.onFileDeleted(key, oldPath, success);
                }
            }).execute(oldPath);
        }
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            json.put(e.getKey(), new JSONObject().put("state", item.state.name())
                    .put("cachePath", item.cachePath).put("pinned", item.pinned)
                    .put("progress", item.progress));
        }
        return json;
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject o = json.getJSONObject(key);
            CacheItem item = map.item(key);
            item.state = CacheItem.CacheState.valueOf(o.optString("state", "NONE"));
            item.cachePath = o.optString("cachePath", "");
            item.pinned = o.optBoolean("pinned");
            item.progress = o.optInt("progress");
        }
        return map;
    }
}
