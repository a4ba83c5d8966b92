package com.DJ.Slo.Gelanggang;

import android.widget.Toast;

final class Audio429010$19 implements Runnable {
    Audio429010$19(Audio429010 activity)
    {
        this.activity = activity;
    }

    @Override public final void run()
    {
        // Leaves every trackInfo field unchanged. It only drops dialog 3 and shows a toast.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio429010 activity;
}
