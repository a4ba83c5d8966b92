package com.DJ.Slo.Gelanggang;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for the screens' control colours.
 */
public class ThemeUtils {

	/** The resource id a theme attribute points at, or 0 when it does not resolve. */
	public static int getResourceAttribute(Context ctx, int attr) {
		TypedValue value = new TypedValue();
		if (ctx.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** The context with the given theme (e.g. an overlay) applied over its own. */
	public static Context getThemedContext(Context ctx, int themeRes) {
		return new ContextThemeWrapper(ctx, themeRes);
	}

	/** The theme's primary text colour: the toolbar's icon and text colour. */
	public static int getPrimaryColor(Context themed) {
		return resolveColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
	}

	/** The theme's secondary (dimmed) text colour, or fallback when it has none. */
	public static int getSecondaryTextColor(Context themed, int fallback) {
		return resolveColor(themed, android.R.attr.textColorSecondary, fallback);
	}

	/** The colour a theme attribute holds (transparent when it has none). */
	public static int resolveColor(Context ctx, int attr) {
		return resolveColor(ctx, attr, Color.TRANSPARENT);
	}

	private static int resolveColor(Context ctx, int attr, int fallback) {
		TypedArray a = ctx.obtainStyledAttributes(new int[] {attr});
		try {
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}
}
