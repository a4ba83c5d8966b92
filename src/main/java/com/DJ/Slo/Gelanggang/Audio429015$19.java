package com.DJ.Slo.Gelanggang;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a failure message instead of opening the info dialog.
 */
final class Audio429015$19 implements Runnable {

    Audio429015$19(Audio429015 audio429015) {
        this$0 = audio429015;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio429015 this$0;
}
