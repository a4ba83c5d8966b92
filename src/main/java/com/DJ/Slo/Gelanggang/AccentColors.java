package com.DJ.Slo.Gelanggang;

import android.content.Context;

/**
 * The app's name for the share text (the class name is the one the screens use).
 */
public class AccentColors {

	/** The string resource of the app's label. */
	public static int getDefault(Context ctx) {
		int labelRes = ctx.getApplicationInfo().labelRes;
		return labelRes != 0 ? labelRes : R.string.app_name;
	}

	public static String getName(Context ctx, int resId) {
		return ctx.getString(resId);
	}
}
