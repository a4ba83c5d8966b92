package com.DJ.Slo.Gelanggang;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags (title, artist, album, year) of a track that is not a bundled asset, from its
 * uri. Executed with the uri; delivers a TrackInfo, or null when nothing can be read.
 */
public class StreamMetadataTask extends BackgroundTask<String, TrackInfo> {
	private final InfoListener listener;

	public StreamMetadataTask(InfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The form with headers also reads remote (http) uris.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// Nothing is left to free.
		}
	}
}
