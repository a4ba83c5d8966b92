/*
 * Fills the track-info fields of Audio429013 from the item alone, leaving artist, album, year and
 * Shoutcast empty, then refreshes the fields and shows the dialog.
 */
package com.DJ.Slo.Gelanggang;

final class ShowEmptyTrackInfoRunnable implements Runnable {
    final Audio429013 outer;
    final AudioItem item;

    ShowEmptyTrackInfoRunnable(Audio429013 audio429013, AudioItem item) {
        outer = audio429013;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.closeTrackInfoPanel();
        outer.trackInfoTitle = item.title;
        // Empty strings rather than nulls are set, so no value left from an earlier track remains.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
