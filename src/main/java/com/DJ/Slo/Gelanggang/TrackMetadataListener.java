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
		// Only an unreadable or unreachable status page marks the url as bad.
		if (errorCode != MetadataFetchTask.ERROR_UNREADABLE
				&& errorCode != MetadataFetchTask.ERROR_UNREACHABLE) {
			return;
		}
		// Any other code leaves the earlier lastBadUrl in place.
		owner.lastBadUrl = url;
	}
}
