/*
 * Fills the owner's track info from the item alone, blanking artist, album, year and shoutcast.
 * The panel is closed before the fields are set, refreshed, and dialog 2 is shown.
 */
package com.DJ.Slo.Gelanggang;

final class TrackInfoReadyRunnable implements Runnable {

	final Audio428487 owner;
	final AudioItem item;

	TrackInfoReadyRunnable(Audio428487 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.closeTrackInfoPanel();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
