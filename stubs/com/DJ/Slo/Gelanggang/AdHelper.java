package com.DJ.Slo.Gelanggang;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for an ad network, which this build has none of: the screens' ad container
 * (R.id.contentAdLayout) stays empty.
 */
public class AdHelper {

	/** Would load an ad into the container; it stays empty. */
	public static void showContentAd(Context ctx, LinearLayout container) {
	}

	/** Would refresh the ad state when a screen restarts; nothing to refresh. */
	public static void refresh() {
	}
}
