package com.DJ.Slo.Gelanggang;

/**
 * Passes fetched metadata, together with the item it was created for, to the owner's track info
 * display.
 */
final class Audio429008ResultListener implements MetadataFetchTask.ResultListener {
	final Audio429008 owner;
	final AudioItem item;
	
	Audio429008ResultListener(Audio429008 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	/* Only these two error codes keep the failing url. */
	@Override
	public final void onError(String url, int error) {
		// Any other error code leaves the owner's stored url unchanged.
		switch (error) {
		case MetadataFetchTask.ERROR_UNREADABLE:
		case MetadataFetchTask.ERROR_UNREACHABLE:
			owner.lastBadUrl = url;
			break;
		default:
		}
	}
};
