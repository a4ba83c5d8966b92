/*
 * Fills the owner's track info fields from the fetched info and the item. A null info blanks
 * artist, album and year, and the shoutcast field is always emptied. Dialog 3 is removed, and the
 * fields are cleared and set before the refresh and the showing of dialog 2.
 */
package com.DJ.Slo.Gelanggang;

final class Audio428487InfoListener implements InfoListener {

	final Audio428487 owner;
	final AudioItem item;

	Audio428487InfoListener(Audio428487 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.closeTrackInfoPanel();
		owner.showDialog(2);
	}
}
