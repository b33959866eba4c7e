/*
 * Stand-in for the cat.lib utility library (no registry serves it): only the members this app
 * calls, written from their callers.
 */
package cat.lib.utils;

public class StringToNumber {

	public static int intValue(String s) {
		return intValue(s, 0);
	}

	/** The integer in s (spaces trimmed), or def when s holds none. */
	public static int intValue(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}
}
