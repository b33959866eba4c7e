/*
 * Stand-in for the cat.lib utility library (no registry serves it): only the members this app
 * calls, written from their callers.
 */
package cat.lib.sort;

import java.util.Collections;
import java.util.Vector;

public class SortUtils {

	public static void shuffle(Vector<?> vector) {
		Collections.shuffle(vector);
	}
}
