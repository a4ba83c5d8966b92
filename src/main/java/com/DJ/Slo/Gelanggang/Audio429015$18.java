package com.DJ.Slo.Gelanggang;

/**
 * Fallback that fills the dialog from the item alone and clears every fetched field.
 */
final class Audio429015$18 implements Runnable {
    final AudioItem val$item;

    Audio429015$18(Audio429015 audio429015, AudioItem audioitem) {
        this$0 = audio429015;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.closeTrackInfoPanel();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio429015 this$0;
}
