/*
 * Accepts only directories whose names begin with "stub-"; files named that way are rejected.
 */
package iw.test.generate;

import java.io.File;
import java.io.FileFilter;

final class StubDirFilter implements FileFilter {

	public final boolean accept(File file) {
		if((file.isDirectory()) && (file.getName().startsWith("stub-"))) 
			return true;
		return false;
	}

}
