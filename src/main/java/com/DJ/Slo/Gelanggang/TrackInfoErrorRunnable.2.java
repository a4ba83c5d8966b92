package com.DJ.Slo.Gelanggang;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	TrackInfoErrorRunnable(final Audio429011 audio429011) {
		this.audio429011 = audio429011;
	}

	final Audio429011 audio429011;

	@Override
	public final void run() {
		// Dismisses dialog 3 and only shows a toast; no track-info field changes.
		audio429011.removeDialog(3);
		Toast.makeText(
						audio429011,
						R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}

}
