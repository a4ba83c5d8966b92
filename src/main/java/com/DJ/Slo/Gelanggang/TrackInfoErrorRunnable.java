package com.DJ.Slo.Gelanggang;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure in a long toast.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final Audio428487 owner;

	TrackInfoErrorRunnable(Audio428487 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
