package com.DJ.Slo.Gelanggang;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags (title, artist, album, year) of a bundled asset. Executed with the asset's
 * AssetFileDescriptor; delivers a TrackInfo, or null when nothing can be read.
 */
public class AssetInfoTask extends BackgroundTask<AssetFileDescriptor, TrackInfo> {
	private final InfoListener listener;

	public AssetInfoTask(InfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			StreamMetadataTask.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
