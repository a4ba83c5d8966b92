package com.DJ.Slo.Gelanggang;

import android.app.Activity;
import android.widget.Toast;

/** 
 * Called when the download of track info failed.
 * Removes dialog 3 and shows a long toast. The track info fields are left unchanged.
 */
final class TrackInfoErrorRunnable implements Runnable {
	/**
	 * The owner must be a Context, since it is passed to Toast.makeText; no track data is kept
	 * because the message needs none.
	 */
	final Activity owner;

    /**
     * @param activity the screen that shows the message
     */
	TrackInfoErrorRunnable(Activity activity) {
		owner = activity;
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
