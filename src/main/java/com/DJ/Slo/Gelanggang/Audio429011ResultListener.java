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
	public final void onError(	final String html,
								final int failReason)
	{
		// Only failReason -3 and -1 keep the html in lastBadUrl; every other reason discards it.
		switch (failReason) {
			case -3:
			case -1:
				audio429011.lastBadUrl = html;
				break;
			default:
				break;
		}
	}

}
