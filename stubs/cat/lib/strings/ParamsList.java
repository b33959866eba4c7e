/*
 * Stand-in for the cat.lib utility library (no registry serves it): only the members this app
 * calls, written from their callers.
 */
package cat.lib.strings;

import java.util.ArrayList;
import java.util.List;

/** The non-empty fields of a text split on one separator. */
public class ParamsList {

	private final List<String> params = new ArrayList<String>();

	public ParamsList(String text, char sep) {
		if (text != null) {
			for (String param : text.split(java.util.regex.Pattern.quote(String.valueOf(sep)))) {
				if (param.length() > 0) params.add(param);
			}
		}
	}

	public int paramCount() {
		return params.size();
	}

	public String getParam(int index) {
		return params.get(index);
	}
}
