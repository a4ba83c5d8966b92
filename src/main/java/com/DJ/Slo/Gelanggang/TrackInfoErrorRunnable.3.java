package com.DJ.Slo.Gelanggang;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. The track info fields are left unchanged.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio429013 outer;

    TrackInfoErrorRunnable(Audio429013 audio429013) {
        outer = audio429013;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
