package iw.test.generate;

import java.io.File;
import java.io.FileFilter;

// Accepts directories other than the built-in "Wm", "Wx" and "xWm" packages.
final class ExcludeWmDirFilter implements FileFilter {

	public final boolean accept(File file) {
		if((file.isDirectory()) && (!file.getName().startsWith("Wm")) && (!file.getName().startsWith("Wx")) && (!file.getName().startsWith("xWm")))
			return true;
		return false;
	}

}
