/*
 * Sets the owner's track info to the item's title and description, blanks the other fields,
 * refreshes it and shows dialog 2. It is the same as the info listener's null-result path, except
 * that the panel closes before the fields are set.
 */
package com.DJ.Slo.Gelanggang;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio429008TrackInfoRunnable implements Runnable {
	final Audio429008 owner;
	final AudioItem item;
	
	Audio429008TrackInfoRunnable(Audio429008 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void run() {
			owner.removeDialog(3);
			owner.clearTrackInfo();
			owner.closeTrackInfoPanel();
			
			owner.trackInfoTitle = item.title;
			// These fields get empty strings rather than null, as the listener gives them.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			
			owner.refreshTrackInfo();
			
			owner.showingTrackInfo = true;
			owner.showDialog(2);
	}
};
