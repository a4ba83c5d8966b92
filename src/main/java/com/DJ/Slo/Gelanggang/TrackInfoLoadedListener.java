/*
 * Receives the result of a track-info lookup for one audio item and fills the activity's
 * track-info fields, taking title and description from the item and artist, album and year from
 * the result, then refreshes them, closes the panel and shows dialog 2.
 */
package com.DJ.Slo.Gelanggang;

final class TrackInfoLoadedListener implements InfoListener {


	TrackInfoLoadedListener(final Audio429011 audio429011, final AudioItem audioItem) {
		this.audio429011 = audio429011;
		this.audioItem = audioItem;
	}


	final Audio429011 audio429011;
	final AudioItem audioItem;

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {

		// Dialog 3 is removed and the finished fetch forgotten before dialog 2 is shown.
		audio429011.removeDialog(3);

		audio429011.clearTrackInfo();


		audio429011.trackInfoTitle = audioItem.title;
		audio429011.trackInfoShoutcast = "";
		// A null result leaves artist, album and year as empty strings, matching what
		// ShowTrackInfoRunnable shows.
		if (trackInfo != null) {
			audio429011.trackInfoArtist = trackInfo.artist;
			audio429011.trackInfoAlbum = trackInfo.album;
			audio429011.trackInfoYear = trackInfo.year;
		}
		else {
			audio429011.trackInfoArtist = "";
			audio429011.trackInfoAlbum = "";
			audio429011.trackInfoYear = "";
		}
		audio429011.trackInfoDescription = audioItem.description;

		audio429011.refreshTrackInfo();

		audio429011.showingTrackInfo = true;

		audio429011.closeTrackInfoPanel();

		audio429011.showDialog(2);
	}
}
