package com.DJ.Slo.Gelanggang;

final class MetadataResultListener implements MetadataFetchTask.ResultListener {
	
	final AudioItem item;
	final Audio429009 outer;
	
	MetadataResultListener(final Audio429009 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onResult(final TrackMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	/**
	 * Only error codes -3 and -1 store the returned HTML on the outer object. All other codes are
	 * ignored.
	 */
	@Override
	public final void onError(final String html, final int errorCode) {
		switch (errorCode) {
		case -3: 
		case -1:
			outer.lastBadUrl = html;
			break;
		}
	}
	
}
