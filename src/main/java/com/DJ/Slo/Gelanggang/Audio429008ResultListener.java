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

	/* Only the error codes -3 and -1 keep the returned HTML. */
	@Override
	public final void onError(String html, int error) {
		// Any other error code leaves the owner's stored HTML unchanged.
		switch (error) {
		case -3:
		case -1:
			owner.lastBadUrl = html;
			break;
		default:
		}
	}
};
