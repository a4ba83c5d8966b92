package com.DJ.Slo.Gelanggang;

final class ShowTrackInfoRunnable implements Runnable {

	ShowTrackInfoRunnable(final Audio429011 audio429011, final AudioItem audioItem) {
		this.audio429011 = audio429011;
		this.audioItem = audioItem;
	}


	final Audio429011 audio429011;
	final AudioItem audioItem;

	@Override
	public final void run() {

		// Shows only the item's own title and description with every other field blank. Unlike
		// TrackInfoLoadedListener, the asked-for track is forgotten before populating.
		audio429011.removeDialog(3);

		audio429011.clearTrackInfo();

		audio429011.closeTrackInfoPanel();

		audio429011.trackInfoTitle = audioItem.title;
		audio429011.trackInfoArtist = "";
		audio429011.trackInfoAlbum = "";
		audio429011.trackInfoYear = "";
		audio429011.trackInfoShoutcast = "";
		audio429011.trackInfoDescription = audioItem.description;

		audio429011.refreshTrackInfo();

		audio429011.showingTrackInfo = true;

		audio429011.showDialog(2);
	}

}
