package com.DJ.Slo.Gelanggang;

import android.widget.Toast;

/** 
 * Called when the download of track info failed.
 */
final class TrackInfoErrorRunnable implements Runnable {
	/**
	 * The owner must be a Context, since it is passed to Toast.makeText; no track data is kept
	 * because the message needs none.
	 */
	final Audio429014 owner;

    /**
     * @param audio429014 the Audio429014 object that shows the message
     */
	TrackInfoErrorRunnable(Audio429014 audio429014) {
		owner = audio429014;
	}

    /**
     * Onscreen notifications about failed download of track info.
     */
	@Override
	public final void run() {
		// dismiss the progress dialog
		owner.removeDialog(3);

		// tell user about unsuccessful track info download:
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
