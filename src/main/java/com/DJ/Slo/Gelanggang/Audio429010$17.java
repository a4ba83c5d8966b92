package com.DJ.Slo.Gelanggang;

final class Audio429010$17 implements InfoListener {
    Audio429010$17(Audio429010 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        activity.removeDialog(3);
        Audio429010.access$5300(activity);
        activity.trackInfoTitle = item.title;

        // A null trackInfo clears artist, album and year to empty, so values from an earlier track
        // do not carry over.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // Cleared in both cases, since TrackInfo supplies no value for it here.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio429010.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio429010.access$5500(activity);
        activity.showDialog(2);
    }

    final Audio429010 activity;
    final AudioItem item;
}
