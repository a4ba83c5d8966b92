package com.DJ.Slo.Gelanggang;

/**
 * Receives the result of a metadata fetch for a track and hands it to the owning
 * Audio429014 object.
 */
final class Audio429014ResultListener
implements MetadataFetchTask.ResultListener {
	final Audio429014 owner;
	final AudioItem item;

    /**
     * @param audio429014 the Audio429014 object that receives the results
     * @param track the AudioItem track to fetch metadata for
     */
	Audio429014ResultListener(Audio429014 audio429014, AudioItem track) {
		owner = audio429014;
		item = track;
	}

    @Override
    public final void onResult(TrackMetadata metadata) {
		// The track is handed back with the metadata so the owner knows which item the result
		// belongs to.
		owner.showTrackInfo(item, metadata);
	}

    @Override
	public final void onError(String uri,
    		int taskResult) {
		// remember the URI only for these two result codes
		if (taskResult == MetadataFetchTask.ERROR_UNREADABLE || taskResult == MetadataFetchTask.ERROR_UNREACHABLE) {
			// Any other result code leaves the last failed URL as it was.
			owner.lastBadUrl = uri;
		}
	}

}
