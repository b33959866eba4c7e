/*
 * Stand-in for the cat.lib utility library (no registry serves it): only the members this app
 * calls, written from their callers.
 */
package cat.lib.tcpIP;

import cat.lib.errors.ErrorEx;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

	/** Opens a GET connection to url with the given timeout; this app passes no method, headers or body. */
	public static HttpURLConnection requestUrlConnection(String url, int method, String headers, String contentType, String body, int timeout, ErrorEx error) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
		} catch (Exception e) {
			error.setError("HTTP_ERROR", "URL: " + url, "EXCEPTION: " + e.getMessage());
		}
		return connection;
	}

	public static InputStream getInputStream(HttpURLConnection connection, String url, ErrorEx error) {
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				error.setError("HTTP_ERROR", "URL: " + url, "CODE: " + connection.getResponseCode());
				return null;
			}
			return connection.getInputStream();
		} catch (Exception e) {
			error.setError("HTTP_ERROR", "URL: " + url, "EXCEPTION: " + e.getMessage());
			return null;
		}
	}
}
