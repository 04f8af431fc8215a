/*
 * File filter accepting only directories, so listings skip regular files.
 */
package iw.test.generate;

import java.io.File;
import java.io.FileFilter;

final class ChildDirFilter implements FileFilter {

	public final boolean accept(File file) {
		return file.isDirectory();
	}

}
