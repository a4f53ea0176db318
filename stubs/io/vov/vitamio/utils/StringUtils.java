// Stand-in for the Vitamio video library's StringUtils: formats a time in ms as 01:02:03 or 02:03.
package io.vov.vitamio.utils;

import java.util.Locale;

public class StringUtils {
	public static String generateTime(long ms) {
		long s = ms / 1000;
		if (s >= 3600)
			return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
		return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
	}
}
