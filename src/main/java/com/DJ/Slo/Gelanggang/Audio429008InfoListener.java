/*
 * Fills the owner's track info fields for one item, then removes dialog 3 and shows dialog 2.
 * Title and description come from the item; artist, album and year come from the lookup result, or
 * are empty strings when it is null.
 */
package com.DJ.Slo.Gelanggang;

final class Audio429008InfoListener implements InfoListener{
	final Audio429008 owner;
	final AudioItem item;
	
	Audio429008InfoListener(Audio429008 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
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
    	
    	// The refresh comes only after all six fields are set, so it works from this item's
    	// values.
    	owner.refreshTrackInfo();
    	
		owner.showingTrackInfo = true;
		owner.closeTrackInfoPanel();
		owner.showDialog(2);
	}
};
