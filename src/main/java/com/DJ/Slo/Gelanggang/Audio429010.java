/*
 * Connects BasicPlaylistScreen to the Audio429010 playlist manager, its resources and four small
 * track-info helpers. The constructor passes the manager class, its action prefix and the screen's
 * title and track array ids to the superclass. The playlist is read and written through static
 * methods of the manager. Each factory method returns a new helper bound to this activity and one
 * track. StreamStatusListener shows stream metadata or records a failed page in lastBadUrl, which
 * lastFailedStream returns. TagListener and FallbackRunnable fill the track-info fields and show
 * dialog 2, and ErrorToastRunnable shows a toast.
 */
package com.DJ.Slo.Gelanggang;

import android.widget.Toast;

/** Playlist screen 429010 (BasicPlaylistScreen) with its manager, arrays and track-info helpers. */
public class Audio429010 extends BasicPlaylistScreen {

	/** The stream whose status page could not be read. */
	String lastBadUrl;

	public Audio429010() {
		// Every id here belongs to this screen (title and the files, titles, descriptions and
		// types arrays), so a copy made for another screen must swap each of them together with
		// the manager class.
		super(Audio429010_PlaylistManager.class, Audio429010_PlaylistManager.getActionPrefix(),
				R.string.Audio429010_activity_title, R.array.Audio429010_track_files,
				R.array.Audio429010_track_titles, R.array.Audio429010_track_descriptions,
				R.array.Audio429010_track_types);
	}

	@Override
	Playlist managerPlaylist() {
		// The playlist goes through the manager's static getter and setter, not through a field of
		// this activity.
		return Audio429010_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio429010_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	String lastFailedStream() {
		// Null until StreamStatusListener.onError sees an unreadable or unreachable page; for
		// example onError(url, ERROR_UNREACHABLE) stores url, while any other code keeps the
		// earlier value.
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
	 * Each helper keeps the activity and the track it was built for, so a result that arrives
	 * later still fills that activity's fields for that track.
	 */
	static final class StreamStatusListener implements MetadataFetchTask.ResultListener {
		StreamStatusListener(Audio429010 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onResult(TrackMetadata metadata)
		{
			activity.showTrackInfo(item, metadata);
		}

		@Override
		public final void onError(String url, int code)
		{
			// Only an unreadable or unreachable page keeps the url. Other errors leave it unchanged.
			if (code == MetadataFetchTask.ERROR_UNREADABLE || code == MetadataFetchTask.ERROR_UNREACHABLE)
				activity.lastBadUrl = url;
		}

		final Audio429010 activity;
		final AudioItem item;
	}

	static final class TagListener implements InfoListener {
		TagListener(Audio429010 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			activity.removeDialog(3);
			activity.clearTrackInfo();
			activity.trackInfoTitle = item.title;

			// AssetInfoTask delivers null when no tags can be read; the fields then get empty
			// strings rather than null.
			if (trackInfo != null)
			{
				activity.trackInfoArtist = trackInfo.artist;
				activity.trackInfoAlbum = trackInfo.album;
				activity.trackInfoYear = trackInfo.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}

			// Tags read from a file carry no stream status, so the Shoutcast field is emptied on
			// both branches.
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.refreshTrackInfo();
			activity.showingTrackInfo = true;
			activity.closeTrackInfoPanel();
			activity.showDialog(2);
		}

		final Audio429010 activity;
		final AudioItem item;
	}

	static final class FallbackRunnable implements Runnable {
		FallbackRunnable(Audio429010 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override public final void run()
		{
			// Same result as a null trackInfo in TagListener, but closeTrackInfoPanel runs before the
			// fields are set.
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

		final Audio429010 activity;
		final AudioItem item;
	}

	static final class ErrorToastRunnable implements Runnable {
		ErrorToastRunnable(Audio429010 activity)
		{
			this.activity = activity;
		}

		@Override public final void run()
		{
			// Removes dialog 3 like the other helpers, then shows only a toast and changes no
			// track-info field.
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		final Audio429010 activity;
	}
}
