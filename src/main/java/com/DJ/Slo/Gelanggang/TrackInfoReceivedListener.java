package com.DJ.Slo.Gelanggang;

/**
 * Fills the track-info fields of Audio429013 when a TrackInfo arrives. The title and description
 * come from the captured item, and artist, album and year come from the TrackInfo. It then
 * refreshes the fields, closes the panel and shows the dialog.
 */
final class TrackInfoReceivedListener implements InfoListener {
    final Audio429013 outer;
    final AudioItem item;

    TrackInfoReceivedListener(Audio429013 audio429013, AudioItem item) {
        outer = audio429013;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with blank artist, album and year, so only the
        // title and description are shown.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast is always blanked here, because TrackInfo supplies no value for it.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfo();
        outer.showingTrackInfo = true;
        outer.closeTrackInfoPanel();
        outer.showDialog(2);
    }
}
