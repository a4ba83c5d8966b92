package com.DJ.Slo.Gelanggang;

final class Audio429010$16 implements MetadataFetchTask.ResultListener {
    Audio429010$16(Audio429010 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(com.DJ.Slo.Gelanggang.TrackMetadata metadata)
    {
        Audio429010.access$3300(activity, item, metadata);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 keep the html in lastBadHtml. Other errors leave it unchanged.
        if (code == -3 || code == -1)
            activity.lastBadHtml = html;
    }

    final Audio429010 activity;
    final AudioItem item;
}
