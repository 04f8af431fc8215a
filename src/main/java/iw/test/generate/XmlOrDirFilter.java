package iw.test.generate;

import java.io.File;
import java.io.FileFilter;

final class XmlOrDirFilter implements FileFilter {

	private String prefix;

	XmlOrDirFilter(String prefix) {
		this.prefix = prefix;
	}

	public final boolean accept(File file) {
		// at the top level, the "ns" and "pub" directories are skipped
		if((this.prefix.equals("")) && (file.isDirectory()) && ((file.getName().equals("ns")) || (file.getName().equals("pub"))))
			return false;
		if((file.isFile() && (file.getName().endsWith(".xml"))) || file.isDirectory())
			return true;
		return false;
	}

}
