package com.DJ.Slo.Gelanggang;

/**
 * Shows dialog 2 using only the item's title and description. Artist, album, year and Shoutcast
 * are cleared.
 */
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
		owner.hideTrackInfoProgress();
		owner.refreshTrackInfo();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.prepareTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
