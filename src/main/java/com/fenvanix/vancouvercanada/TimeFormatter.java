package com.fenvanix.vancouvercanada;

/**
 * Formats a playback position for the time view: "m:ss", or "h:mm:ss" from one hour on.
 */
final class TimeFormatter {
	private TimeFormatter() {
	}

	/**
	 * e.g. 65000 gives 1:05 and 3725000 gives 1:02:05; the part under a second is dropped.
	 */
	static String format(int millis) {
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		seconds %= 60;
		return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds)
				: String.format("%d:%02d", minutes, seconds);
	}
}
