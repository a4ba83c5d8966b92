package com.DJ.Slo.Gelanggang;

/** Playlist screen 429015 (BasicPlaylistScreen) with its manager, arrays and track-info helpers. */
public class Audio429015 extends BasicPlaylistScreen {

	/** The stream whose status page could not be read. */
	String lastFailedUrl;

	public Audio429015() {
		super(Audio429015_PlaylistManager.class, Audio429015_PlaylistManager.getActionPrefix(),
				R.string.Audio429015_activity_title, R.array.Audio429015_track_files,
				R.array.Audio429015_track_titles, R.array.Audio429015_track_descriptions,
				R.array.Audio429015_track_types);
	}

	@Override
	Playlist managerPlaylist() {
		return Audio429015_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio429015_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	String lastFailedStream() {
		return lastFailedUrl;
	}

	@Override
	MetadataFetchTask.ResultListener streamListener(AudioItem track) {
		return new Audio429015$16(this, track);
	}

	@Override
	InfoListener tagListener(AudioItem track) {
		return new Audio429015$17(this, track);
	}

	@Override
	Runnable fallback(AudioItem track) {
		return new Audio429015$18(this, track);
	}

	@Override
	Runnable errorToast() {
		return new Audio429015$19(this);
	}
}
