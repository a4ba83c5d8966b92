package com.DJ.Slo.Gelanggang;

/**
 * Fills the owner's track info from the result, or blanks it when null. Then swaps dialog 3 for
 * dialog 2.
 */
final class Audio428487InfoListener implements InfoListener {

	final Audio428487 owner;
	final AudioItem item;

	Audio428487InfoListener(Audio428487 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.hideTrackInfoProgress();
		owner.infoTitle = item.title;
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		// The Shoutcast field is always cleared on this path.
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.prepareTrackInfo();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfo();
		owner.showDialog(2);
	}
}
