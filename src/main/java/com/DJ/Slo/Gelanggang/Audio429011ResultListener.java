/*
 * Hands a metadata fetch's outcome back to Audio429011: a result goes to showTrackInfo with the
 * track captured at construction, and an error may record the failing url.
 */
package com.DJ.Slo.Gelanggang;

final class Audio429011ResultListener implements MetadataFetchTask.ResultListener {


	Audio429011ResultListener(final Audio429011 audio429011, final AudioItem audioItem) {
		this.audio429011 = audio429011;
		this.audioItem = audioItem;
	}

	final Audio429011 audio429011;

	final AudioItem audioItem;

	@Override
	public final void onResult(final TrackMetadata trackMetadata) {
		audio429011.showTrackInfo(
												audioItem,
												trackMetadata);
	}

	@Override
	public final void onError(	final String url,
								final int failReason)
	{
		// Only these two reasons keep the url in lastBadUrl; every other reason discards it.
		switch (failReason) {
			case MetadataFetchTask.ERROR_UNREADABLE:
			case MetadataFetchTask.ERROR_UNREACHABLE:
				audio429011.lastBadUrl = url;
				break;
			// Other reasons leave any earlier lastBadUrl in place.
			default:
				break;
		}
	}

}
