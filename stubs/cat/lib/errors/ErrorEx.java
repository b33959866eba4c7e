/*
 * Stand-in for the cat.lib utility library (no registry serves it): only the members this app
 * calls, written from their callers.
 */
package cat.lib.errors;

/** Holds the last error: a code and its detail lines. */
public class ErrorEx {

	private String error = null;
	private String[] details = new String[0];

	public void setError(String code, String... details) {
		this.error = code;
		this.details = details;
	}

	public String getError() {
		return error;
	}

	public String getErrorMessage() {
		return error == null ? null : error + " " + String.join(" ", details);
	}

	public void clearErrors() {
		error = null;
		details = new String[0];
	}
}
