package com.DJ.Slo.Gelanggang;

/** Playlist screen 429010 (BasicPlaylistScreen) with its manager, arrays and track-info helpers. */
public class Audio429010 extends BasicPlaylistScreen {

	/** The stream whose status page could not be read. */
	String lastBadHtml;

	public Audio429010() {
		super(Audio429010_PlaylistManager.class, Audio429010_PlaylistManager.getActionPrefix(),
				R.string.Audio429010_activity_title, R.array.Audio429010_track_files,
				R.array.Audio429010_track_titles, R.array.Audio429010_track_descriptions,
				R.array.Audio429010_track_types);
	}

	@Override
	Playlist managerPlaylist() {
		return Audio429010_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio429010_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	String lastFailedStream() {
		return lastBadHtml;
	}

	@Override
	MetadataFetchTask.ResultListener streamListener(AudioItem track) {
		return new Audio429010$16(this, track);
	}

	@Override
	InfoListener tagListener(AudioItem track) {
		return new Audio429010$17(this, track);
	}

	@Override
	Runnable fallback(AudioItem track) {
		return new Audio429010$18(this, track);
	}

	@Override
	Runnable errorToast() {
		return new Audio429010$19(this);
	}

	/** The helpers' calls: show a stream's status, refresh, clear and close (see BasicPlaylistScreen). */
	static void access$3300(Audio429010 activity, AudioItem item, TrackMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	static void access$5100(Audio429010 activity) {
		activity.refreshTrackInfo();
	}

	static void access$5300(Audio429010 activity) {
		activity.clearTrackInfo();
	}

	static void access$5500(Audio429010 activity) {
		activity.closeTrackInfoPanel();
	}
}
