/*
 * Removes dialog 3 from the outer activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.DJ.Slo.Gelanggang;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	
	final Audio429009 outer;
	
	UnableToGetInfoRunnable(final Audio429009 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
	
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).
			show();
	}
}
