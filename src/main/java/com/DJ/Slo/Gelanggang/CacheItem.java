package com.DJ.Slo.Gelanggang;

/**
 * One entry of an {@link AudioCacheMap}: the state of a track in the cache, the path of its cached
 * file, whether that file is downloaded and verified, and a position (see setItemProgress).
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    /** Absolute path of the cached file; "" before a path is made. */
    public String cachePath = "";
    /** The file at cachePath is downloaded (AudioCacheMap.setDownloaded). */
    public boolean pinned;
    public int progress;

    /** A new item that is not in any cache. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.cachePath = cachePath;
        item.pinned = pinned;
        item.progress = progress;
        return item;
    }
}
