package com.DJ.Slo.Gelanggang;

/**
 * Passes a fetched metadata result to Audio429013.showTrackInfo for the captured item, and on some
 * errors records the failing URL.
 */
final class ShowTrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio429013 outer;
    final AudioItem item;

    ShowTrackInfoResultListener(Audio429013 audio429013, AudioItem item) {
        outer = audio429013;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata trackInfo) {
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only these two error codes mark the URL as bad
        if (errorCode == MetadataFetchTask.ERROR_UNREADABLE || errorCode == MetadataFetchTask.ERROR_UNREACHABLE) {
            // Any other error code leaves lastBadUrl unchanged and has no other effect here.
            outer.lastBadUrl = url;
        }
    }
}
