package com.DJ.Slo.Gelanggang;

/**
 * Passes fetched metadata to the outer activity for the item captured when the fetch started.
 */
final class Audio429015$16 implements MetadataFetchTask.ResultListener {
    final AudioItem val$item;

    Audio429015$16(Audio429015 audio429015, AudioItem audioitem) {
        this$0 = audio429015;
        val$item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata) {
        this$0.showTrackInfo(val$item, trackmetadata);
    }

    @Override
    public final void onError(String s, int errorCode) {
		// Only error codes -1 and -3 record the failed URL; other codes are ignored.
		if ((errorCode == -1) || (errorCode == -3)) {
        	this$0.lastFailedUrl = s;
        }
    }

    final Audio429015 this$0;
}
