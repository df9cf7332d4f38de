package com.fenvanix.vancouvercanada;

/** The app's resources under the names that the ScrimInsets layouts read. */
public final class AppResources {
	/**
	 * A holder only; the array itself is the generated R one.
	 */
	public static final class Styleables {
		/** Index 0: the scrim drawable (insetForeground). */
		public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
	}
}
