package com.DJ.Slo.Gelanggang;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in app storage
 * and answers AudioCacheSaver.broadcast.SAVED or ERROR with FILENAME. It is started as a
 * foreground service, so it goes to the foreground for every request.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the saver and the updater, on AudioCacheService's channel. */
    static Notification notification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String name = context.getString(R.string.audio_manager_notification_channel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel("audio_cache") == null) {
            nm.createNotificationChannel(new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(name)
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .build();
    }

    /** Writes map to file in app storage, through a temporary file of its own. */
    static void write(Context context, String file, AudioCacheMap map) throws IOException, JSONException {
        File target = context.getFileStreamPath(file);
        File temp = File.createTempFile(file, ".tmp", target.getParentFile());
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(map.toJson().toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        if (!temp.renameTo(target)) throw new IOException("Cannot write " + target);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_save_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String file = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getAudioCacheMap(file);
        String result = "SAVED";
        try {
            if (map == null) throw new IOException("No map for " + file);
            write(this, file, map);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.DJ.Slo.Gelanggang.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.DJ.Slo.Gelanggang.extra.FILENAME", file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
