/*
 * Stand-in for the cat.lib utility library (no registry serves it): only the members this app
 * calls, written from their callers.
 */
package cat.lib.utils;

import cat.lib.errors.ErrorEx;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class StreamUtils {

	/** Reads the whole stream and closes it; null, with the cause in error, on failure. */
	public static String inputStreamToString(InputStream in, String charset, ErrorEx error) {
		if (in == null) {
			error.setError("STREAM_ERROR", "DESCRIPTION: no stream");
			return null;
		}
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = stream.read(buffer)) != -1; ) out.write(buffer, 0, n);
			return out.toString(charset);
		} catch (Exception e) {
			error.setError("STREAM_ERROR", "EXCEPTION: " + e.getMessage());
			return null;
		}
	}
}
