/*
 * Stand-in for the cat.lib utility library (no registry serves it): only the members this app
 * calls, written from their callers.
 */
package cat.lib.utils;

import java.util.Locale;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static String notNull(String s) {
		return s == null ? "" : s;
	}

	public static String blank(String s) {
		return s == null ? null : s.trim();
	}

	public static String toLowerCase(String s) {
		return s == null ? null : s.toLowerCase(Locale.ROOT);
	}

	public static String toUpperCase(String s) {
		return s == null ? null : s.toUpperCase(Locale.getDefault());
	}

	public static String firstCharToUpperCase(String s) {
		return isEmpty(s) ? s : s.substring(0, 1).toUpperCase(Locale.getDefault()) + s.substring(1);
	}

	public static boolean equals(String a, String b, boolean ignoreCase) {
		if (a == null || b == null) return a == b;
		return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
	}

	/** The first len characters, or fewer when s is shorter. */
	public static String copy(String s, int len) {
		return copy(s, 0, len);
	}

	/** len characters from start; len -1 copies to the end. */
	public static String copy(String s, int start, int len) {
		if (s == null || start >= s.length()) return "";
		int end = (len < 0 || start + len > s.length()) ? s.length() : start + len;
		return s.substring(start, end);
	}

	/** Field index of s split on sep, or "" past the last one. */
	public static String getParam(String s, char sep, int index) {
		if (s == null) return "";
		String[] parts = s.split(java.util.regex.Pattern.quote(String.valueOf(sep)), -1);
		return index >= 0 && index < parts.length ? parts[index] : "";
	}

	public static String substString(String text, String find, String replace) {
		return substString(text, find, replace, (byte) 0, 0, false);
	}

	public static String substString(String text, String find, String replace, byte times) {
		return substString(text, find, replace, times, 0, false);
	}

	/**
	 * Replaces find by replace from position start on, at most times occurrences (0 = all).
	 */
	public static String substString(String text, String find, String replace, byte times, int start, boolean ignoreCase) {
		if (text == null || isEmpty(find)) return text;
		String with = notNull(replace);
		String haystack = ignoreCase ? text.toLowerCase(Locale.ROOT) : text;
		String needle = ignoreCase ? find.toLowerCase(Locale.ROOT) : find;
		StringBuilder res = new StringBuilder();
		int done = 0, from = 0, pos = haystack.indexOf(needle, Math.max(start, 0));
		while (pos != -1 && (times == 0 || done < times)) {
			res.append(text, from, pos).append(with);
			from = pos + find.length();
			done++;
			pos = haystack.indexOf(needle, from);
		}
		return res.append(text.substring(from)).toString();
	}
}
