/*
 * Stand-in for the cat.lib utility library (no registry serves it): only the members this app
 * calls, written from their callers.
 */
package cat.lib.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberToString {

	public static String toString(int n) {
		return Integer.toString(n);
	}

	/** Zero-padded to digits: toString(5, 2) gives "05". */
	public static String toString(int n, int digits) {
		String s = Integer.toString(Math.abs(n));
		while (s.length() < digits) s = "0" + s;
		return n < 0 ? "-" + s : s;
	}

	public static String toNumber(double n) {
		return toNumber(n, 0);
	}

	/** Fixed decimals with a point: toNumber(7.555, 2) gives "7.56". */
	public static String toNumber(double n, int decimals) {
		if (Double.isNaN(n) || Double.isInfinite(n)) n = 0;
		return BigDecimal.valueOf(n).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
	}
}
