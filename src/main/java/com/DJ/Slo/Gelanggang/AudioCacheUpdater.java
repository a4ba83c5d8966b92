package com.DJ.Slo.Gelanggang;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file that is not AudioCacheService's current one: action
 * SET_DOWNLOADED marks KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered
 * one, else the file's, else a new one), saves that file and answers
 * AudioCacheUpdater.broadcast.SAVED or ERROR with the request's extras. It is started as a
 * foreground service, so it goes to the foreground for every request.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.DJ.Slo.Gelanggang.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String file = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getAudioCacheMap(file);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, file);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, file, map);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.DJ.Slo.Gelanggang.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
