package com.DJ.Slo.Gelanggang;

/**
 * Passes a fetched result to the owner for this item. Errors only record the stream's url.
 */
final class TrackMetadataListener implements
		MetadataFetchTask.ResultListener {

	final Audio428487 owner;
	final AudioItem item;

	TrackMetadataListener(Audio428487 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url,
			int errorCode) {
		// Only these two error codes carry text worth keeping.
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		// Any other code leaves the earlier lastBadUrl in place.
		owner.lastBadUrl = url;
	}
}
