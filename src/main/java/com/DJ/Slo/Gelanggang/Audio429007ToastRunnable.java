package com.DJ.Slo.Gelanggang;

import android.widget.Toast;

/**
 * Shows a toast message when the track info could not be fetched.
 */
final class Audio429007ToastRunnable implements Runnable {
	final Audio429007 owner;
	
	Audio429007ToastRunnable(Audio429007 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Dialog 3 is removed before the toast appears.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
