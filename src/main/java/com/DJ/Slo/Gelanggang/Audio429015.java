/*
 * Connects BasicPlaylistScreen to the Audio429015 playlist manager and its own title and track
 * arrays, and builds per-track helpers for track info. Playlist access goes through the manager's
 * current-playlist getter and setter. StreamStatusListener forwards metadata to showTrackInfo or
 * stores a failed page in lastBadUrl, the value lastFailedStream returns. TagListener (tags read
 * from a file) and FallbackRunnable (no tags) both fill the same track-info fields and show dialog
 * 2. ErrorToastRunnable only removes dialog 3 and shows an error toast.
 */
package com.DJ.Slo.Gelanggang;

import android.widget.Toast;

/** Playlist screen 429015 (BasicPlaylistScreen) with its manager, arrays and track-info helpers. */
public class Audio429015 extends BasicPlaylistScreen {

	/** The stream whose status page could not be read. */
	String lastBadUrl;

	public Audio429015() {
		// The manager class, its action prefix and all five resource ids must name this screen;
		// mixing them with another screen's ids would pair this manager with foreign track arrays.
		super(Audio429015_PlaylistManager.class, Audio429015_PlaylistManager.getActionPrefix(),
				R.string.Audio429015_activity_title, R.array.Audio429015_track_files,
				R.array.Audio429015_track_titles, R.array.Audio429015_track_descriptions,
				R.array.Audio429015_track_types);
	}

	@Override
	Playlist managerPlaylist() {
		// Static calls on the manager; this activity keeps no playlist field of its own.
		return Audio429015_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio429015_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	String lastFailedStream() {
		// Holds the last URL whose page was unreachable or unreadable; null before such an error.
		return lastBadUrl;
	}

	@Override
	MetadataFetchTask.ResultListener streamListener(AudioItem track) {
		return new StreamStatusListener(this, track);
	}

	@Override
	InfoListener tagListener(AudioItem track) {
		return new TagListener(this, track);
	}

	@Override
	Runnable fallback(AudioItem track) {
		return new FallbackRunnable(this, track);
	}

	@Override
	Runnable errorToast() {
		return new ErrorToastRunnable(this);
	}

	/**
	 * A new listener is made per track, so each result is shown for the track that was asked for.
	 */
	static final class StreamStatusListener implements MetadataFetchTask.ResultListener {
		final AudioItem item;

		StreamStatusListener(Audio429015 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onResult(TrackMetadata metadata) {
			activity.showTrackInfo(item, metadata);
		}

		@Override
		public final void onError(String url, int errorCode) {
			// Only an unreachable or unreadable page records the failed URL; other codes are ignored.
			if ((errorCode == MetadataFetchTask.ERROR_UNREACHABLE)
					|| (errorCode == MetadataFetchTask.ERROR_UNREADABLE)) {
				activity.lastBadUrl = url;
			}
		}

		final Audio429015 activity;
	}

	static final class TagListener implements InfoListener {
		final AudioItem item;

		TagListener(Audio429015 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			activity.removeDialog(3);
			activity.clearTrackInfo();
			activity.trackInfoTitle = item.title;
			// A null result, as AssetInfoTask gives when the retriever fails, leaves artist, album
			// and year as empty strings.
			if (trackInfo != null) {
				activity.trackInfoArtist = trackInfo.artist;
				activity.trackInfoAlbum = trackInfo.album;
				activity.trackInfoYear = trackInfo.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			// No stream status exists for a tagged file, so this field is always emptied.
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.refreshTrackInfo();
			activity.showingTrackInfo = true;
			// closeTrackInfoPanel runs after the fields are set here, while FallbackRunnable calls
			// it straight after clearTrackInfo; both end with the same field values and dialog 2
			// shown.
			activity.closeTrackInfoPanel();
			activity.showDialog(2);
		}

		final Audio429015 activity;
	}

	static final class FallbackRunnable implements Runnable {
		final AudioItem item;

		FallbackRunnable(Audio429015 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			activity.removeDialog(3);
			activity.clearTrackInfo();
			activity.closeTrackInfoPanel();
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.refreshTrackInfo();
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}

		final Audio429015 activity;
	}

	static final class ErrorToastRunnable implements Runnable {

		ErrorToastRunnable(Audio429015 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			// Dialog 3 is removed first, as in the other helpers; the track-info fields stay as
			// they were.
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		final Audio429015 activity;
	}
}
