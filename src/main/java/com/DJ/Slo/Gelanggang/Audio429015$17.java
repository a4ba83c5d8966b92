package com.DJ.Slo.Gelanggang;

/**
 * Title and description always come from the item. Missing info becomes empty strings, so the
 * dialog never shows values left over from another track.
 */
final class Audio429015$17 implements InfoListener {
    final AudioItem val$item;

    Audio429015$17(Audio429015 audio429015, AudioItem audioitem) {
        this$0 = audio429015;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null) {
        	this$0.trackInfoArtist = trackinfo.artist;
        	this$0.trackInfoAlbum = trackinfo.album;
        	this$0.trackInfoYear = trackinfo.year;
        } else {
        	this$0.trackInfoArtist = "";
        	this$0.trackInfoAlbum = "";
        	this$0.trackInfoYear = "";
        }
        // Cleared on every call, whatever the fetched info holds.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.closeTrackInfoPanel();
        this$0.showDialog(2);
    }

    final Audio429015 this$0;
}
