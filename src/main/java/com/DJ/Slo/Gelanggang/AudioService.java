package com.DJ.Slo.Gelanggang;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The playback service. So far it holds only what the playlist managers call: the lists it may be
 * asked to play.
 */
public class AudioService extends Service {

	/** Playback states; their names travel in broadcasts. */
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	/**
	 * The lists the managers handed over, by playlist id. An expanded list is kept as its template
	 * (no tracks yet): its tracks are in the playlist file, which the screen's load intent reads.
	 */
	static final Map<String, Playlist> playlists = Collections.synchronizedMap(new HashMap<String, Playlist>());

	/** Called by a playlist manager, on its worker thread, with a list it loaded. */
	public static void onPlaylistLoaded(Playlist playlist) {
		playlists.put(playlist.id, playlist);
	}

	/** Called by a playlist manager, on its worker thread, with the template it expanded. */
	public static void onPlaylistExpanded(Playlist playlist) {
		playlists.put(playlist.id, playlist);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}
}
