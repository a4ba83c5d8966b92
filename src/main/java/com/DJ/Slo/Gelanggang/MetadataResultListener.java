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
	 * Only these two error codes store the failing url on the outer object. All other codes are
	 * ignored.
	 */
	@Override
	public final void onError(final String url, final int errorCode) {
		switch (errorCode) {
		case MetadataFetchTask.ERROR_UNREADABLE: 
		case MetadataFetchTask.ERROR_UNREACHABLE:
			outer.lastBadUrl = url;
			break;
		}
	}
	
}
