package com.DJ.Slo.Gelanggang;

/**
 * Receives the tags read by AssetInfoTask or StreamMetadataTask, on the main thread.
 */
public interface InfoListener {
	/** @param info the track's tags, or null when nothing could be read */
	void onTrackInfo(TrackInfo info);
}
