package com.DJ.Slo.Gelanggang;

import android.widget.Toast;

/**
 * Shows a toast message when the track info could not be fetched.
 */
final class Audio429008ToastRunnable implements Runnable {
	final Audio429008 owner;
	
	Audio429008ToastRunnable(Audio429008 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
			// Dialog 3 is removed before the toast appears.
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
