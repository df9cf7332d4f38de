package com.fenvanix.vancouvercanada;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from themes, e.g. from the theme that a screen's attr toolbar_theme names.
 */
final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource id that the attribute names in the context's theme, or 0 when it names none. */
	static int getThemeResId(Context ctx, int attrId) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed, so resourceId is the one finally named.
		// resolveAttribute gives false when the theme lacks the attribute.
		return ctx.getTheme().resolveAttribute(attrId, value, true) ? value.resourceId : 0;
	}

	/** The context with the theme applied over its own. */
	static Context getThemedContext(Context ctx, int themeResId) {
		return new ContextThemeWrapper(ctx, themeResId);
	}

	/** The theme's primary text colour. */
	static int getTextColor(Context themed) {
		return getColor(themed, android.R.attr.textColorPrimary, Color.WHITE);
	}

	/** The theme's accent colour, or fallbackColor when it has none. */
	static int getAccentColor(Context themed, int fallbackColor) {
		return getColor(themed, R.attr.colorAccent, fallbackColor);
	}

	private static int getColor(Context themed, int attrId, int fallbackColor) {
		// The single-entry array puts the attribute at index 0.
		TypedArray a = themed.obtainStyledAttributes(new int[] { attrId });
		try {
			// fallbackColor is returned when the theme does not define the attribute, e.g.
			// Color.WHITE for the text colour.
			return a.getColor(0, fallbackColor);
		} finally {
			// A TypedArray must be recycled after use; the finally runs after the colour is read.
			a.recycle();
		}
	}
}
