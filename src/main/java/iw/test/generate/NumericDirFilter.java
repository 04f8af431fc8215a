package iw.test.generate;

import java.io.File;
import java.io.FileFilter;

// Accepts directories whose name is digits only (downloaded runs).
final class NumericDirFilter implements FileFilter {

	public final boolean accept(File file) {
		return file.isDirectory() && file.getName().matches("\\d+");
	}

}
