package com.DJ.Slo.Gelanggang;

/**
 * What a screen holds of the audio cache; AudioCacheService implements it.
 */
public interface CacheBinding {

    /** Told of every change of an item's {@link CacheItem.CacheState}. */
    interface Listener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
