/*
 * Sets up BasicPlaylistScreen for screen 428487. The constructor passes the playlist manager
 * class, its action prefix and the title and track resources. The overrides tie the screen's
 * playlist to the manager's static playlist and build the per-track metadata and tag listeners and
 * the fallback and error runnables, each bound to this screen.
 */
package com.DJ.Slo.Gelanggang;

/** Playlist screen 428487 (BasicPlaylistScreen) with its manager, arrays and track-info helpers. */
public class Audio428487 extends BasicPlaylistScreen {

	/** The stream whose status page could not be read. */
	String lastBadUrl;

	public Audio428487() {
		super(Audio428487_PlaylistManager.class, Audio428487_PlaylistManager.getActionPrefix(),
				R.string.Audio428487_activity_title, R.array.Audio428487_track_files,
				R.array.Audio428487_track_titles, R.array.Audio428487_track_descriptions,
				R.array.Audio428487_track_types);
	}

	/**
	 * Both playlist accessors go through Audio428487_PlaylistManager's static playlist.
	 */
	@Override
	Playlist managerPlaylist() {
		return Audio428487_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio428487_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	String lastFailedStream() {
		return lastBadUrl;
	}

	@Override
	MetadataFetchTask.ResultListener streamListener(AudioItem track) {
		return new TrackMetadataListener(this, track);
	}

	@Override
	InfoListener tagListener(AudioItem track) {
		return new Audio428487InfoListener(this, track);
	}

	@Override
	Runnable fallback(AudioItem track) {
		return new TrackInfoReadyRunnable(this, track);
	}

	@Override
	Runnable errorToast() {
		return new TrackInfoErrorRunnable(this);
	}
}
