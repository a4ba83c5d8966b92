package com.DJ.Slo.Gelanggang;

/**
 * Shows the track info dialog with only the data the track itself holds.
 */
final class Audio429014TrackInfoRunnable implements Runnable {
	final Audio429014 owner;
	final AudioItem item;

    /**
     * @param audio429014 the Audio429014 object that shows the track info
     * @param track the AudioItem track to show
     */
	Audio429014TrackInfoRunnable(Audio429014 audio429014, AudioItem track) {
		owner = audio429014;
		item = track;
	}

    /**
     * Fills in the track info fields of the owner and shows the track info dialog.
     */
	@Override
	public final void run() {
		// dismiss the progress dialog
		owner.removeDialog(3);
		// This path has no downloaded info, so everything but title and description is blanked.
		owner.clearTrackInfo();
		owner.closeTrackInfoPanel();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfo();
		
		// The flag is set before showDialog so that state is already marked as showing when the
		// dialog opens.
		owner.showingTrackInfo = true;
		// create and show track info dialog box
		owner.showDialog(2);
	}
}
