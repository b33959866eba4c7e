/*
 * Stand-in for the cat.lib utility library (no registry serves it): only the members this app
 * calls, written from their callers.
 */
package cat.lib.files;

import cat.lib.errors.ErrorEx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/** A UTF-8 text file opened to read (reset) or to write from empty (rewrite). */
public class TextFile {

	private Reader reader = null;
	private Writer writer = null;

	public void reset(String path, ErrorEx error) {
		close(error);
		try {
			reader = new InputStreamReader(new FileInputStream(new File(path)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			error.setError("FILE_ERROR", "EXCEPTION: " + e.getMessage());
		}
	}

	public void rewrite(String path, ErrorEx error) {
		close(error);
		try {
			writer = new OutputStreamWriter(new FileOutputStream(new File(path)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			error.setError("FILE_ERROR", "EXCEPTION: " + e.getMessage());
		}
	}

	/** The rest of the file. */
	public String read(ErrorEx error) {
		StringBuilder res = new StringBuilder();
		try {
			char[] buffer = new char[8192];
			for (int n; (n = reader.read(buffer)) != -1; ) res.append(buffer, 0, n);
		} catch (IOException | RuntimeException e) {
			error.setError("FILE_ERROR", "EXCEPTION: " + e.getMessage());
			return null;
		}
		return res.toString();
	}

	public void write(String text, ErrorEx error) {
		try {
			writer.write(text == null ? "" : text);
		} catch (IOException | RuntimeException e) {
			error.setError("FILE_ERROR", "EXCEPTION: " + e.getMessage());
		}
	}

	public void close(ErrorEx error) {
		try {
			if (reader != null) reader.close();
			if (writer != null) writer.close();
		} catch (IOException e) {
			error.setError("FILE_ERROR", "EXCEPTION: " + e.getMessage());
		}
		reader = null;
		writer = null;
	}
}
