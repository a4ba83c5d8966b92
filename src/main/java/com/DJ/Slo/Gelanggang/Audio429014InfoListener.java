package com.DJ.Slo.Gelanggang;

/**
 * Receives the downloaded track info and displays the track info dialog.
 */
final class Audio429014InfoListener implements InfoListener {
	final Audio429014 owner;
	final AudioItem item;

    /**
     * @param audio429014 the Audio429014 object that shows the track info
     * @param track the AudioItem track the info belongs to
     */
	Audio429014InfoListener(Audio429014 audio429014, AudioItem track) {
		owner = audio429014;
		item = track;
	}

    /**
     * Fills in the track info fields of the owner and shows the track info dialog.
     */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// dismiss the progress dialog
		owner.removeDialog(3);
		// The info task is cleared before the fields are filled, so a new request can start once
		// the dialog is up.
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// Without track info the three fields become empty strings, not null, so no earlier
		// track's values remain.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The fields are pushed to the owner before showDialog so the dialog shows this track's
		// values.
		owner.refreshTrackInfo();
		
		owner.showingTrackInfo = true;
		owner.closeTrackInfoPanel();
		// create and show track info dialog box
		owner.showDialog(2);
	}
}
