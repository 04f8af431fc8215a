/*
 * Accepts directories and rejects everything else, including plain files and missing paths.
 */
package iw.test.generate;

import java.io.File;
import java.io.FileFilter;

final class DirOnlyFilter implements FileFilter {

	public final boolean accept(File pathname) {
		return pathname.isDirectory();
	}

}
