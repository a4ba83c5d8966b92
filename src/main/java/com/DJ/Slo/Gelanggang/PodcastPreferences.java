package com.DJ.Slo.Gelanggang;

import android.content.Context;

/**
 * The player settings the screens read.
 */
public class PodcastPreferences {

	/** The player type; streaming is the only one. */
	public static PlayerType getPlayerType(Context ctx) {
		return PlayerType.STREAM;
	}
}
