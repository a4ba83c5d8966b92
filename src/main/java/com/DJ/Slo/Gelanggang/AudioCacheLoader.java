package com.DJ.Slo.Gelanggang;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map file FILENAME from app storage, registers the map with
 * AudioCacheService.registerMap under that name and answers AudioCacheLoader.broadcast.LOADED,
 * FILE_NOT_FOUND or ERROR with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** The map kept in app storage under file (JSON: key to item). */
    static AudioCacheMap read(Context context, String file) throws IOException, JSONException {
        InputStream in = context.openFileInput(file);
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) text.write(buffer, 0, n);
            return AudioCacheMap.fromJson(new JSONObject(text.toString("UTF-8")));
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String file = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerMap(file, read(this, file));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.DJ.Slo.Gelanggang.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
