package iw.test.generate;

import java.io.File;
import java.io.FileFilter;

// Accepts the numbered stub instance directories, i.e. all but "default".
final class InstanceDirFilter implements FileFilter {

	public final boolean accept(File file) {
		return file.isDirectory() && !file.getName().equals("default");
	}

}
