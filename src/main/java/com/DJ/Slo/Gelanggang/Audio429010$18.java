package com.DJ.Slo.Gelanggang;

final class Audio429010$18 implements Runnable {
    Audio429010$18(Audio429010 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override public final void run()
    {
        // Same result as a null trackInfo in Audio429010$17, but access$5500 runs before the
        // fields are set.
        activity.removeDialog(3);
        Audio429010.access$5300(activity);
        Audio429010.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio429010.access$5100(activity);
        // All track info fields are set before showDialog(2).
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio429010 activity;
    final AudioItem item;
}
