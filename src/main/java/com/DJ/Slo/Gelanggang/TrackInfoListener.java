/*
 * Fills the track info fields of an Audio429009 from the fetched info and the item, after removing
 * dialog 3. A null info blanks artist, album and year, and the shoutcast field is always emptied.
 * The fields are refreshed before the panel closes and dialog 2 appears.
 */
package com.DJ.Slo.Gelanggang;

final class TrackInfoListener implements InfoListener {
	
	final AudioItem item;
	final Audio429009 outer;
	
	TrackInfoListener(final Audio429009 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		outer.removeDialog(3);
		
		outer.clearTrackInfo();
	
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
		    outer.trackInfoAlbum = info.album;
		    outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
	
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfo();
	
		outer.showingTrackInfo = true;
		outer.closeTrackInfoPanel();
		outer.showDialog(2);
	}
	
}
