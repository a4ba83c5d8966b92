/*
 * Clears the outer activity's track info and refills it with only the item's title and
 * description, with the other fields blank, then removes dialog 3 and shows dialog 2.
 */
package com.DJ.Slo.Gelanggang;

final class ResetTrackInfoRunnable implements Runnable {

	final AudioItem item;
	final Audio429009 outer;
	
	ResetTrackInfoRunnable(final Audio429009 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		
		outer.clearTrackInfo();
	
		outer.closeTrackInfoPanel();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		
		outer.trackInfoDescription = item.description;
		// The refresh runs after every field is assigned, so the display shows the full new set.
		outer.refreshTrackInfo();
	
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
}
