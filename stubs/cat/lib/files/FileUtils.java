/*
 * Stand-in for the cat.lib utility library (no registry serves it): only the members this app
 * calls, written from their callers.
 */
package cat.lib.files;

import cat.lib.errors.ErrorEx;

import java.io.File;

public class FileUtils {

	public static String concatFolder(String folder, String name) {
		return folder.endsWith("/") ? folder + name : folder + "/" + name;
	}

	/** Makes the folder, with its parents when recursive; an existing folder is kept as it is. */
	public static void createFolder(String folder, boolean recursive, boolean empty, ErrorEx error) {
		File dir = new File(folder);
		if (!dir.isDirectory() && !(recursive ? dir.mkdirs() : dir.mkdir())) {
			error.setError("FOLDER_ERROR", "DESCRIPTION: cannot create " + folder);
		}
	}
}
